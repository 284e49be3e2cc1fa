package com.melsalia.free.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of a SIP address, with or without a display name and angle brackets:
 * "Ana" <sip:600111222@host>, <sip:600111222@host> or sip:600111222@host.
 */
public final class SipUri {
	// Group 1 the scheme, 2 the user, 3 the host (optional).
	private static final Pattern SIP_URI = Pattern.compile("^[^<]*<?(sips?):([^@>;]+)(?:@([^>;]+))?.*$");

	/**
	 * The user part of a SIP address, e.g. "600111222"; anything else, such as a plain number, is
	 * returned as is.
	 */
	public static String getDisplayedSimpleContact(String uri) {
		if (uri == null) {
			return null;
		}
		Matcher m = SIP_URI.matcher(uri);
		return m.matches() ? m.group(2) : uri;
	}

	/**
	 * The address without scheme, display name and brackets: "user@host". Anything else is returned
	 * as is; includeScheme is not used.
	 */
	public static String getCanonicalSipContact(String uri, boolean includeScheme) {
		if (uri == null) {
			return null;
		}
		Matcher m = SIP_URI.matcher(uri);
		if (!m.matches()) {
			return uri;
		}
		return m.group(2) + (m.group(3) != null ? "@" + m.group(3) : "");
	}
}
