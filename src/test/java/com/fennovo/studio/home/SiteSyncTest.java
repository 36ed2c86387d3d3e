/*
 * Robolectric tests of WebsiteSync against the test API server reached through HomeTestBase. A
 * sync fetches the site list, stores it in WebsiteDbManager, records an update time in PrefStore
 * and posts a RequestSiteInfo on EventBus, which onSites collects into posted for the tests that
 * register. Script fetches fill ScriptDbManager and script files that readFile returns. The last
 * test points the API at a failing path and then at a closed port, and checks that nothing stored
 * before is touched.
 */
package com.fennovo.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fennovo.studio.TestHost;
import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.bean.RequestSiteInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.database.WebsiteDbManager;
import com.fennovo.studio.download.database.ScriptDbManager;
import com.fennovo.studio.util.FileNames;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.website.WebsiteSync;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SiteSyncTest extends HomeTestBase {
    /**
     * Filled only in tests that register this class on EventBus.
     */
    private final List<RequestSiteInfo> posted = new ArrayList<>();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSites(RequestSiteInfo info) {
        posted.add(info);
    }

    /**
     * Renders the stored sites in queryAll order, marking chosen ones with "+". For example, a
     * chosen facebook and an unchosen soundcloud read as "facebook+, soundcloud".
     */
    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (WebsiteBean site : WebsiteDbManager.getInstance(app).queryAll()) {
            names.add(site.getName() + (site.isSelect() ? "+" : ""));
        }
        return names;
    }

    @Test
    public void syncSavesSitesStoresTimeAndPostsThem() throws Exception {
        EventBus.getDefault().register(this);
        WebsiteSync.getInstance().checkForUpdate();
        awaitIdle();

        // default sites first and chosen; the others stored unchosen
        assertEquals("[facebook+, vimeo+, youtube+, dailymotion, soundcloud]", storedNames().toString());
        // Index 2 is youtube in the order asserted just above.
        WebsiteBean youtube = WebsiteDbManager.getInstance(app).queryAll().get(2);
        // A site's id is the hash of its name, so a later sync of the same name writes over the
        // same row.
        assertEquals(Long.valueOf("youtube".hashCode()), youtube.getId());
        assertEquals("https://m.youtube.com/", youtube.getUrl());
        // The update time stored is the one the API reports, not the current clock.
        assertEquals(1530000000000L, new PrefStore(app).getLong("key_website_updatetime", 0));
        assertEquals(1, posted.size());
        assertEquals(5, posted.get(0).getSites().size());
    }

    @Test
    public void userChoiceSurvivesLaterSync() throws Exception {
        WebsiteSync sync = WebsiteSync.getInstance();
        sync.fetchAllSites();
        awaitIdle();
        WebsiteDbManager db = WebsiteDbManager.getInstance(app);
        // After the first sync, vimeo sits at index 1. Inserting it again unchosen overwrites its
        // row because the id is the same.
        WebsiteBean vimeo = db.queryAll().get(1);
        vimeo.setSelect(false);
        db.insertWebsite(vimeo);

        // The second sync rewrites the sites but keeps vimeo unchosen, while the other defaults
        // stay chosen.
        sync.fetchAllSites();
        awaitIdle();
        assertEquals("[facebook+, vimeo, youtube+, dailymotion, soundcloud]", storedNames().toString());
    }

    @Test
    public void scriptsAreStoredAndReadBack() throws Exception {
        WebsiteSync sync = WebsiteSync.getInstance();
        // This fetch should store only the sites that have scripts, which are vimeo and
        // dailymotion. Youtube gets neither a row nor a file.
        sync.fetchNeedUpdateSites();
        awaitIdle();

        ScriptDbManager scripts = ScriptDbManager.getInstance(app);
        List<JsInfo> all = scripts.queryAll();
        assertEquals(2, all.size());
        assertEquals("vimeo", all.get(0).getName());
        assertEquals(1530000000000L, scripts.getJsInfo("dailymotion").getUpdateTime());
        assertNull(scripts.getJsInfo("youtube"));
        String stored = new String(Files.readAllBytes(
                new File(DATA, "sites/scripts/vimeo.js").toPath()), "UTF-8");
        // readFile of vimeo's file name gives exactly the bytes stored under the data directory.
        assertEquals(stored, sync.readFile(FileNames.toFileName("vimeo")));
        // A site with no stored script reads back as an empty string, not null.
        assertEquals("", sync.readFile(FileNames.toFileName("youtube")));
    }

    @Test
    public void codeAfterALineCommentIsReadBack() throws Exception {
        // a stored script (as fetchSiteScript writes it) whose first line is a line comment
        String script = "// marks the page\nwindow.marked = 1;\n";
        // The script is written under the same file name that readFile is later given.
        OutputStream out = app.openFileOutput(FileNames.toFileName("marked"), Context.MODE_PRIVATE);
        out.write(script.getBytes("UTF-8"));
        out.close();

        // the comment ends at its line: the code after it is read back on a line of its own
        assertEquals(script, WebsiteSync.getInstance().readFile(FileNames.toFileName("marked")));
    }

    @Test
    public void refusedOrFailedRequestsLeaveStoredSites() throws Exception {
        EventBus.getDefault().register(this);
        WebsiteDbManager db = WebsiteDbManager.getInstance(app);
        WebsiteBean mine = new WebsiteBean("Mine", "https://mine.example/");
        mine.setName("mine");
        mine.setId(1L);
        // A site already stored before the syncs. It must be the only row left at the end.
        db.insertWebsite(mine);
        PrefStore prefs = new PrefStore(app);

        // up to date: the API answers no update
        prefs.putLong("key_website_updatetime", 1530000000000L);
        WebsiteSync.getInstance().checkForUpdate();
        awaitIdle();
        prefs.putLong("key_website_updatetime", 0L);

        // an answer that is not a success, and no server at all
        useApi(server.httpUrl("/files/no-such-api"));
        // A new WebsiteSync is made after each useApi call, and awaitIdle waits on that instance.
        WebsiteSync refused = new WebsiteSync();
        refused.checkForUpdate();
        awaitIdle(refused);
        // Nothing listens on this port, so the connection is refused and both fetches fail.
        useApi("http://127.0.0.1:" + TestHost.closedPort() + "/mobilePlatform/kvMobileApi.php");
        WebsiteSync dead = new WebsiteSync();
        dead.fetchAllSites();
        dead.fetchNeedUpdateSites();
        awaitIdle(dead);

        // Runs any main-thread work left, so an event posted late would still land in posted
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mine]", storedNames().toString());
        assertEquals(0L, prefs.getLong("key_website_updatetime", 0));
        assertTrue(posted.isEmpty());
        assertTrue(ScriptDbManager.getInstance(app).queryAll().isEmpty());
    }
}
