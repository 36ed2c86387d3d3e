/*
 * Stand-in for the ad consent SDK (com.consent.sdk), which is not served: a plain record of the
 * consent state.
 */
package com.consent.sdk;

public class AdConsentInfo {
    public final boolean personalizedAds;

    public AdConsentInfo(boolean personalizedAds) {
        this.personalizedAds = personalizedAds;
    }
}
