package com.melsalia.free.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.melsalia.free.utils.Log;

/**
 * What the device knows of its user: the e-mail account, the SIM's number and the installed apps.
 */
public class InfoHelper {
	private static final String THIS_FILE = "InfoHelper";

	/** The first account whose name is an e-mail address, or "". */
	public static String getEmailAccount(Context context) {
		try {
			for (Account account : AccountManager.get(context).getAccounts()) {
				if (account.name != null && account.name.contains("@")) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			Log.e(THIS_FILE, "no access to the accounts", e);
		}
		return "";
	}

	/** The SIM's own number, or null when the provider does not give it. */
	public static String getPhoneNumberFromProvider(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager == null ? null : telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			Log.e(THIS_FILE, "no access to the phone number", e);
			return null;
		}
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
