/*
 * Draws a readout by hand: a small label at top left, a large value near the middle, and a unit
 * beside the value or at bottom right. onDraw derives every text size from one scale and picks the
 * value's layout from its content: a clock with colons, two lines split by ';', a decimal with a
 * small point, or plain text. setIntValue counts the shown number toward a target on a background
 * thread and posts each step to the UI thread.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cyratia.share.system.MyThread;

public class DataView extends View {

    Context context;
    Paint paint;

    int width, height;
    String label, unit, value;
    /**
     * intValue is the target of setIntValue's count and curValue is the number shown so far; they
     * differ only while a count runs.
     */
    int intValue=0, curValue=0;
    /**
     * Bound to the constructing thread's looper, it carries each counting step back to that
     * thread.
     */
    Handler handler = new Handler();

    Typeface tface = Typeface.MONOSPACE;

    int disp_width=0, label_clr= Color.rgb(200, 200, 200);
    int value_clr=Color.WHITE, unit_clr =Color.WHITE;

    float text_size_f=1.0f, val_size_f=1.0f;
    boolean center=false, marker=false;

    double offset;

    Rect bounds = new Rect();

    public DataView(Context context) {
        super(context);
        paint = new Paint();
        init(context);
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init(context);
    }

    public DataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        init(context);
    }

    int DipToPixels(float dip) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // densityDpi over the 160 dpi baseline, rounded to nearest; at 480 dpi, 1 dip gives 3 px.
        float scale = dm.densityDpi / 160.0f;
        return (int) (dip * scale + 0.5);
    }

    void init(Context context) {

        this.context = context;
    }

    void drawHline(Canvas c, float x, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        c.drawLine(x, 0.35f*height, x, 0.85f*height, paint);
    }

    void drawArrow(Canvas c, float x, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        float h = 0.5f*height, w = 0.03f*h;

        Path arrowhead = new Path();
        arrowhead.moveTo(-w, 0);
        arrowhead.lineTo(-w, -h);
        arrowhead.lineTo(-5*w, -h);
        arrowhead.lineTo(0, -h-1.8f*5*w);
        arrowhead.lineTo(5*w, -h);
        arrowhead.lineTo(w, -h);
        arrowhead.lineTo( w, 0);
        arrowhead.close();

        // The arrow is built around the origin, so translating puts its base at (x, 85% of
        // height); with height 200 the tip lands at y = 170 - 100 - 27 = 43. Restore undoes the
        // translation before any text is drawn.
        c.save();
        c.translate(x, 0.85f*height);
        c.drawPath(arrowhead, paint);
        c.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // tss, in pixels per dip, is cut by 10% when the view is narrower than disp_width and
        // capped at height/90; label, value and unit sizes are 18, 46 and 20 times it. At 320 dpi
        // and 200 px tall, tss = 2, giving 36, 92 and 40.
        float tss = DipToPixels(1), vss;

        if (width < disp_width) tss *= 0.90f;
        tss *= text_size_f;
        if (tss > height/90.0f) tss = height/90.0f;

        vss = 46 * tss * val_size_f;

        int vs = (int)  vss, ts = (int) (18.0f*tss);
        int us = (int) (20.0f*tss);

        int h = height, midx = width/2;

        if (marker) drawArrow(canvas, midx, label_clr);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // DRAW LABEL

        if (label != null) {
            paint.setTextSize(ts);
            paint.setColor(label_clr);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.LEFT);

            // Measuring a string of all 'H's gives a baseline height that does not depend on which
            // letters the label holds.
            String str = label.replaceAll(".", "H");

            paint.getTextBounds(str, 0, label.length(), bounds);
            int textlin_width = bounds.width(), textlin_height = bounds.height();

            // The inset is 6% of the height, at most 20 px; with height 200 it is 12, and capitals
            // start 15 px down.
            float x = 0.06f*height;
            if (x > 20) x = 20;

            canvas.drawText(label, x, 1.25f*x + textlin_height, paint);
        }

        // DRAW VALUE

        float x, y;

        // vertical shift of the value, also applied to the unit
        float vvdy = 0;

        if (value != null) {
            x = 0.67f*width;

            paint.setTextSize(vs);
            paint.setColor(value_clr);
            paint.setTypeface(tface);

            // Measuring as many '0's in the value typeface keeps the size independent of the
            // digits shown, so a counting value does not jump. A ';' value counts as two lines:
            // half as wide and twice as tall.
            String str = value.replaceAll(".", "0");
            paint.getTextBounds(str, 0, value.length(), bounds);

            int textlin_width = bounds.width(), textlin_height = bounds.height();
            if (value.indexOf(";") != -1) {
                textlin_width /= 2;
                textlin_height *= 2;
            }

            // CHECK IF VALUE WIDTH EXCEEDS DISPLAY WIDTH

            if (val_size_f >= 1.0) {
                // At full size or more, a value wider than 90% of the view is shrunk to fit, but
                // not below label size: vs 92, width 300 and a measure of 400 give
                // int(0.9*92*300/400) = 62.
                if (textlin_width > 0.9f*width) {
                    vs = (int) (0.9 * vs * width / textlin_width);
                    if (vs < ts) vs = ts;
                    paint.setTextSize(vs);
                    paint.getTextBounds(str, 0, value.length(), bounds);
                    textlin_width = bounds.width();
                    textlin_height = bounds.height();
                }
            }

            // Average glyph width; the offset, the clock gaps and the decimal layout are measured
            // in these steps.
            float step_width = (float)textlin_width/(float)value.length();
            y = (h + textlin_height)/2;

            // The baseline drops below centre by 9% of the height, or by 3% for views wider than
            // three heights; the unit reuses this shift.
            vvdy = 0.09f*h;
            if (width > 3*h) vvdy = 0.03f*h;
            y += vvdy;

            if (! center) {
                paint.setTextAlign(Paint.Align.RIGHT);
            } else {
                x = width/2;
                paint.setTextAlign(Paint.Align.CENTER);
            }

            // X FOR RENDERING

            x -= offset*step_width;

            // Values with no '.', or of 8 or more characters, take the clock, two-line or plain
            // layouts; shorter ones with a '.' are drawn as decimals.
            if (value.indexOf(".") == -1 || value.length() >= 8) {
                if (value.indexOf(":") != -1) {
                    if (value.length() == 5) {
                        // RENDER 03:22
                        String s, t;
                        // Minutes and seconds are padded with spaces so both share the anchor yet
                        // leave a one-character gap between them, and the colon is drawn smaller
                        // and raised; non-monospace typefaces get four more spaces on each.
                        s = value.substring(0, 2) + "   ";
                        t = "   " + value.substring(3, 5);
                        if (tface != Typeface.MONOSPACE) {
                            s += "    ";
                            t = "    " + t;
                        }
                        // DRAW
                        float svdf = 0.25f;
                        canvas.drawText(s, x+svdf*step_width, y, paint);
                        canvas.drawText(t, x-svdf*step_width, y, paint);
                        paint.setTextSize((int) (0.65f*vs));
                        y -= 0.22f*textlin_height;
                        canvas.drawText(":", x, y, paint);
                    }
                    else {
                        String s = "", t = "";
                        // For hh:mm:ss, hours and seconds share one string around a run of spaces,
                        // and the minutes are drawn as a second string from the same x and
                        // alignment, so centred text puts them in that gap; 9 characters mean a
                        // three-digit first field. Other lengths with a colon draw only the
                        // colons.
                        if (value.length() == 8) {
                            s = value.substring(0, 2);
                            if (tface == Typeface.MONOSPACE)
                                s += "   ";
                            else
                                s += "       ";
                            s += value.substring(6, 8);
                            t = value.substring(3, 5);
                        }
                        if (value.length() == 9) {
                            s = value.substring(0, 3);
                            if (tface == Typeface.MONOSPACE)
                                s += "   ";
                            else
                                s += "       ";
                            s += value.substring(7, 9) + " ";
                            t = value.substring(4, 6);
                        }
                        canvas.drawText(s, x, y, paint);
                        canvas.drawText(t, x, y, paint);
                        paint.setTextSize((int) (0.63f*vs));
                        if (tface == Typeface.MONOSPACE)
                            canvas.drawText(":   :", x, y-0.22f*textlin_height, paint);
                        else
                            canvas.drawText(":        :", x, y-0.22f*textlin_height, paint);
                    }
                    paint.setTextSize(vs);
                } else
                if (value.indexOf(";") != -1) {
                    // Splits at the first ';' and draws the two parts above and below the
                    // baseline.
                    int p = value.indexOf(";");
                    String s = value.substring(0, p);
                    String t = value.substring(p+1);
                    canvas.drawText(s, x, y-0.8f*textlin_height, paint);
                    canvas.drawText(t, x, y+0.7f*textlin_height, paint);
                }
                else
                    canvas.drawText(value, x, y, paint);
            }
            else {
                String x_str = value.substring(0, value.indexOf("."));
                String y_str = value.substring(value.indexOf(".")+1);

                paint.setTextAlign(Paint.Align.LEFT);

                paint.getTextBounds(x_str, 0, x_str.length(), bounds);
                float xw = bounds.width();

                paint.getTextBounds(y_str, 0, y_str.length(), bounds);
                float yh = bounds.height();

                // The block width is the integer width, plus a 0.7-step gap holding the small dot,
                // plus the fraction's bounds height; right-aligned values start the block at x
                // minus that width less 0.3 step. With xw 50, step 28 and yh 40, w = 109.6 and the
                // integer starts at x - 101.2.
                float w = yh + xw + 0.7f*step_width;

                float dx = w;
                if (center) dx /= 2; else dx -= 1.0f*0.3f*step_width;

                canvas.drawText(x_str, x - dx, y, paint);
                canvas.drawText(y_str, x - dx + xw + 0.7f*step_width, y, paint);

                paint.setTextSize((int) (0.64f*vs));
                canvas.drawText(".", x - dx + xw + 0.7f*step_width -0.57f*step_width, y, paint);
                paint.setTextSize(vs);
            }
        }

        // DRAW UNIT

        if (unit != null) {
            // A leading '+' sends the unit to the bottom right; the '+' is still drawn.
            boolean at_bottom = unit.startsWith("+");

            paint.setColor(unit_clr);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(us);

            int p = unit.length();
            paint.getTextBounds(unit, 0, p, bounds);

            x = 0.73f*width;
            y = (h + bounds.height())/2 + 1.15f*vvdy;

            if (at_bottom) {
                // Offset from the right edge by 11.5 scale units per character: three characters
                // at tss 2 start 69 px from the edge.
                x = width - 11.50f * p * tss;
                y = 0.94f * h;
            }

            canvas.drawText(unit, x, y, paint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width =  MeasureSpec.getSize(widthMeasureSpec),
            height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setLabel(String l) {
        label = l;
        setContentDescription(l);
    }

    public void setUnit(String u) {
        unit = u;
    }

    public void setValue(String v) {
        value = v;
    }

    public void setIntValue(int v) {
        // Same target: redraw the number shown so far and start nothing.
        if (intValue == v) {
            setValue(""+curValue);
            invalidate();
            return;
        }
        // While a count runs, the shown number differs from the target; that count just takes the
        // new target, because its loop rereads intValue on each pass.
        boolean busy = intValue != curValue;
        intValue = v;
        if (busy) return;

        new MyThread() {
            @Override
            public void run() {
                while (curValue != intValue) {
                    int d = intValue - curValue, s = Math.abs(d);
                    // Each step moves a fifth of the remaining distance plus one, and never goes
                    // past the target: 0 to 23 goes 5, 9, 12, 15, 17, 19, 20, 21, 22, 23.
                    curValue += (d > 0 ? 1 : -1)*(s/5+1);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DataView.this.setValue(""+curValue);
                            invalidate();
                        }});
                    sleep(500);
                }
            }
        }.start();
    }

    public void setDisplayWidth(int disp_width) {
        this.disp_width = disp_width;
    }

    public void setLabelColor(int label_clr) {
        this.label_clr = label_clr;
    }

    public void setUnitColor(int unit_clr) {
        this.unit_clr = unit_clr;
    }

    public void setValueColor(int value_clr) {
        this.value_clr = value_clr;
    }

    public void setFont(Typeface tface) {
        this.tface = tface;
    }

    public void setTextSizeFactor(float text_size_f) {
        this.text_size_f = text_size_f;
    }

    public void setValueSizeFactor(float val_size_f){
        this.val_size_f = val_size_f;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}
