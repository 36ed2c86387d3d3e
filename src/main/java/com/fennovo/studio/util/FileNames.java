package com.fennovo.studio.util;

/**
 * Names the private file that holds a stored item: the same stable name for the same key, for the
 * writer and for every reader.
 */
public final class FileNames {
    private FileNames() {
    }

    public static String toFileName(String key) {
        return Integer.toString(key.hashCode());
    }
}
