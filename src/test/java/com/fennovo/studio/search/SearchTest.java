/*
 * Drives SearchActivity and SearchResultActivity against a StandInServer started once per class
 * from the test resources over HTTPS. Before each test, the default HttpsURLConnection socket
 * factory comes from the server's client SSL context, and the "search_base_url" preference points
 * at its /search path. The helpers record every ActivityController they open, and closeScreens
 * ends them all after the test. Search history lives in PrefStore under "key_search_history":
 * tests seed it, read it back through storedHistory, and compare it with the tag texts on one or
 * more search screens. The tests cover paging, empty and failed searches, suggestions, typed URLs,
 * history tags and clearing.
 */
package com.fennovo.studio.search;

import static com.fennovo.studio.TestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fennovo.fac.R;
import com.fennovo.studio.SearchActivity;
import com.fennovo.studio.SearchResultActivity;
import com.fennovo.studio.TestHost;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.util.ClickThrottle;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.view.flowlayout.TagFlowLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/** The search screens against the stand-in search service (catalog: src/test/resources/search). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class SearchTest {
    /**
     * Shared by every test in the class: it starts once in startServer and stops once in
     * stopServer.
     */
    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through openSearch or openResults is added here so that closeScreens
     * can end it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalog is found on the classpath to get a filesystem path. Its parent is the search
        // folder, and that folder's parent is passed to start.
        File catalog = new File(SearchTest.class.getResource("/search/catalog.tsv").toURI());
        server = StandInServer.start(catalog.getParentFile().getParentFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtStandIn() {
        TestHost.freshProcess();
        // Connections the app opens through HttpsURLConnection use sockets from the server's
        // client SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        // The base URL lives in default shared preferences; a test can overwrite it, as the
        // offline case does.
        setServiceAddress(server.httpsUrl("/search"));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            // Moves each screen through pause, stop and destroy, so screens from one test do not
            // stay active during the next.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void resultsLoadPageByPageAndRowsOpenTheBrowser() throws Exception {
        SearchResultActivity screen = openResults("cat");
        RecyclerView list = screen.findViewById(R.id.list);
        // waitFor keeps checking until the adapter holds the ten rows of the first page.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        // Lets the RecyclerView lay out; before that, findViewHolderForAdapterPosition can return
        // null and rowTitle would fail.
        idleFrames();
        assertEquals("Cat clip number 1", rowTitle(list, 0));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());

        // Scrolling to the end asks for page 1 of the same terms.
        list.scrollBy(0, 100000);
        // Twelve rows means ten from the first page plus two from the second.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);
        // Scrolls again so the new last row, position 11, is bound before it is read.
        list.scrollBy(0, 100000);
        idleFrames();
        assertEquals("Cat clip number 12", rowTitle(list, 11));
        assertEquals(View.GONE, screen.findViewById(R.id.search_no_result).getVisibility());

        View row = list.findViewHolderForAdapterPosition(11).itemView;
        // Each tap is preceded by allowClick so ClickThrottle does not treat it as a double tap of
        // the previous one.
        allowClick();
        row.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(app, WebViewActivity.class), open.getComponent());
        WebsiteBean bean = open.getParcelableExtra("key_website_bean");
        assertEquals(server.httpsUrl("/search/watch?v=cat12"), bean.getUrl());
        // The row opens the page without autostart; the download button on the same row opens the
        // same URL with autostart set to true.
        assertFalse(open.getBooleanExtra("key_search_autostart", false));

        allowClick();
        row.findViewById(R.id.search_item_download).performClick();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(server.httpsUrl("/search/watch?v=cat12"),
                ((WebsiteBean) download.getParcelableExtra("key_website_bean")).getUrl());
        assertTrue(download.getBooleanExtra("key_search_autostart", false));
    }

    @Test
    public void nothingFoundAndUnreachableServiceShowTheNoResultView() throws Exception {
        SearchResultActivity nothing = openResults("zebra");
        waitFor("no-result view", () -> nothing.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, nothing.findViewById(R.id.progressBar).getVisibility());

        // The service address is switched to TestHost.closedPort() on the loopback address, so
        // this search cannot reach the server.
        setServiceAddress("https://127.0.0.1:" + TestHost.closedPort() + "/search");
        SearchResultActivity offline = openResults("cat");
        waitFor("no-result view", () -> offline.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        // A failed request adds no rows at all.
        assertEquals(0, ((RecyclerView) offline.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void searchesOnTheResultScreenLeadHistoryOnBothScreens() throws Exception {
        // Seeded as dog then cat; searching "cat" moves it to the front with no duplicate, which
        // gives cat, dog.
        new PrefStore(app).putStringList("key_search_history", Arrays.asList("dog", "cat"));
        SearchActivity search = openSearch();
        SearchResultActivity results = openResults("cat");
        RecyclerView list = results.findViewById(R.id.list);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals(Arrays.asList("cat", "dog"), storedHistory());
        // The SearchActivity was opened before the search ran, yet its tags already show the new
        // order without reopening it.
        assertEquals(Arrays.asList("cat", "dog"), tags(search));

        // The prefilled terms are searched again from the header button.
        results.findViewById(R.id.header_search).performClick();
        // The header button empties the adapter at once, before the same page loads again.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor("same page again", () -> list.getAdapter().getItemCount() == 10);

        // Typing shows suggestions over the results; searching hides them again.
        EditText input = results.findViewById(R.id.search_view);
        ListView suggestions = results.findViewById(R.id.search_suggestions);
        input.setText("guitar");
        // The view switch happens as soon as the text is set; only the suggestion rows arrive
        // asynchronously.
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        waitFor("suggestions", () -> suggestions.getAdapter().getCount() == 2);
        // Calling onEditorAction with IME_ACTION_SEARCH acts like pressing the search key on the
        // keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        waitFor("guitar results", () -> list.getAdapter().getItemCount() == 2);

        // "guitar" goes to the front ahead of the earlier entries. The third check opens a new
        // screen, which reads the history from storage.
        assertEquals(Arrays.asList("guitar", "cat", "dog"), storedHistory());
        assertEquals(Arrays.asList("guitar", "cat", "dog"), tags(search));
        assertEquals(Arrays.asList("guitar", "cat", "dog"), tags(openSearch()));
    }

    @Test
    public void typingShowsSuggestionsForThePrefixAndClearingBringsHistoryBack() throws Exception {
        // A one-entry history makes the history container visible when the screen opens.
        new PrefStore(app).putStringList("key_search_history", Arrays.asList("dog"));
        SearchActivity search = openSearch();
        View history = search.findViewById(R.id.search_history_container);
        ListView suggestions = search.findViewById(R.id.search_suggestions);
        assertEquals(View.VISIBLE, history.getVisibility());

        ((EditText) search.findViewById(R.id.search_view)).setText("gui");
        // Typing hides the history at once.
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        waitFor("suggestions", () -> suggestions.getAdapter().getCount() == 2);
        // The cast to SuggestionCursorAdapter gives access to the suggestion text at each
        // position.
        SuggestionCursorAdapter adapter = (SuggestionCursorAdapter) suggestions.getAdapter();
        assertEquals("guitar lesson one", adapter.getSuggestion(0));
        assertEquals("guitar repair", adapter.getSuggestion(1));

        // Choosing a suggestion searches it.
        shadowOf(suggestions).performItemClick(1);
        // The chosen suggestion's full text, not the typed prefix, becomes the search terms, and
        // the screen goes back to showing history.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(new ComponentName(app, SearchResultActivity.class), next.getComponent());
        assertEquals("guitar repair", next.getStringExtra("key_search_terms"));
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(View.VISIBLE, history.getVisibility());

        ((EditText) search.findViewById(R.id.search_view)).setText("b");
        // Clearing before any suggestions are checked still hides the suggestion list and shows
        // the history again.
        search.findViewById(R.id.search_clear).performClick();
        assertEquals(View.GONE, suggestions.getVisibility());
        assertEquals(View.VISIBLE, history.getVisibility());
    }

    @Test
    public void aTypedUrlOpensTheBrowserAndBlankTextToasts() {
        new PrefStore(app).putStringList("key_search_history", Arrays.asList("cat"));
        SearchActivity search = openSearch();
        EditText input = search.findViewById(R.id.search_view);

        // Text made only of spaces counts as blank: a literal toast appears and no screen starts.
        input.setText("   ");
        search.findViewById(R.id.header_search).performClick();
        assertEquals("Enter search terms", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        // The spaces around the URL are trimmed. A URL opens WebViewActivity directly instead of
        // the results screen, and it is still added at the front of the history.
        input.setText("  https://videos.example.com/watch?v=7 ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(new ComponentName(app, WebViewActivity.class), open.getComponent());
        assertEquals("https://videos.example.com/watch?v=7",
                ((WebsiteBean) open.getParcelableExtra("key_website_bean")).getUrl());
        assertEquals(Arrays.asList("https://videos.example.com/watch?v=7", "cat"), storedHistory());
        assertEquals(Arrays.asList("https://videos.example.com/watch?v=7", "cat"), tags(search));
    }

    @Test
    public void historyTagsOpenTheirTargetAndDeleteAsksBeforeClearing() {
        new PrefStore(app).putStringList("key_search_history", Arrays.asList("https://videos.example.com/a", "cat"));
        SearchActivity search = openSearch();
        TagFlowLayout tags = search.findViewById(R.id.search_flowlayout);

        // Tags follow the stored order, so child 1 is "cat"; idling for 100 ms lets a start that
        // was posted with a delay run.
        tags.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(new ComponentName(app, SearchResultActivity.class), results.getComponent());
        assertEquals("cat", results.getStringExtra("key_search_terms"));

        // Child 0 holds the URL entry, so it opens the browser screen instead of search results.
        tags.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(new ComponentName(app, WebViewActivity.class), page.getComponent());
        assertEquals("https://videos.example.com/a", ((WebsiteBean) page.getParcelableExtra("key_website_bean")).getUrl());

        // The delete button only opens a confirmation dialog, so the two stored entries remain
        // until the positive button is pressed.
        search.findViewById(R.id.search_history_delete).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, storedHistory().size());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, storedHistory().size());
        assertEquals(View.GONE, search.findViewById(R.id.search_history_container).getVisibility());
        // A freshly opened screen reads the emptied storage and shows no tags.
        assertEquals(0, tags(openSearch()).size());
    }

    private SearchActivity openSearch() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class)).setup();
        started.add(controller);
        return controller.get();
    }

    private SearchResultActivity openResults(String terms) {
        Intent intent = new Intent(app, SearchResultActivity.class).putExtra("key_search_terms", terms);
        ActivityController<SearchResultActivity> controller =
                Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void setServiceAddress(String base) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_base_url", base).commit();
    }

    private List<String> storedHistory() {
        // Reads the same PrefStore key the tests seed.
        return new PrefStore(app).getStringList("key_search_history");
    }

    /**
     * Collects the text of each TagFlowLayout child in order. Every child is assumed to be a
     * TextView.
     */
    private static List<String> tags(Activity screen) {
        TagFlowLayout layout = screen.findViewById(R.id.search_flowlayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * The position must already be laid out and bound; otherwise the view holder is null and this
     * throws.
     */
    private static String rowTitle(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.search_item_title)).getText().toString();
    }

    /** The next tap is not taken for a double tap of the previous one. */
    private static void allowClick() {
        // Calls isFastClick(0) and then advances the main looper clock by 301 ms before the next
        // tap.
        ClickThrottle.isFastClick(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
    }

    private static void idleFrames() {
        // Advances the main looper by 50 ms so posted layout and scroll work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
