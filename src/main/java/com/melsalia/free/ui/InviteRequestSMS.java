package com.melsalia.free.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.utils.Log;
import com.melsalia.free.webservices.WebServiceRequestInvitar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asks at most once a week whether to send SMS invitations to the address book, and uploads the
 * contact numbers once the user accepts.
 */
public class InviteRequestSMS {
	private Activity context;
	private String beeNumber;
	private String beePass;
	/**
	 * Acts only when the invite request reports a positive count and some contact has a number
	 * from another country.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0){ //Hay invitaciones que enviar
				if(hasInternationalNumbers()){	//Hay números internacionales en la agenda
					showAlertInviteQuestion(beeNumber, beePass);	//Lanzamos cuadro de diálogo
				}
			}
		}
	};
	
	InviteRequestSMS(Activity contexto, String beeNumber, String beePass) {
		context = contexto;
		this.beeNumber = beeNumber;
		this.beePass = beePass;
		boolean hasInvitedSMS =  SettingsHelper.getBooleanPreference(contexto, "HAS_INVITED_SMS", false);
		if (!hasInvitedSMS) { //Solo si aún no se han enviado las invitaciones por SMS
			String typeInviteActive = SettingsHelper.getStringPreference(contexto, "type_invite_active", "000");
    		Boolean hasInvitedAnt = SettingsHelper.getBooleanPreference(contexto, "hasInvited", false);
    		if (typeInviteActive != null && typeInviteActive.length()>0) {
    			// Goes on when type_invite_active does not start with '3', or when it does and
    			// "hasInvited" is still false; the default "000" always goes on.
    			if (typeInviteActive.charAt(0)=='3' && !hasInvitedAnt || typeInviteActive.charAt(0 )!='3') {
    				// haveWeConsultPubli stamps the current time whenever it returns true, so the
    				// next request waits a week even if the server has nothing to send.
    				if(haveWeConsultPubli())
    					WebServiceRequestInvitar.SMS_amigos(contexto, mHandler);
    			}
    		}
		}
	}
	
	//Sacar el IMEI del usuario
	private String getImeiFromUser(){
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			return telManager.getDeviceId();
		}
		return "";
	}

	//Cuadro de diálogo para preguntar si se quieren enviar las invitaciones
	private void showAlertInviteQuestion(final String bee, final String pass) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View promptsView = li.inflate(R.layout.contactos_popup, null);
				
				TextView textTerms = (TextView) promptsView.findViewById(R.id.textTerms);
				String inviteText = SettingsHelper.getStringPreference(context, "invite_text", "");
				// Stored text wins; otherwise the resource text is used with every "%" replaced by
				// "SMS".
				if (inviteText.length()<=0)
					inviteText = context.getString(R.string.invite_choose).replace("%", "SMS");
				textTerms.setText(inviteText);
				// Lets links inside the invite text be tapped.
				textTerms.setMovementMethod(LinkMovementMethod.getInstance());
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setView(promptsView);
				alertDialogBuilder
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.ok),
							  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// Enviamos la lista de contactos
									new sendContactListInviteTask().execute(bee, pass);
									// Both buttons stamp the time, so either answer restarts the
									// seven-day wait.
									SettingsHelper.setPreference(context, "lastDayInviteRequest", getTime());
							    }})
					.setNegativeButton(context.getString(R.string.more_later),
							   new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
									// Cancelamos el cuadro de diálogo
									dialog.cancel();
									SettingsHelper.setPreference(context, "lastDayInviteRequest", getTime());
							 		dialog.cancel();
								}});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
	}
	
	//Comprobamos si ya hemos consultado para no consultar en el plazo de 1 semana
	private boolean haveWeConsultPubli(){
		String lastDay = SettingsHelper.getStringPreference(context, "lastDayInviteRequest", "");
		// First run: stamp now and allow the request.
		if (lastDay == null || lastDay.equals("")){
			SettingsHelper.setPreference(context, "lastDayInviteRequest", getTime());
			return true;
		}else{
			// Holds a millisecond timestamp written by getTime; a non-numeric value throws
			// NumberFormatException here.
			long lastMilis = Long.parseLong(lastDay.trim());
			Date nowDate = new Date(System.currentTimeMillis());
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(lastMilis);
			// Example: a stamp taken at noon on day 1 allows a new request only after noon on day
			// 8.
			cal.add(Calendar.DAY_OF_YEAR, 7);	//Sumamos 1 semana
			// Strictly before, so exactly seven days is not yet enough.
			if (cal.getTime().before(nowDate)){
				SettingsHelper.setPreference(context, "lastDayInviteRequest", getTime());
				return true;
			}
		}
		return false;
	}
	
	private String getTime() {
		StringBuilder time = new StringBuilder();
		time.append(System.currentTimeMillis());
		return time.toString();
	}
	
	//Comprobamos si hay números internacionales en la libreta de contactos
	private boolean hasInternationalNumbers (){
		String regionCode = SettingsHelper.getStringPreference(context, "region_code", "");
		
		String numberRegionCode = PhoneNumberHelper.getCountryCodeFromRegionCode(regionCode);
		//Query to get contact information
		String[] projection = new String[] {
				Phone.NUMBER,
				Phone._ID,
		};
		
		Cursor phones;
		
		String invalidRegionCodes = SettingsHelper.getStringPreference(context, "invalid_region_codes", "");
		// Matches numbers with an international prefix ("00" or "+") whose country code differs
		// from the user's; with code 34, "0034..." and "+34..." are excluded.
		String finalWhere = "(" + Phone.NUMBER + " LIKE '00%' OR " + Phone.NUMBER + " LIKE '+%' ) AND " + Phone.NUMBER + " NOT LIKE '00" + numberRegionCode + "%' AND " + Phone.NUMBER + " NOT LIKE '+"+ numberRegionCode + "%' ";
		if (invalidRegionCodes.length()>0){
			try {
				JSONArray JSONresponse;
			
				JSONresponse = new JSONArray(invalidRegionCodes);
				// Each code in the invalid_region_codes JSON array adds two more exclusions; an
				// unreadable entry is skipped, and an unparsable array leaves the base filter.
				for (int i = 0; i < JSONresponse.length(); i++) try {
					String code = JSONresponse.getString(i);
					finalWhere+= "AND " + Phone.NUMBER + " NOT LIKE '00" + code + "%' AND " + Phone.NUMBER + " NOT LIKE '+"+ code + "%' ";
			    } catch (JSONException e) {
			    }
			} catch (JSONException e) {
				Log.e("Hola", "313 Invite Request SMS");
			}
		}
		phones = context.getContentResolver().query(Phone.CONTENT_URI,projection,finalWhere,null,null); 
		// One matching row is enough.
		if (phones!=null && phones.moveToFirst()){
			phones.close();
			return true;
		}
		if (phones!=null)
			phones.close();
		return false;
	}
	
	/**
	 * Reads every phone number off the UI thread and joins the normalized numbers into a comma
	 * list.
	 */
	public class sendContactListInviteTask extends AsyncTask<String, Void, String> {
		private String beeNumber, beePassword;
		@Override
		protected String doInBackground(String... params) {
			// Expects the number first and the password second.
			beeNumber = params[0];
			beePassword = params[1];
			String contactList = "";
			String regionCode;
			regionCode = SettingsHelper.getStringPreference(context, "region_code", "");
			//Query to get contact information
			String[] projection = new String[] {
					Phone.NUMBER,
					Phone._ID,
			};
			
			Cursor phones;
			phones = context.getContentResolver().query(Phone.CONTENT_URI,projection,null,null,null); 
	        if (phones!=null && phones.moveToFirst()){
	        	  String phoneNumber, phoneNumberClean;
			      do {
			    	  phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			    	  if (phoneNumber != null && phoneNumber.length()>0){//nº válido.
				    	  try {
				    		  phoneNumberClean = PhoneNumberHelper.cleanNumberFromString(phoneNumber);
				    	  } catch (Exception e) { continue; }
						  
				    	  phoneNumber = PhoneNumberHelper.getFullCleanPhoneNumber(phoneNumberClean, regionCode);
				    	  
				    	  if (phoneNumber != null && phoneNumber.length()>0)
				    		  contactList += "," + phoneNumber;
				      }
			      } while (phones.moveToNext());
	        }
	        if (phones!=null)
	        	phones.close();
	        return contactList;
		}
		@Override
		protected void onPostExecute(String contactList) {	
			// An empty list sends nothing and leaves HAS_INVITED_SMS unset, so the whole flow can
			// run again after a week.
			if (contactList.length()>0){
				WebServiceRequestHelper.sms_ok(context, beeNumber, beePassword ,getImeiFromUser(), contactList);
				// Once set, the constructor never asks again.
				SettingsHelper.setPreference(context, "HAS_INVITED_SMS", true);
			}
		}
    }
}
