package com.fennovo.studio.bean;

import com.fennovo.studio.event.TransferRecord;

import java.io.Serializable;

/**
 * A stored download (table TASKS_MANAGER_MODEL, TasksManagerModelDao). The id is FileDownloader's
 * id for (path, localPath). path is the download URL, url the page it came from, cover the URL of
 * the paired stream (video <-> audio), title the converted output path (empty until converted),
 * videoId the thumbnail URL. size holds the duration in seconds and duration the size in bytes, as
 * the downloaded list shows them. selected, checked, lastStatus and event live only in memory.
 */
public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String path;
    private String localPath;
    private String title;
    private String name;
    private String cover;
    private int status;
    private int progress;
    private int errorCount;
    private String formatText;
    private String videoId;
    private String url;
    private long size;
    private long duration;
    private int mergeState;

    private transient boolean selected;
    private transient boolean checked;
    private transient int lastStatus = -1;
    private transient TransferRecord event;

    public DownloadInfo() {
    }

    public DownloadInfo(Long id, String path, String localPath, String title, String name, String cover,
                        int status, int progress, int errorCount, String formatText, String videoId,
                        String url, long size, long duration, int mergeState) {
        this.id = id;
        this.path = path;
        this.localPath = localPath;
        this.title = title;
        this.name = name;
        this.cover = cover;
        this.status = status;
        this.progress = progress;
        this.errorCount = errorCount;
        this.formatText = formatText;
        this.videoId = videoId;
        this.url = url;
        this.size = size;
        this.duration = duration;
        this.mergeState = mergeState;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDownloadUrl() {
        return path;
    }

    public void setDownloadUrl(String path) {
        this.path = path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getConvertedPath() {
        return title;
    }

    public void setConvertedPath(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelatedUrl() {
        return cover;
    }

    public void setRelatedUrl(String cover) {
        this.cover = cover;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getFormatText() {
        return formatText;
    }

    public void setFormatText(String formatText) {
        this.formatText = formatText;
    }

    public String getThumbnailUrl() {
        return videoId;
    }

    public void setThumbnailUrl(String videoId) {
        this.videoId = videoId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDurationSeconds() {
        return size;
    }

    public void setDurationSeconds(long size) {
        this.size = size;
    }

    public long getFileSize() {
        return duration;
    }

    public void setFileSize(long duration) {
        this.duration = duration;
    }

    public int getMergeState() {
        return mergeState;
    }

    public void setMergeState(int mergeState) {
        this.mergeState = mergeState;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public TransferRecord getEvent() {
        return event;
    }

    public void setEvent(TransferRecord event) {
        this.event = event;
    }
}
