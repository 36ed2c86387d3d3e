/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: no ad is ever
 * loaded or shown. Members keep the names the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        // Nothing to start: this stand-in serves no ads.
    }
}
