/*
 * Builds the dialogs for the sTracks server account: log in, set a first password, check a
 * password, email a new password, and change a password. Each dialog makes its own sTracksClient
 * for server_host on port 9667. Passwords are hashed with hash_password before they are sent. Each
 * connect() call runs on a MyThread, and UI updates return through handler.post. The shared fields
 * stracks_user_name and stracks_user_pwd are saved by write_config only after a connect succeeds.
 * stracks_create_password_dialog connects synchronously, so every caller here runs it from a
 * worker thread.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyratia.server.sTracksClient;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

//============================================================================================
public abstract class sTracksAccount extends sTracksConfig
{
	//-----------------------------------------------------------------------------
	@Override
	public void stracks_login_dialog(String new_user)
	{
		// A null argument means the stored account name is reused, so the user field starts with
		// the current login.
		if (new_user == null) new_user = stracks_user_name;

        // Login uses a fixed 10000 ms timeout where the other dialogs use server_timeout, and it
        // also sends client log events to the app log.
        sTracksClient client = new sTracksClient(this, null, client_version) {
            @Override public void write_log(String event) { log(event); }
            @Override public void acknowledge_dialog(String text) { show_toast(text); }
        };
        client.set_host(server_host);
        client.set_port(9667);
        client.set_timeout(10000);

        MyDialog dlg = new MyDialog(this, "sTracks");
        dlg.setAnimationStyle(R.style.animation_slide_in_out_right);
        // Auto-dismiss is off, so pressing Login leaves the dialog open; it closes only in the
        // success runnable, and a failed connect leaves it up for another try.
        dlg.setAutoDismiss(false);

        View dialog  = dlg.setView(R.layout.dialog_config_user);

        TextView user_text_view = (TextView) dialog.findViewById(R.id.user_text);
        user_text_view.setText(string_user_name);
        final EditText edit_user = (EditText) dialog.findViewById(R.id.user_edit);
        edit_user.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edit_user.setText(new_user);
        edit_user.requestFocus();
        // Puts the cursor after the prefilled name so the user can keep typing.
        edit_user.setSelection(new_user.length());

        TextView pwd_text_view = (TextView) dialog.findViewById(R.id.pwd_text);
        pwd_text_view.setText(string_password);
        final EditText edit_pwd = (EditText) dialog.findViewById(R.id.pwd_edit);
        edit_pwd.setText("");
        edit_pwd.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
        ImageView eye_view = (ImageView) dialog.findViewById(R.id.pwd_button);
        eye_view.setClickable(true);
        eye_view.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                // A null transformation means the password is shown as plain text, so each click
                // switches between masked and visible.
                if (edit_pwd.getTransformationMethod() == null) {
                    edit_pwd.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
                }
                else {
                    edit_pwd.setTransformationMethod(null);
                }
            }
        });

        // Login with developer password
        //
        if (developer_mode) {
            // Only in developer mode, tapping the title fills in fixed demo credentials, with the
            // password taken from br17().
            dlg.setOnTitleClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)  {
                    edit_user.setText("demo.user");
                    edit_pwd.setText(br17());
                }
            });
        }

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{ public void onCancel(DialogInterface di) { di.dismiss(); } });

		dlg.setPositiveButton(string_login, new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int j) {
			// The name is trimmed and lowercased, so "Demo.User " and "demo.user" log in as the
			// same account.
			final String usr = edit_user.getText().toString().trim().toLowerCase();
			final String pwd = edit_pwd.getText().toString().trim();
            String pwd1 = "";
            // An empty password is sent as an empty string, not as the hash of "".
            if (!pwd.equals("")) pwd1 = hash_password(pwd);

            client.set_user(usr);
            client.set_password(pwd1);
			final String hashed_pwd = pwd1;
			new MyThread() {
			public void run() {
				// A non-zero connect result clears the stored credentials and starts the data
				// service with "logout". Any message to the user comes only from the client's
				// acknowledge_dialog.
				if (client.connect() != 0) {
					stracks_user_name = "";
					stracks_user_pwd  = "";
					startDataService("logout", "");
					return;
				}
				// On success the credentials are stored, saved, and passed to the data service.
				// The toast, view refresh and dismiss are posted to the handler because this code
				// runs on the worker thread.
				stracks_user_name = usr;
				stracks_user_pwd  = hashed_pwd;
				write_config();
				startDataService("login", usr);
				handler.post(new Runnable() { public void run() {
					String text = "'" + stracks_user_name + "'  logged in.";
                    show_toast(text);
					update_view();
					dialog.dismiss();
				}});
			}}.start();
		}});

		dlg.setNegativeButton(string_password + " ?", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int k) {

			// Create a new thread
			new MyThread() {
			public void run() {
				String usr = edit_user.getText().toString().trim().toLowerCase();
				if (usr.equals("")) {
					String text = string_please_give_user_name;
					show_toast(text);
				} else {
					stracks_create_password_dialog(usr);
				}
			}}.start();

		}});

		dlg.show();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void stracks_first_passwd_dialog()
	{
        sTracksClient client = new sTracksClient(this, null, client_version) {
            @Override public void acknowledge_dialog(String text) { show_toast(text); }
        };
        client.set_host(server_host);
        client.set_port(9667);
        client.set_timeout(server_timeout);

		// Any language value other than "Deutsch" selects the English text.
		String msg_de = "Bitte ein Passwort für den\nZugang  zum  sTracks-\nServer wählen.";
		String msg_en = "Please choose a password\nfor your sTracks server\naccount.";
		String msg = language.equals("Deutsch") ? msg_de : msg_en;

		MyDialog dlg = new MyDialog(this, string_set_password);
        View dialog  = dlg.setView(R.layout.dialog_set_passwd);

		TextView msg_text_view = (TextView) dialog.findViewById(R.id.pwd_msg);
		msg_text_view.setText(msg);

		TextView pwd1_text_view = (TextView) dialog.findViewById(R.id.pwd1_text);
		pwd1_text_view.setText(string_password);
		final EditText edit_pwd1 = (EditText) dialog.findViewById(R.id.pwd1_edit);
		edit_pwd1.requestFocus();

		TextView pwd2_text_view = (TextView) dialog.findViewById(R.id.pwd2_text);
		pwd2_text_view.setText(string_repeat);
		final EditText edit_pwd2 = (EditText) dialog.findViewById(R.id.pwd2_edit);

		dlg.setPositiveButton(string_apply, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int i) {
			final String pwd1 = edit_pwd1.getText().toString().trim();
			final String pwd2 = edit_pwd2.getText().toString().trim();

			// Both checks run before any network call. Mismatched entries, or fewer than 6
			// characters after trimming (for example "abc12"), show a toast and send nothing.
			if (!pwd1.equals(pwd2)) { String text = "Non-matching passwords.";
				show_toast(text); return;
			}
			if (pwd1.length() < 6) { String text = string_password + " too short";
				show_toast(text); return;
			}

			client.set_user(stracks_user_name);
            // The literal "no_check" is used as the connect password here, since the account has
            // no password yet.
            client.set_password("no_check");

			new MyThread() {
			public void run() {
				// The order is connect, then hash, then send the hash, then save it, so
				// stracks_user_pwd changes only after a successful connect.
				if (client.connect() != 0) return;
				stracks_user_pwd = hash_password(pwd1);
				client.send_password(stracks_user_pwd);
				write_config();
				handler.post(new Runnable() { public void run() {
					update_view();
                }});
	    	}}.start();
		}});

		dlg.setNegativeButton(string_cancel, null);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface di) {}});

		dlg.show();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void stracks_set_passwd_dialog()
	{
		sTracksClient client = new sTracksClient(this, null, client_version) {
            @Override public void acknowledge_dialog(String text) { show_toast(text); }
        };
		client.set_host(server_host);
		client.set_port(9667);
		client.set_timeout(server_timeout);
		// The user is fixed from the stored name; only the password is asked for.
		client.set_user(stracks_user_name);

		MyDialog dlg = new MyDialog(this, "sTracks Login");
		View dialog  = dlg.setView(R.layout.dialog_check_passwd);

		TextView pwd_text_view = (TextView) dialog.findViewById(R.id.pwd_text);
		pwd_text_view.setText(string_password);
		final EditText edit_pwd = (EditText) dialog.findViewById(R.id.pwd_edit);
		edit_pwd.requestFocus();

		dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int i) {
			final String pwd = edit_pwd.getText().toString().trim();
			// The stored hash is replaced before connecting, but write_config runs only if the
			// connect succeeds.
			stracks_user_pwd = hash_password(pwd);
			client.set_password(stracks_user_pwd);

			new MyThread() { public void run() {
				// After a successful connect, the dialog is dismissed and the config saved on the
				// worker thread; only the toast and view update are posted.
				if (client.connect() != 0) return;
				dialog.dismiss();
				write_config();
				handler.post(new Runnable() { public void run() {
					String text = "'" + stracks_user_name + "'  logged in.";
                    show_toast(text);
					update_view();
				}});
			}}.start();
		}});

		// "Password ?" requests an emailed password for the stored user, on a thread because that
		// flow blocks on the network.
		dlg.setNegativeButton(string_password + " ?", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int i) {
			new MyThread() { public void run() {
				stracks_create_password_dialog(stracks_user_name);
			}}.start();
		}});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface di) {}});

		dlg.show();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void stracks_create_password_dialog(String usr)
	{
		sTracksClient client = new sTracksClient(this, null, client_version) {
            // Toasts are posted to the handler because this method and its OK action run off the
            // main thread.
            @Override public void acknowledge_dialog(final String text) {
                handler.post(new Runnable() { public void run() { show_toast(text); }});
            }
        };
		client.set_host(server_host);
		client.set_port(9667);
		client.set_timeout(server_timeout);
		client.set_user(usr);
		// The first connect, with "no_check", only fetches the account's email address. If it
		// fails or the address is empty, no dialog is shown.
		client.set_password("no_check");

		String addr = "";
		if (client.connect() == 0) addr = client.get_email_address();
		if (addr.equals("")) return;

		final MyDialog dlg = new MyDialog(this, "sTracks");
		// Both messages show the address that was just retrieved so the user can confirm where the
		// password goes.
		String msg_de = "Ein neues Passwort wird an folgende Adresse gesendet:"
				+ "\n\n" + addr + "\n"
				+ "\n" + "Bitte sobald wie moeglich durch "
				+ "ein eigenes Passwort ersetzen.\n";
		String msg_en = "A new password will be sent by email to"
				+ "\n\n" + addr + "\n"
				+ "\n" + "Please replace it as soon as"
				+ "possible by a new password.\n";
		String msg	= language.equals("Deutsch") ? msg_de : msg_en;
		dlg.setMessage(msg);

		dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			new MyThread() { public void run() {
				// OK connects again on a new thread before asking the server to create and send a
				// new password.
				if (client.connect() != 0) return;
				client.create_password();
				show_toast(string_password_sent);
	    	}}.start();
		}});

		dlg.setNegativeButton(string_cancel, null);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface di) {}});

		// The dialog is built on the calling thread but shown through the handler on the main
		// thread.
		handler.post(new Runnable() { public void run() { dlg.show(); }});
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void stracks_first_password_dialog()
	{
		String msg = "";
		MyDialog dlg = new MyDialog(this);
		// "Deutsch" selects the German title and text; anything else gets English. OK continues to
		// the password check dialog.
		if (language.equals("Deutsch")) {
			dlg.setTitle("Kein Passwort");
			msg += "Zur Kommunkation mit dem\n";
			msg	+= "sTracks-Server ist ein n";
			msg	+= "Passwort erforderlich.\n";
			msg	+= "\n";
		} else {
			dlg.setTitle("No Password");
			msg += "\n";
			msg += "Access to the  sTracks\n";
			msg	+= "requires a password.\n";
			msg	+= "\n";
		}
		dlg.setMessage(msg);

		dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int i) { stracks_set_passwd_dialog(); }});

		dlg.setNegativeButton(string_cancel, null);
		dlg.show();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void stracks_change_passwd_dialog()
	{
		// Without a logged-in user name there is no account to change, so nothing is shown.
		if (stracks_user_name.equals("")) return;

		sTracksClient client = new sTracksClient(this, null, client_version) {
            @Override public void acknowledge_dialog(String text) { show_toast(text); }
        };
		client.set_host(server_host);
		client.set_port(9667);
		client.set_timeout(server_timeout);

		MyDialog dlg = new MyDialog(this, "sTracks");
		dlg.setMessage(stracks_user_name);

		View dialog  = dlg.setView(R.layout.dialog_change_passwd);

		TextView old_passwd_text_view = (TextView) dialog.findViewById(R.id.old_passwd_text);
		old_passwd_text_view.setText(string_current_password);
		final EditText edit_old = (EditText) dialog.findViewById(R.id.old_passwd_edit);
		edit_old.requestFocus();

		TextView new_passwd_text_view = (TextView) dialog.findViewById(R.id.new_passwd_text);
		new_passwd_text_view.setText(string_new_password);
		final EditText edit_new1 = (EditText) dialog.findViewById(R.id.new_passwd_edit);

		TextView repeat_passwd_text_view = (TextView) dialog.findViewById(R.id.repeat_passwd_text);
		repeat_passwd_text_view.setText(string_repeat);
		final EditText edit_new2 = (EditText) dialog.findViewById(R.id.repeat_passwd_edit);

		dlg.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int j) {
			final String old_pwd  = edit_old.getText().toString().trim();
			final String new_pwd1 = edit_new1.getText().toString().trim();
			final String new_pwd2 = edit_new2.getText().toString().trim();

			// Applies the same rules as the first-password dialog: the two entries must match and
			// have at least 6 characters.
			if (!new_pwd1.equals(new_pwd2)) { String text = "Non-matching passwords.";
				show_toast(text); return;
			}
			if (new_pwd1.length() < 6) { String text = string_password + " too short";
				show_toast(text); return;
			}

            client.set_user(stracks_user_name);
			// The hash of the old password is the connect credential, so the new hash is sent and
			// saved only if the old password is accepted.
			client.set_password(hash_password(old_pwd));

			new MyThread() { public void run() {
				if (client.connect() != 0) return;
				stracks_user_pwd = hash_password(new_pwd1);
				client.send_password(stracks_user_pwd);
				write_config();
				handler.post(new Runnable() { public void run() {
					String text = "Password changed.";
                    show_toast(text);
					update_view();
				}});
				// Dismissing the dialog stays on the worker thread after the success toast is
				// posted.
				dialog.dismiss();
			}}.start();
		}});

		dlg.setNegativeButton(string_password + " ?", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int k) {
			new MyThread() { public void run() {
				// Runs on a thread because the emailed-password flow connects synchronously.
				stracks_create_password_dialog(stracks_user_name);
			}}.start();
		}});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface di) {}});
		dlg.show();
	}
}
