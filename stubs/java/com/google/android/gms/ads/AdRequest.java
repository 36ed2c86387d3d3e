/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: no ad is ever
 * loaded or shown. Members keep the names the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
