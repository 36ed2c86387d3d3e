/*
 * Moves a page's full-screen video into the video container and hides the normal content, then
 * undoes this when full screen ends. customView and customViewCallback are set together while full
 * screen is on and cleared together when it ends, and the listener hears each change.
 */
package com.fennovo.studio.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's video full screen: the view the page hands over goes into the video container,
 * the rest of the screen is hidden, and the listener is told, until the page or the user leaves
 * full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface FullscreenListener {
		void onToggledFullscreen(boolean fullscreen);
	}

	private final View nonVideoView;
	private final ViewGroup videoView;
	private final View loadingView;

	/**
	 * Non-null exactly while a full-screen view is shown; both handlers test it so that a repeated
	 * show or hide is ignored.
	 */
	private View customView;
	private CustomViewCallback customViewCallback;
	private FullscreenListener listener;

	public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoView, View loadingView,
			VideoEnabledWebView webView) {
		this.nonVideoView = nonVideoView;
		this.videoView = videoView;
		this.loadingView = loadingView;
	}

	public void setListener(FullscreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (customView != null) {
			// A second request while one view is shown is refused at once, so the WebView takes
			// its view back.
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		nonVideoView.setVisibility(View.INVISIBLE);
		videoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoView.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onToggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}
		videoView.setVisibility(View.INVISIBLE);
		videoView.removeView(customView);
		nonVideoView.setVisibility(View.VISIBLE);
		if (customViewCallback != null) {
			customViewCallback.onCustomViewHidden();
		}
		// Clearing both fields lets the next onShowCustomView be accepted.
		customView = null;
		customViewCallback = null;
		if (listener != null) {
			listener.onToggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		// Without a loading view, the platform's default is used.
		return super.getVideoLoadingProgressView();
	}
}
