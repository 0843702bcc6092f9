/*
 * Search page that inflates its own layout, wires the search field and the web button, and offers
 * three ways to search. These are by additional-info type and value, by word and tags, and by an
 * extended-search POI. Each writes the query into the field and replaces what the shared
 * OoiListAdapter shows. As an LbsLayer it refreshes the list when it becomes visible and draws
 * nothing on the map canvas.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.POIQueryResult;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Search page of the filter drawer: a search field, a button that offers the search on the web,
 * and the found objects of interest, listed as FilterScreenLayout lists its filtered ones. A text
 * search that finds nothing offers the external search instead.
 */
public class SearchScreenLayout extends RelativeLayout implements LbsLayer {
	private BELTAVIOLbsBaseActivity lbsController = null;
	private OoiListAdapter searchResultListAdapter = null;
	private EditText searchInput = null;
	/**
	 * Starts true; only setVisible changes it.
	 */
	private boolean isVisible = true;

	public SearchScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated from an BELTAVIOLbsBaseActivity, or this cast throws.
		lbsController = (BELTAVIOLbsBaseActivity) context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so this layout becomes the root of the search
		// views.
		addView(inflater.inflate(R.layout.search_layout, null));
		createControls();
		// drawLayer is empty, so the layout skips its own drawing.
		setWillNotDraw(true);
	}

	private void createControls() {
		ListView searchResultList = (ListView) findViewById(R.id.searchResultList);
		searchResultListAdapter = new OoiListAdapter(lbsController, searchResultList);
		searchResultList.setAdapter(searchResultListAdapter);

		searchInput = (EditText) findViewById(R.id.searchInput);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL also covers the enter key of a hardware keyboard.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					String word = v.getText().toString().trim();
					search(word, Collections.<AdditionalInfo>emptyList());
					// Depends on search filling the adapter at once; an empty word never opens the
					// external search.
					if (!word.isEmpty() && searchResultListAdapter.getCount() == 0) {
						lbsController.showExternalSearchDialog(word);
					}
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.searchWebFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lbsController.showExternalSearchDialog(searchInput.getText().toString().trim());
			}
		});
	}

	/**
	 * Searches the POIs whose additional info of the given type has the given value, e.g. a
	 * scanned barcode.
	 */
	public void search(AddInfoFunction.Type type, String value) {
		searchInput.setText(value);
		searchResultListAdapter.setSearchResults(lbsController.searchForPois(type, value));
	}

	/**
	 * Searches the POIs that match the word (if any) and carry all the given tags (if any).
	 */
	public void search(String word, Collection<AdditionalInfo> tags) {
		searchInput.setText(word);
		// With neither a word nor tags the result is an empty list and no query is run.
		boolean noWord = word == null || word.trim().isEmpty();
		boolean noTags = tags == null || tags.isEmpty();
		List<POIQueryResult> results = noWord && noTags ? new ArrayList<POIQueryResult>()
				: lbsController.searchForPois(word, noTags ? Collections.<AdditionalInfo>emptyList() : tags, true);
		searchResultListAdapter.setSearchResults(results);
	}

	/**
	 * Opens the extended search of a POI reached by an extended-search action: lists what it holds.
	 */
	public void search(ObjectOfInterest extendedSearchPoi) {
		searchInput.setText(extendedSearchPoi.getLabel());
		// Earlier search results are cleared before the POI's children are listed.
		searchResultListAdapter.setSearchResults(new ArrayList<POIQueryResult>());
		searchResultListAdapter.setObjectsOfInterests(extendedSearchPoi, extendedSearchPoi.getChildren(), true, false);
	}

	public void refreshList() {
		// Posted to the UI thread so that refreshList can be called from any thread.
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchResultListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean setVisible(boolean newVisible) {
		if (newVisible) {
			refreshList();
		}
		// The assignment's value is returned, so the result is always newVisible.
		return isVisible = newVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void drawLayer(Canvas canvas) {
	}
}
