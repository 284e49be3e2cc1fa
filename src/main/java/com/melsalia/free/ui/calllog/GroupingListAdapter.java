package com.melsalia.free.ui.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over a cursor whose consecutive rows can be gathered into groups. The subclass names
 * the groups in addGroups. A group is one list row, followed by one child row per call when it is
 * expanded; every cursor row outside a group stands alone.
 */
public abstract class GroupingListAdapter extends BaseAdapter {
	private static final int STAND_ALONE = 0;
	private static final int GROUP = 1;
	private static final int CHILD = 2;

	private final Context mContext;
	private Cursor mCursor;
	/** One entry per list row: {kind, cursor position, group size, 1 if expanded}. */
	private final ArrayList<int[]> mRows = new ArrayList<int[]>();
	/** First cursor row that no list row covers yet. */
	private int mNextCursorPosition;

	private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public GroupingListAdapter(Context context) {
		mContext = context;
	}

	/** Calls addGroup for each group of the cursor, in cursor order. */
	protected abstract void addGroups(Cursor cursor);

	protected abstract View newStandAloneView(Context context, ViewGroup parent);

	protected abstract View newGroupView(Context context, ViewGroup parent);

	protected abstract View newChildView(Context context, ViewGroup parent);

	protected abstract void bindStandAloneView(int position, View view, Context context, Cursor cursor);

	/** The cursor is on the group's first call. */
	protected abstract void bindGroupView(int position, View view, Context context, Cursor cursor,
			int groupSize, boolean expanded);

	protected abstract void bindChildView(int position, View view, Context context, Cursor cursor);

	/** The cursor's content has changed. */
	protected void onContentChanged() {
	}

	/**
	 * Shows the new cursor, closing the old one. The rows are built at once, so the cursor is read
	 * through before this returns.
	 */
	public void changeCursor(Cursor cursor) {
		if (cursor == mCursor) {
			return;
		}
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mChangeObserver);
			mCursor.close();
		}
		mCursor = cursor;
		mRows.clear();
		mNextCursorPosition = 0;
		if (cursor != null) {
			cursor.registerContentObserver(mChangeObserver);
			addGroups(cursor);
			addStandAloneRows(cursor.getCount());
		}
		notifyDataSetChanged();
	}

	/** Gathers size cursor rows from cursorPosition into one list row. */
	protected void addGroup(int cursorPosition, int size, boolean expanded) {
		addStandAloneRows(cursorPosition);
		mRows.add(new int[] { GROUP, cursorPosition, size, expanded ? 1 : 0 });
		if (expanded) {
			for (int i = 0; i < size; i++) {
				mRows.add(new int[] { CHILD, cursorPosition + i, 1, 0 });
			}
		}
		mNextCursorPosition = cursorPosition + size;
	}

	private void addStandAloneRows(int upTo) {
		for (; mNextCursorPosition < upTo; mNextCursorPosition++) {
			mRows.add(new int[] { STAND_ALONE, mNextCursorPosition, 1, 0 });
		}
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	/** The cursor moved to the row's (first) call. */
	@Override
	public Object getItem(int position) {
		if (mCursor == null || !mCursor.moveToPosition(mRows.get(position)[1])) {
			return null;
		}
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The number of calls the row stands for. */
	public int getGroupSize(int position) {
		return mRows.get(position)[2];
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return mRows.get(position)[0];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] row = mRows.get(position);
		mCursor.moveToPosition(row[1]);
		View view = convertView;
		switch (row[0]) {
		case GROUP:
			if (view == null) {
				view = newGroupView(mContext, parent);
			}
			bindGroupView(position, view, mContext, mCursor, row[2], row[3] == 1);
			break;
		case CHILD:
			if (view == null) {
				view = newChildView(mContext, parent);
			}
			bindChildView(position, view, mContext, mCursor);
			break;
		default:
			if (view == null) {
				view = newStandAloneView(mContext, parent);
			}
			bindStandAloneView(position, view, mContext, mCursor);
		}
		return view;
	}
}
