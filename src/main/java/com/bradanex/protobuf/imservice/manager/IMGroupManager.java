package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.imservice.entity.GroupInfoChangedBean;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * @desc 群：成员变化通知交给会议界面
 * The forum's groups come over HTTP, so the group list (cid 1026), group details (cid 1028) and
 * join requests (cid 1037) are only logged. A member change (cid 1035) is posted as
 * GroupInfoChangedBean for the meeting screens.
 */
public class IMGroupManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMGroupManager.class);

    private static IMGroupManager inst = new IMGroupManager();

    public static IMGroupManager instance() {
        return inst;
    }

    private IMGroupManager() {
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
    }

    public void onRepNormalGroupList(IMGroup.IMNormalGroupListRsp normalGroupListRsp) {
        logger.i("group#group list answer ignored");
    }

    public void onRepGroupDetailInfo(IMGroup.IMGroupInfoListRsp groupInfoListRsp) {
        logger.i("group#group detail answer ignored");
    }

    public void receiveGroupChangeMemberNotify(IMGroup.IMGroupChangeMemberNotify notify) {
        logger.i("group#members of %d changed, type %s", notify.getGroupId(), notify.getChangeType());
        EventBus.getDefault().post(new GroupInfoChangedBean(notify));
    }

    public void joinGroupNotify(IMGroup.IMJoinGroupVerifyNotify joinGroupVerifyNotify) {
        logger.i("group#join request notice ignored");
    }
}
