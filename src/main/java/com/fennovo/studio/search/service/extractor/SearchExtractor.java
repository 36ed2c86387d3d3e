package com.fennovo.studio.search.service.extractor;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fennovo.studio.search.service.PageFetcher;
import com.fennovo.studio.sharkApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the service: fetches its results page for a query, page and language and its
 * suggestions for a prefix through the registered PageFetcher, and reads the items out of them.
 * The service's address is the setting "search_base_url".
 */
public class SearchExtractor {
    public static final String BASE_URL_KEY = "search_base_url";
    public static final String DEFAULT_BASE_URL = "https://www.youtube.com";

    private final PageFetcher fetcher;

    public SearchExtractor(PageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /** One results page: the items found, and an error for each item that could not be read. */
    public SearchResult search(String query, int page, String language)
            throws IOException, ExtractionException {
        String url = getBaseUrl() + "/results?search_query=" + URLEncoder.encode(query, "UTF-8")
                + "&page=" + page;
        String body = fetcher.fetchWithLanguage(url, language);
        SearchResult result = new SearchResult();
        JSONArray items;
        try {
            items = new JSONObject(body).getJSONArray("items");
        } catch (JSONException e) {
            throw new ExtractionException("unreadable results page: " + e.getMessage());
        }
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                result.items.add(new VideoItem(item.getString("url"), item.getString("title"),
                        item.optString("uploader"), item.optLong("duration")));
            } catch (JSONException e) {
                result.errors.add(new ExtractionException("result " + i + ": " + e.getMessage()));
            }
        }
        return result;
    }

    /** The service's suggestions for what was typed so far. */
    public List<String> suggestionList(String query, String language)
            throws IOException, ExtractionException {
        String url = getBaseUrl() + "/complete?q=" + URLEncoder.encode(query, "UTF-8");
        String body = fetcher.fetchWithLanguage(url, language);
        List<String> suggestions = new ArrayList<>();
        try {
            // ["typed text", ["suggestion", ...]]
            JSONArray list = new JSONArray(body).getJSONArray(1);
            for (int i = 0; i < list.length(); i++) {
                suggestions.add(list.getString(i));
            }
        } catch (JSONException e) {
            throw new ExtractionException("unreadable suggestions: " + e.getMessage());
        }
        return suggestions;
    }

    private static String getBaseUrl() {
        Context context = sharkApplication.appContext;
        if (context == null) {
            return DEFAULT_BASE_URL;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_KEY, DEFAULT_BASE_URL);
    }

    public static class ExtractionException extends Exception {
        public ExtractionException(String message) {
            super(message);
        }
    }
}
