/*
 * Fetches a per-country access-number table from the config service and replaces the local table
 * when the reply is newer and its hash checks out. obtainParamsFromServer posts the stored account
 * number and password with campaign and language fields, and the callback expects three lines: a
 * version, a JSON body and an encrypted hash. isNowVersion compares the version with the stored
 * "versionConfig", and isIdenticalHashSHA1 checks the decrypted hash against SHA1 over the account
 * number, password and URL-encoded body. Only then does insertToBd write the rows. isNowVersion
 * reads the shared static context, so obtainParamsFromServer must set it first.
 */
package com.melsalia.free.webservices;

import android.content.Context;
import android.database.DatabaseUtils;

import com.melsalia.free.db.DBConfiguration;
import com.melsalia.free.mobile.CryptHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequestConfig {
	private static final String URL_CONFIG_PAIS = "http://www.voip-provider.example/zona_privada/ws4/check_config.php";
	private static DBConfiguration db;
	/**
	 * Set by obtainParamsFromServer and read by isNowVersion; it stays null until the first call
	 * with a non-null context.
	 */
	private static Context contexto;
	
	public static void obtainParamsFromServer(final Context context){
		if(context != null){
			contexto = context;
			String beeNumber = SettingsHelper.getStringPreference(context, "bee_number", "");
			String beePassword = SettingsHelper.getStringPreference(context, "bee_password", "");
			String provId = SettingsHelper.getStringPreference(context, "prov_id", "");
		
			final HashMap<String, String> accountData = new HashMap<String, String>();
			accountData.put("bee",beeNumber);
			accountData.put("pass",beePassword);
		
			final HashMap<String, String> unencryptedData = new HashMap<String, String>();
			unencryptedData.put("utm_source",provId);
			unencryptedData.put("utm_medium","SMS");
			unencryptedData.put("utm_content", "android_config");
			unencryptedData.put("utm_campaign","ap_config_reg");
			unencryptedData.put("lang", UtilsWebServices.getDisplayLanguage());

			final WebServiceRequest obtainconfig = new WebServiceRequest(URL_CONFIG_PAIS,accountData,unencryptedData,WebServiceRequest.PROTOCOL.HTTP,WebServiceRequest.METHOD.POST,false) {;
			
				@Override
				public void run(ArrayList<String> response) { 
					ArrayList<String> valuesToInsert = new ArrayList<String>();
					// A reply with fewer than three lines falls back to the default access
					// numbers. A longer reply that fails the version or hash check changes
					// nothing.
					if(response != null && response.size() > 2){
						String version = response.get(0);
						if(isNowVersion(version)){
							String msg = response.get(1).trim();
							JSONObject	mainObject = null;
							try {
								mainObject = new JSONObject(msg);
								JSONObject paiseSimples = mainObject.getJSONObject("a_paises");
								Iterator<String> nameIsoKey = paiseSimples.keys();
								while( nameIsoKey.hasNext() ){
								    String nameIso = nameIsoKey.next();
								    String numAcces = paiseSimples.getString(nameIso);
									// Each row is two SQL-quoted literals joined by a comma, so
									// key ES with value 900 becomes 'ES','900'.
									valuesToInsert.add(DatabaseUtils.sqlEscapeString(nameIso)+","+DatabaseUtils.sqlEscapeString(numAcces));
								}
								
							} catch (JSONException e) {
								// A JSON error leaves the list empty or partial. With an empty
								// list and a matching hash, the defaults are applied instead.
								e.printStackTrace();	
							}
							
							
							
							String hashEncripted = response.get(2);
							String hash = CryptHelper.decryptString(hashEncripted);
							
							String mensajeCoded;
							try {
								mensajeCoded = URLEncoder.encode(msg,"UTF-8");
								// The pieces are concatenated with no separator. For example,
								// number 123, password ab and body {} hash the string 123ab%7B%7D.
								String cadena = beeNumber+beePassword+mensajeCoded;
			
								if(isIdenticalHashSHA1(hash,cadena)){
									if(valuesToInsert == null || valuesToInsert.size() <1)
										setDefaultAccesNumbers(context);
									else {
										insertToBd(valuesToInsert, context);
										// The version is saved only after the rows are written, so
										// a later reply with the same non-zero version is
										// rejected. The default path never saves a version.
										SettingsHelper.setFloatPreference(context, "versionConfig", Float.valueOf(version.trim()));
									}
									
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					}else{
						setDefaultAccesNumbers(context);
					}
				}
			};
			new WebServiceRequestTask().execute(obtainconfig);	
		}
	}
	
	private static void insertToBd(ArrayList<String> lista, Context context){
		if(db == null)
			db = getDataBase(context);
		
		db.removeDataFromTable();
		db.saveInfoFromServer(lista);
		
		SettingsHelper.setPreference(context, "accesNumberStablished", true);
	}
	
	private static void setDefaultAccesNumbers(Context context){
		// This runs at most once: after any insert or default load the flag is true, so later
		// failed replies keep the existing table.
		if(!SettingsHelper.getBooleanPreference(context,"accesNumberStablished" ,false)){
			if(db == null)
				db = getDataBase(context);
			
			db.removeDataFromTable();
			db.setDefaultListNumAccesProvider();
			
			SettingsHelper.setPreference(context, "accesNumberStablished", true);
		}
	}
	
	/**
	 * Lazily creates the one shared database helper that insertToBd and setDefaultAccesNumbers
	 * also reuse.
	 */
	public static DBConfiguration getDataBase(Context context){
		if(db == null)
			db = new DBConfiguration(context, "com.melsalia.free.configuration",
						null,1);
		return db;
	}
	
	public static boolean isIdenticalHashSHA1(String hash,String cadenaToCreateHash){
		boolean ret = false;
		try {
			String hashOwner = UtilsWebServices.createSHa1(cadenaToCreateHash);
			// Both sides are trimmed before comparing. A null result from createSHa1, or a missing
			// SHA1 algorithm, counts as a mismatch.
			if(hashOwner != null && hashOwner.trim().equals(hash.trim())){
				ret=true;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static boolean isNowVersion(String version){
		boolean ret = false;
		
		if(version != null && version.length() > 0){
			float vNumber;
			//Nos aseguramos que nos pasan un real.
			try{
				vNumber = Float.valueOf(version.trim());
			}catch(Exception e){
				return ret;
			}
			float installedVersion = SettingsHelper.getFloatPreference(contexto, "versionConfig", 0f);
			
			//Si el numero es distinto de 0, es porque es normal.. Y nos ponemos en modo seguro en caso de que sea 0
			//El primer numero de acceso... Lo pondremos como valido!
			if(vNumber>installedVersion || vNumber==0){
				ret = true;
			}
		}
		return ret;
	}
	

}
