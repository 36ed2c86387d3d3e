package com.fennovo.studio.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
    private FileUtils() {
    }

    /** Creates the folder and its parents when missing. */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Hands every file of the folder to the media scanner, so galleries and players see them. */
    public static void scanDirectory(Context context, String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
    }

    /**
     * The root of a removable storage (true) or of the primary external storage (false); "" when
     * there is none.
     */
    public static String getStorageRoot(Context context, boolean removable) {
        if (!removable) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                int app = path.indexOf("/Android/");
                return app > 0 ? path.substring(0, app) : path;
            }
        }
        return "";
    }
}
