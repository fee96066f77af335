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

    @BeforeClass public static void server() throws Exception { server = TrackServer.start(dir.getRoot(), 9667, 8888, 0); }
    @AfterClass public static void stop() { server.stop(); }

    static String password(String user) {
        File f = new File(dir.getRoot(), "users/" + user + "/password.txt");
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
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

    static void login(sTracksActivity a, String user, String pwd) {
        account_menu(a, a.string_login);
        type(a, R.id.user_edit, user);
        type(a, R.id.pwd_edit, pwd);
        view(a, Button.class, a.string_login).performClick();
    }

    @Test public void the_first_start_logs_in_on_the_stand_in_and_a_wrong_password_is_refused() throws Exception {
        sTracksActivity a = Start.launch();
        login(a, "Ann ", "secret1");
        until(() -> a.stracks_user_name.equals("ann"));
        assertEquals(a.hash_password("secret1"), password("ann"));

        account_menu(a, a.string_logout);
        assertEquals("", a.stracks_user_name);
        login(a, "ann", "wrong12");
        until(() -> {
            Intent i = shadowOf(a.getApplication()).getNextStartedService();
            return i != null && "logout".equals(i.getStringExtra("cmd"));
        });
        assertEquals("", a.stracks_user_name);
        assertEquals(a.hash_password("secret1"), password("ann"));
    }

    @Test public void a_new_user_sets_a_first_password_and_changes_it() throws Exception {
        sTracksActivity a = Start.launch();
        login(a, "bob", "");
        until(() -> a.stracks_user_name.equals("bob"));
        account_menu(a, a.string_set_password);
        type(a, R.id.pwd1_edit, "secret2");
        type(a, R.id.pwd2_edit, "secret2");
        view(a, Button.class, a.string_apply).performClick();
        until(() -> a.hash_password("secret2").equals(password("bob")));

        account_menu(a, a.string_change_password);
        type(a, R.id.old_passwd_edit, "secret2");
        type(a, R.id.new_passwd_edit, "secret3");
        type(a, R.id.repeat_passwd_edit, "secret4");
        view(a, Button.class, a.string_ok).performClick();
        MainActivityTest.idle();
        assertEquals("Non-matching passwords.", toast());
        account_menu(a, a.string_change_password);
        type(a, R.id.old_passwd_edit, "secret2");
        type(a, R.id.new_passwd_edit, "secret3");
        type(a, R.id.repeat_passwd_edit, "secret3");
        view(a, Button.class, a.string_ok).performClick();
        until(() -> a.hash_password("secret3").equals(password("bob")));
    }

    @Test public void password_query_names_the_address_it_is_mailed_to() {
        sTracksActivity a = Start.launch();
        account_menu(a, a.string_login);
        type(a, R.id.user_edit, "carl");
        view(a, Button.class, a.string_password + " ?").performClick();
        until(() -> dialog(a).getDialog() != null && MainActivityTest.find(dialog(a).getDialog().getWindow().getDecorView(),
                android.widget.TextView.class, new java.util.ArrayList<>()).stream().anyMatch(t -> t.getText().toString().contains("carl@localhost")));
        assertTrue(title(a).startsWith("sTracks"));
    }
}
