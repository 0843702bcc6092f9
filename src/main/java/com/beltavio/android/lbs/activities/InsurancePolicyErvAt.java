/*
 * Shows the insured person's data and the policy's data as editable fields, and imports policy
 * data from a QR code URL passed as an intent extra. importPolicyData runs from both onCreate and
 * onNewIntent and fetches the JSON on a pool thread. Back on the UI thread it either reports a
 * failure or parks the data in importedPolicyData and opens the selection dialog. onActivityResult
 * saves the chosen entries and rebuilds the fields, and createControls uses PolicyDataErvAt to
 * decide which date fields appear.
 */
package com.beltavio.android.lbs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import org.json.JSONObject;

import java.net.URL;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ERV AT insurance policy: shows the insured person's and the policy's data for editing, and
 * imports policy data from a policy QR code. A policy QR code is an http(s) URL whose path starts
 * with /policy/; the insurer's server answers it with the policy data as a JSON object keyed by the
 * insurance data tags. The user then chooses where the data goes: the policy (person and policy
 * data), the travel book (the trip dates), both, or nowhere.
 */
public class InsurancePolicyErvAt extends InsurancePolicy {

	private static final String TAG = InsurancePolicyErvAt.class.getSimpleName();
	/**
	 * Intent extra holding the URL to import; importPolicyData removes it once it has been read.
	 */
	public static final String DATA_IMPORT_URL_KEY = "InsurancePolicyErvAt.data_import_url";
	private static final String POLICY_QR_CODE_PATH = "/policy/";
	private static final int IMPORT_SELECTION_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	/** Imported data waiting for the user's choice of its target. */
	private Map<InsuranceDataTag, String> importedPolicyData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		importPolicyData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see the new intent, and the extra removed in
		// importPolicyData is gone from the kept intent.
		setIntent(intent);
		importPolicyData(intent);
	}

	public static boolean isPolicyQrCode(String url) {
		try {
			URL policyUrl = new URL(url);
			return policyUrl.getProtocol().startsWith("http") && policyUrl.getPath().startsWith(POLICY_QR_CODE_PATH);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void createControls() {
		super.createControls();
		// Cleared because createControls runs again after an import; without it every field would
		// be added a second time.
		insuranceDataFields.clear();
		addEditableField(R.id.insurancePolicyUserGivenNameTitle, R.id.insurancePolicyUserGivenName, InsuranceDataTag.INSURANCE_USER_GIVEN_NAME);
		addEditableField(R.id.insurancePolicyUserSurnameTitle, R.id.insurancePolicyUserSurname, InsuranceDataTag.INSURANCE_USER_SURNAME);
		addEditableField(R.id.insurancePolicyUserTelephoneNumberTitle, R.id.insurancePolicyUserTelephoneNumber, InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER);
		addEditableField(R.id.insurancePolicyProductNameTitle, R.id.insurancePolicyProductName, InsuranceDataTag.PROCUCT_NAME);
		addEditableField(R.id.insurancePolicyNumberTitle, R.id.insurancePolicyNumber, InsuranceDataTag.INSURANCE_POLICY_NUMBER);
		// as on the emergency screens: an annual plan shows its valid-from date, other plans the trip dates
		boolean annualPlan = PolicyDataErvAt.createPolicy(insurance).isAnnualInsurancePlan();
		findViewById(R.id.insurancePolicyEndDateLine).setVisibility(annualPlan ? View.GONE : View.VISIBLE);
		if (annualPlan) {
			addEditableField(R.id.insurancePolicyStartDateTitle, R.id.insurancePolicyStartDate, InsuranceDataTag.VALID_FROM_DATE);
		} else {
			addEditableField(R.id.insurancePolicyStartDateTitle, R.id.insurancePolicyStartDate, InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE);
			addEditableField(R.id.insurancePolicyEndDateTitle, R.id.insurancePolicyEndDate, InsuranceDataTag.INSURANCE_USER_TRIP_END_DATE);
		}
	}

	/**
	 * Registers one title/value pair for editing under the given tag, so the shown value and later
	 * edits belong to that tag.
	 */
	private void addEditableField(int titleId, int valueId, InsuranceDataTag tag) {
		insuranceDataFields.add(setupEditableTextView((TextView) findViewById(titleId), (TextView) findViewById(valueId), tag));
	}

	/**
	 * Fetches the policy data behind the import URL of the intent (if any) and asks where it goes.
	 */
	private void importPolicyData(Intent intent) {
		final String url = intent.getStringExtra(DATA_IMPORT_URL_KEY);
		// taken once, so that a recreated activity does not import again
		intent.removeExtra(DATA_IMPORT_URL_KEY);
		if (url == null) {
			return;
		}
		if (!isPolicyQrCode(url)) {
			AndroidTaskProvider.informUserLong(getString(R.string.invalid_qr_code));
			return;
		}
		// The HTTP call runs off the UI thread; its outcome is handed back with runOnUiThread.
		AndroidTaskProvider.executeWithPoolThread(new Runnable() {
			@Override
			public void run() {
				// A LinkedHashMap keeps the tags in enum order, so the dialog lists them in that
				// order.
				final Map<InsuranceDataTag, String> policyData = new LinkedHashMap<InsuranceDataTag, String>();
				// Zero means success; otherwise it holds the string resource of the message to
				// show.
				int failureMessage = 0;
				try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
					// A non-successful HTTP status leaves the map empty, which is reported as an
					// invalid QR code.
					if (response.isSuccessful()) {
						JSONObject json = new JSONObject(response.body().string());
						for (InsuranceDataTag tag : InsuranceDataTag.values()) {
							// Only JSON keys equal to a tag's key string are taken; all other keys
							// are ignored.
							if (json.has(tag.tagKeyString)) {
								policyData.put(tag, json.getString(tag.tagKeyString));
							}
						}
					}
					if (policyData.isEmpty()) {
						failureMessage = R.string.invalid_qr_code;
					}
				} catch (Exception e) {
					Log.e(TAG, "could not import policy data from " + url, e);
					// An IOException is taken as a connection problem; anything else, such as
					// malformed JSON, counts as an invalid code.
					failureMessage = e instanceof java.io.IOException ? R.string.no_connection : R.string.invalid_qr_code;
				}
				final int message = failureMessage;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message != 0) {
							AndroidTaskProvider.informUserLong(getString(message));
						} else {
							askForImportTarget(policyData);
						}
					}
				});
			}
		});
	}

	private void askForImportTarget(Map<InsuranceDataTag, String> policyData) {
		// Kept until the dialog answers; onActivityResult reads it and then clears it.
		importedPolicyData = policyData;
		StringBuilder readableData = new StringBuilder();
		for (Map.Entry<InsuranceDataTag, String> entry : policyData.entrySet()) {
			// Each line shows the tag key with underscores turned into spaces, so a key a_b with
			// value v becomes "a b: v".
			readableData.append(entry.getKey().tagKeyString.replace('_', ' ')).append(": ").append(entry.getValue()).append('\n');
		}
		Intent askTarget = new Intent(this, InsurancePolicyDataImportSelectionDialog.class);
		askTarget.putExtra(InsurancePolicyDataImportSelectionDialog.POLICY_DATA_KEY, readableData.toString().trim());
		startActivityForResult(askTarget, IMPORT_SELECTION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that arrives with no import pending is ignored.
		if (requestCode == IMPORT_SELECTION_REQUEST_CODE && importedPolicyData != null) {
			@SuppressWarnings("unchecked")
			EnumSet<InsurancePolicyDataImportSelectionDialog.Selection> selection = resultCode == RESULT_OK && data != null
					? (EnumSet<InsurancePolicyDataImportSelectionDialog.Selection>) data.getSerializableExtra(InsurancePolicyDataImportSelectionDialog.SELECTED_SAVE_OPTIONS_KEY)
					: null;
			// A missing selection or a CANCEL choice saves nothing, but the pending data is still
			// dropped below.
			if (selection != null && !selection.contains(InsurancePolicyDataImportSelectionDialog.Selection.CANCEL)) {
				for (Map.Entry<InsuranceDataTag, String> entry : importedPolicyData.entrySet()) {
					// Trip dates follow the TRAVELBOOK choice and every other tag follows POLICY.
					// With only POLICY chosen, names and the policy number are saved but the trip
					// dates are not.
					boolean tripData = entry.getKey() == InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE
							|| entry.getKey() == InsuranceDataTag.INSURANCE_USER_TRIP_END_DATE;
					if (selection.contains(tripData ? InsurancePolicyDataImportSelectionDialog.Selection.TRAVELBOOK
							: InsurancePolicyDataImportSelectionDialog.Selection.POLICY)) {
						saveInsuranceData(entry.getKey(), entry.getValue());
					}
				}
				// Rebuilt so that the saved values show, and so the date fields can switch if the
				// valid dates changed the plan kind.
				createControls();
			}
			importedPolicyData = null;
		}
	}

	/**
	 * The kind of plan a policy is: an annual plan covers at least a year from its valid-from date.
	 */
	public static class PolicyDataErvAt {
		private final Calendar validFrom;
		private final Calendar validTo;

		private PolicyDataErvAt(Calendar validFrom, Calendar validTo) {
			this.validFrom = validFrom;
			this.validTo = validTo;
		}

		public static PolicyDataErvAt createPolicy(InsurancePolicyAccess insurance) {
			return new PolicyDataErvAt(insurance.getDate(InsuranceDataTag.VALID_FROM_DATE.tagKeyString),
					insurance.getDate(InsuranceDataTag.VALID_TO_DATE.tagKeyString));
		}

		/**
		 * Annual means validTo is no earlier than one year after validFrom minus one day. From the
		 * 10th of a month, that threshold is the 9th of the same month a year later; a validTo a
		 * day before it is not annual.
		 */
		public boolean isAnnualInsurancePlan() {
			if (validFrom == null || validTo == null) {
				return false;
			}
			// Cloned so that the add calls do not change the stored validFrom.
			Calendar lastDayOfYear = (Calendar) validFrom.clone();
			lastDayOfYear.add(Calendar.YEAR, 1);
			lastDayOfYear.add(Calendar.DAY_OF_MONTH, -1);
			return !validTo.before(lastDayOfYear);
		}
	}
}
