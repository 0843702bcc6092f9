/*
 * Draws a touch marker on the map for gestures reported through the GestureObserver callbacks: a
 * filled circle of finger size at the tap point and an outline ring scaled by a size factor. The
 * layer registers itself with the view controller on its first drawLayer call, and taps that
 * arrive before then are ignored. A tap stores the point and sets the show flag, and a delayed
 * runnable clears them again. A long tap starts a ring that shrinks by a factor of 0.8 per step
 * for as long as the flag stays set.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.GestureObserver;
import com.beltavio.android.backend.views.ViewTransformation;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

/**
 * A layer to give the user visual feedback for the recognized touch gestures on the map.
 */
public class MapTouchFeedback extends View implements LbsLayer, GestureObserver {

	/**
	 * The context must be an BELTAVIONavigationActivity.
	 */
	public MapTouchFeedback(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		controller = (BELTAVIONavigationActivity) context;

		createControls();

		setWillNotDraw(true);
	}

	/* Reference to the central controller of the LbsActivity. */
	private BELTAVIONavigationActivity controller = null;
	/* Reference to the BELTAVIONavigationViewController if it was created yet. */
	private BELTAVIONavigationViewController viewController = null;

	/* True if the instance should be drawn onto the LbsView. */
	private boolean isVisible = true;

	private Paint touchFeedbackAreaPaint = null;
	private Paint touchFeedbackCirclePaint = null;

	private boolean showTouchedFeedback = false;
	/* The feedback for standard gestures should be visible for 200 milliseconds */
	private int STANDARD_TOUCH_FEEDBACK_TIME_ms = 200;

	/* Used to derive the delay between the steps of the long touch feedback animation. */
	private int LONG_TOUCH_FEEDBACK_ANIMATION_TIME_ms = 50;
	/**
	 * Paint alpha on the 0..255 scale; it is applied after setColor, so it replaces the colour's
	 * own alpha.
	 */
	private int TOUCH_FEEDBACK_ALPHA = 120;
	/**
	 * Example: with 200 of width visible, the ring stroke is 200 * 0.005 = 1 unit wide.
	 */
	private final float STROKE_WIDTH_TO_SCREEN_WIDTH_RATIO = 0.005f;

	private void createControls() {

		touchFeedbackAreaPaint = new Paint();
		touchFeedbackAreaPaint.setColor(AndroidTaskProvider
				.getColorResource(R.color.app_color_transparent_primary));
		touchFeedbackAreaPaint.setStyle(Paint.Style.FILL);
		touchFeedbackAreaPaint.setAntiAlias(true);
		touchFeedbackAreaPaint.setAlpha(TOUCH_FEEDBACK_ALPHA);

		touchFeedbackCirclePaint = new Paint();
		touchFeedbackCirclePaint.setColor(AndroidTaskProvider
				.getColorResource(R.color.app_color_transparent_primary));
		touchFeedbackCirclePaint.setStyle(Paint.Style.STROKE);
		touchFeedbackCirclePaint.setAntiAlias(true);
		touchFeedbackCirclePaint.setAlpha(TOUCH_FEEDBACK_ALPHA);
	}

	private float lastTapPointX = 0;
	private float lastTapPointY = 0;

	@Override
	public void drawLayer(Canvas canvas) {

		// Registration waits for the first draw; until then activateFeedback and
		// deactivateFeedback do nothing because viewController is null.
		if (viewController == null) {
			viewController = controller.getViewController();
			viewController.registerGestureObserver(this);
		}

		if (showTouchedFeedback) {
			// With the screen-to-local matrix set, tap points given in local coordinates can be
			// drawn directly, and the sizes below are converted into the same units.
			canvas.setMatrix(ViewTransformation.convertMatrix3x3ToMatrix(viewController.getMatrixScreenToLocal()));

			// The radius is half the finger-friendly size, converted from dips to pixels and then
			// to a map length, so the dot keeps the same on-screen size at any zoom.
			float radius = (float) viewController.getLengthInMeterFromScreenPixelDistance(AndroidTaskProvider.dipsToPixels(BELTAVIONavigationActivity.FINGER_TOUCH_FRIENDLY_SIZE_dip)) / 2;

			canvas.drawCircle(lastTapPointX,
					lastTapPointY,
					radius,
					touchFeedbackAreaPaint);

			float strokeWidth = (float) viewController.getVisibleWidthInMeter() * STROKE_WIDTH_TO_SCREEN_WIDTH_RATIO;
			touchFeedbackCirclePaint.setStrokeWidth(strokeWidth);
			// The factor is 0 outside a long tap, so this ring normally has zero radius; a long
			// tap starts it at three times the dot radius.
			canvas.drawCircle(lastTapPointX,
					lastTapPointY,
					radius * currentFeebackSizeFactor,
					touchFeedbackCirclePaint);

		}

	}

	private final float MAX_FEEDBACK_SIZE_FACTOR = 3.0f;
	private float currentFeebackSizeFactor = 0;

	private void activateFeedback(Vector2D tapLocalPosition) {

		if (viewController != null) {

			lastTapPointX = (float) tapLocalPosition.x;
			lastTapPointY = (float) tapLocalPosition.y;

			showTouchedFeedback = true;
			postInvalidate();
			viewController.postInvalidate();
		}
	}

	private void deactivateFeedback(int delayMs) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (viewController != null) {
					// Resetting the factor here ends any long-tap ring together with the dot.
					currentFeebackSizeFactor = 0;
					showTouchedFeedback = false;
					viewController.postInvalidate();
				}
			}
		}, delayMs);
	}

	/**
	 * Reschedules itself while showTouchedFeedback stays set. Each step waits 50 / 50 = 1 ms and
	 * multiplies the factor by 0.8 (3.0, 2.4, 1.92, ...) until deactivateFeedback clears the flag.
	 * If no tap has set the flag, nothing is animated.
	 */
	private void longClickFeedback(final Vector2D tapLocalPosition) {
		if (showTouchedFeedback) {

			postDelayed(new Runnable() {

				@Override
				public void run() {
					animateLongClickFeedbackFactor(0.8f);

					longClickFeedback(tapLocalPosition);
				}
			}, LONG_TOUCH_FEEDBACK_ANIMATION_TIME_ms / 50);
		}
	}

	private void animateLongClickFeedbackFactor(float factor) {
		if (viewController != null) {
			currentFeebackSizeFactor = currentFeebackSizeFactor * factor;

			postInvalidate();
			viewController.postInvalidate();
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

	@Override
	public void touchBegin(Vector2D tapPoint) {

	}

	@Override
	public void singleTapDown(Vector2D tapPoint) {

		activateFeedback(tapPoint);
	}

	@Override
	public void singleTapUp(Vector2D tapPoint) {

		activateFeedback(tapPoint);
		// Example: the dot appears on release and disappears 200 ms later.
		deactivateFeedback(STANDARD_TOUCH_FEEDBACK_TIME_ms);
	}

	@Override
	public void doubleTap(Vector2D tapPoint) {

	}

	@Override
	public void longTap(Vector2D tapPoint) {

		currentFeebackSizeFactor = MAX_FEEDBACK_SIZE_FACTOR;
		longClickFeedback(tapPoint);
	}

	@Override
	public void touchEnd(Vector2D tapPoint) {
		// A hide is scheduled only when feedback is currently shown.
		if (showTouchedFeedback) {
			deactivateFeedback(STANDARD_TOUCH_FEEDBACK_TIME_ms);
		}
	}
}
