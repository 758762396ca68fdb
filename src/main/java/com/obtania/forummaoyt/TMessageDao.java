/*
 * Maps TMessage objects to rows of the TMESSAGE SQLite table through greenDAO's AbstractDao, keyed
 * by a Long id. Properties fixes each field's ordinal and column name, and createTable builds the
 * columns in that same order. bindValues writes an entity into a statement at index ordinal + 1,
 * and both readEntity methods read column offset + ordinal back. These four places share one
 * column order, so adding or moving a field means changing all of them together. After an insert,
 * the base class passes the new row id to updateKeyAfterInsert, which stores it on the entity.
 */
package com.obtania.forummaoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TMESSAGE".
*/
public class TMessageDao extends AbstractDao<TMessage, Long> {

    /**
     * The SQL strings in createTable and dropTable spell this same name literally, so the constant
     * and those strings must be kept equal by hand.
     */
    public static final String TABLENAME = "TMESSAGE";

    /**
     * Properties of entity TMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, property name, primary-key flag and column name.
         * The ordinal is the cursor column relative to offset and one less than the statement bind
         * index. Id is the only key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        /**
         * Primitive int types mark columns that are NOT NULL in createTable and are read without a
         * null check. Integer types, as for OFFLINE_NUM and UNREADCOUNT, are nullable.
         */
        public final static Property TYPE = new Property(3, int.class, "TYPE", false, "TYPE");
        /**
         * Each underscore in a property name becomes a double underscore in the column name, so
         * IM_CONTENT is stored as IM__CONTENT. Raw SQL must use the column form, while
         * QueryBuilder conditions built from these Property objects get it automatically.
         */
        public final static Property IM_CONTENT = new Property(4, String.class, "IM_CONTENT", false, "IM__CONTENT");
        public final static Property SEND_TIME = new Property(5, String.class, "SEND_TIME", false, "SEND__TIME");
        public final static Property RECEIVE_TIME = new Property(6, String.class, "RECEIVE_TIME", false, "RECEIVE__TIME");
        public final static Property IM_CONTENT_TYPE = new Property(7, int.class, "IM_CONTENT_TYPE", false, "IM__CONTENT__TYPE");
        public final static Property FILE_URL = new Property(8, String.class, "FILE_URL", false, "FILE__URL");
        public final static Property THUMBNAIL_FILE_URL = new Property(9, String.class, "THUMBNAIL_FILE_URL", false, "THUMBNAIL__FILE__URL");
        public final static Property ISOFFLINE = new Property(10, int.class, "ISOFFLINE", false, "ISOFFLINE");
        public final static Property OFFLINE_NUM = new Property(11, Integer.class, "OFFLINE_NUM", false, "OFFLINE__NUM");
        public final static Property ISUNREAD = new Property(12, int.class, "ISUNREAD", false, "ISUNREAD");
        public final static Property BUYER_EMAIL = new Property(13, String.class, "BUYER_EMAIL", false, "BUYER__EMAIL");
        public final static Property BUYER_NAME = new Property(14, String.class, "BUYER_NAME", false, "BUYER__NAME");
        public final static Property BUYER_COMPANY = new Property(15, String.class, "BUYER_COMPANY", false, "BUYER__COMPANY");
        public final static Property BUYER_COUNTRY = new Property(16, String.class, "BUYER_COUNTRY", false, "BUYER__COUNTRY");
        public final static Property BUYER_IP = new Property(17, String.class, "BUYER_IP", false, "BUYER__IP");
        public final static Property BUYER_INPAGE = new Property(18, String.class, "BUYER_INPAGE", false, "BUYER__INPAGE");
        public final static Property BUYER_USEDEVICE = new Property(19, String.class, "BUYER_USEDEVICE", false, "BUYER__USEDEVICE");
        public final static Property PRODUCT_ID = new Property(20, String.class, "PRODUCT_ID", false, "PRODUCT__ID");
        public final static Property PRODUCT_NAME = new Property(21, String.class, "PRODUCT_NAME", false, "PRODUCT__NAME");
        public final static Property PRODUCT_PIC_URL = new Property(22, String.class, "PRODUCT_PIC_URL", false, "PRODUCT__PIC__URL");
        public final static Property PRODUCT_H5_URL = new Property(23, String.class, "PRODUCT_H5_URL", false, "PRODUCT__H5__URL");
        public final static Property CREATE_TIME = new Property(24, String.class, "CREATE_TIME", false, "CREATE__TIME");
        public final static Property REMARK = new Property(25, String.class, "REMARK", false, "REMARK");
        /**
         * The last ordinal is 26, giving 27 columns. This matches bind indexes 1 to 27 in
         * bindValues and offsets 0 to 26 in readEntity.
         */
        public final static Property UNREADCOUNT = new Property(26, Integer.class, "UNREADCOUNT", false, "UNREADCOUNT");
    };


    /**
     * Passes the table configuration to AbstractDao without a session.
     */
    public TMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Also hands a DaoSession to the base class.
     */
    public TMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // One prefix serves the table and both indexes, so with ifNotExists true the whole call
        // can run again on an existing schema without failing. With false, an existing table makes
        // execSQL raise an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Properties ordinal order. _id is INTEGER PRIMARY KEY, so SQLite
        // assigns it as the rowid when an insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TMESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SELLER\" TEXT NOT NULL ," + // 1: SELLER
                "\"BUYER\" TEXT NOT NULL ," + // 2: BUYER
                "\"TYPE\" INTEGER NOT NULL ," + // 3: TYPE
                "\"IM__CONTENT\" TEXT," + // 4: IM_CONTENT
                "\"SEND__TIME\" TEXT," + // 5: SEND_TIME
                "\"RECEIVE__TIME\" TEXT," + // 6: RECEIVE_TIME
                "\"IM__CONTENT__TYPE\" INTEGER NOT NULL ," + // 7: IM_CONTENT_TYPE
                "\"FILE__URL\" TEXT," + // 8: FILE_URL
                "\"THUMBNAIL__FILE__URL\" TEXT," + // 9: THUMBNAIL_FILE_URL
                "\"ISOFFLINE\" INTEGER NOT NULL ," + // 10: ISOFFLINE
                "\"OFFLINE__NUM\" INTEGER," + // 11: OFFLINE_NUM
                "\"ISUNREAD\" INTEGER NOT NULL ," + // 12: ISUNREAD
                "\"BUYER__EMAIL\" TEXT," + // 13: BUYER_EMAIL
                "\"BUYER__NAME\" TEXT," + // 14: BUYER_NAME
                "\"BUYER__COMPANY\" TEXT," + // 15: BUYER_COMPANY
                "\"BUYER__COUNTRY\" TEXT," + // 16: BUYER_COUNTRY
                "\"BUYER__IP\" TEXT," + // 17: BUYER_IP
                "\"BUYER__INPAGE\" TEXT," + // 18: BUYER_INPAGE
                "\"BUYER__USEDEVICE\" TEXT," + // 19: BUYER_USEDEVICE
                "\"PRODUCT__ID\" TEXT," + // 20: PRODUCT_ID
                "\"PRODUCT__NAME\" TEXT," + // 21: PRODUCT_NAME
                "\"PRODUCT__PIC__URL\" TEXT," + // 22: PRODUCT_PIC_URL
                "\"PRODUCT__H5__URL\" TEXT," + // 23: PRODUCT_H5_URL
                "\"CREATE__TIME\" TEXT," + // 24: CREATE_TIME
                "\"REMARK\" TEXT," + // 25: REMARK
                "\"UNREADCOUNT\" INTEGER);"); // 26: UNREADCOUNT
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE_SELLER ON TMESSAGE" +
                " (\"SELLER\");");
        // A second index on BUYER sits alongside the SELLER index, so lookups filtering on either
        // column can use an index. Each index name carries the table name so that it stays unique
        // in the database.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TMESSAGE_BUYER ON TMESSAGE" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error. SQLite drops both indexes
        // together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TMESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TMessage entity) {
        // Clearing first matters because a statement can be reused. Any nullable field skipped
        // below would otherwise keep the previous entity's value instead of being bound as NULL.
        stmt.clearBindings();
 
        // The bind index is ordinal + 1 because SQLite parameters start at 1. A null id leaves
        // parameter 1 unbound, so the row receives a new rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SELLER and BUYER are bound without a null check, and bindString rejects null with
        // IllegalArgumentException. Both must therefore be set before insert or update, matching
        // their NOT NULL columns.
        stmt.bindString(2, entity.getSELLER());
        stmt.bindString(3, entity.getBUYER());
        // TYPE, IM_CONTENT_TYPE, ISOFFLINE and ISUNREAD are primitives, so they are bound on every
        // call.
        stmt.bindLong(4, entity.getTYPE());
 
        String IM_CONTENT = entity.getIM_CONTENT();
        if (IM_CONTENT != null) {
            stmt.bindString(5, IM_CONTENT);
        }
 
        String SEND_TIME = entity.getSEND_TIME();
        if (SEND_TIME != null) {
            stmt.bindString(6, SEND_TIME);
        }
 
        String RECEIVE_TIME = entity.getRECEIVE_TIME();
        if (RECEIVE_TIME != null) {
            stmt.bindString(7, RECEIVE_TIME);
        }
        stmt.bindLong(8, entity.getIM_CONTENT_TYPE());
 
        String FILE_URL = entity.getFILE_URL();
        if (FILE_URL != null) {
            stmt.bindString(9, FILE_URL);
        }
 
        String THUMBNAIL_FILE_URL = entity.getTHUMBNAIL_FILE_URL();
        if (THUMBNAIL_FILE_URL != null) {
            stmt.bindString(10, THUMBNAIL_FILE_URL);
        }
        stmt.bindLong(11, entity.getISOFFLINE());
 
        // bindLong widens the Integer value to long. For example, an OFFLINE_NUM of 3 binds
        // parameter 12 to 3, while null leaves the column NULL.
        Integer OFFLINE_NUM = entity.getOFFLINE_NUM();
        if (OFFLINE_NUM != null) {
            stmt.bindLong(12, OFFLINE_NUM);
        }
        stmt.bindLong(13, entity.getISUNREAD());
 
        String BUYER_EMAIL = entity.getBUYER_EMAIL();
        if (BUYER_EMAIL != null) {
            stmt.bindString(14, BUYER_EMAIL);
        }
 
        String BUYER_NAME = entity.getBUYER_NAME();
        if (BUYER_NAME != null) {
            stmt.bindString(15, BUYER_NAME);
        }
 
        String BUYER_COMPANY = entity.getBUYER_COMPANY();
        if (BUYER_COMPANY != null) {
            stmt.bindString(16, BUYER_COMPANY);
        }
 
        String BUYER_COUNTRY = entity.getBUYER_COUNTRY();
        if (BUYER_COUNTRY != null) {
            stmt.bindString(17, BUYER_COUNTRY);
        }
 
        String BUYER_IP = entity.getBUYER_IP();
        if (BUYER_IP != null) {
            stmt.bindString(18, BUYER_IP);
        }
 
        String BUYER_INPAGE = entity.getBUYER_INPAGE();
        if (BUYER_INPAGE != null) {
            stmt.bindString(19, BUYER_INPAGE);
        }
 
        String BUYER_USEDEVICE = entity.getBUYER_USEDEVICE();
        if (BUYER_USEDEVICE != null) {
            stmt.bindString(20, BUYER_USEDEVICE);
        }
 
        String PRODUCT_ID = entity.getPRODUCT_ID();
        if (PRODUCT_ID != null) {
            stmt.bindString(21, PRODUCT_ID);
        }
 
        String PRODUCT_NAME = entity.getPRODUCT_NAME();
        if (PRODUCT_NAME != null) {
            stmt.bindString(22, PRODUCT_NAME);
        }
 
        String PRODUCT_PIC_URL = entity.getPRODUCT_PIC_URL();
        if (PRODUCT_PIC_URL != null) {
            stmt.bindString(23, PRODUCT_PIC_URL);
        }
 
        String PRODUCT_H5_URL = entity.getPRODUCT_H5_URL();
        if (PRODUCT_H5_URL != null) {
            stmt.bindString(24, PRODUCT_H5_URL);
        }
 
        String CREATE_TIME = entity.getCREATE_TIME();
        if (CREATE_TIME != null) {
            stmt.bindString(25, CREATE_TIME);
        }
 
        String REMARK = entity.getREMARK();
        if (REMARK != null) {
            stmt.bindString(26, REMARK);
        }
 
        // The final parameter, 27, matches column ordinal 26, the last one in Properties.
        Integer UNREADCOUNT = entity.getUNREADCOUNT();
        if (UNREADCOUNT != null) {
            stmt.bindLong(27, UNREADCOUNT);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from column offset + 0. A NULL _id yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TMessage readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so a row can start past column
        // 0. Each field is read at offset plus its ordinal; for example, with offset 5,
        // BUYER_EMAIL (ordinal 13) comes from column 18. Nullable columns check isNull so that
        // missing values come back as null.
        TMessage entity = new TMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // SELLER
            cursor.getString(offset + 2), // BUYER
            cursor.getInt(offset + 3), // TYPE
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // IM_CONTENT
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // SEND_TIME
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // RECEIVE_TIME
            cursor.getInt(offset + 7), // IM_CONTENT_TYPE
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // FILE_URL
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // THUMBNAIL_FILE_URL
            cursor.getInt(offset + 10), // ISOFFLINE
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // OFFLINE_NUM
            cursor.getInt(offset + 12), // ISUNREAD
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // BUYER_EMAIL
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // BUYER_NAME
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // BUYER_COMPANY
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // BUYER_COUNTRY
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // BUYER_IP
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // BUYER_INPAGE
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // BUYER_USEDEVICE
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // PRODUCT_ID
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // PRODUCT_NAME
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // PRODUCT_PIC_URL
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // PRODUCT_H5_URL
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // CREATE_TIME
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // REMARK
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26) // UNREADCOUNT
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TMessage entity, int offset) {
        // Uses the same column mapping as the constructor form but overwrites an existing entity
        // in place, so every field, including id, is replaced from the cursor.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // SELLER and BUYER skip the isNull check because their columns are NOT NULL.
        entity.setSELLER(cursor.getString(offset + 1));
        entity.setBUYER(cursor.getString(offset + 2));
        entity.setTYPE(cursor.getInt(offset + 3));
        entity.setIM_CONTENT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSEND_TIME(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRECEIVE_TIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIM_CONTENT_TYPE(cursor.getInt(offset + 7));
        entity.setFILE_URL(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTHUMBNAIL_FILE_URL(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setISOFFLINE(cursor.getInt(offset + 10));
        entity.setOFFLINE_NUM(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setISUNREAD(cursor.getInt(offset + 12));
        entity.setBUYER_EMAIL(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setBUYER_NAME(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setBUYER_COMPANY(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setBUYER_COUNTRY(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setBUYER_IP(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setBUYER_INPAGE(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setBUYER_USEDEVICE(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setPRODUCT_ID(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setPRODUCT_NAME(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setPRODUCT_PIC_URL(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setPRODUCT_H5_URL(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setCREATE_TIME(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setREMARK(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setUNREADCOUNT(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TMessage entity, long rowId) {
        // rowId is the value SQLite assigned to _id, since an INTEGER PRIMARY KEY column is the
        // rowid. Writing it back lets later updates and deletes find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TMessage entity) {
        // A null entity gives a null key. An entity built without an id also gives null until
        // updateKeyAfterInsert sets one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that TMessage entities may be changed after loading.
        // The setter-based readEntity above fills existing instances in place.
        return true;
    }
    
}
