/*
 * Tests the About screen, the help pages, the release notes and the software update. Launched
 * activities are found with AccountsTest.started, and developer entries are reached through
 * AccountsTest.developer. The update tests write version.txt and a package into a temporary folder
 * that a local track server serves for as long as the test runs. @After switches the developer
 * flag off again after every test.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.AccountsTest.developer;
import static com.cyratia.stracks.AccountsTest.started;
import static com.cyratia.stracks.MainActivityTest.choose;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.until;
import static com.cyratia.stracks.MainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TrackServer;

/** About, the help pages, the release notes and the update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InfoTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * developer() sets a static flag, and this resets it even when a test fails partway.
     */
    @After public void edition() { sTracksRoot.developer_mode = false; }

    @Test public void about_offers_the_home_page_the_help_and_the_release_notes() {
        sTracksActivity a = Start.launch();
        menu(a, a.string_about);
        a.findViewById(R.id.splash_button0).performClick();
        // The first splash button hands a view intent to another app rather than opening a screen
        // of this one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.splash_button1).performClick();
        Intent help = started(a, WebViewActivity.class);
        assertEquals("file:///android_asset/help/index.html", help.getStringExtra("url"));
        // a site reached from the help asks for a login: it is given no account
        WebViewActivity w = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        // The WebView is read as the first child of the screen's content view.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        String[] answer = {""};
        // The client is called directly with a handler that records what it was told; "cancelled"
        // means no user name and password were given.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new android.webkit.HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answer[0] = user; }
            @Override public void cancel() { answer[0] = "cancelled"; }
        }, "www.example.com", "members");
        assertEquals("cancelled", answer[0]);
        a.findViewById(R.id.splash_button2).performClick();
        assertEquals(a.relnotes_file.getPath(), started(a, FileViewerActivity.class).getStringExtra("file_name"));
    }

    @Test public void page_configuration_has_its_help_page() {
        sTracksActivity a = Start.launch();
        // Opens the page configuration; the label is matched by its start, the page direction
        // string followed by " (".
        MainActivityTest.button_action(a, a.string_right + " (", 10); // Configure Page
        a.findViewById(R.id.button_3).performLongClick();
        a.findViewById(R.id.button_2).performLongClick();
        // The long click on button_2 opens the configuration help page.
        assertEquals("file:///android_asset/help/config_page.html", started(a, WebViewActivity.class).getStringExtra("url"));
    }

    @Test public void an_update_from_the_server_is_installed_and_its_release_notes_show_once() throws Exception {
        File www = new File(dir.getRoot(), "www/stracks_devel");
        www.mkdirs();
        // The first line is the version; 9.999 is offered as newer, as the last test shows.
        Files.write(new File(www, "version.txt").toPath(), "9.999\n2099-01-01 00:00\n".getBytes());
        // Plain text bytes: only the hand-over to the installer is checked, not the package.
        byte[] apk = "the new package".getBytes();
        Files.write(new File(www, "sTracks.apk").toPath(), apk);
        TrackServer server = TrackServer.start(dir.getRoot(), 9667, 8888, 80);
        MainActivityTest.forget_file_provider_roots();
        try {
            sTracksActivity a = Start.launch();
            // The developer channel on the local host, matching the stracks_devel folder written
            // above; the last test, which leaves the settings alone, reads www/stracks.
            developer(a, "Server Settings");
            choose(a, "developer");
            choose(a, "localhost");
            developer(a, "Update");
            until(() -> "Software Update".equals(MainActivityTest.title(a)));
            view(a, Button.class, "Update").performClick();
            // Polls the started activities until one carries the Android package MIME type, the
            // intent that goes to the installer.
            until(() -> { // the package handed to the installer
                Intent i = shadowOf(a).getNextStartedActivity();
                return i != null && "application/vnd.android.package-archive".equals(i.getType());
            });

            sTracksActivity b = Start.launch(); // the first start after the update
            Intent[] notes = {null};
            // The first start after the update shows the release notes by itself.
            until(() -> (notes[0] = started(b, FileViewerActivity.class)) != null);
            assertEquals(b.relnotes_file.getPath(), notes[0].getStringExtra("file_name"));
            sTracksActivity c = Start.launch();
            // The looper is run empty first, so any start the launch would post has already
            // happened before the check.
            MainActivityTest.idle();
            // A second start shows nothing; the notes appear once per update.
            assertNull(started(c, FileViewerActivity.class));
        } finally {
            server.stop();
        }
    }

    @Test public void the_update_check_offers_a_newer_version_and_nothing_when_there_is_none() throws Exception {
        File version = new File(dir.getRoot(), "www/stracks/version.txt");
        version.getParentFile().mkdirs();
        Files.write(version.toPath(), "9.999\n2099-01-01 00:00\n".getBytes());
        TrackServer server = TrackServer.start(dir.getRoot(), 9667, 8888, 80);
        try {
            sTracksActivity a = Start.launch();
            // Switched on by hand, since the check is expected to run only where this field is
            // set.
            a.check_updates = true; // as the editions that check for updates do
            // true when a newer version was found and the update screen is shown.
            org.junit.Assert.assertTrue(a.check_for_updates());
            until(() -> "Software Update".equals(MainActivityTest.title(a)));
            view(a, android.widget.TextView.class, "A new version is available:\nsTracks 9.999");

            // An older version than the app, so the same check finds nothing.
            Files.write(version.toPath(), "0.001\n2000-01-01 00:00\n".getBytes());
            sTracksActivity b = Start.launch();
            b.check_updates = true;
            org.junit.Assert.assertFalse(b.check_for_updates());
            MainActivityTest.idle();
            // No dialog opened, so there is no title.
            assertNull(MainActivityTest.title(b));
        } finally {
            server.stop();
        }
    }
}
