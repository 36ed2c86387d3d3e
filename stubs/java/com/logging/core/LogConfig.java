/*
 * Stand-in for the logging library's configuration (com.logging.core): a small working
 * replacement holding the level, tag and filters that DebugLog honours.
 */
package com.logging.core;

import com.logging.core.filter.LogFilter;

import java.util.ArrayList;
import java.util.List;

public class LogConfig {
    final int logLevel;
    final String tag;
    final List<LogFilter> filters;

    private LogConfig(LogConfigBuilder builder) {
        logLevel = builder.logLevel;
        tag = builder.tag;
        filters = builder.filters;
    }

    public static class LogConfigBuilder {
        private int logLevel = android.util.Log.VERBOSE;
        private String tag = "DebugLog";
        private final List<LogFilter> filters = new ArrayList<>();

        public LogConfigBuilder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public LogConfigBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Keeps the defaults: every level from VERBOSE, tag "DebugLog", no filter. */
        public LogConfigBuilder enableDefaults() {
            return this;
        }

        public LogConfigBuilder addFilter(LogFilter filter) {
            filters.add(filter);
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
