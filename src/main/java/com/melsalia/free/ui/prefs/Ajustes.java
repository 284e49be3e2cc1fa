/*
 * Settings screen built from an XML preference resource, with optional analytics page tracking.
 * Three send and receive options are stored through SettingsHelper as the strings "true" or
 * "false". On creation they are read into checkboxes. Clicking one of those checkboxes writes its
 * new state back under the same key. A network entry opens PrefsFast. The callback and
 * access-number checkboxes each clear the other when clicked. One listener, this activity, handles
 * every click and tells the preferences apart by comparing them with the stored fields.
 */
package com.melsalia.free.ui.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.TrackerAnalitics;

@SuppressWarnings("deprecation")
public class Ajustes extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	LinearLayout LY_checkbox;

	Activity activity;
	CheckBox checkbox;
	LinearLayout LY_fast_settings;

	LinearLayout LY_spinner_pestanya;

	Preference ajustes;
	Spinner spinner_pestanya;
	CheckBoxPreference setAccesNumber;
	CheckBoxPreference setCallBack;
	CheckBoxPreference envio_gratuita;
	CheckBoxPreference envio_pago;
	CheckBoxPreference recibo_gratuita;
	
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before super.onCreate and before any preference content
		// is added, because window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Passing 0 removes the window's enter and exit animations.
		getWindow().setWindowAnimations(0);
		tracker = TrackerAnalitics.getTracker(getApplicationContext());
		// The tracker may be null, and the page view is logged only when it exists.
		if (tracker != null){
			tracker.trackPageView("Ventana Ajustes Interior");
		}
		
		initVar();

	}

	private void initVar() {

		activity = this;

		// The default "true" leaves all three boxes checked until a value is saved.
		// Boolean.parseBoolean returns false for anything other than "true", ignoring case, so an
		// unexpected stored string shows as unchecked.
		String enviar_gratis = SettingsHelper.getStringPreference(activity, "enviar_gratis", "true");
		String enviar_pago = SettingsHelper.getStringPreference(activity, "enviar_pago", "true");
		String recibir_gratis = SettingsHelper.getStringPreference(activity, "recibir_gratis", "true");
		
		boolean e_gratis = Boolean.parseBoolean(enviar_gratis);
		boolean e_pago = Boolean.parseBoolean(enviar_pago);
		boolean r_gratis = Boolean.parseBoolean(recibir_gratis);
		
		

		// The keys must match those in R.xml.preferences, and the casts assume checkbox entries. A
		// missing key gives null, which fails at the setChecked or listener calls below.
		recibo_gratuita = (CheckBoxPreference) findPreference("CB_recibo_gratuita");
		envio_gratuita = (CheckBoxPreference) findPreference("CB_envio_gratuita");
		envio_pago = (CheckBoxPreference) findPreference("CB_envio_pago");
		ajustes = findPreference("BT_network");
		setCallBack = (CheckBoxPreference) findPreference("BT_CALLBACK");
		setAccesNumber = (CheckBoxPreference) findPreference("BT_NUM_ACCESO");

		recibo_gratuita.setChecked(r_gratis);
		envio_gratuita.setChecked(e_gratis);
		envio_pago.setChecked(e_pago);
		
		ajustes.setOnPreferenceClickListener(this);
		
		envio_pago.setOnPreferenceClickListener(this);
		envio_gratuita.setOnPreferenceClickListener(this);
		
		setAccesNumber.setOnPreferenceClickListener(this);
		setCallBack.setOnPreferenceClickListener(this);
		
		recibo_gratuita.setOnPreferenceClickListener(this);

	}

	/**
	 * A checkbox preference toggles itself before this listener is called, so isChecked already
	 * holds the state the user just chose.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.equals(ajustes)) {
			Intent intent = new Intent(activity, PrefsFast.class);
			startActivity(intent);
		}else if(preference.equals(envio_pago)){
			SettingsHelper.setPreference(activity, "enviar_pago", Boolean.toString(envio_pago.isChecked()));
		}else if(preference.equals(envio_gratuita)){
			SettingsHelper.setPreference(activity, "enviar_gratis", Boolean.toString(envio_gratuita.isChecked()));
		}else if(preference.equals(setAccesNumber)){
			// These two behave as alternatives, but both can end up unchecked. Their own state is
			// not written through SettingsHelper here.
			setCallBack.setChecked(false);
		}else if(preference.equals(setCallBack)){
			setAccesNumber.setChecked(false);
		} else if(preference.equals(recibo_gratuita)){
			SettingsHelper.setPreference(activity, "recibir_gratis", Boolean.toString(recibo_gratuita.isChecked()));
		}

		// Returning true marks every click as handled.
		return true;
	}

}
