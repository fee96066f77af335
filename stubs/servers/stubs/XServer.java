/*
 * Stand-in for the map-tile and elevation server (xserver_host, port 9668), which can't be had
 * here: serves the files of a folder over HTTP, as XClient asks for them, e.g. map tiles under
 * disk1/osm/<tile host>/<z>/<x>/<y>.png and SRTM3 tiles under local/data/SRTM3/all/N47E008.hgt.zip.
 * Start (see README): java -cp target/test-classes stubs.XServer [folder] [port]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class XServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/xserver");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9668;
        start(root, port);
        System.out.println("xserver on 127.0.0.1:" + port + ", folder " + root);
    }

    public static HttpServer start(File root, int port) throws IOException {
        root.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File f = new File(root, path);
            byte[] body = f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
            ex.close();
        });
        http.start();
        return http;
    }
}
