/*
 * Initializes the Metaps SDK with fixed client and application identifiers and opens its offer
 * wall for the stored user id when online, or shows a no-internet toast otherwise. Each onResume
 * sends an install report to the SDK. onStop finishes the activity, so once the offer wall or
 * another screen covers it, this empty screen does not come back.
 */
package com.melsalia.free.sponsor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

import net.metaps.sdk.Factory;

public class Metaps extends Activity {
	private static final int SDK_MODE = 0;

	private static final String CLIENT_ID = "YOUR_METAPS_CLIENT_ID";
	private static final String APPLICATION_ID = "YOUR_METAPS_APPLICATION_ID";
	private static final String APPLICATION_KEY = "YOUR_METAPS_APPLICATION_KEY";
	String userId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Kept in a field; an unset preference gives an empty string.
		userId = SettingsHelper.getStringPreference(this, "user_id", "");
		
		if (isOnline()){
			// Any exception from initialization or launch is caught and dropped, leaving the
			// activity open without an offer wall.
			try {
				Factory.initialize(this, null, CLIENT_ID, APPLICATION_ID, APPLICATION_KEY, SDK_MODE);
				Factory.launchOfferWall(this, userId, "0");			
			} catch (Exception ex) {
				
			}
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Runs on every resume, including the first one right after onCreate; failures are only
	 * printed.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		try {
			Factory.runInstallReport();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
	
}
