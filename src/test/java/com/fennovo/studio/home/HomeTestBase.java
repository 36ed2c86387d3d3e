/*
 * Base class for the home-screen tests. It starts one server per test class over the sample data.
 * Before each test it resets the process, grants storage permissions and stores the sites API
 * address. After each test it blocks until WebsiteSync's HTTP dispatcher has no running or queued
 * calls, so requests from one test cannot finish during the next. Helpers read the next started
 * activity and the URL it was asked to open.
 */
package com.fennovo.studio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fennovo.studio.TestHost;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.website.WebsiteSync;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.StandInServer;

/**
 * Starts the stand-in server over the sample data, points the sites API setting at it, and waits
 * for WebsiteSync's requests before a test ends.
 */
public abstract class HomeTestBase {
    /**
     * A relative path, resolved against the working directory the tests run from.
     */
    static final File DATA = new File("stubs/server/data");
    /**
     * Shared by every test in a class: assigned in startServer and stopped once in stopServer.
     */
    static StandInServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpSites() {
        TestHost.freshProcess();
        // Granted before each test, so permission checks for storage pass in the code under test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The address is the server's URL for that path; since WebsiteSync reads the setting when
        // it is made, it must be stored before the first getInstance in a test.
        useApi(server.httpUrl("/mobilePlatform/kvMobileApi.php"));
    }

    @After
    public void awaitSites() throws Exception {
        // Runs after every test, so a test may leave sync requests in flight without waiting
        // itself.
        awaitIdle();
    }

    Intent next() {
        // Returns and removes the next started activity, or null when none was started since the
        // last call.
        return shadowOf(app).getNextStartedActivity();
    }

    String openedUrl(Intent intent) {
        // Asserts the target first, so a wrong activity fails here rather than on a missing extra.
        assertEquals(new ComponentName(app, WebViewActivity.class), intent.getComponent());
        return ((WebsiteBean) intent.getParcelableExtra("key_website_bean")).getUrl();
    }

    /** Points the sites API setting at this address; a WebsiteSync reads it when it is made. */
    void useApi(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sites_api_backup_url", url).commit();
    }

    static void awaitIdle() throws Exception {
        awaitIdle(WebsiteSync.getInstance());
    }

    /** Waits until every request this WebsiteSync started, and those their answers started, is done. */
    static void awaitIdle(WebsiteSync sync) throws Exception {
        // Reads the private httpClient field by reflection; renaming or retyping that field makes
        // this throw.
        Field client = WebsiteSync.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(sync)).dispatcher();
        CountDownLatch idle = new CountDownLatch(1);
        // The callback is set before counting calls: if the last call ends after the count, the
        // callback still fires, and if it ended before, the count is zero and no wait occurs.
        dispatcher.setIdleCallback(idle::countDown);
        // The idle callback fires only when the dispatcher becomes idle, so it is awaited only
        // while calls are pending; an already idle dispatcher would never count the latch down.
        if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0
                && !idle.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("site sync did not finish");
        }
    }
}
