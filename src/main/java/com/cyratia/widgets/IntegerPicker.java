/*
 * A compact number stepper laid out in one row: a label, the value text, and minus and plus
 * buttons that keep stepping while held. The shown text is the working value. Each click parses it
 * back with getValue, steps it by one inside [min_value, max_value], rewrites it through setValue
 * and then reports the new value to the listener, if one is set. Values set in code are neither
 * clamped nor reported.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntegerPicker extends LinearLayout {

    TextView tv_label, tv_text;
    AutoRepeatButton button_plus, button_minus;

    /**
     * min_value and max_value bound only the buttons; setMinValue and setMaxValue do not adjust a
     * value already shown.
     */
    int text_size=17, min_value=0, max_value=99, value=0;
    String label = "", unit = "";

    OnValueChangedListener listener = null;

    // CONSTRUCTORS

    public IntegerPicker(Context context) {
        super(context);
        constructor(context);
    }

    public IntegerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor(context);
    }

    public IntegerPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        constructor(context);
    }

    // LISTENER

    public static abstract class OnValueChangedListener {
        /**
         * The default does nothing, so a subclass overrides it to react.
         */
        public void onValueChanged(int newVal) {};
    }

    public void setOnValueChangedListener(OnValueChangedListener l) {
        listener = l;
    }

    void new_value_handler(int nv) {
        // Reads the listener once so the null check and the call see the same object.
        OnValueChangedListener l = listener;
        if (l == null) return;
        l.onValueChanged(nv);
    }

    // METHODS

    public void setMinValue(int i) {
        min_value = i;
    }

    public void setMaxValue(int i) {
        max_value = i;
    }

    public void setValue(int i) {
        value = i;
        // Without a unit the value is padded to four places; with one, it is padded to two places
        // plus the unit, so 5 with "kg" shows " 5 kg".
        if (unit.equals(""))
            tv_text.setText(String.format("%4d", value));
        else
            tv_text.setText(String.format("%2d %s", value, unit));
    }

    public int getValue() {
        String s = tv_text.getText().toString();
        int v;
        // Reverses setValue: every copy of the unit is removed and the padding trimmed, so " 5 kg"
        // gives 5.
        if (! unit.equals("")) s = s.replace(unit, "");
        s = s.trim();
        v = Integer.parseInt(s);
        return v;
    }

    public void setLabel(String l) {
        label = l;
        tv_label.setText(l);
    }

    public void setUnit(String u) {
        unit = u;
        setValue(value);
    }

    // HELPERS

    private int DipToPixels(float dip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = dm.densityDpi / 160.0f;
        return (int) (dip * scale + 0.5);
    }

    private void constructor(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);

        tv_label = new TextView(context);
        tv_label.setTextSize(text_size);
        tv_label.setSingleLine(true);

        tv_text = new TextView(context);
        tv_text.setTypeface(Typeface.MONOSPACE);
        tv_text.setTextSize(text_size);
        tv_text.setSingleLine(true);
        // Called after tv_text exists, since setValue writes to it; unit is already "" because
        // field initializers ran after super().
        setValue(value);

        button_plus = new AutoRepeatButton(context);
        button_plus.setTypeface(null, Typeface.BOLD);
        button_plus.setTextSize(24);
        button_plus.setPadding(-4, -14, 0, 0);
        button_plus.setText(" + ");
        button_plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = getValue();
                // At max_value a click does nothing and the listener is not told.
                if (val < max_value) {
                    setValue(++val);
                    new_value_handler(value);
                }
            }
        });

        button_minus = new AutoRepeatButton(context);
        button_minus.setTypeface(null, Typeface.BOLD);
        button_minus.setTextSize(24);
        button_minus.setPadding(-4, -14, 0, 0);
        button_minus.setText(" - ");
        button_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = getValue();
                if (val > min_value) {
                    setValue(--val);
                    new_value_handler(value);
                }
            }
        });

        LayoutParams params1 = new LayoutParams(
                DipToPixels(96), ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.leftMargin = params1.rightMargin = params1.topMargin = DipToPixels(2);

        LayoutParams params2 = new LayoutParams(
                DipToPixels(60), ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.rightMargin = params2.topMargin = DipToPixels(2);

        // Both buttons share this 45 dp square layout.
        LayoutParams params4 = new LayoutParams(
                DipToPixels(45), DipToPixels(45));
        params4.topMargin = DipToPixels(3);

        addView(tv_label, params1);
        addView(tv_text, params2);
        addView(button_minus, params4);
        addView(button_plus, params4);
    }
}
