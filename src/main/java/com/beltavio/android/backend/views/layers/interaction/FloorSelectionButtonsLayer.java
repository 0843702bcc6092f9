/*
 * A layer view shows the selected floor's label, optional quick buttons for the next upper and
 * next lower floor, and a chooser dialog listing every loaded floor plus one row that toggles the
 * geo image. It registers with the hosting navigation activity as a BIM control listener. Button
 * clicks, dialog picks and floor-change callbacks all end in updateFloorSelectionLayout(true).
 * drawLayer calls the unforced variant, which does its work only once because updateFloorLabels
 * starts true and is cleared on the first run. The dialog lists floors in reverse order, and
 * lastFloorsCount, stored when the dialog is built, maps a tapped row back to a floor index.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloorSelectionButtonsLayer extends LinearLayout implements LbsLayer, BimControlListener {
	private BELTAVIONavigationActivity lbsController  = null;
	
	/**
	 * Mirrors the last value passed to setVisible; updateFloorSelectionLayout stops early while it
	 * is false.
	 */
	private boolean isVisible = true;
	private TextView nextUpperFloorTextView = null;
	private TextView currentFloorTextView = null;
	private TextView nextLowerFloorTextView = null;
	private FrameLayout nextUpperFloorFrame = null;
	private FrameLayout nextLowerFloorFrame = null;
	
	/**
	 * Starts true so the first unforced update from drawLayer runs; every update clears it and
	 * nothing sets it again, so later unforced calls return at once.
	 */
	private boolean updateFloorLabels = true;
	
	/**
	 * This value remembers the amount of floors currently loaded
	 * in order to switch uses the correct floor from the correctly ordered
	 * choose floor popup (most upper floor will be first)
	 * */
	private int lastFloorsCount = -1;

	/**
	 * Number of extra rows appended after the floors in the chooser dialog; the click handler
	 * treats the row at position size minus this count as the geo image toggle.
	 */
	private final int GEOIMAGE_COUNT = 1;
	
	
	/**
	 * With false, the quick selector frames stay clickable but their labels are hidden rather than
	 * filled.
	 */
	private final boolean SHOW_FLOOR_LABEL = false;
	/**
	 * On small-height displays the quick selectors are off: the neighbour floors are never queried
	 * and both frames are set to GONE.
	 */
	private final boolean SHOW_NEXT_FLOOR_QUICK_SELECTORS = !BELTAVIONavigationActivity.IS_SMALL_DISPLAY_HEIGHT;
	
	public FloorSelectionButtonsLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The hosting context must be an BELTAVIONavigationActivity, otherwise this cast throws and
		// the layer cannot be inflated.
		lbsController = (BELTAVIONavigationActivity)context;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.floor_selection_buttons, null);
		addView(inflatedView);
		
		createControls();
		// The view does no drawing of its own, so the framework may skip its onDraw.
		setWillNotDraw(true);
	}
	
	private void createControls() {
		nextUpperFloorTextView = (TextView)findViewById(R.id.nextUpperFloorLabel);
		nextUpperFloorFrame = (FrameLayout)findViewById(R.id.nextUpperFloorFrame);
		nextUpperFloorFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The activity switches floors first so the refresh reads the new neighbours;
				// forced because updateFloorLabels is already cleared after the first draw.
				lbsController.showNextUpperFloor();
				updateFloorSelectionLayout(true);
			}
		});
		
		currentFloorTextView = (TextView)findViewById(R.id.selectedFloorLabel);
		View frame = findViewById(R.id.showFloorSelectionFrame);
		frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is rebuilt on every tap, so it reflects the current floor list and
				// geo image state.
				AlertDialog alert = getChooseFloorAlert();
				alert.show();
			}
		});
		

		
		nextLowerFloorTextView = (TextView)findViewById(R.id.nextLowerFloorLabel);
		nextLowerFloorFrame = (FrameLayout)findViewById(R.id.nextLowerFloorFrame);
		nextLowerFloorFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				lbsController.showNextLowerFloor();
				updateFloorSelectionLayout(true);
			}
		});
		
		// From here on, selectedFloorChanged callbacks refresh the labels.
		lbsController.registerBimControlListener(this);
	}
	
	/**
	 * Updates text of floor level info layer.
	 */
	private void updateFloorSelectionLayout() {
		updateFloorSelectionLayout(false);
	}

	/**
	 * Updates text of floor level info layer.
	 * 
	 * @param forceUpdate should be only true for manual updates, since this might be used in draw() in any context and 
	 * Needs to know when NOT to be used
	 */
	private void updateFloorSelectionLayout(boolean forceUpdate) {
		// Unforced calls get past this only on the first run; forced calls from clicks and floor
		// changes always proceed.
		if(!updateFloorLabels && !forceUpdate) {
			return;
		}
		
		updateFloorLabels = false;
		// Visibility is settled first, so with one floor or none the layer is hidden and the label
		// work is skipped.
		adjustVisibilityOfFloorSelectionButtons();
		if(!isVisible) {
			return;
		}
		
		BimControl bimControl = lbsController.getBimControl();
		// Without a BIM control there is no selected floor, so the labels keep their previous
		// text.
		if(bimControl == null) {
			return;
		}

		//Find current, and next floors
		Floor selectedFloor = bimControl.getSelectedFloor();
		currentFloorTextView.setText(selectedFloor.getLabel());

        // With quick selectors off, both neighbours count as absent and the frames collapse below.
        Floor nextUpperFloor = SHOW_NEXT_FLOOR_QUICK_SELECTORS ? lbsController.getNextUpperFloor() : null;
        if (nextUpperFloor != null) {
            nextUpperFloorFrame.setVisibility(VISIBLE);
            if (!SHOW_FLOOR_LABEL) {
                nextUpperFloorTextView.setVisibility(INVISIBLE);
            } else {
                nextUpperFloorTextView.setText(nextUpperFloor.getLabel());
                nextUpperFloorTextView.setVisibility(VISIBLE);
            }
        } else {
            // With no upper neighbour the frame turns INVISIBLE, so it keeps its space and the
            // layout does not shift; GONE is used only when quick selectors are off.
            nextUpperFloorFrame.setVisibility(SHOW_NEXT_FLOOR_QUICK_SELECTORS ? INVISIBLE : GONE);
        }

        Floor nextLowerFloor = SHOW_NEXT_FLOOR_QUICK_SELECTORS ? lbsController.getNextLowerFloor() : null;
        if (nextLowerFloor != null) {
            nextLowerFloorFrame.setVisibility(VISIBLE);
            if (!SHOW_FLOOR_LABEL) {
                nextLowerFloorTextView.setVisibility(INVISIBLE);
            } else {
                nextLowerFloorTextView.setText(nextLowerFloor.getLabel());
                nextLowerFloorTextView.setVisibility(VISIBLE);
            }
        } else {
            nextLowerFloorFrame.setVisibility(SHOW_NEXT_FLOOR_QUICK_SELECTORS ? INVISIBLE : GONE);
        }
	}
	
 	/**
 	 * Builds the floor chooser but does not show it. Rows run from the highest floor index down to
 	 * 0, followed by the geo image row. Icons and backgrounds are keyed by label. Example: for
 	 * floors [A, B, C] with B selected, the rows are C, B, A, toggle. C gets the up icon, A the
 	 * down icon, and B the current icon and the highlight.
 	 */
 	public AlertDialog getChooseFloorAlert() {
 		String[] floor_list = null;
 		final Map<String, Bitmap> iconsMap = new HashMap<String, Bitmap>();
 		final Map<String, Integer> backgroundMap = new HashMap<String, Integer>();
 		
		BimControl bimControl = lbsController.getBimControl();
 		if(bimControl != null) {
 			//Count and fill in floors
 			List<Floor> floors = lbsController.getFloors();
			// If the selected floor is not in the list, indexOf gives -1: every floor then gets
			// the up icon and none is highlighted.
			int currentFloorIndex = floors.indexOf(bimControl.getSelectedFloor());
			
			// Kept in the field so the click handler, which runs later, can undo the reversed
			// order.
			lastFloorsCount = floors.size();
			// One slot beyond the floors is reserved for the geo image row.
			floor_list = new String[lastFloorsCount + GEOIMAGE_COUNT];
			
			//Get bitmaps for respective floor levels (arrow above the floor below your current level, dot on current level, etc...
			Bitmap floorAboveIconImageBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.switched_floors_up, 100, 100);
			Bitmap floorBelowIconImageBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.switched_floors_down, 100, 100);
			Bitmap currentFloorIconImageBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.current_floor, 100, 100);
			int currentFloorBackgroundHighlight = AndroidTaskProvider.getColorResource(R.color.app_color_transparent_primary);
			
			for (int i = 0; i < lastFloorsCount; i++) {
				Floor floor = floors.get(i);
				String floorLabel = floor.getLabel();
				
				//Add floor label. Use inverse ordering, as first integer defines the greatest floor level
				floor_list[lastFloorsCount-1-i] = floorLabel;
				
				//All floors above the current level get an arrow above, and vice versa
				iconsMap.put(floorLabel, (i < currentFloorIndex) ? floorBelowIconImageBitmap : ((i > currentFloorIndex) ? floorAboveIconImageBitmap : currentFloorIconImageBitmap));
				// Every floor but the selected one gets a fully transparent background.
				backgroundMap.put(floorLabel, currentFloorIndex == i ? currentFloorBackgroundHighlight : 0x00000000);
			}
			

			BELTAVIONavigationViewController viewController = lbsController.getViewController();
			// Label and icon offer the opposite of the current state: hide when the geo image is
			// used, show when it is not.
			if(viewController != null && viewController.isGeoImageUsed()) {
				String geoImageLabel = AndroidTaskProvider.getString(R.string.hide_geo_image);
				Bitmap geoImageIconBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.hide_map, 100, 100);

				floor_list[lastFloorsCount] = geoImageLabel;
				iconsMap.put(geoImageLabel, geoImageIconBitmap);
				backgroundMap.put(geoImageLabel, 0);
			}
			else if(viewController != null) {
				String geoImageLabel = AndroidTaskProvider.getString(R.string.show_geo_image);
				Bitmap geoImageIconBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.show_map, 100, 100);

				floor_list[lastFloorsCount] = geoImageLabel;
				iconsMap.put(geoImageLabel, geoImageIconBitmap);
				backgroundMap.put(geoImageLabel, 0);
			}
		}
 		else {
 			// Without a BIM control the dialog holds a single placeholder row with no icons or
 			// backgrounds.
 			floor_list = new String[]{AndroidTaskProvider.getResourceName(R.string.fetching_data)};
  		}
 		// Copied into a list for the adapter; the click handler compares positions against its
 		// size.
 		final List<String> itemList = new ArrayList(Arrays.asList(floor_list));
 		
 		TextIconMenuChooserArrayAdapter adapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, itemList, iconsMap, backgroundMap);
 		AlertDialog.Builder choose_floor_alert_builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
 		choose_floor_alert_builder.setTitle(R.string.floor_chooser);
 		// No row is preselected.
 		choose_floor_alert_builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {  
 			@Override  
 			public void onClick(DialogInterface dialog, int item) {
 				// With n floors the list has n+1 rows, so position n is the toggle; for three
 				// floors, position 3 flips the geo image and positions 0 to 2 pick floors.
 				if(item == itemList.size()-GEOIMAGE_COUNT) { //Last entry, so geo image show/hide dialog item
					BELTAVIONavigationViewController viewController = lbsController.getViewController();
					if(viewController != null) {
						viewController.setGeoImageUsed(!viewController.isGeoImageUsed());
					}
 				}
 				else { //A floor selection item
 					showFloorFromDialogSelection(item);
 				}
 				// Forced, since the unforced path returns early after the first draw.
 				updateFloorSelectionLayout(true);
 				dialog.dismiss();
 			}  
 		});
 		
 		AlertDialog floorSelectionItemDialog = choose_floor_alert_builder.create();
 		return floorSelectionItemDialog;
 	}
	
 	/**
 	 * Shows the layer when more than one floor is loaded and hides it through setVisible
 	 * otherwise, checking the current visibility before calling setVisible.
 	 */
 	public void adjustVisibilityOfFloorSelectionButtons() {
 		List<Floor> floors = lbsController.getFloors();
 		int floorCount = floors.size();

		if(floorCount > 1 && getVisibility() != VISIBLE) {
			//FIXME is the hardcoded behavior as intended? -> setVisible(true)?
			setVisible(true);
		}
		else if(floorCount <= 1 && getVisibility() != INVISIBLE) {
			setVisible(false);
		}
	}
	
	/**
	 * Reverses the row order used in the dialog: with 4 floors, row 0 becomes floor 3 and row 3
	 * becomes floor 0. Relies on lastFloorsCount from the most recent getChooseFloorAlert.
	 */
	private void showFloorFromDialogSelection(int item) {
		//Floor order has been reversed, adjust index
		lbsController.showFloor(lastFloorsCount-1-item);
	}
	
	@Override
	public void drawLayer(Canvas canvas) {
		// Does real work only on the first draw; see updateFloorLabels.
		updateFloorSelectionLayout();
	}
	
	@Override
	public boolean setVisible(boolean visible) {
		if(visible) {
			setVisibility(VISIBLE);
		}
		else {
			setVisibility(GONE);
		}
		invalidate();
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void selectedAreaChanged(Area oldArea, Area newArea) {}

	@Override
	public void selectedFloorChanged(Floor oldFloor, Floor newFloor) {
		// The refresh touches views, so it is posted to the UI thread instead of running on the
		// calling thread.
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateFloorSelectionLayout(true);
			}
		});
	}

}
