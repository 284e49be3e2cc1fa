package com.melsalia.free.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.melsalia.free.api.SipUri;

/**
 * The phone book's contact for a number. personId is 0 and name null when no contact has it.
 */
public class CallerInfo {
	public long personId;
	public String name;

	/**
	 * Looks the user part of a SIP address (or a plain number) up in the phone book. Never null.
	 */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		CallerInfo ci = new CallerInfo();
		String number = SipUri.getDisplayedSimpleContact(sipUri);
		if (TextUtils.isEmpty(number)) {
			return ci;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = context.getContentResolver().query(uri,
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				ci.personId = c.getLong(0);
				ci.name = c.getString(1);
			}
			c.close();
		}
		return ci;
	}
}
