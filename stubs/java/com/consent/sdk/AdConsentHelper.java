/*
 * Stand-in for the ad consent SDK (com.consent.sdk), which is not served. It answers as for a user
 * outside the EEA: no consent is required.
 */
package com.consent.sdk;

import android.content.Context;

public final class AdConsentHelper {
    private AdConsentHelper() {
    }

    public static boolean isConsentRequired(Context context) {
        return false;
    }

    public static AdConsentInfo getConsentInfo(Context context) {
        return new AdConsentInfo();
    }
}
