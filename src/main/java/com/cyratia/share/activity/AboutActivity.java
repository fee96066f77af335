/*
 * Shows a text file in a scrollable monospace view with three buttons below and returns the user's
 * choice to the calling activity. The intent extras give the file path and window title. A title
 * of exactly "Release Notes" hides the first and third buttons and relabels the second "OK", which
 * then returns "cancel". Otherwise the buttons return "update", "uninstall" and "cancel" under
 * EXTRA_RESULT, each with RESULT_OK, and finish the activity. load_file fills the text view once
 * the layout is built.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class AboutActivity extends Activity {

    /**
     * Key of the result extra, holding "update", "uninstall" or "cancel".
     */
    public static final String EXTRA_RESULT = "extra_about_result";

    private File release_file;
    private TextView tv;
    private ScrollView sv;

    private Button but1;
    private Button but2;
    private Button but3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getString gives null for a missing key: no file_name leaves release_file null, and no
        // title keeps the default title.
        String file_name = extras.getString("file_name");
        String title = extras.getString("title");
        final boolean release_notes = "Release Notes".equals(title) ? true : false;

        if (file_name != null) {
            release_file = new File(file_name);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff000000);

        tv = new TextView(this);
        tv.setBackgroundColor(0xff000000);
        tv.setSingleLine(false);
        int size_text = 16;
        tv.setTextSize(size_text);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.MONOSPACE);

        sv = new ScrollView(this);
        sv.addView(tv);
        // Height 0 with weight 1 gives the scroll view all the height left after the button row.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0
        );
        params1.weight = 1;
        layout.addView(sv, params1);

        LinearLayout ll = new LinearLayout(this);
        // Width 0 with weight 1, shared by all three buttons, splits the row into equal thirds,
        // with 1-pixel side margins between them.
        params1 = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params1.weight = 1;
        params1.leftMargin = 1;
        params1.rightMargin = 1;

        Button b1 = new Button(this);
        b1.setPadding(0, 10, 0, 10);
        b1.setBackgroundColor(0xfff0f0f0);
        b1.setTextColor(Color.BLACK);
        b1.setText("Update");
        b1.setTextSize(18);
        ll.addView(b1, params1);

        Button b2 = new Button(this);
        b2.setPadding(0, 10, 0, 10);
        b2.setBackgroundColor(0xfff0f0f0);
        b2.setTextColor(Color.BLACK);
        b2.setText("Uninstall");
        b2.setTextSize(18);
        ll.addView(b2, params1);

        Button b3 = new Button(this);
        b3.setPadding(0, 10, 0, 10);
        b3.setBackgroundColor(0xfff0f0f0);
        b3.setTextColor(Color.BLACK);
        b3.setText("Close");
        b3.setTextSize(18);
        ll.addView(b3, params1);

        layout.addView(ll);

        setContentView(layout);

        if (release_notes) {
            // INVISIBLE rather than GONE keeps the slot, so the OK button stays in the middle
            // third.
            b1.setVisibility(View.INVISIBLE);
        } else {
            b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT, "update");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }


        if (release_notes) {
            b2.setText("OK");
        }
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                if (release_notes) {
                    intent.putExtra(EXTRA_RESULT, "cancel");
                } else {
                    intent.putExtra(EXTRA_RESULT, "uninstall");
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        if (release_notes) {
            b3.setVisibility(View.INVISIBLE);
        } else {
            b3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT, "cancel");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }


        if (title != null) {
            setTitle(title);
        }

        // tv already exists here, and load_file appends the file's lines to it.
        load_file();

    }

    void load_file() {

        // A missing path and a path to an absent file both show the same placeholder text.
        if ((release_file == null) || !release_file.exists()) {
            tv.setText("non-existing file");
            return;
        }

        int size_buffer = 512;
        String[] buf = new String[size_buffer];
        int count = 0;
        try {
            String stmp;
            int i1 = 0;
            BufferedReader br = new BufferedReader(new FileReader(release_file));
            while ((stmp = br.readLine()) != null && i1 < size_buffer) {
                buf[i1++ % size_buffer] = stmp;
                count++;
            }
            br.close();
        } catch (Exception e) { }

        // count never exceeds size_buffer, so i0 is clamped to 0 and the stored lines are shown in
        // file order, including those read before any read error.
        int i0 = count - size_buffer;
        if (i0 < 0) { i0 = 0; }

        for (int i = i0; i < count; i++) {
            int idx = i % size_buffer;
            tv.append(buf[idx]);
            // readLine strips line terminators, so each line gets its newline back here.
            tv.append("\n");
        }
    }
}
