package com.melsalia.free.api;

import android.net.Uri;

/**
 * Names shared by the app's parts. CALLLOG_URI is the call history, served by db.CallLogProvider.
 */
public final class SipManager {
	public static final String AUTHORITY = "com.melsalia.free.db";
	public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllogs");
}
