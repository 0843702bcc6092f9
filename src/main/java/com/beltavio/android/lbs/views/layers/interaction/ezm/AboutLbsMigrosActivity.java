/*
 * Shows the about screen with the about_ezm_screen_layout resource: onCreate passes that layout id
 * to AboutLbsActivity's two-argument onCreate, which carries out the rest of the setup.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.os.Bundle;

import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.AboutLbsActivity;

public class AboutLbsMigrosActivity extends AboutLbsActivity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.beltavio.android.lbs.views.layers.interaction.AboutLbsActivity#
	 * onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.about_ezm_screen_layout);
	}

}
