/*
 * Drives the account dialogs of sTracksActivity through MainActivityTest's UI helpers against a
 * local track server, and checks both the activity's fields and the server's files. One server
 * serves the whole class from a class-level temporary folder, so each test uses its own user name
 * (ann, bob, carl, eve) to keep stored accounts apart. The tests cover login and logout, a refused
 * password, setting and changing a password, the password query, a deliberate crash and its
 * report, and the Strava sign-in with its token refresh. Tests that switch on the static developer
 * flag switch it off again in a finally block.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.MainActivityTest.choose;
import static com.cyratia.stracks.MainActivityTest.dialog;
import static com.cyratia.stracks.MainActivityTest.menu;
import static com.cyratia.stracks.MainActivityTest.title;
import static com.cyratia.stracks.MainActivityTest.toast;
import static com.cyratia.stracks.MainActivityTest.type;
import static com.cyratia.stracks.MainActivityTest.until;
import static com.cyratia.stracks.MainActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TrackServer;

/** The track-server account, from the menu's Accounts, against the track-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {
    @ClassRule public static TemporaryFolder dir = new TemporaryFolder();
    static TrackServer server;

    /**
     * Started once for the class and shared by every test, which is why accounts written by one
     * test remain for the others.
     */
    @BeforeClass public static void server() throws Exception { server = TrackServer.start(dir.getRoot(), 9667, 8888, 0); }
    @AfterClass public static void stop() { server.stop(); }

    /**
     * The password text the server keeps for the user, or null while the user has no password
     * file; null is how a missing account shows apart from an empty file.
     */
    static String password(String user) {
        File f = new File(dir.getRoot(), "users/" + user + "/password.txt");
        return f.exists() ? text(f) : null;
    }

    // The file's text, or "" while it is not there.
    static String text(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    // Accounts › sTracks › entry
    static void account_menu(sTracksActivity a, String entry) {
        menu(a, "Accounts");
        view(a, Button.class, "sTracks").performClick();
        choose(a, entry);
    }

    /**
     * Fills both fields of the login dialog and presses its button, which is labelled with the
     * same string as the menu entry.
     */
    static void login(sTracksActivity a, String user, String pwd) {
        account_menu(a, a.string_login);
        type(a, R.id.user_edit, user);
        type(a, R.id.pwd_edit, pwd);
        view(a, Button.class, a.string_login).performClick();
    }

    @Test public void the_first_start_logs_in_on_the_stand_in_and_a_wrong_password_is_refused() throws Exception {
        sTracksActivity a = Start.launch();
        // Typed with a capital and a trailing space; the expected name "ann" shows that it is
        // trimmed and lower-cased.
        login(a, "Ann ", "secret1");
        until(() -> a.stracks_user_name.equals("ann"));
        // The server stores what hash_password gives for the password, not the password itself.
        assertEquals(a.hash_password("secret1"), password("ann"));

        account_menu(a, a.string_logout);
        // Logging out clears the name at once, so no wait is needed before checking it.
        assertEquals("", a.stracks_user_name);
        login(a, "ann", "wrong12");
        // getNextStartedService takes intents off the queue one at a time, so the loop keeps
        // polling until a service is started with cmd "logout", the answer to the refused login.
        until(() -> {
            Intent i = shadowOf(a.getApplication()).getNextStartedService();
            return i != null && "logout".equals(i.getStringExtra("cmd"));
        });
        assertEquals("", a.stracks_user_name);
        // The refused attempt leaves the stored hash unchanged.
        assertEquals(a.hash_password("secret1"), password("ann"));
    }

    @Test public void a_new_user_sets_a_first_password_and_changes_it() throws Exception {
        sTracksActivity a = Start.launch();
        // An empty password logs in a user who has none yet.
        login(a, "bob", "");
        until(() -> a.stracks_user_name.equals("bob"));
        account_menu(a, a.string_set_password);
        type(a, R.id.pwd1_edit, "secret2");
        type(a, R.id.pwd2_edit, "secret2");
        view(a, Button.class, a.string_apply).performClick();
        // Waits for the server's file, since the new password reaches it through the background
        // request.
        until(() -> a.hash_password("secret2").equals(password("bob")));

        account_menu(a, a.string_change_password);
        type(a, R.id.old_passwd_edit, "secret2");
        type(a, R.id.new_passwd_edit, "secret3");
        // The repeat differs from the new password, so no request is made and only the toast
        // appears.
        type(a, R.id.repeat_passwd_edit, "secret4");
        view(a, Button.class, a.string_ok).performClick();
        // Runs the main looper so the toast is posted before it is read.
        MainActivityTest.idle();
        assertEquals("Non-matching passwords.", toast());
        account_menu(a, a.string_change_password);
        type(a, R.id.old_passwd_edit, "secret2");
        type(a, R.id.new_passwd_edit, "secret3");
        type(a, R.id.repeat_passwd_edit, "secret3");
        view(a, Button.class, a.string_ok).performClick();
        // The second try matches, and the stored hash moves to the new password.
        until(() -> a.hash_password("secret3").equals(password("bob")));
        until(() -> "Password changed.".equals(toast()));
    }

    @Test public void password_query_names_the_address_it_is_mailed_to() {
        sTracksActivity a = Start.launch();
        account_menu(a, a.string_login);
        type(a, R.id.user_edit, "carl");
        // The query button is labelled with the password string followed by " ?".
        view(a, Button.class, a.string_password + " ?").performClick();
        // Waits until the dialog's window holds a TextView naming the user's mail address on the
        // local host.
        until(() -> dialog(a).getDialog() != null && MainActivityTest.find(dialog(a).getDialog().getWindow().getDecorView(),
                android.widget.TextView.class, new java.util.ArrayList<>()).stream().anyMatch(t -> t.getText().toString().contains("carl@localhost")));
        assertTrue(title(a).startsWith("sTracks"));
    }

    // The activity of the name that a started next, or null.
    static Intent started(sTracksActivity a, Class<?> c) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    static void developer(sTracksActivity a, String entry) {
        sTracksRoot.developer_mode = true; // what lies behind the developer edition, for this test only
        a.findViewById(R.id.title_menu_button).performLongClick();
        choose(a, entry);
    }

    /**
     * Crashes the recording service on purpose, checks the report screen's extras and the crash
     * file, and then checks that the report reaches the server only on a start with a logged-in
     * user.
     */
    @Test public void a_crash_is_reported_shown_and_sent_at_the_next_start_of_a_user() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        MainActivityTest.forget_file_provider_roots();
        try {
            sTracksActivity a = Start.launch();
            developer(a, "Crash");
            RecordingTest service = new RecordingTest(); // the recording service, which crashes on purpose
            // Each pass delivers to the service again until the crash file has been written.
            until(() -> { service.deliver(app); return a.crash_file.exists(); });
            Intent[] report = {null};
            // The report screen is started with the crash file, the service log and the crash text
            // as extras.
            until(() -> (report[0] = started(a, com.cyratia.share.activity.CrashReportActivity.class)) != null);
            assertEquals(a.crash_file.getPath(), report[0].getStringExtra("CrashPath"));
            assertEquals(a.service_log_file.getPath(), report[0].getStringExtra("Log2Path"));
            assertTrue(report[0].getStringExtra("CrashText").contains("NullPointerException"));
            assertTrue(new String(Files.readAllBytes(a.crash_file.toPath())).contains("com.cyratia.service.DataService"));
            // Builds the report screen from the captured intent, as the system would have started
            // it.
            org.robolectric.Robolectric.buildActivity(com.cyratia.share.activity.CrashReportActivity.class, report[0]).setup();
            until(a::isFinishing); // the crash's own end of the app

            sTracksActivity b = Start.launch(); // no user: the report stays
            developer(b, "Crash Report");
            // The developer entry opens the kept crash file in the file viewer.
            Intent viewer = started(b, com.cyratia.share.activity.FileViewerActivity.class);
            assertEquals(b.crash_file.getPath(), viewer.getStringExtra("file_name"));
            login(b, "eve", "secret1");
            until(() -> b.stracks_user_name.equals("eve"));
        } finally {
            sTracksRoot.developer_mode = false;
        }
        // Launched outside try, after the flag is off, with eve logged in from the start before.
        Start.launch();
        // The report is uploaded under the logged-in user's folder on the server.
        until(() -> new File(dir.getRoot(), "users/eve/crash/crash_report.txt").exists());
    }

    @Test @org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF) // the JDK's TLS, as the stand-in's
    public void strava_signs_in_through_its_redirect_and_the_token_is_refreshed_at_start() throws Exception {
        // An HTTPS server on port 443 using the key store under target/strava.
        stubs.StravaServer strava = stubs.StravaServer.start(dir.newFolder("strava"), new File("target/strava/server.jks"), 443);
        try {
            sTracksActivity a = Start.launch();
            menu(a, "Accounts"); // Strava › Login opens the sign-in page
            view(a, Button.class, "Strava").performClick();
            choose(a, a.string_login);
            // Login starts an activity whose data is the authorize URL, with the state the app
            // generated in its query.
            Intent sign_in = shadowOf(a).getNextStartedActivity();
            assertTrue(sign_in.getDataString(), sign_in.getDataString().startsWith("https://www.strava.com/oauth/authorize"));
            // a redirect that this sign-in did not start is refused; the one that brings its state back is taken
            a.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("oauth://stracks/strava?state=mystate&code=f0e")));
            until(() -> "Strava: sign-in not started here.".equals(toast()));
            // The state the app issued, read back from the sign-in URL, so the next redirect
            // answers its own request.
            String state = sign_in.getData().getQueryParameter("state");
            a.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("oauth://stracks/strava?state=" + state + "&code=c0de")));
            android.content.SharedPreferences prefs = a.getSharedPreferences("sTracksPrefsFile", android.content.Context.MODE_PRIVATE);
            // The access token is stored in the preferences once the code has been exchanged.
            until(() -> !prefs.getString("strava_access_token", "").equals("")); // kept
            String first = prefs.getString("strava_access_token", "");

            // hours later the token has run out; the next start refreshes it
            prefs.edit().putLong("strava_expires_at", System.currentTimeMillis() / 1000 - 60).commit();
            Start.launch();
            until(() -> !prefs.getString("strava_access_token", "").equals(first));
            // The refreshed token carries an expiry later than now.
            assertTrue(prefs.getLong("strava_expires_at", 0) > System.currentTimeMillis() / 1000);
        } finally {
            strava.stop();
        }
    }
}
