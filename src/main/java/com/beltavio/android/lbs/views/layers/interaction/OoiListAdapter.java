/*
 * Feeds a ListView with rows for a list of objects of interest or for merged search hits, and
 * loads their icons on a background thread, so rows first show a placeholder.
 * setObjectsOfInterests and setSearchResults fill the shown list, hand a copy to the loader and
 * wake it, while getView binds each row through a PoiViewHolder. The loader works through the
 * visible positions first, then the rest with a pause each, and posts a redraw of the visible rows
 * to the UI thread. Scroll and touch listeners hold updates back until the list has been idle for
 * a cool-down. The loader's monitor guards the shared cursor, the sets and the wake-ups.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.POIQueryResult;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the shown items in oois and, in search mode, a queryResults list with the same positions.
 * The loader thread, the row binding and the click listeners all look items up by list position.
 */
public class OoiListAdapter extends BaseAdapter {
	private static final String TAG = OoiListAdapter.class.getSimpleName();
	/**
	 * Delay after scrolling stops or a finger lifts before updateListIcons runs. Only one such
	 * delayed post is pending at a time, through updateHandler.
	 */
	private static final long COOL_DOWN_TIME_ms = 700;
	
	private static final boolean USE_ACTION_BUTTON_PANEL_LISTVIEW = false;
	/**
	 * Row types. getView inflates a different layout for each, and getItemViewType chooses between
	 * the two unselected ones depending on whether search results are present.
	 */
	private final int SELECTED_POI = 0;
	private final int UN_SELECTED_POI = 1;
	private final int SELECTED_FILTERED_POI = 2;
	private final int UN_SELECTED_FILTERED_POI = 3;

	/**
	 * Four types, reported by getViewTypeCount, so the ListView hands back a recycled row only for
	 * a row of the same type.
	 */
	private int TYPE_MAX_COUNT = UN_SELECTED_FILTERED_POI + 1;

	/**
	 * Picks the layout variant with the checklist extra row. setIsChecklist changes it and resets
	 * the adapter, so rows built with the other layout are not reused.
	 */
	boolean SHOW_CHECK_LIST_EXTRA_ROW = false;

	private ListView listView = null;
	private final BELTAVIOLbsBaseActivity lbsController;
	/**
	 * Both flags are volatile because the UI thread writes them and the loader thread and redraw
	 * code read them.
	 */
	private volatile boolean displayTouched = false;
	/**
	 * True while the scroll state is not idle. While it is set, setCurrentlyVisibleItemsIdx
	 * shrinks the visible range to position 0 and no delayed update is scheduled.
	 */
	private volatile boolean listViewScrolling = false;

	/**
	 * Given with each list. It decides whether a row click runs the short click action or opens
	 * the info screen, and whether category rows show an arrow.
	 */
	private boolean isFlatList = false;
	/**
	 * Set by row and info clicks; -1 until the first click.
	 */
	private int selectedItemPosition = -1;
	private List<ObjectOfInterest> oois = new ArrayList<ObjectOfInterest>();
	private List<POIQueryResult> queryResults = new ArrayList<POIQueryResult>();

	private ObjectOfInterest selectedOoi = null;
	/**
	 * The parent passed to setObjectsOfInterests and returned by getLogicalParentCategory. It is
	 * null for lists set without a parent and for search results.
	 */
	private ObjectOfInterest currentLogicalParent = null;

	/**
	 * Placeholder shown in a row until its icon is loaded, sampled to 150 by 150.
	 */
	private Bitmap loadingIcon = null;

	private final ImageViewFillRunnable imageFillRunnable;
	private final Thread imageViewFillThread;

	/**
	 * Non-null only while a delayed update is pending. A Handler made without arguments posts to
	 * the looper of the thread that creates it.
	 */
	private Handler updateHandler = null;

	/**
	 * Runs the icon loader. Its own monitor is used for wait and notifyAll, and outer code locks
	 * it before changing the loader's list, sets or flags.
	 */
	private class ImageViewFillRunnable implements Runnable {
		/**
		 * Items whose getIcon returned null. The loader skips them, and getView shows them with no
		 * image instead of the placeholder. The set is synchronized because the loader adds to it
		 * while the UI thread reads it.
		 */
		protected Set<ObjectOfInterest> oisWithoutIcon = Collections.synchronizedSet(new HashSet<ObjectOfInterest>());
		/**
		 * A copy of oois, replaced as a whole in setObjectsOfInterests. Its indices match adapter
		 * positions as long as the shown list is not changed elsewhere.
		 */
		private List<ObjectOfInterest> allOoisToLoadList = new ArrayList<ObjectOfInterest>();
                
		private final int VISIBLE_IMAGES_LOADING_INTERVAL_ms = 0;
		/**
		 * Pause before each off-screen item, unless notifyAll wakes the loader earlier. For
		 * example, 50 off-screen items take at least 15 seconds in one pass.
		 */
		private final int INVISIBLE_IMAGES_LOADING_INTERVAL_ms = 300;
		/**
		 * Positions whose icon is done or known to be absent. A pass ends when its size reaches
		 * the list size. getView removes a position whose icon is still missing and adds one whose
		 * icon is ready.
		 */
		private Set<Integer> processedIdxSet = Collections.synchronizedSet(new HashSet<Integer>());
		private Set<Integer> currentlyVisibleIdxSet = new HashSet<Integer>();
		/**
		 * Inclusive range of positions treated as visible, and the cursor to the next position to
		 * load. Only the cursor is changed under the monitor.
		 */
		private int firstVisibleItemToLoadIdx = 0;
		private int lastVisibleItemToLoadIdx = 0;
		private int nextItemToLoadIdx = 0;
		/**
		 * True once the visible rows have been redrawn in this pass. A new range, a new list or a
		 * visible row bound with the placeholder sets it back to false, which allows another
		 * redraw.
		 */
		boolean refreshedVisibleList = false;

		/**
		 * Clamps the ListView's visible positions to the loader's list. For example, with 10 items
		 * and positions 3 to 12 the range becomes 3 to 9 and the cursor jumps to 3. With an empty
		 * list the last index becomes -1, so the range is empty and the cursor stays where it is.
		 */
		private void setCurrentlyVisibleItemsIdx(int first, int last) {
			int previousFirstVisibleItemToLoadIdx = firstVisibleItemToLoadIdx;
			int previousLastVisibleItemToLoadIdx = lastVisibleItemToLoadIdx;
			int listSize = allOoisToLoadList.size();

			// While scrolling, both ends collapse to 0, so only position 0 counts as visible and
			// all other positions get the off-screen pause.
			firstVisibleItemToLoadIdx = Math.max(listViewScrolling ? 0 : first, 0);
			lastVisibleItemToLoadIdx = Math.min(listViewScrolling ? 0 : last, listSize - 1);

			// The cursor moves only when the range is non-empty and differs from the previous one.
			// An unchanged range leaves the loader where it is.
			if (firstVisibleItemToLoadIdx <= lastVisibleItemToLoadIdx && (previousFirstVisibleItemToLoadIdx != firstVisibleItemToLoadIdx || previousLastVisibleItemToLoadIdx != lastVisibleItemToLoadIdx)) {
				Log.d(TAG, "New visible items " + firstVisibleItemToLoadIdx + "-" + lastVisibleItemToLoadIdx);

				// The loader reads the cursor under the same lock, so it sees a whole update.
				synchronized (this) {
					nextItemToLoadIdx = firstVisibleItemToLoadIdx;
				}

				refreshedVisibleList = false;
			} else {
				Log.d(TAG, "No new visible items with " + first + "-" + last);
			}

		}

		/**
		 * The outer loop makes one pass over the current list, then waits until it is woken, and
		 * repeats until the activity is destroyed.
		 */
		@Override
		public void run() {
			while (!lbsController.isDestroyed()) {
				try {
					// Each pass starts without a redraw done, so the visible rows are redrawn
					// again once their icons are in.
					refreshedVisibleList = false;

					// Taken once per pass. If it is null, the inner loop does not run and the
					// thread goes straight to waiting.
					final LbsViewController viewController = lbsController.getViewController();

					// Kept so the inner loop can tell when setObjectsOfInterests has installed a
					// list with different contents.
					final List<ObjectOfInterest> listToProcess = allOoisToLoadList;
					Log.d(TAG, "Starting async loading of all poi icons in list.");
					// The inner loop runs only while the activity lives, the list is non-empty, a
					// view controller exists and the full list or quick access filter panel is
					// shown. It also stops once allOoisToLoadList no longer equals the list
					// captured at the start. List.equals compares contents, so setObjectsOfInterests with
					// different items ends this pass and the outer loop begins a new one.
					while (!lbsController.isDestroyed() && oois != null && oois.size() > 0 && viewController != null && allOoisToLoadList != null && allOoisToLoadList.equals(listToProcess) && (viewController.isFullListVisible() || viewController.isQuickAccessFilterPanelVisible())) {
						try {
							int currentIdx;
							boolean isProcessingVisibleListItem;

							// The cursor is read under the monitor. A cursor out of range, for
							// example after the list shrank, wraps to 0 before it is used.
							synchronized (this) {
								currentIdx = nextItemToLoadIdx;

								if (currentIdx < 0 || currentIdx >= allOoisToLoadList.size()) {
									nextItemToLoadIdx = 0;
									currentIdx = nextItemToLoadIdx;
								}

								isProcessingVisibleListItem = currentIdx >= firstVisibleItemToLoadIdx && currentIdx <= lastVisibleItemToLoadIdx;

								if (allOoisToLoadList == null || allOoisToLoadList.isEmpty()) {
									break;
								}
							}

							// Visible positions are not added here, only by getView once their
							// icon is ready or known to be absent. So a pass ends only after the
							// redraw has rebound them.
							if (processedIdxSet.size() >= allOoisToLoadList.size()) {
								Log.d(TAG, "Finished async loading of all poi icons in list.");
								break;
							}

							// An off-screen position that is already done is skipped. The cursor
							// jumps to the first unfinished visible position, if there is one, and
							// otherwise moves on by one. Example: visible range 4 to 7 with only 5
							// unfinished, and the cursor at 10, which is done: the cursor becomes
							// 5 and is not moved on, because 10 differs from 5.
							if (!isProcessingVisibleListItem && processedIdxSet.contains(currentIdx)) {
								if (processedIdxSet.size() < allOoisToLoadList.size()) {
									Log.d(TAG, "Skipping already async loaded poi icon " + currentIdx);

									for (int idx = firstVisibleItemToLoadIdx; idx <= lastVisibleItemToLoadIdx; ++idx) {
										if (!processedIdxSet.contains(idx)) {
											nextItemToLoadIdx = idx;
											break;
										}
									}

									synchronized (this) {
										if (currentIdx == nextItemToLoadIdx) {
											nextItemToLoadIdx++;
										}
									}

									continue;
								}
							}

							ObjectOfInterest nextOoi = allOoisToLoadList.get(currentIdx);
							// An item already known to have no icon is not fetched again. Only
							// off-screen positions are marked done here.
							if (oisWithoutIcon.contains(nextOoi)) {
								if (!isProcessingVisibleListItem) {
									processedIdxSet.add(currentIdx);
								}

								nextItemToLoadIdx++;
							} else {
								// Off-screen items wait up to the interval on the monitor.
								// notifyAll from updateListIcons, setObjectsOfInterests or the
								// detach listener ends the wait early.
								if (!isProcessingVisibleListItem) {
									try {
										synchronized (this) {
                                                                                        Log.d(TAG, "Waiting for start of async loading of invisible next poi icons in list " + currentIdx);
											final Runnable r = this;
											r.wait(INVISIBLE_IMAGES_LOADING_INTERVAL_ms);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// A non-null icon is handed to setOverrideIcon. A null one puts
								// the item in oisWithoutIcon, so later passes and getView treat it
								// as having no icon.
								if (!nextOoi.hasCachedPoiIcon()) {
                                                                        Log.d(TAG, "Async loading next poi icons in list " + currentIdx);
									Bitmap icon = nextOoi.getIcon();

									if (icon != null) {
										nextOoi.setOverrideIcon(icon);
									} else {
										oisWithoutIcon.add(nextOoi);
									}

									// The fetch can take long enough for the list to scroll, so
									// the range is read again from the ListView and the item's
									// visibility is rechecked. An item that has become visible
									// allows another redraw.
									setCurrentlyVisibleItemsIdx(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
									isProcessingVisibleListItem = (currentIdx >= firstVisibleItemToLoadIdx && currentIdx <= lastVisibleItemToLoadIdx);
									refreshedVisibleList = isProcessingVisibleListItem ? false : refreshedVisibleList;
								}

								if (!isProcessingVisibleListItem) {
									processedIdxSet.add(currentIdx);
								}

								// The visible rows are redrawn once the cursor reaches the end of
								// the visible range, and at most once per pass while the flag
								// stays true. Example: with range 2 to 6, loading position 6 with
								// the cursor still at 6 triggers a redraw of 2 to 6.
								if (!refreshedVisibleList && isProcessingVisibleListItem && nextItemToLoadIdx >= lastVisibleItemToLoadIdx) {
									refreshedVisibleList = true;
									redrawVisibleListItems(firstVisibleItemToLoadIdx, lastVisibleItemToLoadIdx);
								}

								// The cursor moves on only if no one else moved it during the
								// load. This keeps a jump to a new visible range made by
								// setCurrentlyVisibleItemsIdx.
								synchronized (this) {
									if (currentIdx == nextItemToLoadIdx) {
										nextItemToLoadIdx++;
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "Error in async list item loading thread", e);
						}
					}

					synchronized (this) {
						try {
							// The thread sleeps until notifyAll from updateListIcons,
							// setObjectsOfInterests or the list's detach, then starts a new pass.
							if (!lbsController.isDestroyed()) {
								// Not entered after destruction, so the outer loop can end.
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Unexpected error in async list item loading thread", e);
				}
			}
		}

		/**
		 * Posted to the UI thread. It notifies the ListView only while the full list or the quick
		 * access filter panel is shown.
		 */
		private Runnable notifyListChangedRunnable = new Runnable() {

			@Override
			public void run() {
				final LbsViewController viewController = lbsController.getViewController();

				if (viewController != null && (viewController.isFullListVisible() || viewController.isQuickAccessFilterPanelVisible())) {
					notifyDataSetChanged();
				}
			}
		};

		/**
		 * Rebinds the given positions in place on the UI thread by passing each existing child
		 * view to getView, without notifyDataSetChanged. A position maps to child index position
		 * minus first visible position. For example, with first visible 10, position 12 is child
		 * 2.
		 */
		private void redrawVisibleListItems(final int firstVisibleToLoadIdx, final int lastVisibleToLoadIdx) {
			Log.d(TAG, "redrawing first poi idx " + firstVisibleToLoadIdx + " to last poi idx " + lastVisibleToLoadIdx + " from list " + oois.toString());
			AndroidTaskProvider.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final LbsViewController viewController = lbsController.getViewController();
					View listItem = null;

					for (int poiIdx = firstVisibleToLoadIdx; poiIdx <= lastVisibleToLoadIdx; ++poiIdx) {
						// Reads the flags under the loader's monitor, in the same way the loader
						// and the scroll listener change them.
						synchronized (imageFillRunnable) {
							boolean isListVisible = viewController != null && (viewController.isFullListVisible() || viewController.isQuickAccessFilterPanelVisible());

							listItem = null;
							int poiOOIposition = poiIdx - listView.getFirstVisiblePosition();
							if (poiOOIposition >= 0 && poiOOIposition < listView.getChildCount()) {
								listItem = listView.getChildAt(poiOOIposition);
							}

							// The redraw stops at the first missing child, or when the list is
							// hidden, scrolling or touched. It then clears the flag so a later
							// trigger redraws again.
							if (listItem == null || !isListVisible || listViewScrolling || displayTouched) {
								imageFillRunnable.refreshedVisibleList = false;
								break;
							}
						}

						try {
							getView(poiIdx, listItem, listView);

							Log.d(TAG, "Refreshing visible list item " + poiIdx);
						} catch (Exception e) {
							// A recycled child that does not fit the position is left as it is.
							Log.d(TAG, "Not updating recycled list item " + poiIdx);
						}
					}
				}
			});
		}
	}

	/**
	 * Fetches every icon of the current list and stores each with setOverrideIcon. It walks a
	 * copy, so the list can be replaced during the loop.
	 */
	private Runnable preCachePoiIconsOfCategory = new Runnable() {
		@Override
		public void run() {
			final List<ObjectOfInterest> ooisOfCat = new ArrayList<ObjectOfInterest>(oois);

			for (ObjectOfInterest poi : ooisOfCat) {
				poi.setOverrideIcon(poi.getIcon());
			}
		}
	};

	/**
	 * Wires the adapter to its ListView. listView must be assigned before setIsChecklist, which
	 * uses it.
	 */
	public OoiListAdapter(final BELTAVIOLbsBaseActivity lbsController, ListView listViewToDecorate) {
		this.lbsController = lbsController;
		this.listView = listViewToDecorate;

		setIsChecklist(false);

		// Decoded once and shared by every row.
		loadingIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.loading, 150, 150);

		// A daemon thread at minimum priority does not keep the process alive, and it yields to UI
		// work. It is started once and ends once the activity is destroyed.
		imageViewFillThread = new Thread(imageFillRunnable = new ImageViewFillRunnable(), "ListImageViewFillThread");
		imageViewFillThread.setPriority(Thread.MIN_PRIORITY);
		imageViewFillThread.setDaemon(true);
		imageViewFillThread.start();

		// The scroll state is changed under the loader's monitor, and an idle state schedules a
		// delayed icon update. onScroll does nothing.
		listViewToDecorate.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				synchronized (imageFillRunnable) {
					listViewScrolling = (scrollState != SCROLL_STATE_IDLE ? true : false);

					triggerListUpdateAfterListAction();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		listViewToDecorate.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// The list leaves the window after the activity's onDestroy, so the loader wakes
				// and ends.
				synchronized (imageFillRunnable) {
					imageFillRunnable.notifyAll();
				}
			}
		});

		// Returns false, so the ListView still handles the touch for scrolling and clicks. Lifting
		// or cancelling schedules the delayed update and asks the view controller to hide the
		// status bar after a delay.
		listViewToDecorate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					displayTouched = false;
				} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
					displayTouched = false;

					triggerListUpdateAfterListAction();
					lbsController.getViewController().delayedHideStatusbar();
				}

				return false;
			}
		});
	}

	/**
	 * Schedules updateListIcons after the cool-down only when the list is idle and work remains.
	 * If scrolling or touching starts again within the cool-down, the update is skipped.
	 * updateHandler is cleared either way, so the next idle moment can schedule again.
	 */
	private void triggerListUpdateAfterListAction() {
		// Work remains while the visible rows have not been redrawn or while some position is not
		// done. Example: 30 items, all 30 done and the redraw done means nothing is scheduled.
		boolean notProcessedList = !imageFillRunnable.refreshedVisibleList || imageFillRunnable.processedIdxSet.size() < imageFillRunnable.allOoisToLoadList.size();
		boolean scrollAndTouchesDone = !listViewScrolling && !displayTouched && notProcessedList;
		
		if (scrollAndTouchesDone	&& updateHandler == null) {
			updateHandler = new Handler();
			updateHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!listViewScrolling && !displayTouched) {
						updateListIcons();
					}

					updateHandler = null;
				}
			}, COOL_DOWN_TIME_ms);
		}
	}

	/**
	 * Updates the loader's visible range from the ListView, then wakes the loader. This starts a
	 * new pass or ends an off-screen wait early.
	 */
	public void updateListIcons() {
		imageFillRunnable.setCurrentlyVisibleItemsIdx(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());

		synchronized (imageFillRunnable) {
			imageFillRunnable.notifyAll();
		}
	}

	/**
	 * Acts only when the flag flips. invalidateViews and setting the adapter again make the
	 * ListView drop rows built with the other layout. A null argument throws on unboxing.
	 */
	public void setIsChecklist(Boolean isChecklistVisible) {
		if (SHOW_CHECK_LIST_EXTRA_ROW != isChecklistVisible) {
			SHOW_CHECK_LIST_EXTRA_ROW = isChecklistVisible;

			listView.invalidateViews();
			listView.setAdapter(this);
		}
	}

	public int getItemViewType(int nPosition) {
		int nType = (queryResults.size() > 0) ? UN_SELECTED_FILTERED_POI : UN_SELECTED_POI;

		return nType;
	}

	/**
	 * Synchronized on the adapter, like setObjectsOfInterests, so a bind does not see the list
	 * while it is being refilled. An empty list gives a blank view.
	 */
	public synchronized View getView(final int itemPosition, View convertView, final ViewGroup parentGroup) {
		View view = convertView;
		final int nType = getItemViewType(itemPosition);

		if (oois.size() == 0) {
			return new View(lbsController);
		}

		// Only a fresh row is inflated and has its child views looked up. A recycled row brings
		// its holder in its tag. Views missing from a layout stay null, and only some holder
		// fields are null-checked later.
		if (view == null) {
			final LayoutInflater mInflater = lbsController.getLayoutInflater();
			PoiViewHolder holder = new PoiViewHolder();

			if (nType == UN_SELECTED_FILTERED_POI) {
				view = mInflater.inflate(SHOW_CHECK_LIST_EXTRA_ROW ? R.layout.search_list_my_list_extra_row : R.layout.search_list_row, null);
			} else if (nType == SELECTED_FILTERED_POI) {
				view = mInflater.inflate(SHOW_CHECK_LIST_EXTRA_ROW ? R.layout.search_list_row_selected_base : R.layout.search_list_row_selected, null);
			} else if (nType == UN_SELECTED_POI) {
				view = mInflater.inflate(SHOW_CHECK_LIST_EXTRA_ROW ? R.layout.poi_details_list_check_list_extra_row : R.layout.poi_details_list_row, null);
			} else if (nType == SELECTED_POI) {
				view = mInflater.inflate(SHOW_CHECK_LIST_EXTRA_ROW ? R.layout.selected_poi_details_base_check_list_extra_row : R.layout.selected_poi_details, null);
			}

			holder.poiButtonBarFrame = view.findViewById(R.id.poiButtonBarFrame);
			holder.poiButtonBarBaseView = (PoiButtonBarBase) view.findViewById(R.id.poiButtonBarBase);

			holder.addToRemoveFromFavoritesBtn = (ToggleButton) view.findViewById(R.id.poiActionFavorite);
			
			holder.cornerEffect = view.findViewById(R.id.corner_effect);
			holder.goToScreenButton = view.findViewById(R.id.goToScreenFrame);
			holder.goToWebFrame = view.findViewById(R.id.goToWebFrame);
			holder.showPoiDetailsFrame  = view.findViewById(R.id.showPoiDetailsFrame);
			holder.poiInfoNoticeCountText = (TextView) view.findViewById(R.id.poiInfoNoticeCountBadge);
			holder.showPoiInfoFrame  = view.findViewById(R.id.showPoiInfoFrame);
			holder.showPoiNotesFrame  = view.findViewById(R.id.showPoiNotesFrame);
			holder.showPoiFormsFrame  = view.findViewById(R.id.showPoiFormsFrame);
			holder.showPoiQuizFrame  = view.findViewById(R.id.showPoiQuizFrame);
			
			holder.goIntoCategoryIndicator = view.findViewById(R.id.goIntoCategoryFrame);
			holder.goIntoCategoryBtnClickedListener = new OnGoIntoCategoryButtonClickListener();

			holder.addToRemoveFromCheckListView = (PoiButtonCheckList) view.findViewById(R.id.addToCheckList);
			
			holder.addToRemoveFromCheckListBtn = (ToggleButton) view.findViewById(R.id.poiActionCheckListBtn);

			holder.categoryNameTextView = (TextView) view.findViewById(R.id.category);
			holder.matchingTextTextView = (TextView) view.findViewById(R.id.matchingText);
			holder.poiName = (TextView) view.findViewById(R.id.productName);
			holder.categoryDescription = (TextView) view.findViewById(R.id.categoryDescription);
			holder.childrenCountText = (TextView) view.findViewById(R.id.childrenCount);

			holder.productImage = (ImageView) view.findViewById(R.id.productImage);
			holder.showInfoBtnClickedListener = new ShowInfoButtonClickListener();
			holder.favoriteBadge = (ImageView) view.findViewById(R.id.myFavoriteImageView);
			holder.onMyListBadge = (ImageView) view.findViewById(R.id.onMyListImageView);
			holder.specialOfferBadge = (ImageView) view.findViewById(R.id.specialOfferImageView);
			holder.poiThumbnailBackground = (RelativeLayout) view.findViewById(R.id.thumbnailBackground);
			holder.poiListItemClickedListener = new OnPoiListItemClickListener();

			view.setTag(holder);
		}

		// The holder's listeners are reused with the row, so each bind stores the current position
		// in them. A click then acts on the item now shown.
		final PoiViewHolder holder = (PoiViewHolder) view.getTag();
		holder.listRowView = view;
		holder.listViewPosition = itemPosition;

		ObjectOfInterest oObjectOfInterest = oois.get(itemPosition);
		final int defaultColor = oObjectOfInterest.getColor();

		holder.poiListItemClickedListener.clickedPosition = itemPosition;
		view.setOnClickListener(holder.poiListItemClickedListener);
		view.setOnLongClickListener(holder.poiListItemClickedListener);

		holder.goIntoCategoryBtnClickedListener.clickedPosition = itemPosition;
		holder.goIntoCategoryIndicator.setOnClickListener(holder.goIntoCategoryBtnClickedListener);
		
		holder.showInfoBtnClickedListener.clickedPosition = itemPosition;
		holder.showPoiDetailsFrame.setOnClickListener(holder.showInfoBtnClickedListener);

		// The parent's label by default. In search mode it is replaced by the ancestor path.
		String categoryName = "";
		ObjectOfInterest parent = oObjectOfInterest.getParent();
		if (parent != null) {
			categoryName = parent.getLabel();
		}

		final boolean showMatchingResults = queryResults.size() > 0;

		if (showMatchingResults) {
			// queryResults has the same positions as oois, because setSearchResults builds both
			// lists together.
			POIQueryResult queryResultInfo = queryResults.get(itemPosition);

			// Shown as the interest in brackets followed by the merged text, for example "(5) red,
			// blue".
			holder.fillSearchResultWithData("(" + queryResultInfo.interest + ") " + queryResultInfo.resultText);

			final StringBuilder categoryNameBuilder = new StringBuilder();

			final List<ObjectOfInterest> ancestors = oObjectOfInterest.getAncestors();
			final int parentCount = ancestors.size();

			// Each ancestor's text is followed by " >", and the last character is dropped.
			// Ancestors A and B give "A >B ".
			if (parentCount > 0) {
				for (int i1 = 0; i1 < parentCount; i1++) {
					final ObjectOfInterest currentAncestor = ancestors.get(i1);
					categoryNameBuilder.append(currentAncestor).append(" >");
				}

				categoryNameBuilder.setLength(categoryNameBuilder.length() - 1);
			}

			categoryName = categoryNameBuilder.toString();
		}
                    
		if (holder.addToRemoveFromCheckListView != null) {
			holder.addToRemoveFromCheckListView.setPoiToUse(oObjectOfInterest);
		}
		
		if (holder.poiButtonBarBaseView != null) {
			holder.poiButtonBarBaseView.setPoiToUse(oObjectOfInterest);
		}
		
		// True when the loader found no icon for this item. Such a row shows no image rather than
		// the placeholder.
		boolean loadedIconFromBitmapCache = imageFillRunnable.oisWithoutIcon.contains(oObjectOfInterest);
		boolean hasCachedPoiIcon = oObjectOfInterest.hasCachedPoiIcon();
                
                // Image choice: the cached icon when there is one, otherwise the placeholder, or
                // null for an item known to have no icon.
                Bitmap poiIcon = loadedIconFromBitmapCache ? null : loadingIcon;
                
                if(hasCachedPoiIcon){
                    poiIcon = oObjectOfInterest.getIcon();
                }
                
                final boolean hasSubCategory = oObjectOfInterest.hasChildren() && !oObjectOfInterest.isUserOoiParent();

                ElementAction associatedElementAction = oObjectOfInterest.getShortClickAction();
        
                final boolean nonDefaultAction = lbsController.isNonDefaultAction(associatedElementAction);
                final boolean showWebButton = lbsController.isWeblinkAction(associatedElementAction);
                final boolean isDeadlinePoi = oObjectOfInterest.isDeadlinePoi(); 
                final boolean isFloorChangePoi = oObjectOfInterest.isFloorChangePoi();
                final boolean isUserOoiParent = oObjectOfInterest.isUserOoiParent();
                final Integer daysLeft = lbsController.getTimeToStartLeftDays(oObjectOfInterest);
                
                String deadlineInfo = null;
                
                // A deadline item with a date shows the formatted date, the days left and the
                // localized words around them. Without a date it shows a prompt to set one.
                if(isDeadlinePoi){
                    Calendar deadline = oObjectOfInterest.getPoiDeadline();
                    
                    if(deadline != null){
                        final String toCalendarText = AndroidTaskProvider.getString(R.string.still);
                        final String daysText = AndroidTaskProvider.getString(R.string.days);
                        deadlineInfo = deadlineDateFormat.format(deadline.getTime()) + " (" + toCalendarText + " " + daysLeft + " "+daysText+")";
                    }
                    else{
                        deadlineInfo = AndroidTaskProvider.getString(R.string.click_to_set_date);
                    }
                }
                
                final boolean isSpecialOffer = oObjectOfInterest.isSpecialOffer();
                
                final boolean isOnFavoriteList = lbsController.isOnFavoriteList(oObjectOfInterest);
                final boolean isOnMyCurrentList = lbsController.isOnCurrentList(oObjectOfInterest);
        
                final boolean isChecked = oObjectOfInterest.getCheckedState().equals(ObjectOfInterest.CheckedState.CHECKED);
                final String childrenCount = oObjectOfInterest.getChildrenCountString();	
                final int currentHtmlNoticesCount = oObjectOfInterest.getCurrentHtmlNoticesCount();
                
                final boolean hasNotes = oObjectOfInterest.hasUserNotes();
                
                final boolean hasQuiz = oObjectOfInterest.hasPoiQuestions();
                final boolean hasForms = oObjectOfInterest.hasPoiFormTemplates() || oObjectOfInterest.hasPoiFormInstances();
                
                // The arrow shows only for items with children that are not the user's own parent
                // item. It also needs the list to be outside search mode and either not flat or
                // the item an inactive category.
                final boolean showArrowInSymbol = hasSubCategory && ((!isFlatList || isInactiveCategory(oObjectOfInterest)) && !showMatchingResults);
                // The go-to-screen button is hidden whenever the web button shows.
                final boolean showFloorViewInfo = !showWebButton && (nonDefaultAction || isFloorChangePoi || isUserOoiParent);
                final Integer colorOfDaysLeft = lbsController.getPreparationTimeColorOverride(daysLeft);
                
        	// The arguments are matched by position to fillPoiWithData's long parameter list, so
        	// their order must follow it. Info is passed as false.
        	holder.fillPoiWithData(hasSubCategory, childrenCount, categoryName, oObjectOfInterest.getLabel(), oObjectOfInterest.getDescription(), 
                        poiIcon, showArrowInSymbol,
                        showFloorViewInfo,
                        showWebButton,
                        isDeadlinePoi,
                        deadlineInfo,
                        oObjectOfInterest.getNeededPreparationTime_days(), daysLeft, colorOfDaysLeft, isSpecialOffer, 
                        isOnFavoriteList, isOnMyCurrentList, isChecked,
                        defaultColor, false, currentHtmlNoticesCount, hasNotes, hasQuiz,
                        hasForms,
                        lbsController.shortClickActionShouldOpenChildren(oObjectOfInterest));

                // For inactive categories, a tap on the image acts like a tap on the row, and the
                // corner effect and side frames are hidden after fillPoiWithData has set them.
                if(isInactiveCategory(oObjectOfInterest)){
                    holder.productImage.setOnClickListener(holder.poiListItemClickedListener);
                    holder.cornerEffect.setVisibility(View.GONE);
                    
                    holder.showPoiInfoFrame.setVisibility(View.GONE);
                    holder.showPoiNotesFrame.setVisibility(View.GONE);
                    holder.showPoiNotesFrame.setVisibility(View.GONE);
                }

		// While the icon is missing, the loader's range is brought in line with the ListView and
		// this position is marked unfinished so the loader returns to it. A visible position also
		// allows another redraw. A ready or absent icon marks the position done.
		if (!hasCachedPoiIcon && !loadedIconFromBitmapCache) {
			int currentFirstVisiblePosition = listView.getFirstVisiblePosition();
			int currentLastVisiblePosition = listView.getLastVisiblePosition();

			if (currentFirstVisiblePosition != imageFillRunnable.firstVisibleItemToLoadIdx || currentLastVisiblePosition != imageFillRunnable.lastVisibleItemToLoadIdx) {
				imageFillRunnable.setCurrentlyVisibleItemsIdx(currentFirstVisiblePosition, currentLastVisiblePosition);
			}

			imageFillRunnable.processedIdxSet.remove(itemPosition);

			if (itemPosition >= currentFirstVisiblePosition && itemPosition <= currentLastVisiblePosition) {
				imageFillRunnable.refreshedVisibleList = false;
			}
		} else {
			imageFillRunnable.processedIdxSet.add(itemPosition);
		}

		// Schedules a delayed update when a redraw is pending and the list is idle, and also
		// whenever the last visible row is bound.
		if ((!imageFillRunnable.refreshedVisibleList && !listViewScrolling && !displayTouched) || (itemPosition == listView.getLastVisiblePosition())) {
			triggerListUpdateAfterListAction();
		}

		return (view);
	}

	/**
	 * True for an item with a parent when the controller calls it a no-POI, or when its parent is
	 * the tours, current list, favorites or special offers category. An item without a parent
	 * gives false.
	 */
	private boolean isInactiveCategory(ObjectOfInterest obj) {
		ObjectOfInterest objParent = obj.getParent();
                
                boolean isNoPoi = lbsController.isNoPoi(obj);
		return objParent != null && (isNoPoi || objParent.equals(lbsController.getToursCategory()) || objParent.equals(lbsController.getCurrentUserListCategory()) || objParent.equals(lbsController.getFavoriteUserListCategory()) || objParent.equals(lbsController.getSpecialOffersCategory()));
	}

	/**
	 * With showInMap the item is first passed to the controller as the current POI. The selection
	 * is stored either way.
	 */
	public void setSelectedPoi(ObjectOfInterest selectedPoi, boolean showInMap) {
		if (showInMap) {
                    lbsController.setCurrentPoi(selectedPoi, false);
		}
                
		this.selectedOoi = selectedPoi;
	}

	private ObjectOfInterest getSelectedPoi() {
		return this.selectedOoi;
	}

	public int getSelectedItemPosition() {
		return this.selectedItemPosition;
	}

	@Override
	public int getCount() {
		return this.oois.size();
	}

	public Object getItem(int position) {
		return this.oois.get(position);
	}

	/**
	 * The position serves as the id, so ids do not stay with items when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Caches a row's child views and listeners so each bind skips the lookups. It is static, so it
	 * holds no adapter of its own.
	 */
	static class PoiViewHolder {
		protected int listViewPosition = -1;
		protected View listRowView = null;
                
		protected TextView categoryNameTextView = null;
		protected TextView matchingTextTextView = null;
		protected TextView poiName = null;
                
		protected ImageView favoriteBadge = null;
		protected ImageView onMyListBadge = null;
		protected ImageView specialOfferBadge = null;
                
		protected TextView categoryDescription = null;
                protected ImageView productImage = null;
		protected TextView childrenCountText = null;
                protected RelativeLayout poiThumbnailBackground = null;
		protected ShowInfoButtonClickListener showInfoBtnClickedListener = null;
		protected OnPoiListItemClickListener poiListItemClickedListener = null;
		protected PoiButtonCheckList addToRemoveFromCheckListView = null;
                protected PoiButtonBarBase poiButtonBarBaseView = null;
                
		protected View poiButtonBarFrame = null;
		
		protected ToggleButton addToRemoveFromCheckListBtn = null;
                protected ToggleButton addToRemoveFromFavoritesBtn = null;
		protected View goIntoCategoryIndicator = null;
		protected View showPoiDetailsFrame = null;
		protected View cornerEffect = null;
                protected TextView poiInfoNoticeCountText = null;
                protected View showPoiInfoFrame = null;
                protected View showPoiNotesFrame = null;
                protected View showPoiFormsFrame = null;
                protected View showPoiQuizFrame = null;
                protected View goToScreenButton = null;
                protected View goToWebFrame = null;
		protected OnGoIntoCategoryButtonClickListener goIntoCategoryBtnClickedListener = null;

		/**
		 * Writes one item into the row's views. The description follows this order: deadline text,
		 * then days left, then preparation time, then the description, then empty. The name,
		 * image, thumbnail, description, count, arrow and side frame views must exist in the
		 * layout.
		 */
		public void fillPoiWithData(final boolean hasChildren,
                        String childrenCount, String categoryName, String poiName, String poiDescription,
                        Bitmap productImage, final boolean showArrow, final boolean showGoToScreen, boolean showGoToWeb, 
                        boolean isDeadline, String deadlineInfo, Integer defaultPreparationTime_days, final Integer daysLeft,
                        Integer colorOfDaysLeft, final boolean isSpecialOffer,
                        final boolean isOnFavoriteList, final boolean isOnMyList, final boolean isOnCurrentChecklist, int defaultColor, boolean showInfo, int currentNoticesCount,
                        boolean showNotes, boolean showQuiz, boolean showForms, boolean opensChildren) {
                    
			this.poiName.setText(poiName);
			this.productImage.setImageBitmap(productImage);
			// Multiplying by white leaves the thumbnail background as drawn when there is an
			// image. Without one, the item's color tints it.
			this.poiThumbnailBackground.getBackground().setColorFilter(productImage != null ? Color.WHITE : defaultColor, PorterDuff.Mode.MULTIPLY);
                        
                        if (colorOfDaysLeft != null) {
                            this.categoryDescription.setTextColor(colorOfDaysLeft);
                        } else {
                            final int color = Color.BLACK;
                            this.categoryDescription.setTextColor(color);
                        }

                        if (deadlineInfo != null) {
                            // show deadline info
                            this.categoryDescription.setText(deadlineInfo);
                        } else if (daysLeft != null) {
				// Zero or more days picks the due-in wording and fewer picks the due-since
				// wording, with the magnitude printed. For example, -1 shows the due-since text,
				// ": 1 " and the singular day word.
				final String toCalendarText = AndroidTaskProvider.getString(daysLeft >= 0 ? R.string.due_in : R.string.due_since);

				String daysText = AndroidTaskProvider.getString(R.string.daysn);
				if (Math.abs(daysLeft) == 1) {
					daysText = AndroidTaskProvider.getString(R.string.day);
				}

				this.categoryDescription.setText(toCalendarText + ": " + Math.abs(daysLeft) + " " + daysText);
			} else if (defaultPreparationTime_days != null) {
				this.categoryDescription.setText(AndroidTaskProvider.getString(R.string.forerun) + ": " + defaultPreparationTime_days + " " + AndroidTaskProvider.getString(R.string.days));
			} else if (poiDescription != null && !poiDescription.isEmpty()) {
				this.categoryDescription.setText(poiDescription);
			} else {
				this.categoryDescription.setText("");
			}

			final TextView categoryNameTextView = this.categoryNameTextView;

			if (categoryNameTextView != null) {
				categoryNameTextView.setText(categoryName);
			}

			if (showArrow) {
				this.childrenCountText.setText(childrenCount);
			}

			correctVisibility(this.childrenCountText, showArrow);
			// The description is hidden when its text ended up empty.
			correctVisibility(this.categoryDescription, !this.categoryDescription.getText().equals(""));
			correctVisibility(this.goIntoCategoryIndicator, showArrow);
                        
                        correctVisibility(this.goToScreenButton, showGoToScreen || isDeadline);
                        correctVisibility(this.goToWebFrame, showGoToWeb);
                        correctVisibility(this.cornerEffect, showArrow && !opensChildren);
                        
                        // The count is always written but shown only when above zero.
                        poiInfoNoticeCountText.setText(""+currentNoticesCount);
                                
                        correctVisibility(this.poiInfoNoticeCountText, currentNoticesCount > 0);
                        
                        // The info, notes, forms and quiz frames are hidden whenever the
                        // go-to-screen button or a deadline is shown.
                        correctVisibility(this.showPoiInfoFrame, !showGoToScreen && !isDeadline && showInfo);
                        correctVisibility(this.showPoiNotesFrame, !showGoToScreen && !isDeadline && showNotes);
                        correctVisibility(this.showPoiFormsFrame, !showGoToScreen && !isDeadline && showForms);
                        correctVisibility(this.showPoiQuizFrame, !showGoToScreen && !isDeadline && showQuiz);
                        
			correctVisibility(this.specialOfferBadge, isSpecialOffer);

			if (this.addToRemoveFromFavoritesBtn != null) {
				this.addToRemoveFromFavoritesBtn.setChecked(isOnFavoriteList);
			}

			correctVisibility(this.favoriteBadge, isOnFavoriteList);

			if (this.addToRemoveFromCheckListBtn != null) {
				this.addToRemoveFromCheckListBtn.setChecked(isOnCurrentChecklist);
			}

			correctVisibility(this.onMyListBadge, isOnMyList);

			if (poiButtonBarFrame != null) {
				correctVisibility(this.poiButtonBarFrame, !showGoToScreen && !isDeadline);
			}
		}

		/**
		 * Writes the text only when both the text and the view exist, because only search layouts
		 * need that view.
		 */
		public void fillSearchResultWithData(String matchingText) {
			final TextView matchingTextTextView = this.matchingTextTextView;

			if (matchingText != null && matchingTextTextView != null) {
				matchingTextTextView.setText(matchingText);
			}
		}

		/**
		 * Switches between VISIBLE and GONE, and calls setVisibility only when the state differs.
		 * The view must not be null.
		 */
		public void correctVisibility(View view, boolean desiredVisibility) {
			if (!desiredVisibility && view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			} else if (desiredVisibility && view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
                }
	}

	/**
	 * Tries the controller's non-default action first. If that handles the click, nothing else
	 * happens.
	 */
	private class OnGoIntoCategoryButtonClickListener implements android.view.View.OnClickListener {
		protected int clickedPosition = -1;

		@Override
		public void onClick(View view) {
			if (clickedPosition >= 0) {
				final ObjectOfInterest toCategory = oois.get(clickedPosition);
                                
                                if(!lbsController.executeNonDefaultPoiAction(toCategory)){
                                    // For a real POI, a tour opens directly. Any other item opens
                                    // only if goIntoPoiCategory agrees, and that call is skipped
                                    // for tours. The children are then shown with this item as
                                    // parent, keeping the flat mode.
                                    boolean isSpecialCategory = lbsController.getToursCategory().getChildren().contains(toCategory);
                                    if(!lbsController.isNoPoi(toCategory) && 
                                            (isSpecialCategory || (!isSpecialCategory && lbsController.goIntoPoiCategory(toCategory)))){
                                        setObjectsOfInterests(toCategory, toCategory.getChildren(), isFlatList, false);
                                    }
                                }
			}
		}
	}

	/**
	 * Selects and scrolls to the row. For a real, active POI it also selects the item, showing it
	 * in the map only when it differs from the current selection, and opens the info screen on the
	 * UI thread.
	 */
	private class ShowInfoButtonClickListener implements android.view.View.OnClickListener {
		protected int clickedPosition = -1;

		@Override
		public void onClick(View view) {
			if (clickedPosition >= 0) {
				selectedItemPosition = clickedPosition;

				notifyDataSetChanged();
				listView.smoothScrollToPosition(clickedPosition);

				final ObjectOfInterest skipPoi = getSelectedPoi();
				final ObjectOfInterest newPoi = oois.get(clickedPosition);
                                
                                boolean shouldShowInfo = !lbsController.isNoPoi(newPoi) && !isInactiveCategory(newPoi);
                                
				if (shouldShowInfo) {
					if (!newPoi.equals(skipPoi)) {
						setSelectedPoi(newPoi, true);
					}

					AndroidTaskProvider.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							lbsController.getViewController().setInfoScreenVisibility(true, newPoi);
						}
					});
				}
			}
		}
	}

	/**
	 * Handles taps and long presses on the whole row, using the position stored at bind time.
	 */
	private class OnPoiListItemClickListener implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
		protected int clickedPosition = -1;

		@Override
		public void onClick(View view) {
			if (clickedPosition >= 0) {
				selectedItemPosition = clickedPosition;

				notifyDataSetChanged();
				listView.smoothScrollToPosition(clickedPosition);

				final ObjectOfInterest poi = oois.get(clickedPosition);
                                
                                // A no-POI item, or one whose non-default action the controller
                                // ran, only gets the selection and scrolling above.
                                if(!lbsController.isNoPoi(poi) && !lbsController.executeNonDefaultPoiAction(poi)){
                                    // In search mode, or for an item that is not an inactive
                                    // category, the item is selected. A list that is not flat then
                                    // runs its short click action, and a flat one opens the info
                                    // screen. An inactive category outside search opens its
                                    // children instead. A category without children gets a
                                    // one-item list holding the controller's no-POI entry.
                                    if(!(queryResults.size() == 0 && isInactiveCategory(poi))){
                                        setSelectedPoi(poi, true);

                                        if(!isFlatList){
                                            lbsController.executePoiShortClickAction(poi);
                                        }
                                        else{
                                            lbsController.getViewController().setInfoScreenVisibility(true, poi);
                                        }
                                    }
                                    else{
                                        if (poi.hasChildren()) {
                                            setObjectsOfInterests(poi, poi.getChildren(), isFlatList, false);
                                            // A tour hides the quick filter panel and shows its route
                                            if(lbsController.getToursCategory().getChildren().contains(poi)) {
                                                lbsController.getViewController().showQuickAccessFilterPanel(false);
                                                lbsController.showTourRoute(poi);
                                            }
                                        }
                                        else{
                                            List<ObjectOfInterest> ooisToShow = new ArrayList<ObjectOfInterest>();
                                            ooisToShow.add(lbsController.getNoPoiInList(poi));
                                            setObjectsOfInterests(poi, ooisToShow, isFlatList, false);
                                        }
                                    }
                                }
			}
		}

		/**
		 * Returning true uses up the long press, so no tap is delivered after it. Only items the
		 * user can edit open the editor.
		 */
		public boolean onLongClick(View view) {
			final ObjectOfInterest poi = oois.get(clickedPosition);

			if (poi.isUserEditable()) {
				lbsController.editUserPoi(poi);
			}

			return (true);
		}
	}

	/**
	 * Sets a list without a parent and not flat.
	 */
	public void setObjectsOfInterests(List<ObjectOfInterest> oois, boolean skipListRefresh) {
		setObjectsOfInterests(null, oois, false, skipListRefresh);
	}
	/**
	 * Replaces the shown list, leaving out null items and floor-change items. The loader gets its
	 * own copy, its done and no-icon sets are cleared, and it is woken. A list with different
	 * contents ends its current pass. queryResults is not touched here.
	 */
	public synchronized void setObjectsOfInterests(ObjectOfInterest parent, List<ObjectOfInterest> oois, boolean isFlatList, boolean skipListRefresh) {
		this.oois.clear();

		this.isFlatList = isFlatList;

		if (oois != null) {
			for (ObjectOfInterest ooi : oois) {
				if (ooi != null && !ooi.isFloorChangePoi()) {
					this.oois.add(ooi);
				}
			}
		}

		final int ooiCount = this.oois.size();

		synchronized (imageFillRunnable) {
			imageFillRunnable.allOoisToLoadList = new ArrayList<ObjectOfInterest>(this.oois);
			imageFillRunnable.processedIdxSet.clear();
			imageFillRunnable.oisWithoutIcon.clear();

			listViewScrolling = false;
			imageFillRunnable.notifyAll();
		}

		currentLogicalParent = parent;
		imageFillRunnable.refreshedVisibleList = false;

		// Callers that notify later can skip the posted refresh.
		if (!skipListRefresh) {
			AndroidTaskProvider.runOnUiThread(imageFillRunnable.notifyListChangedRunnable);
		}
	}

	/**
	 * Turns raw search hits into one row per distinct POI. Each hit is expanded into its screen
	 * elements, and each element's category is mapped to an item. Repeated hits for the same item
	 * merge into the first kept POIQueryResult, which is changed in place. Example: hits for the
	 * same item with interest 2 "red" and 3 "blue" become interest 5 with text "red, blue" or
	 * "blue, red".
	 */
	public void setSearchResults(final List<POIQueryResult> queryResults) {
		final List<ObjectOfInterest> uniqueOoiList = new ArrayList<ObjectOfInterest>();
		final List<POIQueryResult> uniqueQueryResults = new ArrayList<POIQueryResult>();
                
		isFlatList = true;

		for (POIQueryResult queryResult : queryResults) {
			Iterator<ScreenElement> results = ScreenElement.getInstances(queryResult.poi, null, null).iterator();
			POIQueryResult uniqueQueryResult = queryResult;
                        
			while (results.hasNext()) {
				final ScreenElement next = results.next();
				uniqueQueryResult = queryResult;
				final PoiCategory ooiCategory = next.getOoiCategory();
				final ElementAction elementAction = next.getShortClickAction();
				final ObjectOfInterest poi = ObjectOfInterest.getInstance(ooiCategory);

				// A hit is kept only for a POI with a parent that is not a floor-change POI. Its
				// short click action must be absent, or non-default and not a search.
				if(poi != null && !poi.isFloorChangePoi() && poi.getParent() != null && (elementAction == null  || lbsController.isNonDefaultAction(elementAction) && !elementAction.getType().equals(ElementAction.Type.PERFORM_SEARCH))){
                                    if (!uniqueOoiList.contains(poi)) {
                                            uniqueQueryResults.add(uniqueQueryResult);

                                            uniqueOoiList.add(poi);
                                    } else {
                                            uniqueQueryResult = uniqueQueryResults.get(uniqueOoiList.indexOf(poi));

                                            uniqueQueryResult.resultText = uniqueQueryResult.resultText + "; " + queryResult.resultText;
                                            uniqueQueryResult.interest += queryResult.interest;
                                    }
                                  
                                    // Runs on each kept hit, including the first, so its own
                                    // ";"-separated parts are also deduplicated.
                                    cleanResultText(uniqueQueryResult);  
                                }
			}
		}

		// The items are set first and the matching results next, then a refresh is posted, so the
		// rows rebind with both lists in place. setObjectsOfInterests does not clear queryResults.
		setObjectsOfInterests(null, uniqueOoiList, true, false);

		this.queryResults.clear();

		for (final POIQueryResult queryResult : uniqueQueryResults) {
			if (queryResult != null) {
				this.queryResults.add(queryResult);
			}
		}

		AndroidTaskProvider.runOnUiThread(imageFillRunnable.notifyListChangedRunnable);
	}
        
        /**
         * Removes duplicate entries from the result text and joins them with commas.
         */
        private void cleanResultText(POIQueryResult queryResult){
            // Parts are trimmed and empty ones dropped. The output order follows HashSet
            // iteration, not the input. Example: "b; a; b ;" gives "a, b" or "b, a". The trailing
            // ", " is removed only when something was added, so empty input gives "".
            final String[] split = queryResult.resultText.split(";");
            Set<String> sortedResultTextSet = new HashSet<String>();
            
            StringBuilder cleanedResultBuilder = new StringBuilder();
            
            for(String resultText: split){
                if(!resultText.trim().isEmpty()){
                    sortedResultTextSet.add(resultText.trim());
                }
            }
            
            for(String resultText: sortedResultTextSet){
                 cleanedResultBuilder.append(resultText.trim()).append(", ");
            }
            if (cleanedResultBuilder.length() > 0) {
                cleanedResultBuilder.setLength(cleanedResultBuilder.length() -2);
            }
                    
            queryResult.resultText = cleanedResultBuilder.toString();
        }

	/**
	 * Empties both shown lists but not the loader's copy. The loader's inner loop stops once oois
	 * is empty.
	 */
	public void clearList() {
		queryResults.clear();
		oois.clear();

		imageFillRunnable.refreshedVisibleList = false;

		AndroidTaskProvider.runOnUiThread(imageFillRunnable.notifyListChangedRunnable);
	}

	public ObjectOfInterest getLogicalParentCategory() {
		return currentLogicalParent;
	}
        /**
         * Shared format with a two-digit day, month and year separated by dots, used for deadline
         * text.
         */
        public static final DateFormat deadlineDateFormat = new SimpleDateFormat("dd.MM.yy");
}
