package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the server stand-in: its query string, form or multipart fields and files, and
 * the way to answer it.
 */
public class Req {
    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, String> params = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        addForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            addMultipart(body, type.substring(type.indexOf("boundary=") + 9));
        else if (body.length > 0)
            addForm(new String(body, StandardCharsets.ISO_8859_1));
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String host() {
        String host = header("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    String param(String name) {
        return params.get(name);
    }

    boolean flag(String name) {
        String v = params.get(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    void send(int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            ex.getResponseHeaders().set("Content-Type", contentType);
        if (status == 204 || body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** URL-encoded pairs; a value that is not valid UTF-8 is read as ISO-8859-1 (the app sends both). */
    private void addForm(String raw) {
        if (raw == null)
            return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            String utf8 = URLDecoder.decode(value, StandardCharsets.UTF_8);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    utf8.indexOf('\uFFFD') < 0 ? utf8 : URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
    }

    private void addMultipart(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = attribute(head, "name");
            if (name == null)
                continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(head, "filename") != null)
                files.put(name, bytes);
            else
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0)
            at = head.indexOf(";" + name + "=\"");
        if (at < 0)
            return null;
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
