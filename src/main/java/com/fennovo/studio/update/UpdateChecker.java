/*
 * Base class for update checkers, holding the persisted state of a downloaded update APK and the
 * installed-version checks that subclasses build on. Saved version code, APK path, release notes
 * and version name live in one private SharedPreferences file; saveUpdateInfo writes them, while
 * needDownload and getSavedApkPath read them back. Subclasses implement checkUpdate, which answers
 * through UpdateCallback with an UpdateStatus, and startUpdate, which UpdateManager runs on a
 * worker thread. NotificationProgress turns Downloader callbacks into a single system
 * notification.
 */
package com.fennovo.studio.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennovo.fac.R;

import java.io.File;

public abstract class UpdateChecker {

    protected void saveUpdateInfo(Context context, int versionCode, String path,String whatsNew,String versionName) {
        SharedPreferences preferences = context.getSharedPreferences("com.wondershare.update.UpdateChannel", Context.MODE_PRIVATE);
        String oldPath = preferences.getString("APK_PATH", "");
        // The previously stored APK is deleted when the new path differs; with an empty stored
        // path, File("") does not exist, so nothing is deleted.
        if(!oldPath.equals(path)){
            File file = new File(oldPath);
            if(file.exists())
                file.delete();
        }
        // commit writes synchronously, so the new version code and path are on disk before this
        // returns.
        preferences.edit().putInt("APK_VERSION_CODE", versionCode)
                .putString("WHATSNEW",whatsNew)
                .putString("APK_PATH", path)
                .putString("VERSIONNAME",versionName)
                .commit();
    }

    protected boolean isNewerThanInstalled(Context context, int versionCode) throws PackageManager.NameNotFoundException {
        int installedVersion = getInstalledVersionCode(context);
        // A zero or negative installed version code is never treated as older: remote 12 against
        // installed 11 is newer, against 0 it is not.
        if (versionCode > installedVersion && installedVersion > 0) {
            return true;
        }
        return false;
    }

    protected boolean needDownload(Context context, int versionCode) {
        Log.i("test", "checkNeedDownload");
        int savedVersionCode = getSavedVersionCode(context);
        String path = getSavedApkPath(context);
        File apkFile = new File(path);
        boolean needDownload = true;
        // Download is skipped only when a positive saved version equals the requested one and its
        // APK is a non-empty file; e.g. saved 12 with a 3 MB file gives false for requested 12 and
        // true for requested 13.
        if (savedVersionCode > 0) {
            if (versionCode == savedVersionCode) {
                if (apkFile.exists() && apkFile.length() > 0) {
                    Log.i("test", "checkNeedDownload exist");
                    needDownload = false;
                }
            }
        }
        return needDownload;
    }

    protected static int getSavedVersionCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.wondershare.update.UpdateChannel", Context.MODE_PRIVATE);
        return preferences.getInt("APK_VERSION_CODE", 0);
    }

    public static String getSavedApkPath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.wondershare.update.UpdateChannel", Context.MODE_PRIVATE);
        return preferences.getString("APK_PATH", "");
    }

    protected int getInstalledVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
        return info.versionCode;
    }

    protected abstract void startUpdate(Context context);

    public abstract void checkUpdate(Context context, UpdateCallback callback);

    public enum UpdateStatus {
        HAS_UPDATE,
        NO_UPDATE,
        ERROR,
        UPDATING
    }

    public interface UpdateCallback {
        void onResult(UpdateChecker.UpdateStatus status, String description);
    }


    /**
     * Non-static inner class, so it is created from a checker instance, as WsUpdateChecker does;
     * every call uses notification id 1, so progress, failure text and cancellation all act on one
     * notification.
     */
    public class NotificationProgress implements Downloader.DownloadListener2 {
        private NotificationManager notificationManager;
        private NotificationCompat.Builder builder;
        private int notificationId = 1;
        private Context context;

        public NotificationProgress(Context context) {
            this.context = context;
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(this.context);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 1,
                    new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentTitle(this.context.getString(R.string.app_name))
                    .setContentText(this.context.getString(R.string.update_notify_message))
                    .setContentIntent(pendingIntent)
                    .setTicker(this.context.getString(R.string.update_notify_ticker))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        @Override
        public void onProgress(int percent, long downloadSize, long totalSize) {
            Log.i("test", "onPercent " + percent);
            // Max 100 with the download percent as a determinate value, re-posted under the same
            // id so it updates in place.
            builder.setProgress(100, percent, false);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        public void onComplete() {
            Log.i("test", "onComplete ");
            // Completion removes the progress notification rather than showing a finished state.
            notificationManager.cancel(notificationId);
        }

        @Override
        public void onFailed() {
            // Failure keeps the notification and swaps its text for a fixed message.
            builder.setContentText("下载失败");
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
