package com.fennovo.studio.util;

import java.util.Date;
import java.util.Locale;

/**
 * Durations as text: parse reads "hh:mm:ss", "mm:ss" or "ss" into a Date counted from the epoch
 * (UTC), so getTime() / 1000 is the length in seconds; the format methods write a length in
 * milliseconds.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Throws NumberFormatException for text that is not one to three ':'-separated numbers. */
	public static Date parse(String text) {
		String[] parts = text.trim().split(":");
		if (parts.length > 3) {
			throw new NumberFormatException("not a duration: " + text);
		}
		long seconds = 0;
		for (String part : parts) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return new Date(seconds * 1000);
	}

	public static String formatWithHours(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static String formatWithoutHours(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
