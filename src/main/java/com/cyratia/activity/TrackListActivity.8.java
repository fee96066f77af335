package com.cyratia.activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.stracks.R;
import androidx.core.content.FileProvider;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.widgets.IntegerPicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class TrackListActivity extends Activity {

	SharedPreferences config;

	File current_dir;

	String track_labels1;
	String track_labels2;
	String track_labels3;

	File track_dir;
	File trash_dir;

	File new_file;

	ArrayList<File> file_list;

	String current_track;
	boolean course_mode;

	Activity activity;

	String pkg_name;

	String string_delete;
	String string_if;
	String string_smaller_than;
	String string_shorter_than;
	String string_older_than;
	String string_remove_all;
	String string_ok;
	String string_cancel;
	String string_filter_tracks;
	String string_move_trash;
	String string_move_all_trash;
	String string_delete_permanently;
	String string_delete_all_permanently;
	String string_empty_trash;
	String string_restore_all_tracks;
	String string_import;

	String string_import_track;
	String string_import_course;
	String string_ascent;
	String string_distance;
	String string_description;

	void select_label_dialog (String title, EditText edit, int label_index) {
		String label_list = "";
		switch (label_index) {
			case 1: label_list = track_labels1; break;
			case 2: label_list = track_labels2; break;
			case 3: label_list = track_labels3; break;
		}
		// The stored list is "@"-separated. An empty list still gives one empty entry.
		String[] labels = label_list.split("@");
		MyDialog dialog = new MyDialog(this,title);
		dialog.setTitle(title);
		ListView lv = dialog.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				edit.setText(labels[which]);
				refresh_track_list(0,false);
				dialog.dismiss();
			}
		});
		// The value is copied into a final local so the inner listener can capture it.
		final int label_index_fin = label_index;		// as an "effectively final" variable
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The long-click listener is attached in onShow, once the dialog's list is
				// showing. A long press offers to remove that label.
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						remove_label_dialog(labels[position], label_index_fin);
						dialog.dismiss();
						return true;
					}});
			}});
		dialog.show();
	}

	public void track_edit_dialog (File file, String label) {

		// A non-null label means import mode. Any text from the first '(' onward is dropped, so
		// "Ride (3 km)" becomes the name "Ride".
		String import_name = label;
		if (import_name != null) {
			int index = import_name.indexOf("(");
			if (index != -1) {
				import_name = import_name.substring(0,index).trim();
			}
		}

		String name = import_name;
		if (name == null) {
			name = track_name(file);
		}
		String[] labels = {"", "", ""};
		String info = "";
		TrkReader reader = new TrkReader(file) {
			@Override
			public void file_error (String msg, String path) {
				log(path);
			}
		};
		String label_line = reader.readLabels();
		if (label_line != null) {
			// At most three "@"-separated labels fit into the labels array; a label line with more
			// entries would overflow it.
			String[] lab = label_line.split("@");
			for (int i=0; i<lab.length; i++) {
				labels[i] = lab[i];
			}
		}
		String info_line = reader.readInfoLine();
		String description = reader.readDescription();
		String real_name = name;
		if (description != null) {
			// The part before the last ':' is the track name and the part after it is the
			// description. Without a ':' the file name is used as the name.
			int index = description.lastIndexOf(":");
			if (index != -1) {
				real_name = description.substring(0,index);
				description = description.substring(index+1);
			}
		}
		float ascent = 0;
		float dist = 0;
		if (info_line != null) {
			String[] lines = info_line.split(";");
			for (int i=0; i<lines.length; i++) {
				// Commas are turned into dots so that values written with a decimal comma still
				// parse.
				String text = lines[i].trim().replace(",",".");
				if (text.startsWith("ascent="))
					ascent = Float.parseFloat(text.substring(7));
				else if (text.startsWith("dist="))
					dist = Float.parseFloat(text.substring(5));
				else
					info += lines[i] + ";";
			}
		}
		String title = name;
		if (import_name != null) {
			if (course_mode)
				title = string_import_course;
			else
				title = string_import_track;
		}
		MyDialog dialog = new MyDialog(this,title);
		View view = dialog.setView(R.layout.dialog_track_edit);
		TextView label1_title = view.findViewById(R.id.label1_title);
		// Focus goes to a title label so that no edit field opens the keyboard when the dialog
		// appears. In import mode focus goes to the name field instead.
		label1_title.setFocusableInTouchMode(true);
		label1_title.requestFocus();
		final EditText label1_edit = view.findViewById(R.id.label1_edit);
		label1_edit.setText(labels[0]);
		final ImageButton label1_button = view.findViewById(R.id.label1_button);
		label1_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 1", label1_edit, 1);
			}
		});

		final EditText label2_edit = view.findViewById(R.id.label2_edit);
		label2_edit.setText(labels[1]);
		final ImageButton label2_button = view.findViewById(R.id.label2_button);
		label2_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 2", label2_edit, 2);
			}
		});

		final EditText label3_edit = view.findViewById(R.id.label3_edit);
		label3_edit.setText(labels[2]);
		final ImageButton label3_button = view.findViewById(R.id.label3_button);
		label3_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_label_dialog("Label 3", label3_edit, 3);
			}
		});

		TextView dist_title = view.findViewById(R.id.dist_title);
		dist_title.setText(string_distance);
		final EditText dist_edit = view.findViewById(R.id.dist_edit);
		dist_edit.setText (format("%.1f", (double) dist/1000.0));
		TextView ascent_title = view.findViewById(R.id.ascent_title);
		ascent_title.setText(string_ascent);
		final EditText ascent_edit = view.findViewById(R.id.ascent_edit);
		ascent_edit.setText(format("%.0f", (double) ascent));
		TextView description_title = view.findViewById(R.id.description_title);
		description_title.setText(string_description);
		final EditText description_edit = view.findViewById(R.id.description_edit);
		description_edit.setText(description);
		TextView name_title = view.findViewById(R.id.name_title);
		name_title.setText("Name");
		final EditText name_edit = view.findViewById(R.id.name_edit);
		name_edit.setText(real_name);

		// Import mode shows only name, distance and ascent.
		if (import_name != null) {
			label1_title.setVisibility(View.GONE);
			description_title.setVisibility(View.GONE);
			label1_edit.setVisibility(View.GONE);
			label2_edit.setVisibility(View.GONE);
			label3_edit.setVisibility(View.GONE);
			description_edit.setVisibility(View.GONE);
			label1_button.setVisibility(View.GONE);
			label2_button.setVisibility(View.GONE);
			label3_button.setVisibility(View.GONE);
			name_edit.setSelection(real_name.length());
			name_edit.requestFocus();
		}

		String ok = string_ok;
		if (import_name != null)
			ok = string_import;

		final MyDialog final_dialog = dialog;
		final String info_line_fin = info;
		final String import_name_fin = import_name;
		dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Distance is edited in km and stored in metres: an entry of "12.5" is stored as
				// 12500. Ascent stays in metres.
				float dist = Float.parseFloat(dist_edit.getText().toString().trim())*1000.0f;
				float ascent = Float.parseFloat(ascent_edit.getText().toString().trim() );
				String label1 = label1_edit.getText().toString().trim();
				// Each label field is trimmed, and the literal text "null" counts as an empty
				// label.
				if (label1.equals("null"))
					label1 = "";
				String label2 = label2_edit.getText().toString().trim();
				if (label2.equals("null"))
					label2 = "";
				String label3 = label3_edit.getText().toString().trim();
				if (label3.equals("null"))
					label3 = "";
				// Empty labels 2 and 3 are left out, so a line such as "a@@c" is never written. In
				// that case label 3 moves into slot 2 the next time the track is read.
				String label_line = label1;
				if (!label2.equals(""))
					label_line += "@" + label2;
				if (!label3.equals(""))
					label_line += "@" + label3;
				String name = name_edit.getText().toString().trim();
				String description = description_edit.getText().toString().trim();
				// The name is stored in front of the description, separated by ':'. Reading splits
				// at the last ':', so a colon inside the name survives, but a colon inside the
				// description is taken as part of the name.
				String name_line = description;
				if (!name.equals(""))
					name_line = name + ":" + description;

	TrkReader reader = new TrkReader(file) {
		@Override
		public void file_error (String msg, String path) {
			log(path);
		}
	};

	// Unrecognised info entries are written back unchanged, then ascent and dist are appended
	// again with one decimal.
	String info_lines = info_line_fin;
	info_lines += format("ascent=%.1f;",ascent);
	info_lines += format("dist=%.1f;",dist);
	reader.addInfoLines(label_line,name_line,info_lines);

	// Track has been edited; change global label lists
		if (!label1.equals("") && track_labels1.indexOf(label1) != 0) {
			track_labels1 = track_labels1.replace("@"+label1,"");
			if (track_labels1.equals(""))
				track_labels1 = label1;
			else
				track_labels1 = label1 + "@" + track_labels1;
		}
		if (!label2.equals("") && track_labels2.indexOf(label2) != 0) {
			track_labels2 = track_labels2.replace("@"+label2,"");
			if (track_labels2.equals(""))
				track_labels2 = label2;
			else
				track_labels2 = label2 + "@" + track_labels2;
		}
		if (!label3.equals("") && track_labels3.indexOf(label3) != 0) {
			track_labels3 = track_labels3.replace("@"+label3,"");
			if (track_labels3.equals(""))
				track_labels3 = label3;
			else
				track_labels3 = label3 + "@" + track_labels3;
		}
		// The three label lists are persisted together with commit(), which writes synchronously
		// before the dialog closes.
		SharedPreferences.Editor ed = config.edit();
		ed.putString("track_labels1", track_labels1);
		ed.putString("track_labels2", track_labels2);
		ed.putString("track_labels3", track_labels3);
		ed.commit();

	// In import mode the temporary file only gets its final name when OK is pressed. Cancel or
	// back deletes it instead and clears new_file.
	if (import_name_fin != null) {
		File new_file = new File(track_dir,name+".trk");
		file.renameTo(new_file);
		TrackListActivity.this.new_file = new_file;
	}
	refresh_track_list(0,false);

	final_dialog.dismiss();

	}});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				if (import_name_fin != null) {
					file.delete();
					TrackListActivity.this.new_file = null;
				}
				refresh_track_list(0,false);
				final_dialog.dismiss();

			}});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (import_name_fin != null) {
					file.delete();
					TrackListActivity.this.new_file = null;
				}
				refresh_track_list(0,false);
				final_dialog.dismiss();
			}});
		if (import_name != null) {
			dialog.show();
		} else
			dialog.show_fullscreen();
	}

	public void filter_directory_dialog(File dir) {

		MyDialog dialog = new MyDialog(this,string_filter_tracks);
		View filter_view = dialog.setView(R.layout.dialog_track_filter);
		final TextView filter_text = filter_view.findViewById(R.id.filter_text);

		final CheckBox check_kb = filter_view.findViewById(R.id.checkbox_kb);
		dialog.setButtonDrawable(check_kb);
		check_kb.setChecked(false);
		check_kb.setVisibility(View.GONE);

		final CheckBox check_km = filter_view.findViewById(R.id.checkbox_km);
		dialog.setButtonDrawable(check_km);
		check_km.setChecked(true);

		final CheckBox check_mo = filter_view.findViewById(R.id.checkbox_mo);
		dialog.setButtonDrawable(check_mo);
		check_mo.setChecked(false);

		final CheckBox check_all = filter_view.findViewById(R.id.checkbox_all);
		dialog.setButtonDrawable(check_all);
		check_all.setText(string_remove_all);
		check_all.setTextSize(17.0f);
		check_all.setChecked(false);

		final IntegerPicker kb_picker = filter_view.findViewById(R.id.kb_picker);
		kb_picker.setLabel(string_smaller_than);
		kb_picker.setMinValue(1);
		kb_picker.setMaxValue(99);
		kb_picker.setValue(25);
		kb_picker.setUnit("kb");
		kb_picker.setVisibility(View.GONE);

		final IntegerPicker km_picker = filter_view.findViewById(R.id.km_picker);
		km_picker.setLabel(string_shorter_than);
		km_picker.setMinValue(1);
		km_picker.setMaxValue(99);
		km_picker.setValue(5);
		km_picker.setUnit("km");

		final IntegerPicker mo_picker = filter_view.findViewById(R.id.month_picker);
		mo_picker.setLabel(string_older_than);
		mo_picker.setMinValue(1);
		mo_picker.setMaxValue(90);
		mo_picker.setValue(30);
		mo_picker.setUnit("T.");

		String title = string_filter_tracks;
		// The directory name is added to the title only when filtering something other than
		// track_dir.
		if (dir != track_dir)
			title += "  (" + dir.getName() + ")";
		dialog.setTitle(title);
		// Outside the trash, selected tracks are moved to the trash; inside it, they are deleted
		// permanently.
		if (current_dir != trash_dir) {
			filter_text.setText("\n" + string_move_trash + string_if + "\n");
		} else {
			filter_text.setText("\n" + string_delete_permanently + string_if + "\n");
		}

 		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Thresholds are in bytes and metres: 25 on the kb picker gives 25,600 bytes, 5 on
				// the km picker gives 5,000 m.
				int min_size = 1024 * kb_picker.getValue();
				int min_dist = 1000 * km_picker.getValue();
				// The long literal keeps the product in long arithmetic. The picker value counts
				// days, so 30 gives 30 * 86,400,000 = 2,592,000,000 ms, which would overflow an
				// int.
				long min_age = 24 * 3600 * 1000L * mo_picker.getValue();		// ms
				// Only files other than current_track are candidates; with "remove all" checked
				// every other file in file_list is taken. Otherwise the size, distance and age
				// tests are tried in that order, and the first one that matches adds the file.
				ArrayList<File> files = new ArrayList<>();
				for (int i = 0; i < file_list.size(); i++) {
					File file = file_list.get(i);
					if (!file.getName().equals(current_track)) {			// current track always excluded
						if (check_all.isChecked())
							files.add(file);
						else {
							if (check_kb.isChecked() && (file.length() < min_size))
								files.add(file);
							else {
								// The file is only parsed when the cheap size test did not already
								// select it.
								TrkReader reader = new TrkReader(file) {
									@Override
									public void file_error (String msg, String path) {
										log(path);
									}
								};
								reader.read();
								if (check_km.isChecked() && (reader.getTotalDistance() < min_dist))
									files.add(file);
								else {
									if (check_mo.isChecked()) {
										Location loc = reader.getFirstLocation();
										Date date = new Date(loc.getTime());
										Date today = new GregorianCalendar().getTime();
										long diff = today.getTime() - date.getTime();
										if (diff > min_age)
											files.add(file);
									}
								}
							}
						}
					}
				}
				if (files.size() > 0) {
					if (current_dir != trash_dir)
						move_files_dialog(files, trash_dir, string_delete);		// move to trash
					else
						move_files_dialog(files, null, string_delete_permanently);	// really delete
				}
				di.dismiss();
			}
		});
		dialog.setNegativeButton("Cancel",null);
		dialog.show();
	}

	public void restore_directory_dialog (File dir) {
		MyDialog dialog = new MyDialog(this);
		dialog.setTitle(dir.getName());
		dialog.setMessage(string_restore_all_tracks);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				restore_directory(dir);
				refresh_track_list(0,false);
			}});
		dialog.setNegativeButton(string_cancel, null);
		dialog.show();
	}

	public void delete_directory_dialog (File dir) {
		MyDialog dialog = new MyDialog(this);
		if (dir == trash_dir) {
			dialog.setTitle(string_empty_trash);
			dialog.setMessage(string_delete_all_permanently);
		} else {
			dialog.setTitle(dir.getName());
			dialog.setMessage(string_move_all_trash);
		}
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Only plain files are handled; subdirectories are left in place.
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.isFile()) {
						if (dir == trash_dir) {
							file.delete();
						} else {
							move_file_to_dir(file, trash_dir);
						}
					}
				}
				refresh_track_list(0,false);
			}
		});
		dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * The first line is copied as is unless relation_name is given; in that case it is replaced by
	 * "T" followed by that name. All other lines are copied verbatim. Errors are swallowed.
	 */
	public void copy_trk_file (File in_file, File out_file, String relation_name) {
		try {
			BufferedReader reader = new BufferedReader (new FileReader(in_file));
			BufferedWriter writer = new BufferedWriter (new FileWriter(out_file,false));
			String line1 = reader.readLine();
			String line = line1;
			if (relation_name != null)
				line = "T" + relation_name;
			writer.write(line);
			writer.newLine();
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
			reader.close();
			writer.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Copies in 1 KB chunks. The output stream is not closed here, which is left to the caller.
	 */
	public void writeFileToStream (File in_file, OutputStream out) {
		byte buf[] = new byte[1024];
		try {
			FileInputStream in = new FileInputStream(in_file);
			int len;
			while((len = in.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			in.close();
		} catch(IOException e) {
		}
	}

	public void copyFile (File in_file, File out_file) {
		try {
			OutputStream out = new FileOutputStream (out_file);
			writeFileToStream (in_file, out);
		} catch (Exception e) {
		}
	}

	public void shareFile (File file) {
		Intent share = new Intent(Intent.ACTION_SEND);

		// pkg_name is used as the FileProvider authority. The read-grant flag lets the receiving
		// app open the content URI.
		Uri uri = FileProvider.getUriForFile(this, pkg_name, file);

		share.setType("text/plain");

		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(share, "Share File"));
	}
}
