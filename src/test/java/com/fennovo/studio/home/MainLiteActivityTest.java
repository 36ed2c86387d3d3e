/*
 * Robolectric tests that drive MainLiteActivity through its real views, menus and intents, and
 * check which screen or service each action starts and which toast it shows. Each test starts the
 * activity through start(), which keeps the controller so that tearDown can destroy that activity
 * afterwards. Clicks and key presses run on the test thread, and each test then reads the
 * resulting start request through next(). The typed-address tests go through typeAndGo. The
 * shared-text test goes through the ACTION_SEND launch intent and a later newIntent call on the
 * same controller.
 */
package com.fennovo.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;
import com.fennovo.studio.FeedbackActivity;
import com.fennovo.studio.MainLiteActivity;
import com.fennovo.studio.SearchActivity;
import com.fennovo.studio.SettingActivity;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.service.ClipboardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainLiteActivityTest extends HomeTestBase {
    /**
     * Set by start() and read by tearDown and the shared-text test. It stays null in a test that
     * never starts the activity.
     */
    private ActivityController<MainLiteActivity> controller;

    @After
    public void tearDown() {
        // The null check lets a test that never reached start() tear down without error.
        if (controller != null) {
            controller.destroy();
        }
    }

    private MainLiteActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked right away.
        controller = Robolectric.buildActivity(MainLiteActivity.class, intent).setup();
        return controller.get();
    }

    private MainLiteActivity start() {
        return start(new Intent(app, MainLiteActivity.class));
    }

    /**
     * Fills the address box, presses the download button and returns what next() gives after that.
     * The tests treat the result as the screen the click opened, and as null when the input was
     * refused.
     */
    private Intent typeAndGo(MainLiteActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.main_input)).setText(text);
        activity.findViewById(R.id.main_download).performClick();
        return next();
    }

    @Test
    public void startSyncsSitesAndStartsClipboardWatcher() throws Exception {
        start();
        // The clipboard service has to be the first service started during startup. The test
        // checks it before waiting for the site sync.
        assertEquals(new ComponentName(app, ClipboardService.class), shadowOf(app).getNextStartedService().getComponent());
        awaitIdle();
        // The site sync finishes off the main thread, so the count is read only after awaitIdle().
        // Five is the number of sites that SiteSyncTest also stores.
        assertEquals(5, WebsiteDbManager.getInstance(app).queryAll().size());
    }

    @Test
    public void watcherNotStartedWithPreferenceOff() throws Exception {
        // commit() writes the switch synchronously, so the activity already sees it when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_smart_clipboard_key), false).commit();
        start();
        // With the preference off, no service at all may start, not just no clipboard service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void typedAddressOpensBrowser() throws Exception {
        MainLiteActivity activity = start();
        assertEquals("http://example.com/video/42", openedUrl(typeAndGo(activity, "  example.com/video/42 ")));
    }

    @Test
    public void emptyOrInvalidAddressShowsToast() throws Exception {
        MainLiteActivity activity = start();
        // A blank input opens nothing and asks for an address. Text that is not an address also
        // opens nothing, but it gets a different toast.
        assertNull(typeAndGo(activity, "   "));
        assertEquals(app.getString(R.string.enter_url), ShadowToast.getTextOfLatestToast());
        assertNull(typeAndGo(activity, "not an address"));
        assertEquals(app.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteButtonsOpenSitesAndGuidesOnce() throws Exception {
        MainLiteActivity activity = start();
        activity.findViewById(R.id.main_facebook).performClick();
        // The first tap on a site button opens its guide page, and the second tap opens the site
        // itself.
        assertEquals("http://vendor.example/mobilePlatform/facebook_guide.html", openedUrl(next()));
        activity.findViewById(R.id.main_facebook).performClick();
        assertEquals("https://m.facebook.com/", openedUrl(next()));
        activity.findViewById(R.id.main_instagram).performClick();
        assertEquals("http://vendor.example/mobilePlatform/instagram_guide.html", openedUrl(next()));
        activity.findViewById(R.id.main_instagram).performClick();
        assertEquals("https://www.instagram.com/", openedUrl(next()));
        activity.findViewById(R.id.main_vimeo).performClick();
        // Vimeo has no guide, so its first tap goes straight to the site.
        assertEquals("https://vimeo.com/", openedUrl(next()));
    }

    @Test
    public void moreOpensOutsideAppOrTellsNoneCan() throws Exception {
        MainLiteActivity activity = start();
        activity.findViewById(R.id.main_more).performClick();
        Intent more = next();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse("https://www.vendor.example/"), more.getData());

        // After this call Robolectric starts only activities that some app can resolve. The
        // ACTION_VIEW request then finds no handler, and the activity shows a tip instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.main_more).performClick();
        assertEquals(app.getString(R.string.intent_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerPopupAndMenuOpenScreens() throws Exception {
        MainLiteActivity activity = start();
        activity.findViewById(R.id.header_search).performClick();
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.header_download).performClick();
        assertEquals(DownloadListActivity.class.getName(), next().getComponent().getClassName());

        int[] entries = {R.id.action_settings, R.id.action_feedback};
        Class<?>[] screens = {SettingActivity.class, FeedbackActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // The overflow button opens a fresh popup on each pass. Picking an entry has to
            // dismiss the popup before the chosen screen opens.
            activity.findViewById(R.id.header_overflow).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(entries[i]).performClick();
            assertFalse(popup.isShowing());
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }

        int[] items = {R.id.action_search, R.id.action_download, R.id.action_settings, R.id.action_feedback};
        Class<?>[] opened = {SearchActivity.class, DownloadListActivity.class, SettingActivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The options menu reaches the same four screens, including search and downloads,
            // which the header also offers.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(opened[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void sharedTextGoesToBrowserAtStartAndLater() throws Exception {
        // The shared text is passed to the browser screen unchanged, and the activity does not
        // pull a URL out of it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://vimeo.com/1").setClass(app, MainLiteActivity.class);
        start(share);
        Intent opened = next();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://vimeo.com/1", opened.getStringExtra(Intent.EXTRA_TEXT));

        // A copy of the launch intent with new text is delivered to the running activity. Text
        // with a word before the URL is forwarded whole.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "look https://vimeo.com/2"));
        assertEquals("look https://vimeo.com/2", next().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backFinishes() throws Exception {
        MainLiteActivity activity = start();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key's finish is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
