/*
 * Fills the rows of a contact's number chooser from a cursor with the columns "tlf" and "beeztel":
 * newView inflates an empty row and bindView writes the number and sets the member badge for the
 * row's current cursor position.
 */
package com.melsalia.free.contactos;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melsalia.free.R;

/**
 * The numbers of one contact, for the chooser: the number and the member badge.
 */
public class MultiplesNumerosCursorAdapter extends CursorAdapter {

	/**
	 * The deprecated two-argument constructor also turns on the adapter's automatic requery.
	 */
	@SuppressWarnings("deprecation")
	public MultiplesNumerosCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.n_number_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.contact_number)).setText(cursor.getString(cursor.getColumnIndex("tlf")));
		// Comparing from the literal keeps a null column from throwing; any value other than
		// exactly "true", such as "1", counts as not a member.
		boolean member = "true".equals(cursor.getString(cursor.getColumnIndex("beeztel")));
		// Rows are recycled, so the badge is set both ways on every bind; GONE also frees the
		// badge's space.
		view.findViewById(R.id.beeztel_user).setVisibility(member ? View.VISIBLE : View.GONE);
	}
}
