package com.fennovo.studio.bean;

import java.io.Serializable;

/**
 * One downloadable format of a video (a row of the download dialog). Read by Gson from the page
 * script's JSON (keys = field names); Serializable so that ObjectCopier.copy can copy it.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// download id, set when the task is created
	private int id;
	private String fileId;
	// e.g. "mp4", "M4A", "mp3", "WebM"
	private String format;
	private String url;
	private String title;
	// numbers as text
	private String width;
	private String height;
	private int fileSize;
	private int status;
	private String quality;
	private String duration;
	private String thumbnail;
	// page the video came from
	private String sourceUrl;
	private String localPath;
	// URL of the paired stream (video <-> audio) and the paired entry itself
	private String urlRelative;
	private FileInfo fileRelative;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getDuration() {
		return duration;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getUrlRelative() {
		return urlRelative;
	}

	public void setUrlRelative(String urlRelative) {
		this.urlRelative = urlRelative;
	}

	public FileInfo getFileRelative() {
		return fileRelative;
	}

	public void setFileRelative(FileInfo fileRelative) {
		this.fileRelative = fileRelative;
	}

	@Override
	public String toString() {
		return "FileInfo{id=" + id + ", fileId=" + fileId + ", format=" + format + ", url=" + url
				+ ", title=" + title + ", width=" + width + ", height=" + height + ", fileSize=" + fileSize
				+ ", status=" + status + ", quality=" + quality + ", urlRelative=" + urlRelative
				+ ", localPath=" + localPath + "}";
	}
}
