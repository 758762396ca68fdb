package com.bradanex.protobuf.imservice.event;

/**
 * @desc 登录过程的事件
 */
public enum LoginEvent {
    NONE,
    /** 正在登录 */
    LOGINING,
    /** 用本地保存的账号登录成功（消息服务器尚未连上） */
    LOCAL_LOGIN_SUCCESS,
    /** 用本地保存的账号重新登录消息服务器成功（如断线重连后），界面按登录成功处理 */
    LOCAL_LOGIN_MSG_SERVICE,
    /** 消息服务器登录成功 */
    LOGIN_OK,
    /** 账号或密码错误 */
    LOGIN_AUTH_FAILED,
    /** 其他原因的登录失败（网络、服务器） */
    LOGIN_INNER_FAILED,
    /** 账号不存在 */
    LOGIN_NO_USER,
    /** facebook 登录失败 */
    FB_LOGIN_AUTH_FAILED,
    /** 已退出登录 */
    LOGIN_OUT,
    /** 推送设置查询成功：0 接收推送，1 屏蔽推送 */
    GET_PUSH_NOTIFY_SUCCESS_0,
    GET_PUSH_NOTIFY_SUCCESS_1,
}
