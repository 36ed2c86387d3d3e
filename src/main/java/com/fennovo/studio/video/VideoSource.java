/*
 * Holds a named playback URL; toString returns the name, so views that list these objects show it.
 */
package com.fennovo.studio.video;

public class VideoSource {

    private String name;

    private String url;

    public VideoSource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
