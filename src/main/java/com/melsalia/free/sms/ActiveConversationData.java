/*
 * Holds one row of data for the list of active conversations: the contact's address and name, a
 * time both as text and as a long, the unread count, the last message body and its type, the
 * contact id and whether a photo exists. Every value is set in the constructor and can be replaced
 * through its setter, and the class does no validation or formatting of its own.
 */
package com.melsalia.free.sms;

/**
 * 
 * clase contenedora de datos relacionados con la lista de las conversaciones activas
 * 
 *
 */
public class ActiveConversationData {

	private String userAddress;
	
	private String userName;
	
	/**
	 * The text form kept here and the numeric timeDate are stored separately, and nothing in this
	 * class keeps the two in step.
	 */
	private String  time;
	
	private int smsNoLeidos;
	
	private String lastMsg;
	
	private long idContact;
	
	private boolean hasPhoto;
	
	private int lastTypeSms;
	
	private long timeDate;
	
	/**
	 * idContact arrives as a boxed Long and is stored in a primitive long, so passing null throws
	 * NullPointerException during construction.
	 */
	public ActiveConversationData( String userAddress, String name, String time, int unRead,
			String bodyMsg , boolean hasPhoto, Long idContact, int type, long timeDate){
		
		this.userAddress = userAddress;
		this.userName = name;
		this.time = time;
		this.smsNoLeidos = unRead;
		this.lastMsg = bodyMsg;
		this.idContact = idContact;
		this.hasPhoto = hasPhoto;
		this.lastTypeSms = type;
		this.timeDate = timeDate;
	}
	

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String geTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getSmsNoLeidos() {
		return smsNoLeidos;
	}

	public void setSmsNoLeidos(int smsNoLeidos) {
		this.smsNoLeidos = smsNoLeidos;
	}


	public long getIdContact() {
		return idContact;
	}


	public void setIdContact(long idContact) {
		this.idContact = idContact;
	}


	public boolean hasPhoto() {
		return hasPhoto;
	}


	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}


	public int getLastTypeSms() {
		return lastTypeSms;
	}


	public void setLastTypeSms(int lastTypeSms) {
		this.lastTypeSms = lastTypeSms;
	}


	public long getTimeDate() {
		return timeDate;
	}


	public void setTimeDate(long timeDate) {
		this.timeDate = timeDate;
	}

}
