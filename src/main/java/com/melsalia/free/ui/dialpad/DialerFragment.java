package com.melsalia.free.ui.dialpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.callBack.CallBack;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.contactos.SugerenciasCursorAdapter;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.utils.Log;
import com.melsalia.free.webservices.WebServiceRequestCall;

/**
 * The dialer tab: the typed number, the contacts that match it, its price and the account's credit.
 * The call button follows the call-route settings (access number, callback); otherwise it asks the web
 * service how the number can be called (WebServiceRequestCall.isOnline), which hands the call to the
 * bound SIP service.
 */
public class DialerFragment extends Fragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private static final String THIS_FILE = "DialerFragment";

	private static final int[] DIGIT_BUTTONS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.buttonstar, R.id.buttonpound };
	private static final String DIGITS = "0123456789*#";

	// contador de intents de la agenda
	private static int agenda_intents = 0;
	/** Shown while the contacts load; Agenda closes it when it opens. */
	private static AlertDialog dialog;
	/** Static, so that borrarNumeros can clear it once the web service has answered. */
	private static EditText digitsText;

	private TextView callBar;
	private TextView priceText;
	private ListView suggestions;
	private Cursor suggestionsCursor;
	private SQLiteDatabase contactsDb;
	/** The name of the contact picked for the typed number; typing clears it. */
	private String contactName;

	private ISipService service;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.bindService(new Intent("com.melsalia.free.service.SipService").setPackage(activity.getPackageName()), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			getActivity().unbindService(connection);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to un bind", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_dialer, container, false);
		digitsText = (EditText) v.findViewById(R.id.digitsText);
		digitsText.addTextChangedListener(this);
		callBar = (TextView) v.findViewById(R.id.dialerCallBar);
		priceText = (TextView) v.findViewById(R.id.TV_info_call);
		suggestions = (ListView) v.findViewById(R.id.autoCompleteList);
		suggestions.setOnItemClickListener(this);
		for (int id : DIGIT_BUTTONS) {
			v.findViewById(id).setOnClickListener(this);
		}
		v.findViewById(R.id.deleteButton).setOnClickListener(this);
		v.findViewById(R.id.dialButton).setOnClickListener(this);
		v.findViewById(R.id.agenda_IV).setOnClickListener(this);
		contactsDb = new bbdd_beeztel(getActivity(), "com.melsalia.free.db.propio", null, 32).getReadableDatabase();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		WebServiceRequestHelper.getCreditRequest(getActivity(), SettingsHelper.getStringPreference(getActivity(), "bee_number", ""),
				SettingsHelper.getStringPreference(getActivity(), "bee_password", ""), callBar, 1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		digitsText = null;
		if (suggestionsCursor != null) {
			suggestionsCursor.close();
		}
		contactsDb.close();
	}

	@Override
	public void onClick(View v) {
		int digit = indexOf(v.getId());
		if (digit >= 0) {
			digitsText.append(DIGITS.substring(digit, digit + 1));
		} else if (v.getId() == R.id.deleteButton) {
			Editable text = digitsText.getText();
			if (text.length() > 0) {
				text.delete(text.length() - 1, text.length());
			}
		} else if (v.getId() == R.id.dialButton) {
			placeCall();
		} else if (v.getId() == R.id.agenda_IV) {
			isContactPhoneCharging();
		}
	}

	private static int indexOf(int id) {
		for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
			if (DIGIT_BUTTONS[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The web service picks the kind of call and clears the digits when it answers; if its choice
	 * is cancelled, the number comes back.
	 */
	private void placeCall() {
		final String number = digitsText.getText().toString();
		if (number.length() == 0) {
			return;
		}
		// The call-route settings, by the same rules as the history's call button, with the number in
		// international form as giveCall hands it on.
		Activity activity = getActivity();
		String toCall = PhoneNumberHelper.getFullCleanPhoneNumber(number, SettingsHelper.getStringPreference(activity, "region_code", ""));
		CallBack.initialize(activity.getApplicationContext());
		if (toCall != null && CallBack.isNumberAccesPredef()) {
			CallBack.makeAccesNumberCall(toCall, activity);
			return;
		}
		if (toCall != null && CallBack.isCallBackAccesPredef() && CallBack.isOnline()) {
			CallBack.makeCallBackCall(toCall, SettingsHelper.getStringPreference(activity, "phone_number", "").replace("+", ""),
					SettingsHelper.getStringPreference(activity, "bee_number", ""),
					SettingsHelper.getStringPreference(activity, "bee_password", ""), activity);
			return;
		}
		if (service == null) {
			return;
		}
		final String name = contactName;
		Runnable runOnDismiss = new Runnable() {
			@Override
			public void run() {
				if (digitsText != null) {
					digitsText.setText(number);
					contactName = name;
				}
			}
		};
		WebServiceRequestCall.isOnline(getActivity(), service, SettingsHelper.getStringPreference(getActivity(), "bee_number", ""),
				SettingsHelper.getStringPreference(getActivity(), "bee_password", ""), number, runOnDismiss, name, 0);
	}

	/**
	 * agenda_intents is static, so the gate holds across instances. The first request waits for
	 * SipHome's contact load, showing the waiting dialog while it runs, and opens Agenda; a request
	 * while one is pending only shows the dialog.
	 */
	private void isContactPhoneCharging() {
		if (agenda_intents <= 0) {
			agenda_intents++;
			final Thread contactChargue = SipHome.contactChargue;
			if (contactChargue != null && contactChargue.isAlive()) {
				showDialog();
			}
			new Thread() {
				@Override
				public void run() {
					try {
						if (contactChargue != null) {
							contactChargue.join();
						}
					} catch (InterruptedException e) {
					}
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Agenda answers with result code 99 and the number in "tlf".
								startActivityForResult(new Intent(activity, Agenda.class), 99);
								agenda_intents = 0;
							}
						});
					}
				}
			}.start();
		} else {
			showDialog();
		}
	}

	private void showDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.loading_contact_phone).create();
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 99) {
			digitsText.setText(data.getStringExtra("tlf"));
			contactName = data.getStringExtra("name");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (suggestionsCursor.moveToPosition(position)) {
			String name = suggestionsCursor.getString(suggestionsCursor.getColumnIndex("name"));
			digitsText.setText(suggestionsCursor.getString(suggestionsCursor.getColumnIndex("_id")));
			contactName = name;
		}
	}

	/** The typed number's suggestions and price. */
	@Override
	public void afterTextChanged(Editable s) {
		String number = s.toString();
		contactName = null;
		if (suggestionsCursor != null) {
			suggestionsCursor.close();
			suggestionsCursor = null;
		}
		if (number.length() == 0) {
			suggestions.setAdapter(null);
			priceText.setText("");
			return;
		}
		// Contacts with a number that holds the digits, or whose name the digits spell on the keypad.
		String like = "%" + number + "%";
		suggestionsCursor = contactsDb.rawQuery("SELECT contacts2._id AS _id, name, name_in_number, tlf, add_tlf, contacts2.beeztel AS beeztel, id_contact"
				+ " FROM contacts2 JOIN tlf_adicionales ON id_sec = id_contact"
				+ " WHERE tlf LIKE ? OR (tlf = contacts2._id AND name_in_number LIKE ?)"
				+ " GROUP BY contacts2._id ORDER BY name", new String[] { like, like });
		suggestions.setAdapter(new SugerenciasCursorAdapter(getActivity(), suggestionsCursor, number));

		priceText.setText("");
		if (PhoneNumberHelper.checkPhoneNumber(number, SettingsHelper.getStringPreference(getActivity(), "region_code", ""))) {
			WebServiceRequestHelper.getPriceCall(getActivity(), SettingsHelper.getStringPreference(getActivity(), "bee_number", ""),
					SettingsHelper.getStringPreference(getActivity(), "bee_password", ""), number, priceText);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** Clears the typed number. */
	public static void borrarNumeros() {
		if (digitsText != null) {
			digitsText.setText("");
		}
	}

	public static void setAgenda_intents(int intentos) {
		agenda_intents = intentos;
	}

	public static AlertDialog getDialog() {
		return dialog;
	}
}
