/*
 * Hosts a sliding panel over a map with three view modes: COLLAPSED shows the full map, ANCHORED a
 * split map with a POI gallery, and EXPANDED a full text list. Panel callbacks, handle clicks and
 * vertical flings all end in adjustPanelView, which cross-fades gallery and list, sets handle and
 * headline visibility, records lastPanelState and recolors the category bar. A mode the panel does
 * not allow is undone by posting a short delayed move back to lastPanelState. Geometry comes from
 * drawLayer: its first call measures heights and sets the anchor point, its second marks the panel
 * measured, and adjustPanelView only requests a redraw before that.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.ViewTransformationController;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.List;

/**
 * Painted through drawLayer as an LbsLayer rather than through its own onDraw; drawLayer forwards
 * to the category bar first, then to gallery and list.
 */
public class SlidingMapTextScreenLayout extends LinearLayout implements LbsLayer {

	private static final String TAG = "SlidingMapTextScreenLayout";

	private final static float NO_SPLIT_ALLOWED_ANCHOR_POINT = 0.01f;
	/**
	 * Every deferred lock and state correction uses this delay, so it runs after the current panel
	 * callback has returned.
	 */
	private final static int PANEL_CORRECTION_DELAY_ms = 5; // Just a short delay needed before action

	private BELTAVIOLbsBaseActivity lbsController = null;
	private boolean isVisible = true;
	/**
	 * Last state that was allowed when adjustPanelView applied it; the panel callbacks and
	 * lockSplitMapPanel fall back to it when a mode is rejected. Stays null until the first
	 * allowed adjustPanelView.
	 */
	private PanelState lastPanelState = null;
	/**
	 * True while the full text list should be in front; adjustPanelView flips it before starting a
	 * fade, so each fade starts only once per mode change.
	 */
	private boolean expandedGuiActive = false;
	/**
	 * Set only by lockSplitMapPanel; while true, setNewPanelState always anchors and the expanded
	 * and collapsed callbacks skip their handling.
	 */
	private boolean splitMapLocked = false;

	private FullTextScreenLayout fullTextView = null;
	private PoiGallery poiGalleryView = null;
	private View poiGalleryFrame = null;
	private View fullTextLayoutHeadline = null;
	private View sliderHandleUp = null;
	private View sliderHandleDown = null;

	private SlidingUpPanelLayout slidingPanel = null;
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();

	/**
	 * Two-pass measuring in drawLayer: the pass with drawedFirstTime computes heights and the
	 * anchor point, the next pass sets panelMeasured, which adjustPanelView waits for.
	 */
	private boolean drawedFirstTime = true;
	private boolean panelMeasured = false;
	private float calculatedSplitMapAnchorPoint = 0.0f;
	private int calculatedFullListHeight = 0;
	private float calculatedSplitMapHeight = 0.0f;

	/**
	 * Counts onPanelSlide calls since the last settle callback or fade start; drawLayer redraws
	 * gallery and list only while it is zero, so they are skipped during a drag.
	 */
	private int draggingDrawCounter = 0;

	private CategoryBar categoryBarLayer = null;
	private View categoryBarBackground = null;
	private int DEFAULT_CATEGORY_BAR_COLOR = Color.WHITE; // get from resource NOT here
	private int DEFAULT_CATEGORY_BAR_TEXT_COLOR = Color.WHITE; // get from resource NOT here
	/**
	 * Half the drag handle height as a fraction of the panel height, e.g. a 100 px handle in a
	 * 1000 px panel gives 0.05; set in the first drawLayer pass.
	 */
	private float halfDragViewHeightRatio = 0.0f;

	/**
	 * Both fades run 300 ms from opaque to transparent; their end handlers decide which content
	 * ends up in front and clickable.
	 */
	private Animation makeFullTextTransparentAnimation = null;
	private Animation makePoiGalleryTransparentAnimation = null;

	public SlidingMapTextScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be a BELTAVIOLbsBaseActivity, otherwise this cast throws
		// ClassCastException.
		lbsController = (BELTAVIOLbsBaseActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation must come before createControls, because every view lookup there uses
		// findViewById on the inflated children.
		addView(inflater.inflate(R.layout.sliding_map_text_layout, null));
		createControls(context, attrs);
		// The layout's own onDraw is skipped; its content is painted only when drawLayer is
		// called.
		setWillNotDraw(true);
	}

	// Open a gesture listener for sliding up screen
	private GestureDetector swipeSlidePanelGestureListener = new GestureDetector(
		new GestureDetector.SimpleOnGestureListener() {

			// Only vertical flings act: more than 50 px of vertical travel and more than 200 px/s.
			// E.g. a drag from y=500 to y=420 at -800 px/s is an up fling and moves the panel one
			// allowed step up.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				super.onFling(e1, e2, velocityX, velocityY);

				final int SWIPE_MIN_DISTANCE = 100;
				final int SWIPE_MAX_OFF_PATH = 50;
				final int SWIPE_THRESHOLD_VELOCITY = 200;

				if(isHorizontalLeftFling(e1.getX(), e2.getX(), velocityX, SWIPE_MIN_DISTANCE, SWIPE_THRESHOLD_VELOCITY)) {
					// currently unused
				} else if(isHorizontalRightFling(e1.getX(), e2.getX(), velocityX, SWIPE_MIN_DISTANCE, SWIPE_THRESHOLD_VELOCITY)) {
					// currently unused
				}

				if(isVerticalUpFling(e1.getY(), e2.getY(), velocityY, SWIPE_MAX_OFF_PATH, SWIPE_THRESHOLD_VELOCITY)) {
					slideUp(slidingPanel.getPanelState());
					return true;
				}
				if(isVerticalDownFling(e1.getY(), e2.getY(), velocityY, SWIPE_MAX_OFF_PATH, SWIPE_THRESHOLD_VELOCITY)) {
					slideDown(slidingPanel.getPanelState());
					return true;
				}

				return false;
		  }

		// Screen y grows downward, so an up fling ends at a smaller y; the off-path limit serves
		// here as the minimum vertical distance.
		private boolean isVerticalUpFling(float y1, float y2, float velocityY, int swipeOffPath, int swipeVelocityThreshold) {
			return y1 - y2 > swipeOffPath && Math.abs(velocityY) > swipeVelocityThreshold;
		}

		private boolean isVerticalDownFling(float y1, float y2, float velocityY, int swipeOffPath, int swipeVelocityThreshold) {
			return y2 - y1 > swipeOffPath && Math.abs(velocityY) > swipeVelocityThreshold;
		}

		private boolean isHorizontalLeftFling(float x1, float x2, float velocityX, int swipeMinDistance, int swipeVelocityThreshold) {
			return x1 - x2 > swipeMinDistance && Math.abs(velocityX) > swipeVelocityThreshold;
		}
		
		private boolean isHorizontalRightFling(float x1, float x2, float velocityX, int swipeMinDistance, int swipeVelocityThreshold) {
			return x2 - x1 > swipeMinDistance && Math.abs(velocityX) > swipeVelocityThreshold;

		}

		// Returning false on down leaves the touch to the handle's own click handling, while a
		// recognised fling consumes the release so it does not also count as a click.
		@Override 
		public boolean onDown(MotionEvent e) {
			return false;
		}
	});


	/**
	 * Wires handles, fade animations and panel callbacks to the inflated views, and registers the
	 * category bar as a sub layer that drawLayer always paints.
	 */
	private void createControls(Context context, AttributeSet attrs) {
		fullTextView = (FullTextScreenLayout) findViewById(R.id.fullTextLayout);
		poiGalleryView = (PoiGallery) findViewById(R.id.poiGallery);
		poiGalleryFrame = findViewById(R.id.poiGalleryFrame);

		sliderHandleUp = findViewById(R.id.sliderHandleUp);
		sliderHandleUp.setClickable(true);
		// A tap on a handle moves the panel one allowed step; touches first go through the fling
		// detector.
		sliderHandleUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slideUp(slidingPanel.getPanelState());
			}
		});
		sliderHandleUp.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return swipeSlidePanelGestureListener.onTouchEvent(event);
			}
		});

		sliderHandleDown = findViewById(R.id.sliderHandleDown);
		sliderHandleDown.setClickable(true);
		sliderHandleDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				slideDown(slidingPanel.getPanelState());
			}
		});
		sliderHandleDown.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return swipeSlidePanelGestureListener.onTouchEvent(event);
			}
		});

		fullTextLayoutHeadline = findViewById(R.id.fullTextLayoutHeadline);

		// Fading the gallery hands the front to the list: at the end the gallery frame stops
		// taking clicks and the list is refreshed, made opaque and raised.
		makePoiGalleryTransparentAnimation = new AlphaAnimation(1.0f, 0.0f);
		makePoiGalleryTransparentAnimation.setDuration(300);
		makePoiGalleryTransparentAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				draggingDrawCounter = 0; // Activate redrawing of fullTextView
			}

			// The gallery frame's enabled flag also marks which content is in front; onPanelSlide
			// reads it to decide whether to switch.
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "makePoiGalleryTransparentAnimation OnAnimationEnd");
				// No more poiGallery OnClick events
				poiGalleryFrame.setEnabled(false);
				fullTextView.updateList();
				fullTextView.setAlpha(1.0f);
				fullTextView.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation animation) { } // nothing to do
		});

		// Fading the list hands the front back to the gallery: the list stays transparent and the
		// gallery frame is re-enabled and raised.
		makeFullTextTransparentAnimation = new AlphaAnimation(1.0f, 0.0f);
		makeFullTextTransparentAnimation.setDuration(300);
		makeFullTextTransparentAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				draggingDrawCounter = 0; // Activate redrawing of fullTextView
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG, "makeFullTextTransparentAnimation OnAnimationEnd");
				fullTextView.setAlpha(0.0f); // Make invisible as late as possible
				// Re-enable poiGallery OnClick events
				poiGalleryFrame.setEnabled(true);
				poiGalleryFrame.bringToFront();
			}

			@Override
			public void onAnimationRepeat(Animation animation) { } // nothing to do
		});

		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				Log.d(TAG, "onPanelSlide, offset " + slideOffset);

				// Correct PanelState, if manual dragging between two allowed panel states
				float slideDetectionPoint = (slidingPanel.getAnchorPoint() + 1.0f)/3.0f;

				// The switch point sits one third of the way from 0 to anchor+1, e.g. anchor 0.4
				// gives 0.467. Dragging below it with the list in front brings the gallery back,
				// or keeps the list when split mode is not allowed; dragging above it with the
				// gallery in front shows the list.
				if (slideOffset < slideDetectionPoint && !poiGalleryFrame.isEnabled()) {
					if (isSplitMapAllowed()) {
						expandedGuiActive = true; // To exit from FullTextView state afterwards
						adjustPanelView(PanelState.ANCHORED);
					} else {
						adjustPanelView(PanelState.EXPANDED);
					}
				} else if (isFullListAllowed() && slideOffset >= slideDetectionPoint && poiGalleryFrame.isEnabled()) {
					// Show FullTextView instead, if transition between SPLIT_MAP and FULL_TEXT detected
					adjustPanelView(PanelState.EXPANDED);
				}
				if (fullTextLayoutHeadline.getVisibility() != View.INVISIBLE) {
					fullTextLayoutHeadline.setVisibility(View.INVISIBLE); // Avoid repeated reset !
				}
				draggingDrawCounter++;
			}

			@Override
			public void onPanelExpanded(View panel) {
				Log.d(TAG, "onPanelExpanded");
				PanelState newTargetPanelState = PanelState.EXPANDED;
				if (!splitMapLocked) {
					if (slidingPanel.isViewModeAllowed(newTargetPanelState)) {
						adjustPanelView(newTargetPanelState);

						// Show list header if full screen is active
						if (fullTextLayoutHeadline.getVisibility() != View.VISIBLE) {
							fullTextLayoutHeadline.setVisibility(View.VISIBLE);
						}
						// Sliding stays enabled only while the panel is not locked.
						slidingPanel.setSlidingEnabled(!slidingPanel.locked);
						poiGalleryFrame.setEnabled(false);
					} else {
						// Revert GUI operation, if view mode not allowed: wait briefly for the
						// panel animation before restoring the previous panel state
						postDelayed(new Runnable() {
							@Override
							public void run() {
								setNewPanelState(lastPanelState);
							}
						}, PANEL_CORRECTION_DELAY_ms);
					}
				}
				draggingDrawCounter = 0; // Activate redrawing of fullTextView
			}

			@Override
			public void onPanelCollapsed(View panel) {
				Log.d(TAG, "onPanelCollapsed");
				PanelState newTargetPanelState = PanelState.COLLAPSED;
				if (!splitMapLocked) {
					if (slidingPanel.isViewModeAllowed(newTargetPanelState)) {
						adjustPanelView(newTargetPanelState);
						adjustVisibleContentHeight(newTargetPanelState);
						slidingPanel.setSlidingEnabled(!slidingPanel.locked);
					} else {
						// Revert GUI operation, if view mode not allowed
						postDelayed(new Runnable() {
							@Override
							public void run() {
								setNewPanelState(lastPanelState);
							}
						}, PANEL_CORRECTION_DELAY_ms);
					}
				}
				draggingDrawCounter = 0; // Activate redrawing of fullTextView
			}

			@Override
			public void onPanelAnchored(View panel) {
				Log.d(TAG, "onPanelAnchored");
				PanelState newPanelState = PanelState.ANCHORED;
				if (splitMapLocked || slidingPanel.isViewModeAllowed(newPanelState)) {
					adjustPanelView(newPanelState);
					adjustVisibleContentHeight(newPanelState);
					slidingPanel.setSlidingEnabled(!slidingPanel.locked);
					poiGalleryFrame.setEnabled(true);
				} else {
					// Revert GUI operation, if view mode not allowed
					postDelayed(new Runnable() {
						@Override
						public void run() {
							// Restore from last valid GUI state before anchored state
							if (lastPanelState.equals(PanelState.EXPANDED) && isFullMapAllowed()) {
								setNewPanelState(PanelState.COLLAPSED);
							} else if (lastPanelState.equals(PanelState.COLLAPSED) && isFullListAllowed()) {
								setNewPanelState(PanelState.EXPANDED);
							} else {
								setNewPanelState(lastPanelState);
							}
						}
					}, PANEL_CORRECTION_DELAY_ms);
				}
				draggingDrawCounter = 0; // Activate redrawing of fullTextView
			}

			@Override
			public void onPanelHidden(View panel) {
				Log.i(TAG, "onPanelHidden");
			}
		});

		// Connect CategoryBar
		categoryBarLayer = (CategoryBar) findViewById(R.id.categoryBar);
		subLayersToDraw.add(categoryBarLayer);
	}

	/**
	 * Maps a target state to the matching show method; a locked split map always anchors. Returns
	 * true for any non-null target even when the show method declines, and false for null.
	 */
	private boolean setNewPanelState (PanelState newPanelState) {
		boolean panelStateChanged = (newPanelState != null);
		if (panelStateChanged) {
			if (!splitMapLocked && newPanelState.equals(PanelState.EXPANDED)) {
				showFullListPanel(true);
			} else if (splitMapLocked || newPanelState.equals(PanelState.ANCHORED)) {
				showSplitMapPanel(true);
			} else if (!splitMapLocked && newPanelState.equals(PanelState.COLLAPSED)) {
				showFullMapPanel(true);
			}
		}
		return panelStateChanged;
	}

	// only for local use
	private void adjustPanelView() {
		adjustPanelView(slidingPanel.getPanelState());
	}

	/**
	 * Order: content fade, headline and handle visibility, recording lastPanelState, category bar
	 * colors. Before measurement it only requests a redraw and returns, since the second drawLayer
	 * pass calls it again.
	 */
	private void adjustPanelView(PanelState currentPanelState) {		
		Log.d(TAG, "adjustingPanelView for currentPanelState " + currentPanelState);

		if (!panelMeasured) {
			postInvalidate(); // Force drawing, if panel has not been measured yet!
			return;
		} else {
			// Entering EXPANDED from the gallery: fading the gallery out brings the list to the
			// front when the fade ends.
			if (!splitMapLocked &&
				expandedGuiActive == false &&
				currentPanelState.equals(PanelState.EXPANDED)) {
				expandedGuiActive = true;
				poiGalleryFrame.startAnimation(makePoiGalleryTransparentAnimation);
			} else if (splitMapLocked ||
				expandedGuiActive &&
				(currentPanelState.equals(PanelState.ANCHORED) || currentPanelState.equals(PanelState.COLLAPSED))) {
				expandedGuiActive = false;
				if (isSplitMapAllowed()) {
					fullTextView.startAnimation(makeFullTextTransparentAnimation);
				} else {
					poiGalleryFrame.startAnimation(makePoiGalleryTransparentAnimation);
				}
			}
		}

		// The list headline is shown only in EXPANDED; checking first avoids setting the same
		// visibility again.
		int targetVisibility = currentPanelState.equals(PanelState.EXPANDED) ? View.VISIBLE : View.GONE;
		if (fullTextLayoutHeadline.getVisibility() != targetVisibility) {
			fullTextLayoutHeadline.setVisibility(targetVisibility); // Avoid repeated reset !
		}

		final boolean lockLayoutEnabled = slidingPanel.locked; // Save for later reset
		final boolean sliderHandlesVisible = !lockLayoutEnabled;
		// Each handle is shown only while the panel is unlocked and the panel reports a next
		// allowed state in its direction.
		sliderHandleUp.setVisibility(sliderHandlesVisible && slidingPanel.nextAllowedUpSlideState(currentPanelState) != null ? View.VISIBLE : View.GONE);
		sliderHandleDown.setVisibility(sliderHandlesVisible && slidingPanel.nextAllowedDownSlideState(currentPanelState) != null ? View.VISIBLE : View.GONE);

		// Temporarily remove the lock while checking the view mode
		slidingPanel.locked = false;

		// Do update, only if view mode is allowed!
		if (slidingPanel.isViewModeAllowed(currentPanelState)) {
			// Only allowed states are recorded, so every fallback to lastPanelState targets a mode
			// that was valid when stored.
			this.lastPanelState = currentPanelState;
		}

		// Recover original lock setting
		slidingPanel.locked = lockLayoutEnabled;

		adjustCategoryBar(currentPanelState);
	}

	/**
	 * Looks up the bar background and text views once and captures their default colors, then
	 * applies either the defaults or the map background color.
	 */
	private void adjustCategoryBar(final PanelState currentPanelState) {
		if (categoryBarBackground == null) {
			if (categoryBarLayer != null) {
				// Look up the category bar views once and save the default colors
				ViewGroup rootView = (ViewGroup) categoryBarLayer.getRootView();
				categoryBarBackground = rootView.findViewById(R.id.categoryBarBackground);
				if (categoryBarBackground != null) {
					TextView categoryBarText = (TextView) rootView.findViewById(R.id.menuEntryName);
					int lightGrayColor = AndroidTaskProvider.getColorResource(R.color.light_gray);
					Drawable backgroundDrawable = categoryBarBackground.getBackground();
					// A background that is not a plain color falls back to the light gray resource
					// as the default bar color.
					DEFAULT_CATEGORY_BAR_COLOR = (backgroundDrawable instanceof ColorDrawable) ? 
						((ColorDrawable) backgroundDrawable).getColor() : lightGrayColor;
					DEFAULT_CATEGORY_BAR_TEXT_COLOR = categoryBarText.getCurrentTextColor(); // Must be the origin color
				}
			}
		}

		// On first creation workaround for too earlier access of uninitiated containers
		if (categoryBarBackground == null) {
			// The bar views may not be reachable yet on the first pass; the whole adjustPanelView
			// is retried after 100 ms, repeating until the background view is found.
			postDelayed(new Runnable() {
					@Override
					public void run() {
						adjustPanelView(currentPanelState);
					}
				}, 100);
		} else {

			// Only a locked, collapsed panel over a map that is not geo-location based takes the
			// view background color; every other case restores the defaults.
			if (!lbsController.isGeoLocationBasedMap() && slidingPanel.locked && currentPanelState.equals(PanelState.COLLAPSED)) {
				// reveal navigation bar by adjusting its background color
				int baseBackgroundColor = lbsController.getViewController().getViewBackgroundColor();
				categoryBarBackground.setBackgroundColor(baseBackgroundColor);

				// depends on the baseBackgroundColor
				int color;
				// keep the text readable, if background and text colors are equal
				if ( baseBackgroundColor == DEFAULT_CATEGORY_BAR_TEXT_COLOR ) {
					// E.g. a white view background with white default text switches the text to
					// the default bar color so it stays readable.
					color = DEFAULT_CATEGORY_BAR_COLOR;
				} else {
					color = DEFAULT_CATEGORY_BAR_TEXT_COLOR;
				}
				categoryBarLayer.setTextColor(color);

			} else {
				categoryBarBackground.setBackgroundColor(DEFAULT_CATEGORY_BAR_COLOR);
				categoryBarLayer.setTextColor(DEFAULT_CATEGORY_BAR_TEXT_COLOR);
			}
		}
	}

	/**
	 * Tells the map what share of the display it may render into; EXPANDED leaves the last value.
	 * E.g. with halfDragViewHeightRatio 0.05, COLLAPSED passes 0.95; with a split ratio of 0.425,
	 * ANCHORED passes 0.575.
	 */
	private void adjustVisibleContentHeight(PanelState currentPanelState) {
		if (!currentPanelState.equals(PanelState.EXPANDED)) {
			// Compute content height in display height ratio, which the main map should render on its own scale
			double mainContentRatio = halfDragViewHeightRatio;
			if (currentPanelState.equals(PanelState.ANCHORED)) {
				mainContentRatio = ViewTransformationController.SPLIT_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO;
			}
			lbsController.getViewController().setVisibleContentHeightToDisplayHeightRatio(1.0f - mainContentRatio);
		}
	}

	/**
	 * Locks or unlocks whatever mode is showing; full map is checked first because
	 * isFullMapVisible holds for every state that is neither expanded nor anchored.
	 */
	public void lockSlidingMapTextPanel(final boolean lock) {
		if (isFullMapVisible()) {
			lockFullMapPanel(lock);
		} else if (isFullListVisible()) {
			lockFullListPanel(lock);
		} else if (isSplitMapVisible()) {
			lockSplitMapPanel(lock);
		}
	}

	/**
	 * All work is deferred by the short delay; locking anchors with force, while unlocking
	 * restores visibilities and, if split mode is not allowed, leaves ANCHORED for another allowed
	 * state.
	 */
	public void lockSplitMapPanel(final boolean lock) {
		// Disable possible dragging operation !!
		postDelayed(new Runnable() {
			@Override
			public void run() {
				slidingPanel.locked = lock;
				splitMapLocked = lock;
				// Sliding is turned on for the duration of the change and reset from the lock only
				// if the panel ends up anchored.
				slidingPanel.setSlidingEnabled(true);

				if (lock) {
					poiGalleryView.setVisibility(View.VISIBLE);
					fullTextView.setVisibility(View.INVISIBLE);

					showSplitMapPanel(true, lock);
				} else {
					boolean splitMapAllowed = isSplitMapAllowed();
					poiGalleryView.setVisibility(splitMapAllowed ? View.VISIBLE : View.INVISIBLE);
					fullTextView.setVisibility(isFullListAllowed() ? View.VISIBLE : View.INVISIBLE);

					// Prepare return to previous state
					if (!splitMapAllowed) {
						// Fallback order: lastPanelState if allowed, then the next allowed state
						// below ANCHORED, then above it; if all are null, setNewPanelState does
						// nothing.
						PanelState newTargetPanelState = null;
						// First, check out, if lastPanelState is valid
						if (slidingPanel.isViewModeAllowed(lastPanelState)) {
							newTargetPanelState = lastPanelState;
						}

						// If not, check out, if state below SPLIT_MAP is possible?
						if (newTargetPanelState == null) {
							newTargetPanelState = slidingPanel.nextAllowedDownSlideState(PanelState.ANCHORED);
						}

						// If not, check out, if state above SPLIT_MAP is possible?
						if (newTargetPanelState == null) {
							newTargetPanelState = slidingPanel.nextAllowedUpSlideState(PanelState.ANCHORED);
						}

						final PanelState nextAllowedPanelState = newTargetPanelState;
						// Posted again so the move runs after this runnable's own
						// adjustPanelView(ANCHORED).
						postDelayed(new Runnable() {
							@Override
							public void run() {
								setNewPanelState(nextAllowedPanelState);
							}
						}, PANEL_CORRECTION_DELAY_ms);
					}
				}
				adjustPanelView(PanelState.ANCHORED);
				if (slidingPanel.isPanelAnchored()) {
					slidingPanel.setSlidingEnabled(!slidingPanel.locked);
					poiGalleryFrame.bringToFront();
				}
			}
		}, PANEL_CORRECTION_DELAY_ms);
	}


	/**
	 * The lock is set at once so showSplitMapPanel calls without force are refused before the
	 * deferred part runs, and set again inside it.
	 */
	public void lockFullListPanel(final boolean lock) {
		// Disable possible dragging operation !!
		slidingPanel.locked = lock;

		postDelayed(new Runnable() {
			@Override
				public void run() {
				slidingPanel.locked = lock;
				slidingPanel.setSlidingEnabled(true);

				if (lock) {
					poiGalleryView.setVisibility(View.INVISIBLE);
					fullTextView.setVisibility(View.VISIBLE);
					
					showFullListPanel(true);
				} else {
					poiGalleryView.setVisibility(isSplitMapAllowed() ? View.VISIBLE : View.INVISIBLE);
					fullTextView.setVisibility(isFullListAllowed() ? View.VISIBLE : View.INVISIBLE);
				}
				adjustPanelView(PanelState.EXPANDED);
				if (slidingPanel.isPanelExpanded()) {
					slidingPanel.setSlidingEnabled(!slidingPanel.locked);
					fullTextView.setAlpha(1.0f);
					fullTextView.bringToFront();
				}
			}
		}, PANEL_CORRECTION_DELAY_ms);
	}

	/**
	 * Locking hides both gallery and list and collapses the panel; unlocking restores visibility
	 * from the allowed modes.
	 */
	public void lockFullMapPanel(final boolean lock) {
		slidingPanel.locked = lock;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				slidingPanel.locked = lock;
				slidingPanel.setSlidingEnabled(true);

				if (lock) {
					poiGalleryView.setVisibility(View.INVISIBLE);
					fullTextView.setVisibility(View.INVISIBLE);

					// Force is needed because the lock was already set above, which would
					// otherwise make showSplitMapPanel refuse.
					showSplitMapPanel(false, true);
				} else {
					poiGalleryView.setVisibility(isSplitMapAllowed() ? View.VISIBLE : View.INVISIBLE);
					fullTextView.setVisibility(isFullListAllowed() ? View.VISIBLE : View.INVISIBLE);
				}
				adjustPanelView(PanelState.COLLAPSED);
				if (isFullMapVisible()) {
					slidingPanel.setSlidingEnabled(!slidingPanel.locked);
				}
			}
		}, PANEL_CORRECTION_DELAY_ms);
	}

	public boolean isSlidingPanelLocked() {
		return slidingPanel.locked;
	}

	/**
	 * True for any state other than expanded or anchored, including a hidden panel.
	 */
	public boolean isFullMapVisible() {
		return !slidingPanel.isPanelExpanded() && !slidingPanel.isPanelAnchored();
	}

	/**
	 * true collapses to the full map, false anchors to the split map, both through
	 * showSplitMapPanel.
	 */
	public void showFullMapPanel(final boolean collapse) {
		showSplitMapPanel(!collapse);
	}

	public boolean isSplitMapVisible() {
		return slidingPanel.isPanelAnchored();
	}

	public void showSplitMapPanel(final boolean anchor) {
		showSplitMapPanel(anchor, false);
	}

	/**
	 * Refused while locked unless forced; anchoring needs split mode allowed and collapsing needs
	 * full map mode allowed, otherwise nothing changes.
	 */
	public void showSplitMapPanel(final boolean anchor, boolean force) {
		if (!slidingPanel.locked || force) {
			PanelState newTargetPanelState = null;
			if (anchor) {
				if (isSplitMapAllowed()) {
					slidingPanel.anchorPanel();
					newTargetPanelState = PanelState.ANCHORED;
				}
			} else if (isFullMapAllowed()) {
				slidingPanel.collapsePanel();
				newTargetPanelState = PanelState.COLLAPSED;
			}

			if (newTargetPanelState != null) {
				adjustPanelView(newTargetPanelState);
				adjustVisibleContentHeight(newTargetPanelState);
			}
		}
	}

	public FullTextScreenLayout getFullListLayout() {
		return fullTextView;
	}

	public boolean isFullListVisible() {
		return slidingPanel.isPanelExpanded();
	}

	/**
	 * Expanding also refreshes the list; false anchors instead.
	 */
	public void showFullListPanel(final boolean expand) {
		if (expand) {
			if (isFullListAllowed()) {
				slidingPanel.expandPanel();
				adjustPanelView(PanelState.EXPANDED);
				adjustVisibleContentHeight(PanelState.EXPANDED);
				fullTextView.updateList();
			}
		} else {
			// Collapse => GUI change to anchored state => Show SPLIT_MAP mode
			showSplitMapPanel(true);
		}
	}

	public float getCurrentAnchorPoint() {
		return slidingPanel.getAnchorPoint();
	}

	/**
	 * Sub layers are always drawn; gallery and list only while no drag is in progress and the
	 * panel is not a locked full map. Each is drawn when visible or mid-fade, judged by the list's
	 * alpha.
	 */
	@Override
	public void drawLayer(Canvas canvas) {

		// redirection, because some head layers are controlled by this class
		for(LbsLayer l : subLayersToDraw) {
			l.drawLayer(canvas);
		}

		if (draggingDrawCounter == 0 && !(isFullMapVisible() && isSlidingPanelLocked())) {
			if (isSplitMapAllowed() && (isSplitMapVisible() || fullTextView.getAlpha() < 1.0f)) {
				Log.d(TAG, "SlidingMapTextLayout: Redrawing poiGalleryView");
				poiGalleryView.drawLayer(canvas);
			}

			if (isFullListAllowed() && (isFullListVisible() || fullTextView.getAlpha() > 0.0f)) {
				Log.d(TAG, "SlidingMapTextLayout: Redrawing fullTextView");
				fullTextView.drawLayer(canvas);
			}
		}

		// First pass: e.g. panel 1000 px, handle 100 px and gallery 400 px give anchor point 0.4
		// and halfDragViewHeightRatio 0.05.
		if (!panelMeasured && slidingPanel != null) {
			if (drawedFirstTime) {
				float dragViewHeight = findViewById(R.id.visibleDragView).getMeasuredHeight();
				slidingPanel.setPanelHeight((int) dragViewHeight);
				calculatedFullListHeight = slidingPanel.getMeasuredHeight();
				halfDragViewHeightRatio = dragViewHeight / calculatedFullListHeight / 2.0f;
				calculatedSplitMapHeight = findViewById(R.id.poiGalleryFrame).getMeasuredHeight();
				calculatedSplitMapAnchorPoint = calculatedSplitMapHeight / calculatedFullListHeight;
				slidingPanel.setAnchorPoint(calculatedSplitMapAnchorPoint);

				// Load initial CONTENT HEIGHT settings to auto-size other windows
				ViewTransformationController.FULL_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO = 1.0f - halfDragViewHeightRatio;
				// With the numbers above: full screen ratio 0.95 and split screen ratio 0.4 +
				// 0.025 = 0.425.
				ViewTransformationController.SPLIT_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO =
					calculatedSplitMapAnchorPoint + halfDragViewHeightRatio/2.0f;

				// Force redraw to set anchor point of slidingPanel
				slidingPanel.requestLayout();
				drawedFirstTime = false;
			} else {
				// Second pass: re-applies the current state so the panel settles at the new
				// anchor, then runs the first real adjustPanelView.
				panelMeasured = true;
				PanelState currentPanelState = slidingPanel.getPanelState();
				if (currentPanelState.equals(PanelState.ANCHORED)) {
					slidingPanel.anchorPanel();
				} else if (currentPanelState.equals(PanelState.EXPANDED)) {
					slidingPanel.expandPanel();
				} else {
					slidingPanel.collapsePanel();
				}
				slidingPanel.requestLayout();
				slidingPanel.postInvalidate();

				adjustPanelView();
				adjustVisibleContentHeight(currentPanelState);
			}
			// Runs in both passes; without split mode the gallery is faded out at once so the list
			// takes the front.
			if (!isSplitMapAllowed()) poiGalleryFrame.startAnimation(makePoiGalleryTransparentAnimation);
		}
	}

	@Override
	public boolean setVisible(boolean visible) {
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	public boolean isFullMapAllowed() {
		return slidingPanel.isViewModeAllowed(PanelState.COLLAPSED);
	}

	public boolean isSplitMapAllowed() {
		return slidingPanel.isViewModeAllowed(PanelState.ANCHORED);
	}

	public boolean isFullListAllowed() {
		return slidingPanel.isViewModeAllowed(PanelState.EXPANDED);
	}

	/**
	 * A single allowed mode is locked, no allowed mode hides the panel, and mixed combinations are
	 * only logged; visibilities and the list controls are then rebuilt.
	 */
	public void setAllowedViewModes(boolean isFullMapAllowed, boolean isSplitMapAllowed, boolean isFullListAllowed) {

		slidingPanel.setAllowedViewModes(isFullMapAllowed, isSplitMapAllowed, isFullListAllowed);

		boolean allowFullListOnly = (isFullListAllowed && !isSplitMapAllowed && !isFullMapAllowed);
		boolean allowSplitMapOnly = (isSplitMapAllowed && !isFullMapAllowed && !isFullListAllowed);
		boolean allowFullMapOnly = (isFullMapAllowed && !isSplitMapAllowed && !isFullListAllowed);

		if (allowFullMapOnly) {
			Log.d(TAG, "Allow FullMap only");
			lockFullMapPanel(true);
		} else if (allowFullListOnly) {
			Log.d(TAG, "Allow FullList only");
			lockFullListPanel(true);
		} else if (allowSplitMapOnly) {
			Log.d(TAG, "Allow SplitMap only");
			lockSplitMapPanel(true);
		} else if (isFullMapAllowed && isSplitMapAllowed && !isFullListAllowed) {
			Log.d(TAG, "Allow FullMap+SplitMap");
		} else if (isFullMapAllowed && !isSplitMapAllowed && isFullListAllowed) {
			Log.d(TAG, "Allow FullMap+FullList");
		} else if (!isFullMapAllowed && isSplitMapAllowed && isFullListAllowed) {
			Log.d(TAG, "Allow SplitMap+FullList");
		} else if (!isFullMapAllowed && !isSplitMapAllowed && !isFullListAllowed) {
			Log.d(TAG, "Hide FullMap+SplitMap+FullList");
			slidingPanel.hidePanel();
		} else {
			Log.d(TAG, "Allow FullMap+SplitMap+FullList");
		}

		poiGalleryView.setVisibility(isSplitMapAllowed ? View.VISIBLE : View.INVISIBLE);
		fullTextView.setVisibility(isFullListAllowed ? View.VISIBLE : View.INVISIBLE);
		fullTextView.createControls();
		postInvalidate();
	}

	// Return true, if slideUp is possible and changes view
	private boolean slideUp(PanelState currentPanelState) {
		PanelState newTargetPanelState = slidingPanel.nextAllowedUpSlideState(currentPanelState);
		return (newTargetPanelState != null) ? setNewPanelState(newTargetPanelState) : false;
	}

	// Return true, if slideDown is possible and changes view
	private boolean slideDown(PanelState currentPanelState) {
		PanelState newTargetPanelState = slidingPanel.nextAllowedDownSlideState(currentPanelState);
		return (newTargetPanelState != null) ? setNewPanelState(newTargetPanelState) : false;
	}
}
