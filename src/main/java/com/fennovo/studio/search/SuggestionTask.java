package com.fennovo.studio.search;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.fennovo.fac.R;
import com.fennovo.studio.search.service.SearchRegistry;
import com.logging.core.DebugLog;

import java.util.List;

/**
 * Fetches the service's suggestions for the typed text off the UI thread and hands them to the
 * suggestion list on the UI thread. A failure leaves the list as it was.
 */
public class SuggestionTask implements Runnable {
    private final int serviceId;
    private final String query;
    private final Activity activity;
    private final SuggestionCursorAdapter adapter;

    public SuggestionTask(int serviceId, String query, Activity activity, SuggestionCursorAdapter adapter) {
        this.serviceId = serviceId;
        this.query = query;
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        try {
            String language = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                    activity.getString(R.string.search_language_key),
                    activity.getString(R.string.default_language_value));
            final List<String> suggestions = SearchRegistry.getService(serviceId)
                    .getSearchExtractor().suggestionList(query, language);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setSuggestions(suggestions);
                }
            });
        } catch (Exception e) {
            DebugLog.warn("suggestions for \"" + query + "\" failed: " + e);
        }
    }
}
