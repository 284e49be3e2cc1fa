/*
 * Draws each contact-list row from the cursor in getView, reusing views through a ViewHolder kept
 * as their tag, so the empty bindView and null-returning newView are not used by it. A row whose
 * id_contact starts with 9999 and whose name is one character becomes a letter header, shown only
 * when the next row is an ordinary contact. Ordinary rows get a cached photo, a marker icon, and
 * name and phone text with the search string highlighted in font tags. An OutOfMemoryError while
 * loading photos clears the cache and persists falta_memoria_agenda, which the constructor reads,
 * so later adapters skip photos too.
 */
package com.melsalia.free.contactos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.SparseArray;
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
import com.melsalia.free.helper.StringHelper;
import com.melsalia.free.mobile.SettingsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContactosCursorAdapter extends CursorAdapter implements View.OnClickListener{
	Context context;
	Cursor cursor;
	int pos;
	int opcion;
	String indice="";
	Bitmap bitmaps[];
	String busqueda="";
	
	Cursor image_cursor=null;
	Bitmap bitmap;
	int pos_anterior=0;
	boolean cargar_imagenes=true;
    boolean flinging;
    int id_contact;
    Long ini=System.currentTimeMillis();
    String[] LETRAS = { "0","1","2","3", "4", "5", "6", "7", "8", "9","A","B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N","O", 
			"P", "Q", "R","S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	boolean FLAG_MEMORY=false;
	ContentResolver cr;


	public ContactosCursorAdapter (Context context,Cursor cursor,int opcion,String busqueda,ContentResolver cr) {
		super(context, cursor);
		this.context=context;
		this.cursor=cursor;
		this.opcion=opcion;
		this.busqueda=busqueda;
		this.cr=cr;
		// The preference is stored as text, and parseBoolean gives true only for "true" in any
		// letter case, so a missing preference leaves photos enabled.
		falta_memoria=Boolean.parseBoolean(SettingsHelper.getStringPreference(context,"falta_memoria_agenda", "false"));
	}
	static class ViewHolder {
		TextView contact_name;
		TextView contact_phone;
		ImageView contact_photo;
		ImageView indice_seccion;
		TextView letra;
		LinearLayout ly_item;
		RelativeLayout ly_indice;
		ImageView beeztel_user;
		LinearLayout desplegable;
		Drawable dw;
		LinearLayout ly_linea;
		LinearLayout allLayout;
		LinearLayout allLayoutNothing;
		
	}
	/**
	 * getView is overridden below and calls neither newView nor bindView, so both stay empty.
	 */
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
	    	    int layout_id=R.layout.n_contact_list_item;
				LayoutInflater inflater = LayoutInflater.from(context);
				View  view = inflater.inflate(layout_id, null);
				holder = new ViewHolder();

				holder.ly_linea = (LinearLayout) view.findViewById(R.id.LY_item_linea);
				holder.ly_indice= (RelativeLayout) view.findViewById(R.id.LY_indice_seccion);
				holder.contact_name = (TextView) view.findViewById(R.id.contact_name);
				holder.allLayout=(LinearLayout) view.findViewById(R.id.n_contact_list_layout);
				holder.allLayoutNothing=(LinearLayout) view.findViewById(R.id.n_contact_list_layout_nothing);
				holder.letra = (TextView) view.findViewById(R.id.IV_indice_seccion);
				holder.ly_item= (LinearLayout) view.findViewById(R.id.LY_item_seccion);
				holder.contact_phone = (TextView) view.findViewById(R.id.contact_number);
				holder.contact_photo= (ImageView) view.findViewById(R.id.contact_picture);
				holder.beeztel_user = (ImageView) view.findViewById(R.id.beeztel_user);
				holder.dw = context.getResources().getDrawable(R.drawable.picture_unknown );

				view.setTag(holder);
				convertView = view;
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();

			}
			// Both colours are set on every bind because a recycled view keeps its last
			// background; 0x11000000 is black at alpha 0x11, a faint shade on even rows.
			if (position % 2 == 0) {
				holder.allLayout.setBackgroundColor(0x11000000);
			} else {
				holder.allLayout.setBackgroundColor(0x00000000);
			}
			 /*------recupera el id del contacto ---*/
			 /*------nombre ---*/
		     /*------telefono ---*/

			id_contact = (cursor.getInt(cursor.getColumnIndex("id_contact")));
			String nombre = cursor.getString(cursor.getColumnIndex("name"));
			String tlf = cursor.getString(cursor.getColumnIndex("_id"));
		    // Header test: id_contact 99990 with name "B" is a header, while 99990 with "Bo" or
		    // 12345 with "B" is an ordinary contact.
		    if(String.valueOf(id_contact).startsWith("9999") && nombre.length()==1){
				Cursor cursor=this.cursor;
				// This moves the shared cursor to the next row and leaves it there; the next
				// getView call repositions it with moveToPosition.
				cursor.moveToPosition(position+1);
				int total=cursor.getCount();
				int actual= cursor.getPosition();
				// On the last row moveToPosition(count) fails and getPosition returns count, so
				// total>actual is false and a trailing header is hidden.
				if(total>actual){
					int id_siguiente= (cursor.getInt(cursor.getColumnIndex("id_contact")));
					String idsig= Integer.toString(id_siguiente);
					if(idsig.startsWith("9999")){
						holder.allLayoutNothing.setVisibility(View.VISIBLE);
						holder.allLayout.setVisibility(View.GONE);
					}else{
					holder.allLayoutNothing.setVisibility(View.GONE);
					holder.allLayout.setVisibility(View.VISIBLE);
					holder.contact_photo.setVisibility(View.INVISIBLE);
					holder.contact_phone.setVisibility(View.INVISIBLE);
					holder.beeztel_user.setVisibility(View.GONE);
					holder.ly_linea.setVisibility(View.VISIBLE);
					holder.ly_linea.setBackgroundColor(Color.parseColor("#000000"));

					// Headers get a 3-pixel divider and contacts a 1-pixel one; the height is set
					// on each bind because the view may be recycled from the other kind.
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
					holder.ly_linea.setLayoutParams(lparams);

					holder.contact_name.setText(nombre);
					holder.ly_item.setVisibility(View.GONE);
					holder.ly_indice.setVisibility(View.VISIBLE);
					holder.letra.setVisibility(View.VISIBLE);
					holder.letra.setText(nombre);
		    		//separador
			    	if ((convertView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		    			// On small screens a non-first header gets top 5 and bottom 2 padding,
		    			// elsewhere 10 and 10; the first header always gets top 10 and no bottom
		    			// padding.
		    			if(position>0){
		    				holder.letra.setPadding(0, 5, 0, 2);
		    			}else{
							holder.letra.setPadding(0, 10, 0, 0);
		    			}
						
		    		}else{
		    			if(position>0){
			    			
							holder.letra.setPadding(0, 10, 0, 10);
		    			}else{
		    				holder.letra.setPadding(0, 10, 0, 0);
			    			
		    			}
		    		}
					}
				}else{
					holder.allLayoutNothing.setVisibility(View.VISIBLE);
					holder.allLayout.setVisibility(View.GONE);
				}

			}else{
				// Every visibility and the divider height are reset here because a recycled view
				// may last have shown a header or an empty header.
				holder.allLayoutNothing.setVisibility(View.GONE);
				holder.allLayout.setVisibility(View.VISIBLE);
			holder.ly_item.setVisibility(View.VISIBLE);
			holder.ly_indice.setVisibility(View.GONE);
			holder.letra.setVisibility(View.GONE);
			holder.contact_photo.setVisibility(View.VISIBLE);
			holder.contact_phone.setVisibility(View.VISIBLE);
			holder.ly_linea.setVisibility(View.VISIBLE);
			holder.ly_linea.setBackgroundColor(Color.parseColor("#000000"));
			holder.beeztel_user.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			holder.ly_linea.setLayoutParams(lparams);
			String havephoto = (cursor.getString(cursor.getColumnIndex("havephoto")));
			String beeztel = (cursor.getString(cursor.getColumnIndex("beeztel")));
			// Photos load on the UI thread inside getView, and only while this adapter has not hit
			// an OutOfMemoryError and the persisted flag is off.
			if(cargar_imagenes && !falta_memoria){
			 try {

				if (havephoto.equals("true")) {
					if (photos.get(id_contact) != null) {
						bitmap = photos.get(id_contact);
					} else {
						// Only non-null results are cached, so a contact whose photo fails to load
						// is queried again on every bind.
						bitmap = loadContactPhoto(cr, id_contact);

						if (bitmap != null) {
							holder.contact_photo.setImageBitmap(bitmap);
							photos.put(id_contact, bitmap);
						} else {
							holder.contact_photo.setImageDrawable(holder.dw);
						}
					}
					if (bitmap != null) {
						holder.contact_photo.setImageBitmap(bitmap);
					} else {

						holder.contact_photo.setImageDrawable(holder.dw);
					}

				} else {
					holder.contact_photo.setImageDrawable(holder.dw);
				}
			} catch (OutOfMemoryError E) {
				// stop loading photos from now on, also in later sessions
				photos.clear();
				// Persisting the flag makes the constructor of later adapters turn photos off;
				// cargar_imagenes turns them off for the rest of this adapter's life.
				SettingsHelper.setPreference(context, "falta_memoria_agenda", "true");
				cargar_imagenes=false;
				holder.contact_photo.setImageDrawable(holder.dw);
			}
		 }else{
				holder.contact_photo.setImageDrawable(holder.dw);	
			 }

	    	if(!beeztel.equals("true")){
	    		holder.beeztel_user.setVisibility(View.GONE);
	    	}else{
	    		 holder.beeztel_user.setVisibility(View.VISIBLE);
	    	}

		     /*------ seccion de busqueda ---*/

	    	boolean mas_telefonos=false;
	    	// Leading 00 and each ,00 are stripped before comparing with the main number; for
	    	// example "0034600,0044700" becomes "34600,44700".
	    	String add_tlf=(cursor.getString(cursor.getColumnIndex("add_tlf")));
	    	if(add_tlf.startsWith("00"))
	    		add_tlf=add_tlf.substring(2);
	    	add_tlf=add_tlf.replace(",00", ",");

	    	// Additional numbers that differ from the main one append the otros_telefonos label to
	    	// the phone text and set mas_telefonos.
	    	if(!add_tlf.equals("") && !add_tlf.equals(tlf)){
	    		tlf=tlf.concat(" , + "+context.getResources().getString(R.string.otros_telefonos));
	    		mas_telefonos=true;
	    	}
	    	String nombre_limpio;
		    try {
		    	// Parsing decides the mode: "612345678" parses, so the phone branch runs; letters,
		    	// an empty string or a number beyond int range such as "6123456789" throw and fall
		    	// to the catch, which handles name search.
		    	Integer.parseInt(busqueda);
		    	holder.contact_name.setText(nombre);
		     	// Every occurrence of the search digits in the phone text is wrapped in a font
		     	// tag.
		     	if (tlf.contains(busqueda)) {/*-- busqueda -- "amarillo" visualizado --*/
		    		String color_amarillo;
		    		// A resource colour written #ffRRGGBB loses its opaque alpha byte and becomes
		    		// #RRGGBB for the font tag; other forms pass through unchanged.
		    		if(context.getResources().getString(R.color.fluor_amarillo).startsWith("#ff"))
		    			color_amarillo="#" +context.getResources().getString(R.color.fluor_amarillo).substring(3);
		    		else
		    			color_amarillo=context.getResources().getString(R.color.fluor_amarillo);
		    		holder.contact_phone.setText(Html.fromHtml(tlf.replace(busqueda, "<font color=" + color_amarillo + ">"
		    		        + busqueda + "</font>")));

		    	} else if (mas_telefonos) {
		    		String color_amarillo;
		    		if(context.getResources().getString(R.color.fluor_amarillo).startsWith("#ff"))
		    			color_amarillo="#" +context.getResources().getString(R.color.fluor_amarillo).substring(3);
		    		else
		    			color_amarillo=context.getResources().getString(R.color.fluor_amarillo);
		    		holder.contact_phone.setText(Html.fromHtml(tlf.replace(context.getResources().getString(R.string.otros_telefonos),
	    			"<font color=" + color_amarillo + ">"
	    					+ context.getResources().getString(R.string.otros_telefonos) + "</font>")));
		    	}
		    } catch (Exception e) {
		    	if (busqueda.length() > 0) {
		    		// Name search works on nombre_limpio; a null or empty value shows the name
		    		// without highlighting.
		    		if((cursor.getString(cursor.getColumnIndex("nombre_limpio")))!=null && !(cursor.getString(cursor.getColumnIndex("nombre_limpio"))).equals("")){

		    			// The field itself is overwritten, so later rows search with the
		    			// diacritic-free text.
		    			busqueda=StringHelper.removeDiacritic(busqueda);
		    			nombre_limpio=StringHelper.removeDiacritic((cursor.getString(cursor.getColumnIndex("nombre_limpio"))));
		    			// The index found in the cleaned, lower-cased name is used to cut the same
		    			// range from nombre, which assumes both strings line up character by
		    			// character.
		    			int indice=nombre_limpio.toLowerCase().indexOf(busqueda);
		    			String primera_parte="";
		    			// A miss (-1) or a range past the end of nombre throws
		    			// StringIndexOutOfBoundsException, caught here, leaving primera_parte
		    			// empty.
		    			try{
		    				 primera_parte = nombre.substring(indice, (busqueda.length() + indice));
		    			}catch(StringIndexOutOfBoundsException ex){

		    			}
		    			String color_amarillo;
		    			if(context.getResources().getString(R.color.fluor_amarillo).startsWith("#ff"))
		    				color_amarillo="#" +context.getResources().getString(R.color.fluor_amarillo).substring(3);
		    			else
		    				color_amarillo=context.getResources().getString(R.color.fluor_amarillo);
		    			// replace wraps every occurrence of the matched text in nombre, not only
		    			// the one at indice.
		    			holder.contact_name.setText(Html.fromHtml(nombre.replace(primera_parte,"<font color="+ color_amarillo +">"+ primera_parte + "</font>")));
		    			holder.contact_phone.setText(tlf);
		    		}else{
		    			holder.contact_name.setText(nombre);
		    			holder.contact_phone.setText(tlf);

		    		}
		    	} else {
		    		holder.contact_name.setText(nombre);
		    		holder.contact_phone.setText(tlf);

		    	}
		    }

			}
		}
		return convertView;
	}

	/**
	 * Set from the persisted preference in the constructor; while true, getView never loads
	 * photos.
	 */
	boolean falta_memoria;
	/**
	 * Per-adapter photo cache keyed by id_contact; it is emptied only after an OutOfMemoryError.
	 */
	private SparseArray<Bitmap> photos = new SparseArray<Bitmap>();
	public Bitmap convertToImage(byte[] image){
	    ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
		return BitmapFactory.decodeStream(imageStream);
	}

	/**
	 * Reads the contact's photo blob from the Contacts photo directory and returns it as an
	 * in-memory stream, or null when there is no cursor, row or blob; closing the cursor in
	 * finally does not affect the result because the blob is already held as a byte array.
	 */
	public InputStream openPhoto(ContentResolver cr,long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = cr.query(photoUri,
				new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Static delegate to BuildContactPhone, used both by getView and by MiTarea.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		return BuildContactPhone.loadContactPhoto(cr, id);
	}

	/**
	 * Decodes the photo stream for the given contact URI; when no bitmap results, the
	 * picture_unknown drawable's bitmap is returned instead.
	 */
	public Bitmap getContactPhoto(Context ctxt,	Uri uri) {
		InputStream stream= ContactsContract.Contacts.openContactPhotoInputStream(ctxt.getContentResolver(),uri);
		Bitmap img = BitmapFactory.decodeStream(stream);
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}

		if (img == null) {
			BitmapDrawable drawableBitmap = (BitmapDrawable)ctxt.getResources().getDrawable(R.drawable.picture_unknown);
			if (drawableBitmap != null) {
				img=drawableBitmap.getBitmap();
			}
		}
		return img;
	}


	/**
	 * Loads a photo off the UI thread through Agenda.cr. The ImageView is held only weakly, so a
	 * pending task does not keep a discarded row alive, and a collected view is left alone. A
	 * cancelled task shows the placeholder instead.
	 */
	public  class MiTarea extends AsyncTask <Integer,String,Bitmap> {

		private WeakReference<ImageView> imageViewReference;
		private int id;

		ImageView v;

		public MiTarea(ImageView imageView,int id) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.id=id;
		}

		@Override
		protected Bitmap doInBackground(Integer ... params) {
			// Uses the static Agenda.cr rather than the adapter's own resolver.
			return loadContactPhoto(Agenda.cr, id);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (isCancelled()) {
				result = null;
			}
			ImageView img = imageViewReference != null ? imageViewReference.get() : null;
			if (img != null) {
				if (result!=null){
					img.setImageBitmap(result);

				}else{
					img.setImageDrawable(context.getResources().getDrawable(R.drawable.picture_unknown));
				}
			}
		}
	}
	/**
	 * Formats seconds as H:MM:SS or, below one hour, M:SS with unpadded minutes: 3725 gives
	 * 1:02:05 and 125 gives 2:05.
	 */
	static String formatIntoHHMMSS(int secsIn)
	{
		int hours = secsIn / 3600,
		remainder = secsIn % 3600,
		minutes = remainder / 60,
		seconds = remainder % 60;
		String formatted ="";

		if(hours>0){
			formatted=formatted+hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds< 10 ? "0" : "") + seconds;
		}else{
			formatted=formatted+minutes + ":" + (seconds< 10 ? "0" : "") + seconds;
		}
		return formatted;
	}

	@Override
	public void onClick(View v) {
	}


}
