package com.melsalia.free.ui.calllog;

import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

/**
 * Gathers consecutive calls of one number into a group. A lone call makes no group.
 */
public class CallLogGroupBuilder {

	public interface GroupCreator {
		void addGroup(int cursorPosition, int size, boolean expanded);
	}

	private final GroupCreator mGroupCreator;

	public CallLogGroupBuilder(GroupCreator groupCreator) {
		mGroupCreator = groupCreator;
	}

	/** Hands each run of two or more rows with the same number to the creator, collapsed. */
	public void addGroups(Cursor cursor) {
		final int count = cursor.getCount();
		if (count == 0) {
			return;
		}
		final int position = cursor.getPosition();
		final int numberColIdx = cursor.getColumnIndex(Calls.NUMBER);
		int groupStart = 0;
		cursor.moveToFirst();
		String groupNumber = cursor.getString(numberColIdx);
		for (int i = 1; i <= count; i++) {
			String number = null;
			if (i < count) {
				cursor.moveToPosition(i);
				number = cursor.getString(numberColIdx);
			}
			if (i == count || !TextUtils.equals(number, groupNumber)) {
				if (i - groupStart > 1) {
					mGroupCreator.addGroup(groupStart, i - groupStart, false);
				}
				groupStart = i;
				groupNumber = number;
			}
		}
		cursor.moveToPosition(position);
	}
}
