package com.fennovo.studio.search.service;

import java.io.IOException;

/**
 * Fetches a page and returns its body as one string. The app registers its implementation with
 * SearchRegistry at start-up; every extractor fetches through it.
 */
public interface PageFetcher {
    String fetchWithLanguage(String url, String language) throws IOException;

    String fetchPage(String url) throws IOException;
}
