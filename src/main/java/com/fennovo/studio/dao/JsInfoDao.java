/*
 * Maps JsInfo objects to rows of the JS_INFO table for greenDAO. Properties gives each field its
 * column and ordinal, and createTable and dropTable manage the schema. The bind and read methods
 * turn objects into rows and back, both in the same ordinal order. The id is the row's SQLite
 * rowid, and a record inserted without one gets it through updateKeyAfterInsert.
 */
package com.fennovo.studio.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

import com.fennovo.studio.bean.JsInfo;

/**
 * DAO for table "JS_INFO": the downloaded site scripts (name and update time).
 */
public class JsInfoDao extends AbstractDao<JsInfo, Long> {

    public static final String TABLENAME = "JS_INFO";

    /**
     * Properties of entity JsInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor offset used by readEntity and, plus one, the bind index used
         * by bindValues. A new column must take the next ordinal in both of those places and in
         * createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property UpdateTime = new Property(2, long.class, "updateTime", false, "UPDATE_TIME");
    }


    public JsInfoDao(DaoConfig config) {
        super(config);
    }

    public JsInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns are listed in Properties ordinal order. UPDATE_TIME is NOT NULL because it holds
        // a primitive long, while _id and NAME may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"JS_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"UPDATE_TIME\" INTEGER NOT NULL);"); // 2: updateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"JS_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, JsInfo entity) {
        // The statement is reused from one entity to the next, so earlier values are cleared
        // first. Any parameter left unbound after this is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and SQLite then assigns the next rowid to the
        // INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getUpdateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, JsInfo entity) {
        // The same values as for greenDAO's own statements.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public JsInfo readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. The arguments follow the
        // JsInfo constructor's order: id, name, updateTime.
        JsInfo entity = new JsInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getLong(offset + 2) // updateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, JsInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUpdateTime(cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(JsInfo entity, long rowId) {
        // Writes the rowid SQLite assigned back into the object. Example: a null-id insert into an
        // empty table gets rowId 1, so getId() then returns 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(JsInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(JsInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
