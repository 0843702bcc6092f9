/*
 * Form for the label, description and icon of a user POI, either added under a parent category or
 * edited in place. onCreate resolves both POIs from category ids, fills the form in edit mode and
 * wires the delete button. save then either adds a new POI to the parent or updates the existing
 * one and writes it to the database. iconChanged keeps an unchanged icon from being written back.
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

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.io.InputStream;

/**
 * Adds a user POI to the category given by poi_category_to_modify_parent_key, or edits (or deletes)
 * the user POI given by poi_category_to_modify_key: its label, description and icon. RESULT_OK
 * returns poi_category_to_modify_key, the edited POI's category id, or -1 when a POI was added or
 * deleted.
 */
public class PoiDetailsInput extends Activity {

	private static final int PICK_POI_ICON_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	private ObjectOfInterest parentOoi;
	/**
	 * Null in add mode; its presence decides between editing and adding, both in onCreate and in
	 * save.
	 */
	private ObjectOfInterest ooiToModify;
	private Bitmap poiIcon;
	/**
	 * Set only once a picked image decodes, so an edit that keeps the icon never calls setOoiIcon.
	 */
	private boolean iconChanged = false;
	private EditText labelInput;
	private EditText descriptionInput;
	private ImageView iconView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.Theme_BeltavioLbs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_details_input);

		Intent intent = getIntent();
		parentOoi = ObjectOfInterest.getInstance(PoiCategory.getInstance(intent.getIntExtra("poi_category_to_modify_parent_key", -1)));
		// The extra's presence, not its value, switches the form into edit mode.
		if (intent.hasExtra("poi_category_to_modify_key")) {
			ooiToModify = ObjectOfInterest.getInstance(PoiCategory.getInstance(intent.getIntExtra("poi_category_to_modify_key", -1)));
		}

		labelInput = (EditText) findViewById(R.id.poiLabelInput);
		descriptionInput = (EditText) findViewById(R.id.poiDescriptionInput);
		iconView = (ImageView) findViewById(R.id.poiIconImage);
		View deleteButton = findViewById(R.id.deleteButton);
		if (ooiToModify != null) {
			labelInput.setText(ooiToModify.getLabel());
			descriptionInput.setText(ooiToModify.getDescription());
			poiIcon = ooiToModify.getIcon();
			iconView.setImageBitmap(poiIcon);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ooiToModify.deleteOoi()) {
						// A deleted POI has no category to return, so -1 is reported as for an
						// added one.
						finishWithResult(-1);
					} else {
						AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
					}
				}
			});
		} else {
			// Adding has nothing to delete, so the button is hidden.
			deleteButton.setVisibility(View.GONE);
		}
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_POI_ICON_REQUEST_CODE);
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
		String description = descriptionInput.getText().toString().trim();
		if (label.isEmpty()) {
			labelInput.setError(getString(R.string.mandatory));
			return;
		}
		if (ooiToModify == null) {
			// A missing parent and a failed add both show the same failure and keep the form open.
			if (parentOoi == null || parentOoi.addUserOoi(label, description, poiIcon, true) == null) {
				AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
				return;
			}
			finishWithResult(-1);
		} else {
			// Label, description and icon are set first; only the saveOoiToDatabase call below
			// writes them, and a failed write keeps the form open.
			ooiToModify.setOoiLabel(label, true, false);
			ooiToModify.setOoiDescription(description, true, false);
			if (iconChanged) {
				ooiToModify.setOoiIcon(poiIcon, true, false);
			}
			if (!ooiToModify.saveOoiToDatabase()) {
				AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
				return;
			}
			// The edited POI's category id lets the caller tell which entry changed.
			finishWithResult(ooiToModify.getDbCategory().getId());
		}
	}

	private void finishWithResult(int poiCategoryId) {
		setResult(RESULT_OK, new Intent().putExtra("poi_category_to_modify_key", poiCategoryId));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_POI_ICON_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Bitmap picked = null;
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				// Decoded at full size, with no downsampling; a null result or an exception leads
				// to the failure message.
				picked = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// reported below
			}
			if (picked != null) {
				poiIcon = picked;
				iconChanged = true;
				iconView.setImageBitmap(poiIcon);
			} else {
				AndroidTaskProvider.informUserLong(getString(R.string.file_access_failure));
			}
		}
	}
}
