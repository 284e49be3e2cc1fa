/*
 * Holds one chat message for display and storage: its text, sender name and address, a numeric
 * date with a formatted time string, an id, a cell-layout type and a status, all read and written
 * through plain getters and setters.
 */
package com.melsalia.free.sms;

public class MessageData {

	private String      message;
	private long        dateTime;
	private int 		messageStatus;
	private int			id_message;
	private String 		senderAddress;
	private String 		senderName;
	private String		time;
	private int			typeCell;

	/**
	 * Values for typeCell, which choose how a message row is shown. They reuse the numbers of the
	 * status values below, so the two groups can't be told apart by value alone.
	 */
	public static final int HEAD_MESSAGE 	= 1;
	public static final int PART_OFF_MESSAGE = 2;
	public static final int SENDING_MSG		= 3;
	public static final int SENT_MSG		= 4;
	public static final int NO_SENT_MSG		= 5;
	public static final int INFO_MESSAGE	= 6;
	
	/**
	 * Values for messageStatus on incoming messages; SMSReceiver stores new ones as
	 * RECEIVED_MSG_NO_SHOWED.
	 */
	public static final int RECEIVED_MSG_NO_SHOWED	= 1;
	public static final int RECEIVED_MSG_SHOWED	    = 2;
    
    public MessageData(String msg, long date, String timer, String number, String senderName, int typeOfCell, int id_msg, int statusMSG)
    {
    	this.message		=	msg;
    	this.dateTime 		= 	date;
    	this.time			=	timer;
    	this.senderName		=	senderName;
    	this.senderAddress	=	number;
    	this.typeCell		=	typeOfCell;
    	this.id_message		=	id_msg;
    	this.messageStatus	=	statusMSG;
    }
    
    /**
     * Leaves dateTime at 0 and time and senderAddress null, so callers of this form get no date,
     * time or address.
     */
    public MessageData(String msg, String msgSender, int id_msg, int typeOfCell, int statusMSG)
    {
    	this.message		=	msg;
    	this.senderName		= 	msgSender;
    	this.id_message		=	id_msg;
    	this.typeCell		=	typeOfCell;
    	this.messageStatus	= 	statusMSG;
    }
    
    public int getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

	public int getId() {
		return id_message;
	}

	public void setId(int id_message) {
		this.id_message = id_message;
	}

	public String getMessage() {
		return message;
	}

	public long getDate() {
		return dateTime;
	}
	
	public String getTime() {
		return time;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDate(long date) {
		this.dateTime = date;
	}
	
    public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Reads and writes senderName, the display name, not the sender's address.
	 */
	public String getSender() {
		return senderName;
	}
    
	public void setSender(String sender) {
		this.senderName = sender;
	}

	public int getTypeCell() {
		return typeCell;
	}

	public void setTypeCell(int typeCell) {
		this.typeCell = typeCell;
	}

}
