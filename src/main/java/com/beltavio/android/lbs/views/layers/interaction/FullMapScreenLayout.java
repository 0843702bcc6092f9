/*
 * Full-screen map overlay that inflates its layout and treats two of its children, the category
 * bar and the map popup bar, as sub-layers. drawLayer forwards the canvas to them in the order
 * they were added, while setVisible only stores the flag and does not pass it on.
 */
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

public class FullMapScreenLayout extends LinearLayout implements LbsLayer {
	private BELTAVIOLbsBaseActivity lbsController = null;
	private boolean isVisible = true;
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();

	public FullMapScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		lbsController = ((BELTAVIOLbsBaseActivity) context);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.full_map_layout, null));
		createControls();
		setWillNotDraw(true);
	}

	private void createControls() {
		// Both views in full_map_layout must implement LbsLayer, or these casts throw.
		subLayersToDraw.add((LbsLayer) findViewById(R.id.categoryBar));
		subLayersToDraw.add((LbsLayer) findViewById(R.id.mapPopupBar));
	}

	@Override
	public void drawLayer(Canvas canvas) {
		for (LbsLayer layer : subLayersToDraw) {
			layer.drawLayer(canvas);
		}
	}

	@Override
	public boolean setVisible(boolean newVisible) {
		return isVisible = newVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
