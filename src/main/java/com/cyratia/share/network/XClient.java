package com.cyratia.share.network;

import java.io.File;

/**
 * The client of the map-tile and elevation server: fetches a path of host:port over HTTP.
 */
public class XClient {
    String host;
    /**
     * Used by every getFile until setPort changes it.
     */
    int port = 9668;
    String error_str;

    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public String getError() { return error_str; }

    // Stores the file at path on the server in out; false if that fails.
    public boolean getFile(String path, File out) {
        // path is joined right after the port, so it must begin with "/".
        HttpClient hc = new HttpClient("http://" + host + ":" + port + path);
        boolean ok = hc.getFile(out);
        // Cleared on success, so getError speaks only of the last fetch.
        error_str = ok ? null : hc.getError();
        return ok;
    }

    // Each fetch opens and closes its own connection, so nothing stays open.
    public void disconnect() {}
}
