/*
 * Keeps one process-wide manager that builds FileDownloader tasks from stored DownloadInfo
 * records, tracks them in a SparseArray keyed by download id, and reacts to their callbacks. A
 * single TaskListener receives every task's events. It writes sizes and states through TaskDao,
 * posts TransferRecord events for list rows bound through observe(), and drives the ongoing
 * notification 102, which follows one current top-level task while nextTaskId remembers another
 * running one. A completion runs manageComplete on a worker thread, which stores the final size,
 * flips the status, shows notification 103 and hands paired audio and video records to
 * LosslessConverter. Foreground state is entered by startForeground and left by releaseService,
 * which checkTasksFinished and followNextTask call when they find nothing left to show.
 */
package com.fennovo.studio.download;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.logging.core.DebugLog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadGiveUpRetryException;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.fennovo.fac.R;
import com.fennovo.studio.adapter.TaskListAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.database.TaskDao;
import com.fennovo.studio.event.QueueEvent;
import com.fennovo.studio.event.TransferRecord;
import com.fennovo.studio.fragment.TaskListFragment2;
import com.fennovo.studio.provider.LosslessConverter;
import com.fennovo.studio.sharkApplication;
import com.fennovo.studio.util.Analytics;
import com.fennovo.studio.util.CommonUtils;
import com.fennovo.studio.util.DownloadConstants;
import com.fennovo.studio.util.FileUtils;
import com.fennovo.studio.view.DownloadNotifier;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements DownloadDao as a singleton, so the notification fields below describe one state
 * shared by every caller and every task callback.
 */
public class TaskManager implements DownloadDao {

    /**
     * Built on the first getInstance call, and the constructor reads sharkApplication.appContext
     * for the notifier, so that context must be set before then.
     */
    private static TaskManager instance;
    private DownloadNotifier notifier;
    private TaskDao taskDao;
    /**
     * Used from checkTask's threads, the download starter's thread and the listener's thread, so
     * every use holds this manager's lock; so do the notification fields below.
     */
    private SparseArray<BaseDownloadTask> taskArray;
    private FileDownloadListener taskListener;
    private FileDownloadConnectListener connectionListener;
    /**
     * True from startForeground until releaseService, so notification 102 is passed to the service
     * only once per foreground period.
     */
    private boolean notificationShown = false;
    /**
     * Number of top-level completions shown in the title of notification 103.
     */
    private int completedCount = 0;
    /**
     * Ids of failed top-level tasks, stored as both key and value, so a task that fails twice is
     * counted once in notification 104.
     */
    private HashMap<String, String> failedIds = new HashMap<>();
    /**
     * Id whose progress notification 102 shows. -1 means no task, and then the next top-level task
     * that starts, connects or progresses claims it.
     */
    private int currentTaskId = -1;
    /**
     * Cached record that supplies the notification title for currentTaskId.
     */
    private DownloadInfo currentTask;
    /**
     * Latest other top-level task seen running while currentTaskId was taken. followNextTask
     * switches the notification to it.
     */
    private int nextTaskId = -1;
    /**
     * While true, the error callback neither counts failures nor shows notification 104.
     * cancelNotification with reason 10 clears it.
     */
    private boolean autoStart = false;

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Lazily builds the one instance. checkTask and startConversion also reach the manager through
     * this method.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    private TaskManager() {
        this.taskListener = new TaskListener();
        this.taskDao = new TaskDao();
        this.taskArray = new SparseArray<>();
        this.notifier = new DownloadNotifier(sharkApplication.appContext);
    }

    private SparseArray<BaseDownloadTask> getTaskArray() {
        return taskArray;
    }

    /**
     * SparseArray.put overwrites, so a task created again for the same id replaces the earlier
     * object.
     */
    public synchronized void addTask(BaseDownloadTask task) {
        if (taskArray == null) {
            taskArray = new SparseArray<>();
        }
        taskArray.put(task.getId(), task);
    }

    private synchronized void removeFromArray(int id) {
        if (taskArray != null) {
            taskArray.remove(id);
        }
    }

    @Override
    public synchronized void observe(Long taskId, TaskListAdapter.TaskViewHolder viewHolder) {
        if (taskArray == null) return;
        BaseDownloadTask task = taskArray.get(taskId.intValue());
        if (task != null) {
            task.setTag(viewHolder);
        }
    }

    /**
     * Removes any earlier listener first, so at most one connect listener from this manager stays
     * registered. The weak reference lets the fragment be collected, and each callback then does
     * nothing.
     */
    private void registerConnectListener(WeakReference<TaskListFragment2> fragment) {
        if (connectionListener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(connectionListener);
        }
        connectionListener = new FileDownloadConnectListener() {

            @Override
            public void connected() {
                if (fragment == null || fragment.get() == null) return;
                fragment.get().refreshList();
            }

            @Override
            public void disconnected() {
                if (fragment == null || fragment.get() == null) return;
                fragment.get().refreshList();
            }
        };
        FileDownloader.getImpl().addServiceConnectListener(connectionListener);
    }

    @Override
    public void addListener(WeakReference<TaskListFragment2> fragment) {
        // Binds and registers only while disconnected. If the service is already connected, no
        // connect listener is added for this fragment.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
            registerConnectListener(fragment);
        }
    }

    @Override
    public List<DownloadInfo> findAll() {
        return taskDao.queryAll();
    }

    @Override
    public List<DownloadInfo> findCompleted() {
        return taskDao.queryCompleted();
    }

    @Override
    public boolean deleteRecord(DownloadInfo delTask, boolean deleteFile) {
        if (delTask == null) {
            DebugLog.error("del Task is null!");
            return false;
        } else {
            FileDownloader.getImpl().clear(delTask.getId().intValue(), delTask.getLocalPath() + ".temp");
            if (deleteFile) {
                FileUtils.deleteFile(delTask.getLocalPath());
                FileUtils.deleteFile(delTask.getLocalPath() + ".temp");
                // The title is also treated as a file path, as getAudioPaths returns it in place of
                // localPath when it is not empty.
                FileUtils.deleteFile(delTask.getConvertedPath());
            }
            if (!taskDao.delete(delTask.getId())) {
                DebugLog.error(delTask.getName() + "DEL FAIL!");
            } else {
                removeFromArray(delTask.getId().intValue());
            }
        }
        return true;
    }

    @Override
    public synchronized boolean deleteTask(DownloadInfo delTask, boolean deleteFile) {
        if (delTask == null) return false;
        // The related record is found through the cover URL; a missing one reaches
        // deleteRecord as null, which only logs and returns false.
        DownloadInfo relativeTask = findByUrl(delTask.getRelatedUrl());
        // The given record is removed before its related record. Both use the same deleteFile
        // choice.
        deleteRecord(delTask, deleteFile);
        deleteRecord(relativeTask, deleteFile);
        // Dropping the ids keeps followNextTask() and the notification from switching to a record that no
        // longer exists.
        if (delTask.getId().longValue() == currentTaskId) {
            currentTaskId = -1;
        }
        if (delTask.getId().longValue() == nextTaskId) {
            nextTaskId = -1;
        }
        return true;
    }

    @Override
    public boolean deleteTasks(List<DownloadInfo> delTasks, boolean deleteFile) {
        try {
            for (int i = 0; i < delTasks.size(); i++) {
                deleteTask(delTasks.get(i), deleteFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean isServiceConnected() {
        // pauseAll and resumeAll act only in that case.
        return FileDownloader.getImpl().isServiceConnected();
    }

    @Override
    public int getDownloadStatus(int taskId, String path) {
        return FileDownloader.getImpl().getStatus(taskId, path);
    }

    @Override
    public long getTotal(int taskId) {
        return FileDownloader.getImpl().getTotal(taskId);
    }

    @Override
    public long getSoFar(int taskId) {
        return FileDownloader.getImpl().getSoFar(taskId);
    }

    @Override
    public DownloadInfo findOrAdd(FileInfo fileInfo) {
        DownloadInfo downloadInfo = null;
        // TextUtils.isEmpty already covers a null URL.
        if (fileInfo == null || TextUtils.isEmpty(fileInfo.getUrl()) || fileInfo.getUrl() == null) {
            DebugLog.error("download url is null!!!");
        } else {
            String path = buildSavePath(fileInfo, CommonUtils.getDownloadPath(sharkApplication.appContext));
            DebugLog.info("path:" + path);
            int id = FileDownloadUtils.generateId(fileInfo.getUrl(), path);
            DebugLog.info("id:" + id);
            // The caller's FileInfo is changed in place before the lookup, so it carries the id
            // and path even when a stored record is returned.
            fileInfo.setId(id);
            fileInfo.setLocalPath(path);
            downloadInfo = taskDao.findById(Long.valueOf(id));
            if (downloadInfo == null) {
                downloadInfo = taskDao.insert(fileInfo);
                if (downloadInfo != null) {
                    BaseDownloadTask task = createTask(downloadInfo);
                    // Starts the download without calling startForeground. The notification
                    // appears only if some other call passes it.
                    task.start();
                }
            }
        }
        return downloadInfo;
    }

    @Override
    public String buildSavePath(FileInfo fileInfo, String incomePath) {
        // Used when the format is null or empty.
        String extension = "mp4";
        if (fileInfo.getFormat() != null && !"".equalsIgnoreCase(fileInfo.getFormat())) {
            extension = fileInfo.getFormat().toLowerCase();
        }
        String name = fileInfo.getTitle();
        if (name != null) {
            name = name.replaceAll("\\:", "").replaceAll("\\|", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\/", "");
        }
        if (incomePath != null) {
            return String.format(Locale.US, "%s%s.%s", incomePath, name, extension);
        } else {
            return String.format(Locale.US, "%s%s.%s", FileDownloadUtils.getDefaultSaveFilePath(fileInfo.getUrl()), name, extension);
        }
    }

    @Override
    public void pauseAll(Context context) {
        if (isServiceConnected()) {
            FileDownloader.getImpl().pause(taskListener);
            List<DownloadInfo> taskList = findAll();
            // Leaves foreground only when the database holds at least one record.
            if (taskList != null && taskList.size() > 0) {
                //下载列表中所有的任务已经被暂停
                releaseService();
            }
            // Tells subscribers the queue stopped. resumeAll posts the same event with true.
            EventBus.getDefault().post(new QueueEvent(false, 1, -1));
        }
    }

    @Override
    public void resumeAll(Context context) {
        if (!isServiceConnected()) {
            DebugLog.error("FileDownloader.getImpl().isServiceConnected() failed!!!");
            return;
        }
        List<DownloadInfo> taskList = findAll();
        if (taskList != null && taskList.size() > 0) {
            for (DownloadInfo task : taskList) {
                // startTask passes the ongoing notification and re-checks the
                // record and its related record, so this loop resumes every stored task.
                startTask(task);
            }
            // Posted once the loop has handed each record to startTask. The checkTask threads may
            // not have started their downloads yet.
            EventBus.getDefault().post(new QueueEvent(true, 1, -1));
            // startForeground changes nothing while its notification is passed, so this only matters if
            // none was passed since the last release.
            if (findActive() != null && findActive().size() > 0) {
                startForeground(context, taskList.get(0).getName());
            }
        }
    }

    public FileDownloadListener getTaskListener() {
        return taskListener;
    }

    /**
     * Does its work on a new thread and returns false at once. Callers learn the outcome only
     * through the database, the notifications and LosslessConverter.
     */
    private boolean manageComplete(final Long taskId, final int status) {
        DebugLog.info("manageComplete");
        new Thread() {
            @Override
            public void run() {
                // The status parameter receives getSmallFileTotalBytes() from the completed callback,
                // the same value passed to updateNotification as total bytes, so this stores the
                // final size, not a state.
                taskDao.updateTotal(status, taskId);
                DownloadInfo task = taskDao.findById(taskId);
                // Only positive statuses change. DOWNLOAD becomes COMPLETED and any other positive
                // value is negated, so a stored 3 becomes -3 unless 3 is DOWNLOAD's value. Zero or
                // negative statuses stay as they are.
                if (task != null && task.getStatus() > 0) {
                    if (task.getStatus() == DownloadConstants.DownloadState.DOWNLOAD.value) {
                        updateStatusById(taskId, DownloadConstants.DownloadState.COMPLETED.value);
                    } else {
                        updateStatusById(taskId, 0 - task.getStatus());
                    }
                }
                // A record deleted while its download ran is gone here: the rest still runs.
                boolean delDownTemp = task != null && FileDownloader.getImpl().clear(taskId.intValue(), task.getLocalPath() + ".temp");
                if (delDownTemp) {
                    DebugLog.info("强制清理ID任务在filedownloader中的数据 成功！");
                } else {
                    DebugLog.error("强制清理ID任务在filedownloader中的数据 失败！");
                }
                // Only top-level tasks raise completedCount and show notification 103;
                // showCompletedNotification also calls followNextTask(), moving notification 102 to the
                // next task.
                synchronized (TaskManager.this) {
                    // Counting and showing notification 103 share the manager lock with the
                    // listener callbacks, because followNextTask rewrites currentTaskId and
                    // nextTaskId.
                    if (!taskDao.isSubTask(taskId)) {
                        completedCount++;
                        String title = sharkApplication.appContext.getString(R.string.notiy_completed, completedCount);
                        String content = sharkApplication.appContext.getString(R.string.notiy_click_check);
                        showCompletedNotification(sharkApplication.appContext, title, content);
                    }
                }
                // task is the session's cached record, which the status update above changed too, so
                // startConversion branches on the negated status such as WAIT_A or WAIT_V.
                startConversion(task);
                // The temp file is removed after startConversion returns, and a record missing
                // from the database skips this step.
                if (task != null) {
                    FileUtils.deleteFile(task.getLocalPath() + ".temp");
                }
                try {
                    // Scans the download directory after each completion. Any exception is only
                    // printed, so the thread still ends normally.
                    FileUtils.scanDirectory(sharkApplication.appContext, CommonUtils.getDownloadPath(sharkApplication.appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return false;
    }

    @Override
    public void pauseTask(int taskId) {
        // Pauses by id only. The listener's paused callback then updates the notification and may
        // drop the task from the array.
        FileDownloader.getImpl().pause(taskId);
    }

    /**
     * Runs on a new thread. The status from getDownloadStatus decides: -2 and -1 restart, 0 and 5
     * restart or replace, any other value leaves the task alone.
     */
    private void checkTask(final DownloadInfo downloadInfo) {
        new Thread() {
            @Override
            public void run() {
                BaseDownloadTask task = null;
                SparseArray<BaseDownloadTask> array = getTaskArray();
                // Lookup and creation share the manager lock. createTask's addTask re-enters the
                // same lock.
                synchronized (TaskManager.this) {
                    if (array != null) {
                        task = array.get(downloadInfo.getId().intValue());
                        if (task == null) {
                            DebugLog.info("baseTask == null");
                            task = createTask(downloadInfo);
                        }
                    }
                }
                DebugLog.info("statue:" + getInstance().getDownloadStatus(downloadInfo.getId().intValue(), downloadInfo.getLocalPath()));
                DebugLog.info("isRunning:" + task.isRunning()
                        + "---isUsing:" + task.isUsing()
                        + "---isAttached:" + task.isAttached()
                        + "---isResuming:" + task.isResuming());
                switch (getDownloadStatus(downloadInfo.getId().intValue(), downloadInfo.getLocalPath())) {
                    // paused
                    case FileDownloadStatus.paused:
                        // A paused task still attached or in use is paused again, dropped and
                        // replaced by a fresh task built from the record. A free one is simply
                        // started again.
                        if (task.isAttached() || task.isUsing()) {
                            DebugLog.error("pause Task recreat!");
                            task.pause();
                            removeFromArray(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.start();
                        } else {
                            task.start();
                        }
                        break;
                    // error
                    case FileDownloadStatus.error:
                        // Same as the paused case but without calling pause first, since the
                        // library already ended the errored download.
                        if (task.isAttached() || task.isUsing()) {
                            DebugLog.error("error Task recreat!");
                            removeFromArray(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.start();
                        } else {
                            task.start();
                        }
                        break;
                    case FileDownloadStatus.INVALID_STATUS:
                    case FileDownloadStatus.retry:
                        // A free task starts. A task that is in use, attached and not resuming is
                        // replaced. Any other combination leaves the task untouched.
                        if (!task.isAttached() && !task.isUsing()) {
                            task.start();
                        } else if (!task.isResuming() && task.isUsing() && task.isAttached() && !task.isResuming()) {
                            DebugLog.error("invalid Task recreat!");
                            task.pause();
                            removeFromArray(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.start();
                        }
                        break;
                    default:
                        break;
                }
            }
        }.start();
    }

    @Override
    public void startTask(DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            // Passes the foreground notification before checkTask's thread can start the download,
            // named after this record if none is shown yet.
            startForeground(sharkApplication.appContext, downloadInfo.getName());
            checkTask(downloadInfo);
            // The related record found by cover URL is checked too, so paired records resume
            // together.
            DownloadInfo audioTask = taskDao.findRelated(downloadInfo.getRelatedUrl());
            if (audioTask != null) {
                checkTask(audioTask);
            }
        }
    }

    /**
     * Each task reports progress at most 1000 times and at least 200 ms apart, refreshes its speed
     * every 200 ms, obeys the Wi-Fi-only setting read now, downloads again even if the target
     * exists, retries three times and reports to the shared listener. The new task is put in the
     * array and replaces any older one with the same id.
     */
    private BaseDownloadTask createTask(DownloadInfo downloadInfo) {
        boolean isWifiOnly = CommonUtils.isWifiDownloadOnly(sharkApplication.appContext);
        BaseDownloadTask task = FileDownloader.getImpl()
                .create(downloadInfo.getDownloadUrl())
                .setPath(downloadInfo.getLocalPath())
                .setCallbackProgressTimes(1000)
                .setCallbackProgressMinInterval(200)
                .setMinIntervalUpdateSpeed(200)
                .setWifiRequired(isWifiOnly)
                .setForceReDownload(true)
                .setAutoRetryTimes(3)
                .setListener(getTaskListener());
        // DOWN_AM records get no progress callbacks, so they never update the notification's
        // progress or their row during transfer.
        if (downloadInfo.getStatus() == DownloadConstants.DownloadState.DOWN_AM.value) {
            task.setCallbackProgressIgnored();
        }
        addTask(task);
        return task;
    }

    @Override
    public synchronized void startForeground(Context context, String title) {
        // Only the first call after a release passes notification 102 with title; later names
        // are ignored until releaseService clears the flag.
        if (!this.notificationShown) {
            // 102: ongoing download notification
            Notification notification = notifier.showProgressNotification(title, "0 KB/s", 0);
            FileDownloader.getImpl().startForeground(102, notification);
            this.notificationShown = true;
        }
    }

    /**
     * Stops foreground with its notification removed, cancels 102 explicitly and clears the flag,
     * so the next startForeground passes a new notification.
     */
    public synchronized void releaseService() {
        FileDownloader.getImpl().stopForeground(true);
        notifier.cancelNotification(102);
        this.notificationShown = false;
    }

    /**
     * A negative state means running, and the content shows speed and sizes. State 1 shows the
     * paused text, state 2 shows the error text, and any other non-negative state shows zeros.
     * Every non-negative state frees currentTaskId. Callers in this class hold the manager lock.
     */
    private void updateNotification(int taskId, int kbps, int soFar, int total, int state) {
        // The cached record is re-read only when null, so a call for another taskId still shows
        // the cached name; followNextTask() clears the cache so the next call reloads it.
        if (TaskManager.this.currentTask == null) {
            TaskManager.this.currentTask = taskDao.findById(Long.valueOf(taskId));
        }
        // With no stored record, the last active task is tried. If there is none, foreground is
        // released and nothing is shown.
        if (TaskManager.this.currentTask == null) {
            TaskManager.this.currentTask = getActiveTask(findActive());
            if (TaskManager.this.currentTask == null) {
                releaseService();
                return;
            }
        }
        String title = currentTask.getName();
        String content = null;
        // kbps is in KB/s and formatSize takes bytes. For example, 512 becomes formatSize(524288)
        // followed by "/s".
        String formattedKbps = CommonUtils.formatSize(kbps * 1024) + "/s";
        if (state < 0) {
            // A task that has not reported sizes shows only its speed, as followNextTask's
            // zero-valued calls do.
            if (soFar == 0 && total == 0) {
                content = formattedKbps;
            } else {
                content = String.format("%s  %s/%s", formattedKbps, CommonUtils.formatSize(soFar), CommonUtils.formatSize(total));
            }
        } else {
            currentTaskId = -1;
            switch (state) {
                case 1:
                    content = sharkApplication.appContext.getString(R.string.tasks_manager_demo_status_paused);
                    break;
                case 2:
                    content = sharkApplication.appContext.getString(R.string.tasks_manager_demo_status_error);
                    break;
                default:
                    content = String.format("%s  %s/%s", "0 KB/s", CommonUtils.formatSize(0L), CommonUtils.formatSize(0L));
                    break;
            }
        }
        int progress = 0;
        // A zero total leaves progress at 0 instead of dividing by zero. Float division turns 2500
        // of 10000 into 0.25 × 100, which is 25.
        if (total > 0) {
            progress = (int) ((soFar / (float) total) * 100);
        }
        notifier.showProgressNotification(title, content, progress);
    }

    /**
     * Notification 103 is separate from 102. followNextTask then moves 102 to another task or
     * drops it.
     */
    private void showCompletedNotification(Context context, String title, String content) {
        notifier.showResultNotification(103, title, content);
        TaskManager.this.followNextTask();
    }

    /**
     * count is the number of distinct failed top-level ids since the last clearFailedCount.
     */
    private void showFailedNotification(int count) {
        String title = sharkApplication.appContext.getString(R.string.notiy_failed, count);
        String content = sharkApplication.appContext.getString(R.string.notiy_click_check);
        notifier.showResultNotification(104, title, content);
        TaskManager.this.followNextTask();
    }

    @Override
    public synchronized void followNextTask() {
        currentTaskId = -1;
        currentTask = null;
        List<DownloadInfo> activeTasks = findActive();
        if (activeTasks != null && activeTasks.size() == 0) {
            releaseService();
            notifier.cancelNotification(102);
            nextTaskId = -1;
            return;
        }
        notifier.cancelNotification(102);
        DownloadInfo info = taskDao.findById(Long.valueOf(currentTaskId));
        if (info == null) {
            DebugLog.info("task notify be removed!");
        }
        // currentTaskId was set to -1 above, so this branch depends only on whether a nextTaskId
        // is remembered.
        if (nextTaskId != -1 && currentTaskId != nextTaskId) {
            if (taskDao.countById(Long.valueOf(nextTaskId)) > 0) {
                DebugLog.info("mIdDownNext:" + nextTaskId);
                currentTaskId = nextTaskId;
                // currentTask was cleared above, so updateNotification reloads the record for this
                // id and shows only "0" speed with 0 progress.
                updateNotification(currentTaskId, 0, 0, 0, -1);
                nextTaskId = -1;
            } else {
                DownloadInfo activeTask = TaskManager.this.getActiveTask(activeTasks);
                if (activeTask != null) {
                    currentTaskId = activeTask.getId().intValue();
                    updateNotification(currentTaskId, 0, 0, 0, -1);
                } else {
                    releaseService();
                }
            }
        } else {
            DownloadInfo activeTask = TaskManager.this.getActiveTask(activeTasks);
            if (activeTask != null) {
                currentTaskId = activeTask.getId().intValue();
                updateNotification(currentTaskId, 0, 0, 0, -1);
            } else {
                releaseService();
            }
        }
    }

    /**
     * Only the last non-null entry that still has a record is examined, and it is returned if its
     * status is neither -1 nor -2.
     */
    private DownloadInfo getActiveTask(List<DownloadInfo> activeTasks) {
        DebugLog.info("getTaskActive");
        if (activeTasks != null && activeTasks.size() > 0) {
            for (int i = activeTasks.size() - 1; i >= 0; i--) {
                DownloadInfo task = activeTasks.get(i);
                if (task != null && taskDao.countById(task.getId()) > 0) {
                    int status = getDownloadStatus(task.getId().intValue(), task.getLocalPath());
                    if (status != FileDownloadStatus.error && status != FileDownloadStatus.paused) {
                        DebugLog.info("getTaskActive position:" + i);
                        return task;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Releases foreground when every top-level task in the array reads as error or paused from
     * FileDownloader. Sub tasks are skipped. An empty array returns without releasing. The
     * listener calls this before removing the finished task from the array.
     */
    public synchronized void checkTasksFinished() {
        if (taskArray == null || taskArray.size() <= 0) {
            DebugLog.error("taskSparseArray is null");
            return;
        }
        boolean completed = true;
        for (int i = 0; i < taskArray.size(); i++) {
            BaseDownloadTask task = taskArray.valueAt(i);
            if (task != null) {
                if (taskDao.isSubTask(Long.valueOf(task.getId()))) continue;
                int status = getDownloadStatus(task.getId(), task.getPath());
                if (status != FileDownloadStatus.error && status != FileDownloadStatus.paused) {
                    completed = false;
                    break;
                }
            }
        }
        if (completed) {
            TaskManager.this.releaseService();
        }
    }

    @Override
    public void cancelNotification(int id, int reason) {
        notifier.cancelNotification(id);
        switch (reason) {
            case 10:
                if (autoStart) autoStart = false;
                break;
            default:
                break;
        }
    }

    @Override
    public DownloadInfo findByPath(String path) {
        return taskDao.findByPath(path);
    }

    /**
     * Only stores the converted path; the result is always false.
     */
    @Override
    public boolean saveConvertedPath(DownloadInfo downloadInfo) {
        taskDao.updateConvertedPath(downloadInfo.getId(), downloadInfo.getConvertedPath());
        return false;
    }

    @Override
    public int startConversion(DownloadInfo downloadInfo) {
        int status = 1;
        if (downloadInfo != null) {
            if (downloadInfo.getStatus() == DownloadConstants.DownloadState.WAIT_A.value) {
                // A waiting audio record is reformatted on its own without looking for a partner.
                new LosslessConverter().reFormatAudio(getInstance(), downloadInfo);
            } else if (downloadInfo.getStatus() == DownloadConstants.DownloadState.WAIT_V.value) {
                // A waiting video finds its audio by the cover URL; a waiting audio finds
                // its video with findRelated on its path.
                DownloadInfo relativeTask = taskDao.findByUrl(downloadInfo.getRelatedUrl());
                // A video merges only once its audio partner is WAIT_AM. Each side checks the
                // other when it completes, so the second record to finish starts the merge and the
                // first gets a negative result.
                if (relativeTask != null && relativeTask.getStatus() == DownloadConstants.DownloadState.WAIT_AM.value) {
                    new LosslessConverter().reFormatVideo(getInstance(), downloadInfo, relativeTask);
                } else {
                    status = 0 - DownloadConstants.DownloadState.DOWN_AM.value;
                    DebugLog.error("relative m4a has no downloaded status:" + (relativeTask != null ? relativeTask.getStatus() : null));
                }
            } else if (downloadInfo.getStatus() == DownloadConstants.DownloadState.WAIT_AM.value) {
                // The partner is found by this record's download URL, the reverse of the cover-URL
                // lookup used for WAIT_V.
                DownloadInfo relativeTask = taskDao.findRelated(downloadInfo.getDownloadUrl());
                if (relativeTask != null && relativeTask.getStatus() == DownloadConstants.DownloadState.WAIT_V.value) {
                    new LosslessConverter().reFormatVideo(getInstance(), relativeTask, downloadInfo);
                } else {
                    status = 0 - DownloadConstants.DownloadState.DOWN_V.value;
                    DebugLog.error("relative mp4 has no downloaded status:" + (relativeTask != null ? relativeTask.getStatus() : null));
                }
            } else {
                status = 0;
            }
        } else {
            DebugLog.error("Task not exist in DB!! id :");
            status = -1;
        }
        return status;
    }

    @Override
    public DownloadInfo findById(Long taskId) {
        return taskDao.findById(taskId);
    }

    @Override
    public DownloadInfo findByUrl(String url) {
        return taskDao.findByUrl(url);
    }

    @Override
    public boolean updateStatusById(Long taskId, int value) {
        return taskDao.updateStatus(taskId, value);
    }

    @Override
    public boolean updateProgressById(Long taskId, int progress) {
        return taskDao.updateProgress(taskId, progress);
    }

    @Override
    public int getProgressById(Long taskId) {
        return taskDao.queryProgress(taskId);
    }

    @Override
    public List<DownloadInfo> findActive() {
        return taskDao.queryActive();
    }

    @Override
    public boolean setMaxNetworkThreadCount(int count) {
        return FileDownloader.getImpl().setMaxNetworkThreadCount(count);
    }

    /**
     * The error callback writes 1 here for failures counted while mobile download is allowed, and
     * 403 for HTTP failures.
     */
    public boolean updateDownloadTaskState(final Long taskId, final int value) {
        return taskDao.updateDownloadState(taskId, value);
    }

    /**
     * The next top-level completion shows this count plus one.
     */
    @Override
    public synchronized void setCompletedCount(int count) {
        this.completedCount = count;
    }

    @Override
    public ArrayList<String> getAudioPaths() {
        List<DownloadInfo> modelList = taskDao.queryMusicList();
        ArrayList<String> paths = null;
        if (modelList != null && modelList.size() > 0) {
            paths = new ArrayList<>();
            for (DownloadInfo bean : modelList) {
                DebugLog.debug("getModelListMusic:  " + bean.getName());
                if (TextUtils.isEmpty(bean.getConvertedPath())) {
                    paths.add(bean.getLocalPath());
                } else {
                    paths.add(bean.getConvertedPath());
                }
            }
        }
        return paths;
    }

    @Override
    public void clearFailedCount() {
        this.failedIds.clear();
        this.failedIds = new HashMap<>();
    }

    @Override
    public synchronized void setWifiOnly(boolean isWifiOnly) {
        if (taskArray == null || taskArray.size() == 0) return;
        for (int i = 0; i < taskArray.size(); i++) {
            BaseDownloadTask task = taskArray.valueAt(i);
            if (task != null) {
                task.setWifiRequired(isWifiOnly);
            }
        }
    }

    @Override
    public boolean deleteLocalFile(DownloadInfo delTask) {
        return delTask == null ? false : FileUtils.deleteFile(delTask.getLocalPath());
    }

    /**
     * One instance serves every task, because createTask sets it and pauseAll pauses by it.
     * Callbacks touch the shared notification fields only under the manager lock.
     */
    private class TaskListener extends FileDownloadSampleListener {

        @Override
        protected void pending(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.pending(baseTask, soFarBytes, totalBytes);
            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.pending, soFarBytes, totalBytes, baseTask.getSpeed()));
            }
        }

        @Override
        protected void started(BaseDownloadTask baseTask) {
            super.started(baseTask);
            synchronized (TaskManager.this) {
                if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                    currentTaskId = baseTask.getId();
                    currentTask = taskDao.findById(Long.valueOf(currentTaskId));
                }
                if (baseTask.getId() == currentTaskId) {
                    updateNotification(currentTaskId, baseTask.getSpeed(), baseTask.getSmallFileSoFarBytes(), baseTask.getSmallFileTotalBytes(), -1);
                } else if (baseTask.getId() != currentTaskId && !taskDao.isSubTask((long) baseTask.getId())) {
                    nextTaskId = baseTask.getId();
                }
            }
        }

        @Override
        protected void connected(BaseDownloadTask baseTask, String savePath, boolean isFirstStart, int progress, int total) {
            super.connected(baseTask, savePath, isFirstStart, progress, total);

            // Stores the total size from the connection outside the lock, before the notification
            // fields are touched.
            taskDao.updateTotal(total, (long) baseTask.getId());
            synchronized (TaskManager.this) {
                if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                    currentTaskId = baseTask.getId();
                    currentTask = taskDao.findById(Long.valueOf(currentTaskId));
                }
            }

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.connected, progress, total, baseTask.getSpeed()));
            }
        }

        @Override
        protected void progress(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.progress(baseTask, soFarBytes, totalBytes);
            synchronized (TaskManager.this) {
                if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                    currentTaskId = baseTask.getId();
                    currentTask = taskDao.findById(Long.valueOf(currentTaskId));
                }
                if (baseTask.getId() == currentTaskId) {
                    updateNotification(currentTaskId, baseTask.getSpeed(), soFarBytes, totalBytes, -1);
                } else if (baseTask.getId() != currentTaskId && !taskDao.isSubTask((long) baseTask.getId())) {
                    nextTaskId = baseTask.getId();
                }
            }

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.progress, soFarBytes, totalBytes, baseTask.getSpeed()));
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable ex) {
            super.error(task, ex);
            if (ex != null) {
                ex.printStackTrace();
                synchronized (TaskManager.this) {
                    // Failures are counted and the state is written only when mobile download is
                    // allowed and autoStart is off.
                    if (CommonUtils.isMobileDownloadAllowed(sharkApplication.appContext) && !autoStart) {
                        int id = task.getId();
                        if (!taskDao.isSubTask((long) id)) {
                            failedIds.put(String.valueOf(id), String.valueOf(id));
                            showFailedNotification(failedIds.size());
                        }
                        updateDownloadTaskState((long) id, 1);
                    }
                    // Only the current task switches the notification to the error text, which
                    // resets currentTaskId through updateNotification; followNextTask() above may already
                    // have moved the notification to another task.
                    if (task.getId() == currentTaskId) updateNotification(currentTaskId, 0, 0, 0, 2);
                }
                // Runs before the task leaves the array, so this task's own error status counts
                // toward releasing foreground.
                checkTasksFinished();

                int dataPosition = findPosition(task);
                if (dataPosition != -1) {
                    if (ex instanceof FileDownloadOutOfSpaceException) {
                        DebugLog.error("下载的文件大小大于剩余磁盘大小");
                        // An out-of-space failure posts a -100 record before the common error
                        // record below.
                        EventBus.getDefault().post(new TransferRecord(dataPosition, -100, -1L, -1L, -1));
                        ex.printStackTrace();
                        Analytics.logEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_OutOfSpaceException");
                    } else if (ex instanceof FileDownloadHttpException) {
                        DebugLog.error("FileDownloadHttpException");
                        // HTTP failures overwrite the download state with 403, replacing the 1
                        // written above.
                        taskDao.updateDownloadState((long) task.getId(), 403);
                        ex.printStackTrace();
                        Analytics.logEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_HttpException" + ex.toString() + " code: " + ((FileDownloadHttpException) ex).getCode());
                    } else if (ex instanceof FileDownloadGiveUpRetryException) {
                        DebugLog.error("FileDownloadGiveUpRetryException");
                        ex.printStackTrace();
                        Analytics.logEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_GiveUpRetryException");
                    } else {
                        Analytics.logEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_Other" + ex.toString());
                    }
                    EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.error, -1L, -1L, task.getSpeed()));
                    // The task is dropped from the array only when a bound row was found. An
                    // unbound failed task stays there for checkTasksFinished and setWifiOnly.
                    removeFromArray(task.getId());
                }
            }
        }

        @Override
        protected void paused(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.paused(baseTask, soFarBytes, totalBytes);
            synchronized (TaskManager.this) {
                if (baseTask.getId() == currentTaskId) updateNotification(currentTaskId, 0, 0, 0, 1);
            }

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.paused, soFarBytes, totalBytes, baseTask.getSpeed()));
                checkTasksFinished();
                removeFromArray(baseTask.getId());
            }
        }

        @Override
        protected void completed(BaseDownloadTask baseTask) {
            DebugLog.info("completed");
            super.completed(baseTask);
            checkTasksFinished();
            removeFromArray(baseTask.getId());

            int dataPosition = findPosition(baseTask);
            if (dataPosition == -1) {
                manageComplete((long) baseTask.getId(), baseTask.getSmallFileTotalBytes());
            } else {
                EventBus.getDefault().post(new TransferRecord(dataPosition, FileDownloadStatus.completed, -1L, -1L, baseTask.getSpeed()));
                manageComplete((long) baseTask.getId(), baseTask.getSmallFileTotalBytes());
            }
            Analytics.logEvent("Event_Download", "Download_VideoStatus", "Download_Completed");
        }

        // Position of the holder bound to this task, or -1 if the holder shows another task
        private int findPosition(BaseDownloadTask baseTask) {
            // The tag is set by observe. Comparing the holder's task id guards against a holder
            // recycled for another row, and getLayoutPosition gives its current place in the list.
            TaskListAdapter.TaskViewHolder holder = (TaskListAdapter.TaskViewHolder) baseTask.getTag();
            return holder != null && baseTask != null
                    ? holder.getTaskId().longValue() != baseTask.getId() ? -1 : holder.getLayoutPosition()
                    : -1;
        }
    }
}
