package com.fennovo.studio.bean;

/**
 * A site the clipboard watcher knows: its name and the start of its links (host and path, after
 * "//").
 */
public class FilterSite {
    private final String name;
    private final String url;

    public FilterSite(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
