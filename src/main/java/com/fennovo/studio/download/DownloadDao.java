/*
 * Declares the download store and control calls that DownloadStarter reaches through
 * TaskManager.getInstance(). In the shown code, buildSavePath and findByPath spot an earlier
 * record for the same target file. findOrAdd queues a file and signals failure by returning null,
 * and deleteTask resets a stale record. startForeground, pauseAll and cancelNotification are
 * called once the network check lets a queued download go ahead.
 */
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

    void startTask(DownloadInfo task);

    DownloadInfo findByPath(String path);

    DownloadInfo findByUrl(String url);

    DownloadInfo findById(Long id);

    /**
     * DownloadStarter treats a null return as a failed add and shows an error dialog.
     */
    DownloadInfo findOrAdd(FileInfo fileInfo);

    List<DownloadInfo> findAll();


    boolean deleteLocalFile(DownloadInfo task);

    boolean updateStatusById(Long id, int status);

    int getProgressById(Long id);

    boolean updateProgressById(Long id, int progress);

    void setCompletedCount(int count);

    void pauseTask(int taskId);

    long getTotal(int taskId);

    long getSoFar(int taskId);

    List<DownloadInfo> findCompleted();

    boolean isServiceConnected();

    boolean deleteTasks(List<DownloadInfo> tasks, boolean deleteFiles);

    List<DownloadInfo> findActive();

    boolean saveConvertedPath(DownloadInfo task);

    boolean deleteTask(DownloadInfo task, boolean deleteFile);

    int startConversion(DownloadInfo task);

    void startForeground(Context context, String title);

    void pauseAll(Context context);

    void resumeAll(Context context);

    void cancelNotification(int id, int reason);

    void setWifiOnly(boolean wifiOnly);

    void setAutoStart(boolean autoStart);

    boolean deleteRecord(DownloadInfo task, boolean deleteFile);

    boolean setMaxNetworkThreadCount(int count);

    int getDownloadStatus(int taskId, String path);

    /**
     * DownloadStarter looks up the returned path with findByPath to find a duplicate download.
     */
    String buildSavePath(FileInfo fileInfo, String saveDir);

    void observe(Long id, TaskListAdapter.TaskViewHolder viewHolder);

    void clearFailedCount();

    ArrayList<String> getAudioPaths();

    void followNextTask();
}
