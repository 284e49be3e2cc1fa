// Stand-in for the Aarki SDK (an ad service that can't be had): its offer wall cannot be shown, so
// launching it opens nothing.
package com.aarki;

import android.app.Activity;

public final class AarkiOfferActivity {
    public static void launch(Activity activity, String placementId) {
    }
}
