// Stand-in for the Aarki SDK (an ad service that can't be had): the user id goes nowhere.
package com.aarki;

public final class AarkiContact {
    public static void setUserId(String id) {
    }
}
