package com.beltavio.android.lbs.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.insurance.ErvSmsCreator;

/**
 * Template Class for insured emergencies e.g. when the emergency is supported by an insurance.
 * To create a specialized subclass it needs to fill the parameters. 
 * There is an example implementation in InsuredEmergencyErvAt.
 *
 */
public abstract class InsuredEmergency extends Emergency{
	/** Activity to enter and change insurance policy data */
	protected Class<?> policyInputClass  = null;
	
	/** Access to insurance data on preferences */
	private InsurancePolicy.InsurancePolicyAccess insurance = null;
	
	/** additional notes to be included in the emergency SMS */
	private String userEmergencyNotes = null;	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onPause(){
        super.onPause();
        // save the additional user notes in preferences
        if (insurance != null)
        	insurance.put(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.USER_NOTES.tagKeyString, userEmergencyNotes);
    } 
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Runs after the subclass has set its layout, so findViewById here finds the insured emergency
     * views.
     */
    protected void createControls(){
    	super.createControls();
    	// make the insurance logo open the insurance web page
    	ImageView insuranceLogoView = (ImageView) findViewById(R.id.insurance_policy_logo);
    	if (insuranceLogoView != null){
    		insuranceLogoView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					String weblink = AndroidTaskProvider.getString(R.string.insurance_weblink);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(weblink));
					AndroidTaskProvider.getActivityContext().startActivity(browserIntent);
				}
			});
    	}    	
    	
    	// create activity to enter policy data if the data fields have been clicked
    	View.OnTouchListener labelsTouchListener  = 			
    	new View.OnTouchListener() {			
			
			public boolean onTouch(View v, MotionEvent event) {
				boolean onTapBehaviorDefined = true;
				// Only the finger-up event opens the policy editor, so one tap starts one
				// activity; other events return false and fall through to default handling.
				if (event.getAction() == MotionEvent.ACTION_UP){					
					Intent goToPolicyInput = new Intent(
						   InsuredEmergency.this, policyInputClass );
					// SINGLE_TOP reuses the editor if it is already on top instead of stacking a
					// second copy.
					goToPolicyInput.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(goToPolicyInput);
				}
				else				
					onTapBehaviorDefined = false;
				return onTapBehaviorDefined;
			}
		};		
    	// The access object is created here rather than in onCreate, so onPause skips saving notes
    	// until controls exist.
    	insurance = new InsurancePolicy.InsurancePolicyAccess();
    	InsurancePolicy.setupUserDataFields(this, insurance, labelsTouchListener);
    	
    	// hide the button to choose a policy
    	findViewById(R.id.buyInsurance).setVisibility(View.GONE);
    	
    	// create a notes input field and prefill it 
    	final EditText userNotesView = (EditText)findViewById(R.id.emergencyNotes);
    	// because the notes have been stored as html, they need to be converted, 
    	// since some editor characters have been encoded
    	userEmergencyNotes =  insurance.get(
    			InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.USER_NOTES.tagKeyString);	
    	// Stored notes hold <br/> for line breaks; fromHtml turns them back into visible lines for
    	// editing.
    	userNotesView.setText(Html.fromHtml(userEmergencyNotes));
    	
    	// For the SMS text encode carriage returns as html breaks				
    	userNotesView.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Only newlines are encoded; other text is stored as typed, so reading it back through
			// fromHtml can change characters that look like markup.
			public void afterTextChanged(Editable s) {
				// break lines are encoded as <br/> to make them HTML compatible
				String rawNotes = userNotesView.getText().toString();
				rawNotes = rawNotes.replaceAll("\\n", "<br/>");
				// Kept in a field so onPause can write the latest notes to preferences.
				userEmergencyNotes = rawNotes; 
			}
		});
    } 
    
    /**
     * Set the margins of a view
     * @param v View to be set
     * @param l left
     * @param t top
     * @param r right
     * @param b bottom
     */
   private void setViewMargins(View v, int l, int t, int r, int b){
    	ViewGroup.MarginLayoutParams mlp = 
    		(ViewGroup.MarginLayoutParams)v.getLayoutParams();
    	if(mlp!=null)
    		mlp.setMargins(l, t, r, b);    		
    }
    
    /**
     * Adjust the apperance of TextViews containing insurance policy data
     */
    private void adjustInsuranceDataTextViewAppearance(TextView v){
    	v.setTypeface(null, Typeface.BOLD);
    }
       
    
    /**
     * Create an SMS text containing relevant segments, e.g. insurance number,
     * location, ...  
     * @return SMS with emergency details
     */
    public String getEmergencySmsText(int smsIndex){
    	// The SMS uses the last known location and address, which may be stale; smsIndex is not
    	// used because only the single message is built.
    	Location lastLoc = super.getLastLocation();
    	Address lastAdr = super.getLastAddress();
    	return ErvSmsCreator.createSmsText(
    			emergencySmsPrefixId, insurance, lastLoc, lastAdr );
    }
    
    
}
