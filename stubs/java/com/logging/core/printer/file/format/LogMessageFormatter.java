/*
 * Stand-in for the logging library's line formatter (com.logging.core).
 */
package com.logging.core.printer.file.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogMessageFormatter {
    private static final String LEVELS = "??VDIWEA";

    public String format(long time, int level, String tag, String message) {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        char letter = level >= 0 && level < LEVELS.length() ? LEVELS.charAt(level) : '?';
        return when + " " + letter + "/" + tag + ": " + message;
    }
}
