/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served: no ad is ever
 * loaded or shown. Members keep the names the app calls.
 */
package com.google.android.gms.ads;

/** Callbacks: a() loaded, b() opened, c() closed, d() left the application. */
public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
