/*
 * Asks the ad-preference service which banner mode to use, sending the phone number, the locale
 * and the fixed app value "1". It stores the answer in the int preference "admob" once the
 * background task delivers the reply; an empty or missing reply leaves the stored value unchanged.
 */
package com.melsalia.free.webservices;

import android.app.Activity;

import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestBanner {
	
	private static String URL_ADMOB = "http://www.voip-provider.example/zona_privada/ws4/ad_preferences.php";

	public static void getAdmob(final Activity activity, final String fullPhoneNumber){
		
		final HashMap<String, String> encryptedData = new HashMap<String, String>();
		encryptedData.put("tlf",fullPhoneNumber);
		encryptedData.put("lang", UtilsWebServices.getDisplayLanguage());
		encryptedData.put("app", "1");
		
		final WebServiceRequest admobRequest = new WebServiceRequest(URL_ADMOB,encryptedData,null,WebServiceRequest.PROTOCOL.HTTP,WebServiceRequest.METHOD.GET,false) {;
			
			@Override
			public void run(ArrayList<String> response) { 
				// El servidor devuelve la preferencia de banner en el primer elemento
				if(response != null && response.size() > 0 && response.get(0) != null && response.get(0).length() > 0){
					try{
						// Values 0, 1 and 3 are stored as sent. For example "2" falls to the
						// default and stores 0, and "abc" throws and is caught below, which also
						// stores 0.
						int preferencia = Integer.parseInt(response.get(0));
						switch(preferencia){
						case 0:
						case 1:
							SettingsHelper.setIntPreference(activity, "admob", preferencia);
							break;
						case 3:
							SettingsHelper.setIntPreference(activity, "admob", preferencia);
							break;
						default:
							SettingsHelper.setIntPreference(activity, "admob", 0);
						}
					}catch(Exception e){
						SettingsHelper.setIntPreference(activity, "admob", 0);
					}
				}

			}
		};
		new WebServiceRequestTask().execute(admobRequest);
	}
}
