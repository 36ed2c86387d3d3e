/*
 * Downloads an update APK over HTTP GET into the first storage location with room for it,
 * reporting progress to an optional listener. download opens the connection through
 * openConnection, picks external storage or the app cache by comparing free bytes from
 * StorageUtils with the content length, streams into a temporary file and renames it to
 * update.apk. It returns that final path on success; on the failures it handles it calls onFailed
 * and returns null.
 */
package com.fennovo.studio.update;

import android.content.Context;
import android.util.Log;

import com.fennovo.studio.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    public static String download(Context context,String url, DownloadListener2 listener) {
        String path = null;
        InputStream in = null;
        FileOutputStream stream = null;
        try {
            byte buffer[] = new byte[1024];
            HttpURLConnection conn = openConnection(url);
            in = conn.getInputStream();
            long totalSize = conn.getContentLength();
            String downloadPath = null;
            // External storage is used when its free space exceeds the content length; otherwise
            // the app cache dir is used if /data has room, and with neither the listener gets
            // onFailed and null is returned.
            if (StorageUtils.getExternalAvailableBytes()>totalSize) {
                downloadPath = CommonUtils.getDownloadPath(context) + "/sharkUpdate";
            }else if(StorageUtils.getDataAvailableBytes()>totalSize){
                downloadPath = context.getCacheDir()+ "/sharkUpdate";
            }

            if(null == downloadPath){
                if (null != listener) {
                    listener.onFailed();
                }
                return path;
            }

            File downLoadDir = new File(downloadPath);
            if (!downLoadDir.exists()) {
                downLoadDir.mkdir();
            }

            Log.i("test", "downLoad  = " + downloadPath);
            path = downloadPath+"/update.apk";

            // Bytes go to updateTemp first and only become update.apk through the rename below, so
            // a partial download is not left at the final path.
            File file = new File(downloadPath + "/updateTemp");
            stream = new FileOutputStream(file);

            int percent = 0;
            long downloadSize = 0;
            while (true) {
                int count = in.read(buffer);
                if (-1 == count) {
                    break;
                }
                stream.write(buffer, 0, count);
                downloadSize += count;
                int newPercent = (int) (downloadSize * 100 / totalSize);
                // Progress is reported only when the integer percent has risen by more than 5
                // since the last report: from 0, a jump to 6 is reported, and the next report then
                // needs 12 or more.
                if (newPercent - percent > 5) {
                    percent = newPercent;
                    if (null != listener) {
                        listener.onProgress(percent,downloadSize,totalSize);
                    }
                }
            }
            if (null != listener) {
                listener.onComplete();
            }

            // onComplete has already fired at this point; if the rename fails the method still
            // falls through to onFailed and returns null.
            File newName = new File(path);
            if (file.renameTo(newName)) {
                return path;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.i("test", "downLoad  error");
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != listener) {
            listener.onFailed();
        }
        return null;

    }

    private static HttpURLConnection openConnection(final String requestUrl) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection;
    }

    interface DownloadListener2 {
        void onProgress(int percent,long downloadSize,long totalSize);
        void onComplete();
        void onFailed();
    }
}
