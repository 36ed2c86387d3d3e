/*
 * Reports free bytes on external storage and on the /data partition, which Downloader uses to
 * choose where to save.
 */
package com.fennovo.studio.update;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    private static long getAvailableBytes(final String fileName) {
        // available size in FLASH
        StatFs stat = new StatFs(fileName);
        stat.restat(fileName);
        // The block count is widened to long before multiplying, so 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000 rather than overflowing int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    public static long getExternalAvailableBytes() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // set file-path
            String fileName = Environment.getExternalStorageDirectory().toString();
            return getAvailableBytes(fileName);
        }
        // Unmounted external storage counts as 0 free bytes.
        return 0;
    }

    public static long getDataAvailableBytes() {
        // available size in FLASH
        String fileName = "/data";
        return getAvailableBytes(fileName);
    }

}
