package com.bradanex.protobuf.imservice.entity;

import com.google.protobuf.CodedInputStream;

/**
 * @desc 未在IM层处理的数据包，原样经EventBus交给界面解析
 * sid/cid are the service and command id from the packet header (e.g. sid 4 cid 1053); oriData
 * is the unread body, which the subscriber parses with the matching protobuf class.
 */
public class OriginalDataBean {
    public int sid;
    public int cid;
    public CodedInputStream oriData;

    public OriginalDataBean() {
    }

    public OriginalDataBean(int sid, int cid, CodedInputStream oriData) {
        this.sid = sid;
        this.cid = cid;
        this.oriData = oriData;
    }
}
