/*
 * Enum of nine constants covering recent session list results and updates, FB_-prefixed list
 * variants, a session-top setting and group push results.
 */
package com.bradanex.protobuf.imservice.event;

public enum SessionEvent {
    /** 最近联系人回话列表 */
    RECENT_SESSION_LIST_SUCCESS,
    RECENT_SESSION_LIST_FAILURE,
    RECENT_SESSION_LIST_UPDATE,
    RECENT_SESSION_LIST_UPDATE_BY_NEWFRIEND,
    SET_SESSION_TOP,
    /** facebook 会话列表*/
    FB_RECENT_SESSION_LIST_SUCCESS,
    FB_RECENT_SESSION_LIST_UPDATE,
    SET_GROUP_PUSH_SUCESS,
    SET_GROUP_PUSH_FAILURE
}
