/*
 * Runs a search in SearchInfoItemFragment for the terms passed as key_search_terms and lets the
 * user refine it from the same field. Typing hides the fragment's results and asks the fragment to
 * fill the suggestion list; clearing the field shows the results again. Every submitted query goes
 * through performSearch. performSearch moves the query to the front of the shared history under
 * key_search_history, saves it, and posts EventSearchTerms so SearchActivity can update its tags.
 * initData uses views found in initView, so initView must run first.
 */
package com.fennovo.studio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.event.EventSearchTerms;
import com.fennovo.studio.search.SearchInfoItemFragment;
import com.fennovo.studio.search.SuggestionCursorAdapter;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.PrefStore;
import com.logging.core.DebugLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener {
    private View searchContainer;
    private EditText searchInput;
    private ListView suggestionList;
    private ImageView clearButton;
    /**
     * Fragment declared in the layout; it holds the result list, fetches suggestions and supplies
     * the options menu.
     */
    private SearchInfoItemFragment resultFragment = null;

    private String searchTerms;
    private String searchText;
    private SuggestionCursorAdapter suggestionAdapter;

    private PrefStore historyStore;
    /**
     * Newest-first history, shared with SearchActivity through the same PrefStore key.
     */
    private ArrayList<String> searchHistory;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_search_result);
    }

    @Override
    protected void initView() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        resultFragment = (SearchInfoItemFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);

        searchContainer = findViewById(R.id.search_container);
        searchInput = (EditText) findViewById(R.id.search_view);
        clearButton = (ImageView) findViewById(R.id.search_clear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        suggestionList = (ListView) findViewById(R.id.search_suggestions);
        suggestionAdapter = new SuggestionCursorAdapter(this);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String query = suggestionAdapter.getSuggestion(position);
                searchInput.setText(query);
                // Place the cursor after the chosen text. The setText above already ran the
                // watcher, which hid the results and fetched suggestions; performSearch then hides
                // the list and shows the results.
                searchInput.setSelection(query.length());
                performSearch(query);
            }
        });

        findViewById(R.id.header_back).setOnClickListener(this);
        findViewById(R.id.header_search).setOnClickListener(this);
    }

    @Override
    protected void initData() {

        historyStore = new PrefStore(this);
        searchHistory = historyStore.getStringList("key_search_history");

        // Search the incoming terms at once; this also records them in the history.
        Intent intent = getIntent();
        if (intent != null) {
            searchTerms = intent.getStringExtra("key_search_terms");
            performSearch(searchTerms);
        }

        // Show the terms in the field with the cursor at the end and the clear button visible.
        searchInput.setText(searchTerms);
        searchText = searchTerms;
        searchInput.setSelection(searchTerms.length());
        clearButton.setVisibility(View.VISIBLE);

        // Added only after the initial setText, so showing the incoming terms neither hides the
        // results nor triggers a suggestion fetch.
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
                if (!TextUtils.isEmpty(s)) {
                    suggestionList.setVisibility(View.VISIBLE);

                    // While text is present, the fragment's results stay hidden and the fragment
                    // fills suggestionAdapter for the current text.
                    resultFragment.hideResults();
                    resultFragment.fetchSuggestions(s.toString(), suggestionAdapter);
                } else {
                    suggestionList.setVisibility(View.GONE);
                    resultFragment.showResults();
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

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Null, empty and whitespace-only text all end in the toast, as on the header
                    // button.
                    if (!TextUtils.isEmpty(searchText) && !TextUtils.isEmpty(searchText.trim())) {
                        searchText = CommonUtils.trimSpaces(searchText);
                        performSearch(searchText);

                    } else {
                        showToast("Enter search terms");
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The fragment inflates its own items into this activity's menu, including action_search,
        // which is handled below.
        resultFragment.onCreateOptionsMenu(menu, inflater);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // action_search comes from the menu the fragment inflates in onCreateOptionsMenu.
                // It searches the untrimmed text; whitespace-only text ends in the toast.
                if (!TextUtils.isEmpty(searchText) && !TextUtils.isEmpty(searchText.trim()))
                    performSearch(searchText);
                else
                    showToast("Enter search terms");
                break;
        }
        // Every item, action_search included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Remove-then-insert keeps the history unique and newest first: [a, b] with query b becomes
     * [b, a]. The event is posted before saving; SearchActivity's subscriber applies the same
     * reordering to its own list but does not save.
     */
    private void performSearch(String query) {
        if (searchHistory == null)
            searchHistory = new ArrayList<>();

        if (searchHistory.contains(query))
            searchHistory.remove(query);
        searchHistory.add(0, query);

        EventBus.getDefault().post(new EventSearchTerms(query));
        historyStore.putStringList("key_search_history", searchHistory);
        // Hide suggestions and show the results area before the fragment starts the new search.
        suggestionList.setVisibility(View.GONE);
        resultFragment.showResults();
        resultFragment.startSearch(query);
        hideKeyboard();
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back:
                finish();
                break;
            case R.id.header_search:
                if (searchText != null) {
                    hideKeyboard();
                    // Whitespace-only text gets the toast; otherwise the trimmed text is searched,
                    // as on the IME action.
                    if (!TextUtils.isEmpty(searchText.trim())) {
                        searchText = CommonUtils.trimSpaces(searchText);
                        performSearch(searchText);
                    } else {
                        showToast("Enter search terms");
                    }
                }
                break;
        }
    }
}
