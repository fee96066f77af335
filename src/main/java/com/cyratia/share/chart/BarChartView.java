/*
 * Draws one series as filled vertical bars, one equal-width slot per stored value, each scaled
 * between yMin and yMax and rising from the chart's bottom edge. Every constructor sets isBarView
 * so the base grid adds a slot and centres horizontal labels under the bars.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarChartView extends ChartView {

	public BarChartView(Context context) {
		super(context);
		isBarView = true;
	}

	public BarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isBarView = true;
	}

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isBarView = true;
	}

	public void drawChart(Canvas canvas, int index) {

		float start_x, start_y;

		ChartViewSeries chart = chartList.get(index);
		ChartViewData data;

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(chart.line_width);
		paint.setColor(chart.color);
		paint.setStyle(Paint.Style.FILL);

		int num = chart.values.size();
		float bar_span, bar_width;
		float bar_spacer = 1;

		// Example: chartWidth 600 with 12 values gives slots 50 px wide.
		bar_span = chartWidth / num;

		// With bar_width 30 in a 50 px slot, 10 px are left on each side; with no width set, the
		// gap stays 1 px.
		if (chart.bar_width > 0)
			bar_spacer = (bar_span - chart.bar_width) / 2;

		for (int i = 0; i < num; i++) {
			data = chart.values.get(i);
			// Null entries leave their slot empty.
			if (data != null) {
				// height of the bar in pixels
				bar_width = (float) (chartHeight * (data.valueY - yMin) / (yMax - yMin));

				start_x = (float) (marginLeft + i * bar_span + bar_spacer);
				start_y = (float) (marginTop + chartHeight - bar_width);

				// Right edge is the slot end minus both gaps, so the bar is bar_span - 2 *
				// bar_spacer wide.
				float a = start_x + bar_span - bar_spacer * 2;
				float b = marginTop + chartHeight - 1;

				// A point colour of 0 means it has none, so the series colour is used.
				if (data.color != 0)
					paint.setColor(data.color);
				else
					paint.setColor(chart.color);

				canvas.drawRect(start_x, start_y, a, b, paint);
			}
		}
	}
}
