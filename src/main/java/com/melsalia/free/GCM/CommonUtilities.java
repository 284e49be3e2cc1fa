package com.melsalia.free.GCM;

/**
 * Shared GCM constants; SENDER_ID is the project id used when registering for messages.
 */
public class CommonUtilities {

    /** Id del proyecto creado en Google API Console */
    public static final String SENDER_ID = "YOUR_SENDER_ID";

}
