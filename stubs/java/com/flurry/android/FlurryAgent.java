// Stand-in for the Flurry SDK (an analytics service that can't be had): nothing is sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void setUserId(String id) {
    }
}
