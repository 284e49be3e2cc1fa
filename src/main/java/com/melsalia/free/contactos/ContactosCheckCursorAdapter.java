/*
 * Backs a checkable contact list in which the shared cursor mixes contact rows with section-letter
 * rows, which are marked by an id_contact whose digits start with 9999 and a one-character name.
 * getView builds every row itself: it reuses row views through ViewHolder, caches contact photos
 * by contact id, highlights the search text in the phone or the name, and shows the checkbox
 * state. Tapping the checkbox or the whole row calls funcion_click, which toggles an entry in the
 * static hashmap_checked, keyed by cursor position, and reports the count to Agenda.
 * getChecked_numbers later joins the stored phones or emails with semicolons. The cursor, search
 * text and selection map are static, so the last adapter constructed sets them for every instance.
 */
package com.melsalia.free.contactos;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.helper.StringHelper;

import java.util.HashMap;

/**
 * Both listener interfaces are implemented with empty bodies; row clicks are wired per view inside
 * getView instead.
 */
public class ContactosCheckCursorAdapter extends CursorAdapter  implements  View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Static, so it is shared by all instances and reassigned by each constructor; getView and
	 * funcion_click both move it, so each read follows a reposition.
	 */
	static Cursor cursor;
	/**
	 * Static; the name-search path in getView overwrites it with its diacritic-free form, and that
	 * form persists for later rows.
	 */
	static String busqueda;
	private static final int SMS_INVITE = 1;
	private static final int EMAIL_INVITE = 2;
	/**
	 * Compared with SMS_INVITE or EMAIL_INVITE in funcion_click to decide whether the row's phone
	 * or its email is stored.
	 */
	private int opcion = 0;
	/**
	 * Photo cache keyed by contact id, filled on first successful load and emptied when decoding
	 * runs out of memory.
	 */
	private HashMap<Integer, Bitmap> photos = new HashMap<Integer,Bitmap>();
	boolean flinging;
	Bitmap[] bitmaps;
	ContentResolver cr; 
	int id_contact;
	private static String checked_numbers;
	private static String checked_emails;
	/**
	 * Turned off for the life of this adapter after an OutOfMemoryError; from then on every
	 * contact shows the placeholder drawable.
	 */
	boolean cargar_imagenes = true;
	/**
	 * Maps a selected row's cursor position to the phone or email stored for it; cleared by the
	 * constructor, so a new cursor or search starts with nothing selected.
	 */
	static HashMap<Integer, String> hashmap_checked = new HashMap<Integer,String>();
	String[] LETRAS = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" }; 

	
	//Constructor
	public ContactosCheckCursorAdapter(Context context, Cursor c, int opcion, String busqueda, ContentResolver cr_g) {

		super(context, c);
		this.context = context;
		cursor = c;
		this.opcion = opcion;
		this.busqueda = busqueda;
		this.cr = cr_g;
		this.hashmap_checked.clear();
	}
		


	Context context;
	
	@Override
	public void onClick(View v) {

	}


	/**
	 * Returns null because getView is overridden; CursorAdapter's own getView is the caller of
	 * newView and bindView, so neither runs here.
	 */
	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {

		return null;
	}
	

	/**
	 * Caches the row's child views on the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout ly_linea;
		RelativeLayout ly_indice;
		TextView contact_name;
		TextView contact_phone;
		ImageView contact_photo;
		ImageView beeztel_user;
		LinearLayout despl;
		LinearLayout allLayout;
		LinearLayout allLayoutNothing;
		LinearLayout AllLayout;
		LinearLayout ly_item;
		TextView letra;
		Drawable dw;
		

	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		//No hacemos nada aqui

	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		
		ViewHolder holder;
		
		// If the cursor cannot move to this position, the convertView passed in is returned
		// unchanged.
		if (cursor.moveToPosition(position)) {
			
			if (convertView == null) {

				// Create a new view of my row.
				convertView = LayoutInflater.from(context).inflate(R.layout.n_contact_check_list_item, null);

				holder = new ViewHolder();

				holder.ly_linea = (LinearLayout) convertView.findViewById(R.id.LY_item_linea);
				holder.ly_indice = (RelativeLayout) convertView.findViewById(R.id.LY_indice_seccion);
				holder.contact_name = (TextView) convertView.findViewById(R.id.contact_name);
				holder.allLayout = (LinearLayout) convertView.findViewById(R.id.n_contact_list_layout);
				holder.allLayoutNothing = (LinearLayout) convertView.findViewById(R.id.n_contact_list_layout_nothing);
				holder.despl = (LinearLayout) convertView.findViewById(R.id.LY_item_desplegable);
				holder.letra = (TextView) convertView.findViewById(R.id.IV_indice_seccion);
				holder.ly_item = (LinearLayout) convertView.findViewById(R.id.LY_item_seccion);
				holder.contact_phone = (TextView) convertView.findViewById(R.id.contact_number);
				holder.contact_photo = (ImageView) convertView.findViewById(R.id.contact_picture);
				holder.beeztel_user = (ImageView) convertView.findViewById(R.id.checked_user);
												

				// Placeholder shown whenever no contact photo is available or images are disabled.
				holder.dw = context.getResources().getDrawable(R.drawable.picture_unknown);
				
				//ESTE ES EL LAYOUT ENTERO DEL ITEM
				holder.AllLayout = (LinearLayout) convertView.findViewById(R.id.linearCheckedLayout);
				convertView.setTag(holder);
				

			} else {

				holder = (ViewHolder) convertView.getTag();

			}
			
			//para alternar los colores en la lista de contactos
			
			if(0==position%2){
				// Even positions get a faint translucent tint and odd ones are cleared, since a
				// recycled view keeps its old colour.
				holder.allLayout.setBackgroundColor(0x11000000);
			} else {
				holder.allLayout.setBackgroundColor(0x00000000);
			}

			// Header rows are recognised by the decimal text of id_contact starting with 9999
			// together with a one-character name, e.g. id 99991 named B.
			id_contact = cursor.getInt(cursor.getColumnIndex("id_contact"));
			String nombre = cursor.getString(cursor.getColumnIndex("name"));
		
			//Aqui miramos si el contacto es una letra
			//(id de contacto que empieza por 9999 y nombre de un solo caracter)
			if(Integer.toString(id_contact).startsWith("9999") && nombre.length() == 1){
				
			//Miramos si el siguiente registro tambien es 9999
				cursor.moveToPosition(position+1);
				// Peeks at the next row: moving past the last row leaves the position equal to
				// getCount, so this test fails and the else branch hides the header. A header
				// followed directly by another header has no contacts under it and is likewise
				// hidden behind allLayoutNothing.
				if(cursor.getCount() > cursor.getPosition()){
					int id_siguiente = cursor.getInt(cursor.getColumnIndex("id_contact"));
					if(Integer.toString(id_siguiente).startsWith("9999")){
						holder.allLayoutNothing.setVisibility(View.VISIBLE);
						holder.allLayout.setVisibility(View.GONE);
						
					} else {
					
						holder.allLayoutNothing.setVisibility(View.GONE);
						holder.allLayout.setVisibility(View.VISIBLE);
					
					
						
						//Vamos escondiendo todo lo relacionado con los otros vectores
						//En el caso de ver la letra es parecido a si hiciéramos click sobre el item
						holder.contact_photo.setVisibility(View.INVISIBLE);
						holder.contact_phone.setVisibility(View.INVISIBLE);
						holder.beeztel_user.setVisibility(View.GONE);
						holder.ly_linea.setBackgroundColor(Color.parseColor("#000000"));
						// Header rows get a 3-pixel divider and contacts a 1-pixel one; both
						// branches set it because views are recycled between the two kinds.
						holder.ly_linea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
						holder.contact_name.setText(nombre);
						holder.ly_item.setVisibility(View.GONE);
						holder.ly_indice.setVisibility(View.VISIBLE);
						holder.letra.setVisibility(View.VISIBLE);
						holder.letra.setText(nombre);
						
						//La numero -3 la usaremos para saber si es una letra
						holder.beeztel_user.setTag(-3);
						// -3 marks a header; funcion_click moves the cursor to AllLayout's tag,
						// and a negative value leaves it off any row, so a listener left on a
						// recycled header changes nothing.
						holder.AllLayout.setTag(-3);
						// Small screens get tighter letter padding; the first header at position 0
						// has no bottom padding in either case.
						if ((convertView.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
		                        == Configuration.SCREENLAYOUT_SIZE_SMALL) {
							if(position > 0){
								holder.letra.setPadding(0, 5, 0, 2);
							} else {
								holder.letra.setPadding(0, 10, 0, 0);
							}
							
						} else {
							if(position > 0){
								holder.letra.setPadding(0, 10, 0, 10);
							} else {
								holder.letra.setPadding(0, 10, 0, 0);
							}

						}
						
					}
				}else {
					
					holder.allLayoutNothing.setVisibility(View.VISIBLE);
					holder.allLayout.setVisibility(View.GONE);
					
				}
			
				
			} else {
				
				// Contact rows undo every visibility and divider change a header may have left on
				// a recycled view.
				holder.allLayoutNothing.setVisibility(View.GONE);
				holder.allLayout.setVisibility(View.VISIBLE);
				holder.ly_item.setVisibility(View.VISIBLE);
				holder.ly_indice.setVisibility(View.GONE);
				holder.letra.setVisibility(View.GONE);
				//Miramos si hay que ocultar los vectores de los lados
				holder.contact_photo.setVisibility(View.VISIBLE);
				holder.contact_phone.setVisibility(View.VISIBLE);
				holder.ly_linea.setVisibility(View.VISIBLE);
				holder.ly_linea.setBackgroundColor(Color.parseColor("#000000"));
				holder.ly_linea.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
				holder.beeztel_user.setVisibility(View.VISIBLE);
				String havephoto;
				final String tlf;
				final String email;
				// The phone number is read from the _id column.
				tlf = 	cursor.getString(cursor.getColumnIndex("_id"));
				email = cursor.getString(cursor.getColumnIndex("email"));
				id_contact = cursor.getInt(cursor.getColumnIndex("id_contact"));
				havephoto = cursor.getString(cursor.getColumnIndex("havephoto"));
				
				if(cargar_imagenes)
					{
					
					try
					{
						if(havephoto.equals("true")){
							Bitmap bitmap = null;
							
							// A cache hit reuses the bitmap; a miss loads it through
							// BuildContactPhone and caches it only when non-null, so contacts with
							// no loadable photo are retried on each bind.
							if(photos.get(id_contact) != null)
							{
								bitmap = photos.get(id_contact);
							} else {
								bitmap = loadContactPhoto(cr,id_contact);
								if(bitmap != null)
								{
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
		
					} catch (OutOfMemoryError e)
					{
						
							photos.clear();
							cargar_imagenes = false;
							holder.contact_photo.setImageDrawable(holder.dw);
					}
				} else {
					holder.contact_photo.setImageDrawable(holder.dw);
				}
					
				Drawable checked;
				
				// The checkbox image follows hashmap_checked for this cursor position, not
				// whatever the recycled view showed before.
				if (this.hashmap_checked.get(cursor.getPosition()) != null)
				{
					checked = context.getResources().getDrawable(R.drawable.checkbox_1);
					holder.beeztel_user.setImageDrawable(checked);
				} else {
					checked = context.getResources().getDrawable(R.drawable.checkbox_0);
					holder.beeztel_user.setImageDrawable(checked);
				}
				
				String texto_listview_name = null;
				int Ifind = -1;
				String color_fluor = "";

				//Miramos si lo que nos equivoca a la busqueda, es que sea problema del tipo de busqueda
				try {
				
				// A search that parses as an int is treated as a phone search; non-digits, empty
				// text or more digits than an int holds throw and fall to the name search. Because
				// the catch takes any Exception, a failure later in this block lands there too.
				Integer.parseInt(busqueda);
		
				//Si no es un numero nos saltara una expcion
				
				//En este caso, el numero ya lo tenemos en busqueda 

				System.out.println("Busqueda es un numero");
				holder.contact_name.setText(nombre);
				
				// Colour resource text starting with #ff has that alpha pair removed, e.g.
				// #ffRRGGBB becomes #RRGGBB, before use in an HTML font tag.
				if (context.getResources().getString(R.color.fluor_amarillo)
						.startsWith("#ff"))
					color_fluor = "#"
							+ context.getResources().getString(
									R.color.fluor_amarillo).substring(3);
				else
					color_fluor = context.getResources().getString(
							R.color.fluor_amarillo);
				// Every occurrence of the search digits in the phone is wrapped in a font tag,
				// e.g. searching 55 in 655123 highlights the 55.
				texto_listview_name = tlf.replace(busqueda, "<font color="
						+ color_fluor + ">" + busqueda + "</font>");

				holder.contact_phone.setText(Html.fromHtml(texto_listview_name));
	
				} catch (Exception g) {
					if (!busqueda.equals("")) {
					
					// Highlighting by name only happens when the row has a non-empty nombre_limpio
					// value.
					if(cursor.getString(cursor.getColumnIndex("nombre_limpio")) !=null && !cursor.getString(cursor.getColumnIndex("nombre_limpio")).equals("")){

						busqueda = StringHelper.removeDiacritic(busqueda);
						String nombre_oculto = StringHelper.removeDiacritic(cursor.getString(cursor.getColumnIndex("nombre_limpio")));
						// The match index is found in the cleaned, lower-cased name and then cut
						// from the displayed nombre, so both must line up character by character.
						// E.g. nombre José Pérez with nombre_limpio jose perez and search per
						// gives index 5 and highlights Pér.
						Ifind = nombre_oculto.toLowerCase().indexOf(busqueda);

						String primera_parte;
						try {
							// A miss (index -1) or a span running past the end of nombre throws
							// here, and primera_parte falls back to the empty string.
							primera_parte = nombre.substring(Ifind, Ifind
									+ busqueda.length());
						} catch (StringIndexOutOfBoundsException excepcion) {
							primera_parte = "";
							System.out
									.println("STRING INDEX OUT OF BOUNDS ERROR");
						}
						if (context.getResources().getString(
								R.color.fluor_amarillo).startsWith("#ff"))
							color_fluor = "#"
									+ context.getResources().getString(
											R.color.fluor_amarillo)
											.substring(3);
						else
							color_fluor = context.getResources().getString(
									R.color.fluor_amarillo);

						texto_listview_name = nombre.replace(primera_parte,
								"<font color=" + color_fluor + ">"
										+ primera_parte + "</font>");
						 holder.contact_name.setText(Html.fromHtml(texto_listview_name));
						
						
						holder.contact_phone.setText(tlf);
						}
						else{
							holder.contact_name.setText(nombre);
							holder.contact_phone.setText(tlf);
						}
					}else{
						holder.contact_name.setText(nombre);
						holder.contact_phone.setText(tlf);
					}
		
				}
				

							//Al guardar en la etiqueta... del boton su posición en el adapter.. podemos asi detectar la
							//posicion en otras partes del codigo
							
							holder.beeztel_user.setTag(cursor.getPosition());
							// Both views carry the cursor position so funcion_click can find the
							// row when clicked.
							holder.AllLayout.setTag(cursor.getPosition());
							
							// Final copy for the listeners; they are replaced on each contact
							// bind, so the captured tlf and email belong to the row now shown.
							final ViewHolder hold = holder;
							//con este boton controlaremos lo que se almacena en el array
							holder.beeztel_user.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									funcion_click(hold, tlf, email);
									
								}
							});
													
							//Pero ahora ponemos en ese Layout, un onclick, que nos haga lo mismo
							holder.AllLayout.setOnClickListener(new View.OnClickListener() {
						
								@Override
								public void onClick(View v) {
									
									funcion_click(hold, tlf, email);
								}
							});
				

			}
		}

		return convertView;
	}

	/**
	 * Toggles the selection for the row whose position is in AllLayout's tag. An unselected row
	 * gets the checked image and stores tlf for SMS_INVITE or email for EMAIL_INVITE; a selected
	 * row is unchecked and removed. It ends by passing the selection count to
	 * Agenda.checkInvitarButton, also after a header tap.
	 */
	protected void funcion_click(ViewHolder viewHolder, String tlf, String email){
		
		Drawable checked;
		
		//Con este tag de abajo conseguimos saber la posicion (posicion en el adapter pero
		//igual no es el idx del array)
		cursor.moveToPosition((Integer) viewHolder.AllLayout.getTag());
		
		String numero_seleccionado = hashmap_checked.get(cursor.getPosition());
		
		//Miramos si lo estaba seleccionado o no
		//Y lo ponemos en marcado o desmarcado
		
		
		if(cursor.getPosition() >= 0)
		{
			if(numero_seleccionado == null)
			{
				checked = context.getResources().getDrawable(R.drawable.checkbox_1);
				viewHolder.beeztel_user.setImageDrawable(checked);
				
				if(opcion == SMS_INVITE)
				hashmap_checked.put(cursor.getPosition(), tlf);
				else if (opcion == EMAIL_INVITE)
				hashmap_checked.put(cursor.getPosition(), email);
				
			} else {
				checked = context.getResources().getDrawable(R.drawable.checkbox_0);
				viewHolder.beeztel_user.setImageDrawable(checked);
				hashmap_checked.remove(cursor.getPosition());

			}
		
		}
			

		//Para activar/desactivar el boton invitar
		Agenda.checkInvitarButton(hashmap_checked.size());

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * Builds the list from the map values: [a, b] becomes [a; b], the brackets are cut and all
	 * spaces removed, giving a;b; an empty map gives an empty string. Order follows HashMap
	 * iteration, not tap order, and spaces inside a stored value are removed too.
	 */
	public static  String getChecked_numbers(){
		
		String numeros = "";
		String listString = hashmap_checked.values().toString();
		
		//Cogemos los numero y quitamos las comas poniendo en vez de ellas ;
		//y quitamos los espacios
		numeros = listString.replaceAll(",", ";").substring(1, listString.length()-1).trim().replaceAll(" ", "");
		
		checked_numbers = numeros;
		
		return checked_numbers;
	}
	
	/**
	 * Null is stored as an empty string; the next getChecked_numbers call replaces whatever was
	 * set here.
	 */
	public static void setChecked_numbers(String checked_numbers_1){
		
		if(checked_numbers_1 == null)
			checked_numbers = "";
		else
			checked_numbers = checked_numbers_1;
	}
	
	/**
	 * Delegates to BuildContactPhone; getView treats a null result as no photo.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) 
	{
		return BuildContactPhone.loadContactPhoto(cr, id);
	}
	
}
