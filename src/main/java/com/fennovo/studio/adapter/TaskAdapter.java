/*
 * Fills each row of the downloaded-task list from a DownloadInfo and handles what the user does
 * with a row. bindItem sets the thumbnail, title, a music or video icon, the duration and one info
 * line of size, format and conversion state. It also stores the audio-or-video result in the
 * task's checked flag, which the info line then reads. A row tap calls playTask unless selection
 * mode is on, and the row's menu button opens a popup whose play, delete, website and share items
 * act on the task at the row's bound position. playTask either retries a waiting conversion
 * through TaskManager or calls openTaskFile, which opens the file in a chosen external player or
 * in the app's own screens, while delete is only requested here by posting a QueueEvent with
 * action 3 on EventBus.
 */
package com.fennovo.studio.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.WebsiteBean;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.QueueEvent;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants;
import com.fennovo.studio.util.FileUtils;
import com.fennovo.studio.video.PlayActivity;

import io.github.tortetor.music.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
  * 功能描述：完成Adapter List的UI
 */

public class TaskAdapter extends TaskListAdapter {

    /**
     * getSelectedTasks returns the selection list, not the displayed tasks, and it starts empty.
     */
    public TaskAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        selectedTasks = new ArrayList<>();
    }

    public List<DownloadInfo> getSelectedTasks() {
        return selectedTasks;
    }

    public void setAllSelected(boolean selected) {
        this.selectAll(selected);
    }

    /**
     * Row views start with the progress bar invisible, so it keeps its space, both checkboxes gone
     * and the menu button shown with the blue more icon; bindItem sets the menu button and
     * selectCheck again on each bind according to selectionMode. The click listener is made once
     * per holder and reads holder.position when the tap happens, so it follows whatever task the
     * holder was last bound to.
     */
    public TaskViewHolder createItemHolder(ViewGroup parent, int viewType) {
        final TaskViewHolder holder = new TaskViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tasks_manager, parent, false));
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.selectCheck.setVisibility(View.GONE);
        holder.actionCheck.setVisibility(View.GONE);
        holder.deleteView.setVisibility(View.VISIBLE);
        holder.deleteView.setImageResource(R.drawable.ic_more_blue);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In selection mode a tap only flips selectCheck; any effect on the selection
                // comes from the check listener bound in bindItem.
                if (!selectionMode) {
                    playTask(context, holder.position);
                } else {
                    holder.selectCheck.setChecked(!holder.selectCheck.isChecked());
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Expects position to index tasks. The steps below are ordered: the checked flag set in the
     * format step is read again when step 6 builds the info line.
     */
    public void bindItem(TaskViewHolder holder, int position) {
        final DownloadInfo info = tasks.get(position);
        holder.bind(info.getId(), position);

        if (info.getThumbnailUrl() != null) {
            // Quotes are stripped from the URL before loading. When the URL is null the placeholder
            // is shown, so a recycled holder keeps no other task's picture.
            Glide.with(context).load(info.getThumbnailUrl().replace("\"","")).placeholder(R.drawable.dummy_thumbnail).error(R.drawable.dummy_thumbnail).into(holder.iconView);
         } else {
            Glide.clear(holder.iconView);
            holder.iconView.setImageResource(R.drawable.dummy_thumbnail);
         }

        holder.titleView.setText(info.getName());

        //1. Get video format
        String formatText = "";
        // The format shown is the text after the last dot of the local path, upper-cased:
        // "/sdcard/clip.v2.mp4" splits into three parts and gives "MP4". A path with no dot splits
        // into one part, so formatText stays empty.
        String paths[] = info.getLocalPath().split("\\.");
        if (paths != null && paths.length > 1) {
            formatText = paths[paths.length - 1];
            if (formatText != null) {
                formatText = formatText.toUpperCase();
            }
        }

        // Audio is decided from getFormatText, not from the path extension, and "mp3" or "m4a"
        // match in any case. The result is written into the task's checked flag, so on this object
        // isChecked means audio until the next bind.
        if (("m4a".toUpperCase().equalsIgnoreCase(info.getFormatText())) ||
                "mp3".toUpperCase().equalsIgnoreCase(info.getFormatText())) {
            holder.formatView.setImageResource(R.drawable.music);
            info.setChecked(true);
        } else {
            holder.formatView.setImageResource(R.drawable.video);
            info.setChecked(false);
        }

        //2. Get duration
        holder.durationView.setText(info.getDurationSeconds() > 0 ? CommonUtils.formatDuration(info.getDurationSeconds()) : "");

        //3. Handle menu button
        setupMenuButton(holder, position);

        //4. Handle click checkbox
        bindCheckListener(holder, position);

        //5. Set checked as default
        if (selectionMode) {
            holder.deleteView.setVisibility(View.GONE);
            holder.selectCheck.setVisibility(View.VISIBLE);
            holder.selectCheck.setChecked(info.isSelected());
        } else {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.selectCheck.setVisibility(View.GONE);
        }


        //6. Show information
        if (info.getStatus() == DownloadConstants.DownloadState.COMPLETED.value ||
                info.getStatus() == DownloadConstants.DownloadState.DOWNLOADED.value ||
                info.getLastStatus() == DownloadConstants.DownloadState.COMPLETED.value) {

            // The wait note needs a nonzero merge state and either an M4A path extension or merge
            // state WAIT_V, so merge state 0 always takes the plain line. For a path "a.m4a" with
            // audio format text and a nonzero merge state, the line is the size, "MP3" and
            // wait_converted; a video task gets "MP4" and wait_reformated.
            if (("m4a".toUpperCase().equalsIgnoreCase(formatText)
                 || info.getMergeState() == DownloadConstants.DownloadState.WAIT_V.value)
                 && info.getMergeState() != 0) {

                if (info.isChecked()) {
                    holder.infoView.setText(String.format(Locale.US,
                            "%s    %s     %s",
                            CommonUtils.formatSize(info.getFileSize()),
                            "mp3".toUpperCase(),
                            context.getString(R.string.wait_converted)));
                } else {
                    holder.infoView.setText(String.format(Locale.US,
                            "%s    %s     %s",
                            CommonUtils.formatSize(info.getFileSize()),
                            "mp4".toUpperCase(),
                            context.getString(R.string.wait_reformated)));
                }
            } else {
                // The third field is empty, so the line ends with the five spaces of the format
                // string after the extension.
                holder.infoView.setText(String.format(Locale.US,
                        "%s    %s     %s",
                        CommonUtils.formatSize(info.getFileSize()),
                        formatText,
                        ""));
            }

        } else if (info.getLastStatus() > DownloadConstants.DownloadState.COMPLETED.value) {
            DebugLog.warn("error status:" + info.getLastStatus());
        } else {

            // A progress of 0 or more counts as running: progress 42 passes "42%" into
            // wait_converting for audio or wait_reformating for video. Progress -1 or below shows
            // the matching failed message.
            if (info.getProgress() > -1) {

                holder.infoView.setText(String.format(Locale.US,
                        "%s    %s     %s",
                        CommonUtils.formatSize(info.getFileSize()),
                        formatText.toUpperCase(),
                        info.isChecked() ? context.getString(R.string.wait_converting, info.getProgress() + "%") : context.getString(R.string.wait_reformating, info.getProgress() + "%")
                ));

            } else {
                holder.infoView.setText(String.format(Locale.US,
                        "%s    %s     %s",
                        CommonUtils.formatSize(info.getFileSize()),
                        formatText.toUpperCase(),
                        info.isChecked() ? context.getString(R.string.wait_converted_failed) : context.getString(R.string.wait_reformated_failed)
                ));
            }
        }

    }

    /**
     * The position is fixed when the row is bound, and the menu reads tasks.get(position) only
     * when an item is chosen. Rows must therefore be rebound after they shift, which
     * TaskListFragment does with notifyDataSetChanged after inserting at the top.
     */
    private void setupMenuButton(final TaskViewHolder holder, final int position) {

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //使用Context创建PopupMenu对象
                PopupMenu popupMenu = new PopupMenu(context,v);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        DownloadInfo task = tasks.get(position);

                        switch (item.getItemId()) {
                            case R.id.action_play:
                                {

                                    playTask(context, position);
                                }
                                break;
                            case R.id.action_delete:
                            {
                                // Nothing is deleted here: TaskListFragment receives this
                                // QueueEvent, and its action 3 opens the confirmation dialog for
                                // this row's position.
                                EventBus.getDefault().post(new QueueEvent(false, 3, position));
                            }
                                break;
                            case R.id.action_goto_website:
                                {

                                    String url = task.getUrl();

                                    // A null or empty URL only shows a toast; otherwise the title
                                    // and URL travel to WebViewActivity in a WebsiteBean under the
                                    // extra "key_website_bean".
                                    if (url != null && !TextUtils.isEmpty(url)) {

                                        final WebsiteBean bean = new WebsiteBean();

                                        DebugLog.debug("TITLE:" + task.getName() + " " + "TITLE:" + url);

                                        bean.setTitle(task.getName());
                                        bean.setUrl(url);

                                        Intent intent = new Intent(context, WebViewActivity.class);

                                        intent.putExtra("key_website_bean", bean);

                                        context.startActivity(intent);
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.url_null), Toast.LENGTH_SHORT).show();
                                    }

                                }
                                break;
                            case R.id.action_share_video:
                            {
                                if (task != null) {
                                    String videoPath = null;
                                    // The converted file is shared when a converted path is set,
                                    // otherwise the downloaded file, the same choice openTaskFile
                                    // makes; a missing file only shows a toast.
                                    if (task.getConvertedPath() != null && !TextUtils.isEmpty(task.getConvertedPath())) {
                                        videoPath = task.getConvertedPath();
                                    } else {
                                        videoPath = task.getLocalPath();
                                    }

                                    if (FileUtils.exists(videoPath)) {

                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        Uri photoUri = Uri.fromFile(new File(videoPath));
                                        // From Android N on, a file URI may not leave the app: the
                                        // receiver gets a FileProvider URI, as openTaskFile does.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            photoUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", new File(videoPath));
                                        }
                                        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, task.getName());
                                        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "%s:From shark:%s", task.getName(), task.getUrl()));
                                        if (task.getFormatText().toLowerCase().equalsIgnoreCase("mp3") ||
                                                task.getFormatText().toLowerCase().equalsIgnoreCase("m4a")) {
                                            intent.setType("audio/*");
                                        } else {
                                            intent.setType("video/*");
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                       context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share_video)));
                                    } else {
                                        Toast.makeText(context, R.string.error_file_not_exist, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                                break;
                        }
                        // Returning false reports every item click as not handled.
                        return false;
                    }
                });
                //使用MenuInflater将menu菜单的资源转换成菜单对象
                popupMenu.inflate(R.menu.menu_downloaded_popup);
                //显示popup菜单
                popupMenu.show();
            }
        });

    }

    // Tasks waiting for a merge retry it; other tasks open their file if it exists
    private void playTask(final Context context, final int position) {
        final DownloadInfo task = tasks.get(position);

        // A retry happens only when getProgressById reports none for this id. Otherwise the tap does
        // nothing.
        if (task.getStatus() == DownloadConstants.DownloadState.WAIT_A.value ||
                task.getStatus() == DownloadConstants.DownloadState.WAIT_V.value) {

            DownloadDao downloadDao = TaskManager.getInstance();

            if (downloadDao.getProgressById(task.getId()) < 1) {
                // A result of 1 only shows the wait_reformat toast. Any other result is written as
                // the task's progress, both through the DAO and on the listed object, and the row
                // is rebound so bindItem shows it. MergeFailed_M4A is logged in that case, and
                // MergeFailed_RETRY is logged on every retry whatever the result.
                int result = downloadDao.startConversion(task);
                if (result != 1) {
                    downloadDao.updateProgressById(task.getId(), result);
                    task.setProgress(result);
                    notifyItemChanged(position);
                    Analytics.logEvent("Event_Download",
                            "Download_MergeStatus",
                            "MergeFailed_M4A");
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.wait_reformat), Toast.LENGTH_SHORT).show();
                }

                Analytics.logEvent("Event_Download",
                        "Download_MergeStatus",
                        "MergeFailed_RETRY");
            }

        } else {
            openTaskFile(context, task);
        }

    }

    /**
     * The converted path wins over the local path when set, and the file must be an existing
     * regular file. From Android N on the viewer gets a FileProvider URI with a read grant; before
     * that it gets a file URI and FLAG_ACTIVITY_NEW_TASK. Audio, meaning format text mp3 or m4a,
     * goes to MainActivity with every audio path from TaskManager plus this one, and video goes to
     * PlayActivity under "path_vido", unless a player package other than the default is chosen. In
     * that case the package gets the ACTION_VIEW intent.
     */
    private void openTaskFile(Context context, final DownloadInfo task) {
        String videoPath = null;
        if (task.getConvertedPath() != null && !TextUtils.isEmpty(task.getConvertedPath())) {
            videoPath = task.getConvertedPath();
        } else {
            videoPath = task.getLocalPath();
        }

        final File findFile = new File(videoPath);
        if (findFile != null && findFile.isFile() && findFile.exists()) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                DebugLog.debug("SDK:" + Build.VERSION.SDK_INT);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", new File(videoPath));
                } else {
                    uri = Uri.fromFile(new File(videoPath));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                if ("m4a".toUpperCase().equalsIgnoreCase(task.getFormatText()) ||
                        "mp3".toUpperCase().equalsIgnoreCase(task.getFormatText())) {

                    final String pkg = CommonUtils.getAudioPlayerPackage(this.context);

                    DebugLog.debug("pkg:" + pkg);

                    if (pkg == null || TextUtils.isEmpty(pkg) || context.getString(R.string.pref_player_audio_defualt).equalsIgnoreCase(pkg)) {
                        Intent i = new Intent(context, MainActivity.class);
                        i.putStringArrayListExtra("play_path_list", TaskManager.getInstance().getAudioPaths());
                        i.putExtra("play_path", videoPath);
                        context.startActivity(i);
                    } else {
                        intent.setDataAndType(uri, "audio/*");
                        intent.setPackage(pkg);
                        context.startActivity(intent);
                    }
                } else {

                    final String vpkg = CommonUtils.getVideoPlayerPackage(this.context);

                    DebugLog.debug("pkg:" + vpkg);

                    if (vpkg == null || TextUtils.isEmpty(vpkg) || context.getString(R.string.pref_player_video_defualt).equalsIgnoreCase(vpkg)) {
                        Intent i = new Intent(context, PlayActivity.class);
                        i.putExtra("path_vido", videoPath);
                        context.startActivity(i);
                    } else {
                        intent.setPackage(vpkg);
                        intent.setDataAndType(uri, "video/*");
                        context.startActivity(intent);
                    }
                }
            } catch (ActivityNotFoundException ane) {
                ane.printStackTrace();
                CommonUtils.showAlertDialog(this.context, this.context.getString(R.string.tip), this.context.getString(R.string.error_activity_not_found));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            //Show alert
            CommonUtils.showAlertDialog(this.context,
                    this.context.getString(R.string.tip),
                    this.context.getString(R.string.error_file_not_exist));



            // When the file is gone, the alert is shown and the task is then deleted through
            // TaskManager.deleteTask(task, true).
            TaskManager.getInstance().deleteTask(task, true);

        }
    }


}
