/*
 * Reads the stored user id and, when a network is connected or connecting, passes it to the Aarki
 * SDK and launches its offer screen for a fixed placement; otherwise it shows a short no-internet
 * toast. Either way onCreate ends with the base back-press handling, which closes this activity.
 */
package com.melsalia.free.sponsor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

public class Aarki extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String userId = SettingsHelper.getStringPreference(this, "user_id", "");
		
		if (isOnline()){
			AarkiContact.setUserId(userId);
			AarkiOfferActivity.launch(this, "YOUR_AARKI_PLACEMENT_ID");
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_SHORT);
			toast.show();
		}

		super.onBackPressed();
	}
	
	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * (null) counts as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
}
