package com.fennovo.studio.search.service.extractor;

/**
 * One search result: the video's page, its title, who uploaded it and its length in seconds.
 */
public class VideoItem {
    private final String url;
    private final String title;
    private final String uploader;
    private final long duration;

    public VideoItem(String url, String title, String uploader, long duration) {
        this.url = url;
        this.title = title;
        this.uploader = uploader;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getUploader() {
        return uploader;
    }

    public long getDuration() {
        return duration;
    }
}
