/*
 * Shows the active download tasks in a RecyclerView and sends every view change through one
 * main-thread Handler. Transfer records from EventBus arrive on a background thread and are posted
 * as message 295, so the matching row is updated on the main thread. The same handler is also
 * given to the adapter; it drives the delete button through 291 and 292 and row selection through
 * 296. onCreateView builds the adapter over a shared tasks list, onResume reloads that list from
 * the task manager, and deleteSelected removes the selected rows and then calls followNextTask on
 * the manager. Message 307 shows or hides the empty view based on the list size.
 */
package com.fennovo.studio.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.logging.core.DebugLog;
import com.fennovo.fac.R;
import com.fennovo.studio.adapter.TasksManagerAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.event.TransferRecord;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.util.CommonUtils;
import android.support.v7.widget.DividerItemDecoration;
import com.fennovo.studio.view.ProgressDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskListFragment2 extends BaseTaskFragment {

    private ProgressDialogHelper loadingDialog;

    private UiHandler handler = new UiHandler(this);
    /**
     * Static, and holding the fragment only weakly, so messages still in the queue do not keep a
     * destroyed fragment in memory.
     */
    private static class UiHandler extends Handler {
        private WeakReference<TaskListFragment2> fragmentRef;
        public UiHandler(TaskListFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            TaskListFragment2 taskListFragment2 = fragmentRef.get();
            super.handleMessage(msg);
            // A message queued before the fragment was collected has nothing left to update.
            if (taskListFragment2 == null) return;

            switch (msg.what) {
                // arg1 is the selected count: a positive count shows the button, and a count of
                // zero or less hides it. The label text is set only while attached, because
                // getString needs a host.
                case 291:
                    if (msg.arg1 > 0) {
                        taskListFragment2.deleteButton.setVisibility(View.VISIBLE);
                        if (taskListFragment2.getActivity() != null) {
                            taskListFragment2.deleteButton.
                                    setText(taskListFragment2.getString(R.string.delete_count, msg.arg1));
                        }
                    }else {
                        taskListFragment2.deleteButton.setVisibility(View.GONE);
                    }
                    break;
                case 292:
                    taskListFragment2.deleteButton.setVisibility(View.GONE);
                    break;
                case 295:
                    if (msg.obj != null) {
                        TransferRecord record = (TransferRecord) msg.obj;
                        // A status of -100 raises the disk space alert while attached, and the
                        // row is still updated with that record below.
                        if (record.getStatus() == -100 && taskListFragment2.getActivity() != null) {
                            CommonUtils.showAlertDialog(taskListFragment2.getActivity(), taskListFragment2.getActivity().getString(R.string.tip),
                                    taskListFragment2.getActivity().getString(R.string.error_out_disk_space));
                        }
                        // The record carries the row's list position. A position past the end is
                        // logged instead of thrown.
                        int position = record.getPosition();
                        if (taskListFragment2.tasks.size() > position) {
                            DownloadInfo downloadInfo = taskListFragment2.tasks.get(position);
                            if(downloadInfo != null) {
                                downloadInfo.setEvent(record);
                            }
                            taskListFragment2.adapter.notifyItemChanged(position);
                        } else {
                            DebugLog.error("postion out of mdata!");
                        }
                    }
                    break;
                case 296:
                    // arg1 must be a valid index. obj is the row's previous Boolean selection, so
                    // the row is set to its inverse; for example, arg1 = 2 with obj = true
                    // deselects task 2. The row's record is then rebuilt from the stored status,
                    // bytes so far and total.
                    if (taskListFragment2.tasks.size() > msg.arg1 && msg.arg1 > -1) {
                        taskListFragment2.tasks.get(msg.arg1).setSelected(!(Boolean) msg.obj);
                        DownloadInfo downloadInfo = taskListFragment2.tasks.get(msg.arg1);
                        downloadInfo.setEvent(new TransferRecord(msg.arg1,
                                taskListFragment2.taskDatabase.getDownloadStatus(downloadInfo.getId().intValue(), downloadInfo.getLocalPath()),
                                taskListFragment2.taskDatabase.getSoFar(downloadInfo.getId().intValue()),
                                taskListFragment2.taskDatabase.getTotal(downloadInfo.getId().intValue()), 0));
                        taskListFragment2.adapter.notifyItemChanged(msg.arg1);
                    }
                    // falls through to refresh the empty view
                case 307:
                    // The null check lets 307 arrive safely before the list has been built.
                    if (taskListFragment2.tasks != null && taskListFragment2.tasks.size() > 0) {
                        taskListFragment2.emptyView.setVisibility(View.GONE);
                    } else {
                        taskListFragment2.emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private TasksManagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.debug("onCreateView");
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        emptyView = (LinearLayout) v.findViewById(R.id.ll_no_task);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), layoutManager.getOrientation()));
        adapter = new TasksManagerAdapter(getActivity(), handler);
        // The adapter holds this same list object, so later changes to tasks show up after a
        // notify call until onResume swaps in a new list.
        tasks = new ArrayList<>();
        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        taskDatabase = TaskManager.getInstance();
        // Passed as a weak reference so the task manager's listener list does not keep this
        // fragment alive.
        taskDatabase.addListener(new WeakReference<TaskListFragment2>(this));
        deleteButton = (Button) v.findViewById(R.id.btn_del);
        deleteButton.setOnClickListener(this);
        loadingDialog = new ProgressDialogHelper(getActivity());
        return v;
    }

    public void refreshList() {
        if (adapter == null || getActivity() == null)
            return;
        // Callers may be off the main thread, so the notify is posted to it. The adapter is
        // checked again because the runnable runs later.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

    }

    public TasksManagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tasks == null) {
            tasks = new ArrayList<DownloadInfo>();
        }
        // The old list is emptied and then replaced by findActive's result; setTasks below hands
        // the new list to the adapter.
        tasks.clear();
        tasks = taskDatabase.findActive();
        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();
        // Sent through the handler so the empty view is updated on the main thread after the
        // reload.
        handler.sendEmptyMessage(307);
    }

    public List<DownloadInfo> getSelectedTasks(){
        // Returns null before onCreateView has created the adapter.
        return adapter != null ? adapter.getSelectedTasks() : null;
    }

    public void deleteSelected(){
        List<DownloadInfo> downloadInfos = getSelectedTasks();
        // Selected items are removed from the shared list and the selection is cleared. Then the
        // adapter is refreshed, 307 updates the empty view, and the manager moves on to the next
        // task.
        if (tasks != null && tasks.size() > 0) {
            tasks.removeAll(downloadInfos);
            adapter.clearSelection();
        } else {
            DebugLog.error("mData size == 0");
        }
        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();
        adapter.notifySelectionChanged();
        handler.sendEmptyMessage(307);
        taskDatabase.followNextTask();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart can run many times but unregistering happens only in onDestroy, and EventBus
        // throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * ASYNC delivery runs on a background thread, so the record is passed to the handler rather
     * than touching views here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTransferRecord(TransferRecord message) {
        Message msg = handler.obtainMessage(295);
        msg.obj = message;
        msg.sendToTarget();
    }

}
