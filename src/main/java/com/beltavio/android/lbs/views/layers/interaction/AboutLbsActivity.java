/*
 * Shows an about screen without a title bar; callers pass the layout to onCreate(Bundle, int),
 * which sets it, looks up the home screen's root point of interest and then wires the controls.
 * The close button and a downward fling on the about layout both finish the activity, the web view
 * renders an HTML string resource, and the privacy text gets clickable links. Touches on the about
 * layout go through a GestureDetector whose listener reacts only to flings.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.screen.Screen;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

public class AboutLbsActivity extends Activity
{
	private TextView locationNameTextView = null;
	private ViewFlipper locationImagesViewFlipper = null;
	
	
	/**
	 * Overload taking the layout id, not the framework's onCreate(Bundle), so it must be called
	 * explicitly. requestWindowFeature has to run before setContentView, because Android throws
	 * once content has been added to the window.
	 */
	protected void onCreate(Bundle arg0, int layoutResourceId)
	{
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResourceId);
		setContentFromLocation();
		// Must follow setContentView, since every findViewById in createControls looks in the
		// layout it inflated.
		createControls();
	}
	
	
	private void setContentFromLocation()
	{
		// get the POI of the root of the home screen
		ObjectOfInterest.getInstance(BackgroundService.getDatabaseAccess()
				.getObjectOfInterestRoot(Screen.getHomeScreen()));
	}
	
	
	private void createControls()
	{
		final View cancelButton = findViewById(R.id.btnCloseFrame);
		cancelButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		
		final WebView aboutWebView = (WebView) findViewById(R.id.aboutWebView);
		// Loads the generic about text as UTF-8 HTML; relative links in it resolve against the
		// literal base string relative.
		aboutWebView.loadDataWithBaseURL("relative", AndroidTaskProvider.getString(
				R.string.about_lbs_generic), "text/html", "UTF-8", null);
		
		final TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacy_policy);
		// LinkMovementMethod makes the link spans in the privacy policy text respond to taps.
		privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final TextView appIdentificationTextView = (TextView) findViewById(R.id.appIdentificationString);
		appIdentificationTextView.setText(AndroidTaskProvider.getRunningAppIdentification(true));
		appIdentificationTextView.setClickable(true);
		appIdentificationTextView.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AndroidTaskProvider.openInstalledAppInPlaystore();
				}
			});
		
		final View aboutLayout = findViewById(R.id.aboutLayout);
		// onDown returns false, so the detector never consumes ACTION_DOWN; being clickable makes
		// the layout claim the gesture itself, so later move and up events still arrive and a
		// fling can be recognised.
		aboutLayout.setClickable(true);
		final GestureDetector aboutScreenGestureDetector = new GestureDetector(
			new AboutScreenGestureListener());
		aboutLayout.setOnTouchListener(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, android.view.MotionEvent event)
				{
					return aboutScreenGestureDetector.onTouchEvent(event);
				};
			});
	}
	
	private class AboutScreenGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			super.onFling(e1, e2, velocityX, velocityY);
			
			// A downward fling finishes the screen when it travels more than 50 pixels down and is
			// faster than 200 pixels per second; from y=100 to y=180 at -350 px/s passes, as 80 >
			// 50 and 350 > 200.
			if (isVerticalDownFling(e1.getY(), e2.getY(), velocityY, 50, 200))
			{
				// finish the Activity if the user flings downwards
				((Activity) AboutLbsActivity.this).finish();
				return true;
			}
			
			return false;
		}
		
		private boolean isVerticalDownFling(float y1, float y2, float velocityY,
				int minDistance, int minVelocity)
		{
			// check if it is a down fling
			final float fling = y2 - y1;
			// The sign of the velocity is dropped, so direction is decided only by the distance
			// check.
			final float velocity = Math.abs(velocityY);
			return fling > minDistance && velocity > minVelocity;
		}
	}
}
