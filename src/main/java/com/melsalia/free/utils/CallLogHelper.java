package com.melsalia.free.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;

import com.melsalia.free.models.CallerInfo;

/**
 * Builds rows of the app's call history (SipManager.CALLLOG_URI).
 */
public class CallLogHelper {

	/**
	 * An outgoing call placed just now outside the SIP service (access number, callback), with the
	 * contact's name if the phone book has the number. label, the kind of call, goes in
	 * numbertype, the column CallLogAdapter shows as the row's label.
	 */
	public static ContentValues logValuesForCallBack(String number, Context context, String label) {
		ContentValues cv = new ContentValues();
		cv.put(Calls.NUMBER, number);
		cv.put(Calls.DATE, System.currentTimeMillis());
		cv.put(Calls.DURATION, 0);
		cv.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		cv.put(Calls.NEW, 1);
		cv.put(Calls.CACHED_NAME, CallerInfo.getCallerInfoFromSipUri(context, number).name);
		cv.put(Calls.CACHED_NUMBER_TYPE, label);
		return cv;
	}
}
