// Stand-in for the SponsorPay SDK (an ad service that can't be had): the install report goes nowhere.
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;

public final class SponsorPayAdvertiser {
    public static void register(Context context) {
    }
}
