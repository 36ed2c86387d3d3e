package com.fennovo.studio.event;

/**
 * Posted on the EventBus when a download was added (code 1); WebViewActivity shows the
 * "new download" badge on it.
 */
public class EventCode {

	private final int code;

	public EventCode(int code) {
		this.code = code;
	}
}
