/*
 * Shows the splash screen by passing splash_screen_layout_ezm to LbsSplashScreenLayout's
 * three-argument constructor, then marks the layout clickable, which by default in Android makes a
 * view consume touch events.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.content.Context;
import android.util.AttributeSet;

import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;

public class SplashScreenLayoutEZM extends LbsSplashScreenLayout implements
		LbsLayer {

	public SplashScreenLayoutEZM(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.splash_screen_layout_ezm);
		setClickable(true);
	}

}
