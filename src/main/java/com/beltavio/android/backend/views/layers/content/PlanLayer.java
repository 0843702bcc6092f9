/*
 * Shows one floor plan as filled, outlined polygons plus wide connecting lines, drawn into a
 * canvas handed in by the layer host rather than through onDraw. setPlan builds the plan on a pool
 * thread, publishes it through a volatile field and recenters the activity's content on the plan's
 * bound center, while drawLayer, on the drawing thread, reads whichever plan is currently
 * published. Drawing switches the canvas to the view controller's screen-to-local matrix, scales
 * by the plan's inverse factor and skips items whose bounds lie outside the visible area. The
 * bound getters return null and the size getters return 0 while no plan is loaded.
 */
package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.plan.AndroidFloorPlan;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ViewTransformation;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of the plan layer. Used to display the plan at an indoor
 * position.
 * 
 */
public class PlanLayer extends View implements LbsLayer {

	protected Canvas planCanvas;
	protected Bitmap planBitmap;

	private static final String TAG = "PlanLayer";
	private BELTAVIONavigationActivity lbsController = null;
	private BELTAVIONavigationViewController viewController = null;
	private boolean isVisible = true;

	/**
	 * Written by the pool thread in setPlan and read while drawing; null means drawPlan returns at
	 * once and the size getters report 0.
	 */
	protected volatile AndroidFloorPlan loadedFloorPlan = null;

	/**
	 * Global position of the plan's bound center, computed at the end of each successful load and
	 * cleared only by setPlan(null).
	 */
	private Coordinate planCenterPosition = null;

	/**
	 * Used only on loading floor plans. Holds floor room areas of several
	 * floors. Multiple floor room areas may be added by different loading
	 * tasks.
	 */
	private volatile List<AndroidFloorPlan> loadingFloorPlanList = new ArrayList<AndroidFloorPlan>();

	// zoom factor used to maintain uniform drawing of elements
	protected volatile static float mToCanvasSysZoomFactor = 1.0f;

	/** Paint for the outline of the floor plan */
	private final Paint planStrokePaint = new Paint();

	/** Paint for the content of the floor plan */
	private final Paint planFillPaint = new Paint();

	/** Paint for the connectedLines plan items */
	private final Paint connectedLinesStrokePaint = new Paint();

	/**
	 * Loading is asynchronous: the call returns at once and the plan shows up at the first draw
	 * after the pool task publishes it. A null floor instead clears the plan and its center
	 * immediately on the calling thread.
	 */
	public void setPlan(final Floor floorPlanToLoad) {
		if (floorPlanToLoad != null) {
			// load the plan on a pool thread
			AndroidTaskProvider.executeWithPoolThread(new Runnable() {
				@Override
				public void run() {
					try {

						// The plan is filled before it is assigned to the shared field, so a
						// draw on the UI thread never sees a plan that is still being built.
						AndroidFloorPlan floorPlan = new AndroidFloorPlan(
								floorPlanToLoad.getLabel());
						// Fills the new plan from the floor's children and hands over the shared
						// loadingFloorPlanList, so every load started here works with that same
						// list.
						floorPlan.setFloorAreas(
								floorPlanToLoad.getChildren(),
								loadingFloorPlanList);
						loadedFloorPlan = floorPlan;
						// determine center of loaded plan
						double distanceToCenterX = loadedFloorPlan
								.getBoundCenter().x
								/ loadedFloorPlan.getFactor();
						// The bound center is in plan units, and dividing by the factor gives the
						// offset added to the visible screen center's global coordinates; a center
						// of (1500, 800) with factor 100 adds 15 to easting and 8 to northing.
						double distanceToCenterY = loadedFloorPlan
								.getBoundCenter().y
								/ loadedFloorPlan.getFactor();
						// If the activity has no view controller yet, this throws and the catch
						// below skips the recentering, although the new plan is already published.
						Coordinate contentScreenCenterPosition = lbsController
								.getViewController()
								.getCurrentlyVisibleContentScreenCenterGlobalPosition();
						// plan center relative to the currently visible screen center
						planCenterPosition = new Coordinate(
								(contentScreenCenterPosition.getEasting() + distanceToCenterX),
								(contentScreenCenterPosition.getNorthing() + distanceToCenterY),
								contentScreenCenterPosition.getZoneLetter(),
								contentScreenCenterPosition.getZoneNumber());
						// center plan in screen
						lbsController.setCenterOfContentCoordinate(
								planCenterPosition, false);
					} catch (Exception e) {
						// Any failure while loading, including a missing view controller, is only
						// printed; the field may then keep its previous plan and the screen is
						// not recentered.
						e.printStackTrace();
					}
				}
			});
		} else {
			loadedFloorPlan = null;
			planCenterPosition = null;
		}
	}

	/**
	 * Also clears the location id in the background service's stored state; planCenterPosition
	 * keeps its last value.
	 */
	public void clearPlan() {
		loadedFloorPlan = null;
		BackgroundService.getDatabaseAccess().getState().setLocationId(null);
	}

	public PlanLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an BELTAVIONavigationActivity, otherwise construction throws
		// ClassCastException.
		lbsController = (BELTAVIONavigationActivity) context;
		setDefPaint();
		// With willNotDraw set the framework skips onDraw for this view, so painting happens only
		// when the layer host calls drawLayer with its own canvas.
		setWillNotDraw(true);
	}

	/**
	 * Stroke widths and text size are in unscaled plan units, because drawPlan scales the canvas
	 * before any path is drawn; on screen they grow and shrink with the zoom. Connected lines
	 * reuse the fill color as a 50-unit stroke.
	 */
	private void setDefPaint() {
		planFillPaint.setStyle(Paint.Style.FILL);
		planFillPaint.setColor(AndroidTaskProvider
				.getColorResource(R.color.plan_background_color));
		planFillPaint.setAlpha(255);
		planStrokePaint.setColor(Color.WHITE);
		planStrokePaint.setStyle(Paint.Style.STROKE);
		planStrokePaint.setStrokeWidth(10);
		planStrokePaint.setTextSize(10);
		planStrokePaint.setAntiAlias(true);
		connectedLinesStrokePaint.setColor(planFillPaint.getColor());
		connectedLinesStrokePaint.setStyle(Paint.Style.STROKE);
		connectedLinesStrokePaint.setStrokeWidth(50);
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// The controller is fetched lazily and cached once it is non-null; until the activity
		// provides one, nothing is drawn.
		if (viewController == null) {
			viewController = lbsController.getViewController();
		}
		if (viewController != null) {
			drawPlan(canvas);
		}
	}

	private void drawPlan(Canvas canvas) {

		if (loadedFloorPlan == null) {
			return;
		}

		// Replaces whatever matrix the canvas had with the controller's screen-to-local mapping,
		// so everything below is drawn in local coordinates.
		canvas.setMatrix(ViewTransformation
				.convertMatrix3x3ToMatrix(lbsController.getViewController()
						.getMatrixScreenToLocal()));

		// Plan coordinates are scaled by the inverse factor, so with factor 100 a polygon edge at
		// x 500 lands at local x 5.
		float zoomFactor = (float) (1.0 / loadedFloorPlan.getFactor());
		canvas.scale(zoomFactor, zoomFactor);

		int i;
		List<AndroidPolygon2D> polylist = loadedFloorPlan.getAndroidPolygons();
		if (polylist != null) {
			int polyListsize = polylist.size();
			AndroidPolygon2D pol;
			for (i = 0; i < polyListsize; i++) {
				pol = polylist.get(i);
				// Culling tests the polygon's bounding box converted to local units with the same
				// zoomFactor; only boxes reported visible are drawn.
				if (viewController.isVisibleLocalPosition(
						pol.getMinX() * zoomFactor,
						pol.getMaxX() * zoomFactor,
						pol.getMinY() * zoomFactor,
						pol.getMaxY() * zoomFactor)) {
					// Fill comes first and the outline second, so the white stroke stays on top of
					// the fill.
					canvas.drawPath(pol, planFillPaint);
					canvas.drawPath(pol, planStrokePaint);
				}
			}
		}

		// draw the connected lines
		List<AndroidPolygon2D> connectedLineList = loadedFloorPlan
				.getConnectedLines();
		if (connectedLineList != null) {
			int connectedLineListSize = connectedLineList.size();
			AndroidPolygon2D pol;
			for (i = 0; i < connectedLineListSize; i++) {
				pol = connectedLineList.get(i);
				if (viewController.isVisibleLocalPosition(
						pol.getMinX() * zoomFactor,
						pol.getMaxX() * zoomFactor,
						pol.getMinY() * zoomFactor,
						pol.getMaxY() * zoomFactor)) {
					// Connected lines are stroked only and never filled.
					canvas.drawPath(pol, connectedLinesStrokePaint);
				}
			}
		}

	}

	/**
	 * Marks the plan's four bound corners and its center with blue dots and coordinate labels,
	 * plus a green label at the given center. It needs a loaded plan, because each bound getter
	 * returns null without one. It also changes the style, color, text size and alignment of
	 * planFillPaint, the paint drawPlan uses for filling.
	 */
	private void drawPlanText(Canvas canvas, float centerX, float centerY) {
		planFillPaint.setStyle(Paint.Style.FILL);
		planFillPaint.setColor(Color.BLUE);
		// The radius and text size are divided by mToCanvasSysZoomFactor, so at 1.0 the dots have
		// radius 5 and at 2.0 radius 2.5.
		canvas.drawCircle((float) getBoundLowerRight().x,
				(float) getBoundLowerRight().y, 5 / mToCanvasSysZoomFactor,
				planFillPaint);
		canvas.drawCircle((float) getBoundLowerLeft().x,
				(float) getBoundLowerLeft().y, 5 / mToCanvasSysZoomFactor,
				planFillPaint);
		canvas.drawCircle((float) getBoundUpperLeft().x,
				(float) getBoundUpperLeft().y, 5 / mToCanvasSysZoomFactor,
				planFillPaint);
		canvas.drawCircle((float) getBoundUpperRight().x,
				(float) getBoundUpperRight().y, 5 / mToCanvasSysZoomFactor,
				planFillPaint);
		canvas.drawCircle((float) getBoundCenter().x,
				(float) getBoundCenter().y, 5 / mToCanvasSysZoomFactor,
				planFillPaint);
		float pixelTextSize = 10 / mToCanvasSysZoomFactor;
		planFillPaint.setTextSize(pixelTextSize);
		planFillPaint.setColor(Color.GREEN);
		planFillPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("ScCenter" + "@ x" + centerX + ", y" + centerY,
				centerX, centerY - 5 - pixelTextSize, planFillPaint);
		planFillPaint.setColor(Color.BLUE);
		canvas.drawText(
				"LU " + "minX" + getBoundUpperLeft().x + ", minY"
						+ getBoundUpperLeft().y, (float) getBoundUpperLeft().x,
				(float) getBoundUpperLeft().y - 13 - pixelTextSize,
				planFillPaint);
		canvas.drawText(
				"LL " + "maxX" + getBoundLowerLeft().x + ", minY"
						+ getBoundLowerLeft().y, (float) getBoundLowerLeft().x,
				(float) getBoundLowerLeft().y + 30 + pixelTextSize,
				planFillPaint);
		canvas.drawText("RL " + "maxX" + getBoundLowerRight().x + ", maxY"
				+ getBoundLowerRight().y, (float) getBoundLowerRight().x,
				(float) getBoundLowerRight().y + 30 + pixelTextSize,
				planFillPaint);
		canvas.drawText(
				"RU " + "minX" + getBoundUpperRight().x + ", maxY"
						+ getBoundUpperRight().y,
				(float) getBoundUpperRight().x,
				(float) getBoundUpperRight().y - 13 - pixelTextSize,
				planFillPaint);
		canvas.drawText("plan center", (float) getBoundCenter().x + 40,
				(float) getBoundCenter().y + 30 + pixelTextSize, planFillPaint);
	}

	protected Vector2D getBoundCenter() {
		// Copying the volatile field into a local makes the null check and the call use the same
		// plan even if setPlan swaps it in between.
		AndroidFloorPlan loadedFloorPlan = this.loadedFloorPlan;
		if (loadedFloorPlan != null) {
			return loadedFloorPlan.getBoundCenter();
		}
		return null;
	}

	protected Vector2D getBoundUpperRight() {
		AndroidFloorPlan loadedFloorPlan = this.loadedFloorPlan;
		if (loadedFloorPlan != null) {
			return loadedFloorPlan.getBoundUpperRight();
		}
		return null;
	}

	protected Vector2D getBoundLowerRight() {
		AndroidFloorPlan loadedFloorPlan = this.loadedFloorPlan;
		if (loadedFloorPlan != null) {
			return loadedFloorPlan.getBoundLowerRight();
		}
		return null;
	}

	protected Vector2D getBoundLowerLeft() {
		AndroidFloorPlan loadedFloorPlan = this.loadedFloorPlan;
		if (loadedFloorPlan != null) {
			return loadedFloorPlan.getBoundLowerLeft();
		}
		return null;
	}

	protected Vector2D getBoundUpperLeft() {
		AndroidFloorPlan loadedFloorPlan = this.loadedFloorPlan;
		if (loadedFloorPlan != null) {
			return loadedFloorPlan.getBoundUpperLeft();
		}
		return null;
	}

	public double getPlanWidthInMeter() {
		double width = 0;
		// The extent between the upper-right and lower-left bounds is divided by the factor: 2500
		// − 500 = 2000 units over factor 100 gives 20.
		if (loadedFloorPlan != null) {
			width = getBoundUpperRight().x - getBoundLowerLeft().x;
			width = width / loadedFloorPlan.getFactor();
		}
		return width;
	}

	public double getPlanHeightInMeter() {
		double height = 0;
		if (loadedFloorPlan != null) {
			height = getBoundUpperRight().y - getBoundLowerLeft().y;
			height = height / loadedFloorPlan.getFactor();
		}
		return height;
	}

	/**
	 * Only stores the flag; drawLayer in this class never reads it.
	 */
	@Override
	public boolean setVisible(boolean visible) {
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

}
