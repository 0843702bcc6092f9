/*
 * Lets the user set the map's content rotation with a seek bar, step buttons and a cancel button,
 * while a text view shows the chosen degrees. The seek bar counts in tenths of a degree, and each
 * progress change is converted back to degrees and passed to the view controller's
 * setContentRotation. Showing and hiding work as a toggle: startSetRotationGui, the cancel button
 * and resetSetSensorConditionsGui all flip the current visibility together with the linked
 * layerEnum flag. Each time the layer is shown, createControls runs again.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.ViewTransformationController;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

/**
 * Provides buttons, textviews and seekbars to enable the setting of the map rotation.
 */
public class MapRotationLayer extends LinearLayout implements LbsLayer {

	/**
	 * The context must be an BELTAVIONavigationActivity. layerEnum is toggled together with this
	 * layer's visibility.
	 */
	public MapRotationLayer(Context context, AttributeSet attributeSet, BELTAVIONavigationViewController.LayerEnum layerEnum) {
		super(context, attributeSet);
		lbsController = (BELTAVIONavigationActivity) context;
		this.layerEnum = layerEnum;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View buttonLayout = inflater.inflate(R.layout.set_rotation_buttons, null);
		this.addView(buttonLayout);
		paint = new Paint();
		paint.setColor(AndroidTaskProvider.getColorResource(R.color.app_color_primary));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setTextSize(10);

		createControls();

		setWillNotDraw(true);
	}

	/* Reference to the central controller of the LbsActivity. */
	private BELTAVIONavigationActivity lbsController = null;
	/* References to the LayerEnum referring to this layer */
	private BELTAVIONavigationViewController.LayerEnum layerEnum = null;

	/* Paints used to draw certain graphical objects. */
	private Paint paint = null;

	/* True if the instance should be drawn onto the LbsView */
	private boolean isVisible = true;

	/* The factor to multiply the measured degree with to set the GUI accordingly. */
	private final int DEGREE_TO_GUI_PROGRESS_FACTOR = 10;

	private void createControls() {

		final View cancelSetRotationBtn = this.findViewById(R.id.cancelSetRotationBtn);
		cancelSetRotationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lbsController.cancelSetHeading();
				resetSetSensorConditionsGui();
			}
		});

		final TextView setRotationText = (TextView) this.findViewById(R.id.textSetDegree);

		final SeekBar seekBarRotation = (SeekBar) findViewById(R.id.seekBarRotation);
		seekBarRotation.incrementProgressBy(1);
		// The range is 0..3600 tenths, so progress 3600 is 360.0 degrees and one step is 0.1
		// degree.
		seekBarRotation.setMax(360 * DEGREE_TO_GUI_PROGRESS_FACTOR);
		BELTAVIONavigationViewController vc = lbsController.getViewController();
		Screen currentScreen = lbsController.getCurrentScreen();

		// Example: a default rotation of 45.57 degrees becomes progress 455, because the cast
		// truncates. On the first call no change listener is attached yet, so this does not rotate
		// the content.
		if (vc != null && currentScreen != null) {
			ScreenProperties prop = currentScreen.getProperties();
			double defaultRotation = prop != null ? prop.getDefaultRotation() : 0;
			seekBarRotation.setProgress((int) (defaultRotation * DEGREE_TO_GUI_PROGRESS_FACTOR));
		}

		seekBarRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Example: progress 1234 becomes 123.4 degrees, which is applied to the view and
				// shown as text.
				float viewRotation = progress / (float) DEGREE_TO_GUI_PROGRESS_FACTOR;
				ViewTransformationController viewController = lbsController.getViewController();

				if (viewController != null) {
					viewController.setContentRotation(viewRotation);
					setRotationText.setText(viewRotation + "");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Redraws the map once after the user stops dragging.
				lbsController.getViewController().postInvalidate();
			}
		});

		final View decreaseRotationBtn = this.findViewById(R.id.decreaseRotationBtn);
		decreaseRotationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press moves the rotation by 0.1 degree. SeekBar clamps the value to 0..max,
				// so pressing at either end changes nothing.
				seekBarRotation.setProgress(seekBarRotation.getProgress() - 1);
			}
		});

		final View increaseRotationBtn = this.findViewById(R.id.increaseRotationBtn);
		increaseRotationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				seekBarRotation.setProgress(seekBarRotation.getProgress() + 1);
			}
		});
	}

	/**
	 * Does the same as startSetRotationGui: it flips the visibility, so it hides the layer only if
	 * the layer is currently shown.
	 */
	public void resetSetSensorConditionsGui() {
		adjustVisibility();
		lbsController.getViewController().postInvalidate();
	}

	public void startSetRotationGui() {
		adjustVisibility();
		lbsController.getViewController().postInvalidate();
	}

	private void adjustVisibility() {
		// Works as a toggle rather than setting a target state, so two calls restore the previous
		// visibility.
		boolean newVisibilty = !isVisible;

		layerEnum.setShouldBeUsed(newVisibilty);
		setVisible(newVisibilty);
	}

	@Override
	public void drawLayer(Canvas canvas) {
		// NOP
	}

	@Override
	public boolean setVisible(boolean mustBeVisible) {

		if (mustBeVisible) {
			setVisibility(View.VISIBLE);
			// Re-wires the controls each time the layer is shown, which also resets the seek bar
			// to the current screen's default rotation.
			createControls();
		} else {
			setVisibility(View.GONE);
		}

		isVisible = mustBeVisible;
		return mustBeVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
