package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer that shows the current poi with next/previous/parent/child navigation. Its child views
 * exist only after the backend has finished initializing, so every view field stays null until
 * createControls has run on the UI thread.
 */
public class PoiGallery extends LinearLayout implements LbsLayer {
	private static String TAG="PoiGallery";
	
	/**
	 * Reference to the controller which hosts this view (for example to retrieve data about what to display) 
	 */
	private BELTAVIOLbsBaseActivity lbsController=null;
	private boolean isVisible=true;
	private TextView currentPoiName=null;
    
	private View visualTopEdge=null;
	private View visualBottomEdge=null;
	private View visualLeftEdge=null;
	private View visualRightEdge=null;
	private View subCategoryIndicator=null;
	private View gotoScreenFrame=null;
	private View gotoWebFrame=null;
	private View showPoiDetailsFrame=null;
	private View poiCornerEffect=null;
	private View superCategoryIndicator=null;
	private View poiDetailRow=null;
	private View poiDetail=null;
	private View poiButtonBarFrame=null;
	
	private Animation animationLeftIn=null;
	private Animation animationRightIn=null;
	private Animation animationTopIn=null;
	private Animation animationBottomIn=null;
	
	private View showNextPoiIndicator=null;
	private View showNextPoiBtn=null;
	private View showPreviousPoiIndicator=null;
	private View showPreviousPoiBtn=null;
	
	private Integer lastShownPreparationTime=null;
	private ObjectOfInterest lastShownPoi=null;
	private ObjectOfInterest lastShownCategory=null;
	
	private List<LbsLayer> subLayersToDraw=new ArrayList<LbsLayer>();
	
	/**
	 * Sub layers are drawn first in the order they were added. The visibility of the controls is
	 * then recomputed only when the poi or the category differs from the one last processed.
	 */
	@Override
	public void drawLayer(Canvas canvas) {
		for (LbsLayer cur : subLayersToDraw)
			cur.drawLayer(canvas);
		
		ObjectOfInterest currentPoi = this.lbsController.getCurrentPoi();
		ObjectOfInterest currentCategory = lbsController.getCurrentCategory();
		boolean canGotoCategory=lbsController.canEnterPoiCategory(currentPoi);
		// only do stuff, if poi or category changed
		if(lastShownPoi==null || !lastShownPoi.equals(currentPoi) || !currentCategory.equals(lastShownCategory)){
			if(currentPoi!=null){
				// get some pre information 
				ElementAction iconImageAction=currentPoi.getShortClickAction();
				boolean showScreen = lbsController.isNonDefaultAction(iconImageAction);
				boolean openExternal = lbsController.isWeblinkAction(iconImageAction);
				boolean isDeadlineType = currentPoi.isDeadlinePoi();
				boolean isFloorChangeType = currentPoi.isFloorChangePoi();
				// True when tapping the icon neither opens a screen nor is a deadline or
				// floor-change poi. Only then is the button bar shown, and the goto-screen frame
				// is hidden.
				boolean showPoiCannotBeLeftViaIcon = (!showScreen && !isDeadlineType && !isFloorChangeType);
				
				/*
				 * Change visibility of UI elements
				 */
				correctVisibility(gotoScreenFrame, (!showPoiCannotBeLeftViaIcon && !openExternal));
				correctVisibility(gotoWebFrame,  openExternal);
				// The corner effect marks that children can be entered, but only when a short
				// click does not already open them.
				correctVisibility(poiCornerEffect, canGotoCategory && !lbsController.shortClickActionShouldOpenChildren(currentPoi));
				AndroidTaskProvider.correctVisibility(subCategoryIndicator, canGotoCategory);
				AndroidTaskProvider.correctVisibility(this.superCategoryIndicator,
						lbsController.canEnterParentCategory(currentPoi));
		
				correctVisibility(showPreviousPoiBtn, lbsController.hasPreviousPoi());
				correctVisibility(showNextPoiBtn, lbsController.hasNextPoi());
				correctVisibility(showPreviousPoiIndicator, lbsController.hasPreviousPoi());
				correctVisibility(showNextPoiIndicator, lbsController.hasNextPoi());
				
				// set content depending on poi type
				poiButtonBarFrame.setVisibility(showPoiCannotBeLeftViaIcon?VISIBLE:GONE);
			}else{
				correctVisibility(gotoScreenFrame, false);
				correctVisibility(gotoWebFrame, false);
		        correctVisibility(poiCornerEffect, false);
				AndroidTaskProvider.correctVisibility(subCategoryIndicator, false);
				AndroidTaskProvider.correctVisibility(superCategoryIndicator, false);
				correctVisibility(showPreviousPoiBtn, false);
				correctVisibility(showNextPoiBtn, false);
				correctVisibility(showPreviousPoiIndicator, false);
				correctVisibility(showNextPoiIndicator, false);
				
				// set content depending on poi type
				poiButtonBarFrame.setVisibility(GONE);
			}
			// mark current state as already processed
			lastShownPoi=currentPoi;
			lastShownCategory=currentCategory;
		}
	}

	/**
     * Constructor
     */
	public PoiGallery(Context context, AttributeSet attrs) {
		// The context must be an BELTAVIOLbsBaseActivity, otherwise the cast below throws a
		// ClassCastException.
		super(context, attrs);		
		
		// save references to context
		lbsController=(BELTAVIOLbsBaseActivity)context;
		
		// finish construction in other thread
		final Thread buildThread=new Thread(new Runnable() {
			public void run() {
				// Wait for init to finish
				final boolean success=BELTAVIOBackend.waitForInitializationFinished();
				
				// Insert view into viewTree (and thus draw it onto the screen)
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {
						// If initialization failed, nothing is inflated and every view field stays
						// null. drawLayer must therefore not be reached in that state.
						if(success){
							// inflate gallery layout
							LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						    addView(inflater.inflate(R.layout.poi_gallery, null));
						    
						    // create controls for data entry and data reading
				    		createControls();
							
						    // this view itself draws nothing
				    		setWillNotDraw(true);
						}
					}
				});
			}
		});
		
		// A daemon thread does not keep the process alive while it is still waiting for
		// initialization.
		buildThread.setDaemon(true);
		buildThread.start();  
	}
	
	/**
	 * Create controls for data reading and entering --> button behavior
	 */
	private void createControls(){
		// get layers to draw
		// sub layers are drawn based on view tree 
		// (rectangle for title and question box must be written after underlying textView as they overwrite it)
		subLayersToDraw.add((LbsLayer)findViewById(R.id.poiDetails));
		subLayersToDraw.add((LbsLayer)findViewById(R.id.addToMyList));
		subLayersToDraw.add((LbsLayer)findViewById(R.id.poiButtonBarBase));
		poiButtonBarFrame=findViewById(R.id.poiButtonBarFrame);

		visualTopEdge=findViewById(R.id.visualEdgeTop);
		visualBottomEdge=findViewById(R.id.visualEdgeBottom);
		visualLeftEdge=findViewById(R.id.visualEdgeLeft);
		visualRightEdge=findViewById(R.id.visualEdgeRight);
		poiCornerEffect = findViewById(R.id.corner_effect);
		subCategoryIndicator = findViewById(R.id.subCategoryIndicator);
		superCategoryIndicator= findViewById(R.id.superCategoryIndicator);
		gotoScreenFrame= findViewById(R.id.goToScreenFrame);
		gotoWebFrame= findViewById(R.id.goToWebFrame);
		showPoiDetailsFrame= findViewById(R.id.showPoiDetailsFrame);
		showPoiDetailsFrame.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				lbsController.getViewController().setInfoScreenVisibility(true);
			}
		});
		
		/*
		 * animations
		 */
		animationLeftIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
		animationRightIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
		animationTopIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_top_in);
		animationBottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
		poiDetailRow= findViewById(R.id.poiDetailRow);
		poiDetail= findViewById(R.id.poiDetail);
	
		/*
		 * Add touch listener to the current poi button
		 */
		final GestureDetector currentPoiButtonGestureDetector = new GestureDetector(new CurrentPoiButtonGestureListener());
		final View poiGoIntoCategory=findViewById(R.id.poiGoIntoCategory);
		// The view must be clickable so that it keeps receiving the touch sequence. The gesture
		// listener returns false from onDown.
		poiGoIntoCategory.setClickable(true);
		poiGoIntoCategory.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {			
				return currentPoiButtonGestureDetector.onTouchEvent(event);
			}
		});
		
		final View goIntoCategoryFrame=findViewById(R.id.goIntoCategoryFrame);
		goIntoCategoryFrame.setClickable(true);
		goIntoCategoryFrame.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				goIntoPoi();
			}
		});

		/*
		 * Get Textviews
		 */
		currentPoiName = (TextView)findViewById(R.id.productName);

		/* 
		 * Handle next poi indicator and button 
		 */
		showNextPoiIndicator=findViewById(R.id.goToNextIndicator);
			// now handle right to left motion on button area 
		final GestureDetector nextPoiButtonGestureDetector = new GestureDetector(new NextPoiButtonGestureListener());
		showNextPoiBtn = findViewById(R.id.nextPoiBtn);
		showNextPoiBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {			
				return nextPoiButtonGestureDetector.onTouchEvent(event);
			}
		});
		/*
		 * Now handle previous poi indicator and button
		 */
		showPreviousPoiIndicator=findViewById(R.id.goToPreviousIndicator);
			// now handle left to right motion on button area 
		showPreviousPoiBtn = findViewById(R.id.previousPoiBtn);
		final GestureDetector previousPoiButtonGestureDetector = new GestureDetector(new PreviousPoiButtonGestureListener());
		showPreviousPoiBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {			
				return previousPoiButtonGestureDetector.onTouchEvent(event);
			}
		});
	}
	
    /**
     * Returns true if the current poi's category was entered. Otherwise it briefly flashes the
     * bottom edge and returns false.
     */
    private boolean goIntoPoi(){
    	// if has sub categories: switch to first sub category, else flash the bottom edge
		if(this.lbsController.canEnterPoiCategory(this.lbsController.getCurrentPoi())){
			this.lbsController.goIntoCurrentPoiCategory();
			// show animation
			this.poiDetailRow.startAnimation(this.animationTopIn);
			return true;
		}
		else{
		     AndroidTaskProvider.setViewShortlyVisible(this.visualBottomEdge);
		     return false;
		}    	
    }

    /**
     * When there is no previous poi, the left edge flashes. Otherwise the new poi slides in from
     * the right, matching a left-to-right swipe.
     */
    private void showPreviousPoi(){
		if(!this.lbsController.gotoPreviousPoi()){
			// poi has no previous --> show "indicator" at most left side
			AndroidTaskProvider.setViewShortlyVisible(this.visualLeftEdge);
		}
		else{
			this.poiDetail.startAnimation(this.animationRightIn);
	    }
    }

    /**
     * Mirror of showPreviousPoi: the right edge flashes at the end, and the new poi slides in from
     * the left.
     */
    private void showNextPoi(){
		if(!this.lbsController.gotoNextPoi()){
			// poi has no next --> show "indicator" at most right side
			AndroidTaskProvider.setViewShortlyVisible(this.visualRightEdge);
		}
		else{
			this.poiDetail.startAnimation(this.animationLeftIn);
		}
    }
    
    /**
     * Goes up to the parent category. If there is none, the top edge flashes.
     */
    private void showParentPoi(){
		if(!this.lbsController.gotoCategory()){
			// no parent category --> show "indicator" at top side
			AndroidTaskProvider.setViewShortlyVisible(this.visualTopEdge);
		}
		else{
			this.poiDetailRow.startAnimation(this.animationBottomIn);
		}
    }
    
    /*
     * Convenience methods to check whether gesture is a fling in some direction and with some distance
     */
    private boolean isVerticalUpFling(float yPosition1, float yPosition2, float velocity, int minDraggedSpace, int maxVelocity){
    	return yPosition1 - yPosition2 > minDraggedSpace && Math.abs(velocity) > maxVelocity;
    }
    
    private boolean isVerticalDownFling(float yPosition1, float yPosition2, float velocity, int minDraggedSpace, int maxVelocity){
    	return yPosition2 - yPosition1 > minDraggedSpace && Math.abs(velocity) > maxVelocity;
    }
    
    private boolean isHorizontalLeftFling(float xPosition1, float xPosition2, float velocity, int minDraggedSpace, int maxVelocity){
    	return xPosition1 - xPosition2 > minDraggedSpace && Math.abs(velocity) > maxVelocity;
    }
    
    private boolean isHorizontalRightFling(float xPosition1, float xPosition2, float velocity, int minDraggedSpace, int maxVelocity){
    	return xPosition2 - xPosition1 > minDraggedSpace && Math.abs(velocity) > maxVelocity;
    }

	@Override
	public boolean setVisible(boolean visible) {
		this.isVisible=visible;
		return visible;
	}
	@Override
	public boolean isVisible() {
		return this.isVisible;
	}
	
	/**
	 * Calls setVisibility only when the state actually changes. Any state other than VISIBLE
	 * counts as not visible, so INVISIBLE views are changed to GONE.
	 */
	public void correctVisibility(View theView, boolean shouldBeVisible){
		if(!shouldBeVisible && theView.getVisibility()!=GONE)
			theView.setVisibility(GONE);
		else if(shouldBeVisible && theView.getVisibility()!=VISIBLE)
			theView.setVisibility(VISIBLE);
	}
	
/**
 * React to fling gesture on button to go into current poi
 */	
private class CurrentPoiButtonGestureListener extends GestureDetector.SimpleOnGestureListener {   
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	final int MAX_VELOCITY_HORIZONTAL = 200;
    	final int MAX_VELOCITY_VERTICAL = 200;
    	final int MIN_DRAG_DISTANCE_HORIZONTAL = 100;
    	final int MIN_DRAG_DISTANCE_VERTICAL = 50;

    	super.onFling(e1, e2, velocityX, velocityY);
    	
        if (isHorizontalLeftFling(e1.getX(), e2.getX(), velocityX, MIN_DRAG_DISTANCE_HORIZONTAL, MAX_VELOCITY_HORIZONTAL) ) {
        	showNextPoi();
        }
        else if (isHorizontalRightFling(e1.getX(), e2.getX(), velocityX, MIN_DRAG_DISTANCE_HORIZONTAL, MAX_VELOCITY_HORIZONTAL) ) {
        	showPreviousPoi();
        }
        else if (isVerticalUpFling(e1.getY(), e2.getY(), velocityY, MIN_DRAG_DISTANCE_VERTICAL, MAX_VELOCITY_VERTICAL) ) {
        	goIntoPoi();
        }
        else if (isVerticalDownFling(e1.getY(), e2.getY(), velocityY, MIN_DRAG_DISTANCE_VERTICAL, MAX_VELOCITY_VERTICAL) ) {
        	showParentPoi();
         }
  
        else{
            // Returning false leaves unrecognized flings unconsumed.
            return false;
        }

        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false from onDown means the detector gets later events only because the view
        // is clickable.
        return false;
    }

    /**
     * React to onSingleTapUp == press ok button on current poi
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	super.onSingleTapUp(e);
    	
    	// A single tap opens the children when that is the poi's configured short-click behaviour.
    	// Otherwise it runs the poi's own short-click action.
    	if(lbsController.shortClickActionShouldOpenChildren(lbsController.getCurrentPoi())){
    	    goIntoPoi();
    	}
    	else{
    		lbsController.executeCurrentPoiShortClickAction();
    	}
        return true;
    }
}


/**
 * React to fling and click gesture on button to go into next poi
 */	
private class NextPoiButtonGestureListener extends GestureDetector.SimpleOnGestureListener {   
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	final int MAX_VELOCITY_HORIZONTAL = 200;
    	final int MIN_DRAG_DISTANCE_HORIZONTAL = 100;

    	super.onFling(e1, e2, velocityX, velocityY);
        
        if (isHorizontalLeftFling(e1.getX(), e2.getX(), velocityX, MIN_DRAG_DISTANCE_HORIZONTAL, MAX_VELOCITY_HORIZONTAL) ) {
        	showNextPoi();
        }

        else{
            return false;
        }

        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * React to onSingleTapUp == press next button
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	super.onSingleTapUp(e);
    	showNextPoi();
        return true;
    }
    
    /**
     * React to long press on next
     */
    @Override
    public void onLongPress(MotionEvent e) {
    	super.onLongPress(e);
    	lbsController.showSiblingsPoisStackAlert();
    }
    
}

/**
 * React to fling and click gesture on button to go into previous poi
 */	
private class PreviousPoiButtonGestureListener extends GestureDetector.SimpleOnGestureListener {   
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	final int MAX_VELOCITY_HORIZONTAL = 200;
    	final int MIN_DRAG_DISTANCE_HORIZONTAL = 100;

    	super.onFling(e1, e2, velocityX, velocityY);
        
        if (isHorizontalRightFling(e1.getX(), e2.getX(), velocityX, MIN_DRAG_DISTANCE_HORIZONTAL, MAX_VELOCITY_HORIZONTAL) ) {
        	showPreviousPoi();
        }

        else{
            return false;
        }

        return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    
    /**
     * React to onSingleTapUp == press previous button
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	super.onSingleTapUp(e);
    	showPreviousPoi();
        return true;
    }
    
    /**
     * React to long press on previous
     */
    @Override
    public void onLongPress(MotionEvent e) {
    	super.onLongPress(e);
    	lbsController.showSiblingsPoisStackAlert();
    }
}
    }
