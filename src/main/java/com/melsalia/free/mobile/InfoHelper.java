package com.melsalia.free.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * What the device knows of its user: the e-mail account, the SIM's number and the installed apps.
 */
public class InfoHelper {
	/** The first account whose name is an e-mail address, or "". */
	public static String getEmailAccount(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (account.name != null && account.name.contains("@")) {
				return account.name;
			}
		}
		return "";
	}

	/**
	 * The SIM's own number as international digits without "+", e.g. "34655443322"; a national line
	 * is taken as a number of the SIM's country. Null when the provider does not give it.
	 */
	public static String getPhoneNumberFromProvider(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String line = telephonyManager == null ? null : telephonyManager.getLine1Number();
		if (line == null || line.length() == 0) {
			return null;
		}
		String full = PhoneNumberHelper.getFullCleanPhoneNumber(line, telephonyManager.getSimCountryIso().toUpperCase(Locale.ROOT));
		// Without the SIM's country, the line is read as international digits.
		return full != null ? full : PhoneNumberHelper.getPhoneNumberWithoutZerosAndCharacters(line);
	}

	public static boolean isWhatsAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
