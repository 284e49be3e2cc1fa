package com.melsalia.free.wizards;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

/**
 * The account (profile) screen: each row shows a value of the stored account as its summary.
 */
@SuppressWarnings("deprecation")
public class BasePrefsWizard extends PreferenceActivity {

	/** The rows' keys are the SettingsHelper names they show. */
	private static final String[] CUENTA = { SettingsHelper.BEE_NUMBER, SettingsHelper.PHONE_NUMBER,
			SettingsHelper.EMAIL, SettingsHelper.USER_ID };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_prefs_base);
		addPreferencesFromResource(R.xml.w_basic_preferences);
		for (String key : CUENTA) {
			findPreference(key).setSummary(SettingsHelper.getStringPreference(this, key, ""));
		}
	}
}
