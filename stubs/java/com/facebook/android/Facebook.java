// Stand-in for Facebook's old Android SDK (a sign-in service that can't be had): its dialog cannot
// open here, so every dialog is reported as cancelled.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onCancel();
    }
}
