/*
 * Displays a text file as a scrollable list of lines, with filtering, searching and export.
 * onCreate reads the file name and an optional menu icon from the intent and builds the title bar,
 * list and status bar in code. It then calls loadFile, which fills the shared buffer and
 * line_count that the adapter reads. The Filter and Find dialogs set filter and find_pattern, then
 * reload or search; findNext sets selection, which getView paints yellow, and scrollToLine moves
 * the list to that line. Leaving through the Exit menu item or Back returns RESULT_OK with a
 * "file_viewer" extra.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileViewerActivity extends Activity
{
static final int BLUE = 0xff003d8f;
static final int DARKBLUE = 0xff00285e;
static final int GREY = 0xffdddddd;
static final int YELLOW = 0xffeeee77;

/**
 * Converts dp to pixels by scaling with densityDpi over the 160 dpi baseline and truncating: at
 * 480 dpi 1 dp gives 3 px, and at 240 dpi 1.5 is cut to 1 px.
 */
int DipToPixel (float dip)
{
  int pixel = (int) (dip * ((float) getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
  return pixel;
}

MyPopupMenu popup_menu;
ImageButton menu_button;
LinearLayout layout, title_layout, bottom_layout;
BaseAdapter adapter;
int title_bg_clr = BLUE;
int title_hi_clr = YELLOW;
int menu_image = 0;

ListView lv;
TextView title_text, bottom_left, bottom_right;
TextView tv;
Button but1, but2;
String file_name;
File file;
/**
 * Lowercase substring that a line must contain to be loaded; null loads every line.
 */
String filter = null;
/**
 * Lowercase search text; the empty string means no search is active, which changes what tapping a
 * row does.
 */
String find_pattern = "";

/**
 * buffer holds at most buf_size lines. line_count is the number of valid entries and is what the
 * adapter reports, so entries past it may be left over from an earlier load.
 */
int buf_size = 65536;
String[] buffer = new String [buf_size];
int line_count = 0;
/**
 * Index of the line highlighted by the last search, or -1 for none.
 */
int selection = -1;
/**
 * bytes sums the characters of the loaded lines plus one per line for the newline; it counts
 * chars, not encoded bytes.
 */
long bytes = 0, last_modified = 0;



void showToast (String text) { Toast.makeText (this, text, Toast.LENGTH_SHORT).show(); }

/**
 * Sends the file as an email attachment through a chooser, with the file name as both subject and
 * body text.
 */
void sendFile (File file)
{
  String[] mailto = {"viewer@mail.example"};
  Intent sendIntent = new Intent (Intent.ACTION_SEND);
  sendIntent.putExtra (Intent.EXTRA_EMAIL, mailto);
  sendIntent.putExtra (Intent.EXTRA_SUBJECT, file.getName());
  sendIntent.putExtra (Intent.EXTRA_TEXT, file.getName());
  sendIntent.setType ("message/rfc822");

  Uri uri = FileProvider.getUriForFile (this, getPackageName(), file);
  sendIntent.putExtra (Intent.EXTRA_STREAM, uri);

  startActivity (Intent.createChooser (sendIntent, "Export"));
}


/**
 * Rereads the whole file from the start. If the file is missing, only the title is updated and the
 * previous lines stay in place. Lines that fail the filter are skipped and not counted. Once the
 * buffer is full, lines are still counted but not stored, so the check below can report the true
 * total in a toast before clamping line_count to the capacity. An IOException shows a toast and
 * keeps what was read so far.
 */
void loadFile()
{
  title_text.setText (file.getName());

  if (! file.exists()) return;

  line_count = 0;
  bytes = 0;

  try {
    FileReader fr = new FileReader (file);
    BufferedReader reader = new BufferedReader (fr);
    while (true) {
      String line = reader.readLine();
      if (line == null) break;
      // Lowercasing each line against the already lowercased filter makes the match
      // case-insensitive; an empty filter matches every line, since indexOf("") is 0.
      if (filter != null && line.toLowerCase().indexOf (filter) == -1) continue;
      if (line_count < buffer.length) buffer[line_count] = line;
      line_count++;
      bytes += (line.length() + 1);
    }
    fr.close();
    reader.close();
  } catch (IOException e) {
    showToast ("FileViewer: " + e.toString());
  }
  if (line_count > buffer.length) {
    showToast (line_count + "  Lines");
    line_count = buffer.length;
  }

  // Shows the plain line count until the next scroll callback replaces it with position text.
  bottom_left.setText ("" + line_count);

  adapter.notifyDataSetChanged();
}


/**
 * OK applies the typed text as a lowercase filter and reloads; Cancel clears the filter and
 * reloads the whole file, so cancelling also undoes an earlier filter.
 */
void filter_dialog()
{
  final MyDialog dialog = new MyDialog (this);
  dialog.setTitle ("Filter");
  final EditText edit = dialog.newEditText();
  edit.setTextSize (20.0f);
  edit.requestFocus();
  dialog.setView (edit);

  dialog.setPositiveButton ("OK",
      new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dlg, int id) {
        filter = edit.getText().toString().toLowerCase();
        loadFile();
        }});

  dialog.setNegativeButton ("Cancel",
      new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dlg, int id) {
        filter = null;
        loadFile();
        }});

  dialog.show();
}


/**
 * The field starts with the current pattern. OK searches from just after the current selection;
 * Cancel clears both the pattern and the highlight.
 */
void find_dialog()
{
  final MyDialog dialog = new MyDialog (this);
  dialog.setTitle ("Find");
  final EditText edit = dialog.newEditText();
  edit.setText (find_pattern);
  edit.setTextSize (20.0f);
  edit.requestFocus();
  dialog.setView (edit);

  dialog.setPositiveButton ("OK",
      new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dlg, int id) {
        find_pattern = edit.getText().toString().toLowerCase();
        findNext();
        }});

  dialog.setNegativeButton ("Cancel",
      new DialogInterface.OnClickListener () {
      public void onClick (DialogInterface dlg, int id) {
        find_pattern = "";
        selection = -1;
        adapter.notifyDataSetChanged();
        }});

  dialog.show();
}


/**
 * Posting defers the scroll until the list has handled the data change. A far target is first
 * reached with a jump through setSelection, then the list scrolls smoothly with a small overshoot,
 * so the target sits inside the view rather than at its edge. Example: first visible 0 and pos 200
 * jump to 150, then scroll to 210; first visible 300 and pos 100 jump to 125, then scroll to 95.
 */
void scrollToLine (final int pos)
{
  adapter.notifyDataSetChanged();
  lv.post (new Runnable() {
  @Override public void run() {

    // jump close to the target first, then scroll the rest smoothly
    int beg = lv.getFirstVisiblePosition();
    int set = pos;
    if (set > beg) {
      if (set > beg + 50) lv.setSelection (set - 50);
      set += 10;
    }
    if (set < beg) {
      if (set < beg - 25) lv.setSelection (set + 25);
      set -= 5;
    }
    lv.smoothScrollToPosition (set);
    }});
}


/**
 * Searches cyclically from the line after selection and checks each line once: with 5 lines and
 * selection 3 the order is 4, 0, 1, 2, 3, and with selection -1 it starts at 0. With line_count 0
 * the loop never runs, so the modulo never divides by zero. Because selection is cleared first, a
 * failed search removes the highlight.
 */
void findNext()
{
  if (find_pattern.equals ("")) return;

  int line = selection;
  selection = -1;
  for (int i=0; i < line_count; i++) {
    line = (line + 1) % line_count;
    if (buffer[line].toLowerCase().indexOf (find_pattern) != -1) {
      selection = line;
      break;
    }
  }
  if (selection == -1) {
    showToast ("Pattern not found");
    return;
  }

  scrollToLine (selection);

  adapter.notifyDataSetChanged();
}


/**
 * Watches one path for all events, shows a toast for each event and reloads the file on MODIFY;
 * events with a null path are ignored.
 */
private class MyFileObserver extends FileObserver
{
public String file_path;

public MyFileObserver (String path)
  {
    super (path, FileObserver.ALL_EVENTS);
    file_path = path;
    showToast ("observer: file = " + path);
  }

@Override
public void onEvent (int event, String path)
  {
    showToast ("event:path = " + path);

    if (path == null) return;

    if ((event & FileObserver.MODIFY) != 0) loadFile();
  }
} //  end class MyFileObserver


/**
 * Builds the popup menu anchored to menu_button; the ids passed to add are the ids that
 * callMenuAction switches on.
 */
void init_menu()
{
  // Init Menu Items:
  popup_menu = new MyPopupMenu (this) {
    @Override
    public void dismissHandler() { }

    @Override
    public void callMenuAction (View v, int group, int id)
    {
      switch (id) {
        case 3: sendFile (file); break;           // export
        case 4: filter_dialog(); break;           // filter
        case 5: find_dialog(); break;             // find
        case 6:                                   // exit
          Intent intent = new Intent();
          intent.putExtra ("file_viewer", "ok");
          // Exit returns the same result as Back.
          FileViewerActivity.this.setResult (Activity.RESULT_OK, intent);
          FileViewerActivity.this.finish();
          break;

        case 1: scrollToLine (0); break;          // first line
        case 2:                                   // last line
          // Reloads before jumping so that lines appended since the last load are included.
          loadFile();
          scrollToLine (line_count - 1);
          break;
      }
    }
  };

  popup_menu.setAnchorView (menu_button);

  popup_menu.setAutoDismiss (true);

  popup_menu.setTextSize (19);
  popup_menu.setWidth (175);

  popup_menu.add ("Export",  0, 3);
  popup_menu.add ("Filter",  0, 4);
  popup_menu.add ("Find",  0, 5);
  popup_menu.add ("Exit",    0, 6);
}


@Override
public void onCreate (Bundle savedInstanceState)
{
  // requestWindowFeature must run before any content is set, and the window flags let the status
  // bar be drawn in DARKBLUE.
  requestWindowFeature (Window.FEATURE_NO_TITLE);

  Window window = getWindow();
  window.addFlags (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
  window.clearFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
  window.setStatusBarColor (DARKBLUE);

  super.onCreate (savedInstanceState);

  final Intent intent = getIntent();
  Bundle bundle = intent.getExtras();

  // The extras bundle and its file_name entry must be present, since both are used without a null
  // check.
  file_name = bundle.getString ("file_name");
  menu_image = bundle.getInt ("menu_image", 0);
  file = new File (file_name);

  int pad = DipToPixel (1);

  title_layout = new LinearLayout (this);
  title_layout.setOrientation (LinearLayout.HORIZONTAL);
  title_text = new TextView (this);
  title_text.setTextSize (18);
  title_text.setSingleLine (true);
  title_text.setTextColor (Color.WHITE);
  title_text.setTypeface (null, Typeface.BOLD);
  title_text.setBackgroundColor (title_bg_clr);
  title_text.setPadding (10 * pad, 2 * pad, 2 * pad, 3 * pad);
  title_text.setGravity (Gravity.CENTER_VERTICAL);
  title_text.setClickable (true);
  title_text.setOnClickListener (new View.OnClickListener() {
  @Override public void onClick (View v) { scrollToLine (0); }});
  title_layout.addView (title_text);
    ((LinearLayout.LayoutParams) title_text.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams) title_text.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams) title_text.getLayoutParams()).weight = 1.0f;

  // The menu button is added only when a menu_image resource id above 0 is passed. Its touch
  // listener only recolors the button on press and release, and it returns false so the click
  // still reaches the click listener.
  if (menu_image > 0) {
    menu_button = new ImageButton (this);
    menu_button.setPadding (10*pad, 7*pad, 10*pad, 10*pad);
    menu_button.setBackgroundColor (title_bg_clr);
    menu_button.setImageResource (menu_image);
    menu_button.setOnTouchListener (new View.OnTouchListener() {
    @Override public boolean onTouch (View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) v.setBackgroundColor (title_hi_clr);
      else if (event.getAction() == MotionEvent.ACTION_UP) v.setBackgroundColor (title_bg_clr);
      return false;
      }});
    menu_button.setOnClickListener (new View.OnClickListener () {
    public void onClick (View view) { popup_menu.show (2000, -10); }});
    title_layout.addView (menu_button);
      ((LinearLayout.LayoutParams)menu_button.getLayoutParams()).leftMargin = pad;
      ((LinearLayout.LayoutParams)menu_button.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
  }

  bottom_layout = new LinearLayout (this);
  bottom_layout.setOrientation (LinearLayout.HORIZONTAL);
  bottom_left = new TextView (this);
  bottom_left.setTextSize (18);
  bottom_left.setSingleLine (true);
  bottom_left.setTextColor (0xff222222);
  bottom_left.setBackgroundColor (GREY);
  bottom_left.setPadding (10*pad, 2*pad, 2*pad, 3*pad);
  bottom_left.setGravity (Gravity.CENTER_VERTICAL);
  bottom_right = new TextView (this);
  bottom_right.setTextSize (18);
  bottom_right.setSingleLine (true);
  bottom_right.setTextColor (0xff222222);
  bottom_right.setBackgroundColor (GREY);
  bottom_right.setPadding (2*pad, 2*pad, 12*pad, 3*pad);
  bottom_right.setGravity (Gravity.RIGHT | Gravity.CENTER_VERTICAL);

  bottom_layout.addView (bottom_left);
    ((LinearLayout.LayoutParams) bottom_left.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams) bottom_left.getLayoutParams()).weight = 1.0f;
  // The right cell, which shows bytes, gets a fixed width of 200 dp converted to pixels, and the
  // left cell takes the rest.
  bottom_layout.addView (bottom_right);
    ((LinearLayout.LayoutParams) bottom_right.getLayoutParams()).width = 200 * pad;

  // The adapter reads buffer and line_count directly, so whatever changes them must call
  // notifyDataSetChanged. Rows reuse convertView and reset every property each time, including the
  // text color that marks the selection.
  adapter = new BaseAdapter() {
  @Override public int getCount() { return line_count; }
  @Override public Object getItem (int position) { return buffer[position]; }
  @Override public long getItemId (int position) { return position; }
  @Override public View getView (final int position, View convertView, ViewGroup parent)
    {
      TextView view;
      if (convertView == null) view = new TextView (FileViewerActivity.this);
      else view = (TextView) convertView;

      view.setBackgroundColor (Color.BLACK);
      view.setPadding (5 * pad, pad, pad, 0);
      view.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 19);
      view.setTypeface (Typeface.MONOSPACE);
      if (position == selection) view.setTextColor (Color.YELLOW);
      else                       view.setTextColor (Color.WHITE);
      view.setText (buffer[position]);

      view.setClickable (true);
      // Tapping a row with no active search reloads and jumps to the last line; with a search
      // active it moves to the next match.
      view.setOnClickListener (new View.OnClickListener() {
      @Override public void onClick (View v) {
          if (find_pattern.equals ("")) {
            loadFile();
            scrollToLine (line_count - 1);
          }
          else {
            findNext();
          }
        }
      });

      return view;
    }
  };

  lv = new ListView (this);
  lv.setAdapter (adapter);
  lv.setOnScrollListener (new AbsListView.OnScrollListener() {
  @Override public void onScroll (AbsListView view, int first_item, int visible_items, int total_items)
    {
      // first_item + visible_items is the one-based index of the last visible row: with rows 10 to
      // 29 visible (first 10, count 20), the text reads "30 / total".
      bottom_left.setText ((first_item + visible_items) + " / " + total_items);
      bottom_right.setText ("" + bytes);
    }

  @Override
  public void onScrollStateChanged (AbsListView view, int scrollState)
  {

  }

  });

  layout = new LinearLayout (this);
  layout.setOrientation (LinearLayout.VERTICAL);
  if (android.os.Build.VERSION.SDK_INT >= 35) {
    adjustLayout (layout, 0xff222222);
  }
  layout.addView (title_layout);
  layout.addView (lv);
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
    ((LinearLayout.LayoutParams)lv.getLayoutParams()).weight = 1.0f;
  layout.addView (bottom_layout);

  setContentView (layout);

  init_menu();

  // loadFile runs last because it writes to title_text, bottom_left and adapter, which must
  // already exist.
  loadFile();
}


@Override
protected void onDestroy()
{
  super.onDestroy();
}

@Override
protected void onStop()
{
  super.onStop();
}

@Override
protected void onRestart()
{
  super.onRestart();
}

@Override
protected void onStart()
{
  super.onStart();
}

@Override
protected void onResume()
{
  super.onResume();
}

@Override
protected void onPause()
{
  super.onPause();
}

@Override
public void onBackPressed()
{
  // Back sets the same RESULT_OK result and extra as the Exit menu item before the default
  // handling finishes the activity.
  Intent intent = new Intent();
  intent.putExtra ("file_viewer", "ok");
  setResult (RESULT_OK, intent);

  super.onBackPressed();
}

} // end class FileViewerActivity
