package com.melsalia.free.register;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.ui.prefs.CallLogData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checkbox list over CallLogData items. Checked rows are kept in a static map keyed by list
 * position.
 */
public class InviteWhatsArrayListAdapter extends ArrayAdapter {
	TextView phoneName;
	TextView contactName;
	ArrayList<CallLogData> datos;
	/**
	 * Static and shared by all instances; each new adapter, as for the invite-all box, starts it
	 * afresh.
	 */
	private static HashMap<Integer,String> hashmapChecked = new HashMap<Integer,String>();
	private boolean isAllSelected;
	Context contexto;
	
	InviteWhatsArrayListAdapter(Context contexto, ArrayList<CallLogData> datos, boolean isAllSelected) {
		super(contexto, R.layout.invite_wa_check_list_item, datos);

		this.datos = datos;
		this.contexto = contexto;
		this.isAllSelected = isAllSelected;
        // Unchecking invite-all builds an adapter with false, which empties the selection. True
        // selects every row at once, drawn or not.
        hashmapChecked.clear();
        for (int i = 0; isAllSelected && i < datos.size(); i++)
        	hashmapChecked.put(i, datos.get(i).getPhoneName());
	}
	
	
	static class ViewHolder{
		TextView contactName;
		TextView contactPhone;
		ImageView beeztelUser;
		LinearLayout allLayout;
		Drawable dw;
	}
	
       
    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {
    
    	// holder guarda la referencia a los distintos componentes de la vista
	    // para no hacer llamadas a findViewById cada vez que necesitemos acceder
	    // a uno de los componentes de la vista
	    
		
		 if (datos.get(position) != null)
		 {
		    final ViewHolder holder;
		    if(convertView==null){
		    		convertView = LayoutInflater.from(contexto).inflate(R.layout.invite_wa_check_list_item, null);
					holder=new ViewHolder();
					holder.contactName=(TextView)convertView.findViewById(R.id.contact_name);
					holder.contactPhone=(TextView)convertView.findViewById(R.id.contact_number);
					holder.beeztelUser=(ImageView)convertView.findViewById(R.id.checked_user);
					holder.dw = contexto.getResources().getDrawable(R.drawable.picture_unknown);
					holder.allLayout = (LinearLayout) convertView.findViewById(R.id.linearCheckedLayout);
					convertView.setTag(holder);
			}
			else
			{
					holder=(ViewHolder)convertView.getTag();
			}
							
	    	// Leemos los datos del contacto de la lista			   
			String telefono = datos.get(position).getPhoneName();
			// Here getPhoneName carries the number, since the activity builds each item with the
			// number in that slot.
			String nombre = datos.get(position).getContactName();
			
			// Comprobamos si la posición aparece en el hashmapChecked
			if (hashmapChecked.get(position) != null)
			    holder.beeztelUser.setImageDrawable(contexto.getResources().getDrawable(R.drawable.checkbox_1));
			else
				holder.beeztelUser.setImageDrawable(contexto.getResources().getDrawable(R.drawable.checkbox_0));
	        
			holder.contactName.setText(nombre);
			holder.contactPhone.setText(telefono);		        
		    // The click listener reads the position from this tag, so a recycled view toggles its
		    // current row.
		    holder.allLayout.setTag(position);
// Añadimos un listener para el elemento
	        holder.allLayout.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// Obtenemos la posición donde se hace click
					int posición_absoluta_click = (Integer) holder.allLayout.getTag();

					// Obtenemos el teléfono del contacto
					String phone_number = holder.contactPhone.getText().toString();

					// Comprobamos si ya existe el elemento
					if(hashmapChecked.containsKey(posición_absoluta_click)){
						holder.beeztelUser.setImageDrawable(contexto.getResources().getDrawable(R.drawable.checkbox_0));
						// Si ya existe lo eliminamos
						hashmapChecked.remove(posición_absoluta_click);
					}
					else{
						// Si no existe lo añadimos
						holder.beeztelUser.setImageDrawable(contexto.getResources().getDrawable(R.drawable.checkbox_1));
						// Stores the number as displayed, equal to the item's number set above.
						hashmapChecked.put(posición_absoluta_click,phone_number);
					}   		
				}	            
	        });  

	        // Tapping the checkbox image toggles the same way as tapping the row.
	        holder.beeztelUser.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					holder.allLayout.performClick();      		
				}	            
	        });
		 }
	 
		return convertView;
	}
	
	/**
	 * Returns the live static map, not a copy.
	 */
	public HashMap getSelectedContacts() {
		return hashmapChecked;
	}
}
