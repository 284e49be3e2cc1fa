/*
 * Turns the SIP service's current registration state into what a menu row shows for the account: a
 * label, an indicator drawable, whether calls can be placed, and a status text. getAccountDisplay
 * reads the state once and fills a new AccountStatusDisplay on each call.
 */
package com.melsalia.free.utils;

import android.content.Context;

import com.melsalia.free.R;
import com.melsalia.free.service.SipService;

/**
 * What the menus show of the SIP account: its registration, as SipService holds it.
 */
public class AccountListUtils {

	/**
	 * Filled only by getAccountDisplay; availableForCalls keeps its default false unless the state
	 * is REGISTERED.
	 */
	public static final class AccountStatusDisplay {
		public boolean availableForCalls;
		public String statusLabel;
		public int checkBoxIndicator;
		/** The connecting string while the account registers, else the status label. */
		public String accountStatusText;
	}

	/** Only account 1 exists. */
	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		int state = SipService.getRegistrationState();
		switch (state) {
		case SipService.REGISTERED:
			display.availableForCalls = true;
			display.statusLabel = context.getString(R.string.acct_registered);
			display.checkBoxIndicator = R.drawable.ic_indicator_on;
			break;
		case SipService.REGISTERING:
			display.statusLabel = context.getString(R.string.acct_registering);
			display.checkBoxIndicator = R.drawable.ic_indicator_yellow;
			break;
		case SipService.FAILED:
			display.statusLabel = context.getString(R.string.acct_regfailed);
			display.checkBoxIndicator = R.drawable.ic_indicator_red;
			break;
		// Any state besides the three named ones shows as unregistered with the off indicator.
		default:
			display.statusLabel = context.getString(R.string.acct_unregistered);
			display.checkBoxIndicator = R.drawable.ic_indicator_off;
			break;
		}
		// Tests the same state value read above, so the text matches the label in every case but
		// registering.
		display.accountStatusText = state == SipService.REGISTERING ? context.getString(R.string.connecting) : display.statusLabel;
		return display;
	}
}
