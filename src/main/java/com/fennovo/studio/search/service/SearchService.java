package com.fennovo.studio.search.service;

import com.fennovo.studio.search.service.extractor.SearchExtractor;

/**
 * One search service: its id and name, and the extractor that searches it.
 */
public class SearchService {
    private final int serviceId;
    private final String serviceName;

    SearchService(int serviceId, String serviceName) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public SearchExtractor getSearchExtractor() {
        return new SearchExtractor(SearchRegistry.getFetcher());
    }
}
