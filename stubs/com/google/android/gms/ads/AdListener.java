// Stand-in for the Google Mobile Ads listener (see AdView).
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only these two callbacks exist here; the SDK's AdListener also has onAdLoaded and
     * onAdOpened.
     */
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
