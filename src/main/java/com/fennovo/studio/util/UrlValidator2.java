package com.fennovo.studio.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tells web addresses from other text: an http or https URL whose host has a dot, with no spaces.
 */
public final class UrlValidator2 {
    private UrlValidator2() {
    }

    public static boolean isValidUrl(String text) {
        if (text == null || !text.matches("(?i)https?://\\S+")) {
            return false;
        }
        try {
            String host = new URL(text).getHost();
            return host.contains(".") && !host.startsWith(".") && !host.endsWith(".");
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
