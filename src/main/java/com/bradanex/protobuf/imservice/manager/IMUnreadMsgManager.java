package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * @desc 未读消息：每个会话的未读数，已读回执
 * The counts come from IMUnreadMsgCntRsp (sid 3 cid 776, asked with cid 775 after login) and grow
 * with every message received from someone else. Reading a session sends IMMsgDataReadAck (cid
 * 771) up to its newest message; IMMsgDataReadNotify (cid 772) clears a session read on another
 * device. Changes post UnreadEvent UNREAD_MSG_LIST_OK, UNREAD_MSG_RECEIVED or
 * SESSION_READED_UNREAD_MSG.
 */
public class IMUnreadMsgManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMUnreadMsgManager.class);

    private static IMUnreadMsgManager inst = new IMUnreadMsgManager();

    public static IMUnreadMsgManager instance() {
        return inst;
    }

    private static final int SID_MSG = 3;
    private static final int CID_MSG_READ_ACK = 771;
    private static final int CID_MSG_REQ_UNREAD_CNT = 775;
    /** Local message ids (not acknowledged by the server) start here. */
    private static final int LOCAL_MSG_ID_BASE = 90000000;

    private final Map<String, UnreadEntity> unreadMsgMap = new ConcurrentHashMap<>();
    /** seqnum of an unread request -> the app id it asked for. */
    private final Map<Integer, Integer> unreadRequests = new ConcurrentHashMap<>();

    private IMUnreadMsgManager() {
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        unreadMsgMap.clear();
        unreadRequests.clear();
    }

    public void onLoginOk() {
        reqUnreadMsgContactList(0);
    }

    /**
     * Asks the unread counts of the app (0: every app).
     */
    public void reqUnreadMsgContactList(int appId) {
        IMMessage.IMUnreadMsgCntReq req = IMMessage.IMUnreadMsgCntReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(appId)
                .build();
        int seq = IMSocketManager.instance().sendRequest(req, SID_MSG, CID_MSG_REQ_UNREAD_CNT);
        if (seq > 0) {
            unreadRequests.put(seq, appId);
        }
    }

    /**
     * The server's counts replace the known ones (of that app only, when one app was asked).
     */
    public void onRepUnreadMsgContactList(IMMessage.IMUnreadMsgCntRsp rsp, int seqNo) {
        Integer appId = unreadRequests.remove(seqNo);
        int askedApp = appId == null ? 0 : appId;
        Iterator<UnreadEntity> it = unreadMsgMap.values().iterator();
        while (it.hasNext()) {
            UnreadEntity unread = it.next();
            if (askedApp == 0 || unread.getFlag() == askedApp) {
                it.remove();
            }
        }
        for (IMBaseDefine.UnreadInfo info : rsp.getUnreadinfoListList()) {
            if (info.getUnreadCnt() <= 0) {
                continue;
            }
            int sessionType = EntityChangeEngine.getJavaSessionType(info.getSessionType());
            UnreadEntity unread = new UnreadEntity();
            unread.setSessionKey(EntityChangeEngine.getSessionKey(info.getSessionId(), sessionType, info.getAppId()));
            unread.setPeerId(info.getSessionId());
            unread.setSessionType(sessionType);
            unread.setUnReadCnt(info.getUnreadCnt());
            unread.setLatestMsgId(info.getLatestMsgId());
            unread.setLatestMsgType(info.getLatestMsgType());
            unread.setLatestMsgData(IMMessageManager.decodeText(info.getLatestMsgData().toByteArray(),
                    info.getAppId(), info.getLatestMsgType()));
            unread.setEventid(info.getEventId());
            unread.setFlag(info.getAppId());
            unreadMsgMap.put(unread.getSessionKey(), unread);
        }
        logger.i("unread#%d sessions with unread messages", unreadMsgMap.size());
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_LIST_OK));
    }

    /**
     * A message from someone else arrived.
     */
    public void add(MessageEntity msg, String text) {
        String key = msg.getSessionKey();
        if (key == null) {
            return;
        }
        UnreadEntity unread = unreadMsgMap.get(key);
        if (unread == null) {
            unread = new UnreadEntity();
            unread.setSessionKey(key);
            unread.setSessionType(msg.getSessionType());
            String[] parts = EntityChangeEngine.spiltSessionKey(key);
            unread.setPeerId(parts.length > 1 ? parseInt(parts[1]) : msg.getFromId());
            unread.setFlag(msg.getFlag());
            unreadMsgMap.put(key, unread);
        }
        unread.setUnReadCnt(unread.getUnReadCnt() + 1);
        unread.setLatestMsgId(msg.getMsgId());
        unread.setLatestMsgType(msg.getMsgType());
        unread.setLatestMsgData(text);
        unread.setEventid(msg.getEventid());
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_RECEIVED));
    }

    public UnreadEntity findUnread(String sessionKey) {
        return sessionKey == null ? null : unreadMsgMap.get(sessionKey);
    }

    public int getTotalUnreadCount() {
        int total = 0;
        for (UnreadEntity unread : unreadMsgMap.values()) {
            total += unread.getUnReadCnt();
        }
        return total;
    }

    /**
     * Forgets the count of a removed session.
     */
    void removeUnread(String sessionKey) {
        if (sessionKey != null && unreadMsgMap.remove(sessionKey) != null) {
            EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG));
        }
    }

    /**
     * The chat of the session was opened: everything in it counts as read, and the server is told
     * up to the newest message known.
     */
    public void readUnreadSessionByEventId(String sessionKey, int eventId) {
        if (sessionKey == null) {
            return;
        }
        UnreadEntity unread = unreadMsgMap.remove(sessionKey);
        int latestMsgId = unread != null ? unread.getLatestMsgId() : 0;
        SessionEntity session = IMSessionManager.instance().findSession(sessionKey);
        if (session != null && session.getLatestMsgId() > latestMsgId && session.getLatestMsgId() < LOCAL_MSG_ID_BASE) {
            latestMsgId = session.getLatestMsgId();
        }
        if (latestMsgId > 0) {
            sendReadAck(sessionKey, latestMsgId, eventId);
        }
        if (unread != null && unread.getUnReadCnt() > 0) {
            EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG));
        }
    }

    /**
     * A message was shown in its open chat: it and everything before it count as read.
     */
    public void ackReadMsg(MessageEntity msg) {
        if (msg == null || msg.getSessionKey() == null) {
            return;
        }
        if (msg.getMsgId() > 0 && msg.getMsgId() < LOCAL_MSG_ID_BASE) {
            sendReadAck(msg.getSessionKey(), msg.getMsgId(), msg.getEventid());
        }
        UnreadEntity unread = unreadMsgMap.remove(msg.getSessionKey());
        if (unread != null && unread.getUnReadCnt() > 0) {
            EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG));
        }
    }

    /**
     * The login user read a session on another device.
     */
    public void onNotifyRead(IMMessage.IMMsgDataReadNotify notify, int seqNo) {
        int sessionType = EntityChangeEngine.getJavaSessionType(notify.getSessionType());
        String key = EntityChangeEngine.getSessionKey(notify.getSessionId(), sessionType, notify.getAppId());
        UnreadEntity unread = unreadMsgMap.get(key);
        if (unread != null && unread.getLatestMsgId() <= notify.getMsgId()) {
            unreadMsgMap.remove(key);
            EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.SESSION_READED_UNREAD_MSG));
        }
    }

    private void sendReadAck(String sessionKey, int msgId, int eventId) {
        String[] parts = EntityChangeEngine.spiltSessionKey(sessionKey);
        if (parts.length < 2) {
            return;
        }
        IMMessage.IMMsgDataReadAck ack = IMMessage.IMMsgDataReadAck.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionId(parseInt(parts[1]))
                .setMsgId(msgId)
                .setSessionType(EntityChangeEngine.getProtoSessionType(parseInt(parts[0])))
                .setEventId(eventId)
                .setAppId(parts.length > 2 ? parseInt(parts[2]) : 0)
                .build();
        IMSocketManager.instance().sendRequest(ack, SID_MSG, CID_MSG_READ_ACK);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
