/*
 * Shows a list of objects of interest for one category, with a headline naming it and a button
 * that moves one level up. The layout is inflated at once, but its controls are bound only after a
 * background thread sees the backend finish initializing and posts createControls to the UI
 * thread. Until then the adapter is null, so setFilteredPois and refreshList do nothing. After a
 * list is set, the adapter's change notification re-runs adjustListHeadline.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

public class FilterScreenLayout extends RelativeLayout implements LbsLayer {
	private BELTAVIOLbsBaseActivity lbsController = null;
	private OoiListAdapter filterResultListAdapter = null;
	private ListView filterResultList = null;
	private boolean isVisible = true;
	private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();
	private View currentListHeadlineFrame = null;
	private View currentListActions = null;
	/**
	 * Category one level above the shown one, or the shown one itself at the root; the up button
	 * lists its children, and adjustListHeadline compares labels against it.
	 */
	private ObjectOfInterest parentCategory = null;
	/**
	 * Last display mode passed to setFilteredPois, reused when the up button reloads a list.
	 */
	private boolean displayFlat = false;
	private TextView currentListName = null;

	public FilterScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated from an BELTAVIOLbsBaseActivity, or this cast throws.
		lbsController = ((BELTAVIOLbsBaseActivity) context);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.filter_layout, null));
		// Controls are created on the UI thread once the backend has finished initializing
		Thread controlCreator = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = BELTAVIOBackend
						.waitForInitializationFinished();
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (success) {
								createControls();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		// As a daemon, this thread does not keep the process alive if initialization never
		// finishes.
		controlCreator.setDaemon(true);
		controlCreator.start();
		// The layout paints nothing itself, so its own onDraw is skipped.
		setWillNotDraw(true);
	}

	private void createControls() {
		currentListHeadlineFrame = findViewById(R.id.currentListHeadlineFrame);
		currentListActions = findViewById(R.id.currentListActions);
		currentListActions.setVisibility(View.GONE);
		findViewById(R.id.showParentList).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stays null until setFilteredPois has run once, so the button does
						// nothing before a list was set.
						if (parentCategory != null) {
							setFilteredPois(parentCategory, parentCategory
									.getChildren(), displayFlat);
						}
					}
				});
		currentListName = (TextView) findViewById(R.id.currentListName);
		filterResultList = (ListView) findViewById(R.id.filterResultList);
		filterResultListAdapter = new OoiListAdapter(lbsController,
				filterResultList);
		filterResultList.setAdapter(filterResultListAdapter);
		// Any notifyDataSetChanged, including the one in refreshList, updates the headline to the
		// adapter's current category.
		filterResultListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				adjustListHeadline();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		});
	}

	/**
	 * Needs the views bound in createControls, so it must run on the UI thread after that.
	 */
	public void adjustListHeadline() {
		/* Adjust headline */
		ObjectOfInterest category = filterResultListAdapter
				.getLogicalParentCategory();
		if (category != null) {
			currentListHeadlineFrame.setVisibility(View.VISIBLE);
			/*
			 * Show the category name; the parent list action is only shown
			 * when the list is not the top category itself
			 */
			String currentSearchLabel = category.getLabel();
			currentListName.setText(currentSearchLabel);
			// Labels, not object identity, decide whether the list is already at the top level.
			currentListActions
					.setVisibility(parentCategory.getLabel().equals(
							currentSearchLabel) ? View.GONE : View.VISIBLE);
		} else {
			currentListHeadlineFrame.setVisibility(View.GONE);
		}
	}

	public ObjectOfInterest getCurrentlyShownFilterName() {
		return filterResultListAdapter.getLogicalParentCategory();
	}

	/**
	 * Set filtered POIs and refresh the list.
	 */
	public void setFilteredPois(ObjectOfInterest parent,
			List<ObjectOfInterest> foundPois, boolean displayFlat) {
		// Null until the backend is initialized and createControls has run; calls before that are
		// dropped.
		if (filterResultListAdapter != null) {
			this.displayFlat = displayFlat;
			// Example with root R above A: after setFilteredPois(A, ...) parentCategory is R;
			// after setFilteredPois(R, ...) it stays R, so when the adapter reports R the labels
			// match and the up action hides.
			if (parent.getParent() != null) {
				parentCategory = parent.getParent();
			} else {
				parentCategory = parent;
			}
			filterResultListAdapter.setObjectsOfInterests(parent, foundPois,
					displayFlat, false);
			refreshList();
			adjustListHeadline();
		}
	}

	public void refreshList() {
		if (filterResultListAdapter != null) {
			// Posted to the UI thread so callers on other threads can request a refresh.
			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					filterResultListAdapter.notifyDataSetChanged();
					ObjectOfInterest currentPoi = lbsController
							.getCurrentPoi();
					ObjectOfInterest logicalParentCategory = filterResultListAdapter
							.getLogicalParentCategory();
					// Keeps the activity's current POI highlighted when it belongs to the listed
					// category.
					if (logicalParentCategory != null
							&& logicalParentCategory.getChildren().contains(
									currentPoi)) {
						filterResultListAdapter.setSelectedPoi(currentPoi,
								false);
					}
				}
			});
		}
	}

	@Override
	public boolean setVisible(boolean newVisible) {
		// Becoming visible reloads the list so it reflects changes made while hidden.
		if (newVisible) {
			refreshList();
		}
		return isVisible = newVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Only the child views render; nothing is drawn on the map canvas.
	 */
	@Override
	public void drawLayer(Canvas canvas) {
	}
}
