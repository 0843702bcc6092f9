/*
 * Builds a full-screen editor for one PoiForm of an ObjectOfInterest and returns to the caller
 * with the category id in the result intent. onCreate resolves the object from the category id
 * extra and hands off to createControls, which wires the buttons and calls loadFormData; that adds
 * a header, one ProgressBar placeholder per top-level field and the send-status row, and
 * createFieldGui replaces each placeholder, recursing into subforms and repetition instances.
 * Edits flow through handleNewUserValueInput, adjustRequirementsIndicator and
 * updateFormModificationDate, which keep the header, the field error marks and the send row in
 * step. Binary fields start camera, gallery or PDF activities, and the pending target is kept in
 * captureInfo until onActivityResult copies the file and prepareGuiImages draws its thumbnail.
 * closePoiFormInput then saves, or reloads the instance to drop edits, on a pool thread and
 * finishes.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.Space;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.location.LocationInformationController;
import com.beltavio.android.lbs.poi.LabelledImage;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.android.lbs.views.layers.interaction.MediaGalleryOverlay;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.beltavio.form.BaseDataTypes;
import com.beltavio.form.Fields;
import com.beltavio.form.PortalActions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** PoiFormInput
 * Takes a PoiForm and creates the form gui from it.
 * Acts more like a full screen popup than an activity.
 * */
public class PoiFormInput extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	public static final String TAG = "PoiFormInput";

	// --- starting and testing the intent

	// Extra key names for finding context and form in the intent
	public static final String POI_CATEGORY_CONTEXT_ID_KEY = "poi_category_context_key";
	/**
	 * Intent extra holding an index into the list from getPoiFormInstances(false); a missing extra
	 * gives -1, and loadFormData replaces any out-of-range index with 0.
	 */
	public static final String CURRENT_POI_FORM_IDX = "poi_form_idx";
	/**
	 * Intent extra compared in onCreate against DELETE_POI_FORM_REQUEST_CODE and
	 * SEND_POI_FORM_REQUEST_CODE, so a caller can open the delete dialog or the send flow right
	 * after the form is built.
	 */
	public static final String POI_FORM_SPECIAL_START_ACTION = "poi_form_start_action";

	// --- activity execution request codes

	public static final int INPUT_POI_FORM_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * In this class these two codes are only used as values for POI_FORM_SPECIAL_START_ACTION,
	 * never passed to startActivityForResult.
	 */
	public static final int DELETE_POI_FORM_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int SEND_POI_FORM_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	// --- form picture activity results

	public static final int FORMS_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Tags the camera/gallery activity; on RESULT_CANCELED its prepared destination file is
	 * deleted, and prepareGuiImages uses it to choose photo processing over the PDF symbol.
	 */
	private static final int FORMS_PIC_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Tags the PDF picker; unlike the picture code, no file is prepared before it starts, so a
	 * cancel needs no cleanup.
	 */
	private static final int FORMS_PDF_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Tags LocationDataPickerActivity; its result text goes into locationResultTextFieldView.
	 */
	private static final int FORMS_LOCATION_PICKER_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Tags FormSpaceManagement started by sendForm; RESULT_OK from it closes this screen with
	 * saving.
	 */
	public static final int POI_FORM_SEND_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	// --------------------------------------------------------------------------------
	// constants
	// --------------------------------------------------------------------------------

	// full res image sizes determined at runtime, based on screen size:
	private static int FULL_RES_IMAGE_HEIGHT = -1;
	/**
	 * Set in createControls to 80 % of the screen, e.g. 864 px on a 1080 px wide screen, and used
	 * as the size for gallery images; -1 until createControls has run.
	 */
	private static int FULL_RES_IMAGE_WIDTH = -1;

	/**
	 * Scale factor applied to both screen dimensions for the full-resolution sizes.
	 */
	private static float FULL_RES_IMAGE_SCALE = -1;

	/**
	 * 150 dp converted to pixels in createControls; used as both width and height for every
	 * sampled thumbnail.
	 */
	private static int THUMBNAIL_SIZE;

	/**
	 * Title icon sizes, read from dimension resources in createControls.
	 */
	private static int WANTED_ICON_HEIGHT;

	private static int WANTED_ICON_WIDTH;

	/**
	 * Pattern 0.##### prints at most five decimals and no trailing zeros, e.g. 48.2081743 becomes
	 * 48.20817 and 16.3738 stays 16.3738; its symbols are replaced on each location result.
	 */
	private static final DecimalFormat LAT_LON_FORMATTER = new DecimalFormat("0.#####");

	/**
	 * Appended to the title and to a field's requirements text when input is not allowed.
	 */
	private final String READ_ONLY_TEXT = "READ ONLY";

	/**
	 * Set on a field as a user information element while it shows the global preset; its inner
	 * text "< preset >" is also stripped from typed input and from stored history.
	 */
	private final String PRESET_TEXT_INDICATOR = " < preset > ";

	// --- gui infrastructure

	private LayoutInflater inflater = null;

	/**
	 * Created in onCreate only when a poi context was found; used for the 300 ms typing debounces
	 * and for swapping placeholders with built fields.
	 */
	private Handler guiHandler = null;

	// --- forms

	private List<PoiForm> allPoiForms = null;
	/**
	 * Index of the displayed form in allPoiForms; loadFormData normalizes it, and
	 * getCurrentPoiForm returns null while it is out of range.
	 */
	private int currentFormIdx = 0;

	// --- form meta fields

	private TextView poiLabelTitleView = null;

	/**
	 * Shows a sampled drawable sized by WANTED_ICON_WIDTH and WANTED_ICON_HEIGHT.
	 */
	private ImageView poiIconTitleView = null;

	// --- input field specific gui elements

	private LinearLayout poiFormFieldStub;

	// location field that receives the location picker result
	private TextView locationResultTextFieldView = null;

	private Location lastLocation;

	// --- max history size for single field
	private final int MAX_VALUE_HISTORY_SIZE = 5;

	// --- gui creation
	private CaptureInformation captureInfo = null;

	/**
	 * Inflated by loadFormData; updateFormModificationDate returns early while it is still null.
	 */
	private View formHeaderView = null;

	/**
	 * Header spinner shown while any placeholder in activeLoadingFields remains.
	 */
	private ProgressBar overallPoiFormLoadingProgress = null;

	/**
	 * Placeholder ProgressBars not yet replaced by their field views; all access is inside
	 * synchronized blocks, and once it is empty the header spinner is hidden after 400 ms.
	 */
	private List<View> activeLoadingFields = new ArrayList<>();

	// --- send/share form

	private View formSendInfosLayout = null;

	// --------------------------------------------------------------------------------
	// onCreate
	// --------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Title bar removal has to be requested before setContentView, hence this order.
		super.onCreate(savedInstanceState);

		// switch off title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the soft keyboard hidden when the screen opens, even if a text field gets initial
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.poi_form_input_layout);

		Intent startIntent = getIntent();
		// A missing extra yields -1; any id of zero or below is treated as no category and leads
		// to closing the screen.
		int catId = startIntent.getIntExtra(POI_CATEGORY_CONTEXT_ID_KEY, -1);
		Integer catIdInt = (catId > 0 ? Integer.valueOf(catId) : null);
		// Fills currentPoiToModify, which stays null if the lookup fails.
		this.setCurrentPoiContext(catIdInt);
		if (this.currentPoiToModify != null) {
			// The raw index may be -1 or too large here; loadFormData later falls back to 0.
			this.currentFormIdx = startIntent.getIntExtra(CURRENT_POI_FORM_IDX, -1);
			this.allPoiForms = this.currentPoiToModify.getPoiFormInstances(false);

			// Must exist before createControls, because field building posts its placeholder swaps
			// to this handler.
			this.guiHandler = new Handler();

			createControls();

			// continue with special action, if requested:
			int startAction = startIntent.getIntExtra(POI_FORM_SPECIAL_START_ACTION, -1);
			// The GUI is built first so the dialog appears over the loaded form; the return keeps
			// the send action from also running.
			if (startAction == DELETE_POI_FORM_REQUEST_CODE) {
				askDeleteForm();
				return;
			}

			if (startAction == SEND_POI_FORM_REQUEST_CODE) {
				checkedSendForm();
				return;
			}
		} else {
			// No object found: close without saving, which sets RESULT_OK without a category id.
			this.closePoiFormInput(false);
		}
	}

	// --------------------------------------------------------------------------------
	// setCurrentPoiContext( )
	// --------------------------------------------------------------------------------

	private ObjectOfInterest currentPoiToModify = null;

	/**
	 * Looks up the PoiCategory by id and then its ObjectOfInterest; any exception is only logged,
	 * leaving currentPoiToModify null so onCreate closes the screen.
	 */
	private void setCurrentPoiContext(Integer catId) {
		if (catId != null) {
			try {
				this.currentPoiToModify = ObjectOfInterest.getInstance(PoiCategory.getInstance(catId));
			} catch (Exception e) {
				Log.e(TAG, "Error getting context. Db available?");
			}
		}
	}

	@Override
	protected void onResume() {
		// The send row is rebuilt here once it exists, so its sent/error icons reflect changes
		// made while another activity was in front, for example after FormSpaceManagement returns.
		super.onResume();

		// update send info gui status
		if (this.formSendInfosLayout != null) {
			createPortalActionInfoGui();
		}
	}

	// --------------------------------------------------------------------------------
	// createControls( )
	// --------------------------------------------------------------------------------

	private void createControls() {

		// Stored in a static field that the thumbnail click handler and onBackPressed use.
		mediaGallery = (MediaGalleryOverlay) findViewById(R.id.galleryOverlay);

		// --- inflater to inflate custom form gui elements
		inflater = this.getLayoutInflater();

		// --- standard handlers

		findViewById(R.id.btnCloseFrame).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Close button closes without saving but still reports RESULT_OK.
						closePoiFormInput(false);
					}
				});

		// --- form meta data

		// --- poi name

		this.poiLabelTitleView = ((TextView) findViewById(R.id.headlinePoiLabel));
		// The title becomes "label - READ ONLY" or "label - " plus the edit text; isReadOnlyForm
		// runs before loadFormData normalizes the index, so an index outside the list reads as
		// editable here.
		String poiLabel = "";
		if (this.currentPoiToModify != null) {
			poiLabel = this.currentPoiToModify.getLabel();
		}
		poiLabelTitleView.setText(poiLabel + " - " + (this.isReadOnlyForm() ? this.READ_ONLY_TEXT : AndroidTaskProvider.getString(R.string.edit_form)));

		this.poiIconTitleView = ((ImageView) findViewById(R.id.headlinePoiIcon));

		// --- size of images in the form

		FULL_RES_IMAGE_SCALE = (float) 0.8;

		// Sizes are static and recomputed on each createControls, so they follow the current
		// screen dimensions.
		FULL_RES_IMAGE_WIDTH = (int) (FULL_RES_IMAGE_SCALE * AndroidTaskProvider.getScreenWidth());
		FULL_RES_IMAGE_HEIGHT = (int) (FULL_RES_IMAGE_SCALE * AndroidTaskProvider.getScreenHeight());

		THUMBNAIL_SIZE = AndroidTaskProvider.dipsToPixels(150);

		// --- display sizes of thumbnails

		WANTED_ICON_HEIGHT = (int) AndroidTaskProvider.getDimensionResource(R.dimen.image_btn_icon_height);
		WANTED_ICON_WIDTH = (int) AndroidTaskProvider.getDimensionResource(R.dimen.image_btn_icon_width);

		// --- load title picture

		Bitmap icon = AndroidTaskProvider.getSampledBitmap(R.drawable.infoview_take_note_symbol, WANTED_ICON_WIDTH, WANTED_ICON_HEIGHT);
		// The title icon is sampled down to the wanted icon size instead of loading the full
		// drawable.
		poiIconTitleView.setImageBitmap(icon);

		// --- field data holder

		this.poiFormFieldStub = (LinearLayout) findViewById(R.id.poiFormFieldStub);

		// --- load requested form (first one in form list if index is invalid):
		loadFormData(this.currentFormIdx);

		// --- save button

		findViewById(R.id.saveButton).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saves only editable forms; for a read-only form the button just closes,
						// still with RESULT_OK.
						PoiFormInput.this.closePoiFormInput(!PoiFormInput.this.isReadOnlyForm());
					}
				});

		// --- delete button

		findViewById(R.id.deleteButton).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Delete asks for confirmation first; the form is deleted only from the
						// dialog's OK button.
						PoiFormInput.this.askDeleteForm();

					}
				});

		// --- cancel button

		findViewById(R.id.cancelButton).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel closes with RESULT_CANCELED and reloads the form instance,
						// dropping unsaved in-memory edits.
						closePoiFormInput(false, true);
					}
				});

		// --- gui navigation button handlers

		findViewById(R.id.nextFieldButton).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moves focus to the next focusable view below the current one, or leaves
						// it where it is if none is found.
						PoiFormInput.this.focusNextField();
					}
				});

		findViewById(R.id.previousFieldButton).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PoiFormInput.this.focusPreviousField();
					}
				});
	}

	// --------------------------------------------------------------------------------
	// isReadOnlyForm( )
	// --------------------------------------------------------------------------------

	private boolean isReadOnlyForm() {
		// Returns false when there is no current form, so the screen then behaves as editable.
		PoiForm form = this.getCurrentPoiForm();
		if (form != null) {
			return form.isReadOnlyForm();
		} else {
			return false;
		}
	}

	// --------------------------------------------------------------------------------
	// focusField( )
	// --------------------------------------------------------------------------------

	private View focusField(Integer direction) {

		// Focus moves only when getFocusView finds a target; the returned view may be the one that
		// already had focus.
		View focusView = getFocusView(direction);

		if (focusView != null) {
			focusView.requestFocus();
		}

		return focusView;
	}

	// --------------------------------------------------------------------------------
	// focusNextField( )
	// --------------------------------------------------------------------------------

	private View focusNextField() {

		// Shared by the next button and by the focus bounce in closePoiFormInput and sendForm.
		return this.focusField(View.FOCUS_DOWN);
	}

	// --------------------------------------------------------------------------------
	// focusNextErrorField( )
	// --------------------------------------------------------------------------------

	// returns null once an error field was focused
	private Boolean focusNextErrorField(ViewGroup vg, View startChild) {

		// Recursive search with a three-state result: null once an error view was focused, true
		// once the start child was passed (or no start was given), false otherwise. A nested group
		// gets a null start when the start was already passed, so inside it the first TextView
		// with an error is taken.
		Boolean found = startChild == null;

		TextView nextFoundErrorTextChild = null;

		for (int i = 0; i < vg.getChildCount(); i++) {

			Log.d(TAG, found ? "found start already" : "not found start already");

			View child = vg.getChildAt(i);

			// --- input field child with one or more nested child groups

			if (child instanceof ViewGroup) {

				Log.d(TAG, child.toString() + " group");

				// A group equal to the start child also counts as passing the start, so the search
				// continues inside it.
				found |= child.equals(startChild);

				// The recursive result replaces found, including null, which ends the loop below.
				found = focusNextErrorField((ViewGroup) child, found ? null : startChild);
			}

			// --- input field child without nested child field

			else {

				if (found) {

					if (child instanceof android.widget.TextView) {
						Log.d(TAG, child.toString() + " child");
					}

					// no start field specified or start child was
					// found -> look for error text
					if (child instanceof android.widget.TextView) {
						TextView textChild = (TextView) child;

						Log.d(TAG, textChild.getText() + " text child");

						// A text child without an error clears any earlier candidate, so only the
						// current child can trigger focusing.
						nextFoundErrorTextChild = textChild.getError() != null ? textChild : null;
					}

				} else if (!found) {
					found = child.equals(startChild);
					if (found) {
						Log.d(TAG, " FOUND START CHILD ");
					}
				}

			}

			// --- start/continue next field search?

			if (nextFoundErrorTextChild != null) {

				Log.d(TAG, child.toString() + " next error child");

				// requestFocus only acts on focusable views, so the error label is made focusable
				// just long enough to take focus and then reset, keeping it out of normal focus
				// navigation.
				nextFoundErrorTextChild.setFocusableInTouchMode(true);
				nextFoundErrorTextChild.setFocusable(true);
				nextFoundErrorTextChild.requestFocus();
				nextFoundErrorTextChild.setFocusable(false);
				nextFoundErrorTextChild.setFocusableInTouchMode(false);

				return null;
			}

			// Null from a nested call means the error view was already focused deeper down, so the
			// search stops and passes null upward.
			if (found == null) {
				break;
			}
		}

		return found;
	}

	// --------------------------------------------------------------------------------
	// focusPreviousField( )
	// --------------------------------------------------------------------------------

	private View focusPreviousField() {

		return this.focusField(View.FOCUS_UP);
	}

	/**
	 * Builds "title: list label", or only the title when the label is null or empty, e.g.
	 * "Inspection: Room 2"; OK deletes the form and closes without saving, reporting RESULT_OK.
	 */
	private void askDeleteForm() {

		PoiForm form = PoiFormInput.this.getCurrentPoiForm();

		String listLabel = form.getFormListLabelString();

		String formInstanceName = form.getFormTitleString() + ((listLabel != null && !listLabel.isEmpty()) ? ": " + listLabel : "");

		AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(PoiFormInput.this);
		alert.setTitle(R.string.delete);
		alert.setMessage(AndroidTaskProvider.getString(R.string.do_you_really_want_to_delete_form) + "\n'" + formInstanceName + "'");
		alert.setPositiveButton(com.beltavio.android.backend.R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				PoiFormInput.this.getCurrentPoiForm().deleteForm();

				PoiFormInput.this.closePoiFormInput(false);
			}
		});

		// Set the Negative button
		alert.setNegativeButton(com.beltavio.android.backend.R.string.button_cancel, new DialogInterface.OnClickListener() {
			// Cancel only dismisses the dialog; the form stays open and untouched.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// show it
		alert.show();
	}

	// --------------------------------------------------------------------------------
	// getFocusView(Integer)
	// --------------------------------------------------------------------------------

	private View getFocusView(Integer direction) {

		// Starts from the focused view and searches in the given direction; if nothing is found it
		// returns the focused view itself, and null when nothing has focus.
		View focusView = getCurrentFocus();

		if (focusView != null && direction != null) {
			View searchView = focusView.focusSearch(direction);
			if (searchView != null) {
				focusView = searchView;
			}
		}

		return focusView;
	}

	// --------------------------------------------------------------------------------
	// getCurrentPoiForm()
	// --------------------------------------------------------------------------------

	private PoiForm getCurrentPoiForm() {

		PoiForm form = null;

		// Bounds check, e.g. with three forms indices 0 to 2 are valid and 3 or -1 give null.
		if (this.allPoiForms != null && this.currentFormIdx >= 0 && this.allPoiForms.size() > this.currentFormIdx) {

			form = this.allPoiForms.get(this.currentFormIdx);
		}

		return form;
	}

	// --------------------------------------------------------------------------

	private void closePoiFormInput(boolean save) {

		// Plain close: no discard flag, so the result is RESULT_OK.
		closePoiFormInput(save, false);
	}

	// --------------------------------------------------------------------------

	private void closePoiFormInput(boolean save, boolean discard) {

		// Hides the soft keyboard of the focused view before the screen closes.
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		// Moving focus away and back fires the focused input's focus-loss listener, which adds its
		// value to the history before the form is saved or reloaded.
		this.focusNextField();
		this.focusPreviousField();

		Intent result = new Intent();

		if (currentPoiToModify != null) {
			// The category id lets the caller refresh the matching object after this screen
			// closes.
			result.putExtra(POI_CATEGORY_CONTEXT_ID_KEY, currentPoiToModify.getDbCategory().getId());
		}
		// Only discard reports RESULT_CANCELED; closing with or without saving reports RESULT_OK.
		if (discard) {
			setResult(RESULT_CANCELED, result);
		} else {
			setResult(RESULT_OK, result);
		}

		if (save) {

			// Saving runs on a pool thread and finish() is called only after saveForm returns.
			AndroidTaskProvider.executeWithPoolThread(new Runnable() {
				@Override
				public void run() {

					PoiFormInput.this.getCurrentPoiForm().saveForm();

					// --- allow application to close
					PoiFormInput.this.finish();
				}
			});
		} else {
			// Without saving, the instance is reloaded into the object so unsaved in-memory edits
			// are dropped before finishing.
			AndroidTaskProvider.executeWithPoolThread(new Runnable() {
				@Override
				public void run() {

					// reset
					if (PoiFormInput.this.currentPoiToModify != null) {
						PoiFormInput.this.currentPoiToModify.reloadPoiFormInstance(PoiFormInput.this.getCurrentPoiForm());
					}

					// --- allow application to close
					PoiFormInput.this.finish();
				}
			});
		}
	}

	// --------------------------------------------------------------------------------
	// loadFormData(idx)
	// --------------------------------------------------------------------------------

	private void loadFormData(int idx) {

		// reset view fields:

		Integer numForms = this.allPoiForms.size();
		// With no forms there is nothing to show, so the screen closes without saving.
		if (numForms == 0) { // should never happen...
			this.closePoiFormInput(false);
			return;
		}

		// Example: with three forms, an index of -1 or 5 falls back to the first form.
		if (idx < 0 || idx >= this.allPoiForms.size()) {
			idx = 0;
		}

		this.currentFormIdx = idx;

		PoiForm form = this.allPoiForms.get(this.currentFormIdx);

		// A read-only form is covered by the guard view and hides the send status bar; an editable
		// form does the reverse.
		this.findViewById(com.beltavio.android.lbs.R.id.inputNotAllowedGuard).setVisibility(this.isReadOnlyForm() ? View.VISIBLE : View.GONE);
		this.findViewById(com.beltavio.android.lbs.R.id.sendStatusBar).setVisibility(!this.isReadOnlyForm() ? View.VISIBLE : View.GONE);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(

				LinearLayout.LayoutParams.WRAP_CONTENT

				, LinearLayout.LayoutParams.FILL_PARENT
		);

		// 10 dp margin on all sides of every field container that uses these parameters.
		int margin = AndroidTaskProvider.dipsToPixels(10);
		layoutParams.setMargins(margin, margin, margin, margin);

		// Removes the views of any previously loaded form before the new one is added.
		this.poiFormFieldStub.removeAllViews();

		LinearLayout formVG = new LinearLayout(PoiFormInput.this);
		formVG.setOrientation(LinearLayout.VERTICAL);
		formVG.setLayoutParams(layoutParams);

		int emptyHeightPx = AndroidTaskProvider.dipsToPixels(10);

		// --- form header

		this.formHeaderView = inflater.inflate(R.layout.sheet_header, null);

		TextView formPosLabel = (TextView) this.formHeaderView.findViewById(R.id.sheetNumber);
		// Numbering counts down, e.g. with three forms index 0 shows "3." and index 2 shows "1.".
		formPosLabel.setText(this.getItemNumberingString(this.allPoiForms.size() - idx));

		TextView formNameLabel = (TextView) this.formHeaderView.findViewById(R.id.sheetName);
		formNameLabel.setText(form.getFormTitleString());

		// Needs formHeaderView, so it is called only after the header is inflated.
		this.updateFormModificationDate();

		// --- overall progress indicator

		this.overallPoiFormLoadingProgress = (ProgressBar) this.formHeaderView.findViewById(R.id.sheetLoadingProgress);
		// Stays visible until every placeholder has been replaced, see
		// adujstFinishedLoadingFields.
		this.overallPoiFormLoadingProgress.setVisibility(View.VISIBLE);

		formVG.addView(this.formHeaderView);

		// Both spacers come before the fields, since fields are appended after them in the loop.
		View topEmptyLine = new Space(this);
		topEmptyLine.setMinimumHeight(emptyHeightPx);
		formVG.addView(topEmptyLine);

		View bottomEmptyLine = new Space(this);
		bottomEmptyLine.setMinimumHeight(emptyHeightPx);
		formVG.addView(bottomEmptyLine);

		// --- form fields

		this.poiFormFieldStub.addView(formVG);

		List<PoiFormField> topLevelPoiFormFields = form.getTopLevelFormFields();
		int numFields = topLevelPoiFormFields.size();

		for (int i = 0; i < numFields; i++) {

			// Each field first gets a spinner at the end of formVG so the form shows its layout
			// before the field views exist.
			final ProgressBar tempLoadingField = this.startTempLoadingField(formVG);

			final PoiFormField field = topLevelPoiFormFields.get(i);

			// Index of the placeholder just added; e.g. after header and two spacers the first
			// placeholder sits at 3, and the built field is later inserted at that same index once
			// the placeholder is removed.
			final int currentFormFieldIdx = formVG.getChildCount() - 1;

			// --- run UI thread

			AndroidTaskProvider.runOnUiThread(new Runnable() {
				public void run() {

					LinearLayout poiFormFieldContainer = new LinearLayout(PoiFormInput.this);
					poiFormFieldContainer.setOrientation(LinearLayout.VERTICAL);
					// The same layout parameters, with 10 dp margins, are shared by all top-level
					// field containers.
					poiFormFieldContainer.setLayoutParams(layoutParams);

					createFieldGui(poiFormFieldContainer, null, field);

					// Swaps the placeholder for the built container; removing and reinserting at
					// one index keeps the positions of later children stable.
					PoiFormInput.this.adujstFinishedLoadingFields(formVG, poiFormFieldContainer, currentFormFieldIdx, tempLoadingField);

				}
			});

		}

		// --- bottom empty line

		View bottomEmptyLine2 = new Space(this);
		// A 30 dp gap separates the last field from the send information.
		bottomEmptyLine2.setMinimumHeight(emptyHeightPx * 3);
		formVG.addView(bottomEmptyLine2);

		// --- send infos

		formVG.addView(this.createPortalActionInfoGui());
	}

	// --------------------------------------------------------------------------------
	// checkedSendForm
	// --------------------------------------------------------------------------------

	private void checkedSendForm() {

		// Does nothing without a current form; otherwise a form with unmet requirements gets an
		// error dialog, an email delivery form gets a confirmation dialog, and any other form is
		// sent at once.
		PoiForm form = getCurrentPoiForm();
		if (form != null) {

			// --- check form requirements

			if (!form.allRequirementsMet()) {

				// Sending is blocked while requirements fail; the dialog only lists the title and
				// the correction hints.
				AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(PoiFormInput.this);
				alert.setTitle(R.string.error_sending);
				alert.setMessage(form.getFormTitleString() + "\n\n> " + AndroidTaskProvider.getString(R.string.sending_not_possible_yet) + "\n> "
					+ AndroidTaskProvider.getString(R.string.entered_form_data_has_errors) + "\n> "
					+ AndroidTaskProvider.getString(R.string.please_correct_input));

				alert.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});

				// show it
				alert.show();

				return;
			}

			// --- email forms get extra alert

			if (form.isEmailDeliveryForm()) {

				// --- alert

				AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(PoiFormInput.this);
				alert.setTitle(R.string.sending_form);

				String sendFormMessage = "";
				// The launcher's isErvAtApp check selects a single fixed message instead of the
				// title plus three confirmation lines.
				if (BELTAVIOLbsAppLauncher.isErvAtApp()) {
					sendFormMessage = AndroidTaskProvider.getString(R.string.form_send_email_erv_at_msg);
				}

				else {

					// Composes the title, a blank line, then three lines each starting with "> ".
					sendFormMessage = form.getFormTitleString() + "\n\n";

					sendFormMessage += "> " + AndroidTaskProvider.getString(R.string.send_confirmation_msg_1) + " (> "
							+ AndroidTaskProvider.getString(R.string.form_send_infos) + ")\n";

					sendFormMessage += "> " + AndroidTaskProvider.getString(R.string.send_confirmation_msg_2) + "\n";

					sendFormMessage += "> " + AndroidTaskProvider.getString(R.string.send_confirmation_msg_3);
				}

				alert.setMessage(sendFormMessage);
				alert.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Only the OK button continues to sendForm; cancel leaves the form open.
						PoiFormInput.this.sendForm();
					}
				});

				alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});

				// show it
				alert.show();

			} else {
				// immediate send for all other form types

				sendForm();
			}
		}
	}

	// --------------------------------------------------------------------------------
	// sendForm
	// --------------------------------------------------------------------------------

	private void sendForm() {
		// store all local changes before continuing:
		this.focusNextField();
		// Sends by bouncing focus to flush the last value into the history, saving the form on the
		// calling thread, then starting FormSpaceManagement with the category id and a one-element
		// list holding this form's instance id.
		this.focusPreviousField();

		PoiForm formToSend = this.getCurrentPoiForm();

		// The form is saved before the send activity starts; that activity receives only ids, not
		// the form data.
		formToSend.saveForm();

		ObjectOfInterest context = this.currentPoiToModify;

		Intent listSpaceIntent = new Intent(PoiFormInput.this, FormSpaceManagement.class);
		listSpaceIntent.putExtra(PoiFormInput.POI_CATEGORY_CONTEXT_ID_KEY, context.getDbCategory().getId());

		ArrayList<String> formsToSendIds = new ArrayList<>();
		formsToSendIds.add(formToSend.getFormInstanceIdString());
		// The list key is a literal string, so the receiving activity must read the same key.
		listSpaceIntent.putStringArrayListExtra("poi_form_instances_ids_to_upload", formsToSendIds);

		// On RESULT_OK the POI_FORM_SEND_REQUEST_CODE branch of onActivityResult closes this
		// screen with saving.
		startActivityForResult(listSpaceIntent, PoiFormInput.POI_FORM_SEND_REQUEST_CODE);
	}

	// --------------------------------------------------------------------------------
	// updateFormModificationDate( )
	// --------------------------------------------------------------------------------

	private void updateFormModificationDate() {

		// Called from many edit handlers; before loadFormData has built the header there is
		// nothing to update.
		if (this.formHeaderView == null) {
			return;
		}

		PoiForm form = this.getCurrentPoiForm();

		TextView lastModifiedInfolabel = (TextView) this.formHeaderView.findViewById(R.id.lastModified);
		// Shows the form's last modified date as a local timestamp in the header.
		lastModifiedInfolabel.setText(AndroidTaskProvider.getLocalFormattedTimeStamp(form.getFormLastModifiedDate()));

		TextView errorTextView = (TextView) this.formHeaderView.findViewById(R.id.errorIndicatorView);
		// The header's error mark is a non-null error on errorIndicatorView; "" shows the error
		// icon without message text.
		boolean hadError = errorTextView.getError() != null;
		boolean allRequirementsMet = form.allRequirementsMet();

		// Acts only when the error state flips, e.g. hadError true and all requirements now met
		// clears the mark, so the send row is not rebuilt on every keystroke.
		if (hadError != !allRequirementsMet) {
			errorTextView.setError(allRequirementsMet ? null : "");

			// error state changed for send procedure
			createPortalActionInfoGui();
		}
	}

	// --------------------------------------------------------------------------------
	// startTempLoadingField( )
	// --------------------------------------------------------------------------------

	private ProgressBar startTempLoadingField(LinearLayout formVG) {

		// Indeterminate spinner standing in for a field until its view is built.
		ProgressBar tempLoadingField = new ProgressBar(PoiFormInput.this);
		tempLoadingField.setIndeterminate(true);

		// Registered before it is shown, so the header spinner stays up until this placeholder is
		// replaced.
		synchronized (activeLoadingFields) {
			activeLoadingFields.add(tempLoadingField);
		}

		formVG.addView(tempLoadingField);

		return tempLoadingField;
	}

	// --------------------------------------------------------------------------------
	// adujstFinishedLoadingFields( )
	// --------------------------------------------------------------------------------

	private void adujstFinishedLoadingFields(final ViewGroup formVG, final ViewGroup poiFormFieldContainer, int currentFormFieldIdx,
			final ProgressBar tempLoadingField) {
		// replace temp loading field with real field
		guiHandler.postDelayed(new Runnable() {
			// Runs 10 ms later on guiHandler, after the posted build task, so the built container
			// replaces the placeholder on the UI thread.
			@Override
			public void run() {

				synchronized (activeLoadingFields) {
					activeLoadingFields.remove(tempLoadingField);
				}

				// Removing and then inserting at the stored index puts the field where its
				// placeholder was, e.g. at index 3.
				formVG.removeView(tempLoadingField);
				formVG.addView(poiFormFieldContainer, currentFormFieldIdx);

				// end loading indicator if all fields were loaded
				synchronized (activeLoadingFields) {
					// When the last placeholder is gone, hiding the header spinner is scheduled
					// 400 ms later.
					if (activeLoadingFields.size() == 0) {

						guiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {

								synchronized (activeLoadingFields) {
									// Checked again because new placeholders, e.g. from subforms
									// or repetition rows, may have been added in the meantime.
									if (overallPoiFormLoadingProgress != null && activeLoadingFields.size() == 0) {
										overallPoiFormLoadingProgress.setVisibility(View.GONE);
									}
								}
							}
						}, 400);
					}
				}
			}
		}, 10);

	}

	// --------------------------------------------------------------------------------
	// createPortalActionInfoGui( )
	// --------------------------------------------------------------------------------

	private View createPortalActionInfoGui() {

		// Rebuilds the single send info layout: email recipient and Reply-To fields for SendEmail
		// actions, or a link to the space otherwise, then the status icons and text; called from
		// loadFormData, onResume and updateFormModificationDate.
		PoiForm form = getCurrentPoiForm();

		List<PortalActions.BaseAction> portalActions = form.getAfterUploadActions();

		// Inflated once and reused, so loadFormData and later refreshes all work on the same view.
		if (this.formSendInfosLayout == null) {
			this.formSendInfosLayout = this.inflater.inflate(R.layout.form_send_info_row, null);
		}

		LinearLayout formSendInfosStub = (LinearLayout) this.formSendInfosLayout.findViewById(com.beltavio.android.lbs.R.id.formSendInfosStub);

		// Clears the previous content so repeated calls do not append duplicate fields.
		formSendInfosStub.removeAllViews();

		int emptyHeight = AndroidTaskProvider.dipsToPixels(10);

		if (portalActions != null && portalActions.size() > 0) {

			for (PortalActions.BaseAction portalAction : portalActions) {
				if (portalAction instanceof PortalActions.SendEmail) {
					PortalActions.SendEmail email = (PortalActions.SendEmail) portalAction;

					// An action with no recipients gets one empty EmailField, so there is always
					// an address field to fill in; this adds to the action's own list.
					if (email.toValues.size() == 0) {
						email.toValues.add(new Fields.EmailField(""));
					}

					// The loop stops at the second recipient, so only the first address is shown.
					int recipient = 0;

					for (Fields.EmailField emailToField : email.toValues) {
						if (recipient == 1) {
							break;
						}

						// Wraps the email field with no parent field so createFieldGui treats it
						// like a normal field with a header.
						PoiFormField emailField = new PoiFormField(emailToField, null);
						emailField.setOverrideLabel(AndroidTaskProvider.getString(R.string.destination));

						// first recipient is required
						Boolean isRequired = recipient == 0 ? true : null;
						emailField.setRequiredOverride(isRequired);

						// A fixed address is shown but not editable.
						boolean inputAllowed = !emailToField.isFixed();

						// add internal field data persistence name for this destination email
						emailToField.setOverrideUniqueName(Preferences.GlobalUserDataKeys.AN_ENTERED_EMAIL_ADDRESS.key);

						// email address field
						this.createFieldGui(formSendInfosStub, null, emailField, inputAllowed);

						++recipient;
					}

					// Reply-To

					View emptyLine = new Space(this);
					// 10 dp gap between the recipient field and Reply-To.
					emptyLine.setMinimumHeight(emptyHeight);
					formSendInfosStub.addView(emptyLine);

					PoiFormField replyTo = new PoiFormField(email.replyTo, null);
					replyTo.setOverrideLabel("Reply-To");
					email.replyTo.setOverrideUniqueName(Preferences.GlobalUserDataKeys.AN_ENTERED_EMAIL_ADDRESS.key);
					// Reply-To is always required and editable, since the three-argument
					// createFieldGui allows input.
					replyTo.setRequiredOverride(true);

					this.createFieldGui(formSendInfosStub, null, replyTo);

				}
			}
		}

		// --- no specific send procedure?
		else {

			// write info link string

			String formPostUrl = FormSpaceManagement.getSpaceUrl(currentPoiToModify);

			String formPostUrlString = "";

			if (formPostUrl != null) {
				// The URL is used both as href and as link text.
				formPostUrlString = "<a href=" + formPostUrl + ">" + formPostUrl + "</a>";
			}

			TextView linkView = new TextView(PoiFormInput.this);
			linkView.setLinksClickable(true);
			// LinkMovementMethod makes the link in the HTML text respond to taps.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
			String spaceTitle = FormSpaceManagement.getSpaceTitle(currentPoiToModify);
			linkView.setText(
					Html.fromHtml(spaceTitle + "<br/>" + (formPostUrl == null ? "< unsent >" : formPostUrlString)));

			formSendInfosStub.addView(linkView);
		}

		// Puts an empty error on the status text when requirements fail, which shows the error
		// icon only.
		boolean allRequirementsMet = form.allRequirementsMet();
		TextView errorIndicator = (TextView) findViewById(R.id.statusActionText);
		errorIndicator.setError(!allRequirementsMet ? "" : null);

		View state = findViewById(R.id.formStateActionIndicator);
		// Tapping the status indicator starts the checked send flow; each rebuild sets a fresh
		// listener in place of the old one.
		state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkedSendForm();
			}
		});

		boolean isEmailForm = form.isEmailDeliveryForm();
		Date sendTime = form.getLastSyncTime();

		// --- send infos

		int wantedIconHeight = (int) AndroidTaskProvider.getDimensionResource(R.dimen.product_icon_height);
		int wantedIconWidth = (int) AndroidTaskProvider.getDimensionResource(R.dimen.product_icon_width);

		Bitmap correctIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.correct, wantedIconWidth, wantedIconHeight);
		Bitmap sendIcon = AndroidTaskProvider.getSampledBitmap(android.R.drawable.ic_menu_send, wantedIconWidth, wantedIconHeight);
		Bitmap errorIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.wrong, wantedIconWidth, wantedIconHeight);
		Bitmap shareIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.infoview_share_space_symbol, wantedIconWidth, wantedIconHeight);
		Bitmap uploadIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.infoview_space_upload, wantedIconWidth, wantedIconHeight);

		ImageView ind1 = (ImageView) formSendInfosLayout.findViewById(com.beltavio.android.lbs.R.id.formTypeIndicator);
		// Email delivery forms show the share icon, all other forms the upload icon.
		ind1.setImageBitmap(isEmailForm ? shareIcon : uploadIcon);

		// Sent means a sync time exists and the form was not modified after it, e.g. a form edited
		// after its last upload counts as unsent.
		boolean sent = sendTime != null && !form.wasModifiedAfterLastSync();

		ImageView ind2 = (ImageView) formSendInfosLayout.findViewById(R.id.formStateIndicator);
		// Three states: sent gives the correct icon; unsent and valid gives the send icon; unsent
		// with unmet requirements gives the error icon.
		ind2.setImageBitmap(!sent ? (allRequirementsMet ? sendIcon : errorIcon) : correctIcon);

		TextView ind3 = (TextView) formSendInfosLayout.findViewById(R.id.sendStatusText);
		// Shows "last time sent: timestamp" or the not-sent text when there is no sync time.
		String sendTimeText = sendTime != null ? AndroidTaskProvider.getString(R.string.last_time_sent) + ": "
			+ AndroidTaskProvider.getLocalFormattedTimeStamp(sendTime) : AndroidTaskProvider.getString(R.string.not_sent);
		ind3.setText(sendTimeText);

		return formSendInfosLayout;
	}

	// --------------------------------------------------------------------------------
	// createFieldGui( )
	// --------------------------------------------------------------------------------

	// --- field row -----------------------------------
	// - field header
	// - (subform or repetition element) + collapse_expand_button
	// ---------------------------------------

	private View createFieldGui(LinearLayout poiFormFieldContainer, PoiFormField subFormPoiField, PoiFormField poiField) {

		// Input is allowed by default; only the send row and subform recursion pass an explicit
		// flag.
		return createFieldGui(poiFormFieldContainer, subFormPoiField, poiField, true);

	}

	/**
	 * Adds a spacer, an optional label header and a type-specific row to the given container and
	 * returns that container, not the row; repetition instances, subform children and top-level
	 * fields all go through here.
	 */
	private View createFieldGui(LinearLayout poiFormFieldContainer, PoiFormField subFormPoiField, PoiFormField poiField, boolean inputAllowed) {

		// add space before next field

		View emptyLine = new Space(this);
		// 10 dp gap above each field.
		emptyLine.setMinimumHeight(AndroidTaskProvider.dipsToPixels(10));
		poiFormFieldContainer.addView(emptyLine);

		Log.d(TAG, "creating field gui " + poiField.getLabel() + " type " + poiField.getType());

		poiField.getBaseField().getInstanceId();

		// True when a parent field is passed (repetition instances) or the field itself is a
		// subform; then the label header is not added, since those rows show their own label.
		boolean toplevelField = subFormPoiField != null || poiField.getSubFormFormField() != null;

		// --- generate field title gui elements

		View headerView = inflater.inflate(R.layout.form_field_header_row, null);

		if (!toplevelField) {

			final String fieldLabel = poiField.getLabel();

			TextView labelView = (TextView) headerView.findViewById(R.id.fieldHeader);
			labelView.setText(fieldLabel);
			// Blank or null labels hide the label view instead of showing an empty line.
			labelView.setVisibility(fieldLabel == null || fieldLabel.trim().isEmpty() ? View.GONE : View.VISIBLE);

			// --- details info, like last modification date

			TextView modificationView = (TextView) headerView.findViewById(R.id.modified);
			modificationView.setText(poiField.getLastUserValueModificationString());

			// The modification text is set but kept hidden.
			modificationView.setVisibility(View.GONE);

			// --- set headerView
			poiFormFieldContainer.addView(headerView);
		}

		// --- generate field information, like requirements

		TextView requiredView = (TextView) headerView.findViewById(R.id.requirements);
		// Example: empty requirements and no input allowed give "READ ONLY"; empty requirements
		// with input allowed hide the view.
		String requiredTextViewContent = poiField.getRequirementsString();

		requiredTextViewContent += (inputAllowed ? "" : this.READ_ONLY_TEXT);

		requiredView.setText(requiredTextViewContent);
		requiredView.setVisibility(requiredTextViewContent.trim().isEmpty() ? View.GONE : View.VISIBLE);

		// read global user data value if any preset is
		// configured for the field

		final String preFillFromGlobalUserDataValue = getGlobalUserDataValue(poiField.getBaseField());

		// --- generate and insert other gui elements depending on data type

		Fields.FieldTypes fieldType = poiField.getType();

		final TextView requiredTextViewFinal = requiredView;

		View rowView = null;

		switch (fieldType) {

		// ------------- text field types + location type as textfield -------------

		case TEXT_TYPE:
		// Location and email types fall through to NUMBER_TYPE, so all of them share one text row;
		// only LOCATION_TYPE uses the layout with a location picker.
		case LOCATION_TYPE:
		case REPLYTO_EMAIL_FIELD_TYPE:
		case TO_EMAIL_FIELD_TYPE:

			// ------------- number types -------------

		case NUMBER_TYPE:

			final Fields.TextType textField = poiField.getTextFormField();

			rowView = this.inflater.inflate(fieldType == Fields.FieldTypes.LOCATION_TYPE ? R.layout.form_field_location_row : R.layout.form_field_text_row,
					null);

			final AutoCompleteTextView textInput = (AutoCompleteTextView) rowView.findViewById(R.id.textInput);
			// Disabled views still show the stored value but cannot be edited.
			textInput.setEnabled(inputAllowed);

			textInput.setText(textField.getUserValue());

			// --- get string datatype to determine required input method

			BaseDataTypes.FieldDataType dataType = textField.getDataType();

			// --- e-mail

			if (fieldType == Fields.FieldTypes.TO_EMAIL_FIELD_TYPE || fieldType == Fields.FieldTypes.REPLYTO_EMAIL_FIELD_TYPE
					|| dataType == BaseDataTypes.FieldDataType.EMAIL) {
				// Email types and EMAIL data get an email hint and input type.
				textInput.setHint("Email: example@domain.com");
				textInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}

			// --- phone

			if (dataType == BaseDataTypes.FieldDataType.PHONE) {
				// The data type checks run in order, so a later match replaces an earlier input
				// type, e.g. a TO_EMAIL field with PHONE data ends up with the phone keyboard.
				textInput.setInputType(InputType.TYPE_CLASS_PHONE);
			}

			// --- decimal/double

			if (dataType == BaseDataTypes.FieldDataType.DECIMAL) {
				// The flags are distinct bits, so adding them gives the same value as combining
				// them bitwise.
				textInput.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL + InputType.TYPE_NUMBER_FLAG_SIGNED);
			}

			// --- int

			if (dataType == BaseDataTypes.FieldDataType.INTEGER) {
				textInput.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED);
			}

			// --- set predefined values as a dropdown list to chose from if
			// defined

			ArrayAdapter<String> valuesAdapter = null;
			// With predefined values, a single confirmed tap opens the full value list; the same
			// adapter also drives autocomplete.
			if (textField.hasPredefinedValues()) {

				List<String> values = textField.getPredefinedValues();

				valuesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, values.toArray(new String[values.size()]));

				final ArrayAdapter<String> valuesAdapterFinal = valuesAdapter;

				// --- run UI thread

				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {

						// --- TextView click leads to dropdown value list view
						textInput.setOnTouchListener(new View.OnTouchListener() {

							// The gesture detector is created per field, inside its own touch
							// listener.
							GestureDetector gd = new GestureDetector(PoiFormInput.this, new GestureTap());

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								// A double tap returns false, so that touch falls through to the
								// view's normal handling.
								return gd.onTouchEvent(event);
							}

							class GestureTap extends GestureDetector.SimpleOnGestureListener {
								@Override
								public boolean onDoubleTap(MotionEvent even) {
									return false;
								}

								@Override
								public boolean onSingleTapConfirmed(MotionEvent e) {

									// Restores the predefined values adapter in case the history
									// button had replaced it.
									showDropdownValuesList(textField, textInput, valuesAdapterFinal);
									return true;
								}
							}
						});

						textInput.setAdapter(valuesAdapterFinal);
					}
				});

			}

			// Null when there are no predefined values, which leaves the field without
			// autocomplete.
			final ArrayAdapter<String> configuredAdapter = valuesAdapter;

			// --- run UI thread

			AndroidTaskProvider.runOnUiThread(new Runnable() {
				public void run() {

					// Runs after the predefined values task, setting the same adapter again.
					textInput.setAdapter(configuredAdapter);

					textInput.addTextChangedListener(new TextWatcher() {
						// Debounce counter: each change increments it and posts a 300 ms task that
						// decrements it, and only the task that brings it to 0 handles the input;
						// e.g. keystrokes at 0, 100 and 200 ms are handled once, at 500 ms.
						private int newCharsAlreadyArrivedCount = 0;

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						public void afterTextChanged(final Editable mt) {
							synchronized (textInput) {
								++newCharsAlreadyArrivedCount;
							}

							// only handle the input after typing paused
							PoiFormInput.this.guiHandler.postDelayed(new Runnable() {
								public void run() {
									synchronized (textInput) {
										--newCharsAlreadyArrivedCount;

										if (newCharsAlreadyArrivedCount == 0) {

											// mt is the live Editable, so its text is read when
											// the delayed task runs and therefore holds the final
											// input.
											PoiFormInput.this.handleNewUserValueInput(mt.toString().trim(), textInput, textField, poiField,
												preFillFromGlobalUserDataValue, requiredTextViewFinal);
										}
									}
								}
							}, 300);
						}
					});

					// handle edit end and add to value history

					textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						// On losing focus a valid formatted value is stored at the front of the
						// field's history.
						@Override
						public void onFocusChange(View arg0, boolean hasFocus) {

							if (!hasFocus) {

								if (textField.allFillRequirementsMet()) {
									// store user value to history
									PoiFormInput.this.addValueToHistory(textField.getFormattedUserValue(), textField);
								}
							}
						}
					});
				}
			});

			// --- field data input location picker

			if (fieldType == Fields.FieldTypes.LOCATION_TYPE) {
				// Only one location pick can be pending; the shared reference tells
				// onActivityResult which field gets the result text.
				rowView.findViewById(R.id.locationPicker).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// hand over reference to last used location field
						locationResultTextFieldView = textInput;

						Intent i = new Intent(PoiFormInput.this, LocationDataPickerActivity.class);
						startActivityForResult(i, PoiFormInput.FORMS_LOCATION_PICKER_REQUEST_CODE);
					}
				});
			}

			// --- show last entered values history

			View showHistoryButton = rowView.findViewById(R.id.showHistory);

			// Shows the history list by replacing the field's adapter until another adapter is
			// set.
			showHistoryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String[] historyValues = PoiFormInput.this.getValueHistoryDropdownContent(textField);

					@SuppressWarnings({ "unchecked", "rawtypes" })
					ArrayAdapter<String> inputFieldHistoryAdpater = new ArrayAdapter(
							PoiFormInput.this, R.layout.form_history_dropdown_item_1line, historyValues);

					textInput.setAdapter(inputFieldHistoryAdpater);
					textInput.showDropDown();
				}
			});

			// visibility of showHistoryButton:

			String[] historyContent = PoiFormInput.this.getValueHistoryDropdownContent(textField);
			// Visibility is decided once when the row is built, so values added to the history
			// later do not show the button until the form is rebuilt.
			showHistoryButton.setVisibility(historyContent.length > 0 ? View.VISIBLE : View.GONE);

			// --- clear entered text

			View clearFieldButton = rowView.findViewById(R.id.clearField);

			clearFieldButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clearing triggers the text watcher, so the empty value is stored after the
					// debounce.
					textInput.setText("");
				}
			});

			// --- set global user data input value presets

			String currentText = textInput.getText().toString();

			// The preset is written only when it is non-empty and the field is empty or already
			// equal to it; e.g. a typed "x" is kept, while an empty field receives the stored
			// preset.
			if (preFillFromGlobalUserDataValue != null && !preFillFromGlobalUserDataValue.isEmpty() &&

					(currentText == null || currentText.isEmpty() || currentText.equals(preFillFromGlobalUserDataValue))) {

				textInput.setText(preFillFromGlobalUserDataValue);
				// Marks the field as showing the preset by colouring its text and setting the
				// preset indicator.
				this.adjustPrefillIndicator(poiField, textInput, true);

			}

			// Runs for every text row so its requirements indicator matches the initial value.
			this.adjustRequirementsIndicator(poiField, requiredTextViewFinal, textField.allFillRequirementsMet());

			break;

		// --------------------------------------------------------------------
		// date field
		// --------------------------------------------------------------------

		case TIMEPOINT_TYPE:

			// Date fields reuse the text debounce; values are also accepted from the date dialog,
			// the today button and the history.
			final Fields.TimePointType dateField = poiField.getTimePointFormField();

			rowView = this.inflater.inflate(R.layout.form_field_timepoint_row, null);
			final AutoCompleteTextView dateTextView = (AutoCompleteTextView) rowView.findViewById(R.id.dateTextView);

			// Shows the stored date in its formatted form.
			dateTextView.setText(dateField.getFormattedUserValue());

			// Same 300 ms debounce as text fields, but a valid value is added to the history right
			// after it is handled.
			dateTextView.addTextChangedListener(new TextWatcher() {
				private int newCharsAlreadyArrivedCount = 0;

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(final Editable mt) {
					synchronized (dateTextView) {
						++newCharsAlreadyArrivedCount;
					}

					PoiFormInput.this.guiHandler.postDelayed(new Runnable() {
						public void run() {
							synchronized (dateTextView) {
								--newCharsAlreadyArrivedCount;

								if (newCharsAlreadyArrivedCount == 0) {
									// this catches manual entered dates:

									PoiFormInput.this.handleNewUserValueInput(mt.toString().trim(), dateTextView, dateField, poiField,
										preFillFromGlobalUserDataValue, requiredTextViewFinal);

									if (dateField.allFillRequirementsMet()) {
										// store user value to history
										PoiFormInput.this.addValueToHistory(dateField.getFormattedUserValue(), dateField);
									}
								}
							}
						}
					}, 300);
				}
			});

			// handle edit end for manual value input

			dateTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				// On losing focus a valid date is added to the history again; addValueToHistory
				// moves an existing entry to the front instead of duplicating it.
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {

					if (!hasFocus) {

						if (dateField.allFillRequirementsMet()) {
							// store user value to history
							PoiFormInput.this.addValueToHistory(dateField.getFormattedUserValue(), dateField);
						}
					}
				}
			});

			// The whole date frame opens the date dialog when clicked.
			View dateFrame = rowView.findViewById(R.id.dateFrame);
			dateFrame.setClickable(true);

			dateFrame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The picker writes the chosen date into the field and refreshes the
					// requirements indicator.
					new FormFieldDatePicker(poiField, dateTextView, requiredTextViewFinal).showDialog();

				}
			});

			// --- set current date button

			View setTodayButton = rowView.findViewById(R.id.setToday);

			// Stores the current date directly; the setText below also triggers the text watcher,
			// which then finds the text equal to the stored value and only refreshes the
			// indicators.
			final View.OnClickListener setTodayListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Date now = Calendar.getInstance().getTime();
					dateField.setUserValue(now);
					dateTextView.setText(dateField.getFormattedUserValue());
					PoiFormInput.this.adjustRequirementsIndicator(poiField, requiredTextViewFinal, dateField.allFillRequirementsMet());

					// store user value to history
					PoiFormInput.this.addValueToHistory(dateField.getFormattedUserValue(), dateField);

					// Direct value changes mark the form modified here because the watcher only
					// does so when the text differs from the stored value.
					PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

					PoiFormInput.this.updateFormModificationDate();

				}

			};

			setTodayButton.setOnClickListener(setTodayListener);

			// --- clear input

			View clearFieldButton2 = rowView.findViewById(R.id.clearField);

			clearFieldButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clears the stored date and shows whatever formatted text the field gives for
					// no value.
					dateField.setUserValue(null);
					dateTextView.setText(dateField.getFormattedUserValue());
					PoiFormInput.this.adjustRequirementsIndicator(poiField, requiredTextViewFinal, dateField.allFillRequirementsMet());

					PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

					PoiFormInput.this.updateFormModificationDate();
				}
			});

			// --- show last entered values history

			View showHistoryButton2 = rowView.findViewById(R.id.showHistory);

			// Same history dropdown as text fields but with the platform's one-line item layout.
			showHistoryButton2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					String[] historyValues = PoiFormInput.this.getValueHistoryDropdownContent(dateField);

					@SuppressWarnings({ "unchecked", "rawtypes" })
					ArrayAdapter<String> inputFieldHistoryAdpater = new ArrayAdapter(
							PoiFormInput.this, android.R.layout.simple_dropdown_item_1line, historyValues);

					dateTextView.setAdapter(inputFieldHistoryAdpater);
					dateTextView.showDropDown();
				}
			});

			// visibility of showHistoryButton:

			historyContent = PoiFormInput.this.getValueHistoryDropdownContent(dateField);
			// As with text rows, visibility is decided once at build time.
			showHistoryButton2.setVisibility(historyContent.length > 0 ? View.VISIBLE : View.GONE);

			// --- set global user data input value presets

			currentText = dateTextView.getText().toString();

			// Same preset rule as for text fields, applied to the formatted date text.
			if (preFillFromGlobalUserDataValue != null && !preFillFromGlobalUserDataValue.isEmpty() &&

					(currentText == null || currentText.isEmpty() || currentText.equals(preFillFromGlobalUserDataValue))) {

				dateTextView.setText(preFillFromGlobalUserDataValue);
				this.adjustPrefillIndicator(poiField, dateTextView, true);

			}

			// Keeps the date row's requirements indicator in line with its initial value.
			this.adjustRequirementsIndicator(poiField, requiredTextViewFinal, dateField.allFillRequirementsMet());

			break;

		// --------------------------------------------------------------------
		// binary root field
		// --------------------------------------------------------------------

		case BINARY_TYPE:

			// ----------------------------------
			// label
			// display and set/start creation
			// delete
			// ----------------------------------

			final File baseFolder = this.getCurrentPoiForm().getPoiFormInstanceDataStore();

			// The binary value is a file name; its file lives in the form instance's data store
			// folder.
			final Fields.BinaryType binaryField = poiField.getBinaryFormField();

			final BaseDataTypes.FieldDataType fieldDataType = binaryField.getDataType();

			// Each row has its own capture info with all of the field's input sources; the start
			// methods copy it into this.captureInfo for the result handling.
			final CaptureInformation captureInfo = new CaptureInformation(binaryField, baseFolder);

			rowView = this.inflater.inflate(R.layout.form_field_binary_element_row, null);

			final View binaryFileFrameFinal = rowView.findViewById(R.id.binaryFileFrame);
			// onActivityResult later finds the thumbnail through this frame.
			captureInfo.fieldView = binaryFileFrameFinal;

			final ImageView binaryFileThumbnail = (ImageView) binaryFileFrameFinal.findViewById(R.id.binaryFileThumbnail);
			// Tapping the thumbnail opens images in the gallery overlay and PDFs in an external
			// viewer; the views are disabled while this runs and re-enabled right after.
			binaryFileThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					binaryFileThumbnail.setEnabled(false);
					binaryFileFrameFinal.setEnabled(false);

					File imageFile = PoiFormField.getBinaryFieldFile(binaryField, baseFolder);

					List<LabelledImage> imageList = new ArrayList<>();

					if (imageFile != null && imageFile.exists()) {

						// MIXED fields count as images only when the stored file's actual MIME
						// type is an image type.
						boolean isImage = fieldDataType == BaseDataTypes.FieldDataType.MIXED && binaryField.getActualMimeType().type.isImageType();

						if (fieldDataType == BaseDataTypes.FieldDataType.PICTURE || isImage) {
							// Full-size images are limited to 80 % of the screen, see
							// createControls.
							LabelledImage image = new LabelledImage(imageFile, PoiFormInput.FULL_RES_IMAGE_WIDTH, PoiFormInput.FULL_RES_IMAGE_HEIGHT, "",
									"");

							imageList.add(image);

							MediaGalleryOverlay.ImageGallerySettings settings = new MediaGalleryOverlay.ImageGallerySettings();
							// The overlay is cleared first so only this one image is shown,
							// starting at index 0.
							PoiFormInput.mediaGallery.clearGalleryImages();
							PoiFormInput.mediaGallery.setupInfoScreenPicDialog("", imageList, settings, 0);
							PoiFormInput.mediaGallery.showGalleryOverlay(true);
						}

						else if (binaryField.getActualMimeType().type == BaseDataTypes.BinaryMimeType.MimeType.APPLICATION_PDF) {

							Intent file_view_intent = new Intent(Intent.ACTION_VIEW);
							file_view_intent.setType("application/pdf");
							// The read grant lets the chosen viewer open the content URI.
							file_view_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// The authority is the package name plus ".fileProvider", which must
							// match the FileProvider declared for the app.
							Uri photoURI = FileProvider.getUriForFile(AndroidTaskProvider.getActivityContext(),
									AndroidTaskProvider.getActivityContext().getPackageName() + ".fileProvider", imageFile);

							file_view_intent.setData(photoURI);
							AndroidTaskProvider.getActivityContext().startActivity(Intent.createChooser(file_view_intent, ""));

						} else {

							AndroidTaskProvider.informUserLong("field type " + fieldDataType + " not implemented yet");
							Log.d(TAG, "Unsupported file type to show");
						}
					}

					// The views are re-enabled right after starting, without waiting for the
					// overlay or viewer to close.
					binaryFileThumbnail.setEnabled(true);
					binaryFileFrameFinal.setEnabled(true);
				}
			});

			// ---- register set file functionality

			View setBinaryFileButton = rowView.findViewById(R.id.setBinaryFile);

			// Ignored while a file is shown, so the user must clear the field first; otherwise the
			// allowed MIME types pick the flow: images and PDF ask which, images only go to the
			// camera or gallery, PDF only to the file picker.
			setBinaryFileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// file already set
					if (binaryFileFrameFinal.getVisibility() == View.VISIBLE) {
						return;
					}

					boolean containsImageTypes = false;
					boolean containsPdfType = false;

					// Scans every allowed MIME type once, setting each flag if any type matches.
					for (BaseDataTypes.BinaryMimeType.MimeType mimeType : Fields.BinaryType.extractEnums(binaryField.getMimeTypes())) {
						containsImageTypes = containsImageTypes || mimeType.isImageType();
						containsPdfType = containsPdfType || mimeType == BaseDataTypes.BinaryMimeType.MimeType.APPLICATION_PDF;
					}

					if (containsImageTypes && containsPdfType) {
						PoiFormInput.this.startTakePictureOrPdfNote(captureInfo);
					} else if (containsImageTypes) {
						PoiFormInput.this.startTakePictureNote(captureInfo, null);
					} else if (containsPdfType) {
						PoiFormInput.this.startSelectPdf(captureInfo);
					}

					else {
						AndroidTaskProvider.informUserLong("only image and pdf files are implemented");
						Log.d(TAG, "Unsupported field capture file type(s)");
					}
				}
			});

			// ---- register reset functionality

			View resetBinaryFileButton = rowView.findViewById(R.id.clearField);

			// Removes the thumbnail, hides the frame, deletes the file and resets the field value.
			resetBinaryFileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					binaryFileThumbnail.setImageBitmap(null);
					binaryFileFrameFinal.setVisibility(View.GONE);

					PoiFormInput.this.deleteBinaryFieldFile(binaryField, baseFolder);
				}
			});

			// ---- show thumbnail for an existing file

			File imageFile = PoiFormField.getBinaryFieldFile(binaryField, baseFolder);

			// Stays null for missing files and unsupported types, which keeps the frame hidden.
			Bitmap thumbnail = null;

			if (imageFile != null && imageFile.exists()) {

				BaseDataTypes.BinaryMimeType.MimeType fileMimeType = binaryField.getActualMimeType().type;

				// Images get a sampled thumbnail of the file itself, PDFs a fixed document symbol.
				if (fileMimeType.isImageType()) {

					thumbnail = AndroidTaskProvider.getSampledBitmap(imageFile, PoiFormInput.THUMBNAIL_SIZE, PoiFormInput.THUMBNAIL_SIZE);
				} else if (fileMimeType == BaseDataTypes.BinaryMimeType.MimeType.APPLICATION_PDF) {

					thumbnail = AndroidTaskProvider.getSampledBitmap(R.drawable.show_documents_pdf_symbol, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

				} else {
					Log.d(TAG, "Unsupported file type to show symbol: " + fileMimeType);
				}
			} else {
				// A value whose file is missing is reset here, which also updates the form's last
				// modified date while the form is being built.
				this.deleteBinaryFieldFile(binaryField, baseFolder);
			}

			binaryFileThumbnail.setImageBitmap(thumbnail);

			// The frame's visibility doubles as the has-file flag checked by the set button.
			binaryFileFrameFinal.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);

			break;

		// --------------------------------------------------------------------
		// repetition elements
		// --------------------------------------------------------------------

		case REPETITION_ELEMENT_TYPE:

			// Shows existing instances as numbered rows plus an add button limited by the maximum
			// instance count.
			final Fields.RepetitionElementType repetitionField = poiField.getRepetitionFormField();

			rowView = this.inflater.inflate(R.layout.form_field_repetition_element_row, null);

			List<Fields.Field> repetitionInstances = repetitionField.getInstances();
			// A null instance list counts as zero instances.
			int repetitionElementsCount = repetitionInstances != null ? repetitionInstances.size() : 0;

			final LinearLayout repetionInstancesStub = (LinearLayout) rowView.findViewById(R.id.repetionInstancesStub);

			final View addRepetitionInstanceFrameFinal = rowView.findViewById(R.id.addRepetitionInstanceFrame);

			if (repetitionElementsCount > 0) {

				for (int i = 0; i < repetitionElementsCount; i++) {

					Fields.Field repetitionfilledTemplateInstance = repetitionInstances.get(i);

					PoiFormField repetitionfilledTemplateInstancePoiFormField = new PoiFormField(repetitionfilledTemplateInstance, repetitionField);

					// Each existing instance is wrapped with the repetition field as parent, so
					// its row has no separate label header.
					this.fillRepetitionInstanceRow(repetitionField, repetionInstancesStub, repetitionfilledTemplateInstancePoiFormField,
						addRepetitionInstanceFrameFinal, requiredTextViewFinal);

				}
			}

			// --- init/append ( next template ) instance view

			updateAddNewRepetitionInstanceButton(repetitionField, repetionInstancesStub, addRepetitionInstanceFrameFinal, requiredTextViewFinal);

			// The repetition field's indicator reflects whether all of its instances meet their
			// requirements.
			this.adjustRequirementsIndicator(poiField, requiredTextViewFinal, repetitionField.allFillRequirementsMet());

			break;

		// --------------------------------------------------------------------
		// subform root field
		// --------------------------------------------------------------------

		case SUBFORM_TYPE:

			// Shows the subform label with a toggle that shows or hides its child fields, which
			// load through placeholders like top-level fields.
			final Fields.SubformType subFormField = poiField.getSubFormFormField();

			// --- inflate form header row

			rowView = this.inflater.inflate(R.layout.form_field_subform_row, null);

			TextView elementLabel = (TextView) rowView.findViewById(R.id.subFormElementLabel);
			elementLabel.setText(subFormField.getLabel());

			ToggleButton expandToggle = (ToggleButton) rowView.findViewById(R.id.expandSubFormToggle);
			// Unchecked before the listener is attached, so this call does not fire it; the later
			// setChecked(true) does and shows the stub.
			expandToggle.setChecked(false);

			// --- set expand/collapse functionality

			LinearLayout subformInstancesStub = (LinearLayout) rowView.findViewById(R.id.subFormInstancesStub);

			final LinearLayout subFormFieldsStub = subformInstancesStub;

			final ToggleButton subformExpandToggle = expandToggle;
			subformExpandToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (subformExpandToggle.isChecked()) {
						subFormFieldsStub.setVisibility(View.VISIBLE);
					} else {
						subFormFieldsStub.setVisibility(View.GONE);
					}
				}
			});

			// --- create subform input fields

			List<Fields.Field> subFormFields = subFormField.getFields();

			for (int i = 0; i < subFormFields.size(); i++) {

				// Child placeholders are registered in activeLoadingFields too, so the header
				// spinner also waits for subform fields.
				final ProgressBar tempLoadingField = this.startTempLoadingField(subformInstancesStub);

				final Fields.Field subField = subFormFields.get(i);

				// Position of this child's placeholder inside the subform stub, used for the later
				// swap.
				final int currentSubFormFieldIdx = subformInstancesStub.getChildCount() - 1;

				final LinearLayout dbgViewParent = subformInstancesStub;

				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {

						LinearLayout poiFormFieldContainer = new LinearLayout(PoiFormInput.this);
						poiFormFieldContainer.setOrientation(LinearLayout.VERTICAL);

						PoiFormField subFormPoiFormFormField = new PoiFormField(subField, subFormField);

						Log.d(TAG, "creating subform field " + subFormPoiFormFormField.getLabel() + " type " + subFormPoiFormFormField.getType());

						// inputAllowed is passed down, so subform children follow the parent's
						// editability.
						createFieldGui(poiFormFieldContainer, null, subFormPoiFormFormField, inputAllowed);

						PoiFormInput.this.adujstFinishedLoadingFields(dbgViewParent, poiFormFieldContainer, currentSubFormFieldIdx, tempLoadingField);
					}
				});

			}

			// --- init subFormfieldsStub view
			// need to init this view after childviews were initialised

			subformExpandToggle.setChecked(true);

			// set expand/collapse upon label click

			rowView.findViewById(R.id.subFormElementLabel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicking the label toggles like the toggle button itself, firing the same
					// listener.
					subformExpandToggle.toggle();
				}
			});

			break;

		default:
			// Other types get only the spacer and header, no input row.
			break;
		}

		if (rowView != null) {

			// set no input allowed guard

			View inputNotAllowedGuard = rowView.findViewById(R.id.inputNotAllowedGuard);
			// views without inputNotAllowedGuard can also occur here
			if (inputNotAllowedGuard != null) {
				// Visible guard views block input on rows where it is not allowed.
				inputNotAllowedGuard.setVisibility(inputAllowed ? View.GONE : View.VISIBLE);
			}

			// The row follows the header in the container.
			poiFormFieldContainer.addView(rowView);
		}

		return poiFormFieldContainer;
	}

	// --------------------------------------------------------------------------------
	// handleNewUserValueInput( )
	// --------------------------------------------------------------------------------

	private void handleNewUserValueInput(String userEnteredText, AutoCompleteTextView view, Fields.Field f, PoiFormField pf, String preFillValue,
			TextView requirements) {

		// Takes a debounced text value: text still holding the preset marker is rewritten without
		// it, which triggers the watcher again; otherwise a changed value is stored, the form is
		// marked modified, and the preset colour and requirements indicator are refreshed.
		view.requestFocus();

		String plainTextInput = userEnteredText.replaceAll("< preset >", "").trim();

		// Rewriting the text re-enters this method via the text watcher, this time with the plain
		// value.
		if (!userEnteredText.isEmpty() && !userEnteredText.equals(plainTextInput)) {
			view.setText(plainTextInput);

			// remove list after setting text to prevent it from popping up
			view.dismissDropDown();

		} else {

			String formerValue = f.getFormattedUserValue();

			if (formerValue == null || !formerValue.equals(userEnteredText)) {

				// A value the field rejects puts the stored formatted value back into the view.
				if (!f.setUserValueString(userEnteredText)) {
					if (!view.getText().equals(f.getFormattedUserValue())) {
						view.setText(f.getFormattedUserValue());
					}
				}

				// The modified date is updated only when the value differs from the stored one.
				PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

				PoiFormInput.this.updateFormModificationDate();
			}

			// show grey highlight only if user text equals the pre fill string
			// value
			adjustPrefillIndicator(pf, view, userEnteredText.equals(preFillValue));

			// The requirements indicator follows the field's fill rules after the change.
			adjustRequirementsIndicator(pf, requirements, f.allFillRequirementsMet());
		}
	}

	/**
	 * Returns the key of the first data source of global-user-data type, or null when there is
	 * none.
	 */
	private static Preferences.GlobalUserDataKeys getGlobalUserDataKey(Fields.Field field) {

		List<BaseDataTypes.DataSource> dataSources = field.getInputDataSources();

		if (dataSources == null) {
			return null;
		}

		for (BaseDataTypes.DataSource ds : dataSources) {
			if (ds.getType() == BaseDataTypes.InputDataSource.GLOBAL_USER_DATA_SOURCE) {
				// Maps the source's key string onto the preference key enum.
				return Preferences.GlobalUserDataKeys.fromString(ds.getKey());
			}
		}

		return null;
	}

	/**
	 * Returns the stored preference value for the field's global-user-data key, or null when the
	 * field has none or nothing is stored.
	 */
	private static String getGlobalUserDataValue(Fields.Field field) {
		// check for global user data input values
		// that we can prefill
		Preferences.GlobalUserDataKeys globalUserDataKey = getGlobalUserDataKey(field);

		if (globalUserDataKey != null) {
			return AndroidTaskProvider.getPreferences().getString(globalUserDataKey.key, null);
		}

		return null;
	}

	// --------------------------------------------------------------------------------
	// adjustPrefillIndicator( )
	// --------------------------------------------------------------------------------

	private void adjustPrefillIndicator(PoiFormField pf, TextView requirements, boolean isGlobalUserDataPreFillValue) {

		// show prefill color if field value == prefill value

		int basicTextColor = this.getStandardInputTextColor();

		// Despite the parameter name, callers pass the input view, whose text colour marks preset
		// values.
		int prefillTextColor = this.getPrefillInputTextColor();

		if (isGlobalUserDataPreFillValue) {

			// Preset text is shown in the prefill colour and the field gets the preset indicator.
			requirements.setTextColor(prefillTextColor);

			pf.setUserInformationElement(PRESET_TEXT_INDICATOR);
		} else {
			// The reset runs only when the colour differs, and removes the preset indicator at the
			// same time.
			if (requirements.getCurrentTextColor() != basicTextColor) {
				requirements.setTextColor(basicTextColor);
				pf.removeUserInformationElements(PRESET_TEXT_INDICATOR);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// adjustRequirementsIndicator( )
	// --------------------------------------------------------------------------------

	private void adjustRequirementsIndicator(PoiFormField pf, TextView requirements, boolean requirementsMet) {

		// Set error flag on empty required field
		if (requirements != null) {

			// An empty error string shows the error icon without a message.
			if (!requirementsMet) {
				// force update
				requirements.setError("");
			} else {
				requirements.setError(null);
			}

		}

		String requirementsText = requirements.getText().toString();

		if (pf != null) {
			// With a field given, the text becomes its requirements string, so any READ ONLY
			// suffix from createFieldGui is replaced; the view below shows when the text is
			// non-empty or requirements are unmet, since && binds tighter than ||.
			requirementsText = pf.getRequirementsString();
			requirements.setText(requirementsText);
		}

		// --- show empty required fields or required fields with failure
		// outcome:

		requirements.setVisibility(requirementsText != null && !requirementsText.isEmpty() || !requirementsMet ? View.VISIBLE : View.GONE);

		// --- update form from this update -> info
		PoiForm parentForm = this.getCurrentPoiForm();
		// Reports this field's state to the form, then the header refresh compares the form's
		// overall requirement state.
		parentForm.updateOneRequirementMetManually(requirementsMet);
		this.updateFormModificationDate();
	}

	// --------------------------------------------------------------------------------
	// showDropdownValuesList( )
	// --------------------------------------------------------------------------------

	private void showDropdownValuesList(Fields.Field f, AutoCompleteTextView textInput, ArrayAdapter<String> valuesAdapterFinal) {

		// For fields that accept their own values, focus moves to the field, the caret to its end,
		// and the keyboard is forced open.
		if (f.userValuesAllowed()) {

			textInput.requestFocus();
			textInput.setSelection(textInput.getText().length());

			// show soft input

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		// set empty filter to show entire list

		if (textInput.getText().length() > 0) { // empty filter shows full list else filter for text fragment in list
			// A null filter clears the text filter so the full list shows even when the field has
			// text.
			valuesAdapterFinal.getFilter().filter(null);
		}

		// Sets the predefined adapter again in case the history adapter replaced it.
		textInput.setAdapter(valuesAdapterFinal);

		// force text list into view:
		textInput.showDropDown();
	}

	// --------------------------------------------------------------------------------
	// addValueToHistory( )
	// --------------------------------------------------------------------------------

	private void addValueToHistory(String value, Fields.Field f) {

		// Most-recent-first history: blank values are ignored and an existing entry moves to the
		// front, e.g. [b, a, c] plus a gives [a, b, c].
		if (value != null && value.trim().length() > 0) {
			value = value.trim();
			LinkedHashSet<String> valueHistory = this.getValueHistory(f);
			List<String> histList = new ArrayList<>(valueHistory);
			histList.remove(value);
			histList.add(0, value);

			// saveValueHistory keeps only the first five entries.
			this.saveValueHistory(f, histList);
		}
	}

	// --------------------------------------------------------------------------------
	// saveValueHistory( )
	// --------------------------------------------------------------------------------

	private final String VALUE_HISTORY_SEPARATOR = "=#=#=";

	/**
	 * Each stored entry is followed by the separator, e.g. [a, b] gives "a=#=#=b=#=#="; fields
	 * without a unique name have no history.
	 */
	private void saveValueHistory(Fields.Field f, List<String> histList) {

		String uniqueName = f.getUniqueName();

		if (uniqueName == null || uniqueName.isEmpty()) {
			Log.e(TAG, "field without uniqueName cannot have a history!");
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Caps the stored list at MAX_VALUE_HISTORY_SIZE entries, e.g. 7 values store only the
		// first 5.
		for (int i = 0; i < Math.min(histList.size(), this.MAX_VALUE_HISTORY_SIZE); ++i) {
			sb.append(histList.get(i)).append(VALUE_HISTORY_SEPARATOR);
		}

		Preferences pf = AndroidTaskProvider.getPreferences();
		// The unique name is the preference key.
		pf.setString(uniqueName, sb.toString());
	}

	// --------------------------------------------------------------------------------
	// getValueHistory( )
	// --------------------------------------------------------------------------------

	private LinkedHashSet<String> getValueHistory(Fields.Field f) {

		// Reads the stored history in order, dropping empty entries and duplicates, and strips
		// preset markers from old entries, writing the cleaned list back when needed.
		LinkedHashSet<String> history = new LinkedHashSet<>();
		boolean updateHistory = false;

		String uniqueName = f.getUniqueName();

		if (uniqueName != null) {

			Preferences pf = AndroidTaskProvider.getPreferences();
			String historyValue = pf.getString(uniqueName, null);
			if (historyValue != null && historyValue.length() > 0) {
				// split takes a regex, but the separator has no special characters; trailing empty
				// parts are dropped, so "a=#=#=b=#=#=" gives [a, b].
				String[] histElements = historyValue.split(VALUE_HISTORY_SEPARATOR);

				for (String hel : histElements) {
					if (hel.length() > 0) {

						// fix history entries containing the preset indicator
						Log.i(TAG, "element: '" + hel + "'");
						// First removes the marker with its surrounding spaces; if the marker is
						// still there, the original entry is cleaned with the marker minus its
						// trailing space, e.g. "x < preset >" becomes "x".
						if (hel.contains("< preset >")) {
							String hst = hel.replaceAll(PRESET_TEXT_INDICATOR, "");

							if (hst.contains("< preset >")) { // indicator without trailing whitespace?
								// Removes trailing whitespace from the indicator, giving " <
								// preset >".
								String presetWithoutWhitespace = PRESET_TEXT_INDICATOR.replaceFirst("\\s++$", "");
								hst = hel.replaceAll(presetWithoutWhitespace, "");
							}

							boolean unchanged = hel.equals(hst);
							updateHistory = !unchanged;

							if (!unchanged) {
								Log.i(TAG, "replaced '" + hel + "' -> '" + hst + "'");
								hel = hst;
							} else {
								Log.e(TAG, "indicator replacement failed: '" + hel + "' -> '" + hst + "'");
							}
						}

						history.add(hel);
					}
				}

				if (updateHistory) {
					// Writes the cleaned history back so later reads need no further rewriting.
					this.saveValueHistory(f, new ArrayList<>(history));
				}
			}
		}

		return history;
	}

	/**
	 * Puts the preset value first and the history after it without repeating the preset, e.g.
	 * preset p with history [a, p, b] gives [p, a, b].
	 */
	private String[] getValueHistoryDropdownContent(Fields.Field field) {

		List<String> dropdownContent = new ArrayList<>();
		LinkedHashSet<String> valueHistory = this.getValueHistory(field);

		String globalUserDataDefinedValue = getGlobalUserDataValue(field);

		if (globalUserDataDefinedValue != null) {

			if (valueHistory.size() > 0) {

				if (valueHistory.contains(globalUserDataDefinedValue)) { // do not show value twice
					LinkedHashSet<String> dedupeHistory = new LinkedHashSet<>(valueHistory);
					dedupeHistory.remove(globalUserDataDefinedValue);
					dropdownContent.addAll(dedupeHistory);
				} else {
					dropdownContent.addAll(valueHistory);
				}
			}

			// always show global value at first place
			dropdownContent.add(0, globalUserDataDefinedValue);
		} else {
			dropdownContent.addAll(valueHistory);
		}

		return dropdownContent.toArray(new String[dropdownContent.size()]);
	}

	// --------------------------------------------------------------------------------
	// deleteBinaryFieldFile( )
	// --------------------------------------------------------------------------------

	private void deleteBinaryFieldFile(Fields.BinaryType binaryField, File baseFolder) {

		// Deletes the file if it exists, resets the field value and marks the form modified.
		File binaryFieldFile = PoiFormField.getBinaryFieldFile(binaryField, baseFolder);
		if (binaryFieldFile != null && binaryFieldFile.exists()) {
			binaryFieldFile.delete();
		}

		// --- reset value in binary field
		binaryField.setUserValue(null, null);

		// Resetting the value counts as a form modification and refreshes the header.
		PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

		PoiFormInput.this.updateFormModificationDate();
	}

	// --------------------------------------------------------------------------------
	// createNewBinaryFieldFile( )
	// --------------------------------------------------------------------------------

	private File createNewBinaryFieldFile(Fields.BinaryType binaryField, File baseFolder, BaseDataTypes.BinaryMimeType.MimeType fileMimeType) {

		// clear former file:
		deleteBinaryFieldFile(binaryField, baseFolder);

		// Deletes the old file, then names the new one after the field's instance id plus the MIME
		// type's extension, e.g. "f12." plus ext, inside baseFolder.
		String newFileSuffix = fileMimeType.getFileExtension();
		binaryField.setUserValue(new File(binaryField.getInstanceId() + "." + newFileSuffix), fileMimeType);

		File binaryFileName = binaryField.getUserValue();
		// The value holds only the file name; the absolute file is rebuilt under baseFolder.
		File binaryFile = binaryFileName != null ? new File(baseFolder.getAbsolutePath(), binaryFileName.getName()) : null;

		PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

		// Creating the file counts as a modification and refreshes the header.
		PoiFormInput.this.updateFormModificationDate();

		return binaryFile;
	}

	// --------------------------------------------------------------------------------
	// updateAddNewRepetitionInstanceButton( )
	// --------------------------------------------------------------------------------

	private void updateAddNewRepetitionInstanceButton(final Fields.RepetitionElementType repetitionField, LinearLayout repetionInstancesStub,
			final View addRepetitionInstanceFrame, TextView requiredTextViewFinal) {

		// Counts rows in the stub, placeholders included, and shows the add button only while more
		// instances are allowed, e.g. a maximum of 3 with 2 rows shows the button numbered "3."
		// and hides it at 3 rows.
		int repetitionElementsCount = repetionInstancesStub.getChildCount();

		Integer maxAllowedInstancesCount = repetitionField.getMaxAllowedInstances();

		final Fields.Field repetitionTemplate = repetitionField.getTemplate();
		final PoiFormField repetitionPoiFormField = new PoiFormField(repetitionField, null);

		// Without a maximum the button appears whenever a template exists.
		if ((repetitionTemplate != null && maxAllowedInstancesCount == null) || repetitionElementsCount < maxAllowedInstancesCount) {

			// add for each repetition click a new instance

			addRepetitionInstanceFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// instance = template is enough for repetition element
					// elements
					Fields.Field f = repetitionTemplate;
					// A new instance is created from the template with the repetition field as
					// parent.
					final PoiFormField newRepetitionInstancePFF = new PoiFormField(f, repetitionField).createNewInstance();

					// The field decides whether the instance is accepted; a rejection is only
					// logged.
					if (repetitionField.addInstance(newRepetitionInstancePFF.getBaseField())) {

						fillRepetitionInstanceRow(repetitionField, repetionInstancesStub, newRepetitionInstancePFF, addRepetitionInstanceFrame,
								requiredTextViewFinal);

						// Refreshes the repetition field's indicator after the new instance is
						// added.
						adjustRequirementsIndicator(repetitionPoiFormField, requiredTextViewFinal, repetitionField.allFillRequirementsMet());

					} else {
						Log.e(TAG, "Could not add repetition instance.");
					}
				}
			});

			// --- adjust label

			TextView elementLabel = (TextView) addRepetitionInstanceFrame.findViewById(R.id.repetitionTemplateElementLabel);
			// The add button shows the template's label.
			elementLabel.setText((repetitionTemplate.getLabel()));

			// --- adjust instance count

			TextView newInstanceNumberTextView = (TextView) addRepetitionInstanceFrame.findViewById(R.id.newInstanceNumberTextView);
			// Numbers the next instance, e.g. "3." when two rows exist.
			newInstanceNumberTextView.setText(this.getItemNumberingString(repetitionElementsCount + 1));

			// --- show add next repetition instance view

			addRepetitionInstanceFrame.setVisibility(View.VISIBLE);
		}

		// remove 'add next repetition instance' button when limit reached

		else {
			// Hides the add button once the limit is reached.
			addRepetitionInstanceFrame.setVisibility(View.GONE);
		}

		// Also runs after each delete, so the indicator follows the current instance count.
		this.adjustRequirementsIndicator(repetitionPoiFormField, requiredTextViewFinal, repetitionField.allFillRequirementsMet());
	}

	// --------------------------------------------------------------------------------
	// fillRepetitionInstanceRow( )
	// --------------------------------------------------------------------------------

	private void fillRepetitionInstanceRow(final Fields.RepetitionElementType repetitionField, final LinearLayout repetionInstancesStub,
			final PoiFormField filledTemplateInstancePoiFormField, final View addRepetitionInstanceFrame, final TextView requiredViewFinal) {

		// Adds the instance row as a placeholder, numbers it by its position in the instance list,
		// builds its field on the UI thread, refreshes the add button and registers delete.
		final ProgressBar tempLoadingField = this.startTempLoadingField(repetionInstancesStub);
		final int currentRepetitionFieldIdx = repetionInstancesStub.getChildCount() - 1;

		// --- insert 'instance number' label

		final ViewGroup repetitionInstanceView = (ViewGroup) inflater.inflate(R.layout.form_field_repetition_instance_row, null);

		TextView instanceNumberTextView = (TextView) repetitionInstanceView.findViewById(R.id.instanceNumberTextView);

		Fields.Field filledTemplateInstance = filledTemplateInstancePoiFormField.getBaseField();
		// indexOf is zero-based, so the first instance shows "1."; an instance not in the list
		// would show "0.".
		int instanceNumber = repetitionField.getInstances().indexOf(filledTemplateInstance) + 1;

		instanceNumberTextView.setText(this.getItemNumberingString(instanceNumber));

		// --- generate repetition root field gui

		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(

				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

		);

		para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		para.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		final LinearLayout poiFormFieldContainer = new LinearLayout(PoiFormInput.this);
		poiFormFieldContainer.setOrientation(LinearLayout.VERTICAL);
		poiFormFieldContainer.setLayoutParams(para);

		// --- run UI thread

		AndroidTaskProvider.runOnUiThread(new Runnable() {
			public void run() {

				Fields.Field parentField = repetitionField.getParentField();
				// Passing the repetition field as parent makes createFieldGui skip the label
				// header for the instance.
				View rowView = createFieldGui(poiFormFieldContainer, new PoiFormField(repetitionField, parentField), filledTemplateInstancePoiFormField);

				ViewGroup instanceRowStub = (ViewGroup) repetitionInstanceView.findViewById(R.id.instanceRowStub);
				// The returned view is the container holding the instance's field.
				instanceRowStub.addView(rowView);

				// Replaces the placeholder at its stored position, as for top-level fields.
				PoiFormInput.this.adujstFinishedLoadingFields(repetionInstancesStub, repetitionInstanceView, currentRepetitionFieldIdx, tempLoadingField);
			}
		});

		// --- update "add next repetition instance" button

		updateAddNewRepetitionInstanceButton(repetitionField, repetionInstancesStub, addRepetitionInstanceFrame, requiredViewFinal);

		// --- register delete functionality

		final View deleteRepetitionInstanceButton = repetitionInstanceView.findViewById(R.id.clearField);

		// Relies on each row's position in the stub matching its instance's position in the field
		// list; after removing both, the rows are renumbered and the add button is refreshed.
		deleteRepetitionInstanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// gui index equals the instance index
				List<Fields.Field> instances = repetitionField.getInstances();
				Fields.Field instanceToDelete = filledTemplateInstancePoiFormField.getBaseField();
				int instanceIdx = instances.indexOf(instanceToDelete);

				// The view goes first, using the index found before the instance is removed.
				repetionInstancesStub.removeViewAt(instanceIdx);
				repetitionField.removeInstance(instanceToDelete);

				// update instance numbering
				PoiFormInput.this.updateInstanceNumbering(repetionInstancesStub);

				// --- update "add next repetition instance" button
				updateAddNewRepetitionInstanceButton(repetitionField, repetionInstancesStub, addRepetitionInstanceFrame, requiredViewFinal);

			}
		});
	}

	// --------------------------------------------------------------------------------
	// updateInstanceNumbering( )
	// --------------------------------------------------------------------------------

	private void updateInstanceNumbering(ViewGroup gui) {

		// Renumbers rows by position from 1 and only sets text that changed.
		for (int i = 0; i < gui.getChildCount(); i++) {
			View child = gui.getChildAt(i);
			TextView instanceNumber = (TextView) child.findViewById(R.id.instanceNumberTextView);

			String newText = this.getItemNumberingString(i + 1);
			if (!instanceNumber.getText().equals(newText)) {
				instanceNumber.setText(newText);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// getItemNumberingString( )
	// --------------------------------------------------------------------------------

	private String getItemNumberingString(int number) {

		// Example: 3 gives "3.".
		return number + ".";
	}

	// --------------------------------------------------------------------------------
	// startTakePictureOrPdfNote( )
	// --------------------------------------------------------------------------------

	private void startTakePictureOrPdfNote(final CaptureInformation captureInfo) {

		// Lets the user choose picture or PDF; each button narrows the allowed sources before
		// starting its flow.
		AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(PoiFormInput.this);
		alert.setTitle(R.string.picture_or_pdf);

		View view = inflater.inflate(R.layout.form_binary_data_import_type_selection_dialog, null);
		alert.setView(view);

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		// create the alert dialog

		final AlertDialog dialog = alert.create();

		// setup dialog buttons

		Button takePictureButton = (Button) view.findViewById(R.id.take_picture_button);
		takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The picture choice allows only camera and gallery.
				captureInfo.allowedSources = captureInfo.field.getInputDataSources(BaseDataTypes.InputDataSource.CAMERA,
						BaseDataTypes.InputDataSource.GALLERY);

				PoiFormInput.this.startTakePictureNote(captureInfo, null);

				dialog.dismiss();
			}
		});

		Button selectPdfButton = (Button) view.findViewById(R.id.select_pdf_button);
		selectPdfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The PDF choice allows only storage.
				captureInfo.allowedSources = captureInfo.field.getInputDataSources(BaseDataTypes.InputDataSource.STORAGE);

				PoiFormInput.this.startSelectPdf(captureInfo);

				dialog.dismiss();
			}
		});

		// show it
		dialog.show();
	}

	// --------------------------------------------------------------------------------
	// startSelectPdf( )
	// --------------------------------------------------------------------------------

	public boolean startSelectPdf(CaptureInformation captureInfo) {

		// Stores the capture info for onActivityResult; without STORAGE among the allowed sources
		// the user is told about the failure and nothing starts.
		this.captureInfo = captureInfo;

		boolean canContinue = true;

		if (!BaseDataTypes.InputDataSource.containsAll(captureInfo.allowedSources, BaseDataTypes.InputDataSource.STORAGE)) {
			Log.e(TAG, "Cannot get PDF from user without STORAGE as form input source");
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.file_access_failure));
			canContinue = false;
		} else {
			Intent selectPdfIntent = AndroidTaskProvider.getSelectPdfIntent();
			startActivityForResult(selectPdfIntent, FORMS_PDF_REQUEST_CODE);
		}

		return canContinue;

	}

	// --------------------------------------------------------------------------------
	// startTakePictureNote( )
	// --------------------------------------------------------------------------------

	// returns true if the capture activity was started
	public boolean startTakePictureNote(CaptureInformation captureInfo, Boolean cameraPermissionsGranted) {

		// Returns true if the capture activity was started; the permission state is null until
		// known.
		this.captureInfo = captureInfo;

		boolean canContinue = true;

		// With the camera allowed and the permission unknown, a true result from askForPermission
		// is taken as granted; otherwise the state stays null and this call waits for
		// onRequestPermissionsResult to call again with true or false.
		if ((BaseDataTypes.InputDataSource.containsAll(captureInfo.allowedSources, BaseDataTypes.InputDataSource.CAMERA) && cameraPermissionsGranted == null)
				&& PermissionRequestUtil.askForPermission(this, Manifest.permission.CAMERA, FORMS_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE)) {
			cameraPermissionsGranted = true;
		}

		// Still unknown means the permission request is pending, so nothing starts now.
		if (BaseDataTypes.InputDataSource.containsAll(captureInfo.allowedSources, BaseDataTypes.InputDataSource.CAMERA) && cameraPermissionsGranted == null) {

			// waiting for the permission request result
			canContinue = false;
		}

		else {
			// Gallery selection is offered only when GALLERY is among the allowed sources.
			boolean allowGallery = BaseDataTypes.InputDataSource.containsAll(captureInfo.allowedSources, BaseDataTypes.InputDataSource.GALLERY);

			// A JPEG destination is prepared up front for the camera; a gallery pick later
			// replaces it with a file named after the picked type.
			final File destinationFile = this.createNewBinaryFieldFile(captureInfo.field, captureInfo.baseFolder,
					BaseDataTypes.BinaryMimeType.MimeType.IMAGE_JPEG);
			// onActivityResult and prepareGuiImages read the destination from captureInfo.
			captureInfo.file = destinationFile;

			// Starts the capture only when the empty destination file could be created.
			if (prepareFileCapturing(captureInfo)) {

				Intent takePictureIntent = AndroidTaskProvider.getPickOrCaptureImageIntent(cameraPermissionsGranted, allowGallery, this,
						AndroidTaskProvider.getString(R.string.take_picture), destinationFile);

				// A null intent means no camera app is available, which is reported to the user.
				if (takePictureIntent != null) {
					startActivityForResult(takePictureIntent, FORMS_PIC_REQUEST_CODE);

				} else // no camera app
				{
					AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.camera_not_available));
					canContinue = false;
				}
			} else {
				Log.e(TAG, "invalid destination for picture: " + destinationFile);
				canContinue = false;
			}
		}

		return canContinue;

	}

	// --------------------------------------------------------------------------------
	// prepareFileCapturing( )
	// --------------------------------------------------------------------------------

	private boolean prepareFileCapturing(CaptureInformation captureInfo) {
		// Deletes an old file, creates its folders and an empty file; with no file set it still
		// returns true, and any exception returns false.
		boolean accepted = false;
		try {

			// make sure destination file exists
			if (captureInfo.file != null)
			{
				// delete former file in case of overwrite
				if (captureInfo.file.exists()) {
					captureInfo.file.delete();
				}

				File parentFile = captureInfo.file.getParentFile();
				parentFile.mkdirs();

				captureInfo.file.createNewFile();
			}

			accepted = true;
		} catch (Exception e) {
			Log.e(TAG, "failed to prepare for capturing file " + captureInfo.file, e);
		}

		return accepted;
	}

	// --------------------------------------------------------------------------------
	// onBackPressed
	// --------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {

		// Read-only forms just go back; otherwise an open gallery is closed first, and only then
		// the save dialog is shown.
		if (!isReadOnlyForm()) {

			if (mediaGallery.isVisible()) {
				mediaGallery.showGalleryOverlay(false);
			} else {
				PoiForm form = PoiFormInput.this.getCurrentPoiForm();

				String labelString = form.getFormListLabelString();

				String fullFormName = form.getFormTitleString() + ((labelString != null && !labelString.isEmpty()) ? ": " + labelString : "");

				AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(PoiFormInput.this);
				alert.setTitle(R.string.save);
				alert.setMessage(AndroidTaskProvider.getString(R.string.do_you_want_to_save_form) + "\n'" + fullFormName + "'");

				alert.setPositiveButton(AndroidTaskProvider.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Yes saves, then back closes the screen.
						PoiFormInput.this.closePoiFormInput(true);
						PoiFormInput.super.onBackPressed();
					}
				});

				// Cancel leaves the form open.
				alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});

				// Set the Negative button
				alert.setNegativeButton(AndroidTaskProvider.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// No discards edits with RESULT_CANCELED and then closes.
						PoiFormInput.this.closePoiFormInput(false, true);
						PoiFormInput.super.onBackPressed();
					}
				});

				// show it
				alert.show();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Static, set from the layout in createControls and shared by the thumbnail handler and
	 * onBackPressed.
	 */
	private static MediaGalleryOverlay mediaGallery = null;

	// --------------------------------------------------------------------------------
	// onActivityResult(int, int, Intent)
	// --------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Handles camera, gallery and PDF results, the location pick and the send result; any
		// cancel returns early.
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picture capture deletes the prepared destination and resets the field; other
		// cancels change nothing.
		if (resultCode == RESULT_CANCELED) {
			Log.i(TAG, "onActivityResult resultCode=RESULT_CANCELED, requestCode=" + requestCode);
			if (requestCode == FORMS_PIC_REQUEST_CODE && captureInfo != null) {
				deleteBinaryFieldFile(captureInfo.field, captureInfo.baseFolder);
			}
			return;
		}

		// --- camera / pdf gallery activity returned

		else if (requestCode == FORMS_PIC_REQUEST_CODE || requestCode == FORMS_PDF_REQUEST_CODE) {
			// picture taken activity was submitted
			if (resultCode == RESULT_OK && captureInfo != null) {
				// The thumbnail is found through the row that started the capture.
				final ImageView binaryFileThumbnail = (ImageView) captureInfo.fieldView.findViewById(com.beltavio.android.lbs.R.id.binaryFileThumbnail);

				binaryFileThumbnail.setEnabled(false);
				captureInfo.fieldView.setEnabled(false);
				// A loading image is shown and the row disabled until the file is processed.
				Bitmap thumbnail = AndroidTaskProvider.getSampledBitmap(R.drawable.loading, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
				binaryFileThumbnail.setImageBitmap(thumbnail);

				// The frame is shown so the loading image is visible.
				captureInfo.fieldView.setVisibility(View.VISIBLE);

				// picture from gallery selection
				// -> copy selected file to proposed destination
				Uri selectedFileUri = data != null ? data.getData() : null;
				Log.d(TAG, "selectedFileUri: " + selectedFileUri);

				// A returned URI means a gallery or PDF pick whose content must be copied; without
				// one, the camera wrote straight into captureInfo.file.
				if (selectedFileUri != null) {
					try {
						// figure out proper mime type
						String mimeTypeString = getContentResolver().getType(selectedFileUri);
						// An unknown MIME type is only logged and nothing is copied.
						BaseDataTypes.BinaryMimeType.MimeType mimeType = BaseDataTypes.BinaryMimeType.MimeType.fromString(mimeTypeString);

						if (mimeType == BaseDataTypes.BinaryMimeType.MimeType.UNDEFINED) {

							Log.e(TAG, "unknown MIME type of file " + selectedFileUri);
						}

						else {
							// destination file extension determined by mime type

							captureInfo.file = createNewBinaryFieldFile(captureInfo.field, captureInfo.baseFolder, mimeType);

							// The destination is named after the picked file's MIME type; any
							// existing file is deleted and an empty one created.
							if (captureInfo.file.exists()) {
								Log.d(TAG, "dstFile existed. deleted=" + captureInfo.file.delete() + " " + captureInfo.file);
							}

							// --- make sure dir exists

							captureInfo.file.getParentFile().mkdirs();

							// A failure to create the file throws into the catch below, which
							// cleans up.
							if (!captureInfo.file.createNewFile()) {
								throw new RuntimeException("could not create file: " + captureInfo.file.getAbsolutePath());
							}
							// The stream is opened here and copied on a pool thread, then the
							// thumbnail is prepared.
							final InputStream selectedFileInputStream = getContentResolver().openInputStream(selectedFileUri);

							final File destinationFile = captureInfo.file;

							final int calledRequestCode = requestCode;

							AndroidTaskProvider.executeWithPoolThread(new Runnable() {
								public void run() {
									// Resets the backend's copy progress counter before this copy.
									BELTAVIOBackend.copyProgressDialogResetCounter();

									try {
										// Copies the whole stream into the destination file,
										// starting at offset 0.
										BELTAVIOBackend.copyData(selectedFileInputStream, 0L, destinationFile);

										PoiFormInput.this.prepareGuiImages(calledRequestCode, binaryFileThumbnail);

									} catch (IOException copyFailed) {

										Log.e(TAG, "failed to copy gallery/storage file to " + destinationFile, copyFailed);
									}
								}
							});
						}
					} catch (Exception e ) {
						// On any failure the destination file is deleted, the row re-enabled and
						// hidden, and the pending capture cleared.
						AndroidTaskProvider.informUserLong("Error copying selected file");
						Log.d(TAG, "Error copying selected file " + selectedFileUri, e);

						if (captureInfo.file != null) {
							captureInfo.file.delete();
						}

						if (captureInfo.fieldView != null) {
							binaryFileThumbnail.setEnabled(true);
							captureInfo.fieldView.setEnabled(true);
							captureInfo.fieldView.setVisibility(View.GONE);
						}

						captureInfo = null;
					}
				} else {
					// Camera case: the photo is already in place, so only the thumbnail is
					// prepared.
					AndroidTaskProvider.executeWithPoolThread(new Runnable() {
						public void run() {
							PoiFormInput.this.prepareGuiImages(requestCode, binaryFileThumbnail);
						}
					});
				}
			}
		}

		// --- location picker activity submitted

		else if (requestCode == FORMS_LOCATION_PICKER_REQUEST_CODE) {

			// Writes address lines and coordinates into the field that started the picker.
			if (resultCode == RESULT_OK) {

				if (this.locationResultTextFieldView != null) {

					// Both extras may be null; each part is added only when present.
					Location loc = data.getParcelableExtra(LocationDataPickerActivity.Extra.LOCATION.name);
					Address adr = data.getParcelableExtra(LocationDataPickerActivity.Extra.ADRESS.name);

					String coordString = "";

					if (loc != null) {

						double latitude = loc.getLatitude();
						double longitude = loc.getLongitude();

						// Forces '.' as decimal separator and a space for grouping regardless of
						// locale.
						DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
						dfs.setDecimalSeparator('.');
						dfs.setGroupingSeparator(' ');
						LAT_LON_FORMATTER.setDecimalFormatSymbols(dfs);

						// Example: lat 48.2081743 and lon 16.3738 give "lat, lon [°]: 48.20817,
						// 16.3738;" followed by a blank line and a maps link.
						coordString = "\nlat, lon [\u00b0]: " + LAT_LON_FORMATTER.format(latitude) + ", " + LAT_LON_FORMATTER.format(longitude) + ";\n\n"
								+ AndroidTaskProvider.getGoogleMapsLink(latitude, longitude);
					}

					String addressString = "";

					if (adr != null) {

						List<String> adrLines = LocationInformationController.addressLinesAsList(adr);

						if (adrLines.size() > 0) {
							// Address lines are joined with ";".
							addressString = LocationInformationController.concatenateAddressLines(adrLines, ";", false);
						}
					}

					String locationAsTextString = "";
					int num = 0;

					// Address and coordinates are joined with ";\n" only when both exist.
					if (addressString.length() > 0) {
						locationAsTextString += addressString;
						++num;
					}

					if (coordString.length() > 0) {
						if (num > 0) {
							locationAsTextString += ";\n";
						}

						locationAsTextString += coordString;
					}

					// setText fires the field's text watcher, so the value is stored after the
					// debounce.
					this.locationResultTextFieldView.setText(locationAsTextString);

				} else {
					Log.e(TAG, "location picker activity returend, but who triggered it? (locationResultTextFieldView==null)");
				}

				// Cleared after every successful result, so a later result needs a new pick.
				this.locationResultTextFieldView = null; // release last handover reference
			}
		}

		// --- "send/share form" activity submitted
		else if (requestCode == POI_FORM_SEND_REQUEST_CODE) {
			// A completed send closes this screen with saving.
			if (resultCode == RESULT_OK) {
				this.closePoiFormInput(true);
			}

		}

		// --- free unused memory

		AndroidTaskProvider.freeMemory();
	}

	/**
	 * Runs on a pool thread after the file is in place: photos get a loading image, orientation
	 * correction and a sampled thumbnail, PDFs the document symbol; the capture state is cleared
	 * afterwards.
	 */
	private void prepareGuiImages(final int requestCode, final ImageView binaryFileThumbnail) {

		Log.d(TAG, "enter prepareGuiImages, requestCode == FORMS_PIC_REQUEST_CODE: " + (requestCode == FORMS_PIC_REQUEST_CODE));

		if (captureInfo != null && captureInfo.fieldView != null && captureInfo.file != null) {

			// Keeps a local copy so the later reset, which nulls captureInfo, does not affect the
			// running tasks.
			final CaptureInformation localInfo = captureInfo;

			// Re-enables the row, keeps the frame visible and clears the pending capture.
			final Runnable resetCaptureState = new Runnable() {
				@Override
				public void run() {

					Log.d(TAG, "enter resetCaptureState");

					if (localInfo.fieldView != null && binaryFileThumbnail != null) {
						localInfo.fieldView.setEnabled(true);
						binaryFileThumbnail.setEnabled(true);
						localInfo.fieldView.setVisibility(View.VISIBLE);
						PoiFormInput.this.captureInfo = null;
					}

					Log.d(TAG, "leave resetCaptureState");

				}
			};

			if (requestCode == FORMS_PIC_REQUEST_CODE) {

				// show progress animation before loading the image
				Bitmap loadingThumbnail = AndroidTaskProvider.getSampledBitmap(R.drawable.loading, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

				// View changes are posted to the UI thread because this method runs on a pool
				// thread.
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "enter anonymous");
						localInfo.fieldView.setEnabled(false);
						binaryFileThumbnail.setEnabled(false);
						binaryFileThumbnail.setImageBitmap(loadingThumbnail);
						Log.d(TAG, "leave anonymous");
					}
				});

				Runnable processImageTask = new Runnable() {
					@Override
					public void run() {

						Log.d(TAG, "enter processImageTask");

						// The file's orientation is corrected before the thumbnail is sampled from
						// it.
						AndroidTaskProvider.correctPictureOrientation(localInfo.file);

						final Bitmap sampledBitmap2 = AndroidTaskProvider.getSampledBitmap(localInfo.file, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true, true);

						// The thumbnail is set and the state reset on the UI thread.
						AndroidTaskProvider.runOnUiThread(new Runnable() {
							public void run() {
								Log.d(TAG, "enter anonymous in processImageTask");

								if (localInfo.fieldView != null && binaryFileThumbnail != null) {

									binaryFileThumbnail.setImageBitmap(sampledBitmap2);

									resetCaptureState.run();
								}
								Log.d(TAG, "leave anonymous in processImageTask");
							}
						});

						Log.d(TAG, "leave processImageTask");

					}
				};

				// Image processing runs on a pool thread.
				AndroidTaskProvider.executeWithPoolThread(processImageTask);

			}

			else if (requestCode == FORMS_PDF_REQUEST_CODE) {
				// PDFs show a fixed document symbol instead of a preview.
				final Bitmap pdfSymbolAsBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.show_documents_pdf_symbol, THUMBNAIL_SIZE, THUMBNAIL_SIZE);

				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {
						binaryFileThumbnail.setImageBitmap(pdfSymbolAsBitmap);
						resetCaptureState.run();
					}
				});
			}

			else {
				// Any other code is only logged.
				Log.e(TAG, "unknown requestCode: " + requestCode);
			}

		}
	}

	/**
	 * For the camera request, an empty result (a cancelled request) counts as denied; the stored
	 * capture resumes with an explicit true or false, so the permission is not asked again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == PoiFormInput.FORMS_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE) {
			// If request is cancelled, the result arrays are empty.
			boolean granted = !(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);

			// Uses the capture info saved by the first startTakePictureNote call.
			startTakePictureNote(this.captureInfo, granted);

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * Colour of normal input text, compared in adjustPrefillIndicator.
	 */
	private int getStandardInputTextColor() {
		return AndroidTaskProvider.getColorResource(R.color.forms_inputfield_text_color);
	}

	/**
	 * Colour marking text equal to the global preset.
	 */
	private int getPrefillInputTextColor() {
		return AndroidTaskProvider.getColorResource(R.color.forms_inputfield_prefill_text_color);
	}

	// --------------------------------------------------------------------------------
	// CaptureInformation
	// --------------------------------------------------------------------------------

	protected static class CaptureInformation {

		/**
		 * Holds one pending capture: the binary field, its data folder, the allowed input sources,
		 * the target file and the row view; it lives in this.captureInfo between starting a
		 * capture and handling its result.
		 */
		protected CaptureInformation(Fields.BinaryType binaryType, File nativeDbPath, List<BaseDataTypes.DataSource> allowedForNeededMimeType) {

			this.field = binaryType;
			this.baseFolder = nativeDbPath;

			this.allowedSources = allowedForNeededMimeType;
		}

		/**
		 * Defaults the allowed sources to all of the field's input data sources.
		 */
		protected CaptureInformation(Fields.BinaryType binaryType, File nativeDbPath) {

			this(binaryType, nativeDbPath, binaryType.getInputDataSources());
		}

		private final Fields.BinaryType field;

		/**
		 * Narrowed by the picture/PDF choice dialog.
		 */
		private List<BaseDataTypes.DataSource> allowedSources;

		/**
		 * Set by startTakePictureNote or replaced in onActivityResult after a gallery or PDF pick.
		 */
		private File file = null;

		public final File baseFolder;

		/**
		 * The binary file frame of the row, used to find its thumbnail.
		 */
		private View fieldView = null;
	}

	// --------------------------------------------------------------------------------
	// FormFieldDatePicker
	// --------------------------------------------------------------------------------

	private class FormFieldDatePicker implements DatePickerDialog.OnDateSetListener {

		/**
		 * Shows a date dialog for a time-point field and writes the chosen date back into the
		 * field, its text view and its requirements indicator.
		 */
		public FormFieldDatePicker(PoiFormField field, TextView tv, TextView reqs) {
			this.dateField = field;
			this.dateTextView = tv;
			this.requiredTextView = reqs;
		}

		public void showDialog() {

			// An empty field opens the dialog on today's date.
			Date currentDate = this.dateField.getTimePointFormField().getUserValue();
			if (currentDate == null) {
				currentDate = Calendar.getInstance().getTime();
			}

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(currentDate);

			showDialog(calendar);
		}

		/**
		 * A null calendar falls back to the no-argument showDialog, which builds one from the
		 * field.
		 */
		private void showDialog(final Calendar c) {

			if (c != null) {
				// Calendar months are zero-based, as the date dialog expects.
				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);

				AndroidTaskProvider.runOnUiThread(new Runnable() {
					public void run() {

						DatePickerDialog dateDialog = new DatePickerDialog(PoiFormInput.this, FormFieldDatePicker.this, year, month, day);

						DatePicker datePicker = dateDialog.getDatePicker();
						// Asks the picker to show spinners instead of the calendar grid.
						datePicker.setSpinnersShown(true);

						dateDialog.show();

					}
				});
			} else {
				this.showDialog();
			}

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			// Builds midnight of the chosen day in the default time zone.
			GregorianCalendar calendar = new GregorianCalendar(year, month, day);

			this.dateField.getTimePointFormField().setUserValue(calendar.getTime());
			// setText fires the text watcher, which finds the text equal to the stored value and
			// only refreshes the indicators.
			this.dateTextView.setText(this.dateField.getTimePointFormField().getFormattedUserValue());
			// Refreshes the requirements indicator for the new date.
			PoiFormInput.this.adjustRequirementsIndicator(this.dateField, this.requiredTextView,
					this.dateField.getTimePointFormField().allFillRequirementsMet());

			PoiFormInput.this.getCurrentPoiForm().setGlobalFormLastModifiedDate();

			PoiFormInput.this.updateFormModificationDate();
		}

		private final PoiFormField dateField;
		private final TextView dateTextView;
		private final TextView requiredTextView;
	}
}
