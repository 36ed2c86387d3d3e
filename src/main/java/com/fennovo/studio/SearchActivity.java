/*
 * Lets the user type a query and then either open it as a web page or hand it to
 * SearchResultActivity. While the field has text, a suggestion list is shown and refilled by a
 * SuggestionTask on a new thread for each change. When the field is empty, a tag cloud of earlier
 * entries takes its place; these are loaded from PrefStore under key_search_history. The IME
 * search key, the header search button and a tapped suggestion each check UrlValidator2: a URL
 * opens WebViewActivity and moves to the front of the saved history, and anything else goes
 * through performSearch. Plain queries reach the history later through EventSearchTerms on
 * EventBus, so the activity registers in initView and unregisters in onDestroy.
 */
package com.fennovo.studio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.event.EventSearchTerms;
import com.fennovo.studio.search.SuggestionCursorAdapter;
import com.fennovo.studio.search.SuggestionTask;
import com.fennovo.studio.search.service.SearchRegistry;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.UrlValidator2;
import com.fennovo.studio.view.flowlayout.FlowLayout;
import com.fennovo.studio.view.flowlayout.TagAdapter;
import com.fennovo.studio.view.flowlayout.TagFlowLayout;
import com.logging.core.DebugLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private View searchContainer;
    private EditText searchInput;
    private ImageView clearButton;
    private ListView suggestionList;
    private SuggestionCursorAdapter suggestionAdapter;

    /**
     * Persistent store for the history list; it is created in initView just before the stored list
     * is read.
     */
    private PrefStore historyStore;
    /**
     * Newest-first list of past entries behind the tag cloud. Every insert removes an equal entry
     * first, so each term appears once. It is reassigned from historyStore in initView, and later
     * code guards against that reassignment leaving null.
     */
    private ArrayList<String> searchHistory = new ArrayList<>();
    private View historyContainer;
    private TagFlowLayout historyFlowLayout;

    /**
     * Suggestion service id passed to every SuggestionTask; it stays -1 until initData resolves
     * it.
     */
    private int serviceId = -1;
    /**
     * Mirrors the field's current text and is kept in sync by the text watcher. It is null until
     * the first text change, and the header button then does nothing.
     */
    private String searchText;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initView() {
        EventBus.getDefault().register(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        searchContainer = findViewById(R.id.search_container);
        searchInput = (EditText) findViewById(R.id.search_view);
        clearButton = (ImageView) findViewById(R.id.search_clear);

        // The watcher reads suggestionList, historyContainer and searchHistory, which are assigned
        // further down this method, so it depends on no text change happening before initView
        // finishes.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString();
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Non-empty text swaps the history for suggestions and starts a fetch on every
                // change. Clearing the field hides suggestions and brings the history back only if
                // it has entries. Example: typing "ab" starts two fetches, first for "a" and then
                // for "ab".
                if (!TextUtils.isEmpty(s)) {
                    suggestionList.setVisibility(View.VISIBLE);
                    historyContainer.setVisibility(View.GONE);
                    startSuggestionSearch(s.toString(), suggestionAdapter);
                } else {
                    suggestionList.setVisibility(View.GONE);
                    if (searchHistory.size() > 0)
                        historyContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                DebugLog.debug("onEditorAction: " + actionId);
                boolean handled = false;
                // Only the search action is consumed; returning false for any other action leaves
                // it to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Whitespace-only text such as "   " passes the first check but fails the
                    // trimmed one, so it ends in the toast.
                    if (!TextUtils.isEmpty(searchText) && !TextUtils.isEmpty(searchText.trim())) {
                        searchText = CommonUtils.trimSpaces(searchText);
                        // A URL skips the results screen and is recorded here, because the
                        // EventSearchTerms path only runs from SearchResultActivity.
                        if (UrlValidator2.isValidUrl(searchText)) {
                            Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                            WebsiteBean bean = new WebsiteBean("", searchText);
                            intent.putExtra("key_website_bean", bean);
                            startActivity(intent);

                            if (searchHistory == null)
                                searchHistory = new ArrayList<>();
                            // Remove-then-insert at index 0 keeps entries unique and newest first:
                            // with history [b, a], entering a gives [a, b].
                            if (searchHistory.contains(searchText))
                                searchHistory.remove(searchText);
                            searchHistory.add(0, searchText);
                            suggestionList.setVisibility(View.GONE);
                            historyContainer.setVisibility(View.VISIBLE);
                            // Refresh the tag cloud from the changed list, then write the list
                            // back so the new order survives restarts.
                            historyFlowLayout.getAdapter().notifyDataChanged();
                            historyStore.putStringList("key_search_history", searchHistory);

                        } else {
                            performSearch(searchText);
                        }
                    } else {
                        showToast("Enter search terms");
                    }
                    handled = true;
                }
                return handled;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides suggestions and shows the
                // history when it has entries.
                searchInput.setText("");
                Analytics.logCountEvent("Event_HomepageSearch", "EHS_Count", "Search_Delete");
                Analytics.logPersonEvent("Event_HomepageSearch", "EHS_Person", "Search_Delete");
            }
        });

        // Suggestion
        suggestionList = (ListView) findViewById(R.id.search_suggestions);

        // Adapter that SuggestionTask fills; every fetch started from this screen shares it.
        suggestionAdapter = new SuggestionCursorAdapter(this);
        suggestionList.setAdapter(suggestionAdapter);

        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String query = suggestionAdapter.getSuggestion(position);
                // setText runs the text watcher synchronously, so searchText already equals query
                // when the history lines below read it. It also starts one more suggestion fetch
                // and shows the suggestion list.
                searchInput.setText(query);

                if (UrlValidator2.isValidUrl(query)) {
                    Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                    WebsiteBean bean = new WebsiteBean("", query);
                    intent.putExtra("key_website_bean", bean);
                    startActivity(intent);

                    if (searchHistory == null)
                        searchHistory = new ArrayList<>();
                    if (searchHistory.contains(searchText))
                        searchHistory.remove(searchText);
                    searchHistory.add(0, searchText);
                    // Reverse what the watcher just did on setText: hide the suggestions and show
                    // the history with its new first entry.
                    suggestionList.setVisibility(View.GONE);
                    historyContainer.setVisibility(View.VISIBLE);
                    historyFlowLayout.getAdapter().notifyDataChanged();
                    historyStore.putStringList("key_search_history", searchHistory);
                } else
                    performSearch(query);
            }
        });

        // Search History
        historyStore = new PrefStore(this);
        // Replaces the empty list created at field initialisation with the saved one; the null
        // checks in this class cover a null result here.
        searchHistory = historyStore.getStringList("key_search_history");

        historyContainer = findViewById(R.id.search_history_container);
        historyFlowLayout = (TagFlowLayout) findViewById(R.id.search_flowlayout);
        findViewById(R.id.search_history_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearHistoryDialog();
                Analytics.logCountEvent("Event_HomepageSearch", "EHS_Count", "Search_DelHistory");
                Analytics.logPersonEvent("Event_HomepageSearch", "EHS_Person", "Search_DelHistory");
            }
        });
        // Tag adapter over the history list; each tag is an inflated item_search_history TextView
        // showing one term.
        historyFlowLayout.setAdapter(new TagAdapter<String>(searchHistory) {
            @Override
            public View getView(FlowLayout parent, int position, final String term) {
                return createHistoryView(parent, position, term);
            }

            public View createHistoryView(FlowLayout parent, int position, String term) {
                // Inflating with the flow layout as parent but attachToRoot false resolves layout
                // params against it without adding the view here.
                TextView tv = (TextView) LayoutInflater.from(SearchActivity.this)
                        .inflate(R.layout.item_search_history, historyFlowLayout, false);
                tv.setText(term);
                return tv;
            }
        });
        historyFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(final View view, final int position, FlowLayout parent) {
                // The lookup and launch run 100 ms after the tap and read
                // searchHistory.get(position) at that moment, not at tap time.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A URL tag opens in WebViewActivity without reordering the history or
                        // clearing the field.
                        if (UrlValidator2.isValidUrl(searchHistory.get(position))) {
                            Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                            WebsiteBean bean = new WebsiteBean("", searchHistory.get(position));
                            intent.putExtra("key_website_bean", bean);
                            startActivity(intent);
                        } else {
                            // Reset the tag background, then search the term. SearchResultActivity
                            // moves the term to the front and posts it back here.
                            view.setBackgroundResource(R.drawable.normal_bg);
                            Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                            intent.putExtra("key_search_terms", searchHistory.get(position));
                            startActivity(intent);

                            // Clearing the field fires the watcher, which hides suggestions and
                            // shows the history.
                            searchInput.setText("");
                        }
                    }
                }, 100);

                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
        // Initial visibility: the history panel appears only when the saved list has at least one
        // entry.
        if (searchHistory != null && searchHistory.size() > 0)
            historyContainer.setVisibility(View.VISIBLE);
        else
            historyContainer.setVisibility(View.GONE);

        // Both header buttons are routed to onClick below.
        findViewById(R.id.header_back).setOnClickListener(this);
        findViewById(R.id.header_search).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        String serviceName = "Youtube";
        try {
            // If the lookup throws, serviceId stays -1, and that value is what SuggestionTask
            // receives.
            serviceId = SearchRegistry.getServiceId(serviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread because it touches views. It moves the keyword to the front of the
     * in-memory list and refreshes the tags, but does not save, because the posting
     * SearchResultActivity writes its own list to historyStore.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchTermsEvent(EventSearchTerms event) {
        if (event != null) {
            if (historyContainer.getVisibility() != View.VISIBLE)
                historyContainer.setVisibility(View.VISIBLE);
            if (searchHistory == null)
                searchHistory = new ArrayList<>();
            if (searchHistory.contains(event.getKeyword()))
                searchHistory.remove(event.getKeyword());
            searchHistory.add(0, event.getKeyword());

            historyFlowLayout.getAdapter().notifyDataChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister before destruction so the bus stops delivering events that would touch this
        // activity's views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Starts SearchResultActivity with the query, then clears the field. The cleared text fires
     * the watcher, which sets searchText to "" and shows the history if it has entries. The
     * history is not updated here; the term comes back through EventSearchTerms.
     */
    private void performSearch(String query) {
        if (searchHistory == null)
            searchHistory = new ArrayList<>();
        Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
        intent.putExtra("key_search_terms", query);
        startActivity(intent);

        suggestionList.setVisibility(View.GONE);
        searchInput.setText("");
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; if nothing has focus, the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each call spawns a new thread for its SuggestionTask. Nothing here cancels earlier tasks, so
     * quick typing can leave several running against the same adapter.
     */
    public void startSuggestionSearch(String query, SuggestionCursorAdapter adapter) {
        SuggestionTask suggestionTask = new SuggestionTask(serviceId, query, this, adapter);
        new Thread(suggestionTask).start();
    }

    /**
     * Confirmation dialog for wiping the history; the negative button does nothing beyond closing
     * it.
     */
    private void showClearHistoryDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_search_history_title)
                .content(R.string.dialog_search_history_content)
                .positiveText(R.string.dialog_confirm)
                .positiveColor(getResources().getColor(R.color.text_black_87))
                .negativeText(R.string.dialog_cancel)
                .negativeColor(getResources().getColor(R.color.text_black_87))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Confirming empties the list, saves the empty list and hides the history
                        // panel.
                        searchHistory.clear();
                        historyStore.putStringList("key_search_history", searchHistory);
                        historyContainer.setVisibility(View.GONE);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        // header_back closes the screen; header_search repeats the IME search action, adding a
        // keyboard hide and analytics.
        switch (view.getId()) {
            case R.id.header_back:
                finish();
                break;
            case R.id.header_search:
                // If the field was never edited, searchText is null and the tap does nothing: no
                // toast and no analytics event.
                if (searchText != null) {
                    hideKeyboard();
                    if (!TextUtils.isEmpty(searchText.trim())) {
                        searchText = CommonUtils.trimSpaces(searchText);
                        if (UrlValidator2.isValidUrl(searchText)) {
                            Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                            WebsiteBean bean = new WebsiteBean("", searchText);
                            intent.putExtra("key_website_bean", bean);
                            startActivity(intent);

                            if (searchHistory == null)
                                searchHistory = new ArrayList<>();
                            if (searchHistory.contains(searchText))
                                searchHistory.remove(searchText);
                            searchHistory.add(0, searchText);
                            suggestionList.setVisibility(View.GONE);
                            historyContainer.setVisibility(View.VISIBLE);
                            historyFlowLayout.getAdapter().notifyDataChanged();
                            historyStore.putStringList("key_search_history", searchHistory);

                        } else {
                            performSearch(searchText);
                        }
                    } else {
                        showToast("Enter search terms");
                    }
                    // Logged for every tap with non-null text, whether it searched or only showed
                    // the toast.
                    Analytics.logCountEvent("Event_HomepageSearch", "EHS_Count", "Search_Enter");
                    Analytics.logPersonEvent("Event_HomepageSearch", "EHS_Person", "Search_Enter");
                }
                break;
        }
    }

}
