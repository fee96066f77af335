/*
 * Streams a multipart/form-data POST into the connection's output as parts are added, so the whole
 * body is never held in memory. The calls come in a fixed order. The constructor opens the stream,
 * and addField and addFile append parts in the order they are called. connect then ends the body,
 * reads the answer through HttpsClient.body and closes the connection, so nothing can be added
 * after it.
 */
package com.cyratia.share.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: fields and files are added, connect sends them and returns the
 * answer. An HTTP error throws an IOException with the answer's text.
 */
public class MultipartUtility {
    static final String CRLF = "\r\n";
    /**
     * A fresh boundary for each instance, taken from the current time; it must not occur inside
     * any part's content.
     */
    final String boundary = "----sTracks" + System.currentTimeMillis();
    final HttpURLConnection conn;
    final OutputStream out;
    final String charset;

    public MultipartUtility(String requestURL, String authorization, String charset) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", authorization);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so a bad URL or an unreachable host fails here in
        // the constructor.
        out = conn.getOutputStream();
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(charset));
    }

    // A null value is sent as an empty field.
    public void addField(String name, String value) throws IOException {
        // Each part is "--boundary", its headers, a blank line, the content and a closing CRLF;
        // charset encodes the headers and the text value.
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        write("Content-Type: text/plain; charset=" + charset + CRLF + CRLF);
        write((value == null ? "" : value) + CRLF);
    }

    public void addFile(String fieldName, File file) throws IOException {
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + CRLF);
        write("Content-Type: application/octet-stream" + CRLF + CRLF);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        write(CRLF);
    }

    public String connect() throws IOException {
        // The final boundary with a trailing "--" ends the body, and closing the stream sends it
        // before the response code is read.
        write("--" + boundary + "--" + CRLF);
        out.close();
        int code = conn.getResponseCode();
        String text = HttpsClient.body(conn, code, charset);
        conn.disconnect();
        if (code >= 400)
            throw new IOException("Response Code: " + code + " " + text);
        return text;
    }
}
