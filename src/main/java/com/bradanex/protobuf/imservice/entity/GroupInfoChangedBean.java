/*
 * Wraps one group member change notification in a single public field, so receivers read it
 * straight off the event.
 */
package com.bradanex.protobuf.imservice.entity;

import com.bradanex.protobuf.protobuf.IMGroup;

/**
 * @desc 群成员变化通知（cid 1035），经EventBus发给会议界面
 */
public class GroupInfoChangedBean {
    public IMGroup.IMGroupChangeMemberNotify notify;

    /**
     * Leaves notify null until it is assigned, so receivers must check it.
     */
    public GroupInfoChangedBean() {
    }

    public GroupInfoChangedBean(IMGroup.IMGroupChangeMemberNotify notify) {
        this.notify = notify;
    }
}
