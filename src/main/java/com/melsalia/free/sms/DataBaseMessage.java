/*
 * Stores chat messages and a list of active conversations in a local SQLite database with two
 * tables: one row per message, and one row per conversation partner keyed by contact id and phone.
 * Writers stamp each message with the current epoch-millisecond time plus an "HH:mm" string, and
 * readers rebuild lists of MessageData and ActiveConversationData for display. Each method that
 * opens a database handle closes it before returning, so no handle is shared between calls. The
 * showed column holds 1 for unread rows; setShowedMessages clears it, and the conversation summary
 * sums it to get a per-partner unread count.
 */
package com.melsalia.free.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsalia.free.agenda.ContactData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataBaseMessage extends SQLiteOpenHelper{

	/**
	 * Values of the showed column; because unread is 1 and read is 0, SUM(showed) over a partner's
	 * rows equals the number of unread messages. MSG_NO_SENDED is written to estado, not showed.
	 */
	public final int MSG_NO_SHOWED = 1;
	public final int MSG_SHOWED = 0;
	public final int MSG_NO_SENDED = 2;
	
	/**
	 * Values of the type column; INFO_MESSAGE is also the type given to the date separator rows
	 * that consultaMensajes inserts into its result.
	 */
	public final int HEAD_MESSAGE= 1;
	public final int PART_OFF_MESSAGE= 2;
	public final int TYPE_UNDEFINED= 3;
	public final int INFO_MESSAGE= 4;
	
	
	
	/**
	 * timeFormat fills the time column; dateFormat reduces a timestamp to its day so
	 * consultaMensajes can compare days while ignoring the time of day.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMMM-yyyy");
	
	
	public DataBaseMessage(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// dateTime is declared DATE but always receives epoch milliseconds from getDateTime, so
		// ORDER BY dateTime sorts rows chronologically.
		db.execSQL("CREATE TABLE xmppbeeztelmessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"userName TEXT," +
				"dateTime DATE, " +
				"time TEXT,  " +
				"msg TEXT, " +
				"estado INTEGER, " +
				"sender TEXT," +
				"userAlias TEXT, " +
				"type INTEGER, " +
				"showed INTEGER)");
			// havePhoto is stored as the text "true" or "false" and is compared as a string when
			// read back.
			db.execSQL("CREATE TABLE activeConversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"userPhone TEXT," +
					"id_contact BIGINT, " +
					"havePhoto TEXT, " +
					"userName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	
	
	/**
	 * Inserts a message already marked as shown and returns its _id, read back as the largest _id
	 * in the table; this is the new row's id as long as no other insert lands between the two
	 * statements.
	 */
	public int save(String userName, String msg, int estado, String sender, String alias, int typeOfCell ) {
		
		Long date = getDateTime();
		String time = getTimeFormat(getDateTime());

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("username", userName);
        cv.put("dateTime", date);
        cv.put("time", time);
        cv.put("msg", msg);
        cv.put("estado", estado);
        cv.put("sender", sender);
        cv.put("userAlias", alias);
        cv.put("type", typeOfCell);
        cv.put("showed", MSG_SHOWED);
        
        db.insert("xmppbeeztelmessages", null, cv);
       
        // The id returned here is the kind of value updateMessageStatus, updateTypeOfCell and
        // deleteMessage take to address one row.
        Cursor cur = db.rawQuery("SELECT MAX(_id) FROM  xmppbeeztelmessages", null);
    	cur.moveToFirst();
    	
    	int ID = cur.getInt(0);
    	cur.close();
        db.close();
       
        return ID;
    	
	}

	/**
	 * For each contact, rewrites havePhoto and userName on conversation rows whose id_contact
	 * equals the contact's id; the single ContentValues is reused because both keys are
	 * overwritten on every pass. A contact with no matching row changes nothing.
	 */
	public void upgradeConversationList(ArrayList <ContactData> lista){
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		for(ContactData contacto: lista){
			cv.put("havePhoto", contacto.getHasPhoto());
			cv.put("userName", contacto.getUserName());
			db.update("activeConversation", cv, "id_contact="+contacto.getIdUser(), null);
		}
		db.close();
	}
	
	/**
	 * Inserts a received message and then makes sure a conversation row exists for (idContact,
	 * userName). showed becomes 0 when estado equals MSG_NO_SENDED and 1 otherwise; for example
	 * estado 2 gives showed 0, estado 1 gives showed 1.
	 */
	public void saveFromReceived(String userName, String msg, int estado, String sender, String alias, int typeOfCell,
			String idContact, boolean hasPhoto){
		long date = getDateTime();
        String time = getTimeFormat(getDateTime());

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("username", userName);
        cv.put("dateTime", date);
        cv.put("time", time);
        cv.put("msg", msg);
        cv.put("estado", estado);
        cv.put("sender", sender);
        cv.put("userAlias", alias);
        cv.put("type", typeOfCell);
        cv.put("showed", (estado==MSG_NO_SENDED)?MSG_SHOWED:MSG_NO_SHOWED);
        db.insert("xmppbeeztelmessages", null, cv);
        
        // LIKE without wildcards matches the phone text itself; in SQLite this comparison ignores
        // ASCII case.
        Cursor cursor = db.rawQuery("SELECT * FROM activeConversation" +
				" WHERE id_contact=?"+
				" AND userPhone LIKE ?"+ 
				" LIMIT 1", new String[]{String.valueOf(idContact), String.valueOf(userName)});

		// The body returns on the first row, so the loop acts as an existence check and a second
		// conversation row is never created.
		while(cursor.moveToNext()){
			cursor.close();
			db.close();
			return;
		}
		  
		// The sender, not the phone, becomes the conversation's display name.
		ContentValues activeCv = new ContentValues();
        activeCv.put("userPhone", userName);
        activeCv.put("id_contact", idContact);
        activeCv.put("havePhoto", (hasPhoto)?"true":"false");
        activeCv.put("userName", sender);
        db.insert("activeConversation", null, activeCv);
        cursor.close();
        db.close();
	}
	
	/**
	 * Adds a conversation row unless one with the same contact id and exact phone already exists.
	 */
	public void saveNewConversation(String userPhone, long idContact, boolean hasPhoto, String userName){
		
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM activeConversation" +
										" WHERE id_contact=?"+
										" AND userPhone =?"+ 
										" LIMIT 1", new String[]{String.valueOf(idContact), String.valueOf(userPhone)});

		
		// moveToFirst is true whenever the query found a row, so this exits without inserting.
		while(cursor.moveToFirst()){
			cursor.close();
			db.close();
			return;
		}

		ContentValues cv = new ContentValues();
	    cv.put("userPhone", userPhone);
	    cv.put("id_contact", idContact);
	    cv.put("havePhoto", (hasPhoto)?"true":"false");
        cv.put("userName", userName);
        db.insert("activeConversation", null, cv);
        cursor.close();
        db.close();
	}
	
	/**
	 * Returns the messages whose userName ends with nameAddress, oldest first, with date separator
	 * entries inserted. Trace: first row dated yesterday gives a separator, then the message typed
	 * HEAD_MESSAGE; a later row on the same day gets no separator and keeps its stored type; a row
	 * on a later day gets a new separator and HEAD_MESSAGE. If the first row is dated today, no
	 * separator is added before it.
	 */
	public ArrayList<MessageData> consultaMensajes(String nameAddress, int limit){
		
		ArrayList<MessageData> listaMessages = new ArrayList<MessageData>();
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT msg, dateTime, time, sender, estado, type, _id" +
								" FROM xmppbeeztelmessages" +
								" WHERE userName LIKE ? ORDER BY dateTime", new String[]{"%"+nameAddress});
		Date auxNow = null;
		Date auxPrev = null;
		
		while(cursor.moveToNext()){
			boolean isHead = false;
			
			try{
				
				// Formatting to day text and parsing back drops the time of day, so equals and
				// after compare whole days only.
				Date auxToday = dateFormat.parse(getDateFormat(getDateTime()));
				String auxNowString = getDateFormat(cursor.getLong(1));
				auxNow = dateFormat.parse(auxNowString);
				
				if(auxNow != null){
					// Before the first message a separator appears only when its day is not today;
					// afterwards one appears whenever the day moves past the previous row's day.
					if(listaMessages.size() == 0 && auxToday != null && !auxNow.equals(auxToday)){
					
						listaMessages.add(new MessageData(auxNowString,auxNowString, -1, INFO_MESSAGE, MessageData.INFO_MESSAGE));
						isHead = true;
					}else if(auxPrev != null && auxNow.after(auxPrev)){
						listaMessages.add(new MessageData(auxNowString, auxNowString, -1, INFO_MESSAGE, MessageData.INFO_MESSAGE));
						isHead = true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Cursor columns: 0 msg, 1 dateTime, 2 time, 3 sender, 4 estado, 5 type, 6 _id.
				listaMessages.add(new MessageData(cursor.getString(0), cursor.getLong(1),cursor.getString(2),
						 nameAddress, cursor.getString(3), isHead?HEAD_MESSAGE:cursor.getInt(5),
								 cursor.getInt(6), cursor.getInt(4)));
				if(cursor.getInt(4) == MSG_NO_SHOWED){
					
				}
			
			}
			// auxPrev carries the previous row's day for the comparison on the next pass.
			auxPrev = auxNow;
		}
		
		cursor.close();
		db.close();
		return listaMessages;
	}
	
	/**
	 * Reports whether the messages table holds any row at all; the activeConversation table is not
	 * consulted.
	 */
	public boolean existActiveConversation(){
				
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT _id" +
								" FROM xmppbeeztelmessages LIMIT 1", null);
			
		if(cursor.moveToNext()){
			cursor.close();
			db.close();
			return true;
		}
		cursor.close();
		db.close();
		return false;
	}
	
	/**
	 * count(*) always yields exactly one row, so the result is the unread count for that exact
	 * userName, or 0 when there is none; LIMIT 50 caps result rows, not the count.
	 */
	public int getNoShowedMessages(String phoneNumber){
		int aux = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT count(*)" +
				" FROM xmppbeeztelmessages" +
				" WHERE username = ? AND showed = '"+MSG_NO_SHOWED+"'"+" LIMIT 50", new String[]{String.valueOf(phoneNumber)});
		if(cursor.moveToNext()){
			aux = cursor.getInt(0);
			db.close();
		}else 
			db.close();
		cursor.close();
		return aux;
	}
	
	/**
	 * Builds a quoted, comma-separated id list. Trace for ids 5 and 9: "'" becomes "'5','" then
	 * "'5','9','", and dropping the last two characters gives "'5','9'". With no rows the result
	 * stays "'", since its length is not over 1.
	 */
	public String getActiveConversationIds(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT id_contact FROM activeConversation", null);
		String result = "'";
		while(cursor.moveToNext()){
			result+=(cursor.getInt(0)+"','");
			
		}
		if(result.length()>1)
			result = result.substring(0, result.length()-2);
		db.close();
		return result;
	}
	/**
	 * Left-joins each conversation to its messages by phone and groups per phone, so SUM(showed)
	 * is that partner's unread count; the ungrouped columns (time, msg, estado, dateTime) come
	 * from one row of the group as SQLite picks it. Conversations are listed newest first, then by
	 * name.
	 */
	public ArrayList<ActiveConversationData> consultaMensajesNoMostrados(){
		
		ArrayList<ActiveConversationData> listaConversaciones = new ArrayList<ActiveConversationData>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("" +
				"SELECT userPhone, activeConversation.userName, time, SUM(showed), msg," +
				" havePhoto, id_contact, estado, dateTime" +
				" FROM activeConversation" +
				" LEFT OUTER JOIN xmppbeeztelmessages" +
				" ON xmppbeeztelmessages.userName = activeConversation.userPhone" +
				" GROUP BY userPhone ORDER BY dateTime DESC, activeConversation.userName ASC "
				
				, null);

		while(cursor.moveToNext()){
			listaConversaciones.add(new ActiveConversationData(
					cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5).equals("true"),
					cursor.getLong(6), cursor.getInt(7), cursor.getLong(8)));
		}
		
		cursor.close();
		db.close();
		return listaConversaciones;
	}
	
	/**
	 * When typeOfMessage is HEAD_MESSAGE, row idMessageHead becomes a shown head and the start
	 * moves one past it; then every unread row of that user from the start on becomes a shown
	 * PART_OFF_MESSAGE. Example: head 40 marks row 40 as head and unread rows 41 and up as parts.
	 */
	public void setShowedMessages(String userAddress, int typeOfMessage, int idMessageHead){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		
		if(typeOfMessage == HEAD_MESSAGE){
			cv.put("type", HEAD_MESSAGE);
	        cv.put("showed", MSG_SHOWED);
	        cv.put("estado", MSG_NO_SENDED);
	        db.update("xmppbeeztelmessages", 
	        		cv, "userName=? AND _id = '"+idMessageHead+"'", new String[]{String.valueOf(userAddress)});
	        idMessageHead++;
		}
		cv = new ContentValues();
		cv.put("type", PART_OFF_MESSAGE);
        cv.put("showed", MSG_SHOWED);
        cv.put("estado", MSG_NO_SENDED);
		db.update("xmppbeeztelmessages", 
        		cv, "userName=? AND _id >="+idMessageHead+" AND showed='"+MSG_NO_SHOWED+"'", new String[]{String.valueOf(userAddress)});
		db.close();
		
        
	}
	
	/**
	 * Sets estado and restamps dateTime and time to now, so the row moves to its new position in
	 * the dateTime ordering used by the readers.
	 */
	public void updateMessageStatus(int id_message, int status){
		
		Long date = getDateTime();
		String time = getTimeFormat(getDateTime());
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("estado", status);
		cv.put("time", time);
		cv.put("dateTime", date);
		
		db.update("xmppbeeztelmessages", cv, "_id="+id_message, null);
		db.close();
	}

	/**
	 * Only the type column of the addressed row is written.
	 */
	public void updateTypeOfCell(int id_message, int typeOfCell){
		
		Long date = getDateTime();
		String time = getTimeFormat(getDateTime());
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("type", typeOfCell);
		
		db.update("xmppbeeztelmessages", cv, "_id="+id_message, null);
		db.close();
	}
	
	/**
	 * Messages are matched with %userAddress%, so every userName containing the text anywhere is
	 * removed, e.g. "123" also matches "91234"; the conversation row, when deleteAll is set, is
	 * matched exactly.
	 */
	public void deleteConversation(String userAddress, boolean deleteAll){
		SQLiteDatabase db = getReadableDatabase();
		
		ContentValues cv = new ContentValues();
        cv.put("showed", 0);
        
		db.delete("xmppbeeztelmessages", "userName LIKE ?", new String[]{"%"+userAddress+"%"});
				
		if(deleteAll){
			cv = new ContentValues();
			
			db.delete("activeConversation", "userPhone=?", new String[]{String.valueOf(userAddress)});
		}
		db.close();
	}
	
	/**
	 * Removes the one message row with this _id, such as an id returned by save.
	 */
	public void deleteMessage(int idMsg){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		db.delete("xmppbeeztelmessages", "_id='"+idMsg+"'", null);
		db.close();
	}
	
	/**
	 * Epoch milliseconds, the same form stored in the dateTime column.
	 */
	public long getDateTime(){
        return System.currentTimeMillis();
    }
	
	/**
	 * Null in gives null out; otherwise "HH:mm" in the device's default time zone.
	 */
	public String getTimeFormat(Long time){
		return (time != null)?timeFormat.format(time):null;
	}
	
	/**
	 * Null in gives null out; otherwise the day text parsed back in consultaMensajes.
	 */
	public String getDateFormat(Long time){
		return (time != null)?dateFormat.format(time):null;
	}
}
