/*
 * An abstract Android view that keeps several data series, widens shared x and y data bounds as
 * points arrive, and on each draw lays out margins, fills the background, draws the border and
 * optional grid and labels, then calls the subclass's drawChart for each visible series. Points
 * pass through addChartPoint or setCurrentPoint, which apply the unit factors before updating the
 * bounds unless fixed bounds were set. onDraw copies those bounds into xMin/xMax/yMin/yMax, and
 * drawGrid may replace them with rounded values when dynamic labels are on. addChart returns the
 * index used by every per-series setter.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ChartView extends View {

	/**
	 * When set, vertical labels are sent to this view instead of being drawn on this canvas.
	 */
	protected ChartViewVerticalLabels vLabelsView = null;

	protected float hlabel_font_f = 1;
	protected float vlabel_font_f = 1;

	private int width;
	private int height;

	private int display_width;
	private int display_height;

	protected boolean isBarView = false;

	private Display display;

	private int backgroundColor = Color.TRANSPARENT;

	protected int labelColor = Color.LTGRAY;
	protected int gridColor = 0xffb0b0b0;

	protected Paint paint = new Paint();
	protected List<ChartViewSeries> chartList = new ArrayList<ChartViewSeries>();

	private List<String> hLabels = new ArrayList<String>();
	private List<String> vLabels = new ArrayList<String>();

	private boolean dynamic_labels = false;
	private int dynamic_vlines = 10;
	private int dynamic_hlines = 8;

	private int dynamic_hlines_step = 1;
	private int dynamic_vlines_step = 1;

	protected float marginLeft;
	protected float marginRight;
	protected float marginTop;
	protected float marginBot;
	protected float chartWidth;
	protected float chartHeight;

	/**
	 * Fractions of the view height, applied in onDraw; a nonzero marginBot_px replaces
	 * marginBot_f.
	 */
	protected float marginBot_f = 0.1f;		// relative
	protected float marginBot_px = 0;		// absolute (also flag)
	protected float marginLeft_f = 0;
	protected float marginRight_f = 0;

	private String title = "";

	private boolean xDynamicBounds = true;
	private boolean yDynamicBounds = true;

	/**
	 * Max starts far below min, so the first point sets both. While max < min there is no data,
	 * and drawGrid draws placeholder labels.
	 */
	protected float yMaxData = -Integer.MAX_VALUE;
	protected float yMinData = Integer.MAX_VALUE;
	protected float xMaxData = -Integer.MAX_VALUE;
	protected float xMinData = Integer.MAX_VALUE;

	protected float yMax = 0;
	protected float yMin = 0;
	protected float xMax = 0;
	protected float xMin = 0;

	protected double unit_factor_x = 1;
	protected double unit_factor_y = 1;

	private double viewportStart;
	private double viewportSize;

	public ChartView(Context context) {

		super(context);
		constructor(context);
	}

	public void setUnitFactorX(double f) {
		unit_factor_x = f;
	}

	public void setUnitFactorY(double f) {
		unit_factor_y = f;
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructor(context);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		constructor(context);
	}

	public void setVerticalLabelsView(ChartViewVerticalLabels view) {
		vLabelsView = view;
	}

	/**
	 * When set on a series, getNumValues, getValueX and getValueY read from it instead of the
	 * stored points.
	 */
	public abstract static class ChartViewFunction {
		abstract public int numValues();
		abstract public double getX(int i);
		abstract public double getY(int i);
	}

	public void setFunction(int id, ChartViewFunction fu) {
		chartList.get(id).function = fu;
	}

	public int getNumValues(int id) {
		
		ChartViewSeries data = chartList.get(id);
		
		if (data.function != null) 
			return data.function.numValues();
		return data.values.size();
	}
	
	protected double getValueX(int id, int i) {
		
		ChartViewSeries data = chartList.get(id);
		if (data.function != null) 
			return  data.function.getX(i);
		return data.values.get(i).valueX;
	}
	
	protected double getValueY(int id, int i) {

		ChartViewSeries data = chartList.get(id);
		if (data.function != null) 
			return data.function.getY(i);
		return data.values.get(i).valueY;
	}


	/**
	 * The screen width is kept because label font sizes are a fraction of it.
	 */
	private void constructor(Context context) {
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point size = new Point();
		display.getSize(size);
		display_width = size.x; 
		display_height = size.y; 
	}

	/**
	 * Locale.US keeps '.' as the decimal separator whatever the device locale is.
	 */
	protected String format(String s, Object... args) {
		String ret = String.format(Locale.US, s, args);
		return ret;
	}

	/**
	 * Removes all series and labels and returns both axes to dynamic bounds.
	 */
	public void clear() {
		
		chartList.clear();
		hLabels.clear();
		vLabels.clear();
		xDynamicBounds = true;
		yDynamicBounds = true;

		yMaxData = -Integer.MAX_VALUE;
		yMinData = Integer.MAX_VALUE;
		xMaxData = -Integer.MAX_VALUE;
		xMinData = Integer.MAX_VALUE;
		yMax = 0;
		yMin = 0;
		xMax = 0;
		xMin = 0;
	}

	public int addChart(String name, int line_color, int fill_color, float line_width) {
		
		chartList.add(new ChartViewSeries(name, line_color, fill_color, line_width));
		return chartList.size() - 1;
	}

	public int numCharts() {
		return chartList.size();
	}

	public void removeChart(int index) {
		chartList.remove(index);
	}

	public void clearAllCharts() {
		for (int i = 0; i < chartList.size(); i++)
			clearChart(i);
	}

	/**
	 * The bounds are shared by all series, so clearing one series resets them for all of them;
	 * fixed bounds are kept.
	 */
	public void clearChart(int index) {
		
		chartList.get(index).clear();

		if (xDynamicBounds) {
			xMinData = Integer.MAX_VALUE;
			xMaxData = -Integer.MAX_VALUE;
			xMin = 0;
			xMax = 0;
		}
		if (yDynamicBounds) {
			yMaxData = -Integer.MAX_VALUE;
			yMinData = Integer.MAX_VALUE;
			yMax = 0;
			yMin = 0;
		}
	}

	public void setVisible(int index, boolean visible) {
		chartList.get(index).visible = visible;
	}

	public void setFillColor(int index, int fill_color) {
		chartList.get(index).fill_color = fill_color;
	}

	public void setLineColor(int index, int line_color) {
		chartList.get(index).color = line_color;
	}

	public void addChartPoint(int index, double x, double y) {
		addChartPoint(index, x, y, 0);
	}

	/**
	 * Widens the bounds like addChartPoint, but stores the point apart from the list. Later adds
	 * that append a point move it there.
	 */
	public void setCurrentPoint(int index, double x, double y) {
		
		x *= unit_factor_x;
		y *= unit_factor_y;
		
		if (xDynamicBounds) {
			if (x > xMaxData)
				xMaxData = (float) x;
			if (x < xMinData)
				xMinData = (float) x;
		}
		if (yDynamicBounds) {
			if (y > yMaxData)
				yMaxData = (float) y;
			if (y < yMinData)
				yMinData = (float) y;
		}
		chartList.get(index).current_point = new ChartViewData(x, y);
	}

	/**
	 * Coordinates are scaled by the unit factors before they update the bounds and are stored.
	 */
	public void addChartPoint(int index, double x, double y, int color) {
		
		x *= unit_factor_x;
		y *= unit_factor_y;
		
		if (xDynamicBounds) {
			if (x > xMaxData)
				xMaxData = (float) x;
			if (x < xMinData)
				xMinData = (float) x;
		}
		if (yDynamicBounds) {
			if (y > yMaxData)
				yMaxData = (float) y;
			if (y < yMinData)
				yMinData = (float) y;
		}
		chartList.get(index).add((float) x, (float) y, color);
	}

	public void addHorizontalLabel(String label) {
		hLabels.add(label);
	}

	public void addVerticalLabel(String label) {
		vLabels.add(label);
	}

	public void delHorizontalLabel(int index) {
		hLabels.remove(index);
	}

	public void delVerticalLabel(int index) {
		vLabels.remove(index);
	}

	public void clearHorizontalLabels() {
		hLabels.clear();
	}

	public void clearVerticalLabels() {
		vLabels.clear();
	}

	public void setHorizontalLabel(int index, String label) {
		if (index >= 0 && index < hLabels.size())
			hLabels.set(index, label);
	}

	public void setVerticallLabel(int index, String label) {
		if (index >= 0 && index < vLabels.size())
			vLabels.set(index, label);
	}

	public void setShowMax(int index, boolean show_max) {
		chartList.get(index).show_max = show_max;
	}

	public void setShowMin(int index, boolean show_min) {
		chartList.get(index).show_min = show_min;
	}

	public void setShowPoints(int index, boolean show_points) {
		chartList.get(index).show_points = show_points;
	}

	public void setBarWidth(int index, float bar_width) {
		chartList.get(index).bar_width = bar_width;
	}

	public void setDynamicXBounds(boolean is_dynamic) {
		xDynamicBounds = is_dynamic;
	}

	public void setDynamicYBounds(boolean is_dynamic) {
		yDynamicBounds = is_dynamic;
	}

	/**
	 * Fixes the bounds and stops points from widening them; the unit factors are not applied here.
	 */
	public void setXBounds(double min, double max) {
		xMinData = (float) min;
		xMaxData = (float) max;
		xDynamicBounds = false;
	}

	public void setYBounds(double min, double max) {
		yMinData = (float) min;
		yMaxData = (float) max;
		yDynamicBounds = false;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setMarginLeft(float f) {
		marginLeft_f = f;
	}

	public void setMarginRight(float f) {
		marginRight_f = f;
	}

	public void setMarginBot(float f) {
		marginBot_f = f;
	}

	/**
	 * 0 turns the pixel margin off again, so the fractional margin is used.
	 */
	public void setMarginBotPix(int pix) {
		marginBot_px = pix;
	}

	@Override
	public void setBackgroundColor(int col) {
		backgroundColor = col;
	}

	public void setGridColor(int col) {
		gridColor = col;
	}

	public void setLabelColor(int col) {
		labelColor = col;
	}

	public void setLabelFontFactors(float hlabel_font_f, float vlabel_font_f) {
		this.hlabel_font_f = hlabel_font_f;
		this.vlabel_font_f = vlabel_font_f;
	}

	public void setDynamicLabels(boolean dyn) {
		dynamic_labels = dyn;
	}

	public void setDynamicHLines(int n) {
		dynamic_hlines = n;
	}

	/**
	 * The step multiplies the placeholder labels drawn when there is no data.
	 */
	public void setDynamicHLines(int n, int m) {
		dynamic_hlines = n;
		dynamic_hlines_step = m;
	}

	public void setDynamicVLines(int n) {
		dynamic_vlines = n;
	}

	public void setDynamicVLines(int n, int m) {
		dynamic_vlines = n;
		dynamic_vlines_step = m;
	}

	public void setViewPort(double x, double y) {
		viewportStart = x;
		viewportSize = y;
	}

	protected class ChartViewData {
		
		double valueX, valueY;
		int color;

		ChartViewData(double x, double y) {
			valueX = x;
			valueY = y;
			color = 0;
		}
		ChartViewData(double x, double y, int c) {
			valueX = x;
			valueY = y;
			color = c;
		}
	}

	protected class ChartViewSeries {
		
		String description;
		
		int color = 0xff0077cc;
		int fill_color = 0;

		float line_width = 3;
		boolean visible = true;
		boolean show_min = false;
		boolean show_max = false;
		boolean show_points = false;
		float bar_width = 0;

		int pathLength = 0;
		
		ChartViewFunction function;

		ArrayList<ChartViewData> values = new ArrayList<ChartViewData>();
		
		ChartViewData current_point;
		
		double min_y, max_y;

		ChartViewSeries(String s, int c, int f, float w) {
			description = s;
			color = c;
			fill_color = f;
			line_width = w;
			
			current_point = null;
			function = null;

			min_y = Integer.MAX_VALUE;
			max_y = Integer.MIN_VALUE;
		}

		/**
		 * min_y and max_y follow every y passed in, including one that replaces an earlier point.
		 */
		void add(double x, double y, int c) {
			if (y > max_y)
				max_y = y;
			if (y < min_y)
				min_y = y;

			int m = values.size() - 1;

			// no multiple points per X
			if (m >= 0 && values.get(m).valueX == x) {
				values.get(m).valueY = y;
			}
			else {
				values.add(new ChartViewData(x, y, c));
				// update the current point as well, if it is set
				if(current_point != null) {
					
					current_point.valueX = x;
					current_point.valueY = y;
				}
			}
		}

		int size() {
			return values.size();
		}

		void clear() {
			values.clear();
		}
	}

	/**
	 * Builds dynamic labels if enabled, then draws horizontal grid lines with vertical labels and
	 * vertical grid lines with horizontal labels.
	 */
	private void drawGrid(Canvas canvas) {

		float vstep, hstep;

		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);

		float unity_label_font_factor = 0.04f;

		if (dynamic_labels) {
			hLabels.clear();
			vLabels.clear();

			// x-axis
			if (xMaxData < xMinData) {
				// With no x data, the first label is a space and the rest are step multiples.
				hLabels.add(" ");
				for (int i = 1; i < dynamic_vlines; i++)
					hLabels.add(format("%d", dynamic_vlines_step * i));
			}
			else {
				xMin = xMinData;
				xMax = xMaxData;

				// Brings xMaxData*100 down to a leading value of at most 10, rounds it to 1, 2.5,
				// 5 or 10, then multiplies the removed power of ten back. Example: 3.7 gives 370,
				// then 3.7 with n 100, rounded to 2.5, so the step is 250 thousandths of a unit.
				int n = 1;
				double w = (int) (xMaxData * 100);

				while (w > 10) {
					w /= 10;
					n *= 10;
				}

				if (w < 2.5)
					w = 1;
				else if (w < 5)
					w = 2.5;
				else if (w < 10)
					w = 5;

				w *= n;
				// The label count is xMaxData*1000 over the step. If it exceeds 15, the step is
				// doubled to halve the count. Example: 3700/250 gives 15.
				n = (int) Math.ceil(xMaxData * 1000 / w);

				if (n > 15) {
					w *= 2;
					n = (n + 1) / 2;
				}

				// There is one more line than steps. In the example xMax becomes 250 * 15 / 1000 =
				// 3.75, and the axis always starts at 0.
				n++;

				xMin = 0;
				xMax = (float) (w * (n - 1) / 1000);

				hLabels.add("");
				// Odd lines stay blank. Values under 100 are shown as they are; larger ones are
				// divided by 1000 with 0, 1 or 2 decimals. In the example 500 shows "0.5" and 1000
				// shows "1".
				for (int i = 1; i < n; i++) {
					if (i % 2 == 1)
						hLabels.add("");
					else {
						if ((w * i) < 100)
							hLabels.add(format("%.0f", w * i));
						else if (((int) (w * i)) % 1000 == 0)
							hLabels.add(format("%.0f", w * i / 1000));
						else if (((int) (w * i)) % 100 == 0)
							hLabels.add(format("%.1f", w * i / 1000));
						else
							hLabels.add(format("%.2f", w * i / 1000));
					}
				}
			}

			// y-axis
			if (yMaxData < yMinData) {
				for (int i = dynamic_hlines - 1; i >= 0; i--)
					vLabels.add(format("%d", dynamic_hlines_step * i));
			} else {
				int n;
				int w;
				// The step is the first value on the ladder 1, 2, 5, 10, 20, 25, 50, 100, 200,
				// 250, 500 that is not below the range per line. Example: data 12..87 with 8 lines
				// gives 9.375, so the step is 10.
				double d = (yMaxData - yMinData) / dynamic_hlines;

				if (d > 250)
					w = 500;
				else if (d > 200)
					w = 250;
				else if (d > 100)
					w = 200;
				else if (d > 50)
					w = 100;
				else if (d > 25)
					w = 50;
				else if (d > 20)
					w = 25;
				else if (d > 10)
					w = 20;
				else if (d > 5)
					w = 10;
				else if (d > 2)
					w = 5;
				else if (d > 1)
					w = 2;
				else
					w = 1;

				// In the example yMin is 10, and since 12 - 10 < 2.5 it drops a step to 0.
				yMin = (float) (Math.floor(yMinData / w) * w);

				if (yDynamicBounds && yMin > 0)
					if ((yMinData - yMin) < 0.25f * w)
						yMin -= w;

				yMax = yMin;
				// yMax ends strictly above yMaxData: 90 in the example. A further step is added if
				// the top gap is under a quarter step, which 3 is not here.
				while (yMax <= yMaxData)
					yMax += w;

				if (yDynamicBounds && (yMax - yMaxData) < 0.25f * w)
					yMax += w;

				n = (int) ((yMax - yMin) / w);

				// Until there are enough lines, a step is added below while yMin stays at or above
				// 0, then one above unless that reached the target. The example already has 9
				// steps.
				while (yDynamicBounds && (n < dynamic_hlines)) {

					if (yMin >= w) {
						yMin -= w;
						n++;
					}
					if (n != dynamic_hlines) {
						yMax += w;
						n++;
					}
				}

				// Labels run top to bottom, n+1 of them: 90 down to 0 in the example. Negative
				// values are shown blank.
				for (int i = n; i >= 0; i--) {

					double x = yMin + i * w;

					if (x >= 0)
						vLabels.add(format("%.0f", x));
					else
						vLabels.add(" ");
				}
			}

		}   // dynamic_labels

		// Labels are 4% of the screen width, scaled by the per-axis factor.
		float label_size = display_width * unity_label_font_factor;

		if (vLabels.size() > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(vlabel_font_f * label_size);

			Rect bounds = new Rect();
			paint.getTextBounds(vLabels.get(0), 0, vLabels.get(0).length(), bounds);

			// bounds.top is negative, so subtracting half of it moves the baseline down by half
			// the text height.
			int t = bounds.top;
			int r = bounds.right;

			if (vLabelsView != null) {
				
				vLabelsView.clear();
				vLabelsView.setTextSize(vlabel_font_f * label_size);
			}

			// The first label sits on the top border and the last on the bottom border.
			vstep = chartHeight / (vLabels.size() - 1);

			for (int i = 0; i < vLabels.size(); i++) {
				String label = vLabels.get(i);
				float y = marginTop + i * vstep;

				// the label is vertically centered on the grid line
				float label_y = y - t / 2;

				// With a separate label view, this canvas draws only the grid line, and the label
				// goes there 2 px lower. It is invalidated once after the loop.
				if (vLabelsView == null) {
					paint.setColor(labelColor);
					paint.setAntiAlias(true);
					canvas.drawText(label, marginLeft * 0.8f, label_y, paint);
				}
				else
					vLabelsView.addLabel(label, label_y + 2);

				paint.setColor(gridColor);
				paint.setAntiAlias(false);
				canvas.drawLine(marginLeft, y, marginLeft + chartWidth, y, paint);

			}

			if(vLabelsView != null)
				vLabelsView.invalidate();
		}

		if (hLabels.size() > 0) {

			// for BarViews
			int num_h = hLabels.size();
			// Bars need one slot per label, so one extra line is drawn. The offset moves each
			// label about half a slot to the right. Example: 12 labels over 600 px give 13 lines,
			// 50 px apart, and an offset of (int)(3 + 25) = 28.
			if (isBarView) num_h++;
			
			hstep = chartWidth / (num_h - 1);

			int offset = 0;

			if (isBarView) {
				offset = (int) (chartWidth / 200 + hstep / 2.f);				
			}

			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(hlabel_font_f * label_size);

			for (int i = 0; i < num_h; i++) {
				float x = marginLeft + i * hstep;

				paint.setColor(gridColor);
				paint.setAntiAlias(false);

				canvas.drawLine(x, marginTop, x, height - marginBot, paint);

				// The extra bar line has no label.
				if (i < hLabels.size()) {
					paint.setColor(labelColor);
					paint.setAntiAlias(true);
					canvas.drawText(hLabels.get(i), x + offset, height - marginBot * 0.3f, paint);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// A positive layout size wins over the measure spec. MATCH_PARENT and WRAP_CONTENT are
		// negative, so they keep the spec size.
		int w = getLayoutParams().width;
		int h = getLayoutParams().height;

		if (w > 0)
			width = w;
		if (h > 0)
			height = h;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Stored for onDraw, which lays out everything from these sizes.
		width = w;
		height = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Each draw starts from the raw data bounds, so rounded values from an earlier drawGrid do
		// not carry over.
		xMax = xMaxData;
		xMin = xMinData;
		yMax = yMaxData;
		yMin = yMinData;

		// Left and right margins are also fractions of the height, not the width; the top margin
		// is 30% of the bottom margin.
		marginLeft = marginLeft_f * height;
		marginRight = marginRight_f * height;

		if (marginBot_px != 0)
			marginBot = marginBot_px;
		else marginBot = marginBot_f * height;
		
		marginTop = 0.3f * marginBot;

		chartHeight = height - marginTop - marginBot;
		chartWidth = width - marginLeft - marginRight;

		// draw background
		if (backgroundColor != Color.TRANSPARENT) {

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);
			canvas.drawRect(marginLeft, marginTop, marginLeft + chartWidth, marginTop + chartHeight, paint);
		}

		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(gridColor);
		paint.setAntiAlias(true);

		// draw box (border)
		canvas.drawRect(marginLeft, marginTop, marginLeft + chartWidth, marginTop + chartHeight, paint);

		// The grid needs both label lists, unless dynamic labels create them.
		if (((hLabels.size() > 0) && (vLabels.size() > 0)) || dynamic_labels)
			drawGrid(canvas);

		// draw charts
		paint.setAntiAlias(true);

		// Series are drawn from last to first, so the series at index 0 ends up on top.
		for (int i = chartList.size() - 1; i >= 0; i--) {

			if (chartList.get(i).visible)
				drawChart(canvas, i);
		}
	}

	public abstract void drawChart(Canvas canvas, int index);
}
