/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: no ad is ever
 * loaded or shown. Members keep the names the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** No fill: the code the real SDK reports when it has no ad to serve. */
    private static final int ERROR_CODE_NO_FILL = 3;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loading always ends without an ad. */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void show() {
    }
}
