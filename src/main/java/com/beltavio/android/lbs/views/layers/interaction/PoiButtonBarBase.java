/*
 * Shows a bar of action buttons for one point of interest: info, route to it, show it on the map,
 * and a favorite toggle. The constructor inflates the layout, and createControls attaches the
 * click handlers. drawLayer runs on each layer pass and picks the POI to show: the override set by
 * setPoiToUse if there is one, otherwise the activity's current POI. It redoes button visibility
 * only when that POI or its favorite status has changed. Every handler acts on the shared poiToUse
 * field, so a click always uses the POI that drawLayer or setPoiToUse applied last.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.LocationOfInterest;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiButtonBarBase extends LinearLayout implements LbsLayer {

	private final static String TAG = "PoiButtonBarBase";

	/**
	 * Pixel size for sampling the dialog menu icon bitmaps passed to getSampledBitmap.
	 */
	private int MENU_ICON_WIDTH = 75;
	private int MENU_ICON_HEIGHT = 75;

	private BELTAVIOLbsBaseActivity lbsController = null;

	/**
	 * Only stored and reported by setVisible/isVisible; in this class it never changes the view's
	 * own visibility.
	 */
	private boolean isVisible = true;
	/**
	 * Read once from preferences in createControls; when false, the favorite frame gets no
	 * listeners and drawLayer and setPoiToUse keep it GONE.
	 */
	private boolean favoritesListAllowedInApp = false;

	private View toggleFavoriteBtnFrame = null;
	private ToggleButton toggleFavoriteBtn = null;
	private View showPoiInfoBtn = null;
	private View routeToBtn = null;
	private View showPoiLocationBtn = null;

	/**
	 * The POI every button handler works on; null until drawLayer or setPoiToUse first assigns it.
	 */
	private ObjectOfInterest poiToUse = null;
	/**
	 * When non-null, drawLayer uses this instead of the activity's current POI; setPoiToUse(null)
	 * clears it.
	 */
	private ObjectOfInterest poiToUseOverride = null;

	/**
	 * <p>
	 * Creates a {@link View} {@link Object} for information display of a given
	 * {@link ObjectOfInterest}
	 * </p>
	 * 
	 * @param c
	 *            The {@link PoiButtonBarBase}'s {@link Context}
	 */
	public PoiButtonBarBase(final Context c, final AttributeSet attrs) {
		super(c, attrs);
		// The view must be inflated inside an BELTAVIOLbsBaseActivity; any other Context makes this
		// cast throw ClassCastException.
		this.lbsController = (BELTAVIOLbsBaseActivity) c;

		final LayoutInflater mInflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(mInflater.inflate(R.layout.poi_button_bar_base, null));

		this.createControls();

		// The bar draws nothing itself; its child buttons draw themselves and drawLayer only
		// updates their state.
		this.setWillNotDraw(true);
	}

	/**
	 * <p>
	 * GUI controls and all resources are created by this method here.
	 * </p>
	 */
	private void createControls() {
		this.showPoiInfoBtn = this.findViewById(R.id.poiActionShowPoiInfo);
		this.showPoiInfoBtn.setClickable(true);
		this.showPoiInfoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				PoiButtonBarBase.this.lbsController.setCurrentPoi(
						PoiButtonBarBase.this.poiToUse, true);
				PoiButtonBarBase.this.lbsController.getViewController()
						.setInfoScreenVisibility(true);
			}
		});
		// Returning true consumes the long press, so no normal click follows it.
		this.showPoiInfoBtn
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(final View v) {
						PoiButtonBarBase.this.lbsController.showExternalSearchDialog(
								PoiButtonBarBase.this.poiToUse.getLabel());

						return true;
					};
				});

		this.routeToBtn = this.findViewById(R.id.poiActionRouteTo);
		this.routeToBtn.setClickable(true);
		this.routeToBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final LbsViewController viewController = PoiButtonBarBase.this.lbsController
						.getViewController();

				final boolean splitMapViewIsAllowed = viewController
						.isSplitMapViewAllowed(true);
				final boolean fullMapViewIsAllowed = viewController
						.isFullMapViewAllowed(true);

				// With neither map view allowed, the POI's main center is handed to Google Maps as
				// the only destination; without a center nothing happens.
				if (!splitMapViewIsAllowed && !fullMapViewIsAllowed) {
					final Coordinate destPosition = PoiButtonBarBase.this.poiToUse
							.getMainCenterPosition();

					if (destPosition == null) {
						// If there is NO destination position we can NOT show a
						// route
						// to this location.
						return;
					}

					final List<Coordinate> destinations = new ArrayList<Coordinate>();
					destinations.add(destPosition);

					PoiButtonBarBase.this.lbsController
							.showRouteInGoogleMaps(destinations);

				} else {
					// Switching from the full list to a map first, so the route becomes visible;
					// the full map view is preferred over the split view.
					if (viewController.isFullListVisible()) {
						if (fullMapViewIsAllowed) {
							viewController.showFullMapView();

						} else {
							viewController.showSplitMapTextView();
						}
					}

					viewController.showQuickAccessFilterPanel(false);
					viewController.setInfoScreenVisibility(false);

					final List<LocationOfInterest> locationsList = PoiButtonBarBase.this.poiToUse
							.getLocationsOfInterest();
					final List<Coordinate> destinations = new ArrayList<Coordinate>();

					// Only locations with a placement count, e.g. a POI with three locations of
					// which two are placed gives two destinations.
					for (final LocationOfInterest currentLoc : locationsList) {
						if (currentLoc.getPoiPlacement() != null) {
							final Coordinate currentDest = currentLoc
									.getCenterPosition();
							destinations.add(currentDest);
						}
					}

					// No placed location, or routing not possible, ends in the no_route_found
					// notice instead of routing.
					if ((destinations.size() > 0)
							&& PoiButtonBarBase.this.lbsController
									.isRoutingPossible()) {
						PoiButtonBarBase.this.lbsController.startRouting(
								PoiButtonBarBase.this.poiToUse.getLabel(),
								destinations,
								true);

					} else {
						AndroidTaskProvider.informUserLong(
								AndroidTaskProvider
										.getString(R.string.no_route_found));
					}
				}
			};
		});
		this.routeToBtn
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(final View v) {
						// Outside a geolocation-based map the long press returns false and is not
						// consumed, so the normal click handling may still apply.
						if (PoiButtonBarBase.this.lbsController.isGeoLocationBasedMap()) {

							// Four collections keyed by entry label and filled by
							// createDialogEntry; the dialog's item index picks a label from the
							// list, and the label picks the runnable.
							final Map<String, Runnable> menuEntriesNameRunnableMap = new HashMap<String, Runnable>();
							final Map<String, Bitmap> menuEntryNameIconMap = new HashMap<String, Bitmap>();
							final Map<String, Integer> menuEntryNameIconResIdMap = new HashMap<String, Integer>();
							final List<String> menuEntriesList = new ArrayList<String>();

							// Display in Google Maps menu item
							PoiButtonBarBase.this.createDialogEntry(
									0,
									menuEntriesNameRunnableMap,
									menuEntryNameIconMap,
									menuEntryNameIconResIdMap,
									menuEntriesList,
									AndroidTaskProvider
											.getString(R.string.show_route_in_google_maps),
									null,
									AndroidTaskProvider
											.getSampledBitmap(
													R.drawable.main_menu_google_maps,
													PoiButtonBarBase.this.MENU_ICON_WIDTH,
													PoiButtonBarBase.this.MENU_ICON_HEIGHT),
									new Runnable() {
										public void run() {
											final List<Coordinate> destinations = new ArrayList<Coordinate>();
											// Uses the POI's main center as the single
											// destination, the same way the plain click does when
											// no map view is allowed.
											final Coordinate destPosition = PoiButtonBarBase.this.poiToUse
													.getMainCenterPosition();
											destinations.add(destPosition);

											PoiButtonBarBase.this.lbsController
													.showRouteInGoogleMaps(destinations);
										}
									});

							// Menu item adapter

							final TextIconMenuChooserArrayAdapter menuAdapter = new TextIconMenuChooserArrayAdapter(
									AndroidTaskProvider.getActivityContext(),
									R.layout.text_icon_menu_row,
									menuEntriesList, menuEntryNameIconMap,
									menuEntryNameIconResIdMap);

							final AlertDialog.Builder builder = new AlertDialog.Builder(
									AndroidTaskProvider.getActivityContext());

							builder.setTitle(R.string.route_to);
							builder.setSingleChoiceItems(
									menuAdapter,
									-1, // No pre-selection
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int item) {
											// With the single entry added above, item 0 maps to
											// the Google Maps runnable; a label without a runnable
											// only triggers the not-implemented notice.
											final Runnable menuAction = menuEntriesNameRunnableMap
													.get(menuEntriesList
															.get(item));

											if (menuAction != null) {
												menuAction.run();

											} else {
												AndroidTaskProvider
														.informUserNotImplementedYet(menuEntriesList
																.get(item));
											}

											// Dismissing after the action closes the dialog
											// whether or not a runnable ran.
											dialog.dismiss();
										}
									});

							builder.show();

							return true;
						}
						return false;
					};
				});

		this.showPoiLocationBtn = this
				.findViewById(R.id.poiActionShowLocation);
		this.showPoiLocationBtn.setClickable(true);
		this.showPoiLocationBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final LbsViewController viewController = PoiButtonBarBase.this.lbsController
						.getViewController();

				final boolean splitMapViewIsAllowed = viewController
						.isSplitMapViewAllowed(true);
				final boolean fullMapViewIsAllowed = viewController
						.isFullMapViewAllowed(true);

				if (!splitMapViewIsAllowed && !fullMapViewIsAllowed) {
					final Coordinate destPosition = PoiButtonBarBase.this.poiToUse
							.getMainCenterPosition();

					if (destPosition == null) {
						// If there is NO destination position we can NOT show
						// location.
						return;
					}

					PoiButtonBarBase.this.lbsController
							.showLocationInGoogleMaps(destPosition);

				} else {
					// Captured locally so that the zoom below uses the same POI that was passed to
					// setCurrentPoi.
					final ObjectOfInterest poiToCenter = PoiButtonBarBase.this.poiToUse;

					viewController.showMapScreen();
					viewController.showQuickAccessFilterPanel(false);
					viewController.setInfoScreenVisibility(false);

					// The POI is made current before highlighting and zooming, so the map centers
					// on the POI being shown.
					PoiButtonBarBase.this.lbsController.setCurrentPoi(
							poiToCenter,
							true,
							true);

					final Vector2D poiPos = poiToCenter
							.getMainCenterLocalPosition();
					viewController.highlightPointOnMap(poiPos);

					// When view transformations are locked, the point is still highlighted but the
					// zoom is left as it is.
					if (!viewController.isViewTransformationsLocked()) {
						final double mapWidth = viewController
								.getMapWidthInMeter();

						// Width = max(3 × POI width, min(map width / 5, visible width)). A 10 m
						// POI on a 1000 m map with 400 m visible gives max(30, 200) = 200 m; a 100
						// m POI gives 300 m, so the zoom always fits the POI.
						final double wantedWidth = Math.max(
								poiToCenter.getWidthInMeter() * 3,
								Math.min(
										mapWidth / 5,
										viewController.getVisibleWidthInMeter()));

						viewController.animatedZoomVisibleWidth(
								wantedWidth,
								poiToCenter.getMainCenterPosition());
					}
				}
			};
		});
		this.showPoiLocationBtn
				.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(final View v) {
						if (PoiButtonBarBase.this.lbsController.isGeoLocationBasedMap()) {

							final Map<String, Runnable> menuEntriesNameRunnableMap = new HashMap<String, Runnable>();
							final Map<String, Bitmap> menuEntryNameIconMap = new HashMap<String, Bitmap>();
							final Map<String, Integer> menuEntryNameIconResIdMap = new HashMap<String, Integer>();
							final List<String> menuEntriesList = new ArrayList<String>();

							// Display in Google Maps menu item
							PoiButtonBarBase.this.createDialogEntry(
									0,
									menuEntriesNameRunnableMap,
									menuEntryNameIconMap,
									menuEntryNameIconResIdMap,
									menuEntriesList,
									AndroidTaskProvider
											.getString(R.string.show_destination_in_google_maps),
									null,
									AndroidTaskProvider
											.getSampledBitmap(
													R.drawable.main_menu_google_maps,
													PoiButtonBarBase.this.MENU_ICON_WIDTH,
													PoiButtonBarBase.this.MENU_ICON_HEIGHT),
									new Runnable() {
										public void run() {
											PoiButtonBarBase.this.lbsController
													.showLocationInGoogleMaps(PoiButtonBarBase.this.poiToUse
															.getMainCenterPosition());
										}
									});

							// Menu item adapter

							final TextIconMenuChooserArrayAdapter menuAdapter = new TextIconMenuChooserArrayAdapter(
									AndroidTaskProvider.getActivityContext(),
									R.layout.text_icon_menu_row,
									menuEntriesList, menuEntryNameIconMap,
									menuEntryNameIconResIdMap);

							final AlertDialog.Builder builder = new AlertDialog.Builder(
									AndroidTaskProvider.getActivityContext());

							builder.setTitle(R.string.main_menu_find_lbs_generic);
							builder.setSingleChoiceItems(
									menuAdapter,
									-1, // No pre-selection
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int item) {
											final Runnable menuAction = menuEntriesNameRunnableMap
													.get(menuEntriesList
															.get(item));

											if (menuAction != null) {
												menuAction.run();

											} else {
												AndroidTaskProvider
														.informUserNotImplementedYet(menuEntriesList
																.get(item));
											}

											dialog.dismiss();
										}
									});

							builder.show();

							return true;
						}
						return false;
					};
				});

		// Preference "allow_favorites_list" in the "General" set, defaulting to true when it is
		// missing.
		this.favoritesListAllowedInApp = PrefsRepository.getPrefs(
				"General")
				.getBoolean("allow_favorites_list", true);
		this.toggleFavoriteBtnFrame = this
				.findViewById(R.id.poiActionFavoriteFrame);
		this.toggleFavoriteBtn = (ToggleButton) this
				.findViewById(R.id.poiActionFavorite);

		if (this.favoritesListAllowedInApp) {
			this.toggleFavoriteBtnFrame.setClickable(true);
			this.toggleFavoriteBtnFrame
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							// The frame, not the toggle, takes the click; it flips the toggle by
							// hand and then adds or removes the POI according to the new state.
							PoiButtonBarBase.this.toggleFavoriteBtn
									.setChecked(!PoiButtonBarBase.this.toggleFavoriteBtn
											.isChecked());
							if (!PoiButtonBarBase.this.toggleFavoriteBtn
									.isChecked()) {
								PoiButtonBarBase.this.lbsController
										.removeFromFavoritesList(PoiButtonBarBase.this.poiToUse);
							} else {
								PoiButtonBarBase.this.lbsController
										.addToFavoritesList(PoiButtonBarBase.this.poiToUse);
							}
						};
					});

			// Fires on user toggles and also when drawLayer calls setChecked with a changed value,
			// redrawing the views in both cases.
			this.toggleFavoriteBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(
								final CompoundButton btn, final boolean checked) {
							PoiButtonBarBase.this.lbsController.drawViews();
						}
					});

			this.toggleFavoriteBtnFrame.setVisibility(View.VISIBLE);

		} else {
			this.toggleFavoriteBtnFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * <p>
	 * Fills the menu entry {@link Map}s for icons and names
	 * </p>
	 * 
	 * @param defaultEntryIcon
	 *            The default icon resource ID, used if no menuIcon is given.
	 * @param menuEntriesNameRunnableMap
	 *            A {@link Map} of menu entry names and according Java
	 *            {@link Runnable} objects to execute on menu detection
	 * @param menuEntryNameIconMap
	 *            A {@link Map} of menu entry names and according {@link Bitmap}
	 *            objects to display as icons
	 * @param menuEntryNameIconResIdMap
	 *            A {@link Map} of menu entry names and according resource ID
	 *            for the icon to display
	 * @param menuEntriesList
	 *            A {@link List} of {@link String}s for menu entry rendering
	 * @param menuEntry
	 *            The new menu entry to generate
	 * @param menuIcon
	 *            An optional icon resource ID to use
	 * @param menuIconBitmap
	 *            An optional {@link Bitmap} to use as icon
	 * @param menuItemRunnable
	 *            The {@link Runnable} to execute on menu item detection
	 */
	private void createDialogEntry(final Integer defaultEntryIcon,
			final Map<String, Runnable> menuEntriesNameRunnableMap,
			final Map<String, Bitmap> menuEntryNameIconMap,
			final Map<String, Integer> menuEntryNameIconResIdMap,
			final List<String> menuEntriesList,
			final String menuEntry,
			final Integer menuIcon,
			final Bitmap menuIconBitmap,
			final Runnable menuItemRunnable) {

		// A duplicate label adds a second list row, while the map entries for that label are
		// overwritten, so both rows share the last icon and runnable.
		menuEntriesList.add(menuEntry);

		// Callers here pass a null resource id and 0 as the default, so the stored id is 0 and the
		// Bitmap supplies the icon.
		if (menuIcon != null) {
			menuEntryNameIconResIdMap.put(menuEntry, menuIcon);

		} else {
			menuEntryNameIconResIdMap.put(menuEntry, defaultEntryIcon);
		}

		menuEntryNameIconMap.put(menuEntry, menuIconBitmap);

		menuEntriesNameRunnableMap.put(menuEntry, menuItemRunnable);
	}

	public void drawLayer(final Canvas c) {
		// The override wins, so a POI pinned through setPoiToUse stays shown even if the
		// activity's current POI changes.
		final ObjectOfInterest poiAboutToDraw = (this.poiToUseOverride != null) ? this.poiToUseOverride
				: this.lbsController.getCurrentPoi();

		final boolean isOnFavoriteList = this.lbsController.isOnFavoriteList(poiAboutToDraw);

		// Refreshing only on a POI change or a favorite mismatch avoids resetting visibility on
		// every draw pass; the mismatch check catches favorites changed elsewhere.
		if ((this.poiToUse == null)
				|| !this.poiToUse.equals(poiAboutToDraw)
				|| (isOnFavoriteList != this.toggleFavoriteBtn.isChecked())) {
			this.poiToUse = poiAboutToDraw;
			final ElementAction elementAction = poiAboutToDraw
					.getShortClickAction();
			final boolean nonDefaultAction = this.lbsController
					.isNonDefaultAction(elementAction);
			final boolean isDeadlinePoi = this.poiToUse.isDeadlinePoi();
			final boolean isFloorChangePoi = this.poiToUse.isFloorChangePoi();

			// Non-default click actions, deadline POIs and floor-change POIs hide the whole bar;
			// INVISIBLE keeps its layout space.
			if (nonDefaultAction || isDeadlinePoi || isFloorChangePoi) {
				this.setVisibility(View.INVISIBLE);
			} else {
				this.setVisibility(View.VISIBLE);

				this.showPoiLocationBtn
						.setVisibility(this.poiToUse.hasPosition() ? View.VISIBLE
								: View.GONE);
				this.routeToBtn
						.setVisibility((this.lbsController.isRoutingPossible() && this.poiToUse
								.hasPosition()) ? View.VISIBLE : View.GONE);
				this.showPoiInfoBtn
						.setVisibility(this.lbsController.isNoPoi(this.poiToUse) ? View.GONE
								: View.VISIBLE);
				// Hidden when favorites are disallowed, or when the activity reports the POI as
				// single-list-only or as no POI; setPoiToUse uses showUserListButtons for the same
				// decision.
				this.toggleFavoriteBtnFrame
						.setVisibility((!this.favoritesListAllowedInApp
								|| this.lbsController
										.isSingleListOnlyPoi(this.poiToUse)
								|| this.lbsController.isNoPoi(this.poiToUse)) ? View.GONE
								: View.VISIBLE);

				// Syncs the toggle with the favorite list; a changed value fires the checked
				// listener and so drawViews.
				this.toggleFavoriteBtn.setChecked(isOnFavoriteList);
			}
		}
	}

	public boolean setVisible(final boolean isVisible) {
		this.isVisible = isVisible;
		return isVisible;
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	/**
	 * <p>
	 * Sets the {@link ObjectOfInterest} to use to this {@link View}.
	 * </p>
	 * 
	 * @param newPoi
	 *            The {@link ObjectOfInterest} to use
	 * @return Returns TRUE if we have a new {@link ObjectOfInterest}
	 */
	public boolean setPoiToUse(final ObjectOfInterest newPoi) {
		// Applies only when newPoi differs from the current override; passing the same POI again
		// returns false and triggers no redraw.
		if ((this.poiToUseOverride == null)
				|| !this.poiToUseOverride.equals(newPoi)) {
			this.poiToUseOverride = newPoi;
			this.poiToUse = newPoi;

			// For null the override is cleared, the button visibility is left unchanged, and
			// drawLayer falls back to the activity's current POI.
			if (newPoi != null) {
				final ElementAction elementAction = this.poiToUse
						.getShortClickAction();
				final boolean nonDefaultAction = this.lbsController
						.isNonDefaultAction(elementAction);
				final boolean isDeadlinePoi = this.poiToUse.isDeadlinePoi();
				final boolean isFloorChangePoi = this.poiToUse
						.isFloorChangePoi();

				if (nonDefaultAction || isDeadlinePoi || isFloorChangePoi) {
					this.setVisibility(View.INVISIBLE);
				} else {
					this.setVisibility(View.VISIBLE);

					this.showPoiLocationBtn
							.setVisibility(this.poiToUse.hasPosition() ? View.VISIBLE
									: View.GONE);
					this.routeToBtn
							.setVisibility((this.lbsController
									.isRoutingPossible() && this.poiToUse
									.hasPosition()) ? View.VISIBLE : View.GONE);
					this.showPoiInfoBtn
							.setVisibility(this.lbsController
									.isNoPoi(this.poiToUse) ? View.GONE
									: View.VISIBLE);
					// The favorite check state is not set here; the next drawLayer pass sees the
					// mismatch and syncs it.
					this.toggleFavoriteBtnFrame
							.setVisibility((!this.favoritesListAllowedInApp || !this.lbsController
									.showUserListButtons(this.poiToUse)) ? View.GONE
									: View.VISIBLE);
				}
			}

			// Asks the activity to redraw its views so that the new POI shows up.
			this.lbsController.drawViews();

			return true;
		}

		return false;
	}
}
