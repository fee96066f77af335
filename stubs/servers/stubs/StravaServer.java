/*
 * Stand-in for the Strava API, which can't be had here: a small working replacement of the
 * endpoints that accounts/Strava.java calls, over HTTPS on port 443. Uploaded FIT files are kept
 * in a folder and read with the FIT SDK; lists, upload status, activities, laps, streams and
 * deletes are answered from them. The sign-in is plain: any authorization code gets tokens, and a
 * refresh needs the refresh token that was handed out; API calls need the current access token.
 * The app reaches it through -Djdk.net.hosts.file (www.strava.com at 127.0.0.1) and trusts its
 * certificate through -Djavax.net.ssl.trustStore; stubs/servers/strava-keys.sh makes both.
 * Start: java -cp target/test-classes:<the FIT SDK jar> stubs.StravaServer [folder] [keystore] [port]
 */
package stubs;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StravaServer {
    static final long FIT_EPOCH_MS = 631065600000L;

    static class Activity {
        long id;
        String name, description;
        long start_ms;
        final List<double[]> points = new ArrayList<>(); // time s, lat, lon, alt, dist, speed, hr, power, cadence, temp
    }

    final File root;
    final Map<Long, Activity> activities = new TreeMap<>();
    long next_id = 1000;
    String access_token = "", refresh_token = "";
    HttpsServer server;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/strava");
        File keystore = new File(args.length > 1 ? args[1] : "target/strava/server.jks");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(root, keystore, port);
        System.out.println("strava stand-in on 127.0.0.1:" + port + ", folder " + root);
    }

    public static StravaServer start(File root, File keystore, int port) throws Exception {
        StravaServer s = new StravaServer(root);
        s.server = https(keystore, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        s.server.createContext("/", ex -> {
            try {
                s.handle(ex);
            } catch (Exception e) {
                s.reply(ex, 500, "{\"message\":\"" + e + "\",\"errors\":[]}");
            }
        });
        s.server.start();
        return s;
    }

    // An HTTPS server at address with the key of keystore (strava-keys.sh), not yet started.
    static HttpsServer https(File keystore, InetSocketAddress address) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    StravaServer(File root) {
        this.root = root;
        new File(root, "uploads").mkdirs();
    }

    public void stop() { server.stop(0); }

    void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        ex.close();
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new TreeMap<>();
        if (q != null)
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
            }
        return m;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/v3/oauth/token") && method.equals("POST")) {
            String grant = q.getOrDefault("grant_type", "");
            // Any non-empty authorization code is accepted and no client id or secret is checked,
            // unlike Strava, which validates the code against the app's credentials.
            boolean ok = grant.equals("authorization_code") && !q.getOrDefault("code", "").isEmpty()
                    || grant.equals("refresh_token") && !refresh_token.isEmpty() && refresh_token.equals(q.get("refresh_token"));
            if (!ok) { reply(ex, 400, "{\"message\":\"Bad Request\",\"errors\":[]}"); return; }
            access_token = UUID.randomUUID().toString().replace("-", "");
            refresh_token = UUID.randomUUID().toString().replace("-", "");
            // The expiry is only reported: the check below keeps accepting the access token after
            // this time, unlike Strava, which refuses an expired token.
            long exp = System.currentTimeMillis() / 1000 + 21600;
            reply(ex, 200, "{\"token_type\":\"Bearer\",\"expires_at\":" + exp + ",\"expires_in\":21600,\"refresh_token\":\""
                    + refresh_token + "\",\"access_token\":\"" + access_token + "\",\"athlete\":{\"id\":4711,\"username\":\"rider\"}}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (access_token.isEmpty() || !("Bearer " + access_token).equals(auth)) {
            reply(ex, 401, "{\"message\":\"Authorization Error\",\"errors\":[]}");
            return;
        }
        String[] p = path.substring(1).split("/"); // api v3 ...
        if (path.equals("/api/v3/athlete")) {
            reply(ex, 200, "{\"id\":4711,\"username\":\"rider\",\"firstname\":\"Test\",\"lastname\":\"Rider\",\"email\":\"rider@localhost\",\"city\":\"\"}");
        } else if (p.length == 5 && p[2].equals("athletes") && p[4].equals("stats")) {
            long dist = 0, asc = 0, time = 0;
            // Moving time here is the offset of the last point, stops included, so it equals
            // elapsed time; Strava leaves stopped time out of moving_time.
            for (Activity a : activities.values()) { dist += (long) total(a, 4); asc += (long) ascent(a); time += moving(a); }
            String all = "{\"count\":" + activities.size() + ",\"distance\":" + dist + ",\"moving_time\":" + time + ",\"elevation_gain\":" + asc + ",\"elapsed_time\":" + time + "}";
            reply(ex, 200, "{\"recent_ride_totals\":" + all + ",\"all_ride_totals\":" + all + ",\"biggest_ride_distance\":0}");
        } else if (path.equals("/api/v3/athlete/activities")) {
            int page = Integer.parseInt(q.getOrDefault("page", "1")), per = Integer.parseInt(q.getOrDefault("per_page", "30"));
            List<Activity> list = new ArrayList<>(activities.values());
            list.sort((x, y) -> Long.compare(y.start_ms, x.start_ms)); // newest first, as Strava lists them
            StringBuilder sb = new StringBuilder("[");
            for (int i = (page - 1) * per; i < Math.min(list.size(), page * per); i++) {
                if (sb.length() > 1) sb.append(',');
                sb.append(summary(list.get(i)));
            }
            reply(ex, 200, sb.append(']').toString());
        } else if (path.equals("/api/v3/uploads") && method.equals("POST")) {
            upload(ex);
        } else if (p.length == 4 && p[2].equals("uploads")) {
            long id = Long.parseLong(p[3]);
            if (!activities.containsKey(id)) { reply(ex, 404, "{\"message\":\"Record Not Found\",\"errors\":[]}"); return; }
            // Because upload parses the file before replying, a known id always reports ready
            // here, and the upload id is the activity id; Strava may still be processing the file.
            reply(ex, 200, "{\"id\":" + id + ",\"external_id\":\"" + id + ".fit\",\"error\":null,\"status\":\"Your activity is ready.\",\"activity_id\":" + id + "}");
        } else if (p.length >= 4 && p[2].equals("activities")) {
            Activity a = activities.get(Long.parseLong(p[3]));
            if (a == null) { reply(ex, 404, "{\"message\":\"Record Not Found\",\"errors\":[]}"); return; }
            if (p.length == 4 && method.equals("DELETE")) {
                activities.remove(a.id);
                new File(root, "uploads/" + a.id + ".fit").delete();
                reply(ex, 204, "");
            } else if (p.length == 4) {
                reply(ex, 200, detail(a));
            } else if (p[4].equals("laps")) {
                // One lap spans the whole ride, where Strava returns the laps recorded in the
                // file.
                reply(ex, 200, "[{\"id\":" + a.id + ",\"lap_index\":1,\"name\":\"Lap 1\",\"distance\":" + total(a, 4) + "}]");
            } else if (p[4].equals("streams")) {
                // All nine streams are always returned and any keys query parameter is ignored,
                // unlike Strava, which returns only the requested streams.
                reply(ex, 200, streams(a));
            } else reply(ex, 404, "{\"message\":\"Not Found\",\"errors\":[]}");
        } else reply(ex, 404, "{\"message\":\"Not Found\",\"errors\":[]}");
    }

    static double total(Activity a, int k) { return a.points.isEmpty() ? 0 : a.points.get(a.points.size() - 1)[k]; }
    static long moving(Activity a) { return (long) total(a, 0); }
    static double max(Activity a, int k) { double m = 0; for (double[] v : a.points) m = Math.max(m, v[k]); return m; }
    static double avg(Activity a, int k) { double s = 0; for (double[] v : a.points) s += v[k]; return a.points.isEmpty() ? 0 : s / a.points.size(); }
    static double ascent(Activity a) {
        double up = 0;
        for (int i = 1; i < a.points.size(); i++) up += Math.max(0, a.points.get(i)[3] - a.points.get(i - 1)[3]);
        return up;
    }

    static String local_date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(ms));
    }

    // Keys that the app reads never stand last in an object.
    String summary(Activity a) {
        long t = moving(a);
        return String.format(Locale.US, "{\"name\":\"%s\",\"id\":%d,\"manual\":false,\"start_date_local\":\"%s\",\"distance\":%.1f,"
                + "\"total_elevation_gain\":%.1f,\"average_speed\":%.3f,\"moving_time\":%d,\"type\":\"Ride\"}",
                a.name, a.id, local_date(a.start_ms), total(a, 4), ascent(a), t > 0 ? total(a, 4) / t : 0, t);
    }

    String detail(Activity a) {
        long t = moving(a);
        return String.format(Locale.US, "{\"id\":%d,\"name\":\"%s\",\"description\":\"%s\",\"moving_time\":%d,\"elapsed_time\":%d,"
                + "\"start_date_local\":\"%s\",\"distance\":%.1f,\"total_elevation_gain\":%.1f,\"average_speed\":%.3f,\"max_speed\":%.3f,"
                + "\"average_heartrate\":%.1f,\"max_heartrate\":%.1f,\"average_watts\":%.1f,\"max_watts\":%.1f,\"type\":\"Ride\"}",
                a.id, a.name, a.description, t, t, local_date(a.start_ms), total(a, 4), ascent(a), t > 0 ? total(a, 4) / t : 0,
                max(a, 5), avg(a, 6), max(a, 6), avg(a, 7), max(a, 7));
    }

    String streams(Activity a) {
        String[] types = {"time", "latlng", "altitude", "distance", "velocity_smooth", "heartrate", "watts", "cadence", "temp"};
        int[] col = {0, 1, 3, 4, 5, 6, 7, 8, 9};
        StringBuilder sb = new StringBuilder("[");
        for (int k = 0; k < types.length; k++) {
            if (k > 0) sb.append(',');
            sb.append("{\"type\":\"").append(types[k]).append("\",\"data\":[");
            for (int i = 0; i < a.points.size(); i++) {
                double[] v = a.points.get(i);
                if (i > 0) sb.append(',');
                if (types[k].equals("latlng")) sb.append(String.format(Locale.US, "[%.7f,%.7f]", v[1], v[2]));
                else sb.append(String.format(Locale.US, "%.2f", v[col[k]]));
            }
            sb.append("],\"series_type\":\"distance\",\"original_size\":").append(a.points.size()).append(",\"resolution\":\"high\"}");
        }
        return sb.append(']').toString();
    }

    // multipart/form-data: the fields name and description, and the FIT file.
    void upload(HttpExchange ex) throws Exception {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Activity a = new Activity();
        byte[] fit = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
            if (head.contains("name=\"file\"")) fit = value.getBytes(StandardCharsets.ISO_8859_1);
            else if (head.contains("name=\"name\"")) a.name = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            else if (head.contains("name=\"description\"")) a.description = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        if (fit == null) { reply(ex, 400, "{\"message\":\"Bad Request\",\"errors\":[{\"field\":\"file\"}]}"); return; }
        read_fit(a, fit);
        if (a.points.isEmpty()) { reply(ex, 400, "{\"id\":0,\"error\":\"no data\",\"status\":\"There was an error processing your activity.\"}"); return; }
        a.id = next_id++;
        Files.write(new File(root, "uploads/" + a.id + ".fit").toPath(), fit);
        activities.put(a.id, a);
        reply(ex, 201, "{\"id\":" + a.id + ",\"id_str\":\"" + a.id + "\",\"external_id\":\"" + a.id + ".fit\",\"error\":null,"
                + "\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
    }

    static void read_fit(Activity a, byte[] fit) {
        MesgBroadcaster mb = new MesgBroadcaster(new Decode());
        mb.addListener((RecordMesg r) -> {
            // Records without a timestamp or position are dropped, so a ride with no GPS data
            // yields no points and the upload is refused, unlike Strava, which accepts such rides.
            if (r.getTimestamp() == null || r.getPositionLat() == null || r.getPositionLong() == null) return;
            long ms = r.getTimestamp().getTimestamp() * 1000 + FIT_EPOCH_MS;
            if (a.points.isEmpty()) a.start_ms = ms;
            a.points.add(new double[] {(ms - a.start_ms) / 1000.0,
                    r.getPositionLat() * 180.0 / 2147483648.0, r.getPositionLong() * 180.0 / 2147483648.0,
                    r.getAltitude() == null ? 0 : r.getAltitude(), r.getDistance() == null ? 0 : r.getDistance(),
                    r.getSpeed() == null ? 0 : r.getSpeed(), r.getHeartRate() == null ? 0 : r.getHeartRate(),
                    r.getPower() == null ? 0 : r.getPower(), r.getCadence() == null ? 0 : r.getCadence(),
                    r.getTemperature() == null ? 0 : r.getTemperature()});
        });
        mb.run(new ByteArrayInputStream(fit));
        if (a.name == null) a.name = "Ride";
        if (a.description == null) a.description = "";
    }
}
