/*
 * Extends the navigation view controller with one screen layout, the full map, expressed as a
 * layer combination. While the backend is still initializing, it replaces the initial layer list
 * with a fixed set. showFullMapScreen is the entry point the activity calls once data has loaded.
 */
package com.beltavio.android.tracks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltavio.android.backend.views.BELTAVIONavigationViewController;

public class BELTAVIOTracksViewController extends BELTAVIONavigationViewController {
	/**
	 * <h1>EnumType <i>Layer</i></h1>
	 * <hr>
	 * <p>
	 * Contains possible combination of layers to display different screen layouts.
	 * </p>
	 */
	public enum Layer implements LayerEnum {
		FULL_MAP_SCREEN_LAYERS_COMBINATION(BaseLayer.MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION, BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER, BaseLayer.ROTATION_LAYER, BaseLayer.QUIT_APP_BUTTON_LAYER); // combination for the map with no additional UI elements
																										
		/**
		 * Bit mask of the layers this combination shows, fixed when the constant is created.
		 */
		private final long mask;
		/**
		 * Held on the enum constant, so a change made through setShouldBeUsed is seen by every
		 * user of this constant for the life of the process.
		 */
		private boolean shouldBeUsed = true;

		private Layer(LayerEnum... someLayerFlags) {
			if (someLayerFlags == null || someLayerFlags.length == 0) {
				// With no flags the mask is the largest BaseLayer mask times 2^(ordinal+1), e.g.
				// times 2 for ordinal 0, so each flagless constant gets its own value;
				// FULL_MAP_SCREEN_LAYERS_COMBINATION passes flags and takes the combined mask
				// instead.
				this.mask = BaseLayer.getMaxLayerMask(BaseLayer.values()) * (long) Math.pow(2, ordinal() + 1);
			} else {
				this.mask = BaseLayer.getCombinedLayerMask(someLayerFlags);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public long getLayerMask() {
			return mask;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setShouldBeUsed(boolean aShouldBeUsed) {
			shouldBeUsed = aShouldBeUsed;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean shouldBeUsed() {
			return shouldBeUsed;
		}
	}

	public BELTAVIOTracksViewController(Context someContext, AttributeSet someAttributeSet) {
		super(someContext, someAttributeSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void prepareLayers(boolean backendInitializationFinished, Context context, AttributeSet attrs) {
		super.prepareLayers(backendInitializationFinished, context, attrs);
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LayerEnum[] initializeLayers(boolean backendInitializationFinished, Context context, AttributeSet attrs) {
		LayerEnum[] initializedLayer = super.initializeLayers(backendInitializationFinished, context, attrs);

		
		LinearLayout.LayoutParams linearLayoutForViewsWithoutLayoutParamsSet = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams relativeLayoutForViewsWithoutLayoutParamsSet = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		if (!backendInitializationFinished) {
			// Before backend initialization finishes, the base class's result is discarded and
			// this fixed list, ending with the splash screen layout layer, is used instead.
			initializedLayer = new LayerEnum[] { BaseLayer.IMAGE_LAYER, BaseLayer.PLAN_LAYER, BaseLayer.ROUTING_LAYER, BaseLayer.POSITION_LAYER, BaseLayer.MAP_BUTTONS_LAYER, BaseLayer.QUIT_APP_BUTTON_LAYER, BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER, BaseLayer.ROTATION_LAYER, BaseLayer.MANAGE_DATA_CONTEXT_LAYER, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER };
		}
		
		return initializedLayer;
	}
	
	public void showFullMapScreen() {
		setLayerVisible(Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION);
		// postInvalidate queues a redraw and may be called from outside the UI thread.
		postInvalidate();
	}
}
