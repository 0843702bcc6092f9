/*
 * Lets the user name a local user database and choose its icon, then either builds a new database
 * file or writes the new label and icon into an existing one. onCreate reads the path and label
 * from the intent, fills the form and loads the cached or default icon. Tapping the icon opens an
 * image picker, and onActivityResult downsamples the chosen image into dbIcon. save checks the
 * label, goes through createEmptyLocalUserDatabase or the backend's metadata call, and hands the
 * file path back to the caller.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import at.ixdavan.bauinf.db.CadmsDB;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Creates a new local user database, or edits the label and icon of an existing one (given by the
 * extras db_modify_gui_label_key and db_modify_filepath_key). The result carries the database
 * file's path as db_modify_filepath_key.
 */
public class DatabaseDetailsInput extends Activity {

	/**
	 * Public so that the starting activity can match this code in its own onActivityResult.
	 */
	public static final int DB_DETAILS_INPUT_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	private static final int PICK_DB_ICON_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Target edge length in pixels, both for the default icon and for downsampling a picked image.
	 */
	private static final int ICON_SIZE = 512;

	private String dbFilePath;
	private Bitmap dbIcon;
	private EditText labelInput;
	private ImageView iconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.Theme_BeltavioLbs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.database_details_input);
		setTitle(R.string.create_new_db);

		// A null path means a new database is to be created; onCreate and save both branch on it.
		dbFilePath = getIntent().getStringExtra("db_modify_filepath_key");
		labelInput = (EditText) findViewById(R.id.dbLabelInput);
		labelInput.setText(getIntent().getStringExtra("db_modify_gui_label_key"));
		if (dbFilePath != null) {
			setTitle(getIntent().getStringExtra("db_modify_gui_label_key"));
			// The cached icon is looked up by the file name alone; if nothing is cached, the
			// default below is used.
			dbIcon = AndroidTaskProvider.getCachedDbAppIcon(new File(dbFilePath).getName());
		}
		// Also reached for a new database, where dbIcon has not been set yet.
		if (dbIcon == null) {
			dbIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.default_user_created_db_icon, ICON_SIZE, ICON_SIZE);
		}
		iconView = (ImageView) findViewById(R.id.dbIconImage);
		iconView.setImageBitmap(dbIcon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_DB_ICON_REQUEST_CODE);
			}
		});
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void save() {
		String label = labelInput.getText().toString().trim();
		if (label.isEmpty()) {
			labelInput.setError(getString(R.string.mandatory));
			return;
		}
		File dbFile;
		if (dbFilePath == null) {
			dbFile = createEmptyLocalUserDatabase(label);
		} else {
			dbFile = new File(dbFilePath);
			// The existing file is used as is and the metadata call's result is not checked, so
			// dbFile is never null on this branch.
			BELTAVIOBackend.setDbAppMetaDataInDb(dbFile, null, label, dbIcon);
		}
		// Only the create path can yield null here, when opening, filling or copying the database
		// failed.
		if (dbFile == null) {
			AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("db_modify_filepath_key", dbFile.getAbsolutePath()));
		finish();
	}

	/**
	 * A new local user database starts as a content database made in the cache folder from the schema
	 * scripts and ddl_fill_local_user_database.sql (a home screen listing the user's places), which the
	 * backend copies into place and gives its id, name and icon.
	 */
	private File createEmptyLocalUserDatabase(String label) {
		File emptyDbFile = new File(getCacheDir(), "new_local_user_db" + CadmsDB.DATABASE_FILE_NAME_SUFFIX);
		// Deleted first so that a file already at this fixed cache path is not carried into the
		// new database.
		emptyDbFile.delete();
		CadmsDB emptyDb = BELTAVIOBackend.openDb(emptyDbFile);
		if (emptyDb == null) {
			return null;
		}
		try {
			emptyDb.runDdlScript(emptyDb.readDdlFromResource("ddl_fill_local_user_database.sql"), true);
		} catch (IOException | SQLException e) {
			return null;
		} finally {
			// Runs even when the script fails, so the file is closed and CadmsDB's instance is
			// cleared before the file is read below or opened again.
			emptyDb.shutdown();
			CadmsDB.clearInstance();
		}
		// The filled temporary file's bytes go to the backend; the finally block removes the
		// temporary file whether or not creation succeeded.
		try (InputStream emptyDbData = new FileInputStream(emptyDbFile)) {
			return BELTAVIOBackend.createNewLocalUserDatabase(emptyDbData, label, dbIcon);
		} catch (IOException e) {
			return null;
		} finally {
			emptyDbFile.delete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_DB_ICON_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Bitmap picked = null;
			// Any exception or OutOfMemoryError leaves picked null, which leads to the failure
			// message below.
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the image's dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					BitmapFactory.decodeStream(in, null, options);
				}
				int sampleSize = 1;
				// Doubles the sample size while both edges would stay at least ICON_SIZE. For a
				// 3000x2000 image, 2 passes (1500 and 1000) and 4 fails (500 < 512), so it decodes
				// at 1500x1000.
				while (options.outWidth / (sampleSize * 2) >= ICON_SIZE && options.outHeight / (sampleSize * 2) >= ICON_SIZE) {
					sampleSize *= 2;
				}
				// Fresh options so that inJustDecodeBounds is false again; the stream is reopened
				// because the first one was consumed.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					picked = BitmapFactory.decodeStream(in, null, options);
				}
			} catch (Exception | OutOfMemoryError e) {
				// reported below
			}
			if (picked != null) {
				dbIcon = picked;
				iconView.setImageBitmap(dbIcon);
			} else {
				AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
			}
		}
	}
}
