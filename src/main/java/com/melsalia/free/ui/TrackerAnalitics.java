/*
 * Keeps one Google Analytics tracker for the whole app, created on first use by either method,
 * which starts its session with a dispatch period of 30.
 */
package com.melsalia.free.ui;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TrackerAnalitics {
	private static GoogleAnalyticsTracker tracker;
	
	public static void registrarGoogleAnalitycs(Context context){
		if (tracker == null){
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXXX-X", 30, context);
		}
	}

	public static GoogleAnalyticsTracker getTracker(Context context) {
		if (tracker == null) registrarGoogleAnalitycs(context);
		return tracker;
	}
}
