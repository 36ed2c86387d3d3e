/*
 * Posts download notifications with a custom RemoteViews layout. One progress notification uses
 * fixed id 102 and is replaced on each call. Result notifications use ids chosen by the caller and
 * are removed when tapped. Both kinds open DownloadListActivity with a tab extra. The progress
 * builder is kept in a field and reused between calls, while each result gets a new builder.
 */
package com.fennovo.studio.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.fennovo.fac.R;
import com.fennovo.studio.DownloadListActivity;

/**
 * 包含高级控制的状态栏管理器。
 * 
 */
public class DownloadNotifier {

	private Context context;

	private NotificationManager notificationManager;
	private Notification notification;

	private NotificationCompat.Builder builder;// 状态栏提示的builder

	/**
	 * Sets up the reused progress builder once as ongoing, lights only, so each progress call only
	 * changes its content and intent.
	 */
	public DownloadNotifier(Context context) {
		super();
		this.context = context;

		builder = new NotificationCompat.Builder(context);// 默认样式设置
		builder.setDefaults(Notification.DEFAULT_LIGHTS).setOngoing(true)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setSmallIcon(R.drawable.ic_notify);
	}

	/**
	 * 显示进度提示
	 * 
	 * @param title
	 *            标题
	 * @param status
	 *            状态文字
	 * @param value
	 *            进度
	 */
	public Notification showProgressNotification(String title, String status,
			int value) {
		// 设置layout样式，一般为系统提示条的显示
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.view_custom_progress);
		remoteViews.setImageViewResource(R.id.custom_progress_icon,
				R.drawable.ic_launcher);
		remoteViews.setTextViewText(R.id.tv_custom_progress_title, title);
		remoteViews.setTextViewText(R.id.tv_custom_progress_status, status);
		// 设置进度条显示，无进度时需要隐藏
		if (value < 100 && value >= 0) {
			// Values 0 to 99 draw a determinate bar out of 100.
			remoteViews.setProgressBar(R.id.custom_progressbar, 100, value,
					false);
			remoteViews.setViewVisibility(R.id.custom_progressbar, View.VISIBLE);
		} else {
			// Any other value, such as 100 when finished or -1, hides the bar; INVISIBLE keeps its
			// space in the layout.
			remoteViews.setProgressBar(R.id.custom_progressbar, 0, 0, false);
			remoteViews
					.setViewVisibility(R.id.custom_progressbar, View.INVISIBLE);
		}

		// notification的View
		builder.setContentIntent(
				createContentIntent(PendingIntent.FLAG_UPDATE_CURRENT, 0))
				.setContent(remoteViews);

		// Flags are set again after build, so the notification stays ongoing and alerts only the
		// first time it is posted, not on every progress update.
		notification = builder.build();
		notification.contentView = remoteViews;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		// With the fixed id 102, each call replaces the previous progress notification instead of
		// adding another.
		getNotificationManager().notify(102, notification);

		return notification;
	}

	/**
	 * 显示最终结果通知
	 * 
	 * @param id
	 * @param title
	 * @param contentText
	 */
	public void showResultNotification(int id, String title, String contentText) {
		// A new builder keeps the ongoing state of the progress builder out of results; this one
		// plays the default sound and is removed when tapped.
		NotificationCompat.Builder resultBuilder = new NotificationCompat.Builder(context);

		// Every result notification gets this same fixed timestamp.
		long when = 123456789999L;
		resultBuilder.setWhen(when).setOnlyAlertOnce(true)
				.setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_SOUND)// 设置默认铃声
				.setSmallIcon(R.drawable.ic_notify);// 设置小图标

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_custom_progress);
		remoteViews.setImageViewResource(R.id.custom_progress_icon, R.drawable.ic_launcher);
		remoteViews.setTextViewText(R.id.tv_custom_progress_title, title);
		remoteViews.setTextViewText(R.id.tv_custom_progress_status,
				contentText);
		remoteViews.setProgressBar(R.id.custom_progressbar, 0, 0, false);
		remoteViews
				.setViewVisibility(R.id.custom_progressbar, View.INVISIBLE);

		// 启动目标程序界面
		int which = id == 104 ? 104 : 1;

		resultBuilder.setContentIntent(createContentIntent(PendingIntent.FLAG_UPDATE_CURRENT, which))
				.setWhen(when)
				.setContent(remoteViews);

		Notification notification = resultBuilder.build();
		notification.contentView = remoteViews;
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Posted under the caller's id, so passing 102 replaces the progress notification.
		getNotificationManager().notify(id, notification);
	}

	/**
	 * 从通知栏删除指定id的通知
	 * 
	 * @param id
	 */
	public void cancelNotification(int id) {
		getNotificationManager().cancel(id);
	}

	/**
	 * 创建ContentIntent
	 * 
	 * @param flag
	 */
	private PendingIntent createContentIntent(int flag, int tab) {
		// The request code comes from the current time cut to int. Calls made in different
		// milliseconds get separate PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite
		// another notification's tab extra.
		int id = (int) System.currentTimeMillis();

		Intent intent = new Intent(context, DownloadListActivity.class);
		// If DownloadListActivity is already on top, that instance is reused and receives these
		// extras through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("key_tab_download", tab);
		intent.putExtra("key_notify_flag", true);

		return PendingIntent.getActivity(
				context,
				id,
				intent, flag);
	}

	/**
	 * @return the notificationManager
	 */
	private NotificationManager getNotificationManager() {
		// The NotificationManager is looked up on first use and kept for later calls.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
}
