/*
 * Runs the app's network clients against three local servers, which are started once for the class
 * inside one temporary folder and stopped after the last test: a track server, an HTTP server for
 * elevation tiles and an HTTPS server for the Strava client. The track and waypoint tests build a
 * new sTracksClient and call connect before each operation. Each test works under its own user
 * name or folder, so no test depends on data left by another.
 */
package com.cyratia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.cyratia.accounts.Strava;
import com.cyratia.gpx.FitWriter;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.geo.srtm3Matrix;
import com.sun.net.httpserver.HttpServer;

import stubs.StravaServer;
import stubs.TrackServer;
import stubs.XServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The app's network clients against the stand-in servers, on the ports that the code uses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the Strava stand-in
public class NetworkTest {
    /**
     * As a class rule the folder exists before servers() runs and is deleted only after stop(), so
     * the server folders and the files the tests write live together under one root.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    static TrackServer track_server;
    static HttpServer xserver;
    static StravaServer strava_server;

    @BeforeClass public static void servers() throws Exception {
        track_server = TrackServer.start(dir.newFolder("track-server"), 9667, 8888, 0);
        xserver = XServer.start(dir.newFolder("xserver"), 9668);
        // The keystore path is relative to the working directory.
        strava_server = StravaServer.start(dir.newFolder("strava"), new File("target/strava/server.jks"), 443);
    }

    @AfterClass public static void stop() {
        track_server.stop();
        // The argument 0 makes the JDK HttpServer stop without waiting for open exchanges to
        // finish.
        xserver.stop(0);
        strava_server.stop();
    }

    /**
     * Credentials are set on the client before the caller runs connect, which checks them.
     */
    static sTracksClient client(String user, String password) {
        sTracksClient c = new sTracksClient(RuntimeEnvironment.getApplication(), "127.0.0.1", 9667, 1.234f);
        c.set_user(user);
        c.set_password(password);
        return c;
    }

    /**
     * Writes a two-point .trk file named after its start. Locale.US keeps a dot as the decimal
     * separator whatever the default locale is. The header gives the start in seconds and the
     * distance in metres, so 42.2 km becomes dist=42200.0. The second point lies 3600000 ms after
     * the first, which matches time=3600.
     */
    static File track(File folder, String name, long start, double km) throws Exception {
        File f = new File(folder, name + ".trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track("bike", name, String.format(java.util.Locale.US, "start=%d;time=3600;dist=%.1f;ascent=120.0;", start / 1000, km * 1000));
        w.add_point(0, start, 8.5, 47.25, 400, 5, 5, 0, 0, 120, 0, 0, 0);
        w.add_point(0, start + 3600000, 8.6, 47.3, 520, 5, 5, km * 1000, 120, 130, 0, 0, 0);
        w.finish_track();
        return f;
    }

    @Test public void track_server_login_upload_list_download_delete() throws Exception {
        File local = dir.newFolder("Tracks");
        File t1 = track(local, "2024-05-01-10-30", 1714559400000L, 42.2);
        File t2 = track(local, "2024-05-02-08-00", 1714636800000L, 20.5);

        sTracksClient c = client("anna", "0123abcd");
        assertEquals(0, c.connect()); // the first password sets the account's
        assertTrue(c.send_trk(new File[] {t1, t2}));

        // connect returns 0 on success and 2 when the password differs from the one the account
        // was given.
        assertEquals(2, client("anna", "wrong").connect());

        c = client("anna", "0123abcd");
        assertEquals(0, c.connect());
        // The newest track comes first. The first row reads 20.5 km in 1:00 h at 20.5 km/h, with
        // the 120 m ascent from the header, and the yyyy-MM-dd-HH-mm name is shown as yyyy-MM-dd
        // HH:mm.
        List<String> list = c.get_track_list(true);
        assertEquals(2, list.size());
        assertEquals("2024-05-02 08:00  20.5 km  1:00 h   120 m  20.5 km/h", list.get(0));
        assertEquals("2024-05-01 10:30", list.get(1).substring(0, 16));

        File back = new File(dir.getRoot(), "back.trk");
        c = client("anna", "0123abcd");
        assertEquals(0, c.connect());
        // The track is fetched by the first 16 characters of its list row, and the bytes must
        // match the uploaded file exactly.
        assertTrue(c.receive_trk(back, "2024-05-01 10:30"));
        assertArrayEquals(Files.readAllBytes(t1.toPath()), Files.readAllBytes(back.toPath()));

        c = client("anna", "0123abcd");
        assertEquals(0, c.connect());
        // Deletion uses the same key. A fresh connection then lists one track, and fetching the
        // deleted key returns false.
        assertTrue(c.delete_track("2024-05-01 10:30"));
        c = client("anna", "0123abcd");
        c.connect();
        assertEquals(1, c.get_track_list(true).size());

        c = client("anna", "0123abcd");
        c.connect();
        assertFalse(c.receive_trk(back, "2024-05-01 10:30")); // gone
    }

    @Test public void waypoints_up_and_down() throws Exception {
        File folder = dir.newFolder("Waypoints");
        File w1 = new File(folder, "Hut.wpt"), w2 = new File(folder, "Lake.wpt");
        new WayPoint("Hut", "2024-05-01", "10:30:00", 8.5, 47.25, 1200).write(w1);
        new WayPoint("Lake", "2024-05-01", "11:00:00", 8.6, 47.3, 400).write(w2);
        sTracksClient c = client("ben", "no_check");
        assertEquals(0, c.connect());
        assertTrue(c.send_wpt(new File[] {w1, w2}));

        File all = new File(dir.getRoot(), "all.wpt");
        c = client("ben", "no_check");
        c.connect();
        assertTrue(c.receive_wpt(all));
        // receive_wpt writes all stored waypoints into one file, in the order in which they were
        // sent.
        assertEquals(new String(Files.readAllBytes(w1.toPath())) + new String(Files.readAllBytes(w2.toPath())),
                new String(Files.readAllBytes(all.toPath())));

        c = client("ben", "no_check");
        c.connect();
        // Waypoints are deleted by name, so the next download holds only the other file's bytes.
        assertTrue(c.delete_waypoint("Hut"));
        c = client("ben", "no_check");
        c.connect();
        c.receive_wpt(all);
        assertEquals(new String(Files.readAllBytes(w2.toPath())), new String(Files.readAllBytes(all.toPath())));
    }

    @Test public void srtm3_tile_downloaded_and_read() throws Exception {
        // N47E008: sample (row y from the north, column x) = 500 + x + 2 y
        File tiles = new File(dir.getRoot(), "xserver/local/data/SRTM3/all");
        // The tile goes under the folder given to XServer.start, at the path that the srtm3Matrix
        // base names after the host.
        tiles.mkdirs();
        // Try-with-resources closes the zip, which finishes the archive before the download reads
        // it.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(tiles, "N47E008.hgt.zip")))) {
            z.putNextEntry(new ZipEntry("N47E008.hgt"));
            DataOutputStream out = new DataOutputStream(z);
            // The tile holds 1201 by 1201 big-endian shorts. The largest sample, at x = y = 1200,
            // is 500 + 1200 + 2400 = 4100, which fits a signed 16-bit value.
            for (int y = 0; y < 1201; y++)
                for (int x = 0; x < 1201; x++)
                    out.writeShort(500 + x + 2 * y);
            out.flush();
            z.closeEntry();
        }
        File local = dir.newFolder("SRTM3");
        srtm3Matrix m = new srtm3Matrix(local, null, "127.0.0.1/local/data/SRTM3/all");
        // download_tile returns true when the server has the named tile and false when it lacks
        // it.
        assertTrue(m.download_tile(new File(local, "N47E008.hgt.zip"), null));
        m.getAltitude(47.5, 8.25); // the first call reads the tile
        // row 600, column 300: 500 + 300 + 1200
        assertEquals(2000.0, m.getAltitude(47.5, 8.25), 1e-9);
        // a tile that the server lacks
        assertFalse(m.download_tile(new File(local, "N10E010.hgt.zip"), null));
    }

    @Test public void strava_upload_status_list_download() throws Exception {
        final List<String> tokens = new ArrayList<>();
        Strava strava = new Strava() {
            // Records each access token the client hands over, so the loop below can tell when
            // login has finished.
            @Override public void update(String at, String rt, long exp, boolean persist) { tokens.add(at); }
        };
        strava.login("code-from-the-redirect");
        // Polls for the token callback for at most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && tokens.isEmpty(); i++) Thread.sleep(50);
        assertNotEquals("", strava.getAccessToken());

        File fit = new File(dir.getRoot(), "strava.fit");
        long t0 = 1714559400000L;
        FitWriter w = new FitWriter(fit);
        w.begin_track(new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(t0));
        for (int i = 0; i < 3; i++)
            w.add_point(t0 + i * 30000, 8.5 + i * 0.001, 47.25, 400 + i, i * 100f, 3.3f, 0, 120 + i, 200, 80, 20);
        w.finish_track();
        w.close();

        strava.uploadActivity("Morning Ride", fit, "fit", "ride", null);
        String r = strava.getResult();
        assertTrue(r, r.contains("\"error\":null"));
        // The id is taken from "id": up to the first comma, so it must be the first member of the
        // result.
        String id = r.substring(r.indexOf("\"id\":") + 5, r.indexOf(','));
        strava.checkUploadStatus(id);
        assertTrue(strava.getResult().contains("Your activity is ready"));

        List<String> list = strava.getTrackList(1, 100);
        assertEquals(1, list.size());
        // 200 m shows as 0.2 km, and the two 30 s steps (60 s) show as 0:01 h.
        assertTrue(list.get(0), list.get(0).startsWith(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(t0) + "   0.2 km  0:01 h"));
        assertTrue(list.get(0).endsWith("id=" + id));

        File trk = new File(dir.getRoot(), "strava.trk");
        strava.downloadActivity(id, trk);
        final List<Location> locs = new ArrayList<>();
        TrkReader reader = new TrkReader(trk) {
            @Override public boolean handle_trackpoint(int n, Location loc, double d, double s, double a, int hr, int pw, int cad, int temp) {
                locs.add(loc);
                return true;
            }
        };
        reader.read();
        assertEquals(3, locs.size());
        assertEquals(8.502, locs.get(2).getLongitude(), 1e-5);
        assertEquals(200.0, reader.getTotalDistance(), 0.01);
        assertEquals(122, reader.getMaxHrate());
        // Integer division rounds t0 down to a whole minute, and the last point lies 60000 ms
        // after it.
        assertEquals((t0 / 60000 * 60000) + 60000, locs.get(2).getTime());
    }
}
