/*
 * Checks the launcher's splash screen under Robolectric. On first start it stores the version code
 * and keeps the guide flags; after an upgrade it clears them; at four seconds it opens
 * MainLiteActivity; and it logs storage size and use in buckets. Each test starts from a fresh
 * process state on Wi-Fi.
 */
package com.fennovo.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("shark_prefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Robolectric keeps static state between tests, so each test resets it first.
        TestHost.freshProcess();
    }

    private ActivityController<SplashActivity> launch() {
        // The host's part: a device on Wi-Fi.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is no longer the splash.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void firstStartStoresVersionAndOpensHomeAfterFourSeconds() {
        prefs.edit().putBoolean("key_show_webview_mask", true).commit();
        SplashActivity splash = launch().get();

        // With no stored code, read as 0, the installed code 1 is saved and the preset webview
        // mask flag is kept, so a first start clears nothing.
        assertEquals(1, prefs.getInt("key_pre_version_code", 0));
        assertTrue(prefs.getBoolean("key_show_webview_mask", false));

        // At 3900 ms the switch has not happened, and by 4100 ms in total it has, which pins it to
        // about four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainLiteActivity.class), next.getComponent());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void upgradeResetsGuideFlags() throws Exception {
        // Raising the installed version to 2 over a stored 1 makes this start an upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        prefs.edit().putInt("key_pre_version_code", 1).putBoolean("key_show_main_mask", true)
                .putBoolean("key_show_webview_mask", true).commit();
        launch();

        assertEquals(2, prefs.getInt("key_pre_version_code", 0));
        assertFalse(prefs.getBoolean("key_show_main_mask", true));
        assertFalse(prefs.getBoolean("key_show_webview_mask", true));
    }

    @Test
    public void storageIsReportedInItsCapacityBucket() {
        // 10 GB in all, 2.5 GB of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560 * 1024, 640 * 1024, 640 * 1024);
        // Stats are in blocks of the shadow's default 4096 bytes: 7.5 of the 10 GB is in use, 75%,
        // inside the 70%--80% bucket, and the 10 GB total falls in the 16GB bucket.
        launch();

        List<String> events = new ArrayList<>();
        // The events are read back from the analytics log tag and matched as whole strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            events.add(item.msg);
        }
        assertTrue(events.toString(), events.contains("Event_BasicInformation {BI_SpatialCapacity=16GB}"));
        assertTrue(events.toString(), events.contains("Event_BasicInformation {BI_spatialState=70%--80%}"));
    }
}
