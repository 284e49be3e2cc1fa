/*
 * Lets the user request a call between a "from" number and a "to" number, typed by hand or picked
 * from the Agenda. The stored account credentials are passed to CallBack.makeGiveFriendCall.
 * contactSelected remembers which field a pick should fill, and it survives recreation through the
 * saved instance state. Accept checks that both fields are filled and differ, then makeGiveCall
 * normalizes both numbers with the stored region code, sends the request and closes the screen
 * after a short delay. On devices flagged as tablets, the screen is locked to landscape.
 */
package com.melsalia.free.ajustes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.callBack.CallBack;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;

public class giveCall extends Activity implements View.OnClickListener {

	private LinearLayout contactFrom,contactTo;
	private Button cancelButton, acceptButton;
	private EditText fieldFromText, fieldToText;
	/**
	 * Both pick buttons share this request code, so onActivityResult relies on contactSelected to
	 * tell them apart.
	 */
	private final int CODE_CONTACTPHONE_REQUEST = 99;
	/**
	 * 0 means no pick is pending, 1 targets the from field and 2 targets the to field.
	 */
	private int contactSelected = 0;
		
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring this value before any result is delivered keeps a pick routed to the right
        // field after the activity is recreated.
        if(savedInstanceState != null) contactSelected = savedInstanceState.getInt("contactSelected");
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean isATablet = SettingsHelper.getBooleanPreference(this, "isATabletDevice", false);
        if(isATablet) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.give_call);
        initUI();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactSelected", contactSelected);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		fieldFromText.setOnClickListener(this);
		fieldToText.setOnClickListener(this);
	}
	
	private void initUI() {
		contactFrom = (LinearLayout) findViewById(R.id.contactsPhone1);
		contactTo = (LinearLayout) findViewById(R.id.contactsPhone2);
		cancelButton = (Button) findViewById(R.id.cancel_button_nc);
		acceptButton = (Button) findViewById(R.id.ok_button_NC);
		fieldFromText = (EditText) findViewById(R.id.entry_phone_from);
		fieldToText = (EditText) findViewById(R.id.entry_phone_to);
		contactFrom.setOnClickListener(this);
		contactTo.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
        {   
            case R.id.contactsPhone1:
            	contactSelected = 1;
            	Intent pickupIntent = new Intent(this,Agenda.class);
	        	startActivityForResult(pickupIntent, CODE_CONTACTPHONE_REQUEST);
	        break;
	        case R.id.contactsPhone2:
	        	contactSelected = 2;
	        	Intent pickupIntent2 = new Intent(this,Agenda.class);
	        	startActivityForResult(pickupIntent2, CODE_CONTACTPHONE_REQUEST);
		    break;
			case R.id.cancel_button_nc:
				finish();
		    break;
        	case R.id.ok_button_NC:
        		String from = fieldFromText.getText().toString();
        		String to = fieldToText.getText().toString();
        		// The equality test compares the raw text, so "600 111" and "600111" are treated
        		// as different numbers.
        		if(from != null && from.length() > 0 && to != null && to.length() > 0) {
        			if(from.equals(to)) {
        				Toast toast = Toast.makeText(this, getString(R.string.give_call_dif), Toast.LENGTH_LONG);
	    				toast.show();
        			}
        			else makeGiveCall();
        		}
        		else {
        			Toast toast = Toast.makeText(this, getString(R.string.give_call_alert_text), Toast.LENGTH_LONG);
    				toast.show();
        		}
    		break;
        }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result code other than RESULT_CANCELED is accepted, and the chosen number is read
    	// from the "tlf" extra.
    	if (requestCode == CODE_CONTACTPHONE_REQUEST && resultCode != Activity.RESULT_CANCELED && data != null)
        {
	        String number = data.getStringExtra("tlf");
	        if(number != null && number.length() > 0) {
	        	// The value is trimmed only after the emptiness check, so a number made only of
	        	// spaces still fills the field, as an empty string.
	        	number = number.trim();
	        	if(contactSelected == 1) fieldFromText.setText(number);
	        	else if(contactSelected == 2) fieldToText.setText(number);
	        }
        } 
    	super.onActivityResult(requestCode, resultCode, data);
    }
		
	private void makeGiveCall() {
		String beeNumber = SettingsHelper.getStringPreference(this, "bee_number", "");
		String beePassword = SettingsHelper.getStringPreference(this, "bee_password", "");
		String regionCode = SettingsHelper.getStringPreference(this, "region_code", "");
		
		String fromCall = fieldFromText.getText().toString();
		String toCall = fieldToText.getText().toString();
		
		// Both calls share one try block, so if the first one throws, neither number is rewritten
		// and both keep their raw text.
		try {
			fromCall = PhoneNumberHelper.getFullCleanPhoneNumber(fromCall, regionCode);
			toCall = PhoneNumberHelper.getFullCleanPhoneNumber(toCall, regionCode);
		}
		catch (Exception e) {e.printStackTrace();}
		
		// The request is sent only when both numbers are still non-empty after normalization.
		if(toCall != null && toCall.length() > 0) {
			if(fromCall != null && fromCall.length() > 0) {
				// The destination comes first and the origin second.
				CallBack.makeGiveFriendCall(toCall, fromCall, beeNumber, beePassword, this, 2);
			}
		}
		
		// close the screen a few seconds after the request was sent
		new CountDownTimer(4000,1000) {

			@Override
		     public void onTick(long millisUntilFinished) {
		     }

			@Override
		     public void onFinish() {
		    	 // The screen closes four seconds later whether or not the request was sent; the
		    	 // one-second ticks do nothing.
		    	 giveCall.this.finish();
		     }
		  }.start();
	}
		
	/**
	 * Returns true only when there is an active network and it reports itself as connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
		    return true;
		}
		return false;
    }
}
