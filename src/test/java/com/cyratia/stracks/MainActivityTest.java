/*
 * Drives the main activity through Start.launch and its menus, dialogs and settings the way a user
 * taps them. It checks what is saved, what other components receive and what survives a new
 * launch. Dialogs are found under the fragment tag MyDialogFragment after idling the main looper,
 * and helpers locate visible views inside them by class and text. Popup menu rows are reached by
 * reflection through the menu's private popup field. Steps that post work are followed by idle or
 * by until, which polls a condition while advancing the looper. The static helpers are also used
 * by other tests in the package.
 */
package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.activity.FilePickerActivity;
import com.cyratia.activity.TrackListActivity;
import com.cyratia.activity.WayPointListActivity;
import com.cyratia.service.DataService;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.widgets.DataView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main activity as the launcher starts it (see Start), its menu and its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    /**
     * Advances the main looper's clock by 600 ms and runs every task due in that window, such as
     * delayed dialog or popup work.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); }

    /**
     * Adds a view only if it is an instance of c and is itself VISIBLE. The walk still descends
     * into hidden groups, so a VISIBLE child of a GONE parent is still collected.
     */
    static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /**
     * Idles first, so that a dialog fragment just requested has been added. It returns null when
     * no fragment has that tag.
     */
    static MyDialogFragment dialog(sTracksActivity a) {
        idle();
        return (MyDialogFragment) a.getFragmentManager().findFragmentByTag("MyDialogFragment");
    }

    /**
     * Returns null unless the fragment exists, has a dialog and that dialog is showing. Otherwise
     * it returns the text of the title view.
     */
    static String title(sTracksActivity a) {
        MyDialogFragment d = dialog(a);
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null : d.getTitleView().getText().toString();
    }

    // Clicks the entry of the open dialog's list that reads text.
    static void choose(sTracksActivity a, String text) {
        // Uses the first visible ListView in the dialog. Rows match by prefix, so callers can pass
        // a label's start, as button_action does with the right slot's label plus " (". If no row
        // matches, the helper throws.
        ListView lv = find(dialog(a).getDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().startsWith(text)) {
                lv.performItemClick(lv.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError(text + " not in the list");
    }

    /**
     * Returns the first visible view of class c in the open dialog whose text equals text exactly.
     * CheckBox and Button are both TextViews, so this one helper finds either.
     */
    static <T extends TextView> T view(sTracksActivity a, Class<T> c, String text) {
        Dialog d = dialog(a).getDialog();
        for (T t : find(d.getWindow().getDecorView(), c, new ArrayList<>()))
            if (t.getText().toString().equals(text)) return t;
        throw new AssertionError(text + " not in the dialog");
    }

    // The main menu opened with its button, and its entry named name chosen as its list does.
    static void menu(sTracksActivity a, String name) {
        // This button opens the popup held in a.popup_menu, and the idle lets it show before a row
        // is clicked.
        a.findViewById(R.id.title_menu_button).performClick();
        idle();
        pick(a.popup_menu, name);
    }

    // The entry of a shown popup menu tapped on its row.
    static void pick(com.cyratia.share.dialog.MyPopupMenu m, String name) {
        ListView lv;
        try {
            // The ListView is read from the menu's private ListPopupWindow field. ListPopupWindow
            // gives a list only while it is showing, which is why menu opens it first.
            Field popup = com.cyratia.share.dialog.MyPopupMenu.class.getDeclaredField("popup");
            popup.setAccessible(true);
            lv = ((android.widget.ListPopupWindow) popup.get(m)).getListView();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Names are matched exactly. The menu's index i is used directly as the adapter position.
        for (int i = 0; i < m.getSize(); i++)
            if (m.getName(i).equals(name)) {
                // The row view is built fresh from the adapter rather than taken from the list's
                // laid-out children.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        throw new AssertionError(name + " not in the menu");
    }

    // Idles the main looper until c holds, for work on the app's threads; fails after 15 s.
    static void until(java.util.function.BooleanSupplier c) {
        // Uses a wall-clock deadline, not looper time, because the awaited work may run on real
        // background threads. Each pass advances the looper 100 ms, so a result posted after 2 s
        // of real time is seen on the first check after it.
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // Waits until the activity shows no dialog: a worker that closes its progress dialog is done.
    static void settled(android.app.Activity a) {
        idle(); // what the worker posted so far: its dialog shown
        // Counts as settled when the fragment is gone, or is still in the manager but no longer
        // showing.
        until(() -> {
            android.app.Fragment f = a.getFragmentManager().findFragmentByTag("MyDialogFragment");
            return f == null || !((MyDialogFragment) f).isShowing();
        });
    }

    // FileProvider keeps the roots of an earlier test's app folder; a test that shares a file
    // through it starts with none.
    static void forget_file_provider_roots() {
        try {
            // The static map is cleared in place. A missing field fails the test with an
            // AssertionError.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The text of the latest toast (MyToast shows a view of its own).
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns null when no toast has been shown. Otherwise it returns the first visible
        // TextView of the toast's view; get(0) throws if there is none.
        return t == null ? null : find(t.getView(), TextView.class, new ArrayList<>()).get(0).getText().toString();
    }

    // Types text into the field id of the open dialog.
    static void type(sTracksActivity a, int id, String text) {
        ((TextView) dialog(a).getDialog().findViewById(id)).setText(text);
    }

    @Test public void starts_to_the_main_screen() {
        // Start.launch returns an activity whose splash time has already been idled away.
        sTracksActivity a = Start.launch();
        assertEquals(View.GONE, a.findViewById(R.id.splash_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.title_text)).getText().toString().startsWith("Satellites"));
        // the first data page with its ten fields
        assertEquals(0, a.position_to_layout(a.viewPager.getCurrentItem()));
        assertEquals(10, find(a.view[0], DataView.class, new ArrayList<>()).size());
        // The button label may hold a second line, so only the part before the first newline is
        // compared.
        assertEquals("START", ((Button) a.findViewById(R.id.button_3)).getText().toString().split("\n")[0]);
    }

    @Test public void a_setting_is_saved_kept_and_reaches_the_service() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sTracksActivity a = Start.launch();
        // The test starts from whatever the stored setting is, and expects the opposite
        // afterwards, so it holds either way.
        boolean before = a.live_tracking;
        // Clearing the list means only services started by this settings change are examined
        // below.
        shadowOf(app).clearStartedServices();

        menu(a, a.string_settings);
        choose(a, a.string_general);
        CheckBox box = view(a, CheckBox.class, a.string_live_tracking);
        assertEquals(before, box.isChecked());
        box.performClick();
        view(a, Button.class, a.string_ok).performClick();
        idle();

        assertEquals(!before, a.live_tracking);
        // The preferences are read with before as the default, so a missing key gives before and
        // fails the check against !before.
        assertEquals(!before, app.getSharedPreferences("sTracksPrefsFile", Context.MODE_PRIVATE).getBoolean("live_tracking", before));

        // the service is told
        Intent sent = null, i;
        // Drains every started service and keeps the last one whose cmd is update_config.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if ("update_config".equals(i.getStringExtra("cmd"))) sent = i;
        assertNotNull(sent);
        // Builds the service from that intent and hands the intent to onStartCommand directly. Its
        // private live_tracking field is then read by reflection.
        DataService service = Robolectric.buildService(DataService.class, sent).create().get();
        service.onStartCommand(sent, 0, 1);
        Field f = DataService.class.getDeclaredField("live_tracking");
        f.setAccessible(true);
        assertEquals(!before, f.getBoolean(service));

        // and a new start keeps it
        a.finish();
        // A new activity has to read the value back from what was saved.
        sTracksActivity b = Start.launch();
        assertEquals(!before, b.live_tracking);
    }

    @Test public void the_menu_entries_open_what_they_name() {
        Application app = RuntimeEnvironment.getApplication();
        sTracksActivity a = Start.launch();

        menu(a, "Tracks");
        // getNextStartedActivity removes the intent from Robolectric's queue, so each later check
        // sees only the activity the next menu pick starts.
        assertEquals(TrackListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, a.string_courses);
        assertEquals(TrackListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, a.string_waypoints);
        assertEquals(WayPointListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, "App Folder");
        Intent folder = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), folder.getComponent().getClassName());
        // App Folder opens the file picker on the app's files directory through the file_path
        // extra.
        assertEquals(a.getFilesDir().getPath(), folder.getStringExtra("file_path"));
        menu(a, "App Info");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        menu(a, a.string_settings);
        // Entries that open a dialog are checked by the dialog's title instead of by a started
        // activity.
        assertEquals(a.string_settings, title(a));
        menu(a, "Accounts");
        assertEquals("Accounts", title(a));
        menu(a, "Bluetooth"); // the light edition has none, and says so
        assertEquals("Bluetooth Support", title(a));
        // view throws if the text is missing, so this line is itself the assertion.
        view(a, TextView.class, a.string_only_full);
        menu(a, a.string_about);
        // About shows the splash layout again rather than a dialog.
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_layout).getVisibility());
    }

    // Settings › Buttons: the action of slot (named by its label's start) set to action.
    static void button_action(sTracksActivity a, String slot, int action) {
        // Goes through four list dialogs: the settings list, the Buttons page, the slot whose
        // label starts with slot, and then the action by its name in action_name.
        menu(a, a.string_settings);
        choose(a, a.string_buttons);
        choose(a, slot);
        choose(a, a.action_name[action]);
    }

    @Test public void a_configured_page_of_twelve_fields_is_kept_after_a_restart() {
        sTracksActivity a = Start.launch();
        button_action(a, a.string_right + " (", 10); // Configure Page
        // With Configure Page set on the right button, a long press enters configuring mode.
        a.findViewById(R.id.button_3).performLongClick();
        idle();
        assertTrue(a.layout_configuring);
        // While configuring, two taps take page 0 from its ten fields to twelve.
        a.findViewById(R.id.button_3).performClick();
        a.findViewById(R.id.button_3).performClick();
        idle();
        List<DataView> fields = find(a.view[0], DataView.class, new ArrayList<>());
        assertEquals(12, fields.size());
        DataView last = fields.get(11);
        // A DOWN and then an UP on the twelfth field, at index 11, open the data field dialog.
        last.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(a.string_data_field, title(a));
        choose(a, a.data_label[15]);
        // data_select is indexed [page][field], so page 0, field 11 now holds entry 15.
        assertEquals(15, a.data_select[0][11]);
        // the page's colour, from the colour picker that a long press on the right opens
        int before = a.data_bg_clrs[0][0];
        a.findViewById(R.id.button_3).performLongClick();
        // The request intent is captured and the picker is built from it by hand, since
        // Robolectric does not start the second activity itself.
        Intent to_picker = shadowOf(a).getNextStartedActivityForResult().intent;
        android.app.Activity picker = Robolectric.buildActivity(com.cyratia.share.activity.ColorPickerActivity.class, to_picker).setup().get();
        idle();
        for (Button b : find(picker.getWindow().getDecorView(), Button.class, new ArrayList<>())) if (b.getText().toString().equals("2")) b.performClick();
        for (Button b : find(picker.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals("OK")) b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int colour = shadowOf(picker).getResultIntent().getIntExtra("color1", 0);
        // Hands the picker's result back to the main activity with the request intent that was
        // sent.
        shadowOf(a).receiveResult(to_picker, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The picked preset must differ from the old colour, or the equality check below would
        // prove no change.
        assertTrue(colour != before);
        assertEquals(colour, a.data_bg_clrs[0][0]);
        a.findViewById(R.id.button_2).performClick(); // done
        idle();
        assertFalse(a.layout_configuring);

        a.finish();
        // After the new launch, the field count, the field choice and the colour can only come
        // from saved state.
        sTracksActivity b = Start.launch();
        assertEquals(12, find(b.view[0], DataView.class, new ArrayList<>()).size());
        assertEquals(15, b.data_select[0][11]);
        assertEquals(colour, b.data_bg_clrs[0][0]);
    }

    @Test public void volume_up_runs_the_action_set_for_it() {
        sTracksActivity a = Start.launch();
        button_action(a, "Vol +", 12); // Screen Off
        // A true return shows that the activity consumed volume up rather than passing it on.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Gives the Screen Off action two seconds of looper time to show black_overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.black_overlay).getVisibility());
    }

    @Test public void the_language_chosen_is_kept_after_a_restart() {
        sTracksActivity a = Start.launch();
        menu(a, a.string_settings);
        choose(a, a.string_general);
        // The language is chosen by a checkbox labelled Deutsch in the General dialog.
        view(a, CheckBox.class, "Deutsch").performClick();
        view(a, Button.class, a.string_ok).performClick();
        idle();
        assertEquals("Deutsch", a.language);

        a.finish();
        sTracksActivity b = Start.launch();
        assertEquals("Deutsch", b.language);
        // After the restart, the menu must hold the German name for settings; menu throws if it
        // does not.
        menu(b, "Einstellungen");
    }

    @Test public void the_interaction_timeout_is_kept_and_asks_to_close_the_app() {
        Application app = RuntimeEnvironment.getApplication();
        sTracksActivity a = Start.launch();
        menu(a, a.string_settings);
        choose(a, a.string_display);
        // The third visible EditText in the display dialog is taken as the timeout in minutes.
        // This index depends on that dialog's layout.
        find(dialog(a).getDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(2).setText("1"); // minutes
        view(a, Button.class, a.string_ok).performClick();
        idle();
        a.finish();

        sTracksActivity b = Start.launch();
        assertEquals(1, b.interaction_timeout);
        b.findViewById(R.id.button_3).performClick(); // START
        idle();
        assertTrue(b.started);
        // a fix that comes two minutes after the last touch
        app.sendBroadcast(new Intent("STRACKS_UPDATE_TRACKPOINT").putExtra("time", System.currentTimeMillis() + 120000));
        idle();
        assertEquals("Interaction Timeout", title(b));
    }
}
