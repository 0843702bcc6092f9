package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.MenuItem;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.lbs.R;
import com.beltavio.android.permission.PermissionRequestUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This activity allows the user to choose how to add a database to BELTAVIO
 * projects.
 */
public class AddDatabase extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public static final String TAG = AddDatabase.class.getSimpleName();

	// internal stuff to control the behavior of this activity
	private boolean closeOnResume = false;
	/**
	 * Set from the shared parameters bundle or from the direct boolean extra; the direct extra
	 * wins when both are present.
	 */
	private boolean immediateQrCodeReaderStart = false;

	public static final String IMMEDIATE_QR_CODE_READER_START_FLAG_KEY = "AddDatabase.immediateQrCodeReaderStartFlagKey";

	// actions connected to this activity
	public static final int ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();

		// get the optional bundle of arguments
		Serializable pBundleAsSerializable = i.getSerializableExtra("AppActionType.sharedParametersBundleKey");
		// The bundle values are strings, so the flag is read with Boolean.parseBoolean; any value
		// other than "true" gives false.
		if(pBundleAsSerializable != null && pBundleAsSerializable instanceof HashMap) {
			try{
				@SuppressWarnings("unchecked")
				HashMap<String, String> paramsBundle = (HashMap<String, String>)pBundleAsSerializable;
				if(paramsBundle.containsKey("immediateQrCodeReaderStart")) {
					immediateQrCodeReaderStart = Boolean.parseBoolean(paramsBundle.get("immediateQrCodeReaderStart"));
				}
			} catch(ClassCastException e) {
				Log.e(TAG, "Intent extras for key AppActionType.sharedParametersBundleKey have wrong type", e);
			}
		}
		
		// get additional arguments
		if(i.hasExtra(IMMEDIATE_QR_CODE_READER_START_FLAG_KEY)){
			immediateQrCodeReaderStart = i.getBooleanExtra(IMMEDIATE_QR_CODE_READER_START_FLAG_KEY, false);
		}

		Log.d(TAG, "immediately start QR code reader: " + immediateQrCodeReaderStart);

		// configure the activity
		this.setTitle(R.string.add_beltavio_app);
		this.setContentView(R.layout.add_database_method_chooser);

		// If the camera permission must still be asked for, the controls are built later in
		// onRequestPermissionsResult.
		checkPermissionAndStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (closeOnResume) {
			// The activity closes when the user comes back to it after leaving it, for example
			// after a chosen action started another activity.
			finish();
		}
	}

	@Override
	protected void onPause() {
		// finish on resume
		closeOnResume = true;
		super.onPause();
	}

	private void checkPermissionAndStart() {
		// ask for camera permissions if QR scanning support is wanted (and shown to the user)
		if ( PermissionRequestUtil.askForPermission(this, Manifest.permission.CAMERA, ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE) ) {
			createControls(true);
		}
	}
	
	private void createControls(boolean isScanQrButtonAllowed) {
		// Cleared here because the permission dialog pauses the activity; without this it would
		// close on resume right after the user answers.
		closeOnResume = false;

		final ListView functionsList = (ListView) findViewById(R.id.addDatabaseFunctionList);
		
		final List<MenuItem> functions = new ArrayList<MenuItem>();
		
		// add the possibility to create new databases to the functions list if desired by the configuration.
		// if immediateQrCodeReaderStart is set the user intended to download a specific app so the create new db option makes no sense here as we have a given database
		if(!immediateQrCodeReaderStart && PrefsRepository.getPrefs("General").getBoolean("allow_local_db_creation", false)){
			functions.add(getCreateNewLocalUserDatabaseButton());
		}
		
		if(isScanQrButtonAllowed) {
			functions.add(BELTAVIOBackend.getScanQRDownloadButton());
		}
		
		if(functions.size() > 0) {
			// With a single option the action runs straight away and the chooser closes without
			// showing a list.
			if(functions.size() == 1) {
				// only one option available - simply go for it
				
				// run the action
				functions.get(0).doPrimaryAction();
				
				// hide the menu list
				functionsList.setVisibility(View.GONE);
				
				finish();
			} else {
				// more than one option - let the user decide
				final TextIconMenuChooserArrayAdapter adapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.centered_text_icon_menu_row, functions);
				
				// set the adapter for the choices
				functionsList.setAdapter(adapter);

				// add listeners for a single tap and a long click
				functionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes the same list given to the adapter, so it picks the
						// tapped entry.
						functions.get(position).doPrimaryAction();
						finish();
					}
				});
				
				functionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						functions.get(position).doSecondaryAction();
						// Returning true consumes the long click so no single tap follows.
						return true;
					}
				});	
			}
		} else {
			// user does not have access to any function - hide menu and bail since there is nothing we can do
			functionsList.setVisibility(View.GONE);

			// inform the user
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.cancel));

			finish();
		}
	}

	public static MenuItem getCreateNewLocalUserDatabaseButton() {
		// Width and height in pixels the icon bitmap is sampled to.
		final int SIZE = 250;

		final String title = AndroidTaskProvider.getString(R.string.create_new_db);

		final MenuItem.MenuItemAction action = new MenuItem.MenuItemAction() {
			@Override
			public void run(MenuItem.MenuItemActionResultListener resultListener) {
				Activity activity = (Activity) AndroidTaskProvider.getActivityContext();
				activity.startActivityForResult(new Intent(activity, DatabaseDetailsInput.class), DatabaseDetailsInput.DB_DETAILS_INPUT_REQUEST_CODE);
			}

			@Override
			public UUID getDatabaseId() {
				// No database exists yet for a new one, so there is no ID.
				return null;
			}
		};
		
		final Bitmap bitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.default_user_created_db_icon, SIZE, SIZE);

		return new MenuItem(action, null, title, bitmap, Integer.valueOf(0));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY) {
			Log.d(TAG, "onActivityResult for IMAGE_CODE_READER_ACTIVITY result " + resultCode);
		} else if(requestCode == DatabaseDetailsInput.DB_DETAILS_INPUT_REQUEST_CODE) {
			Log.d(TAG, "onActivityResult for DB_DETAILS_INPUT_REQUEST_CODE result " + resultCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE) {
			// An empty result array, as when the request is interrupted, counts as denied: the QR
			// button is left out.
			createControls(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}
	
}
