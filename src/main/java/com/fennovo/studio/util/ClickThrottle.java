package com.fennovo.studio.util;

import android.os.SystemClock;

/**
 * Guards against double taps: a call within the given time of the last one counts as too fast.
 */
public final class ClickThrottle {
    private static long lastClickTime = -1;

    private ClickThrottle() {
    }

    public static synchronized boolean isFastClick(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime >= 0 && now - lastClickTime < intervalMs;
        lastClickTime = now;
        return fast;
    }
}
