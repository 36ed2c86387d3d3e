/*
 * Stand-in for the logging library's logcat printer (com.logging.core).
 */
package com.logging.core.printer;

import android.util.Log;

public class LogPrinter {
    public void print(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
