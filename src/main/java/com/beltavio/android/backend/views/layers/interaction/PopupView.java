/*
 * A RelativeLayout that remembers the ViewGroup it was added to through setNewParent, so it can
 * later detach itself with removeFromParent.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shows a given layout and removes it from it's parent on demand.
 */
public class PopupView extends RelativeLayout {

	public PopupView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	private ViewGroup parentView = null;

	public void removeFromParent() {
		if (hasParent()) {
			parentView.removeView(this);
			parentView = null;
		}
	}

	public boolean hasParent() {
		return parentView != null;
	}

	public ViewGroup getParentView() {
		return parentView;
	}


	/**
	 * Detaching first keeps the view in at most one parent tracked here.
	 */
	public void setNewParent(ViewGroup newParent) {
		removeFromParent();
		newParent.addView(this);
		parentView = newParent;
	}

}
