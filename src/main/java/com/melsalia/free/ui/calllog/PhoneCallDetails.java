package com.melsalia.free.ui.calllog;

import android.net.Uri;

/**
 * What a call log row shows: the number, its calls' types (newest first), the date and duration of
 * the newest, and the contact's name and label when known.
 */
public class PhoneCallDetails {
	public final CharSequence formattedNumber;
	public final int[] callTypes;
	public final long date;
	/** In seconds. */
	public final long duration;
	public final CharSequence name;
	public final CharSequence numberLabel;

	public PhoneCallDetails(String number, CharSequence formattedNumber, int[] callTypes, long date,
			long duration) {
		this(number, formattedNumber, callTypes, date, duration, null, 0, null, null, null);
	}

	/** The raw number, the number type and the contact's URIs are not shown by the list. */
	public PhoneCallDetails(String number, CharSequence formattedNumber, int[] callTypes, long date,
			long duration, CharSequence name, int numberType, CharSequence numberLabel, Uri contactUri,
			Uri photoUri) {
		this.formattedNumber = formattedNumber;
		this.callTypes = callTypes;
		this.date = date;
		this.duration = duration;
		this.name = name;
		this.numberLabel = numberLabel;
	}
}
