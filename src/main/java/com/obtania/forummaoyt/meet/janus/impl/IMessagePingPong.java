/*
 * Declares one operation, starting ping-pong for a given handle ID.
 */
package com.obtania.forummaoyt.meet.janus.impl;

public interface IMessagePingPong {

    void startPingPong(long handleID);

}
