/*
 * Fetches a URL with one HTTP GET and returns the body as a string, as an array of lines, or
 * written to a file. Each fetch method first calls connect, which opens a new HttpURLConnection
 * with the stored timeouts and headers and records the response code, message and content length.
 * On a 301, 302 or 303 or on any 4xx status, connect stores an error text (and for redirects the
 * Location header), closes the connection and returns false. After a null or false result, callers
 * read getError, getResponseCode or getRedirectUrl. An instance keeps its connection in one field
 * and closes it after each fetch, so fetches on one instance must not overlap.
 */
package com.cyratia.share.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpClient {

    HttpURLConnection conn;
    String url_str;
    String redirect_url;
    /**
     * Timeouts in milliseconds for opening the connection and for each read.
     */
    int connect_timeout = 10000;
    int read_timeout = 60000;
    int response_code;
    String response_msg;
    String error_str;
    /**
     * Set from the response; HttpURLConnection gives -1 when the length is unknown.
     */
    long content_length = 0;
    String user_agent = "Mozilla/5.0 (Linux; Android 9; SM-A102U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.136 Mobile Safari/537.36";

    public HttpClient(String url) {
        this.url_str = url;
    }

    public HttpClient(String url, int conn_timeout) {
        this.url_str = url;
        this.connect_timeout = conn_timeout;
    }

    public void setTimeout(int millis) {
        this.connect_timeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.read_timeout = millis;
    }

    public void setUserAgent(String str) {
        this.user_agent = str;
    }

    public int getResponseCode() {
        return response_code;
    }

    public String getResponseMessage() {
        return response_msg;
    }

    public String getRedirectUrl() { return redirect_url; }

    public long getContentLength() { return content_length; }

    public String getError() { return error_str; }

    /**
     * Hook called after each chunk in getFile with the whole kilobytes written so far.
     */
    public void showProgress(int kb) {}

    private void disconnect() {
        if (conn == null) return;
        conn.disconnect();
        conn = null;
    }

    private boolean connect() {
        // Cleared so that values from an earlier request do not carry over.
        redirect_url = null;
        content_length = 0;
        try {
            URL url = new URL(url_str);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(connect_timeout);
            conn.setReadTimeout(read_timeout);
            if (user_agent != null) {
                conn.setRequestProperty("User-Agent", user_agent);
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Language", "de, en-US;q=0.8, en;q=0.7, *;q=0.5");
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // This setter is static, so it changes the default for every HttpURLConnection created
            // afterwards, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.connect();
            response_code = conn.getResponseCode();
            response_msg = conn.getResponseMessage();
            content_length = conn.getContentLength();
        } catch (Exception e) {conn = null; error_str = "http_client: " + e.toString();}
        if (conn == null) return false;

        // Only these three codes count as a redirect; the caller can retry with getRedirectUrl.
        if (response_code == 302 || response_code == 301 || response_code == 303) {
            redirect_url = conn.getHeaderField("Location");
            error_str = "http_client: redirect";
            disconnect();
            return false;
        }

        // Any status outside 301–303 and 400–499 passes connect.
        if (response_code >= 400 && response_code <= 499) {
            error_str = "Response Code: " + response_code;
            if (response_msg != null)
                error_str += " (" + response_msg + ")";
            disconnect();
            return false;
        }

        return true;
    }

    public String getString() {
        return getString(0);
    }

    /**
     * A max_size of 0 or less means no limit; otherwise reading stops once the text exceeds it, so
     * it can overshoot by up to one buffer. Example: max_size 3000 stops after 4096 chars.
     */
    public String getString(int max_size) {
        if (!connect()) return null;

        StringBuilder sb = new StringBuilder();
        char[] buf = new char[2048];
        InputStreamReader isr;
        try {
            InputStream ins = conn.getInputStream();
            // Decodes with the platform default charset.
            isr = new InputStreamReader(ins);
            for (;;) {
                int n = isr.read(buf, 0, buf.length);
                if (n == -1) break;
                sb.append(buf, 0, n);
                if (max_size > 0 && sb.length() > max_size) break;
            }
            ins.close();
        } catch (Exception e) {error_str = "http_client.getString: " + e.toString(); sb.setLength(0);}
        disconnect();

        // A read failure or an empty body both give null.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Line terminators are stripped; failure or an empty body gives null.
     */
    public String[] getLines() {
        if (!connect()) return null;

        List<String> lines = new ArrayList<String>();
        try {
            InputStream ins = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
            ins.close();
        } catch (Exception e) {
            error_str = "http_client.getLines: " + e.toString();
            lines.clear();
        }
        disconnect();

        int num_lines = lines.size();
        if (num_lines == 0) return null;

        String[] str_array = new String[num_lines];
        for (int i = 0; i < num_lines; i++)
            str_array[i] = lines.get(i);
        return str_array;
    }

    /**
     * Returns true only when the whole stream was written; the file is created or truncated before
     * the body is read.
     */
    public boolean getFile(File file) {
        byte[] buf = new byte[2048];
        if (!connect()) return false;

        FileOutputStream fos;
        boolean success = false;
        try {
            fos = new FileOutputStream(file);
            InputStream ins = conn.getInputStream();
            int len;
            int total = 0;
            while (-1 != (len = ins.read(buf, 0, buf.length))) {
                fos.write(buf, 0, len);
                total += len;
                // Integer division, so 3000 bytes report 2 KB.
                showProgress(total / 1024);
            }
            fos.close();
            ins.close();
            success = true;
        } catch (IOException e) {
            error_str = "http_client: " + e.toString();
        }
        disconnect();

        return success;
    }
}
