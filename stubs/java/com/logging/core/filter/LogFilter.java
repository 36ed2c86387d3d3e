/*
 * Stand-in for the logging library's filter (com.logging.core): drops every message that holds
 * one of the given words.
 */
package com.logging.core.filter;

public class LogFilter {
    private final String[] blocked;

    public LogFilter(String... blocked) {
        this.blocked = blocked;
    }

    public boolean reject(String message) {
        for (String word : blocked) {
            if (message != null && message.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
