/*
 * Stand-in for the ad consent SDK (com.consent.sdk), which is not served: the consent state,
 * which its callers only hold.
 */
package com.consent.sdk;

public class AdConsentInfo {
}
