/*
 * Watches the system clipboard from a foreground service and, when the copied text is a URL on one
 * of a fixed list of sites, posts a notification that opens WebViewActivity on that URL. onCreate
 * puts the service in the foreground. Each start command rebuilds the site list and registers or
 * removes the clip listener according to the smart clipboard preference, which sendNotification
 * checks again before posting. The listener compares the part of the URL after "//" with each
 * site's prefix. On API 18 and above, InnerService briefly takes the same foreground id 1002 and
 * then stops itself.
 */
package com.fennovo.studio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.fennovo.fac.R;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.FilterSite;
import com.fennovo.studio.bean.WebsiteBean;
import com.logging.core.DebugLog;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.UrlValidator2;

import java.util.ArrayList;

public class ClipboardService extends Service {

    /**
     * Assigned on every start command; the listener checks it for null before reading the clip.
     */
    private ClipboardManager clipboardManager;

    /**
     * Host-and-path prefixes, checked in insertion order; the first match decides which site name
     * the notification shows.
     */
    private ArrayList<FilterSite> filterSites = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground starts at creation, before the first start command arrives, under id 1002.
        startForegroundCompat();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared before refilling because initFilterSites only appends, so repeated start
        // commands would otherwise duplicate every entry.
        filterSites.clear();
        initFilterSites();

        clipboardManager = (ClipboardManager) ClipboardService.this.getSystemService(Context.CLIPBOARD_SERVICE);
        SharedPreferences settingsSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference counts as enabled.
        boolean smartClipboard = settingsSharedPref.getBoolean(getString(R.string.pref_smart_clipboard_key), true);
        if (smartClipboard) {
            // Removed first, so a repeated start command leaves one registration.
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
            clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
        } else {
            try {
                // Turning the feature off removes the listener; any exception from the removal is
                // ignored.
                clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
            }  catch(Exception e){ }
        }
        // START_STICKY lets the system recreate the service after it is killed, and the
        // registration above then runs again.
        return Service.START_STICKY;
    }
    @Override
    public void onDestroy() {
        stopForeground(true);
        DebugLog.debug("Clipboardservice onDestroy");
        // The listener is removed here so clip changes stop arriving once the service is gone.
        clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            if (clipboardManager != null) {
                // Stays empty when the clip has no text, and the URL check then decides whether to
                // go on.
                String strClip = "";
                ClipData clipData = clipboardManager.getPrimaryClip();
                ClipData.Item item = null;
                if (clipData != null) {
                    // Only the first item of a multi-item clip is examined.
                    item = clipData.getItemAt(0);
                }
                if (item != null) {
                    if (!TextUtils.isEmpty(item.getText())) {
                        strClip = item.getText().toString().trim();
                        DebugLog.debug("onPrimaryClipChanged:   " + strClip);
                    }
                    strClip = CommonUtils.trimSpaces(strClip);

                    if (UrlValidator2.isValidUrl(strClip)) {
                        // Refills the list if it is empty when a clip arrives.
                        if (filterSites == null || filterSites.size() == 0) {
                            initFilterSites();
                        }

                        String[] urlItems = strClip.split("//");
                        for (FilterSite filterSite : filterSites) {
                            if (urlItems[1].startsWith(filterSite.getUrl())) {
                                if (!urlItems[1].equals(filterSite.getUrl())) {
                                    sendNotification(filterSite.getName(), strClip);
                                    // Stops at the first match, so a clip change posts at most one
                                    // notification.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Several sites appear twice, under their mobile and desktop hosts, with the same display
     * name.
     */
    private void initFilterSites() {
        filterSites.add(new FilterSite("Youtube", "m.youtube.com/"));
        filterSites.add(new FilterSite("Youtube", "www.youtube.com/"));
        filterSites.add(new FilterSite("Youtube", "youtu.be/"));
        filterSites.add(new FilterSite("Facebook", "m.facebook.com/"));
        filterSites.add(new FilterSite("Facebook", "www.facebook.com/"));
        filterSites.add(new FilterSite("Instagram", "www.instagram.com/"));
        filterSites.add(new FilterSite("Soundcloud", "m.soundcloud.com/"));
        filterSites.add(new FilterSite("Soundcloud", "soundcloud.com/"));
        filterSites.add(new FilterSite("Dailymotion", "www.dailymotion.com/"));
        filterSites.add(new FilterSite("Vimeo", "vimeo.com/"));
        filterSites.add(new FilterSite("GameVideo", "www.goplay.com/"));
        filterSites.add(new FilterSite("Tumblr", "www.tumblr.com/"));
        filterSites.add(new FilterSite("123Movies", "123movies.is/"));
        filterSites.add(new FilterSite("Discovery", "www.discovery.com/"));
        filterSites.add(new FilterSite("Funnyordie", "www.funnyordie.com/"));
        filterSites.add(new FilterSite("Vine", "vine.co/"));
        filterSites.add(new FilterSite("Liveleak", "www.liveleak.com/"));
        filterSites.add(new FilterSite("Liveleak", "m.liveleak.com/"));
        filterSites.add(new FilterSite("Break", "www.break.com/"));
        filterSites.add(new FilterSite("Break", "m.break.com/"));
        filterSites.add(new FilterSite("Cloudy", "www.cloudy.ec/"));
        filterSites.add(new FilterSite("Mixcloud", "www.mixcloud.com/"));
        filterSites.add(new FilterSite("Mixcloud", "m.mixcloud.com/"));
        filterSites.add(new FilterSite("Tune.pk", "tune.pk/"));
        filterSites.add(new FilterSite("123Music", "123music.to/"));
        filterSites.add(new FilterSite("SapoVideos", "videos.sapo.pt/"));
        filterSites.add(new FilterSite("IPL2016" , "www.iplt20.com/"));
        filterSites.add(new FilterSite("WhatsAppDaily", "funnymp4.net/"));
        filterSites.add(new FilterSite("PagalWorld", "bit.ly/19l1kj7/"));
    }

    /**
     * 发送通知
     */
    private void sendNotification(String siteName, String url) {
        DebugLog.debug("sendNotification");

        // Checked again here, so a clip change that arrives after the setting is turned off, but
        // before the next start command removes the listener, posts nothing.
        SharedPreferences settingsSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean smartClipboard = settingsSharedPref.getBoolean(getString(R.string.pref_smart_clipboard_key), true);
        if (!smartClipboard) {
            return;
        }

        // Using the URL hash as the id means copying the same URL again replaces its notification
        // instead of adding a second one.
        int id = url.hashCode();
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
        // The same fixed timestamp is set here and again below.
        nBuilder.setWhen(123456789999L)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setOngoing(false).setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_notify);

        String title = getString(R.string.clip_notice_title, siteName);
        String tips = getString(R.string.clip_notice_content, url);

        // A time-based request code keeps each PendingIntent separate. Without it,
        // FLAG_UPDATE_CURRENT would overwrite the URL extras of an earlier notification with the
        // newest one.
        int requestCode = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(this, WebViewActivity.class);
        // WebViewActivity receives the URL wrapped in a WebsiteBean with an empty first argument,
        // along with two boolean flags.
        WebsiteBean bean = new WebsiteBean("", url);
        resultIntent.putExtra("key_website_bean", bean);
        resultIntent.putExtra("key_notify_flag", true);
        resultIntent.putExtra("key_search_autostart", true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestCode, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Custom layout showing the launcher icon, the site title and the URL text.
        RemoteViews bigContentView = new RemoteViews(getPackageName(), R.layout.notify_clipboard);
        bigContentView.setImageViewResource(R.id.notify_web_icon, R.drawable.ic_launcher);
        bigContentView.setTextViewText(R.id.notify_web_title, title);
        bigContentView.setTextViewText(R.id.notify_web_content, tips);

        /**
         * 构建通知内容
         * 设置大布局内容和PendingIntent
         */
        nBuilder.setContentIntent(resultPendingIntent)
                .setWhen(123456789999L)
                .setContent(bigContentView);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = nBuilder.build();
        // The built notification's contentView is set directly to the same RemoteViews that was
        // given to the builder.
        notification.contentView = bigContentView;

        manager.notify(id, notification);
        DebugLog.debug("sendNotification    " + id);
    }

    /**
     * On API 18 and above, InnerService is started right after foreground begins and takes the
     * same id 1002.
     */
    private void startForegroundCompat() {
        /* Android 4.3以下版本 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(1002, new Notification());
        } else {
            startForeground(1002, createNotification(this));
            /* 开启一个InnerService */
            startService(new Intent(this, InnerService.class));
        }
    }

    /**
     * The context is not used; a bare Notification is returned.
     */
    private static Notification createNotification(Context context) {
        return new Notification();
    }

    /**
     * 在 API >= 18 的平台上启动
     */
    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            /* 发送和ClipboardService 相同ID的通知 */
            startForeground(1002, createNotification(this));
            /* 然后停止自己 */
            stopSelf();
        }

        @Override
        public void onDestroy() {
            // stopForeground(true) removes the notification posted under id 1002, which is the id
            // ClipboardService also uses for its own foreground state.
            stopForeground(true);
            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

}
