/*
 * Runs one search at a time on a background thread and delivers its result or error to a single
 * registered listener, on the thread that started the search. requestId is a generation counter:
 * each cancel bumps it, each task keeps the value it started with, and every delivery checks that
 * the two still match. Only the newest search therefore reaches the listener. SearchTask posts
 * back through a Handler built in its constructor.
 */
package com.fennovo.studio.search;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennovo.fac.R;
import com.fennovo.studio.search.service.SearchRegistry;
import com.fennovo.studio.search.service.exceptions.ServiceNotFoundException;
import com.fennovo.studio.search.service.extractor.SearchExtractor;
import com.fennovo.studio.search.service.extractor.SearchResult;

import java.io.IOException;

public class SearchManager {
    private static final String TAG = SearchManager.class.toString();
    private static SearchManager instance = null;
    private SearchListener listener = null;
    private SearchTask currentTask = null;
    /**
     * Starts at 0 and only grows, by one per cancelled search.
     */
    private int requestId = 0;

    private SearchManager() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * A new search first cancels the running task, so that task's result is ignored. Example: the
     * first search runs with id 0; a second one bumps requestId to 1 and starts with 1, and a late
     * result tagged 0 is dropped.
     */
    public void search(int id, String query, int page, Activity activity) {
        if (currentTask != null) {
            cancelPending();
        }
        currentTask = new SearchTask(id, query, page, activity, requestId);
        new Thread(currentTask).start();
    }

    /**
     * Needs currentTask to be non-null. The counter change alone stops later deliveries, even if
     * that task's thread is already past its running check.
     */
    public void cancelPending() {
        requestId++;
        currentTask.cancel();
    }

    public interface SearchListener {
        void onResult(SearchResult result);
        void onErrorResource(int errorResource);
        void onError(String msg);
    }

    private class ResultDelivery implements Runnable {
        private int requestId = 0;
        private final SearchResult result;

        public ResultDelivery(SearchResult searchResult, int requestId) {
            this.result = searchResult;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // Delivers only if no newer search has started since this result's task began.
            if (requestId == SearchManager.this.requestId) {
                listener.onResult(result);
            }
        }
    }

    private class SearchTask implements Runnable {
        private volatile boolean running = true;
        /**
         * new Handler() binds to the Looper of the thread that creates the task, which is the
         * thread calling search. That thread must therefore have a Looper, and it receives all
         * posts.
         */
        final Handler handler = new Handler();
        private Activity activity = null;
        private int serviceId = -1;
        private final String query;
        private final int page;
        private final int requestId;

        public SearchTask(int serviceId, String query, int page, Activity activity, int requestId) {
            this.serviceId = serviceId;
            this.query = query;
            this.page = page;
            this.activity = activity;
            this.requestId = requestId;
        }

        void cancel() {
            running = false;
        }

        @Override
        public void run() {
            SearchExtractor searchExtractor = null;
            try {
                // If the service id is unknown, the task ends silently and the listener hears
                // nothing.
                searchExtractor = SearchRegistry.getService(serviceId).getSearchExtractor();
            } catch (ServiceNotFoundException e){
                return;
            }
            try {

                // The language comes from the default preferences and falls back to the default
                // language resource when unset.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String language = prefs.getString(activity.getString(R.string.search_language_key),
                        activity.getString(R.string.default_language_value));
                SearchResult result = SearchResult.fetch(searchExtractor, query, page, language);

                // Cancelled tasks post no result. requestId is the one this task was started
                // with.
                if (running)
                handler.post(new ResultDelivery(result, requestId));

                if (result != null && !result.errors.isEmpty()) {
                    Log.e(TAG, "OCCURRED ERRORS DURING SEARCH EXTRACTION:");
                    for (Throwable error : result.errors) {
                        error.printStackTrace();
                        Log.e(TAG, "------");
                    }
                }
            } catch (IOException ioe) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network failures report a string resource and extraction failures report
                        // a message. Both are delivered only if no newer search started.
                        if (requestId == SearchManager.this.requestId)
                            listener.onErrorResource(R.string.network_error);
                    }
                });

                ioe.printStackTrace();
            } catch (final SearchExtractor.ExtractionException exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestId == SearchManager.this.requestId)
                            listener.onError(exception.getMessage());
                    }
                });

            } catch (ServiceNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
