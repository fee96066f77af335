package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.find;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    static TrackServer server;

    @BeforeClass public static void server() throws Exception { server = TrackServer.start(dir.getRoot(), 9667, 8888, 0); }
    @AfterClass public static void stop() { server.stop(); }

    static Dialog dialog(android.app.Activity a) {
        MainActivityTest.idle();
        return ((MyDialogFragment) a.getFragmentManager().findFragmentByTag("MyDialogFragment")).getDialog();
    }

    static void click(Dialog d, String text) {
        for (Button b : find(d.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals(text)) { b.performClick(); return; }
        throw new AssertionError(text + " not in the dialog");
    }

    @Test public void the_servers_waypoints_are_listed_and_deleted_there_too() throws Exception {
        File on_server = new File(dir.getRoot(), "users/dan/waypoints/Lake View.wpt");
        on_server.getParentFile().mkdirs();
        Files.write(on_server.toPath(), "2026-06-01 10:00:00 Lake~View 8.50000 47.25000 400.0\n".getBytes());

        sTracksActivity a = Start.launch();
        AccountsTest.login(a, "dan", "secret1");
        until(() -> a.stracks_user_name.equals("dan"));
        menu(a, a.string_waypoints);
        Intent intent = shadowOf(a).getNextStartedActivity();
        WayPointListActivity list = Robolectric.buildActivity(WayPointListActivity.class, intent).setup().get();
        ListView lv = find(list.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        until(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Lake View.wpt", ((File) lv.getAdapter().getItem(0)).getName());

        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        click(dialog(list), "Delete");
        until(() -> !on_server.exists());
        assertEquals(0, lv.getAdapter().getCount());
        assertFalse(new File(a.waypoint_folder, "Lake View.wpt").exists());
    }
}
