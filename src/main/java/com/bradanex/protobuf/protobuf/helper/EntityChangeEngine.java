package com.bradanex.protobuf.protobuf.helper;

import com.bradanex.protobuf.protobuf.IMBaseDefine;

/**
 * @desc 会话key的拼装、拆分，以及会话类型在本地数字与协议枚举之间的转换
 * A session key is "<sessionType>_<peerId>_<appId>": sessionType 1 a user, 2 a group; the app id
 * is the message flag (10007 forum, 10000 encrypted chat). E.g. "2_5001_10007".
 */
public class EntityChangeEngine {

    public static final String SESSION_KEY_SEPARATOR = "_";

    /** msgType bit that marks a group message: 1 text -> 17, 2 audio -> 18, ... */
    private static final int GROUP_MSG_TYPE_BIT = 0x10;

    private EntityChangeEngine() {
    }

    /**
     * "1_42_10007" for getSessionKey(42, 1, 10007).
     */
    public static String getSessionKey(int peerId, int sessionType, int appId) {
        return sessionType + SESSION_KEY_SEPARATOR + peerId + SESSION_KEY_SEPARATOR + appId;
    }

    /**
     * The parts of a session key: [sessionType, peerId, appId] as text. Splits at most twice, so
     * "1_42_10007" gives {"1", "42", "10007"}; an older two-part key "1_42" gives two parts. A
     * null key gives an empty array.
     */
    public static String[] spiltSessionKey(String sessionKey) {
        if (sessionKey == null) {
            return new String[0];
        }
        return sessionKey.split(SESSION_KEY_SEPARATOR, 3);
    }

    /**
     * 2 (group) for msgTypes 17..22, 1 (one-to-one) otherwise.
     */
    public static int getSessionTypeByMsgType(int msgType) {
        return (msgType & GROUP_MSG_TYPE_BIT) != 0 ? 2 : 1;
    }

    /**
     * Local session type (1/2) to the protocol enum; anything but 2 is one-to-one.
     */
    public static IMBaseDefine.SessionType getProtoSessionType(int sessionType) {
        return sessionType == 2 ? IMBaseDefine.SessionType.SESSION_TYPE_GROUP
                : IMBaseDefine.SessionType.SESSION_TYPE_SINGLE;
    }

    /**
     * Protocol session type to the local number: group 2, otherwise (single or null) 1.
     */
    public static int getJavaSessionType(IMBaseDefine.SessionType sessionType) {
        return sessionType == IMBaseDefine.SessionType.SESSION_TYPE_GROUP ? 2 : 1;
    }
}
