/*
 * Builds search-suggestion rows from the cursor in getView, reusing views through a ViewHolder
 * tag, so the empty bindView and null newView are not used by it. Each row highlights the
 * constructor's search string in font tags: in the name when it matches name_in_number but not the
 * tlf column, and in the phone text taken from _id. A bold otros_telefonos label follows when
 * add_tlf is non-empty, and a marker icon shows when beeztel is "true".
 */
package com.melsalia.free.contactos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalia.free.R;

public class SugerenciasCursorAdapter extends CursorAdapter implements View.OnClickListener{

	static class ViewHolder {
		TextView contact_name, contact_phone;
		ImageView beeztel_user;

		Drawable dw;
		TextView contact_number;
	}
	Context context;
	Cursor cursor;
	String indice="";

	Bitmap bitmaps[];
	Long id_contact;
    boolean flinging;

	boolean FLAG_MEMORY=false;
	String busqueda="";
	public SugerenciasCursorAdapter (Context context, Cursor cursor,String busqueda){
		super(context, cursor);
		this.context = context;
		this.cursor =cursor;

		this.busqueda=busqueda;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {


	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 // When the cursor cannot reach position, convertView is returned exactly as passed in.
		 if (cursor.moveToPosition(position)) {
			if (convertView == null) {
	    	    int layout_id=R.layout.n_sugerencias_list_item;

				LayoutInflater inflater = LayoutInflater.from(context);
				View  view = inflater.inflate(layout_id, null);
				holder = new ViewHolder();
				holder.contact_name = (TextView) view.findViewById(R.id.sugerencias_name);
				holder.contact_number = (TextView) view.findViewById(R.id.sugerencias_number);
				holder.beeztel_user = (ImageView) view.findViewById(R.id.beeztel_sugerencias);
				view.setTag(holder);
				convertView = view;
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();

			}
		     /*------ seccion de busqueda ---*/
			String color;
			// A colour written #ffRRGGBB drops its opaque alpha byte so the font tag gets #RRGGBB.
			if(context.getResources().getString(R.color.fluor_amarillo).startsWith("#ff"))
				color="#" +context.getResources().getString(R.color.fluor_amarillo).substring(3);
			else
				color=context.getResources().getString(R.color.fluor_amarillo);

		     String namenumber=cursor.getString(cursor.getColumnIndex("name_in_number"));
		     String tlf=cursor.getString(cursor.getColumnIndex("tlf"));
		     String add_tlf=(cursor.getString(cursor.getColumnIndex("add_tlf")));
		     boolean mas_telefonos=false;
		     if(!add_tlf.equals(""))
		    	 mas_telefonos=true;
		     String nombre=cursor.getString(cursor.getColumnIndex("name"));

		     if(namenumber.contains(busqueda) && !(cursor.getString(cursor.getColumnIndex("tlf"))).contains(busqueda)){
		    	int indice = namenumber.indexOf(busqueda);
		    	// The index found in name_in_number is reused on nombre, so both must align: a
		    	// match of length 2 at index 1 wraps nombre.substring(1, 3).
		    	String primera_parte = nombre.substring(indice, busqueda.length() + indice);
		    	holder.contact_name.setText(Html.fromHtml(nombre.replace(primera_parte,"<font color="
		    			+ color + ">" + primera_parte + "</font>")));	
		     }else if(!namenumber.contains(busqueda) || cursor.getString(cursor.getColumnIndex("tlf")).contains(busqueda)) {
		    	 holder.contact_name.setText(nombre);

		     }

			// The displayed number comes from _id; the tlf column only feeds the tests above.
			tlf=(cursor.getString(cursor.getColumnIndex("_id")));


	    	holder.contact_number.setText(Html.fromHtml(tlf.replace(busqueda,"<font color="	+ color + ">" + busqueda + "</font>") + (mas_telefonos ? " ,<b>"
						+ " +"+ context.getString(R.string.otros_telefonos) +"</b>" : "")));
			if((cursor.getString(cursor.getColumnIndex("beeztel"))).equals("true")){
				holder.beeztel_user.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE, not GONE, so the icon's space is kept.
				holder.beeztel_user.setVisibility(View.INVISIBLE);
			}
			// The id is stored as text and parsed to long; a non-numeric value throws
			// NumberFormatException.
			id_contact = Long.parseLong((cursor.getString(cursor.getColumnIndex("id_contact"))));


		}
		return convertView;
	}
	@Override
	public void onClick(View v) {
	}
}
