/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: no ad is ever
 * loaded or shown. Members keep the names the app calls.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
