// Stand-in for the Aarki SDK (an ad service that can't be had): keeps the user id.
package com.aarki;

public final class AarkiContact {
    static String userId;

    public static void setUserId(String id) {
        userId = id;
    }
}
