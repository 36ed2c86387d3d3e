/*
 * Update checker for the WS channel: compares the published version code from a WsConfig with the
 * installed one, and on startUpdate downloads the APK when needed, verifies it against the
 * published MD5 and hands it to UpdateManager.installApk. Download state lives in the base class's
 * preferences, so a verified APK from an earlier run is reused instead of fetched again.
 */
package com.fennovo.studio.update;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WsUpdateChecker extends UpdateChecker{
    private WsConfig config;
    private int versionCode;

    public WsUpdateChecker(WsConfig config){
        this.config = config;
        // config.version must be numeric, or Integer.valueOf throws here.
        versionCode = Integer.valueOf(config.version);
    }

    private boolean downloadIfNeeded(Context context,Downloader.DownloadListener2 listener){
        boolean res = true;
        String savedPath = getSavedApkPath(context);
        // A stored APK for this version that fails the MD5 check is deleted, which makes the next
        // needDownload see a missing file and return true.
        if(!needDownload(context, versionCode) && !matchesMd5(savedPath)){
            new File(savedPath).delete();
        }
        if(needDownload(context, versionCode)){
            String path = Downloader.download(context,config.url, listener);
            if(null != path && matchesMd5(path)){
                res = true;
                saveUpdateInfo(context, versionCode, path,config.whatsNew,config.versionName);
            }else {
                // A null path means Downloader already reported onFailed; a digest mismatch is
                // reported here after the file is deleted.
                if(null != path){
                    new File(path).delete();
                    if(null != listener){
                        listener.onFailed();
                    }
                }
                res = false;
            }
        }
        // Also true when no download was needed.
        return res;
    }

    private boolean matchesMd5(String path){
        if(null == path || null == config.md5){
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lowercase hex digits, e.g. 0x0A gives 0a, and the
                // result is compared case-insensitively with the trimmed published MD5.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equalsIgnoreCase(config.md5.trim());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void checkUpdate(Context context, UpdateChecker.UpdateCallback callback) {
        boolean hasUpdate = false;
        try {
            hasUpdate = isNewerThanInstalled(context,versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (hasUpdate) {
            callback.onResult(UpdateChecker.UpdateStatus.HAS_UPDATE, config.whatsNew);
        }else {
            callback.onResult(UpdateChecker.UpdateStatus.NO_UPDATE, config.whatsNew);

        }
    }

    @Override
    public void startUpdate(Context context) {
        if(downloadIfNeeded(context, new NotificationProgress(context))){
            UpdateManager.installApk(context);
        }
    }

    public WsConfig getConfig() {
        return config;
    }
}
