/*
 * Shows a one-to-one SMS conversation with the contact whose address arrives in the launch extras,
 * and lets the user send, forward, copy and delete messages. Messages come from DataBaseMessage
 * into listaMessages, and each change rebuilds a ChatMessageAdapter from that list. Sending first
 * checks connectivity and credit, saves the message with a provisional status, and starts a
 * WebServiceRequestSMS request. mHandler is the single entry point for asynchronous results: price
 * and credit checks, send outcomes, and incoming messages routed by SMSReceiver. initUI must run
 * before initListeners and before the first-run info panel, because both use the views it looks
 * up.
 */
package com.melsalia.free.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.ajustes.AjustesTabsFragment;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.helper.StringHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.utils.Log;
import com.melsalia.free.webservices.WebServiceRequestCall;
import com.melsalia.free.webservices.WebServiceRequestSMS;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * listaMessages mixes real messages with synthetic rows: date separators with id -1 and one unread
 * marker with id NO_READ_SMS_INFO. Each row's cell type is HEAD_MESSAGE when it starts a run from
 * one sender and PART_OFF_MESSAGE when it continues the run of the row above, and several methods
 * recompute these types when rows are added or removed.
 */
@SuppressLint("NewApi")
public class ChatOneToOne extends Activity implements OnClickListener{

	private ListView lista;
	private Button sendButton;
	private SquareNameEditText inputTextField;
	private String APPLICATION_ID="com.melsalia.XMPP";

	private DataBaseMessage dataBaseMsg;
	private String userChat,userNameChat;
	/**
	 * Static and written only by the service connection. It stays null until onServiceConnected
	 * runs, and the call button passes it as it stands.
	 */
	private static ISipService service;

	/**
	 * NO_READ_SMS_INFO is the id given to the synthetic unread-marker row, and
	 * removeNoReadNotifications finds that row by this id.
	 */
	private final int FORDWARD_ALERT = 1,INFO_UNICODE_ALERT = 2,INFO_COST_ALERT = 3,
					  NO_READ_SMS_INFO = -99;
	/**
	 * True only when onCreate showed the first-run info panel, so the first touch on the input
	 * field hides it.
	 */
	private Boolean isFirstTime= false;

	private TextView contactNameLabel,phoneNumberLabel,makeCallButton,infoPrice,infoMessage,emptyChatInfo;
	private TextView btInfoUnicode;
	private LinearLayout infoLayoutUnicode;
	private ImageView contactImageChat;
	private AlertDialog alertDialog;
	private int charguedMessages=0;

	/**
	 * Positions in this list match adapter positions, so context-menu positions and forwarding
	 * tags index into it directly.
	 */
	private ArrayList <MessageData> listaMessages=new ArrayList <MessageData>();
	/**
	 * Day-precision pattern (day, full month name, year in the default locale), used both to label
	 * date separators and to parse today's midnight in isChangeOfDay.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMMM-yyyy");
	private String key="";
	private Activity activity = this;
	private boolean messageRecibed=false;
	private  String beeNumber="", beePass="";
	/**
	 * priceOfMessage keeps this default until an OK_CHECK_PRICE result arrives. userCreditAux
	 * holds the credit from before the latest deduction, so a failed send can restore it.
	 */
	private float priceOfMessage =0.08f,userCredit=0,userCreditAux=0;
	/**
	 * isServiceBinded turns true only in onServiceConnected. hasSMSNoSHowed is true while an
	 * unread marker may be in the list.
	 */
	private boolean isPostPayUser =false, isServiceBinded=false,hasSMSNoSHowed=false;

	/**
	 * Stays -1 when the extras carry no contact, and initUI loads a photo only for a positive id.
	 */
	private Long idContact= Long.valueOf(-1);
	/**
	 * Set from the "isFromSMS" extra. When true, the settings menu item does nothing.
	 */
	boolean isFromResume= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SettingsHelper.getBooleanPreference(this, "isATabletDevice", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.chat_one_to_one_conversation);

		try{
			// The stored credit is parsed here, and any parse failure falls back to 0. A later
			// OK_CHECK_PRICE reply overwrites it.
			userCredit=Float.parseFloat(SettingsHelper.getStringPreference(this, "saldo", "0"));
		}catch (Exception e) {
			userCredit=0;
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(45454);

		Bundle input  =  getIntent().getExtras();
		if (input!=null){
			userChat  = input.getString("userAddress");
			userNameChat  = input.getString("userName");
			// A missing or empty display name falls back to the address, so the header and the
			// saved sender name are never empty.
			if (userNameChat == null || userNameChat.length()<1)
				userNameChat= userChat;
			input.getBoolean("hasPhoto", false);
			idContact  = input.getLong("idContact");
			isFromResume = input.getBoolean("isFromSMS");
			if (isFromResume){
				SMSReceiver.cleanAllNotifications();
				SettingsHelper.setIntPreference(this, "new_sms_notification", 0);
			}
			SMSReceiver.cleanAllNotifications();
		}

		beeNumber = SettingsHelper.getStringPreference(activity, "bee_number","");
		beePass = SettingsHelper.getStringPreference(activity, "bee_password","");
		String regionCode = SettingsHelper.getStringPreference(activity, "region_code", "");

		// The price and credit check runs only when both stored credentials are non-empty. Its
		// result reaches mHandler as OK_CHECK_PRICE or NO_CHECK_PRICE.
		if (beeNumber.length()>0 && beePass.length()>0)
			WebServiceRequestSMS.checkPrecio(this,userChat, mHandler,beeNumber, beePass);

		// initUI must come first, because showInfoAboutScreen and initListeners use the views it
		// assigns.
		initUI(idContact);
		//Chequeamos si se esta mostrando alerta inicial por primera vez
		if (SettingsHelper.getBooleanPreference(this, "show_info_sms", true) && !userChat.endsWith("900123456")){
			isFirstTime = true;
			// The preference is cleared right away, so the info panel appears once even if this
			// screen is rebuilt.
			SettingsHelper.setPreference(this, "show_info_sms", false);
			showInfoAboutScreen(true);
		}
		initListeners();

		// onResume loads messages through this instance, so it must exist before the activity
		// first resumes.
		dataBaseMsg = new DataBaseMessage(getApplicationContext(), "xmppDataBaseBeeztel", null, 2);
		userCreditAux = userCredit;

		// Incoming messages for userChat reach this screen through mHandler. onPause detaches it
		// again and onResume attaches it back.
		SMSReceiver.setChatHandler(mHandler, userChat);
	}

	/**
	 * Keeps the bound service in the static field. The connected flag set here makes onStart skip
	 * rebinding and lets onDestroy unbind.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			isServiceBinded = true;
		}
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		 
		lista.setDivider(null);
		
		// Binding only while not yet connected avoids a second bind each time the activity
		// restarts.
		if (! isServiceBinded)
			bindService(new Intent("com.melsalia.free.service.SipService").setPackage(getPackageName()), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Reloads the conversation from the database and inserts the unread marker. For example, with
	 * 10 rows and 3 unread, the marker goes in at index 7, the list grows to 11, and the row at 8
	 * (the first unread) becomes HEAD_MESSAGE. Rows 9 and 10 become PART_OFF_MESSAGE.
	 */
	public void chargeMessages(int resultCount){
		if (dataBaseMsg != null)
			listaMessages = dataBaseMsg.consultaMensajes(userChat, 10);

		if (dataBaseMsg != null){// Mirar los que no hemos leido y la informacion de cual es el primero no leido
			final int numSMS = dataBaseMsg.getNoShowedMessages(userChat);
			if (numSMS>0){
				String auxMsg = numSMS+" "+getString(R.string.msg_no_leidos);
				listaMessages.add(listaMessages.size()-numSMS, new MessageData(auxMsg, auxMsg, NO_READ_SMS_INFO, 4, MessageData.INFO_MESSAGE));
				MessageData aux = listaMessages.get(listaMessages.size()-numSMS);
				aux.setTypeCell(MessageData.HEAD_MESSAGE);
				listaMessages.set(listaMessages.size()-numSMS, aux);

				for (int i = listaMessages.size()-numSMS+1; i<listaMessages.size();i++){
					aux =listaMessages.get(i);
					aux.setTypeCell(MessageData.PART_OFF_MESSAGE);
					listaMessages.set(i, aux);
				}

				// Una vez que ya lo he mostrado se quita esa marca.
				Thread th = new Thread() {
					public void run() {
						setShowedMessages(numSMS);
					}
				};
				th.start();
			}
		}

		if(listaMessages != null){
			// The rebuild is posted to mHandler so that it runs on the main thread after the
			// current work finishes.
			mHandler.post(new Runnable() { 
				public void run() { 
					UpdateListMessage();
				} 
			}); 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_one_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clears both the in-memory list and the stored conversation, then shows the empty-chat
		// label.
		if(item.getItemId()==R.id.removeAllChat){
			// Borrar todos los mensajes
			if (dataBaseMsg != null){
				listaMessages.clear();
				dataBaseMsg.deleteConversation(userChat, false);
				UpdateListMessage();
			}
		}
		else if(item.getItemId()==R.id.sms_settings){
			// Opens the settings screen on tab 6, but only when the screen was not opened from an
			// SMS notification.
			if (!isFromResume){
				// Abrir ajustes
				Intent intent = new Intent(activity, AjustesTabsFragment.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("tab", 6);
				activity.startActivity(intent);
			}
		}
		return true;
	}

	/**
	 * Expects the unread marker to already sit just before the last num rows. It reads the sender
	 * two rows before the first unread row, skipping the marker. For example, with size 11 and num
	 * 3, the first unread row is 8, the marker is 7, and the compared row is 6. A matching sender
	 * persists PART_OFF_MESSAGE for the first unread id, and otherwise HEAD_MESSAGE.
	 */
	public void setShowedMessages(int num){
		hasSMSNoSHowed = true;
		String senderAnt = null;
		int firstNoShowedMessage = listaMessages.size()-num;
		if (firstNoShowedMessage >= 0 && num != 0){
			if (listaMessages.size()-num-2>=0){
				senderAnt =  listaMessages.get(listaMessages.size()-num-2).getSender();
			}
			final String sender = listaMessages.get(firstNoShowedMessage).getSender();
			if (senderAnt!= null && (senderAnt.equalsIgnoreCase(sender)) && (listaMessages.size()>num)){
				dataBaseMsg.setShowedMessages(userChat, MessageData.PART_OFF_MESSAGE,listaMessages.get(firstNoShowedMessage).getId());
			} else
				dataBaseMsg.setShowedMessages(userChat, MessageData.HEAD_MESSAGE,listaMessages.get(firstNoShowedMessage).getId());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared before reloading so rows do not duplicate on each resume.
		listaMessages.clear();
		chargeMessages(100);
		SMSReceiver.setChatHandler(mHandler, userChat);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Gives SMSReceiver a null handler while the screen is hidden, and onResume reattaches
		// mHandler.
		SMSReceiver.setChatHandler(null, "");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only when the bind happened.
		if(isServiceBinded)
			unbindService(connection);
	}

	private void initUI(Long idContact){
		sendButton = (Button) findViewById(R.id.sendButton);
		inputTextField = (SquareNameEditText) findViewById(R.id.inputMessageText);
		lista = (ListView) findViewById(R.id.listaOneToOneChat);

		contactNameLabel = (TextView) findViewById(R.id.chatContactName);
		contactNameLabel.setText(userNameChat);

		phoneNumberLabel = (TextView) findViewById(R.id.statusChatName);
		infoLayoutUnicode =  (LinearLayout) findViewById(R.id.infoLayoutUnicode);
		
		emptyChatInfo=(TextView) findViewById(R.id.empty_chat_one_to_one);
		String numberLabel =userChat,label = userChat;
		// Strips a leading "00" international prefix for display, so "00123" shows as "123".
		if (label !=null &&  label.startsWith("00"))
			label = label.substring(2, label.length());
		if (label==null)
			label= numberLabel;
		phoneNumberLabel.setText((label));
		btInfoUnicode = (TextView) findViewById(R.id.BT_info_Unicode);
		btInfoUnicode.setOnClickListener(this);
		makeCallButton = (Button) findViewById(R.id.freecallbuttonchat);
		infoPrice = (TextView) findViewById(R.id.infoPriceMessage);
		infoMessage = (TextView) findViewById(R.id.infoTelMessage);
		if (userChat.endsWith("900123456"))
			inputTextField.setEnabled(false);		
		makeCallButton.setOnClickListener(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi =metrics.densityDpi,textSize=16;

		// Hint text size: 10 on medium density, 8 on low density, and 16 on every other density.
		if (densityDpi == DisplayMetrics.DENSITY_MEDIUM)
			textSize = 10;
		else if (densityDpi  == DisplayMetrics.DENSITY_LOW)
			textSize = 8;

		inputTextField.setTextInfoSize(textSize);

		lista.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.e("Hola","He apretado el boton");
			}
		});

		// Returning false lets the field still handle the touch normally (focus, cursor). The
		// listener only adds side effects.
		inputTextField.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (isFirstTime){
					showInfoAboutScreen(false);
				}
				if (listaMessages.size() == 0)
					emptyChatInfo.setVisibility(View.GONE);
				// Width of the cost indicator drawn at the right of the input field
				int numCharacters = inputTextField.getNumOfCharacters();
				// Hit area of the cost indicator in the top-right corner. With 5 characters a
				// touch must be within 35 px of the right edge. From 10 characters the area is 45
				// px, above 100 characters it is 61 px, and in every case it covers only the top
				// 30 px.
				int size = 30;
				if (numCharacters>=10)
					size = 40;
				if (numCharacters>100)
					size = 56;
				if ((event.getX()>(inputTextField.getWidth()-(size+5))) && 
						event.getY()<30 && (numCharacters>0))
					showInfoAlert(INFO_COST_ALERT, null,-1,-1);
				return false;
			}
		});

		// Handles the forward button on a message row and expects the view's tag to hold that
		// row's list position.
		mSecondaryEvent = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwarding the message
				int position = -1;
				try{
					position = (Integer) v.getTag();
				}catch (Exception e) {}
				// A missing or non-Integer tag leaves position at -1, so nothing happens.
				if (position >= 0){
					final String msg = listaMessages.get(position).getMessage();
					if (canWeSendMessage(msg, true)) {
						// Only the check here: the forward dialog's OK takes the credit.
						userCredit = userCreditAux;
						showInfoAlert(FORDWARD_ALERT,msg,listaMessages.get(position).getId(),position);
					}
				}
			}
		};

		if (idContact > 0){
			contactImageChat = (ImageView) findViewById(R.id.imageContactChat);
			Bitmap aux = loadContactPhoto(idContact);
			if (aux != null)
				contactImageChat.setImageBitmap(aux);	
		}
		
		registerForContextMenu(lista);
	}

	private OnClickListener mSecondaryEvent;

	/**
	 * Every long-pressed row gets the same menu with delete and copy items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.one_to_one_chat_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			return false;
		}
		// info.position indexes listaMessages directly, because the adapter is built from that
		// list.
		if (info.position >= 0){
			if(item.getItemId()==R.id.removeMsgChat){
				deleteMessage(info.position);
			}else if(item.getItemId()==R.id.copyMsgChat){
				String msg = listaMessages.get(info.position).getMessage();
				if (msg != null && msg.length()>0){
					// Below API 11 only the older text clipboard exists, so that branch stores
					// plain text without a ClipData label.
					if (android.os.Build.VERSION.SDK_INT<11) { 
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(msg);
					} else { 
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("message", msg);
						clipboard.setPrimaryClip(clip); 
					}
				}
			}
		}
		return true;
	}

	/**
	 * numLista is the index the new row will occupy, and its type depends only on the sender of
	 * the row above it. For example, if the last row was sent by "me" and "me" sends again, the
	 * result is PART_OFF_MESSAGE. Index 0 always gets HEAD_MESSAGE.
	 */
	private int getTypeOfCell(int numLista,String sender) {
		int typeOfMessage = 0, tamLista = listaMessages.size();

		if (numLista == 0)
			typeOfMessage = MessageData.HEAD_MESSAGE;
		else if (numLista >= 1){
			if (listaMessages.get(numLista-1).getSender().equals(sender))
				typeOfMessage = MessageData.PART_OFF_MESSAGE;
			else
				typeOfMessage = MessageData.HEAD_MESSAGE;
		}
		return typeOfMessage;
	}

	private void initListeners(){

		sendButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				final String msg = inputTextField.getText().toString().trim();
				if (msg.length()>0){
					
					// When the check fails, the message is still saved and shown, but with
					// NO_SENT_MSG status and no request made.
					if (canWeSendMessage(msg,false)){
						saveAndShowMessage(msg, true);
					}else{
						Log.e("Hola","No puedo enviar el mensaje");

						saveAndShowMessage(msg, false);
					}
				}
			}
		});
		

		inputTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Shows the unicode notice whenever the custom field reports unicode content, and
				// hides it otherwise.
				if (inputTextField.isUnicodeParam())
					infoLayoutUnicode.setVisibility(View.VISIBLE);
				else 
					infoLayoutUnicode.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Persists the final status, then patches the first in-memory row with the same id. If no row
	 * matches, for example after the list was reloaded, only the database changes.
	 */
	private void updateMessageStatus(boolean hasSended, int messageId){
		getTime(); 
		if(hasSended && dataBaseMsg!=null){
			dataBaseMsg.updateMessageStatus(messageId,MessageData.SENT_MSG);
		}
		else if(dataBaseMsg!=null){
			String noSendedMsg = getString(R.string.no_sended);
			dataBaseMsg.updateMessageStatus(messageId,MessageData.NO_SENT_MSG);
		}
		int i=0;
		for (MessageData msg:listaMessages){
			if(msg.getId() == messageId){
				if(hasSended )
					msg.setMessageStatus(MessageData.SENT_MSG);
				else{
					msg.setMessageStatus(MessageData.NO_SENT_MSG);
				}
				listaMessages.set(i, msg);
				break;
			}
			i++;
		}
		if(listaMessages != null){
			mHandler.post(new Runnable() { 
				public void run() { 
					UpdateListMessage();                        
				} 
			}); 
		}
	}

	/**
	 * Finds the marker by its id and resets the type of the row after it. That row becomes
	 * PART_OFF_MESSAGE only when a row precedes the marker and its sender is not "me", and
	 * HEAD_MESSAGE otherwise. The marker is then removed, and the flag is cleared so the scan runs
	 * once.
	 */
	private void removeNoReadNotifications(){
		//Esta notificacion debe dejar de mostrarse cuando llega un mensaje mas por ejemplo
		if (hasSMSNoSHowed){
			for (int i =0; i<listaMessages.size();i++){
				if (listaMessages.get(i).getId() == NO_READ_SMS_INFO){
					if (listaMessages.size()>i+1){
						MessageData aux = listaMessages.get(i+1);
						int typeOfCell = MessageData.HEAD_MESSAGE;
						if (i>0 && !listaMessages.get(i-1).getSender().equals(getString(R.string.sender_me)))
							typeOfCell = MessageData.PART_OFF_MESSAGE;
						aux.setTypeCell(typeOfCell);
						listaMessages.set(i+1, aux);
					}
					listaMessages.remove(i);
					break;
				}
			}
			hasSMSNoSHowed = false;
		}
	}

	private void saveAndShowMessage(String textMsg, boolean canSend){
		getTime();
		
		// The cell type is computed against the current last row, before any date separator is
		// appended.
		int messageStatus = MessageData.SENDING_MSG,id,typeOfMessage = getTypeOfCell(listaMessages.size(), getString(R.string.sender_me));
		String dateNow = getDateFormat();

		// The input is cleared before saving, so a second tap on send finds an empty field and
		// does nothing.
		inputTextField.setText("");

		if (!canSend)
			messageStatus = MessageData.NO_SENT_MSG;

		if (dataBaseMsg != null){
			//Guardo el nuevo mensaje
			id = dataBaseMsg.save(userChat, textMsg, messageStatus, getString(R.string.sender_me), userNameChat, typeOfMessage);							
			// When a separator is inserted, the new message follows it and so must start a new
			// group.
			if (dateNow!= null && isChangeOfDay(dateNow)){
				listaMessages.add(new MessageData(dateNow, dateNow, -1, 4,MessageData.INFO_MESSAGE));
				typeOfMessage= MessageData.HEAD_MESSAGE;
			}

			String miSemilla = seedGenerate();
			String regionCode = SettingsHelper.getStringPreference(this, "region_code", "");
			
			// The database id travels with the request, so the send result can name the row in its
			// "idMessage" data.
			if (canSend){
				//Mientras no me llegue el estado dejo el mensaje como no enviado y si no he podido enviar el mensage pongo como fallido
				WebServiceRequestSMS.primerSMS(activity, beeNumber, beePass, userChat, miSemilla, textMsg, mHandler, id);	
			}
			listaMessages.add(new MessageData(textMsg, getDate(), getTime(), userChat, 
					getString(R.string.sender_me), typeOfMessage,id,messageStatus));
		}
		if(listaMessages != null){
			mHandler.post(new Runnable() { 
				public void run() { 
					UpdateListMessage();
				} 
			}); 
		}
	}
	/**
	 * Builds a new adapter each time instead of notifying the old one, then selects the last row
	 * so the newest message is in view.
	 */
	private void UpdateListMessage(){
		if (listaMessages.size() == 0){
			emptyChatInfo.setVisibility(View.VISIBLE);
			lista.setVisibility(View.GONE);
			
		}
		else{
			emptyChatInfo.setVisibility(View.GONE);
			lista.setVisibility(View.VISIBLE);	
		}
		
		ChatMessageAdapter adapter = new ChatMessageAdapter(this, listaMessages, mSecondaryEvent, listaMessages.size()-1);
		lista.setAdapter(adapter);
		lista.setSelection(listaMessages.size()-1);
	}



	public String getDateFormat(){
		Long time = System.currentTimeMillis();
		return dateFormat.format(time);
	}

	public long getDate(){
		return System.currentTimeMillis();
	}

	/**
	 * Formats the current time as 24-hour "HH:mm".
	 */
	private String getTime(){
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
		Long time = System.currentTimeMillis();
		return sf.format(time);
	}

	public Bitmap loadContactPhoto(long id) {
		return BuildContactPhone.loadContactPhoto(getContentResolver(), id);
	}

	/**
	 * Parsing today's label gives today's midnight. If that is after the last row's timestamp, the
	 * last message came on an earlier day. For example, a last message at 23:50 the day before
	 * makes this true. An empty list, or a last row that is an info row, returns false.
	 */
	private boolean isChangeOfDay(String dateNow){
		if (listaMessages.size()>0 && dateNow!=null &&dateNow.length()>0){
			if ((listaMessages.get(listaMessages.size()-1).getMessageStatus() == MessageData.INFO_MESSAGE))
				return false;
			long last = listaMessages.get(listaMessages.size()-1).getDate();
			try{
				Date lastDate = new Date(last);
				Date nowDate = dateFormat.parse(dateNow);
				if (nowDate.after(lastDate))
					return true;
			}catch (ParseException e) {
				Log.e("error","Error parseando chnandgeOfDay ChatOneandOne 857");
				return false; 
			}
		}
		return false;
	}

	/**
	 * The price is the number of SMS parts times the unit price, for example 2 × 0.08 = 0.16. When
	 * offline it returns false without an alert. A postpay user passes without any deduction. A
	 * prepaid user with enough credit has the old credit saved in userCreditAux and the price
	 * deducted, and a NO_SENDED_MESSAGE result restores it. Otherwise the no-credit dialog shows
	 * the price with its currency symbol.
	 */
	private boolean canWeSendMessage(String msg,boolean isForward){
		boolean canSend = false;
		float precio = inputTextField.getNumOffMessages()*priceOfMessage;
		if (isForward)
			precio = inputTextField.getNumOffMessagesFromString(msg)*priceOfMessage;
		// 1-check si tiene credito o minutos
		if (!isOnline())
			Log.e("Hola", "No hay conexión a internet");
		else{
			if (isPostPayUser)
				canSend = true;
			else {
				// Primero debemos asegurarnos que para esta operación tiene crédito.
				if (userCredit >= precio ){
					userCreditAux = userCredit;
					Log.e("Hola", "El credito del usuario es"+userCredit );
					userCredit = userCredit - precio;
					canSend =  true;
				} else{
					String moneda = SettingsHelper.getStringPreference(this, "moneda", "EUR");
					String priceWithSymbol = precio+StringHelper.getUnicodeCoin(moneda, this);
					showNoSaldoAlert(priceWithSymbol);
				}
			}
		}
		return canSend;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up counts as online.
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * Each loop pass appends a digit from 0 to 8. Sometimes it also appends an ASCII letter and
	 * skips the next pass, and lowercase letters are barred on the last pass. The result therefore
	 * has 16 characters, or 17 when an uppercase letter lands on the last pass. The generator is
	 * seeded with the current time in milliseconds.
	 */
	private static String seedGenerate(){
		String semilla="";
		Random r=new Random();
		r.setSeed(new Date().getTime());
		for (int i=0; i<16; i++){
			semilla= semilla+Integer.toString(r.nextInt(9));

			int auxAlfa = r.nextInt(150);

			if ((auxAlfa>65 && auxAlfa<90) || (auxAlfa>97 && auxAlfa< 122 && i<15)){
				semilla= semilla+(char) auxAlfa;
				i++;
			}
		}
		return semilla;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.BT_info_Unicode)
			showInfoAlert(INFO_UNICODE_ALERT, null,-1,-1);
		else if (v.getId() == R.id.freecallbuttonchat){
			if (isOnline()){
				if (!userChat.endsWith("900123456")){
					// An empty display name is passed as null.
					String nombreContacto = userNameChat.equals("")?null:userNameChat;
					WebServiceRequestCall.isOnline(this, service,beeNumber,beePass,userChat,null , nombreContacto, 0);
				}
				else
					Toast.makeText(this, getString(R.string.team_no_contact), Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
		}
	}

	public void showInfoAlert(final int type, final String msg, final int idMessage,final int position){
		// Only one of these alerts can be open at a time, so a call made while one is showing is
		// ignored.
		if (alertDialog==null || !alertDialog.isShowing()){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.no_saldo_alert, null);

			Button buttonOkCall = (Button) layout.findViewById(R.id.ok_button_NC);
			Button buttonCancelCall = (Button) layout.findViewById(R.id.cancel_button_nc);
			TextView infoPanel = (TextView) layout.findViewById(R.id.calltitle_info);
			TextView infoPanelTitle = (TextView) layout.findViewById(R.id.no_saldo_title);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			alertDialog = builder.create();

			if (type == INFO_UNICODE_ALERT){
				infoPanelTitle.setText(getString(R.string.unicode_title_alert));
				infoPanel.setText(getString(R.string.unicode_title_summary));
				buttonCancelCall.setVisibility(View.GONE);
				buttonOkCall.setText(getText(R.string.ok));
			}
			else if (type == FORDWARD_ALERT){
				String msgPreview = msg;
				// The preview shows at most the first 5 characters, followed by "...".
				if (msgPreview.length()>5)
					msgPreview = msgPreview.substring(0, 5);
				infoPanelTitle.setText(getString(R.string.forward_title));
				// Replaces every "%" in the resource text with the contact's name in bold.
				infoPanel.setText(Html.fromHtml(getString(R.string.forward_summary).replace("%", "<font fgcolor=\"#FF000000\"><b>" 
						+userNameChat+"</b>")+" <font fgcolor=\"#FF000000\"><b>"+msgPreview+"...</b></font>?"));
				buttonCancelCall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
					}
				});
			}else if (type==INFO_COST_ALERT){
				infoPanelTitle.setText(getString(R.string.sms_cost_title));
				float cost = inputTextField.getNumOffMessages()*priceOfMessage;
				String costAll = cost+StringHelper.getUnicodeCoin(SettingsHelper.getStringPreference(this, "moneda", "EUR"), this);
				String costSummary = getString(R.string.sms_cost_summary)+"<font fgcolor=\"#FF000000\"><b>\n"+costAll+"</b></font>";
				infoPanel.setText(Html.fromHtml(costSummary));
				buttonCancelCall.setVisibility(View.GONE);
				buttonOkCall.setText(getText(R.string.ok));
			}
			infoPanel.setTextSize(15);
			alertDialog.show();

			// The OK listener is attached after show(). Unicode and cost alerts just close.
			buttonOkCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (type == INFO_UNICODE_ALERT || type == INFO_COST_ALERT)
						alertDialog.dismiss();
					else if (type ==FORDWARD_ALERT){
						// Forwarding runs the credit check again, which now really deducts. It
						// then deletes the original row and re-saves the text as a new message at
						// the end of the conversation, marked failed if the check fails.
						if (idMessage >0){
							//Guardar mensaje con estado y mandar mensaje motrandolo desde ahí.
							if (canWeSendMessage(msg, true)){
								deleteMessage(position);
								saveAndShowMessage(msg, true);
							} else{
								deleteMessage(position);
								saveAndShowMessage(msg, false);
							}
						}
						alertDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * After a row is removed, the row that slides into its position has its cell type recomputed
	 * and persisted. For example, in A(me,HEAD), B(me,PART), C(other,HEAD), deleting A turns B
	 * into HEAD_MESSAGE.
	 */
	private void deleteMessage(int position){
		if (dataBaseMsg != null){
			dataBaseMsg.deleteMessage(listaMessages.get(position).getId());
			listaMessages.remove(listaMessages.get(position));
			if (listaMessages.size()>position){
				MessageData aux =listaMessages.get(position);
				int type = getTypeOfCell(position, aux.getSender());
				aux.setTypeCell(type);
				listaMessages.set(position,aux );
				dataBaseMsg.updateTypeOfCell(listaMessages.get(position).getId(), type);
			}
			mHandler.post(new Runnable() { 
				public void run() { 
					UpdateListMessage();                        
				} 
			}); 
		}
	}

	/**
	 * Created on the main thread, so all results are handled there and may touch the views and
	 * listaMessages directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WebServiceRequestSMS.OK_CHECK_PRICE){
				Bundle b = msg.getData();
				// The server's price, credit and postpay flag replace the local values, and the
				// credit also becomes the new restore point.
				priceOfMessage = b.getFloat("price");
				userCredit = b.getFloat("saldo");
				userCreditAux =userCredit;
				isPostPayUser = b.getBoolean("isPostPay");
			}
			else if (msg.what == WebServiceRequestSMS.NO_CHECK_PRICE){

			}
			else if (msg.what == WebServiceRequestSMS.NO_SENDED_MESSAGE){
				Log.e("Hola", "mensaje No enviado");		
				int messageId = msg.getData().getInt("idMessage");
				updateMessageStatus(false, messageId);
				// A failed send refunds the amount deducted by canWeSendMessage.
				userCredit = userCreditAux;
			}
			else if (msg.what == WebServiceRequestSMS.SENDED_MESSAGE){
				Log.e("Hola", "mensaje enviado");		
				int messageId = msg.getData().getInt("idMessage");
				updateMessageStatus(true, messageId);
				// A successful send keeps the deduction. The unread marker is dropped because the
				// conversation has moved on.
				removeNoReadNotifications();
			}
			else if (msg.what == SMSReceiver.MESSAGE_RECEIVED){
				removeNoReadNotifications();
				Bundle b  = msg.getData();
				Log.e("Hola", "Mensaje recibido");

				if (null!= b) {
					String from = b.getString("from");
					String msgReceived = b.getString("msg");
					ReceivedMessage(msgReceived, from);
				}
			}
		}
	};

	/**
	 * Saved as RECEIVED_MSG_SHOWED because the user is looking at the chat. The row's sender is
	 * the contact's display name, so grouping compares against that name.
	 */
	private void ReceivedMessage(String msg, String from){
		Log.e("Hola",from+msg);		
		getTime(); 
	
		int typeOfMessage = getTypeOfCell(listaMessages.size(), userNameChat), id;

		if (dataBaseMsg != null){
			String dateNow = getDateFormat();
			//Guardo el nuevo mensaje
			id = dataBaseMsg.save(userChat, msg, MessageData.RECEIVED_MSG_SHOWED, userNameChat, userNameChat, typeOfMessage);							
			if (dateNow!= null && isChangeOfDay(dateNow)){
				listaMessages.add(new MessageData(dateNow, dateNow, -1, 4,MessageData.INFO_MESSAGE));
				typeOfMessage= MessageData.HEAD_MESSAGE;
			}

			String miSemilla = seedGenerate();
			String regionCode = SettingsHelper.getStringPreference(this, "region_code", "");

			listaMessages.add(new MessageData(msg, getDate(), getTime(), userChat, 
					userNameChat, typeOfMessage,id,MessageData.RECEIVED_MSG_SHOWED));
			if(listaMessages != null){
				mHandler.post(new Runnable() { 
					public void run() { 
						UpdateListMessage();                        
					} 
				}); 
			}
		}
	}

	/**
	 * Limits the price notice to the screen width minus the send button's width, and the message
	 * notice to the screen width minus 45 px.
	 */
	private void showInfoAboutScreen(boolean show){
		if (show){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			infoPrice.setVisibility(View.VISIBLE);
			infoPrice.setMaxWidth(width-sendButton.getWidth());
			infoMessage.setMaxWidth(width-45);
			infoMessage.setVisibility(View.VISIBLE);
		}else{
			infoPrice.setVisibility(View.GONE);
			infoMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses a local dialog separate from the alertDialog field, so it is not blocked by
	 * showInfoAlert's one-at-a-time check.
	 */
	private void showNoSaldoAlert(String precio){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.no_saldo_in_call, null);

		LinearLayout buyCredit = (LinearLayout) layout.findViewById(R.id.LY_recargar_incall);
		LinearLayout getFreeCredit = (LinearLayout) layout.findViewById(R.id.LY_free_credit_incall);
		LinearLayout invitarIncall = (LinearLayout) layout.findViewById(R.id.LY_invitar_incall);

		TextView noSaldoTittle = (TextView) layout.findViewById(R.id.no_sado_in_call_title);
		TextView noSaldoSummary = (TextView) layout.findViewById(R.id.no_saldo_summary);

		noSaldoTittle.setText(R.string.send_sms_chat);
		noSaldoSummary.setText(R.string.enviar_sms_no_saldo);

		invitarIncall.setVisibility(View.GONE);

		ImageView returnInCallBt = (ImageView) layout.findViewById(R.id.BT_return_in_call);
		TextView recargarInCall = (TextView) layout.findViewById(R.id.recargar_incall);
		String textWithPrice = getString(R.string.no_saldo_recarga_bt);
		textWithPrice = "<html><b>"+textWithPrice+"</b></html>";
		recargarInCall.setText(Html.fromHtml(textWithPrice+" ("+precio+")"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final  AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// Both credit options open settings (tab 0 to recharge, tab 1 for free credit) and close
		// this chat.
		buyCredit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				Intent intent = new Intent(activity, AjustesTabsFragment.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("tab", 0);
				
				activity.startActivity(intent);
				finish();
			}
		});
		getFreeCredit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				Intent intent = new Intent(activity, AjustesTabsFragment.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("tab", 1);

				activity.startActivity(intent);
				finish();
			}
		});
		returnInCallBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}


	/**
	 * True for screens whose size class is large or xlarge.
	 */
	public boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
}
