package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ScrollView;

/**
 * Grid that can report the full height of all its items, so it can sit inside a ScrollView without
 * its own scrolling; setExpanded must be called before layout for it to take effect.
 */
public class ExpandableGridView extends GridView {
    private static final String TAG = "ExpandableGridView";

    private ScrollView parentScrollView = null;
    private int nextScrollTarget = -1;
    private boolean expanded = false;

    public ExpandableGridView(Context context) {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // ExpandableGridView will fill it's parent as much as it can. If this
            // is inside ScrollView, it would grow infinitely.
            ViewGroup.LayoutParams params = getLayoutParams();
            // Pinning the layout height to the measured value keeps later passes from growing it
            // further; this assumes layout params are already set, so it must run only after the
            // view is attached to a parent.
            params.height = getMeasuredHeight();
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A target is consumed on the first draw after it is set, whether or not the child exists
        // yet, so a position beyond the currently laid-out children is silently dropped.
        if (nextScrollTarget >= 0) {
            // Child index is relative to the views currently laid out, not the adapter position,
            // so this matches only when the grid is expanded or scrolled to the top.
            if (getChildCount() > nextScrollTarget) {
                View child = getChildAt(nextScrollTarget);
                // Skipping an already selected child avoids scrolling again on every redraw.
                if (!child.isSelected()) {
                    child.setSelected(true);

                    if (parentScrollView != null) {
                        scrollToView(parentScrollView, child);
                    } else {
                        smoothScrollToPosition(nextScrollTarget);
                    }
                }
            }
            setNextScrollTargetItem(-1);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setNextScrollTargetItem(int position) {
        // The parent lookup runs once; after a ScrollView is found it is cached, and if none is
        // found the search repeats on every call.
        if (parentScrollView == null) {
            setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            // Lookup a parent ScrollView
            ViewParent parent = getParent();
            while (!(parent instanceof ScrollView) && parent != null) {
                parent = parent.getParent();
            }

            if (parent != null) {
                parentScrollView = (ScrollView) parent;
            }
        }

        nextScrollTarget = position;
    }

    private void scrollToView(ScrollView scrollView, View view) {
        Point p = new Point();
        // Starts from the child's own parent so the first step adds the child's offset within this
        // grid.
        getDeepChildOffset(scrollView, view.getParent(), view, p);
        // scroll view to desired position
        scrollView.smoothScrollTo(0, p.y);
    }

    /**
     * Find the x,y position of a descendant view within a parent view
     *
     * @param mainParent    the base parent view
     * @param parent        the current parent view
     * @param descendant    the descendant view for which the x,y position should be determined
     * @param result        the result point where the current position is stored
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent,
                                    final View descendant, final Point result){
        ViewGroup parentGroup=(ViewGroup) parent;
        result.x+=descendant.getLeft();
        result.y+=descendant.getTop();
        // Stops at the given ScrollView; if it is not an ancestor, the walk reaches a
        // non-ViewGroup parent and the cast fails.
        if(parentGroup.equals(mainParent)){
            return;
        }else{
            getDeepChildOffset(mainParent,parentGroup.getParent(), parentGroup, result);
        }
    }


}
