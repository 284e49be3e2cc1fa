/*
 * ArrayAdapter over a list of CallLogData that draws two kinds of rows from one layout. A row
 * whose contact name equals a marker string is shown as a section header: its phone-name value
 * appears in orange on grey, and the number and icon are hidden. Every other row shows the name
 * and number on a transparent background. The icon on those rows depends on a flag passed at
 * construction. Views are recycled through a ViewHolder, so each branch sets every property the
 * other branch changes.
 */
package com.melsalia.free.ui.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;

import java.util.ArrayList;

public class CallLogHistoryAdapter extends ArrayAdapter{

	/**
	 * Any entry whose contact name equals this string is drawn as a header, whatever its number
	 * field holds.
	 */
	private static String TYPE_TITLE = "titleType";

	ArrayList<CallLogData> datos;
	// a reference to the Context.
	Context contexto;
	TextView contactName;
	TextView phoneName;
	boolean showBeez = true;

	/**
	 * The type flag decides whether the icon shows on every non-header row. The same list is
	 * passed to ArrayAdapter, so the row count follows it.
	 */
	CallLogHistoryAdapter(Context context, ArrayList<CallLogData> datos,
			boolean type) {
		super(context, R.layout.n_historial_list_item, datos);
		this.datos = datos;
		this.contexto = context;
		this.showBeez = type;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View item = convertView;

		if (item == null) {
			// The context is cast to Activity to reach its inflater, so this adapter must be built
			// with an Activity.
			item = ((Activity) contexto).getLayoutInflater().inflate(
					R.layout.n_historial_list_item, null);
			holder = new ViewHolder();

			holder.contactName = (TextView) item.findViewById(R.id.contact_name);
			holder.phoneName = (TextView) item.findViewById(R.id.contact_number);
			holder.isBeeztel = (ImageView) item.findViewById(R.id.beeztel_user);
			holder.mainLayout = (LinearLayout)item.findViewById(R.id.n_number_historial_layout);
			
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			item.setTag(holder);
		} else {

			holder = (ViewHolder) item.getTag();
		}

		// getContactName must not return null here, or this comparison throws.
		if (datos.get(position).getContactName().equals(TYPE_TITLE)) {
			holder.contactName.setText(datos.get(position).getPhoneName());
			holder.contactName.setTextColor(getContext().getResources().getColor(R.color.orange));
			holder.phoneName.setVisibility(View.GONE);
			holder.isBeeztel.setVisibility(View.GONE);
			
			holder.mainLayout.setBackgroundColor(getContext().getResources().getColor(R.color.grey));
		}else{
			
			// A recycled view may have been a header, so its visibility, background and text color
			// are restored before reuse.
			holder.phoneName.setVisibility(View.VISIBLE);
			holder.mainLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			holder.contactName.setTextColor(Color.BLACK);
			// Obtenemos nombre:
			
			String contactName = datos.get(position).getContactName();
			holder.contactName.setText(contactName);
			if(showBeez){
				holder.isBeeztel.setVisibility(View.VISIBLE);
			}else{
				holder.isBeeztel.setVisibility(View.GONE);
			}
			
			// Ponemos telefono
			holder.phoneName.setText(datos.get(position).getPhoneName());
		}
		

		return (item);
	}

	class ViewHolder {
		LinearLayout mainLayout;
		TextView contactName;
		TextView phoneName;
		ImageView isBeeztel;
	}

}
