/*
 * Two background requests that update the invitation settings. obtainWhatsAppStatus splits a phone
 * string into a two-character country code and the rest, and derives an identifier by reversing
 * the device id and MD5-hashing it. It clears the "whatsapp" flag when the reply contains "fail".
 * SMS_amigos asks the invite service which invitation mode is active and stores the mode, the
 * invite text and the "whatsapp" flag. It reports the outcome through an optional Handler.
 */
package com.melsalia.free.webservices;

import android.content.Context;
import android.os.Handler;

import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;
import com.melsalia.free.utils.MD5;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestInvitar {
	
	private static final String URL_WHA_STATUS = "https://r.whatsapp.net/v1/exist.php";
	private static final String URL_CHECK_TYPE_INV = "http://www.voip-provider.example/zona_privada/ws4/invite_choose.php";

	public static void obtainWhatsAppStatus(final Context context,final String phone) {
		if (context != null) {
			phone.length();
		}
		
		//Split number
		String countryCode = phone.substring(0, 2);
		// The first two characters are taken as the country code: 34600111222 gives cc 34 and
		// number 600111222. A string shorter than two characters throws.
		String phoneNumber = phone.substring(2, phone.length());
		
		//obtain udid
		String imei = UtilsWebServices.getImeiFromUser(context);

		String imeiInv = new String();
		for (int i = imei.length() - 1; i >= 0; i--) {
			// Reverses the device id one character at a time, so 123 becomes 321; an empty id
			// stays empty.
			imeiInv += imei.charAt(i);
		}
		
		final String md5Hash = MD5.MD5Hash(imeiInv);

		final HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("udid", md5Hash);
		unencryptedData.put("cc", countryCode);
		unencryptedData.put("in", phoneNumber);
		final WebServiceRequest obtainWhaStatus = new WebServiceRequest(
				URL_WHA_STATUS, null, unencryptedData,
				WebServiceRequest.PROTOCOL.HTTPS, WebServiceRequest.METHOD.GET,false) {

			@Override
			public void run(ArrayList<String> response) {
				
				if (response != null && response.size() > 0) {
					// Matches "fail" anywhere in the joined list text. Any other reply leaves the
					// flag as it was, so this call can only turn it off.
					if (response.toString().contains("fail")) { // Status inactivo
						SettingsHelper.setPreference(context,"whatsapp",false);
					}
				}
			}
		};
		new WebServiceRequestTask().execute(obtainWhaStatus);
	}
	public static void SMS_amigos(final Context contexto, final Handler mHandler){
		final HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
		unencryptedData.put("isSMS", "1");
		// The user id is sent only when a Handler is given; without one the encrypted map is null.
		final HashMap<String, String> encriptedData = (mHandler != null)?(new HashMap<String, String>()):null;
		
		if(mHandler != null){
			final String userId = SettingsHelper.getStringPreference(contexto, "user_id", "");
			encriptedData.put("userId",userId);
		}
		
		final WebServiceRequest SMS_amigos = new WebServiceRequest(URL_CHECK_TYPE_INV,encriptedData,unencryptedData,WebServiceRequest.PROTOCOL.HTTP,WebServiceRequest.METHOD.GET,false) {;
		
			@Override
			public void run(ArrayList<String> response) {						
				if (response != null && response.size() > 1) {
					String invActivas = response.get(0);
					String textInvite = response.get(1);
					if(invActivas.length()>0 && textInvite.length()>0){
						SettingsHelper.setPreference(contexto,"invite_text",textInvite);
						SettingsHelper.setPreference(contexto, "type_invite_active", invActivas.trim());
						
						// Only the first character of the mode sets the flag: 0 and 1 disable it,
						// 2 and 3 enable it, and any other leaves it unchanged. The full trimmed
						// string is still stored above.
						if(invActivas.charAt(0)=='1'){
							SettingsHelper.setPreference(contexto,"whatsapp",false);
						}else if(invActivas.charAt(0)=='2'){
							SettingsHelper.setPreference(contexto,"whatsapp",true);
						}else if(invActivas.charAt(0)=='0'){
							SettingsHelper.setPreference(contexto,"whatsapp",false);
						}else if(invActivas.charAt(0)=='3'){
							SettingsHelper.setPreference(contexto,"whatsapp",true);
							if(response.size()>2){
								String invalidRegionCodes = response.get(2);
								SettingsHelper.setPreference(contexto,"invalid_region_codes",invalidRegionCodes.trim());
							}
							// Mode 3 also stores the optional third line and signals 1 instead of
							// -1. Every other accepted reply signals -1.
							if(mHandler!= null){
								mHandler.sendEmptyMessage(1);
								return;
							}
						}
						if(mHandler!= null){
							mHandler.sendEmptyMessage(-1);
						}
					}
				}else{
					// With fewer than two lines the mode is set to the fallback 311. Two lines
					// where either one is empty change nothing and send no message.
					SettingsHelper.setPreference(contexto,"type_invite_active","311");
				}

			}
		};
		new WebServiceRequestTask().execute(SMS_amigos);
	}
	
}
