/*
 * Services sit in a fixed array whose index is their id; lookup by id checks the bounds, lookup by
 * name scans the array. The fetcher is one shared slot that register replaces.
 */
package com.fennovo.studio.search.service;

import com.fennovo.studio.search.service.exceptions.ServiceNotFoundException;

/**
 * The search services the app knows, by id (their index here) and by name, and the PageFetcher
 * they all fetch through.
 */
public final class SearchRegistry {
    private static final SearchService[] SERVICES = {
            new SearchService(0, "Youtube")
    };
    /**
     * Volatile, so a fetcher registered on one thread is seen by extractors on another; it stays
     * null until register is called.
     */
    private static volatile PageFetcher fetcher;

    private SearchRegistry() {
    }

    public static void register(PageFetcher pageFetcher) {
        fetcher = pageFetcher;
    }

    static PageFetcher getFetcher() {
        return fetcher;
    }

    public static SearchService getService(int serviceId) throws ServiceNotFoundException {
        // With one service, any id other than 0, say 1 or -1, throws.
        if (serviceId < 0 || serviceId >= SERVICES.length) {
            throw new ServiceNotFoundException("no search service with id " + serviceId);
        }
        return SERVICES[serviceId];
    }

    public static int getServiceId(String serviceName) throws ServiceNotFoundException {
        for (SearchService service : SERVICES) {
            // The match is exact and case-sensitive: "youtube" finds nothing.
            if (service.getServiceName().equals(serviceName)) {
                return service.getServiceId();
            }
        }
        throw new ServiceNotFoundException("no search service named " + serviceName);
    }
}
