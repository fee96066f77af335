/*
 * Lets the user walk the folder tree and pick a file, with a title bar holding a menu button, a
 * line with the current path, and a list. onCreate works out start_dir from the extras and calls
 * show_folder, which rebuilds entries (parent first, then folders, then matching files) and tells
 * the adapter; entry_view draws each row from entries and current_dir. A tap reaches select, which
 * opens a folder or finishes with the chosen file; the menu jumps back to start_dir or to
 * sd_external. Subclasses only supply the three image resources.
 */
package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders and returns the file that the user picks.
 * Extras in: "file_path" (the folder to start in, or a file in it), "file_extensions" (the
 * endings of the files shown; all files without it), "select_name1" (the title) and
 * "sd_external_path" (a second folder offered in the menu).
 * Result: RESULT_OK with "file_path" (the file) and "dir_path" (its folder).
 * Subclasses give the images of files, folders and the menu button.
 */
public abstract class FileExplorerActivity extends Activity
{
static final int BLUE = 0xff003d8f;

protected abstract int getFileImageRes ();
protected abstract int getFolderImageRes ();
protected abstract int getMenuImageRes ();

File start_dir, current_dir, sd_external;
ArrayList<String> extensions;
final ArrayList<File> entries = new ArrayList<> ();
TextView title_text, path_text;
BaseAdapter adapter;

/**
 * Scales by densityDpi over DENSITY_DEFAULT (160): at 480 dpi, 48 dip gives 48 × 3 = 144 px; the
 * cast truncates toward zero.
 */
int DipToPixel (float dip)
{
  return (int) (dip * ((float) getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
}

@Override
protected void onCreate (Bundle savedInstanceState)
{
  super.onCreate (savedInstanceState);
  requestWindowFeature (Window.FEATURE_NO_TITLE);

  Intent intent = getIntent ();
  String path = intent.getStringExtra ("file_path");
  // Without a path the app's private files folder is the start.
  start_dir = (path == null) ? getFilesDir () : new File (path);
  // A file, or a path that does not exist, is replaced by its parent; a path with no parent is
  // kept as it is.
  if (!start_dir.isDirectory () && start_dir.getParentFile () != null)
    start_dir = start_dir.getParentFile ();
  // Null when the extra is absent, which matches takes as "show every file".
  extensions = intent.getStringArrayListExtra ("file_extensions");
  String sd = intent.getStringExtra ("sd_external_path");
  if (sd != null)
    sd_external = new File (sd);
  String title = intent.getStringExtra ("select_name1");

  LinearLayout layout = new LinearLayout (this);
  layout.setOrientation (LinearLayout.VERTICAL);
  layout.setBackgroundColor (Color.WHITE);

  LinearLayout title_layout = new LinearLayout (this);
  title_layout.setBackgroundColor (BLUE);
  title_layout.setGravity (Gravity.CENTER_VERTICAL);
  title_text = new TextView (this);
  title_text.setText (title == null ? "Select File" : title);
  title_text.setTextColor (Color.WHITE);
  title_text.setTextSize (20);
  title_text.setPadding (DipToPixel (10), 0, 0, 0);
  // Width 0 with weight 1 lets the title fill the row left of the 48 dip menu button.
  title_layout.addView (title_text, new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  final ImageButton menu_button = new ImageButton (this);
  menu_button.setImageResource (getMenuImageRes ());
  menu_button.setBackgroundColor (Color.TRANSPARENT);
  menu_button.setContentDescription ("Menu");
  menu_button.setOnClickListener (new View.OnClickListener () {
    public void onClick (View v) { show_menu (menu_button); }
  });
  title_layout.addView (menu_button, new LinearLayout.LayoutParams (DipToPixel (48), DipToPixel (48)));
  layout.addView (title_layout);

  path_text = new TextView (this);
  path_text.setTextColor (Color.DKGRAY);
  path_text.setPadding (DipToPixel (10), DipToPixel (4), DipToPixel (10), DipToPixel (4));
  layout.addView (path_text);

  ListView lv = new ListView (this);
  adapter = new BaseAdapter () {
    public int getCount () { return entries.size (); }
    public Object getItem (int position) { return entries.get (position); }
    public long getItemId (int position) { return position; }
    // Every row is built anew by entry_view; convertView is not reused.
    public View getView (int position, View convertView, ViewGroup parent) { return entry_view (position); }
  };
  lv.setAdapter (adapter);
  lv.setOnItemClickListener (new AdapterView.OnItemClickListener () {
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) { select (entries.get (position)); }
  });
  layout.addView (lv, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

  setContentView (layout);
  adjustLayout (layout, BLUE);
  // show_folder runs last because it writes path_text and notifies the adapter, both made above.
  show_folder (start_dir);
}

View entry_view (int position)
{
  File f = entries.get (position);
  LinearLayout row = new LinearLayout (this);
  row.setGravity (Gravity.CENTER_VERTICAL);
  int pad = DipToPixel (6);
  row.setPadding (pad, pad, pad, pad);
  ImageView image = new ImageView (this);
  image.setImageResource (f.isDirectory () ? getFolderImageRes () : getFileImageRes ());
  row.addView (image, new LinearLayout.LayoutParams (DipToPixel (32), DipToPixel (32)));
  TextView tv = new TextView (this);
  // The parent is labelled "..", which only it can match, since show_folder adds it first.
  tv.setText (f.equals (current_dir.getParentFile ()) ? ".." : f.getName ());
  tv.setTextColor (Color.BLACK);
  tv.setTextSize (18);
  tv.setPadding (pad * 2, 0, 0, 0);
  row.addView (tv);
  return row;
}

/**
 * Case-insensitive suffix test, e.g. the extension ".GPX" matches "track.gpx"; an empty list shows
 * no files and a null one shows all.
 */
boolean matches (File f)
{
  if (extensions == null)
    return true;
  for (String ext : extensions)
    if (f.getName ().toLowerCase ().endsWith (ext.toLowerCase ()))
      return true;
  return false;
}

// Lists the parent folder, the sub folders and the matching files, each group sorted by name.
void show_folder (File dir)
{
  current_dir = dir;
  path_text.setText (dir.getPath ());
  entries.clear ();
  // The parent is offered only when it is readable, so at the top of the readable tree no ".." row
  // appears.
  if (dir.getParentFile () != null && dir.getParentFile ().canRead ())
    entries.add (dir.getParentFile ());
  File[] files = dir.listFiles ();
  // An unreadable folder is shown as empty rather than failing.
  if (files == null)
    files = new File[0];
  // Lexicographic path order, which within one folder is file name order.
  Arrays.sort (files);
  for (File f : files)
    if (f.isDirectory ())
      entries.add (f);
  // A second pass puts files after all folders; entries that are neither are left out.
  for (File f : files)
    if (f.isFile () && matches (f))
      entries.add (f);
  adapter.notifyDataSetChanged ();
}

void select (File f)
{
  if (f.isDirectory ())
  {
    show_folder (f);
    return;
  }
  Intent result = new Intent ();
  result.putExtra ("file_path", f.getPath ());
  // dir_path is the folder on screen, which is the chosen file's parent.
  result.putExtra ("dir_path", current_dir.getPath ());
  setResult (RESULT_OK, result);
  finish ();
}

void show_menu (View anchor)
{
  MyPopupMenu menu = new MyPopupMenu (this) {
    @Override
    public void callMenuAction (View view, int position, int id) {
      // Id 2 is added only when sd_external is set, so show_folder never gets null from here.
      if (id == 1) show_folder (start_dir);
      if (id == 2) show_folder (sd_external);
    }
  };
  // The ids 1 and 2 given here are the ones callMenuAction tests.
  menu.add ("Start Folder", getFolderImageRes (), 1);
  if (sd_external != null)
    menu.add ("SD Card", getFolderImageRes (), 2);
  menu.setAnchorView (anchor);
  menu.show ();
}
}
