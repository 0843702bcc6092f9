/*
 * A layer holds one button that asks the hosting activity's view controller to show the manage
 * data context screen when tapped. The button is hidden right after creation. setVisible only
 * records a flag without changing any view, so the layer shows and draws nothing by itself.
 */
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

public class ManageDataContextButtonLayer extends LinearLayout implements LbsLayer {
	private BELTAVIONavigationActivity navigationController = null;
	private boolean isVisible = true;

	public ManageDataContextButtonLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The hosting context must be an BELTAVIONavigationActivity, otherwise this cast throws.
		navigationController = (BELTAVIONavigationActivity)context;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.manage_data_context_button, null);
		addView(inflatedView);
		createControls();
		setWillNotDraw(true);
	}
	
	private void createControls() {
		View button = findViewById(R.id.buttonManageDataContext);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				navigationController.getViewController().setManageDataContextScreenVisibility(true);
			}
		});
		// Hidden from the start; nothing in this class makes it visible again.
		button.setVisibility(INVISIBLE);
	}
	
	@Override
	public boolean setVisible(boolean visible) {
		// Only the flag changes; the view's own visibility is left as it is.
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void drawLayer(Canvas canvas) {
	}
}
