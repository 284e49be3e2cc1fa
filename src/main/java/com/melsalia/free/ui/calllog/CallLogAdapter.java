/*
 * Turns a call-log cursor into list rows, with CallLogGroupBuilder deciding the groups and
 * reporting each back through addGroup. Each row view is inflated once, and findAndCacheViews
 * stores its subviews in the tag. bindView then fills the row from the cursor and puts a
 * CallRowInfos on the two action views, so the click listeners know the row's position, call ids,
 * number and account. A tap on the main area asks the OnCallLogAction listener for details and a
 * tap on the secondary area places a call. A long press deletes the group's entries from the local
 * calllogs table after confirmation. Contact photos are kept per number in an in-memory map that
 * lives as long as the adapter.
 */
package com.melsalia.free.ui.calllog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.view.MenuItem;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.api.SipUri;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.models.CallerInfo;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.utils.ContactsAsyncHelper;

import java.util.HashMap;

public class CallLogAdapter extends GroupingListAdapter implements
		CallLogGroupBuilder.GroupCreator {
	protected static final String THIS_FILE = "CallLogAdapter";
	/**
	 * Called from onContentChanged, so the owner reloads the calls instead of the adapter
	 * requerying the cursor itself.
	 */
	public interface CallFetcher {
		void fetchCalls();
	}

	/**
	 * Receives row actions: viewDetails gets the row position and every call id in its group, and
	 * placeCall gets the number and the row's account id.
	 */
	public interface OnCallLogAction {
		void viewDetails(int position, long[] calllogIds);
		void placeCall(String number, Long accId);
	}
	
	private final Context mContext;
	private final CallFetcher mCallFetcher;
	private final CallLogListItemHelper mCallLogViewsHelper;
	private final CallLogGroupBuilder mCallLogGroupBuilder;

	/** Is the query still being executed. */
	private boolean mLoading = true;
	/**
	 * Its visibility follows whether the calllogs table still has rows after a delete; when null
	 * it is left alone.
	 */
	private MenuItem delMenu = null;
	/**
	 * Keyed by the raw number string and only ever added to; a number without a contact photo maps
	 * to the default picture, so the contact lookup is not repeated.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	/**
	 * Null until setOnCallLogActionListener is called, and until then both click listeners do
	 * nothing.
	 */
	private OnCallLogAction callLogActionListener = null;
	
	/**
	 * Callback used by the GroupingListAdapter for the delete action for an entire row.
	 */
	private final View.OnLongClickListener mActionListener = new View.OnLongClickListener() {

		public boolean onLongClick(View view) {
			// The tag is the CallRowInfos set by bindView, so the whole group of calls shown in
			// this row is deleted, not only its first call.
			final CallRowInfos cri = (CallRowInfos) view.getTag();

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setMessage(mContext.getResources().getString(R.string.confirmacion_borrar_registro));
            alertDialog.setPositiveButton(mContext.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which){
                	 // Opens the app's own database at schema version 32; these deletes touch its
                	 // calllogs table, not the system call log.
                	 bbdd_beeztel beeztel_DB = new bbdd_beeztel(mContext, "com.melsalia.free.db", null, 32);
                     SQLiteDatabase db = beeztel_DB.getWritableDatabase();
                 
                     // One DELETE per id in the group, so a row grouping ids 7, 8 and 9 runs three
                     // statements.
                     for (Long id: cri.callIds) {
    	    	    	//Eliminamos de la tabla
    		    		String query = "DELETE FROM calllogs WHERE _id like '" + id + "'";
    		            db.execSQL(query);
            		}
                 
                     // count(*) always returns one row, so moveToFirst succeeds and getString(0)
                     // reads "0" once nothing is left, which hides the delete menu.
                     Cursor totalRegistros = db.rawQuery("SELECT count(*) FROM calllogs", null);
	                 if(delMenu != null && totalRegistros.moveToFirst()) {
				    	 if (totalRegistros.getString(0).equals("0")) delMenu.setVisible(false);
			             else delMenu.setVisible(true);
				     }
                     totalRegistros.close();
                 
                     // The database is closed before the list reloads from the active filter, so
                     // the deleted rows vanish from view.
                     db.close();
                     
                     CallLogListFragment.changeCursor(CallLogListFragment.tipo_activo, mContext);
                 }
            });
            
            alertDialog.setNegativeButton(mContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                }
            });
            
            alertDialog.show();

			// Returning true consumes the long press, so no click is delivered after it.
			return true;
		}
	};

	/**
	 * Callback used by the GroupingListAdapter for the primary in-row action.
	 */
	private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {

		public void onClick(View view) {
			final CallRowInfos cri = (CallRowInfos) view.getTag();
			if(callLogActionListener != null) {
				callLogActionListener.viewDetails(cri.position, cri.callIds);
			}
		}
	};

	/**
	 * Callback used by the GroupingListAdapter for the secondary in-row action.
	 */
	private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {

		public void onClick(View view) {
			final CallRowInfos cri = (CallRowInfos) view.getTag();
			String number = cri.number;
			// A number starting with "<sip:555" loses those three digits before dialing:
			// substring(8) skips "<sip:555", so "<sip:555123@host>" becomes "<sip:123@host>".
			if(number.startsWith("<sip:555")){
				number = "<sip:" + number.substring(8, number.length());
			}
			if(callLogActionListener != null) {
				callLogActionListener.placeCall(number, cri.accId);
			}
		}
	};

	
	/** Private data structure used to store row's information */
	private class CallRowInfos {
		int position;
		/**
		 * Ids of every call in the row's group, in cursor order; stand-alone and child rows hold
		 * exactly one.
		 */
		long[] callIds;
		String number;
		Long accId;
	}

	/**
	 * Constructor.
	 * @param context
	 * @param callFetcher
	 * @param delMenu the menu item to hide when the call log becomes empty
	 */
	public CallLogAdapter(Context context, CallFetcher callFetcher, MenuItem delMenu) {
		super(context);
		
		mContext = context;
		mCallFetcher = callFetcher;
		this.delMenu = delMenu;
		
		final Resources resources = mContext.getResources();

		final PhoneCallDetailsHelper phoneCallDetailsHelper =
				new PhoneCallDetailsHelper(resources);

		mCallLogViewsHelper =
				new CallLogListItemHelper(phoneCallDetailsHelper, resources);

		// The builder calls back into this adapter's addGroup for each group it finds while
		// scanning a cursor.
		mCallLogGroupBuilder = new CallLogGroupBuilder(this);
	}
	
	public void setOnCallLogActionListener(OnCallLogAction l) {
		callLogActionListener = l;
	}
	
	/**
	 * Requery on background thread when {@link Cursor} changes.
	 */
	@Override
	protected void onContentChanged() {
		mCallFetcher.fetchCalls();
	}

	/**
	 * Sets whether processing is currently occurring within the pause between the addition of calls
	 * and the display to the user.
	 *
	 * @param loading Whether to treat the call history list as loading or ready.
	 */
	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		if (mLoading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}

	@Override
	protected void addGroups(Cursor cursor) {
		// Grouping is decided entirely by CallLogGroupBuilder; this adapter only records what it
		// reports.
		mCallLogGroupBuilder.addGroups(cursor);
	}

	@Override
	public View newStandAloneView(Context context, ViewGroup parent) {
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		// All three row kinds use the same layout, so each inflate path caches the same holder and
		// listeners.
		findAndCacheViews(view);
		return view;
	}

    @Override
	public void bindStandAloneView(int position, View view, Context context, Cursor cursor) {
		// Stand-alone and child rows stand for a single call, so count is 1; only group headers
		// pass groupSize, so that their ids and types span the whole group.
		bindView(position, view, cursor, 1);
	}

    @Override
	public View newChildView(Context context, ViewGroup parent) {
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		findAndCacheViews(view);
		return view;
	}


    @Override
	public void bindChildView(int position, View view, Context context, Cursor cursor) {
		bindView(position, view, cursor, 1);
	}

    @Override
	public View newGroupView(Context context, ViewGroup parent) {
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.call_log_list_item, parent, false);
		findAndCacheViews(view);
		return view;
	}


    @Override
	public void bindGroupView(int position, View view, Context context, Cursor cursor,
			int groupSize, boolean expanded) {
		bindView(position, view, cursor, groupSize);
	}

	/**
	 * Finds all subviews and ImageViews of the contact list item and stores
	 * them in the tag of the given view to avoid another lookup when we get the
	 * view.
	 *
	 * @param view The contact list item to process.
	 */
	private void findAndCacheViews(View view) {
		// Get all the views.
		final CallLogListItemViews views = CallLogListItemViews.fromView(view);
		// Listeners are attached once per inflated view and read the row data from the action
		// views' tags, which bindView replaces on every bind, so recycled views act on the current
		// row.
		views.primaryActionView.setOnClickListener(mPrimaryActionListener);
		views.primaryActionView.setOnLongClickListener(mActionListener);
		views.secondaryActionView.setOnClickListener(mSecondaryActionListener);

		// Set the tag.
		view.setTag(views);
	}

	private void bindView(int position, View view, Cursor c, int count) {
		// Relies on findAndCacheViews having put the holder in the tag when the view was created.
		final CallLogListItemViews views = (CallLogListItemViews) view.getTag();
		views.primaryActionView.setVisibility(View.VISIBLE);
		// The divider is hidden only on the cursor's final row.
		views.bottomDivider.setVisibility(isLastOfSection(c) ? View.GONE : View.VISIBLE);

		final int numberColIdx = c.getColumnIndex(Calls.NUMBER);
		final int dateColIdx = c.getColumnIndex(Calls.DATE);
		final int durationColIdx = c.getColumnIndex(Calls.DURATION);
		// getColumnIndex returns -1 for an absent column, so the cursor has to carry account_id
		// alongside the standard CallLog columns.
		final int accountIdColIdx = c.getColumnIndex("account_id");

		String number = c.getString(numberColIdx);
		String name = c.getString(c.getColumnIndex(Calls.CACHED_NAME));
		long date = c.getLong(dateColIdx);
		long duration = c.getLong(durationColIdx);
		Long accId = c.getLong(accountIdColIdx);
		final CallRowInfos cri = new CallRowInfos();
		// getCallIds walks count rows forward and moves back, so the later reads of type and label
		// still see this row.
		cri.callIds = getCallIds(c, count);
		cri.position = position;
		cri.number = number;
		cri.accId = accId;
		views.primaryActionView.setTag(cri);
		views.secondaryActionView.setTag(cri);
		// Rows without a number hide the call button.
		views.secondaryActionView.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
		
		// Even positions get a faint translucent black background and odd ones none, giving
		// alternating stripes.
		if(position % 2 == 0)
			views.primaryActionView.setBackgroundColor(0x11000000);
		else
			views.primaryActionView.setBackgroundColor(Color.TRANSPARENT);
			

		// Lookup contacts with this number
		final String taggedNumber = (String)view.getTag(R.id.number);
		if (taggedNumber == null || !taggedNumber.equals(number)) {
			CallerInfo ci = null;
			CharSequence numberS = SipUri.getDisplayedSimpleContact(number);

			// Photos are cached per number
			 if (!images.containsKey(number)){
				 if (mContext != null){
					 ci = CallerInfo.getCallerInfoFromSipUri(mContext, number);
				 }
	
				 Bitmap foto = loadContactPhoto(view.getContext().getContentResolver(), ci.personId);
	
				 if (foto != null){
					images.put(number, foto);
					views.quickContactView.setImageBitmap(foto);
			     }
				 else {
					// The default picture is decoded into a Bitmap for the cache, while this bind
					// sets it as a drawable.
					images.put(number,BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.picture_unknown));
					views.quickContactView.setImageDrawable(view.getResources().getDrawable(R.drawable.picture_unknown));
				 }
			 }
			 else views.quickContactView.setImageBitmap(images.get(number));
			
			final int ntype = c.getInt(c.getColumnIndex(Calls.TYPE));
			final String numberLabel = c.getString(c.getColumnIndex(Calls.CACHED_NUMBER_TYPE));
			// One type per call in the group, read from consecutive rows; a group of three calls
			// gives three entries.
			final int[] callTypes = getCallTypes(c, count);
			final PhoneCallDetails details;
			String nameR = "";

			// Both branches strip a leading "555" and, when the name is empty or the text "null",
			// fall back to the simple contact form of the number. Only the second passes name,
			// type and label to PhoneCallDetails.
			if (TextUtils.isEmpty(name)) {
				if(number != null && number.startsWith("555")){
					number = number.substring(3, number.length());
					// Rewrites every matching entry in the system call log, not just this one, for
					// example "555123" to "123".
					updateCalllog();
				}
				if(name == null || name.equals("") || name.equals("null")){
					name = (String) numberS;
					nameR = name;
				}
				details = new PhoneCallDetails(
						number, numberS,
						callTypes, date, duration);
			} else {
				if(number != null && number.startsWith("555")){
					number = number.substring(3, number.length());
					updateCalllog();
				}
				if(name == null || name.equals("") || name.equals("null")){
					name = (String) numberS;
					nameR = name;
				}
				details = new PhoneCallDetails(
						number, numberS,
						callTypes, date, duration, name, ntype, numberLabel, null, null);
			}
			mCallLogViewsHelper.setPhoneCallDetails(views, details);
		}
	}
	
	private void updateCalllog() {
		// Finds every system call-log row whose number starts with 555. Each is updated to its
		// number minus the first three characters, with the original number bound as the selection
		// argument.
		Cursor c = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
    			null, CallLog.Calls.NUMBER + " LIKE '555%'", null, null);
		if(c != null && c.moveToFirst()){
			while (!c.isAfterLast()) {
				int numberColIdx = c.getColumnIndex(Calls.NUMBER);
				String number = c.getString(numberColIdx);
				ContentValues values = new ContentValues();
				values.put(Calls.NUMBER, number.substring(3, number.length()));
				mContext.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, 
						Calls.NUMBER + " like ?", new String[] { number });
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
	}
	
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        // Delegates to BuildContactPhone with the contact id from CallerInfo.
        return BuildContactPhone.loadContactPhoto(cr, id);
    }
	
	private void disableService() {
        // Stops the background service only when SipHome holds its intent.
        if(SipHome.serviceIntent != null) {
        	SipHome.activity.stopService(SipHome.serviceIntent);
        }
	}

	private boolean isLastOfSection(Cursor c) {
		return c.isLast();
	}

	private int[] getCallTypes(Cursor cursor, int count) {
		// Reads Calls.TYPE from count consecutive rows starting at the current one, then returns
		// to the starting row so the caller keeps its position; count must not run past the
		// cursor's end.
		final int position = cursor.getPosition();
		final int[] callTypes = new int[count];
		for (int index = 0; index < count; ++index) {
			callTypes[index] = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
			cursor.moveToNext();
		}
		cursor.moveToPosition(position);
		return callTypes;
	}
	
	public long[] getCallIdsAtPosition(int position) {
		// getItem moves the cursor to that position and the group size is read there, so a group
		// header yields all of its call ids.
		final Cursor item = (Cursor) getItem(position);
		final int groupSize = getGroupSize(position);
		return getCallIds(item, groupSize);
	}

	private long[] getCallIds(Cursor cursor, int count) {
		// Same walk-and-restore pattern as getCallTypes, reading Calls._ID instead of the type.
		final int position = cursor.getPosition();
		final long[] callIds = new long[count];
		for (int index = 0; index < count; ++index) {
			callIds[index] = cursor.getLong(cursor.getColumnIndex(Calls._ID));
			cursor.moveToNext();
		}
		cursor.moveToPosition(position);
		return callIds;
	}

	private void setPhoto(CallLogListItemViews views, CallerInfo ci) {
		// Loads the contact photo into the image view asynchronously, with the default picture as
		// the fallback.
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext, views.quickContactView, ci, R.drawable.picture_unknown);
	}

	@Override
	public void addGroup(int cursorPosition, int size, boolean expanded) {
		super.addGroup(cursorPosition, size, expanded);
	}
}
