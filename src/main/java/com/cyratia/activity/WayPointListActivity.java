/*
 * Shows the .wpt files of one folder as a list, each row labelled by the name read from its file,
 * and answers the caller through the activity result. onCreate reads the extras, builds the title,
 * list and button, fills the list with refresh and, when a user name and host are set, starts
 * receive_waypoints on a background thread. That thread writes each server waypoint the folder
 * lacks and posts refresh back to the UI thread. Tapping a row opens waypoint_dialog, whose Delete
 * button calls delete; the deleted set, shared with the fetch thread, keeps a waypoint removed
 * here from being written back by a fetch still under way.
 */
package com.cyratia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.server.sTracksClient;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.geo.WayPoint;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the waypoints of a folder ("extra_file_path"). A waypoint can be shown on the map or
 * deleted, also from the track server of "extra_server_host" when a user is given; a new one can
 * be asked for. The result names the waypoint file ("extra_file_path") with "extra_show_waypoint",
 * or carries "extra_new_waypoint".
 */
public class WayPointListActivity extends Activity
{
	/**
	 * Opaque ARGB colour (alpha ff) for the title bar, also passed to adjustLayout.
	 */
	static final int BLUE = 0xff003d8f;

	File folder;
	String server_host, user_name, password;
	int server_port;
	boolean german;
	/**
	 * Backing list of the adapter: refresh clears and refills this same object, so the adapter
	 * sees each change once notifyDataSetChanged is called.
	 */
	final ArrayList<File> files = new ArrayList<>();
	/**
	 * Synchronized because delete adds to it on the UI thread while the fetch thread reads it;
	 * entries are never removed while the activity lives.
	 */
	final Set<File> deleted = Collections.synchronizedSet(new HashSet<File>());
	ArrayAdapter<File> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// The folder extra is required, since new File(null) throws a NullPointerException.
		folder = new File(intent.getStringExtra("extra_file_path"));
		server_host = intent.getStringExtra("extra_server_host");
		// Port 9667 is used when the caller gives none.
		server_port = intent.getIntExtra("extra_server_port", 9667);
		user_name = intent.getStringExtra("extra_user_name");
		password = intent.getStringExtra("extra_password");
		// Only the exact value "Deutsch" switches the labels to German; any other value, or none,
		// gives English.
		german = "Deutsch".equals(intent.getStringExtra("extra_language"));
		MyDialog.setStyle(intent.getIntExtra("extra_dialog_style", MyDialog.STYLE_HOLO_LIGHT));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(this);
		title.setText(german ? "Wegpunkte" : "Waypoints");
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		title.setBackgroundColor(BLUE);
		title.setPadding(20, 12, 12, 12);
		layout.addView(title);

		ListView lv = new ListView(this);
		// getView is overridden so that a row shows the waypoint's name rather than the File's
		// path, which ArrayAdapter would print.
		adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// Each time a row is drawn its file is read again; nothing is cached between
				// draws.
				WayPoint w = new WayPoint();
				w.read(files.get(position));
				tv.setText(w.getName());
				tv.setTextColor(Color.BLACK);
				return tv;
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { waypoint_dialog(files.get(position)); }
		});
		// Height 0 with weight 1 gives the list all the space left between the title and the
		// button.
		layout.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button new_button = new Button(this);
		new_button.setText(german ? "Neuer Wegpunkt" : "New Waypoint");
		new_button.setGravity(Gravity.CENTER);
		new_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// No file goes with this result; the extra alone marks the request.
				result.putExtra("extra_new_waypoint", 1);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(new_button);
		setContentView(layout);
		adjustLayout(layout, BLUE);
		// refresh needs the adapter, so it must come after the adapter is built.
		refresh();
		if (logged_in()) receive_waypoints();
	}

	boolean logged_in()
	{
		// A missing or empty user name, or a missing host, counts as not logged in; the password
		// is not checked.
		return user_name != null && !user_name.equals("") && server_host != null;
	}

	sTracksClient client()
	{
		// A new client is made for each call, so the fetch and every delete use their own
		// connection.
		sTracksClient client = new sTracksClient(this, server_host, server_port, 0);
		client.set_user(user_name);
		client.set_password(password);
		return client;
	}

	// Fetches the waypoints that the track server holds and the folder lacks, and lists them;
	// one deleted here meanwhile stays deleted.
	void receive_waypoints()
	{
		new MyThread() {
			@Override
			public void run() {
				sTracksClient client = client();
				// A fixed name in the cache folder, overwritten by each fetch.
				File list = new File(getCacheDir(), "waypoints.txt");
				// Connect must return 0; on a failed connect or download the thread ends without
				// touching the list.
				if (client.connect() != 0 || !client.receive_wpt(list)) return;
				try {
					// one line a waypoint, as WayPoint writes it: date time name lon lat alt
					for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
						String[] val = line.split(" ");
						// Lines with fewer than six space-separated fields are skipped.
						if (val.length < 6) continue;
						// Field 2 is the name with '~' in place of spaces, e.g. "d t Old~Mill 8.1
						// 47.2 300" becomes the file "Old Mill.wpt".
						File f = new File(folder, val[2].replace('~', ' ') + ".wpt");
						// A file already in the folder is never overwritten, and one deleted in
						// this activity is not brought back.
						if (!f.exists() && !deleted.contains(f)) Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// A read error drops the rest of the fetch and skips the refresh, even if some
					// files were already written.
					return;
				}
				// refresh changes the adapter, so it is posted to the UI thread.
				runOnUiThread(new Runnable() { public void run() { refresh(); } });
			}
		}.start();
	}

	void refresh()
	{
		files.clear();
		// listFiles returns null when the folder is missing or unreadable; the list then stays
		// empty.
		File[] list = folder.listFiles();
		if (list != null) {
			// Files in one folder share the path prefix, so sorting by path sorts them by file
			// name.
			Arrays.sort(list);
			for (File f : list)
				if (f.getName().endsWith(".wpt")) files.add(f);
		}
		adapter.notifyDataSetChanged();
	}

	void waypoint_dialog(final File file)
	{
		final WayPoint w = new WayPoint();
		w.read(file);
		MyDialog dialog = new MyDialog(this, w.getName());
		// Locale.US keeps '.' as the decimal mark on any device; latitude comes first, the
		// altitude is rounded to whole metres.
		dialog.setMessage(String.format(java.util.Locale.US, "%.5f  %.5f  %.0f m", w.getLatitude(), w.getLongitude(), w.getAltitude()));
		dialog.setPositiveButton(german ? "Karte" : "Map", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				Intent result = new Intent();
				// The same extra key that named the folder on the way in names the chosen file on
				// the way out.
				result.putExtra("extra_file_path", file.getPath());
				result.putExtra("extra_show_waypoint", 1);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		dialog.setNegativeButton(german ? "Löschen" : "Delete", new DialogInterface.OnClickListener() {
			// The name is read while the file still exists, because the server delete runs after
			// the file is gone.
			public void onClick(DialogInterface di, int which) { delete(file, w.getName()); }
		});
		dialog.show();
	}

	// Deletes the waypoint here, and on the track server when a user is logged in.
	void delete(File file, final String name)
	{
		// The file is marked before it is removed, so a fetch that finds it missing already sees
		// it as deleted and does not write it again.
		deleted.add(file);
		file.delete();
		refresh();
		if (!logged_in()) return;
		new MyThread() {
			@Override
			public void run() {
				sTracksClient client = client();
				// The server's answer is not checked; if connect fails, the server keeps its copy.
				if (client.connect() == 0) client.delete_waypoint(name);
			}
		}.start();
	}
}
