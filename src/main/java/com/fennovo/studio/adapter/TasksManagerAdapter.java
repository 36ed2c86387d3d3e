/*
 * Binds stored download tasks to list rows, showing each task's thumbnail, format icon, duration,
 * title and live state read from the DownloadDao that TaskManager.getInstance() returns. Every
 * bind registers the row holder as that task's observer, so a recycled holder follows its new
 * task. A tap on selectCheck pauses the task or starts it, with starting gated by
 * CommonUtils.getDownloadPermission, then sends message 296 to the handler. A tap on the refresh
 * view shown for failed tasks opens a dialog that can reopen the task in WebViewActivity. The
 * inherited tasks list and selectionMode flag decide what each row shows.
 */
package com.fennovo.studio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.logging.core.DebugLog;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.fennovo.fac.R;
import com.fennovo.studio.WebViewActivity;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.DownloadDao;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.EventStat;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下載列表頁
 */

public class TasksManagerAdapter extends TaskListAdapter implements View.OnClickListener {
    /**
     * Every status read, start, pause, lookup and observer registration in this adapter goes
     * through this one DAO.
     */
    private DownloadDao taskManager;
    /**
     * Read only when a holder is created, to set selectCheck's initial checked state; nothing in
     * this class assigns it.
     */
    private boolean allSelected = false;

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        bindTask(holder, position);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaskHolder(parent, viewType);
    }

    /**
     * The handler receives message 296 after each checkbox tap and message 307 after each
     * completed-row bind; the context is used for the dialogs and for starting WebViewActivity.
     */
    public TasksManagerAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        selectedTasks = new ArrayList<>();
        taskManager = TaskManager.getInstance();
    }

    public List<DownloadInfo> getSelectedTasks() {
        return selectedTasks;
    }

    /**
     * Delegates to the inherited selectAll; allSelected is left unchanged.
     */
    public void setAllSelected(boolean selected) {
        TasksManagerAdapter.this.selectAll(selected);
    }

    /**
     * Every holder starts with actionCheck and deleteView hidden, and bindTask sets the real
     * visibility. onClick dispatches by view id, so the clickable views must carry iv_delete or
     * cb_check to be handled.
     */
    public TaskViewHolder createTaskHolder(ViewGroup parent, int viewType) {
        final TaskViewHolder holder = new TaskViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tasks_manager, parent, false));
        // Sets the checked state once, when the holder is created.
        if (allSelected) {
            holder.selectCheck.setChecked(true);
        } else {
            holder.selectCheck.setChecked(false);
        }
        holder.actionCheck.setVisibility(View.GONE);
        holder.selectCheck.setOnClickListener(this);
        holder.deleteView.setVisibility(View.GONE);
        holder.deleteView.setOnClickListener(this);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a row tap flips selectCheck, first put in step with the row's
                // selection; its listener records the change, and actionCheck shows it. Otherwise
                // the tap does nothing.
                if (selectionMode) {
                    holder.selectCheck.setChecked(tasks.get(holder.position).isSelected());
                    holder.selectCheck.setChecked(!holder.selectCheck.isChecked());
                    holder.actionCheck.setChecked(holder.selectCheck.isChecked());
                }
            }
        });
        return holder;
    }

    public void bindTask(TaskViewHolder holder, int position) {
        final DownloadInfo task = tasks.get(position);
        holder.bind(task.getId(), position);
        bindCheckListener(holder, position);
        if (task.getThumbnailUrl() != null) {
            Glide.with(context).load(task.getThumbnailUrl()).placeholder(R.drawable.dummy_thumbnail).error(R.drawable.dummy_thumbnail).into(holder.iconView);
        } else {
            // A recycled holder keeps no other task's picture.
            Glide.clear(holder.iconView);
            holder.iconView.setImageResource(R.drawable.dummy_thumbnail);
        }
        // Both sides are compared ignoring case, so "M4A", "mp3" or "Mp3" all get the music icon,
        // while any other format, including null, gets the video icon.
        if ("m4a".toUpperCase().equalsIgnoreCase(task.getFormatText())
                || "mp3".toUpperCase().equalsIgnoreCase(task.getFormatText())) {
            holder.formatView.setImageResource(R.drawable.music);
        } else {
            holder.formatView.setImageResource(R.drawable.video);
        }
        // A duration of zero or less shows empty text instead of a formatted value.
        holder.durationView.setText(task.getDurationSeconds() > 0 ? CommonUtils.formatSize(task.getDurationSeconds()) : "");
        // onCheckChanged reads the holder back from this tag, and onClick reads the task from
        // deleteView's tag, so both tags must be refreshed on every bind.
        holder.selectCheck.setTag(holder);
        holder.deleteView.setTag(task);
        holder.titleView.setText(task.getName());
        // An error count of 403 or more marks a failed task. Outside selection mode, such a row
        // shows the refresh icon in place of selectCheck, so a tap opens the retry dialog. With
        // 403 the refresh icon shows; with 402 the row takes the plain branch and shows
        // selectCheck. In selection mode both kinds of row look the same.
        if (task.getErrorCount() >= 403) {
            if (selectionMode) {
                holder.selectCheck.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.GONE);
                holder.actionCheck.setVisibility(View.VISIBLE);
                holder.actionCheck.setChecked(task.isSelected());
            } else {
                holder.actionCheck.setVisibility(View.GONE);
                holder.selectCheck.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setImageResource(R.drawable.ic_refresh_download);
            }
        } else if (selectionMode) {
            holder.selectCheck.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
            holder.actionCheck.setVisibility(View.VISIBLE);
            holder.actionCheck.setChecked(task.isSelected());
        } else {
            holder.actionCheck.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
            holder.selectCheck.setVisibility(View.VISIBLE);
        }
        // Registering again on each bind keeps a recycled holder tied to the task it now shows.
        taskManager.observe(holder.getTaskId(), holder);
        // Re-enabled on every bind because the branch for a disconnected service disables it, and
        // a recycled holder would otherwise stay disabled.
        holder.selectCheck.setEnabled(true);
        //更新下载信息
        if (taskManager.isServiceConnected()) {
            // Status is read only when taskManager.isServiceConnected() returns true. Otherwise the row shows
            // the loading text and stays disabled.
            final int status = taskManager.getDownloadStatus(task.getId().intValue(), task.getLocalPath());
            // status code of the download task
            switch (status) {
                case FileDownloadStatus.completed:
                    holder.showCompleted();
                    // This delayed message and the EventStat below are sent again each time a
                    // completed row is rebound, not only once per task.
                    handler.sendEmptyMessageDelayed(307, 1000);
                    EventBus.getDefault().post(new EventStat(task.getId(), -1, -100));
                    DownloadInfo downloadInfo = taskManager.findById(task.getId());
                    // Only a positive stored status is changed. The DOWNLOAD state becomes
                    // COMPLETED, and any other positive value is negated, so a stored 5 becomes
                    // -5. A value that is not positive skips this block on later binds.
                    if (downloadInfo != null && downloadInfo.getStatus() > 0) {
                        if (downloadInfo.getStatus() == DownloadConstants.DownloadState.DOWNLOAD.value) {
                            taskManager.updateStatusById(task.getId(), DownloadConstants.DownloadState.COMPLETED.value);
                        } else {
                            taskManager.updateStatusById(task.getId(), -downloadInfo.getStatus());
                        }
                    }
                    break;
                case FileDownloadStatus.paused:
                case FileDownloadStatus.error:
                    holder.updateStatus(status, taskManager.getSoFar(task.getId().intValue()), taskManager.getTotal(task.getId().intValue()));
                    break;
                case FileDownloadStatus.pending:
                case FileDownloadStatus.connected:
                case FileDownloadStatus.started:
                    // These early states have no speed yet, so 0 is passed as the speed.
                    holder.updateProgress(status, taskManager.getSoFar(task.getId().intValue()), taskManager.getTotal(task.getId().intValue()), 0l);
                    break;
                case FileDownloadStatus.progress:
                    // The task's event carries progress and speed pushed to the task. Without it,
                    // progress comes from the DAO with speed 0.
                    if (task != null && task.getEvent() != null) {
                        holder.updateProgress(status, task.getEvent().getSoFar(), task.getEvent().getTotal(), task.getEvent().getSpeed());
                    } else {
                        holder.updateProgress(status, taskManager.getSoFar(task.getId().intValue()), taskManager.getTotal(task.getId().intValue()), 0l);
                    }
                    break;
                default:
                    // When neither the local path nor its temp path exists, size and progress
                    // are shown as zero.
                    if (!new File(task.getLocalPath()).exists()
                            && !new File(FileDownloadUtils.getTempPath(task.getLocalPath())).exists()) {
                        holder.updateStatus(status, 0l, 0l);
                    } else {
                        holder.updateStatus(status, taskManager.getSoFar(task.getId().intValue()), taskManager.getTotal(task.getId().intValue()));
                    }
                    break;
            }
        } else {
            holder.infoView.setText(R.string.tasks_manager_demo_status_loading);
            holder.selectCheck.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch depends on the view ids given to the holder's views, since the adapter is the
        // one listener for both selectCheck and deleteView.
        switch (view.getId()) {
            case R.id.iv_delete:
                DownloadInfo info = (DownloadInfo) view.getTag();
                if (info != null) {
                    // Shows the invalid-URL retry dialog for the tapped row's task id.
                    showErrorDialog(info.getId(), context.getString(R.string.tips), context.getString(R.string.url_invalid));
                }
                break;
            case R.id.cb_check:
                onCheckChanged((CheckBox) view);
                break;
            default:
                break;
        }
    }

    /**
     * Unchecking calls pauseTask for the task. Checking starts the task only while the holder
     * position is still within the list.
     */
    private void onCheckChanged(CheckBox buttonView) {
        if (buttonView.getTag() != null) {
            TaskViewHolder holder = (TaskViewHolder) buttonView.getTag();
            if (!buttonView.isChecked()) {
                taskManager.pauseTask(holder.getTaskId().intValue());
            } else {
                if (holder.position < tasks.size()) {
                    startTaskByNetwork(context, taskManager, holder);
                } else {
                    DebugLog.debug("postion out of list size");
                }
            }
            // Sent in both branches, right after the tap and before any network dialog is
            // answered. obj is the new checked state as a Boolean, and arg1 is the holder's bound
            // position.
            Message message = handler.obtainMessage(296);
            message.obj = buttonView.isChecked();
            message.arg1 = holder.getBoundPosition();
            message.sendToTarget();
        }
    }

    /**
     * Permission 0 starts the task at once. Permission 1 asks for confirmation before starting on
     * a non-WiFi network. Permission 2 only shows a WiFi-only notice and starts nothing. Any other
     * value does nothing.
     */
    private void startTaskByNetwork(Context context, final DownloadDao taskManager, final TaskViewHolder holder) {
        switch (CommonUtils.getDownloadPermission(context)) {
            case 0:
                taskManager.startTask(tasks.get(holder.position));
                taskManager.observe(holder.getTaskId(), holder);
                // Rebinding the row makes bindTask read the new status from the DAO.
                notifyItemChanged(holder.position);
                break;
            case 1:
                AlertDialog mobileDataDialog = new AlertDialog.Builder(context).create();
                mobileDataDialog.setTitle(context.getString(R.string.tip));
                mobileDataDialog.setMessage(context.getString(R.string.network_not_wifi));
                mobileDataDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when OK is pressed, not when the dialog opened, so
                        // it reflects the holder's binding at that moment.
                        DownloadInfo task = tasks.get(holder.position);
                        taskManager.startTask(task);
                        taskManager.observe(holder.getTaskId(), holder);
                        notifyItemChanged(holder.position);
                    }
                });
                mobileDataDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                mobileDataDialog.show();
                break;
            case 2:
                AlertDialog wifiOnlyDialog = new AlertDialog.Builder(context).create();
                wifiOnlyDialog.setTitle(context.getString(R.string.tip));
                wifiOnlyDialog.setMessage(context.getString(R.string.network_wifi_only_grps));
                wifiOnlyDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                wifiOnlyDialog.show();
                break;
        }
    }

    //重试下载视频
    private void showErrorDialog(final Long id, String title, String msg) {
        // The task is looked up by id only when the user confirms. It opens WebViewActivity only
        // when the record exists and has a non-empty thumbnail URL; otherwise the miss is logged
        // and nothing opens.
        AlertDialog retryDialog = new AlertDialog.Builder(context).create();
        retryDialog.setTitle(title);
        retryDialog.setMessage(msg);
        retryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        retryDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.download), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadInfo task = taskManager.findById(id);
                if (task != null && !TextUtils.isEmpty(task.getThumbnailUrl())) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // Passes the whole stored record under this key for the activity to read.
                    intent.putExtra("key_task_model_failed", task);
                    context.startActivity(intent);
                } else {
                    DebugLog.debug("url video is null or db do not has the task:" + String.valueOf(id));
                }
            }
        });
        retryDialog.show();
    }
}
