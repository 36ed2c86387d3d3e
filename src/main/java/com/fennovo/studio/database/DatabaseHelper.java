/*
 * Opens the app's SQLite database through greenDAO's DaoMaster and keeps one shared DaoSession in
 * a static field. init must run before getDaoSession, which returns null until then.
 */
package com.fennovo.studio.database;

import android.content.Context;

import com.fennovo.studio.dao.DaoMaster;
import com.fennovo.studio.dao.DaoSession;

/**
 * Opens the app's database once, at the application's start, and holds its session.
 */
public final class DatabaseHelper {
    private static final String DB_NAME = "shark.db";
    private static DaoSession daoSession;

    private DatabaseHelper() {
    }

    public static synchronized void init(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), DB_NAME);
        // getWritableDb opens the database file, creating it if needed. Each init call replaces
        // the stored session with a new one.
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }
}
