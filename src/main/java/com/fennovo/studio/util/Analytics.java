package com.fennovo.studio.util;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * Analytics events, each an event name with one key and value, handed to Flurry.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String event, String key, String value) {
        FlurryAgent.logEvent(event, Collections.singletonMap(key, value));
    }

    /** Counts an occurrence of the event. */
    public static void logCountEvent(String event, String key, String value) {
        logEvent(event, key, value);
    }

    /** Records that a user took part in the event. */
    public static void logPersonEvent(String event, String key, String value) {
        logEvent(event, key, value);
    }
}
