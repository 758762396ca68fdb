package com.obtania.forummaoyt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TSESSION".
 */
public class TSessionDao extends AbstractDao<TSession, Long> {

    /**
     * Table name used, quoted, by createTable and dropTable.
     */
    public static final String TABLENAME = "TSESSION";

    /**
     * Properties of entity TSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column index. It equals the cursor offset in readEntity and is
         * one less than the bind index in bindValues, so all three must stay in step when a column
         * is added.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SELLER = new Property(1, String.class, "SELLER", false, "SELLER");
        public final static Property BUYER = new Property(2, String.class, "BUYER", false, "BUYER");
        public final static Property CONTENT = new Property(3, String.class, "CONTENT", false, "CONTENT");
        /**
         * Declared boolean but stored as INTEGER; bindValues and readEntity map it to and from
         * 0/1.
         */
        public final static Property HASATTACHMENT = new Property(4, boolean.class, "HASATTACHMENT", false, "HASATTACHMENT");
        public final static Property UNREADCOUNT = new Property(5, int.class, "UNREADCOUNT", false, "UNREADCOUNT");
        public final static Property TIME = new Property(6, String.class, "TIME", false, "TIME");
        /**
         * From here the column name doubles each underscore of the property name, so BUYER_EMAIL
         * is stored as BUYER__EMAIL. Raw SQL must use the column name, not the field name.
         */
        public final static Property BUYER_EMAIL = new Property(7, String.class, "BUYER_EMAIL", false, "BUYER__EMAIL");
        public final static Property BUYER_NAME = new Property(8, String.class, "BUYER_NAME", false, "BUYER__NAME");
        public final static Property BUYER_COMPANY = new Property(9, String.class, "BUYER_COMPANY", false, "BUYER__COMPANY");
        public final static Property BUYER_COUNTRY = new Property(10, String.class, "BUYER_COUNTRY", false, "BUYER__COUNTRY");
        public final static Property BUYER_IP = new Property(11, String.class, "BUYER_IP", false, "BUYER__IP");
        public final static Property BUYER_INPAGE = new Property(12, String.class, "BUYER_INPAGE", false, "BUYER__INPAGE");
        public final static Property BUYER_USEDEVICE = new Property(13, String.class, "BUYER_USEDEVICE", false, "BUYER__USEDEVICE");
        public final static Property PRODUCT_ID = new Property(14, String.class, "PRODUCT_ID", false, "PRODUCT__ID");
        public final static Property PRODUCT_NAME = new Property(15, String.class, "PRODUCT_NAME", false, "PRODUCT__NAME");
        public final static Property PRODUCT_PIC_URL = new Property(16, String.class, "PRODUCT_PIC_URL", false, "PRODUCT__PIC__URL");
        public final static Property PRODUCT_H5_URL = new Property(17, String.class, "PRODUCT_H5_URL", false, "PRODUCT__H5__URL");
    }


    public TSessionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Variant that ties the DAO to a session; the single-argument form has none.
     */
    public TSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // One flag governs the table and both indexes. With true, calling on an existing schema
        // does nothing; with false, it fails if any of the three already exist.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TSESSION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SELLER\" TEXT NOT NULL ," + // 1: SELLER
                "\"BUYER\" TEXT NOT NULL ," + // 2: BUYER
                "\"CONTENT\" TEXT," + // 3: CONTENT
                "\"HASATTACHMENT\" INTEGER NOT NULL ," + // 4: HASATTACHMENT
                "\"UNREADCOUNT\" INTEGER NOT NULL ," + // 5: UNREADCOUNT
                "\"TIME\" TEXT," + // 6: TIME
                "\"BUYER__EMAIL\" TEXT," + // 7: BUYER_EMAIL
                "\"BUYER__NAME\" TEXT," + // 8: BUYER_NAME
                "\"BUYER__COMPANY\" TEXT," + // 9: BUYER_COMPANY
                "\"BUYER__COUNTRY\" TEXT," + // 10: BUYER_COUNTRY
                "\"BUYER__IP\" TEXT," + // 11: BUYER_IP
                "\"BUYER__INPAGE\" TEXT," + // 12: BUYER_INPAGE
                "\"BUYER__USEDEVICE\" TEXT," + // 13: BUYER_USEDEVICE
                "\"PRODUCT__ID\" TEXT," + // 14: PRODUCT_ID
                "\"PRODUCT__NAME\" TEXT," + // 15: PRODUCT_NAME
                "\"PRODUCT__PIC__URL\" TEXT," + // 16: PRODUCT_PIC_URL
                "\"PRODUCT__H5__URL\" TEXT);"); // 17: PRODUCT_H5_URL
        // Indexes on SELLER and BUYER serve lookups by either party. They must come after the
        // table because they reference it.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TSESSION_SELLER ON TSESSION" +
                " (\"SELLER\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_TSESSION_BUYER ON TSESSION" +
                " (\"BUYER\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes with it, so no separate DROP INDEX is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TSESSION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TSession entity) {
        // The statement is reused across entities. Without clearing, a null field left unbound
        // would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        // A null id stays unbound, that is NULL, so SQLite assigns a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // There is no null check here: both columns are NOT NULL, and Android's bindString rejects
        // null with IllegalArgumentException.
        stmt.bindString(2, entity.getSELLER());
        stmt.bindString(3, entity.getBUYER());
 
        // Optional strings are bound only when non-null; the cleared binding stands for NULL.
        String CONTENT = entity.getCONTENT();
        if (CONTENT != null) {
            stmt.bindString(4, CONTENT);
        }
        // true is stored as 1 and false as 0.
        stmt.bindLong(5, entity.getHASATTACHMENT() ? 1L: 0L);
        stmt.bindLong(6, entity.getUNREADCOUNT());
 
        String TIME = entity.getTIME();
        if (TIME != null) {
            stmt.bindString(7, TIME);
        }
 
        String BUYER_EMAIL = entity.getBUYER_EMAIL();
        if (BUYER_EMAIL != null) {
            stmt.bindString(8, BUYER_EMAIL);
        }
 
        String BUYER_NAME = entity.getBUYER_NAME();
        if (BUYER_NAME != null) {
            stmt.bindString(9, BUYER_NAME);
        }
 
        String BUYER_COMPANY = entity.getBUYER_COMPANY();
        if (BUYER_COMPANY != null) {
            stmt.bindString(10, BUYER_COMPANY);
        }
 
        String BUYER_COUNTRY = entity.getBUYER_COUNTRY();
        if (BUYER_COUNTRY != null) {
            stmt.bindString(11, BUYER_COUNTRY);
        }
 
        String BUYER_IP = entity.getBUYER_IP();
        if (BUYER_IP != null) {
            stmt.bindString(12, BUYER_IP);
        }
 
        String BUYER_INPAGE = entity.getBUYER_INPAGE();
        if (BUYER_INPAGE != null) {
            stmt.bindString(13, BUYER_INPAGE);
        }
 
        String BUYER_USEDEVICE = entity.getBUYER_USEDEVICE();
        if (BUYER_USEDEVICE != null) {
            stmt.bindString(14, BUYER_USEDEVICE);
        }
 
        String PRODUCT_ID = entity.getPRODUCT_ID();
        if (PRODUCT_ID != null) {
            stmt.bindString(15, PRODUCT_ID);
        }
 
        String PRODUCT_NAME = entity.getPRODUCT_NAME();
        if (PRODUCT_NAME != null) {
            stmt.bindString(16, PRODUCT_NAME);
        }
 
        String PRODUCT_PIC_URL = entity.getPRODUCT_PIC_URL();
        if (PRODUCT_PIC_URL != null) {
            stmt.bindString(17, PRODUCT_PIC_URL);
        }
 
        String PRODUCT_H5_URL = entity.getPRODUCT_H5_URL();
        if (PRODUCT_H5_URL != null) {
            stmt.bindString(18, PRODUCT_H5_URL);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so one cursor can carry several
        // entities, as in joined queries. Index 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TSession readEntity(Cursor cursor, int offset) {
        // Argument order must follow the Properties ordinals. SELLER and BUYER skip the isNull
        // test because their columns are NOT NULL.
        TSession entity = new TSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // SELLER
            cursor.getString(offset + 2), // BUYER
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // CONTENT
            cursor.getShort(offset + 4) != 0, // HASATTACHMENT
            cursor.getInt(offset + 5), // UNREADCOUNT
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // TIME
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // BUYER_EMAIL
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // BUYER_NAME
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // BUYER_COMPANY
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // BUYER_COUNTRY
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // BUYER_IP
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // BUYER_INPAGE
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // BUYER_USEDEVICE
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // PRODUCT_ID
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // PRODUCT_NAME
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // PRODUCT_PIC_URL
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // PRODUCT_H5_URL
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TSession entity, int offset) {
        // Refills an existing object in place, using the same column mapping as the constructor
        // form; a change to one must be copied to the other.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSELLER(cursor.getString(offset + 1));
        entity.setBUYER(cursor.getString(offset + 2));
        entity.setCONTENT(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Any nonzero stored value becomes true.
        entity.setHASATTACHMENT(cursor.getShort(offset + 4) != 0);
        entity.setUNREADCOUNT(cursor.getInt(offset + 5));
        entity.setTIME(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBUYER_EMAIL(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBUYER_NAME(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBUYER_COMPANY(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBUYER_COUNTRY(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBUYER_IP(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setBUYER_INPAGE(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setBUYER_USEDEVICE(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPRODUCT_ID(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPRODUCT_NAME(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPRODUCT_PIC_URL(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setPRODUCT_H5_URL(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TSession entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the row id returned by the insert is the key. Writing it
        // back lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TSession entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true marks this entity as updatable by the base class.
        return true;
    }
    
}
