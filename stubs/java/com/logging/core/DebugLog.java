/*
 * Stand-in for the logging library's front door (com.logging.core): one DebugLog for every logger
 * name the app uses. Messages below the configured level, or rejected by a filter, are dropped;
 * the rest go to logcat and, once init was called, to the file writer.
 */
package com.logging.core;

import android.util.Log;

import com.logging.core.filter.LogFilter;
import com.logging.core.printer.LogFilePrinter;
import com.logging.core.printer.LogPrinter;
import com.logging.core.printer.file.FileLogWriter;

public final class DebugLog {
    private static LogConfig config = new LogConfig.LogConfigBuilder().build();
    private static LogPrinter printer = new LogPrinter();
    private static LogFilePrinter filePrinter;
    private static FileLogWriter writer;

    private DebugLog() {
    }

    public static void init(LogConfig logConfig, LogPrinter logPrinter, LogFilePrinter logFilePrinter,
            FileLogWriter fileLogWriter) {
        config = logConfig;
        printer = logPrinter;
        filePrinter = logFilePrinter;
        writer = fileLogWriter;
    }

    public static void verbose(String message) {
        print(Log.VERBOSE, message);
    }

    public static void debug(String message) {
        print(Log.DEBUG, message);
    }

    public static void info(String message) {
        print(Log.INFO, message);
    }

    public static void warn(String message) {
        print(Log.WARN, message);
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    private static void print(int level, String message) {
        if (level < config.logLevel) {
            return;
        }
        String text = String.valueOf(message);
        for (LogFilter filter : config.filters) {
            if (filter.reject(text)) {
                return;
            }
        }
        printer.print(level, config.tag, text);
        if (filePrinter != null) {
            filePrinter.print(writer, level, config.tag, text);
        }
    }
}
