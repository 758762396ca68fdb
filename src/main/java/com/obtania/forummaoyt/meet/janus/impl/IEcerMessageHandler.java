/*
 * Joins IMessageDispatcher and IMessagePingPong into one handler type, adding no members.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcher;

public interface IEcerMessageHandler extends IMessageDispatcher, IMessagePingPong {
}
