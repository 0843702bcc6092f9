/*
 * Shows one button whose click builds a dialog menu of route actions: clear the route, show the
 * user's position, jump to the route start or destination, and, when conditions allow, switch
 * route display between floors or open the destination or route in Google Maps. setRouteDetails
 * stores the start, destination, coordinate list, label and summed route length that these actions
 * and conditions read. Each entry is kept as a label in a list plus three maps keyed by that
 * label. The dialog adapter takes the icons from these maps, and the click handler uses them to
 * find the action.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class of route information button. Clicking on the route description button
 * opens menu for route management.
 */
public class RouteDescriptionButton extends PopupView implements LbsLayer {
	
	/** Minimal length of route for showing google maps route option. */
	private final double MIN_ROUTE_DISTANCE_FOR_GOOGLE_MAPS_ROUTE_OPTION_m = 1000.0;	

	/** Controller of map views. */
	private BELTAVIONavigationActivity lbsController = null;
	
	/** Flag set to true, if the overlay is visible. */
	private boolean isVisible = true;
	
	/**
	 * First route point, the target of the route-start entry; null until setRouteDetails runs.
	 */
	private Coordinate start = null;
	
	/**
	 * Last route point, used by the destination and Google Maps destination entries; null until
	 * setRouteDetails runs.
	 */
	private Coordinate destination = null;
	
	/**
	 * The route position list coordinate to destination.
	 */
	private List<Coordinate> destinations = null;
	
	/**
	 * Route label.
	 */
	private String routeDestinationLabel;

	/**
	 * The route points to destination.
	 */
	private List<PathPoint> routePoints = null;
	
	/**
	 * The route distance in meters.
	 */
	private double routeDistance = 0;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            parent activity
	 * @param attrs
	 *            atributes when created from xml
	 */
	public RouteDescriptionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a BELTAVIONavigationActivity, or this cast throws when the view is
		// inflated.
		lbsController = (BELTAVIONavigationActivity)context;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.route_description_button, null));
		createControls();
		// The view draws nothing itself; drawLayer is empty and only the inflated button renders.
		setWillNotDraw(true);
	}
	
	
	/**
	 * Sets up the button that opens the route management menu.
	 */
	private void createControls() {
		View showRoute = findViewById(R.id.showRouteDetails);
		showRoute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu is rebuilt on every click, so the floor entry's label and the Google
				// Maps entries reflect the current preference, floor count and route length.
				final List<String> labels = new ArrayList<String>();
				final Map<String, Bitmap> icons = new HashMap<String, Bitmap>();
				final Map<String, Integer> iconIds = new HashMap<String, Integer>();
				final Map<String, Runnable> actions = new HashMap<String, Runnable>();
				final Preferences prefs;
				
				String entryLabelText = AndroidTaskProvider.getString(R.string.clear_active_route);
				Bitmap iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.clear_text_symbol_black, 100, 100);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Passing null to showTourRoute is how the clear-route entry asks the
						// activity to drop the active route.
						lbsController.showTourRoute(null);
					}
				};
				configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
				
				entryLabelText = AndroidTaskProvider.getString(R.string.show_my_position);
				iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_my_position, 100, 100);
				runnable = new Runnable() {
					@Override
					public void run() {
						lbsController.scrollToMe();
					}
				};
				configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
				
				entryLabelText = AndroidTaskProvider.getString(R.string.route_start);
				iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.route_start_icon, 100, 100);
				runnable = new Runnable() {
					@Override
					public void run() {
						lbsController.getViewController().scrollToCoordinateSmooth(start);
					}
				};
				configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
				
				entryLabelText = AndroidTaskProvider.getString(R.string.route_destination) +
						 " " + routeDestinationLabel;
				iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.flagblue, 100, 100);
				runnable = new Runnable() {
					@Override
					public void run() {
						lbsController.getViewController().scrollToCoordinateSmooth(destination);
					}
				};
				configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
				
				// The floor entry is offered only when the map has more than one floor.
				if(lbsController.getFloors().size() > 1) {
					prefs = AndroidTaskProvider.getPreferences();		
					int entryTextId;
					int showAllFloorsLabelId = R.string.show_route_on_all_current_floor;
					int showCurrentFloorOnlyLabelId = R.string.show_route_only_on_current_floor;
					// If the preference is true, or not yet stored, the entry offers the opposite
					// choice, showing the route only on the current floor.
					if(prefs.getBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, true)) {
						entryTextId = showCurrentFloorOnlyLabelId;
					}
					else {
						entryTextId = showAllFloorsLabelId;
					}
					entryLabelText = AndroidTaskProvider.getString(entryTextId);				
					iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.current_floor, 100, 100);
					runnable = new Runnable() {
						public void run() {
							boolean showForAllFloors = prefs.getBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
							// Flips the stored preference, then invalidates the map view so the
							// route is redrawn with the new setting.
							prefs.setBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, !showForAllFloors);
							lbsController.getViewController().postInvalidate();
						}
					};
					configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
				}
					
				// Both Google Maps entries appear only for geolocation-based maps.
				if (lbsController.isGeoLocationBasedMap()) {
					entryLabelText = AndroidTaskProvider.getString(R.string.show_destination_in_google_maps);
					iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_google_maps, 100, 100);
					runnable = new Runnable() {
						@Override
						public void run() {
							lbsController.showLocationInGoogleMaps(destination);
						}
					};
					configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
					
					// For example, a 1200 m route gets the route entry, while a 1000 m route gets
					// only the destination entry, since the test is strictly greater than.
					if (routeDistance > MIN_ROUTE_DISTANCE_FOR_GOOGLE_MAPS_ROUTE_OPTION_m) {
						entryLabelText = AndroidTaskProvider.getString(R.string.show_route_in_google_maps);
						iconToUse = AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_google_maps, 100, 100);
						runnable = new Runnable() {
							@Override
							public void run() {
								lbsController.showRouteInGoogleMaps(destinations);
							}
						};
						configureMenuEntry(entryLabelText, 0, iconToUse, runnable, labels, icons, iconIds, actions);
					}
				}
				
				TextIconMenuChooserArrayAdapter adapter = new TextIconMenuChooserArrayAdapter(
						AndroidTaskProvider.getActivityContext(),
						R.layout.text_icon_menu_row, labels, icons, iconIds);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
						
				builder.setTitle(R.string.active_route_details);
				// -1 means no item starts selected; tapping an item maps its index to a label and
				// the label to its action, which is run through AndroidTaskProvider.runOnUiThread
				// before the dialog closes.
				builder.setSingleChoiceItems(adapter, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								AndroidTaskProvider.runOnUiThread(actions.get(labels.get(item)));
								dialog.dismiss();
							}
						});
				builder.show();
				
			}
		});
	}
	
	/**
	 * Keeps list order for display and label-keyed maps for lookup; two entries with the same
	 * label would share map values while both stay in the list.
	 */
	private void configureMenuEntry(String entryLabelText, int textColor,
			Bitmap iconToUse, Runnable action, List<String> labels,
			Map<String, Bitmap> icons, Map<String, Integer> iconIds,
			Map<String, Runnable> actions) {
		labels.add(entryLabelText);
		icons.put(entryLabelText, iconToUse); // Add layer icon
		// The int value passed as textColor is stored in iconIds under the label; every call in
		// this class passes 0.
		iconIds.put(entryLabelText, textColor);
		actions.put(entryLabelText, action); // Add menu action
	}

	/**
	 * Sets new route details after next routing request.
	 * 
	 * @param routePoints
	 *            route points to destination
	 * @param destinations 
	 * 			The position list coordinate to destination
	 * @param routeDestinationLabel
	 *            destination label
	 */
	public void setRouteDetails(final List<PathPoint> routePoints, 
			final List<Coordinate> destinations, final String routeDestinationLabel) {
		this.routePoints = routePoints;
		// The length is computed once here and read later by the Google Maps route condition.
		this.routeDistance = getRouteDistance(routePoints);
		// routePoints must not be empty, or get(0) throws.
		start = this.routePoints.get(0).getCoordinate();
		destination = this.routePoints.get(routePoints.size() - 1).getCoordinate();
		this.destinations = destinations;
		this.routeDestinationLabel = routeDestinationLabel;
	}
	
	/**
	 * Adds up the straight-line distances between consecutive points in local X/Y coordinates. For
	 * example, (0,0), (3,4), (3,10) gives 5 + 6 = 11. A single point gives 0.
	 */
	private static double getRouteDistance(List<PathPoint> routePoints) {
		double distance = 0.0;
		PathPoint lastPathPoint = routePoints.get(0);
		
		for (int i = 0; i < routePoints.size()-1; i++) {
			PathPoint currentPathPoint = routePoints.get(i+1);
			
			// Math.hypot squares both arguments, so the absolute values do not change the result.
			distance += Math.hypot(
					Math.abs(currentPathPoint.getLocalX() - lastPathPoint.getLocalX()), 
		    		Math.abs(currentPathPoint.getLocalY() - lastPathPoint.getLocalY()));
			
			lastPathPoint = currentPathPoint;
		}
		
		return distance;
	}

	@Override
	public boolean setVisible(boolean visible) {
		setVisibility((visible ? View.VISIBLE : View.GONE));
	
		// Only a change from hidden to visible runs createControls again, which sets a new click
		// listener on the button.
		if (visible && !isVisible) {
			createControls();
		}
		isVisible = visible;
		
		// Returns the new state, which always equals the argument.
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
	
	@Override
	public void drawLayer(Canvas canvas) {

	}
}
