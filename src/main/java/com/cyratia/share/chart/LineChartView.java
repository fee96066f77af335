/*
 * Renders one series of a ChartView as a smoothed line, using the scaling fields and the series
 * list it inherits from ChartView. drawChart maps each sampled value into view pixels and builds a
 * Path of quadratic curves through the samples. If the series has a current point, the path is
 * extended with a straight line to it. It then draws, in order, the filled area under the path,
 * the stroke, the point markers, the current-point marker and the min and max guide lines. It also
 * writes back into the series how many points the path holds.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import java.util.ArrayList;

public class LineChartView extends ChartView {

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------

	public LineChartView(Context context) {
		super(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ---------------------------------------------------------------------
	// drawChart - Draw Line Chart
	// ---------------------------------------------------------------------

	@Override public void drawChart(Canvas canvas,int n) {

		ChartViewSeries series = chartList.get(n);
		int    clr       = series.color;
		int    bgclr     = series.fill_color;
		float  size      = series.line_width;
		float  fx,fy;

		ArrayList<ChartViewData> y_values = series.values;
		ArrayList<Point> np = new ArrayList<>();

		int num = getNumValues(n);
		if (num == 0)
			return;

		Path path = new Path();			// path for bezier optimization

		// Large series are thinned so that only every (m/2)-th index is plotted. Under 256 values
		// every point is used, 300 values use every 2nd and 4096 or more use every 32nd. Index 0
		// always passes, so the path always starts with moveTo.
		int sz = y_values.size();		// determine multiplier for line calc optimization
		int m = 1;
		if (sz < 256) m = 2; else
			if (sz < 512) m = 4; else
				if (sz < 1024) m = 8; else
					if (sz < 2048) m = 16; else
						if (sz < 4096) m = 32; else
							m = 64;

		float ax = 0;
		float ay = 0;
		int   p  = 0;

		for (int i = 0; i < num; i++) {
			if (i%(m/2) != 0)
				continue;
			double   valueX = getValueX(n,i);
			double   valueY = getValueY(n,i);
			// Values map linearly into the chart rectangle, with y flipped because screen y grows
			// downward. For example, yMin 0, yMax 100, chartHeight 200, marginTop 10 and a value
			// of 25 give r 50 and y 160.
			double q  = chartWidth*(valueX-xMin)/(xMax-xMin);
			double r  = chartHeight*(valueY-yMin)/(yMax-yMin);
			float  x  = (float)(q + marginLeft);
			float  y  = (float)(chartHeight+marginTop-r);

			if (i == 0)
				path.moveTo(x,y);
			else {
				// Each segment is split at its midpoint h and drawn as two quadratics, each with a
				// control point at the y of the end it leaves from, so the tangent is level at
				// every sample. From (0,100) to (40,60) the curves run via (10,100) to (20,80),
				// then via (30,60) to (40,60).
				float hx = (ax + x)/2;
				float hy = (ay + y)/2;
				path.quadTo((ax + hx)/2,ay,hx,hy);
				path.quadTo((hx+x)/2,y,x,y);
			}

			np.add(new Point((int)x,(int)y));
			p++;
			ax = x;
			ay = y;
		}

		// Starts at the last sampled x, so that without a current point the fill below still
		// closes at the line's real right end.
		float cpx = ax;							// right end of the path
		if (y_values != null && series.current_point != null) {
			double   valueX = series.current_point.valueX;
			double   valueY = series.current_point.valueY;
			double q  = chartWidth*(valueX-xMin)/(xMax-xMin);
			double r  = chartHeight*(valueY-yMin)/(yMax-yMin);
			cpx = (float)(q + marginLeft);
			float cpy = (float)(chartHeight+marginTop-r);
			canvas.drawLine(ax,ay,cpx,cpy,paint);
			path.lineTo(cpx,cpy);
			p++;
		}

		// The count is the number of sampled points, plus one when a current point was appended.
		series.pathLength = p;					// set draw length

		if (bgclr != 0) {
			Path tmp = new Path(path);			// fill the area under the line
			tmp.lineTo(cpx,chartHeight+marginTop);
			tmp.lineTo(marginLeft,chartHeight+marginTop);
			tmp.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(bgclr);
			canvas.drawPath(tmp,paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(size);
		paint.setColor(clr);
		canvas.drawPath(path,paint);		// draw path

		if (series.show_points)
			for (Point p1 : np) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				fx = p1.x;
				fy = p1.y;
				// The marker radius grows with line width: a 4 pixel line gives radius 6.
				float rad = size/2f+4;
				canvas.drawCircle(fx,fy,rad,paint);
				paint.setStyle(Paint.Style.STROKE);			// circle
				paint.setStrokeWidth(2f);
				paint.setColor(Color.BLACK);
				canvas.drawCircle(p1.x,p1.y,rad,paint);
			}

		if (y_values != null && series.current_point != null) {		// last point
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(clr);
			float rad = size/2f+4;
			canvas.drawCircle(ax,ay,rad,paint);
			paint.setStyle(Paint.Style.STROKE);			// circle
			paint.setStrokeWidth(2f);
			paint.setColor(clr);
			// setARGB replaces the colour set just above, so this ring is drawn light grey around
			// the filled dot at the last sampled point.
			paint.setARGB(255,230,230,230);
			canvas.drawCircle(ax,ay,rad,paint);
		}

		float x1 = marginLeft;
		float x2 = chartWidth;
		float y1 = (float)(chartHeight+marginTop-chartHeight*(series.min_y-yMin)/(yMax-yMin));
		float y2 = (float)(chartHeight+marginTop-chartHeight*(series.max_y-yMin)/(yMax-yMin));
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2);

		if (series.show_min)
			canvas.drawLine(x1,y1,x2,y1,paint);
		if (series.show_max)
			canvas.drawLine(x1,y2,x2,y2,paint);
	}
}
