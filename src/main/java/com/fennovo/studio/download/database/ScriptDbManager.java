package com.fennovo.studio.download.database;

import android.content.Context;

import com.fennovo.studio.bean.JsInfo;
import com.fennovo.studio.dao.JsInfoDao;
import com.fennovo.studio.database.DatabaseHelper;

import java.util.List;

/**
 * The records of the downloaded site scripts (JsInfoDao); the script text itself is in the private
 * file that WebsiteSync writes.
 */
public class ScriptDbManager {
    private static volatile ScriptDbManager instance;
    private final Context context;

    private ScriptDbManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ScriptDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScriptDbManager.class) {
                if (instance == null) {
                    instance = new ScriptDbManager(context);
                }
            }
        }
        return instance;
    }

    private JsInfoDao dao() {
        if (DatabaseHelper.getDaoSession() == null) {
            DatabaseHelper.init(context);
        }
        return DatabaseHelper.getDaoSession().getJsInfoDao();
    }

    /** Every record, the most recently changed first. */
    public List<JsInfo> queryAll() {
        return dao().queryBuilder().orderDesc(JsInfoDao.Properties.UpdateTime).list();
    }

    /** Inserts the record, or replaces the stored one with the same id. */
    public synchronized void save(JsInfo info) {
        dao().insertOrReplace(info);
    }

    /** The record of the script with this name, or null. */
    public JsInfo getJsInfo(String name) {
        List<JsInfo> found = dao().queryBuilder().where(JsInfoDao.Properties.Name.eq(name)).limit(1).list();
        return found.isEmpty() ? null : found.get(0);
    }
}
