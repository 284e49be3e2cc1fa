package com.melsalia.free.ui.calllog;

import android.content.res.Resources;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;

import com.melsalia.free.R;

/**
 * How a call's type, date and duration are shown, in the list and in the details.
 */
public class PhoneCallDetailsHelper {
	private final Resources mResources;

	public PhoneCallDetailsHelper(Resources resources) {
		mResources = resources;
	}

	public int getCallTypeIcon(int callType) {
		switch (callType) {
		case Calls.INCOMING_TYPE:
			return R.drawable.ic_call_log_list_incoming_call;
		case Calls.MISSED_TYPE:
			return R.drawable.ic_call_log_list_missed_call;
		default:
			return R.drawable.ic_call_log_list_outgoing_call;
		}
	}

	/** How long ago, e.g. "hace 5 minutos". */
	public CharSequence getDate(long date) {
		return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
	}

	/** Seconds as minutes and seconds, e.g. "2 min 5 s". */
	public String getDuration(long seconds) {
		return mResources.getString(R.string.callDetailsDurationFormat, seconds / 60, seconds % 60);
	}
}
