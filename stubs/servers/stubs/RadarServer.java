/*
 * Stand-in for the rain radar tile server (tilecache.rainviewer.com, HTTPS), which can't be had
 * here: serves the radar tiles of a folder, one set for every radar time. A request for
 * /v2/radar/<time>/<size>/<z>/<x>/<y>/<color>/<options>.png gets the file
 * <folder>/<size>/<z>/<x>/<y>/<color>/<options>.png. It listens on 127.0.0.2:443 (the Strava
 * stand-in has 127.0.0.1:443) with the key that strava-keys.sh makes for both hosts; the hosts
 * file of strava-keys.sh puts tilecache.rainviewer.com there.
 * Start (see README): java -cp target/test-classes stubs.RadarServer [folder] [keystore]
 */
package stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RadarServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/radar");
        File keystore = new File(args.length > 1 ? args[1] : "target/strava/server.jks");
        start(root, keystore);
        System.out.println("radar stand-in on 127.0.0.2:443, folder " + root);
    }

    public static HttpsServer start(File root, File keystore) throws Exception {
        root.mkdirs();
        HttpsServer server = StravaServer.https(keystore, new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 443));
        server.createContext("/v2/radar/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/", 5); // "", v2, radar, time, rest
            File f = new File(root, p.length == 5 ? p[4] : "");
            byte[] body = f.isFile() && !p[4].contains("..") ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        server.start();
        return server;
    }
}
