/*
 * Cursor-backed check list of phone contacts that keeps the selection in a static map of cursor
 * position to number. The constructor resets that map and, in select-all mode, fills it from every
 * cursor row. getView does all binding itself, reading the static cursor that the newest adapter
 * set, and toggles a row's entry when it is tapped. getSelectedContacts returns the live map, so
 * callers see later toggles.
 */
package com.melsalia.free.register;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;

import java.util.HashMap;

public class InvitaCheckCursorAdapter extends CursorAdapter {

	Context context;
	/**
	 * Static, so the most recently built adapter decides which cursor every instance's getView
	 * reads.
	 */
	static Cursor cursor;
	boolean flinging;
	Bitmap[] bitmaps;
	private int opcion = 0;
    int id_contact;
	/**
	 * Also static: checked rows are shared by all instances, and each new adapter starts them
	 * afresh. Keys are cursor positions and values are the numbers shown.
	 */
	static HashMap<Integer,String> hashmap_checked = new HashMap<Integer,String>();	
    static String busqueda;
    private boolean isAllSelected;

    /**
     * The cursor is dereferenced in the loop only when isAllSelected is true, because the loop
     * condition checks that flag first. The loop leaves the cursor positioned past the last row.
     */
    public InvitaCheckCursorAdapter(Context context, Cursor c, boolean isAllSelected) {
        super(context, c);
        this.context = context;
        cursor = c;
        this.isAllSelected = isAllSelected;
        // Every new adapter clears the shared selection; a select-all one then selects every row
        // at once, drawn or not.
        hashmap_checked.clear();
        // For a cursor of three rows, positions 0, 1 and 2 are stored; moveToPosition(3) returns
        // false and ends the loop.
        for (int i = 0; isAllSelected && c.moveToPosition(i); i++)
        	hashmap_checked.put(i, c.getString(c.getColumnIndex(Phone.NUMBER)));
    }
	
	static class ViewHolder{
		TextView contact_name;
		TextView contact_phone;
		ImageView beeztel_user;
    	LinearLayout AllLayout;
		LinearLayout despl;
		LinearLayout allLayoutNothing;
		LinearLayout allLayout;
		RelativeLayout ly_indice;
		LinearLayout ly_item;
		LinearLayout ly_linea;
		Drawable dw;
		TextView letra;
	}
	
    /**
     * Left empty because getView is overridden and does the inflating and binding itself, so the
     * base class never calls bindView or newView.
     */
    @Override
    public void bindView(View view, Context context, Cursor cc) {
    	
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

    	 return null;
    }    
    
    /**
     * Delegates to BuildContactPhone with the contact id.
     */
    static public Bitmap loadContactPhoto(ContentResolver cr, long  id) {
    	return BuildContactPhone.loadContactPhoto(cr, id);
    }

	/**
	 * The cursor must provide the CONTACT_ID, NUMBER and DISPLAY_NAME columns.
	 */
	@Override
	public View getView(final int position, View vistaReciclada, ViewGroup padre) {
		
		// If the position cannot be reached, the recycled view is returned unchanged, which may be
		// null.
		if(cursor.moveToPosition(position)){

			final ViewHolder holder;
			if(vistaReciclada==null){
				vistaReciclada = LayoutInflater.from(context).inflate(R.layout.invite_wa_check_list_item, null);						
				holder=new ViewHolder();
				
				holder.contact_name=(TextView)vistaReciclada.findViewById(R.id.contact_name);
				holder.contact_phone=(TextView)vistaReciclada.findViewById(R.id.contact_number);
				holder.beeztel_user=(ImageView)vistaReciclada.findViewById(R.id.checked_user);
				holder.dw = context.getResources().getDrawable(R.drawable.picture_unknown);
				holder.allLayout = (LinearLayout) vistaReciclada.findViewById(R.id.linearCheckedLayout);
				
				vistaReciclada.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)vistaReciclada.getTag();
			}
						
		    // Leemos los datos del contacto a partir del cursor			   
       		long id_contacto = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
       		String telefono = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
       		Log.e("Hola", Data.DATA1);
       		String nombre = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
		    		    
		    // Comprobamos si la posición aparece en el hashmap_checked
		    	if (hashmap_checked.get(cursor.getPosition()) != null)
		    		holder.beeztel_user.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_1));
				else
		    		holder.beeztel_user.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_0));

				holder.contact_name.setText(nombre);
		        holder.contact_phone.setText(telefono);		        
		        // The tag is reset on every bind, so a recycled row's click handler acts on its
		        // current position, not the one it was first built for.
		        holder.allLayout.setTag(cursor.getPosition());				        
		        
		        // Añadimos un listener para el elemento
		        holder.allLayout.setOnClickListener(new View.OnClickListener(){
	
					// Each tap flips the row between checked and unchecked, updating the checkbox
					// image and the map together.
					public void onClick(View v) {
						// Obtenemos la posición donde se hace click
						int posición_absoluta_click = (Integer) holder.allLayout.getTag();
						
						// Obtenemos el teléfono del contacto
						String phone_number = holder.contact_phone.getText().toString();
	
						// Comprobamos si ya existe el elemento
						if(hashmap_checked.containsKey(posición_absoluta_click)){
							holder.beeztel_user.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_0));
							// Si ya existe lo eliminamos
							hashmap_checked.remove(posición_absoluta_click);
						}
						else{
							// Si no existe lo añadimos
							holder.beeztel_user.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_1));
							// The number stored is the text shown in the row, taken when the row
							// is checked.
							hashmap_checked.put(posición_absoluta_click,phone_number);
						}   		
					}	            
		        });  
		        
		        holder.beeztel_user.setOnClickListener(new View.OnClickListener(){
	
					public void onClick(View v) {
						// Tapping the checkbox image is forwarded to the row, so both toggle the
						// same entry.
						holder.allLayout.performClick();      		
					}	            
		        });
		}      		
		
		return vistaReciclada;
	}

	/**
	 * Returns the static map itself, so it also reflects changes made through other adapters.
	 */
	public HashMap getSelectedContacts() {
		return hashmap_checked;
	}
}
