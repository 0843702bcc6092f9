/*
 * A layer lists stored plans, pictures and locations from the database, filters them by a search
 * string, and opens or deletes an entry on tap or long press. A background thread waits for the
 * backend to finish initialising, then wires up controls and the list on the UI thread. Until then
 * listView is null and setVisible only records the flag. Each query fills the parallel fields ids
 * and type by list position, and openItem, deleteListPosition and the row adapter all read them.
 * Each row's text joins a section header and the label with "||", and the adapter splits it again.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

public class ManageDataContextLayer extends LinearLayout implements LbsLayer {
	private BELTAVIONavigationActivity navigationController = null;
	/**
	 * Starts hidden.
	 */
	private boolean isVisible = false;
	private ListView listView;
	private EditText searchEditText;
	private AlertDialog pictureOptionsDialog;
	private AlertDialog mapChooserDialog;
	/**
	 * Parallel arrays from the last query, one entry per row; they stay null until a query returns
	 * data.
	 */
	private String type[] = null;
	private Integer ids[] = null;
	private CheckBox checkBoxShowAll;
	
	/**
	 * Height passed to setPlanFromDatabase for every plan opened from this list.
	 */
	private static final int INITIAL_FLOOR_PLAN_HEIGHT = 0;
	
	public ManageDataContextLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		navigationController = (BELTAVIONavigationActivity)context;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.manage_data_context_layout, null);
		addView(inflatedView);
		
		// Waiting runs off the UI thread so the constructor does not block; view setup is posted
		// back because it touches views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = BELTAVIOBackend.waitForInitializationFinished();
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If initialisation fails, no listeners or list are created and the layer
						// stays a bare inflated view.
						if(success) {
							createControls();
							createListView();
							setWillNotDraw(true);
						}
					}
				});
			}
		}).start();
	}
	
	private void createControls() {
		searchEditText = (EditText)findViewById(R.id.searchEditText);
		
		Button searchButton = (Button)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateListView();
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				navigationController.getViewController().setManageDataContextScreenVisibility(false);
			}
		});	
		
		createCheckBoxShowAll();
		createSyncButton();
		
		Button clearSearchButton = (Button)findViewById(R.id.buttonClearSearch);
		clearSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty query clears the field and lists everything, since setListView turns ""
				// into the "*" placeholder.
				updateListView("");
			}
		});
		
		Button loadMapsButton = (Button)findViewById(R.id.mapsButton);
		loadMapsButton.setVisibility(GONE);
	}
	
	private void createCheckBoxShowAll() {
		checkBoxShowAll = (CheckBox)findViewById(R.id.checkBoxShowAll);
		checkBoxShowAll.setChecked(false);
		checkBoxShowAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling reruns the current search; the checkbox state is passed to the database
				// query as a flag.
				updateListView();
			}
		});
	}
	
	@Override
	public boolean setVisible(boolean visible) {
		//This needs to be called in any case, since listview not yet loaded on first object initialization, but we still call setVisible function at that time...
		if(listView != null) {
			// Showing reloads the list so it reflects changes made since it was last shown.
			if(visible) {
				updateListView();
				listView.setVisibility(VISIBLE);
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
				listView.setVisibility(GONE);
			}
		}
		isVisible = visible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void drawLayer(Canvas canvas) {
	}
	
	public void updateListView() {
		// Relies on searchEditText, which exists only after initialisation has finished.
		updateListView(searchEditText.getText().toString().trim());
	}
	
	/**
	 * The trimmed query is written back into the field before querying, so field and list agree; a
	 * null query falls back to the field's current text.
	 */
	public void updateListView(String filterQuery) {
		if(filterQuery != null) {
			searchEditText.setText(filterQuery.trim());
			searchEditText.invalidate();
			setListView(filterQuery.trim());
		}
		else {
			updateListView();
		}
		// postInvalidate requests a redraw and can be called from any thread.
		postInvalidate();
	}
	
	private void createSyncButton() {
		Button uploadButtonStyle = (Button)findViewById(R.id.buttonSync);
		// Read once when controls are created; with the preference off or absent, the button is
		// removed from the layout.
		boolean allowNetworkDataSync = PrefsRepository.getPrefs("General").getBoolean("allow_network_data_synchronization", false);
		
		if(allowNetworkDataSync) {
			uploadButtonStyle.setVisibility(VISIBLE);
			uploadButtonStyle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AndroidTaskProvider.informUserNotImplementedYet("synchronize");
					//TODO Synchronize
				}
			});
		}
		else {
			uploadButtonStyle.setVisibility(GONE);
		}
	}
	
	/**
	 * Dispatches on the row's type: pictures and plans are loaded from the database into the
	 * activity, and locations go through loadLocation. For all three the manage screen then
	 * closes; any other type does nothing.
	 */
	protected void openItem(int i) {
		if (type[i].equals("picture")) {
			Picture pic = BackgroundService.getDatabaseAccess().getPicture(ids[i]);
			navigationController.setMapFromDatabase(pic);
			navigationController.getViewController().setManageDataContextScreenVisibility(false);
		} else if (type[i].equals("map")) {
			at.ixdavan.bauinf.model.ips.Region plan = BackgroundService.getDatabaseAccess().getPlanRegionFromDatabase(ids[i]);
			navigationController.setPlanFromDatabase(plan, INITIAL_FLOOR_PLAN_HEIGHT);
			navigationController.getViewController().setManageDataContextScreenVisibility(false);
		} else if (type[i].equals("location")) {
			loadLocation(ids[i]);
			navigationController.getViewController().setManageDataContextScreenVisibility(false);
		}
	}
	
	protected void deleteItem(int i) {
		final int positionToDelete = i;
		
		// Cannot be cancelled by back or an outside tap, so the user must answer yes or no.
		AlertDialog.Builder builder = new AlertDialog.Builder(navigationController);
		builder.setMessage(AndroidTaskProvider.getString(R.string.ask_for_delete))
				.setCancelable(false)
				.setPositiveButton(AndroidTaskProvider.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteListPosition(positionToDelete);
								// Requeried so the positions and the parallel arrays line up again
								// after the delete.
								updateListView();
							}
						})
				.setNegativeButton(AndroidTaskProvider.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Any exception from the database delete is printed and swallowed, so the list is still
	 * refreshed afterwards.
	 */
	protected void deleteListPosition(int i) {
		try {
			if (type[i].equals("picture")) {
				BackgroundService.getDatabaseAccess().deletePicture(ids[i]);
			} else if (type[i].equals("map")) {
				BackgroundService.getDatabaseAccess().deleteMap(ids[i]);
			} else if (type[i].equals("location")) {
				BackgroundService.getDatabaseAccess().deleteLocation(ids[i]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// TODO remove areas with parent id of removed file
	}
	
	/**
	 * Offers open and delete for the long-pressed row; returning true consumes the long press so
	 * no normal click follows.
	 */
	protected boolean onLongListItemClick(View view, final int listPosition, long id) {
		CharSequence[] items = {AndroidTaskProvider.getString(R.string.open), AndroidTaskProvider.getString(R.string.delete) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(navigationController);
		builder.setTitle(AndroidTaskProvider.getString(R.string.options));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) { // open
					openItem(listPosition);
				} else if (item == 1) { // delete
					deleteItem(listPosition);
				}
					ManageDataContextLayer.this.invalidate();
				}
		});
		pictureOptionsDialog = builder.create();
		pictureOptionsDialog.show();

		return true;
	}
	
	/**
	 * Queries labels, ids and types in that order and rebuilds the adapter. If the background
	 * service is not running or the query returns null, nothing changes and the previous list
	 * stays.
	 */
	private void setListView(String searchString) { //"*" is placeholder for all
		if(searchString == null || searchString.equals("")) {
			searchString = "*";
		}
		
		if(BackgroundService.isRunning()) {
			Object lists[] = BackgroundService.getDatabaseAccess().queryDBForLabelIdType(searchString, checkBoxShowAll.isChecked());
			if (lists != null) {
				String labels[] = (String[]) lists[0];
				ids = (Integer[]) lists[1];
				type = (String[]) lists[2];
	
				// Rows come grouped by type, and the first row of each run gets a section header.
				// Example: types [map, map, picture] give the headers Plans, none and Images.
				String separators[] = new String[labels.length];
				int count = 0;
				
				for(int i = 0; i < labels.length; i++) {
					if(i > 0) {
						// A change of type starts a new group, so the counter resets and this row
						// gets a header.
						if( !type[i].equals(type[i-1]) ) {
							count = 0;
						}
					}
					
					if(count == 0) {
						if (type[i].equals("location")) {
							separators[i] = "Locations";
						} else if (type[i].equals("map")) {
							separators[i] = "Plans";
						} else if (type[i].equals("picture")) {
							separators[i] = "Images";
						} else {
							// Unknown types get an empty header, which the adapter hides.
							separators[i] = "";
						}
					} else {
						separators[i] = "";
					}
					
					// An empty header still leaves the separator, so splitting on "||" always
					// yields the header first and the label second.
					labels[i] = separators[i] + " || " + labels[i];
					
					count++;
				}
				
				// Adapter and listeners are replaced on each query; the listeners look up type and
				// ids by position, so they use the latest result.
				ItemsAdapter adapter = new ItemsAdapter(navigationController, R.layout.manage_data_context_layout, labels);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						openItem(position);
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						return onLongListItemClick(view, position, id);
					}
				});
			}
		}
	}

	/**
	 * Builds each row from open_list_row, reusing a recycled view when one is given, and reads
	 * type at the same position as the label.
	 */
	private class ItemsAdapter extends BaseAdapter {
		String[] items;

		public ItemsAdapter(Context context, int textViewResourceId,String[] objects) {
			items = objects;
		}

		@Override
		public View getView(int position, View viewToHold, ViewGroup arg2) {
			View itemView = viewToHold;
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.open_list_row, null);
			}			
			ImageView iv = (ImageView) itemView.findViewById(R.id.image);

			// The icon follows the row's type; unknown types fall back to the map icon.
			if (type[position].equals("location")) {
				iv.setImageResource(R.drawable.location);
			} else if (type[position].equals("map")) {
				iv.setImageResource(R.drawable.map);
			} else if (type[position].equals("picture")) {
				iv.setImageResource(R.drawable.photography);
			} else {
				iv.setImageResource(R.drawable.map);
			}
			
			// Part 0 is the header and part 1 the label. A third part, which appears only when the
			// label itself contains "||", becomes the description; otherwise "-" is shown.
			String itemParts[] = items[position].split("\\|\\|");

			RelativeLayout linearLayoutSeparatorTextStyle = (RelativeLayout)itemView.findViewById(R.id.relativeLayoutSeparatorText);
			((TextView)itemView.findViewById(R.id.listSeparatorTextViewStyle)).setText(itemParts[0].trim());
			// Visibility is set both ways so a recycled row never keeps the previous row's header
			// state.
			if( itemParts[0].trim().equals("") ) {
				linearLayoutSeparatorTextStyle.setVisibility(GONE);
			} else {
				linearLayoutSeparatorTextStyle.setVisibility(VISIBLE);
			}
			((TextView) itemView.findViewById(R.id.label)).setText(itemParts[1].trim());
			TextView descView = ((TextView) itemView.findViewById(R.id.desc));
			if(itemParts.length > 2) {
				descView.setText(itemParts[2].trim());
			}
			else {
				descView.setText("-");
			}

			return itemView;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself rather than the row's text.
			return arg0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	private void showSelectionBoxForMaps() {
		if (mapChooserDialog != null) {
			mapChooserDialog.show();
		}
	}

	private void loadLocation(int i) {
		// Reads the location through the database singleton rather than BackgroundService, then
		// lets the activity load its context data.
		Location l = BELTAVIODatabaseAccess.getInstance().getLocation(i);

		navigationController.loadContextDataAutomaticallyWithLocationSynchronizationSupport(l);
	}
	
	private void createListView() {
		listView = (ListView)findViewById(R.id.listView);
		// A null search becomes the "*" placeholder, so the first load lists everything with the
		// show-all checkbox unchecked.
		setListView(null);
	}
}
