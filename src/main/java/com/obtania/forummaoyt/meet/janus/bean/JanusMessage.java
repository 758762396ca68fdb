/*
 * Wraps a JanusBaseState as a Message: its Janus JSON goes to the Message constructor and its
 * transaction id becomes the inherited id.
 */
package com.obtania.forummaoyt.meet.janus.bean;

import com.obtania.forummaoyt.meet.janus.JanusBaseState;
import com.obtania.forummaoyt.meet.janus.message.Message;

public class JanusMessage extends Message {
    public JanusMessage(JanusBaseState msg){
        super(msg.getJanusJSON());
        this.id = msg.getTransactionId();
    }

}
