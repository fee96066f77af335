package com.cyratia.stracks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.TrackServer;
import stubs.XServer;

/**
 * The start (README): runs the launcher activity under Robolectric as the launcher does, with the
 * runtime permissions granted as a user would, against the stand-in track and tile servers, lets
 * the splash pass, writes the window to target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Collects the non-empty texts of visible views depth first into out; a view that is not
     * VISIBLE hides its whole subtree.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    // What a user does: the permissions granted, a first start, the servers set to this machine as
    // Server Settings sets them, then the start that is shown.
    static sTracksActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The first start writes the server hosts to the config and is torn down, so the second
        // start, the one returned, reads them as a restarted app would.
        ActivityController<sTracksActivity> first = start(app);
        first.get().server_host = "localhost";
        first.get().xserver_host = "localhost";
        first.get().write_config();
        first.pause().stop().destroy();
        return start(app).get();
    }

    static ActivityController<sTracksActivity> start(Application app) {
        // An ACTION_MAIN intent in CATEGORY_LAUNCHER, as the launcher sends it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, sTracksActivity.class.getName());
        ActivityController<sTracksActivity> c = Robolectric.buildActivity(sTracksActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the splash
        return c;
    }

    @Test public void start() throws Exception {
        TrackServer track_server = TrackServer.start(new File("target/track-server"), 9667, 8888, 80);
        com.sun.net.httpserver.HttpServer xserver = XServer.start(new File("target/xserver"), 9668);
        try {
            sTracksActivity a = launch();
            View v = a.getWindow().getDecorView();
            // Real pixels come only from the native graphics mode set on the class; the size is
            // the laid-out decor view's.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            // PNG is lossless, so the quality of 100 is ignored.
            try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("window " + v.getWidth() + "x" + v.getHeight() + ", target/start.png");
            for (String t : texts(v, new ArrayList<>())) System.out.println("text: " + t.replace('\n', ' '));
        } finally {
            // The servers are stopped even when the launch or the drawing throws, so their ports
            // are free for later tests.
            track_server.stop();
            xserver.stop(0);
        }
    }
}
