package com.fennovo.studio.search.service.exceptions;

/**
 * No search service is known under the asked name or id.
 */
public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
