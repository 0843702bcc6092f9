package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

/**
 * This class is responsible to display the GUI elements which are necessary to quit the BELTAVIO Navigator.
 */
public class QuitAppButtonLayer extends LinearLayout implements LbsLayer {

	/**
	 * The context must be an BELTAVIONavigationActivity, whose finishActivity() the quit button
	 * calls.
	 */
	public QuitAppButtonLayer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		lbsController = (BELTAVIONavigationActivity) context;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View buttonLayout = inflater.inflate(R.layout.quit_app_button, null);
		this.addView(buttonLayout);

		createControls();

		setWillNotDraw(true);
	}

	/* Reference to the central controller of the LbsActivity. */
	private BELTAVIONavigationActivity lbsController = null;

	/* True if the instance should be drawn onto the LbsView */
	private boolean isVisible = true;

	/**
	 * Called once from the constructor, after the layout is added, so buttonQuitApp can be found.
	 */
	private void createControls() {

		View buttonQuitApp = this.findViewById(R.id.buttonQuitApp);
		buttonQuitApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lbsController.finishActivity();
			}
		});
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// NOP

	}

	/**
	 * Only records the flag. The buttons stay on screen regardless, and drawLayer draws nothing.
	 */
	@Override
	public boolean setVisible(boolean mustBeVisible) {
		isVisible = mustBeVisible;
		return mustBeVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
