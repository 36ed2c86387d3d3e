/*
 * Tests that ClipboardService, once started, watches the clipboard and posts a notification only
 * for a supported video link. That notification must open WebViewActivity with the link. The
 * service must stay quiet for home pages, other sites, plain text, empty text, or when the
 * smart-clipboard preference is off. A boot broadcast must start the service only while that
 * preference is on. All tests share the application, its clipboard and its notification manager,
 * and setUp runs before any test builds the service.
 */
package com.fennovo.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fennovo.fac.R;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.service.ClipboardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both managers come from the Robolectric application, so notifications the service posts and
     * clips the test sets are seen through the same instances.
     */
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // Runs before every test, ahead of any preference write or service start the test makes.
        TestHost.freshProcess();
    }

    private void startService() {
        // Creates the service, then delivers one start command (flags 0, start id 1); the service
        // is not destroyed here, so it keeps watching for the rest of the test.
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1);
    }

    /**
     * Keeps only notifications that carry a content intent, so notifications posted without one
     * never count toward the size and emptiness checks.
     */
    private List<Notification> clipNotifications() {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.contentIntent != null) {
                found.add(n);
            }
        }
        return found;
    }

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
        // Clipboard change callbacks are delivered on the main looper, so it is drained before the
        // test inspects notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportedLinkRaisesNotificationThatOpensBrowser() {
        startService();
        String url = "https://www.youtube.com/watch?v=abc123";
        copy(url);

        // The notification is looked up by the link's hashCode as its id, so the service must post
        // under exactly that id; copying the same link again would reuse it.
        Notification notification = shadowOf(notifications).getNotification(url.hashCode());
        assertEquals(R.layout.notify_clipboard, notification.contentView.getLayoutId());
        // The shadow returns the Intent wrapped by the PendingIntent, so its target and extras can
        // be checked without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, WebViewActivity.class), open.getComponent());
        assertEquals(url, ((WebsiteBean) open.getParcelableExtra("key_website_bean")).getUrl());
        assertTrue(open.getBooleanExtra("key_notify_flag", false));
        assertTrue(open.getBooleanExtra("key_search_autostart", false));
        // Exactly one notification with a content intent exists after a single supported copy.
        assertEquals(1, clipNotifications().size());
    }

    @Test
    public void homePagesOtherSitesAndTextRaiseNone() {
        startService();
        // One started service receives all four copies in turn: a site root with no video path, a
        // video-style path on an unsupported host, plain words, and an empty string.
        copy("https://www.youtube.com/");
        copy("https://www.example.com/watch?v=abc123");
        copy("watch this later");
        copy("");
        assertTrue(clipNotifications().isEmpty());
    }

    @Test
    public void preferenceOffRaisesNone() {
        // commit writes synchronously, and it happens before the service starts, so the service
        // sees the preference already off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_smart_clipboard_key), false).commit();
        startService();
        copy("https://vimeo.com/12345");
        assertTrue(clipNotifications().isEmpty());
    }

    @Test
    public void bootStartsWatcherOnlyWithPreferenceOn() {
        // No preference value is stored yet, so this first broadcast checks the default case,
        // which must start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the entry it returns, so the later null check sees only
        // starts caused by the second broadcast.
        assertEquals(new ComponentName(app, ClipboardService.class),
                shadowOf(app).getNextStartedService().getComponent());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_smart_clipboard_key), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the preference stored as false, the same broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
