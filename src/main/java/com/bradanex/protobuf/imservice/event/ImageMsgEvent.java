/*
 * Two-constant enum naming the failed and successful outcomes of an image upload.
 */
package com.bradanex.protobuf.imservice.event;

public enum ImageMsgEvent {
    HANDLER_IMAGE_UPLOAD_FAILD,
    HANDLER_IMAGE_UPLOAD_SUCESS;

}
