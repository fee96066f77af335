/*
 * A button that clicks once when pressed and then keeps clicking while held. ACTION_DOWN clicks
 * and posts a runnable that clicks and reposts itself, first after initialDelay and then every
 * repeatInterval, until release or cancel removes it. performClick uses click_enabled to drop the
 * click the base Button fires on release, since the press has already clicked.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class AutoRepeatButton extends Button {

    private long initialDelay  = 500;
    private long repeatInterval = 120;

    private boolean click_enabled = true;

    private Runnable repeatClickRunnable = new Runnable() {
        @Override
        public void run() {
            performClick();
            postDelayed(repeatClickRunnable, repeatInterval);
        }
    };

    public AutoRepeatButton(Context context) {
        super(context);
        constructor();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructor();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        constructor();
    }

    /**
     * While click_enabled is false, the next click is swallowed but still reported as handled.
     */
    @Override
    public boolean performClick() {
        if (click_enabled)
            return super.performClick();
        else {
            click_enabled = true;
            return true;
        }
    }

    private void constructor() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: removeCallbacks(repeatClickRunnable);
                                                  click_enabled = true;
                                                  performClick();
                                                  postDelayed(repeatClickRunnable, initialDelay); break;
                    case MotionEvent.ACTION_UP:   removeCallbacks(repeatClickRunnable);
                                                  // Set after the pending repeat is removed, so only
                                                  // the base release click meets the false flag.
                                                  click_enabled = false;
                                                  break;
                    // Cancel leaves click_enabled as it was.
                    case MotionEvent.ACTION_CANCEL: removeCallbacks(repeatClickRunnable);
                                                  break;
                }
                // Returning false lets the Button's own touch handling run too, and that handling
                // issues the release click the flag then swallows.
                return false;
            }
        });
    }
}
