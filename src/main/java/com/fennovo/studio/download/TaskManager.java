package com.fennovo.studio.download;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.debug.log.DebugLog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.e.f;
import com.liulishuo.filedownloader.exception.FileDownloadGiveUpRetryException;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.i;
import com.liulishuo.filedownloader.m;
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
 * Singleton joining the stored records in TaskDao, the task objects cached by id in taskArray, and
 * notifications 102 (ongoing), 103 (completed) and 104 (failed).
 */
public class TaskManager implements DownloadDao {

    private static TaskManager instance;
    private DownloadNotifier notifier;
    private TaskDao taskDao;
    private SparseArray<BaseDownloadTask> taskArray;
    private i taskListener;
    private com.liulishuo.filedownloader.e_2 connectionListener;
    private boolean notificationShown = false;
    private int completedCount = 0;
    /**
     * Maps a task id to itself; only its size is used, as the failed count.
     */
    private HashMap<String, String> failedIds = new HashMap<>();
    /**
     * -1 means no task; the same holds for nextTaskId.
     */
    private int currentTaskId = -1;
    private DownloadInfo currentTask;
    private int nextTaskId = -1;
    private boolean autoStart = false;

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Created lazily with no locking around the null check.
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

    public void addTask(BaseDownloadTask task) {
        if (taskArray == null) {
            taskArray = new SparseArray<>();
        }
        taskArray.put(task.getId(), task);
    }

    private void removeFromArray(int id) {
        if (taskArray != null) {
            taskArray.remove(id);
        }
    }

    @Override
    public void observe(Long taskId, TaskListAdapter.TaskViewHolder viewHolder) {
        // Only tasks cached in taskArray get the holder; the Long id is narrowed to the int key.
        if (taskArray == null) return;
        BaseDownloadTask task = taskArray.get(taskId.intValue());
        if (task != null) {
            task.a(viewHolder);
        }
    }

    /**
     * Any earlier listener is unregistered before the new one, so only one stays registered. The
     * fragment is held weakly and each callback returns if it is gone.
     */
    private void registerConnectListener(WeakReference<TaskListFragment2> fragment) {
        if (connectionListener != null) {
            FileDownloader.getImpl().b(connectionListener);
        }
        connectionListener = new com.liulishuo.filedownloader.e_2() {

            @Override
            public void a() {
                if (fragment == null || fragment.get() == null) return;
                fragment.get().refresh();
            }

            @Override
            public void b() {
                if (fragment == null || fragment.get() == null) return;
                fragment.get().refresh();
            }
        };
        FileDownloader.getImpl().a(connectionListener);
    }

    @Override
    public void addListener(WeakReference<TaskListFragment2> fragment) {
        // Registers only while the service is disconnected; with a connected service nothing is
        // attached.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().b();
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
    public boolean saveTaskAndStart(DownloadInfo delTask, boolean deleteFile) {
        if (delTask == null) {
            DebugLog.error("del Task is null!");
            return false;
        } else {
            FileDownloader.getImpl().a(delTask.getId().intValue(), delTask.getLocalPath() + ".temp");
            if (deleteFile) {
                FileUtils.deleteFile(delTask.getLocalPath());
                FileUtils.deleteFile(delTask.getLocalPath() + ".temp");
                // The title is also treated as a file path, as getAllPaths returns it in place of
                // localPath when it is not empty.
                FileUtils.deleteFile(delTask.getTitle());
            }
            // The cached task leaves taskArray only when the record was deleted; the method
            // returns true in both cases.
            if (!taskDao.delete(delTask.getId())) {
                DebugLog.error(delTask.getName() + "DEL FAIL!");
            } else {
                removeFromArray(delTask.getId().intValue());
            }
        }
        return true;
    }

    @Override
    public boolean updateTaskState(DownloadInfo delTask, boolean deleteFile) {
        if (delTask == null) return false;
        // The related record is found through the cover name; a missing one reaches
        // saveTaskAndStart as null, which only logs and returns false.
        DownloadInfo relativeTask = findByFileName(delTask.getCover());
        saveTaskAndStart(delTask, deleteFile);
        saveTaskAndStart(relativeTask, deleteFile);
        // Dropping the ids keeps close() and the notification from switching to a record that no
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
    public boolean saveTasks(List<DownloadInfo> delTasks, boolean deleteFile) {
        // An exception stops the loop, leaving later entries untouched, and is only printed; the
        // result is always true, also for a null list.
        try {
            for (int i = 0; i < delTasks.size(); i++) {
                updateTaskState(delTasks.get(i), deleteFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Despite the name, this returns true when the download service is connected;
        // cancelPending and resumeAll act only in that case.
        return FileDownloader.getImpl().isServiceConnected();
    }

    @Override
    public int countByTypeAndName(int type, String fileName) {
        return FileDownloader.getImpl().b(type, fileName);
    }

    @Override
    public long sumProgressByStatus(int status) {
        return FileDownloader.getImpl().c(status);
    }

    @Override
    public long sumSizeByStatus(int status) {
        return FileDownloader.getImpl().b(status);
    }

    @Override
    public DownloadInfo findByVideo(FileInfo fileInfo) {
        DownloadInfo downloadInfo = null;
        // Null info or a null or empty URL returns null without touching the database.
        if (fileInfo == null || TextUtils.isEmpty(fileInfo.getUrl()) || fileInfo.getUrl() == null) {
            DebugLog.error("download url is null!!!");
        } else {
            // The id is computed from the URL together with this path, and the record lookup below
            // uses that id, so the save path must be built the same way each time for a stored
            // download to be found.
            String path = buildSavePath(fileInfo, CommonUtils.getDownloadPath(sharkApplication.appContext));
            DebugLog.info("path:" + path);
            int id = f.b(fileInfo.getUrl(), path);
            DebugLog.info("id:" + id);
            fileInfo.setId(id);
            fileInfo.setLocalPath(path);
            downloadInfo = taskDao.findById(Long.valueOf(id));
            if (downloadInfo == null) {
                // Only a newly inserted record gets a task created here; an existing record is
                // returned without creating or touching its task.
                downloadInfo = taskDao.insert(fileInfo);
                if (downloadInfo != null) {
                    BaseDownloadTask task = createTask(downloadInfo);
                    task.f();
                }
            }
        }
        return downloadInfo;
    }

    @Override
    public String buildSavePath(FileInfo fileInfo, String incomePath) {
        // Example: name "A:B|C[1]/2", extension "MP3" and incomePath "/sdcard/dl/" give
        // "/sdcard/dl/ABC12.mp3". incomePath is joined without a separator, so it must end with
        // one; a null name becomes the text "null"; a null or empty extension falls back to mp4.
        String extension = "mp4";
        if (fileInfo.getExtension() != null && !"".equalsIgnoreCase(fileInfo.getExtension())) {
            extension = fileInfo.getExtension().toLowerCase();
        }
        String name = fileInfo.getName();
        if (name != null) {
            name = name.replaceAll("\\:", "").replaceAll("\\|", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\/", "");
        }
        if (incomePath != null) {
            return String.format(Locale.US, "%s%s.%s", incomePath, name, extension);
        } else {
            return String.format(Locale.US, "%s%s.%s", f.b(fileInfo.getUrl()), name, extension);
        }
    }

    @Override
    public void cancelPending(Context context) {
        if (isEmpty()) {
            FileDownloader.getImpl().a(taskListener);
            List<DownloadInfo> taskList = findAll();
            // The service is released only when stored records exist; the queue event is posted
            // either way.
            if (taskList != null && taskList.size() > 0) {
                //下载列表中所有的任务已经被暂停
                releaseService();
            }
            EventBus.getDefault().d(new QueueEvent(false, 1, -1));
        }
    }

    @Override
    public void resumeAll(Context context) {
        if (!isEmpty()) {
            DebugLog.error("FileDownloader.getImpl().isServiceConnected() failed!!!");
            return;
        }
        List<DownloadInfo> taskList = findAll();
        if (taskList != null && taskList.size() > 0) {
            for (DownloadInfo task : taskList) {
                // removeTask deletes nothing; it passes the ongoing notification and re-checks the
                // record and its related record, so this loop resumes every stored task.
                removeTask(task);
            }
            EventBus.getDefault().d(new QueueEvent(true, 1, -1));
            // enqueue changes nothing after its first call, so this only matters if no
            // notification was passed yet.
            if (findActive() != null && findActive().size() > 0) {
                enqueue(context, taskList.get(0).getName());
            }
        }
    }

    public i getTaskListener() {
        return taskListener;
    }

    private boolean manageComplete(final Long taskId, final int status) {
        DebugLog.info("manageComplete");
        // Database work, file deletion and the media scan run on a new thread; the return value is
        // always false.
        new Thread() {
            @Override
            public void run() {
                // The status parameter receives baseTask.s() from the completed callback, the same
                // value passed to updateNotification as total bytes, so this stores the final
                // size, not a state.
                taskDao.updateTotal(status, taskId);
                DownloadInfo task = taskDao.findById(taskId);
                // Positive statuses are negated to mark the record done, except 1, which becomes
                // 0; for example 3 becomes -3. Zero and negative values are left as they are.
                if (task != null && task.getStatus() > 0) {
                    if (task.getStatus() == 1) {
                        updateStatusById(taskId, 0);
                    } else {
                        updateStatusById(taskId, 0 - task.getStatus());
                    }
                }
                boolean delDownTemp = FileDownloader.getImpl().a(taskId.intValue(), task.getLocalPath() + ".temp");
                if (delDownTemp) {
                    DebugLog.info("强制清理ID任务在filedownloader中的数据 成功！");
                } else {
                    DebugLog.error("强制清理ID任务在filedownloader中的数据 失败！");
                }
                // Only top-level tasks raise completedCount and show notification 103;
                // showCompletedNotification also calls close(), moving notification 102 to the
                // next task.
                if (!taskDao.isSubTask(taskId)) {
                    completedCount++;
                    String title = sharkApplication.appContext.getString(R.string.notiy_completed, completedCount);
                    String content = sharkApplication.appContext.getString(R.string.notiy_click_check);
                    showCompletedNotification(sharkApplication.appContext, title, content);
                }
                // task was read before the status update above, so getTaskStatus branches on the
                // stored positive status such as WAIT_A or WAIT_V, not on the negated one.
                getTaskStatus(task);
                FileUtils.deleteFile(task.getLocalPath() + ".temp");
                try {
                    // A failed scan is only printed and does not change the stored state.
                    FileUtils.scanDirectory(sharkApplication.appContext, CommonUtils.getDownloadPath(sharkApplication.appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return false;
    }

    @Override
    public void deleteByStatus(int status) {
        FileDownloader.getImpl().a(status);
    }

    /**
     * Runs on a new thread. The status from countByTypeAndName decides: -2 and -1 restart, 0 and 5
     * restart or replace, any other value leaves the task alone.
     */
    private void checkTask(final DownloadInfo downloadInfo) {
        new Thread() {
            @Override
            public void run() {
                BaseDownloadTask task = null;
                SparseArray<BaseDownloadTask> array = getTaskArray();
                if (array != null) {
                    task = array.get(downloadInfo.getId().intValue());
                    if (task == null) {
                        DebugLog.info("baseTask == null");
                        task = createTask(downloadInfo);
                    }
                }
                DebugLog.info("statue:" + getInstance().countByTypeAndName(downloadInfo.getId().intValue(), downloadInfo.getLocalPath()));
                DebugLog.info("isRunning:" + task.isRunning()
                        + "---isUsing:" + task.isUsing()
                        + "---isAttached:" + task.isAttached()
                        + "---isResuming:" + task.isResuming());
                switch (countByTypeAndName(downloadInfo.getId().intValue(), downloadInfo.getLocalPath())) {
                    // paused
                    case -2:
                        // A task object still attached or in use is replaced by a new one from
                        // createTask, which caches it under the same id.
                        if (task.isAttached() || task.isUsing()) {
                            DebugLog.error("pause Task recreat!");
                            task.g();
                            array.remove(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.f();
                        } else {
                            task.f();
                        }
                        break;
                    // error
                    case -1:
                        if (task.isAttached() || task.isUsing()) {
                            DebugLog.error("error Task recreat!");
                            array.remove(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.f();
                        } else {
                            task.f();
                        }
                        break;
                    case 0:
                    case 5:
                        // Neither attached nor in use: reuse it. Attached and in use while not
                        // resuming: replace it. Any other mix is left as is.
                        if (!task.isAttached() && !task.isUsing()) {
                            task.f();
                        } else if (!task.isResuming() && task.isUsing() && task.isAttached() && !task.isResuming()) {
                            DebugLog.error("invalid Task recreat!");
                            task.g();
                            array.remove(downloadInfo.getId().intValue());
                            task = createTask(downloadInfo);
                            task.f();
                        }
                        break;
                    default:
                        break;
                }
            }
        }.start();
    }

    @Override
    public void removeTask(DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            enqueue(sharkApplication.appContext, downloadInfo.getName());
            checkTask(downloadInfo);
            // The related record found by cover name is checked too, so paired records resume
            // together.
            DownloadInfo audioTask = taskDao.findRelated(downloadInfo.getCover());
            if (audioTask != null) {
                checkTask(audioTask);
            }
        }
    }

    private BaseDownloadTask createTask(DownloadInfo downloadInfo) {
        boolean isWifiOnly = CommonUtils.isWifiDownloadOnly(sharkApplication.appContext);
        // Every task takes the Wi-Fi-only setting current at creation and reports to TaskListener;
        // setWifiOnly updates cached tasks later.
        BaseDownloadTask task = FileDownloader.getImpl()
                .a(downloadInfo.getPath())
                .a(downloadInfo.getLocalPath())
                .b(1000)
                .c(200)
                .a(200)
                .b(isWifiOnly)
                .a(true)
                .d(3)
                .a(getTaskListener());
        if (downloadInfo.getStatus() == DownloadConstants.TaskState.DOWN_AM.value) {
            task.a();
        }
        // put replaces any task already cached under this id.
        addTask(task);
        return task;
    }

    @Override
    public void enqueue(Context context, String dirName) {
        // Only the first call passes notification 102 with dirName; the flag is not cleared in
        // this class, so later names are ignored.
        if (!this.notificationShown) {
            // 102: ongoing download notification
            Notification noti = notifier.updateProgress(dirName, "0 KB/s", 0);
            FileDownloader.getImpl().a(102, noti);
            this.notificationShown = true;
        }
    }

    public void releaseService() {
        FileDownloader.getImpl().a(true);
        notifier.cancel(102);
    }

    private void updateNotification(int taskId, int kbps, int soFar, int total, int state) {
        // The cached record is re-read only when null, so a call for another taskId still shows
        // the cached name; close() clears the cache so the next call reloads it.
        if (TaskManager.this.currentTask == null) {
            TaskManager.this.currentTask = taskDao.findById(Long.valueOf(taskId));
        }
        if (TaskManager.this.currentTask == null) {
            // With no record for taskId, the notification falls back to an active task; with none,
            // the service is released and nothing is updated.
            TaskManager.this.currentTask = getActiveTask(findActive());
            if (TaskManager.this.currentTask == null) {
                releaseService();
                return;
            }
        }
        String dirName = currentTask.getName();
        String content = null;
        // kbps is in KB per second and multiplied by 1024 for formatSize; 512 passes 524288 bytes.
        String foramtedKbps = CommonUtils.formatSize(kbps * 1024) + "/s";
        if (state < 0) {
            if (soFar == 0 && total == 0) {
                content = foramtedKbps;
            } else {
                content = String.format("%s  %s/%s", foramtedKbps, CommonUtils.formatSize(soFar), CommonUtils.formatSize(total));
            }
        } else {
            // Any non-negative state ends the current task, so the next callback from a top-level
            // task claims the notification.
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
        if (total > 0) {
            // Float division keeps the fraction and avoids overflowing soFar * 100 in int
            // arithmetic: 5,000,000 of 20,000,000 bytes gives 25. Byte counts arrive as ints, so
            // sizes past Integer.MAX_VALUE cannot be passed here.
            progress = (int) ((soFar / (float) total) * 100);
        }
        notifier.updateProgress(dirName, content, progress);
    }

    private void showCompletedNotification(Context context, String title, String content) {
        notifier.show(103, title, content);
        TaskManager.this.close();
    }

    private void showFailedNotification(int count) {
        String title = sharkApplication.appContext.getString(R.string.notiy_failed, count);
        String content = sharkApplication.appContext.getString(R.string.notiy_click_check);
        notifier.show(104, title, content);
        TaskManager.this.close();
    }

    /**
     * Picks the task the ongoing notification follows next: nextTaskId if its record still exists,
     * otherwise an active task from getActiveTask, otherwise the service is released. An empty
     * active list releases at once and clears nextTaskId.
     */
    @Override
    public void close() {
        currentTaskId = -1;
        currentTask = null;
        List<DownloadInfo> vList = findActive();
        if (vList != null && vList.size() == 0) {
            releaseService();
            notifier.cancel(102);
            nextTaskId = -1;
            return;
        }
        notifier.cancel(102);
        DownloadInfo info = taskDao.findById(Long.valueOf(currentTaskId));
        if (info == null) {
            DebugLog.info("task notify be removed!");
        }
        // currentTaskId was reset to -1 above, so this branch runs whenever nextTaskId is set.
        if (nextTaskId != -1 && currentTaskId != nextTaskId) {
            if (taskDao.countById(Long.valueOf(nextTaskId)) > 0) {
                DebugLog.info("mIdDownNext:" + nextTaskId);
                currentTaskId = nextTaskId;
                // Zero bytes with state -1 shows only the speed text until real progress arrives.
                updateNotification(currentTaskId, 0, 0, 0, -1);
                nextTaskId = -1;
            } else {
                DownloadInfo activeTask = TaskManager.this.getActiveTask(vList);
                if (activeTask != null) {
                    currentTaskId = activeTask.getId().intValue();
                    updateNotification(currentTaskId, 0, 0, 0, -1);
                } else {
                    releaseService();
                }
            }
        } else {
            DownloadInfo activeTask = TaskManager.this.getActiveTask(vList);
            if (activeTask != null) {
                currentTaskId = activeTask.getId().intValue();
                updateNotification(currentTaskId, 0, 0, 0, -1);
            } else {
                releaseService();
            }
        }
    }

    /**
     * Returns null unless a record for nextTaskId exists; then only the last non-null entry is
     * examined, and it is returned if its status is neither -1 nor -2.
     */
    private DownloadInfo getActiveTask(List<DownloadInfo> vList) {
        DebugLog.info("getTaskActive");
        if (vList != null && vList.size() > 0) {
            for (int i = vList.size() - 1; i >= 0; i--) {
                DownloadInfo task = vList.get(i);
                if (task != null && taskDao.countById(Long.valueOf(nextTaskId)) > 0) {
                    int status = countByTypeAndName(task.getId().intValue(), task.getLocalPath());
                    if (status != -1 && status != -2) {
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
     * Releases the service only when every top-level task still in taskArray reports status -1 or
     * -2; sub-tasks are skipped and an empty array releases nothing. Callers run this before
     * removing the reporting task, so that task is still counted.
     */
    public void checkTasksFinished() {
        if (taskArray == null || taskArray.size() <= 0) {
            DebugLog.error("taskSparseArray is null");
            return;
        }
        boolean completed = true;
        for (int i = 0; i < taskArray.size(); i++) {
            BaseDownloadTask task = taskArray.valueAt(i);
            if (task != null) {
                if (taskDao.isSubTask(Long.valueOf(task.getId()))) continue;
                int status = countByTypeAndName(task.getId(), task.l());
                if (status != -1 && status != -2) {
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
    public void updateStatus(int id, int viewState) {
        notifier.cancel(id);
        switch (viewState) {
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
     * Only stores the title; the result is always false.
     */
    @Override
    public boolean isTaskSaved(DownloadInfo downloadInfo) {
        taskDao.updateTitle(downloadInfo.getId(), downloadInfo.getTitle());
        return false;
    }

    /**
     * Returns 1 when a conversion is started, 0 for records in no waiting state, -1 for a null
     * record, and the negated DOWN_AM or DOWN_V value when the paired record is not yet waiting.
     * Video and audio reach reFormatVideo in the same order from either side.
     */
    @Override
    public int getTaskStatus(DownloadInfo downloadInfo) {
        int status = 1;
        if (downloadInfo != null) {
            if (downloadInfo.getStatus() == DownloadConstants.TaskState.WAIT_A.value) {
                new LosslessConverter().reFormatAudio(getInstance(), downloadInfo);
            } else if (downloadInfo.getStatus() == DownloadConstants.TaskState.WAIT_V.value) {
                // A waiting video finds its audio by the cover file name; a waiting audio finds
                // its video with findRelated on its path.
                DownloadInfo relativeTask = taskDao.findByFileName(downloadInfo.getCover());
                if (relativeTask != null && relativeTask.getStatus() == DownloadConstants.TaskState.WAIT_AM.value) {
                    new LosslessConverter().reFormatVideo(getInstance(), downloadInfo, relativeTask);
                } else {
                    status = 0 - DownloadConstants.TaskState.DOWN_AM.value;
                    DebugLog.error("relative m4a has no downloaded status:" + (relativeTask != null ? relativeTask.getStatus() : null));
                }
            } else if (downloadInfo.getStatus() == DownloadConstants.TaskState.WAIT_AM.value) {
                DownloadInfo relativeTask = taskDao.findRelated(downloadInfo.getPath());
                if (relativeTask != null && relativeTask.getStatus() == DownloadConstants.TaskState.WAIT_V.value) {
                    new LosslessConverter().reFormatVideo(getInstance(), relativeTask, downloadInfo);
                } else {
                    status = 0 - DownloadConstants.TaskState.DOWN_V.value;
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
    public DownloadInfo findByFileName(String fileName) {
        return taskDao.findByFileName(fileName);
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
    public int getStatusById(Long taskId) {
        return taskDao.queryStatus(taskId);
    }

    @Override
    public List<DownloadInfo> findActive() {
        return taskDao.queryActive();
    }

    @Override
    public boolean hasStatus(int status) {
        return FileDownloader.getImpl().d(status);
    }

    public boolean updateDownloadTaskState(final Long taskId, final int value) {
        return taskDao.updateDownloadState(taskId, value);
    }

    /**
     * Despite the name, nothing is deleted: this sets completedCount to id, and the next top-level
     * completion shows that value plus one.
     */
    @Override
    public void deleteById(int id) {
        this.completedCount = id;
    }

    @Override
    public ArrayList<String> getAllPaths() {
        // Returns null, not an empty list, when there are no records; a non-empty title is used in
        // place of localPath.
        List<DownloadInfo> modelList = taskDao.queryMusicList();
        ArrayList<String> paths = null;
        if (modelList != null && modelList.size() > 0) {
            paths = new ArrayList<>();
            for (DownloadInfo bean : modelList) {
                DebugLog.debug("getModelListMusic:  " + bean.getName());
                if (TextUtils.isEmpty(bean.getTitle())) {
                    paths.add(bean.getLocalPath());
                } else {
                    paths.add(bean.getTitle());
                }
            }
        }
        return paths;
    }

    @Override
    public void clearCache() {
        // Resets the failed count, so the next failure notification shows 1.
        this.failedIds.clear();
        this.failedIds = new HashMap<>();
    }

    @Override
    public void setWifiOnly(boolean isWifiOnly) {
        if (taskArray == null || taskArray.size() == 0) return;
        for (int i = 0; i < taskArray.size(); i++) {
            BaseDownloadTask task = taskArray.valueAt(i);
            if (task != null) {
                task.b(isWifiOnly);
            }
        }
    }

    @Override
    public boolean saveTask(DownloadInfo delTask) {
        // Deletes only the local file; false for a null record.
        return delTask == null ? false : FileUtils.deleteFile(delTask.getLocalPath());
    }

    private class TaskListener extends m {

        @Override
        protected void a(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.a(baseTask, soFarBytes, totalBytes);
            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().d(new TransferRecord(dataPosition, 1, soFarBytes, totalBytes, baseTask.u()));
            }
        }

        @Override
        protected void a(BaseDownloadTask baseTask) {
            super.a(baseTask);
            // The first top-level task to report while no task is current claims the notification;
            // any other top-level task that reports is remembered as nextTaskId, the latest one
            // winning. Sub-tasks never take either role.
            if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                currentTaskId = baseTask.getId();
                currentTask = taskDao.findById(Long.valueOf(currentTaskId));
            }
            if (baseTask.getId() == currentTaskId) {
                updateNotification(currentTaskId, baseTask.u(), baseTask.q(), baseTask.s(), -1);
            } else if (baseTask.getId() != currentTaskId && !taskDao.isSubTask((long) baseTask.getId())) {
                nextTaskId = baseTask.getId();
            }
        }

        @Override
        protected void a(BaseDownloadTask baseTask, String savePath, boolean isFirstStart, int progress, int total) {
            super.a(baseTask, savePath, isFirstStart, progress, total);

            taskDao.updateTotal(total, (long) baseTask.getId());
            if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                currentTaskId = baseTask.getId();
                currentTask = taskDao.findById(Long.valueOf(currentTaskId));
            }

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().d(new TransferRecord(dataPosition, 2, progress, total, baseTask.u()));
            }
        }

        @Override
        protected void b(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.b(baseTask, soFarBytes, totalBytes);
            if (TaskManager.this.currentTaskId == -1 && !taskDao.isSubTask((long) baseTask.getId())) {
                currentTaskId = baseTask.getId();
                currentTask = taskDao.findById(Long.valueOf(currentTaskId));
            }
            if (baseTask.getId() == currentTaskId) {
                updateNotification(currentTaskId, baseTask.u(), soFarBytes, totalBytes, -1);
            } else if (baseTask.getId() != currentTaskId && !taskDao.isSubTask((long) baseTask.getId())) {
                nextTaskId = baseTask.getId();
            }

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().d(new TransferRecord(dataPosition, 3, soFarBytes, totalBytes, baseTask.u()));
            }
        }

        @Override
        protected void a(BaseDownloadTask task, Throwable ex) {
            super.a(task, ex);
            if (ex != null) {
                ex.printStackTrace();
                // Failure notifications and state 1 are applied only when mobile downloading is
                // allowed and autoStart is off. failedIds is keyed by id, so a task failing twice
                // is counted once.
                if (CommonUtils.isMobileDownloadAllowed(sharkApplication.appContext) && !autoStart) {
                    int id = task.getId();
                    if (!taskDao.isSubTask((long) id)) {
                        failedIds.put(String.valueOf(id), String.valueOf(id));
                        showFailedNotification(failedIds.size());
                    }
                    updateDownloadTaskState((long) id, 1);
                }
                // Shows the error text on the current notification whichever task failed, and
                // resets currentTaskId through updateNotification.
                updateNotification(currentTaskId, 0, 0, 0, 2);
                checkTasksFinished();

                // UI events and removal from taskArray happen only while a view holder is bound to
                // this task; otherwise the task object stays cached.
                int dataPosition = findPosition(task);
                if (dataPosition != -1) {
                    if (ex instanceof FileDownloadOutOfSpaceException) {
                        DebugLog.error("下载的文件大小大于剩余磁盘大小");
                        // Out-of-space posts code -100 first and then the general failure code -1
                        // below as well.
                        EventBus.getDefault().d(new TransferRecord(dataPosition, -100, -1L, -1L, -1));
                        ex.printStackTrace();
                        Analytics.sendEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_OutOfSpaceException");
                    } else if (ex instanceof FileDownloadHttpException) {
                        DebugLog.error("FileDownloadHttpException");
                        // An HTTP failure stores download state 403.
                        taskDao.updateDownloadState((long) task.getId(), 403);
                        ex.printStackTrace();
                        Analytics.sendEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_HttpException" + ex.toString() + " code: " + ((FileDownloadHttpException) ex).getCode());
                    } else if (ex instanceof FileDownloadGiveUpRetryException) {
                        DebugLog.error("FileDownloadGiveUpRetryException");
                        ex.printStackTrace();
                        Analytics.sendEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_GiveUpRetryException");
                    } else {
                        Analytics.sendEvent("Event_Download", "Download_VideoStatus", "DownloadFailed_Other" + ex.toString());
                    }
                    EventBus.getDefault().d(new TransferRecord(dataPosition, -1, -1L, -1L, task.u()));
                    removeFromArray(task.getId());
                }
            }
        }

        @Override
        protected void c(BaseDownloadTask baseTask, int soFarBytes, int totalBytes) {
            super.c(baseTask, soFarBytes, totalBytes);
            // Only the current task switches the notification to the paused text.
            if (baseTask.getId() == currentTaskId) updateNotification(currentTaskId, 0, 0, 0, 1);

            int dataPosition = findPosition(baseTask);
            if (dataPosition != -1) {
                EventBus.getDefault().d(new TransferRecord(dataPosition, -2, soFarBytes, totalBytes, baseTask.u()));
                checkTasksFinished();
                removeFromArray(baseTask.getId());
            }
        }

        @Override
        protected void b(BaseDownloadTask baseTask) {
            // Removal here is unconditional, unlike the failure and pause callbacks;
            // manageComplete runs whether or not a view is bound.
            DebugLog.info("completed");
            super.b(baseTask);
            checkTasksFinished();
            removeFromArray(baseTask.getId());

            int dataPosition = findPosition(baseTask);
            if (dataPosition == -1) {
                manageComplete((long) baseTask.getId(), baseTask.s());
            } else {
                EventBus.getDefault().d(new TransferRecord(dataPosition, -3, -1L, -1L, baseTask.u()));
                manageComplete((long) baseTask.getId(), baseTask.s());
            }
            Analytics.sendEvent("Event_Download", "Download_VideoStatus", "Download_Completed");
        }

        // Adapter position of the holder bound to this task, or -1 if the holder shows another task
        private int findPosition(BaseDownloadTask baseTask) {
            TaskListAdapter.TaskViewHolder holder = (TaskListAdapter.TaskViewHolder) baseTask.y();
            return holder != null && baseTask != null
                    ? holder.getTaskId().longValue() != baseTask.getId() ? -1 : holder.getAdapterPosition()
                    : -1;
        }
    }
}
