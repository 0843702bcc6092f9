/*
 * A ScrollView that smooth-scrolls vertically to a nested descendant, finding its offset by adding
 * each view's left and top positions up the parent chain until this scroll view is reached.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public class ChildScrollableScrollView extends ScrollView {

	public ChildScrollableScrollView(Context context) {
		super(context);
	}
	
	public ChildScrollableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ChildScrollableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void scrollToChildView(View childView) {
		if(childView != null) {
			scrollToView(childView);
		}
	}
	
	private void scrollToView(View itemView) {
		// Horizontal scroll stays at 0; only the vertical offset is used.
		smoothScrollTo(0, getDeepChildVerticalOffset(itemView));
	}
	
	/**
	 * The child must be a descendant of this view. For example, a child at top 40 inside a layout
	 * at top 100 gives 140.
	 */
	public int getDeepChildVerticalOffset(View child) {
	    Point childOffset = new Point();
	    getDeepChildOffset(this, child.getParent(), child, childOffset);
	    return childOffset.y;
	}
	
	/**
	 * Each parent is cast to ViewGroup; the x sum is accumulated but never read.
	 */
	private void getDeepChildOffset(ViewGroup mainParent, ViewParent parent, View child, Point accumulatedOffset) {
	    ViewGroup parentGroup = (ViewGroup) parent;
	    accumulatedOffset.x += child.getLeft();
	    accumulatedOffset.y += child.getTop();
	    if (parentGroup.equals(mainParent)) {
	       return;
	    }
	    getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
	}
	
}
