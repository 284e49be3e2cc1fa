/*
 * Fills the access-number selection dialog with one row per NumAccesData, showing a country name
 * and a number. Row views are reused, with their two TextViews cached in a ViewHolder stored as
 * the view's tag, so findViewById runs only when a row is first inflated.
 */
package com.melsalia.free.callBack;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melsalia.free.R;

import java.util.ArrayList;

public class NumAccesAdapterItem extends ArrayAdapter{
	Context contexto;
	ArrayList<NumAccesData> datos;
	TextView countryName;
	TextView phoneAccess;
	
	
	/**
	 * context must be an Activity, because getView casts it to obtain the layout inflater.
	 */
	NumAccesAdapterItem(Context context, ArrayList<NumAccesData> datos) {
		super(context, R.layout.numacces_list_item, datos);
		this.datos = datos;
		contexto = context;
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent){
		 View item = convertView;
		 ViewHolder holder;
		if(item == null)
		{
			LayoutInflater inflater = ((Activity) contexto).getLayoutInflater();
	        item = inflater.inflate(R.layout.numacces_list_item, null);
	
	        holder = new ViewHolder();
	        holder.countryName = (TextView) item.findViewById(R.id.numAccessNameText);
	        holder.phoneAccess = (TextView) item.findViewById(R.id.numAccessPhoneText);
	        
	        item.setTag(holder);
		}else
	    {
	    	holder = (ViewHolder) item.getTag();
	    }
		String countryName = datos.get(position).getCountryName();
		// The first two characters of the stored country name are dropped for display, e.g. a
		// 6-character name shows its last 4. Names of 2 characters or fewer are shown unchanged.
		if(countryName != null && countryName.length() > 2) {
			countryName = countryName.substring(2, countryName.length());
		}
	    holder.countryName.setText(countryName);
	    holder.phoneAccess.setText(datos.get(position).getPhoneName());
        
        return(item);
	}
	
	class ViewHolder {
		TextView countryName;
		TextView phoneAccess;
	}
}
