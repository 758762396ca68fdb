/*
 * Holds string constants for an avatar URL prefix and the message service address.
 */
package com.obtania.forummaoyt.util;

/**
 * 该文件定义接口路径的通用前缀
 */

public class UrlConstant {
    public static final String AVATAR_URL_PREFIX = "";

    //消息服务地址
    public static final String ACCESS_MSG_ADDRESS =
            "http://msgtest.example:8080/msg_server";


}
