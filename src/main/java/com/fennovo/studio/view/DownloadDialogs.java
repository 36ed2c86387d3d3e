/*
 * Builds the bottom dialogs shown around downloads: a loading sheet, a picker for a video's video
 * and audio files, an update prompt and a share-app prompt. The picker puts the two FileInfo lists
 * into two adapters and queues one size lookup per entry on a single-thread executor. Each lookup
 * writes the size into its entry and posts a redraw of the matching adapter through the handler.
 * Picking a row passes the chosen entry, and for youtube sometimes a paired M4A entry, to the
 * DownloadStarter, then closes the picker. The picker, update and share dialogs all share the
 * downloadDialog field, so through one instance only one of them is open at a time.
 */
package com.fennovo.studio.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.bean.VideoInfo;
import com.fennovo.studio.download.DownloadStarter;
import com.fennovo.studio.download.ShareHelper;
import com.fennovo.studio.util.Analytics;
import com.logging.core.DebugLog;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants.DownloadState;
import com.fennovo.studio.util.ObjectCopier;
import com.fennovo.studio.util.PrefStore;
import com.fennovo.studio.util.TimeFormatter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadDialogs {

	/**
	 * Holds the picker, update or share dialog, whichever was opened last; dismissDownloadDialog
	 * sets it back to null so the next show call builds a new one.
	 */
	private Dialog downloadDialog;
	public Context context;
	private VideoListAdapter videoAdapter;
	private AudioListAdapter musicAdapter;
	private HashMap<String, Integer> lengthCache = new HashMap<String, Integer>();
	/**
	 * Created on the first picker opening and shut down and set to null when that picker is
	 * dismissed, so the next opening creates a new executor and queues its lookups again.
	 */
	private ExecutorService executor;
	/**
	 * Created lazily on the thread that opens the picker; no-argument Handler binds to that
	 * thread's Looper, so lookup results are applied to the adapters there.
	 */
	private Handler handler;
	private Dialog loadingDialog;

	private PrefStore prefs;
	private ShareHelper shareHelper;

	public DownloadDialogs(Context context) {
		this.context = context;
		prefs = new PrefStore(context);
		shareHelper = new ShareHelper(context);
	}

	/**
	 * Returns the new sheet, or null when a loading sheet is already showing or building one
	 * throws, in which case the exception is dropped. Tapping dialog_progress_down closes it
	 * through dismissLoadingDialog, which also sets the field back to null.
	 */
	public Dialog showLoadingDialog() {
		try {

			if (null == loadingDialog || !loadingDialog.isShowing()) {

				loadingDialog = new Dialog(context, R.style.MyDialog);
				loadingDialog.setContentView(R.layout.dialog_bottom_loading);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.getWindow().setGravity(Gravity.BOTTOM);
				loadingDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				loadingDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				loadingDialog.getWindow().getAttributes().windowAnimations = R.style.DialogBottomLoadingAnimation;
				loadingDialog.findViewById(R.id.dialog_progress_down)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissLoadingDialog();
							}
						});
				loadingDialog.show();
				return loadingDialog;
			}
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * Works only on a loading dialog that already exists, so call it after showLoadingDialog; each
	 * newly built loading dialog starts without a listener.
	 */
	public void setLoadingDismissListener(OnDismissListener listener) {

		if (null != loadingDialog) {
			loadingDialog.setOnDismissListener(listener);
		}
	}

	/**
	 * Returns the shown picker, or null when one is already showing or any step throws. The given
	 * lists become the adapters' data, and the size lookups write into those same FileInfo
	 * objects.
	 */
	public Dialog showDownloadDialog(final VideoInfo videoInfo,
			ArrayList<FileInfo> videos, ArrayList<FileInfo> musics,
			final DownloadStarter downloadStarter) {
		try {
			if (downloadDialog != null && downloadDialog.isShowing()) {
				return null;
			}

			downloadDialog = new Dialog(context, R.style.MyDialog);
			downloadDialog.setContentView(R.layout.dialog_download);
			downloadDialog.setCancelable(true);
			downloadDialog.setCanceledOnTouchOutside(true);
			downloadDialog.getWindow().setGravity(Gravity.BOTTOM);
			downloadDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			downloadDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			downloadDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

			View dialog_download_video = downloadDialog
					.findViewById(R.id.dialog_download_video);
			View dialog_download_music = downloadDialog
					.findViewById(R.id.dialog_download_music);

			// An empty list hides its whole section; a null list throws here and the catch below
			// returns null.
			if (videos.size() > 0) {
				dialog_download_video.setVisibility(View.VISIBLE);
			} else {
				dialog_download_video.setVisibility(View.GONE);
			}
			if (musics.size() > 0) {
				dialog_download_music.setVisibility(View.VISIBLE);
			} else {
				dialog_download_music.setVisibility(View.GONE);
			}

			if (handler == null) {
				handler = new Handler();
			}

			// Lookups are queued only when a new executor is created here; the dismiss listener
			// below shuts it down and sets it to null, so each opening after a dismiss fetches
			// sizes again.
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
				queueLengthFetches(videos, musics);
			}
			// video
			ListView videoList = (ListView) downloadDialog
					.findViewById(R.id.dialog_download_video_lsv);
			videoAdapter = new VideoListAdapter(videos, videoInfo);
			videoList.setAdapter(videoAdapter);

			// music
			ListView musicList = (ListView) downloadDialog
					.findViewById(R.id.dialog_download_music_lsv);
			musicAdapter = new AudioListAdapter(musics, videoInfo);
			musicList.setAdapter(musicAdapter);

			videoList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					videoAdapter.setSelectedPosition(position);

					// Status changes go to the object ObjectCopier returns, and that object is
					// what the starter receives.
					FileInfo selectItem = (FileInfo) ObjectCopier
							.copy(videoAdapter.getItemAt(position));
					selectItem.setStatus(DownloadState.DOWNLOAD.value);

					// For youtube, a title containing 480p or 1080p is paired with the audio
					// list's M4A entry. The video is marked DOWN_V, the audio DOWN_AM, each stores
					// the other's URL, and the audio gets the video's width and height. A title
					// such as "MP4 1080p" takes this path, "MP4 720p" is sent alone as DOWNLOAD.
					// The M4A entry here is the one held by the music adapter, not a copy.
					if (videoInfo.getCheckType().equals("youtube")
							&& (selectItem.getTitle().contains("480p") || selectItem
									.getTitle().contains("1080p"))) {
						FileInfo relative = musicAdapter.findM4aItem();
						relative.setStatus(DownloadState.DOWN_AM.value);
						selectItem.setStatus(DownloadState.DOWN_V.value);
						selectItem.setUrlRelative(relative.getUrl());
						relative.setUrlRelative(selectItem.getUrl());
						relative.setWidth(selectItem.getWidth());// 设置conbin Video
																	// 宽高
						relative.setHeight(selectItem.getHeight());
						selectItem.setFileRelative(relative);

					}
					downloadStarter.startDownload(videoInfo, selectItem);
					dismissDownloadDialog();
					maybeShowShareApp();
				}
			});

			musicList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					musicAdapter.setSelectedPosition(position);

					FileInfo selectItem = musicAdapter.getItemAt(position);

					// For youtube every audio row downloads a copy of the M4A entry, whichever row
					// was tapped, and that copy is marked DOWN_A when its title contains M4A.
					// Other sources download a copy of the tapped row with its status left as it
					// was.
					FileInfo finalItem = (FileInfo) ObjectCopier
							.copy(videoInfo.getCheckType().equals("youtube") ? musicAdapter
									.findM4aItem() : selectItem);

					if (videoInfo.getCheckType().equals("youtube")
							&& finalItem.getTitle().contains("M4A")) {
						finalItem.setStatus(DownloadState.DOWN_A.value);
					}

					downloadStarter.startDownload(videoInfo, finalItem);
					dismissDownloadDialog();
					maybeShowShareApp();

				}
			});

			TextView title = (TextView) downloadDialog
					.findViewById(R.id.dialog_download_title);
			TextView length = (TextView) downloadDialog
					.findViewById(R.id.dialog_download_length);

			title.setText(videoInfo.getTitle());

			// The duration string is treated as whole seconds and scaled to milliseconds. Hours
			// are shown from one hour up: "3725" gives 3725000 ms and formatWithHours, "90" gives
			// formatWithoutHours. Zero or a negative value leaves the length text unset.
			// Non-numeric text throws, and the outer catch returns null.
			String duration = videoInfo.getDuration();

			if (!TextUtils.isEmpty(duration)) {
				long time = Long.parseLong(duration) * 1000;

				if (time > 0) {
					if (time >= 60 * 60 * 1000) {
						length.setText(TimeFormatter.formatWithHours(time));
					} else {
						length.setText(TimeFormatter.formatWithoutHours(time));
					}

				}
			}

			downloadDialog.findViewById(R.id.dialog_progress_down)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissDownloadDialog();
						}
					});

			// Any way of closing the picker (back, outside tap, dismissDownloadDialog) stops
			// queued lookups, interrupts the running one and clears the executor for the next
			// opening.
			downloadDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								executor.shutdownNow();
								executor = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			downloadDialog.show();
			return downloadDialog;
		} catch (Exception e) {
			e.printStackTrace();
			// no dismiss listener will stop the size lookups of a dialog that failed to open
			if (executor != null) {
				executor.shutdownNow();
				executor = null;
			}
		}
		return null;
	}

	/**
	 * Called after each pick. With no saved time the default 0 is more than a week ago, so the
	 * first pick always offers the share dialog.
	 */
	private void maybeShowShareApp() {

		// The timestamp is saved even when showShareAppDialog returns
		// null. Both callers dismiss the download dialog first, because the share dialog reuses
		// the downloadDialog field and won't open while that dialog is showing.
		long lastShareTime = prefs.getLong("key_show_share_app_time", 0L);

		// at most once a week
		if (System.currentTimeMillis() - lastShareTime > DateUtils.WEEK_IN_MILLIS) {
			showShareAppDialog();
			prefs.putLong("key_show_share_app_time",
					System.currentTimeMillis());
		}

	}

	/**
	 * Lists the video entries. Sizes are read from FileInfo fields that the lookups fill in later,
	 * so each posted notifyDataSetChanged redraws them.
	 */
	private class VideoListAdapter extends BaseAdapter {

		private ArrayList<FileInfo> items;
		/**
		 * -1 marks no row as selected until a tap.
		 */
		private int selectedPosition = -1;
		private VideoInfo videoInfo;

		public VideoListAdapter(ArrayList<FileInfo> items, VideoInfo videoInfo) {
			this.items = items;
			this.videoInfo = videoInfo;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public FileInfo getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when no recycled view is given; recycled views keep
			// their holder in the tag, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_download_list, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.item_download_content);
				holder.size = (TextView) convertView
						.findViewById(R.id.item_download_size);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.item_download_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.position = position;
			FileInfo file = items.get(position);

			holder.title.setText(file.getTitle());

			// Shows "- -" until a lookup stores a positive size, and always shows it for cloudy
			// sources. A HEAD result of -1 also leaves "- -".
			if (file.getFileSize() > 0) {
				holder.size.setVisibility(View.VISIBLE);

				if (null != videoInfo.getCheckType()
						&& videoInfo.getCheckType().equals("cloudy")) {
					holder.size.setText("- -");
				} else {
					holder.size
							.setText(CommonUtils.formatSize(file.getFileSize()));
				}

			} else {
				holder.size.setText("- -");
			}

			if (position == selectedPosition) {
				holder.icon.setImageResource(R.drawable.download_select);
			}

			return convertView;
		}

		/**
		 * Redraws every row so the tapped one gets the selected icon.
		 */
		public void setSelectedPosition(int position) {
			this.selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	/**
	 * Binds rows the same way as VideoListAdapter, but shows titles in upper case and can find the
	 * M4A entry used for youtube pairing.
	 */
	private class AudioListAdapter extends BaseAdapter {

		private ArrayList<FileInfo> items;
		private int selectedPosition = -1;
		private VideoInfo videoInfo;

		public AudioListAdapter(ArrayList<FileInfo> items, VideoInfo videoInfo) {
			this.items = items;
			this.videoInfo = videoInfo;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public FileInfo getItemAt(int position) {
			return items.get(position);
		}

		/**
		 * Returns the first entry whose format equals "M4A" exactly, case-sensitive, or null if no
		 * entry matches. A null format throws here.
		 */
		public FileInfo findM4aItem() {

			for (FileInfo file : items) {
				if (file.getFormat().equals("M4A")) {
					return file;
				}
			}

			return null;
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_download_list, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.item_download_content);
				holder.size = (TextView) convertView
						.findViewById(R.id.item_download_size);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.item_download_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.position = position;
			FileInfo file = items.get(position);

			// Only logs M4A entries and titles containing WEBM; it does not change the row.
			if (file.getFormat().equals("M4A") || file.getTitle().contains("WEBM")) {
				DebugLog.debug(file.toString());
			}

			holder.title.setText(file.getTitle().toUpperCase());

			if (file.getFileSize() > 0) {
				holder.size.setVisibility(View.VISIBLE);

				if (null != videoInfo.getCheckType()
						&& videoInfo.getCheckType().equals("cloudy")) {
					holder.size.setText("- -");
				} else {
					holder.size
							.setText(CommonUtils.formatSize(file.getFileSize()));
				}

			} else {
				holder.size.setText("- -");
			}

			if (position == selectedPosition) {
				holder.icon.setImageResource(R.drawable.download_select);
			}

			return convertView;
		}

		public void setSelectedPosition(int position) {
			this.selectedPosition = position;
			notifyDataSetChanged();
		}
	}

	/**
	 * Row views kept in each row's tag. Both adapters use it because they inflate the same item
	 * layout.
	 */
	static final class ViewHolder {
		TextView title;
		TextView size;
		ImageView icon;
		int position;
	}

	/**
	 * Runs on the executor thread and finds one entry's byte size, first from a clen query
	 * parameter in its URL, then from a HEAD request. A size found either way is stored in the
	 * FileInfo, and a redraw is posted to the handler's thread.
	 */
	private class ContentLengthFetcher implements Runnable {

		private FileInfo item;

		public ContentLengthFetcher(FileInfo item) {
			this.item = item;
		}

		@Override
		public void run() {
			String cLen = null;

			// first, try getting the content length from the URL
			try {
				// Any failure while parsing is caught and leaves cLen null, so the HEAD request is
				// tried next.
				cLen = Uri.parse(item.getUrl()).getQueryParameter("clen");

			} catch (Exception e) {
				e.printStackTrace();
			}
			DebugLog.debug("clen+++====" + cLen);

			if (!TextUtils.isEmpty(cLen)) {
				DebugLog.debug("!isEmpty");
				try {
					// Parsed as int, so a clen above Integer.MAX_VALUE throws
					// NumberFormatException and the HEAD request is tried instead.
					final int contentLength = Integer.parseInt(cLen);
					item.setFileSize(contentLength);

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Formats mp3 and M4A count as audio and redraw the music list;
								// every other format redraws the video list.
								if (item.getFormat().equals("mp3")
										|| item.getFormat().equals("M4A")) {
									musicAdapter.notifyDataSetChanged();
								} else {
									videoAdapter.notifyDataSetChanged();
								}

							}
						});
					}

					// A usable clen skips the network request.
					return;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// next, try getting the content length from a HEAD request
			DebugLog.debug("urlConnection+++====");
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) new URL(item.getUrl())
						.openConnection();
				// HEAD returns headers only, and identity encoding keeps the body uncompressed, so
				// Content-Length gives the file's own byte count.
				urlConnection.setRequestMethod("HEAD");
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
				// Connecting and reading may each wait up to 8 seconds before an IOException ends
				// this lookup.
				urlConnection.setConnectTimeout(8000);
				urlConnection.setReadTimeout(8000);
				urlConnection.connect();
				// getContentLength returns -1 when the header is missing or too large for an int.
				// That -1 is stored, and the row keeps showing "- -".
				final int size = urlConnection.getContentLength();// 得到的文件大小，稍后备用

				item.setFileSize(size);

				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (item.getFormat().equals("mp3")
									|| item.getFormat().equals("M4A")) {
								musicAdapter.notifyDataSetChanged();
							} else {
								videoAdapter.notifyDataSetChanged();
							}

						}
					});
				}

				return;
			} catch (IOException error) {
				error.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}

	/**
	 * Queues one lookup per entry, videos first; the single thread runs them one at a time in that
	 * order.
	 */
	private void queueLengthFetches(ArrayList<FileInfo> videos,
			ArrayList<FileInfo> musics) {
		for (FileInfo file : videos) {
			executor.execute(new ContentLengthFetcher(file));
		}

		for (FileInfo file : musics) {
			executor.execute(new ContentLengthFetcher(file));
		}
	}

	/**
	 * Closes whatever dialog downloadDialog holds and sets the field to null. For the picker this
	 * runs its dismiss listener, which stops the lookups.
	 */
	public void dismissDownloadDialog() {
		try {
			if (downloadDialog != null) {
				downloadDialog.dismiss();
				downloadDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the loading sheet and sets the field to null, so the next showLoadingDialog builds a
	 * new one; nothing happens when there is none.
	 */
	public void dismissLoadingDialog() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when a dialog in downloadDialog is showing or building fails. Both buttons get
	 * the same listener, which has to tell them apart by view id. This code does not close the
	 * dialog when they are tapped.
	 */
	public Dialog showUpdateDialog(String content, String version,
			OnClickListener listener) {
		try {
			if (downloadDialog == null || !downloadDialog.isShowing()) {
				downloadDialog = new Dialog(context, R.style.MyDialog);
				downloadDialog.setContentView(R.layout.dialog_update);
				downloadDialog.setCancelable(true);
				downloadDialog.setCanceledOnTouchOutside(true);
				downloadDialog.getWindow().setGravity(Gravity.BOTTOM);
				downloadDialog.getWindow()
						.setBackgroundDrawable(
								new ColorDrawable(
										android.graphics.Color.TRANSPARENT));
				downloadDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				downloadDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

				TextView versionText = (TextView) downloadDialog
						.findViewById(R.id.dialog_update_version);
				TextView contentText = (TextView) downloadDialog
						.findViewById(R.id.dialog_update_content);

				// content is a list separated by semicolons: "Fix crash;Faster" shows as two
				// lines, each ending in CRLF. A null content throws, and the method returns null.
				String[] showContents = content.split(";");

				StringBuilder sBuilder = new StringBuilder();
				for (String line : showContents) {
					sBuilder.append(line + "\r\n");
				}

				versionText.setText(context.getString(R.string.update_version,
						version));

				contentText.setText(sBuilder.toString());

				downloadDialog.findViewById(R.id.dialog_update_now)
						.setOnClickListener(listener);
				downloadDialog.findViewById(R.id.dialog_update_later)
						.setOnClickListener(listener);
				downloadDialog.show();
				return downloadDialog;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the other dialogs it sets no bottom gravity, size or animation. Share sends three
	 * string resources through ShareHelper, closes the dialog and logs two analytics events;
	 * cancel only closes it. Returns null when a dialog in downloadDialog is showing or building
	 * fails.
	 */
	public Dialog showShareAppDialog() {
		try {
			if (downloadDialog == null || !downloadDialog.isShowing()) {
				downloadDialog = new Dialog(context, R.style.MyDialog);
				downloadDialog.setContentView(R.layout.dialog_share_app);
				downloadDialog.setCancelable(true);
				downloadDialog.setCanceledOnTouchOutside(true);
				downloadDialog.getWindow()
						.setBackgroundDrawable(
								new ColorDrawable(
										android.graphics.Color.TRANSPARENT));
				downloadDialog.findViewById(R.id.dialog_share_app)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								shareHelper.share(
										context.getResources().getString(
												R.string.web_share),
										context.getResources().getString(
												R.string.share_app_subject),
										context.getResources().getString(
												R.string.share_app_content));

								dismissDownloadDialog();
								Analytics.logCountEvent(
										"Event_Share",
										"ES_Count",
										"ES_AnalyzeShare");

								Analytics.logPersonEvent(
										"Event_Share",
										"ES_Person",
										"ES_AnalyzeShare");
							}
						});
				downloadDialog.findViewById(R.id.dialog_share_cancel)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dismissDownloadDialog();
							}
						});
				downloadDialog.show();
				return downloadDialog;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
