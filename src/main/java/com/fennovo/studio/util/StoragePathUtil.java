/*
 * Lists the distinct roots of mounted storage volumes, in the platform's order, taken from the
 * app's external files directories.
 */
package com.fennovo.studio.util;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.fennovo.studio.sharkApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The roots of the storage volumes that are mounted now (the primary one first).
 */
public class StoragePathUtil {

    public static List<String> getStoragePaths() {
        List<String> paths = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(sharkApplication.appContext, null)) {
            // An entry is null when its volume is unavailable, so null and unmounted entries are
            // skipped.
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int androidDir = path.indexOf("/Android/");
            // A directory like /storage/emulated/0/Android/data/pkg/files gives
            // /storage/emulated/0; a path without that segment is kept whole.
            String root = androidDir > 0 ? path.substring(0, androidDir) : path;
            if (!paths.contains(root)) {
                paths.add(root);
            }
        }
        return paths;
    }
}
