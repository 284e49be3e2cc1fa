package com.melsalia.free.agenda;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.helper.StringHelper;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** 
 * A thread that create and save in the DB the list of all contact available in the device.
 * If no list of beeztel numbers was given, it sends the collected numbers to the handler when it finishes.
 */
public class BuildContactPhone extends Thread {

    /** Message code to start the check beeztel number from the server */
    public static int LAUNCH_BEEZTEL_CHECK = 1;

    private Activity mainActivity = null; // the main Activity of the program
    //reference to the activity used to call this class
    private boolean haveWeContactList = false; //have we list of beeztel contact number (true= yes)
    Handler mHandler = null; //reference to handle events
    private ArrayList<String> beeztelContacts;//list of beeztel contact number saving in this list

    /**
     * Creates the thread with a known list of beeztel numbers
     *
     * @param mainActivity the main Activity of the program
     * @param handler handler of the calling activity
     * @param listBees ArrayList with the verified beeztel numbers
     */
    public BuildContactPhone(Activity mainActivity, Handler handler, ArrayList<String> listBees) {
        this.mainActivity = mainActivity;
        this.mHandler = handler;
        this.beeztelContacts = listBees;
        // With a list given, rows get their beeztel flag from it and the handler is never
        // messaged.
        this.haveWeContactList = true;
    }

    /**
     * Creates the thread without a list of beeztel numbers; the numbers are sent to the handler after finish
     *
     * @param mainActivity the main Activity of the program
     * @param handler handler that receives the LAUNCH_BEEZTEL_CHECK message after finish
     */
    public BuildContactPhone(Activity mainActivity, Handler handler) {
        this.mainActivity = mainActivity;
        // haveWeContactList stays false, so run() ends by sending LAUNCH_BEEZTEL_CHECK with every
        // collected number.
        this.mHandler = handler;
    }

    /**
     * run: code to execute during the thread
     *      This method reads all contacts with phone numbers and stores them in the DB (contacts2 and tlf_adicionales).
     *      If no list of beeztel numbers was given, it sends the LAUNCH_BEEZTEL_CHECK message with the numbers to the handler.
     */
    public void run() {
        // Gives this worker thread a Looper, which some framework calls made from it need; the
        // loop itself is never started.
        Looper.prepare();
        ContentResolver cr = mainActivity.getContentResolver();
        ArrayList<String> numeros_no_beeztel = new ArrayList<String>();

        // Counts rows written to either batch and picks the 500-row block: row 1234 lands in block
        // 1234/500 = 2.
        int cantidad = 0;
        int aux_cant = 0;
        String multiple_tlf = "";
        // Placeholder subscriber number, used only so the dialing prefix can be cut out of a full
        // number.
        String numero_propio = "1111111111";
        /*metemos el prefijo telefonico-obtemos el numeros de la region para prefijo*/
        String prefix = SettingsHelper.getStringPreference(mainActivity, "region_code", "");
        String prefijo = "";

        if (prefix != "") {
            // Builds a full number and removes the placeholder digits, leaving the prefix: a
            // result of "+34" then the ten digits leaves "+34".
            prefijo = PhoneNumberHelper.getFullPhoneNumber(numero_propio,
                    prefix);
            prefijo = prefijo.replaceAll(numero_propio, "");
            HashMap<Integer, String> emails = new HashMap<Integer, String>(); //stores all mails
            HashMap<Integer, Long> id_contacts_repeat = new HashMap<Integer, Long>(); //stores the position and id of contact might duplicated
            HashMap<Long, String> numbers_contacts_repeat = new HashMap<Long, String>(); //stores the numbers+id_contact duplicated

            /** Creating an instance of the database helper */
            bbdd_beeztel beeztel_DB = new bbdd_beeztel(mainActivity, "com.melsalia.free.db.propio", null, 32);

            /** ABRIR LA BASE DE DATOS PARA ESCRITURA */
            SQLiteDatabase db = beeztel_DB.getWritableDatabase();

            /* Realiza la consulta de todos los registros
             * [display_name, data1, contact_id, starred, photo_id]
             * */
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            /** correos
             * [data1, contact_id]
             */
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, //indicar la lista de columnas a devolver
                    null, //indicar la clausula where
                    null, //indicar los valores para return
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);

         
             /* stores the number of system contacts */
            try {
            	 // Records the device contact count; a null cursor makes this step a no-op.
            	 db.execSQL("UPDATE cont_agenda SET contador="+pCur.getCount()+" where nombre='agenda_sistema'");
            } catch (NullPointerException ex) {
            }
           
            if (emailCur.moveToFirst()) {
                do {
                    // Only one address per contact is kept: a later row for the same contact id
                    // replaces the earlier one.
                    emails.put(Integer.parseInt(emailCur.getString(emailCur.getColumnIndex("contact_id"))), emailCur.getString(emailCur.getColumnIndex("data1")));
                } while (emailCur.moveToNext());
            }
            emailCur.close();
            int extraNumbers = 0;
            boolean reapeat_phone = false;
            HashMap<Long, String> repeat_numbers = new HashMap<Long, String>(); //stores the id and numero that we have
            
            if (pCur.getCount() > 0) {
                // One slot per 500 rows, e.g. 1200 rows give 3 slots. cantidad rises at most once
                // per row, so cantidad/500 stays in range. Each slot becomes one compound SELECT,
                // within SQLite's default limit of 500 terms.
                String[] n_instrucciones = new String[(pCur.getCount() / 500) + 1];
                String r_numbers = ""; //numbers repeated
                String[] r_repeat_numbers = new String[(pCur.getCount() / 500) + 1]; //numbers repeated
                if (pCur.moveToFirst()) {
                    do {
                        //get values (name, email, id, favorites...)
                        String name = pCur.getString(pCur.getColumnIndex("display_name"));
                        // A null name becomes "" so the string calls below never see null.
                        if(name==null){
                            name = "";
                        }
                        // Never null from here on, so it can be quoted into the insert.
                        String namenumber = StringHelper.NameToNumber(name);
                        if(namenumber==null)namenumber ="";
                        String email;
                        Long id_contact = pCur.getLong(pCur.getColumnIndex("contact_id"));
                        // Written later as 'true' only when starred is 1.
                        Long favorito = pCur.getLong(pCur.getColumnIndex("starred"));
                        String number = pCur.getString(pCur.getColumnIndex("data1"));

                        String have_photo = pCur.getString(pCur.getColumnIndex("photo_id"));
                        if (number != null) {
                            // Normalizes the number, e.g. " (91) 234-56-78" becomes "912345678",
                            // then drops the local dialing prefix; an empty prefix leaves it
                            // unchanged.
                            number = number.trim();
                            number = number.replace(" ", "");//borra espacios                                   
                            //formato(123456778)
                            try {
                            	number = number.replaceAll("\\(", "");
                                number = number.replaceAll("\\)", "");
                                number = number.replace("-", "");//borra (,)
                                if (number.startsWith(prefijo)) {
                                    number = number.substring(prefijo.length());
                                }
                            } catch (Exception e) {
                                // Cualquier Excepción (incluyendo NullPointerException)
                            }
                            //necesario para cuando mete nombre o el buscar
                            if (name.equals("")) {

                                // A contact without a display name is listed and searched under
                                // its number.
                                name = number;
                            }

                            /*answer if we have one or more phones (id_contac is different, the flag will be false, if is the same flag will true*/
                            if (id_contacts_repeat.containsValue(id_contact) && (!id_contacts_repeat.containsValue(id_contact) || !repeat_numbers.containsValue(number))) {
                                reapeat_phone = true;//we have two different number with the same id
                                //mantain the number clean and the long id string
                                number = PhoneNumberHelper.cleanNumberFromString(number);
                                //mantain also the prefix with international code
                                numeros_no_beeztel.add(PhoneNumberHelper.getFullCleanPhoneNumber(number,
                                        SettingsHelper.getStringPreference(mainActivity, "region_code", "")));

                                //array of en id string that separate by ","
                                if (!numbers_contacts_repeat.containsValue(number)) {
                                    // Keyed by contact id, so only the latest extra number per id
                                    // is kept here; the value check stops the same number being
                                    // added twice.
                                    numbers_contacts_repeat.put(id_contact, number);//to avoid triple reapet
                                    if (r_numbers.equals("")) {
                                        // Comma list of ids used in the IN clause that marks
                                        // add_tlf = 'otros'.
                                        r_numbers = r_numbers.concat(Long.toString(id_contact));
                                    } else {
                                        r_numbers = r_numbers.concat(","+Long.toString(id_contact));
                                    }
                                    
                                    //stored the old value
                                    if (r_repeat_numbers[(cantidad / 500)] != null && !r_repeat_numbers[(cantidad / 500)].equals("")) {
                                        // Rows are chained as "SELECT a UNION SELECT b", so one
                                        // statement per block inserts them all and identical rows
                                        // are merged.
                                        r_repeat_numbers[(cantidad / 500)] = r_repeat_numbers[(cantidad / 500)].concat(" UNION SELECT " + id_contact + "," + sqlText(number));
                                    } else {//if android see more than one time the same number and id we could put it two times in r_repeat_numbers[].

                                        r_repeat_numbers[(cantidad / 500)] = id_contact + "," + sqlText(number);//saves this id in array with a number in each position
                                    }
                                    extraNumbers++;
                                }
                                // Extra numbers also advance cantidad, so both batch arrays share
                                // the same block index.
                                cantidad++;
                            } else {
                                //first number seen for this id
                                aux_cant = 1;
                                //key=id_contact , value=Number
                                repeat_numbers.put(id_contact, number);
                                // Marks this id as seen; later rows with the same id are treated
                                // as extra numbers.
                                id_contacts_repeat.put(cantidad, id_contact);
                                reapeat_phone = false;
                            }
                        }

                        //reapet_phone 0 el numero no esta repetido y por tanto lo copiamos
                        if (!reapeat_phone) {
                           
                            //recover data from number
                            //mail
                            email = emails.get(Integer.parseInt(Long.toString(id_contact)));

                            //cut the name at the first apostrophe
                            try {
                                // Keeps only the text before the first apostrophe, e.g. "O'Neil"
                                // becomes "O".
                                if (name.contains("'")) {
                                    int pos = name.indexOf("'");
                                    name = name.substring(0, pos);
                                }
                            } catch (NullPointerException e) {
                            }

                            //clear number                            
                            number = PhoneNumberHelper.cleanNumberFromString(number);
                            //mantain also the prefix with international code
                            numeros_no_beeztel.add(PhoneNumberHelper.getFullCleanPhoneNumber(number,
                                    SettingsHelper.getStringPreference(mainActivity, "region_code", "")));

                            //string name + name uppercase
                            //para convertir el nombre en nombre_limpio (passwd-->Passwd)
                            String originalName = name;

                            try {
                                // Capitalizes the first letter, e.g. "ana" becomes "Ana"; an empty
                                // name throws on charAt and stays empty.
                                name = Character.toString(name.charAt(0)).toUpperCase();
                                name = name.concat(originalName.substring(1, originalName.length()));
                            } catch (Exception e) {
                            }

                            //concatenates the contacts (ready to insert in DB) in blocks of 500
                        	if (n_instrucciones[(cantidad / 500)] != null && !n_instrucciones[(cantidad / 500)].equals("")) {
                                
                                //we adapt the value (_id,nombre_limpio)
                            	n_instrucciones[(cantidad / 500)] = n_instrucciones[(cantidad / 500)].concat(" UNION SELECT " + sqlText(number) + "," + id_contact + "," 
                            			+ sqlText(StringHelper.removeDiacritic(name)) + "," + sqlText(name) + ", '" + (have_photo != null) + "', '" + (favorito == 1) + "','"
                                        + (email == null ? "" : email.replace("'", "''")) + "','" + (email != null) + "',"+ aux_cant + ",'',"+ sqlText(namenumber)+",'"+ isBeeztelContact(number) + "'");                                                                           
                            } else {
                            	n_instrucciones[(cantidad / 500)] = sqlText(number) + "," + id_contact + "," 
                            			+ sqlText(StringHelper.removeDiacritic(name)) + "," + sqlText(name) + ", '" + (have_photo != null) + "', '" + (favorito == 1) + "','"
                                        + (email == null ? "" : email.replace("'", "''")) + "','" + (email != null) + "',"+ aux_cant + ",'',"+ sqlText(namenumber)+",'"+ isBeeztelContact(number) + "'";
                            }
                            cantidad++;
                        }
                        //mientras haya otro registro en csr, se escribe en cur
                        reapeat_phone = false;
                    } while (pCur.moveToNext()); //fin do
                } // fin if moveToFirst
                /** CERRAR LA BASE DE DATOS */
                db.close();
                // The batches below run through bbdd_beeztel.sentenciaSQL, not through db.
                beeztel_DB.close();

                for (String ins : n_instrucciones) {
                    if (ins != null) {
                        ins = ins.concat(";");
                       
                        //we adapt the value (_id,nombre_limpio)
                        String sql = "INSERT OR REPLACE INTO contacts2 (_id, id_contact,nombre_limpio, name, havephoto, starred, email, haveEmail, cant_tlf, add_tlf, name_in_number, beeztel) SELECT "+ ins;
                       
                        try {
                        	bbdd_beeztel.sentenciaSQL(sql,mainActivity);
                        } catch (SQLException SE) {
                            //the problem might be a duplicated entry, in this case we ignored them 
                        }
                    }
                }
                
                if (!multiple_tlf.equals("")) {
                   
                    String sql_multiple_tlf = "INSERT OR IGNORE INTO tlf_adicionales (id_sec, tlf, beeztel) SELECT " + multiple_tlf;

                    try {
                    	bbdd_beeztel.sentenciaSQL(sql_multiple_tlf,mainActivity);
                    } catch (SQLException SE) {
                    }

                }
                
                // Copies every primary number into tlf_adicionales so lookups by tlf also find
                // primary numbers; it needs contacts2 filled first.
                String sql3 = "INSERT INTO tlf_adicionales (id_sec,tlf) SELECT id_contact,_id FROM contacts2;";

                bbdd_beeztel.sentenciaSQL(sql3,mainActivity);
                
                //update contacto if there are aditional numbers
                bbdd_beeztel.sentenciaSQL("UPDATE contacts2 SET add_tlf = 'otros' WHERE id_contact IN (" + r_numbers + ")",mainActivity);
                
                // Adds the extra numbers after the primaries, so tlf_adicionales then holds every
                // number of every contact.
                for (String ins : r_repeat_numbers) {
                    if (ins != null) {
                        ins = ins.concat(";");
                        
                        //we adapt the value (id_sec,tlf)
                        String sql = "INSERT INTO tlf_adicionales (id_sec,tlf) SELECT " + ins;
                    
                        try {
                        	bbdd_beeztel.sentenciaSQL(sql,mainActivity);
                        } catch (SQLException SE) {
                        }
                    }
                }


                //check the beeztel number from the contact and save this in our DB
                try {
                    //delete the prefix telefone number from the ' +'
                    ArrayList<String> limpiaNumbers = new ArrayList<String>();
                    // Listed numbers are compared without '+', so that form of the prefix is cut
                    // before matching stored numbers.
                    String prefij = prefijo.replace("+", "");
                    //procesing beeztel contacts found
                    if (beeztelContacts != null && haveWeContactList && beeztelContacts.size() > 0) {
                        for (String num : beeztelContacts) {
                            if (num.startsWith(prefij)) {
                                limpiaNumbers.add(sqlText(num.substring(prefij.length())));
                            } else {
                                limpiaNumbers.add(sqlText(num));
                            }
                        }
                        // Turns the list text "['600', '700']" into the SQL list "('600', '700')".
                        String limpio = "(" + limpiaNumbers.toString().substring(1, limpiaNumbers.toString().length() - 1) + ")";
                        String sql_beeztel_contacts = "update contacts2 set beeztel='true' where id_contact=(SELECT id_sec FROM tlf_adicionales WHERE tlf IN " + limpio + ") OR _id IN " + limpio;
                        String sql_beeztel_tlf = "update tlf_adicionales set beeztel='true' where tlf IN " + limpio + ";";
                        // Must run after the tlf_adicionales update so a contact is flagged when
                        // any of its numbers matched.
                        String sql_contacts_of_beeztel_tlf = "update contacts2 set beeztel='true' WHERE id_contact IN (SELECT id_sec FROM tlf_adicionales WHERE beeztel='true');";

                        bbdd_beeztel.sentenciaSQL(sql_beeztel_contacts,mainActivity);
                        bbdd_beeztel.sentenciaSQL(sql_beeztel_tlf,mainActivity);
                        bbdd_beeztel.sentenciaSQL(sql_contacts_of_beeztel_tlf,mainActivity);
                    }

                } catch (Exception e) {
                }

                String beeNumber = SettingsHelper.getStringPreference(mainActivity, "bee_number", "");
                String beePassword = SettingsHelper.getStringPreference(mainActivity, "bee_password", "");

                pCur.close();
                // The message carries the prefixed numbers in obj and the stored bee_number and
                // bee_password in its data.
                if (!haveWeContactList) {
                    //Send the message to the handler
                    Message finishMessage = new Message();
                    finishMessage.what = LAUNCH_BEEZTEL_CHECK; //intent for send-starts
                    finishMessage.obj = numeros_no_beeztel; //set the object of the message into the hook
                    Bundle info = new Bundle();
                    info.putString("bee", beeNumber);
                    info.putString("pass", beePassword);
                    finishMessage.setData(info);
                    mHandler.sendMessage(finishMessage); //send messages to the hook
                } //end if is the first time	       
            } //end && pCur.getCount() > 0)
            //Close the cursor and the database, also when there were no phone contacts
            pCur.close();
            db.close();
            beeztel_DB.close();
        }
    }
    /**
     * Load the user avatar, originally from contact
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        // Returns null when the contact has no photo.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the value as a quoted SQL string literal
     */
    private static String sqlText(String value) {
        // Quotes and escapes the value, e.g. O'Neil becomes 'O''Neil'; a null value becomes the
        // quoted text 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns true if a known beeztel number ends with the given number (longer than 3 digits)
     */
    private boolean isBeeztelContact(String phone) {
        // Suffix match, so "612345678" matches a listed "34612345678"; numbers of three digits or
        // fewer never match.
        if (haveWeContactList && (beeztelContacts != null && beeztelContacts.size() > 0)) {
            for (String contact : beeztelContacts) {
                if (phone != null && phone.length() > 3 && contact.endsWith(phone)) {
                    return true;
                }
            }
        }
        return false;
    }
}
