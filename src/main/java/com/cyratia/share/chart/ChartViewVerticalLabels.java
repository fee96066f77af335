/*
 * Draws a list of text labels, each right-aligned against the view's right edge at a vertical
 * position the caller gives, such as the values beside a chart's y axis. Callers fill the list
 * with addLabel, change entries by index with setLabelText and setLabelPosition, and empty it with
 * clear. onDraw then paints every entry in insertion order, in white at text_size. None of the
 * setters requests a redraw, so the caller must invalidate the view for changes to appear.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// ---------------------------------------------------------------------
// ChartViewVerticalLabels
// ---------------------------------------------------------------------

public class ChartViewVerticalLabels extends View {

	/**
	 * One label: its text and the y coordinate, in view pixels, that is used as the text baseline
	 * when it is drawn.
	 */
	private class label {									// label class
		String txt;
		float  ypos;
		label(String txt,float ypos) { this.txt = txt; this.ypos = ypos; }
	}

	/**
	 * Refreshed from getWidth and getHeight at the start of each onDraw, so both stay zero until
	 * the first draw.
	 */
	int width,height;										// view dimension
	float text_size = 20;									// label size

	protected Paint paint = new Paint();					// paint style
	private List<label> vLabels = new ArrayList<>();		// labels

	// ---------------------------------------------------------------------
	// ChartViewVerticalLabels - Constructor
	// ---------------------------------------------------------------------

	public ChartViewVerticalLabels(Context context) {
		super(context);
	}

	public ChartViewVerticalLabels(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartViewVerticalLabels(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ---------------------------------------------------------------------
	// format - Format a string
	// ---------------------------------------------------------------------

	protected String format(String fmt,Object ... args) {
		// Locale.US keeps the decimal separator a dot whatever the device locale, so
		// format("%.1f", 2.5) gives "2.5" and never "2,5".
		return String.format(Locale.US,fmt,args);
	}

	// ---------------------------------------------------------------------
	// clear - Remove all labels
	// ---------------------------------------------------------------------

	public void clear() {
		vLabels.clear();
	}

	// ---------------------------------------------------------------------
	// addLabel - Add a label
	// ---------------------------------------------------------------------

	public void addLabel(String txt, float ypos) {
		vLabels.add(new label(txt,ypos));
	}

	// ---------------------------------------------------------------------
	// setLabel - Set Label Text and Position
	// ---------------------------------------------------------------------

	public void setLabelText(int index,String txt) {
		// An index out of range is ignored without throwing, here and in setLabelPosition.
		if (index < 0 || index >= vLabels.size())
			return;
		vLabels.get(index).txt = txt;
	}

	public void setLabelPosition(int index,float ypos) {
		if (index < 0 || index >= vLabels.size())
			return;
		vLabels.get(index).ypos = ypos;
	}

	// ---------------------------------------------------------------------
	// setTextSize - Set label size
	// ---------------------------------------------------------------------

	public void setTextSize(float text_size) {
		this.text_size = text_size;
	}

	// ---------------------------------------------------------------------
	// onMeasure
	// ---------------------------------------------------------------------

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int wd = MeasureSpec.getSize(widthMeasureSpec);
		int ht = MeasureSpec.getSize(heightMeasureSpec);
		// A positive layout width or height is an explicit pixel size and wins. MATCH_PARENT and
		// WRAP_CONTENT are negative constants, so they fall back to the measure spec size: width
		// 120 gives 120, while match_parent gives the size the parent offers.
		int width = getLayoutParams().width;
		int height = getLayoutParams().height;
		setMeasuredDimension(width > 0 ? width : wd, height > 0 ? height : ht);
	}

	// ---------------------------------------------------------------------
	// onDraw - Draw the labels
	// ---------------------------------------------------------------------

	@Override protected void onDraw(Canvas canvas) {

		height = getHeight();
		width = getWidth();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.rgb(255,255,255));
		// RIGHT alignment makes the x passed to drawText the right end of the text, so every label
		// ends 6 pixels left of the view's right edge whatever its length.
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(text_size);

		for (int i = 0; i < vLabels.size(); i++) {
			label l = vLabels.get(i);
			canvas.drawText(l.txt,width-6,l.ypos,paint);
		}
	}

}
