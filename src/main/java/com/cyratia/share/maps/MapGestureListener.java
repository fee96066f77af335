/*
 * Turns raw touch events into single, double and long clicks and two-finger rotation, and reports
 * them through hook methods that do nothing here and are meant to be overridden. onTouch keeps
 * state between calls: the first pointer's id and down position, the time and place of the last
 * counted down, and two java.util.Timer objects that fire long and single clicks after a delay. A
 * down starts the long-click timer, and if it comes soon after and close to the previous down it
 * reports a double click. An up with little movement schedules a single click, which a second
 * pointer or movement can cancel. A second pointer starts rotation, each move reports the angle
 * and spacing of the two pointers, and up or cancel finishes it. Timer tasks run on the timer's
 * own background thread, so onLongClick and onSingleClick are not called on the thread that
 * delivers the touch.
 */
package com.cyratia.share.maps;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class MapGestureListener implements View.OnTouchListener {

    /**
     * Delays and gaps in milliseconds, compared against MotionEvent event times and used as Timer
     * delays; LONGCLICK_THRESHOLD is how long a press must last before a long click fires.
     */
    private final long LONGCLICK_THRESHOLD = 750;
    /**
     * Delay between a qualifying up and the single-click callback; a quick second down inside this
     * window cancels it.
     */
    private final long SHORTCLICK_THRESHOLD = 150;
    /**
     * Longest gap between two downs for them to count as a double click.
     */
    private final long DOUBLECLICK_THRESHOLD = 300;
    /**
     * Longest time from the last counted down to the up for the up to schedule a single click.
     */
    private final long SINGLECLICK_THRESHOLD = 250;

    Timer long_click_timer;
    Timer single_click_timer;
    /**
     * Pointer ids of the first and second finger; -1 until a down sets them.
     */
    int id0, id1;
    /**
     * Down position of the first pointer, and also the point reported to onLongClick and
     * onSingleClick.
     */
    float x0, y0;
    /**
     * View pager page captured at down; the long click fires only if the pager is still on this
     * page and not scrolled.
     */
    int long_click_page;

    /**
     * Time of the last down that did not complete a double click; it is set to 0 after a double
     * click, so that tap's up cannot schedule a single click and a third tap starts a new pair.
     */
    long last_down_time;
    float last_down_x, last_down_y;

    /**
     * True from a second pointer with nonzero spacing until the next up or cancel.
     */
    boolean rotating;

    public MapGestureListener() {
        id0 = id1 = -1;
        long_click_page = 0;
        last_down_time = 0;
        last_down_x = last_down_y = 0;
        rotating = false;
    }

    /**
     * These hooks do nothing and the view pager getters return fixed defaults until a subclass
     * overrides them.
     */
    public void lockOverlay() {}
    public void unlockOverlay() {}
    public void disallowViewPagerInterceptTouchEvent(boolean disallow) {}
    public void onSingleTouch(int x, int y) {}
    public void onSingleClick(int x, int y) {}
    public void onDoubleClick(int x, int y) {}
    public void onLongClick(int x, int y) {}

    public void onRotateStart(double angle, double d) {}
    public void onRotateStep(double angle, double d) {}
    public boolean onRotateFinish(int id) { return false; }

    public boolean getViewPagerEnabled() { return false; }
    public int getViewPagerCurrentItem() { return 0; }
    public int getViewPagerScrollOffset() { return 0; }

    public void showToast(String msg) {
    }

    // handle single, double and long click and two-finger rotation
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        int idx = event.getActionIndex();
        long t1 = event.getEventTime();

        // cancel pending long click
        if (long_click_timer != null && (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL || count > 1)) {
            // An up, a cancel or any extra pointer ends a pending long press; Timer.cancel drops
            // its scheduled task.
            long_click_timer.cancel();
            long_click_timer = null;
        }
        boolean consumed = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a parent view pager from taking over the gesture while a finger is down.
                disallowViewPagerInterceptTouchEvent(true);
                id0 = event.getPointerId(idx);
                x0 = event.getX(idx);
                y0 = event.getY(idx);
				onSingleTouch((int)x0, (int)y0);
                lockOverlay();
                long_click_page = getViewPagerCurrentItem();
                long_click_timer = new Timer();
                TimerTask long_click_task = new TimerTask() {
                    @Override
                    public void run() {
                        if (getViewPagerScrollOffset() == 0 &&
                                getViewPagerCurrentItem() == long_click_page) {
                            onLongClick((int)x0, (int)y0);
                        }
                    }
                };
                long_click_timer.schedule(long_click_task, LONGCLICK_THRESHOLD);
                // Distance to the previous counted down, for the double-click test.
                double dist = Math.hypot(x0 - last_down_x, y0 - last_down_y);
                // Example: downs at 1000 and 1200 ms give a 200 ms gap, under 300, so any pending
                // single click is cancelled; a double click is reported only if the downs are
                // under 50 px apart, and it is reported at the first down's position.
                if (t1 - last_down_time < DOUBLECLICK_THRESHOLD) {
                    if (single_click_timer != null) {
                        single_click_timer.cancel();
                        single_click_timer = null;
                    }
                    last_down_time = 0;
                    if (dist < 50) {
                        onDoubleClick((int)last_down_x, (int)last_down_y);
                    }
                } else {
                    last_down_time = t1;
                    last_down_x = x0;
                    last_down_y = y0;
                }
                break;
            // A second finger cancels both pending clicks before rotation is checked.
            case MotionEvent.ACTION_POINTER_DOWN:
                // check for rotate
                if (single_click_timer != null) {
                    single_click_timer.cancel();
                }
                single_click_timer = null;
                if (long_click_timer != null) {
                    long_click_timer.cancel();
                }
                long_click_timer = null;
                id1 = event.getPointerId(idx);
                int i0 = event.findPointerIndex(id0);
                int i1 = event.findPointerIndex(id1);
                // Rotation needs both tracked pointers in this event.
                if (i0 == -1 || i1 == -1) break;
                float px0 = event.getX(i0);
                float py0 = event.getY(i0);
                float x1 = event.getX(i1);
                float y1 = event.getY(i1);
                double dy = y1 - py0;
                double dx = x1 - px0;
                // Angle in radians of the line from the first pointer to the second, and the
                // spacing between them.
                double a0 = Math.atan2(dy, dx);
                double d0 = Math.hypot(dx, dy);
                // Two pointers at one spot give no usable angle, so rotation does not start.
                if (d0 > 1e-6) {
                    lockOverlay();
                    rotating = true;
                    onRotateStart(a0, d0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 25 px from the down point turns the press into a drag and
                // cancels pending clicks.
                if (count == 1 && (long_click_timer != null || single_click_timer != null)) {
                    // cancel pending clicks when the finger moves
                    float x = event.getX(idx);
                    float y = event.getY(idx);
                    double d = Math.hypot(x - x0, y - y0);
                    if (d > 25) {
                        if (long_click_timer != null) long_click_timer.cancel();
                        long_click_timer = null;
                        if (single_click_timer != null) single_click_timer.cancel();
                        single_click_timer = null;
                    }
                }
                // check for rotate
                if (rotating) {
                    // A step is reported only while both tracked pointers are present, but every
                    // move is consumed while rotating.
                    if (count >= 2) {
                        i0 = event.findPointerIndex(id0);
                        i1 = event.findPointerIndex(id1);
                        if (i0 != -1 && i1 != -1) {
                            px0 = event.getX(i0);
                            py0 = event.getY(i0);
                            x1 = event.getX(i1);
                            y1 = event.getY(i1);
                            dy = y1 - py0;
                            dx = x1 - px0;
                            double a = Math.atan2(dy, dx);
                            double d = Math.hypot(dx, dy);
                            if (d > 1e-6) {
                                onRotateStep(a, d);
                            }
                        }
                    }
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                disallowViewPagerInterceptTouchEvent(false);
                unlockOverlay();
                break;
            case MotionEvent.ACTION_UP:
                disallowViewPagerInterceptTouchEvent(false);
                if (count == 1) {
                    unlockOverlay();
                    float x = event.getX(idx);
                    float y = event.getY(idx);
                    double d = Math.hypot(x - x0, y - y0);
                    // Example: an up 8 px from the down and 200 ms after the last counted down
                    // schedules onSingleClick 150 ms later.
                    if (d < 12 && t1 - last_down_time < SINGLECLICK_THRESHOLD) {
                        single_click_timer = new Timer();
                        TimerTask single_click_task = new TimerTask() {
                            @Override
                            public void run() {
                                    onSingleClick((int)x0, (int)y0);
                            }
                        };
                        single_click_timer.schedule(single_click_task, SHORTCLICK_THRESHOLD);
                    }
                }
        }

        // check for rotation finish
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && rotating) {
            // consumed comes from onRotateFinish, which receives the event's pointer count.
            unlockOverlay();
            consumed = onRotateFinish(count);
            rotating = false;
        }

        return consumed;
    }
}
