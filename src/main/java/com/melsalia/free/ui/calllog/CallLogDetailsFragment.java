/*
 * Reads the call log ids from its arguments and queries SipManager.CALLLOG_URI for exactly those
 * rows. The first row gives the header's name and number, and a CursorAdapter over the same cursor
 * shows every row's type icon, date and duration. The cursor lives from onCreateView until
 * onDestroyView closes it.
 */
package com.melsalia.free.ui.calllog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.api.SipUri;

/**
 * The calls of one call log row, whose ids come in the argument "EXTRA_CALL_LOG_IDS": the name and
 * number, then each call's type, date and duration, newest first.
 */
public class CallLogDetailsFragment extends Fragment {
	/**
	 * Owned by this fragment: the list adapter reads it, and onDestroyView closes it.
	 */
	private Cursor mCursor;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_detail, container, false);
		// Missing arguments, a missing array or an empty one all return the bare layout with no
		// query.
		long[] ids = getArguments() == null ? null : getArguments().getLongArray("EXTRA_CALL_LOG_IDS");
		if (ids == null || ids.length == 0) {
			return view;
		}
		// One "?" per id, with the ids passed as args; e.g. ids {4, 9} give "_id IN (?,?)" with
		// args {"4", "9"}.
		String[] args = new String[ids.length];
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			args[i] = String.valueOf(ids[i]);
			placeholders.append(i == 0 ? "?" : ",?");
		}
		mCursor = getActivity().getContentResolver().query(SipManager.CALLLOG_URI, null,
				Calls._ID + " IN (" + placeholders + ")", args, Calls.DEFAULT_SORT_ORDER);
		// A null cursor or no matching rows also returns the bare layout; a non-null empty cursor
		// stays in mCursor until onDestroyView.
		if (mCursor == null || !mCursor.moveToFirst()) {
			return view;
		}

		// Only the first row's number and name are read for the header.
		String number = SipUri.getDisplayedSimpleContact(mCursor.getString(mCursor.getColumnIndex(Calls.NUMBER)));
		String name = mCursor.getString(mCursor.getColumnIndex(Calls.CACHED_NAME));
		// As in the list, a name stored as "null" counts as missing.
		if (TextUtils.isEmpty(name) || name.equals("null")) {
			name = number;
		}
		((TextView) view.findViewById(R.id.header_text)).setText(name);
		((TextView) view.findViewById(R.id.call_and_sms_text)).setText(number);

		// One helper supplies the icon and duration text for every list row.
		final PhoneCallDetailsHelper helper = new PhoneCallDetailsHelper(getResources());
		ListView history = (ListView) view.findViewById(R.id.history);
		// Flag 0 means the adapter neither requeries nor observes the cursor, so the list shows
		// the rows as they were when queried.
		history.setAdapter(new CursorAdapter(getActivity(), mCursor, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return inflater.inflate(R.layout.call_detail_history_item, parent, false);
			}

			@Override
			public void bindView(View item, Context context, Cursor cursor) {
				((ImageView) item.findViewById(R.id.call_type_icon)).setImageResource(
						helper.getCallTypeIcon(cursor.getInt(cursor.getColumnIndex(Calls.TYPE))));
				((TextView) item.findViewById(R.id.date)).setText(DateUtils.formatDateTime(context,
						cursor.getLong(cursor.getColumnIndex(Calls.DATE)),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				((TextView) item.findViewById(R.id.duration)).setText(
						helper.getDuration(cursor.getLong(cursor.getColumnIndex(Calls.DURATION))));
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
}
