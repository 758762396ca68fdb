/*
 * Mutable carrier pairing an Event kind with an untyped payload and integer flag.
 */
package com.bradanex.protobuf.imservice.event;

public class PriorityEvent {
    public Event event;
    public Object object;

    public int flag;

    public enum Event{
        MSG_RECEIVED_MESSAGE
    }

}
