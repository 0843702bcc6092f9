/*
 * A toggle on a POI view that adds the shown POI to the activity's current list or removes it. The
 * constructor inflates the layout, and createControls hides the toggle frame when the
 * "allow_default_watchlist" preference in "General" is false; the default is true. setPoiToUse
 * pins a POI and sets visibility. drawLayer falls back to the activity's current POI when none is
 * pinned and syncs the toggle's checked state with list membership.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

public class PoiButtonAddToMyList extends LinearLayout implements LbsLayer {
	private BELTAVIOLbsBaseActivity lbsController = null;
	private boolean isVisible = true;
	private ObjectOfInterest poiToUse = null;
	/**
	 * When non-null, it takes precedence over the activity's current POI in drawLayer.
	 */
	private ObjectOfInterest poiToUseOverride = null;
	private boolean watchlistAllowedInApp = false;
	private ToggleButton toggleOnMyListBtn = null;
	private View toggleOnMyListBtnFrame = null;
	
    public PoiButtonAddToMyList(final Context context, final AttributeSet atts) {
        super(context, atts);
        lbsController = (BELTAVIOLbsBaseActivity) context;
        
        final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = vi.inflate(R.layout.poi_button_add_to_my_list, null);
        addView(view);
        
        createControls();
        
        // Tells the framework this layout draws nothing itself; only its children are drawn.
        setWillNotDraw(true);
    }
    
    private void createControls() {
    	watchlistAllowedInApp = PrefsRepository.getPrefs("General").getBoolean("allow_default_watchlist", true);
    	toggleOnMyListBtnFrame = findViewById(R.id.poiActionMyListFrame);
    	toggleOnMyListBtn = (ToggleButton) findViewById(R.id.poiActionMyListBtn);
    	
		if (watchlistAllowedInApp) {
			toggleOnMyListBtnFrame.setClickable(true);
			toggleOnMyListBtnFrame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					// The frame flips the toggle itself, then acts on the new state: a change from
					// unchecked to checked calls addToCurrentList.
					toggleOnMyListBtn.setChecked(!toggleOnMyListBtn.isChecked()); 
					if (!toggleOnMyListBtn.isChecked()) {
						lbsController.removeFromCurrentList(poiToUse);
					} else {
						lbsController.addToCurrentList(poiToUse);
					}
				}
			});
			
		    // Every checked change, including the programmatic one in drawLayer, triggers a redraw
		    // of the activity's views.
		    toggleOnMyListBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		        	lbsController.drawViews();
		        }

		    });
		    
		    toggleOnMyListBtnFrame.setVisibility(View.VISIBLE);
		} else {
			toggleOnMyListBtnFrame.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Returns false and changes nothing when the same POI is already pinned. A null POI clears the
	 * pin and skips the visibility logic, but still invalidates.
	 */
	public boolean setPoiToUse(final ObjectOfInterest poi)
    {
    	if (poiToUseOverride != null && poiToUseOverride.equals(poi)){
    		return false;
    	}
    	
    	poiToUseOverride = poi;
    	
    	poiToUse = poiToUseOverride;
    	if (poiToUseOverride != null) {
		    ElementAction action = poiToUseOverride.getShortClickAction();
		    boolean hide = lbsController.isNonDefaultAction(action); 
		    	    
		    final boolean isDeadline = poiToUseOverride.isDeadlinePoi();
		    final boolean isFloorChange = poiToUse.isFloorChangePoi();
		    // Hidden with GONE here, whereas drawLayer uses INVISIBLE, which keeps the layout
		    // space.
		    if (hide || isDeadline || isFloorChange) {
		        setVisibility(View.GONE);
		    } else {
		        setVisibility(View.VISIBLE);
		        boolean show = watchlistAllowedInApp && lbsController.showUserListButtons(poiToUse);
		        toggleOnMyListBtnFrame.setVisibility(show ? View.VISIBLE : View.GONE);
		    }
    	}
    	postInvalidate();	    	
    	
    	return true;
    }
	
    public void drawLayer(final Canvas canvas) {
    	final ObjectOfInterest poi = (poiToUseOverride != null ? poiToUseOverride : lbsController.getCurrentPoi());
    	final boolean isOnCurrentList = lbsController.isOnCurrentList(poi);
    	
    	// Exits early when the POI is unchanged and the toggle already matches membership, which
    	// avoids a setChecked that would call drawViews again.
    	if (poiToUse != null && poiToUse.equals(poi) && isOnCurrentList == toggleOnMyListBtn.isChecked()) {
    		return;
    	}
    	
    	poiToUse = poi;
	    
	    ElementAction action = poi.getShortClickAction();
	    boolean hide = lbsController.isNonDefaultAction(action); 
	    	    
	    final boolean isDeadline = poi.isDeadlinePoi();
	    final boolean isFloorChange = poiToUse.isFloorChangePoi();
	    if (hide || isDeadline || isFloorChange) {
	        setVisibility(View.INVISIBLE);
	    } else {
	        setVisibility(View.VISIBLE);
	        // The rule here differs from setPoiToUse: the single-list-only and no-POI checks
	        // decide, instead of showUserListButtons.
	        boolean show = watchlistAllowedInApp && !lbsController.isSingleListOnlyPoi(poiToUse) && !lbsController.isNoPoi(poiToUse); 
	        toggleOnMyListBtnFrame.setVisibility(show ? View.VISIBLE : View.GONE);
	        toggleOnMyListBtn.setChecked(lbsController.isOnCurrentList(poi));
		}
    }

	/**
	 * Returns the value just stored, so the result always equals the argument.
	 */
	public boolean setVisible(final boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
		isVisible = visible;
	    return isVisible;
	}

	public boolean isVisible() {
	    return isVisible;
	}
}
