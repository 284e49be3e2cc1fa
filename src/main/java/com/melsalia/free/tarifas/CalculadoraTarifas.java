/*
 * Looks up call rates either for a country picked from a list or for a typed or picked phone
 * number, depending on the "option" extra the activity is started with. onCreate inflates one of
 * two layouts and looks up only that layout's views, so fields for the other mode stay null;
 * onClick then dispatches on the clicked view's id and branches on opcion before touching them.
 * Number mode demands an international prefix, cleans the number and passes it, stored
 * credentials, the result views, the call button and the bound SIP service to
 * WebServiceRequestTarifas. The service is bound in onStart and unbound in onDestroy, and the
 * connection writes a static field.
 */
package com.melsalia.free.tarifas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.webservices.WebServiceRequestTarifas;

public class CalculadoraTarifas extends Activity implements View.OnClickListener {
	/**
	 * Values of the "option" extra; only PAIS is tested, so any other value, including 0 from
	 * getInt on a missing key, selects number mode.
	 */
	private final int NUMERO_TELEFONO = 1, PAIS = 2;
	/**
	 * onActivityResult treats this result code as a contact picked in Agenda carrying a "tlf"
	 * extra; any other result code goes to the superclass.
	 */
	public static final int CODE_RESULT_TARIFAS = 99;
	Bundle bundle;
	int opcion;
	TextView titulo, infoNumberIntr;
	LinearLayout back;

	// Telefonos
	RelativeLayout calcular;
	EditText contact_text;
	TextView es_beeztel, coste_beeztel, precio_normal, pais_usuario, alertFormatIncorrect;
	ImageView contact_button;
	Button placeCall;

	// Paises
	ImageView country_button;
	TextView country_text;
	TextView pais_precio_fijo, pais_precio_movil;
	ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * Empty until a country is chosen in the dialog; the calculate branch stops while it is empty
	 * or "select".
	 */
	String iso_code = "";
	
	Handler mHandler = new Handler();
	/**
	 * Static, so it is shared by every instance of this activity; it is null before connection and
	 * after disconnection, and is passed on as is.
	 */
	private static ISipService service;
	/**
	 * Becomes true once the bind is requested, so onStart binds once and onDestroy unbinds even
	 * before the connection arrives or after it is lost.
	 */
	private boolean isServiceBinded = false;

	@Override
	protected void onStart() {
		super.onStart();
		if(!isServiceBinded) {
			// The flag takes bindService's return value, so a failed bind leaves it false and the
			// next onStart tries again.
			isServiceBinded = bindService(new Intent("com.melsalia.free.service.SipService").setPackage(getPackageName()), connection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service_arg) {
			service = ISipService.Stub.asInterface(service_arg);
			isServiceBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored tablet flag locks the screen to landscape; without it the default orientation
		// applies.
		if (SettingsHelper.getBooleanPreference(this,
				"isATabletDevice", false)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Must run before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		bundle = getIntent().getExtras();
		opcion = bundle.getInt("option");

		// Only the inflated layout's views are looked up here, so the other mode's fields stay
		// null.
		if (opcion == PAIS) {
			setContentView(R.layout.calculadora_tarifas_pais);
			iniPais();
		} else {
			setContentView(R.layout.calculadora_tarifas_numero);
			iniNumero();
		}

		initTitleMenu();

		// Both layouts must contain these ids, since the listeners below are set without null
		// checks.
		titulo = (TextView) findViewById(R.id.back_calculadora);
		back = (LinearLayout) findViewById(R.id.LY_back_calculadora);
		placeCall = (Button) findViewById(R.id.callFriendCalc);		

		back.setOnClickListener(this);
		calcular = (RelativeLayout) findViewById(R.id.calcular_tarifa);
		calcular.setOnClickListener(this);
		placeCall.setOnClickListener(this);
	}

	private void initTitleMenu() {
		Button returnButton = (Button) findViewById(R.id.buttonReturnMenuMain);
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// Change text title
		TextView title = (TextView) findViewById(R.id.info_title_config_main);
		title.setText(R.string.calcular_tarifa);
	}

	private void iniNumero() {
		contact_button = (ImageView) findViewById(R.id.IV_button_numero);
		contact_button.setOnClickListener(this);
		contact_text = (EditText) findViewById(R.id.ET_tarifas_numero);
		es_beeztel = (TextView) findViewById(R.id.TV_numero_es_beeztel);
		coste_beeztel = (TextView) findViewById(R.id.tarifas_numero_beeztel);
		precio_normal = (TextView) findViewById(R.id.tarifas_precio_normal);
		pais_usuario = (TextView) findViewById(R.id.tarifas_pais);
		alertFormatIncorrect = (TextView) findViewById(R.id.alertNoInternacional);
		infoNumberIntr = (TextView) findViewById(R.id.TV_help_tarifa_numero);
	}

	private void iniPais() {
		country_button = (ImageView) findViewById(R.id.IV_button_pais);
		country_button.setOnClickListener(this);

		country_text = (TextView) findViewById(R.id.TV_tarifas_pais);
		pais_precio_fijo = (TextView) findViewById(R.id.tarifas_precio_fijo);
		pais_precio_movil = (TextView) findViewById(R.id.tarifas_precio_moviles);
		country_text.setOnClickListener(this);

		// Initialize adapter
		spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				PhoneNumberHelper.getSupportedRegionsNames()) {
			// The cast holds because simple_dropdown_item_1line inflates a single TextView.
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTextSize(18);
				((TextView) v).setGravity(Gravity.CENTER);
				return v;
			}

			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setGravity(Gravity.CENTER);
				return v;
			}
		};
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Vuelta al menu principal
		case R.id.LY_back_calculadora:
			finish();
			break;
		case R.id.IV_button_numero:
			// The result comes back in onActivityResult, which checks the result code rather than
			// this request code.
			startActivityForResult(new Intent(this, Agenda.class), 99);
			break;
		case R.id.calcular_tarifa:
			if (opcion == PAIS) {
				// Ir a pais
				if (iso_code.equals("") || iso_code.equals("select"))
					break;

				// The stored "user_id" is sent, or an empty string when it was never saved.
				WebServiceRequestTarifas.getTarifasPais(this,
						SettingsHelper.getStringPreference(this,
								"user_id", ""), iso_code,
						pais_precio_fijo, pais_precio_movil);
			} else {
				
				//Ocultar el teclado
				try {
				    // Any failure while hiding the keyboard is swallowed so it cannot stop the
				    // rate request.
				    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    mgr.hideSoftInputFromWindow(contact_text.getWindowToken(), 0);
				} catch (NullPointerException npe) {
				    //Fail silently
				} catch (RuntimeException re) {
				    //Fail silently
				}
				
				contact_text.clearFocus();
				// Ir a numero
				es_beeztel.setText("");
				coste_beeztel.setText("");
				precio_normal.setText("");

				// Recoger numero
				if (contact_text.length() > 0) {
					String phoneNumber = contact_text.getText().toString().trim();
					
					// Only international numbers pass: "+12345" or "0012345" go on, "12345" shows
					// the format alert and stops.
					if (!phoneNumber.startsWith("00") && !phoneNumber.startsWith("+")) {
						alertFormatIncorrect.setVisibility(View.VISIBLE);
						infoNumberIntr.setVisibility(View.GONE);
						break;
					}
					alertFormatIncorrect.setVisibility(View.GONE);
					infoNumberIntr.setVisibility(View.VISIBLE);
					
					
					// Cleaning happens after the prefix check, so the check sees the number as
					// typed (trimmed).
					phoneNumber = PhoneNumberHelper.cleanNumberFromString(phoneNumber);
										

					// The stored "bee_number" and "bee_password", or empty strings, go with the
					// number; service may still be null if the bind has not connected.
					WebServiceRequestTarifas.getTarifasNumero(this, SettingsHelper
							.getStringPreference(this, "bee_number", ""), SettingsHelper
							.getStringPreference(this, "bee_password", ""),
							phoneNumber, es_beeztel,
							coste_beeztel, precio_normal, pais_usuario, placeCall, service);
				}
			}
			break;
		// Country selector
		case R.id.IV_button_pais:
		case R.id.TV_tarifas_pais:
			// Choosing an item only sets the label and iso_code; no request is sent until the
			// calculate button is pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setAdapter(spinnerArrayAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							country_text.setText(spinnerArrayAdapter.getItem(item));
							iso_code = PhoneNumberHelper.getCountryCode(item);
						}
					}).show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The number is normalised with the stored region code, and "+" is added when it lacks
		// "00" or "+", so "12345" becomes "+12345" and passes onClick's format check.
		if (resultCode == CODE_RESULT_TARIFAS) {
			String tlf = data.getStringExtra("tlf");
			
			tlf = PhoneNumberHelper.getFullCleanPhoneNumber(tlf, SettingsHelper.getStringPreference(this, "region_code", ""));
			
			if(!tlf.startsWith("00") && !tlf.startsWith("+"))
				contact_text.setText("+" + tlf);
			else
				contact_text.setText(tlf);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only when the bind succeeded, since unbindService throws for a connection that
		// was never bound.
		if (isServiceBinded) {
			unbindService(connection);
		}
	}
	
}
