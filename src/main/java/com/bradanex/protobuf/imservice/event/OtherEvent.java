/*
 * Enum with two constants, STARTTIME and ENDTIME, and no fields or methods.
 */
package com.bradanex.protobuf.imservice.event;

/**
 * @Description:其他的事件消息
 */
public enum OtherEvent {
    STARTTIME, ENDTIME
}
