package com.fennovo.studio.search.service.extractor;

import com.fennovo.studio.search.service.exceptions.ServiceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one results page, and the errors met while reading single items.
 */
public class SearchResult {
    public final List<VideoItem> items = new ArrayList<>();
    public final List<Throwable> errors = new ArrayList<>();

    /**
     * A first page with nothing on it is an error ("nothing found"); a later page may be empty
     * when the results have run out.
     */
    public static SearchResult fetch(SearchExtractor extractor, String query, int page, String language)
            throws IOException, SearchExtractor.ExtractionException, ServiceNotFoundException {
        SearchResult result = extractor.search(query, page, language);
        if (page == 0 && result.items.isEmpty()) {
            throw new SearchExtractor.ExtractionException("nothing found for \"" + query + "\"");
        }
        return result;
    }
}
