package com.fennovo.studio.search.adapter;

/**
 * What a search result row can ask for: open the video's page, or open it and start the download.
 */
public final class SearchItemActions {
    private SearchItemActions() {
    }

    public interface OnItemClickListener {
        void onItemClick(String url);

        void onItemAutoStart(String url);
    }
}
