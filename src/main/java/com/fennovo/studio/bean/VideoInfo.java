package com.fennovo.studio.bean;

import java.util.ArrayList;

/**
 * A video found on a page: what the page script reports through setVideoInfo/popupVideoInfo (read
 * by Gson, so the JSON keys are these field names) or what the parse API answers.
 */
public class VideoInfo {

	private String id;
	// site code of the page, e.g. "youtube"
	private String checkType;
	// page URL
	private String url;
	private String title;
	// length in seconds, as text
	private String duration;
	private String thumbnail;
	private String quality;
	private ArrayList<FileInfo> files;

	public void setId(String id) {
		this.id = id;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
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

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getQuality() {
		return quality;
	}

	public ArrayList<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileInfo> files) {
		this.files = files;
	}

	@Override
	public String toString() {
		return "VideoInfo{id=" + id + ", checkType=" + checkType + ", url=" + url + ", title=" + title
				+ ", duration=" + duration + ", thumbnail=" + thumbnail + ", quality=" + quality
				+ ", files=" + files + "}";
	}
}
