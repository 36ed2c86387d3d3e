package com.fennovo.studio.database;

import com.fennovo.studio.bean.DownloadInfo;
import com.fennovo.studio.bean.FileInfo;
import com.fennovo.studio.dao.TasksManagerModelDao;
import com.fennovo.studio.dao.TasksManagerModelDao.Properties;
import com.fennovo.studio.util.DownloadConstants.DownloadState;

import java.util.List;

/**
 * The stored downloads, over greenDAO's TasksManagerModelDao. The session's identity scope hands
 * out one object per record, so an update here shows in every list holding that record.
 */
public class TaskDao {

    private TasksManagerModelDao dao() {
        return DatabaseHelper.getDaoSession().getTasksManagerModelDao();
    }

    public List<DownloadInfo> queryAll() {
        return dao().queryBuilder().list();
    }

    /** Finished records (COMPLETED, waiting or done converting); the audio half of a pair is left out. */
    public List<DownloadInfo> queryCompleted() {
        return dao().queryBuilder()
                .where(Properties.Status.le(DownloadState.COMPLETED.value),
                        Properties.Status.notEq(DownloadState.WAIT_AM.value))
                .list();
    }

    /** Records still downloading (positive status). */
    public List<DownloadInfo> queryActive() {
        return dao().queryBuilder()
                .where(Properties.Status.gt(DownloadState.COMPLETED.value))
                .list();
    }

    /** Finished audio records (m4a, mp3), the in-app player's list. */
    public List<DownloadInfo> queryMusicList() {
        TasksManagerModelDao dao = dao();
        return dao.queryBuilder()
                .where(Properties.Status.le(DownloadState.COMPLETED.value),
                        Properties.Status.notEq(DownloadState.WAIT_AM.value),
                        dao.queryBuilder().or(Properties.FormatText.like("m4a"), Properties.FormatText.like("mp3")))
                .list();
    }

    public boolean delete(Long id) {
        if (id == null || dao().load(id) == null) return false;
        dao().deleteByKey(id);
        return true;
    }

    public DownloadInfo findById(Long id) {
        return id == null ? null : dao().load(id);
    }

    /**
     * Stores a new record for a format of the dialog; TaskManager has set its id and localPath.
     * The title becomes the display name; the converted path starts empty.
     */
    public DownloadInfo insert(FileInfo fileInfo) {
        long duration = 0;
        try {
            duration = Long.parseLong(fileInfo.getDuration());
        } catch (NumberFormatException e) {
            // no duration known
        }
        DownloadInfo info = new DownloadInfo((long) fileInfo.getId(), fileInfo.getUrl(), fileInfo.getLocalPath(),
                "", fileInfo.getTitle(), fileInfo.getUrlRelative(), fileInfo.getStatus(), 0, 0,
                fileInfo.getFormat(), fileInfo.getThumbnail(), fileInfo.getSourceUrl(),
                duration, fileInfo.getFileSize(), 0);
        dao().insertOrReplace(info);
        return info;
    }

    /** The record saved to this local path. */
    public DownloadInfo findByPath(String localPath) {
        return first(Properties.LocalPath, localPath);
    }

    /** The record downloading this URL. */
    public DownloadInfo findByUrl(String url) {
        return first(Properties.DownloadUrl, url);
    }

    /** The record whose paired URL (relatedUrl) is this one. */
    public DownloadInfo findRelated(String url) {
        return first(Properties.RelatedUrl, url);
    }

    private DownloadInfo first(org.greenrobot.greendao.Property property, String value) {
        if (value == null) return null;
        List<DownloadInfo> list = dao().queryBuilder().where(property.eq(value)).limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    /** Stores the total size in bytes. */
    public void updateTotal(int total, Long id) {
        DownloadInfo info = findById(id);
        if (info != null) {
            info.setFileSize(total);
            dao().update(info);
        }
    }

    /** The audio half of a video + audio pair. */
    public boolean isSubTask(Long id) {
        DownloadInfo info = findById(id);
        return info != null && (info.getStatus() == DownloadState.DOWN_AM.value
                || info.getStatus() == DownloadState.WAIT_AM.value);
    }

    /** Stores the failure mark: 1 for a failed download, 403 for an HTTP error. */
    public boolean updateDownloadState(Long id, int value) {
        DownloadInfo info = findById(id);
        if (info == null) return false;
        info.setErrorCount(value);
        dao().update(info);
        return true;
    }

    public long countById(Long id) {
        return id == null ? 0 : dao().queryBuilder().where(Properties.Id.eq(id)).count();
    }

    public boolean updateStatus(Long id, int status) {
        DownloadInfo info = findById(id);
        if (info == null) return false;
        info.setStatus(status);
        dao().update(info);
        return true;
    }

    /** Stores the conversion state: 1 started, the negated error code after a failure. */
    public boolean updateProgress(Long id, int progress) {
        DownloadInfo info = findById(id);
        if (info == null) return false;
        info.setProgress(progress);
        dao().update(info);
        return true;
    }

    /** The stored conversion state (see updateProgress), 0 for no record. */
    public int queryProgress(Long id) {
        DownloadInfo info = findById(id);
        return info == null ? 0 : info.getProgress();
    }

    /**
     * Stores the converted output path at the end of a conversion: the record becomes DOWNLOADED,
     * and mergeState keeps the waiting state it had (WAIT_A, WAIT_V) for the list's text.
     */
    public void updateConvertedPath(Long id, String path) {
        DownloadInfo info = findById(id);
        if (info == null) return;
        info.setConvertedPath(path);
        if (info.getStatus() != DownloadState.DOWNLOADED.value) {
            info.setMergeState(info.getStatus());
            info.setStatus(DownloadState.DOWNLOADED.value);
        }
        dao().update(info);
    }
}
