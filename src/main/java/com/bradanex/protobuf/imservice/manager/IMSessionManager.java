/*
 * Keeps the logged-in user's recent sessions in a concurrent map keyed by session key. The map is
 * filled from the database at login, and every later change is written back through DBInterface
 * and announced on the EventBus, so screens can rebuild their rows from getRecentListInfo. Pin,
 * block and remove requests go out through IMSocketManager as plain sid/cid packets, and their
 * answers are applied by the methods that take the matching response types. The notification
 * switch is the one request that handles its answer in a callback. onLoginOk has to run before the
 * list is read, and reset drops all state for the next login.
 */
package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * @desc 最近会话：列表、删除、置顶、屏蔽、群推送开关
 * Sessions are loaded from the database at login (isSessionListReady() is then true), then
 * updated from IMRecentContactSessionRsp (sid 2 cid 514, asked with cid 513 for the sessions
 * changed since the newest one known) and from every message sent or received. Changes post
 * SessionEvent.RECENT_SESSION_LIST_SUCCESS / RECENT_SESSION_LIST_UPDATE (FB_RECENT_SESSION_LIST_SUCCESS
 * for the website app 10007), SET_SESSION_TOP and SET_GROUP_PUSH_SUCESS / SET_GROUP_PUSH_FAILURE.
 * Remove: cid 518 / 519; pin: cid 550 / 551; block: cid 552 / 553; notifications: cid 554.
 */
public class IMSessionManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMSessionManager.class);

    private static IMSessionManager inst = new IMSessionManager();

    public static IMSessionManager instance() {
        return inst;
    }

    /** App id of the website (buyer) sessions, called "FB" by the screens. */
    public static final int APP_ID_FB = 10007;

    private static final int SID_BUDDY = 2;
    private static final int CID_BUDDY_LIST_REQ_RECENT_CONTACT_SESSION = 513;
    private static final int CID_BUDDY_LIST_REQ_REMOVE_SESSION = 518;
    private static final int CID_BUDDY_LIST_REQ_TOPPING_SESSION = 550;
    private static final int CID_BUDDY_LIST_REQ_SHIELD_SESSION = 552;
    private static final int CID_BUDDY_LIST_REQ_PUSH_SHIELD_SESSION = 554;

    /**
     * Holds the same entities that are written to the database, so a change made to an entity here
     * is seen by every caller holding it. Being a ConcurrentHashMap, it rejects null keys, which
     * is why findSession checks for null first.
     */
    private final Map<String, SessionEntity> sessionMap = new ConcurrentHashMap<>();
    /** seqnum of a recent-session request -> the app id it asked for. */
    private final Map<Integer, Integer> recentRequests = new ConcurrentHashMap<>();
    /**
     * Volatile so that a value set by onLoginOk or reset is seen by callers of isSessionListReady
     * on other threads.
     */
    private volatile boolean sessionListReady = false;

    private IMSessionManager() {
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        // The flag drops before the map empties, so isSessionListReady is already false while the
        // list is being cleared.
        sessionListReady = false;
        sessionMap.clear();
        recentRequests.clear();
    }

    /**
     * After a login: the stored sessions first, then the changes from the server.
     */
    public void onLoginOk() {
        // Clearing first means sessions from an earlier login are not kept if reset did not run in
        // between.
        sessionMap.clear();
        for (SessionEntity session : DBInterface.instance().loadAllSession()) {
            sessionMap.put(session.getSessionKey(), session);
        }
        // The flag is set before the event is posted, so handlers of RECENT_SESSION_LIST_SUCCESS
        // already see the list as ready.
        sessionListReady = true;
        logger.i("session#%d sessions loaded", sessionMap.size());
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_SUCCESS);
        // This runs after the map is filled, so the update time it sends comes from the stored
        // sessions.
        reqRecentContacts(0);
    }

    public boolean isSessionListReady() {
        return sessionListReady;
    }

    /**
     * Asks the sessions of the app (0: every app) changed since the newest one known.
     */
    public void reqRecentContacts(int appId) {
        // Takes the newest updated time among the matching sessions. With sessions updated 100
        // (app 10007) and 250 (app 3), asking for 10007 sends 100 and asking for 0 sends 250; with
        // an empty map it sends 0.
        int latestUpdateTime = 0;
        for (SessionEntity session : sessionMap.values()) {
            if ((appId == 0 || session.getFlag() == appId) && session.getUpdated() > latestUpdateTime) {
                latestUpdateTime = session.getUpdated();
            }
        }
        IMBuddy.IMRecentContactSessionReq req = IMBuddy.IMRecentContactSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setLatestUpdateTime(latestUpdateTime)
                .setAppId(appId)
                .build();
        int seq = IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_RECENT_CONTACT_SESSION);
        // Only a positive seq is remembered. Any answer to an unremembered request ends up posting
        // RECENT_SESSION_LIST_UPDATE.
        if (seq > 0) {
            recentRequests.put(seq, appId);
        }
    }

    public void onRepRecentContacts(IMBuddy.IMRecentContactSessionRsp rsp, int seqNo) {
        // Removing the entry means each request is matched once. An unknown seqNo yields null
        // here.
        Integer appId = recentRequests.remove(seqNo);
        List<SessionEntity> changed = new ArrayList<>();
        for (IMBaseDefine.ContactSessionInfo info : rsp.getContactSessionListList()) {
            int sessionType = EntityChangeEngine.getJavaSessionType(info.getSessionType());
            // The key is built from the converted Java session type, so it matches the keys made
            // by updateSession and sessionForAnswer for the same peer.
            String key = EntityChangeEngine.getSessionKey(info.getSessionId(), sessionType, info.getAppId());
            SessionEntity session = sessionMap.get(key);
            if (session == null) {
                session = new SessionEntity();
                session.setSessionKey(key);
                session.setPeerId(info.getSessionId());
                session.setPeerType(sessionType);
                // Only a session not seen before gets its created time; known sessions keep
                // theirs.
                session.setCreated(info.getUpdatedTime());
            }
            // The server time replaces updated even when it is older, unlike updateSession, which
            // keeps the larger value.
            session.setUpdated(info.getUpdatedTime());
            session.setLatestMsgId(info.getLatestMsgId());
            session.setLatestMsgType(info.getLatestMsgType());
            // The raw bytes are turned into display text according to the app and the message
            // type.
            session.setLatestMsgData(IMMessageManager.decodeText(info.getLatestMsgData().toByteArray(),
                    info.getAppId(), info.getLatestMsgType()));
            session.setTalkId(info.getLatestMsgFromUserId());
            session.setEventid(info.getEventId());
            session.setFlag(info.getAppId());
            session.setDevice(info.getDevice());
            session.setShieldstatus(info.getShieldStatus());
            session.setPushshieldstatus(info.getPushShieldStatus());
            session.setToppingtime(info.getToppingTime());
            sessionMap.put(key, session);
            changed.add(session);
        }
        // All sessions from one answer are written in a single batch. An empty answer writes
        // nothing but still posts an event.
        DBInterface.instance().batchInsertOrUpdateSession(changed);
        logger.i("session#%d sessions from the server", changed.size());
        // The event depends on the app the request asked for, not on the sessions in the answer. A
        // request with app 0 posts RECENT_SESSION_LIST_UPDATE even if every returned session
        // belongs to 10007.
        EventBus.getDefault().post(appId != null && appId == APP_ID_FB
                ? SessionEvent.FB_RECENT_SESSION_LIST_SUCCESS : SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    /**
     * The session list rows, newest first; the caller may change the returned list.
     */
    public List<RecentInfo> getRecentListInfo() {
        // Sorting a copy leaves the map untouched. The order is by updated only, descending (300,
        // 120, 50); toppingtime plays no part in it.
        List<SessionEntity> sessions = new ArrayList<>(sessionMap.values());
        Collections.sort(sessions, (a, b) -> Integer.compare(b.getUpdated(), a.getUpdated()));
        IMContactManager contactManager = IMContactManager.instance();
        IMUnreadMsgManager unreadMsgManager = IMUnreadMsgManager.instance();
        List<RecentInfo> list = new ArrayList<>();
        for (SessionEntity session : sessions) {
            // Only peer type 1 gets a contact lookup; every other type gets a null user.
            UserEntity user = session.getPeerType() == 1 ? contactManager.findContact(session.getPeerId()) : null;
            list.add(new RecentInfo(session, user, unreadMsgManager.findUnread(session.getSessionKey())));
        }
        return list;
    }

    public SessionEntity getSession(String sessionKey) {
        // Same as findSession, including the database fallback.
        return findSession(sessionKey);
    }

    public SessionEntity findSession(String sessionKey) {
        if (sessionKey == null) {
            return null;
        }
        SessionEntity session = sessionMap.get(sessionKey);
        // On a miss the session is read from the database and cached. A key found in neither place
        // is not cached, so each later call queries the database again.
        if (session == null) {
            session = DBInterface.instance().getSessionBySessionKey(sessionKey);
            if (session != null) {
                sessionMap.put(sessionKey, session);
            }
        }
        return session;
    }

    /**
     * A message was sent or received: it becomes the session's latest message.
     *
     * @param text the message as the session list shows it
     */
    public void updateSession(MessageEntity msg, String text) {
        String key = msg.getSessionKey();
        if (key == null) {
            return;
        }
        // Parts are read as type, peer and app, the same layout reqRemoveSession uses.
        String[] parts = EntityChangeEngine.spiltSessionKey(key);
        SessionEntity session = findSession(key);
        if (session == null) {
            session = new SessionEntity();
            session.setSessionKey(key);
            session.setPeerType(msg.getSessionType());
            // A key with fewer than two parts falls back to the message's toId as the peer.
            session.setPeerId(parts.length > 1 ? parseInt(parts[1]) : msg.getToId());
            session.setCreated(msg.getCreated());
        }
        session.setLatestMsgId(msg.getMsgId());
        session.setLatestMsgType(msg.getMsgType());
        session.setLatestMsgData(text);
        session.setTalkId(msg.getFromId());
        // Keeps updated from moving backwards: with updated 500 and a message created at 480, the
        // session stays at 500.
        session.setUpdated(Math.max(msg.getCreated(), session.getUpdated()));
        session.setEventid(msg.getEventid());
        session.setFlag(msg.getFlag());
        sessionMap.put(key, session);
        // Every message causes one database write and one list-update event.
        DBInterface.instance().insertOrUpdateSession(session);
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    // ------------------------------------------------------------------ remove

    public void reqRemoveSession(RecentInfo recentInfo, int flag) {
        if (recentInfo == null) {
            return;
        }
        // The key uses the flag argument as the app id, not any app id stored in recentInfo.
        reqRemoveSession(EntityChangeEngine.getSessionKey(recentInfo.getPeerId(), recentInfo.getSessionType(), flag));
    }

    /**
     * Removes the session here (with its unread count) and on the server.
     */
    public void reqRemoveSession(String sessionKey) {
        String[] parts = EntityChangeEngine.spiltSessionKey(sessionKey);
        if (parts.length < 2) {
            logger.e("session#bad session key %s", sessionKey);
            return;
        }
        // Non-numeric parts become 0 through parseInt instead of aborting the removal.
        int sessionType = parseInt(parts[0]);
        int peerId = parseInt(parts[1]);
        // A key without a third part is removed on the server with app 0.
        int appId = parts.length > 2 ? parseInt(parts[2]) : 0;
        // The session and its unread count are removed here before the server answers.
        // onRepRemoveSession only logs a refusal, so a refused removal is not undone.
        sessionMap.remove(sessionKey);
        DBInterface.instance().deleteSession(sessionKey);
        IMUnreadMsgManager.instance().removeUnread(sessionKey);

        IMBuddy.IMRemoveSessionReq req = IMBuddy.IMRemoveSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(sessionType))
                .setSessionId(peerId)
                .setAppId(appId)
                .build();
        IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_REMOVE_SESSION);
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    public void onRepRemoveSession(IMBuddy.IMRemoveSessionRsp rsp) {
        // A non-zero result code means the server refused; nothing local changes.
        if (rsp.getResultCode() != 0) {
            logger.e("session#remove refused, session %d, code %d", rsp.getSessionId(), rsp.getResultCode());
        }
    }

    // ------------------------------------------------------------------ pin

    public void setTopSession(RecentInfo recentInfo, int flag) {
        if (recentInfo == null) {
            return;
        }
        // Note the argument order: session type first, then peer id.
        setTopSession(recentInfo.getSessionType(), recentInfo.getPeerId(), flag);
    }

    /**
     * Pins the session, or unpins it when it is pinned; SET_SESSION_TOP follows the answer.
     */
    public void setTopSession(int sessionType, int peerId, int appId) {
        SessionEntity session = findSession(EntityChangeEngine.getSessionKey(peerId, sessionType, appId));
        // An unknown session, or a toppingtime of null or 0, counts as unpinned, so the request
        // pins it. A toppingtime of 42 sends topping 0.
        boolean pinned = session != null && session.getToppingtime() != null && session.getToppingtime() != 0;
        IMBuddy.IMToppingSessionReq req = IMBuddy.IMToppingSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(sessionType))
                .setSessionId(peerId)
                .setAppId(appId)
                .setTopping(pinned ? 0 : 1)
                .build();
        // Nothing changes locally until getSessionTop applies the answer.
        IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_TOPPING_SESSION);
    }

    public void getSessionTop(IMBuddy.IMToppingSessionRsp rsp) {
        if (rsp.getResultCode() != 0) {
            logger.e("session#pin refused, session %d, code %d", rsp.getSessionId(), rsp.getResultCode());
            return;
        }
        // The answer may name a session missing from the list; sessionForAnswer creates it so the
        // new state can still be stored.
        SessionEntity session = sessionForAnswer(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId());
        // The server's topping time is stored as given; 0 makes the next setTopSession call pin
        // again.
        session.setToppingtime(rsp.getToppingTime());
        DBInterface.instance().insertOrUpdateSession(session);
        EventBus.getDefault().post(SessionEvent.SET_SESSION_TOP);
    }

    // ------------------------------------------------------------------ block

    /**
     * Blocks the session's messages, or unblocks a blocked session.
     */
    public void setShieldSession(RecentInfo recentInfo, int flag) {
        if (recentInfo == null) {
            return;
        }
        IMBuddy.IMShieldSessionReq req = IMBuddy.IMShieldSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(recentInfo.getSessionType()))
                .setSessionId(recentInfo.getPeerId())
                .setAppId(flag)
                .setShieldStatus(1 == recentInfo.getShieldstatus() ? 0 : 1)
                .build();
        IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_SHIELD_SESSION);
    }

    /**
     * This overload applies the server's answer to a block request.
     */
    public void setShieldSession(IMBuddy.IMShieldSessionRsp rsp) {
        if (rsp.getResultCode() != 0) {
            logger.e("session#block refused, session %d, code %d", rsp.getSessionId(), rsp.getResultCode());
            return;
        }
        SessionEntity session = sessionForAnswer(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId());
        session.setShieldstatus(rsp.getShieldStatus());
        DBInterface.instance().insertOrUpdateSession(session);
        // Posts a general list update; there is no block-specific event.
        EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
    }

    // ------------------------------------------------------------------ notifications

    /**
     * Turns the notifications of a session off (pushShield 1) or on (0).
     */
    public void setGroupPush(final int sessionType, final int peerId, final int appId, int pushShield) {
        IMBuddy.IMPushShieldSessionReq req = IMBuddy.IMPushShieldSessionReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(sessionType))
                .setSessionId(peerId)
                .setAppId(appId)
                .setPushShieldStatus(pushShield)
                .build();
        IMSocketManager.instance().sendRequest(req, SID_BUDDY, CID_BUDDY_LIST_REQ_PUSH_SHIELD_SESSION, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The callback receives an undecoded stream. A parse error, or any other
                    // exception, ends in SET_GROUP_PUSH_FAILURE.
                    IMBuddy.IMPushShieldSessionRsp rsp = IMBuddy.IMPushShieldSessionRsp.parseFrom((CodedInputStream) response);
                    if (rsp.getResultCode() == 0) {
                        SessionEntity session = sessionForAnswer(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId());
                        session.setPushshieldstatus(rsp.getPushShieldStatus());
                        DBInterface.instance().insertOrUpdateSession(session);
                        EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_SUCESS);
                        // Returning here skips the failure event posted below, which also covers a
                        // non-zero result code.
                        return;
                    }
                } catch (Exception e) {
                    logger.e("session#push shield answer error: %s", e.toString());
                }
                EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_FAILURE);
            }

            @Override
            public void onFaild() {
                EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_FAILURE);
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(SessionEvent.SET_GROUP_PUSH_FAILURE);
            }
        });
    }

    /**
     * The session an answer is about, made (empty, updated now) when not known yet.
     */
    private SessionEntity sessionForAnswer(IMBaseDefine.SessionType type, int peerId, int appId) {
        // Converts the protocol type to the Java type so the key matches the one used by the list.
        int sessionType = EntityChangeEngine.getJavaSessionType(type);
        String key = EntityChangeEngine.getSessionKey(peerId, sessionType, appId);
        SessionEntity session = findSession(key);
        if (session == null) {
            // Whole seconds cut down to an int, used for both created and updated.
            int now = (int) (System.currentTimeMillis() / 1000);
            session = new SessionEntity();
            session.setSessionKey(key);
            session.setPeerId(peerId);
            session.setPeerType(sessionType);
            session.setFlag(appId);
            session.setCreated(now);
            session.setUpdated(now);
            // The new session goes into the map only; the callers write it to the database after
            // setting the answered field.
            sessionMap.put(key, session);
        }
        return session;
    }

    private static int parseInt(String text) {
        try {
            // Any text that is not a number, such as "abc", gives 0 instead of throwing.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
