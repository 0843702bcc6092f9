/*
 * Shows the splash screen by passing splash_screen_layout_lbs_generic to LbsSplashScreenLayout's
 * three-argument constructor, then sets the layout clickable, which by default in Android makes a
 * view consume touch events.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.content.Context;
import android.util.AttributeSet;

import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;

public class SplashScreenLayoutLbsGeneric extends LbsSplashScreenLayout
		implements LbsLayer {

	public SplashScreenLayoutLbsGeneric(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.splash_screen_layout_lbs_generic);
		setClickable(true);
	}

}
