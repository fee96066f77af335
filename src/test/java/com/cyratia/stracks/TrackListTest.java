/*
 * Drives the track list activity that the main activity opens from its menu. The list is fed with
 * track files written here, a TrackServer and a StravaServer. track writes a two-point ride into a
 * folder, and open starts the list from the menu and builds the activity it started. row,
 * row_menu, press, in_dialog and dialog_text read and operate the list and its dialog fragment.
 * Most steps are followed by until loops because the list loads and acts in the background, and
 * light resets full_version for tests that turn it on.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.activity.TrackListActivity;
import com.cyratia.gpx.FitWriter;
import com.cyratia.gpx.TrkReader;
import com.cyratia.gpx.TrkWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubs.StravaServer;

/** The track list (menu Tracks) that the app opens, with the files and servers it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the Strava stand-in
public class TrackListTest {
    /**
     * Names a track by its start minute as yyyy-MM-dd-HH-mm.trk, in the JVM's default time zone.
     */
    static final SimpleDateFormat NAME = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);

    /**
     * full_version is static; it is reset after each test so the light edition is the default.
     */
    @After public void light() { sTracksRoot.full_version = false; }

    // A ride of km kilometres that started at start, as the recording leaves it in folder.
    static File track(File folder, long start, double km) {
        File f = new File(folder, NAME.format(start) + ".trk");
        TrkWriter w = new TrkWriter(f);
        // The info line stores the start in seconds, one hour of time, the distance in metres with
        // one decimal and 120 m of ascent; km 12.5 gives dist=12500.0.
        w.begin_track("bike", NAME.format(start), String.format(Locale.US, "start=%d;time=3600;dist=%.1f;ascent=120.0;", start / 1000, km * 1000));
        w.add_point(0, start, 8.5, 47.25, 400, 5, 5, 0, 0, 120, 0, 0, 0);
        // The end point is km/75 degrees of longitude further east; at 47.25 degrees north a
        // degree is about 75.6 km, so the point lies roughly km kilometres away, an hour later and
        // 120 m higher, with cumulative distance km * 1000.
        w.add_point(0, start + 3600000, 8.5 + km / 75, 47.25, 520, 5, 5, km * 1000, 120, 130, 0, 0, 0);
        w.finish_track();
        return f;
    }

    static double distance(File trk) {
        // A missing file counts as 0 m, so until loops can poll a file that is not written yet.
        if (!trk.exists()) return 0;
        TrkReader r = new TrkReader(trk);
        r.read();
        return r.getTotalDistance();
    }

    static TrackListActivity open(sTracksActivity a, String entry) {
        menu(a, entry);
        // setup() drives the list to resumed with the intent that the menu entry started.
        return Robolectric.buildActivity(TrackListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static ListView list(TrackListActivity t) { return t.findViewById(R.id.list); }

    // The text view of row i as the list draws it.
    static TextView row(TrackListActivity t, int i) {
        // getView with no recycled view builds a fresh row from the adapter.
        View v = list(t).getAdapter().getView(i, null, list(t));
        return v.findViewById(R.id.track_list_text);
    }

    // The list's buttons take no tap while it loads: tapped until done holds.
    static void press(TrackListActivity t, int id, java.util.function.BooleanSupplier done) {
        until(() -> {
            // The tap is repeated on every pass until done holds, so a tap made while the list
            // loads does no harm.
            tap(t.findViewById(id));
            MainActivityTest.idle();
            return done.getAsBoolean();
        });
    }

    /**
     * Only a touch down at 1,1 is dispatched, with no up, so it reaches the view's touch handling
     * but never completes a click.
     */
    static void tap(View v) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); }

    static double luminance(int c) {
        // Each channel is scaled to 0..1, linearised with the sRGB curve and weighted into
        // relative luminance: white gives 1.0 and black 0.0.
        double[] rgb = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) rgb[i] = rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
    }

    // The colour that a view stands on: its own background or the nearest one behind it.
    static int background(View v) {
        // Walks up the parents while they are views; only a ColorDrawable yields a colour, and
        // other drawables are passed over.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getBackground() instanceof ColorDrawable) return ((ColorDrawable) v.getBackground()).getColor();
        // With no coloured background up to the root, white is assumed.
        return Color.WHITE;
    }

    @Test public void the_light_list_shows_ten_tracks_newest_first_in_readable_rows() {
        sTracksActivity a = Start.launch();
        // Twelve tracks a day apart, the first one 30 days back, of 10 to 21 km.
        long day = 24 * 3600000L, t0 = System.currentTimeMillis() - 30 * day;
        for (int i = 0; i < 12; i++) track(a.track_folder, t0 + i * day, 10 + i);
        TrackListActivity t = open(a, "Tracks");
        // Only ten are listed in the light edition.
        until(() -> list(t).getAdapter().getCount() == 10);
        // Row i holds track 11 - i: row 0 is the newest and row 9 the third oldest, with the two
        // oldest left out.
        for (int i = 0; i < 10; i++)
            assertEquals(NAME.format(t0 + (11 - i) * day) + ".trk", ((File) list(t).getAdapter().getItem(i)).getName());
        TextView r = row(t, 0);
        // The row's text colour is set against the colour behind the list, not the row's own.
        double fg = luminance(r.getCurrentTextColor()), bg = luminance(background(list(t)));
        // Both luminances plus 0.05, lighter over darker: black on white gives 1.05 / 0.05 = 21,
        // and 4.5 is the floor required here.
        double contrast = (Math.max(fg, bg) + 0.05) / (Math.min(fg, bg) + 0.05);
        assertTrue("contrast " + contrast, contrast >= 4.5);
    }

    @Test public void a_strava_row_downloads_the_activity_it_shows() throws Exception {
        // The StravaServer keeps its files under target and serves TLS on port 443 with the
        // keystore given; it is stopped in the finally block.
        StravaServer strava = StravaServer.start(new File("target/strava-track-list"), new File("target/strava/server.jks"), 443);
        try {
            sTracksActivity a = Start.launch();
            sTracksRoot.full_version = true;
            // the sign-in, and its redirect back to the app with the sign-in's state
            a.strava_login();
            // The state sent with the sign-in is returned in the redirect, as the sign-in expects.
            String state = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("state");
            a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://stracks/strava?state=" + state + "&code=c0de")));
            // Waits for the code to be exchanged for an access token.
            until(() -> !a.strava_access_token.equals(""));

            // two rides on Strava, the older one uploaded first
            long t0 = 1714559400000L;
            // Ride k starts k days after t0, and its three points 30 s apart reach i * 100 * (k +
            // 1) m, so ride 0 ends at 200 m and ride 1 at 400 m.
            for (int k = 0; k < 2; k++) {
                File fit = new File(a.tmp_folder, k + ".fit");
                FitWriter w = new FitWriter(fit);
                long start = t0 + k * 86400000L;
                w.begin_track(NAME.format(start));
                for (int i = 0; i < 3; i++)
                    w.add_point(start + i * 30000, 8.5 + i * 0.001, 47.25, 400 + i, i * 100f * (k + 1), 3.3f, 0, 120, 200, 80, 20);
                w.finish_track();
                // The FIT file is finished and closed before it is uploaded.
                w.close();
                a.strava.uploadActivity("Ride " + k, fit, "fit", "ride", null);
            }
            TrackListActivity t = open(a, "Tracks");
            // the Strava view, once the list has its activities
            press(t, R.id.header_button3, () -> list(t).getAdapter().getCount() == 2);
            String shown = row(t, 0).getText().toString();
            // Row 0 is the newer ride, k = 1, shown by its start time and 0.4 km from its 400 m.
            assertTrue(shown, shown.startsWith(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(t0 + 86400000L) + "   0.4 km"));

            list(t).performItemClick(null, 0, 0);
            MainActivityTest.idle();
            ListView menu = MainActivityTest.find(WayPointsTest.dialog(t).getWindow().getDecorView(), ListView.class, new java.util.ArrayList<>()).get(0);
            menu.performItemClick(null, 1, 1); // Download
            // The download is stored under the ride's start minute in the track folder.
            File got = new File(a.track_folder, NAME.format(t0 + 86400000L) + ".trk");
            until(() -> distance(got) > 0); // the download written
            MainActivityTest.settled(t);
            // The full 400 m arrive, to within 1 cm.
            assertEquals(400.0, distance(got), 0.01);
        } finally {
            strava.stop();
        }
    }

    // Row i's menu, as a tap on the row opens it, and its entry k chosen.
    static void row_menu(TrackListActivity t, int i, int k) {
        // The row tap opens the dialog whose first ListView lists the row's actions; entry k is
        // clicked, then the looper is idled so the next dialog or job starts.
        list(t).performItemClick(null, i, i);
        ListView menu = MainActivityTest.find(WayPointsTest.dialog(t).getWindow().getDecorView(), ListView.class, new java.util.ArrayList<>()).get(0);
        menu.performItemClick(null, k, k);
        MainActivityTest.idle();
    }

    static <T extends TextView> T in_dialog(TrackListActivity t, Class<T> c, String text) {
        // The whole text must match exactly, leading spaces included.
        for (T v : MainActivityTest.find(WayPointsTest.dialog(t).getWindow().getDecorView(), c, new java.util.ArrayList<>()))
            if (v.getText().toString().equals(text)) return v;
        throw new AssertionError(text + " not in the dialog");
    }

    static String dialog_text(TrackListActivity t) {
        StringBuilder sb = new StringBuilder();
        // The list's dialogs use the fragment tag MyDialogFragment; with none shown, or one
        // without its dialog yet, the text is empty so until loops keep polling.
        android.app.Fragment f = t.getFragmentManager().findFragmentByTag("MyDialogFragment");
        if (f == null || ((android.app.DialogFragment) f).getDialog() == null) return "";
        // Every TextView's text, buttons included, one per line.
        for (TextView v : MainActivityTest.find(((android.app.DialogFragment) f).getDialog().getWindow().getDecorView(), TextView.class, new java.util.ArrayList<>()))
            sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Depth-first search in listing order; the first match wins, and null means there is no file
     * of that name anywhere under dir.
     */
    static File find_file(File dir, String name) {
        // listFiles gives null for a path that is not a readable directory, which ends that
        // branch.
        File[] fs = dir.listFiles();
        if (fs != null)
            for (File f : fs) {
                if (f.getName().equals(name)) return f;
                File g = f.isDirectory() ? find_file(f, name) : null;
                if (g != null) return g;
            }
        return null;
    }

    @Test public void details_show_a_track_and_edit_writes_its_name_description_and_label() {
        sTracksActivity a = Start.launch();
        File f = track(a.track_folder, System.currentTimeMillis() - 86400000L, 12.5);
        TrackListActivity t = open(a, "Tracks");
        until(() -> list(t).getAdapter().getCount() == 1);
        row_menu(t, 0, 2); // Details
        // Details must show the 12.5 km from the info line.
        until(() -> dialog_text(t).contains("12.5"));

        row_menu(t, 0, 3); // Edit
        android.app.Dialog d = WayPointsTest.dialog(t);
        ((TextView) d.findViewById(R.id.name_edit)).setText("Evening");
        ((TextView) d.findViewById(R.id.description_edit)).setText("Lake loop");
        ((TextView) d.findViewById(R.id.label1_edit)).setText("Road");
        ((TextView) d.findViewById(R.id.dist_edit)).setText("13,5"); // a decimal comma
        // The decimal comma in 13,5 must be stored as 13500.0 m in the info line.
        WayPointsTest.click(d, "OK");
        MainActivityTest.idle();
        TrkReader r = new TrkReader(f);
        assertEquals("Road", r.readLabels());
        // Name and description are stored as one string joined by a colon.
        assertEquals("Evening:Lake loop", r.readDescription());
        assertTrue(r.readInfoLine(), r.readInfoLine().contains("dist=13500.0;"));
    }

    @Test public void the_filters_move_short_and_old_tracks_to_the_trash_which_restores_and_empties() {
        sTracksActivity a = Start.launch();
        long day = 86400000L, now = System.currentTimeMillis();
        // An old 20 km track 40 days back, a short 3 km one 2 days back and a recent 20 km one;
        // each filter step must remove exactly one.
        File old = track(a.track_folder, now - 40 * day, 20), shortone = track(a.track_folder, now - 2 * day, 3);
        track(a.track_folder, now - day, 20);
        TrackListActivity t = open(a, "Tracks");
        until(() -> list(t).getAdapter().getCount() == 3);

        press(t, R.id.footer_button2, () -> dialog_text(t).contains("Days")); // Filter: shorter than 5 km
        // The first OK applies the filter and the second confirms moving the matches to the trash.
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        WayPointsTest.click(WayPointsTest.dialog(t), "OK"); // move to the trash
        until(() -> list(t).getAdapter().getCount() == 2);
        assertTrue(!shortone.exists());

        press(t, R.id.footer_button2, () -> dialog_text(t).contains("Days")); // Filter: older than 30 days
        // The km criterion is turned off and the Days one on, so only age counts.
        in_dialog(t, android.widget.CheckBox.class, "km").performClick();
        in_dialog(t, android.widget.CheckBox.class, "Days").performClick();
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        until(() -> list(t).getAdapter().getCount() == 1);
        assertTrue(!old.exists());

        press(t, R.id.header_button4, () -> list(t).getAdapter().getCount() == 2); // Trash
        // The trash lists its newest first, so row 0 is the short track from 2 days back.
        row_menu(t, 0, 1); // Restore Track: the newest in the trash, the short one
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        until(() -> list(t).getAdapter().getCount() == 1);
        assertTrue(shortone.exists());
        press(t, R.id.footer_button3, () -> dialog_text(t).contains("OK")); // Empty Trash
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        until(() -> list(t).getAdapter().getCount() == 0);
        // After emptying, the old track is nowhere under the trash folder.
        assertEquals(null, find_file(a.track_trash_folder, old.getName()));
    }

    @Test public void export_to_gpx_and_fit_in_the_full_edition_only() throws Exception {
        sTracksActivity a = Start.launch();
        File f = track(a.track_folder, System.currentTimeMillis() - 86400000L, 12.5);
        TrackListActivity t = open(a, "Tracks");
        until(() -> list(t).getAdapter().getCount() == 1);
        row_menu(t, 0, 5); // Export, light edition
        // The light edition shows only the notice for export.
        assertTrue(dialog_text(t), dialog_text(t).contains("only available in sTracks full version."));

        sTracksRoot.full_version = true;
        MainActivityTest.forget_file_provider_roots();
        row_menu(t, 0, 5);
        in_dialog(t, android.widget.RadioButton.class, " GPX").performClick();
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        String gpx_name = f.getName().replace(".trk", ".gpx"), fit_name = f.getName().replace(".trk", ".fit");
        // The export may land in any folder under the program folder, hence the recursive search.
        until(() -> find_file(a.program_folder, gpx_name) != null);
        MainActivityTest.settled(t);
        assertTrue(new String(java.nio.file.Files.readAllBytes(find_file(a.program_folder, gpx_name).toPath())).contains("<trkpt"));

        row_menu(t, 0, 5); // FIT, the format checked first
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        until(() -> find_file(a.program_folder, fit_name) != null);
        MainActivityTest.settled(t);
        byte[] fit = java.nio.file.Files.readAllBytes(find_file(a.program_folder, fit_name).toPath());
        // Bytes 8 to 11 of a FIT file header hold the text .FIT.
        assertEquals(".FIT", new String(fit, 8, 4));
    }

    @Test public void a_track_loaded_as_a_course_is_copied_into_the_courses() {
        sTracksActivity a = Start.launch();
        File f = track(a.track_folder, System.currentTimeMillis() - 86400000L, 12.5);
        TrackListActivity t = open(a, "Tracks");
        until(() -> list(t).getAdapter().getCount() == 1);
        row_menu(t, 0, 0); // Load Course, under the name given
        ((TextView) MainActivityTest.find(WayPointsTest.dialog(t).getWindow().getDecorView(), android.widget.EditText.class, new java.util.ArrayList<>()).get(0)).setText("Lake");
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        File course = new File(a.course_folder, "Lake.trk");
        // The copy keeps the track's 12500 m.
        assertEquals(12500, distance(course), 0.1);
        // Loading as a course copies, so the track stays where it was.
        assertTrue(f.exists());
        // The list returns the course's path to its caller in extra_file_path.
        assertEquals(course.getAbsolutePath(), shadowOf(t).getResultIntent().getStringExtra("extra_file_path"));
    }

    @Test public void a_track_loaded_shows_its_figures_on_the_data_page() throws Exception {
        sTracksActivity a = Start.launch();
        track(a.track_folder, System.currentTimeMillis() - 86400000L, 12.5);
        menu(a, "Tracks");
        // Started for a result, so the intent is kept to hand the list's result back.
        Intent to_list = shadowOf(a).getNextStartedActivityForResult().intent;
        TrackListActivity t = Robolectric.buildActivity(TrackListActivity.class, to_list).setup().get();
        until(() -> list(t).getAdapter().getCount() == 1);
        row_menu(t, 0, 1); // Load Track
        WayPointsTest.click(WayPointsTest.dialog(t), "OK");
        // The result is delivered to the activity by hand.
        shadowOf(a).receiveResult(to_list, android.app.Activity.RESULT_OK, shadowOf(t).getResultIntent());
        // total_dist must reach the track's 12500 m.
        until(() -> a.total_dist > 12000);
        MainActivityTest.idle();
        // the map shows the track; back to the first data page, as a swipe goes there
        int p = a.viewPager.getCurrentItem();
        while (a.position_to_layout(p) != 0) p++;
        // Layout 0 is the first data page, where the field labelled data_label[1] must read 12.5.
        a.viewPager.setCurrentItem(p, false);
        until(() -> RecordingTest.field(a, 0, a.data_label[1]).equals("12.5"));
    }

    @Test public void the_server_view_lists_downloads_deletes_and_syncs() throws Exception {
        File folder = java.nio.file.Files.createTempDirectory("track-server").toFile();
        // The same ports as the TrackServer tests in RecordingTest.
        stubs.TrackServer server = stubs.TrackServer.start(folder, 9667, 8888, 0);
        try {
            sTracksActivity a = Start.launch();
            AccountsTest.login(a, "hal", "secret1");
            until(() -> a.stracks_user_name.equals("hal"));
            long day = 86400000L, now = System.currentTimeMillis();
            File on_server = new File(folder, "users/hal/tracks");
            on_server.mkdirs();
            // A 30 km track three days back and a 40 km one two days back on the server, and a 20
            // km one a day back on the phone.
            File older = track(on_server, now - 3 * day, 30), newer = track(on_server, now - 2 * day, 40);
            File mine = track(a.track_folder, now - day, 20);
            TrackListActivity t = open(a, "Tracks");
            // header_button2 switches to the server's list, which shows its two tracks.
            press(t, R.id.header_button2, () -> list(t).getAdapter().getCount() == 2);

            // Row 0 of the server list is the newer 40 km track.
            row_menu(t, 0, 1); // Download the newer one
            File got = new File(a.track_folder, newer.getName());
            // More than 39 km read back means the download is complete.
            until(() -> distance(got) > 39000);
            MainActivityTest.settled(t);

            // Row 1 is the older 30 km track.
            row_menu(t, 1, 2); // Delete the older one
            WayPointsTest.click(WayPointsTest.dialog(t), "OK");
            until(() -> !older.exists());

            // Back on the phone, the list holds the track from a day back and the downloaded one,
            // the newer first.
            press(t, R.id.header_button1, () -> list(t).getAdapter().getCount() == 2 // the phone's tracks
                    && ((File) list(t).getAdapter().getItem(0)).getName().equals(mine.getName()));
            MainActivityTest.settled(t);
            press(t, R.id.footer_button1, () -> dialog_text(t).contains("sTracks Upload")); // Sync: upload what the server lacks
            // The sync dialog names the phone's track that the server lacks, in the list's date
            // and time form.
            assertTrue(dialog_text(t), dialog_text(t).contains(track_name(mine)));
            WayPointsTest.click(WayPointsTest.dialog(t), "OK");
            until(() -> new File(on_server, mine.getName()).exists());
            MainActivityTest.settled(t);
        } finally {
            server.stop();
        }
    }

    static String track_name(File trk) { // as the list names it: 2026-05-01 10:30
        String n = trk.getName();
        // Characters 0 to 9 are the date, 11 and 12 the hour, and 14 and 15 the minute of the
        // yyyy-MM-dd-HH-mm name.
        return n.substring(0, 10) + " " + n.substring(11, 13) + ":" + n.substring(14, 16);
    }

    @Test public void a_gpx_file_opened_from_another_app_is_imported() throws Exception {
        sTracksActivity a = Start.launch();
        File gpx = new File(a.getCacheDir(), "Alp Tour.gpx");
        // A GPX 1.1 track of three points 0.009 degrees of latitude apart, about 1 km each,
        // climbing 50 m a minute.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Alp Tour</name><trkseg>");
        for (int i = 0; i < 3; i++)
            sb.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>%d</ele><time>2026-06-01T10:0%d:00Z</time></trkpt>", 47.25 + i * 0.009, 400 + i * 50, i));
        java.nio.file.Files.write(gpx.toPath(), sb.append("</trkseg></trk></gpx>").toString().getBytes());

        // Opening the file's URI leads the activity to start the track list for the import.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
        Intent[] to_list = {null};
        until(() -> (to_list[0] = AccountsTest.started(a, TrackListActivity.class)) != null);
        TrackListActivity t = Robolectric.buildActivity(TrackListActivity.class, to_list[0]).setup().get();
        // Waits for the import dialog with its name field; a RuntimeException while no dialog is
        // shown counts as not yet.
        until(() -> { try { return WayPointsTest.dialog(t).findViewById(R.id.name_edit) != null; } catch (RuntimeException e) { return false; } });
        WayPointsTest.click(WayPointsTest.dialog(t), "Import");
        // The file is imported as a course named after it, and two steps of about 1 km give over
        // 1900 m.
        until(() -> distance(new File(a.course_folder, "Alp Tour.trk")) > 1900); // a course, 2 km
    }
}
