/*
 * Places outgoing calls either through a local access number or through a server-side callback.
 * Shared static state (Context, TelephonyManager, preferences wrapper) is filled by initialize
 * only while still null. Access-number calls look up numbers for the detected country in the
 * configuration database, may ask the user to pick one in a dialog, then dial the access number
 * followed by the destination. Before dialing, a temporary contact with a fixed name prefix is
 * inserted, and timers or the call-state listener delete it again shortly after. One static dialog
 * and builder are shared by every dialog shown here, so only the latest dialog is reachable
 * through them.
 */
package com.melsalia.free.callBack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.db.DBConfiguration;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.utils.CallLogHelper;
import com.melsalia.free.utils.Log;
import com.melsalia.free.utils.PreferencesWrapper;
import com.melsalia.free.webservices.WebServiceRequestConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallBack {
	/**
	 * Set by initialize only when null, but the call entry points also overwrite it directly
	 * before calling initialize, so it holds the context of the latest call.
	 */
	private static Context context = null;
	private static TelephonyManager telManager = null;
	/**
	 * Registered in makeCallBackCall and set back to null by listenCallStateNone once the callback
	 * rings.
	 */
	private static MyPhoneStateListenerCall phoneStateListener = null;
	/**
	 * Fifteen-second cleanup timer from createTaskForDeleteContact; while non-null, a second
	 * callback request does not start another timer.
	 */
	private static CountDownTimer timerRegister = null;
	private static PreferencesWrapper prefsWrapper = null;
	/**
	 * Shared by selectLargeDistance, showAlertTipoLlamada and showAlertRoaming; each new dialog
	 * replaces the reference, so every listener dismisses whichever dialog was created last.
	 */
	private static AlertDialog alertDialog;
	private static AlertDialog.Builder builder;
	

	
	/**
	 * Fills each shared field only when it is null, so a later call with a different Context keeps
	 * the first TelephonyManager and preferences wrapper.
	 */
	public static void initialize(Context contexto) {
		if(context == null) {
			context = contexto;
		}
		if(telManager == null) {
			telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		if(prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(context);
		}
	}
	
	/**
	 * Does nothing but show a toast when roaming. Otherwise the number of access numbers for the
	 * country decides the path: zero shows a toast, one is dialed directly, and more than one uses
	 * the saved ld_option country or, without it, opens selectLargeDistance and returns without
	 * dialing here.
	 */
	public static void makeAccesNumberCall(String phone, Activity activity) {
		if(isRoamingActivated()) {
			Toast.makeText(activity, "Your Phone is in Roaming Number Acces Call is desactivated...", Toast.LENGTH_LONG).show();

		}else {
			// When an access number was established before, WebServiceRequestConfig is asked to
			// obtain server parameters before the database is read.
			if(SettingsHelper.getBooleanPreference(activity, "accesNumberStablished", false)) {
				WebServiceRequestConfig.obtainParamsFromServer(activity);
			}
			DBConfiguration db = WebServiceRequestConfig.getDataBase(activity);
			// Must be set before initialize and getLocationFromUser, which read context and
			// telManager.
			context = activity.getApplicationContext();
			initialize(context);
			String country = getLocationFromUser();
			// Normalises the code to upper case, e.g. a network ISO code es becomes ES.
			country = country.toUpperCase();
			String accesFinalNumber = "";
			ArrayList<NumAccesData> numAccesList = db.getNumAccesFromDataBase(country);
			
			
			if(numAccesList.size() > 0) {
				if(numAccesList.size()>1) {
					// ld_option holds the country name the user saved through the checkbox in
					// selectLargeDistance; it selects a single number from the database by that
					// name.
					String largeDistance = prefsWrapper.getPreferenceStringValue("ld_option");
					if(largeDistance != null && largeDistance.length() > 0) {
						String countryName = prefsWrapper.getPreferenceStringValue("ld_option");
						accesFinalNumber = db.getSimpleNumAccesFromDataBase(countryName);
					}
					else {
						selectLargeDistance(activity, phone, numAccesList);
						return;
					}
				}else if(numAccesList.size() == 1) {
					accesFinalNumber  = numAccesList.get(0).getPhoneName();
				}
				
				// An empty result, e.g. no number stored under the saved ld_option name, skips
				// dialing without any message.
				if(accesFinalNumber != null && accesFinalNumber.length() > 0) {
					createContact(accesFinalNumber, context.getString(R.string.local_number));
					// %2C encodes a comma, which the dialer treats as a pause, and %23 encodes #,
					// so access number A and phone P dial A, pause, P, #.
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+accesFinalNumber+"%2C"+phone+"%23"));
					call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(call);
					// The entry goes to the app's call log under the access-number label.
					insertHistoryCallRegister(phone, context, context.getString(R.string.numacces_string));
					// Deletes the temporary contact for the access number one second after the
					// call intent is sent.
					createTaskForRegisterListener(accesFinalNumber);
				}
			}else {
				Toast.makeText(activity, "Number Acces is not available in your country", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Roaming hands over to showAlertRoaming so the user can enter a reachable number. Otherwise
	 * it creates the callback contact, listens for the incoming ring, arms the 15-second cleanup,
	 * and asks the server for a callback of type 1.
	 */
	public static void makeCallBackCall(String toCall, String fromCall, String beeNumber, String beePassword, Activity activity) {
		if(isRoamingActivated()) {
			showAlertRoaming(toCall, beeNumber, beePassword, activity);
		}else {
			context = activity.getBaseContext();
			initialize(context);
			createContact("34900000000",activity.getString(R.string.callback_string));
			// Registered before the server request so that the ring of the returning call reaches
			// the listener, which then unregisters itself through listenCallStateNone.
			phoneStateListener = new MyPhoneStateListenerCall();
			telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			createTaskForDeleteContact();
			WebServiceRequestHelper.launchCallBack(toCall, fromCall, beeNumber, beePassword, activity, 1);
		}
	}
	
	/**
	 * Sends the same server request as the callback path, but with type 3 and without the roaming
	 * check, contact or listener.
	 */
	public static void makeGiveFriendCall(String toCall, String fromCall, String beeNumber, String beePassword, Activity activity, int tipo) {
		context = activity.getBaseContext();
		initialize(context);
		WebServiceRequestHelper.launchCallBack(toCall, fromCall, beeNumber, beePassword, activity, 3);
	}
	
	/**
	 * Lists the country's access numbers. A tap dials the chosen one just as makeAccesNumberCall
	 * does, and if the checkbox is ticked it saves that entry's country name as ld_option so later
	 * calls skip this dialog.
	 */
	private static void selectLargeDistance(final Activity activity, final String phone, final ArrayList<NumAccesData> listaNumAccess) {
		Log.e("Hola", "estoy en el large");
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.large_distance_option,null);
		
		ListView ldListNumber = (ListView)layout.findViewById(R.id.LD_listNumber);
		final CheckBox preferences = (CheckBox) layout.findViewById(R.id.CB_check_type_call);
		final NumAccesAdapterItem adapter = new NumAccesAdapterItem(activity, listaNumAccess);
		ldListNumber.setAdapter(adapter);
		
		builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		alertDialog = builder.create();
		alertDialog.show();
	
		ldListNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listado, View view, final int position, long id) {
				alertDialog.dismiss();
				if(position >= 0) {
					String accesFinalNumber = listaNumAccess.get(position).getPhoneName();
					// context here is the application context that makeAccesNumberCall set before
					// opening this dialog.
					createContact(accesFinalNumber,context.getString(R.string.local_number));
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+accesFinalNumber+"%2C"+phone+"%23"));
					call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(call);
					insertHistoryCallRegister(phone, context, context.getString(R.string.numacces_string));
					createTaskForRegisterListener(accesFinalNumber);

					if(preferences.isChecked()) {
						prefsWrapper.setPreferenceStringValue("ld_option", listaNumAccess.get(position).getCountryName());
					}
				}
			};
		});
	}
	
	/**
	 * One-tick timer whose onFinish runs deleteContact once after one second; onTick has no work.
	 */
	private static void createTaskForRegisterListener(final String accesFinalNumber) {
		new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {
				//Nothing to do
			}
			public void onFinish() {
				if(context != null) {
					deleteContact(accesFinalNumber);
				}
			}
		}.start();
	}
	
	/**
	 * Looks up contacts by the given number and deletes the first one whose display name starts
	 * with the prefix createContact writes, returning true. It returns false when nothing matches,
	 * when context is null, or when an exception is caught.
	 */
	public static boolean deleteContact(String accesFinalNumber) {
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(accesFinalNumber));
		if(context != null) {
			Cursor cur = context.getContentResolver().query(contactUri, null, null, null, null);
			try {
				if(cur.moveToFirst()) {
					do {
						if(cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME)).startsWith("Voxaria")) {
							String lookupKey = cur.getString(cur.getColumnIndex(PhoneLookup.LOOKUP_KEY));
							// Deleting through the lookup key removes the whole aggregated
							// contact, not only its phone row.
							Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
							context.getContentResolver().delete(uri, null, null);
							return true;
						}
					}while(cur.moveToNext());
				}
			}catch(Exception e) {
				System.out.println(e.getStackTrace());
			}finally {
				if(cur != null) cur.close();
			}
		}
		Log.e("Hola", "El contacto no existe o el contexto es null en delete contact");
		return false;
	}
	
	/**
	 * Takes the country from the mobile network unless telManager is missing or the network is
	 * CDMA. In that case, when online, it reverse-geocodes the last network location, falling back
	 * to the device locale when there is no location. When offline it uses the locale country. An
	 * IOException from the geocoder leaves the result empty.
	 */
	public static String getLocationFromUser() {
		String country = "";
		if(telManager != null && telManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_CDMA) {
			country = telManager.getNetworkCountryIso();
		}else if(isOnline()) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location lo = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
			try {
				if(lo != null) {
					// Asks for at most one address; an empty list leaves the country empty.
					List<Address> addreses = geoCoder.getFromLocation(lo.getLatitude(), lo.getLongitude(), 1);
					 if(addreses.size() > 0) {
						 country = addreses.get(0).getCountryCode();
					 }
				}else {
					country = context.getResources().getConfiguration().locale.getCountry();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			country = context.getResources().getConfiguration().locale.getCountry();
		}
		return country;
	}
	
	private boolean isWifiConnectionEnabled(){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo testConnection = connectivityManager.getActiveNetworkInfo();
		boolean ans = false;
		if(testConnection != null){
			String aux = testConnection.getTypeName();
			if(aux != null && aux.trim().equalsIgnoreCase("WIFI")) {
				ans = true;
			}
		}
		return ans;
	}
	
	/**
	 * True only when the SIM reports ready; false while telManager is still null.
	 */
	public static boolean isGSMActivated() {
		boolean ans = false;
		if(telManager != null) {
			if(telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				ans = true;
			}
		}
		return ans;
	}
	
	/**
	 * Returns false while telManager is null. Both call entry points check roaming before their
	 * own initialize call, so roaming is detected only after an earlier call has initialized the
	 * class.
	 */
	public static boolean isRoamingActivated() {
		if(telManager != null) {
			return telManager.isNetworkRoaming();
		}else return false;
	}
	
	/**
	 * Needs context to be set; true for any active network that reports itself connected.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
	}
	
	/**
	 * Inserts the temporary contact on a background thread unless existsContact finds one.
	 * existsContact looks only at the fixed callback number, whatever phone is passed here.
	 */
	public static void createContact(final String phone,final String tipo) {
		if(existsContact() != true) {
			new Thread() {
				public void run() {
					ArrayList <ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					
					
					// Back-reference index 0 points at the raw contact inserted first in ops, so
					// every data row attaches to that contact within the same batch.
					int rawContactInsertIndex = 0;
					Log.e("Hola", "creando Contacto");
					String nombreFoto = context.getString(R.string.support);
					ContentProviderOperation.Builder cpo =ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
					// Null account type and name create a device-local raw contact.
					cpo.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
					cpo.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
					ops.add(cpo.build());
					
					cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					cpo.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
					cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					// DATA2 and DATA3 of a structured name are the given and family names, so the
					// name reads as the fixed prefix followed by tipo; existsContact and
					// deleteContact match on that prefix.
					cpo.withValue(ContactsContract.Contacts.Data.DATA2, "Voxaria");
					cpo.withValue(ContactsContract.Contacts.Data.DATA3, tipo);
					ops.add(cpo.build());
					
					cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					cpo.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
					cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					cpo.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone); // Numero a insertar
					cpo.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_ASSISTANT);
					ops.add(cpo.build());
					
					// Kept in its own try block so that a failure loading the image still lets the
					// name and number rows be applied.
					try{
						Drawable drawable1 = context.getResources().getDrawable(R.drawable.supportimage); // Esto es una imagen del proyecto se la paso al contacto.
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable1;
					    Bitmap mBitmap = bitmapDrawable.getBitmap();
					    ByteArrayOutputStream image = new ByteArrayOutputStream();
					    mBitmap.compress(Bitmap.CompressFormat.JPEG , 100, image);
						cpo = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						cpo.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex);
						cpo.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
						cpo.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, image.toByteArray());
						ops.add(cpo.build());
				    } catch (Exception e) {
				     e.printStackTrace();
				    }
					
					try
					{
						// All rows are applied in one batch; a failure is only printed, so callers
						// get no signal either way.
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}.start();
		}
	}
	
	/**
	 * Called on the first ring. It stops call-state updates and cancels the 15-second cleanup,
	 * leaving deletion to the listener's one-second timer.
	 */
	public static void listenCallStateNone() {
		if(phoneStateListener != null) {
			telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		if(timerRegister != null) {
			timerRegister.cancel();
			timerRegister = null;
		}
	}
	
	/**
	 * A missing preference reads as false; checking for null first avoids unboxing a null Boolean.
	 */
	public static boolean isAuthorizedNumberAccess() {
		boolean aux = false;
		if(prefsWrapper.getPreferenceBooleanValue("AUTH_NUM_ACCESO") != null) {
			aux = prefsWrapper.getPreferenceBooleanValue("AUTH_NUM_ACCESO");
		}
		return aux;
	}
	
	/**
	 * Same null-to-false rule, applied to the BT_NUM_ACCESO flag.
	 */
	public static boolean isNumberAccesPredef() {
		boolean aux = false;
		if(prefsWrapper.getPreferenceBooleanValue("BT_NUM_ACCESO") != null) {
			aux = prefsWrapper.getPreferenceBooleanValue("BT_NUM_ACCESO");
		}
		return aux;
	}
	
	/**
	 * Same null-to-false rule, applied to the BT_CALLBACK flag.
	 */
	public static boolean isCallBackAccesPredef() {
		boolean aux = false;
		if(prefsWrapper.getPreferenceBooleanValue("BT_CALLBACK") != null) {
			aux = prefsWrapper.getPreferenceBooleanValue("BT_CALLBACK");
		}
		return aux;
	}
	
	/**
	 * Offers an access-number call to destino, showing the contact name when one is found. OK
	 * stores AUTH_NUM_ACCESO as true if the box is ticked, then runs makeAccesNumberCall.
	 */
	public static void showAlertTipoLlamada(final String destino, final Activity activity) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.no_connected_call,null);
		Button buttonOkCall = (Button)layout.findViewById(R.id.ok_button_NC);
		Button buttonCancelCall = (Button)layout.findViewById(R.id.cancel_button_nc);
		final CheckBox selectDefect = (CheckBox)layout.findViewById(R.id.CB_check_type_call);
		TextView summary = (TextView)layout.findViewById(R.id.no_connec_suma);
		
		String contactName = obtainNameFromNumber(destino, activity);
		if(contactName == null || contactName.length() <= 0) {
			contactName = destino;
		}
		String aux = summary.getText().toString();
		// Every % in the layout's summary text is replaced by the bold name, e.g. "Call %?" with
		// name Home becomes "Call <b>Home</b>?".
		summary.setText(Html.fromHtml(aux.replace("%", "<b>"+contactName+"</b>")));
		
		builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		alertDialog = builder.create();
		alertDialog.show();
		
		buttonOkCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(selectDefect.isChecked()) {
					prefsWrapper.setPreferenceBooleanValue("AUTH_NUM_ACCESO", true);
				}
				makeAccesNumberCall(destino, activity);
				alertDialog.dismiss();
			}
		});
		
		buttonCancelCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Roaming form of the callback: the number the user types replaces fromCall as the number the
	 * server calls back.
	 */
	public static void showAlertRoaming(final String toCall, final String beeNumber, final String password, final Activity activity) {
		
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.roaming_alert_dialog,null);
		Button buttonOkCall = (Button)layout.findViewById(R.id.ok_button_NC);
		Button buttonCancelCall = (Button)layout.findViewById(R.id.cancel_button_nc);
		final TextView inputPhone = (TextView)layout.findViewById(R.id.entry_phone_roaming);
		
		builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		alertDialog = builder.create();
		alertDialog.show();
		
		buttonOkCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(inputPhone != null) {
					String phoneNumber = inputPhone.getText().toString();
					// An empty entry does nothing and leaves the dialog open.
					if(phoneNumber != null && phoneNumber.length() > 0) {
						// A leading + becomes 00, e.g. +44123 becomes 0044123, before the number
						// is cleaned with the stored region code.
						phoneNumber = phoneNumber.replace("+","00");
						final String regionCode = SettingsHelper.getStringPreference(activity, "region_code", "");
						phoneNumber = PhoneNumberHelper.getFullCleanPhoneNumber(phoneNumber, regionCode);
						context = activity.getBaseContext();
						initialize(context);
						WebServiceRequestHelper.launchCallBack(toCall,phoneNumber, beeNumber, password,activity,1);
						alertDialog.dismiss();
					}
				}
			}
		});
		
		buttonCancelCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
	}
	
	/**
	 * Adds 00 when it is missing, e.g. 44123 becomes 0044123, and then inserts the entry at
	 * SipManager.CALLLOG_URI.
	 */
	public static void insertHistoryCallRegister(String toCall, Context context, String tipeCall) {
		String realNumber = "";
		if(toCall.startsWith("00")) {
			realNumber = toCall;
		}else {
			realNumber = "00"+toCall;
		}
		ContentValues cv = CallLogHelper.logValuesForCallBack(realNumber, context, tipeCall);
		context.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
	}
	
	/**
	 * Finds a display name by exact match on the stored phone number and keeps the last match in
	 * display-name order. It returns the number itself when nothing matches, and null for a null
	 * number.
	 */
	public static String obtainNameFromNumber(String number, Context contexto) {
		String name = "";
		if(number != null) {
			// Numbers not starting with 00 are first converted to national form, so the match
			// compares against that form.
			if(number.startsWith("00") != true) {
				number = PhoneNumberHelper.getNationalPhoneNumber(number);
			}
			ContentResolver cr = contexto.getContentResolver();
			final String[] projection = new String[] { 
					Phone.NUMBER, 
					Phone.TYPE,
					Phone.DISPLAY_NAME
			}; 

			final String selection =  Phone.NUMBER + "=?";

			Cursor pCur = cr.query(Phone.CONTENT_URI, projection, selection, new String[] {String.valueOf(number.trim())}, Phone.DISPLAY_NAME); 
			
			if(pCur.moveToFirst()) {
				do{
					name = pCur.getString(2);
				}while(pCur.moveToNext());
			}
			pCur.close();
			
			if(name.length() <= 0) {
				pCur = cr.query(Phone.CONTENT_URI, projection, selection, new String[] {String.valueOf(number.trim())}, Phone.DISPLAY_NAME);
				if(pCur.moveToFirst()) {
					do{
						name = pCur.getString(2);
					}while(pCur.moveToNext());
				}
				pCur.close();
			}
			
			if(name.length() <= 0) {
				name = number;
			}
		}else {
			name = null;
		}
		return name;
	}
	
	/**
	 * True when a contact for the fixed callback number has a display name starting with the fixed
	 * prefix. context must already be set, because it is used without a null check.
	 */
	public static boolean existsContact() {
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("34900000000"));
		Cursor cur = context.getContentResolver().query(contactUri, null, null, null, null);
		try {
			if(cur.moveToFirst()) {
				do {
					if(cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME)).startsWith("Voxaria")) {
						return true;
					}
				}while(cur.moveToNext());
			}
		}catch(Exception e) {
			System.out.println(e.getStackTrace());
		}finally {
			if(cur != null) cur.close();
		}
		return false;
	}

	/**
	 * Fifteen seconds after a callback request, deletes the callback contact if it still exists.
	 * timerRegister prevents stacked timers and is cleared when the timer finishes or by
	 * listenCallStateNone.
	 */
	private static void createTaskForDeleteContact() {
		if( timerRegister == null) {
			timerRegister = new CountDownTimer(15000, 1000) {
				public void onTick(long millisUntilFinished) {
					//Nothing to do
				}
				public void onFinish() {
					if(existsContact())
						deleteContact("34900000000");
					timerRegister = null;
				}
			}.start();
		}
	}
}
