/*
 * Binds an HTTP server on loopback port 80 and an HTTPS server on loopback port 443, both sending
 * every path to one shared District that reset replaces. start holds the system properties lock
 * and sets a property when done, so a second call in the same JVM returns early. start or reset
 * must run before tips, which reads that shared District.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the district's API server
 * (plain http on port 80, virtual host host01.staging.example: /api/v1 and static files), and on
 * port 443 over TLS the district search (api.service.example) and Google's OAuth2 endpoint
 * (accounts.google.com). Answers are computed from the seed data and the state that writes
 * change (see District). Hosts reach it through a hosts file (-Djdk.net.hosts.file).
 * System properties: standin.seed (stubs/server/seed.json), standin.static (stubs/server/static),
 * standin.keystore (target/standin/server.jks), standin.storepass (standin).
 */
public class DistrictServer {
    private static volatile District district;

    /** Starts both servers once per JVM; later calls (from any class loader) do nothing. */
    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.running") != null)
                return;
            reset();
            SSLContext tls = tls(System.getProperty("standin.keystore", "target/standin/server.jks"),
                    System.getProperty("standin.storepass", "standin").toCharArray());
            // Server threads are made from a daemon thread so they are daemons too and never keep
            // the JVM alive.
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try {
                    InetAddress loopback = InetAddress.getLoopbackAddress();
                    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                    http.createContext("/", ex -> district.serve(new Req(ex), false));
                    http.setExecutor(Executors.newCachedThreadPool(DistrictServer::daemon));
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(tls));
                    https.createContext("/", ex -> district.serve(new Req(ex), true));
                    https.setExecutor(Executors.newCachedThreadPool(DistrictServer::daemon));
                    http.start();
                    https.start();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null)
                throw failure[0];
            System.setProperty("standin.running", "true");
        }
    }

    /** Starts again from the seed data, dropping what writes changed. */
    public static void reset() throws Exception {
        district = new District(
                Path.of(System.getProperty("standin.seed", "stubs/server/seed.json")),
                Path.of(System.getProperty("standin.static", "stubs/server/static")));
    }

    /** The tips received since the last reset: their fields, and "photo" as bytes (or null). */
    public static java.util.List<java.util.Map<String, Object>> tips() {
        return district.tips;
    }

    private static SSLContext tls(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(new File(keystore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Server stand-in running: http://host01.staging.example (port 80), "
                + "https://api.service.example and https://accounts.google.com (port 443)");
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }
}
