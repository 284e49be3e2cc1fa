/*
 * Starts a Flurry session tagged with the stored user id, then requests a fullscreen ad for the
 * "full_offers" space into an off-screen FrameLayout. The listener callbacks finish the flow: a
 * received ad is displayed into that same layout, while a failed fetch shows a toast and finishes
 * the activity. Without a network only a toast appears. onCreate always ends with the base
 * back-press handling.
 */
package com.melsalia.free.sponsor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

import java.util.HashMap;
import java.util.Map;

public class Flurry extends Activity implements FlurryAdListener{

	/**
	 * Created in onCreate and reused by spaceDidReceiveAd, so the fetch and the display use the
	 * same container; stays null when offline.
	 */
	FrameLayout layoutBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String userId = SettingsHelper.getStringPreference(this, "user_id", "");
		
		if (isOnline()){
			// Registered before fetchAd so the receive and fail callbacks below reach this
			// activity.
			FlurryAds.setAdListener(this);

			String appID = getString(R.string.app_flurry_id);
			FlurryAgent.onStartSession(this, appID);
			FlurryAgent.setUserId(userId);
			Map<String, String> uCookies = new HashMap<String, String>();
			// The user id is sent a second time, as the "udid" cookie.
			uCookies.put("udid", userId);
			FlurryAds.setUserCookies(uCookies);

			layoutBanner = new FrameLayout(this);

			FlurryAds.fetchAd(this, "full_offers", layoutBanner, FlurryAdSize.FULLSCREEN);
			
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_SHORT);
			toast.show();
		}

		super.onBackPressed();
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
	public void onAdClicked(String arg0) {
		
	}

	@Override
	public void onAdClosed(String arg0) {
		
	}

	@Override
	public void onAdOpened(String arg0) {
		
	}

	@Override
	public void onApplicationExit(String arg0) {
		
	}

	@Override
	public void onRenderFailed(String arg0) {
		
	}

	@Override
	public void onVideoCompleted(String arg0) {
		
	}

	@Override
	public boolean shouldDisplayAd(String arg0, FlurryAdType arg1) {
		return false;
	}

	/**
	 * Fetch failure path: tells the user there is nothing to show and closes the activity.
	 */
	@Override
	public void spaceDidFailToReceiveAd(String adSpace) { 
		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_selection), Toast.LENGTH_SHORT);
		toast.show();
		finish();
    }
    
    /**
     * Called when the fetched ad arrives; shows it using the same space name and layout that the
     * fetch used.
     */
    @Override
    public void spaceDidReceiveAd(String adSpace) {
        FlurryAds.displayAd(this, "full_offers", layoutBanner);
    }
	
}
