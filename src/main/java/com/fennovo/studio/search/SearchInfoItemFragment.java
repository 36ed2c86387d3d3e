/*
 * Shows search results in a paged list and sends queries to the shared SearchManager singleton.
 * onCreate registers the listener that appends each result page to the adapter and hides the
 * progress bar. onCreateView builds the list and adapter, and startSearch or the scroll listener
 * call requestPage with the next page number. The loading flag stops a second page request while
 * one is pending, and the listener clears it. Tapping a result opens its URL in WebViewActivity,
 * optionally with an autostart extra.
 */
package com.fennovo.studio.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fennovo.fac.R;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.search.adapter.SearchInfoAdapter;
import com.fennovo.studio.search.adapter.SearchItemActions;
import com.fennovo.studio.search.service.SearchRegistry;
import com.fennovo.studio.search.service.extractor.SearchResult;
import com.fennovo.studio.util.ClickThrottle;
import com.fennovo.studio.view.DownloadDialogs;
import com.logging.core.DebugLog;

public class SearchInfoItemFragment extends Fragment {

    /* debug */
    private static final String TAG = SearchInfoItemFragment.class.toString();
    /* Search Info*/
    private int serviceId = -1;
    private String query = "";

    /* states and flags */
    private boolean loading = false;

    /**
     * UI
     */
    private ProgressBar progressBar = null;
    private View noResultView;

    private SearchView searchView = null;
    private int page = 0;
    private SuggestionCursorAdapter suggestionAdapter = null;
    private SearchInfoAdapter resultAdapter = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView recyclerView = null;

    private Activity activity;

    private DownloadDialogs downloadDialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the query and service id come back from the keys written in
        // onSaveInstanceState. Otherwise the id is looked up by name, and if that lookup throws,
        // serviceId stays -1.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            serviceId = savedInstanceState.getInt("streaming_service");
        } else {
            try {
                serviceId = SearchRegistry.getServiceId("Youtube");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Setting the listener replaces any listener another instance set, since SearchManager
        // holds only one. Results arrive on the thread that called search.
        SearchManager.getInstance().setListener(new SearchManager.SearchListener() {

            @Override
            public void onResult(SearchResult result) {
                DebugLog.debug("onResult....");
                // Appends rather than replaces, so successive pages pile up in the list;
                // startSearch clears the adapter before requesting page 0.
                resultAdapter.addItems(result.items);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onErrorResource(int errorResource) {
                DebugLog.debug("onNothingFound....");
                // The activity check skips view updates once onDetach has cleared activity.
                if (activity != null) {
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    noResultView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String message) {
                DebugLog.debug("onError...." + message);
                if (activity != null) {
                    loading = false;
                    noResultView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

        });

        // onAttach runs before onCreate, so activity is normally set here; the dialogs are built
        // only when it is.
        if (activity != null) {
            downloadDialogs = new DownloadDialogs(activity);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys that onCreate restores.
        outState.putString("query", query);
        outState.putInt("streaming_service", serviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_searchinfoitem, container, false);

        final Context context = rootView.getContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        noResultView = rootView.findViewById(R.id.search_no_result);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));

        // startSearch needs resultAdapter, which exists only if this block ran with an attached
        // activity; the scroll listener is added here too.
        if (activity != null) {
            resultAdapter = new SearchInfoAdapter(activity, activity.findViewById(android.R.id.content));
            resultAdapter.setOnItemClickListener(new SearchItemActions.OnItemClickListener() {
                @Override
                public void onItemClick(String url) {
                    // A click that ClickThrottle reports as too fast, with a 300 ms window, is
                    // ignored.
                    if (!ClickThrottle.isFastClick(300)) {

                        Intent intent = new Intent(activity, WebViewActivity.class);
                        WebsiteBean bean = new WebsiteBean("YouTube", url);
                        intent.putExtra("key_website_bean", bean);
                        activity.startActivity(intent);

                    }

                }

                @Override
                public void onItemAutoStart(String url) {
                    if (!ClickThrottle.isFastClick(300)) {

                        Intent intent = new Intent(activity, WebViewActivity.class);
                        WebsiteBean bean = new WebsiteBean("YouTube", url);
                        intent.putExtra("key_website_bean", bean);
                        // Same launch as onItemClick, plus the key_search_autostart extra set to
                        // true.
                        intent.putExtra("key_search_autostart", true);
                        activity.startActivity(intent);

                    }
                }
            });
            recyclerView.setAdapter(resultAdapter);

            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can trigger loading. Example: 6 children visible,
                    // first visible position 14, 20 items in total: 6 + 14 = 20 ≥ 20, so page goes
                    // up by one and the next page is requested, unless a request is already
                    // loading.
                    if (dy > 0) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            if (!loading) {
                                page++;
                                requestPage(query, page);
                            }
                        }
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the query again from page 0. SearchManager.search cancels any pending search, so late
     * results of the old query are dropped.
     */
    public void startSearch(String query) {
        resultAdapter.clearItems();
        this.query = query;
        page = 0;
        requestPage(query, page);

        this.noResultView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * loading is set before the request so the scroll listener cannot fire a duplicate while this
     * page is in flight.
     */
    private void requestPage(String query, int page) {
        loading = true;

        SearchManager.getInstance().search(serviceId, query, page, activity);
    }

    /**
     * Each call starts its own thread running a SuggestionTask with the current service id and the
     * given adapter. Earlier calls are not cancelled.
     */
    public void fetchSuggestions(String query, SuggestionCursorAdapter adapter) {
        SuggestionTask task = new SuggestionTask(serviceId, query, activity, adapter);
        new Thread(task).start();
    }

    public void hideResults() {
        recyclerView.setVisibility(View.GONE);
    }

    public void showResults() {
        recyclerView.setVisibility(View.VISIBLE);
    }
}
