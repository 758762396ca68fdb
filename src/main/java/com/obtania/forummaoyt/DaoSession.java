/*
 * Gives one set of the four DAOs that share a database and an identity scope. The constructor
 * clones each registered config before setting its identity scope, so sessions made from the same
 * DaoMaster keep separate caches. It then builds each DAO and registers it under its entity class.
 * clear empties those caches without touching the database.
 */
package com.obtania.forummaoyt;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tMessageDaoConfig;
    private final DaoConfig tMessage2DaoConfig;
    private final DaoConfig tSessionDaoConfig;
    private final DaoConfig tSession2DaoConfig;

    private final TMessageDao tMessageDao;
    private final TMessage2Dao tMessage2Dao;
    private final TSessionDao tSessionDao;
    private final TSession2Dao tSession2Dao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map returns null for a class that was never registered. Each DAO class here must
        // therefore also be registered in the DaoMaster constructor, or this line throws
        // NullPointerException.
        tMessageDaoConfig = daoConfigMap.get(TMessageDao.class).clone();
        tMessageDaoConfig.initIdentityScope(type);

        tMessage2DaoConfig = daoConfigMap.get(TMessage2Dao.class).clone();
        tMessage2DaoConfig.initIdentityScope(type);

        tSessionDaoConfig = daoConfigMap.get(TSessionDao.class).clone();
        tSessionDaoConfig.initIdentityScope(type);

        tSession2DaoConfig = daoConfigMap.get(TSession2Dao.class).clone();
        tSession2DaoConfig.initIdentityScope(type);

        tMessageDao = new TMessageDao(tMessageDaoConfig, this);
        tMessage2Dao = new TMessage2Dao(tMessage2DaoConfig, this);
        tSessionDao = new TSessionDao(tSessionDaoConfig, this);
        tSession2Dao = new TSession2Dao(tSession2DaoConfig, this);

        // Registering by entity class lets the generic session methods pick the right DAO for an
        // entity object.
        registerDao(TMessage.class, tMessageDao);
        registerDao(TMessage2.class, tMessage2Dao);
        registerDao(TSession.class, tSessionDao);
        registerDao(TSession2.class, tSession2Dao);
    }
    
    public void clear() {
        tMessageDaoConfig.getIdentityScope().clear();
        tMessage2DaoConfig.getIdentityScope().clear();
        tSessionDaoConfig.getIdentityScope().clear();
        tSession2DaoConfig.getIdentityScope().clear();
    }

    public TMessageDao getTMessageDao() {
        return tMessageDao;
    }

    public TMessage2Dao getTMessage2Dao() {
        return tMessage2Dao;
    }

    public TSessionDao getTSessionDao() {
        return tSessionDao;
    }

    public TSession2Dao getTSession2Dao() {
        return tSession2Dao;
    }

}
