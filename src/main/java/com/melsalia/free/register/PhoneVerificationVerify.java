/*
 * Runs the second registration step, in which the phone number stored in preferences is confirmed
 * by one of three routes chosen in onCreate from intent extras and SIM state. On the WhatsApp
 * route a request is sent and the step marker is set at once. On the call route a non-cancelable
 * popup waits up to 35 seconds while a PhoneStateListener reads a code from the ringing caller's
 * number; the countdown's end or a noLogin broadcast switches to SMS entry. SMS entry shows a code
 * field that submits itself at four characters, and a 30 second countdown that unlocks a manual
 * call button. Both code routes pass gotoInfo to the verification request as its callback.
 */
package com.melsalia.free.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.InfoHelper;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.SmsReceiver;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.utils.Log;
import com.melsalia.free.webservices.WebServiceRequestRegister;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PhoneVerificationVerify extends Activity {

	/**
	 * Always this activity; kept so anonymous classes and the inner listener can pass it to
	 * helpers without qualifying this.
	 */
	private Activity activity;
	AlertDialog.Builder builder;
	AlertDialog alertDialog;
	private LinearLayout enterDataLayout;
	private TextView contador;
	private Button buttonContador;
	private TextView textCodeSent;
	/**
	 * Drives the call-verification popup; created once in showPhoneVerificationPopup and cancelled
	 * by the ringing listener, the noLogin receiver and onDestroy.
	 */
	private CountDownTimer contadorVerify;
	/**
	 * Drives the wait before the manual call button unlocks; replaced each time setSMSVerification
	 * runs.
	 */
	private CountDownTimer contadorLlamada;
	private Handler mhandler = new Handler();
	private BroadcastRegisterVerify listenPhoneState;
	private String fullPhoneNumber;
	private EditText textVerificationCode;
	private Button buttonVerify;
	/**
	 * Guards registerSmsReceiver and unregisterSmsReceiver so the receiver is never registered
	 * twice or unregistered while not registered, which Android rejects with an exception.
	 */
	private boolean smsReceiverRegistered;
	private BroadcastReceiver smsReceiver;
	/**
	 * Acquired when the call popup opens and released in onPause, so the screen stays bright only
	 * while the call is awaited.
	 */
	private PowerManager.WakeLock wakeLock;
	private String email;
	private PowerManager powerManager;
	private TelephonyManager telManager;
	/**
	 * Set before the contact batch is applied, so onDestroy tries to delete the contact even if
	 * applyBatch failed.
	 */
	private boolean isCreatedContact = false;
	private boolean isRegisteredLogReceiver = false;
	private Handler mHandler = new Handler();
	/**
	 * Set by setSMSVerification so onResume registers the SMS receiver again after onPause removed
	 * it.
	 */
	private boolean isSMSTypeRegister = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Log.e("Hola","Estoy en el create del verify");
		activity = this;
		
		SettingsHelper.getStringPreference(this, "region_code", "");
		fullPhoneNumber = SettingsHelper.getStringPreference(this, "phone_number", "");
		email = SettingsHelper.getStringPreference(this, "email", "");
		
		String android_version = "android-"+Build.VERSION.RELEASE;
		String phone_model = Build.BRAND+"-"+Build.MODEL;
		// IntroMain supplies the network type reported in the sendPix call below, together with
		// the model and version strings.
		String network_type = IntroMain.getTypeOfNetwork(this);
		String version_name = "";
		
		try {
			version_name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			unregisterSmsReceiver();
		}
		
		WebServiceRequestHelper.sendPix(this.getApplicationContext(), network_type,phone_model, version_name, "3",null,android_version);

		// The WhatsApp flag defaults to false and the call flag to true, so an intent with neither
		// extra takes the call route when a SIM is ready.
		boolean is_whatsapp_type_register = getIntent().getBooleanExtra(PhoneVerificationSet.WHAT_REGISTER, false);
		boolean is_call_phone_type_register = getIntent().getBooleanExtra(PhoneVerificationSet.CALL_PHONE, true);
		
		//WhatsApp Register
		if(is_whatsapp_type_register){
			// The WhatsApp route sets no content view, so only this background is shown and none
			// of the SMS or call views exist.
			this.getWindow().setBackgroundDrawableResource(R.drawable.bckgnd_alone);
			setWhatsAppRegister();
		}else{
		setContentView(R.layout.verify_phone_number);
		enterDataLayout = (LinearLayout) findViewById(R.id.LY_verify_call_sms);
		// The code-entry block and verify button start hidden; setSMSVerification makes them
		// visible when the SMS route is chosen or the call route falls back to it.
		enterDataLayout.setVisibility(View.GONE);
		
		buttonVerify = (Button)findViewById(R.id.buttonVerify);
		buttonVerify.setVisibility(View.GONE);
		
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		
		// With no ready SIM the call cannot be received, so the SMS route is used directly.
		if(isGSMActivated() && is_call_phone_type_register){
		showPhoneVerificationPopup(fullPhoneNumber,email);
		
		// Registered after the popup so a noLogin broadcast can end the 35 second wait early.
		startReceiverValidation(fullPhoneNumber);
		}else{
			setSMSVerification(fullPhoneNumber);
		}	
		}
	}

	@Override
	protected void onStart() {
		// The activity is about to become visible.
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		String prefBeeNumber = SettingsHelper.getStringPreference(activity, "bee_number", "");
		String prefBeePassword = SettingsHelper.getStringPreference(activity, "bee_password", "");
		
		// Already logged in: leave the registration screen
		if(prefBeeNumber.length()!=0 && prefBeePassword.length()!=0){
			finish();
		}
		
		// Only the SMS route listens for messages, so the call and WhatsApp routes never register
		// the receiver here.
		if(isSMSTypeRegister){
		registerSmsReceiver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
			// The contact is removed only if this activity created it. Receivers, the phone
			// listener and the timers are released so they cannot call back into a destroyed
			// activity.
			if(isCreatedContact){
				deleteContact();
			}
			unregisterLoginStatusReceiver();
			listenEventsPhoneNone();
			if(contadorVerify != null){
				contadorVerify.cancel();
			}
			if(contadorLlamada != null){
				contadorLlamada.cancel();
			}
	}


	@Override
	public void onPause() {
		super.onPause();
		unregisterSmsReceiver();
		
		// isHeld is checked because onPause can run when the call route was never shown or the
		// lock was already released.
		if(wakeLock!=null && wakeLock.isHeld()){
			try{
				wakeLock.release();
			}catch(Throwable th){
				// ignoring this exception, probably wakeLock was already released
			}
		}
	}

	private void buttonVerifyOnClick(){
	// Trimming means input made only of spaces counts as empty and shows the toast instead of
	// being sent.
	String code = textVerificationCode.getText().toString().trim();
		
		if(code == null  || code.length()==0){
			Toast.makeText(activity, getString(R.string.verification_code_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		verifyCode(code);
	}
	
	private void registerSmsReceiver() {
		
		if(!smsReceiverRegistered){
			smsReceiver = new SmsReceiver(this);
	        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	        // The priority orders this receiver among others listening for the same SMS broadcast.
	        filter.setPriority(100);
	        registerReceiver(smsReceiver, filter);
	        smsReceiverRegistered = true;
		}
	}

	private void unregisterSmsReceiver() {
		if(smsReceiverRegistered){
			unregisterReceiver(smsReceiver);
			smsReceiverRegistered = false;
		}
	}

	/**
	 * Created once by startReceiverValidation; isRegisteredLogReceiver tracks whether it is
	 * currently registered, because the object outlives its registration.
	 */
	private BroadcastReceiver regStateReceiver=null;
	
	private void unregisterLoginStatusReceiver() {
		if(regStateReceiver != null && isRegisteredLogReceiver){
			unregisterReceiver(regStateReceiver);
			isRegisteredLogReceiver = false;
		}
	}
	
	private void sendCode(){
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("telf", fullPhoneNumber);
		map.put("email", email);
		
		String msisdn = "";
		// If the provider gives no number, msisdn stays empty and is still passed through
		// getFullCleanPhoneNumber with the stored region code.
		String phoneNumber = InfoHelper.getPhoneNumberFromProvider(this);
			if(phoneNumber != null && phoneNumber.length() > 0){
				msisdn = PhoneNumberHelper.getNationalPhoneNumber(phoneNumber);
			}	
		
		String regionCode = SettingsHelper.getStringPreference(activity, "region_code", "");
		
		msisdn = PhoneNumberHelper.getFullCleanPhoneNumber(msisdn, regionCode);
		map.put("tok", msisdn);
		
		// The SMS request sends the typed number, the provider-derived msisdn and the email; the
		// null and false arguments are passed unchanged to the helper.
		WebServiceRequestRegister.sendSmsRequest(activity, fullPhoneNumber, msisdn, email, null, false);
	}
	
	public void verifyCode(String code) {
		// Typed or received codes come here with the flag true; the ringing listener makes the
		// same request with false.
		WebServiceRequestRegister.verifyCodeCallRequest(this.activity, this.fullPhoneNumber, email, code, new Runnable() {
			@Override
			public void run() {
				gotoInfo();
			}
		},true);
	}

	public void gotoInfo(){
		
		// Marks step 2 in preferences before leaving, so the stored step is set even if Info
		// starts slowly.
		SettingsHelper.setPreference(this.activity, SettingsHelper.PASO, "2");
		
		Intent i = new Intent(this.activity, Info.class); 
		// REORDER_TO_FRONT brings an existing Info instance forward instead of stacking a new one,
		// and finish removes this screen from the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		finish();
	}
	
	public void setWhatsAppRegister(){
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("telf", fullPhoneNumber);
		map.put("email", email);
		
		String msisdn = "";
		String phoneNumber = InfoHelper.getPhoneNumberFromProvider(this);
			if(phoneNumber != null && phoneNumber.length() != 0){
				msisdn = PhoneNumberHelper.getNationalPhoneNumber(phoneNumber);
			}	
		
		String regionCode = SettingsHelper.getStringPreference(activity, "region_code", "");
		
		msisdn = PhoneNumberHelper.getFullCleanPhoneNumber(msisdn, regionCode);
		map.put("tok", msisdn);
		
		WebServiceRequestRegister.verifyWhatsAppCodeRequest(activity, fullPhoneNumber, msisdn, email, null, true);
		// The step marker is written right after the request is issued, without a callback, so it
		// does not wait for any reply.
		SettingsHelper.setPreference(this.activity, SettingsHelper.PASO, "2");
	}

	public void createContact(){
		// existsContact prevents a duplicate contact when the call button is pressed again in a
		// later run.
		if(!existsContact()){
			isCreatedContact = true;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			String displayName = "Supportline";
			String suportHeader = getApplicationContext().getString(R.string.support);

			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI);
			// Null account type and name make a local raw contact not tied to any sync account.
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
			ops.add(builder.build());
			
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			// Back reference 0 points at the raw contact inserted by the first operation, so all
			// rows in the batch attach to that same contact.
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,0);
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,displayName);
			// Given name first then family name, so the display name starts with Supportline,
			// which is what existsContact and deleteContact match on.
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,suportHeader);
			ops.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,0);
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "15555550100");
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
			ops.add(builder.build());

			try {
				// Building the photo row is isolated: a drawable that is not a bitmap or an
				// out-of-memory error only drops the photo, and the contact is still inserted
				// without it.
				BitmapDrawable supportimage0 = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.supportimage);
				Bitmap mBitmap = supportimage0.getBitmap();
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		        
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());
				ops.add(builder.build());
			}catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			try {				
				// applyBatch inserts the rows as one batch; any failure is only printed, and
				// isCreatedContact stays true.
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean deleteContact(){
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode("15555550100"));
		// Matches contacts by the same number createContact stores; a null cursor throws in
		// moveToFirst, lands in the catch and the method returns false.
		Cursor cur = getApplicationContext().getContentResolver().query(lookupUri,null, null, null, null);
		String lookupKey;
		Uri uri;
		try {
			if (cur.moveToFirst()) {
				do {
					// Only the first row whose display name starts with Supportline is deleted,
					// through its lookup key; other contacts sharing the number are left alone.
					if(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).startsWith("Supportline")){
						lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						getApplicationContext().getContentResolver().delete(uri, null, null);
				        return true;
					}
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}
	
	
	public void setCode (String code){
		// textVerificationCode is assigned only in setSMSVerification, so this must not be called
		// before that; four characters set here also trigger the auto-submit watcher.
		this.textVerificationCode.setText(code);
	}
	
	/**
	 * Same lookup as deleteContact but read-only; returns false when no row matches or the query
	 * fails.
	 */
	public boolean existsContact(){
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode("15555550100"));
		Cursor cur = getApplicationContext().getContentResolver().query(lookupUri,null, null, null, null);
		try {
			if (cur.moveToFirst()) {
				do {
					if(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).startsWith("Supportline")){
				        return true;
					}
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}
	
	private void showPhoneVerificationPopup(final String phone, String email) {

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		if(telManager==null){
			telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		listenPhoneState = new BroadcastRegisterVerify();
		// Call-state events start here; listenEventsPhoneNone stops them and clears
		// listenPhoneState.
		telManager.listen(listenPhoneState,PhoneStateListener.LISTEN_CALL_STATE);

		/* Managing Call Popup Layout */
		View layout = inflater.inflate(R.layout.call_verification_register, null);
		TextView t = (TextView) layout.findViewById(R.id.verify_call_phoneNumber);
		final TextView progressText = (TextView) layout.findViewById(R.id.callProgressText);

		String s = t.getText().toString();
		// The layout's own text is kept and the number is appended in bold on a new line.
		t.setText(Html.fromHtml(s+"<b><br>"+phone+"</b>"));
		
		final ImageView imgView = (ImageView) layout.findViewById(R.id.beeLoader);
		// Posted so the frame animation starts once the view is attached, when its background can
		// run.
		imgView.post(new Runnable() {
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
				frameAnimation.start();
			}
		});
		
        // The call is requested before the popup shows; the popup only waits for the ringing
        // listener or the countdown.
        WebServiceRequestRegister.sendCallVerify(this, phone,null, false,email);
        
		builder = new AlertDialog.Builder(activity);
		builder.setView(layout);

		alertDialog = builder.create();
		// Not cancelable, so only the countdown's end, the ringing listener or the noLogin
		// broadcast dismisses it.
		alertDialog.setCancelable(false);
		alertDialog.show();

		// métodos para fuerza el encendido de pantalla cuando se lance la llamada
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE , "com.melsalia.free.register");
		wakeLock.acquire();
		
		// 35 s countdown, the progress text grows 3% per second
		if(contadorVerify == null){
			contadorVerify = new CountDownTimer(35000, 1000) {
	
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer seconds left times three, taken from 100. At 35 s left this gives
					// 100 minus 105, that is minus 5, which is skipped; at 10 s left it shows 70%.
					final long percent = 100-((millisUntilFinished/1000)*3);
					
					if(percent >= 0){
					mHandler .post(new Runnable() { public void run() {
						progressText.setText(percent+"%");
					}});
					}
					}
	
				@Override
				public void onFinish() {
					// Reaching the end means no call code arrived in time, so the popup closes,
					// call listening and the noLogin receiver stop, and the SMS route takes over.
					mHandler .post(new Runnable() { public void run() {
						progressText.setText("100%");
					}});
	
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					listenEventsPhoneNone();
					unregisterLoginStatusReceiver();
					setSMSVerification(phone);
				}
			}.start();
		}
			}

	public void setSMSVerification(String phone){
		this.isSMSTypeRegister = true;
		registerSmsReceiver();
		
		// On the direct SMS route these views were already found in onCreate; the null checks let
		// this run on the fallback route too.
		if(enterDataLayout==null){
			enterDataLayout = (LinearLayout) findViewById(R.id.LY_verify_call_sms);
		}
		
		if(buttonVerify==null){
			buttonVerify = (Button)findViewById(R.id.buttonVerify);	
		}
		buttonVerify.setVisibility(View.VISIBLE);
		
		enterDataLayout.setVisibility(View.VISIBLE);
		
		contador = (TextView)findViewById(R.id.contador);
		buttonContador = (Button)findViewById(R.id.button_contador);
		textCodeSent = (TextView)findViewById(R.id.text_code_sent);
		
		buttonVerify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonVerifyOnClick();
			}
		});
		
		textVerificationCode = (EditText)findViewById(R.id.textVerificationCode);
		textVerificationCode.addTextChangedListener(new TextWatcher()
	    {
	      @Override
	      public void onTextChanged(CharSequence s, int start, int before, int count){}
	      
	      @Override
	      public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	      
	      @Override
	      public void afterTextChanged(Editable s) {
	        // Fires at exactly four characters, whether typed or set by setCode, so a fifth
	        // character does not submit again.
	        if(textVerificationCode.length() == 4){
	          //Automatically launch the event with the same responsability that a button
	          buttonVerify.performClick();
	        }
	      }

	    });
		
		if(fullPhoneNumber == null || phone.length()==0){
		}else{
			// Every percent sign in the code_sent text is replaced by the number in bold and large
			// type with a leading plus sign.
			textCodeSent.setText(Html.fromHtml(getString(R.string.code_sent).replace("%","<b><big>+"+fullPhoneNumber+"</big></b>")));
		}

		
		// 30 s wait before the call button is enabled
        contadorLlamada = new CountDownTimer(30000, 1000) {

            // Each tick disables the button and shows whole seconds left, for example 12500 ms
            // left shows 12.
            public void onTick(long millisUntilFinished) {
            	buttonContador.setText(getString(R.string.wait));
            	buttonContador.setEnabled(false);
                contador.setText((millisUntilFinished / 1000)+" "+getString(R.string.seconds));
            }

            public void onFinish() {
            	buttonContador.setText(R.string.launch_call);
            	buttonContador.setEnabled(true);
                contador.setText("0 "+getString(R.string.seconds));
                // The click listener is attached only when the countdown ends, so the button does
                // nothing during the wait.
                buttonContador.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				createContact();
        				WebServiceRequestRegister.callRequest(activity,fullPhoneNumber, email);
        				buttonContador.setText(R.string.call_launched);
        				// Disabled after one press, so each countdown allows one contact creation
        				// and one call request.
        				buttonContador.setEnabled(false);
        			}
        		});
            }

         }.start();
         
         // SEND_SMS defaults to false, so the SMS request is sent only when the intent asks for
         // it.
         if(getIntent().getBooleanExtra(PhoneVerificationSet.SEND_SMS, false)){
         sendCode();
         }
	}

	/**
	 * Method to get the validation of the number.
	 */
	private void startReceiverValidation(String phone){
		// Created and registered at most once; later calls while the field is set do nothing.
		if(regStateReceiver==null){
			regStateReceiver=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equalsIgnoreCase("com.melsalia.free.noLogin")){
						// Calling onFinish directly switches to SMS entry at once, and cancel then
						// stops the timer so onFinish cannot run a second time.
						contadorVerify.onFinish();
						contadorVerify.cancel();
					}
				}
			};
			registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.free.noLogin"));
			isRegisteredLogReceiver = true;
		}
	}
	
	private boolean isGSMActivated(){
		if(telManager==null){
			telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		// Only SIM_STATE_READY counts; an absent, locked or unknown SIM leads to the SMS route.
		return (telManager.getSimState() == TelephonyManager.SIM_STATE_READY);
	}
	
	
	private void listenEventsPhoneNone(){
		// Clearing the field makes a second call a no-op; telManager is set whenever the listener
		// exists, since both are assigned in showPhoneVerificationPopup.
		if(listenPhoneState!=null){
			telManager.listen(listenPhoneState,PhoneStateListener.LISTEN_NONE);
			listenPhoneState = null;
		}
		// The popup is dismissed here too, so every path that stops call listening also closes it.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}	
	}
	
	
	/**
	 * Reads the verification code from the caller number of a ringing call during the call route.
	 */
	class BroadcastRegisterVerify extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch(state){
			
			case TelephonyManager.CALL_STATE_RINGING:
				// Only a ringing number longer than seven characters after trimming that contains
				// 902 is handled; any other state or number is ignored.
				if(incomingNumber != null && incomingNumber.trim().length() > 7 && incomingNumber.trim().contains("902")){
					
					String number = incomingNumber.startsWith("+")?incomingNumber.replace("+", ""):incomingNumber;
					// Every plus sign is removed and characters at index 3 to 6 are taken; for
					// 5559021234 this gives 9021.
					final String code = number.trim().substring(3, 7);
					// Cancelling first keeps the countdown from switching to SMS entry while the
					// code is being checked.
					contadorVerify.cancel();
					
					listenEventsPhoneNone();
					
					unregisterLoginStatusReceiver();
					
					WebServiceRequestRegister.verifyCodeCallRequest(activity,fullPhoneNumber,email, code, new Runnable() {
						@Override
						public void run() {
							gotoInfo();
						}
					},false);
				}
			    break;}	
		    }
	    }
}
