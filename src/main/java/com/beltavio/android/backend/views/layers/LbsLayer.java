/*
 * Map layer that can be shown, hidden and drawn onto a Canvas.
 */
package com.beltavio.android.backend.views.layers;

import android.graphics.Canvas;

public interface LbsLayer {
	public boolean isVisible();
	public boolean setVisible(boolean visible);
	public void drawLayer(Canvas canvas);
}
