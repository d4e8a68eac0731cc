// Stand-in for the Google Mobile Ads banner: an ad service is not rebuilt here, so no ad ever loads
// and every load reports a failure to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    /**
     * This AdView is a plain View with no children, unlike the SDK's AdView, which is a ViewGroup
     * that hosts the ad.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // posted, so that a listener set right after loadAd still hears it
    public void loadAd(AdRequest adRequest) {
        post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
