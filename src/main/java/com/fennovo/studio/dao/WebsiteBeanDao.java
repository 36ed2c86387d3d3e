/*
 * Maps WebsiteBean site records to rows of WEBSITE_BEAN for greenDAO. Properties lists each field
 * with its ordinal and column, createTable builds the columns in that order, and the bind and read
 * methods convert between objects and rows by the same ordinals. The boolean select field is
 * stored as an INTEGER holding 1 or 0. The id doubles as the SQLite rowid, and
 * updateKeyAfterInsert copies any assigned value back into the object.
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

import com.fennovo.studio.bean.WebsiteBean;

/**
 * DAO for table "WEBSITE_BEAN": the sites of the home grid, keyed by the hash of their name.
 */
public class WebsiteBeanDao extends AbstractDao<WebsiteBean, Long> {

    public static final String TABLENAME = "WEBSITE_BEAN";

    /**
     * Properties of entity WebsiteBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * isDefault is a plain int column and is stored as given. select, by contrast, is a
         * boolean mapped to an INTEGER column.
         */
        public final static Property IsDefault = new Property(4, int.class, "isDefault", false, "IS_DEFAULT");
        public final static Property HomeUrl = new Property(5, String.class, "homeUrl", false, "HOME_URL");
        public final static Property MatchUrl = new Property(6, String.class, "matchUrl", false, "MATCH_URL");
        /**
         * The column name SELECT is an SQL keyword. The generated SQL in createTable quotes it, as
         * it does every name.
         */
        public final static Property Select = new Property(7, boolean.class, "select", false, "SELECT");
        public final static Property Icon = new Property(8, String.class, "icon", false, "ICON");
        public final static Property IconSmall = new Property(9, String.class, "iconSmall", false, "ICON_SMALL");
        public final static Property IconName = new Property(10, String.class, "iconName", false, "ICON_NAME");
        public final static Property TitleColor = new Property(11, String.class, "titleColor", false, "TITLE_COLOR");
        public final static Property TitleColorName = new Property(12, String.class, "titleColorName", false, "TITLE_COLOR_NAME");
        public final static Property BgColor = new Property(13, String.class, "bgColor", false, "BG_COLOR");
        public final static Property BgColorName = new Property(14, String.class, "bgColorName", false, "BG_COLOR_NAME");
    }


    public WebsiteBeanDao(DaoConfig config) {
        super(config);
    }

    public WebsiteBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order follows the Properties ordinals 0 to 14. Only IS_DEFAULT and SELECT are NOT
        // NULL, because they come from primitives. Every quoted name, SELECT included, is taken as
        // an identifier.
        db.execSQL("CREATE TABLE " + constraint + "\"WEBSITE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"URL\" TEXT," + // 2: url
                "\"NAME\" TEXT," + // 3: name
                "\"IS_DEFAULT\" INTEGER NOT NULL," + // 4: isDefault
                "\"HOME_URL\" TEXT," + // 5: homeUrl
                "\"MATCH_URL\" TEXT," + // 6: matchUrl
                "\"SELECT\" INTEGER NOT NULL," + // 7: select
                "\"ICON\" TEXT," + // 8: icon
                "\"ICON_SMALL\" TEXT," + // 9: iconSmall
                "\"ICON_NAME\" TEXT," + // 10: iconName
                "\"TITLE_COLOR\" TEXT," + // 11: titleColor
                "\"TITLE_COLOR_NAME\" TEXT," + // 12: titleColorName
                "\"BG_COLOR\" TEXT," + // 13: bgColor
                "\"BG_COLOR_NAME\" TEXT);"); // 14: bgColorName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WEBSITE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WebsiteBean entity) {
        // The statement is reused between entities, so old bindings are cleared. Each null String
        // below is then left unbound and stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id keeps parameter 1 NULL, so SQLite assigns the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        // isDefault is always bound, because its column is NOT NULL. Bind indexes are ordinal plus
        // one, so ordinal 4 goes to parameter 5.
        stmt.bindLong(5, entity.getIsDefault());
        String homeUrl = entity.getHomeUrl();
        if (homeUrl != null) {
            stmt.bindString(6, homeUrl);
        }
        String matchUrl = entity.getMatchUrl();
        if (matchUrl != null) {
            stmt.bindString(7, matchUrl);
        }
        // The boolean is stored as 1 or 0. For example, select true binds 1L to parameter 8, which
        // is ordinal 7 plus one.
        stmt.bindLong(8, entity.isSelect() ? 1L : 0L);
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(9, icon);
        }
        String iconSmall = entity.getIconSmall();
        if (iconSmall != null) {
            stmt.bindString(10, iconSmall);
        }
        String iconName = entity.getIconName();
        if (iconName != null) {
            stmt.bindString(11, iconName);
        }
        String titleColor = entity.getTitleColor();
        if (titleColor != null) {
            stmt.bindString(12, titleColor);
        }
        String titleColorName = entity.getTitleColorName();
        if (titleColorName != null) {
            stmt.bindString(13, titleColorName);
        }
        String bgColor = entity.getBgColor();
        if (bgColor != null) {
            stmt.bindString(14, bgColor);
        }
        // bgColorName is the last column, ordinal 14, so it binds at 15. A new column would take
        // ordinal 15 and bind index 16.
        String bgColorName = entity.getBgColorName();
        if (bgColorName != null) {
            stmt.bindString(15, bgColorName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WebsiteBean entity) {
        // The same values as for greenDAO's own statements.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key. Any other value is returned as the rowid.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WebsiteBean readEntity(Cursor cursor, int offset) {
        // offset marks where this entity's columns start in the cursor row. The arguments must
        // follow the WebsiteBean constructor's order, with each read at offset plus that field's
        // ordinal.
        WebsiteBean entity = new WebsiteBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.getInt(offset + 4), // isDefault
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // homeUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // matchUrl
            cursor.getShort(offset + 7) != 0, // select
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // icon
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // iconSmall
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // iconName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // titleColor
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // titleColorName
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // bgColor
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // bgColorName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WebsiteBean entity, int offset) {
        // Refills an existing object, overwriting every field including the id, at the same
        // offsets the constructor form uses.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsDefault(cursor.getInt(offset + 4));
        entity.setHomeUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMatchUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // The same nonzero test as the constructor form, so a stored 1 sets select to true.
        entity.setSelect(cursor.getShort(offset + 7) != 0);
        entity.setIcon(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIconSmall(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIconName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTitleColor(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTitleColorName(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setBgColor(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setBgColorName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(WebsiteBean entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so later update or delete calls on
        // this object reach its row. Example: with the highest rowid at 12, a null-id insert
        // receives 13.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WebsiteBean entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WebsiteBean entity) {
        // Reads entity without a null check, so callers must pass a non-null object.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
