/*
 * Builds and versions the local SQLite schema for four entity tables through greenDAO. The static
 * create and drop helpers handle the four tables in a fixed order. OpenHelper creates them for a
 * new database at schema version 5, and DevOpenHelper decides on upgrade whether the old tables
 * survive. The constructor registers the same four DAO classes, and each newSession call hands the
 * shared config map to a fresh DaoSession.
 */
package com.obtania.forummaoyt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** Master of DAO (schema version 5): knows all DAOs. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so a database stored with a lower version triggers onUpgrade
     * when it is first opened.
     */
    public static final int SCHEMA_VERSION = 5;

    /**
     * Set to true only by an upgrade from version 3. Nothing in this class clears it, so it stays
     * true for the rest of the process.
     */
    public static boolean backup=false;
    /**
     * Set to true only by an upgrade from version 4, and likewise never cleared here.
     */
    public static boolean backup_session=false;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TMessageDao.createTable(db, ifNotExists);
        TMessage2Dao.createTable(db, ifNotExists);
        TSessionDao.createTable(db, ifNotExists);
        TSession2Dao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TMessageDao.dropTable(db, ifExists);
        TMessage2Dao.dropTable(db, ifExists);
        TSessionDao.dropTable(db, ifExists);
        TSession2Dao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing true lets onUpgrade reuse this method on a database whose old tables are
            // kept, so only the missing tables are created.
            createAllTables(db, true);
        }
    }

    /** Upgrading from version 3 or 4 keeps the old tables and flags a backup; any other version drops all tables. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion
                    + " by dropping all tables");
            // For example, 4 to 5 sets backup_session and 3 to 5 sets backup, and both keep their
            // rows. An upgrade from 2 to 5 wipes every table and its data before recreating them.
            if (oldVersion == 4) {
                backup_session = true;
                onCreate(db);
            } else if (oldVersion==3){
                backup = true;
                onCreate(db);
            }else {
                dropAllTables(db, true);
                onCreate(db);
            }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TMessageDao.class);
        registerDaoClass(TMessage2Dao.class);
        registerDaoClass(TSessionDao.class);
        registerDaoClass(TSession2Dao.class);
    }

    public DaoSession newSession() {
        // With the Session identity scope, a row loaded twice by key in one session comes back as
        // the same object until clear is called.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
