/*
 * Watches for the returning callback. On a RINGING state it starts a one-second timer that deletes
 * the temporary callback contact, and it has CallBack stop listening and cancel its 15-second
 * cleanup.
 */
package com.melsalia.free.callBack;

import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class MyPhoneStateListenerCall extends  PhoneStateListener {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		if(state == TelephonyManager.CALL_STATE_RINGING) {
			createTaskForRegisterListener();
			CallBack.listenCallStateNone();
		} 
	}
	
	private void createTaskForRegisterListener() {
		new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
				//Nothing to do
			}
			public void onFinish() {
				CallBack.deleteContact("34900000000");
			}
		}.start();
	}
}
