/*
 * Mutable event object pairing an Event kind with an info string and an untyped searchUser
 * payload.
 */
package com.bradanex.protobuf.imservice.event;

/**
 * 用户信息相关事件
 */
public class UserInfoEvent {
    public Event event;
    public String info;
    /**
     * Declared as Object, so receivers must cast it to whatever type the sender stored.
     */
    public Object searchUser;

    public enum Event{
        /** 用户信息加载成功*/
        USER_INFO_OK,
        USER_INFO_UPDATE,
        /** 搜索出来用户*/
        SEARCH_USER_OK,
        SEARCH_USER_FAIL,

        APPLY_ADD_FRIEND_OK,
        APPLY_ADD_FRIEND_FAIL,
        /** 验证是否同意添加好友*/
        ADD_FRIENG_VERIFY_OK,
        ADD_FRIENG_VERIFY_FAIL,

        DEL_FRIEND_OK,
        DEL_FRIEND_FAIL,
        GET_USERINFO_OK,
        GET_USERINFO_FAIL,
        /** facebook 相关*/
        FB_USER_INFO_UPDATE,FB_USER_INFO_OK
    }
}
