/*
 * Builds and sends HTTP requests to a fixed set of server endpoints, then handles each reply in a
 * callback. Each public method fills a credentials map and a second parameter map, and wraps them
 * in an anonymous WebServiceRequest whose run override processes the reply. Text replies go to
 * WebServiceRequestTask as a list of lines; images go to WebServiceImageRequestTask as a Bitmap.
 * Callbacks store values through SettingsHelper, update views the caller passes in, rewrite
 * contact flags in the local SQLite database, or start further requests; getUserID, for example,
 * chains GCM_google and sendPix. The static alertDialog and builder fields are shared by every
 * launchCallBack call.
 */
package com.melsalia.free.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.callBack.CallBack;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.WebServiceRequest.METHOD;
import com.melsalia.free.mobile.WebServiceRequest.PROTOCOL;
import com.melsalia.free.pjsip.PjSipAccount;
import com.melsalia.free.register.IntroMain;
import com.melsalia.free.sms.UpgradeActiveConversation;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class WebServiceRequestHelper {

	public static boolean FLAG = false;

	/**
	 * Log tag for the error and debug messages written by this class.
	 */
	private static final String THIS_FILE = "WebServiceRequestHelper";
	/**
	 * One address per server script, and each request method below picks one of them. URL_CREDIT
	 * names a directory rather than a script, and getImage takes its address from the caller
	 * instead.
	 */
	private static String	URL_FREE_MINUTES	= "http://www.voip-service.example/zona_privada/ws4/fm.php";
	private static String	URL_CAPTCHA						= "http://www.voip-service.example/zona_privada/ws4/secure.php";
	private static String	URL_FRIENDS						= "http://www.voip-service.example/zona_privada/ws4/amigos.php";
	private static String	URL_CALLBACK					= "http://www.voip-service.example/zona_privada/ws4/cb.php";
	private static String	URL_PROMO							= "http://www.voip-service.example/zona_privada/ws4/banner.php";
	private static String	URL_USERID						= "http://www.voip-service.example/zona_privada/ws4/info_register.php";
	private static final String URL_ENCUESTA = "http://www.voip-service.example/zona_privada/ws4/encuesta.php";
	private static final String URL_SMS_OK = "http://www.voip-service.example/zona_privada/ws4/amigos_wsapp_ok.php";
    private static final String URL_PIX = "http://www.voip-service.example/zona_privada/ws4/pix.php";
	private static final String URL_CREDIT = "http://www.voip-service.example/zona_privada/ws4/";
	private static final String URL_READ_PRICE = "http://www.voip-service.example/zona_privada/ws4/rates.php";
	private static final String URL_CONSULTA_PRECIO = "http://www.voip-service.example/zona_privada/ws4/sms0.php";
	private static final String URL_GCM = "http://www.voip-service.example/zona_privada/ws4/gcm_google.php";
	private static final String URL_FORMA_PAGO = "http://www.voip-service.example/zona_privada/ws4/fp_android3.php";
    private static final String URL_INFO_CONNECT = "http://www.voip-service.example/zona_privada/ws4/check_reg.php";
    public static boolean FLAG_CALL = false;
    public static boolean recargar=false;

    public static int fp = 1;

	  /**
	   * launchCallBack overwrites these shared fields each time it shows the no-balance dialog.
	   * Its button listeners read alertDialog when clicked, not when created.
	   */
	  static AlertDialog alertDialog;
	  static AlertDialog.Builder builder;
	static long currentTimestamp;

	/**
	 * The default locale in Locale.toString form, for example "es_ES" or "en_US". Several requests
	 * send it as their "lang" parameter.
	 */
	private static String getDisplayLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * Sends survey answers together with device and network details, and ignores the reply. The
	 * survey version, star rating and four answers are joined with commas into one "ot" value, so
	 * version "2", 5 stars and answers a, b, c, d give "2,5,a,b,c,d".
	 */
	public static void sendEncuesta(final Activity activity, final Context context, String bee, String pass, String version_encuesta, String estrellas, String resp_1, String resp_2, String resp_3, String resp_4, final String tipo_llamada) {
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("bee", bee);
		callData.put("pass", pass);

		// The OS release prefixed with "android-", for example "android-4.4.2".
		String android_version = "android-" + android.os.Build.VERSION.RELEASE;
		// The JVM's default HTTP agent string from system properties. It is sent as "ua" just as
		// it is.
		String userAgent = System.getProperty("http.agent");
		String versionName = "";

		String connectionType = IntroMain.getTypeOfNetwork(activity);
		PackageInfo pInfo;
		try {
			// Looks up this app's own package. If the lookup fails, the trace is printed and "v"
			// is sent as an empty string.
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (NameNotFoundException e1) {

			e1.printStackTrace();
		}
		String ot = version_encuesta + "," + estrellas + "," + resp_1 + "," + resp_2 + "," + resp_3 + "," + resp_4;
		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("t_con", connectionType);
		unencryptedData.put("ot", ot);
		unencryptedData.put("ua", userAgent);
		unencryptedData.put("so", android_version);
		unencryptedData.put("v", versionName);
		unencryptedData.put("tl", tipo_llamada);

		// The callback body is empty, so any reply or failure is dropped.
		WebServiceRequest sendEncuesta = new WebServiceRequest(URL_ENCUESTA, callData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

			}
		};
		(new WebServiceRequestTask()).execute(sendEncuesta);
	}

	/**
	 * Sends id_user_b and lang to the same survey endpoint with no further parameters and ignores
	 * the reply. The activity and context arguments are not read.
	 */
	public static void aux(final Activity activity, final Context context, String id_user_b, String lang) {
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("id_user_b", id_user_b);
		callData.put("lang", lang);

		WebServiceRequest aux = new WebServiceRequest(URL_ENCUESTA, callData, null, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

			}
		};

		(new WebServiceRequestTask()).execute(aux);
	}

	/**
	 * Reports one step ("paso") of a flow together with device details, and ignores the reply. The
	 * id travels in the credentials map; network, device, version and OS go in the plain parameter
	 * map.
	 */
	public static void sendPix(Context context, String connectionType, String device, String version, String paso, String id, String android_version) {
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("id", id);

		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("t_con", connectionType);
		unencryptedData.put("ua", device);
		unencryptedData.put("paso", paso);
		unencryptedData.put("v", version);
		// The "idt" value is stored once and then reused, so every later call from this install
		// sends the same time id.
		String timeId = SettingsHelper.getStringPreference(context, SettingsHelper.time, "");
		// An empty stored value means no id exists yet. The current time in milliseconds becomes
		// the id and is saved under the SettingsHelper.time key.
		if (timeId.equals("") || timeId == null) {
			timeId = Long.toString(System.currentTimeMillis());
			SettingsHelper.setPreference(context, SettingsHelper.time, timeId);
		}
		unencryptedData.put("idt", timeId);
		unencryptedData.put("so", android_version);

		final WebServiceRequest send_pix = new WebServiceRequest(URL_PIX, callData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

			}
		};
		(new WebServiceRequestTask()).execute(send_pix);
	}
	/**
	 * Send connection data to the server
	 *
	 * @param bee
	 *            is number
	 * @param pass
	 *            is password
	 * @param connectionType
	 *            WIFI, 3G, 4G...
	 * @param device
	 *            is phone model
	 * @param version
	 *            is version code name
	 * @param android_version
	 *            is the Android version
	 */
	public static void sendInfoFirstTime(String bee, String pass, String connectionType, String device, String version, String android_version) {
		// Sends number, password and device details for a connection check, and ignores the reply.
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("bee", bee);
		callData.put("pass", pass);
		final String id;
		// The time id here comes from the static SettingsHelper.time field itself rather than from
		// stored preferences. If the field is null or empty it is set to the current milliseconds;
		// otherwise its value is sent as it is.
		if (SettingsHelper.time == null || SettingsHelper.time.equals("")) {
			id = Long.toString(System.currentTimeMillis());
			SettingsHelper.time = id;
		} else {
			id = SettingsHelper.time;
		}

		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("t_con", connectionType);
		unencryptedData.put("ua", device);
		unencryptedData.put("v", version);
		unencryptedData.put("so", android_version);
		unencryptedData.put("idt", id);

		final WebServiceRequest first_Time = new WebServiceRequest(URL_INFO_CONNECT, callData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

			}
		};
		(new WebServiceRequestTask()).execute(first_Time);
	}

	//TODO forma de pago
	public  static void Forma_pago(final Activity activity, final String bee, final String pass, final Runnable run)
	{
		// Fetches the payment-method code and stores it under "forma_pago". The caller's runnable
		// runs only when a first reply line exists, never when the reply is missing.
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("bee", bee);
		callData.put("pass", pass);

		final WebServiceRequest forma_pago = new WebServiceRequest( URL_FORMA_PAGO, callData, null, PROTOCOL.HTTP, METHOD.GET, false)
		{
			@Override
			public void run(ArrayList<String> response)
			{
				if (response != null && response.size() > 0 && response.get(0) != null)
				{
					// A reply of one character or fewer is stored as given, so "1" stays "1".
					// Anything longer, such as "error", is replaced by "2", and a missing reply
					// also stores "2" in the else branch.
					if (response.get(0).length() <= 1)
					{
						SettingsHelper.setPreference(activity, "forma_pago", response.get(0));
					}
					else
					{
						SettingsHelper.setPreference(activity, "forma_pago", "2");
					}
					run.run();
				}
				else
				{
					SettingsHelper.setPreference(activity, "forma_pago", "2");
				}
			}
		};
		(new WebServiceRequestTask()).execute(forma_pago);
	}

	//TODO gcm
	public static void GCM_google(Context context, String userId, String regId, int action)
	{
		// Registers the (userId, regId) pair with the push-notification endpoint. The action is
		// sent as a decimal string, and getUserID passes 0. The reply's first line is read but
		// nothing is done with it.
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("userId", userId);
		callData.put("regId", regId);
		HashMap<String, String> unencrypted = new HashMap<String, String>();
		unencrypted.put("lang", getDisplayLanguage());
		unencrypted.put("action", Integer.toString(action));
		final WebServiceRequest GCM_google = new WebServiceRequest(URL_GCM, callData, unencrypted, PROTOCOL.HTTP, METHOD.GET, false)
		{
			@Override
			public void run(ArrayList<String> response)
			{
				if (response != null && response.size() > 0)
				{
					String aux = response.get(0);
				}
			}
		};
		(new WebServiceRequestTask()).execute(GCM_google);
	}
	/**
	 * Send the OK message with the list of phone numbers to the server.
	 *
	 * @param activity
	 * @param sipUser
	 *            is number
	 * @param sipPass
	 *            is password
	 * @param imei
	 *            is the device IMEI, sent encrypted
	 * @param list
	 *            of phone number
	 */

	public static void sms_ok(Context activity, String sipUser, String sipPass, String imei, String list)
	{

		// Confirms a comma-separated list of phone numbers. The list and the code from createSHa1
		// over user, password and list travel as plain parameters, and "ok" is always "1".
		HashMap<String, String> callData = new HashMap<String, String>();
		callData.put("bee", sipUser);
		callData.put("pass", sipPass);
		HashMap<String, String> unencryptedData = new HashMap<String, String>();

		unencryptedData.put("ok", "1");

        // The IMEI is added only when non-empty. It is prefixed with "imei=" and passed through
        // CryptHelper.encryptString before going into "x2".
        if (imei != null && imei.length() > 0)
        {
            String ThaImei = "imei=" + imei;
			ThaImei = CryptHelper.encryptString(ThaImei);
			unencryptedData.put("x2", ThaImei);
        }
		String sipuserPasshCat = "";
		// Only one leading comma is dropped, so ",,1,2" becomes ",1,2". The hash and "telf" both
		// use this trimmed list.
		if (list.startsWith(","))
		{
			list = list.substring(1);
		}

		try
		{
			// The hashed string joins user, password and list with no separator. If the algorithm
			// is unavailable, the exception is printed and "cod" is sent as an empty string.
			sipuserPasshCat = createSHa1(sipUser + sipPass + list);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		unencryptedData.put("telf", list);
		unencryptedData.put("cod", sipuserPasshCat);
		unencryptedData.put("lang", getDisplayLanguage());

		final WebServiceRequest sms_ok = new WebServiceRequest(URL_SMS_OK, callData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false)
		{
			@Override
			public void run(ArrayList<String> response)
			{
				if (response != null && response.size() > 0)
				{

					String aux = response.get(0);

				}
			}
		};
		(new WebServiceRequestTask()).execute(sms_ok);
	}
	//TODO crédito a usuario
	public static void getCreditRequest(final Activity activity, final String beeNumber, final String beePassword, final TextView callBar, final int textview) {
		// Fetches the user's balance. The first reply line is always stored raw under "saldo",
		// whether or not it parses. The textview code chooses the display: 1 fills the credit
		// template, 2 shows the value with the second line, and any other value leaves the view
		// unchanged.
		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);

		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", getDisplayLanguage());
		// The static tablet flag of PjSipAccount selects "trp" as "u" or "t".
		if(PjSipAccount.tablet) unencryptedData.put("trp", "u");
		else unencryptedData.put("trp", "t");
		WebServiceRequest creditRequest = new WebServiceRequest(URL_CREDIT, accountData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

				if (response != null && response.size() > 0 && response.get(0) != null && response.get(0).length() > 0) {
					// The -1 default makes an unparsable reply count as no balance.
					double auxSaldo = -1;
					try {
						auxSaldo = Double.parseDouble(response.get(0).trim());
					} catch (Exception e) {
						Log.e(THIS_FILE, "no he podido parsear el cr\u221a\u00a9dito 717");
					}

							SettingsHelper.setPreference(activity, "saldo", response.get(0));

					// Premium options are on only for a balance strictly above zero. "0.00", "-1"
					// and unparsable text all turn them off.
					if (auxSaldo > 0.00) {
						SettingsHelper.setPreference(activity, "premium_user_options", true);
					} else {
						SettingsHelper.setPreference(activity, "premium_user_options", false);
					}

					// Mode 1 puts the raw reply into every "%" of the credit string. A reply such
					// as "3.50" is shown as it is; a non-numeric reply shows "Sync" instead.
					if (textview == 1) {
						if (callBar != null) {//TODO PARA SABER EL SALDO DEL USUARIO
							String credito = response.get(0);
							try {
								Float.parseFloat(credito.trim());
								callBar.setText(activity.getString(R.string.credit).replace("%", response.get(0)));
							} catch (Exception e) {
								callBar.setText(activity.getString(R.string.credit).replace("%", "Sync"));
							}
						}
					} else if (textview == 2) {
						if (callBar != null) {
							String credito = response.get(0);
							try {
								Float.parseFloat(credito.trim());
								// Mode 2 needs a second reply line. With only one line, get(1)
								// throws, and the catch turns that into "Sync".
								callBar.setText(" " + response.get(0) + " " + response.get(1));
							} catch (Exception e) {
								callBar.setText("Sync");
							}
						}

					}
				} else {
					// A missing or empty reply shows the credit_na text, whatever the textview
					// mode.
					if (callBar != null) {//TODO PARA SABER EL SALDO DEL USUARIO
						callBar.setText(R.string.credit_na);
					}
				}

			}
		};
		(new WebServiceRequestTask()).execute(creditRequest);
	}

	/**
	 * Shows free minutes and minutes left, and needs two non-empty reply lines; otherwise nothing
	 * changes. Only the first line is checked as a number, and if it fails both values become
	 * "Sync". For example, lines "60" and "15" with the template "% free, $ left" give "60 free,
	 * 15 left".
	 */
	public static void getFreeMinutes(final String beeNumber, final String beePassword, final Preference minutesLeft, final TextView TV_minutesLeft, final String msg) {
		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);

		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", getDisplayLanguage());

		WebServiceRequest minutesLeftRequest = new WebServiceRequest(URL_FREE_MINUTES, accountData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {
				if (response != null && response.size() > 1 && response.get(0) != null && response.get(1) != null && response.get(0).length() > 0 && response.get(1).length() > 0) {
					String freeMinutes = response.get(0).trim();
					String leftMinutes = response.get(1).trim();
					try {
						Float.parseFloat(freeMinutes);
					}catch (Exception e){
						freeMinutes = "Sync";

						leftMinutes = "Sync";
					}

					if (minutesLeft != null) {
						// Setting the resource summary first and reading it back yields the
						// template text that the replacements then work on. String.replace treats
						// "%" and "$" literally.
						minutesLeft.setSummary(R.string.free_minutes_left_text);
						minutesLeft.setSummary(minutesLeft.getSummary().toString().replace("%", freeMinutes).replace("$", leftMinutes));
					} else {
						// With no Preference, the caller must pass both a TextView and the msg
						// template.
						TV_minutesLeft.setText(msg.toString().replace("%", freeMinutes).replace("$", leftMinutes));
					}
				}
			}
		};
		(new WebServiceRequestTask()).execute(minutesLeftRequest);
	}
	//TODO consulta de precio
	public static void getPriceCall(final Activity activity, String beeNumber, String beePassword, String friendNumber, final TextView text_view) {
		// Asks for the call rate to a contact number and shows it in the given view.
		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);
		String friend = "";

		String code = SettingsHelper.getStringPreference(activity, "region_code", "");
		// The raw input is first reduced to a phone number, then expanded using the stored
		// "region_code". If expansion returns null, the reduced form is sent instead.
		String friend_gui = PhoneNumberHelper.getPhoneNumberFromString(friendNumber);
		friend = PhoneNumberHelper.getFullCleanPhoneNumber(friend_gui, code);

		if (friend != null) {
			accountData.put("friend", friend);
		} else {
			accountData.put("friend", friend_gui);
		}

		WebServiceRequest PriceCall = new WebServiceRequest(URL_READ_PRICE, accountData, null, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

				if (response != null && response.size() > 0) {
					// With two or more lines, the first two are joined by a space and the rest are
					// ignored. One line is shown with a trailing space, and an empty reply leaves
					// the text as it was.
					if (response.size() > 1) {
						if (text_view != null) {
							text_view.setText(response.get(0) + " " + response.get(1));
						}
					} else if (response.size() == 1) {
						if (text_view != null) {
							text_view.setText(response.get(0) + " ");
						}
					}
				}

			}
		};
		(new WebServiceRequestTask()).execute(PriceCall);
	}

	/**
	 * Shows a blocking progress dialog until the captcha bitmap arrives. The dialog is dismissed
	 * even when the bitmap is null, but the progress bar then stays in place.
	 */
	public static void getCaptchaImage(final Activity activity, String phoneNumber, String appEmail, final ImageView imageCaptcha, final ProgressBar progressBar) {
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.loading_title), activity.getString(R.string.loading_content), true);

		HashMap<String, String> captchaData = new HashMap<String, String>();

		captchaData.put("telf", phoneNumber);
		captchaData.put("email", appEmail);

		WebServiceRequest captchaRequest = new WebServiceRequest(URL_CAPTCHA, captchaData, null, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(Bitmap response) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (response != null) {
					imageCaptcha.setImageBitmap(response);
					((LinearLayout) progressBar.getParent()).removeView(progressBar);
					imageCaptcha.setVisibility(View.VISIBLE);
				}
			}
		};

		(new WebServiceImageRequestTask()).execute(captchaRequest);
	}
//TODO Para comprobar los amigos de beeztel de los amigos del usario
	public static void sendContactList(final Activity activity, String beeNumber, String beePassword, ArrayList<String> contactsList, final boolean reload, final Runnable r) {
		// Posts the user's contact numbers and flags, in the local database, the contacts and
		// extra numbers found in the reply. The optional runnable runs after every reply,
		// including empty or failed ones.
		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);

		HashMap<String, String> contactsData = new HashMap<String, String>();

		String numbers = "";

		// Each contact is followed by a comma and the final comma is cut, so ["600","700"] becomes
		// "600,700". A null or empty list sends an empty "telf".
		if (contactsList != null && contactsList.size() > 0) {
			for (String contact : contactsList) {
				numbers = numbers.trim();
				numbers = numbers + contact + ",";
			}

			// We must remove the last comma
			numbers = numbers.substring(0, numbers.length() - 1);
		}

		contactsData.put("telf", numbers);

		WebServiceRequest sendContactListRequest = new WebServiceRequest(URL_FRIENDS, accountData, contactsData, PROTOCOL.HTTP, METHOD.POST, false) {
			@Override
			public void run(ArrayList<String> response) {
				// A fixed nine-digit local number is expanded with the region code only to measure
				// the prefix length. For example, a 13-character result gives corte 4.
				String telefono_falso ="666666666";
				String code = SettingsHelper.getStringPreference(activity, "region_code", "");
				// Length of the country prefix added to a local number
				String fullPhone = PhoneNumberHelper.getFullCleanPhoneNumber(telefono_falso, code);
				int corte =  fullPhone.length() -telefono_falso.length();

         // Database changes happen only when the first reply line is non-empty.
         if (response != null && response.size() > 0 && response.get(0).length() > 0) {
					// Opens the app's own contacts database through its helper at schema version
					// 32.
					bbdd_beeztel beeztel_DB = new bbdd_beeztel(activity, "com.melsalia.free.db.propio", null, 32);
					SQLiteDatabase db;

                    try {
                        db = beeztel_DB.getWritableDatabase();

						// Every flag is reset to 'false' first, so numbers missing from this reply
						// lose their mark.
						db.execSQL("update tlf_adicionales set beeztel='false'");
						db.execSQL("update contacts2 set beeztel='false'");

						String res = "(";
						ArrayList<Object> resValues = new ArrayList<Object>();
						for (String line : response) {
							line = line.trim();

							try{
								// Lines that start with the same two characters as the expanded
								// sample lose their first corte characters; all other lines get
								// "00" in front. With fullPhone starting "00" and corte 4,
								// "00111222333" becomes "1222333" and "111222333" becomes
								// "00111222333". A line shorter than corte makes substring throw,
								// and the line is then kept unchanged.
								if(line.startsWith(fullPhone.substring(0,2)))
								{
								line = line.substring(corte);
								}
							    else
							    {line = "00" + line;
								}
							}catch(StringIndexOutOfBoundsException ex)
							{
							}



							// Each reply line adds one "?" placeholder, so the values are bound as
							// arguments rather than pasted into the SQL.
							res = res.concat("?,");
							// All-digit lines are bound as Long and others as String. Leading
							// zeros therefore vanish: "0044123" binds as 44123.
							resValues.add(toSqlNumber(line));
						}
						// Drops the trailing comma and closes the list, so three lines give
						// "(?,?,?)".
						res = res.substring(0, res.length() - 1);
						res = res.concat(")");
						Object[] resArgs = resValues.toArray();
						// markContacts uses the placeholder list twice, so its argument array is
						// the values repeated: [a,b] becomes [a,b,a,b].
						Object[] markContactsArgs = new Object[resArgs.length * 2];
						System.arraycopy(resArgs, 0, markContactsArgs, 0, resArgs.length);
						System.arraycopy(resArgs, 0, markContactsArgs, resArgs.length, resArgs.length);

						String markContacts = "update contacts2 set beeztel='true' where id_contact=(SELECT id_sec FROM tlf_adicionales WHERE tlf IN " + res + ") OR _id IN " + res;
						String markNumbers = "update tlf_adicionales set beeztel='true' where tlf IN " + res + ";";
						String markContactsOfNumbers = "update contacts2 set beeztel='true' WHERE id_contact IN (SELECT id_sec FROM tlf_adicionales WHERE beeztel='true');";

						// The order matters: markContactsOfNumbers selects contacts through
						// numbers that markNumbers has just flagged, so it must run last.
						db.execSQL(markContacts, markContactsArgs);
						db.execSQL(markNumbers, resArgs);
						db.execSQL(markContactsOfNumbers);
						db.close();
						// After the database is closed, the conversation refresh task runs with
						// the application context.
						if (activity != null) {
							(new UpgradeActiveConversation(activity.getApplicationContext())).execute();
						}
						// A reload restarts the activity with its own intent and then finishes the
						// current instance.
						if (reload) {
							Intent inten = activity.getIntent();
							activity.startActivity(inten);
							activity.finish();
						}

					} catch (SQLiteException e) {
						beeztel_DB.close();
					}
				}

				if (r != null) {
					r.run();
				}
			}
		};

		(new WebServiceRequestTask()).execute(sendContactListRequest);
	}
	
	
	public static void checkBeeztelFriends(final Context contacts, String beeNumber, String beePassword, String contactsList){
						
				// Posts a list the caller has already joined to the friends endpoint. It then
				// broadcasts action "contactList.gross.mode": with the reply lines under
				// "contactBeez" when there are any, and with no extra otherwise, so receivers get
				// a broadcast for every reply.
				HashMap<String, String> accountData = new HashMap<String, String>();
				accountData.put("bee", beeNumber);
				accountData.put("pass", beePassword);

				HashMap<String, String> contactsData = new HashMap<String, String>();
				contactsData.put("telf", contactsList);
				
				WebServiceRequest sendContactListRequest = new WebServiceRequest(URL_FRIENDS, accountData, contactsData, PROTOCOL.HTTP, METHOD.POST, false) {
					@Override
					public void run(ArrayList<String> response) {
						if (response != null && response.size() > 0) {		
							Intent contactPhoneChargued = new Intent("contactList.gross.mode");
							contactPhoneChargued.putStringArrayListExtra("contactBeez", response);
							contacts.sendBroadcast(contactPhoneChargued);															
						}else{
							Intent contactPhoneChargued = new Intent("contactList.gross.mode");
							contacts.sendBroadcast(contactPhoneChargued);
						}
					}
				};
				
				(new WebServiceRequestTask()).execute(sendContactListRequest);
	}
	
	//TODO Callback
	public static void launchCallBack(final String destino, final String origen, String beeNumber, String beePassword, final Activity activity, final int tipo) {
		// Asks the server to start a call-back from origen to destino. The progress dialog is
		// shown only when an activity is given; tipo 3 uses the "give call" texts and also sends
		// "tipo"=1.
		ProgressDialog dialogInstance = null;
		if (activity != null) {
			if (tipo == 3) {
				dialogInstance = ProgressDialog.show(activity, activity.getString(R.string.give_call_ajustes), activity.getString(R.string.give_call_send), true);
			} else {
				dialogInstance = ProgressDialog.show(activity, activity.getString(R.string.callback_string), activity.getString(R.string.launching_callback), true);
			}
		}
		// A final copy is needed because the anonymous callback and the delayed runnable both
		// capture the dialog.
		final ProgressDialog dialog = dialogInstance;
		// Codificamos el destino
		HashMap<String, String> unencryptedData = new HashMap<String, String>();

		// The destination is sent as "td=<number>", encrypted by CryptHelper into "x2", while
		// origen goes in the credentials map as "to".
		String phone = "td=" + destino;
		phone = CryptHelper.encryptString(phone);
		unencryptedData.put("x2", phone);

		if (tipo == 3) {
			unencryptedData.put("tipo", "1");
		}

		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("to", origen);
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);
		WebServiceRequest callBackRequest = new WebServiceRequest(URL_CALLBACK, accountData, unencryptedData, PROTOCOL.HTTP, METHOD.POST, false) {
			@Override
			public void run(ArrayList<String> response) {

				// Dismissal is guarded because the activity may already be gone; the exception is
				// only logged.
				try {
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				} catch (Exception e) {
					Log.e("Webservice Requeste Helper", " View Not Attached on 1511");
				}

				if (response != null && response.size() > 0) {
					String respuesta = response.get(0);
					// -1: no balance left
					if (respuesta.trim().length() > 0 && respuesta.equalsIgnoreCase("-1") && activity != null) {
						LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.no_saldo_alert, null);
						Button buttonOkCall =  (Button) layout.findViewById(R.id.ok_button_NC);
						Button buttonCancelCall =  (Button) layout.findViewById(R.id.cancel_button_nc);
						TextView infoPanel = (TextView) layout.findViewById(R.id.calltitle_info);
						// These shared static fields are replaced on every no-balance reply.
						builder = new AlertDialog.Builder (activity);
						builder.setView(layout);
						alertDialog = builder.create();
						// Call-back types 2 and 3 hide the cancel button and show the call-back
						// balance message instead.
						if(tipo == 2 || tipo==3){
							buttonCancelCall.setVisibility(View.GONE);
							infoPanel.setText(activity.getString(R.string. no_saldoCallBack_summary));
						}
						try{
						alertDialog.show();}
						catch (Exception e){
							Log.e(THIS_FILE, e.getMessage());
						}
						buttonOkCall.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								// For type 1, the OK button selects recharge tab 0 and removes the
								// fixed number through CallBack.deleteContact; cancel does only
								// the removal.
								if(tipo == 1){
									SipHome.setRecargarTab(0);
									CallBack.deleteContact("34900000000");
								}
								
							}
						});
						buttonCancelCall.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								if(tipo == 1){
									CallBack.deleteContact("34900000000");
								}
								
							}
						});
					}
				}
			}
		};
		(new WebServiceRequestTask()).execute(callBackRequest);

		// Whatever the reply, 6000 ms later the call is written to the call history under the
		// callback_string label, and the dialog is closed if it is still up. Errors here are
		// ignored, and this runs only when a dialog was created, which needs an activity.
		if (dialog != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						CallBack.insertHistoryCallRegister(destino, activity.getApplicationContext(), activity.getString(R.string.callback_string));
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
					}

				}
			}, 6000);
		}
	}


	/**
	 * Loads any image address into the view with no parameters or dialog. On success it detaches
	 * the progress bar, which must sit in a LinearLayout, and shows the image.
	 */
	public static void getImage(Activity activity, String imageURL, final ImageView imageView, ProgressBar progressBar) {
		Log.d(THIS_FILE, "getImage(" + imageURL + ") // Start.");

		WebServiceRequest captchaRequest = new WebServiceRequest(imageURL, null, null, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(Bitmap response) {

				if (response != null) {
					imageView.setImageBitmap(response);
					((LinearLayout) progressBar.getParent()).removeView(progressBar);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		};

		(new WebServiceImageRequestTask()).execute(captchaRequest);
	}


	/**
	 * Fetches the numeric user id and stores it under "user_id". The referral string is read and
	 * removed before the request is sent, so it is forwarded at most once even if the request
	 * fails.
	 */
	public static void getUserID(final Context context, final String beeNumber, final String beePassword, final Activity activity) {
		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", getDisplayLanguage());

		String utmSources = SettingsHelper.getStringPreference(context, "referral_instaler", "");
		SettingsHelper.removePreference(context, "referral_instaler");
		Log.e("Hola", "El utm source despues de borrar es...");
		HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee", beeNumber);
		accountData.put("pass", beePassword);

		if (utmSources != null && utmSources.length() > 0) {
			try {
				// The referral string is URL-decoded, split on "&" and then on "=", and only the
				// four utm_ keys are kept. For example, "utm_source=abc&utm_medium=cpc&x=1" sends
				// utm_source=abc and utm_medium=cpc. For "a=b=c", only "b" is taken as the value.
				utmSources = URLDecoder.decode(utmSources, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				Log.e(THIS_FILE, "Error al decodificar utmSources");
			}
			String[] utms = utmSources.split("&");
			for (String utm : utms) {
				String[] parts = utm.split("=");
				if (parts.length > 1) {
					String name = parts[0];
					if (name.equals("utm_source") || name.equals("utm_medium") || name.equals("utm_content") || name.equals("utm_campaign")) {
						unencryptedData.put(name.trim(), parts[1].trim());
					}
				}
			}
		}

		WebServiceRequest userIDRequest = new WebServiceRequest(URL_USERID, accountData, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {

				// A successful reply registers the push id under action 0 with the new user id.
				// When an activity is given, it also reports step "5" through sendPix, reading
				// back the id it has just stored.
				if (response != null && response.size() > 0 && response.get(0) != null) {
					SettingsHelper.setPreference(context, "user_id", response.get(0));

					WebServiceRequestHelper.GCM_google(context, response.get(0), SipHome.regId, 0);
					if (activity != null) {
						String device = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
						String android_version = "android-" + android.os.Build.VERSION.RELEASE;
						String connectionType = IntroMain.getTypeOfNetwork(activity);
						String versionName = "";
						PackageInfo pInfo;
						try {
							pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
							versionName = pInfo.versionName;
						} catch (NameNotFoundException e1) {
							e1.printStackTrace();
						}
						String id = SettingsHelper.getStringPreference(context, "user_id", "");
						WebServiceRequestHelper.sendPix(context, connectionType, device, versionName, "5", id, android_version);
					}
				} else {
					System.out.print("Respuesta2 fallo");
				}
			}
		};
		(new WebServiceRequestTask()).execute(userIDRequest);
	}

	/**
	 * Loads promotional text: every reply line is followed by a newline and the progress bar is
	 * detached. An empty or null reply changes nothing.
	 */
	public static void getPromo(Activity activity, final TextView textView, final ProgressBar progressBar) {
		HashMap<String, String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("lang", getDisplayLanguage());

		WebServiceRequest promoRequest = new WebServiceRequest(URL_PROMO, null, unencryptedData, PROTOCOL.HTTP, METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {
				if (response != null && response.size() > 0 && response.get(0) != null) {
					((LinearLayout) progressBar.getParent()).removeView(progressBar);
					String promoText = "";
					for (String line : response) {
						promoText += line + "\n";
					}
					textView.setText(promoText);
				}
			}
		};
		(new WebServiceRequestTask()).execute(promoRequest);
	}

	/**
	 * Returns a Long for digit strings and the original String otherwise. "0012" gives 12L, and
	 * "12a" stays "12a".
	 */
	private static Object toSqlNumber(String value) {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * Hashes the message's default-charset bytes with SHA-1 into 40 lowercase hex characters, then
	 * Base64-encodes those characters. The result is always a 56-character string.
	 */
	public static String createSHa1(String message) throws NoSuchAlgorithmException {
		try {
			String hash = "";
			byte[] buffer = message.getBytes();
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(buffer);
			byte[] digest = md.digest();
			for (byte digestByte : digest) {
				int b = digestByte & 0xff;
				// Single-digit bytes get a leading zero, so 0x0a becomes "0a" and every byte
				// contributes exactly two characters.
				if (Integer.toHexString(b).length() == 1) {
					hash += "0";
				}
				hash += Integer.toHexString(b);
			}
			String encoded = Base64.encodeBytes(hash.getBytes());
			// Re-reading the Base64 output as UTF-8 leaves its ASCII characters unchanged. The
			// method returns null only if UTF-8 is unsupported.
			encoded = new String(encoded.getBytes(), "UTF-8");
			return encoded;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
