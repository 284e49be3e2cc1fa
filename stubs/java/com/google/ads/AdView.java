// Stand-in for the AdMob SDK (an ad service that can't be had): the view stays empty and tells
// its listener that no ad came for a requested load.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
    private AdListener listener;
    private boolean requested;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        requested = true;
        reportNoAd();
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        reportNoAd();
    }

    private void reportNoAd() {
        if (requested && listener != null) {
            final AdListener l = listener;
            requested = false;
            post(new Runnable() {
                public void run() {
                    l.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            });
        }
    }

    public void destroy() {
        listener = null;
    }
}
