/*
 * Draws the device's sensor position and, when enabled, its recent track onto a canvas handed in
 * by the layer host, turning global coordinates into screen points through the activity's view
 * controller. drawLayer stores that canvas for the helper methods, records the screen size and
 * registers for gestures on its first call, then draws the track, a translucent disc and the
 * position icon. Unless the floor-independent preference is set, positions off the current floor
 * get a gray dashed track, another icon and their floor label, and floor changes along the track
 * get switch icons. A long tap near the position starts sensor repositioning.
 */
package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.GestureObserver;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of the position layer. Displays the current sensor position
 * and its track.
 * 
 */
public class PositionLayer extends View implements LbsLayer, GestureObserver {

	private static final String TAG = "PositionLayer";
	/**
	 * Static, so all instances share it; init() overwrites it from the "General" preferences
	 * (default false) on every construction, so the initial true holds only before the first layer
	 * is built. When true, every point and segment uses current-floor styling and floor-switch
	 * icons are skipped.
	 */
	private static boolean USE_FLOOR_INDEPENDENT_TRACK_STYLE = true;

	private BELTAVIONavigationActivity lbsController = null;
	private boolean isVisible = true;
	/**
	 * Canvas from the latest drawLayer call; drawTrack and drawPositionIcon paint onto it, so they
	 * only work once drawLayer has run.
	 */
	private Canvas canvas = null;

	// screen width and height
	private int screenWidth = 0, screenHeight = 0;

	private Bitmap iconMyPositionOnCurrentFloor = null,
			iconMyPositionOnOtherFloor = null, floorSwitchUp = null,
			floorSwitchDown = null, iconStartFlag = null;

	/**
	 * Edge length in pixels shared by every sampled icon, derived from 30 dip.
	 */
	private int iconSize;

	private Paint positionBackgroundPaint = null,
			localTrackOnOtherFloorPaint = null,
			localTrackOnCurrentFloorPaint = null,
			localTextOnOtherFloorPaint = null;

	private final int TEXT_SIZE = 30;

	public PositionLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an BELTAVIONavigationActivity, otherwise construction throws
		// ClassCastException.
		lbsController = (BELTAVIONavigationActivity) context;
		init();
		positionBackgroundPaint = new Paint();
		positionBackgroundPaint
				.setColor(AndroidTaskProvider
						.getColorResource(R.color.app_color_transparent_primary));
		positionBackgroundPaint.setStyle(Paint.Style.FILL);
		positionBackgroundPaint.setAlpha(100);

		localTrackOnCurrentFloorPaint = new Paint();
		localTrackOnCurrentFloorPaint.setStrokeWidth(5);
		localTrackOnCurrentFloorPaint.setAntiAlias(true);
		localTrackOnCurrentFloorPaint.setColor(Color.MAGENTA);
		localTrackOnCurrentFloorPaint.setStyle(Paint.Style.FILL);
		localTrackOnCurrentFloorPaint.setTextSize(TEXT_SIZE);

		localTrackOnOtherFloorPaint = new Paint();
		// Dashed pattern of 4 units drawn and 2 skipped, shifted by a phase of 1.
		localTrackOnOtherFloorPaint.setPathEffect(new DashPathEffect(new float[] {
            4, 2 }, 1));
		localTrackOnOtherFloorPaint.setStrokeWidth(5);
		localTrackOnOtherFloorPaint.setAntiAlias(true);
		localTrackOnOtherFloorPaint.setColor(Color.GRAY);
		localTrackOnOtherFloorPaint.setStyle(Paint.Style.FILL);
		localTrackOnOtherFloorPaint.setTextSize(TEXT_SIZE);

		// Same color and text size as the other-floor track paint but without the dash effect;
		// used for labels and icons of off-floor positions.
		localTextOnOtherFloorPaint = new Paint();
		localTextOnOtherFloorPaint.setColor(localTrackOnOtherFloorPaint
				.getColor());
		localTextOnOtherFloorPaint.setTextSize(localTrackOnOtherFloorPaint
				.getTextSize());

		setWillNotDraw(true);
	}

	private void init() {
		iconSize = AndroidTaskProvider.dipsToPixels(30);
		iconMyPositionOnCurrentFloor = AndroidTaskProvider.getSampledBitmap(
				R.drawable.main_menu_my_position, iconSize, iconSize);
		iconMyPositionOnOtherFloor = AndroidTaskProvider.getSampledBitmap(
				R.drawable.my_position_on_other_floor, iconSize, iconSize);
		iconStartFlag = AndroidTaskProvider.getSampledBitmap(
				R.drawable.circle22redstart, iconSize, iconSize);
		floorSwitchUp = AndroidTaskProvider.getSampledBitmap(
				R.drawable.switched_floors_up, iconSize, iconSize);
		floorSwitchDown = AndroidTaskProvider.getSampledBitmap(
				R.drawable.switched_floors_down, iconSize, iconSize);
		USE_FLOOR_INDEPENDENT_TRACK_STYLE = PrefsRepository.getPrefs("General").getBoolean(
				"use_floor_independent_track_style", false);
	}

	@Override
	public void drawLayer(Canvas canvas) {
		this.canvas = canvas;

		// Both values stay nonzero once set, so this block, including the gesture registration,
		// runs only once per layer.
		if (screenHeight == 0 || screenWidth == 0) {
			// remember the screen size and register for gestures once
			screenHeight = canvas.getHeight();
			screenWidth = this.canvas.getWidth();
			lbsController.getViewController().registerGestureObserver(this);
		}
		// The track is drawn before the position, so the disc and icon end up on top of it.
		if (lbsController.getIsSensorTrackVisible()) {
			drawTrack(lbsController.getSensorLocationList());
		}

		// only if we have a position -> draw it
		Coordinate sensorGlobalPos = lbsController.getSensorGlobalPosition();
		if (sensorGlobalPos != null) {
			int[] screenPoint = lbsController.getViewController()
					.getScreenPointFromGlobalPosition(sensorGlobalPos);

			// Translucent disc under the icon whose radius is twice the icon's larger half-size,
			// for example 60 for a 60×60 icon.
			canvas.drawCircle(
					screenPoint[0],
					screenPoint[1],
					Math.max((iconMyPositionOnCurrentFloor.getWidth() / 2),
							(iconMyPositionOnCurrentFloor.getHeight() / 2)) * 2,
					positionBackgroundPaint);

			if (USE_FLOOR_INDEPENDENT_TRACK_STYLE
					|| lbsController
							.isPostionOnCurrentFloor(sensorGlobalPos)) {
				drawPositionIcon(sensorGlobalPos,
						iconMyPositionOnCurrentFloor, "",
						localTrackOnCurrentFloorPaint, 0, 0);
			} else {
				drawPositionIcon(sensorGlobalPos,
						iconMyPositionOnOtherFloor,
						lbsController.getFloorLabel(sensorGlobalPos),
						localTextOnOtherFloorPaint, 0, 0);
			}
		}
	}

	private void drawPositionIcon(Coordinate position, Bitmap icon,
			String floorLabel, Paint textPaint, int offsetX, int offsetY) {
		// Draws nothing unless the controller has a screen-to-local matrix, a canvas has been
		// stored and the position is non-null.
		if (lbsController.getViewController().getMatrixScreenToLocal() != null
				&& this.canvas != null && position != null) {

			int[] screenPoint = lbsController.getViewController()
					.getScreenPointFromGlobalPosition(position);
			// Points outside 0..screenWidth or 0..screenHeight (bounds inclusive) are skipped
			// entirely.
			int x = screenPoint[0];
			int y = screenPoint[1];

			// draw sprite icon if screen position is on screen bounds
			if ((x >= 0 && x <= screenWidth) && (y >= 0 && y <= screenHeight)) {
				if (icon != null) {
					// The left edge sits three quarters of the icon width left of the point and
					// the top sits half its height above it, so a 60 px icon at (200, 300) is
					// drawn from (155, 270).
					canvas.drawBitmap(icon, (x - (icon.getWidth() * 3 / 4))
							+ offsetX, (y - icon.getHeight() / 2) + offsetY,
							null);
				} else {
					canvas.drawCircle(x, y, 10, textPaint);
				}
				// The label's x is taken from the icon width, so callers must pass an icon
				// whenever the label is non-empty; the text sits 31 px above the point.
				if (floorLabel != null && floorLabel != "") {
					canvas.drawText(floorLabel,
							(x - (icon.getWidth() * 3 / 4)) + offsetX, y - 31,
							textPaint);
				}
			}
		}
	}

	/**
	 * Draws nothing for fewer than two entries. The walk runs over a copy of the list, starting at
	 * its last entry and moving backward.
	 */
	private void drawTrack(List<Coordinate> sensorTrack) {
		// draw a sensor track
		if (sensorTrack.size() > 1) {
			List<Coordinate> trackToDraw = new ArrayList<Coordinate>(
					sensorTrack);

			// use 1 position shown as default for each device
			int posShown = PrefsRepository.getPrefs("General").getInt(
					"positions_shown_per_local_device", 1);
			// draw count of positions which needs to be shown. but don't show more than we have available
			int positionsToShow = trackToDraw.size();
			// A negative preference, or one larger than the track, shows every entry. With 10
			// entries and posShown 4 the loop visits indices 9 down to 6; with the default of 1
			// only index 9 is visited, so no line is drawn and only the flag appears.
			positionsToShow = ((posShown < 0) || (posShown > positionsToShow)) ? positionsToShow
					: posShown;
			boolean isPosLastPostOnCurrentFloor = false; 
			
			int startX = 0, startY = 0;
			Coordinate startLocation = null;
			String startFloorLabel = "";
			String endFloorLabel = "";
			double startAltitude = 0;
			int startLocationIndex = trackToDraw.size() - 1;
			int endHistoryIndex = startLocationIndex - positionsToShow;
			for (int i = startLocationIndex; i > endHistoryIndex; i--) {
				// Each step draws the segment from the previously visited point to this one,
				// styled by whether this point is on the current floor; the value left after the
				// loop belongs to the last visited point and picks the flag's paint.
				Coordinate location = trackToDraw.get(i);
				
				//Does this position exist on the current floor
				isPosLastPostOnCurrentFloor = lbsController.isPostionOnCurrentFloor(location);
				
				String locatFloorLabel = lbsController
						.getFloorLabel(location);
				double locatAltitude = location.getAltitude();
				int[] screenPoint = lbsController
						.getViewController()
						.getScreenPointFromGlobalPosition(location);
				int screenPointX = screenPoint[0];
				int screenPointY = screenPoint[1];

				// draw line from start to end point, but only if it has already
				// started
				if (i != startLocationIndex) {
					this.canvas.drawLine(startX, startY, screenPointX,
							screenPointY,
							(isPosLastPostOnCurrentFloor 
									|| USE_FLOOR_INDEPENDENT_TRACK_STYLE ? localTrackOnCurrentFloorPaint
									: localTrackOnOtherFloorPaint));
				} else {
					// The first visited entry draws no segment, and seeding startFloorLabel with
					// its own label keeps the floor-switch check from firing on it.
					startFloorLabel = locatFloorLabel;
					startLocation = location;
				}

				// draw switch arrow at certain point in case the floor got
				// changed
				if( !USE_FLOOR_INDEPENDENT_TRACK_STYLE && !locatFloorLabel.equals(startFloorLabel)) {
					// On a label change the switch icon goes at the previously visited point, with
					// that point's floor label. It is the down icon when that point's altitude is
					// below this one's, so 3 before and 6 here gives down. Comparing labels
					// requires getFloorLabel to return non-null.
					Bitmap floorSwich = (startAltitude < locatAltitude ? floorSwitchDown
							: floorSwitchUp);
					Paint mPaint = lbsController.isPostionOnCurrentFloor(startLocation) ?  
							localTrackOnCurrentFloorPaint
							: localTextOnOtherFloorPaint;
					drawPositionIcon(startLocation, floorSwich,
							startFloorLabel, mPaint, 0, 0);
				}

				// This point becomes the previous one for the next step. endFloorLabel ends as the
				// label of the last visited entry, which the start flag drawn after the loop shows
				// at startLocation.
				startFloorLabel = locatFloorLabel;
				endFloorLabel = startFloorLabel;
				startX = screenPointX;
				startY = screenPointY;
				startAltitude = locatAltitude;
				startLocation = location;
			}

			// draw start flag icon
			drawPositionIcon(startLocation, iconStartFlag, endFloorLabel,
					(isPosLastPostOnCurrentFloor 
							|| USE_FLOOR_INDEPENDENT_TRACK_STYLE ? localTrackOnCurrentFloorPaint
							: localTextOnOtherFloorPaint), 0, 0);
		}
	}

	@Override
	public boolean setVisible(boolean visible) {
		// Only stores the flag; drawLayer never reads it.
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	// unused gesture callbacks
	@Override
	public void touchBegin(Vector2D point) {
	}

	@Override
	public void singleTapDown(Vector2D point) {
	}

	@Override
	public void doubleTap(Vector2D point) {
	}

	/**
	 * A long tap close to the position starts repositioning unless the sensor condition selection
	 * is showing. The allowed distance is getLengthInMeterFromScreenPixelDistance of max(35, icon
	 * width) pixels, so a 60 px icon allows the length of 60 pixels; without a sensor position
	 * nothing happens.
	 */
	@Override
	public void longTap(Vector2D point) {
		Coordinate locationToLookForPositionIcon = lbsController
				.getViewController().getGlobalPositionFromLocalPosition(point);
		Coordinate sensorGlobalPos = lbsController.getSensorGlobalPosition();

		if (!lbsController.getViewController()
				.isSensorConditionSelectionVisible()) {
			if (sensorGlobalPos != null
					&& locationToLookForPositionIcon
							.dist2D(sensorGlobalPos) < lbsController
							.getViewController()
							.getLengthInMeterFromScreenPixelDistance(
									Math.max(35,
											iconMyPositionOnCurrentFloor.getWidth()))) {
				lbsController.startSensorRePositionProcedure();
			}
		}

	}

	@Override
	public void singleTapUp(Vector2D point) {
	}

	@Override
	public void touchEnd(Vector2D point) {
	}
}
