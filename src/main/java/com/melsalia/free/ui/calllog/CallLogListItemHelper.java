package com.melsalia.free.ui.calllog;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melsalia.free.R;

/**
 * Fills a call log row's views.
 */
public class CallLogListItemHelper {
	private final PhoneCallDetailsHelper mPhoneCallDetailsHelper;
	private final Resources mResources;

	public CallLogListItemHelper(PhoneCallDetailsHelper phoneCallDetailsHelper, Resources resources) {
		mPhoneCallDetailsHelper = phoneCallDetailsHelper;
		mResources = resources;
	}

	/**
	 * The name, or the number when there is none; under a name, the label and the number. One icon
	 * per call of the row, then the date of the newest (with the count, for a group) and its
	 * duration.
	 */
	public void setPhoneCallDetails(CallLogListItemViews views, PhoneCallDetails details) {
		final boolean hasName = !TextUtils.isEmpty(details.name);
		views.nameView.setText(hasName ? details.name : details.formattedNumber);
		final CharSequence label = details.numberLabel == null ? "" : details.numberLabel;
		views.numberView.setText(hasName ? TextUtils.concat(label, label.length() > 0 ? " " : "",
				details.formattedNumber) : label);

		views.callTypeIcons.removeAllViews();
		for (int callType : details.callTypes) {
			ImageView icon = new ImageView(views.callTypeIcons.getContext());
			icon.setImageResource(mPhoneCallDetailsHelper.getCallTypeIcon(callType));
			views.callTypeIcons.addView(icon);
		}

		final CharSequence date = mPhoneCallDetailsHelper.getDate(details.date);
		final int count = details.callTypes.length;
		views.dateView.setText(count > 1
				? mResources.getString(R.string.call_log_item_count_and_date, count, date) : date);
		views.durationView.setText(mPhoneCallDetailsHelper.getDuration(details.duration));
	}
}
