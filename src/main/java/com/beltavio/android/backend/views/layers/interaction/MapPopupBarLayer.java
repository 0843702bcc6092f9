package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

/**
 * This class enables to display messages to the user if an important event
 * should be provided visually.
 */
public class MapPopupBarLayer extends RelativeLayout implements LbsLayer {

	/**
	 * setNewStatus(null) leaves only the empty view at index 0, so isMessageShown() starts out
	 * false.
	 */
	public MapPopupBarLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		lbsController = (BELTAVIONavigationActivity) context;

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		popupBar = inflater.inflate(R.layout.map_popup_bar, null);
		this.addView(popupBar);

		emptyView = new View(context);

		createControls();
		setNewStatus(null);

		setWillNotDraw(true);
	}

	/* Reference to the central controller of the LbsActivity. */
	private BELTAVIONavigationActivity lbsController = null;
	private BELTAVIONavigationViewController lbsViewController = null;

	/* True if the instance should be drawn onto the LbsView */
	private boolean isVisible = true;

	private LayoutInflater inflater = null;

	/*
	 * Reference to the main component of the popup bar which contains the
	 * ViewFlipper to enable the animation between different popup bar views.
	 */
	private View popupBar = null;

	/*
	 * ViewFlipper which enabled the animation of the popup bar between
	 * different popup views.
	 */
	private ViewFlipper mapPopupBarViewFlipper = null;

	private View emptyView = null;

	private void createControls() {
		mapPopupBarViewFlipper = (ViewFlipper) this.findViewById(R.id.mapPopupFlipper);
	}

	private static final int BOTTOM_MARGIN_UP = 100;
	private static final int BOTTOM_MARGIN_DOWN = 0;

	private TranslateAnimation upAnimation = null;
	private TranslateAnimation downAnimation = null;

	/**
	 * Child 0 of the flipper is always emptyView, and a popup, if given, sits at index 1. popupBar
	 * is detached while the children are rebuilt and re-added afterwards.
	 */
	private void setNewStatus(PopupView newView) {

		removeView(popupBar);
		mapPopupBarViewFlipper.removeAllViews();
		mapPopupBarViewFlipper.addView(emptyView);
		if (newView != null) {
			newView.setNewParent(mapPopupBarViewFlipper);
		}
		
		mapPopupBarViewFlipper.setDisplayedChild(0);

		mapPopupBarViewFlipper.postInvalidate();

		addView(popupBar);
	}

	public void showMapPopupBar(PopupView newView) {
		mapPopupBarViewFlipper.setClickable(true);
		setNewStatus(newView);
		// Moves from 0 to the popup at 1. With a null view the flipper has one child, so it wraps
		// back to 0.
		mapPopupBarViewFlipper.showNext();
	}

	public void hideMapPopupBar() {

		mapPopupBarViewFlipper.setClickable(false);

		if (isMessageShown()) {
			// With two children, showNext from 1 wraps back to the empty view at 0.
			mapPopupBarViewFlipper.showNext();
		}

	}

	public boolean isMessageShown() {
		return mapPopupBarViewFlipper.getDisplayedChild() != 0;
	}

	@Override
	public void drawLayer(Canvas canvas) {

		// Fetched lazily because the view controller may not exist yet at construction time.
		if (lbsViewController == null) {
			lbsViewController = lbsController.getViewController();
		}
		if (lbsViewController != null) {
			PopupView newView = lbsViewController.getMapPopupView();
			boolean requestedViewIsShown = newView != null;

			// Acts only when the shown state changes. A different popup requested while one is
			// shown is not swapped in.
			if (isMessageShown() == false && requestedViewIsShown) {
				showMapPopupBar(newView);
			} else if (isMessageShown() && requestedViewIsShown == false) {
				hideMapPopupBar();
			}
		}
	}

	@Override
	public boolean setVisible(boolean mustBeVisible) {
		setVisibility(mustBeVisible ? VISIBLE : INVISIBLE);
		isVisible = mustBeVisible;
		return mustBeVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
