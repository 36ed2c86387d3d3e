/*
 * Binds the three greenDAO tables, for scripts, download tasks and sites, to one schema version.
 * The static helpers create or drop all three in the same fixed order. The constructor registers
 * the three DAO classes whose configs every new session shares. OpenHelper creates the tables on
 * first open and rebuilds them on an upgrade.
 */
package com.fennovo.studio.dao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the app's schema (version 1): creates the tables of the three DAOs and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this makes OpenHelper.onUpgrade drop and recreate every table, and every stored row
     * is lost.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        JsInfoDao.createTable(db, ifNotExists);
        TasksManagerModelDao.createTable(db, ifNotExists);
        WebsiteBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        JsInfoDao.dropTable(db, ifExists);
        TasksManagerModelDao.dropTable(db, ifExists);
        WebsiteBeanDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(JsInfoDao.class);
        registerDaoClass(TasksManagerModelDao.class);
        registerDaoClass(WebsiteBeanDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session identity scope: within one session, the same row loaded twice returns the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; an older schema is dropped and created again. */
    public static class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false gives plain CREATE TABLE statements, which fail if a table already exists;
            // onCreate runs only for a new database file.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // ifExists true makes the drop tolerate missing tables; stored scripts, tasks and
            // sites are all discarded before being recreated empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
