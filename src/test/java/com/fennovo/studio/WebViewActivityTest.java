/*
 * Drives WebViewActivity under Robolectric with RecordingWebView as the WebView shadow, so every
 * loaded URL can be checked in order. The tests act as the page by calling bridge methods through
 * js, which idles the main looper after each call, and act as the WebView by calling its
 * WebViewClient callbacks. Tests that need the parse API call startServer before opening the
 * activity, then point the parse API preference at the StandInServer; visit waits on the
 * activity's OkHttp dispatcher until that answer has arrived. tearDown removes the temporary pages
 * only when startServer ran, which it detects from a non-null server.
 */
package com.fennovo.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.util.DownloadConstants;
import com.fennovo.studio.bean.WebsiteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import standin.StandInServer;

/**
 * The browser screen. JavaScript does not run here: the tests play the page's part by calling the
 * "vbrowser" bridge as the page's script would, and the WebView's part by calling its clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.RecordingWebView.class)
public class WebViewActivityTest {

    /**
     * Keeps every URL the activity loads (the shadow keeps only the last one); as in a real WebView,
     * running a "javascript:" URL leaves the page's address as it is.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every loadUrl argument in call order, javascript: URLs included; tests clear it before a
         * step so they count only that step's loads.
         */
        final List<String> loaded = new ArrayList<>();
        /**
         * The address of the last loaded non-javascript URL; null until such a URL is loaded, and
         * that null is what getUrl returns before then.
         */
        private String page;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // A javascript: URL runs script in the current page, so it must not replace the
            // address that getUrl reports.
            if (!url.startsWith("javascript:")) {
                page = url;
            }
            // The super call keeps the shadow's own last-loaded URL, which the tests read through
            // getLastLoadedUrl, and that URL does include javascript: calls.
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected String getUrl() {
            // Answers from page instead of the shadow's last URL, so a script call such as the
            // video check leaves the reported address unchanged.
            return page;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Non-null only in tests that called startServer, and tearDown uses that to decide whether
     * there is a temporary directory to remove.
     */
    private StandInServer server;
    private File dataDir;

    @Before
    public void setUp() {
        TestHost.freshProcess();
    }

    @After
    public void tearDown() {
        // File.delete removes only empty directories, so the files inside browser go first, then
        // browser itself, then dataDir.
        if (server != null) {
            server.stop();
            for (File f : new File(dataDir, "browser").listFiles()) {
                f.delete();
            }
            new File(dataDir, "browser").delete();
            dataDir.delete();
        }
    }

    private WebViewActivity open(Intent intent) {
        // The intents built here carry no component, so this points them all at WebViewActivity;
        // setup then takes the activity through create, start and resume.
        intent.setClass(app, WebViewActivity.class);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static Intent pageIntent(String url) {
        // The activity reads the page to open from the key_website_bean extra; the bean's title
        // plays no part in these tests.
        return new Intent().putExtra("key_website_bean", new WebsiteBean("page", url));
    }

    private static WebView webView(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.web_webView);
    }

    private static Object js(WebViewActivity activity, String method, Object arg) throws Exception {
        // Fetches the object the activity registered under the name vbrowser, the same object a
        // page script reaches as window.vbrowser.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("vbrowser");
        // Looks the method up by name alone and invokes it with exactly one argument, so it only
        // works for bridge methods that take a single parameter.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call reach the method even when the bridge class itself is not public.
                m.setAccessible(true);
                Object answer = m.invoke(bridge, arg);
                // The bridge posts its UI work to the main looper, so idling here lets that work
                // run before the caller checks views, dialogs or loaded URLs.
                idle();
                return answer;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; delayed work needs idleFor to
        // move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        // performClick returns true only when a click listener is set, so this assertion also
        // checks that the view is wired to act.
        assertTrue(view.performClick());
        idle();
    }

    private static List<String> titles(Dialog dialog, int listId) {
        ListView list = (ListView) dialog.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a FileInfo, and its title is collected in the order the dialog
            // lists it.
            titles.add(((FileInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String file(String format, String title, int width, int height) {
        // The title doubles as the URL path on the loopback host, so a test can later find a
        // stored record by the URL built from the chosen title; width and height go in as JSON
        // strings, not numbers.
        return "{\"format\":\"" + format + "\",\"url\":\"http://127.0.0.1:9/" + title + "?clen=1000\",\"title\":\""
                + title + "\",\"width\":\"" + width + "\",\"height\":\"" + height + "\"}";
    }

    private static String base64(byte[] data) {
        // NO_WRAP gives one unbroken line, and the injection checks need exactly that form to find
        // the script inside the javascript: URL.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void pageScriptFindsVideoAndTheDialogOffersItsFormats() throws Exception {
        // a downloaded script for the site "example" (as WebsiteSync stores it)
        String siteScript = "window.example_site = 1;\n";
        // Stores the record for the site "example", which matches the checkType later sent in
        // setVideoInfo; the script body is written under the file name FileNames derives from the
        // same site name.
        JsInfo jsInfo = new JsInfo(1L, "example", 1L);
        ScriptDbManager.getInstance(app).save(jsInfo);
        OutputStream out = app.openFileOutput(FileNames.toFileName("example"), Context.MODE_PRIVATE);
        out.write(siteScript.getBytes(StandardCharsets.UTF_8));
        out.close();

        WebViewActivity activity = open(pageIntent("http://video.example.com/watch.html"));
        RecordingWebView web = Shadow.extract(webView(activity));
        assertEquals("http://video.example.com/watch.html", web.getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());

        // the page has no script of its own: the activity injects test.js and the site's script,
        // then runs the check
        web.loaded.clear();
        // Passing false says the page lacks its own script, which makes the activity inject both
        // scripts and then start the check.
        js(activity, "jsInside", false);
        InputStream in = app.getAssets().open("test.js");
        // The buffer is sized by available() and filled with one read, giving the asset's bytes
        // for comparison with what was injected.
        byte[] script = new byte[in.available()];
        in.read(script);
        // Exactly three loads, in this order: test.js, then the site script, then the check call.
        assertEquals(3, web.loaded.size());
        assertTrue(web.loaded.get(0).contains(base64(script)));
        assertTrue(web.loaded.get(1).contains(base64(siteScript.getBytes(StandardCharsets.UTF_8))));
        assertEquals("javascript:vid_mate_check();", web.loaded.get(2));

        // the page holds a video: the guide mask shows once, then the download button
        View button = activity.findViewById(R.id.web_download_bt);
        View mask = activity.findViewById(R.id.web_mask);
        js(activity, "setCanDownload", true);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // Tapping the guide mask dismisses it, and only then does the download button appear.
        click(mask);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        click(button);
        // Tapping the button shows a loading dialog and asks the page for its video details
        // through a javascript: call.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("javascript:vid_mate_get_video_info();", web.getLastLoadedUrl());

        js(activity, "setVideoInfo", "{\"title\":\"Sample clip\",\"checkType\":\"example\",\"duration\":\"95\","
                + "\"files\":[" + file("mp4", "360p", 640, 360) + "," + file("mp3", "mp3", 0, 0) + ","
                + file("mp4", "1080p", 1920, 1080) + "," + file("WebM", "720p WebM", 1280, 720) + ","
                + file("M4A", "M4A", 0, 0) + "," + file("mp4", "720p", 1280, 720) + "]}");
        // The page's answer replaces the loading dialog with the format dialog.
        assertTrue(!loading.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sample clip", text(dialog, R.id.dialog_download_title));
        // The duration is given in seconds: 95 is 1 minute and 35 seconds, shown as 01:35.
        assertEquals("01:35", text(dialog, R.id.dialog_download_length));
        // Of the six files sent (360p, mp3, 1080p, 720p WebM, M4A, 720p), only the mp4 videos are
        // listed, tallest first, giving 1080p, 720p, 360p; the WebM entry is absent.
        assertEquals(java.util.Arrays.asList("1080p", "720p", "360p"), titles(dialog, R.id.dialog_download_video_lsv));
        // The audio list keeps mp3 and M4A in the order they were sent.
        assertEquals(java.util.Arrays.asList("mp3", "M4A"), titles(dialog, R.id.dialog_download_music_lsv));

        // no video on the next page: the button goes
        js(activity, "setCanDownload", false);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void pageReadsOnlyTheCookiesOfItsOwnSite() throws Exception {
        String page = "http://video.example.com/watch.html";
        WebViewActivity activity = open(pageIntent(page));
        // Tells the activity which page has started loading, since cookie access is judged against
        // that page's site.
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(webView(activity), page, null);
        CookieManager.getInstance().setCookie("http://video.example.com/", "sid=1");
        CookieManager.getInstance().setCookie("http://mail.example.org/", "session=2");
        assertEquals("sid=1", js(activity, "httpGetCookie", "http://video.example.com/api/info"));
        // The other site's cookie exists in CookieManager, yet the bridge returns null for it
        // because it belongs to a different site.
        assertEquals(null, js(activity, "httpGetCookie", "http://mail.example.org/inbox"));
    }

    @Test
    public void youtubeHdVideoIsDownloadedWithItsM4aAudio() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On Wi-Fi the download starts without the mobile-data question.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        // AsyncTasks run straight on the calling thread, so the records are already written when
        // the test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WebViewActivity activity = open(pageIntent("http://127.0.0.1:9/watch.html"));
        js(activity, "setVideoInfo", "{\"title\":\"Clip\",\"checkType\":\"youtube\",\"files\":["
                + file("mp4", "720p", 1280, 720) + "," + file("mp4", "1080p", 1920, 1080) + ","
                + file("M4A", "M4A", 0, 0) + "]}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView videos = (ListView) dialog.findViewById(R.id.dialog_download_video_lsv);
        // Position 0 holds 1080p because the video list is ordered tallest first.
        videos.performItemClick(null, 0, 0); // 1080p
        idle();
        assertTrue(!dialog.isShowing());

        // Indexes the stored records by download URL; a size of 2 proves only the chosen video and
        // its audio were stored, with nothing for 720p.
        java.util.Map<String, DownloadInfo> byUrl = new java.util.HashMap<>();
        for (DownloadInfo info : TaskManager.getInstance().findAll()) {
            byUrl.put(info.getDownloadUrl(), info);
        }
        DownloadInfo video = byUrl.get("http://127.0.0.1:9/1080p?clen=1000");
        DownloadInfo audio = byUrl.get("http://127.0.0.1:9/M4A?clen=1000");
        assertEquals(2, byUrl.size());
        assertEquals(DownloadConstants.DownloadState.DOWN_V.value, video.getStatus());
        assertEquals(DownloadConstants.DownloadState.DOWN_AM.value, audio.getStatus());
        // The two records point at each other through relatedUrl, so video and audio are kept as a
        // pair.
        assertEquals(audio.getDownloadUrl(), video.getRelatedUrl());
        assertEquals(video.getDownloadUrl(), audio.getRelatedUrl());
    }

    private String startServer(String page) throws Exception {
        // The pages are written into a browser folder inside a fresh temporary directory, and the
        // server serves that folder under /api/pages/ (the page URL returned below uses that
        // path).
        dataDir = Files.createTempDirectory("browser").toFile();
        File pages = new File(dataDir, "browser");
        pages.mkdirs();
        Files.write(new File(pages, "page.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
        // The byte counts of the served videos are the sizes the format dialog later reports for
        // them.
        Files.write(new File(pages, "low_360p.mp4").toPath(), new byte[2000]);
        Files.write(new File(pages, "high_720p.mp4").toPath(), new byte[5000]);
        Files.write(new File(pages, "song.mp3").toPath(), new byte[3000]);
        server = StandInServer.start(dataDir);
        ((sharkApplication) app).addWebParseCode("127.0.0.1");
        return server.httpUrl("/api/pages/page.html");
    }

    private void useParseApi(String address) {
        // commit rather than apply, so the address is stored before the activity makes its next
        // request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_parse_api_url", address).commit();
    }

    /** Plays the WebView showing the page, and waits for the parse API's answer to arrive. */
    private void visit(WebViewActivity activity, String url) throws Exception {
        // Reaches the activity's private OkHttp client to learn when its parse request has
        // finished.
        Field field = WebViewActivity.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        final CountDownLatch answered = new CountDownLatch(1);
        ((OkHttpClient) field.get(activity)).dispatcher().setIdleCallback(new Runnable() {
            @Override
            public void run() {
                answered.countDown();
            }
        });
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // onPageStarted followed by doUpdateVisitedHistory is the order in which a WebView reports
        // a new page; together they lead the activity to request the parse.
        client.onPageStarted(webView(activity), url, null);
        client.doUpdateVisitedHistory(webView(activity), url, false);
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        // The answer's UI changes are posted to the main looper, so they are run before the test
        // checks anything.
        idle();
    }

    @Test
    public void serverParsedSiteOpensTheDialogWithTheFileSizes() throws Exception {
        // The page gives a title, a duration of 3725 seconds, two mp4 sources, a source that is
        // not served, and an mp3 link.
        String url = startServer("<html><head><title>Parsed clip</title>"
                + "<meta property=\"video:duration\" content=\"3725\"></head><body><video>"
                + "<source src=\"low_360p.mp4\" type=\"video/mp4\"><source src=\"other.webm\">"
                + "<source src=\"high_720p.mp4\" type=\"video/mp4\"></video><a href=\"song.mp3\">mp3</a></body></html>");
        useParseApi(server.httpUrl("/api?url="));
        app.getSharedPreferences("shark_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("key_show_webview_mask", true).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stored task is later expected to keep this whole address, query included.
        url += "?v=7&list=2"; // the page's address has a query of its own
        WebViewActivity activity = open(pageIntent(url));

        visit(activity, url);
        // The address bar shows only the host, not the full URL.
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.web_url)).getText().toString());
        View button = activity.findViewById(R.id.web_download_bt);
        assertEquals(View.VISIBLE, button.getVisibility());

        click(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.dialog_download_video_lsv));
        assertTrue(dialog.isShowing());
        assertEquals("Parsed clip", text(dialog, R.id.dialog_download_title));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, so the duration is shown in hours as
        // 01:02:05.
        assertEquals("01:02:05", text(dialog, R.id.dialog_download_length));
        // Only the two served mp4 sources are listed, tallest first; other.webm does not appear.
        assertEquals(java.util.Arrays.asList("720p", "360p"), titles(dialog, R.id.dialog_download_video_lsv));
        assertEquals(java.util.Arrays.asList("MP3"), titles(dialog, R.id.dialog_download_music_lsv));
        ListView videos = (ListView) dialog.findViewById(R.id.dialog_download_video_lsv);
        // 5000 and 2000 are the byte counts of high_720p.mp4 and low_360p.mp4 as written in
        // startServer.
        assertEquals(5000, ((FileInfo) videos.getAdapter().getItem(0)).getFileSize());
        assertEquals(2000, ((FileInfo) videos.getAdapter().getItem(1)).getFileSize());
        videos.performItemClick(null, 0, 0);
        idle();
        assertEquals(url, TaskManager.getInstance().findAll().get(0).getUrl());

        // an answer whose link names no quality still offers the download
        Files.write(new File(dataDir, "browser/answer.json").toPath(), ("{\"error\":\"\",\"info\":{\"title\":\"Clip\"},"
                + "\"download_links\":{\"0\":{\"type\":\"mp4\",\"url\":\"" + server.httpUrl("/api/pages/low_360p.mp4")
                + "\"}}}").getBytes(StandardCharsets.UTF_8));
        useParseApi(server.httpUrl("/api/pages/answer.json?url="));
        // Hidden first, so that seeing it visible afterwards proves this visit showed it.
        button.setVisibility(View.GONE);
        visit(activity, url);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void failedParseHidesTheButtonOrSaysSo() throws Exception {
        // the parse API finds no video on the page: its error answer hides the button
        String url = startServer("<html><head><title>Text only</title></head><body>no video</body></html>");
        useParseApi(server.httpUrl("/api?url="));
        WebViewActivity activity = open(pageIntent(url));
        View button = activity.findViewById(R.id.web_download_bt);
        // Set visible first, so that GONE afterwards proves the error answer hid it.
        button.setVisibility(View.VISIBLE);
        visit(activity, url);
        assertEquals(View.GONE, button.getVisibility());
        // An error answer from the API hides the button without showing any toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // an answer that is not the API's JSON says the parse failed
        useParseApi(server.httpUrl("/api/pages/page.html?url="));
        button.setVisibility(View.VISIBLE);
        visit(activity, url);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(app.getString(R.string.web_parse_failed), ShadowToast.getTextOfLatestToast());

        // the parse API can't be reached: the loading dialog goes and the failure is told
        useParseApi("http://127.0.0.1:" + TestHost.closedPort() + "/api?url=");
        // With key_search_autostart, detection starts as soon as the page opens and shows the
        // loading dialog.
        activity = open(pageIntent(url).putExtra("key_search_autostart", true));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Records the toast count first, so the check can confirm that exactly one new toast
        // appears.
        int toasts = ShadowToast.shownToastCount();
        visit(activity, url);
        assertTrue(!loading.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.web_parse_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextLoadsItsAddressOrSaysItHasNone() {
        WebViewActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "just some words"));
        // Text holding no address shows a toast, and the activity loads nothing.
        assertEquals(app.getString(R.string.share_link_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(webView(activity)).getLastLoadedUrl());

        activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look: https://video.example.com/watch?v=42 nice"));
        // The address is picked out of the shared text, and the words around it are dropped.
        assertEquals("https://video.example.com/watch?v=42", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // detection starts at once
    }
}
