/*
 * Offers a paid call to the number stored under the "telefono" preference and closes at once when
 * that call should not be offered. onCreate reads the preferences, swaps the button to a recharge
 * label when "have_money_postpay" is not "1", fills the texts with the contact's name or the raw
 * number, and binds SipService. The call button stores cheap-mode preferences and asks the service
 * to dial, rolling them back on failure. The return button and unknown views reset the call
 * preferences, while back only closes. The service proxy lives in a public static field.
 */
package com.melsalia.free.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.utils.Log;

public class CheapCallAvailable extends Activity implements View.OnClickListener {
	
	private static final String THIS_FILE="CheapCallAvailableActivity";
	private ImageView returnButton;
	private TextView titleMessageView;
	private TextView subTitleMessageView;
	private TextView summaryMessageView;
	private TextView titleButton;
	private TextView summaryButton;
	private ImageView imgButton;
	private LinearLayout cheapCallButton;
	
	private String userName = "";
	private String phoneName = "";
	private String cleanPhoneNumber = "";
	
	private boolean enoughMoney = false;
	
	/**
	 * Public and static, so other classes can reach the proxy; it is null until onServiceConnected
	 * and after a disconnection.
	 */
	public static ISipService service;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_connected_friend);
	
		initUi();
		
		//Comienzo a traspasarle los Settings
		phoneName = SettingsHelper.getStringPreference(this, "telefono", "");
		
		String myPhoneName = SettingsHelper.getStringPreference(this, "phone_number", "");
		
		if(myPhoneName.length() > 0) {
			// Closes when the own number contains the target, e.g. own "+1012345" and target
			// "12345"; an empty target is contained in any string, so it also closes here.
			if(myPhoneName.contains(phoneName)) {
				finish();
			}
		}
		
		int typeOfCall = SettingsHelper.getIntPreference(this, "type_of_call", -1);
		
		// finish() does not end onCreate, so the code below still runs and the service is still
		// bound; onDestroy unbinds it. The type 1, the missing value -1 and the placeholder
		// "000000000" all close the screen.
		if(phoneName.length() <= 0 || typeOfCall == 1 || typeOfCall == -1 || phoneName.equals("000000000")) {
			finish();
		}
		
		String precioMinuto = SettingsHelper.getStringPreference(getApplicationContext(), "precio", "");
		// A missing preference defaults to "1", so the call is offered unless "have_money_postpay"
		// is explicitly another value.
		boolean canWeCall = SettingsHelper.getStringPreference(this, "have_money_postpay", "1").equals("1");
		
		if(!canWeCall) {
			enoughMoney = false;
			imgButton.setImageDrawable(getResources().getDrawable(R.drawable.bt_comprar));
			titleButton.setText(getResources().getString(R.string.recargar_saldo) + " " + precioMinuto);
			summaryButton.setVisibility(View.GONE);
		} else {
			enoughMoney = true;
		}
		
		if(phoneName.length() > 0) {
			// The prefix is stripped before the contacts2 lookup by _id; when no name comes back,
			// the raw stored number is shown instead.
			cleanPhoneNumber = PhoneNumberHelper.numberWithoutPrefix(phoneName, this);
			
			userName = bbdd_beeztel.getCampoSQL("contacts2", "name", "_id", cleanPhoneNumber, this);
			
			if(userName == null)
				userName = phoneName;
			Log.e("Hola", "El numero es" + phoneName);
		}
		
		if(userName != null && !userName.equals("")) {
			
			// Drops a leading "00", which only matters when the number itself stands in for the
			// name: "0012345" shows as "12345".
			if(userName.startsWith("00"))
				userName = userName.substring(2, userName.length());
			
			// Every "%" in the string resources is replaced by the name; the per-minute price and
			// "?" are appended to the subtitle.
			String subTitle = getString(R.string.no_connected_cheap).replace("%", userName) + " " + precioMinuto + "?";
			subTitleMessageView.setText(subTitle);
			String summaryMessage = getString(R.string.no_freecall_summary).replace("%", userName);
			summaryMessageView.setText(summaryMessage);
		}
		
		// The bind result is not checked, so onDestroy wraps unbindService in a try.
		bindService(new Intent("com.melsalia.free.service.SipService").setPackage(getPackageName()), connection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound; the
			// exception is logged and ignored.
			unbindService(connection);
		} catch (Exception e) {
			Log.w(THIS_FILE, "Unable to un bind", e);
		}
	}

	private void initUi() {
		
		cheapCallButton = (LinearLayout) findViewById(R.id.layoutCheapCallButton);
		cheapCallButton.setOnClickListener(this);
		
		titleMessageView = (TextView) findViewById(R.id.no_free_call_title);
		subTitleMessageView = (TextView) findViewById(R.id.no_free_call_subtitle);
		summaryMessageView = (TextView) findViewById(R.id.no_free_call_suma);
		
		imgButton = (ImageView) findViewById(R.id.iconButtonCall);
		titleButton = (TextView) findViewById(R.id.textCallCheap);
		summaryButton = (TextView) findViewById(R.id.textCallCheapSummary);
		
		returnButton = (ImageView) findViewById(R.id.BT_return_no_connected);
		returnButton.setOnClickListener(this);
	}
	
	public void onClick(View vista) {
		switch (vista.getId()) {
		case R.id.layoutCheapCallButton:
			
			//Ponemos los settings en Cheap
			try {
				// Cheap mode is stored before dialling; with no service bound, or on a RemoteException, it is rolled back.
				setCheapSettings();
				// The raw "telefono" value is dialled, not the prefix-stripped number used for the
				// name lookup.
				if (service != null)
					service.makeCall(phoneName, 1);
				else
					resetSettings();
			} catch (RemoteException e) {
				resetSettings();
				e.printStackTrace();
				finish();
			}
			
			// The screen closes after every path through the call branch, whether or not the call
			// was started.
			finish();
			break;
		case R.id.BT_return_no_connected:
			resetSettings();
			finish();
			break;
		default:
			// Any other clicked view is handled like the return button.
			resetSettings();
			finish();
			break;
		}
	}
	
	/**
	 * Writes back values that make onCreate close at once, type -1 and the "000000000"
	 * placeholder, so the screen is not offered again for the same number.
	 */
	private void resetSettings() {
		Log.e("Hola", "Reseteo los Settings");
		SettingsHelper.setIntPreference(this, "type_of_call", -1);
		SettingsHelper.setIntPreference(this, "free_minutes", -1);
		SettingsHelper.setPreference(this, "have_money_postpay", "1");
		SettingsHelper.setIntPreference(this, "type_of_call", -1);
		SettingsHelper.setPreference(this, "telefono", "000000000");
	}
	
	/**
	 * Setting type 1 marks cheap mode; since onCreate closes when the type is 1, this is written
	 * only on an explicit click.
	 */
	private void setCheapSettings() {
		SettingsHelper.setIntPreference(this, "type_of_call", 1);

		SettingsHelper.setPreference(this, "have_money_postpay", "1");
	}
	
	@Override
	public void onBackPressed () {
		Log.e("Hola", "Estoy en el onBackPresed");
		finish();
	}

}
