/*
 * Abstract RecyclerView base for the download task list; subclasses must supply the holder
 * creation and binding, and must set context and handler. Selection state is kept in two places
 * that are updated together: each DownloadInfo's selected flag and the selectedTasks list. Every
 * change ends in notifySelectionChanged, which sends handler message 291 with the selected count
 * and posts a QueueEvent telling whether all rows are selected. A long click records the row and
 * posts QueueEvent kind 4. A later setSelectionMode(true) preselects that row. Deletion goes
 * through TaskManager first and removes the row only on success, and the holder turns download
 * status into progress and info text.
 */
package com.fennovo.studio.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.QueueEvent;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.util.CommonUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskViewHolder> {
    /**
     * Kept as the same list object passed to setTasks, so rows removed here are also removed from
     * the caller's list.
     */
    protected List<DownloadInfo> tasks;
    protected List<DownloadInfo> selectedTasks;
    protected Context context;
    /**
     * Must be set before any selection change, since notifySelectionChanged always sends through
     * it.
     */
    protected Handler handler;
    protected boolean selectionMode = false;
    /**
     * Row last long-clicked, or -1 when none; it is consumed by setSelectionMode(true) and reset
     * when selection mode ends.
     */
    private int selectedPosition = -1;

    public void setTasks(List<DownloadInfo> tasks) {
        this.tasks = tasks;
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;

        // Entering the mode starts from an empty selection, reusing the list if it exists, and
        // then adds only the long-clicked row if that index is still inside the list.
        if (mode) {
            if (selectedTasks != null)
                selectedTasks.clear();
            else
                selectedTasks = new ArrayList<>();

            // Preselect the item that was long-clicked
            if (selectedPosition > -1 && tasks != null && tasks.size() > selectedPosition) {
                tasks.get(selectedPosition).setSelected(true);
                selectedTasks.add(tasks.get(selectedPosition));
            }
        } else {
            // Leaving the mode forgets the long-clicked row and clears both the list and every
            // task's flag, so the next entry starts clean.
            selectedPosition = -1;

            if (selectedTasks != null)
                selectedTasks.clear();

            if (tasks != null && tasks.size() > 0) {
                for (DownloadInfo task : tasks) {
                    task.setSelected(false);
                }
            }
        }

        // Listeners are told even when leaving the mode, so they receive a count of 0.
        notifySelectionChanged();
    }

    protected void bindCheckListener(final TaskViewHolder viewHolder, final int position) {
        // The position is captured when the listener is bound, and the contains checks keep a task
        // from being added twice or removed when it is absent.
        viewHolder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadInfo model = tasks.get(position);
                model.setSelected(isChecked);

                if (isChecked) {
                    if (!selectedTasks.contains(model))
                        selectedTasks.add(model);
                } else {
                    if (selectedTasks.contains(model))
                        selectedTasks.remove(model);
                }

                notifySelectionChanged();
            }
        });
    }

    /**
     * Clears first and then adds every task when selecting, so calling it twice never duplicates
     * entries. With 3 tasks and true, the count becomes 3 and the event reports all selected.
     */
    protected void selectAll(boolean selected) {
        if (selectedTasks != null)
            selectedTasks.clear();

        if (tasks != null && tasks.size() > 0) {
            for (DownloadInfo task : tasks) {
                task.setSelected(selected);
            }
        }

        if (selected)
            selectedTasks.addAll(tasks);
        else
            selectedTasks.clear();

        notifySelectionChanged();
    }

    public void clearSelection() {
        if (selectedTasks != null)
            selectedTasks.clear();
        else
            selectedTasks = new ArrayList<>();
    }

    public void notifySelectionChanged() {
        // Message 291 carries the selected count in arg1 for the handler's owner.
        Message message = handler.obtainMessage(291);
        message.arg1 = selectedTasks.size();
        message.sendToTarget();

        // The flag is true only when the count is non-zero and equals the row count: 0 of 0 and 2
        // of 3 post false, while 3 of 3 posts true.
        if (selectedTasks.size() == 0) {
            EventBus.getDefault().post(new QueueEvent(false, 5, -1));
        } else if (selectedTasks.size() == tasks.size()) {
            EventBus.getDefault().post(new QueueEvent(true, 5, -1));
        } else {
            EventBus.getDefault().post(new QueueEvent(false, 5, -1));
        }
    }

    public void deleteTask(DownloadInfo task, boolean deleteFile) {
        if (task != null) {
            // The adapter changes nothing unless TaskManager reports the delete succeeded. A task
            // that is not in the list only logs a message and shows no toast.
            boolean delState = TaskManager.getInstance().deleteTask(task, deleteFile);

            if (delState) {
                if (tasks.contains(task)) {
                    removeTaskAt(tasks.indexOf(task));

                    if (selectedTasks != null && selectedTasks.contains(task)) {
                        selectedTasks.remove(task);

                        notifySelectionChanged();
                    }

                    Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                } else {
                    DebugLog.debug("mData Model not exist!!");
                }

            }

        } else {
            DebugLog.debug("taskManager.delTask  Model not exist!!");
        }
    }

    /**
     * An index at or past the end is ignored. After removal, the rows that shifted up are rebound
     * so their holders pick up their new positions; for example, removing index 2 of 5 rebinds new
     * indices 2 and 3. The range update is skipped when the last row was removed.
     */
    private void removeTaskAt(int position) {
        if (tasks.size() > position) {
            tasks.remove(position);
            notifyItemRemoved(position);

            if (position != tasks.size())
                notifyItemRangeChanged(position, tasks.size() - position);
        }
    }

    /**
     * Holds one row's views along with the task id and position from the last bind call; the
     * position feeds the long-click event and selectedPosition.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        protected CheckBox selectCheck, actionCheck;
        public TextView titleView, infoView, durationView;
        protected ImageView formatView, iconView, deleteView;
        protected ProgressBar progressBar;

        private Long taskId;
        protected int position;

        public TaskViewHolder(View itemView) {
            super(itemView);

            bindViews();

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Posts the row's position for whoever opens selection mode, and records it so
                    // setSelectionMode(true) can preselect it.
                    EventBus.getDefault().post(new QueueEvent(false, 4, position));
                    selectedPosition = position;

                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }

        private View findView(int id) {
            return itemView.findViewById(id);
        }

        public Long getTaskId() {
            return taskId;
        }

        public int getBoundPosition() {
            return position;
        }

        public void bind(Long id, int pos) {
            taskId = id;
            position = pos;
        }

        public void showCompleted() {
            // A max of 1 with progress 1 shows a full bar regardless of byte counts.
            progressBar.setMax(1);
            progressBar.setProgress(1);
            infoView.setText(R.string.tasks_manager_demo_status_completed);

            // Removal is posted 10 ms later on this thread's looper. It removes this holder's own
            // task, found by its id at that time, since rows before it may have gone meanwhile; a
            // selected task leaves the selection too, as in deleteTask.
            final Long id = taskId;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < tasks.size(); i++) {
                        if (id.equals(tasks.get(i).getId())) {
                            DownloadInfo task = tasks.get(i);
                            removeTaskAt(i);
                            if (selectedTasks != null && selectedTasks.remove(task)) {
                                notifySelectionChanged();
                            }
                            break;
                        }
                    }
                }
            }, 10);
        }

        public void updateStatus(int status, long sofar, long total) {
            // A percentage is shown only when both counts are positive; for example, 30 MB of 120
            // MB gives 25. Otherwise the bar is shown empty.
            if (sofar > 0 && total > 0) {
                progressBar.setMax(100);
                progressBar.setProgress((int) ((float) sofar / total * 100));
            } else {
                progressBar.setMax(1);
                progressBar.setProgress(0);
            }

            switch (status) {
                case FileDownloadStatus.paused:
                    infoView.setText(String.format("%s  %s/%s", context.getString(R.string.tasks_manager_demo_status_paused), CommonUtils.formatSize(sofar), CommonUtils.formatSize(total)));
                    break;

                case FileDownloadStatus.error:
                    // Without a network connection an error is shown as paused
                    if (CommonUtils.getNetworkType(context) > 0) {
                        infoView.setText(R.string.tasks_manager_demo_status_error);
                    } else {
                        infoView.setText(String.format("%s  %s/%s", context.getString(R.string.tasks_manager_demo_status_paused), CommonUtils.formatSize(sofar), CommonUtils.formatSize(total)));
                    }
                    break;

                default:
                    infoView.setText(String.format("%s  %s/%s", context.getString(R.string.tasks_manager_demo_status_not_downloaded), CommonUtils.formatSize(sofar), CommonUtils.formatSize(total)));
                    break;
            }

            // Non-running states leave the action box unchecked, whereas updateProgress checks it.
            actionCheck.setChecked(false);
        }

        public void updateProgress(int status, long sofar, long total, long speed) {
            progressBar.setMax(100);
            // Unlike updateStatus, there is no guard on total here.
            progressBar.setProgress((int) ((float) sofar / total * 100));

            switch (status) {
                case FileDownloadStatus.pending:
                    infoView.setText(String.format("%s  %s/%s", context.getString(R.string.tasks_manager_demo_status_pending), CommonUtils.formatSize(sofar), CommonUtils.formatSize(total)));
                    break;

                case FileDownloadStatus.started:
                    infoView.setText(R.string.tasks_manager_demo_status_started);
                    break;

                case FileDownloadStatus.connected:
                    infoView.setText(R.string.tasks_manager_demo_status_connected);
                    break;

                case FileDownloadStatus.progress:
                    // speed is multiplied by 1024 before formatting, so it is treated as KB per
                    // second; for example, 512 becomes 524,288 bytes per second.
                    String speedString = CommonUtils.formatSize(speed * 1024) + "/s";
                    infoView.setText(String.format("%s  %s/%s", speedString, CommonUtils.formatSize(sofar), CommonUtils.formatSize(total)));
                    break;

                default:
                    // Any other status code is shown by its number inside the downloading string.
                    infoView.setText(sharkApplication.appContext.getString(R.string.tasks_manager_demo_status_downloading, status));
                    break;
            }

            actionCheck.setChecked(true);
        }

        private void bindViews() {
            titleView = (TextView) findView(R.id.tv_title);
            infoView = (TextView) findView(R.id.tv_info);
            durationView = (TextView) findView(R.id.tv_duration);
            formatView = (ImageView) findView(R.id.iv_format);
            iconView = (ImageView) findView(R.id.iv_icon);
            deleteView = (ImageView) findView(R.id.iv_delete);
            actionCheck = (CheckBox) findView(R.id.cb_action);
            selectCheck = (CheckBox) findView(R.id.cb_check);
            progressBar = (ProgressBar) findView(R.id.pb_progress);
        }
    }

    @Override
    public int getItemCount() {
        return tasks != null ? tasks.size() : 0;
    }
}
