/*
 * Stand-in for the app's own track server, which can't be had here: a small working replacement
 * that keeps accounts, tracks, courses, GPX files, waypoints, crash reports and log files in a
 * folder, following what server/sTracksClient sends over LedaSocket's framing (port 9667). It also
 * takes live-tracking lines and photos (port 8888) and answers the update check over HTTP.
 * The HTTP part serves the folder's www/ (update_dir/version.txt and the package) with XServer.
 * Start (see README): java -cp target/test-classes stubs.TrackServer [folder] [port] [tracking-port] [http-port]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TrackServer {
    static final String VERSION = "stand-in 1.0";
    final File root;
    final List<ServerSocket> sockets = new ArrayList<>();
    HttpServer http;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/track-server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9667;
        int tracking = args.length > 2 ? Integer.parseInt(args[2]) : 8888;
        int http = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        start(root, port, tracking, http);
        System.out.println("track server on 127.0.0.1:" + port + ", " + tracking + ", http " + http + ", folder " + root);
    }

    // An http port of 0 leaves the HTTP part out.
    public static TrackServer start(File root, int port, int trackingPort, int httpPort) throws IOException {
        TrackServer s = new TrackServer(root);
        s.listen(port, false);
        s.listen(trackingPort, true);
        if (httpPort > 0)
            s.http = XServer.start(new File(root, "www"), httpPort);
        return s;
    }

    TrackServer(File root) {
        this.root = root;
        root.mkdirs();
    }

    public void stop() {
        for (ServerSocket ss : sockets) try { ss.close(); } catch (IOException e) { }
        if (http != null) http.stop(0);
    }

    void listen(int port, boolean tracking) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(ss);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    new Thread(() -> {
                        try (Socket cs = c) {
                            cs.setSoTimeout(30000);
                            Conn conn = new Conn(cs);
                            if (tracking) tracking(conn); else session(conn);
                        } catch (Exception e) {
                            log("connection: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) { System.err.println("track-server: " + s); }

    /** LedaSocket's framing: int, string = int length + UTF-8, file = name + int size + bytes. */
    static class Conn {
        final DataInputStream in;
        final DataOutputStream out;
        Conn(Socket s) throws IOException {
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }
        void sendInt(int v) throws IOException { out.writeInt(v); out.flush(); }
        int recvInt() throws IOException { return in.readInt(); }
        void send(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length); out.write(b); out.flush();
        }
        String recv() throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        void sendFile(String name, byte[] data) throws IOException {
            send(name); out.writeInt(data.length); out.write(data); out.flush();
        }
        // Stores the file under its own name in dir; returns that file.
        File recvFile(File dir) throws IOException {
            String name = new File(recv()).getName();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            dir.mkdirs();
            File f = new File(dir, name);
            Files.write(f.toPath(), b);
            return f;
        }
        void recvFiles(File dir) throws IOException {
            int n = in.readInt();
            for (int i = 0; i < n; i++) recvFile(dir);
        }
    }

    File user_dir(String user, String sub) {
        File d = new File(new File(root, "users/" + user), sub);
        d.mkdirs();
        return d;
    }

    // Accounts: the first password given sets it; "no_check" is taken without a check.
    synchronized boolean login(String user, String pw) throws IOException {
        if (user.isEmpty() || user.contains("/") || user.contains("..")) return false;
        if (pw.equals("no_check")) return true;
        File f = new File(user_dir(user, ""), "password.txt");
        if (!f.exists()) {
            if (!pw.isEmpty()) Files.write(f.toPath(), pw.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).equals(pw);
    }

    void session(Conn c) throws IOException {
        c.sendInt(1 + new Random().nextInt(1000000));
        c.recvInt();
        c.send("ok");
        String[] l = c.recv().split(":", 4); // login:client:user:password
        if (l.length < 4 || !l[0].equals("login") || !login(l[2], l[3])) {
            c.send("error: invalid user or password");
            return;
        }
        String user = l[2];
        c.send("ok:" + VERSION);
        String cmd;
        while (!(cmd = c.recv()).equals("exit"))
            command(c, user, cmd);
    }

    void command(Conn c, String user, String cmd) throws IOException {
        log(user + ": " + cmd);
        switch (cmd) {
            case "list": case "list-dist":
                c.send("ok"); c.recv();
                c.sendFile("list.txt", track_list(user_dir(user, "tracks"), cmd.equals("list-dist")).getBytes(StandardCharsets.UTF_8));
                break;
            case "list-routes-android":
                c.send("ok"); c.recv();
                c.sendFile("list.txt", course_list(user_dir(user, "courses")).getBytes(StandardCharsets.UTF_8));
                break;
            case "put-trk": put(c, user_dir(user, "tracks")); break;
            case "put-routes-trk": put(c, user_dir(user, "courses")); break;
            case "put-gpx": put(c, user_dir(user, "gpx")); break;
            case "put-wpt": put(c, user_dir(user, "waypoints")); break;
            case "get-trk": get(c, user_dir(user, "tracks"), ".trk"); break;
            case "get-routes-trk": get(c, user_dir(user, "courses"), ".trk"); break;
            case "get-gpx": get(c, user_dir(user, "gpx"), ".gpx"); break;
            case "getall-wpt": {
                c.send("ok"); c.recv();
                StringBuilder sb = new StringBuilder();
                File[] fs = user_dir(user, "waypoints").listFiles();
                Arrays.sort(fs);
                for (File f : fs) sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                c.sendFile("waypoints.txt", sb.toString().getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "del": delete(c, user_dir(user, "tracks"), ".trk"); break;
            case "del-routes": delete(c, user_dir(user, "courses"), ".trk"); break;
            case "del-waypoints": delete(c, user_dir(user, "waypoints"), ".wpt"); break;
            case "check-passwd":
                c.send(new File(user_dir(user, ""), "password.txt").exists() ? "ok" : "error: no password");
                break;
            case "passwd": {
                c.send("ok");
                String pw = c.recv();
                Files.write(new File(user_dir(user, ""), "password.txt").toPath(), pw.getBytes(StandardCharsets.UTF_8));
                c.send("ok");
                break;
            }
            case "create-passwd": // a real server mails a new password; the stand-in only answers
                c.send("ok"); c.recv();
                break;
            case "send-email":
                c.send("ok"); c.recv();
                c.send(user + "@localhost");
                break;
            case "strava-token": {
                c.send("ok");
                Files.write(new File(user_dir(user, ""), "strava-token.txt").toPath(), c.recv().getBytes(StandardCharsets.UTF_8));
                c.send("ok");
                break;
            }
            case "put-file": {
                c.send("ok");
                String title = new File(c.recv()).getName();
                c.send("ok");
                c.recvFiles(user_dir(user, "files/" + title));
                c.send("ok");
                break;
            }
            case "put-crash":
                c.send("ok");
                c.recvFile(user_dir(user, "crash"));
                c.send("ok");
                break;
            case "get-srtm3": case "send-file": {
                c.send("ok");
                File f = new File(new File(root, "files"), new File(c.recv()).getName());
                if (!f.isFile()) { c.send("error: no such file"); break; }
                c.send("ok"); c.recv();
                c.sendFile(f.getName(), Files.readAllBytes(f.toPath()));
                break;
            }
            default:
                c.send("error: unknown command " + cmd);
        }
    }

    void put(Conn c, File dir) throws IOException {
        c.send("ok");
        c.recvFiles(dir);
        c.send("ok");
    }

    // "2020-05-01 10:30" names the file 2020-05-01-10-30; a course delete adds " xx:xx".
    static String file_name(String name) {
        return name.trim().replace(' ', '-').replace(':', '-');
    }

    List<String> names(Conn c) throws IOException {
        List<String> names = new ArrayList<>();
        String s;
        while (!(s = c.recv()).equals("end")) names.add(s);
        return names;
    }

    void get(Conn c, File dir, String ext) throws IOException {
        c.send("ok");
        List<String> names = names(c);
        File f = names.isEmpty() ? null : new File(dir, file_name(names.get(0)) + ext);
        if (f == null || !f.isFile()) { c.send("error: not found"); return; }
        c.send("ok");
        c.sendFile(f.getName(), Files.readAllBytes(f.toPath()));
    }

    void delete(Conn c, File dir, String ext) throws IOException {
        c.send("ok");
        String s;
        while (!(s = c.recv()).equals("end")) {
            String name = dir.getName().equals("courses") && s.indexOf(' ') > 0 ? s.substring(0, s.indexOf(' ')) : s;
            // a waypoint is stored under the name it was sent with
            File f = new File(dir, (ext.equals(".wpt") ? name : file_name(name)) + ext);
            c.send(f.delete() ? "ok" : "error: not found");
        }
    }

    // The value of key in a track's info line "Ikey=value;...", or "".
    static String info(File trk, String key) throws IOException {
        for (String line : Files.readAllLines(trk.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("I"))
                for (String kv : line.substring(1).split(";"))
                    if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return "";
    }

    static double num(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    // One line a track: "2020-05-01 10:30  42.2 km  1:31 h   512 m  28.0 km/h", newest first.
    static String track_list(File dir, boolean with_dist) throws IOException {
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".trk") && n.length() >= 20);
        Arrays.sort(fs, (a, b) -> b.getName().compareTo(a.getName()));
        StringBuilder sb = new StringBuilder();
        for (File f : fs) {
            String n = f.getName();
            sb.append(n, 0, 10).append(' ').append(n, 11, 13).append(':').append(n, 14, 16);
            if (with_dist) {
                double km = num(info(f, "dist")) / 1000, asc = num(info(f, "ascent"));
                int sec = (int) num(info(f, "time"));
                double kmh = sec > 0 ? km / (sec / 3600.0) : 0;
                sb.append(String.format(Locale.US, "  %.1f km  %d:%02d h  %4.0f m  %.1f km/h", km, sec / 3600, sec % 3600 / 60, asc, kmh));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // One line a course: "<name> <distance> km".
    static String course_list(File dir) throws IOException {
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".trk"));
        Arrays.sort(fs);
        StringBuilder sb = new StringBuilder();
        for (File f : fs)
            sb.append(f.getName(), 0, f.getName().length() - 4)
              .append(String.format(Locale.US, " %.1f km\n", num(info(f, "dist")) / 1000));
        return sb.toString();
    }

    // Live tracking: "<user> <version> <command ...>"; a photo is "... bmp <time>" and a file.
    void tracking(Conn c) throws IOException {
        String line = c.recv();
        String[] t = line.split(" ");
        File dir = user_dir(t.length > 0 ? new File(t[0]).getName() : "anonymous", "tracking");
        if (t.length > 2 && t[2].equals("bmp")) {
            c.send("ok");
            c.recvFile(new File(dir, "photos"));
        } else {
            try (FileWriter w = new FileWriter(new File(dir, "tracking.txt"), true)) { w.write(line + "\n"); }
        }
        c.send("ok");
    }
}
