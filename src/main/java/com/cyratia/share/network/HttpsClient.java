/*
 * Opens one HttpURLConnection per loadString call, to a URL built from the scheme, host and port
 * set beforehand plus the given path. The decoded answer and any error text come back together in
 * an HttpsResult. MultipartUtility also reads its answers with the static body reader.
 */
package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request without a body to host:port and reads the answer as text.
 */
public class HttpsClient {
    String host;
    /**
     * Kept as text and not tied to ssl: turning SSL off still uses 443 unless setPort is called
     * too.
     */
    String port = "443";
    boolean ssl = true;
    String request_type = "GET";
    int timeout = 10000;

    public void setHost(String host) { this.host = host; }
    public void setPort(String port) { this.port = port; }
    public void setSSL(boolean ssl) { this.ssl = ssl; }
    public void setRequestType(String type) { request_type = type; }

    public static class HttpsResult {
        String text;
        String error;

        public boolean hasError() { return error != null; }
        public String getErrorText() { return error; }
        public String getString() { return text; }
    }

    // The answer's text: the body of a success, or of an error (4xx, 5xx).
    static String body(HttpURLConnection conn, int code, String charset) throws java.io.IOException {
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can be null when the server sent no body, which yields an empty string.
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
        }
        return out.toString(charset);
    }

    // path without the leading slash, e.g. "api/v3/oauth/token?..."
    public HttpsResult loadString(String path) {
        HttpsResult res = new HttpsResult();
        HttpURLConnection conn = null;
        try {
            URL url = new URL((ssl ? "https://" : "http://") + host + ":" + port + "/" + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(request_type);
            int code = conn.getResponseCode();
            res.text = body(conn, code, "UTF-8");
            // An HTTP error keeps the body in text and also puts the code and the body in error,
            // so hasError is true.
            if (code >= 400)
                res.error = "Response Code: " + code + " " + res.text;
        } catch (Exception e) {
            // On an exception text stays null and only error is set.
            res.error = e.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return res;
    }
}
