/*
 * Shows a dialog listing Bluetooth LE devices of one sensor type, with a status text, optional
 * check boxes and a title menu. The caller sets options through the setters, then calls show,
 * which builds the dialog, loads the device file into names and addresses and, if asked, starts a
 * scan. A scan adds each device it finds to the same lists and refreshes through update; it stops
 * after SCAN_MSEC, when a device is picked, or when the dialog is dismissed. Every user action
 * reaches the caller only through the empty handler methods, which a subclass overrides.
 */
package com.cyratia.share.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick the Bluetooth LE sensor of one type: the devices known from the device file
 * and those a scan finds. What the user does is handed to the handlers that the caller overrides.
 * It holds a MyDialog rather than being one, so that callers can subclass it anonymously.
 */
public class BluetoothDialog
{
	/**
	 * Scan length in milliseconds: 10 seconds.
	 */
	static final long SCAN_MSEC = 10000;

	Activity activity;
	MyDialog dialog;
	/**
	 * "all" takes every line of the device file and, having no service UUID, leaves scans
	 * unfiltered.
	 */
	String type = "all";
	String language = "English";
	boolean initial_scan, auto_connect, show_auto_connect, filter, show_filter;
	File device_file;
	String connect_name = "", connect_address = "", battery_level = "";
	int connect_state = 0; // 0 connected or idle, 1 unavailable, 2 available
	String message = "";
	int message_color = Color.BLACK;
	/**
	 * Each is 0 when not set, and show adds that title element only when non-zero.
	 */
	int title_icon, title_button, title_icon_padding, title_progress;

	TextView status_view;
	View progress_view;
	ArrayAdapter<String> adapter;
	/**
	 * names and addresses are parallel: index i in both is one device; only add_device and
	 * read_device_file change them, always together. names also backs the adapter.
	 */
	final ArrayList<String> names = new ArrayList<>();
	final ArrayList<String> addresses = new ArrayList<>();
	BluetoothLeScanner scanner;
	ScanCallback scan_callback;
	/**
	 * Bound to the main looper, so the delayed stop_scan runs on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public BluetoothDialog(Activity activity)
	{
		this.activity = activity;
	}

	// ------------- handlers, overridden by the caller -------------
	public void writeLog(String msg) {}
	public void showToast(String msg) {}
	public void showHandler(String type) {}
	public void flagHandler(String type, String key, boolean flag) {}
	public void connectHandler(String type, String name, String addr) {}
	public void longClickHandler(String type, String name, String addr) {}
	public void titleClickHandler(String type, String name, String addr) {}
	public void disconnectHandler(String type, String addr) {}

	// ------------- settings -------------
	public void setType(String type) { this.type = type; }
	public String getType() { return type; }
	public void setInitialScan(boolean scan) { initial_scan = scan; }
	public void setDeviceFile(File file) { device_file = file; }
	public void setAutoConnect(boolean flag) { auto_connect = flag; }
	public void setShowAutoConnect(boolean flag) { show_auto_connect = flag; }
	public void setFilter(boolean flag) { filter = flag; }
	public void setShowFilter(boolean flag) { show_filter = flag; }
	/**
	 * Null becomes "", so the equals("") tests below never meet null.
	 */
	public void setConnectName(String name) { connect_name = name == null ? "" : name; }
	public void setConnectAddress(String addr) { connect_address = addr == null ? "" : addr; }
	public void setConnectState(int state) { connect_state = state; }
	public int getConnectState() { return connect_state; }
	public void setBatteryLevel(String level) { battery_level = level == null ? "" : level; }
	public void setLanguage(String language) { this.language = language; }
	public void setTitleIcon(int drawable) { title_icon = drawable; }
	public void setTitleButton(int drawable) { title_button = drawable; }
	public void setTitleIconPadding(int px) { title_icon_padding = px; }
	public void setTitleProgress(int layout) { title_progress = layout; }

	public void setMessage(String text, int color)
	{
		message = text;
		message_color = color;
	}

	private boolean de() { return language.equals("Deutsch"); }

	private String title()
	{
		// Unknown types, "all" among them, get the title "Bluetooth".
		if (type.equals("hrt")) return de() ? "Herzfrequenz" : "Heart Rate";
		if (type.equals("pwr")) return de() ? "Leistung" : "Power";
		if (type.equals("cad")) return de() ? "Trittfrequenz" : "Cadence";
		if (type.equals("tmp")) return de() ? "Temperatur" : "Temperature";
		if (type.equals("fit")) return "Fitness";
		return "Bluetooth";
	}

	// The service that a sensor of this type advertises.
	private String service_uuid()
	{
		// Null for "all" or an unknown type, which start_scan takes as "no filter".
		if (type.equals("hrt")) return AllGattServices.uuid("180d");
		if (type.equals("pwr")) return AllGattServices.uuid("1818");
		if (type.equals("cad")) return AllGattServices.uuid("1816");
		if (type.equals("tmp")) return AllGattServices.uuid("1809");
		if (type.equals("fit")) return AllGattServices.uuid("1826");
		return null;
	}

	public void show()
	{
		// A new MyDialog on every show; status_view, progress_view and the adapter are replaced
		// with it.
		dialog = new MyDialog(activity, title());
		if (title_icon != 0)
			dialog.setTitleButtonLeft(title_icon, null);
		dialog.setTitleButtonPadding(title_icon_padding);
		if (title_button != 0)
			dialog.setTitleButton(title_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) { menu(); }
			});
		if (title_progress != 0)
		{
			// Inflated without a parent and kept hidden until a scan starts.
			progress_view = activity.getLayoutInflater().inflate(title_progress, null);
			progress_view.setVisibility(View.INVISIBLE);
			dialog.setTitleViewRight(progress_view);
		}
		dialog.setOnTitleClickListener(new View.OnClickListener() {
			public void onClick(View v) { titleClickHandler(type, connect_name, connect_address); }
		});

		status_view = dialog.newTextView();
		status_view.setPadding(20, 10, 20, 10);
		dialog.addView(status_view);

		if (show_auto_connect)
			add_check_box(de() ? "Automatisch verbinden" : "Connect automatically", auto_connect, "auto_connect");
		if (show_filter)
			add_check_box(de() ? "Nur passende Sensoren" : "Matching sensors only", filter, "filter");

		// The known devices are loaded before the adapter is made, so the list opens with them.
		read_device_file();
		adapter = new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, names);
		ListView list = dialog.addListView(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int position) {
				// The scan stops before the handler runs so no scan result changes the lists
				// meanwhile; position indexes both lists alike.
				stop_scan();
				connectHandler(type, names.get(position), addresses.get(position));
				dialog.dismiss();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				longClickHandler(type, names.get(position), addresses.get(position));
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});

		dialog.setPositiveButton(de() ? "Schließen" : "Close", null);
		// Disconnect is offered only when a device address is set.
		if (!connect_address.equals(""))
			dialog.setNegativeButton(de() ? "Trennen" : "Disconnect", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) { disconnectHandler(type, connect_address); }
			});
		// Every way of closing the dialog stops a running scan.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) { stop_scan(); }
		});
		update_status();
		dialog.show();
		// Called after the dialog is shown.
		showHandler(type);
		if (initial_scan)
			start_scan();
	}

	private void add_check_box(String text, boolean checked, final String key)
	{
		CheckBox cb = dialog.newCheckBox();
		cb.setText(text);
		cb.setChecked(checked);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				// Any key other than "filter" sets auto_connect; a change to filter takes effect
				// with the next scan.
				if (key.equals("filter"))
					filter = flag;
				else
					auto_connect = flag;
				flagHandler(type, key, flag);
			}
		});
		dialog.addView(cb);
	}

	private void menu()
	{
		MyPopupMenu menu = new MyPopupMenu(activity) {
			@Override
			public void callMenuAction(View v, int position, int id) {
				if (id == 1) start_scan();
				if (id == 2) disconnectHandler(type, connect_address);
			}
		};
		menu.add(de() ? "Suchen" : "Scan", 0, 1);
		if (!connect_address.equals(""))
			menu.add(de() ? "Trennen" : "Disconnect", 0, 2);
		// The menu is reached only from the right title button, so it opens there.
		menu.setAnchorView(dialog.getTitleButtonRight());
		menu.show();
	}

	// The devices of this type that were connected before: lines "type|address|name".
	private void read_device_file()
	{
		names.clear();
		addresses.clear();
		if (device_file == null || !device_file.exists())
			return;
		try (BufferedReader in = new BufferedReader(new FileReader(device_file))) {
			String line;
			while ((line = in.readLine()) != null) {
				// The bar is escaped because split takes a regex; e.g. "hrt|AA:BB|Belt" gives type
				// hrt, address AA:BB, name Belt. A name holding '|' gives more than three fields
				// and is skipped.
				String[] f = line.split("\\|");
				if (f.length == 3 && (type.equals("all") || f[0].equals(type)))
					add_device(f[2], f[1]);
			}
		} catch (Exception e) {
			writeLog("bt devices: " + e);
		}
	}

	private void add_device(String name, String address)
	{
		// An address already listed is ignored, so a device seen again in a scan, or both on file
		// and in a scan, appears once with its first name.
		if (addresses.contains(address))
			return;
		// A device without a name is listed by its address.
		names.add(name == null || name.equals("") ? address : name);
		addresses.add(address);
	}

	public void start_scan()
	{
		// Any earlier scan is stopped and its pending timed stop removed, so the new scan gets its
		// full SCAN_MSEC.
		stop_scan();
		handler.removeCallbacksAndMessages(null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No scanner without an adapter or with Bluetooth off.
		scanner = (adapter == null || !adapter.isEnabled()) ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			showToast(de() ? "Bluetooth ist aus." : "Bluetooth is off.");
			return;
		}
		List<ScanFilter> filters = null;
		// Filters only when the flag is set and the type has a service; otherwise every
		// advertising device is reported.
		if (filter && service_uuid() != null)
			filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service_uuid())).build());
		scan_callback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				// The scan record may be missing; the name is then null and add_device falls back
				// to the address.
				String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
				add_device(name, device.getAddress());
				update();
			}
		};
		try {
			// The platform throws SecurityException when the scan permission is not granted; the
			// scan is then not started.
			scanner.startScan(filters, new ScanSettings.Builder().build(), scan_callback);
		} catch (SecurityException e) {
			writeLog("bt scan: " + e);
			return;
		}
		if (progress_view != null)
			progress_view.setVisibility(View.VISIBLE);
		// The timed stop that ends the scan after SCAN_MSEC.
		handler.postDelayed(new Runnable() { public void run() { stop_scan(); } }, SCAN_MSEC);
	}

	private void stop_scan()
	{
		if (scanner != null && scan_callback != null) {
			try {
				scanner.stopScan(scan_callback);
			} catch (Exception e) {
				writeLog("bt scan: " + e);
			}
		}
		// Cleared so that a later stop_scan, from the timer or a dismiss, does nothing more.
		scan_callback = null;
		if (progress_view != null)
			progress_view.setVisibility(View.INVISIBLE);
	}

	private void update_status()
	{
		String s;
		if (connect_address.equals(""))
			s = de() ? "Nicht verbunden" : "Not connected";
		else {
			// A name and address are joined by two spaces, e.g. "Belt  AA:BB"; without a name only
			// the address shows.
			s = (connect_name.equals("") ? connect_address : connect_name + "  " + connect_address);
			if (connect_state == 1) s += de() ? "\nNicht erreichbar" : "\nUnavailable";
			if (connect_state == 2) s += de() ? "\nVerbunden" : "\nConnected";
			if (!battery_level.equals("")) s += (de() ? "\nBatterie: " : "\nBattery: ") + battery_level + " %";
		}
		if (!message.equals(""))
			s += "\n" + message;
		status_view.setText(s);
		// message_color is used only while a message is set.
		status_view.setTextColor(message.equals("") ? Color.BLACK : message_color);
	}

	// Shows the current state; does nothing once the dialog is gone.
	public void update()
	{
		// Before the first show both are null, so calls from the caller's callbacks do nothing
		// then.
		if (dialog == null || status_view == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				update_status();
				// Scan results may have grown the lists, so the list is redrawn with the status.
				adapter.notifyDataSetChanged();
			}
		});
	}
}
