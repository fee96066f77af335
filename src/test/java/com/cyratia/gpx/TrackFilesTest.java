/*
 * Round-trips one three-point ride through the trk, GPX and FIT writers and readers and compares
 * what comes back with the arrays below. Each test writes into a temporary file. It then reads the
 * file with an anonymous reader subclass whose callback collects every point, and checks those
 * points and the reader's totals. Around every test the default time zone is moved off UTC and
 * restored afterwards. The GPX and FIT tests also aim a writer at a folder that does not exist and
 * expect no folder and no exception. The last test decodes a FIT file with the FIT SDK's
 * broadcaster to check the distance stored in each lap.
 */
package com.cyratia.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.garmin.fit.Decode;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A made-up ride of three points, written in each track format and read back. */
@RunWith(RobolectricTestRunner.class)
public class TrackFilesTest {
    /**
     * A new empty folder for each test, deleted when the test ends, so no file outlives the test
     * that wrote it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    static final long T0 = 1700000000000L; // 2023-11-14 22:13:20 UTC
    /**
     * Entry i of each array belongs to point i, and every array has three entries to match the
     * loops' bound of 3.
     */
    static final double[] LON = {8.5, 8.501, 8.5};
    static final double[] LAT = {47.25, 47.251, 47.252};
    static final double[] ALT = {400.0, 405.5, 402.0};
    /**
     * Gaps of 10 s and then 50 s, so the first and last points are 60 s apart, the elapsed time
     * the trk reader is expected to report.
     */
    static final long[] TIME = {T0, T0 + 10000, T0 + 60000};
    static final double[] SPEED = {5.0, 6.25, 4.5};
    /**
     * Cumulative distances in metres: the ride totals 245.75, and a lap split after the second
     * point leaves 245.75 − 133.2 = 112.55 for the last lap.
     */
    static final double[] DIST = {0.0, 133.2, 245.75};
    static final int[] HRATE = {120, 131, 125};
    /**
     * The last point has zero power, so the maximum of 210 comes from the middle point.
     */
    static final int[] POWER = {150, 210, 0};
    static final int[] TEMP = {2, -3, 1}; // a winter ride

    /**
     * The default zone from before the test, kept so that restore() can put it back; without that,
     * later tests in the same JVM would run in the zone set here.
     */
    TimeZone zone;

    // A zone away from UTC, so that a time read as local instead of UTC shows.
    @Before public void zone() { zone = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); }
    @After public void restore() { TimeZone.setDefault(zone); }

    /**
     * Writes three points with a lap mark in the middle, then checks the reader's name, counts,
     * totals and extremes, and each point's time and position.
     */
    @Test public void trk_written_and_read_back() throws Exception {
        File f = dir.newFile("ride.trk");
        TrkWriter w = new TrkWriter(f);
        w.begin_track("bike", "MorningRideLong");
        for (int i = 0; i < 3; i++) {
            // the program passes speed before distance, as sTracksTimer and Strava do
            w.add_point(0, TIME[i], LON[i], LAT[i], ALT[i], 5, SPEED[i], DIST[i], i * 2.5, HRATE[i], POWER[i], 80 + i, TEMP[i]);
            if (i == 1) w.add_lap();
        }
        // finish_track returns 3 here, the number of points added.
        assertEquals(3, w.finish_track());

        final List<Location> locs = new ArrayList<>();
        // The override returns true for every point and keeps each Location in order, so
        // locs.get(i) lines up with the arrays.
        TrkReader r = new TrkReader(f) {
            @Override public boolean handle_trackpoint(int n, Location loc, double dist, double speed, double ascent, int hr, int pw, int cad, int temp) {
                locs.add(loc);
                return true;
            }
        };
        r.read();
        assertEquals("bike", r.getTrackName());
        assertEquals(3, r.getNumberOfPoints());
        assertEquals(1, r.getNumberOfLaps());
        // The total is the last cumulative value, not a sum of the three.
        assertEquals(245.75, r.getTotalDistance(), 1e-9);
        assertEquals(5.0, r.getTotalAscent(), 1e-9);
        assertEquals(6.25, r.getMaxSpeed(), 1e-9);
        assertEquals(131, r.getMaxHrate());
        // The three rates sum to 376, whose mean of 125.33 has 125 as its whole part.
        assertEquals(125, r.getAvgHrate());
        assertEquals(210, r.getMaxPower());
        assertEquals(-3, r.getMinTemperature());
        assertEquals(2, r.getMaxTemperature());
        // In seconds: (T0 + 60000 − T0) / 1000 = 60.
        assertEquals(60, r.getElapsedTime());
        for (int i = 0; i < 3; i++) {
            // Times are compared exactly in milliseconds, so the UTC round trip must not move them
            // by the Berlin offset.
            assertEquals(TIME[i], locs.get(i).getTime());
            assertEquals(LON[i], locs.get(i).getLongitude(), 1e-9);
            assertEquals(LAT[i], locs.get(i).getLatitude(), 1e-9);
            assertEquals(ALT[i], locs.get(i).getAltitude(), 1e-9);
        }
    }

    /**
     * The GPX writer needs begin_track, begin_lap, the points, finish_lap and finish_track, in
     * that order; the reader's callback then gets each point's Location and heart rate.
     */
    @Test public void gpx_exported_and_read_back() throws Exception {
        File f = dir.newFile("ride.gpx");
        GpxWriter w = new GpxWriter(f);
        w.begin_track("Morning ride");
        w.begin_lap();
        for (int i = 0; i < 3; i++)
            w.add_point(TIME[i], LON[i], LAT[i], ALT[i], SPEED[i], HRATE[i], POWER[i]);
        w.finish_lap();
        w.finish_track();

        final List<Location> locs = new ArrayList<>();
        final List<Integer> hr = new ArrayList<>();
        GpxReader r = new GpxReader(f) {
            @Override public boolean point_handler(int line, Location loc, int hrate, int power) {
                locs.add(loc);
                hr.add(hrate);
                return true;
            }
        };
        r.read();
        assertEquals(3, r.number_of_points());
        for (int i = 0; i < 3; i++) {
            assertEquals(TIME[i], locs.get(i).getTime());
            assertEquals(LON[i], locs.get(i).getLongitude(), 1e-9);
            assertEquals(LAT[i], locs.get(i).getLatitude(), 1e-9);
            assertEquals(ALT[i], locs.get(i).getAltitude(), 1e-9);
            // Location keeps speed as a float; the three speeds are exact in binary, and 1e-6 only
            // absorbs the conversion.
            assertEquals(SPEED[i], locs.get(i).getSpeed(), 1e-6);
            assertEquals(HRATE[i], (int) hr.get(i));
        }
        // the computed description: 60 s, one segment, the distance of the two legs
        int legs = (int) (locs.get(0).distanceTo(locs.get(1)) + locs.get(1).distanceTo(locs.get(2)));
        String d = r.get_description();
        // Only the four key=value; pairs are checked, not their order or any other text in the
        // description.
        assertEquals(true, d.contains("time=60;") && d.contains("points=3;") && d.contains("laps=1;") && d.contains("dist=" + legs + ";"));

        // a file that can't be made, in a folder that isn't there: nothing is written, and nothing fails
        GpxWriter lost = new GpxWriter(new File(dir.getRoot(), "gone/ride.gpx"));
        lost.begin_track("Morning ride");
        lost.begin_lap();
        lost.add_point(TIME[0], LON[0], LAT[0], ALT[0], SPEED[0], HRATE[0], POWER[0]);
        lost.finish_lap();
        lost.finish_track();
        // The writer called every step without creating the missing folder.
        assertEquals(false, new File(dir.getRoot(), "gone").exists());
    }

    /**
     * Writes three points without a lap mark and reads them back through FitReader's callbacks:
     * the track name, each point with its distance, heart rate and power, the laps and the end of
     * the track.
     */
    @Test public void fit_exported_and_read_back() throws Exception {
        File f = dir.newFile("ride.fit");
        FitWriter w = new FitWriter(f);
        // the track begins at the first point's local time, as the track list names it
        w.begin_track(new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(TIME[0]));
        for (int i = 0; i < 3; i++)
            w.add_point(TIME[i], LON[i], LAT[i], (float) ALT[i], (float) DIST[i], (float) SPEED[i], 0, HRATE[i], POWER[i], 80, TEMP[i]);
        w.finish_track();
        // close() follows finish_track; the missing-folder case below makes the same calls in the
        // same order.
        w.close();

        final List<Location> locs = new ArrayList<>();
        final List<Double> dist = new ArrayList<>();
        final String[] name = new String[1];
        // Index 0 counts laps and index 1 counts track ends; arrays let the anonymous reader
        // change counts from inside its methods.
        final int[] laps_tracks = new int[2];
        FitReader r = new FitReader(f.getPath()) {
            @Override public void handle_track_begin(int n, String track_name) { name[0] = track_name; }
            @Override public void handle_trackpoint(int n, Location loc, double distance, int hrate, int power) {
                locs.add(loc);
                dist.add(distance);
                // n serves as the point's zero-based index into the arrays.
                assertEquals(HRATE[n], hrate);
                assertEquals(POWER[n], power);
            }
            @Override public void handle_lap(int n) { laps_tracks[0]++; }
            @Override public void handle_track_end() { laps_tracks[1]++; }
        };
        r.read();
        assertNull(r.get_error());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(TIME[0]), name[0]);
        assertEquals(3, locs.size());
        // One lap comes back although add_lap was never called, so finishing the track is what
        // closes it.
        assertEquals(1, laps_tracks[0]);
        assertEquals(1, laps_tracks[1]);
        // the first point is stamped with the track start, which has minutes only
        assertEquals(T0 / 60000 * 60000, locs.get(0).getTime());
        for (int i = 0; i < 3; i++) {
            // Point 0 is skipped because its time was checked against the whole-minute start
            // above.
            if (i > 0) assertEquals(TIME[i], locs.get(i).getTime());
            assertEquals(LON[i], locs.get(i).getLongitude(), 1e-6);
            assertEquals(LAT[i], locs.get(i).getLatitude(), 1e-6);
            // FIT stores these values as scaled integers, hence the wider tolerances for position,
            // altitude, speed and distance.
            assertEquals(ALT[i], locs.get(i).getAltitude(), 0.2);
            assertEquals(SPEED[i], locs.get(i).getSpeed(), 0.001);
            assertEquals(DIST[i], dist.get(i), 0.01);
        }

        // a file that can't be made: nothing is written, and nothing fails
        FitWriter lost = new FitWriter(new File(dir.getRoot(), "gone/ride.fit"));
        lost.begin_track(new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(TIME[0]));
        lost.add_point(TIME[0], LON[0], LAT[0], (float) ALT[0], (float) DIST[0], (float) SPEED[0], 0, HRATE[0], POWER[0], 80, TEMP[0]);
        lost.finish_track();
        lost.close();
        assertEquals(false, new File(dir.getRoot(), "gone").exists());
    }

    /**
     * Marks a lap after the second point and decodes the file directly, to see that each lap
     * message carries its own distance and not the running total.
     */
    @Test public void each_fit_lap_holds_its_own_distance() throws Exception {
        File f = dir.newFile("laps.fit");
        FitWriter w = new FitWriter(f);
        w.begin_track(new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(TIME[0]));
        for (int i = 0; i < 3; i++) {
            w.add_point(TIME[i], LON[i], LAT[i], (float) ALT[i], (float) DIST[i], (float) SPEED[i], 0, HRATE[i], POWER[i], 80, TEMP[i]);
            // The lap ends at the second point, 133.2 m along.
            if (i == 1) w.add_lap();
        }
        w.finish_track();
        w.close();

        final List<Float> laps = new ArrayList<>();
        // The SDK's broadcaster hands every lap message in the file to the listener, which keeps
        // its total distance.
        MesgBroadcaster b = new MesgBroadcaster(new Decode());
        b.addListener((LapMesgListener) m -> laps.add(m.getTotalDistance()));
        // try-with-resources closes the stream whether or not decoding throws.
        try (InputStream in = new FileInputStream(f)) { b.run(in); }
        // Two laps: the one closed by add_lap and the one closed by finish_track.
        assertEquals(2, laps.size());
        assertEquals(DIST[1], laps.get(0), 0.01);
        // 245.75 − 133.2 = 112.55 m, only what the second lap covered.
        assertEquals(DIST[2] - DIST[1], laps.get(1), 0.01);
    }
}
