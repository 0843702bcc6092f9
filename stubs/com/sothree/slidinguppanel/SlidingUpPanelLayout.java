package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the sliding panel library's SlidingUpPanelLayout (no release holds all the members
 * that SlidingMapTextScreenLayout calls): written for this project from its callers, with only those
 * members. The first child is the main content, the second the panel that slides up over it from
 * the bottom: collapsed it shows the panel height, anchored the anchor fraction of this layout,
 * expanded all of it, hidden none. The allowed view modes decide which states a slide up or down
 * goes to. State changes are applied at once (no animation), and the listener hears of them on the
 * next loop, as after the library's settling.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelCollapsed(View panel);
        void onPanelExpanded(View panel);
        void onPanelAnchored(View panel);
        void onPanelHidden(View panel);
    }

    /** Set by the caller while a view mode is locked; the panel itself only keeps it. */
    public boolean locked = false;

    private PanelState panelState = PanelState.COLLAPSED;
    private PanelSlideListener panelSlideListener;
    private float anchorPoint = 1.0f;
    private int panelHeight;
    private boolean slidingEnabled = true;
    private boolean collapsedAllowed = true;
    private boolean anchoredAllowed = true;
    private boolean expandedAllowed = true;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) (68 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    /** The anchored panel takes this fraction (0 to 1) of the layout's height above the collapsed panel. */
    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
            requestLayout();
        }
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        // The flag is only stored: this stub handles no touches, so the panel never follows a
        // drag, whereas the library lets the user slide it while sliding is enabled.
        slidingEnabled = enabled;
    }

    /** Full map = COLLAPSED, split map = ANCHORED, full list = EXPANDED. */
    public void setAllowedViewModes(boolean collapsedAllowed, boolean anchoredAllowed, boolean expandedAllowed) {
        this.collapsedAllowed = collapsedAllowed;
        this.anchoredAllowed = anchoredAllowed;
        this.expandedAllowed = expandedAllowed;
    }

    public boolean isViewModeAllowed(PanelState state) {
        switch (state) {
            case COLLAPSED: return collapsedAllowed;
            case ANCHORED: return anchoredAllowed;
            case EXPANDED: return expandedAllowed;
            default: return false;
        }
    }

    private static final PanelState[] UPWARDS = {PanelState.COLLAPSED, PanelState.ANCHORED, PanelState.EXPANDED};

    /** The next allowed state above the given one, or null. */
    public PanelState nextAllowedUpSlideState(PanelState state) {
        for (int i = indexOf(state) + 1; i < UPWARDS.length; i++) {
            if (isViewModeAllowed(UPWARDS[i])) return UPWARDS[i];
        }
        return null;
    }

    /** The next allowed state below the given one, or null. */
    public PanelState nextAllowedDownSlideState(PanelState state) {
        for (int i = indexOf(state) - 1; i >= 0; i--) {
            if (isViewModeAllowed(UPWARDS[i])) return UPWARDS[i];
        }
        return null;
    }

    private static int indexOf(PanelState state) {
        // a hidden panel slides up into the lowest state
        return state == PanelState.HIDDEN ? -1 : java.util.Arrays.asList(UPWARDS).indexOf(state);
    }

    public boolean isPanelExpanded() {
        return panelState == PanelState.EXPANDED;
    }

    public boolean isPanelAnchored() {
        return panelState == PanelState.ANCHORED;
    }

    public void expandPanel() {
        setPanelState(PanelState.EXPANDED);
    }

    public void collapsePanel() {
        setPanelState(PanelState.COLLAPSED);
    }

    public void anchorPanel() {
        setPanelState(PanelState.ANCHORED);
    }

    public void hidePanel() {
        setPanelState(PanelState.HIDDEN);
    }

    private void setPanelState(final PanelState state) {
        panelState = state;
        requestLayout();
        final View panel = getChildCount() > 1 ? getChildAt(1) : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (panelSlideListener == null || panelState != state) return;
                // The library calls onPanelSlide many times as the panel moves, with the offsets
                // in between; here it is called once, with the final offset, before the state
                // callback.
                panelSlideListener.onPanelSlide(panel, slideOffset());
                switch (state) {
                    case EXPANDED: panelSlideListener.onPanelExpanded(panel); break;
                    case COLLAPSED: panelSlideListener.onPanelCollapsed(panel); break;
                    case ANCHORED: panelSlideListener.onPanelAnchored(panel); break;
                    default: panelSlideListener.onPanelHidden(panel); break;
                }
            }
        });
    }

    private float slideOffset() {
        switch (panelState) {
            case EXPANDED: return 1.0f;
            case ANCHORED: return anchorPoint;
            case COLLAPSED: return 0.0f;
            default: return -1.0f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The library throws IllegalStateException unless there are exactly two children; this
        // stub measures however many there are, giving every child after the first the full
        // height.
        for (int i = 0; i < getChildCount(); i++) {
            int childHeight = i == 0 ? height - panelHeight : height;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, r - l, getChildAt(0).getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            float offset = slideOffset();
            int visible = offset < 0 ? 0 : (int) (panelHeight + offset * (height - panelHeight));
            int top = height - visible;
            getChildAt(1).layout(0, top, r - l, top + getChildAt(1).getMeasuredHeight());
        }
    }
}
