package com.melsalia.free.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.CallLog;

import com.melsalia.free.api.ISipService;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.CheapCallAvailable;
import com.melsalia.free.ui.ResumenLlamada;

import stubs.sip.SipStack;

/**
 * The SIP service: it registers account 1 (the stored bee number and password) with the SIP stack
 * and places the calls handed to it. When a call ends it is written to the call log and the call
 * summary opens; a free call nobody answered offers the cheap call instead.
 */
public class SipService extends Service implements SipStack.Listener {

	public static final String ACTION_SIP_REGISTRATION_CHANGED = "com.melsalia.free.service.REGISTRATION_CHANGED";
	public static final String ACTION_SIP_RE_REGISTER = "com.melsalia.free.service.ACTION_SIP_RE_REGISTER";
	public static final String ACTION_SIP_CAN_BE_STOPPED = "com.melsalia.free.service.ACTION_SIP_CAN_BE_STOPPED";

	/** Registration states of account 1. */
	public static final int UNREGISTERED = 0;
	public static final int REGISTERING = 1;
	public static final int REGISTERED = 2;
	public static final int FAILED = 3;

	private static int registrationState = UNREGISTERED;

	private SipStack stack;

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCall(String callee, int accountId) {
			stack.makeCall(callee);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SIP_RE_REGISTER.equals(intent.getAction())) {
				register();
			} else {
				// The menus' reconnect: the account goes offline until the service is started again.
				stack.unregister();
				setRegistrationState(UNREGISTERED);
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		stack = new SipStack(this);
		IntentFilter filter = new IntentFilter(ACTION_SIP_RE_REGISTER);
		filter.addAction(ACTION_SIP_CAN_BE_STOPPED);
		registerReceiver(receiver, filter);
		register();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (registrationState == UNREGISTERED || registrationState == FAILED) {
			register();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		stack.unregister();
		setRegistrationState(UNREGISTERED);
	}

	/** The state of the account's registration, one of UNREGISTERED, REGISTERING, REGISTERED, FAILED. */
	public static int getRegistrationState() {
		return registrationState;
	}

	private void register() {
		setRegistrationState(REGISTERING);
		stack.register(SettingsHelper.getStringPreference(this, "bee_number", ""),
				SettingsHelper.getStringPreference(this, "bee_password", ""));
	}

	private void setRegistrationState(int state) {
		if (state != registrationState) {
			registrationState = state;
			sendBroadcast(new Intent(ACTION_SIP_REGISTRATION_CHANGED));
		}
	}

	@Override
	public void onRegistration(boolean registered) {
		setRegistrationState(registered ? REGISTERED : FAILED);
	}

	@Override
	public void onCallState(SipStack.Call call) {
		boolean free = call.callee.startsWith("@@@");
		String number = free ? call.callee.substring(3) : call.callee;
		// Contacts of the user's country are stored without the prefix, others with "00" and the whole number.
		String stored = PhoneNumberHelper.numberWithoutPrefix(number, this);
		String name = bbdd_beeztel.getCampoSQL("contacts2", "name", "_id", stored.equals(number) ? "00" + number : stored, this);

		// Stored as "00" + the international number, as the other call routes store it.
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.CACHED_NAME, name);
		cv.put(CallLog.Calls.NUMBER, "00" + number);
		cv.put(CallLog.Calls.DATE, call.start);
		cv.put(CallLog.Calls.DURATION, call.seconds);
		cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		cv.put(CallLog.Calls.NEW, 0);
		cv.put("account_id", 1);
		getContentResolver().insert(SipManager.CALLLOG_URI, cv);

		Intent intent;
		if (free && !call.answered) {
			// Reads the number and the call type that isOnline stored.
			intent = new Intent(this, CheapCallAvailable.class);
		} else {
			intent = new Intent(this, ResumenLlamada.class);
			intent.putExtra("Descolgar", call.answered);
			intent.putExtra("tiempo", String.format("%02d:%02d", call.seconds / 60, call.seconds % 60));
			intent.putExtra("contacto", name);
			intent.putExtra("numero", number);
			intent.putExtra("isWarningActivated", false);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
