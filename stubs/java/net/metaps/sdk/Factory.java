// Stand-in for the Metaps SDK (an ad service that can't be had): its offer wall cannot be shown.
package net.metaps.sdk;

import android.app.Activity;

public final class Factory {
    public static void initialize(Activity activity, Object receiver, String clientId, String applicationId,
            String applicationKey, int mode) {
    }

    public static void launchOfferWall(Activity activity, String userId, String scenario) {
    }

    public static void runInstallReport() {
    }
}
