package com.fennovo.studio.download;

import android.content.Context;

import com.fennovo.studio.adapter.TaskListAdapter;
import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.fragment.TaskListFragment2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public interface DownloadDao {

    void addListener(WeakReference<TaskListFragment2> listener);

    void removeTask(DownloadInfo task);

    DownloadInfo findByPath(String path);

    DownloadInfo findByFileName(String fileName);

    DownloadInfo findById(Long id);

    DownloadInfo findByVideo(FileInfo fileInfo);

    List<DownloadInfo> findAll();


    boolean saveTask(DownloadInfo task);

    boolean updateStatusById(Long id, int status);

    int getStatusById(Long id);

    boolean updateProgressById(Long id, int progress);

    void deleteById(int id);

    void deleteByStatus(int status);

    long sumProgressByStatus(int status);

    long sumSizeByStatus(int status);

    List<DownloadInfo> findCompleted();

    boolean isEmpty();

    boolean saveTasks(List<DownloadInfo> tasks, boolean isAppend);

    List<DownloadInfo> findActive();

    boolean isTaskSaved(DownloadInfo task);

    boolean updateTaskState(DownloadInfo task, boolean isAutoTry);

    int getTaskStatus(DownloadInfo task);

    void enqueue(Context context, String path);

    void cancelPending(Context context);

    void resumeAll(Context context);

    void updateStatus(int startOnWifi, int status);

    void setWifiOnly(boolean wifiOnly);

    void setAutoStart(boolean autoStart);

    boolean saveTaskAndStart(DownloadInfo task, boolean startNow);

    boolean hasStatus(int status);

    int countByTypeAndName(int t, String value);

    String buildSavePath(FileInfo fileInfo, String saveDir);

    void observe(Long id, TaskListAdapter.TaskViewHolder viewHolder);

    void clearCache();

    ArrayList<String> getAllPaths();

    void close();
}
