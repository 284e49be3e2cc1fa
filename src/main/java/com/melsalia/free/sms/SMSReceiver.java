/*
 * Takes incoming SMS broadcasts and an app-defined push action, looks the sender up in the local
 * contact database, then routes the message. If an open one-to-one chat matches the sender, the
 * text goes straight to that chat's Handler. Otherwise a persisted unread counter is raised and
 * the home UI Handler is told, the message is saved to the message database, and then either the
 * active-conversation Handler is signalled or a status-bar notification is built. The three
 * Handlers and the current chat user are static, set by screens through the setters and shared by
 * every receiver instance. Notification counts live in a static per-sender map plus a static
 * total, and cleanAllNotifications resets both.
 */
package com.melsalia.free.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import com.melsalia.free.R;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSReceiver extends BroadcastReceiver
{

	private DataBaseMessage dataBaseMsg;
	private bbdd_beeztel	contactAgendaBeeztel;
	
	//Message code sent to the handlers when an SMS arrives//
	public static final int MESSAGE_RECEIVED	= 20;

	/**
	 * Number of the user whose chat is open; an empty value lets any sender match that chat in
	 * onReceive.
	 */
	public static String currentUser	= "";

	/**
	 * Per-sender counts that decide between a single-chat and a summary notification; created
	 * lazily.
	 */
	private static HashMap<String, Integer> notifyReceived;

	private NotificationManager notificationManager;

	private static Handler messageActiveHandler;
	private static Handler messageUIHandler;
	private static Handler messageChatOnHandler;

	/**
	 * Running total of notified messages across all senders, shown in the summary text.
	 */
	private static int countMessages = 0;

	//---when a SMS has been received---
	public void onReceive(Context context, Intent intent)
	{    
		/**
		 * No se recibe el mensaje si no hay autoprovisionado o si está mostrándose el wizard
		 */
		if(SettingsHelper.getBooleanPreference(context, "first_run", true))
			return;
		
		// Defaults kept when the extras are missing or the push type is unknown; idUser must stay
		// numeric because the notification parses it as a long.
		String msg 		    = "";
		String senderName   = "";
		String number 		= "";
		String numberNational = "";
		String idUser       = "-1";
		boolean hasPhoto    = false;
		boolean isFromPush 	= false;

		// Unread count kept in preferences, so it outlives this short-lived receiver instance.
		int numNotify = SettingsHelper.getIntPreference(context, "new_sms_notification", 0);

		if(intent.getAction().equals("com.melsalia.free.new.sms.push.received"))
		{    	    	    	
            isFromPush = true;
			msg     = intent.getStringExtra( "msg" );
			// Only types 1 and 2 set a sender; any other type leaves number and senderName empty.
			int tipo= intent.getIntExtra("typeMsg", 1);
			/**
			 * Type 1, mss del equipo Melsalia
			 * Type 2, mss del equipo News Melsalia
			 */
			if(tipo == 1)
			{
				// Push messages get a fixed sender number and a negative id, so they are stored
				// like a conversation with a contact.
				number = "34900000000";
				senderName = context.getString(R.string.Melsalia_team);
				idUser = "-100";
			}
			else if(tipo == 2)
			{
				number = "349900000000";
				senderName = context.getString(R.string.Melsalia_news);
				idUser = "-99";
			}
			numberNational = number;
		}	  	    
		else
		{
			// Opened lazily on the first regular SMS and reused by this instance afterwards.
			if(contactAgendaBeeztel == null)
			{
				contactAgendaBeeztel = new bbdd_beeztel(context, "com.melsalia.free.db.propio", null, 32);
			}
			//---get the SMS message passed in---
			Bundle bundle = intent.getExtras();        
			if (bundle != null)
			{
				//---retrieve the SMS message received---
				final Object[] pdus = (Object[]) bundle.get("pdus");
				// A long SMS arrives as several PDUs; their bodies are joined in order and the
				// sender comes from the first one.
				final SmsMessage[] msgs = new SmsMessage[pdus.length];

				for (int i=0; i<msgs.length; i++)
				{
					msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

					if(i == 0)
						number =  msgs[i].getOriginatingAddress(); 
					msg += msgs[i].getMessageBody().toString();        
				}  

				// The lookup runs only when both text and sender are present; otherwise the empty
				// values fall through to the routing below.
				if(msg.length() > 0 && number.length() > 0 )
				{
					msg = msg.trim();
					
					// Strips formatting, then expands to a full number using the stored region
					// code, so both the full and the national form can be matched in the contact
					// table.
					number = PhoneNumberHelper.cleanNumberFromString(number);

					number = PhoneNumberHelper.getFullCleanPhoneNumber(number, SettingsHelper.getStringPreference(context, "region_code", ""));
					Log.e("Hola", "El contacto que voy a buscar es"+number);
					ArrayList <String> infoUser = contactAgendaBeeztel.getNameAndInfoPhotoFromNumber(number, PhoneNumberHelper.getNationalPhoneNumber(number));

					// The lookup must return a name, a "true"/"false" photo flag and the user id.
					// Senders not found are dropped without being saved or notified.
					if(infoUser != null && infoUser.size()>2)
					{
						senderName = infoUser.get(0);

						hasPhoto = infoUser.get(1).equals("true");

						idUser = infoUser.get(2);

						Log.e("Hola",senderName+hasPhoto+idUser);
						numberNational = PhoneNumberHelper.getPhoneNumberFromString(PhoneNumberHelper.getNationalPhoneNumber(number));
					}
					else
					{                    	
						return;
					}

				}
			}
		}    	

		// Goes to the open chat when its user equals the full number, contains the national
		// number, or is empty. Because contains("") is true, an empty numberNational also matches.
		// This branch does not save the message.
		if(	messageChatOnHandler != null && (currentUser.equals(number) || currentUser.contains(numberNational) || currentUser.length() <=0 ) ) 
		{ 
			if(messageChatOnHandler != null)
			{
				final Message receivedMessage = new Message();
				receivedMessage.what = SMSReceiver.MESSAGE_RECEIVED;

				if(number.length() > 0 && msg.length() > 0)
				{
					Log.e("Hola","Chat One to One activo");
					Bundle info = new Bundle();
					info.putString("from", number);
					info.putString("msg", msg);
					receivedMessage.setData(info);
					messageChatOnHandler.sendMessage(receivedMessage); 
				}
			}
		}        
		else
		{
			if(this.dataBaseMsg == null)
			{
				this.dataBaseMsg 	= new DataBaseMessage(context.getApplicationContext(), "xmppDataBaseBeeztel", null, 2);
			}

			// The counter is raised and written back before the UI Handler is told, so obj carries
			// the new total: a stored 2 is sent as 3.
			numNotify++;


			SettingsHelper.setIntPreference(context, "new_sms_notification", numNotify); 

			if(messageUIHandler != null)
			{
				final Message receivedMessage = new Message();
				receivedMessage.what = SMSReceiver.MESSAGE_RECEIVED;    		

				receivedMessage.obj = numNotify; 
				messageUIHandler.sendMessage(receivedMessage);
			}

			// Saved as not yet shown; the sender name fills two arguments and 3 is passed as it
			// stands.
			dataBaseMsg.saveFromReceived(number, msg, MessageData.RECEIVED_MSG_NO_SHOWED, senderName, senderName, 3, idUser, hasPhoto);
			
			// When the active-conversation screen is registered, it is signalled instead of a
			// notification being raised.
			if(messageActiveHandler != null) //Está mostrando la cabecera
			{    			
				Log.e("Hola","Active conversationn activa");
				final Message receivedMessage = new Message();
				receivedMessage.what = SMSReceiver.MESSAGE_RECEIVED;

				messageActiveHandler.sendMessage(receivedMessage);    	    		
			} 
			else
			{
				// Notifications for SMS depend on the recibir_sms preference, which defaults to
				// off; push messages always notify.
				if(SettingsHelper.getBooleanPreference(context, "recibir_sms", false) || isFromPush)
				{
					showNewSmsArrivalNotification(msg,number,context,senderName,idUser, hasPhoto);
				}
			}   		  
		}
	}

	public static void setActiveHandler(Handler messager)
	{
		messageActiveHandler= messager;
	}   

	public static void setSipHomeHandler(Handler messager)
	{
		messageUIHandler = messager;
	}

	/**
	 * Stores the chat Handler and its user number together; onReceive compares incoming numbers
	 * with currentUser only while this Handler is non-null.
	 */
	public static void setChatHandler(Handler messager, String currentUserInfo)
	{
		messageChatOnHandler = messager;
		currentUser 		= currentUserInfo;
	}  

	private void showNewSmsArrivalNotification(String msg, String numero,Context context, String userName, String idUser, boolean hasPhoto)
	{
		// Stops an ordered broadcast from reaching lower-priority receivers; this runs only when a
		// notification is built.
		this.abortBroadcast();

		if(notifyReceived == null)
		{
			notifyReceived  = new HashMap<String, Integer>();
		}

		if(notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Counts are updated before the text is chosen, so the current message is included.
		updateNotificationMap(numero);

		if(userName == null)
			userName = numero;

		CharSequence contentTitle;

		String shortMsg = msg;

		// The length test uses the trimmed text, but the cut is taken from the untrimmed text and
		// keeps its first 15 characters.
		if(shortMsg.trim().length() > 15)
			shortMsg = shortMsg.substring(0, 15);

		String notTitleBar = context.getString(R.string.mensaje_from) + " " + userName;

		int icon = R.drawable.status_alertaperdida;
		Notification notif = new Notification(icon, notTitleBar, System.currentTimeMillis()); 

		CharSequence contentText;
		Intent notIntent = null;
		// More than one sender in the map gives a summary that opens the messages list. For
		// example, 5 messages from 2 senders reads as the total, the messages label, 2, then the
		// contacts label.
		if(notifyReceived.size() > 1)
		{
			notIntent	= new Intent("com.melsalia.free.phone.action.MESSAGES");
			notIntent.putExtra("isFromSMS", true);
			contentTitle="Beeztel";
			String countContact  = Integer.toString(notifyReceived.keySet().size());
			contentText = Integer.toString(countMessages) + " "+context.getString(R.string.mensajes_not)+" "+countContact+" "+context.getString(R.string.contactos_not);
		}
		else
		{
			// With one sender, that sender's map count replaces the running total, and a count
			// above 1 shows a new-messages count instead of the preview.
			contentTitle = userName;

			if(notifyReceived.get(numero) != null)
				countMessages = notifyReceived.get(numero).intValue();

			if(countMessages > 1)
				contentText =countMessages +" "+ context.getString(R.string.new_messages_chat);
			else
				contentText= shortMsg;

			notIntent = new Intent(context,ChatOneToOne.class);
			notIntent.putExtra("userAddress", numero);
			notIntent.putExtra("userName", userName);
			// Throws NumberFormatException if idUser is not numeric.
			notIntent.putExtra("idContact", Long.parseLong(idUser));
			notIntent.putExtra("hasPhoto", hasPhoto);
			notIntent.putExtra("isFromSMS", true);
		}

		if(notIntent != null)
		{
			notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// each time.
		PendingIntent contIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notif.defaults = Notification.DEFAULT_ALL;

		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		notif.flags |= Notification.FLAG_ONGOING_EVENT;

		notif.setLatestEventInfo(context, contentTitle, contentText, contIntent);
		// A fixed id, so each new notification replaces the previous one instead of stacking.
		notificationManager.notify(45454, notif);		 

		if(notifyReceived.containsKey(numero))
		{
			int count = notifyReceived.get(numero).intValue();

			notifyReceived.remove(numero);
			notifyReceived.put(numero, count+1);
		}
		else
			notifyReceived.put(numero, 0);
	}

	private void updateNotificationMap(String user)
	{
		// The total rises for every notified message, and a sender not yet in the map starts at 1.
		countMessages++;
		if(notifyReceived != null)
		{    	
			if(notifyReceived.containsKey(user))
			{
				int cont = notifyReceived.get(user);

				notifyReceived.put(user, cont++);
			}
			else
			{
				notifyReceived.put(user, 1);
			}
		} 
	}

	public static void cleanAllNotifications()
	{
		// Clears the map and resets the total together, only once the map exists.
		if(notifyReceived != null) //Esta mostrando lista de mensajes
		{
			notifyReceived.clear();
			countMessages = 0;
		}
	}
}
