/*
 * Maps DownloadInfo download records to rows of TASKS_MANAGER_MODEL for greenDAO. Properties ties
 * each field to a column and an ordinal, and createTable builds the columns in that same order.
 * bindValues writes an object into a statement, and the two readEntity forms build a new object or
 * refill an existing one from a cursor row. The id is the SQLite rowid, so a record inserted with
 * a null id is given one in updateKeyAfterInsert.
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

import com.fennovo.studio.bean.DownloadInfo;

/**
 * DAO for table "TASKS_MANAGER_MODEL": the stored downloads.
 */
public class TasksManagerModelDao extends AbstractDao<DownloadInfo, Long> {

    public static final String TABLENAME = "TASKS_MANAGER_MODEL";

    /**
     * Properties of entity DownloadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Several fields are stored under columns with different names: downloadUrl in PATH,
         * convertedPath in TITLE, relatedUrl in COVER and thumbnailUrl in VIDEO_ID. Queries should
         * therefore use these Property constants rather than the field names.
         */
        public final static Property DownloadUrl = new Property(1, String.class, "downloadUrl", false, "PATH");
        public final static Property LocalPath = new Property(2, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ConvertedPath = new Property(3, String.class, "convertedPath", false, "TITLE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property RelatedUrl = new Property(5, String.class, "relatedUrl", false, "COVER");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property Progress = new Property(7, int.class, "progress", false, "PROGRESS");
        public final static Property ErrorCount = new Property(8, int.class, "errorCount", false, "ERROR_COUNT");
        public final static Property FormatText = new Property(9, String.class, "formatText", false, "FORMAT_TEXT");
        public final static Property ThumbnailUrl = new Property(10, String.class, "thumbnailUrl", false, "VIDEO_ID");
        public final static Property Url = new Property(11, String.class, "url", false, "URL");
        /**
         * durationSeconds is stored in the SIZE column and fileSize in the DURATION column. Raw
         * SQL against this table must use those column names, not names taken from the fields.
         */
        public final static Property DurationSeconds = new Property(12, long.class, "durationSeconds", false, "SIZE");
        public final static Property FileSize = new Property(13, long.class, "fileSize", false, "DURATION");
        public final static Property MergeState = new Property(14, int.class, "mergeState", false, "MERGE_STATE");
    }


    public TasksManagerModelDao(DaoConfig config) {
        super(config);
    }

    public TasksManagerModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns appear in Properties ordinal order, 0 to 14. Every int or long field is NOT NULL
        // because it comes from a primitive, and every String column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TASKS_MANAGER_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PATH\" TEXT," + // 1: downloadUrl
                "\"LOCAL_PATH\" TEXT," + // 2: localPath
                "\"TITLE\" TEXT," + // 3: convertedPath
                "\"NAME\" TEXT," + // 4: name
                "\"COVER\" TEXT," + // 5: relatedUrl
                "\"STATUS\" INTEGER NOT NULL," + // 6: status
                "\"PROGRESS\" INTEGER NOT NULL," + // 7: progress
                "\"ERROR_COUNT\" INTEGER NOT NULL," + // 8: errorCount
                "\"FORMAT_TEXT\" TEXT," + // 9: formatText
                "\"VIDEO_ID\" TEXT," + // 10: thumbnailUrl
                "\"URL\" TEXT," + // 11: url
                "\"SIZE\" INTEGER NOT NULL," + // 12: durationSeconds
                "\"DURATION\" INTEGER NOT NULL," + // 13: fileSize
                "\"MERGE_STATE\" INTEGER NOT NULL);"); // 14: mergeState
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TASKS_MANAGER_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadInfo entity) {
        // The statement is reused across entities, so earlier bindings are cleared. A String left
        // null below then stays unbound and is stored as NULL instead of the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        // With a null id, parameter 1 stays NULL, and SQLite assigns a fresh rowid to the INTEGER
        // PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(2, downloadUrl);
        }
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(3, localPath);
        }
        String convertedPath = entity.getConvertedPath();
        if (convertedPath != null) {
            stmt.bindString(4, convertedPath);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        String relatedUrl = entity.getRelatedUrl();
        if (relatedUrl != null) {
            stmt.bindString(6, relatedUrl);
        }
        // Bind indexes are the Properties ordinal plus one, because SQLite parameters start at 1.
        // For example, status has ordinal 6 and is bound at 7.
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getProgress());
        stmt.bindLong(9, entity.getErrorCount());
        String formatText = entity.getFormatText();
        if (formatText != null) {
            stmt.bindString(10, formatText);
        }
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(11, thumbnailUrl);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(12, url);
        }
        // Both longs are bound unconditionally, since primitives cannot be null and their columns
        // reject NULL. Ordinal 12 (durationSeconds) lands in SIZE and ordinal 13 (fileSize) in
        // DURATION.
        stmt.bindLong(13, entity.getDurationSeconds());
        stmt.bindLong(14, entity.getFileSize());
        stmt.bindLong(15, entity.getMergeState());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadInfo entity) {
        // The same values as for greenDAO's own statements.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null only when _id is NULL in the row. Otherwise it returns the rowid read from
        // the first column of this entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownloadInfo readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. Each argument reads
        // offset plus its ordinal, in the DownloadInfo constructor's order, so a change to either
        // side must keep the two aligned.
        DownloadInfo entity = new DownloadInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // downloadUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // localPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // convertedPath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // relatedUrl
            cursor.getInt(offset + 6), // status
            cursor.getInt(offset + 7), // progress
            cursor.getInt(offset + 8), // errorCount
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // formatText
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // thumbnailUrl
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // url
            cursor.getLong(offset + 12), // durationSeconds
            cursor.getLong(offset + 13), // fileSize
            cursor.getInt(offset + 14) // mergeState
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownloadInfo entity, int offset) {
        // Refills an existing object from a row, using the same offsets as the constructor form.
        // Every field is overwritten, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDownloadUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConvertedPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRelatedUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setProgress(cursor.getInt(offset + 7));
        entity.setErrorCount(cursor.getInt(offset + 8));
        entity.setFormatText(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setThumbnailUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDurationSeconds(cursor.getLong(offset + 12));
        entity.setFileSize(cursor.getLong(offset + 13));
        entity.setMergeState(cursor.getInt(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownloadInfo entity, long rowId) {
        // rowId is the key SQLite gave the new row. Storing it in the entity lets later update and
        // delete calls find that row. Example: if the table's highest rowid is 7, a null-id insert
        // gets 8.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownloadInfo entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadInfo entity) {
        // Dereferences entity directly, so the entity must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
