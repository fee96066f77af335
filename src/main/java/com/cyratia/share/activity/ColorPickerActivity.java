/*
 * Presents a full-screen color picker and hands the chosen color back to the caller as an activity
 * result. onCreate reads a title, a start color, an int param1 and an optional list of preset
 * colors from the intent extras. It then stacks a title bar, the ColorPickerView, an optional
 * scrolling row of preset buttons and a Cancel/OK row. The view reports every color change through
 * onColorChanged, which the activity overrides to repaint the title bar and buttons in that color
 * and show its hex value. OK returns the view's current color as "color1" and "color2" together
 * with "param1".
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class ColorPickerActivity extends Activity {
    private static int[] styles = {
            android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light, android.R.style.Theme_Material, android.R.style.Theme_Material_Light,};
    private static int def_style = 1;
    ColorPickerView cpv;
    private Context ctx;
    /**
     * b_h is the height of the button rows in pixels, b_w the width of one preset button.
     */
    private int b_h, b_w;
    private int scroll_h;
    private Button but1, but2, but3;
    private String title;
    private TextView title_view;
    private int init_color;
    private HorizontalScrollView sc;
    /**
     * pre_but[i] shows predef_colors.get(i), so indexes in the two match.
     */
    private Button[] pre_but;
    /**
     * The last preset button whose color matched in highlightButton; the row scrolls to it.
     */
    private Button cur_but;
    /**
     * Copied from the "param1" extra unchanged into the result, -1 when absent.
     */
    private int param1;

    private int screen_w, screen_h;


    private ArrayList<Integer> predef_colors;

    /**
     * Converts dp to pixels, rounding to nearest: 60 dp at 320 dpi gives 60 * 2 + 0.5 = 120.5,
     * truncated to 120.
     */
    private int DipToPixels(float dips) {
        return (int) (dips * (ctx.getResources().getDisplayMetrics().densityDpi / 160F) + 0.5);

    }

    /**
     * Only valid after onCreate has created the list; preset buttons are built once in onCreate
     * from the list size at that time, so later additions get no button.
     */
    public void addPredefinedColor(int color) {
        predef_colors.add(color);
    }

    /**
     * Picks a color by dragging: the hue bar on top slides sideways to choose hue, and the
     * saturation/value square below slides under a crosshair fixed at the view's center, so the
     * color is whatever lies under that center.
     */
    private static class ColorPickerView extends View {
        /**
         * Hue in degrees, 0..360.
         */
        private float current_hue = 0;
        private int current_rgb = 0;
        private int width = 600, height = 800;
        private int huebar_height = 0;
        private int matrix_width = 0, matrix_height = 0;
        /**
         * hue_xoff is the resting shift of the hue bar; during a drag the down x is subtracted
         * from it and hue_xcur holds the finger x, so their sum is the shift plus the drag
         * distance.
         */
        private float hue_xoff = 0, hue_xcur = 0;
        /**
         * Same scheme for the matrix: xoff + xcur and yoff + ycur are its on-screen translation,
         * and zero puts the matrix center under the crosshair, i.e. saturation 0.5 and value 0.5.
         */
        private float xoff = 0, yoff = 0;
        private float xcur = 0, ycur = 0;
        /**
         * button_down marks a drag that began in the matrix, hue_down one that began in the hue
         * bar; each keeps the rest of its gesture in its own branch of onTouchEvent.
         */
        private boolean button_down = false, hue_down = false;
        private Bitmap huebar_bmp;
        private Context ctx;

        public ColorPickerView(Context context) {
            super(context);
            init(context);
        }

        public ColorPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);

        }

        public ColorPickerView(Context context, AttributeSet attrs,
                               int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        // black text on bright colors, white text on dark ones
        public static int text_color(int rgb) {
            // Sums the channels against 400: pure yellow gives 255 + 255 + 0 = 510 and gets black
            // text, pure red gives 255 and gets white.
            int grey2 = Color.red(rgb) + Color.green(rgb) + Color.blue(rgb);
            if (grey2 > 3 * 100 + 100) return 0xff000000;
            return 0xffffffff;
        }

        /**
         * Sizes the hue bar to 60 dp in pixels with the same rounding as DipToPixels.
         */
        void init(Context context) {
            ctx = context;
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            float scale = ctx.getResources().getDisplayMetrics().densityDpi;
            huebar_height = (int) (60.0f * (scale / 160.0f) + 0.5);

        }

        /**
         * Builds a strip two widths wide where hue runs 0..360 across each w pixels and then
         * repeats, so a window of width w taken at any offset in (-w, 0] is a seamless hue ring;
         * with w = 1000, pixel 1250 gets hue 450 - 360 = 90.
         */
        Bitmap create_huebar_bitmap(int w, int h) {
            Bitmap bmp = Bitmap.createBitmap(2 * w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            for (int x = 0; x < 2 * w; x++) {
                float hue = x * 360f / w;
                if (hue > 360) hue -= 360;
                paint.setColor(hsv_to_color(hue, 1, 1));
                canvas.drawLine(x, 0, x, h, paint);
            }
            return bmp;
        }

        /**
         * Takes hue in degrees and s, v in 0..1, and forces the alpha to fully opaque.
         */
        int hsv_to_color(float h, float s, float v) {
            float c[] = new float[]{h, s, v};
            int color = Color.HSVToColor(c);
            color |= 0xff000000;
            return color;
        }

        /**
         * Called after every change from setCurrentColor or a drag; empty here and overridden in
         * onCreate.
         */
        public void onColorChanged(int color) {
        }

        /**
         * Inverse of updateCurrentColor: turns the color's HSV into the offsets that put it under
         * the crosshair and clears drag deltas. Saturation 1 gives xoff = -matrix_width/2, moving
         * the matrix's right edge, the pure hue, to the center. The offsets scale with sizes set
         * in onSizeChanged, which before the first layout are 600 for width and 0 for the matrix.
         * current_rgb keeps the exact given value.
         */
        public void setCurrentColor(int rgb) {
            this.current_rgb = rgb;
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            this.current_hue = hsv[0];
            // With width 1000 and hue 90, hue_xoff = 500 - 250 = 250; onDraw wraps it to -750, so
            // bitmap pixel 1250, hue 90, lands at screen x 500.
            this.hue_xoff = width / 2 - hsv[0] * width / 360;
            this.xoff = matrix_width * (0.5f - hsv[1]);
            this.yoff = matrix_height * (hsv[2] - 0.5f);
            this.xcur = 0;
            this.ycur = 0;

            onColorChanged(current_rgb);

            this.invalidate();
        }

        public int getCurrentColor() {
            return this.current_rgb;
        }

        /**
         * Saturation is 0.5 - (xoff + xcur)/matrix_width and value 0.5 + (yoff +
         * ycur)/matrix_height; the clamping in onTouchEvent keeps both sums within half the
         * matrix, so a sum of -matrix_width/2 gives saturation 1.
         */
        private void updateCurrentColor() {
            float hue = this.current_hue;

            float hsv_sat = 0.5f - (xoff + xcur) / matrix_width;
            float hsv_val = 0.5f + (yoff + ycur) / (matrix_height);

            current_rgb = hsv_to_color(hue, hsv_sat, hsv_val);

            onColorChanged(current_rgb);
            this.invalidate();
        }

        /**
         * Takes whatever size the parent offers, ignoring the measure mode; the activity gives it
         * weight 1 to fill the space between title and buttons.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(measureWidth, measureHeight);
        }

        /**
         * The matrix spans the full width and everything below the hue bar; these sizes drive the
         * offset-to-color math.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            width = w;
            height = h;
            matrix_width = w;
            matrix_height = h - huebar_height;
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int matrix_height = height - huebar_height;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffbbbbbb);

            canvas.drawRect(0, 0, width, height, paint);

            // The fully saturated, fully bright color of the current hue, found at the matrix's
            // right edge.
            int color1 = hsv_to_color(this.current_hue, 1, 1);

            canvas.save();
            {
                // Multiplying a top-to-bottom white-to-black ramp with a left-to-right
                // white-to-hue ramp makes value fall downward and saturation rise rightward, as
                // updateCurrentColor assumes.
                LinearGradient shader1 = new LinearGradient(0, 0, 0, matrix_height, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
                LinearGradient shader2 = new LinearGradient(0, 0, width, 0, 0xffffffff, color1, Shader.TileMode.CLAMP);
                ComposeShader shader = new ComposeShader(shader1, shader2, PorterDuff.Mode.MULTIPLY);

                // Shifts by the current offsets so the chosen point sits under the fixed
                // crosshair; the frame drawn next moves with it.
                canvas.translate(xoff + xcur, huebar_height + yoff + ycur);

                paint.setStyle(Paint.Style.FILL);
                paint.setShader(shader);

                canvas.drawRect(0, 0, width, matrix_height, paint);
                paint.setShader(null);

                // Draw Rectangle
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(0xff000000);
                canvas.drawRect(0, 0, width, matrix_height, paint);

            }
            canvas.restore();

            float scale = getResources().getDisplayMetrics().densityDpi;

            // Draw Crosshair
            {
                int text_col = text_color(current_rgb);
                // Crosshair circle radius of 6 dp; the lines stop at its edge so the center stays
                // visible.
                float scale_h = 6 * scale / 160.0f;

                float cx = width / 2 + 1;
                float cy = huebar_height + matrix_height / 2;

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(text_col);
                paint.setStrokeWidth(1);

                canvas.drawCircle(cx, cy, scale_h, paint);

                canvas.drawLine(cx, cy - matrix_height / 2, cx, cy - scale_h, paint);
                canvas.drawLine(cx, cy + scale_h, cx, cy + matrix_height / 2, paint);
                canvas.drawLine(cx - width / 2, cy, cx - scale_h, cy, paint);
                canvas.drawLine(cx + scale_h, cy, cx + width / 2, cy, paint);
            }

            // Draw Hue Selector
            {
                // Built once, on the first draw, from the width at that time, then reused.
                if (huebar_bmp == null)
                    huebar_bmp = create_huebar_bitmap(this.width, huebar_height);

                // Wraps the shift into (-width, 0] so the double-width bitmap always covers the
                // whole bar.
                float x = hue_xoff + hue_xcur;
                while (x > 0) x -= this.width;
                while (x < -this.width) x += this.width;

                canvas.drawBitmap(huebar_bmp, x, 0, null);

                paint.setColor(0xff000000);
                paint.setStrokeWidth(1.5f * scale / 160.0f);
                {
                    float cx = width / 2 + 1;

                    canvas.drawLine(cx, 0, cx, huebar_height, paint);
                }

                paint.setStrokeWidth(1);
                canvas.drawRect(0, 0, width, huebar_height, paint);
            }
        }


        /**
         * A gesture goes to the hue bar if the bar is already being dragged, or if it starts there
         * while no matrix drag is active; otherwise it drags the matrix. Returning true keeps the
         * rest of the gesture coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent me) {
            int action = me.getAction();
            float x = me.getX();
            float y = me.getY();

            // Hue Change
            if (hue_down || (!button_down && y < huebar_height)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    hue_down = true;

                    // Subtracting the down x leaves hue_xoff + hue_xcur unchanged until the finger
                    // moves.
                    hue_xoff -= x;
                    hue_xcur = x;
                }
                if (action == MotionEvent.ACTION_UP) {
                    hue_down = false;

                    // Folds the drag distance into hue_xoff; the color was already recomputed by
                    // the last move.
                    hue_xoff += x;
                    hue_xcur = 0;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    hue_xcur = x;

                    // Finds the bitmap position under the center, wraps it into 0..matrix_width
                    // and scales to degrees: with hue_xoff + x = 250 and width 1000, 500 - 250 =
                    // 250 gives hue 90.
                    int hue_xpos = (int) (matrix_width / 2 - (hue_xoff + x));
                    while (hue_xpos < 0) hue_xpos += matrix_width;
                    while (hue_xpos > matrix_width) hue_xpos -= matrix_width;
                    current_hue = (hue_xpos * 360f) / matrix_width;

                    updateCurrentColor();
                }

                return true;
            }

            // Same down/move/up scheme as the hue bar; down only redraws.
            if (action == MotionEvent.ACTION_DOWN) {
                this.button_down = true;
                this.xcur = x;
                this.ycur = y;

                this.xoff -= x;
                this.yoff -= y;
                this.invalidate();
            }

            if (action == MotionEvent.ACTION_UP) {
                this.button_down = false;
                this.xcur = 0;
                this.ycur = 0;

                this.xoff += x;
                this.yoff += y;

                updateCurrentColor();
            }

            if (action == MotionEvent.ACTION_MOVE) {
                this.xcur = x;
                this.ycur = y;

                // Rewrites the offset so xoff + x stays within half the matrix, keeping saturation
                // and value in 0..1; because the anchor moves, dragging back takes effect at once.
                if (this.xoff + x > this.matrix_width / 2)
                    this.xoff = this.matrix_width / 2 - x;
                if (this.xoff + x < -this.matrix_width / 2)
                    this.xoff = -this.matrix_width / 2 - x;

                if (this.yoff + y > this.matrix_height / 2)
                    this.yoff = this.matrix_height / 2 - y;
                if (this.yoff + y < -this.matrix_height / 2)
                    this.yoff = -this.matrix_height / 2 - y;

                updateCurrentColor();
            }


            return true;
        }
    }

    /**
     * Compares only the low 24 bits, so alpha is ignored; matching buttons get opaque bold text,
     * others text at alpha 0x50 in their own contrast color. cur_but is only reassigned on a
     * match, so with no match it keeps the earlier one, and stays null, meaning no scroll, until
     * something has matched.
     */
    private void highlightButton(int rgb2, boolean high) {
        for (int i = 0; i < pre_but.length; i++) {
            Button but = pre_but[i];
            int rgb1 = Integer.valueOf(predef_colors.get(i));
            rgb1 &= 0xffffff;
            rgb2 &= 0xffffff;
            int text_color = ColorPickerView.text_color(rgb1);
            text_color &= 0xffffff;
            if (rgb2 == rgb1) {
                {
                    but.setTextColor(0xff000000 | text_color);
                    but.setTypeface(null, Typeface.BOLD);
                }
                cur_but=but;
            } else {
                but.setTextColor(0x50000000 | text_color);
                but.setTypeface(null, Typeface.NORMAL);
            }
        }

        if (cur_but == null) return;
        // Runs later on the UI thread and scrolls so the button is about one and a half widths
        // from the left: with b_w 270 and the button's left at 1080, it scrolls to 675; the first
        // buttons clamp to 0.
        sc.post(new Runnable() {
            @Override
            public void run() {
                int x = (int) (cur_but.getLeft() - b_w * 1.5f);
                if (x < 0) x = 0;
                sc.smoothScrollTo(x, 0);
            }
        });

    }

    /**
     * The field starts with six lower-case hex digits of the current RGB. OK keeps only the low 24
     * bits and forces opaque alpha, so "ff8000" and "1ff8000" both become 0xffff8000; input that
     * does not parse as an int, including "ffffffff", is ignored.
     */
    void setCurrentColorDialog() {
        MyDialog dlg = new MyDialog(this,"Color");
        final EditText edit = dlg.newEditText();
        edit.setText(String.format("%06x", cpv.getCurrentColor() & 0xffffff));
        edit.setTextSize(20);
        dlg.addView(edit);
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = edit.getText().toString();
                int rgb;
                try {
                    rgb = Integer.parseInt(s, 16);
                } catch (NumberFormatException e) {
                    // not a valid hex color, keep the current one
                    return;
                }
                rgb = 0xff000000 | (rgb & 0xffffff);
                cpv.setCurrentColor(rgb);
            }
        });
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ctx = this;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        final Point size = new Point();
        display.getSize(size);
        screen_w = size.x;
        screen_h = size.y;

        b_h = DipToPixels(60);
        scroll_h = DipToPixels(65);
        // A quarter of the screen width, so four preset buttons fit across.
        b_w = screen_w / 4;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        title = bundle.getString("title");
        init_color = bundle.getInt("color", 0xff000000);
        param1 = bundle.getInt("param1", -1);
        if (title == null) title = "";

        predef_colors = bundle.getIntegerArrayList("predefined");
        // Without a "predefined" list, the preset row is left out and the Cancel/OK row is taller.
        if (predef_colors == null) {
            predef_colors = new ArrayList<Integer>();
            b_h = DipToPixels(65);
            scroll_h = DipToPixels(70);
        }

        title_view = new TextView(ctx);
        title_view.setPadding(15, 7, 15, 7);
        title_view.setBackgroundColor(0xff505050);
        title_view.setTextColor(0xffffffff);
        title_view.setTextSize(19);
        title_view.setTextColor(0xffffffff);
        title_view.setTypeface(Typeface.MONOSPACE);
        title_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentColorDialog();
            }
        });
        but1 = new Button(ctx);
        but1.setBackgroundColor(0xffa0a0a0);
        but1.setTextSize(18);
        but1.setText("Cancel");
        // Tags identify the buttons in the shared touch listener: -1 Cancel, -2 OK, -3 Gradient2.
        but1.setTag(-1);

        but2 = new Button(ctx);
        but2.setBackgroundColor(0xffa0a0a0);
        but2.setTextSize(18);
        but2.setText("OK");
        but2.setTag(-2);

        but3 = new Button(ctx);
        but3.setBackgroundColor(0xffa0a0a0);
        but3.setTextSize(18);
        but3.setText("Gradient2");
        but3.setTag(-3);

        // Keeps the title bar and buttons in the current color with contrasting text; the title
        // reads "<title>   0xrrggbb".
        cpv = new ColorPickerView(ctx) {
            @Override
            public void onColorChanged(int color) {
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                float hsv[] = new float[3];
                Color.colorToHSV(color, hsv);

                String s = String.format("%s   0x%02x%02x%02x", title, r, g, b);

                int text_color = ColorPickerView.text_color(color);

                title_view.setBackgroundColor(color);
                title_view.setTextColor(text_color);
                title_view.setText(s);

                if (but1 != null) {
                    but1.setBackgroundColor(color);
                    but1.setTextColor(text_color);
                }

                if (but2 != null) {
                    but2.setBackgroundColor(color);
                    but2.setTextColor(text_color);
                }

                if (but3 != null) {
                    but3.setBackgroundColor(color);
                    but3.setTextColor(text_color);
                }
            }
        };

        // On touch-down it shows grey feedback, then after 500 ms Cancel finishes without a
        // result, and any other negative tag sets RESULT_OK with the color current at that moment.
        // Returning false lets the button still handle the touch itself.
        View.OnTouchListener but_listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(0xff707070);
                    ((Button) v).setTextColor(0xffffffff);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Button but = (Button) v;
                            int code = (Integer) v.getTag();
                            if (code == -1) {
                                finish();
                                return;
                            }

                            int color = cpv.getCurrentColor();

                            if (code < 0) {
                                but.setBackgroundColor(0xffa0a0a0);

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("color1", color);
                                returnIntent.putExtra("color2", color);
                                returnIntent.putExtra("param1", ColorPickerActivity.this.param1);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                    }, 500);
                }
                return false;
            }
        };

        but1.setOnTouchListener(but_listener);
        but2.setOnTouchListener(but_listener);
        but3.setOnTouchListener(but_listener);

        sc = new HorizontalScrollView(ctx);
        sc.setSmoothScrollingEnabled(true);
        sc.setHorizontalScrollBarEnabled(false);
        {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setBackgroundColor(0xff808080);

            // Buttons are numbered 1..n and tagged with their index; a tap highlights the match
            // and sets the view's color.
            final int l = predef_colors.size();
            pre_but = new Button[l];

            for (int i = 0; i < l; i++) {
                Button but = new Button(ctx);

                but.setBackgroundColor(predef_colors.get(i));
                but.setTextColor(0xffffffff);
                but.setTextSize(20);
                but.setText(String.format("%d", i + 1));
                but.setTag(i);

                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = (Integer) view.getTag();
                        int newc = predef_colors.get(i);
                        ColorPickerActivity.this.highlightButton(newc, false);
                        cpv.setCurrentColor(newc);
                    }
                });

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(b_w, b_h);
                params1.topMargin = 1;
                params1.bottomMargin = 1;
                ll.addView(but, params1);
                pre_but[i] = but;
            }
            sc.addView(ll);
        }
        LinearLayout.LayoutParams params;

        // Cancel and OK share the row equally through weight 1.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b_h);
        params.weight = 1;

        LinearLayout but_layout = new LinearLayout(ctx);
        but_layout.addView(but1, params);
        but_layout.addView(but2, params);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(title_view);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        layout.addView(cpv, params);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, b_h);

        if (predef_colors.size() > 0) layout.addView(sc, params);
        layout.addView(but_layout);
        setContentView(layout);

        if (Build.VERSION.SDK_INT >= 35) adjustLayout(layout, 0xff222222);

        // The start color goes through setCurrentColor, whose offsets depend on sizes from
        // onSizeChanged, so it is applied after a 500 ms delay rather than directly here.
        final View content = findViewById(android.R.id.content);
        content.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        cpv.setCurrentColor(init_color);
                        ColorPickerActivity.this.highlightButton(init_color, true);
                    }
                }, 500);
    }
}
