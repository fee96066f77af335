/*
 * Drives the file picker, file viewer and colour picker activities under Robolectric, each built
 * from an intent that carries the extras it reads. Small recursive helpers walk a window's view
 * tree to collect its texts, find a button by its label or find the first ListView. Another helper
 * renders each adapter row to one string, so assertions compare what a user would read. The picker
 * tests check which rows show and what result intent comes back after clicks. The viewer and
 * colour tests idle the main looper before reading views, so work posted during setup has run.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.activity.FilePickerActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The shared activities, started with the extras that the app gives them. */
@RunWith(RobolectricTestRunner.class)
public class SharedActivitiesTest {

    /**
     * Creates missing parent folders before writing, so nested paths such as old/run.fit work. The
     * file is returned so a caller can use it in one expression.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
        return f;
    }

    /**
     * Walks the tree depth-first in pre-order, so a TextView's text comes before its children's.
     * It has no visibility check, so hidden views count. Buttons are TextViews, so their labels
     * are included as well.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first Button in depth-first order whose label equals text exactly. It returns
     * null if there is none, and a caller's performClick on that result then throws.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * Returns the first ListView found depth-first, or null when the tree holds none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * Builds each row as a fresh view with no convertView and joins all its texts with no
     * separator. A row made of several text views therefore reads as one string.
     */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(String.join("", texts(lv.getAdapter().getView(i, null, lv), new ArrayList<>())));
        return out;
    }

    /**
     * Opens the picker on dir and lets through only the three given extensions. setup() runs the
     * lifecycle through resume before the activity is returned.
     */
    FilePickerActivity picker(File dir) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.cyratia.stracks", FilePickerActivity.class.getName());
        intent.putExtra("file_path", dir.getPath());
        intent.putStringArrayListExtra("file_extensions", new ArrayList<>(Arrays.asList(".fit", ".gpx", ".gps")));
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    @Test public void file_picker_returns_the_clicked_file() throws Exception {
        File base = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "import");
        write(new File(base, "ride.gpx"), "<gpx/>");
        write(new File(base, "notes.txt"), "x");
        write(new File(base, "old/run.fit"), "x");

        FilePickerActivity a = picker(base);
        ListView lv = list(a.getWindow().getDecorView());
        // the parent folder, the sub folder, then only the files that match
        assertEquals(Arrays.asList("..", "old", "ride.gpx"), rows(lv));

        // Position 1 is old, because the .. row holds position 0.
        lv.performItemClick(null, 1, 1); // into the sub folder
        assertEquals(Arrays.asList("..", "run.fit"), rows(lv));
        // Position 1 is now run.fit, so this click picks a file, and picking a file finishes the
        // activity.
        lv.performItemClick(null, 1, 1);

        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The result carries both the chosen file and the folder it was chosen in.
        assertEquals(new File(base, "old/run.fit").getPath(), sa.getResultIntent().getStringExtra("file_path"));
        assertEquals(new File(base, "old").getPath(), sa.getResultIntent().getStringExtra("dir_path"));
    }

    @Test public void file_picker_in_a_folder_without_matching_files() throws Exception {
        File base = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "empty");
        // readme.txt fails the extension filter, so only the parent row remains.
        write(new File(base, "readme.txt"), "x");
        FilePickerActivity a = picker(base);
        ListView lv = list(a.getWindow().getDecorView());
        assertEquals(Arrays.asList(".."), rows(lv));
        // Without a click on a file, the activity stays open.
        assertFalse(a.isFinishing());
    }

    @Test public void file_viewer_shows_the_lines_of_a_text_file() throws Exception {
        File f = write(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "log/log.txt"),
                "first line\nsecond line\nthird line\n");
        Intent intent = new Intent();
        intent.setClassName("com.cyratia.stracks", FileViewerActivity.class.getName());
        intent.putExtra("file_name", f.getPath());
        FileViewerActivity a = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
        // Idles the main looper so that work the viewer posted during setup has run before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = list(a.getWindow().getDecorView());
        assertEquals(Arrays.asList("first line", "second line", "third line"), rows(lv));
        // The file's bare name, not its whole path, appears among the window's texts.
        assertTrue(texts(a.getWindow().getDecorView(), new ArrayList<>()).contains("log.txt"));
    }

    @Test public void color_picker_returns_the_picked_color() {
        Intent intent = new Intent();
        intent.setClassName("com.cyratia.stracks", ColorPickerActivity.class.getName());
        intent.putExtra("title", "Background");
        intent.putExtra("color", Color.WHITE);
        intent.putExtra("param1", 7);
        // The presets are given as ARGB ints. Label "2" below selects the second preset,
        // 0xff00aa00.
        intent.putIntegerArrayListExtra("predefined", new ArrayList<>(Arrays.asList(0xffcc0000, 0xff00aa00)));
        ColorPickerActivity a = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = a.getWindow().getDecorView();
        button(root, "2").performClick(); // the second preset
        // OK is pressed with a single ACTION_DOWN event rather than performClick. The idle that
        // follows lets the work it posts run before the result is read.
        button(root, "OK").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); // OK
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(0xff00aa00, sa.getResultIntent().getIntExtra("color1", 0));
        // The param1 extra from the start intent comes back unchanged in the result.
        assertEquals(7, sa.getResultIntent().getIntExtra("param1", 0));
    }
}
