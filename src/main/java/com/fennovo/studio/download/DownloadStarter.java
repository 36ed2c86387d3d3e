/*
 * Turns a chosen video format into a queued download. startDownload checks storage permission,
 * derives a title and file name from the VideoInfo, copies metadata onto the FileInfo and its
 * related file, then runs AddDownloadTask. The task's background step looks up an existing record
 * by save path and returns 0 (queued), 1 (add failed) or 2 (already present), and its UI-thread
 * step maps that code to a toast or dialog, checking the download network setting before starting.
 * The fileName field and the optional task from setTask are shared with the task, so setTask must
 * precede startDownload when retrying.
 */
package com.fennovo.studio.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennovo.fac.R;
import com.fennovo.studio.MainLiteActivity;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.bean.VideoInfo;
import com.fennovo.studio.event.EventCode;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants;
import com.logging.core.DebugLog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class DownloadStarter {

    /**
     * Set from TaskManager.getInstance() in the constructor; all queueing and starting goes
     * through it.
     */
    private DownloadDao dao;

    /**
     * Must be an Activity: startDownload casts it for the permission check, and it also hosts the
     * dialogs and toasts.
     */
    private Context context;

    private String saveDir;

    /**
     * Optional earlier download being retried; addToQueue matches it against the record at the new
     * save path, and showResult deletes it once the new download starts.
     */
    private DownloadInfo task;

    /**
     * Built in startDownload before AddDownloadTask runs, then reused as the foreground
     * notification title in showResult.
     */
    private String fileName = "";

    public DownloadStarter(Context context) {
        this.context = context;
        dao = TaskManager.getInstance();
        saveDir = CommonUtils.getDownloadPath(context);
    }

    public void setTask(DownloadInfo task) {
        this.task = task;
    }

    /**
     * Nothing is queued while storage permission is missing; the dialog only opens this app's
     * system settings page, and the user must start the download again afterwards.
     */
    public void startDownload(final VideoInfo videoInfo, final FileInfo fileInfo) {

        if (!MainLiteActivity.hasStoragePermission((Activity) context)) {
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(context.getString(R.string.please_open_the_storage_permissions));
            dialog.setMessage(context.getString(R.string.download_video_need_storage_permissions));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.open), new
                    DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", context.getApplicationContext().getPackageName(), null));
                    context.startActivity(intent);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.deny), new
                    DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
            // Button colors are set after show(), because the AlertDialog's buttons exist only
            // once it has been shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.text_black_30));

        } else if (MainLiteActivity.hasStoragePermission((Activity) context)) {

            String vTitle = videoInfo.getTitle();
            // An empty title becomes the check type plus a random UUID, as do the two check types
            // compared on the next line whatever their title; any other title is cut to 40
            // characters, so a 55-character title keeps characters 0 to 39.
            if (!TextUtils.isEmpty(vTitle)) {
                if (videoInfo.getCheckType().equals("facebook") || videoInfo.getCheckType().equals("instagram")) {
                    fileInfo.setTitle(videoInfo.getCheckType() + "_" + UUID.randomUUID());
                } else fileInfo.setTitle(vTitle.length() > 40 ? vTitle.substring(0, 40) : vTitle);

            } else {
                fileInfo.setTitle(videoInfo.getCheckType() + "_" + UUID.randomUUID());
            }
            fileInfo.setQuality(videoInfo.getQuality());

            // An empty quality or "0" means none is known and the name falls back to the format:
            // title "clip" with format "mp3" gives "clip_mp3".
            if (!TextUtils.isEmpty(fileInfo.getQuality()) && !"0".equalsIgnoreCase(fileInfo.getQuality())) {

                // An unparseable quality stays -1, fails the threshold below and keeps the raw
                // text, as in "clip_hdP".
                int quality = -1;
                try {
                    quality = Integer.parseInt(fileInfo.getQuality());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Anything from 1020 upward is labelled 1080P: "1040" gives "clip_1080P", while
                // "720" gives "clip_720P".
                if (quality >= 1080 - 60) {
                    fileName = String.format(Locale.US, "%s_%s", fileInfo.getTitle(), "1080P");
                } else {
                    fileName = String.format(Locale.US, "%s_%s", fileInfo.getTitle(), fileInfo.getQuality() + "P");
                }

            } else {
                fileName = fileInfo.getTitle() + "_" + fileInfo.getFormat();
            }

            // With this marker in the original title, the stored title becomes a fixed prefix plus
            // a six-digit number, since (random*9+1)*100000 lies from 100000 to just under
            // 1000000; fileName is unchanged and still titles the notification.
            if (vTitle != null && vTitle.contains("twitterVideo")) {
                fileInfo.setTitle("twitter_videos_" + (int) ((Math.random() * 9 + 1) * 100000));
            } else {
                fileInfo.setTitle(fileName);
            }
            DebugLog.debug("url---" + fileInfo.getUrl());
            DebugLog.debug(fileInfo.toString());
            fileInfo.setThumbnail(videoInfo.getThumbnail());
            DebugLog.debug("setUrlImg:" + videoInfo.getThumbnail());
            fileInfo.setSourceUrl(videoInfo.getUrl());


            // When present, the related file gets the same quality, name, thumbnail and source
            // URL, so both records describe one download.
            FileInfo relatedFileInfo = fileInfo.getFileRelative();

            if (relatedFileInfo != null) {
                relatedFileInfo.setTitle(videoInfo.getTitle());
                relatedFileInfo.setQuality(videoInfo.getQuality());
                relatedFileInfo.setTitle(fileName);
                DebugLog.debug("url---" + relatedFileInfo.getUrl());
                relatedFileInfo.setThumbnail(videoInfo.getThumbnail());
                relatedFileInfo.setSourceUrl(videoInfo.getUrl());
            }
            // reportVideoStats runs at once on the calling thread without waiting for the
            // background task, and both read the same FileInfo.
            new AddDownloadTask().execute(fileInfo);
            reportVideoStats(fileInfo);
        }

    }

    /**
     * Sends up to three analytics events: the quality with a P suffix when known, the format in
     * upper case when non-empty, and a duration bucket.
     */
    private void reportVideoStats(FileInfo fileInfo) {
        if (!TextUtils.isEmpty(fileInfo.getQuality()) && !"0".equalsIgnoreCase(fileInfo.getQuality())) { // has quality
            Analytics.logEvent("Event_Download", "Download_Quanlity", fileInfo.getQuality() + "P");
        }

        if (!TextUtils.isEmpty(fileInfo.getFormat())) {
            if (fileInfo.getFormat() != null) {
                Analytics.logEvent("Event_Download", "Download_Format", fileInfo.getFormat().toUpperCase());
            }
        }
        // A missing or non-numeric duration stays -1 and is reported in the 0to5 bucket.
        int durationSeconds = -1;
        try {
            durationSeconds = Integer.parseInt(fileInfo.getDuration());
        } catch (NumberFormatException ignored) {

        }

        // The thresholds are seconds matching the minute labels (300 s is 5 min), so 420 falls in
        // 5to10, and 7200 or more is sent as 120to.
        if (durationSeconds < 300) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "0to5");
        } else if (durationSeconds >= 300 && durationSeconds < 600) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "5to10");
        } else if (durationSeconds >= 600 && durationSeconds < 1800) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "10to30");
        } else if (durationSeconds >= 1800 && durationSeconds < 3600) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "30to60");
        } else if (durationSeconds >= 3600 && durationSeconds < 5400) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "60to90");
        } else if (durationSeconds >= 5400 && durationSeconds < 7200) {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "90to120");
        } else {
            Analytics.logEvent("Event_Download", "Download_VideoTime(min)", "120to");
        }

    }

    /**
     * Queues one FileInfo off the UI thread and reports the outcome on it; only the first argument
     * given to execute is used.
     */
    public class AddDownloadTask extends AsyncTask<FileInfo, Void, Integer> {

        /**
         * Set when the found record is the task from setTask, so showResult deletes that earlier
         * task after the new one starts; cleared again on the paths that finish or abandon the
         * retry.
         */
        private boolean retryingFailedTask = false;

        @Override
        protected Integer doInBackground(FileInfo... fileInfos) {
            return addToQueue(fileInfos);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer taskStatus) {
            showResult(taskStatus);
        }

        /**
         * Add task to queue.
         *
         * @param fileInfos fileinfos
         * @return status code.
         */
        protected Integer addToQueue(FileInfo... fileInfos) {
            FileInfo fileInfo = fileInfos[0];
            final String path = dao.buildSavePath(fileInfo, saveDir);
            DebugLog.debug("path:" + path);
            DownloadInfo downloadInfo = dao.findByPath(path);
            if (downloadInfo != null) {

                if (task != null) {
                    DebugLog.debug("id:     " + downloadInfo.getId() + "----" + task.getId());

                    DebugLog.debug("url:     " + downloadInfo.getDownloadUrl() + "----" + task.getDownloadUrl());

                    // A record at the same path that is the retried task, by id or download URL,
                    // is re-added without the completion check; the related file is queued first
                    // and its result ignored, so only the main file decides between 0 and 1.
                    if (downloadInfo.getId().equals(task.getId()) || downloadInfo.getDownloadUrl().equals(task.getDownloadUrl())) {
                        dao.findOrAdd(fileInfos[0].getFileRelative());

                        if (dao.findOrAdd(fileInfos[0]) != null) {
                            retryingFailedTask = true;
                            return 0;
                        } else return 1;
                    }
                }
                DebugLog.debug("status:" + downloadInfo.getStatus());
                // Any status above the COMPLETED value returns 2 and leaves the record untouched.
                if (downloadInfo.getStatus() > DownloadConstants.DownloadState.COMPLETED.value) {
                    return 2;
                }
                // If the task incomplete but the file exists, you do not need to download it again.

                File possibleFile;
                // The converted path is checked in place of the raw download path when one was
                // saved; if that file exists, no new download is needed.
                if (!TextUtils.isEmpty(downloadInfo.getConvertedPath())) {
                    possibleFile = new File(downloadInfo.getConvertedPath());
                } else {
                    possibleFile = new File(downloadInfo.getLocalPath());
                }

                if (possibleFile.exists()) {
                    return 2;
                }

                // Reset the state of the task.
                dao.deleteTask(downloadInfo, true);
            } else {
                DebugLog.debug("Not find download record!!");
            }
            // Reached for a new path or after the stale record was deleted; a null from findOrAdd
            // on the main file reports 1.
            dao.findOrAdd(fileInfos[0].getFileRelative());

            if (dao.findOrAdd(fileInfos[0]) != null) {
                return 0;
            } else return 1;
        }


        /**
         * Runs on the UI thread from onPostExecute: 0 starts the download or gates it by the
         * network setting, 1 shows the add-failed dialog, and 2 shows a wait toast.
         */
        protected void showResult(Integer taskStatus) {
            super.onPostExecute(taskStatus);
            switch (taskStatus) {
                case 0:
                    // Values other than 0, 1 and 2 start nothing; -1 also clears the retry flag.
                    switch (CommonUtils.getDownloadPermission(context)) {
                        case -1:
                            retryingFailedTask = false;
                            break;
                        case 0: // add to queue
                            dao.startForeground(context, fileName);
                            EventBus.getDefault().post(new EventCode(1));
                            Toast.makeText(context, context.getString(R.string.add_download_tips), Toast.LENGTH_SHORT).show();
                            // On a retry, the earlier task is deleted with its file and
                            // notification 104 is cancelled only after startForeground has been
                            // called for the new one.
                            if (retryingFailedTask && task != null) {
                                dao.deleteTask(task, true);
                                dao.cancelNotification(104, -1);
                                retryingFailedTask = false;
                            }
                            break;
                        case 1: // prompt
                            // The user must confirm before starting: OK repeats the case 0 steps,
                            // and Cancel clears the retry flag and calls pauseAll.
                            AlertDialog downloadSetting = new AlertDialog.Builder(context).create();
                            downloadSetting.setTitle(context.getString(R.string.tip));
                            downloadSetting.setMessage(context.getString(R.string.network_not_wifi));
                            downloadSetting.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dao.startForeground(context, fileName);
                                    EventBus.getDefault().post(new EventCode(1));
                                    Toast.makeText(context, context.getString(R.string.add_download_tips), Toast.LENGTH_SHORT).show();
                                    if (retryingFailedTask && task != null) {
                                        dao.deleteTask(task, true);
                                        dao.cancelNotification(104, -1);
                                        retryingFailedTask = false;
                                    }
                                }
                            });
                            downloadSetting.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retryingFailedTask = false;
                                    dao.pauseAll(context);
                                }
                            });
                            downloadSetting.show();
                            break;
                        // Only informs the user; startForeground is not called, and the record
                        // added in the background is left as it is.
                        case 2:
                            retryingFailedTask = false;
                            AlertDialog wifiAlert = new AlertDialog.Builder(context).create();
                            wifiAlert.setTitle(context.getString(R.string.tip));
                            wifiAlert.setMessage(context.getString(R.string.network_wifi_only_grps));
                            wifiAlert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            wifiAlert.show();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setTitle(context.getString(R.string.tip));
                    dialog.setMessage(context.getString(R.string.add_download_failed));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE,  context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                    break;
                // An existing record or file already covers this save path, so nothing new was
                // queued.
                case 2:
                    Toast.makeText(context, context.getString(R.string.download_file_wait), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }
}
