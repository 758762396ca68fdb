/*
 * Single callback that processes a message handed over by a dispatcher.
 */
package com.obtania.forummaoyt.meet.janus.message;

public interface IMessageHandler {
    void handleMessage(Message message);
}
