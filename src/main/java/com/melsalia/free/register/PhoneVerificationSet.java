/*
 * Runs the phone registration screen, where the user picks a country, types a phone number and an
 * email, and then moves on to PhoneVerificationVerify. onCreate reports device, network and
 * app-version details through WebServiceRequestHelper.sendPix. It also builds a country spinner
 * whose selection fills the prefix field, and it prefills the fields from the phone provider and
 * from stored preferences. The send-code button checks connectivity first, then shows a terms
 * dialog unless region, phone and email are already stored. acceptTerms then validates the input,
 * saves it and starts the verify activity. onResume closes the screen once "bee_number" and
 * "bee_password" are both stored.
 */
package com.melsalia.free.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.InfoHelper;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.utils.Log;

public class PhoneVerificationSet extends Activity
{
	/** Parameters */		
	public static String SEND_SMS = "send_sms";
	/**
	 * Keys for the boolean extras that goToVerifyActivity puts on the Intent.
	 */
	public static String WHAT_REGISTER = "what_register";
	public static String CALL_PHONE = "call_phone_verify";
	
	
	/**
	 * Holds this activity so anonymous listeners and dialog callbacks can use it as their Context.
	 */
	private Activity activity;
	
	private Spinner spinnerCountryList;
	private EditText textPhoneNumber;
	private EditText textEmail;	
	private EditText textPrefix;
	private Button buttonSendCode;
	private Button buttonHasCode;

	
	/**
	 * Set in onCreate when the number came from the provider, and recomputed in acceptTerms
	 * against the number actually submitted.
	 */
	private boolean autocompletedPhoneNumber = false;
	/**
	 * Raw number from the provider, kept so acceptTerms can compare it with the normalized typed
	 * number.
	 */
	private String whatsappNumber = "";
	/**
	 * Non-null only if onCreate autofilled the number, so acceptTerms uses it as the "autofill
	 * happened" test.
	 */
	private String autocompleteNumber;
	
	/** Here starts the code execution */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_phone_number);		
		String android_version = "android-"+Build.VERSION.RELEASE; 
		String deviceName = Build.BRAND+"-"+Build.MODEL;
		
		String typeNetwork = IntroMain.getTypeOfNetwork(this);
		String version_available = "";
		try 
		{
			// If the package lookup fails, the version passed to sendPix stays the empty string.
			version_available = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		WebServiceRequestHelper.sendPix(this.getApplicationContext(),typeNetwork,deviceName,version_available,"2",null,android_version);
				
		spinnerCountryList = (Spinner)findViewById(R.id.spinnerCountryList);
		textPhoneNumber = (EditText)findViewById(R.id.textPhoneNumber);
		textEmail = (EditText)findViewById(R.id.textEmail);
		textPrefix = (EditText)findViewById(R.id.prefixPhoneNumber);
		buttonSendCode = (Button)findViewById(R.id.buttonSendCode);		
		buttonHasCode = (Button)findViewById(R.id.buttonHasCode);
		
		// Adapter over the supported region names; the selected view uses centered 18sp text and
		// dropdown rows are centered.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, PhoneNumberHelper.getSupportedRegionsNames()) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
			    View v = super.getView(position, convertView, parent);
			    ((TextView) v).setTextSize(18);			    
			    ((TextView) v).setGravity(Gravity.CENTER);
			    return v;
			}
			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent)
			{
			    View v = super.getDropDownView(position, convertView,parent);
			    ((TextView) v).setGravity(Gravity.CENTER);
			    return v;
			}
			};
			
		spinnerCountryList.setAdapter(spinnerArrayAdapter);
			
		spinnerCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1,
	                int position, long arg3) {
	        	// Copies the text between the first "(" and the first ")" into the prefix field,
	        	// so an entry written as "Name (+34)" sets the prefix to "+34". Entries without
	        	// "(" leave the prefix unchanged.
	        	if(spinnerArrayAdapter.getItem(position).contains("("))
	        	{
	        		String prefix = spinnerArrayAdapter.getItem(position).substring(spinnerArrayAdapter.getItem(position).indexOf("(")+1, spinnerArrayAdapter.getItem(position).indexOf(")"));
	        		textPrefix.setText(prefix);
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	    });
		// The account email is only a first guess, because a stored "email" preference overwrites
		// it further down.
		String emailAccount = InfoHelper.getEmailAccount(this);
		if(!(emailAccount == null || emailAccount.length() == 0))
			textEmail.setText(emailAccount);
		
		buttonSendCode.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				if(isOnline())
				{
					buttonSendCodeOnClick();	
				}		
				else{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_SHORT);
					toast.show();
				}
							
				
			}
		});
		
		buttonHasCode.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				// The button turns yellow on the first tick and back to blue after 1.2 s. The
				// activity switch below does not wait for the timer.
				new CountDownTimer(1200, 1000) 
			     {
			         public void onTick(long millisUntilFinished) 
			         {
			        	 buttonHasCode.setBackgroundResource(R.drawable.boton_amarillo);

			         }

			         public void onFinish() 
			         {
			        	 	buttonHasCode.setBackgroundResource(R.drawable.boton_azul);
			          }
			     }.start();
				
				// No SMS send, not marked as autofilled, and CALL_PHONE ends up false because
				// hasCode is true.
				goToVerifyActivity(false,false,true);
				
			}
		});
		
		// Detect already typed phone number, region and email
		String region_code = SettingsHelper.getStringPreference(activity, "region_code", "");
		// These stored values are read before autofill runs but applied after it, so they take
		// precedence over it.
		String phone_number = SettingsHelper.getStringPreference(activity, "phone_number", "");
		String email = SettingsHelper.getStringPreference(activity, "email", "");
		
		// Autocomplete number from provider
		String whatsApp_number = InfoHelper.getPhoneNumberFromProvider(this);
		whatsappNumber = whatsApp_number;
		if(!(whatsApp_number == null || whatsApp_number.length() == 0))
		{
			String autoNumber = PhoneNumberHelper.getNationalPhoneNumber(whatsApp_number);
			if(autoNumber != null)
			{
				// Selects the spinner row for the region parsed from the provider number.
				int region = PhoneNumberHelper.getRegionIndex(PhoneNumberHelper.getRegionCode(whatsApp_number));
				spinnerCountryList.setSelection(region);
				// Strips spaces and dashes so the field holds only the national digits.
				textPhoneNumber.setText(autoNumber.replace(" ", "").replace("-", ""));
				autocompletedPhoneNumber = true;
			}
		}
		// Otherwise pick the country from the stored region or the SIM
		if(autocompletedPhoneNumber)
			autocompleteNumber = textPhoneNumber.getText().toString();
		else
		{
			// Reached only without autofill: a stored region wins, otherwise the SIM country is
			// used.
			if(region_code.length()!=0)
			{
				setCountryFromRegionCode(region_code);					
			}
			else
			{
				setCountryFromSim();
			}
		}
		// A stored number replaces an autofilled one in the field, while autocompleteNumber keeps
		// the autofilled text.
		if(phone_number.length()!=0)		
		   textPhoneNumber.setText(phone_number);	
		if(email.length()!=0)		
			textEmail.setText(email);	
		textPhoneNumber.requestFocus();
	};
	public void onResume()
	{
		super.onResume();
		// Both credentials present means registration is already complete, so this screen closes
		// itself.
		String yapper = SettingsHelper.getStringPreference(activity, "bee_number", "");
		String password = SettingsHelper.getStringPreference(activity, "bee_password", "");		
		if(yapper.length()!=0&&password.length()!=0)
		{
			finish();
		}else
		{
			String region_code = SettingsHelper.getStringPreference(activity, "region_code", "");
			String phone_number = SettingsHelper.getStringPreference(activity, "phone_number", "");
			String email = SettingsHelper.getStringPreference(activity, "email", "");
		
			// The "has code" shortcut is visible only after a previous submit stored all three
			// values.
			if(region_code.length()!=0&&phone_number.length()!=0&&email.length()!=0)
				buttonHasCode.setVisibility(View.VISIBLE);
			else
				buttonHasCode.setVisibility(View.INVISIBLE);
		}
	};
	public void onBackPressed()
	{
		super.onBackPressed();          
     
	};
	
	/** Callback of the send code button: asks to accept the terms unless already registered data exists */
	private void buttonSendCodeOnClick() 
	{
		String region_code = SettingsHelper.getStringPreference(activity, "region_code", "");
		String phone_number = SettingsHelper.getStringPreference(activity, "phone_number", "");
		String email = SettingsHelper.getStringPreference(activity, "email", "");

		// "select" is the placeholder country; it blocks submission only while the prefix field is
		// also empty.
		if(PhoneNumberHelper.getCountryCode(spinnerCountryList.getSelectedItemPosition()).equals("select") && textPrefix.getText().length()<= 0)
			Toast.makeText(activity,R.string.select_country, Toast.LENGTH_SHORT).show();
		else if( (region_code == null || region_code.length() <= 0) || (phone_number == null || phone_number.length() <= 0) || (email == null || email.length() <= 0)  )
		{			
			// Show Terms&Conditions Dialog
			LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			// Shown when any stored value is missing. The dialog cannot be dismissed by back or an
			// outside tap, only OK continues to acceptTerms, and Cancel just closes it.
			View viewMessage = layoutInflater.inflate(R.layout.terms_popup, null);
			TextView txtTerms = (TextView)viewMessage.findViewById(R.id.textTerms);
			txtTerms.setMovementMethod(LinkMovementMethod.getInstance());			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(viewMessage);			
			builder.setCancelable(false)
			.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					acceptTerms();
				}
			})
			.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {                    
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();                     
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();		
		}
		else acceptTerms();
	}
	/** Callback to redirect to verify the code */
	private void acceptTerms()
	{
		// The trimmed typed number is combined with the region to build and normalize the full
		// number before validation.
		String number = textPhoneNumber.getText().toString().trim();        
		String region_code;
		try
		{
			// The region is derived from prefix plus number; if that throws NullPointerException,
			// the spinner's country code is used instead.
			region_code = PhoneNumberHelper.getRegionCode(textPrefix.getText().toString().trim().concat(number));
		}catch(NullPointerException e)
		{
			region_code = PhoneNumberHelper.getCountryCode(spinnerCountryList.getSelectedItemPosition());
		}
		String email = textEmail.getText().toString().trim();
		try                         
		{
			// Any exception from these helpers, or from the checks below, falls into the catch
			// block and shows the wrong-number toast.
			number = PhoneNumberHelper.getFullPhoneNumber(number, region_code);
				number = PhoneNumberHelper.getPhoneNumberWithoutZerosAndCharacters(number);
				// Logs both numbers at error level on every submit.
				Log.e("Hola", "Los telefonos a comparar son:"+number+" --> "+whatsappNumber);
				// WhatsApp registration is flagged only if autofill happened and the normalized
				// number equals the raw provider number. Editing the field therefore clears the
				// flag.
				if(autocompleteNumber != null && number.equals(whatsappNumber))
					autocompletedPhoneNumber = true;
				else 
					autocompletedPhoneNumber = false;
				
				// The number must be non-empty and valid for the region before the email is
				// checked.
				if(number != null && number.length() != 0 && PhoneNumberHelper.checkPhoneNumber(number, region_code))	
				{					
					if(PhoneNumberHelper.isEmail(email))
					{

						// Saved only after both checks pass; these values later skip the terms
						// dialog and reveal the "has code" button.
						SettingsHelper.setPreference(activity, "region_code", region_code);
						SettingsHelper.setPreference(activity, "phone_number", number);
						SettingsHelper.setPreference(activity, "email", email);
						// Requests an SMS send, and CALL_PHONE is true because hasCode is false.
						goToVerifyActivity(true,autocompletedPhoneNumber,false);
					}else
						Toast.makeText(activity, getString(R.string.wrong_email),Toast.LENGTH_SHORT).show();
				}else
					Toast.makeText(activity, getString(R.string.wrong_number),Toast.LENGTH_SHORT).show();
		}catch(Exception e)
		{
			Toast.makeText(activity, getString(R.string.wrong_number),Toast.LENGTH_SHORT).show();
		}		
	}
	
	/** Go to Verification activity **/
	private void goToVerifyActivity(boolean sendSms, boolean isWhatsApp, boolean hasCode) 
	{
		Intent i = new Intent(activity, PhoneVerificationVerify.class);
		// REORDER_TO_FRONT brings an existing verify activity forward instead of stacking a new
		// one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra(SEND_SMS, sendSms);
		i.putExtra(WHAT_REGISTER, isWhatsApp);
		// CALL_PHONE is the inverse of hasCode, so it is true for a fresh send and false for the
		// "has code" path.
		i.putExtra(CALL_PHONE, !hasCode);	
		startActivity(i);
	}
	
	/** Set region code using SIM information */
	private void setCountryFromSim()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		// Uses the SIM's ISO country code, which can be empty without a SIM. The result goes
		// through the same lookup as a stored region.
		String countrycode = tm.getSimCountryIso();
		setCountryFromRegionCode(countrycode);
	}
	
	/** Set region code using iso-2 country code */
	private void setCountryFromRegionCode(String region_code)
	{
		// An index of -1 means the region is not supported, and the spinner then falls back to the
		// first entry.
		int region = PhoneNumberHelper.getRegionIndex(region_code);
		if (region > -1)
			spinnerCountryList.setSelection(region);
		else
			spinnerCountryList.setSelection(0);		
	}
	
	/**Check if there is an active internet connection */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online, and a missing active network
		// counts as offline.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}
}
