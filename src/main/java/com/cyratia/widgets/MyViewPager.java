/*
 * A ViewPager with a touch switch, a size callback and no saved state. enabled gates both touch
 * entry points, and setAlwaysEnabled can pin it on so that later setEnabled calls are ignored.
 * Size changes go to an optional listener in place of the base handler, and each scroll records
 * the current page and pixel offset in public fields.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    Context context;
    OnSizeChangeListener sc_listener;

    public int scroll_page, scroll_offset;

    boolean always_enabled = false, enabled = true;

    // CONSTRUCTORS

    public MyViewPager(Context context) {
        super(context);
        this.context = context;
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // SAVE AN EMPTY STATE

    @Override
    public Parcelable onSaveInstanceState() {
        // The base state is built but discarded, so no page position is saved.
        super.onSaveInstanceState();
        return(AbsSavedState.EMPTY_STATE);
    }

    // ON SIZE CHANGE

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)    {
        // The base onSizeChanged is not called; only the listener hears of the change.
        if (sc_listener != null)
            sc_listener.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    // ON PAGE SCROLL

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scroll_page = position;
        scroll_offset = positionOffsetPixels;
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    // SIZE CHANGE LISTENER

    public static class OnSizeChangeListener {
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {}
    }

    public void setOnSizeChangeListener(OnSizeChangeListener l) {
        sc_listener = l;
    }

    /**
     * Reports this class's own flag, not the View enabled state, which setEnabled never passes to
     * super.
     */
    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public void setEnabled(boolean enabled) {
        if (! always_enabled) this.enabled = enabled;
    }

    public void setAlwaysEnabled(boolean always_enabled) {
        this.always_enabled = always_enabled;
        if (always_enabled)
            enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled)
            return super.onTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here as well lets child views keep their own touches while the pager
        // neither intercepts nor handles swipes.
        if (enabled)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }
}
