/*
 * Draws its first child rotated about this view's centre by a heading and maps touches back into
 * the child's unrotated frame. onMeasure makes each child a square as wide as the view's diagonal
 * and onLayout centres it, so the content covers the view at any angle. setHeading animates the
 * first child from the old to the new orientation. dispatchDraw rotates the canvas and saves the
 * inverse matrix, which dispatchTouchEvent applies to events.
 */
package com.cyratia.share.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class RotateView extends ViewGroup {
    /**
     * Degrees; Java's % keeps the sign, so values stay within (-360, 360), e.g. -30 stays -30.
     */
    float heading;
    /**
     * Smallest change setHeading acts on; initialize sets 11.25 degrees (360/32), and zero makes
     * setHeading ignore every call.
     */
    float heading_delta;
    View view;
    /**
     * Screen position of the first child's top-left corner, filled in by onLayout.
     */
    int [] screenLoc = new int[2];
    boolean rotate_events = true;
    /**
     * Inverse of the canvas matrix from the last dispatchDraw; identity before the first draw, so
     * early touches pass unchanged.
     */
    Matrix matrix = new Matrix();

    public RotateView(Context context) {
        super(context);
        initialize(context);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RotateView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public int getScreenX() {return screenLoc[0];}
    public int getScreenY() {return screenLoc[1];}

    /**
     * Converts a screen point in place into first-child coordinates: subtract the child's screen
     * position, then rotate about the view centre, which px and py give in child coordinates.
     */
    public void screenToView(float [] point) {
        point[0] -= screenLoc[0];
        point[1] -= screenLoc[1];

        float px = .5f * getWidth() - (getChildCount() > 0 ? getChildAt(0).getLeft() : 0);
        float py = .5f * getHeight() - (getChildCount() > 0 ? getChildAt(0).getTop() : 0);

        float heading = -this.heading;
        Matrix matrix = new Matrix();
        matrix.setRotate(heading, px, py);
        matrix.mapPoints(point);
    }

    void initialize(Context context) {
        view = null;
        heading_delta = 360f / 32f;
    }

    /**
     * The view always goes in at index 0, the child that screenToView and setHeading use.
     */
    public void setView(View view) {
        if(this.view != null)
            removeView(this.view);
        this.view = view;
        this.addView(view, 0);
    }
    public void delView() {
        if(this.view != null)
            removeView(this.view);
        this.view = null;
    }

    public float getHeading() {return heading;}
    public void setHeadingDelta(float deg) {this.heading_delta = deg;}
    public void setRotateEvents(boolean rotate_events) {
        this.rotate_events = rotate_events;}
    public void rotate(float deg) {setHeading(heading + deg);}
    public void rotateNoAnim(float deg) {setHeadingNoAnim(heading + deg);}

    public void setHeadingNoAnim(float heading) {
        this.heading = heading % 360;
        invalidate();
    }

    public void setHeading(float heading) {
        heading %= 360;
        if(heading_delta == 0)
            return;
        synchronized (this) {
            float dh = heading - this.heading;
            if(Math.abs(dh) < heading_delta)// no move
                return;
            this.heading = heading;
            float toDegrees = 0;
            if(dh < -180)
                toDegrees = -360;
            else if(dh > 180)
                toDegrees = 360;
            // The child starts turned by dh, which cancels the canvas already at the new heading
            // and shows the old orientation, then turns to 0. Past 180 degrees it ends at ±360
            // instead: old 10, new 350 gives dh 340, animated 340 to 360, a 20 degree turn.
            RotateAnimation q = new RotateAnimation(dh, toDegrees, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // About 22 ms per degree of dh, capped at 2 s: dh 45 gives 1000 ms, dh 90 gives 2000
            // ms.
            long duration = (long) Math.abs(dh * 8000f / 360f);
            if(duration > 2000)
                duration = 2000;
            q.setDuration(duration);
            // Without a child the animation runs on this view itself.
            View view = this;
            if(this.getChildCount() > 0)
                view = getChildAt(0);
            view.setAnimation(q);
            invalidate();
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-heading,
            .5f * getWidth(), .5f * getHeight());
        Matrix m = canvas.getMatrix();
            m.invert(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int	width = this.getWidth();
        int	height = this.getHeight();
        int count = getChildCount();
        getLocationOnScreen(screenLoc);
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            int	w = child.getMeasuredWidth();
            int	h = child.getMeasuredHeight();
            // Children are larger than the view after onMeasure, so offsets are usually negative:
            // a 300x400 view with a 500 square child gives dx -100, dy -50.
            int	dx = (width - w) / 2;
            int	dy = (height - h) / 2;
            int x = dx;
            int y = dy;
            child.layout(x, y, x + w, y + h);
            if(i == 0) {
                screenLoc[0] += dx;
                screenLoc[1] += dy;
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A 300x400 view gives 500, so the content still fills the view when turned 45 degrees.
        int	d = (int) Math.hypot(getMeasuredWidth(), getMeasuredHeight());
        int spec = MeasureSpec.makeMeasureSpec(d, MeasureSpec.EXACTLY);
        // Measure the children.
        for(int i = 0; i < getChildCount(); ++i)
            getChildAt(i).measure(spec, spec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children then receive coordinates in their unrotated frame.
        if(rotate_events) {
            float [] point = {event.getX(), event.getY()};
            matrix.mapPoints(point);
            event.setLocation(point[0], point[1]);
        }
        return super.dispatchTouchEvent(event);
    }
}
