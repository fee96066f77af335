/*
 * Exercises the waypoint list and the Home setting against a TrackServer started once for the
 * class, whose storage is a temporary folder. Each test logs a user in with AccountsTest.login and
 * waits with until for the login to take effect. It then checks both the app's waypoint folder and
 * that user's folder under the server root. Activities the main activity starts for a result are
 * built by hand from the captured intent, and their result is fed back with receiveResult.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.find;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.cyratia.activity.WayPointListActivity;
import com.cyratia.share.dialog.MyDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TrackServer;

/** The waypoint list (menu Waypoints), with a user logged in on the track-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WayPointsTest {
    /**
     * As a ClassRule, one folder serves all tests and is deleted after the class. The server's
     * files live in it.
     */
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    static TrackServer server;

    /**
     * The server is started before the first test and stopped after the last, so both tests share
     * one server and its users.
     */
    @BeforeClass public static void server() throws Exception { server = TrackServer.start(dir.getRoot(), 9667, 8888, 0); }
    @AfterClass public static void stop() { server.stop(); }

    /**
     * Idles first, then returns the dialog of the tagged fragment. A missing fragment throws
     * NullPointerException.
     */
    static Dialog dialog(android.app.Activity a) {
        MainActivityTest.idle();
        return ((MyDialogFragment) a.getFragmentManager().findFragmentByTag("MyDialogFragment")).getDialog();
    }

    /**
     * Clicks the first visible button whose text equals text exactly, or fails the test.
     */
    static void click(Dialog d, String text) {
        for (Button b : find(d.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals(text)) { b.performClick(); return; }
        throw new AssertionError(text + " not in the dialog");
    }

    @Test public void the_servers_waypoints_are_listed_and_deleted_there_too() throws Exception {
        File on_server = new File(dir.getRoot(), "users/dan/waypoints/Lake View.wpt");
        on_server.getParentFile().mkdirs();
        // The waypoint is written straight into dan's server folder before launch, so the app can
        // only learn of it from the server.
        Files.write(on_server.toPath(), "2026-06-01 10:00:00 Lake~View 8.50000 47.25000 400.0\n".getBytes());

        sTracksActivity a = Start.launch();
        AccountsTest.login(a, "dan", "secret1");
        // The login completes off the main thread, so until polls the user name while idling.
        until(() -> a.stracks_user_name.equals("dan"));
        menu(a, a.string_waypoints);
        // Waypoints is started for a result. Its intent is reused to build the list twice and to
        // return the result.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        WayPointListActivity list = Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
        ListView lv = find(list.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // The list fills asynchronously, so the test waits for exactly one row.
        until(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Lake View.wpt", ((File) lv.getAdapter().getItem(0)).getName());

        // shown on the map
        lv.performItemClick(null, 0, 0);
        click(dialog(list), "Map");
        // The result the list set after Map is handed back to the main activity.
        shadowOf(a).receiveResult(intent, android.app.Activity.RESULT_OK, shadowOf(list).getResultIntent());
        MainActivityTest.idle();
        // Layout 3 is the page that holds map_view.
        assertEquals(3, a.position_to_layout(a.viewPager.getCurrentItem()));
        // the map on its way there (the last steps go with the drawing)
        assertEquals(47.25, a.map_view.getCenter().getLatitude(), 0.05);
        assertEquals(8.5, a.map_view.getCenter().getLongitude(), 0.05);

        // A second list is built from the same intent to test deletion.
        list = Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
        ListView lv2 = find(list.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        until(() -> lv2.getAdapter().getCount() == 1);
        lv2.performItemClick(null, 0, 0);
        click(dialog(list), "Delete");
        // The server-side delete is awaited. The list row and the local copy are checked only
        // after it.
        until(() -> !on_server.exists());
        assertEquals(0, lv2.getAdapter().getCount());
        assertFalse(new File(a.waypoint_folder, "Lake View.wpt").exists());
    }

    @Test public void home_is_set_on_the_map_and_uploaded_for_a_user() {
        sTracksActivity a = Start.launch();
        AccountsTest.login(a, "gus", "secret1");
        until(() -> a.stracks_user_name.equals("gus"));
        // Home starts the waypoint map for a result, and button_select returns its location.
        menu(a, "Home");
        Intent to_map = shadowOf(a).getNextStartedActivityForResult().intent;
        com.cyratia.activity.WayPointMapActivity m = Robolectric.buildActivity(com.cyratia.activity.WayPointMapActivity.class, to_map).setup().get();
        m.findViewById(R.id.button_select).performClick();
        shadowOf(a).receiveResult(to_map, android.app.Activity.RESULT_OK, shadowOf(m).getResultIntent());
        // The altitude is typed into the dialog that the returned location opens, and 420 is then
        // expected in home_loc.
        MainActivityTest.type(a, R.id.edit_altitude, "420");
        MainActivityTest.view(a, Button.class, a.string_ok).performClick();
        File home = new File(a.waypoint_folder, "Home.wpt");
        assertTrue(home.exists());
        assertEquals(420, a.home_loc.getAltitude(), 0.01);
        // The upload is asynchronous, so the test waits for the copy under users/gus on the
        // server.
        until(() -> new File(dir.getRoot(), "users/gus/waypoints/Home.wpt").exists());
    }
}
