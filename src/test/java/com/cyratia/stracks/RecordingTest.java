/*
 * Drives the recording path under Robolectric, from the START button to the track file. Each test
 * lays down a flat elevation tile and launches the main activity. It then taps the on-screen
 * buttons and passes the intents the activity started to the recording service through deliver,
 * which also advances the main looper. ride feeds simulated GPS fixes through the shadow location
 * manager and calls deliver after each one, so the service and the activity see a steady stream of
 * positions. The tests check the activity's counters, the track file written, or the files that a
 * TrackServer keeps in a temporary folder; field reads a data page's shown text and is reused by
 * other test classes.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyratia.gpx.TrkReader;
import com.cyratia.service.DataService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** A ride recorded: START, GPS fixes through the recording service, the track written. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingTest {
    /**
     * The single recording service of a test, built on the first matching intent and reused by
     * every later deliver; JUnit makes a new instance for each test method, so each test starts
     * with none.
     */
    ServiceController<DataService> service;

    // Hands the commands that the activity sent to the recording service, as Android does.
    void deliver(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Other started services are drained from the queue but skipped, so only the recording
            // service's commands reach it.
            if (!DataService.class.getName().equals(i.getComponent().getClassName())) continue;
            // Built and created once; later commands go to the same instance, as they would reach
            // a running service.
            if (service == null) service = Robolectric.buildService(DataService.class, i).create();
            // Every command is passed with flags 0 and start id 1; the start id never changes
            // between calls.
            service.get().onStartCommand(i, 0, 1);
        }
        // Idling 1100 ms runs whatever the activity and service posted or scheduled within that
        // time, so one deliver counts as a little over one second of their timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    // Twelve GPS fixes a second apart, riding north at 5 m/s (about 55 m a fix).
    void ride(Application app) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int k = 0; k < 12; k++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            // Each fix is 0.0005 degrees of latitude further north, about 55.6 m at roughly 111.2
            // km a degree; twelve fixes span eleven steps, about 611 m, which the tests' 400 to
            // 700 m window brackets.
            loc.setLatitude(47.25 + k * 0.0005);
            loc.setLongitude(8.5);
            loc.setAltitude(400);
            loc.setAccuracy(4);
            loc.setSpeed(5);
            loc.setTime(System.currentTimeMillis());
            // Both times are read as the fix is made, so they follow the time that the previous
            // deliver idled away.
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            // Delivering after each fix lets the service take that position before the next one
            // arrives.
            deliver(app);
        }
    }

    // The elevation data of the area, as a download leaves it: a flat 400 m.
    static void flat_terrain(Application app) throws Exception {
        // The tile N47E008 covers the square from 47 to 48 degrees north and 8 to 9 degrees east,
        // where ride and the test courses lie; it is placed in srtm3 under the app's files
        // directory.
        flat_tile(new File(app.getFilesDir(), "srtm3/N47E008.hgt.zip"), 400);
    }

    // An SRTM3 tile N47E008, zipped as the elevation server keeps it, at one altitude throughout.
    static void flat_tile(File zip, int altitude) throws Exception {
        // Parent folders are made first, since FileOutputStream does not create them.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("N47E008.hgt"));
            DataOutputStream out = new DataOutputStream(z);
            // 1201 by 1201 samples, the SRTM3 grid, each written by DataOutputStream as a
            // big-endian 16-bit value: 2,884,802 bytes unzipped.
            for (int i = 0; i < 1201 * 1201; i++) out.writeShort(altitude);
            // Flushed into the zip entry before try-with-resources closes the zip stream.
            out.flush();
        }
    }

    @Test public void a_ride_is_recorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        sTracksActivity a = Start.launch();
        // The first deliver hands the service the commands the activity sent while it launched.
        deliver(app);
        a.findViewById(R.id.button_3).performClick(); // START
        deliver(app);
        assertTrue(a.running);

        ride(app);
        assertTrue(a.num_points > 5);
        assertTrue("" + a.total_dist, a.total_dist > 400 && a.total_dist < 700);

        // The point count read back from the written file must equal the activity's count, so
        // every counted fix reached the disk.
        TrkReader r = new TrkReader(a.trk_writer.get_file());
        r.read();
        assertEquals(a.num_points, r.getNumberOfPoints());
    }

    @Test public void an_indoor_ride_at_a_fixed_speed_then_one_outdoors_with_gps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        sTracksActivity a = Start.launch();
        deliver(app);
        MainActivityTest.button_action(a, a.string_left + " (", 13); // Indoor
        a.findViewById(R.id.button_1).performLongClick();
        MainActivityTest.idle();
        MainActivityTest.view(a, android.widget.RadioButton.class, "   Fixed Speed").performClick();
        ((android.widget.EditText) MainActivityTest.find(MainActivityTest.dialog(a).getDialog().getWindow().getDecorView(),
                android.widget.EditText.class, new java.util.ArrayList<>()).get(0)).setText("36"); // km/h
        // The first EditText of the dialog holds 36 km/h, which is 10 m/s; START confirms the
        // fixed speed chosen by the radio button.
        MainActivityTest.view(a, android.widget.Button.class, "START").performClick();
        // without a fix the elevation waits ten ticks, then the ride goes on at 10 m/s
        for (int k = 0; k < 20 && a.total_dist <= 20; k++) deliver(app);
        assertTrue(a.running);
        assertTrue("" + a.total_dist, a.total_dist > 20);

        a.findViewById(R.id.button_3).performClick(); // STOP
        deliver(app);
        a.findViewById(R.id.button_1).performClick(); // FINISH
        MainActivityTest.view(a, android.widget.Button.class, a.string_ok).performClick();
        deliver(app);
        // FINISH confirmed with OK ends the ride, so started is false before the outdoor one
        // begins.
        assertTrue(!a.started);

        a.findViewById(R.id.button_3).performClick(); // START, outdoors
        deliver(app);
        ride(app);
        // The outdoor ride must land in the same window as the GPS-only ride, so the indoor
        // distance is not carried into it.
        assertTrue("" + a.total_dist, a.total_dist > 400 && a.total_dist < 700);
    }

    // The value that the field labelled label of page v shows.
    static String field(sTracksActivity a, int v, String label) {
        try {
            // value is read by reflection; setAccessible lifts its private access.
            java.lang.reflect.Field value = com.cyratia.widgets.DataView.class.getDeclaredField("value");
            value.setAccessible(true);
            // The first DataView in view order whose content description starts with label is
            // taken.
            for (com.cyratia.widgets.DataView d : MainActivityTest.find(a.view[v], com.cyratia.widgets.DataView.class, new java.util.ArrayList<>()))
                if (d.getContentDescription() != null && d.getContentDescription().toString().startsWith(label)) return (String) value.get(d);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so the calling test fails rather than
            // reading null.
            throw new AssertionError(e);
        }
        // Reached only when no field on the page matched the label.
        throw new AssertionError(label + " not on page " + v);
    }

    @Test public void a_course_loaded_from_the_list_is_followed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        sTracksActivity a = Start.launch();
        deliver(app);
        // a course of 1 km to the north that climbs 70 m in 29 minutes
        File crs = new File(a.course_folder, "Climb.trk");
        com.cyratia.gpx.TrkWriter w = new com.cyratia.gpx.TrkWriter(crs);
        // Timestamps a day back put all the course points in the past.
        long t0 = System.currentTimeMillis() - 86400000L;
        // The info line gives 1740 s (29 minutes), 1000 m and 70 m of ascent, matching the points
        // below.
        w.begin_track("bike", "Climb", "start=" + t0 / 1000 + ";time=1740;dist=1000.0;ascent=70.0;");
        // Three points 870000 ms (14.5 minutes) apart, each 0.0045 degrees of latitude (about 500
        // m) further and 35 m higher, so the last is at 1740 s, 1000 m and 70 m climbed.
        for (int i = 0; i < 3; i++)
            w.add_point(0, t0 + i * 870000L, 8.5, 47.25 + i * 0.0045, 400 + i * 35, 5, 5, i * 500.0, i * 35.0, 0, 0, 0, 0);
        w.finish_track();

        MainActivityTest.menu(a, a.string_courses);
        // The list is started for a result, and its intent is kept so the list's result can be
        // handed back to the activity later.
        Intent to_list = shadowOf(a).getNextStartedActivityForResult().intent;
        com.cyratia.activity.TrackListActivity t = Robolectric.buildActivity(com.cyratia.activity.TrackListActivity.class, to_list).setup().get();
        android.widget.ListView lv = TrackListTest.list(t);
        MainActivityTest.until(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        android.app.Dialog menu = WayPointsTest.dialog(t);
        MainActivityTest.find(menu.getWindow().getDecorView(), android.widget.ListView.class, new java.util.ArrayList<>()).get(0).performItemClick(null, 0, 0); // Load Course
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        // The list's result is delivered to the activity by hand, since the two activities are
        // built separately here.
        shadowOf(a).receiveResult(to_list, android.app.Activity.RESULT_OK, shadowOf(t).getResultIntent());
        MainActivityTest.until(() -> a.course_total_dist > 0);
        deliver(app); // load_current_course

        // Pages are stepped forward from the current one until position_to_layout gives layout 1,
        // the page that field reads below.
        int p = a.viewPager.getCurrentItem();
        while (a.position_to_layout(p) != 1) p++;
        a.viewPager.setCurrentItem(p, false);
        deliver(app);
        // The label at index 56 must show 00:29, the course's 1740 s in hours and minutes.
        assertEquals("00:29", field(a, 1, a.data_label[56]));

        a.findViewById(R.id.button_3).performClick(); // START
        deliver(app);
        ride(app); // about 600 m of the course
        // The ride covers about 611 m of the course's 1000 m, and the points climb evenly, so
        // about 27 m of the 70 m remain, inside the 15 to 45 window.
        assertTrue("" + a.course_remaining_ascent, a.course_remaining_ascent > 15 && a.course_remaining_ascent < 45);
        assertEquals(70, a.course_total_ascent, 1);
        String left = field(a, 1, a.data_label[57]); // the course's time for what is left of it
        // Comparing the strings works because both sides are zero-padded HH:MM; about 39 percent
        // of 29 minutes, roughly 11 minutes, lies between 00:05 and 00:20.
        assertTrue(left, left.compareTo("00:05") > 0 && left.compareTo("00:20") < 0);
    }

    @Test public void standby_records_on_the_next_start_resumes_and_exit_ends_it() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        sTracksActivity a = Start.launch();
        deliver(app);
        // the service runs, as Android lists it
        android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
        info.service = new android.content.ComponentName(app, DataService.class);
        // setServices makes the activity manager report the recording service as running, which
        // the activity can read when it is launched again.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.List.of(info));
        a.findViewById(R.id.button_3).performClick(); // START
        deliver(app);
        ride(app);
        // The points recorded before standby, the baseline that the resumed activity must exceed.
        int before = a.num_points;

        a.onBackPressed(); // standby
        MainActivityTest.view(a, android.widget.Button.class, a.string_ok).performClick();
        deliver(app);
        assertTrue(a.isFinishing());
        ride(app); // the service records on

        sTracksActivity b = Start.launch();
        deliver(app);
        // The new activity must show the ride as running with at least six more points, the ones
        // recorded while no activity was open.
        MainActivityTest.until(() -> b.running && b.num_points > before + 5);

        b.findViewById(R.id.button_3).performClick(); // STOP
        deliver(app);
        b.findViewById(R.id.button_1).performClick(); // FINISH
        MainActivityTest.view(b, android.widget.Button.class, b.string_ok).performClick();
        deliver(app);
        b.findViewById(R.id.button_1).performClick(); // EXIT
        MainActivityTest.view(b, android.widget.Button.class, b.string_ok).performClick();
        deliver(app);
        // EXIT confirmed with OK must make the service stop itself, as its shadow records.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        TrkReader r = new TrkReader(b.trk_writer.get_file());
        r.read();
        // The file holds the points from before standby and from during it.
        assertTrue("" + r.getNumberOfPoints(), r.getNumberOfPoints() > before + 5);
    }

    @Test public void a_ride_of_a_user_is_tracked_live_on_the_track_server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        File folder = java.nio.file.Files.createTempDirectory("track-server").toFile();
        // A TrackServer on ports 9667 and 8888 over a temporary folder, stopped in the finally
        // block so that a failing test still frees the ports.
        stubs.TrackServer server = stubs.TrackServer.start(folder, 9667, 8888, 0);
        // the phone on WiFi, as Android tells the app
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // A sticky broadcast is kept, so receivers registered after it still get the WiFi state.
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            sTracksActivity a = Start.launch();
            AccountsTest.login(a, "fay", "secret1");
            MainActivityTest.until(() -> a.stracks_user_name.equals("fay"));
            // Signing in while on WiFi must turn live tracking on.
            assertTrue(a.live_tracking);
            deliver(app);
            a.findViewById(R.id.button_3).performClick(); // START
            deliver(app);
            ride(app);
            File live = new File(folder, "users/fay/tracking/tracking.txt");
            // The user's tracking file on the server must come to hold 47.25, the latitude of the
            // first fix.
            MainActivityTest.until(() -> AccountsTest.text(live).contains("47.25"));
        } finally {
            server.stop();
        }
    }

    @Test public void the_barometer_is_calibrated_to_an_altitude_given_and_not_to_an_invalid_one() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        sTracksActivity a = Start.launch();
        deliver(app);
        ride(app); // a position to calibrate at
        MainActivityTest.menu(a, a.string_calibration);
        // A non-numeric altitude must leave the calibration count at 0.
        MainActivityTest.type(a, R.id.edit_altitude, "high");
        MainActivityTest.view(a, android.widget.Button.class, a.string_ok).performClick();
        // Two delivers, about 2.2 s of looper time, run what the OK posted before the count is
        // read.
        deliver(app);
        deliver(app);
        assertEquals(0, a.calibration_count);

        MainActivityTest.menu(a, a.string_calibration);
        MainActivityTest.type(a, R.id.edit_altitude, "512");
        MainActivityTest.view(a, android.widget.Button.class, a.string_ok).performClick();
        deliver(app);
        deliver(app);
        // A numeric altitude is accepted and counts as one calibration.
        assertEquals(1, a.calibration_count);
    }

    @Test public void a_ride_finished_with_the_server_box_ticked_is_uploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        flat_terrain(app);
        File folder = java.nio.file.Files.createTempDirectory("track-server").toFile();
        stubs.TrackServer server = stubs.TrackServer.start(folder, 9667, 8888, 0);
        try {
            sTracksActivity a = Start.launch();
            AccountsTest.login(a, "ivy", "secret1");
            MainActivityTest.until(() -> a.stracks_user_name.equals("ivy"));
            deliver(app);
            a.findViewById(R.id.button_3).performClick(); // START
            deliver(app);
            ride(app);
            a.findViewById(R.id.button_3).performClick(); // STOP
            deliver(app);
            a.findViewById(R.id.button_1).performClick(); // FINISH
            // The checkbox labelled with the signed-in user selects the upload to the server when
            // the ride is finished.
            MainActivityTest.view(a, android.widget.CheckBox.class, "  sTracks (ivy)").performClick();
            MainActivityTest.view(a, android.widget.Button.class, a.string_ok).performClick();
            deliver(app);
            // A one-element array lets the lambda store the intent it finds.
            Intent[] to_list = {null};
            MainActivityTest.until(() -> (to_list[0] = AccountsTest.started(a, com.cyratia.activity.TrackListActivity.class)) != null);
            com.cyratia.activity.TrackListActivity t = Robolectric.buildActivity(com.cyratia.activity.TrackListActivity.class, to_list[0]).setup().get();
            // The upload lands in the user's tracks folder on the server, under the recorded
            // file's own name.
            File uploaded = new File(folder, "users/ivy/tracks/" + a.trk_writer.get_file().getName());
            MainActivityTest.until(uploaded::exists);
            MainActivityTest.settled(t);
        } finally {
            server.stop();
        }
    }
}
