package com.fennovo.studio.event;

/**
 * Terms just searched on the results screen, for the search screen's history.
 */
public class EventSearchTerms {
    private final String keyword;

    public EventSearchTerms(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
