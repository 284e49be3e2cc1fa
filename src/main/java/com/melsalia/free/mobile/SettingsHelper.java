/*
 * Stores app settings in one private SharedPreferences file and defines the key names used for
 * them. String and boolean entries encrypt their key with CryptHelper.encryptPreference; string
 * values are also encrypted on write and decrypted on read. Int and float entries use the plain
 * key, so a value must be read with the getter that matches the setter that wrote it. With a null
 * context every helper returns the default or does nothing, and writes use commit.
 */
package com.melsalia.free.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

/**
 * Class to access and manage the local data to have an access to that data
 * and can have the same data in all activities
 *
 */
public class SettingsHelper {

	/**
	 * This is a process-wide static slot that any class can read or replace, and it is never saved
	 * to preferences.
	 */
	public static Drawable bmp = null;

	//VARIABLES LLAMADA
	public static String time="TIME";
	/**
	 * These fields and TABLET below are not final, so any class can change them at runtime, and
	 * none of them is saved to preferences.
	 */
	public static String precio="99";
	public static String tiempo="99";

	public static String TABLET="false";
	public static String inviteFacebook="inviteFacebook";

	public final static String AMAZON_AD_KEY = "YOUR_AMAZON_AD_KEY";
	public final static String APPLICATION_ID_REVMOB = "YOUR_REVMOB_APP_ID";
	public final static String APPLICATION_ID_REVMOB_KINDLE = "YOUR_REVMOB_KINDLE_APP_ID";

	/**
	 * Each constant is a preference key. The string value, not the field name, is what gets
	 * encrypted and stored, so changing a value leaves data saved under the old value unreachable.
	 */
	public final static String SALDO = "saldo";
	public final static String NOMBRE = "nombre";
	public final static String DURACION= "duracion";
	public final static String FORMA_DE_PAGO= "forma_pago";
	public final static String COMMENT= "comentario";
	public final static String TEXTO_BOTON = "texto_boton";
	public final static String TEXTO_PROMO = "texto_promo";
	public final static String CATEGORIA = "categoria";
	public final static String MONEDA = "moneda";
	public final static String URL_PUBLI = "url_publi";
	public final static String VENTANA_PRINCIPAL = "ventana_principal";
	public final static String PLAY= "play";
	public final static String LLAMADA_PRECIO = "precio";
	public final static String ENVIAR_PAGO = "enviar_pago";
	public final static String ENVIAR_GRATIS = "enviar_gratis";
	public final static String RECIBIR_GRATIS = "recibir_gratis";
	public final static String RECIBIR_SMS = "recibir_sms";
	public final static String PRIMERA_AGENDA = "primera_agenda";
	public final static String PASO = "0";
	//FOR PHONE PAGES
	public final static String EMAIL = "email";
	public final static String TELEFONO = "telefono";
	public final static String CAMPANYA = "campanya";
	public final static String WHATSAPP = "whatsapp";
	public final static String TIPO_PUBLI = "tipo_publi";
	//MORE DATA
	public final static String FREE_MINUTES="free_minutes";
	public final static String PROV_ID = "prov_id";
	public final static String USER_ID = "user_id";
	public final static String BEE_NUMBER = "bee_number";
	public final static String BEE_PASSWORD = "bee_password";
	public final static String VALOR_EURO = "valor_euro";
	public final static String VALOR_EURO_SYMBOL = "valor_euro_symbol";
	public final static String INVITE_TEXT = "invite_text";
	public final static String VERSION_CONFIG = "versionConfig";
	public final static String LAST_DAY_CONFIG = "lastDayConfig";
	public final static String LAST_DAY_INVITE = "lastDayInviteRequest";
	public final static String CARGADAS_LETRAS = "cargadas_letras";
	public final static String TYPE_OF_CALL = "type_of_call";
	/**
	 * The field name and the stored key differ here: entries are saved under "have_money_postpay".
	 */
	public final static String CANWECALL = "have_money_postpay";
	public final static String APP_VERSION = "app_version";
	public final static String REFERRAL_INSTALLER = "referral_instaler";
	public final static String IS_TABLET = "isATabletDevice";
	public final static String FIRST_RUN = "first_run";
	public final static String FIRST_SETTINGS = "first_settings";
	public final static String WELCOME_MESSAGE = "welcome_first_message";
	public final static String NEW_NOTIFICATION = "new_notification";
	public final static String NEW_SMS_NOTIFICATION = "new_sms_notification";
	public final static String ACCES_NUMBER_STABLISHED = "accesNumberStablished";
	public final static String ACCOUNT_GCM_ERROR= "account_gcm_error";
	public final static String SPONSORPAY_ERROR= "sponsorpay_error";
	public final static String NO_REGION_CODES= "invalid_region_codes";
	public final static String ADMOB_STABLISHED= "admob_stablished";
    /**
     * Holds the region code that PhoneNumberHelper.numberWithoutPrefix reads to work out the local
     * calling code.
     */
    public final static String REGION_CODE = "region_code";
	public final static String ADMOB = "admob";
	public final static String FALTA_MEMORIA_AGENDA = "falta_memoria_agenda";
	public final static String CONTADOR_LLAMADAS_BANNER = "contador_llamadas_banner";
	public final static String MAXIMO_LLAMADAS_BANNER ="maximo_llamadas_banner";
	public final static String HAS_SHOW_INFO ="show_info_sms";
	public final static String HAS_ASKED_SMS ="asked_recibir_sms";
	public final static String HAS_INVITED_SMS ="HAS_INVITED_SMS";
	public final static String TYPE_INVITE="type_invite_active";
	public final static String PHONE_NUMBER="phone_number";
	public final static String CONECTIVIDAD_PERMANENTE="conectividad_permanente";
	public final static String PREMIUM_USER_OPTIONS="premium_user_options";

	/**
	 * Every helper opens this same file in MODE_PRIVATE, so renaming it means starting from an
	 * empty store.
	 */
	private final static String PREFERENCES_NAME="BeeztelPreferences";
	public final static String TITLE_PAGINA="title_pagina";



    public static String getStringPreference(Context activity, String key, String defaultValue) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// The lookup finds the entry only because setPreference writes under the encrypted
    		// key. A found value is decrypted, while a missing key or a null context returns
    		// defaultValue unchanged.
    		key = CryptHelper.encryptPreference(key);
    		if (settings.contains(key)) {
    			return CryptHelper.decryptPreference(settings.getString(key, defaultValue));
    		}
    	}
    	return defaultValue;
    }

    public static int getIntPreference(Context activity, String key, int defaultValue) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// Int entries use the raw key, matching setIntPreference, so they stay separate from
    		// the encrypted-key string and boolean entries.
    		if (settings.contains(key)) {
    			return settings.getInt(key, defaultValue);
    		}
    	}
    	return defaultValue;
    }

    public static void removePreference(Context activity, String key) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// Only entries stored under encrypted keys, meaning strings and booleans, can be
    		// removed here; int and float entries sit under raw keys.
    		key = CryptHelper.encryptPreference(key);
    		if (settings.contains(key)) {
    			// commit writes synchronously on the calling thread, and its success flag is
    			// ignored.
    			settings.edit().remove(key).commit();
    		}
    	}
    }

    public static void setIntPreference(Context activity, String key, int value) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		settings.edit().putInt(key, value).commit();
    	}
    }

    public static boolean getBooleanPreference(Context activity, String key, boolean defaultValue) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		key = CryptHelper.encryptPreference(key);
    		if (settings.contains(key)) {
    			// If a non-boolean value is stored under the same encrypted key, getBoolean throws
    			// ClassCastException and the method falls through to the default.
    			try {
    				return settings.getBoolean(key, defaultValue);
    			}
    			catch(ClassCastException e) {
    			}
    		}
    	}
    	return defaultValue;
    }
    
    public static Float getFloatPreference(Context activity, String key, Float defaultValue) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// Float entries use the raw key, matching setFloatPreference.
    		if (settings.contains(key)) {
    			return settings.getFloat(key, defaultValue);
    		}
    	}
    	return defaultValue;
    }
    
    public static void setFloatPreference(Context activity, String key, Float value) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    settings.edit().putFloat(key, value).commit();
    	}
    }
    
    
//  ------------ SETTERS -----------
    public static void setPreference(Context activity, String key, String value) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// Both key and value go through encryptPreference, and getStringPreference reverses
    		// the value with decryptPreference.
    		settings.edit().putString(CryptHelper.encryptPreference(key), CryptHelper.encryptPreference(value)).commit();
    	}
    }

    /**
     * Passing an Activity selects this overload as the more specific type, and it stores exactly
     * as the Context version below does.
     */
    public static void setPreference(Activity activity, String key, boolean value) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		settings.edit().putBoolean(CryptHelper.encryptPreference(key), value).commit();
    	}
    }

    public static void setPreference(Context activity, String key, boolean value) {
    	if (activity != null) {
    		SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// The boolean is stored unencrypted under the encrypted key, which is the form
    		// getBooleanPreference reads.
    		settings.edit().putBoolean(CryptHelper.encryptPreference(key), value).commit();
    	}
    }

}
