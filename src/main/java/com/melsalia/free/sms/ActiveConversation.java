/*
 * Shows the open SMS conversations read from a local message database and opens ChatOneToOne for a
 * chosen row. The list is rebuilt on resume and whenever SMSReceiver posts MESSAGE_RECEIVED to the
 * handler this fragment registers while it is resumed. The fragment binds to the SIP service on
 * attach so that row call actions can pass it to WebServiceRequestCall, and it unbinds on destroy
 * only once the binding has connected. A new conversation goes through the Agenda contact picker,
 * which is launched from a worker thread after any contact loading in SipHome ends. The picker's
 * result (code 99) is cleaned, stored and opened as a chat, and a static counter stops a second
 * request from starting another worker while one is pending.
 */
package com.melsalia.free.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.agenda.LoadingAlert;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.webservices.WebServiceRequestCall;

import java.util.ArrayList;

public class ActiveConversation extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private View v;

	// contador de intents de la agenda
	private static int agenda_intents = 0; 
	
	DataBaseMessage dataBaseMsg;

	private String THIS_FILE = "ActiveConversation";

	private ListView lista;
	private LinearLayout openChatButton;

	private AdView adView;
	private LinearLayout sponsorBanner;
	private ArrayList<ActiveConversationData> listaActiveChats = new ArrayList<ActiveConversationData>();

	/**
	 * Static, so it is shared by every instance; it stays null until the binding connects and
	 * again after a disconnect, and call actions pass whatever value it holds at that moment.
	 */
	private static ISipService service;
	 private ServiceConnection connection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName className, IBinder binder) {
	            service = ISipService.Stub.asInterface(binder);
	            // Unbinding in onDestroy happens only when this flag is set.
	            isServiceBinded=true;
	        }
	        
	        public void onServiceDisconnected(ComponentName className) {
	            service = null;
	        }
	    };
	    
	private View.OnClickListener mSecondaryEvent;
	private boolean isServiceBinded=false;
	private String beeNumber = "";
	private String beePass = "";
	private boolean isTablet = false;
	/**
	 * Cached copy of the new_sms_notification preference, read in onResume; openChat resets both
	 * the preference and this field to 0.
	 */
	private int numNotify =0;
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		v = inflater.inflate(R.layout.opened_conversation_layout, container, false);
		isTablet = SettingsHelper.getBooleanPreference(getActivity(), "isATabletDevice", false);
		initUI();
		initAdvertizerSponsors();
		loadActiveConversation();
		initListeners();
		// The fragment itself lists the unread conversations, so pending SMS notifications are
		// cleared as soon as it is shown.
		SMSReceiver.cleanAllNotifications();
		activity = getActivity();
		beeNumber = SettingsHelper.getStringPreference(activity, "bee_number", "");
		beePass = SettingsHelper.getStringPreference(activity, "bee_password", "");
		return v;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isServiceBinded)
		{
			getActivity().unbindService(connection);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The service is addressed by action name limited to this app's package, and
		// BIND_AUTO_CREATE starts it if it is not running; the ServiceConnection fills the static
		// service field.
		getActivity().bindService(new Intent("com.melsalia.free.service.SipService").setPackage(getActivity().getPackageName()), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs before onCreateView, so the first loadActiveConversation
		// already has a database to query.
		dataBaseMsg = new DataBaseMessage(getActivity(),"xmppDataBaseBeeztel", null,2);
	}

	public void UpdateActiveConversationFromResume() {
		listaActiveChats.clear();
		loadActiveConversation();
	}

	public void loadActiveConversation() {
		// When the query returns null the field becomes null and the list view is not rebuilt, so
		// the previous adapter stays on screen.
		listaActiveChats = dataBaseMsg.consultaMensajesNoMostrados();
		if (listaActiveChats != null) {
			// Posting through mHandler defers the adapter swap until the current callback has
			// returned, and the same path serves the context-menu delete and the receiver-driven
			// reloads.
			mHandler.post(new Runnable() {
				public void run() {
					UpdateListConversation();
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering here stops SMSReceiver from posting reloads to a fragment that is no
		// longer visible; onResume registers it again.
		SMSReceiver.setActiveHandler(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		UpdateActiveConversationFromResume();
		SMSReceiver.setActiveHandler(mHandler);
		numNotify =  SettingsHelper.getIntPreference(getActivity().getApplicationContext(), "new_sms_notification", 0);
		if(!isTablet)
		{
			// canAsk stays true when SipHome.getTabSelected throws, so the prompt can still appear
			// in that case.
			boolean canAsk = true;
			try
			{
				if(SipHome.getTabSelected()==2)
					canAsk=true;
				else
					canAsk=false;
			}
			catch(Exception e)
			{
				
			}
			// The asked flag is saved before the dialog opens, so the question is asked at most
			// once even if the dialog is closed without pressing a button.
			if(!SettingsHelper.getBooleanPreference(getActivity().getApplicationContext(),"asked_recibir_sms", false) && canAsk)
			{
			//Pregunta al usuario su seleccion
				SettingsHelper.setPreference(getActivity().getApplicationContext(), "asked_recibir_sms", true);
				showAlertReceivedMessages();
			}
		}
	}

	/**
	 * Only MESSAGE_RECEIVED is handled; it reloads the conversations from the database, and any
	 * other message code is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == SMSReceiver.MESSAGE_RECEIVED) {
				UpdateActiveConversationFromResume();
			}
		}
	};

	
	public void initUI() {
		lista = (ListView) v.findViewById(R.id.listaActiveConversation);
		openChatButton = (LinearLayout) v.findViewById(R.id.buttonNewChatLayout);
		Button bt_openChat =(Button) v.findViewById(R.id.BT_NewChatLayout);
		bt_openChat.setOnClickListener(this);
		openChatButton.setOnClickListener(this);
		lista.setOnCreateContextMenuListener(this);
		
		adView = (AdView) v.findViewById(R.id.adView_sms);
		sponsorBanner = (LinearLayout) v.findViewById(R.id.banner_sponsor);
		
	}

		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.active_chat_menu, menu);
		
	}

	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			// A menu opened from a view other than an adapter row has no AdapterContextMenuInfo;
			// returning false lets other handlers take the item.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			return false;
		}
		if(info.position < 0)
			return true;
		// The row position indexes listaActiveChats directly, which is valid because the adapter
		// is built over that same list.
		String userAddress = listaActiveChats.get(info.position)
				.getUserAddress();
			// The conversation is deleted first and the list is reloaded afterwards through a
			// post, so the reload reads the database after the delete.
			if (item.getItemId()==R.id.removeActiveChat) { 
			if (dataBaseMsg != null) {
				dataBaseMsg.deleteConversation(userAddress, true);
				mHandler.post(new Runnable() {
					public void run() {
						UpdateActiveConversationFromResume();
					}
				});
			}
		} else {
			if (item.getItemId()==R.id.sendSMSoption) {
				this.openChat(
						listaActiveChats.get(info.position).getUserAddress(),
						listaActiveChats.get(info.position).getUserName(),
						listaActiveChats.get(info.position).getIdContact(),
						listaActiveChats.get(info.position).hasPhoto());
			} else {
				if (item.getItemId()==R.id.callContact) {

				String userChat = listaActiveChats.get(info.position).getUserAddress();
				String userNameChat = listaActiveChats.get(info.position).getUserName();
						
					// An empty stored name is sent as null, and addresses with the checked suffix
					// only show the team_no_contact toast instead of placing a call.
					if(isOnline())
					{
						if(isOnline())
						{
							if(!userChat.endsWith("902906190"))
								WebServiceRequestCall.isOnline(activity, service, beeNumber, beePass,
									userChat, null, userNameChat.equals("")?null:userNameChat, 10);
							else
								Toast.makeText(getActivity(), getString(R.string.team_no_contact), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (item.getItemId()==R.id.newconversationmenu) {
						isContactPhoneCharging();
					}
				}
			}
		}
		return true;
	}

	public void initListeners() {
		lista.setOnItemClickListener(this);
	}

	private void UpdateListConversation() {
		// The adapter is built over listaActiveChats itself, so row positions, call-button tags
		// and context-menu positions all index the same entries.
		ActiveConversationAdapter adapter = new ActiveConversationAdapter(
				getActivity(), listaActiveChats,mSecondaryEvent);
		lista.setAdapter(adapter);
		// Selecting a position equal to the count scrolls the list to its last row.
		lista.setSelection(lista.getCount());
		// The click reads the row position from the Integer tag that the adapter puts on each call
		// button; a missing or non-Integer tag leaves -1 and the click does nothing.
		mSecondaryEvent = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = -1;
				try
				{
				position = (Integer) v.getTag();
				}
				catch(Exception e)
				{
					
				}
				if(position>=0)
				{
					
				String userChat = listaActiveChats.get(position).getUserAddress();
				String userNameChat = listaActiveChats.get(position).getUserName();
				if(isOnline())
				{
					if(!userChat.endsWith("902906190"))
						WebServiceRequestCall.isOnline(activity, service, beeNumber, beePass,
							userChat, null, userNameChat.equals("")?null:userNameChat, 10);
					else
						Toast.makeText(getActivity(), getString(R.string.team_no_contact), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	
	
	@Override
	public void onClick(View v) {
		// Both the container layout and the button inside it start the contact picker.
		if (v.getId() == openChatButton.getId() || v.getId() == R.id.BT_NewChatLayout) {
			isContactPhoneCharging();
		}
	}

	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		return BuildContactPhone.loadContactPhoto(cr, id);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(THIS_FILE, "On activity result");
		// 99 is the result code this handler expects back from the Agenda picker, which
		// isContactPhoneCharging starts with request code 99; any other result only reaches super.
		if (resultCode == 99) {
			String phoneNumber = data.getStringExtra("tlf");
			// The picked number is normalised against the stored region_code preference before it
			// is saved or used as the chat address.
			phoneNumber = PhoneNumberHelper.getFullCleanPhoneNumber(phoneNumber,SettingsHelper.getStringPreference(getActivity(), "region_code", ""));
			String contactName = data.getStringExtra("name");
			long idContact = data.getLongExtra("idContact", -1);
			boolean hasPhoto = data.getBooleanExtra("hasPhoto", false);
			// idContact defaults to -1 when the extra is absent; a negative id skips saving the
			// conversation, but the chat still opens.
			if (dataBaseMsg != null && idContact>=0) {

				dataBaseMsg.saveNewConversation(phoneNumber, idContact,
						hasPhoto, contactName);
			}
			this.openChat(phoneNumber, contactName, idContact, hasPhoto);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		this.openChat(listaActiveChats.get(position).getUserAddress(),
				listaActiveChats.get(position).getUserName(), listaActiveChats
						.get(position).getIdContact(), listaActiveChats.get(
						position).hasPhoto());
	}

	private void openChat(String phone, String name, Long idContact,
			boolean hasPhoto) {
		// The new-SMS badge in SipHome is hidden only when there are pending notifications, the
		// badge exists and tab 2 is the selected tab.
		if(numNotify>0 && SipHome.newNotifySMS != null && SipHome.getTabSelected()==2)
		{
			SipHome.newNotifySMS.setVisibility(View.GONE);
			SettingsHelper.setIntPreference(getActivity().getApplicationContext(), "new_sms_notification", 0);
			numNotify=0;
		}
		
		// An empty or null phone opens nothing, and a missing name falls back to the phone number,
		// so the chat screen always gets a display name.
		if (phone != null && phone.length() > 0) {
			if (name == null || name.length() <= 0) {
				name = phone;
			}
			Intent chatOneToOne = new Intent(getActivity(), ChatOneToOne.class);
			chatOneToOne.putExtra("userAddress", phone);
			chatOneToOne.putExtra("userName", name);
			chatOneToOne.putExtra("idContact", idContact);
			chatOneToOne.putExtra("hasPhoto", hasPhoto);
			startActivity(chatOneToOne);
		}
	}

	/**
	 * Each button stores its choice in the recibir_sms preference and then closes the dialog.
	 */
	private void showAlertReceivedMessages() {
		View layout;
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.alert_question_activity, null);

		final Button cancelButton = (Button) layout
				.findViewById(R.id.cancel_button_question);
		final Button okButton = (Button) layout.findViewById(R.id.ok_button_question);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setView(layout);
		 final AlertDialog alertDialog =builder.create();
		alertDialog.show();
		okButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
					SettingsHelper.setPreference(getActivity(), "recibir_sms", true);
					alertDialog.dismiss();				
			}
		});
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					SettingsHelper.setPreference(getActivity(), "recibir_sms", false);
					alertDialog.dismiss();				
			}
		});
	}

	/**
	 * Ads are requested only when a network is connected at the time the view is created.
	 */
	private void initAdvertizerSponsors() {
		if (isOnline()) {
			initServiceAdvertizerGoogle();
		}

	}

	/**
	 * Reports true only when an active network exists and is connected; a null NetworkInfo counts
	 * as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}
	
	private void initServiceAdvertizerGoogle() {
		try {
			adView = (AdView) v.findViewById(R.id.adView_sms);
			adView.setVisibility(View.VISIBLE);
			AdRequest ad = new AdRequest();
			adView.loadAd(ad);
			// The ad view is shown when an ad arrives and hidden when the ad opens its full-screen
			// content; any exception during setup is swallowed, leaving the view as it was.
			adView.setAdListener(new AdListener() {

				@Override
				public void onReceiveAd(Ad arg0) {
					System.out.println("RECEIVE AD");
					adView.setVisibility(View.VISIBLE);

				}

				@Override
				public void onPresentScreen(Ad arg0) {
					System.out.println("PRESENT SCREEN");
					adView.setVisibility(View.GONE);

				}

				@Override
				public void onLeaveApplication(Ad arg0) {
					System.out.println("LEAVE APPLICATION");

				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					System.out.println("FAILED TO RECEIVE ");

				}

				@Override
				public void onDismissScreen(Ad arg0) {
					System.out.println("DISMISS SCREEEN");

				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Example: with agenda_intents at 0 the first call raises it to 1 and starts the worker; a
	 * second call before the worker resets it finds 1 and only shows LoadingAlert with
	 * isSecondTime. The counter returns to 0 when the worker launches Agenda with an attached
	 * activity, or through setAgenda_intents.
	 */
	private void isContactPhoneCharging() {
		if(agenda_intents<=0)
		{
			agenda_intents++;
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						// While SipHome.contactChargue is still running, a loading alert is shown
						// and the worker waits for it with join; if contactChargue is null, the
						// NullPointerException is caught and the picker opens at once.
						if (SipHome.contactChargue.isAlive()) {
							sendBroadCastChargueAgenda(false);
							try {
								SipHome.contactChargue.join();
							} catch (InterruptedException e) {
								if(getActivity()!=null)
									getActivity().sendBroadcast(new Intent("com.melsalia.contactphone.finish"));
							}

						}
					} catch (NullPointerException e) {

					}
					if(getActivity() !=null)
					{
						Intent AgendaIntent = new Intent(getActivity(), Agenda.class);
						// The picker is started from this fragment, so its result returns to this
						// fragment's onActivityResult; the finish broadcast then closes the
						// loading alert.
						startActivityForResult(AgendaIntent, 99);
						getActivity().sendBroadcast(new Intent("com.melsalia.contactphone.finish"));//CierroAlerta al cargar la agenda correctamente
						agenda_intents =0;
					}
					else
					{
						System.out.println("ES NULL");
					}
				};
			}.start();
		}
		else
		{
			sendBroadCastChargueAgenda(true);
		}
	}
	
	/**
	 * Manda una activity para ponerle el contador de espera al usuario.
	 */
	private void sendBroadCastChargueAgenda(boolean mode)
	{
		// Uses the activity stored in onCreateView, and FLAG_ACTIVITY_NEW_TASK is set because this
		// can be called from the worker thread; mode true marks a repeated request.
		Intent prefsIntent = new Intent(activity, LoadingAlert.class);
		prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(mode)
			prefsIntent.putExtra("isSecondTime", true);
		startActivity(prefsIntent);
	}

	/**
	 * Lets other classes reset the static guard, for example to 0 so that the next request starts
	 * a new worker.
	 */
	public static void setAgenda_intents(int intentos) {
		agenda_intents = intentos;
	}


}
