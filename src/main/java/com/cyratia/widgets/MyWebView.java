/*
 * A WebView whose drawing can be paused: while on_draw is false, onDraw skips the base drawing,
 * and redraw turns it back on and invalidates.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

    boolean on_draw = true;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does not invalidate; the change takes effect at the next draw.
     */
    public void set_on_draw(boolean on_draw) {
        this.on_draw = on_draw;
    }

    public void redraw() {
        on_draw = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (on_draw) super.onDraw(canvas);
    }
}
