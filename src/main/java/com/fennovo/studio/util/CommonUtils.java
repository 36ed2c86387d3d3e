/*
 * Static helpers for network state, download settings, storage space and string formatting. The
 * download checks combine getNetworkType with the Wifi-only preference and the "shared_allow_grps"
 * flag in the "shared_shark" preferences. Preference reads first load defaults from
 * R.xml.preferences without overwriting values already saved.
 */
package com.fennovo.studio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.sharkApplication;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Returns 0 when no network is available, 2 for Wifi and 1 for any other network.
     */
    public static int getNetworkType(Context context) {
        int net_type = 0;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            String name = networkInfo.getTypeName();
            DebugLog.info("Network is available :" + name);
            // Only the type name "WIFI" counts as Wifi; any other available network, such as
            // mobile, gives 1.
            if (name.equals("WIFI")) {
                net_type = 2;
            } else {
                net_type = 1;
            }
        } else {
            DebugLog.error("Network is not available !");
        }
        return net_type;
    }

    /**
     * 自定义提示框
     *
     * @param context
     * @param title   标题
     * @param message 内容
     */
    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);

        // The positive button has an empty listener, so tapping it only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();
    }

    public static boolean isWifiDownloadOnly(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is parsed from a string resource, so it is true only when that resource
        // reads "true", ignoring case.
        return sharedPref.getBoolean(sharkApplication.appContext.getString(R.string.pref_wifi_download_only_key),
                Boolean.valueOf(sharkApplication.appContext.getString(R.string.pref_wifi_download_only_default)));
    }

    public static String formatSize(long size) {
        if (size <= 0) return "0 KB";
        String[] units = new String[]{"B", "KB", "MB", "G", "T"};
        // digitGroups is the power of 1024 at or just below size. Example: 1,572,864 gives a log
        // ratio of 2.06, truncated to 2. Then 1,572,864 / 1024² = 1.5, printed as "1.5 MB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getDownloadPath(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback is a "shark" folder under external storage, used when no download path is
        // saved.
        String sharkRoot = String.format(Locale.US, "%s/shark/", Environment.getExternalStorageDirectory().getAbsolutePath());

        return sharedPref.getString(context.getString(R.string.pref_download_path_key), sharkRoot);
    }

    public static String trimSpaces(String str) {
        // Removes leading and trailing whitespace only; inner spaces stay.
        Pattern trimmer = Pattern.compile("^\\s*|\\s*$");
        return trimmer.matcher(str).replaceAll("");
    }

    public static String formatDuration(long seconds) {
        String duration = "";
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as "01:02:05". 125
        // seconds has hour "00", which is dropped, giving "02:05". Hours of 100 or more are not
        // padded.
        String hour = "" + seconds / 3600;
        String min = "" + (seconds % 3600) / 60;
        String sec = "" + (seconds % 3600) % 60;

        if( hour.length() < 2){
            hour  ="0"+hour;
        }

        if (min.length() < 2) {
            min = "0" + min;
        }

        if (sec.length() < 2) {
            sec = "0" + sec;
        }

        if( !hour.equals("00") ) {
            duration = duration + hour + ":";
        }

        duration =  duration + min + ":";
        duration =  duration + sec;
        return duration;
    }

    public static int getDownloadPermission(Context context) {
        // Returns -1 with no network, after a toast. On a mobile network it returns 2 when
        // Wifi-only is on, and 1 when Wifi-only is off and mobile data is not allowed. It returns
        // 0 otherwise, including on Wifi and on allowed mobile data.
        int permission = 0;
        boolean onlyWIFIDownload = isWifiDownloadOnly(context);
        SharedPreferences mobilePrefs = context.getSharedPreferences("shared_shark", Context.MODE_PRIVATE);
        boolean useMobileData = mobilePrefs.getBoolean("shared_allow_grps", false);
        switch (getNetworkType(context)) {
            case 0: {
                Toast.makeText(context, context.getString(R.string.network_none), Toast.LENGTH_SHORT).show();
                permission = -1;
                break;
            }

            case 1: {
                if (!onlyWIFIDownload) {
                    if (!useMobileData) {
                        permission = 1;
                    }
                } else {
                    permission = 2;
                }
                break;
            }
        }
        return permission;
    }


    /**
     * Returns false with no network, on mobile when Wifi-only is set, or on mobile when Wifi-only
     * is off and mobile data is not allowed. Otherwise returns true.
     */
    public static boolean isMobileDownloadAllowed(Context context) {
        boolean isAllowed = true;

        boolean onlyWIFIDownload = isWifiDownloadOnly(context);
        SharedPreferences mobilePrefs = context.getSharedPreferences("shared_shark", Context.MODE_PRIVATE);
        boolean useMobileData = mobilePrefs.getBoolean("shared_allow_grps", false);
        // Wifi (type 2) has no case here, so it keeps the initial true.
        switch (getNetworkType(context)) {
            case 0: {
                isAllowed = false;
                break;
            }

            case 1: {
                if (!onlyWIFIDownload) {
                    if (!useMobileData) {
                        isAllowed = false;
                    }
                } else {
                    isAllowed = false;
                }
                break;
            }
        }
        return isAllowed;
    }

    public static String getVideoPlayerPackage(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(context.getString(R.string.pref_player_video_pkg_key), "");
    }

    public static String getAudioPlayerPackage(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(context.getString(R.string.pref_player_audio_pkg_key), "");
    }

    public static long getTotalStorageBytes() {
        StatFs storageInfo = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // blockSize is held as a long, so the product is computed in long and does not overflow
        // int on large storage.
        long blockSize = storageInfo.getBlockSize();
        return storageInfo.getBlockCount() * blockSize;
    }

    public static long getAvailableStorageBytes() {
        StatFs storageInfo = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = storageInfo.getBlockSize();
        return storageInfo.getAvailableBlocks() * blockSize;
    }

    public static boolean isValidEmail(String emailStr) {
        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9]([\\w\\._]*[a-zA-Z0-9])?@([A-Za-z0-9-_]+\\.)+([A-Za-z]{2,})");

        return emailPattern.matcher(emailStr).matches();
    }

}
