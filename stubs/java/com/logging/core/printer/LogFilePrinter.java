/*
 * Stand-in for the logging library's file printer (com.logging.core): hands each line to the
 * FileLogWriter that DebugLog was given.
 */
package com.logging.core.printer;

import com.logging.core.printer.file.FileLogWriter;

public class LogFilePrinter {
    public void print(FileLogWriter writer, int level, String tag, String message) {
        if (writer != null) {
            writer.write(level, tag, message);
        }
    }
}
