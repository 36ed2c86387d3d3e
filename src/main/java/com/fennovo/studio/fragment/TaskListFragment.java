/*
 * Lists finished tasks in a RecyclerView through TaskAdapter and keeps the list current. onResume
 * reloads the tasks from findCompleted and hands the list to the adapter. EventBus subscribers run
 * on background threads and only post messages to handler, so list and view changes happen on the
 * thread that built the fragment. There, 295 updates progress or adds a new task, 297 applies a
 * selection change, and 291 and 292 show or hide the delete button, while deleteSelectedTasks
 * removes the adapter's selected tasks from the list and resets the selection.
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
import com.fennovo.studio.adapter.TaskAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.EventStat;
import com.fennovo.studio.event.QueueEvent;
import com.fennovo.studio.util.DownloadConstants;
import android.support.v7.widget.DividerItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskListFragment extends BaseTaskFragment {
    private TaskAdapter adapter;

    /**
     * A Handler made with no Looper uses the Looper of the thread that builds the fragment, and
     * the cases below run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 291: //Show delete button
                   {
                        // arg1 is a count: 3 shows the button with delete_count filled with 3, and
                        // 0 or less hides it.
                        if (msg.arg1 > 0) {
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setText(getActivity().getString(R.string.delete_count, msg.arg1));
                        } else {
                            deleteButton.setVisibility(View.GONE);
                        }
                   }
                    break;
                case 292: //Hide delete button
                   {
                        deleteButton.setVisibility(View.GONE);
                    }
                    break;
                case 295: //Task is changed
                {
                    if (null != msg.obj) {

                        emptyView.setVisibility(View.GONE);

                        EventStat eventStat = (EventStat) msg.obj;

                        // Any type but -100 is a progress report: the row with the same id gets
                        // count as its progress and type as its last status and is rebound, and an
                        // id not in the list changes nothing. Type -100 reads the task with that
                        // id from the DAO to add it.
                        if (eventStat.getType() != -100) {
                            // Return task by id
                            for (int i = 0; i < tasks.size(); i++) {
                                final DownloadInfo task = tasks.get(i);
                                if (task.getId() == eventStat.getId()) {
                                    task.setProgress(eventStat.getCount());
                                    task.setLastStatus(eventStat.getType());
                                    adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        } else {

                            DownloadInfo task = taskDatabase.findById(eventStat.getId());

                            if (null != task) {
                                // A task whose status is WAIT_AM is only logged, never added.
                                if (task.getStatus() != DownloadConstants.DownloadState.WAIT_AM.value
                                    && task.getStatus() != DownloadConstants.DownloadState.WAIT_AM.value) {

                                    DebugLog.debug("task.getStatus() :" + task.getStatus());

                                    if (!containsTask(tasks, task)) {

                                        // New tasks go to the top. The later notifyDataSetChanged
                                        // rebinds every row, which refreshes the positions
                                        // TaskAdapter's menu listeners keep from bind time; the
                                        // insert alone would leave those one lower than the rows'
                                        // new places.
                                        tasks.add(0, task);
                                        adapter.notifyItemInserted(0);
                                        recyclerView.scrollToPosition(0);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        DebugLog.warn("task has exist");
                                    }
                                } else {
                                    DebugLog.warn("task.getStatus() :" + task.getStatus());
                                }
                            }

                        }
                    }
                }
                    break;
                case 297: //Selection is changed
                  {
                      // arg1 is a row position from a QueueEvent with action 2 and obj is its
                      // checked Boolean; onQueueEvent drops negative positions and this check
                      // drops those past the end.
                      if (msg.arg1 < tasks.size()) {
                          final DownloadInfo task = tasks.get(msg.arg1);
                          adapter.deleteTask(task, (boolean) msg.obj);
                      }
                  }
                  break;

            }
        }
    };

    /**
     * Matches by int id values, so equal ids held in different Integer objects still match; a null
     * or empty list or a null task gives false.
     */
    private boolean containsTask(final List<DownloadInfo> list, final DownloadInfo task) {
        if (null != list && null != task && list.size() != 0) {
            for (final DownloadInfo temp : list) {
                if (temp.getId().intValue() == task.getId().intValue()) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // Change animations are turned off next, so the frequent notifyItemChanged calls from
        // progress messages redraw a row in place without a cross-fade.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), llm.getOrientation()));

        adapter = new TaskAdapter(getActivity(), handler);
        recyclerView.setAdapter(adapter);

        deleteButton = (Button) view.findViewById(R.id.btn_del);
        deleteButton.setOnClickListener(this);

        emptyView = (LinearLayout) view.findViewById(R.id.ll_no_task);

        return view;
    }



    @Override
    public void onResume() {

        DebugLog.debug("onResume");

        super.onResume();

        // The list is reloaded on every resume: the old one is cleared, findCompleted replaces it,
        // and the empty view shows when the new list is null or empty.
        taskDatabase = TaskManager.getInstance();
        if (null != tasks) {
            tasks.clear();
        }
        tasks = taskDatabase.findCompleted();
        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();

        if (null != tasks && tasks.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public TaskAdapter getAdapter() {
        return adapter;
    }

    public List<DownloadInfo> getSelectedTasks() {
        // Null until onCreateView has made the adapter.
        return null != adapter ? adapter.getSelectedTasks() : null;
    }

    public void deleteSelectedTasks() {
        List<DownloadInfo> deletedTasks = getSelectedTasks();
        if (null != tasks && tasks.size() > 0) {
            // deletedTasks is the adapter's selection list itself, not a copy, so it is removed
            // from tasks, by equals, before clearSelection runs.
            tasks.removeAll(deletedTasks);
            adapter.clearSelection();
        }

        adapter.setTasks(tasks);
        adapter.notifyDataSetChanged();
        adapter.notifySelectionChanged();

        if (null != tasks && tasks.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on registering the same subscriber twice, so the check lets onStart run
        // on every return; unregistering waits until onDestroy, so events keep arriving while
        // stopped.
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

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventStat(EventStat event) {
        // ASYNC delivery runs this on a background thread, so the event reaches the list only as
        // message 295 on handler.
        final Message msg = handler.obtainMessage(295);
        msg.obj = event;
        msg.sendToTarget();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQueueEvent(QueueEvent event) {

        // Action 2 is a selection change, forwarded as message 297 when the position is not
        // negative; action 3 is the menu delete from TaskAdapter and opens the confirmation dialog
        // for that position. Other actions are ignored.
        switch (event.getAction()) {
            case 2: {
               DebugLog.debug("param:" + event.getPosition());

                if (event.getPosition() > -1) {
                    final Message msg = handler.obtainMessage(297);
                    msg.obj = event.getChecked();
                    msg.arg1 = event.getPosition();
                    msg.sendToTarget();
                }
            }
                break;
            case 3: {
                showConfirmDialog(getString(R.string.delete_tip2), event.getPosition());
            }
               break;
        }
    }
}
