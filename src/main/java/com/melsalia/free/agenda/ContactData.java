package com.melsalia.free.agenda;

/** One contact of the agenda: its id, name and whether it has a photo. */
public class ContactData {
	private final int idContact;
	private final String name;
	private final String hasPhoto;

	public ContactData(int idContact, String name, String hasPhoto) {
		this.idContact = idContact;
		this.name = name;
		this.hasPhoto = hasPhoto;
	}

	public int getIdUser() {
		return idContact;
	}

	public String getUserName() {
		return name;
	}

	public String getHasPhoto() {
		return hasPhoto;
	}
}
