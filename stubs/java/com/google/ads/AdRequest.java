// Stand-in for the AdMob SDK (an ad service that can't be had): a request that no ad answers.
package com.google.ads;

public class AdRequest {
    public enum ErrorCode { NO_FILL }
}
