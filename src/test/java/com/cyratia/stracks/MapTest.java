/*
 * Tests the map page with native graphics: tiles come from a local tile server, and the page is
 * drawn into a bitmap whose centre pixel shows which tile was drawn. The tile server runs on a
 * per-test folder, and tiles() writes solid-colour PNGs into it at the tile coordinates around the
 * map's centre. Further tests cover the offline tile download, the rain radar from an HTTPS server
 * and an SRTM3 elevation tile fetched by a tap on the map. The last test reads altitudes from
 * srtm3Matrix for two neighbouring tiles south of the equator.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.choose;
import static com.cyratia.stracks.MainActivityTest.dialog;
import static com.cyratia.stracks.MainActivityTest.find;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.until;
import static com.cyratia.stracks.MainActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyratia.share.geo.srtm3Matrix;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.RadarServer;
import stubs.XServer;

/** The map page: tiles from the tile stand-in, the offline download, the rain radar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the radar stand-in
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {
    /**
     * Opaque colours in ARGB order, far enough apart that near() never confuses them.
     */
    static final int GREEN = 0xff40a040, BLUE = 0xff2040c0;
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    HttpServer xserver;

    /**
     * Started anew for each test on its own folder and stopped afterwards, so tiles from one test
     * are never served in another.
     */
    @Before public void server() throws Exception { xserver = XServer.start(dir.newFolder("xserver"), 9668); }
    @After public void stop() { xserver.stop(0); }

    /**
     * A solid 256 × 256 PNG; the format is lossless, so the colour survives encoding.
     */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Writes the tile image as folder/<z>/<x>/<y><end> for the tiles around loc.
    static void tiles(File folder, Location loc, int z, String end, byte[] image) throws Exception {
        int n = 1 << z;
        int x0 = (int) Math.floor((loc.getLongitude() + 180) / 360 * n);
        double lat = Math.toRadians(loc.getLatitude());
        int y0 = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        for (int x = Math.max(0, x0 - 4); x <= Math.min(n - 1, x0 + 4); x++)
            for (int y = Math.max(0, y0 - 4); y <= Math.min(n - 1, y0 + 4); y++) {
                File f = new File(folder, z + "/" + x + "/" + y + end);
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), image);
            }
    }

    // Within a few steps of each channel (the map draws its tiles through a filter).
    static boolean near(int c, int want) {
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs((c >> shift & 0xff) - (want >> shift & 0xff)) > 8) return false;
        return true;
    }

    // The map page shown and drawn; the colour at its middle.
    static int draw_map(sTracksActivity a) {
        int p = a.viewPager.getCurrentItem();
        while (a.position_to_layout(p) != 3) p++;
        a.viewPager.setCurrentItem(p, false);
        MainActivityTest.idle();
        Bitmap b = Bitmap.createBitmap(a.map_view.getWidth(), a.map_view.getHeight(), Bitmap.Config.ARGB_8888);
        a.map_view.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * The folder from which the tile server serves the map's tiles.
     */
    File tile_server_folder() { return new File(dir.getRoot(), "xserver/disk1/osm/tile.openstreetmap.org"); }

    @Test public void map_tiles_come_from_the_tile_server_and_are_drawn() throws Exception {
        sTracksActivity a = Start.launch();
        // The first draw lays out the map, so the centre and zoom read next are those on screen.
        draw_map(a);
        tiles(tile_server_folder(), a.map_view.getCenter(), a.map_view.getZoomLevel(), ".png", png(GREEN));
        // Tiles load in the background, so each poll draws the map again until the centre turns
        // green.
        until(() -> near(draw_map(a), GREEN));
    }

    @Test public void offline_tiles_are_downloaded_from_the_tile_server() throws Exception {
        byte[] world = png(GREEN);
        // Only the single zoom-0 tile is on the server.
        File served = new File(tile_server_folder(), "0/0/0.png");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), world);
        sTracksActivity a = Start.launch();
        draw_map(a);
        menu(a, a.string_settings);
        choose(a, a.string_map_options);
        choose(a, a.string_download);
        // The download dialog is ready once a check box labelled " Zoom   0" appears.
        until(() -> find(dialog(a).getDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<>())
                .stream().anyMatch(c -> c.getText().toString().startsWith(" Zoom   0")));
        // The zoom-0 line, with its tile count of 1.
        view(a, CheckBox.class, " Zoom   0: 1").performClick();
        view(a, Button.class, a.string_ok).performClick();
        // The download is saved as z/x.y.png, unlike the server's z/x/y.png.
        File got = new File(a.maps_folder, "OSM Road/0/0.0.png");
        until(got::exists);
        MainActivityTest.settled(a);
        // The saved file holds the same bytes as the served one.
        assertArrayEquals(world, Files.readAllBytes(got.toPath()));
    }

    @Test public void the_rain_radar_comes_from_the_radar_server() throws Exception {
        File radar = dir.newFolder("radar");
        com.sun.net.httpserver.HttpsServer radar_server = RadarServer.start(radar, new File("target/strava/server.jks"));
        try {
            sTracksActivity a = Start.launch();
            draw_map(a);
            a.findViewById(R.id.button_rain).performClick();
            MainActivityTest.idle();
            // The rain button switches the radar layer on.
            assertEquals(true, a.map_view.getShowRadar());
            // the radar stand-in's folder: size/z/x/y/colour/options.png, as the app asks for them
            tiles(new File(radar, "256"), a.map_view.getCenter(), a.map_view.getZoomLevel(), "/2/1_0.png", png(BLUE));
            File saved = new File(a.maps_folder, "Radar");
            // Each poll draws the map so that it asks for radar tiles, until a PNG has been saved
            // under Radar.
            until(() -> { draw_map(a); return count_png(saved) > 0; });
        } finally {
            radar_server.stop(0);
        }
    }

    /**
     * Counts PNG files in d and its subfolders; listFiles returns null for a missing folder, which
     * counts as 0.
     */
    static int count_png(File d) {
        File[] fs = d.listFiles();
        int n = 0;
        if (fs != null) for (File f : fs) n += f.isDirectory() ? count_png(f) : f.getName().endsWith(".png") ? 1 : 0;
        return n;
    }

    @Test public void an_elevation_tile_downloaded_on_the_map_gives_the_altitude() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // the tile server's elevation data: a flat 600 m
        File hgt = new File(dir.getRoot(), "xserver/local/data/SRTM3/all/N47E008.hgt.zip");
        // The zip is placed where the tile server serves elevation data, with 600 m everywhere.
        RecordingTest.flat_tile(hgt, 600);
        sTracksActivity a = Start.launch();
        RecordingTest service = new RecordingTest();
        service.deliver(app);
        service.ride(app);
        // Without a local elevation tile the field shows "---".
        assertEquals("---", RecordingTest.field(a, 0, a.data_label[9]));

        menu(a, a.string_settings);
        choose(a, a.string_elevation_data); // the map shows the elevation tiles; a tap takes one
        // 47.25 N, 8.5 E lies in the tile named N47E008, whose name gives its south-west corner.
        a.map_view.setCenter(47.25, 8.5); // the area panned to
        draw_map(a);
        android.graphics.Point p = new android.graphics.Point(a.map_view.getWidth() / 2, a.map_view.getHeight() / 2);
        long t = android.os.SystemClock.uptimeMillis();
        // A tap is a down and an up at the same point, 50 ms apart.
        a.map_view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        a.map_view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
        File got = new File(a.srtm3_folder, "N47E008.hgt.zip");
        // The download is complete once the local copy is as long as the served zip.
        until(() -> got.length() == hgt.length());
        a.onBackPressed(); // the data pages again

        service.ride(app);
        // The next ride reads its altitude from the new tile.
        until(() -> "600".equals(RecordingTest.field(a, 0, a.data_label[9])));

        // with the tile folder gone, the tiles view still opens and draws its grid
        for (File f : a.srtm3_folder.listFiles()) f.delete();
        a.srtm3_folder.delete();
        menu(a, a.string_settings);
        choose(a, a.string_elevation_data);
        // Opening the elevation view and drawing the map must not fail without the folder.
        draw_map(a);
    }

    // South of the equator the window's upper half comes from the tile that reaches north to it.
    @Test public void south_of_the_equator_the_altitude_comes_from_the_tile_that_holds_the_point() throws Exception {
        // SRTM names give a tile's south-west corner, so S34 covers 34° S to 33° S and S35 covers
        // 35° S to 34° S.
        File srtm3 = dir.newFolder("srtm3");
        RecordingTest.flat_tile(new File(srtm3, "S34E151.hgt.zip"), 50);
        RecordingTest.flat_tile(new File(srtm3, "S35E151.hgt.zip"), 900);
        srtm3Matrix m = new srtm3Matrix(srtm3, null, null);
        // Only the two local files are read; nothing is fetched.
        m.set_auto_download(false);
        m.getAltitude(-33.9, 151.6); // the first call reads the window around the point
        // −33.9 lies in S34E151, hence 50 m.
        assertEquals(50, m.getAltitude(-33.9, 151.6), 1e-9);
        // −34.4 lies in S35E151, hence 900 m, though the window was first read around the other
        // point.
        assertEquals(900, m.getAltitude(-34.4, 151.6), 1e-9);
    }
}
