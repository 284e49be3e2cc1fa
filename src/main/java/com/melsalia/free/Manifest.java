/*
 * Defines the string constants for the app's custom cloud-messaging permission and the two
 * platform SIP permissions it uses.
 */
package com.melsalia.free;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melsalia.free.permission.C2D_MESSAGE";
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
