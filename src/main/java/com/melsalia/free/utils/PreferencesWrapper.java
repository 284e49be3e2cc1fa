package com.melsalia.free.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default shared preferences, which the settings screen's check boxes write.
 */
public class PreferencesWrapper {
	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	/** null when the key was never set. */
	public Boolean getPreferenceBooleanValue(String key) {
		return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
