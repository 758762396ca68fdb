/*
 * Describes one meeting control entry: an action code paired with a string resource for its label,
 * plus an optional tag. Static constants name the member roles 0 to 4 and the action codes 1 to
 * 33. Static helpers classify a role and map an action to the group field it changes. hasFieldSet
 * treats a non-null tag as the sign that an entry carries a field value.
 */
package com.obtania.forummaoyt.meet.meet;

import com.bradanex.protobuf.protobuf.IMBaseDefine;

import java.io.Serializable;

public class MeetControlBean implements Serializable {
    /**
     * 0  普通   1  创建者  2  管理员  3  超级管理员   4  买方
     */
    public static final int ROLE_NORMAL = 0;
    public static final int ROLE_CREATOR = 1;
    public static final int ROLE_ADMIN = 2;
    public static final int ROLE_SUPER_ADMIN = 3;
    public static final int ROLE_BUYER = 4;

    public static final int ACTION_DISABLE_AUDIO = 1;//关闭麦克风
    public static final int ACTION_ENABLE_AUDIO = 2;//开启麦克风
    public static final int ACTION_DISABLE_VIDEO = 3;//关闭视频
    public static final int ACTION_ENABLE_VIDEO = 4;//开启视频
    public static final int ACTION_DISABLE_CHAT = 5;//禁止聊天
    public static final int ACTION_ENABLE_CHAT = 6;//订阅聊天
    public static final int ACTION_MOVE_TO_WAIT = 7;//移入等待室
    public static final int ACTION_MOVE_TO_MEET = 8;//移入会议室
    public static final int ACTION_SET_ADMIN = 9;//授予管理权限
    public static final int ACTION_CANCEL_ADMIN = 10;//剥夺管理权限
    public static final int ACTION_KICK_OUT = 11;//踢出会议室
    public static final int ACTION_MODIFY_NICKNAME = 12;//更改昵称
    public static final int ACTION_MUTE_ALL = 13;//全员禁音
    public static final int ACTION_MUTE_ON_JOIN = 14;//自动禁音
    public static final int ACTION_PROMPT_TONE = 15;//提示音
    public static final int ACTION_FOCUS_VIDEO = 16;//焦点视频
    public static final int ACTION_FOCUS_VIDEO_CANCEL = 17;//取消焦点视频
    public static final int ACTION_SET_BUYER = 18;//买方
    public static final int ACTION_SET_JOINER = 19;//进入会议
    public static final int ACTION_SHOW_DEVICE_INFO = 20;//查看设备信息
    public static final int ACTION_NOTIFY_SWITCH_MIC = 21;//切换麦克风
    public static final int ACTION_ADJUST_VOLUME = 22;//调整音量
    public static final int ACTION_SWITCH_AEC = 23;//自动3A处理
    public static final int ACTION_SET_MANAGER = 24;//管理员交接
    public static final int ACTION_SHOW_WAIT_VIDEO = 25;//等待室，显示视频
    public static final int ACTION_DISABLE_ROOM_CHAT = 26;//禁止会议室聊天
    public static final int ACTION_CHECK_COMPANY_INFO = 27;//查看企业信息
    public static final int ACTION_CHECK_COMPANY_VR = 28;//查看企业VR
    public static final int ACTION_MOVE_ROOM_ALL = 29;//移动全部
    public static final int ACTION_REFRESH_CLIENT = 30;//刷新客户端
    public static final int ACTION_ENTER_AUDIO_TEST = 31;//进入音频测试
    public static final int ACTION_EXIT_AUDIO_TEST = 32;//退出音频测试
    public static final int ACTION_DIAGNOSIS = 33;//进入音频诊断

    /**
     * One of the ACTION_ constants; nothing here checks the range.
     */
    public int action;
    /**
     * String resource id for the entry's label.
     */
    public int stringRes;
    /**
     * 在会议室列表中可显示
     */
    public static final int TYPE_WAIT_ROOM = 1;
    /**
     * 在等待室和会议室列表中均可显示
     */
    public static final int TYPE_MEET_ROOM = 2;

    /**
     * Optional payload; hasFieldSet returns true exactly when this is non-null.
     */
    public Object tag = null;

    public MeetControlBean(int action, int stringRes) {
        this.action = action;
        this.stringRes = stringRes;
    }

    /**
     * True only for role 3, the same test as isSuperAdmin; ROLE_CREATOR (1) returns false.
     */
    public static boolean isCreator(int role) {
        return ROLE_SUPER_ADMIN == role;
    }

    public static boolean isNormal(int role) {
        return ROLE_NORMAL == role;
    }

    /**
     * Covers creator, admin and super admin (1 to 3); normal (0) and buyer (4) return false.
     */
    public static boolean isAdmin(int role) {
        return role >= ROLE_CREATOR && role <= ROLE_SUPER_ADMIN;
    }

    public static boolean isSuperAdmin(int role) {
        return ROLE_SUPER_ADMIN == role;
    }

    /**
     * Maps field-changing actions to their group field: mute on join, focus video (set and cancel
     * share the focus user field), mute all, and room chat ban. Every other action, for example
     * ACTION_KICK_OUT (11), falls through to the prompt tone field.
     */
    public static IMBaseDefine.GroupField getFieldId(int action) {
        switch (action) {
            case ACTION_MUTE_ON_JOIN:
                return IMBaseDefine.GroupField.GROUP_FIELD_MUTE_ON_JOIN;
            case ACTION_FOCUS_VIDEO:
            case ACTION_FOCUS_VIDEO_CANCEL:
                return IMBaseDefine.GroupField.GROUP_FIELD_FOCUS_USER_ID;
            case ACTION_MUTE_ALL:
                return IMBaseDefine.GroupField.GROUP_FIELD_ALL_MUTE;
            case ACTION_DISABLE_ROOM_CHAT:
                return IMBaseDefine.GroupField.GROUP_FIELD_BAN_CHAT;
            case ACTION_PROMPT_TONE:
            default:
                return IMBaseDefine.GroupField.GROUP_FIELD_PROMPT_TONE;
        }
    }

    public static boolean hasFieldSet(MeetControlBean controlBean) {
        // A null bean counts as having no field set.
        return controlBean != null && controlBean.tag != null;
    }
}
