/*
 * Extends the support ViewPager only to guard onInterceptTouchEvent; both constructors pass
 * straight through, so it can be created in code or from an XML layout.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Workaround for ViewPager from the support library holding zoomable PhotoViews: exceptions thrown
 * while intercepting touch events (a pinch zoom can hand the pager a stale pointer index) are
 * caught instead of crashing the app.
 */
public class HackyViewPager extends ViewPager
{

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from the base implementation is logged and the event is
        // treated as not intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Returning false after a caught exception leaves the gesture to the child view, such as
        // the zoomed PhotoView.
        return false;
    }
}
