/*
 * Horizontal scroll view that neither scrolls on touch nor takes touches from its children while
 * disabled, and scrolls normally when enabled.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that takes no touches while it is disabled.
 */
public class MyScrollView extends HorizontalScrollView
{
	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The short-circuit skips super while disabled, so no scroll starts and the event is
		// reported as unhandled.
		return isEnabled() && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Returning false here leaves every touch to the child views while the view is disabled.
		return isEnabled() && super.onInterceptTouchEvent(event);
	}
}
