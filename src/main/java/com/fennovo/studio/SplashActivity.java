/*
 * Shows the splash layout, then does its startup work: it records the installed version code in
 * preferences and clears the two mask flags after an upgrade, and logs the network type and
 * storage size and usage buckets to analytics. It opens MainLiteActivity 4000 ms later. If stored
 * download tasks exist, the permission check returns 0 and the download service is not connected,
 * it rebinds FileDownloader and resumes every task once the bind finishes. The one Handler is
 * shared by the delayed launch and onDestroy, which cancels anything still pending on it.
 */
package com.fennovo.studio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.liulishuo.filedownloader.FileDownloader;
import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.PrefStore;

import java.util.List;

public class SplashActivity extends BaseActivity {
    private PrefStore prefs;
    private DownloadDao taskStore;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so anything the base class runs from its own onCreate already
        // sees this context.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        prefs = new PrefStore(this);

        int savedVersionCode = prefs.getInt("key_pre_version_code");
        // Stays 0 if the package lookup below fails, and 0 is then what gets stored or compared.
        int curVersionCode = 0;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            curVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // After an app update, store the new version code and reset the mask flags
        if (savedVersionCode > 0) {
            // Only a strictly higher code counts as an upgrade: saved 12 and current 13 stores 13
            // and resets both flags, while an equal or lower code changes nothing.
            if (curVersionCode > savedVersionCode) {
                prefs.putInt("key_pre_version_code", curVersionCode);
                prefs.putBoolean("key_show_main_mask", false);
                prefs.putBoolean("key_show_webview_mask", false);
            }
        } else {
            // First run, or a saved value of 0 or less, only records the current code and leaves
            // the mask flags as they are.
            prefs.putInt("key_pre_version_code", curVersionCode);
        }
    }

    @Override
    protected void initData() {
        reportDeviceInfo();
        scheduleMainActivity();

        taskStore = TaskManager.getInstance();
        List<DownloadInfo> tasks = taskStore.findAll();

        // A null or empty task list skips the service check entirely.
        if (tasks != null && tasks.size() > 0)
            checkDownloadService(context);
    }

    private void scheduleMainActivity() {
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainLiteActivity.class);
                startActivity(intent);

                // Finishing after the launch takes the splash off the back stack, so Back from the
                // main screen does not return here.
                SplashActivity.this.finish();
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the 4000 ms are up cancels the switch to the main screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void checkDownloadService(final Context context) {
        int permission = CommonUtils.getDownloadPermission(context);

        // Only a result of 0 does any work; every other value leaves the service alone.
        switch (permission) {
            case 0:

                // Rebind the download service, then resume the pending tasks
                if (!taskStore.isServiceConnected()) {
                    DebugLog.debug("FileDownloader.getImpl().isServiceConnected() failed!!!");
                    FileDownloader.getImpl();
                    FileDownloader.init(context.getApplicationContext());
                    // resumeAll is deferred to the bind callback, so tasks are resumed only after
                    // the service connection exists.
                    FileDownloader.getImpl().bindService(new Runnable() {
                        @Override
                        public void run() {
                            taskStore.resumeAll(context);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    private void reportDeviceInfo() {
        // Type 1 is logged as "Data" and type 2 as "Wifi"; any other value logs no network event.
        switch (CommonUtils.getNetworkType(context)) {
            case 1:
                Analytics.logEvent("Event_BasicInformation", "BI_network", "Data");
                break;
            case 2:
                Analytics.logEvent("Event_BasicInformation", "BI_network", "Wifi");
                break;
            default:
                break;
        }

        long totalSpace = CommonUtils.getTotalStorageBytes();

        // The shift is done on a long because 8 << 30 in int arithmetic overflows; 8L << 30 is
        // 8,589,934,592 bytes. Each bucket is named by its upper bound, so 20 GiB logs "32GB" and
        // anything from 64 GiB up logs "128GB".
        if (totalSpace < 8L << 30) {
            Analytics.logEvent("Event_BasicInformation", "BI_SpatialCapacity", "8GB");
        } else if (totalSpace < 16L << 30) {
            Analytics.logEvent("Event_BasicInformation", "BI_SpatialCapacity", "16GB");
        } else if (totalSpace < 32L << 30) {
            Analytics.logEvent("Event_BasicInformation", "BI_SpatialCapacity", "32GB");
        } else if (totalSpace < 64L << 30) {
            Analytics.logEvent("Event_BasicInformation", "BI_SpatialCapacity", "64GB");
        } else {
            Analytics.logEvent("Event_BasicInformation", "BI_SpatialCapacity", "128GB");
        }

        // The guard avoids dividing by zero when the total size is 0 or negative; in that case no
        // usage event is sent.
        if (totalSpace > 0) {
            long freeSpace = CommonUtils.getAvailableStorageBytes();
            // The float cast keeps the division from truncating to 0. For example, 32 GiB total
            // and 8 GiB free gives 0.75, which logs "70%--80%".
            float usageRate = (float)(totalSpace - freeSpace) / totalSpace;

            if (usageRate < 0.3) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "0%--30%");
            } else if (usageRate < 0.5) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "30%--50%");
            } else if (usageRate < 0.6) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "50%--60%");
            } else if (usageRate < 0.7) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "60%--70%");
            } else if (usageRate < 0.8) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "70%--80%");
            } else if (usageRate < 0.9) {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "80%--90%");
            } else {
                Analytics.logEvent("Event_BasicInformation", "BI_spatialState", "90%+");
            }
        }
    }
}
