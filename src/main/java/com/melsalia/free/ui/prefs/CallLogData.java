package com.melsalia.free.ui.prefs;

/** A contact's name and one of its phone numbers. */
public class CallLogData {
	private final String contactName;
	private final String phoneName;

	public CallLogData(String contactName, String phoneName) {
		this.contactName = contactName;
		this.phoneName = phoneName;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPhoneName() {
		return phoneName;
	}
}
