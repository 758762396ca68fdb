/*
 * Stores one signed-in user's messages, chat sessions and contacts in a private SQLite file,
 * behind a singleton. initDbHelp must set it up before any read or write does anything. Every
 * public method gets the helper through getReadableDb or getWritableDb, which read the shared
 * volatile field once, so a call racing with close() sees either an open helper or null. Writes
 * share one upsert pattern: update by the row's natural key (peer id, session key, or session key
 * plus msgId), insert only when nothing matched, and write the row id back onto the entity. Batch
 * writers run the same private writer inside one transaction, and readers turn each cursor row
 * back into an entity through the read helpers.
 */
package com.bradanex.protobuf.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.MixMessage;
import com.bradanex.protobuf.imservice.entity.RedpackageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.utils.Logger;
import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * @desc 本地数据库：消息、最近会话、联系人，每个登录用户一个库（im_<loginId>.db）
 * openHelper is null until initDbHelp() opens the database of the logged-in user (and again after
 * close()); while it is null every read gives an empty result (null for a single row) and every
 * write is dropped. All SQL takes its values as parameters.
 * Messages come back typed by displayType (TextMessage, ImageMessage, AudioMessage, MixMessage,
 * RedpackageMessage, SystemMessage, RichTextMessage, VideoMessage; a plain MessageEntity for any
 * other type). A message is stored through getContent(), which the typed messages override with
 * their stored form.
 */
public class DBInterface {

    private static Logger logger = Logger.getLogger(DBInterface.class);

    /**
     * The file name joins these around the login id, so user 42 gets im_42.db and each account's
     * data stays in its own file.
     */
    private static final String DB_NAME_PREFIX = "im_";
    private static final String DB_NAME_SUFFIX = ".db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
     * onUpgrade run on existing files, while new files go through onCreate.
     */
    private static final int DB_VERSION = 1;

    /**
     * Package-visible rather than private, so other classes in this package can name the tables.
     */
    static final String TABLE_MESSAGE = "message";
    static final String TABLE_SESSION = "session";
    static final String TABLE_USER = "user_info";

    /**
     * Row id of all three tables; the entities' id maps to it, and the writers use it to tell a
     * stored entity from a new one.
     */
    private static final String COL_ID = "_id";

    // message
    private static final String M_MSG_ID = "msg_id";
    private static final String M_FROM_ID = "from_id";
    private static final String M_TO_ID = "to_id";
    /**
     * Messages of one conversation share this key; it is not unique in the table, since the
     * message writer itself looks up duplicates by this key and msg_id together.
     */
    private static final String M_SESSION_KEY = "session_key";
    private static final String M_CONTENT = "content";
    private static final String M_MSG_TYPE = "msg_type";
    /**
     * Picks the typed class in toTypedMessage; values 1 and 4 are the only ones searchHistoryMsg
     * looks at.
     */
    private static final String M_DISPLAY_TYPE = "display_type";
    private static final String M_STATUS = "status";
    /**
     * Sort key for history together with msg_id, which breaks ties between messages with the same
     * created value.
     */
    private static final String M_CREATED = "created";
    private static final String M_UPDATED = "updated";
    private static final String M_FROM_USERNAME = "from_username";
    private static final String M_EVENT_ID = "event_id";
    private static final String M_FLAG = "flag";
    private static final String M_EXTRA_INFO = "extra_info";

    // session
    private static final String S_SESSION_KEY = "session_key";
    private static final String S_PEER_ID = "peer_id";
    private static final String S_PEER_TYPE = "peer_type";
    private static final String S_LATEST_MSG_TYPE = "latest_msg_type";
    private static final String S_LATEST_MSG_ID = "latest_msg_id";
    private static final String S_LATEST_MSG_DATA = "latest_msg_data";
    private static final String S_TALK_ID = "talk_id";
    private static final String S_CREATED = "created";
    private static final String S_UPDATED = "updated";
    private static final String S_EVENT_ID = "event_id";
    private static final String S_FLAG = "flag";
    private static final String S_DEVICE = "device";
    /**
     * These three columns are the only nullable integers of the session table, so they travel as
     * Integer and null is kept apart from 0.
     */
    private static final String S_SHIELD_STATUS = "shield_status";
    private static final String S_PUSH_SHIELD_STATUS = "push_shield_status";
    private static final String S_TOPPING_TIME = "topping_time";

    // user
    private static final String U_PEER_ID = "peer_id";
    private static final String U_MAIN_NAME = "main_name";
    private static final String U_REAL_NAME = "real_name";
    /**
     * Not given by the caller: writeUser derives it from the main name on every write, and user
     * lists sort by it.
     */
    private static final String U_PINYIN_NAME = "pinyin_name";
    private static final String U_AVATAR = "avatar";
    private static final String U_EMAIL = "email";
    private static final String U_PHONE = "phone";
    private static final String U_GENDER = "gender";
    private static final String U_BIRTHDAY = "birthday";
    /**
     * Listed by getCountry, which skips null, empty and the literal text NULL.
     */
    private static final String U_USER_ADDRESS = "user_address";
    private static final String U_ONLINE_STATUS = "online_status";
    /**
     * getCountry matches this against the app id it is given.
     */
    private static final String U_FLAG = "flag";
    private static final String U_CREATED = "created";
    private static final String U_UPDATED = "updated";

    /**
     * Created on the first call of instance() and kept for the life of the process.
     */
    private static DBInterface instance;

    /** Database of the logged-in user; null when none is open. */
    public volatile SQLiteOpenHelper openHelper;

    /**
     * Id of the user whose database openHelper holds, 0 when none. Only the synchronized
     * initDbHelp and close touch it, which lets a repeated initDbHelp for the same user keep the
     * open file.
     */
    private int loginUserId = 0;

    /**
     * Synchronized so two first calls cannot both create an instance.
     */
    public static synchronized DBInterface instance() {
        if (instance == null) {
            instance = new DBInterface();
        }
        return instance;
    }

    private DBInterface() {
    }

    /**
     * Opens the database of this user (creating it the first time). The same user keeps the open
     * database; another user closes the previous one first.
     */
    public synchronized void initDbHelp(Context ctx, int loginId) {
        // Refuses a null context and any loginId of 0 or below rather than opening a file such as
        // im_0.db for a logged-out state.
        if (ctx == null || loginId <= 0) {
            throw new RuntimeException("#DBInterface# init DB exception: ctx is null or loginId is " + loginId);
        }
        // Same user and a helper already in place: return at once, so repeated calls do not close
        // and reopen the file.
        if (openHelper != null && loginUserId == loginId) {
            return;
        }
        // Releases the previous user's file and resets loginUserId before the new helper is
        // assigned, so two helpers are never held at once.
        close();
        logger.i("DB init,loginId:%d", loginId);
        // The helper keeps its context for as long as the database stays open, so the application
        // context is taken over one tied to a screen. The passed context is used only when no
        // application context exists.
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Constructing the helper does not touch the file. SQLiteOpenHelper creates or opens it,
        // running onCreate the first time, on the first getReadableDatabase or getWritableDatabase
        // call.
        openHelper = new DBOpenHelper(appContext, DB_NAME_PREFIX + loginId + DB_NAME_SUFFIX);
        loginUserId = loginId;
    }

    /**
     * Closes the database (logout); reads give empty results afterwards.
     */
    public synchronized void close() {
        // With nothing open this only resets loginUserId, so initDbHelp can call it
        // unconditionally.
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        loginUserId = 0;
    }

    private SQLiteDatabase getReadableDb() {
        // The volatile field is read once into a local, so a close() on another thread between the
        // null check and the call cannot turn this into a NullPointerException.
        SQLiteOpenHelper helper = openHelper;
        if (helper == null) {
            return null;
        }
        try {
            return helper.getReadableDatabase();
        } catch (SQLiteException e) {
            logger.e("DB#open for read failed: %s", e.toString());
            return null;
        }
    }

    private SQLiteDatabase getWritableDb() {
        // Same single read of the field as in getReadableDb, for the same reason.
        SQLiteOpenHelper helper = openHelper;
        if (helper == null) {
            return null;
        }
        try {
            return helper.getWritableDatabase();
        } catch (SQLiteException e) {
            logger.e("DB#open for write failed: %s", e.toString());
            return null;
        }
    }

    /* ---------------------------------- user ---------------------------------- */

    /**
     * The stored entry of the logged-in user (looked up by user id like any contact).
     */
    public UserEntity getByLoginId(int loginId) {
        return getByUserPeerid(loginId);
    }

    public UserEntity getByUserPeerid(int peerId) {
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return null;
        }
        // peer_id is UNIQUE, so the limit only stops the scan early; String.valueOf turns the id
        // into the bound text argument.
        Cursor cursor = db.query(TABLE_USER, null, U_PEER_ID + "=?",
                new String[]{String.valueOf(peerId)}, null, null, null, "1");
        try {
            // readUser can throw on a missing column, and the finally still closes the cursor.
            return cursor.moveToFirst() ? readUser(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public List<UserEntity> loadAllUsers() {
        List<UserEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return list;
        }
        // Ordering by the derived pinyin name puts Chinese and Latin names in one alphabetical
        // order, e.g. 张三 (zhangsan) comes after Tom (tom).
        Cursor cursor = db.query(TABLE_USER, null, null, null, null, null, U_PINYIN_NAME);
        try {
            while (cursor.moveToNext()) {
                list.add(readUser(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Stores the user, replacing the stored entry with the same user id.
     */
    public void insertOrUpdateUser(UserEntity entity) {
        SQLiteDatabase db = getWritableDb();
        // A null entity is dropped without error, like every write while no database is open.
        if (db == null || entity == null) {
            return;
        }
        writeUser(db, entity);
    }

    public void batchInsertOrUpdateUser(List<UserEntity> entityList) {
        SQLiteDatabase db = getWritableDb();
        if (db == null || entityList == null || entityList.isEmpty()) {
            return;
        }
        // One transaction covers the whole list, which is much faster than a commit per row. If
        // any row throws, endTransaction runs without setTransactionSuccessful and none of the
        // list is kept. Null entries are simply skipped.
        db.beginTransaction();
        try {
            for (UserEntity entity : entityList) {
                if (entity != null) {
                    writeUser(db, entity);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upsert keyed on the peer id, which is UNIQUE in the table: update first, and insert only
     * when no row matched.
     */
    private void writeUser(SQLiteDatabase db, UserEntity entity) {
        ContentValues values = new ContentValues();
        values.put(U_PEER_ID, entity.getPeerId());
        values.put(U_MAIN_NAME, entity.getMainName());
        values.put(U_REAL_NAME, entity.getRealName());
        // Recomputed from the main name on every write, so the search and sort key follows a
        // renamed user; a null or empty name gives "".
        values.put(U_PINYIN_NAME, toPinyin(entity.getMainName()));
        values.put(U_AVATAR, entity.getAvatar());
        values.put(U_EMAIL, entity.getEmail());
        values.put(U_PHONE, entity.getPhone());
        values.put(U_GENDER, entity.getGender());
        values.put(U_BIRTHDAY, entity.getBirthday());
        values.put(U_USER_ADDRESS, entity.getUserAddress());
        // The ternaries turn a null status or flag into 0, because these columns are NOT NULL and
        // an explicit null in ContentValues would make the write fail.
        values.put(U_ONLINE_STATUS, entity.getOnlineStatus() == null ? 0 : entity.getOnlineStatus());
        values.put(U_FLAG, entity.getFlag() == null ? 0 : entity.getFlag());
        values.put(U_CREATED, entity.getCreated());
        values.put(U_UPDATED, entity.getUpdated());
        // Gives the number of rows changed: 0 for a new user, otherwise 1 because of the unique
        // key.
        int rows = db.update(TABLE_USER, values, U_PEER_ID + "=?", new String[]{String.valueOf(entity.getPeerId())});
        if (rows <= 0) {
            // SQLiteDatabase.insert returns -1 on failure, so the entity keeps its old id unless a
            // row was really added.
            long id = db.insert(TABLE_USER, null, values);
            if (id >= 0) {
                entity.setId(id);
            }
        } else if (entity.getId() == null) {
            // An existing row was updated but the entity came without a row id, so the id is read
            // back by peer id, leaving the entity the same as after an insert.
            entity.setId(queryLong(db, "SELECT " + COL_ID + " FROM " + TABLE_USER + " WHERE " + U_PEER_ID + "=?",
                    String.valueOf(entity.getPeerId())));
        }
    }

    /**
     * Users whose nickname, account name, e-mail or the pinyin of the nickname contains the key
     * (letters in any case). The screens pass the pinyin of what was typed, so "张" finds "张三"
     * through "zhang" and "tom" finds "Tom". An empty key finds nobody.
     */
    public List<UserEntity> searchUser(String key) {
        List<UserEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null || TextUtils.isEmpty(key)) {
            return list;
        }
        // The key's wildcard characters are escaped, so a key such as "a_b" matches only the text
        // a_b and not aXb.
        String like = likeArg(key);
        // Each LIKE names the backslash as its escape, matching likeArg. SQLite's LIKE ignores
        // case only for ASCII letters, so "tom" finds "Tom", but other scripts get no case
        // folding.
        String where = U_MAIN_NAME + " LIKE ? ESCAPE '\\' OR " + U_REAL_NAME + " LIKE ? ESCAPE '\\' OR "
                + U_EMAIL + " LIKE ? ESCAPE '\\' OR " + U_PINYIN_NAME + " LIKE ? ESCAPE '\\'";
        // The same pattern is bound to all four placeholders, and results come in the same order
        // as loadAllUsers.
        Cursor cursor = db.query(TABLE_USER, null, where, new String[]{like, like, like, like},
                null, null, U_PINYIN_NAME);
        try {
            while (cursor.moveToNext()) {
                list.add(readUser(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The countries (user address) of the stored users of this app id, each once, sorted. Empty
     * values and the server's "NULL" are left out.
     */
    public List<String> getCountry(int appId) {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return list;
        }
        // DISTINCT gives each address once even when many users share it, and ORDER BY sorts them
        // as text. The other conditions keep rows of this app id only and drop null, empty and
        // NULL entries.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + U_USER_ADDRESS + " FROM " + TABLE_USER
                        + " WHERE " + U_FLAG + "=? AND " + U_USER_ADDRESS + " IS NOT NULL AND "
                        + U_USER_ADDRESS + "<>'' AND " + U_USER_ADDRESS + "<>'NULL' ORDER BY " + U_USER_ADDRESS,
                new String[]{String.valueOf(appId)});
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the only selected column, the address.
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads columns by name, so the select list may come in any order; getColumnIndexOrThrow
     * throws IllegalArgumentException when a column is absent. Text columns may come back null,
     * while the integer columns read here are NOT NULL, so getInt always sees a stored number.
     */
    private UserEntity readUser(Cursor cursor) {
        UserEntity entity = new UserEntity();
        entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        entity.setPeerId(cursor.getInt(cursor.getColumnIndexOrThrow(U_PEER_ID)));
        entity.setMainName(getString(cursor, U_MAIN_NAME));
        entity.setRealName(getString(cursor, U_REAL_NAME));
        entity.setAvatar(getString(cursor, U_AVATAR));
        entity.setEmail(getString(cursor, U_EMAIL));
        entity.setPhone(getString(cursor, U_PHONE));
        entity.setGender(cursor.getInt(cursor.getColumnIndexOrThrow(U_GENDER)));
        entity.setBirthday(getString(cursor, U_BIRTHDAY));
        entity.setUserAddress(getString(cursor, U_USER_ADDRESS));
        entity.setOnlineStatus(cursor.getInt(cursor.getColumnIndexOrThrow(U_ONLINE_STATUS)));
        entity.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow(U_FLAG)));
        entity.setCreated(cursor.getInt(cursor.getColumnIndexOrThrow(U_CREATED)));
        entity.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow(U_UPDATED)));
        return entity;
    }

    /* --------------------------------- session -------------------------------- */

    /**
     * All sessions, most recently updated first.
     */
    public List<SessionEntity> loadAllSession() {
        List<SessionEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return list;
        }
        // Sorted by updated, largest first; rows with equal values come in no set order.
        Cursor cursor = db.query(TABLE_SESSION, null, null, null, null, null, S_UPDATED + " DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(readSession(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public SessionEntity getSessionBySessionKey(String sessionKey) {
        SQLiteDatabase db = getReadableDb();
        // Android does not allow a null selection argument to be bound, so a null key returns null
        // at once.
        if (db == null || sessionKey == null) {
            return null;
        }
        Cursor cursor = db.query(TABLE_SESSION, null, S_SESSION_KEY + "=?", new String[]{sessionKey},
                null, null, null, "1");
        try {
            return cursor.moveToFirst() ? readSession(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the session, replacing the stored one with the same session key.
     */
    public void insertOrUpdateSession(SessionEntity entity) {
        SQLiteDatabase db = getWritableDb();
        // The session key is both the upsert key and a NOT NULL column, so a session without one
        // is dropped rather than written.
        if (db == null || entity == null || entity.getSessionKey() == null) {
            return;
        }
        writeSession(db, entity);
    }

    public void batchInsertOrUpdateSession(List<SessionEntity> entityList) {
        SQLiteDatabase db = getWritableDb();
        if (db == null || entityList == null || entityList.isEmpty()) {
            return;
        }
        // Same all-or-nothing transaction as the user batch; entries without a key are skipped.
        db.beginTransaction();
        try {
            for (SessionEntity entity : entityList) {
                if (entity != null && entity.getSessionKey() != null) {
                    writeSession(db, entity);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSession(String sessionKey) {
        SQLiteDatabase db = getWritableDb();
        if (db == null || sessionKey == null) {
            return;
        }
        // Removes only the session row; the conversation's rows in the message table stay stored
        // and can still be read by session key.
        db.delete(TABLE_SESSION, S_SESSION_KEY + "=?", new String[]{sessionKey});
    }

    /**
     * Upsert on the UNIQUE session key, with the same update-then-insert steps as writeUser.
     */
    private void writeSession(SQLiteDatabase db, SessionEntity entity) {
        ContentValues values = new ContentValues();
        values.put(S_SESSION_KEY, entity.getSessionKey());
        values.put(S_PEER_ID, entity.getPeerId());
        values.put(S_PEER_TYPE, entity.getPeerType());
        values.put(S_LATEST_MSG_TYPE, entity.getLatestMsgType());
        values.put(S_LATEST_MSG_ID, entity.getLatestMsgId());
        values.put(S_LATEST_MSG_DATA, entity.getLatestMsgData());
        values.put(S_TALK_ID, entity.getTalkId());
        values.put(S_CREATED, entity.getCreated());
        values.put(S_UPDATED, entity.getUpdated());
        values.put(S_EVENT_ID, entity.getEventid());
        values.put(S_FLAG, entity.getFlag());
        values.put(S_DEVICE, entity.getDevice());
        // These three may be null; the columns allow it, and readSession reads them back through
        // getInteger so the null survives the round trip.
        values.put(S_SHIELD_STATUS, entity.getShieldstatus());
        values.put(S_PUSH_SHIELD_STATUS, entity.getPushshieldstatus());
        values.put(S_TOPPING_TIME, entity.getToppingtime());
        // At most one row changes, because session_key is UNIQUE.
        int rows = db.update(TABLE_SESSION, values, S_SESSION_KEY + "=?", new String[]{entity.getSessionKey()});
        if (rows <= 0) {
            long id = db.insert(TABLE_SESSION, null, values);
            if (id >= 0) {
                entity.setId(id);
            }
        } else if (entity.getId() == null) {
            // As in writeUser, the row id is fetched when an update hit a row but the entity had
            // no id.
            entity.setId(queryLong(db, "SELECT " + COL_ID + " FROM " + TABLE_SESSION + " WHERE " + S_SESSION_KEY + "=?",
                    entity.getSessionKey()));
        }
    }

    private SessionEntity readSession(Cursor cursor) {
        SessionEntity entity = new SessionEntity();
        entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        entity.setSessionKey(getString(cursor, S_SESSION_KEY));
        entity.setPeerId(cursor.getInt(cursor.getColumnIndexOrThrow(S_PEER_ID)));
        entity.setPeerType(cursor.getInt(cursor.getColumnIndexOrThrow(S_PEER_TYPE)));
        entity.setLatestMsgType(cursor.getInt(cursor.getColumnIndexOrThrow(S_LATEST_MSG_TYPE)));
        entity.setLatestMsgId(cursor.getInt(cursor.getColumnIndexOrThrow(S_LATEST_MSG_ID)));
        entity.setLatestMsgData(getString(cursor, S_LATEST_MSG_DATA));
        entity.setTalkId(cursor.getInt(cursor.getColumnIndexOrThrow(S_TALK_ID)));
        entity.setCreated(cursor.getInt(cursor.getColumnIndexOrThrow(S_CREATED)));
        entity.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow(S_UPDATED)));
        entity.setEventid(cursor.getInt(cursor.getColumnIndexOrThrow(S_EVENT_ID)));
        entity.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow(S_FLAG)));
        entity.setDevice(cursor.getInt(cursor.getColumnIndexOrThrow(S_DEVICE)));
        entity.setShieldstatus(getInteger(cursor, S_SHIELD_STATUS));
        entity.setPushshieldstatus(getInteger(cursor, S_PUSH_SHIELD_STATUS));
        entity.setToppingtime(getInteger(cursor, S_TOPPING_TIME));
        return entity;
    }

    /* --------------------------------- message -------------------------------- */

    /**
     * Stores the message and gives its row id (also set on the entity), -1 when nothing was
     * stored. A message with a row id updates that row; one without it replaces a stored message
     * with the same session key and msgId (a message received twice), or is added.
     */
    public long insertOrUpdateMessage(MessageEntity entity) {
        SQLiteDatabase db = getWritableDb();
        // -1 matches what SQLiteDatabase.insert returns on failure, so callers test one value for
        // both cases.
        if (db == null || entity == null) {
            return -1;
        }
        return writeMessage(db, entity);
    }

    public void batchInsertOrUpdateMessage(List<MessageEntity> entityList) {
        SQLiteDatabase db = getWritableDb();
        if (db == null || entityList == null || entityList.isEmpty()) {
            return;
        }
        // Same transaction pattern as the other batch writers; row ids are still set on each
        // entity as it is written.
        db.beginTransaction();
        try {
            for (MessageEntity entity : entityList) {
                if (entity != null) {
                    writeMessage(db, entity);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Three paths in order: a known row id is updated; otherwise a row with the same session key
     * and msgId is updated; otherwise a new row is inserted.
     */
    private long writeMessage(SQLiteDatabase db, MessageEntity entity) {
        ContentValues values = new ContentValues();
        values.put(M_MSG_ID, entity.getMsgId());
        values.put(M_FROM_ID, entity.getFromId());
        values.put(M_TO_ID, entity.getToId());
        values.put(M_SESSION_KEY, entity.getSessionKey());
        values.put(M_CONTENT, entity.getContent());
        values.put(M_MSG_TYPE, entity.getMsgType());
        values.put(M_DISPLAY_TYPE, entity.getDisplayType());
        values.put(M_STATUS, entity.getStatus());
        values.put(M_CREATED, entity.getCreated());
        values.put(M_UPDATED, entity.getUpdated());
        values.put(M_FROM_USERNAME, entity.getFromusername());
        values.put(M_EVENT_ID, entity.getEventid());
        values.put(M_FLAG, entity.getFlag());
        values.put(M_EXTRA_INFO, entity.getExtraInfo());

        // If the entity has a row id but no row has it any more, the update changes nothing and
        // the code goes on to insert. E.g. id 10 whose row was deleted ends up as a new row such
        // as 57, and the entity's id becomes 57.
        Long id = entity.getId();
        if (id != null && db.update(TABLE_MESSAGE, values, COL_ID + "=?", new String[]{String.valueOf(id)}) > 0) {
            return id;
        }
        // The duplicate lookup runs only for entities without a row id and with a session key; a
        // null session key always inserts.
        if (id == null && entity.getSessionKey() != null) {
            // E.g. msgId 305 in session "1_20" arriving twice: the second write finds the first
            // row's id here and overwrites that row instead of adding a copy.
            long existing = queryLong(db, "SELECT " + COL_ID + " FROM " + TABLE_MESSAGE + " WHERE "
                            + M_SESSION_KEY + "=? AND " + M_MSG_ID + "=? LIMIT 1",
                    entity.getSessionKey(), String.valueOf(entity.getMsgId()));
            if (existing >= 0) {
                db.update(TABLE_MESSAGE, values, COL_ID + "=?", new String[]{String.valueOf(existing)});
                entity.setId(existing);
                return existing;
            }
        }
        // Returns -1 on failure, leaving the entity's id as it was.
        long newId = db.insert(TABLE_MESSAGE, null, values);
        if (newId >= 0) {
            entity.setId(newId);
        }
        return newId;
    }

    /**
     * The latest count messages of the session, oldest first.
     */
    public List<MessageEntity> getHistoryMsg(String sessionKey, int count) {
        List<MessageEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null || sessionKey == null || count <= 0) {
            return list;
        }
        // Newest first with a limit picks the latest count rows; e.g. count 20 with 50 stored
        // gives the 20 newest. msg_id breaks ties within one created value.
        Cursor cursor = db.query(TABLE_MESSAGE, null, M_SESSION_KEY + "=?", new String[]{sessionKey},
                null, null, M_CREATED + " DESC, " + M_MSG_ID + " DESC", String.valueOf(count));
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        // Reversed so the caller gets ascending order, oldest of the picked rows first.
        Collections.reverse(list);
        return list;
    }

    /**
     * Up to count messages of the session older than the given one (earlier created, or same
     * second and smaller msgId), oldest first; for paging back from the top of a chat.
     */
    public List<MessageEntity> getHistoryMsg(String sessionKey, int lastMsgId, int lastCreateTime, int count) {
        List<MessageEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null || sessionKey == null || count <= 0) {
            return list;
        }
        // Keyset paging on (created, msg_id). With lastCreateTime 1000 and lastMsgId 77 it keeps
        // rows created before 1000, plus rows at 1000 with msgId below 77, so a page boundary
        // inside one second neither repeats nor skips a message. The index on session_key,
        // created, msg_id serves this filter and order.
        String where = M_SESSION_KEY + "=? AND (" + M_CREATED + "<? OR (" + M_CREATED + "=? AND " + M_MSG_ID + "<?))";
        // The numbers are bound as text; SQLite applies the columns' INTEGER affinity to the
        // parameters, so they compare as numbers rather than as strings.
        String created = String.valueOf(lastCreateTime);
        Cursor cursor = db.query(TABLE_MESSAGE, null, where,
                new String[]{sessionKey, created, created, String.valueOf(lastMsgId)},
                null, null, M_CREATED + " DESC, " + M_MSG_ID + " DESC", String.valueOf(count));
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        Collections.reverse(list);
        return list;
    }

    public MessageEntity getMessageByMsgId(String sessionKey, int msgId) {
        SQLiteDatabase db = getReadableDb();
        if (db == null || sessionKey == null) {
            return null;
        }
        // The limit takes the first row if several share the session key and msgId.
        Cursor cursor = db.query(TABLE_MESSAGE, null, M_SESSION_KEY + "=? AND " + M_MSG_ID + "=?",
                new String[]{sessionKey, String.valueOf(msgId)}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? readMessage(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Text messages (plain text and text with pictures) containing the key, newest first. An
     * empty key finds nothing.
     */
    public List<MessageEntity> searchHistoryMsg(String key) {
        List<MessageEntity> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        if (db == null || TextUtils.isEmpty(key)) {
            return list;
        }
        // Display types 1 and 4 are the two that toTypedMessage turns into TextMessage and
        // MixMessage, and the match runs on the stored content across all sessions. These numbers
        // are literals here, so a change to those type values has to be made in both places.
        String where = M_DISPLAY_TYPE + " IN (1,4) AND " + M_CONTENT + " LIKE ? ESCAPE '\\'";
        // likeArg escapes the key, so a % or _ typed by the user matches only itself.
        Cursor cursor = db.query(TABLE_MESSAGE, null, where, new String[]{likeArg(key)},
                null, null, M_CREATED + " DESC, " + M_MSG_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Builds the plain entity from the row, then hands it to toTypedMessage; every message reader
     * goes through here, so each returns typed messages.
     */
    private MessageEntity readMessage(Cursor cursor) {
        MessageEntity entity = new MessageEntity();
        entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        entity.setMsgId(cursor.getInt(cursor.getColumnIndexOrThrow(M_MSG_ID)));
        entity.setFromId(cursor.getInt(cursor.getColumnIndexOrThrow(M_FROM_ID)));
        entity.setToId(cursor.getInt(cursor.getColumnIndexOrThrow(M_TO_ID)));
        entity.setSessionKey(getString(cursor, M_SESSION_KEY));
        entity.setContent(getString(cursor, M_CONTENT));
        entity.setMsgType(cursor.getInt(cursor.getColumnIndexOrThrow(M_MSG_TYPE)));
        entity.setDisplayType(cursor.getInt(cursor.getColumnIndexOrThrow(M_DISPLAY_TYPE)));
        entity.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(M_STATUS)));
        entity.setCreated(cursor.getInt(cursor.getColumnIndexOrThrow(M_CREATED)));
        entity.setUpdated(cursor.getInt(cursor.getColumnIndexOrThrow(M_UPDATED)));
        entity.setFromusername(getString(cursor, M_FROM_USERNAME));
        entity.setEventid(cursor.getInt(cursor.getColumnIndexOrThrow(M_EVENT_ID)));
        entity.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow(M_FLAG)));
        entity.setExtraInfo(getString(cursor, M_EXTRA_INFO));
        return toTypedMessage(entity);
    }

    /**
     * The typed message for a stored row, by its display type.
     */
    private static MessageEntity toTypedMessage(MessageEntity entity) {
        // Each listed value gives the parseFromDB result of its class; 5 and any other value
        // without a case return the plain entity unchanged.
        switch (entity.getDisplayType()) {
            case 1:
                return TextMessage.parseFromDB(entity);
            case 2:
                return ImageMessage.parseFromDB(entity);
            case 3:
                return AudioMessage.parseFromDB(entity);
            case 4:
                return MixMessage.parseFromDB(entity);
            case 6:
                return RedpackageMessage.parseFromDB(entity);
            case 7:
                return SystemMessage.parseFromDB(entity);
            case 8:
                return RichTextMessage.parseFromDB(entity);
            case 9:
                return VideoMessage.parseFromDB(entity);
            default:
                return entity;
        }
    }

    /* ---------------------------------- helpers ------------------------------- */

    private static String getString(Cursor cursor, String column) {
        // Returns null for a NULL column and throws when the column is not in the cursor.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Checks isNull first because getInt gives 0 for NULL, which would make a stored null look
     * like 0.
     */
    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /** First column of the first row as a number, -1 when there is no row. */
    private static long queryLong(SQLiteDatabase db, String sql, String... args) {
        // Arguments bind as text like everywhere else in this class, and the cursor is closed in
        // finally.
        Cursor cursor = db.rawQuery(sql, args);
        try {
            // -1 cannot be a real row id, since AUTOINCREMENT ids start at 1, so callers test the
            // result with >= 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** "%key%" with LIKE's own characters (%, _ and the escape \) escaped. */
    private static String likeArg(String key) {
        // The backslash is doubled first; done later, it would also double the backslashes just
        // added before % and _. E.g. "50%" becomes "%50\%%".
        String escaped = key.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }

    /** Lower-case pinyin of a name without separators ("张三" -> "zhangsan"); other text lower-cased. */
    private static String toPinyin(String name) {
        // A null or empty name gives "", so the pinyin column is never NULL and such users sort
        // first.
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        try {
            // The empty separator joins the syllables into one word. Locale.US keeps the
            // lower-casing the same whatever the device language, e.g. it avoids the Turkish
            // dotless i.
            return Pinyin.toPinyin(name, "").toLowerCase(Locale.US);
        } catch (RuntimeException e) {
            // If the library throws, the name is still stored lower-cased, so searching and
            // sorting keep working on its raw letters.
            return name.toLowerCase(Locale.US);
        }
    }

    /**
     * Schema of one user's database.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        /**
         * No cursor factory is passed, so the default cursors are used.
         */
        DBOpenHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        /**
         * Runs once, when a user's file is first created, inside SQLiteOpenHelper's own
         * transaction.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + M_MSG_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + M_FROM_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + M_TO_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + M_SESSION_KEY + " TEXT, "
                    + M_CONTENT + " TEXT, "
                    + M_MSG_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + M_DISPLAY_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + M_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                    + M_CREATED + " INTEGER NOT NULL DEFAULT 0, "
                    + M_UPDATED + " INTEGER NOT NULL DEFAULT 0, "
                    + M_FROM_USERNAME + " TEXT, "
                    + M_EVENT_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + M_FLAG + " INTEGER NOT NULL DEFAULT 0, "
                    + M_EXTRA_INFO + " TEXT)");
            // Covers the per-session history queries, which filter by session_key and order by
            // created and msg_id.
            db.execSQL("CREATE INDEX idx_message_session ON " + TABLE_MESSAGE
                    + " (" + M_SESSION_KEY + ", " + M_CREATED + ", " + M_MSG_ID + ")");

            // session_key UNIQUE NOT NULL backs the session upsert, so each conversation has at
            // most one row.
            db.execSQL("CREATE TABLE " + TABLE_SESSION + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + S_SESSION_KEY + " TEXT NOT NULL UNIQUE, "
                    + S_PEER_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + S_PEER_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + S_LATEST_MSG_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + S_LATEST_MSG_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + S_LATEST_MSG_DATA + " TEXT, "
                    + S_TALK_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + S_CREATED + " INTEGER NOT NULL DEFAULT 0, "
                    + S_UPDATED + " INTEGER NOT NULL DEFAULT 0, "
                    + S_EVENT_ID + " INTEGER NOT NULL DEFAULT 0, "
                    + S_FLAG + " INTEGER NOT NULL DEFAULT 0, "
                    + S_DEVICE + " INTEGER NOT NULL DEFAULT 0, "
                    + S_SHIELD_STATUS + " INTEGER, "
                    + S_PUSH_SHIELD_STATUS + " INTEGER, "
                    + S_TOPPING_TIME + " INTEGER)");

            // peer_id UNIQUE makes each contact a single row, which writeUser's update by peer id
            // relies on.
            db.execSQL("CREATE TABLE " + TABLE_USER + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + U_PEER_ID + " INTEGER NOT NULL UNIQUE, "
                    + U_MAIN_NAME + " TEXT, "
                    + U_REAL_NAME + " TEXT, "
                    + U_PINYIN_NAME + " TEXT, "
                    + U_AVATAR + " TEXT, "
                    + U_EMAIL + " TEXT, "
                    + U_PHONE + " TEXT, "
                    + U_GENDER + " INTEGER NOT NULL DEFAULT 0, "
                    + U_BIRTHDAY + " TEXT, "
                    + U_USER_ADDRESS + " TEXT, "
                    + U_ONLINE_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                    + U_FLAG + " INTEGER NOT NULL DEFAULT 0, "
                    + U_CREATED + " INTEGER NOT NULL DEFAULT 0, "
                    + U_UPDATED + " INTEGER NOT NULL DEFAULT 0)");
        }

        /**
         * SQLiteOpenHelper calls this only when DB_VERSION is above the version in the file. Files
         * created earlier never rerun onCreate, so they keep their tables unless this method
         * changes them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only version 1 exists so far
        }
    }
}
