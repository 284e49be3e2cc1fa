/*
 * Keeps the app's local SQLite contact, index and call-log tables, and answers lookups by phone
 * number or contact id. onCreate builds the tables the first time a database file is opened and
 * seeds a fixed set of letter rows once, guarded by a stored preference. Instance lookups open a
 * readable database, read at most the rows they need and close the database before returning.
 * Static helpers open their own helper on a named database file at version 32 for single updates,
 * single-value reads or raw statements.
 */
package com.melsalia.free.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melsalia.free.agenda.ContactData;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.prefs.CallLogData;

import java.util.ArrayList;

public class bbdd_beeztel extends SQLiteOpenHelper{

	public static String sql_todos="select _id,* from contacts ";
	
	
	/**
	 * Lists every contacts row once per distinct name, sorted by name.
	 */
	public static String sql_todos_distinct="select DISTINCT name,* from contacts ORDER BY name ";
	
	public static String sql_no_beeztel="select _id,* from contacts where contacts.beeztel like 'false'";

	/**
	 * Joins contacts to indices so that contacts with an id_contact starting with 999 count when
	 * their name matches an index with a positive indice_beeztel, as does any row whose beeztel is
	 * 'true'. GROUP BY name returns one row per name.
	 */
	public static String sql_beeztel="select contacts.* from contacts,indices " +
							  "where (contacts.id_contact like '999%'  AND indices.indice == contacts.name AND indices.indice_beeztel>0) " +
								 	"OR beeztel like 'true' " +
							  "GROUP BY contacts.name ";
	
	/**
	 * Same join as sql_beeztel, except the second branch takes rows whose beeztel is not 'true'.
	 */
	public static String sql_invitar="select contacts.* from contacts,indices " +
							  "where (contacts.id_contact like '999%'  AND indices.indice == contacts.name AND indices.indice_beeztel>0) " +
							 		"OR beeztel NOT like 'true' " +
							  "GROUP BY contacts.name ";
	
	
	
	
	/**
	 * Ten digits, 26 letters and "#", 37 entries in all; onCreate seeds one letras_agenda row per
	 * entry, in this order.
	 */
	String LETRAS[] = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};
	
	
	/**
	 * Kept so that onCreate, which receives only the database, can read and write preferences.
	 */
	private Context contexto;

	public bbdd_beeztel(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		
		super(context, name, factory, version);
		this.contexto=context;
	
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
			
			// Seeds a single counter row at 0 each time onCreate runs.
			db.execSQL("CREATE TABLE IF NOT EXISTS cont_agenda (_id INTEGER PRIMARY KEY AUTOINCREMENT,contador INTEGER,nombre TEXT);");
			db.execSQL("INSERT INTO cont_agenda (contador,nombre) VALUES (0,'agenda_sistema')");
	
			db.execSQL("CREATE TABLE IF NOT EXISTS letras_agenda (_id TEXT PRIMARY KEY,name TEXT,id_contact INTEGER,photo TEXT,havephoto BOOLEAN,starred BOOLEAN,cant_tlf INTEGER DEFAULT 1,add_tlf TEXT,beeztel BOOLEAN DEFAULT 'false',email TEXT,haveEmail BOOLEAN DEFAULT 'false',frecuencia INTEGER DEFAULT 0);");			

			// Seed one index row per letter, built as a single INSERT ... SELECT ... UNION SELECT ...
			if(SettingsHelper.getStringPreference(contexto, "cargadas_letras", "false").equals("false")){
				String multiple_insert=null;

				// Each entry becomes one SELECT of seven values, joined with UNION. For i = 0 the
				// text is 99990,'99990','0','','','','', and later entries append " UNION SELECT
				// ..." with their own index and letter.
				for(int i=0;i<LETRAS.length;i++){
					if(multiple_insert!=null && !multiple_insert.equals("")){
						multiple_insert=multiple_insert.concat(" UNION SELECT 9999"+i+",'9999"+i+"','"+LETRAS[i]+"','','','',''");

					}else
						multiple_insert="9999"+i+",'9999"+i+"','"+LETRAS[i]+"','','','',''";
				}
				
				multiple_insert.concat(";");
				
				// The seven selected values fill _id, id_contact, name, havephoto, starred, email
				// and haveEmail, in that order. OR IGNORE skips any row whose _id is already
				// present.
				String sql="INSERT OR IGNORE INTO letras_agenda (_id, id_contact, name, havephoto, starred, email, haveEmail) SELECT "+multiple_insert;
	
				db.execSQL(sql);
				
				SettingsHelper.setPreference(contexto, "cargadas_letras", "true");
			}

			db.execSQL("CREATE TABLE IF NOT EXISTS contacts2(_id TEXT PRIMARY KEY,id_contact INTEGER,name TEXT,nombre_limpio TEXT,add_tlf TEXT,name_in_number TEXT DEFAULT null,cant_tlf INTEGER DEFAULT 1,photo BLOB,havephoto BOOLEAN,starred BOOLEAN,beeztel BOOLEAN DEFAULT 'false',email TEXT,haveEmail BOOLEAN DEFAULT 'false',frecuencia INTEGER DEFAULT 0);");
			db.execSQL("create table if not exists indices (_id INTEGER PRIMARY KEY AUTOINCREMENT, indice TEXT REFERENCES contacts(indice), indice_beeztel INTEGER DEFAULT 0, indice_nobeeztel INTEGER DEFAULT 0, indice_email INTEGER DEFAULT 0);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tlf_adicionales (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_sec INTEGER, tlf TEXT,beeztel BOOLEAN DEFAULT 'false');");
			// Both ALTERs throw SQLiteException when calllogs is absent or already has the column,
			// and that case is left silent so onCreate still finishes.
			try{
				db.execSQL("ALTER TABLE calllogs ADD COLUMN id_contact TEXT");
				db.execSQL("ALTER TABLE calllogs ADD COLUMN havePhoto TEXT DEFAULT 0");
			}catch (SQLiteException e)
			{
				
			}			
			
			
	}
	
	/**
	 * Returns the name of the first contacts2 row whose _id equals the number or whose add_tlf
	 * contains it anywhere, or null when no row matches.
	 */
	public String getNameFromNumber(String number){
			String aux=null;
			
			SQLiteDatabase db=getReadableDatabase();
			
			String num=String.valueOf(number);
			Cursor c=db.rawQuery("SELECT name FROM contacts2 WHERE _ID =? OR add_tlf LIKE '%' || ? || '%' LIMIT 1", new String[]{num,num});
			
			if (c.moveToNext()) {		
				
				aux=c.getString(0);
				
				db.close();
			}else
				db.close();
			c.close();
			
			return aux;
	}
	
	/**
	 * Returns the _id of the first contacts2 row with this id_contact, or null when there is none.
	 * The id is spliced into the SQL as quoted text.
	 */
	public String getPhoneNameFromId(Long idNumber){
		String aux=null;
		
		SQLiteDatabase db=getReadableDatabase();
		
		Cursor c=db.rawQuery("SELECT _ID FROM contacts2 WHERE id_contact ='"+idNumber+"' LIMIT 1", null);
		
		if (c.moveToNext()) {		
			
			aux=c.getString(0);
			
			db.close();
		}else
			db.close();
		c.close();
		
		return aux;
	}
	
	
	/**
	 * Takes a comma-separated id list, where ids may be spaced or wrapped in single quotes, and
	 * binds each id to its own placeholder. For example, "'12', 34" becomes ids 12 and 34 with
	 * placeholders "?,?". A null list gives no ids, and an empty string gives one empty id.
	 */
	public ArrayList<ContactData> getInfoUserFromList(String idContactUsers){
		
		ArrayList<ContactData> result=new ArrayList<ContactData>();
		
		SQLiteDatabase db=getReadableDatabase();
		
		String[] ids = idContactUsers == null ? new String[0] : idContactUsers.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = unquote(ids[i].trim());
			placeholders.append(i == 0 ? "?" : ",?");
		}
		
		Cursor c=db.rawQuery("SELECT id_contact, name, havephoto FROM contacts2 WHERE id_contact  IN ("+placeholders+")", ids);
		
		while (c.moveToNext()) {		
			result.add(new ContactData(c.getInt(0),c.getString(1),c.getString(2)));
			
		}

		c.close();
		db.close();
		return result;
	}
	
	
	/**
	 * Strips one pair of surrounding single quotes only when both ends have one and the text has
	 * at least two characters. A lone "'" is returned as it is.
	 */
	private static String unquote(String value){
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
			return value.substring(1, value.length() - 1);
		return value;
	}
	
	/**
	 * The LEFT OUTER JOIN lets a contact match on its own _id even without extra numbers, and lets
	 * a match on an extra number in tlf_adicionales also count, including forms prefixed with 00.
	 * Returns [name, havePhoto, id_contact] from the first match, or null. A null argument is
	 * bound as the text "null".
	 */
	public ArrayList<String> getNameAndInfoPhotoFromNumber(String number, String nationalPhone){
		
		ArrayList<String> aux=null;
		
		SQLiteDatabase db=getReadableDatabase();
		
		String num=String.valueOf(number);
		String national=String.valueOf(nationalPhone);
	
		Cursor c=db.rawQuery("SELECT contacts2.name, contacts2.havePhoto, contacts2.id_contact FROM contacts2 LEFT OUTER JOIN tlf_adicionales ON contacts2.id_contact = tlf_adicionales.id_sec  WHERE contacts2._ID  = ? OR contacts2._ID =? OR tlf_adicionales.tlf =? OR tlf_adicionales.tlf =? OR tlf_adicionales.tlf LIKE '00%' || ? OR contacts2._ID LIKE '00%' || ? LIMIT 1",
				new String[]{num,national,national,num,national,national});
		
		
		if (c.moveToNext()) {		
			aux=new ArrayList<String>();
			
			aux.add(c.getString(0));
			aux.add(c.getString(1));
			aux.add(c.getString(2));
			
			db.close();
		}else
			db.close();
		c.close();
		
		return aux;
	}
	
	/**
	 * Builds one entry per contact whose beeztel is 'false', holding its name and _id, sorted by
	 * name.
	 */
	public ArrayList<CallLogData> getNoBeeztelContacts(){
		
		ArrayList<CallLogData> result=new ArrayList<CallLogData>();
		
		SQLiteDatabase db=getReadableDatabase();
		
		Cursor c=db.rawQuery("select name, _id from contacts2 WHERE beeztel='false' order by name", null);
		
		
		while (c.moveToNext()) {		
			result.add(new CallLogData(c.getString(0),c.getString(1)));
			
		}

		db.close();
		return result;
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Writes the image URI text, or the text "null" when img is null, into havePhoto for call logs
	 * whose name matches and whose number contains the given number. Returns whether an image was
	 * given.
	 */
	public static boolean updatesIMG(Uri img,String name,String number,Context context){
		
		bbdd_beeztel beeztel_DB=new bbdd_beeztel(context,"com.melsalia.free.db.propio",null,32);
		SQLiteDatabase db=beeztel_DB.getWritableDatabase();

		boolean img_exists;
		String photo;
					
		if(img != null){
			photo=img.toString();
			img_exists=true;
		}else{
			photo="null";
			img_exists=false;
		}
		
		db.execSQL("UPDATE calllogs SET havePhoto = ? WHERE name like ? AND number like '%' || ? || '%'",
				new Object[]{photo,String.valueOf(name),String.valueOf(number)});
		
		
		db.close();
		
		
		return img_exists;	
	}
	
	/**
	 * Table and column names are concatenated into the SQL, and only the condition is bound.
	 * Returns the first column of the first matching row, or null when nothing matches.
	 */
	public static String getCampoSQL(String tabla,String campo,String campo_where,String condicion,Context context){
		
		String result=null;
		
		bbdd_beeztel beeztel_DB=new bbdd_beeztel(context,"com.melsalia.free.db.propio",null,32);
		SQLiteDatabase db=beeztel_DB.getWritableDatabase();
		
		Cursor cur=db.rawQuery("SELECT "+ campo+" FROM "+tabla+" WHERE "+campo_where+" like ?;", new String[]{String.valueOf(condicion)});
		
		if(cur!=null){
			if(cur.moveToFirst())
				result=cur.getString(0);
		}
		
		db.close();
		beeztel_DB.close();
		
		return result;
	}
	
	
	/**
	 * Runs one statement on the com.melsalia.free.db.propio file. Any exception only prints a
	 * message, so callers cannot tell whether the statement ran.
	 */
	public static void sentenciaSQL(String sentencia,Context context){

		bbdd_beeztel beeztel_DB=new bbdd_beeztel(context,"com.melsalia.free.db.propio",null,32);

		try{			
			SQLiteDatabase db=beeztel_DB.getWritableDatabase();
			db.execSQL(sentencia);
			db.close();
			beeztel_DB.close();
			
		}catch(Exception e){
			System.out.println("SQL EXCEPTION");
		}
	}
	
		/**
		 * Same as sentenciaSQL, but uses the database named "com.melsalia.free.db".
		 */
		public static void sentenciaSQLcsip(String sentencia,Context context){

			bbdd_beeztel beeztel_DB=new bbdd_beeztel(context,"com.melsalia.free.db",null,32);
			
			try{			
				SQLiteDatabase db=beeztel_DB.getWritableDatabase();
				db.execSQL(sentencia);
				db.close();
				beeztel_DB.close();
			
			}catch(Exception e){
				System.out.println("SQL EXCEPTION");
			}
		}
	
	
}
