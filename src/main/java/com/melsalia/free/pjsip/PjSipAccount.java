package com.melsalia.free.pjsip;

/** The SIP account's settings that other parts read. */
public class PjSipAccount {
	/** Set by SipHome: the account runs on a tablet. */
	public static boolean tablet = false;
}
