/*
 * Shows the list of POIs for the current category, with a checklist progress panel and an
 * add-user-POI button above it. The constructor inflates the layout, then a daemon thread waits
 * for the backend and the screen to be ready before building the controls on the UI thread. On
 * each frame, drawLayer compares the controller's current category and POI with the last ones it
 * saw. When they differ, it rebuilds the controls, reloads the list and refreshes the checklist
 * summary, then draws its sub-layers.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

/** Screen in which the POI list and category bar are laid out linearly.
 *  It also contains a checklist status for checklists. */
public class FullTextScreenLayout extends LinearLayout implements LbsLayer {
	private BELTAVIOLbsBaseActivity lbsController = null;
	private OoiListAdapter listAdapter = null;
	private ObjectOfInterest selectedCategory = null;
	private ObjectOfInterest selectedPoi = null;
	private ListView poiList = null;
	private boolean isVisible = true;
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();
	/**
	 * Null until createControls first runs, and createControls uses that null state to look up the
	 * category bar and list view exactly once; afterwards it holds whether the current screen is a
	 * checklist.
	 */
	private Boolean isChecklist = null;
	private TextView checklistStatusPercent = null;
	private ImageView checklistStatusIcon = null;
	private ImageView checklistStatusIconOverlay = null;
	private View checklistStatusIconFrame = null;

	public FullTextScreenLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		lbsController = (BELTAVIOLbsBaseActivity)context;

		// First set the background to avoid transparency later
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View baseLayout = inflater.inflate(R.layout.full_text_layout, null);
		addView(baseLayout);

		// Both waits block, so they run off the UI thread, and only the control creation is posted
		// back to it; the daemon flag keeps this thread from holding the process open.
		final Thread createControlsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BELTAVIOBackend.waitForInitializationFinished();
				// Wait until the screen is initialized
				final boolean isScreenInitialized = lbsController.waitForScreenInitialized();

				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isScreenInitialized) {
							try {
								// if we don't set it null the method won't execute...
								isChecklist = null;
								createControls();
							} catch (Exception e) { e.printStackTrace(); }
						}
					}
				});
			}
		});
		createControlsThread.setDaemon(true);
		createControlsThread.start();
		// The view's own onDraw is skipped; this layer's content, the category bar sub-layer, is
		// drawn from drawLayer instead.
		this.setWillNotDraw(true);
	}

	/**
	 * Runs once from the constructor thread and again from drawLayer whenever the category or POI
	 * changes, so each step here has to stay harmless when repeated.
	 */
	public void createControls() {
		setupAddUserPoiButton();

		Boolean isCurrentScreenChecklist = Boolean.FALSE;
		Screen currentScreen = lbsController.getCurrentScreen();
		if(currentScreen != null)
			isCurrentScreenChecklist = currentScreen.getProperties().getType().equals(ScreenProperties.Type.CHECKLIST);

		if(this.isChecklist == null) {
			// Because this block runs only while isChecklist is null, the category bar is added to
			// the draw list once and is not duplicated on later rebuilds.
			subLayersToDraw.add((LbsLayer)findViewById(R.id.categoryBar));
			poiList = (ListView)findViewById(R.id.poiList);
		}

		// The checklist flag is false when there is no current screen, so a later checklist screen
		// takes this branch again.
		if(this.isChecklist == null || !this.isChecklist.equals(isCurrentScreenChecklist)) {
			this.isChecklist = isCurrentScreenChecklist;
			this.setupChecklistFillStatus();
			// The adapter is created only once; later calls only switch its checklist mode.
			if(poiList.getAdapter() == null) {
				listAdapter = new OoiListAdapter(lbsController, poiList);
				poiList.setAdapter(listAdapter);
			}
			listAdapter.setIsChecklist(this.isChecklist);
		}
	}

	private void setupAddUserPoiButton() {
		final View addUserPoiBtnPanel = findViewById(R.id.addUserPoiBtnPanel);
		// Copied into a final local so the click listener keeps the category from setup time, even
		// if selectedCategory changes afterwards; with no category, the panel's visibility is left
		// unchanged.
		final ObjectOfInterest currentCategory = selectedCategory;
		if(currentCategory != null) {
			final boolean isUserOoiParent = currentCategory.isUserOoiParent();

			// Consider that the panel is only well defined if we have a category...
			addUserPoiBtnPanel.setVisibility(isUserOoiParent? View.VISIBLE: View.GONE);

			if(isUserOoiParent)
				addUserPoiBtnPanel.setOnClickListener(!isUserOoiParent? null: new OnClickListener() {
					@Override
					public void onClick(View v) {
						lbsController.addUserPoi(currentCategory);
					}
				});
		}
	}

	private void setupChecklistFillStatus() {
		findViewById(R.id.checklistStatusBtnPanel).setVisibility(isChecklist? View.VISIBLE: View.GONE);
		checklistStatusIcon = (ImageView)findViewById(R.id.checklistStatusIcon);
		checklistStatusIconOverlay = (ImageView)findViewById(R.id.checklistStatusIconOverlay);
		checklistStatusPercent = (TextView)findViewById(R.id.checklistStatusPercent);
		checklistStatusIconFrame = findViewById(R.id.checklistStatusIconFrame);
		checklistStatusIconFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a category or any checked child, there is nothing to clear, so no dialog
				// is shown.
				if(selectedCategory == null || selectedCategory.getCheckedStateChildrenCount(ObjectOfInterest.CheckedState.CHECKED) <= 0)
					return;

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(lbsController);
				alertBuilder.setTitle(AndroidTaskProvider.getString(R.string.clear_checklist));
				alertBuilder.setMessage(AndroidTaskProvider.getString(R.string.do_you_want_to_uncheck_all_items_on_list));
				alertBuilder.setPositiveButton(AndroidTaskProvider.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// After every child is unchecked, the list is redrawn and the summary is
						// recomputed, so the percentage drops to 0 %.
						selectedCategory.setChildrenCheckedState(ObjectOfInterest.CheckedState.UNCHECKED);
						refreshList();
						updateChecklistSummaryState(true);
					}
				});
				alertBuilder.setNegativeButton(AndroidTaskProvider.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { }
				});
				alertBuilder.show();
			}
		});
		updateChecklistSummaryState(true);
	}

	/**
	 * Needs listAdapter to exist, so it is only useful after createControls has run; it fills the
	 * adapter with the current siblings from a background thread.
	 */
	private Runnable precacheList = new Runnable() {
		@Override
		public void run() {
			final List<ObjectOfInterest> categoryPois = lbsController.getCurrentOoiSiblings();
			listAdapter.setObjectsOfInterests(categoryPois, true);
		}
	};

	public void asynchPrecacheList() {
		Thread precacheListThread = new Thread(precacheList,"Pre-caching PoiList");
		// We don't want this to interfere with more important stuff going on
		precacheListThread.setDaemon(true);
		precacheListThread.setPriority(Thread.MIN_PRIORITY);
		precacheListThread.start();
	}

	/** Update the currently shown POI list and select the current POI in it. */
	public void updateList() {
		// Leaves early before the controls exist, or when the view controller does not allow the
		// full list view.
		if(listAdapter == null || !lbsController.getViewController().isFullListViewAllowed(true))
			return;

		int selectedPos;
		ObjectOfInterest selectedPoi = lbsController.getCurrentPoi();
		List<ObjectOfInterest> categoryPois = lbsController.getCurrentOoiSiblings();
		selectedPos = categoryPois.indexOf(selectedPoi);
		// True when the adapter's item at the POI's sibling index is that POI. For example, with
		// siblings [A,B,C], current B and the adapter holding [A,B,C], the index is 1 and the item
		// is B, so it is true. An index outside the adapter's range compares against null, which
		// gives false.
		boolean isAlreadySelected = (selectedPoi.equals(selectedPos < 0 || selectedPos >= listAdapter.getCount()? null: (ObjectOfInterest)listAdapter.getItem(selectedPos)));
		if(!isAlreadySelected) {
			ObjectOfInterest selectedPoiParent = selectedPoi.getParent();
			// A negative index means the current POI is not among its own siblings; the parent's
			// selected child becomes current, and the POI, siblings and index are looked up again.
			if(selectedPoiParent != null && selectedPos < 0) {
				// When we are on entry level and the selected element does not appear in the list, it could be that
				// the one parent is actually higher up then the selection of the "selected poi"
				lbsController.setCurrentPoi(selectedPoiParent.getSelectedChild(), false);
				selectedPoi = lbsController.getCurrentPoi();
				categoryPois = lbsController.getCurrentOoiSiblings();
				selectedPos = categoryPois.indexOf(selectedPoi);
			}
		}
		listAdapter.setObjectsOfInterests(categoryPois, false);
		listAdapter.setSelectedPoi(selectedPoi, false);
		poiList.setSelection(selectedPos);
		adjustListToCurrentPoi();

		// If the POI was already in place, the adapter is only invalidated and its icons updated;
		// otherwise a full data-changed notification is posted.
		if(isAlreadySelected) {
			listAdapter.notifyDataSetInvalidated();
			listAdapter.updateListIcons();

		} else {
			refreshList();
		}
	}

	public void refreshList() {
		if(listAdapter != null) {
			// Posting to the UI thread lets this be called from any thread, for example from the
			// pre-cache or dialog paths.
			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void drawLayer(Canvas canvas) {
		ObjectOfInterest currentCategory = lbsController.getCurrentCategory();
		ObjectOfInterest currentPoi = lbsController.getCurrentPoi();

		// A rebuild happens when a different non-null category is current, or when the POI differs
		// from the last one seen and the adapter's selected position is not at its sibling index.
		// The fields are stored first because createControls, setupAddUserPoiButton and the
		// summary update read selectedCategory.
		if((currentCategory != null && !currentCategory.equals(selectedCategory)) || (!currentPoi.equals(selectedPoi) && listAdapter.getSelectedItemPosition() != lbsController.getCurrentOoiSiblings().indexOf(currentPoi))) {
			selectedPoi = currentPoi;
			selectedCategory = currentCategory;
			createControls();
			updateList();
			// currentCategory may be null when only the POI changed, so the icon is only set with a category.
			if(currentCategory != null)
				checklistStatusIcon.setImageBitmap(currentCategory.getIcon(ObjectOfInterest.LIST_POI_ICON_WIDTH,ObjectOfInterest.LIST_POI_ICON_HEIGHT));
			setupAddUserPoiButton();
			updateChecklistSummaryState(true);
		}

		// Runs every frame, but the summary views only change when the percentage text differs.
		updateChecklistSummaryState(false);

		for(LbsLayer layer: subLayersToDraw)
			layer.drawLayer(canvas);
	}

	/**
	 * Shows the checked share of the category's children as a percentage and covers that share of
	 * the icon with an overlay. For example, 3 checked and 1 unchecked give 0.75, which is "75 %".
	 * With no checked children the text is "0 %", even when both counts are zero.
	 */
	public void updateChecklistSummaryState(boolean force) {
		if(selectedCategory != null && selectedCategory.isChecklistPoiParent()) {
			float checkedChildren = (float)selectedCategory.getCheckedStateChildrenCount(ObjectOfInterest.CheckedState.CHECKED);
			float uncheckedChildren = (float)selectedCategory.getCheckedStateChildrenCount(ObjectOfInterest.CheckedState.UNCHECKED);
			float checkedPercentage = checkedChildren/(uncheckedChildren+checkedChildren);
			String checkedPercentageText = (checkedChildren > 0? (int)(100.0f*checkedPercentage): 0)+" %";

			// The frame has height 0 before layout; the update is then skipped, and because the
			// text stays unset, a later frame retries it.
			int iconSize = checklistStatusIconFrame.getHeight();
			if(checklistStatusPercent != null && !checkedPercentageText.equals(checklistStatusPercent.getText()) && iconSize != 0) {
				checklistStatusPercent.setText(checkedPercentageText);
				float overlayFactor = 1.0f-checkedPercentage;
				if(overlayFactor > 0.98f) // for the edge cases we don't want the icon to be completely hidden, just "nearly"
					overlayFactor = 0.98f;
				// With a 40-pixel frame at 75 %, the factor is 0.25 and the overlay is 10 pixels
				// high. At 0 %, the factor of 1.0 is capped to 0.98, giving 39 pixels, so a sliver
				// of the icon stays visible.
				int checkedPercentageOverlay = (int)(iconSize*overlayFactor);
				ViewGroup.LayoutParams lp = checklistStatusIconOverlay.getLayoutParams();
				lp.height = checkedPercentageOverlay;
				checklistStatusIconOverlay.requestLayout();
			}
		}
	}

	/** Scroll the list to the current POI. */
	public void adjustListToCurrentPoi() {
		// The sibling index is looked up and the scroll started from a pool thread rather than the
		// caller's.
		AndroidTaskProvider.executeWithPoolThread(new Runnable() {
			@Override
			public void run() {
				int selectedItemPos = lbsController.getCurrentOoiSiblings().indexOf(lbsController.getCurrentPoi());
				poiList.smoothScrollToPosition(selectedItemPos);
			}
		});
	}

	/** Shows or hides the layer and returns the new visibility state. */
	@Override
	public boolean setVisible(boolean visible) {
		// The list is refreshed before the flag is set; hiding only clears the flag and does not
		// change the view's own visibility.
		if(visible)
			updateList();
		this.isVisible  = visible;
		return isVisible;
	}

	/** Get the current visibility state of the layer. */
	@Override
	public boolean isVisible() { return isVisible; }
}
