/*
 * Scans an incoming SMS for a verification code and hands the first one found to the verify screen
 * it holds. Because the constructor needs that activity, the receiver is registered at runtime by
 * the screen. Each PDU of the "pdus" extra is decoded in order.
 */
package com.melsalia.free.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.melsalia.free.register.PhoneVerificationVerify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code from the provider's SMS and fills it in on the verify screen.
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * Exactly four digits standing alone: "Code 1234." gives 1234, while "123456" has no match.
	 */
	private static final Pattern CODE = Pattern.compile("\\b(\\d{4})\\b");
	private final PhoneVerificationVerify activity;

	public SmsReceiver(PhoneVerificationVerify activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Broadcasts without PDUs are ignored.
		if (extras == null || extras.get("pdus") == null) {
			return;
		}
		for (Object pdu : (Object[]) extras.get("pdus")) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			String body = (message == null) ? null : message.getMessageBody();
			if (body != null) {
				Matcher matcher = CODE.matcher(body);
				if (matcher.find()) {
					activity.setCode(matcher.group(1));
					// Only the first code is used; later messages of the same broadcast are not
					// read.
					return;
				}
			}
		}
	}
}
