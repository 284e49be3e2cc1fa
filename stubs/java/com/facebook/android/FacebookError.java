// Stand-in for Facebook's old Android SDK (a sign-in service that can't be had): a server error.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
