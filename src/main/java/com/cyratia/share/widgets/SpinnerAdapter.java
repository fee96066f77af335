/*
 * Spinner adapter that colours its text by the value set through setStyle. The closed item gets
 * light gray text for style 0 and the two dark dialog styles and black otherwise. Drop-down rows
 * are built as padded TextViews with their own colours and a highlighted checked row. setStyle and
 * check only store values, so they show the next time the spinner asks for views.
 */
package com.cyratia.share.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    Context context;
    int style = 0;
    /**
     * Position drawn as checked in the drop-down; -1 matches no row.
     */
    int checkedPos = -1;

    public SpinnerAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
    public SpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and adds 0.5 before truncating to round: 10
     * dp at 240 dpi gives 15 px.
     */
    int DipToPixels(float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dipValue * (metrics.densityDpi / 160f) + 0.5);
    }
    public void setStyle(int style) {this.style = style;}
    public void check(int pos) {this.checkedPos = pos;}

    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setTextSize(18);
        if(style == 0 || style == MyDialog.STYLE_HOLO_DARK || style == MyDialog.STYLE_MATERIAL_DARK)
            tv.setTextColor(0xffdddddd);
        else
            tv.setTextColor(Color.BLACK);
        return tv;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        int padding = DipToPixels(10);
        // A fresh TextView is built for each row.
        TextView tv = new TextView(context);
        tv.setPadding(padding, padding, padding, padding);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv.setTextSize(17);
        int bkg_color = 0xffffffff;
        int text_color = Color.BLACK;
        // Style 0 gives white on dark gray; any other style keeps black on white.
        if(style == 0) {
            bkg_color = 0xff333333;
            text_color = 0xffffffff;
        }
        // The checked row overrides both colours with white on dark blue, whatever the style.
        if(checkedPos == position) {
            text_color = 0xffffffff;
            bkg_color = 0xff000077;
        }
        tv.setBackgroundColor(bkg_color);
        tv.setTextColor(text_color);

        tv.setText(this.getItem(position));
        return tv;
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }
}
