/*
 * Wraps a REST API in static methods that build request URLs, send them and turn the response text
 * into org.json objects. Most calls go through makeApiRequest: it looks up the HTTP method and URL
 * pattern for a PLUtil.Resource, fills in path arguments, and builds the URL with buildRequestURL
 * against the current virtual host. It then adds auth, version and language headers and returns
 * the body text, or null on failure, which the public wrappers parse with makeJsonObject or
 * makeJsonArray. Query parameters are collected in Parameters, while POST and PUT bodies are
 * passed as an HttpEntity. Static files, images and audio go through MakeStaticRequest or
 * downloadUrlToFile, which send only the auth token header.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            User and organization calls
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject UserGet(String loginID, String password) throws InvalidCredentialsException, HttpException {


        // Credential login bypasses makeApiRequest because it must send HTTP Basic credentials
        // instead of the stored AUTH_TOKEN header; only the LOGIN resource's URL is used, not its
        // configured HTTP method.
        String apiCall = (String) PLUtil.getResourceInfo(PLUtil.Resource.LOGIN, PLUtil.ResourceSetting.RESOURCE_URL);
        // Add params for app name, token and build number.
        Api.Parameters params = new Api.Parameters("appName", "Android Common")
                .add("token", 1).add("build", PLUtil.getBuildNumber());

        // Non-static URL, so the result is "<scheme>://<virtualHost>/api/v1<login
        // path>?appName=...&token=1&build=..." as assembled in buildRequestURL.
        try {
            URL url = buildRequestURL(apiCall, params, false);
            HttpURLConnection jsonConnection = (HttpURLConnection) url.openConnection();
            // NO_WRAP keeps the Base64 output on one line; a trailing newline would corrupt the
            // header value. The credentials are joined as "loginID:password" before encoding.
            jsonConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((loginID + ":" + password).getBytes(), Base64.NO_WRAP));
            jsonConnection.connect();
            // Only 200 yields a result. 401 is reported as InvalidCredentialsException so callers
            // can tell a wrong password apart from other HTTP failures, which become
            // HttpException.
            switch (jsonConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    return makeJsonObject(CharStreams.toString(new InputStreamReader(jsonConnection.getInputStream())));
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new InvalidCredentialsException();
                default:
                    throw new HttpException("Unknown error logging in.");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when building the URL or the connection I/O fails; the two checked
        // exceptions thrown above are not caught here and reach the caller.
        return null;
    }

    /**
     * Returns an array in both modes so callers handle one shape: with loginOrgOnly the server
     * answers with a single object, which is wrapped into a one-element array.
     */
    public static JSONArray OrganizationsGet(boolean loginOrgOnly) {
        JSONArray orgs;
        Api.Parameters params = new Api.Parameters("includeDirectoryInfo", false);
        // The admin-app flag adds checkSendPermissions=1 to the query; Parameters turns every
        // value into text, so includeDirectoryInfo is sent as "false".
        if (PLUtil.isAdminApp())
            params.add("checkSendPermissions", 1);

        if (loginOrgOnly) {
            params.add("loginOrg", 1);
            orgs = new JSONArray().put(makeJsonObject(makeApiRequest(PLUtil.Resource.SCHOOLS, params)));
        } else {
            orgs = makeJsonArray(makeApiRequest(PLUtil.Resource.SCHOOLS, params));
        }

        return orgs;
    }

    public static JSONObject OrganizationAnonymousInfoGet()
    {
        // The one-argument call resolves to the varargs overload with no format arguments and no
        // query parameters.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.SCHOOL_INFO));
    }

    public static JSONArray SearchForSchools(String query) {
        // A "vh:" prefix skips the network: for "vh:myschool" the split yields "myschool",
        // returned as a single organization whose name and virtualHost are both that text.
        if (query.startsWith("vh:")) {
            String virtualHost = query.split("vh:")[1];
            Map<String, String> organization = Maps.newHashMap();
            organization.put("name", virtualHost);
            organization.put("virtualHost", virtualHost);

            return new JSONArray(Lists.newArrayList(new JSONObject(organization)));
        } else {
            try {
                // The search uses a fixed absolute host rather than buildRequestURL, since no
                // virtual host is chosen yet; the query is URL-encoded as UTF-8, so "st mary"
                // becomes "st+mary".
                URL url = new URL("https://api.service.example/api/v1/schools/search?searchString=" + URLEncoder.encode(query, "utf-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                String response = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                return makeJsonArray(response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null means a network or encoding failure; a response that is not a JSON array also ends
        // as null through makeJsonArray.
        return null;
    }

    public static JSONArray SearchForSchools(Location location){
        try {
            // URLEncodedUtils.format joins the pairs as "latitude=<lat>&longitude=<lon>", with
            // each double written by Double.toString.
            URL url = new URL("https://api.service.example/api/v1/schools/search?" + URLEncodedUtils.format(new Parameters("latitude",location.getLatitude()).add("longitude", location.getLongitude()), "utf-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            String response = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
            return makeJsonArray(response);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Misc calls
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject getSchoolsThatContainLocation(double latitude, double longitude){
        Parameters locationParams= new Parameters();
        locationParams.add("latitude",latitude);
        locationParams.add("longitude", longitude);
        // Same lookup as the location search above, but through makeApiRequest, so it targets the
        // current virtual host with auth headers and expects a JSON object.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ORG_MAP_SEARCH,locationParams));
    }

    /**
     * Virtual hosts in this set are reached over plain http; every other host gets https. The
     * match is an exact, case-sensitive string comparison.
     */
    private static Set<String> testDomains = new HashSet<String>() {{
        add("host01.staging.example");
        add("host02.staging.example");
        add("host03.staging.example");
        add("host04.staging.example");
        add("host05.staging.example");
        add("host06.staging.example");
        add("host07.staging.example");
        add("host08.staging.example");
        add("host09.staging.example");
        add("host10.staging.example");
    }};


    public static URL buildRequestURL(String apiCall, Parameters url_params, boolean isStaticResource) throws MalformedURLException {
        String virtualHost = PLUtil.getVirtualHost();
        String domain;
        // A static resource that is already an absolute http or https URL is used as-is, with no
        // host prefix.
        if (isStaticResource && apiCall.startsWith("http")) {
            domain = "";
        } else {
            domain = String.format("%1$s://%2$s", (testDomains.contains(virtualHost) ? "http" : "https"), virtualHost);
        }

        String url_string = String.format("%1$s%2$s%3$s", domain, (isStaticResource ? "" : "/api/v1"), apiCall);
        // Null or empty parameters add no "?"; otherwise the pairs are URL-encoded as UTF-8 and
        // appended.
        if (url_params != null && !url_params.isEmpty())
            url_string += "?" + URLEncodedUtils.format(url_params, "utf-8");

        return new URL(url_string);
    }


    /**
     * Chosen when the second argument is a single non-array value such as Parameters or an
     * HttpEntity. A lone Object[] argument instead resolves to the varargs overload below as path
     * format arguments.
     */
    protected static String makeApiRequest(PLUtil.Resource r, Object params) {
        return makeApiRequest(r, params, new Object[]{});
    }

    protected static String makeApiRequest(PLUtil.Resource r, Object... parameters_to_format) {
        return makeApiRequest(r, null, parameters_to_format);
    }

    /**
     * Sentinel returned by makeApiRequest when a DELETE succeeds with 204 and no body, so callers
     * can tell it from the null failure result. Compare it with equals.
     */
    public static final String HTTP_NO_CONTENT = "HTTP_NO_CONTENT";

    /**
     * params is a Parameters query for GET and DELETE, and an HttpEntity body for POST and PUT;
     * passing the wrong kind for the resource's method fails the cast. Returns the response text,
     * HTTP_NO_CONTENT, or null for any failure.
     */
    protected static String makeApiRequest(PLUtil.Resource r, Object params, Object... parameters_to_format) {
        PLUtil.HttpMethod method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.HTTP_METHOD);
        String apiCall = (String) PLUtil.getResourceInfo(r, PLUtil.ResourceSetting.RESOURCE_URL);

        // The resource URL acts as a String.format pattern: the elements fill its format
        // specifiers in order, e.g. accountID then accountClassID for ACCOUNT_CLASS.
        if (parameters_to_format != null && parameters_to_format.length > 0)
            apiCall = String.format(apiCall, parameters_to_format);

        URL url = null;
        try {
            // For POST and PUT, params are not put in the query string because they are written as
            // the request body after connecting.
            if (PLUtil.HttpMethod.GET.equals(method) || PLUtil.HttpMethod.DELETE.equals(method))
                url = buildRequestURL(apiCall, (Parameters) params, false);
            else if (PLUtil.HttpMethod.POST.equals(method) || PLUtil.HttpMethod.PUT.equals(method))
                url = buildRequestURL(apiCall, null, false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        // The request start time is taken here so the analytics timings below cover connecting,
        // sending and reading.
        PLLog.debug(">>>>>>>>> making Api Request. " + method + ": " + url);
        long requestStartTime = System.currentTimeMillis();

        HttpURLConnection jsonConnection = null;
        try {
            // Method, headers and timeout must all be set before connect(); HttpURLConnection
            // rejects changes once connected.
            jsonConnection = (HttpURLConnection) url.openConnection();
            jsonConnection.setRequestMethod(method.toString());
            jsonConnection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
            jsonConnection.setRequestProperty("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
            jsonConnection.setRequestProperty("ANDROID_VERSION", Build.VERSION.RELEASE);
            // 50 seconds is allowed per read; a timeout surfaces as an IOException and yields
            // null.
            jsonConnection.setReadTimeout(50 * 1000);

            // tell the API server what language we need responses in.
            String languageID = PLUtil.getSetting("selectedLanguageID", "");
            // An empty stored language falls back to the device locale's language code, e.g. "en",
            // so the header is never sent empty.
            if (languageID.length() == 0) {
                languageID = PLApplication.getContext().getResources().getConfiguration().locale.getLanguage();
            }
            jsonConnection.addRequestProperty("PL_TRANSLATION_LANGUAGE", languageID);

            // do post data
            switch (method) {
                case POST:
                case PUT:
                    if (params != null) {
                        // Fixed-length streaming needs the entity's length up front and sends the
                        // body without buffering it; the long length is narrowed to int.
                        jsonConnection.setFixedLengthStreamingMode((int) ((HttpEntity)params).getContentLength());
                        jsonConnection.setDoOutput(true);

                        // if it's a multipart form........
                        if (params instanceof org.apache.http.entity.mime.MultipartEntity) {
                            // This boundary must stay identical to the one given to
                            // MultipartEntity in accountProfilePictureUpdate, or the server cannot
                            // split the parts.
                            jsonConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------14737809831466499882746641449");
                        }
                    }

                    // The body can be written only after connect(), through the connection's
                    // output stream; a null body sends the request with no content.
                    jsonConnection.connect();
                    if (params != null)
                        ((HttpEntity)params).writeTo(jsonConnection.getOutputStream());
                    break;
                default:
                    jsonConnection.connect();
            }

            // Stays null for every non-200 outcome except the DELETE 204 sentinel, so null alone
            // signals failure to the callers.
            String response = null;
            int status = jsonConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                /**
                 * A 401 is only treated as a real logout when the "WWW-Authenticate" header is
                 * present; a 401 without it is handled like any other failed request.
                 */
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && jsonConnection.getHeaderField("WWW-Authenticate") != null) {
                    // If the user gets kicked out, don't do anything else!
                    PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
                    return null;
                }

                // DELETE success arrives as 204 rather than 200, so it is handled before the
                // generic error path.
                if (method == PLUtil.HttpMethod.DELETE && status == HttpURLConnection.HTTP_NO_CONTENT) {
                    // successfully deleted w/no response body, return that:
                    PLUtil.analyticsSendTiming("api", System.currentTimeMillis() - requestStartTime, r.name(), "success");
                    return HTTP_NO_CONTENT;
                }

                // Something other than expected occurred. Read as much about it as possible then notify the api caller.
                String errorResponse = CharStreams.toString(new InputStreamReader(jsonConnection.getInputStream()));
                // Failed requests are still timed, with an "error" label, so analytics sees slow
                // failures too.
                PLUtil.analyticsSendTiming("api", System.currentTimeMillis() - requestStartTime, r.name(), "error");

                PLLog.error(errorResponse);
                response = null;
            } else {
                try {
                    // The whole body is read into one String; an OutOfMemoryError on a huge body
                    // is caught below and turned into null instead of crashing.
                    response = CharStreams.toString(new InputStreamReader(jsonConnection.getInputStream()));
                    PLUtil.analyticsSendTiming("api", System.currentTimeMillis() - requestStartTime, r.name(), "success");
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e(PLApplication.getContext().getPackageName(), "String received by API call to large to parse. Size = " + jsonConnection.getContentLength());
                    response = null;
                }
            }

            return response;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including the early null and sentinel returns, so each
            // connection is released.
            if (jsonConnection != null)
                jsonConnection.disconnect();
        }
    }

    /**
     * All query string parameters should be set before sending to this method!
     *
     * @param url      Request URL
     * @param f        File to save data to
     * @param task     Task checked periodically for cancellation, may be null
     * @return true if success, false otherwise
     */
    public static boolean downloadUrlToFile(URL url, File f, CheckIfPdfAsyncTask task) {

        // Streams the body straight to the file in fixed chunks instead of holding it in memory.
        // Apache HttpClient is used here, with only the AUTH_TOKEN header.
        BufferedInputStream inputStream = null;
        HttpRequestBase request;
        HttpResponse response;
        FileOutputStream fileOut = null;
        // A null task means the download cannot be cancelled.
        boolean cancellable = (task != null);
        try {

            PLUtil.Log(">>>>>>>>> making static Api Request. GET: " + url);

            request = new HttpGet(url.toURI());
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

            DefaultHttpClient httpclient = new DefaultHttpClient();
            response = httpclient.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                HttpEntity entity = response.getEntity();
                long responseLength = entity.getContentLength();
                if (entity != null) {
                    // copy the stream to the file in chunks
                    inputStream = new BufferedInputStream(entity.getContent(), 8 * 7 * 1024);
                    // 8 * 7 * 1024 = 57344 bytes per read, matching the buffered stream's buffer
                    // size.
                    int chunkSize = 8 * 7 * 1024;
                    byte[] contentBytes = new byte[chunkSize];

                    fileOut = new FileOutputStream(f);

                    int bytesRead = 0;
                    long totalBytesRead = 0;
                    int chunkCount = 0;
                    // Each pass writes the bytes from the previous read before reading again, so
                    // the first pass writes nothing and the loop ends when read() returns -1.
                    while (bytesRead != -1) {

                        totalBytesRead += bytesRead;
                        chunkCount++;
                        // Cancellation is polled every 25 passes, about 25 × 57344 ≈ 1.4 MB, to
                        // keep isCancelled calls rare; a cancelled download returns false and
                        // leaves what was already written in f.
                        if (cancellable && (chunkCount % 25 == 0)) {
                            if (task.isCancelled()) {
                                return false;
                            }
                        }

                        fileOut.write(contentBytes, 0, bytesRead);

                        // read from the stream into the byte array
                        bytesRead = inputStream.read(contentBytes, 0, chunkSize);
                    }

                    return true;
                }
            }
            // return 404 errors as not exceptional, but still only a failed download
            else if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                /* done in finally */
            } else {
                // Thrown only to reach the shared catch below, which logs it; the method then
                // returns false, the same as for a 404.
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.", response.getStatusLine().getStatusCode()));
            }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
        } finally {
            // Both streams are closed on every exit, including cancellation and errors, and close
            // failures are ignored so they cannot change the result.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e) {
                    // ignore any exception raised while closing the file
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore any exception raised while closing the stream
                }
            }
        }

        return false;
    }


    /**
     * Fetches a whole resource into memory with Apache HttpClient and only the AUTH_TOKEN header.
     * Returns the bytes on 200 and null on 404 or any error, so callers cannot tell a missing file
     * from a failure.
     */
    protected static byte[] MakeStaticRequest(URL url) {

        HttpRequestBase request;
        HttpResponse response;

        try {
            PLUtil.Log(">>>>>>>>> making static Api Request. GET: " + url);

            request = new HttpGet(url.toURI());
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

            DefaultHttpClient httpclient = new DefaultHttpClient();
            response = httpclient.execute(request);

            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

                // read the whole response into a byte array
                HttpEntity entity = response.getEntity();
                // EntityUtils reads the full body, so very large resources can exhaust memory;
                // getAndSaveStaticResource catches the resulting OutOfMemoryError.
                return EntityUtils.toByteArray(entity);

            }
            // return 404 errors as not exceptional
            else if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            } else {
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.", response.getStatusLine().getStatusCode()));
            }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
        }

        return null;
    }


    /**
     * Helper function to convert a JSON string to a JSONObject.
     */
    public static JSONObject makeJsonObject(String jsonString) {
        // Every parsing problem is caught, including null input from a failed request, so a null
        // result covers both network and JSON failures.
        JSONObject toReturn = null;
        try {
            toReturn = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Helper function to convert a JSON string to a JSONArray.
     */
    public static JSONArray makeJsonArray(String jsonString) {
        // The offending text is logged before returning null, which helps trace server replies
        // that are not arrays.
        JSONArray toReturn = null;
        try {
            toReturn = new JSONArray(jsonString);
        } catch (Exception e) {
            PLLog.error("Error loading JSON Array from string: " + jsonString);
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Query parameters as an ordered list of name/value pairs, which URLEncodedUtils.format and
     * UrlEncodedFormEntity accept directly. Every value is stored through toString(), so a null
     * value throws NullPointerException.
     */
    public static class Parameters extends ArrayList<NameValuePair> {

        public Parameters() {
        }

        public Parameters(String parameter, Object value) {
            add(new BasicNameValuePair(parameter, value.toString()));
        }

        /**
         * Returns this, so calls chain: new Parameters("a", 1).add("b", true) holds a=1 and
         * b=true.
         */
        public Parameters add(String newParameter, Object value) {
            add(new BasicNameValuePair(newParameter, value.toString()));
            return this;
        }
    }


    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Account (user) calls
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject DirectorySearchAccounts(String roleType, String searchQuery, boolean hasOrgAssignments) {

        // A null role defaults to STAFF; searchQuery must not be null because Parameters calls
        // toString on it.
        if (roleType == null) {
            roleType = "STAFF";
        }

        Parameters parameters = new Parameters("roleType", roleType)
                .add("searchString", searchQuery);

        // directory=1 is sent only when the caller has no org assignments, switching the server to
        // a directory-wide search.
        if (!hasOrgAssignments) {
            parameters.add("directory", 1);
        }

        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNTS, parameters));
    }

    public static JSONArray DirectorySearchAccounts(String searchQuery, int directoryID) {
        // Same ACCOUNTS resource as the overload above, but limited to one directory and parsed as
        // an array instead of an object.
        return makeJsonArray(makeApiRequest(PLUtil.Resource.ACCOUNTS, new Parameters("searchString", searchQuery).add("directory", "1").add("directoryID", directoryID)));
    }

    public static JSONObject DirectoryStaffInfoGet(int accountID) {
        // accountID fills the ACCOUNT URL pattern while directoryView=1 goes into the query
        // string.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT, new Parameters("directoryView", 1), new Object[]{accountID}));
    }

    public static JSONObject DirectoryGet(int directoryID) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.DIRECTORY, new Parameters("includeVIPDetails", true).add("includeOrgDetails", true), new Object[]{directoryID}));
    }

    public static JSONObject AccountGet(int accountID) {
        Parameters p = null;
        // The extra delivery-address info is requested only for the logged-in account; for others
        // p stays null and the URL has no query string.
        if (accountID == PLUtil.getMyAccountID()) {
            p = new Parameters("includeDeliveryAddressExtraInfo", 1);
        }
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT, p, new Object[]{accountID}));
    }

    public static JSONArray AccountsGet(Integer organizationID) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.ACCOUNTS, new Parameters("organizationID", organizationID)));
    }

    public static JSONArray AccountsGet(Integer organizationID, String roleIDs) {
        return makeJsonArray(makeApiRequest(PLUtil.Resource.ACCOUNTS, new Parameters("organizationID", organizationID).add("roleIDs", roleIDs)));
    }

    public static JSONObject AccountsSearch(Integer organizationID, String roleIDs) {
        // The ID is wrapped in a JSON array and sent as its text form, so organization 5 goes out
        // as orgIDs=[5], URL-encoded.
        JSONArray organizationIDs = new JSONArray();
        organizationIDs.put(organizationID);

        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNTS_SEARCH, new Parameters("orgIDs", organizationIDs).add("roleIDs", roleIDs).add("forDirectory", true)));
    }

    public static JSONObject ChangePassword(String current_password, String new_password) {
        // Only a null new password is rejected here; a null current password would throw
        // NullPointerException in Parameters.
        if (new_password == null)
            return null;

        try {
            Parameters params = new Parameters("id", PLUtil.getMyAccountID())
                    .add("currentPassword", current_password)
                    .add("password", new_password);
            // The account ID goes both into the form body as "id" and into the URL pattern of
            // ACCOUNT_UPDATE.
            return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_UPDATE, new UrlEncodedFormEntity(params), new Object[]{PLUtil.getMyAccountID()}));
        } catch (UnsupportedEncodingException e) {
            PLLog.printStackTrace(e);
            return null;
        }
    }

    public static JSONObject accountClasses(int accountID) {
        // A lone Object[] resolves to the varargs overload, so accountID fills the URL pattern and
        // no query parameters are sent.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_CLASSES, new Object[]{accountID}));
    }

    public static JSONObject accountClass(int accountID, int accountClassID, int termID) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_CLASS, new Parameters("termID", termID), new Object[]{accountID, accountClassID}));
    }

    public static JSONObject accountLibrary(int accountID, int organizationID) {
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_LIBRARY, new Parameters("organizationID", organizationID), new Object[]{accountID}));
    }

    public static JSONObject accountAttendance(int accountID, int classID, int termID) {
        Parameters params = new Parameters();
        // Zero means "not set": classID 0 and termID 3 send only termID=3.
        if (classID != 0) {
            params.add("classID", classID);
        }

        if (termID != 0) {
            params.add("termID", termID);
        }

        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_ATTENDANCE, params, new Object[]{accountID}));
    }

    public static JSONObject accountAssignments(int accountID, boolean includeUpcoming, boolean includeMissingWork, int sectionID, int termID) {
        Parameters parameters = new Parameters();

        if (includeUpcoming) {
            parameters.add("upcoming", "true");
        }
        if (includeMissingWork) {
            parameters.add("missing", "true");
        }
        // The section ID is sent under the name classID; zero omits it, as with termID.
        if (sectionID != 0) {
            parameters.add("classID", sectionID);
        }
        if (termID != 0) {
            parameters.add("termID", termID);
        }

        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, parameters, new Object[]{accountID}));
    }

    /* ////////////////////////////////////////////////////////////////////////////////////////////
            Utility calls
      /////////////////////////////////////////////////////////////////////////////////////////// */

    public static boolean Deprecated() {
        try {
            Parameters params = new Parameters("deviceType", "Android");
            params.add("osVersion", android.os.Build.VERSION.RELEASE).add("build", PLUtil.getBuildNumber()).add("appName", PLApplication.getContext().getPackageName());
            // Asks the server whether this OS version, build and package are still supported.
            String response = makeApiRequest(PLUtil.Resource.DEPRECATED, params);
            if (response != null) {
                // Any response containing the text "true" counts as deprecated; failures and null
                // responses count as not deprecated.
                return response.contains("true");
            }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
        }
        return false;
    }

    public static JSONObject FacebookLogin(String token) {
        JSONObject response;

        try {
            // The token is posted as the form field accessToken; the two-argument call resolves to
            // the single-params overload, so the entity becomes the body.
            response = makeJsonObject(makeApiRequest(PLUtil.Resource.LOGIN_FACEBOOK,
                                                     new UrlEncodedFormEntity(new Parameters("accessToken", token))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    public static JSONObject UserGet() {
        // The no-argument variant relies on the stored AUTH_TOKEN header that makeApiRequest adds,
        // not on Basic credentials.
        return makeJsonObject(makeApiRequest(PLUtil.Resource.LOGIN));
    }


    public static JSONObject accountDeliveryAddressUpdate(int accountID, DeliveryAddress deliveryAddress) {
        Parameters parameters = new Parameters();
        JSONObject response;

        // add the info for each type of delivery address.
        if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE) {
            // The delivery-address type picks which form fields are sent; any other type sends an
            // empty body.
            parameters.add("phoneNumber", deliveryAddress.getValue()).add("location", deliveryAddress.getLocation());
        } else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL) {
            parameters.add("emailAddress", deliveryAddress.getValue());
        } else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
            parameters.add("addressLine1", deliveryAddress.getValue()).add("addressLine2", deliveryAddress.getValue2()).
                    add("city", deliveryAddress.getCity()).add("state", deliveryAddress.getState()).add("postCode", deliveryAddress.getPostal());
        }

        try {
            // don't have an id, so it is a create
            if (deliveryAddress.getId() == null) {
                response = makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_CREATE, new UrlEncodedFormEntity(parameters, "utf8"), new Object[]{accountID}));
            }
            // have an id so it is an update
            else {
                // Updates put both the account ID and the address ID into the URL pattern, in that
                // order.
                response = makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_UPDATE, new UrlEncodedFormEntity(parameters, "utf8"), new Object[]{accountID, deliveryAddress.getId()}));
            }
        } catch (UnsupportedEncodingException e) {
            PLLog.printStackTrace(e);
            response = null;
        }

        return response;
    }

    public static boolean accountDeliveryAddressDelete(int accountID, int deliveryAddressID) {
        // Success is reported only when the DELETE returns 204, seen as the HTTP_NO_CONTENT
        // sentinel.
        return HTTP_NO_CONTENT.equals(makeApiRequest(PLUtil.Resource.ACCOUNT_DELIVERY_ADDRESS_DELETE, new Object[]{accountID, deliveryAddressID}));
    }

    public static JSONObject accountProfilePictureUpdate(int accountID, File photo) {
        // STRICT mode with an explicit boundary; the same boundary text is hard-wired into the
        // Content-Type header in makeApiRequest, so the two must change together.
        org.apache.http.entity.mime.MultipartEntity multipartEntity = new org.apache.http.entity.mime.MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.STRICT, "---------------------------14737809831466499882746641449", Charsets.UTF_8);
        org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(photo);
        // The photo file is sent as the part named profilePicture.
        multipartEntity.addPart("profilePicture", fileBody);
        return makeJsonObject(makeApiRequest(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_UPDATE, multipartEntity, new Object[]{accountID}));
    }

    public static boolean accountProfilePictureDelete(int accountID) {
        return HTTP_NO_CONTENT.equals(makeApiRequest(PLUtil.Resource.ACCOUNT_PROFILE_PICTURE_DELETE, new Object[]{accountID}));
    }

    public static void GcmTokenUpdate() {
        String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
        // Nothing is sent when no valid registration ID is stored.
        if (PLUtil.validateString(token)) {
            try {
                // userLogout=1 goes with the token; the response is ignored.
                Parameters params = new Parameters("token", token).add("userLogout", "1");
                makeApiRequest(PLUtil.Resource.DEVICE_TOKEN_PUT, new UrlEncodedFormEntity(params, "utf8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The stored gcm_token setting is deleted whether or not the request succeeded.
            PLUtil.deleteSetting("gcm_token");
        }
    }

    public static Bitmap GetImage(String url) {
        Bitmap toReturn = null;
        byte[] imageData = null;

        try {
            // Built as a static resource: no /api/v1 prefix, and an absolute http URL is used
            // unchanged.
            URL imageURL = Api.buildRequestURL(url, null, true);
            imageData = MakeStaticRequest(imageURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // BitmapFactory returns null for data it cannot decode, so null covers both a failed
        // download and unreadable image bytes.
        if (imageData != null)
            toReturn = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        return toReturn;
    }


    /**
     * Downloads a static resource and saves it to the cache file for its URL.
     *
     * @param imageUrl path or URL of the static resource
     * @return the cached file, or null if nothing was downloaded
     */
    public static File getAndSaveStaticResource(String imageUrl) {
        File photoFile = null;
        byte[] response = null;

        try {
            // The URL is built like GetImage's, but the bytes are written to disk instead of
            // decoded.
            URL url = Api.buildRequestURL(imageUrl, null, true);
            response = Api.MakeStaticRequest(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (response != null) {
            // The cache file is chosen from the original path or URL text, not from the resolved
            // URL.
            photoFile = PLUtil.getCachedFile(imageUrl);
            try {
                FileOutputStream fos = new FileOutputStream(photoFile);
                fos.write(response);
                fos.close();
            } catch (IOException e) {
                // A write failure is only logged; photoFile is still returned.
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }
        }

        return photoFile;
    }


    /* //////////////////////////////////////////////////////////////////////////////////////////////
            Home screen and message calls
      ////////////////////////////////////////////////////////////////////////////////////////////// */

    public static JSONObject HomeScreenInfoGet() {
        // A successful response is also saved to the private app file home_screen.json,
        // overwriting the previous copy.
        JSONObject hsinfo = makeJsonObject(makeApiRequest(PLUtil.Resource.HOME_SCREEN));
        if (hsinfo != null) {
            try {
                FileOutputStream fos = PLApplication.getContext().openFileOutput("home_screen.json", Context.MODE_PRIVATE);
                // The write uses the default charset; a failed save is logged and the parsed
                // object is still returned.
                fos.write(hsinfo.toString().getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return hsinfo;
    }


    public static byte[] MessageGetAudio(Integer messageID) {

        byte[] toReturn = null;
        // Built as an API URL (/api/v1 prefix) but fetched with MakeStaticRequest, so the raw
        // audio bytes come back without JSON parsing or the version and language headers.
        String apiCall = (String) PLUtil.getResourceInfo(PLUtil.Resource.MESSAGE_AUDIO, PLUtil.ResourceSetting.RESOURCE_URL);

        try {
            apiCall = String.format(apiCall, messageID);
            URL url = buildRequestURL(apiCall, null, false);
            toReturn = MakeStaticRequest(url);
        } catch (Exception ex) {
            // Any failure, including a format error when filling messageID into the pattern,
            // yields null.
            PLLog.printStackTrace(ex);
            toReturn = null;
        }
        return toReturn;
    }

}
