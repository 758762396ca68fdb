/*
 * Subclass of MessageEntity that adds no fields or methods, giving the meet package its own
 * message type.
 */
package com.obtania.forummaoyt.meet.im;

import com.bradanex.protobuf.DB.entity.MessageEntity;

public class MeetMessage extends MessageEntity {
}
