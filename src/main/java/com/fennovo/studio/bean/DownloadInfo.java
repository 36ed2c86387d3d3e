/*
 * Holds one download as stored by the task DAO, together with state that lives only in memory. It
 * is Java-Serializable, and four fields are transient: selected, checked, lastStatus and event.
 * Those four are skipped when the object is written and come back at their type defaults. The full
 * constructor fills exactly the 15 stored fields. All other members are plain getters and setters
 * with no checks, so any value, null included, is kept as given.
 */
package com.fennovo.studio.bean;

import com.fennovo.studio.event.TransferRecord;

import java.io.Serializable;

/**
 * A stored download (table TASKS_MANAGER_MODEL, TasksManagerModelDao). The id is FileDownloader's
 * id for (downloadUrl, localPath). url is the page it came from, relatedUrl the URL of the paired
 * stream (video <-> audio), convertedPath the converted output path (empty until converted).
 * selected, checked, lastStatus and event live only in memory.
 */
public class DownloadInfo implements Serializable {

    /**
     * Fixed at 1: serialized objects stay readable as long as this value is not changed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so a task that has not been given an id yet holds null.
     */
    private Long id;
    private String downloadUrl;
    private String localPath;
    private String convertedPath;
    private String name;
    private String relatedUrl;
    private int status;
    private int progress;
    private int errorCount;
    private String formatText;
    private String thumbnailUrl;
    private String url;
    private long durationSeconds;
    /**
     * A long, unlike FileInfo's int size, so sizes above 2147483647 bytes (about 2 GiB) still fit.
     */
    private long fileSize;
    private int mergeState;

    /**
     * Transient: each flag reads false after a serialized round trip, whatever it held before.
     */
    private transient boolean selected;
    private transient boolean checked;
    /**
     * -1 marks a fresh object with no recorded status. After Java deserialization it reads 0
     * instead, because field initializers of a Serializable class do not run when it is read back.
     */
    private transient int lastStatus = -1;
    /**
     * Transient, so a deserialized copy carries a null event.
     */
    private transient TransferRecord event;

    /**
     * Leaves every stored field at its default, id null, and lastStatus at -1.
     */
    public DownloadInfo() {
    }

    /**
     * Copies the 15 stored columns in this parameter order; selected, checked, lastStatus and
     * event keep their in-memory defaults.
     */
    public DownloadInfo(Long id, String downloadUrl, String localPath, String convertedPath, String name, String relatedUrl,
                        int status, int progress, int errorCount, String formatText, String thumbnailUrl,
                        String url, long durationSeconds, long fileSize, int mergeState) {
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.localPath = localPath;
        this.convertedPath = convertedPath;
        this.name = name;
        this.relatedUrl = relatedUrl;
        this.status = status;
        this.progress = progress;
        this.errorCount = errorCount;
        this.formatText = formatText;
        this.thumbnailUrl = thumbnailUrl;
        this.url = url;
        this.durationSeconds = durationSeconds;
        this.fileSize = fileSize;
        this.mergeState = mergeState;
    }

    /**
     * May return null: see the id field.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getConvertedPath() {
        return convertedPath;
    }

    public void setConvertedPath(String convertedPath) {
        this.convertedPath = convertedPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelatedUrl() {
        return relatedUrl;
    }

    public void setRelatedUrl(String relatedUrl) {
        this.relatedUrl = relatedUrl;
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
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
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

    /**
     * Null until setEvent is called, and again on any deserialized copy.
     */
    public TransferRecord getEvent() {
        return event;
    }

    public void setEvent(TransferRecord event) {
        this.event = event;
    }
}
