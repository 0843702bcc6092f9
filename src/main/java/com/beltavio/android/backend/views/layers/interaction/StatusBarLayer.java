package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

/**
 * A layer to show a Status bar inside the BELTAVIO application. The Status bar
 * shows messages: {@link PopupView}s can be displayed inside it. Tapping the
 * Status bar hides the current message.
 */
public class StatusBarLayer extends RelativeLayout implements LbsLayer {

    /**
     * These margins are not used in the code shown.
     */
    private static final int BOTTOM_MARGIN_UP = 100;

    private static final int BOTTOM_MARGIN_DOWN = 0;

    private BELTAVIONavigationActivity lbsController = null;

    private boolean isVisible = true;

    private LayoutInflater inflater = null;

    private TranslateAnimation upAnimation = null;

    private TranslateAnimation downAnimation = null;

    public StatusBarLayer(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        
        this.lbsController = (BELTAVIONavigationActivity) context;
        this.inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        this.statusBar = this.inflater.inflate(R.layout.status_bar, null);
        addView(this.statusBar);

        this.emptyView = new View(context);

        createControls();

        // Starts with only the empty placeholder in the flipper, so no message is shown.
        this.setNewStatus(null);

        setWillNotDraw(true);
    }

    private View statusBar = null;
    
    private ViewFlipper statusBarViewFlipper = null;
    
    private View emptyView = null;
    
    private void createControls(){
    	this.statusBarViewFlipper = (ViewFlipper)this.findViewById(R.id.statusViewFlipper);
    	this.statusBarViewFlipper.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatusBarLayer.this.hideStatusBar();
			}
		});
    }
    
    private void setNewStatus(PopupView view){
    	// The status bar is taken out and added back after the flipper is refilled.
    	this.removeView(this.statusBar);
    	this.statusBarViewFlipper.removeAllViews();
    	// The empty view is always child 0, so isMessageShown can test for index 0.
    	this.statusBarViewFlipper.addView(this.emptyView);
    	
    	if (view != null){
    		// The message view adds itself to the flipper after the empty view.
    		view.setNewParent(this.statusBarViewFlipper);
    	}
    	this.statusBarViewFlipper.setDisplayedChild(0);
    	this.statusBarViewFlipper.postInvalidate();
    	this.addView(this.statusBar);
    }

    /**
     * Method for modifying the Messages displayed at the Status bar.
     * 
     * @param newView
     *            The {@link PopupView} that should be displayed at the Status
     *            bar. This View will overwrite any message currently displayed.
     *            If null is passed the Status Bar will only display an empty
     *            View.
     */
    public void showStatusBar(PopupView newView) {
    	this.statusBarViewFlipper.setClickable(true);
    	this.setNewStatus(newView);
    	// Moves from the empty view at index 0 to the new message.
    	this.statusBarViewFlipper.showNext();
    }
    
    public void hideStatusBar() {
    	this.statusBarViewFlipper.setClickable(false);
    	if(this.isMessageShown()){
    		// From the last child showNext wraps back to child 0, the empty view, which hides the
    		// message.
    		this.statusBarViewFlipper.showNext();
    	}
    }
    
    public boolean isMessageShown(){
    	return this.statusBarViewFlipper.getDisplayedChild() != 0;
    }

    @Override
    public boolean setVisible(boolean isVisible) {
        this.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        this.isVisible = isVisible;
        return isVisible;
    }

    @Override
    public boolean isVisible() {
        return this.isVisible;
    }

    @Override
    public void drawLayer(Canvas canvas) {
    }
}
