/*
 * Hosts the download lists. Two tabs swap between a fragment for running tasks and one for
 * finished tasks, and a selection bar acts on whichever fragment is current through its
 * TaskListAdapter. Each incoming intent, at creation or through onNewIntent, chooses the tab and,
 * when it comes from a notification, resets a TaskManager counter. QueueEvents from the lists
 * arrive on the main thread: they turn selection mode on, mirror the select-all box and delete the
 * selected rows. The fields current and selectionMode hold the shared state, and every tab switch
 * leaves selection mode.
 */
package com.fennovo.studio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovo.fac.R;
import com.fennovo.studio.adapter.TaskListAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.download.TaskManager;
import com.fennovo.studio.event.QueueEvent;
import com.fennovo.studio.fragment.TaskListFragment;
import com.fennovo.studio.fragment.TaskListFragment2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The download list: "downloading" (TaskListFragment2) and "downloaded" (TaskListFragment) behind
 * two tabs. "key_tab_download" picks the tab: 0 and 104 downloading, 1 downloaded. A long press
 * enters selection mode; the delete confirm (QueueEvent 1) deletes the selected rows.
 */
public class DownloadListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onQueueEvent looks up the delete confirm dialog by this tag and only checks that it is
     * present.
     */
    private static final String DIALOG_TAG = "dialogFragment";

    private TextView downloadingTab, downloadedTab;
    private LinearLayout selectionBar;
    private CheckBox selectAllCheck;
    /**
     * The fragment shown now; the select-all, selection and delete calls each dispatch on its
     * class.
     */
    private Fragment current;
    /**
     * Kept in step with the selection bar's visibility by setSelectionMode; onBackPressed and
     * action 4 read it.
     */
    private boolean selectionMode = false;
    /**
     * Posting to this main-looper handler delays entering selection mode until the current message
     * has finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_download_list);
        setupToolbar(this, R.string.dl_title);
    }

    @Override
    protected void initView() {
        downloadingTab = (TextView) findViewById(R.id.tv_tab_downloading);
        downloadedTab = (TextView) findViewById(R.id.tv_tab_downloaded);
        selectionBar = (LinearLayout) findViewById(R.id.ll_selection);
        selectAllCheck = (CheckBox) findViewById(R.id.cb_select_all);
        downloadingTab.setOnClickListener(this);
        downloadedTab.setOnClickListener(this);
        selectAllCheck.setOnClickListener(this);
        findViewById(R.id.btn_cancel_selection).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Registered here and unregistered in onDestroy, so events reach the screen for its whole
        // life.
        EventBus.getDefault().register(this);
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it and not the one that
        // created the screen.
        setIntent(intent);
        openFromIntent(intent);
    }

    private void openFromIntent(Intent intent) {
        // Without the extra the tab is 0, the downloading list.
        int tab = intent.getIntExtra("key_tab_download", 0);
        // Opened from a result notification: its count starts again.
        if (intent.getBooleanExtra("key_notify_flag", false)) {
            // Only 104 and 1 reset a counter: 104 clears the failed count and 1 sets the completed
            // count to 0. Tab 0 leaves both counters unchanged.
            if (tab == 104) {
                TaskManager.getInstance().clearFailedCount();
            } else if (tab == 1) {
                TaskManager.getInstance().setCompletedCount(0);
            }
        }
        // Any value other than 1 opens the downloading tab: 0, 104, or an unknown value such as 7.
        showTab(tab == 1 ? 1 : 0);
    }

    private void showTab(int tab) {
        // A new fragment is created on every switch, so the replaced list's selections are
        // discarded with it.
        current = tab == 1 ? new TaskListFragment() : new TaskListFragment2();
        // commitNow applies the replacement at once, so the calls below act on the fragment now
        // shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_download_content, current).commitNow();
        // Left after the switch: the list's selection messages go to the one that stays shown.
        setSelectionMode(false);
        // Exactly one tab is marked: showTab(0) highlights downloading and showTab(1) highlights
        // downloaded.
        markTab(downloadingTab, tab != 1);
        markTab(downloadedTab, tab == 1);
    }

    private void markTab(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setBackgroundColor(selected ? getResources().getColor(R.color.colorPrimary) : Color.WHITE);
        tab.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_downloading:
                // A click on the tab already shown does nothing, so the list is not rebuilt and
                // any selection stays.
                if (!(current instanceof TaskListFragment2)) showTab(0);
                break;
            case R.id.tv_tab_downloaded:
                if (!(current instanceof TaskListFragment)) showTab(1);
                break;
            case R.id.cb_select_all:
                // Applies the box's new checked state to every row of the current list.
                if (current instanceof TaskListFragment) {
                    ((TaskListFragment) current).getAdapter().setAllSelected(selectAllCheck.isChecked());
                } else if (current instanceof TaskListFragment2) {
                    ((TaskListFragment2) current).getAdapter().setAllSelected(selectAllCheck.isChecked());
                }
                break;
            case R.id.btn_cancel_selection:
                setSelectionMode(false);
                break;
        }
    }

    /**
     * Shows or hides the bar and switches the current list's adapter into or out of selection
     * mode. Leaving the mode unchecks select-all, so the next entry starts with the box clear.
     */
    private void setSelectionMode(boolean mode) {
        selectionMode = mode;
        selectionBar.setVisibility(mode ? View.VISIBLE : View.GONE);
        if (!mode) selectAllCheck.setChecked(false);
        // Stays null when the current list is neither type; then only the flag and the bar change.
        TaskListAdapter adapter = null;
        if (current instanceof TaskListFragment) {
            adapter = ((TaskListFragment) current).getAdapter();
        } else if (current instanceof TaskListFragment2) {
            adapter = ((TaskListFragment2) current).getAdapter();
        }
        if (adapter != null) {
            adapter.setSelectionMode(mode);
            // Rows show the selection boxes only once they are bound again.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a press outside the mode closes the screen.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueEvent(QueueEvent event) {
        switch (event.getAction()) {
            case 4:
                // Posted later, so the adapter has stored the long-pressed row for preselection.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when already in selection mode, so a further long press does not
                        // rebind every row.
                        if (!selectionMode) setSelectionMode(true);
                    }
                });
                break;
            case 5:
                // setChecked does not fire the box's click listener, so this does not call
                // setAllSelected again.
                selectAllCheck.setChecked(event.getChecked());
                break;
            case 1:
                // Pause/resume-all posts action 1 too; only the open delete confirm counts.
                if (selectionMode && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
                    // For this action the event's checked flag says whether the files are deleted
                    // too.
                    deleteSelected(event.getChecked());
                }
                break;
        }
    }

    /**
     * Collects the current list's selected tasks; a null or empty selection returns with nothing
     * changed and the mode still on. TaskManager deletes the tasks first, then the fragment drops
     * the rows from its view, then selection mode ends.
     */
    private void deleteSelected(boolean deleteFiles) {
        List<DownloadInfo> selected = null;
        if (current instanceof TaskListFragment) {
            selected = ((TaskListFragment) current).getSelectedTasks();
        } else if (current instanceof TaskListFragment2) {
            selected = ((TaskListFragment2) current).getSelectedTasks();
        }
        if (selected == null || selected.isEmpty()) return;
        // TaskManager gets its own copy, so the fragment removing rows afterwards does not change
        // the list it holds.
        TaskManager.getInstance().deleteTasks(new ArrayList<>(selected), deleteFiles);
        if (current instanceof TaskListFragment) {
            ((TaskListFragment) current).deleteSelectedTasks();
        } else {
            ((TaskListFragment2) current).deleteSelected();
        }
        setSelectionMode(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this);
    }
}
