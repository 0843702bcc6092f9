package com.beltavio.android.lbs.activities;

import android.os.Bundle;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

/**
 * ERV Notruf activity 
 * 
 * Insured emergency configured with the ERV emergency numbers
 * and SMS settings
 *
 */
public class InsuredEmergencyErvAt extends InsuredEmergency {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent onCreate does not set a layout, so setContentView must follow it here before
		// controls are looked up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insured_emergency);
		
		// load emergency numbers and SMS characteristics for ERV from resources
		emergencyTelephoneNumber = 
			AndroidTaskProvider.getString(R.string.insurance_emergency_telephone_number);
		emergencySmsNumber = 
			AndroidTaskProvider.getString(R.string.insurance_emergency_sms_number);
		emergencySmsPrefixId = 
			AndroidTaskProvider.getString(R.string.insurance_emergency_sms_prefix_id);
		emergencySmsDataSeparator = 
			AndroidTaskProvider.getString(R.string.insurance_emergency_sms_data_separator);
		
		// send at most 1 SMS
		maxEmergencySmsCount = 1;
		
		// link to the class responsible for editing policy data
		policyInputClass = InsurancePolicyErvAt.class;
	}
}
