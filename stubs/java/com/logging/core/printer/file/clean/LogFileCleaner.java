/*
 * Stand-in for the logging library's file cleaner (com.logging.core): deletes log files older
 * than a week.
 */
package com.logging.core.printer.file.clean;

import java.io.File;

public class LogFileCleaner {
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    public void clean(File dir, long now) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (now - file.lastModified() > MAX_AGE_MS) {
                file.delete();
            }
        }
    }
}
