/*
 * Shows policy text handed over by the caller and lets the user choose where to import it: policy,
 * travel book, both, or cancel. onCreate reads the text, inflates the layout, then wires the
 * buttons. Each button calls finishWithSelection, which returns the choice to the caller as an
 * EnumSet under SELECTED_SAVE_OPTIONS_KEY.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltavio.android.lbs.R;

import java.util.Arrays;
import java.util.EnumSet;

public class InsurancePolicyDataImportSelectionDialog extends Activity {
	public static final String TAG = InsurancePolicyDataImportSelectionDialog.class
			.getSimpleName();
	
	public static final String POLICY_DATA_KEY = 
		"com.beltavio.android.lbs.activities."+
		InsurancePolicyDataImportSelectionDialog.class.getSimpleName()
		+".policyData";
	
	public static final String SELECTED_SAVE_OPTIONS_KEY =
		"com.beltavio.android.lbs.activities."+
		InsurancePolicyDataImportSelectionDialog.class.getSimpleName()
		+".selectedSaveOptions";
	
	public enum Selection {TRAVELBOOK, POLICY, CANCEL}
	
	private String policyData = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        
        Intent caller = getIntent();
        // A missing extra gives null, which is replaced by an empty string so the text view is
        // always given text.
        policyData = caller.getStringExtra(POLICY_DATA_KEY);
        if (policyData == null)
        	policyData ="";
        
        // The layout must be set before createControls, since findViewById finds nothing until
        // then.
        setContentView(R.layout.insurance_policy_data_import_selection_dialog);
        createControls();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    } 
    
    private void createControls(){
    	Button button;
    	
		button = (Button)findViewById(R.id.import_to_policy_button);
    	button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finishWithSelection(Selection.POLICY);				
			}
		});
    	
    	button = (Button)findViewById(R.id.import_to_travelbook_button);
    	button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finishWithSelection(Selection.TRAVELBOOK);
			}
		});
    	
    	// This button's label is built at runtime by joining two string resources with " & ".
    	button =(Button)findViewById(R.id.import_to_policy_and_travelbook_button); 
    	String buttonText = getText(R.string.policy) + " & "
    		 + getText(R.string.travelbook);
    	button.setText(buttonText);
    	button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finishWithSelection(Selection.POLICY, Selection.TRAVELBOOK);
			}
		});
    	
    			
    	button = (Button)findViewById(R.id.import_cancel_button);
    	button.setOnClickListener(
    		new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel is still reported with RESULT_OK, so the caller has to look for
					// CANCEL in the returned set.
					finishWithSelection(Selection.CANCEL);
				}
			}
    	);
    	
    	((TextView)findViewById(R.id.policy_data_textview)).setText(policyData);
    }        
    
    protected void finishWithSelection(Selection...selections){
    	Intent result = new Intent();    	
    	// A null array gives an empty set. Otherwise the values are copied into a set, so
    	// duplicates collapse: (POLICY, TRAVELBOOK) yields a set of two values.
    	if (selections == null)
    		result.putExtra(SELECTED_SAVE_OPTIONS_KEY, 
    			EnumSet.noneOf(Selection.class));
    	else
    		result.putExtra(SELECTED_SAVE_OPTIONS_KEY, 
    				EnumSet.copyOf(Arrays.asList(selections)));
    	
    	setResult(RESULT_OK, result);
    	finish();
    }

}
