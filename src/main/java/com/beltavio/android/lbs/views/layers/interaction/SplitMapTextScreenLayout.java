package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * is the split map / text screen layout holding the category bar, the poi
 * gallery and the map pop up bar
 * 
 */
public class SplitMapTextScreenLayout extends LinearLayout implements LbsLayer {

	/**
	 * holds the reference to the LBS Application Controller
	 */
	private BELTAVIOLbsBaseActivity lbsController = null;
	/**
	 * is visibility flag
	 */
	private boolean isVisible = true;
	/**
	 * is the list of layers to be drawn on the canvas
	 */
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();

	/**
	 * The context must be an BELTAVIOLbsBaseActivity, because the cast throws ClassCastException for
	 * any other context, such as an application context.
	 */
	public SplitMapTextScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		lbsController = (BELTAVIOLbsBaseActivity) context;

		// assign content screen layout
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout has to be added before createControls runs, since findViewById only
		// searches views already attached below this one.
		this.addView(inflater.inflate(R.layout.split_map_text_layout, null));

		// Each looked-up view must implement LbsLayer or the cast throws; a missing id gives null,
		// which only fails later in drawLayer.
		createControls();

		// the layout itself draws nothing
		setWillNotDraw(true);
	}

	private void createControls() {

		// assign the category bar
		subLayersToDraw.add((LbsLayer) findViewById(R.id.categoryBar));

		// assign the gallery view
		subLayersToDraw.add((LbsLayer) findViewById(R.id.poiGallery));

		// add map pop up bar
		subLayersToDraw.add((LbsLayer) findViewById(R.id.mapPopupBar));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.beltavio.android.backend.views.layers.LbsLayer#drawLayer(android
	 * .graphics.Canvas)
	 */
	public void drawLayer(Canvas canvas) {
		// Sub layers are drawn in insertion order, category bar, gallery, then pop up bar, so
		// later ones paint over earlier ones.
		for (LbsLayer l : subLayersToDraw)
			l.drawLayer(canvas);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.beltavio.android.backend.views.layers.LbsLayer#setVisible(boolean)
	 */
	public boolean setVisible(boolean visible) {
		// Only the flag is stored: the returned value always equals the argument, and neither
		// drawLayer nor the Android view visibility reads it.
		isVisible = visible;
		return isVisible;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.beltavio.android.backend.views.layers.LbsLayer#isVisible()
	 */
	public boolean isVisible() {
		return isVisible;
	}

}
