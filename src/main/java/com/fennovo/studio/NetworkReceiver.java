/*
 * Listens for Wi-Fi and connectivity broadcasts and pauses or resumes the shared download tasks to
 * match. Each onReceive stores the TaskManager instance in downloadManager and then tests the
 * action against three cases; the Wi-Fi state and network state cases only log. On a connectivity
 * change, a connected Wi-Fi network under network setting 2 resumes all tasks after a delay, and a
 * connected mobile network turns auto-start off. A lost network under setting 0 pauses all tasks,
 * and for Wi-Fi it also turns auto-start on and clears a notification after a delay.
 */
package com.fennovo.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.logging.core.DebugLog;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.util.CommonUtils;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive. The delayed Runnables read it later, when they run.
     */
    DownloadDao downloadManager;

    /**
     * Gives a label with a trailing space for log messages, for example "WIFI connected !". Any
     * type other than mobile or Wi-Fi gives an empty label.
     */
    private String getNetworkName(int type) {
        String name = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            name = "GPRS ";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            name = "WIFI ";
        }
        return name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        downloadManager = TaskManager.getInstance();

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as 0. None of the cases in the switch below does anything
            // beyond falling through.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            DebugLog.warn("wifiState:" + wifiState);

            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLING:
                    /** Wi-Fi adapter is being enabled, but not yet ready for use **/
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    /** Wi-Fi adapter is enabled, and ready for connections **/
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    /** Wi-Fi adapter is being disabled, connections will fail **/
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    /** Wi-Fi adapter is disabled **/
                    break;
                default:
                    /** Wi-Fi adapter is in an unknown state **/
                    break;
            }
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != networkInfo) {
                NetworkInfo.State state = networkInfo.getState();
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                DebugLog.warn("isConnected:" + isConnected);
            }
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (NetworkInfo.State.CONNECTED == networkInfo
                        .getState() && networkInfo.isAvailable()) {
                    DebugLog.info(getNetworkName(networkInfo.getType()) + "connected !");
                    // Tasks resume only when the setting is 2 and the network that came up is
                    // Wi-Fi. Mobile is tested after that.
                    if (CommonUtils.getNetworkType(context) == 2 &&
                            networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        resumeDownloads(context);
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        downloadManager.setAutoStart(false);
                        DebugLog.info(getNetworkName(networkInfo.getType()) + "connected !");
                        if ((CommonUtils.getNetworkType(context) == 1)
                                && CommonUtils.isMobileDownloadAllowed(context)) {
                        }
                    }
                } else {
                    DebugLog.info(getNetworkName(networkInfo.getType()) + "disconncted !");
                    int networkSetting = CommonUtils.getNetworkType(context);
                    // Tasks are paused only when the setting is 0. Any other setting leaves them
                    // running after the loss.
                    if (networkSetting == 0) {
                        DebugLog.info("PAUSE ALL TASK!");
                        downloadManager.pauseAll(context);
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                                downloadManager.setAutoStart(true);
                                // new Handler() uses the looper of the thread calling onReceive,
                                // the main thread for a receiver. Four seconds later the
                                // notification is cancelled.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadManager.cancelNotification(102, 10);
                                    }
                                }, 4000);
                                break;
                            case ConnectivityManager.TYPE_MOBILE:
                                break;
                        }
                    } else {
                        networkInfo.getType();
                    }
                }
            }
        }
    }

    private void resumeDownloads(final Context context) {
        DebugLog.info("resumeDownload !");
        // Resuming waits 20 seconds (20000 ms), then calls resumeAll with the same context.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadManager.resumeAll(context);
            }
        }, 20000);
    }
}
