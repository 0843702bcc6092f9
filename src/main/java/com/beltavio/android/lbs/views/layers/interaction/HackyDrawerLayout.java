package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Workaround for DrawerLayout from the support library: exceptions thrown while intercepting
 * touch events are caught instead of crashing the app.
 */
public class HackyDrawerLayout extends DrawerLayout
{

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any Throwable from the base implementation is logged and the event is treated as not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable t) {
        	t.printStackTrace();
        }

        return false;
    }
}
