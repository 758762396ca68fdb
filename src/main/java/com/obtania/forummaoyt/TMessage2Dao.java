/*
 * Maps TMessage2 objects to the SQLite table TMESSAGE2 through greenDAO's AbstractDao, keyed by
 * the _id column as a Long. createTable and dropTable manage the schema. bindValues writes an
 * entity into statement parameters 1 to 11, and the two readEntity methods read columns starting
 * at a cursor offset. updateKeyAfterInsert copies the new row id back into the entity. Property
 * ordinals, CREATE TABLE column order, bind indexes (ordinal + 1) and cursor offsets must all stay
 * in step, so adding or moving a column means changing every one of them.
 */
package com.obtania.forummaoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TMESSAGE2".
*/
public class TMessage2Dao extends AbstractDao<TMessage2, Long> {

    public static final String TABLENAME = "TMESSAGE2";

    /**
     * Properties of entity TMessage2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property ordinal is its column's position. Column names double every underscore in
         * the Java name, so queries should go through these Property objects rather than the Java
         * field names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        public final static Property TYPE = new Property(3, int.class, "TYPE", false, "TYPE");
        /**
         * For example, field IM_CONTENT lives in column "IM__CONTENT", at ordinal 4, bind index 5
         * and cursor offset + 4.
         */
        public final static Property IM_CONTENT = new Property(4, String.class, "IM_CONTENT", false, "IM__CONTENT");
        public final static Property IM_CONTENT_TYPE = new Property(5, int.class, "IM_CONTENT_TYPE", false, "IM__CONTENT__TYPE");
        public final static Property TIME = new Property(6, String.class, "TIME", false, "TIME");
        public final static Property FILE_URL = new Property(7, String.class, "FILE_URL", false, "FILE__URL");
        public final static Property FILE_PATH = new Property(8, String.class, "FILE_PATH", false, "FILE__PATH");
        public final static Property FILE_SIZE = new Property(9, Long.class, "FILE_SIZE", false, "FILE__SIZE");
        public final static Property FILE_EXT = new Property(10, String.class, "FILE_EXT", false, "FILE__EXT");
    };

    

    public TMessage2Dao(DaoConfig config) {
        super(config);
    }
    
    public TMessage2Dao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the table and both indexes. Calling this twice with
        // ifNotExists true therefore succeeds, while with false the second call fails because the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, "_id" INTEGER PRIMARY KEY is an alias for the rowid, so a row inserted with a
        // NULL id gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"TMESSAGE2\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SELLER\" TEXT NOT NULL ," + // 1: SELLER
                "\"BUYER\" TEXT NOT NULL ," + // 2: BUYER
                "\"TYPE\" INTEGER NOT NULL ," + // 3: TYPE
                "\"IM__CONTENT\" TEXT," + // 4: IM_CONTENT
                "\"IM__CONTENT__TYPE\" INTEGER NOT NULL ," + // 5: IM_CONTENT_TYPE
                "\"TIME\" TEXT," + // 6: TIME
                "\"FILE__URL\" TEXT," + // 7: FILE_URL
                "\"FILE__PATH\" TEXT," + // 8: FILE_PATH
                "\"FILE__SIZE\" INTEGER," + // 9: FILE_SIZE
                "\"FILE__EXT\" TEXT);"); // 10: FILE_EXT
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE2_SELLER ON TMESSAGE2" +
                " (\"SELLER\");");
        // With the index on SELLER above, queries filtering on either party avoid a full table
        // scan.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE2_BUYER ON TMESSAGE2" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TMESSAGE2\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TMessage2 entity) {
        // The statement may be reused across entities, and null fields below are simply left
        // unbound. Without clearing, a previous entity's value would stay bound; after clearing,
        // an unbound parameter inserts NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 as NULL, so SQLite picks the row id on insert.
            stmt.bindLong(1, id);
        }
        // SELLER and BUYER are bound with no null check, matching their NOT NULL columns.
        // Android's bindString rejects a null value, so a null here fails before reaching the
        // database.
        stmt.bindString(2, entity.getSELLER());
        stmt.bindString(3, entity.getBUYER());
        // The int is widened to long, so TYPE 3 is bound as 3L.
        stmt.bindLong(4, entity.getTYPE());
 
        String IM_CONTENT = entity.getIM_CONTENT();
        if (IM_CONTENT != null) {
            stmt.bindString(5, IM_CONTENT);
        }
        stmt.bindLong(6, entity.getIM_CONTENT_TYPE());
 
        String TIME = entity.getTIME();
        if (TIME != null) {
            stmt.bindString(7, TIME);
        }
 
        String FILE_URL = entity.getFILE_URL();
        if (FILE_URL != null) {
            stmt.bindString(8, FILE_URL);
        }
 
        String FILE_PATH = entity.getFILE_PATH();
        if (FILE_PATH != null) {
            stmt.bindString(9, FILE_PATH);
        }
 
        Long FILE_SIZE = entity.getFILE_SIZE();
        if (FILE_SIZE != null) {
            stmt.bindLong(10, FILE_SIZE);
        }
 
        String FILE_EXT = entity.getFILE_EXT();
        if (FILE_EXT != null) {
            stmt.bindString(11, FILE_EXT);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row. It is 0 for a plain
        // query and larger when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TMessage2 readEntity(Cursor cursor, int offset) {
        // SELLER, BUYER, TYPE and IM_CONTENT_TYPE are read without an isNull check because their
        // columns are NOT NULL. Every other column maps SQL NULL to Java null.
        TMessage2 entity = new TMessage2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // SELLER
            cursor.getString(offset + 2), // BUYER
            cursor.getInt(offset + 3), // TYPE
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // IM_CONTENT
            cursor.getInt(offset + 5), // IM_CONTENT_TYPE
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // TIME
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // FILE_URL
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // FILE_PATH
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // FILE_SIZE
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // FILE_EXT
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TMessage2 entity, int offset) {
        // Overwrites every field of an existing instance, including nullable ones set to null, so
        // no stale values survive from before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSELLER(cursor.getString(offset + 1));
        entity.setBUYER(cursor.getString(offset + 2));
        entity.setTYPE(cursor.getInt(offset + 3));
        entity.setIM_CONTENT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIM_CONTENT_TYPE(cursor.getInt(offset + 5));
        entity.setTIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFILE_URL(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFILE_PATH(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFILE_SIZE(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setFILE_EXT(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TMessage2 entity, long rowId) {
        // Since _id aliases the rowid, the insert's row id is exactly the new key. For example,
        // inserting into a table whose largest _id is 41 normally yields 42 here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TMessage2 entity) {
        // Returns null for a null entity instead of throwing, as well as for an entity not yet
        // inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // TMessage2 can be changed in place through its setters, which both readEntity(cursor,
        // entity, offset) and updateKeyAfterInsert rely on.
        return true;
    }
    
}
