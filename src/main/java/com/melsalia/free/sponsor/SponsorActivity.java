/*
 * Opens the SponsorPay offer wall for the stored user id. Before that it cancels the notification
 * whose id came in the launch extras and registers the app with the SponsorPay advertiser SDK,
 * both whatever the connectivity. The wall is started only when a network is connected or
 * connecting; otherwise a toast appears. onCreate ends with the base back-press handling, which
 * closes this activity.
 */
package com.melsalia.free.sponsor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

public class SponsorActivity extends Activity {
	public static final boolean USE_LIGHT_THEME = false;
	String appId="YOUR_SPONSORPAY_APP_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String userId = SettingsHelper.getStringPreference(this, "user_id", "");
			
		Bundle extras = getIntent().getExtras();
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(extras!=null){
			// getInt returns 0 when the extras lack "notification_id", so notification 0 is
			// cancelled in that case.
			int notification_id = extras.getInt("notification_id");
			nm.cancel(notification_id);
		}
		
		SponsorPayAdvertiser.register(this.getApplicationContext());
		
		Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(getApplicationContext(), userId);
		
		if (isOnline()){
			startActivityForResult(offerWallIntent, 255);	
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
