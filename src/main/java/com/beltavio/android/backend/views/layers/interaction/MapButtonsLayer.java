/*
 * Hosts the map's overlay controls: a show-position button whose long press toggles sensor
 * following, a zoom-to-content button, an optional coordinate readout, a route description button
 * and a floor selection sub-layer. The constructor inflates the layout and wires the listeners
 * once. After that, each drawLayer call decides which controls are shown from the activity's state
 * and forwards the canvas to both sub-layers. A route arrives through showRouteDescription
 * together with its screen, and the button stays visible only while that screen is the activity's
 * current screen. Visibility changes are posted to the UI thread.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the display of the GUI buttons on the map.
 */
public class MapButtonsLayer extends LinearLayout implements LbsLayer {

	/**
	 * The context must be an BELTAVIONavigationActivity, or the cast throws ClassCastException. The
	 * inflated layout has to be added before createControls(), because it looks buttons up with
	 * findViewById.
	 */
	public MapButtonsLayer(Context context, AttributeSet attributeSet) {
		// Instance field initializers run right after super(), so the lbsController assignment
		// below is not undone by its null initializer, and subLayersToDraw already exists when
		// createControls() fills it.
		super(context, attributeSet);
		lbsController = (BELTAVIONavigationActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View buttonLayout = inflater.inflate(R.layout.map_buttons, null);
		this.addView(buttonLayout);
		createControls();

		setWillNotDraw(false);
	}

	/* The central controller of the LbsActivity */
	private BELTAVIONavigationActivity lbsController = null;

	/* Defines if this layer should be drawn */
	private boolean isVisible = true;

	/**
	 * Sub-layers drawn at the end of drawLayer in insertion order: floor selection first, then the
	 * route description button.
	 */
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();

	/* references to the different buttons */
	private View buttonShowPosition = null;
	private View buttonZoomAll = null;

	private TextView coordinatesText = null;

	private RouteDescriptionButton routeDescriptionButton = null;

	/**
	 * Screen the current route belongs to, or null when no route is set; drawLayer compares it
	 * with the activity's current screen.
	 */
	private Screen currentlyShownRouteScreen = null;

	private void createControls() {
		buttonShowPosition = this.findViewById(R.id.buttonShowPositionFrame);
		buttonShowPosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lbsController.scrollToMe();
			}
		});
		buttonShowPosition.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {

				// The old state is read before toggling, so follow == false means following was
				// just switched on and the button gets the primary highlight; switching it off
				// turns the button gray again.
				boolean follow = lbsController.getFollowSensorPositionOnScreen();
				lbsController.setFollowSensorPositionOnScreen(!follow);

				if (follow == false) {
					buttonShowPosition.setBackgroundColor(AndroidTaskProvider
							.getColorResource(R.color.app_color_transparent_primary));
				} else {
					buttonShowPosition.setBackgroundColor(AndroidTaskProvider
							.getColorResource(R.color.transparent_gray_60));
				}
				return true;
			}
		});

		buttonZoomAll = this.findViewById(R.id.buttonZoomAllContentFrame);
		buttonZoomAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BELTAVIONavigationViewController viewController = lbsController.getViewController();
				viewController.zoomFitContent(true);
			}
		});

		routeDescriptionButton = (RouteDescriptionButton) findViewById(R.id.routeDescriptionButton);
		// The button starts hidden and is shown only after showRouteDescription supplies a route.
		hideRouteDescription();

		coordinatesText = (TextView) findViewById(R.id.coordinatesText);
		// Read once at construction, so changing this preference later does not affect an existing
		// layer.
		if (PrefsRepository.getPrefs("General").getBoolean(
				"show_current_position_coordinate", false)) {
			coordinatesText.setVisibility(View.VISIBLE);
		} else {
			coordinatesText.setVisibility(View.GONE);
		}

		FloorSelectionButtonsLayer floorSelectionButtonLayer = (FloorSelectionButtonsLayer) findViewById(R.id.floorSelectionButtons);

		subLayersToDraw.add(floorSelectionButtonLayer);
		subLayersToDraw.add(routeDescriptionButton);

	}

	/**
	 * Stores the screen and hands the route to the button on the UI thread; drawLayer later hides
	 * the button whenever the current screen differs from this screen.
	 */
	public void showRouteDescription(final List<PathPoint> routePoints, final List<Coordinate> destinations, final String routeDestinationLabel, final Screen screen) {

		AndroidTaskProvider.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currentlyShownRouteScreen = screen;
				routeDescriptionButton.setRouteDetails(routePoints, destinations, routeDestinationLabel);
				routeDescriptionButton.setVisibility(View.VISIBLE);
				postInvalidate();
			}
		});
	}

	public void removeRouteDescription() {
		currentlyShownRouteScreen = null;
		hideRouteDescription();
	}

	private void hideRouteDescription() {
		// Visibility is checked on the calling thread, and only a real change posts a runnable, so
		// repeated calls from drawLayer do not queue redundant UI work.
		if (routeDescriptionButton.getVisibility() != View.GONE) {
			AndroidTaskProvider.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					routeDescriptionButton.setVisibility(View.GONE);
					postInvalidate();
				}
			});
		}
	}

	private void showRouteDescription() {
		if (routeDescriptionButton.getVisibility() != View.VISIBLE) {
			AndroidTaskProvider.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					routeDescriptionButton.setVisibility(View.VISIBLE);
					postInvalidate();
				}
			});
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// Example: a route on one screen is shown, switching to another screen makes equals fail
		// and hides the button, and returning to the first screen shows it again.
		if (this.currentlyShownRouteScreen != null && this.currentlyShownRouteScreen.equals(lbsController.getCurrentScreen())) {
			showRouteDescription();
		} else {
			hideRouteDescription();
		}

		BELTAVIONavigationViewController viewController = lbsController.getViewController();
		buttonZoomAll.setVisibility(viewController.isMapManipulationAllowed() ? View.VISIBLE : View.GONE);

		// The show-position button disappears while the activity reports no sensor position.
		buttonShowPosition.setVisibility(lbsController.getSensorGlobalPosition() == null ? View.GONE : View.VISIBLE);

		// The text is refreshed only while the readout is visible; when no position is available
		// it keeps the last coordinate it showed.
		if (coordinatesText != null && coordinatesText.getVisibility() == View.VISIBLE) {

			Coordinate position = lbsController.getSensorGlobalPosition();

			if (position != null) {
				coordinatesText.setText(position.toString());
			}
		}

		for (LbsLayer subLayerToDraw : subLayersToDraw) {
			subLayerToDraw.drawLayer(canvas);
		}
	}

	@Override
	public boolean setVisible(boolean mustBeVisible) {
		isVisible = mustBeVisible;
		return mustBeVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
