/*
 * Stand-in for the logging library's file writer (com.logging.core): appends formatted lines to
 * one file a day in the given folder, cleaning old files when it starts. A folder that cannot be
 * written is skipped quietly.
 */
package com.logging.core.printer.file;

import com.logging.core.printer.file.clean.LogFileCleaner;
import com.logging.core.printer.file.format.LogMessageFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogWriter {
    private final File dir;
    private final LogMessageFormatter formatter;
    private final LogFileCleaner cleaner;
    private boolean cleaned;

    private FileLogWriter(FileLogWriterBuilder builder) {
        dir = new File(builder.dir);
        formatter = builder.formatter;
        cleaner = builder.cleaner;
    }

    public synchronized void write(int level, String tag, String message) {
        long now = System.currentTimeMillis();
        if (!cleaned && cleaner != null) {
            cleaner.clean(dir, now);
            cleaned = true;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        String name = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) + ".log";
        try (Writer out = new FileWriter(new File(dir, name), true)) {
            out.write(formatter.format(now, level, tag, message));
            out.write('\n');
        } catch (IOException ignored) {
            // Logging never breaks the caller.
        }
    }

    public static class FileLogWriterBuilder {
        private final String dir;
        private LogMessageFormatter formatter = new LogMessageFormatter();
        private LogFileCleaner cleaner;

        public FileLogWriterBuilder(String dir) {
            this.dir = dir;
        }

        public FileLogWriterBuilder setFormatter(LogMessageFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public FileLogWriterBuilder setCleaner(LogFileCleaner cleaner) {
            this.cleaner = cleaner;
            return this;
        }

        public FileLogWriter build() {
            return new FileLogWriter(this);
        }
    }
}
