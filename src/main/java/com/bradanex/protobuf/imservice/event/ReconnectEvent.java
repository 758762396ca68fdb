/*
 * Enum of four connection states: NONE, SUCCESS, DISABLE and CONNECT_SERVER_FAIL.
 */
package com.bradanex.protobuf.imservice.event;

/**
 * 网络状态
 */
public enum ReconnectEvent {
    NONE,
    SUCCESS,
    DISABLE,
    CONNECT_SERVER_FAIL,
}
