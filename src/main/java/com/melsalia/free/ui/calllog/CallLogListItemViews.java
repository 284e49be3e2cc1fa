/*
 * Holds a row's child views, each found by id once, so that binding a row reuses them instead of
 * searching the view tree again. fromView is the only way to build one.
 */
package com.melsalia.free.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;

/**
 * The views of a call_log_list_item row, looked up once.
 */
public final class CallLogListItemViews {
	/** Opens the details; a long press deletes the row. */
	public final View primaryActionView;
	/** Calls the number back. */
	public final View secondaryActionView;
	public final View bottomDivider;
	public final ImageView quickContactView;
	public final TextView nameView;
	public final TextView numberView;
	public final LinearLayout callTypeIcons;
	public final TextView dateView;
	public final TextView durationView;

	/**
	 * Each lookup is cast to its field's declared type, so a layout holding a different view type
	 * under one of these ids throws here.
	 */
	private CallLogListItemViews(View view) {
		primaryActionView = view.findViewById(R.id.primary_action_view);
		secondaryActionView = view.findViewById(R.id.secondary_action_icon);
		bottomDivider = view.findViewById(R.id.call_log_divider);
		quickContactView = (ImageView) view.findViewById(R.id.quick_contact_photo);
		nameView = (TextView) view.findViewById(R.id.name);
		numberView = (TextView) view.findViewById(R.id.number);
		callTypeIcons = (LinearLayout) view.findViewById(R.id.call_type_icons);
		// Holds both the count and the date, since CallLogListItemHelper writes them together into
		// this view.
		dateView = (TextView) view.findViewById(R.id.call_count_and_date);
		durationView = (TextView) view.findViewById(R.id.duration);
	}

	public static CallLogListItemViews fromView(View view) {
		return new CallLogListItemViews(view);
	}
}
