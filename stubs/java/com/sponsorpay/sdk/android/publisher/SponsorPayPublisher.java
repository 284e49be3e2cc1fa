// Stand-in for the SponsorPay SDK (an ad service that can't be had): its offer wall is a plain
// view of the wall's address, with the user id.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SponsorPayPublisher {
    public static Intent getIntentForOfferWallActivity(Context context, String userId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://offerwall.sponsorpay.example/?uid=" + Uri.encode(userId)));
    }
}
