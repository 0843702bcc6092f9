package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;

/**
 * A special class of {@link LbsLayer}. Shows a Splash Screen while everything
 * starts up. Once a minimal show time has been set, hiding the Splash Screen
 * is delayed until that time has passed. Subclasses bind their controls in
 * {@link SplashScreenLayout#createControls()}.
 */

public class SplashScreenLayout extends LinearLayout implements LbsLayer {

	/**
	 * Only grows: setMinimalSplashScreenShowTime keeps the larger of the current and the new
	 * value, so several callers get the longest wanted time.
	 */
	public long minimalSplashScreenShowTime_ms = 0;
	private static final String TAG = SplashScreenLayout.class.getSimpleName();

	private BELTAVIONavigationActivity lbsController = null;

	private boolean isVisible = true;

	/**
	 * A negative value means no timer is running; hiding is then not delayed.
	 */
	private long splashScreenStartTime_ms = -1;
	private boolean shouldBeInvisible = false;
	protected boolean requiredTimePassed = false;

	public SplashScreenLayout(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);

		lbsController = (BELTAVIONavigationActivity) context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(layoutId, null));
		createControls();
		setWillNotDraw(true);
	}

	
	public void setMinimalSplashScreenShowTime(long intervalMilis){
		// The start time is taken only on the first call, so later calls extend the total time but
		// do not restart it.
		minimalSplashScreenShowTime_ms = Math.max(minimalSplashScreenShowTime_ms, intervalMilis);
		if (this.splashScreenStartTime_ms < 0){
			this.splashScreenStartTime_ms = System.currentTimeMillis();
			this.shouldBeInvisible = false;

			Log.d(TAG, "SplashScreen hiding set to minimal delay of " + this.minimalSplashScreenShowTime_ms +" ms");
		}
	}
	
	public long getMinimalSplashScreenShowTime(){
		return minimalSplashScreenShowTime_ms;
	}
	


	@Override
	public void setVisibility(int visibility){
		// hiding is postponed until the minimal show time has passed
		if (this.splashScreenStartTime_ms > 0 && visibility != VISIBLE && this.isVisible && !this.shouldBeInvisible){
			// Hiding while the timer runs posts finishSplashScreen after the remaining time
			// instead of hiding now.
			this.requiredTimePassed = true;
			long wantedDelay =  this.getWantedRemainingSplashScreenDuration();

			Log.d(TAG, "SplashScreen hiding delayed by " + wantedDelay + " ms");
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					finishSplashScreen();
				}
			}, wantedDelay);
		} else {
			super.setVisibility(visibility);
		}

	}


	private long getWantedRemainingSplashScreenDuration() {
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - this.splashScreenStartTime_ms;

		// Remaining time, never negative. Example: minimum 3000 ms, 1200 ms passed, 1800 ms to
		// wait; after 3500 ms the wait is 0.
		long wantedTotalDuration = Math.max(0, this.minimalSplashScreenShowTime_ms - dt);

		return wantedTotalDuration;
	}

	protected void finishSplashScreen() {
		Log.d(TAG, "Delayed SplashScreen hiding executing now");
		// Clearing the start time and setting shouldBeInvisible first makes the later
		// setVisible(false) and setVisibility(GONE) take effect instead of being postponed again.
		this.splashScreenStartTime_ms = -1;
		this.shouldBeInvisible = true;

		AndroidTaskProvider.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(isVisible())
					setVisible(false);

				// Wakes any thread waiting on this layout's monitor for the splash screen to end.
				synchronized (SplashScreenLayout.this) {
					SplashScreenLayout.this.notifyAll();
				}
		
				setVisibility(GONE); 
				postInvalidate();
			}
		});

	}
	
	


	@Override
	public boolean setVisible(boolean isVisible) {

		// stay visible while the minimal show time has not passed yet
		if (this.splashScreenStartTime_ms > 0 && !isVisible && this.isVisible && !this.shouldBeInvisible) {
			// While the timer runs, a request to hide keeps the layer marked visible.
			isVisible = true;
		}
		this.isVisible = isVisible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * This function is used to bind all the controls in this class to their
	 * graphical counterpart. Subclasses may override it.
	 */
	protected void createControls() {

	}

	@Override
	public void drawLayer(Canvas canvas) {
	}
}
