/*
 * Builds one dialog view: a row with an indeterminate spinner and the message, then a horizontal
 * bar and a right-aligned numbers line. setProgressStyle switches between the two looks. Message
 * and number texts are posted through the activity's runOnUiThread, while the bar's values are set
 * directly and then reformatted by update_numbers. The views exist only after the constructor that
 * takes an Activity has run, so that constructor must come before any setter.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A MyDialog that shows a message with a spinner, or with a bar and its numbers. The progress
 * setters may be called from any thread; the texts are changed on the UI thread.
 */
public class MyProgressDialog extends MyDialog
{
    public static final int PROGRESS_STYLE_SPINNER = 0;
    public static final int PROGRESS_STYLE_HORIZONTAL = 1;

    TextView message_view;
    TextView number_view;
    ProgressBar spinner;
    ProgressBar bar;
    /**
     * Read by setProgressDrawable to decide whether a drawable goes to the bar or to the spinner.
     */
    int progress_style = PROGRESS_STYLE_SPINNER;
    String number_format = "%d / %d";

    public MyProgressDialog() // used by Android to re-create the fragment
    {
    }

    public MyProgressDialog(Activity activity)
    {
        super(activity);
        int pad = pix(8);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        row.addView(spinner);
        message_view = newTextView();
        message_view.setTextSize(messageTextSize);
        message_view.setTextColor(dark_mode() ? Color.WHITE : Color.BLACK);
        message_view.setPadding(pad, pad, pad, pad);
        // Width 0 with weight 1 lets the message take all of the row's width left beside the
        // spinner.
        row.addView(message_view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        bar = newProgressBar();
        number_view = newTextView();
        number_view.setGravity(Gravity.RIGHT);
        // The numbers take the message's colour, which follows dark_mode.
        number_view.setTextColor(message_view.getCurrentTextColor());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(row);
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pix(16)));
        layout.addView(number_view);
        setView(layout);
        // Starts in spinner style, so the bar and the numbers stay hidden until the horizontal
        // style is chosen.
        setProgressStyle(PROGRESS_STYLE_SPINNER);
    }

    private void on_ui(Runnable r)
    {
        // Without an activity the update is dropped rather than run on the calling thread.
        if (activity != null)
            activity.runOnUiThread(r);
    }

    public void setProgressStyle(int style)
    {
        progress_style = style;
        boolean horizontal = (style == PROGRESS_STYLE_HORIZONTAL);
        spinner.setVisibility(horizontal ? View.GONE : View.VISIBLE);
        bar.setVisibility(horizontal ? View.VISIBLE : View.GONE);
        number_view.setVisibility(horizontal ? View.VISIBLE : View.GONE);
    }

    public void setProgressDrawable(Drawable d)
    {
        if (progress_style == PROGRESS_STYLE_HORIZONTAL)
            bar.setProgressDrawable(d);
        else
            spinner.setIndeterminateDrawable(d);
    }

    @Override
    public void setMessage(final CharSequence message)
    {
        // The message is captured and set later on the UI thread, so a call from a worker thread
        // returns before the text changes.
        on_ui(new Runnable() { public void run() { message_view.setText(message); } });
    }

    public void setMax(int max)
    {
        bar.setMax(max);
        update_numbers();
    }

    public void setProgress(int progress)
    {
        bar.setProgress(progress);
        update_numbers();
    }

    public void incrementProgressBy(int diff)
    {
        bar.incrementProgressBy(diff);
        update_numbers();
    }

    // "" hides the numbers; a format is given the progress and the maximum
    public void setProgressNumberFormat(String format)
    {
        number_format = format;
        update_numbers();
    }

    private void update_numbers()
    {
        // Formatting runs on the calling thread with Locale.US digits. For example, progress 3
        // with max 10 and the default format gives "3 / 10", while a null or empty format gives an
        // empty line.
        final String text = (number_format == null || number_format.isEmpty()) ? "" :
                String.format(Locale.US, number_format, bar.getProgress(), bar.getMax());
        on_ui(new Runnable() { public void run() { number_view.setText(text); } });
    }

    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener)
    {
        // BUTTON_POSITIVE and BUTTON_NEGATIVE map to their own buttons; every other value,
        // BUTTON_NEUTRAL included, becomes the neutral button.
        if (which == DialogInterface.BUTTON_POSITIVE)
            setPositiveButton(text.toString(), listener);
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            setNegativeButton(text.toString(), listener);
        else
            setNeutralButton(text.toString(), listener);
    }
}
