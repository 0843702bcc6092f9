/*
 * Shows the about screen with the about_lbs_generic_screen_layout resource: onCreate hands that
 * layout id to AboutLbsActivity's two-argument onCreate, which performs all remaining setup.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.os.Bundle;

import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.AboutLbsActivity;

public class AboutLbsGenericActivity extends AboutLbsActivity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.beltavio.android.lbs.views.layers.interaction.AboutLbsActivity#
	 * onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,
				R.layout.about_lbs_generic_screen_layout);
	}

}
