/*
 * Routes incoming protocol packets to the manager singletons. Each static method covers one
 * service group: it switches on the command id, parses the CodedInputStream into the matching
 * IMLogin, IMBuddy, IMMessage or IMGroup message, and calls a handler on IMLoginManager,
 * IMContactManager, IMSessionManager, IMMessageManager, IMUnreadMsgManager or IMGroupManager. The
 * class keeps no state besides its logger. Callers choose the method by service and pass the
 * command id and the stream, plus a sequence number for buddy and message packets. Unmatched buddy
 * and group commands are posted unparsed on the default EventBus as OriginalDataBean, unmatched
 * login and message commands are dropped, and a failed parse is only logged.
 */
package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * @desc 协议包的解析工作，并进行相关操作的dispatcher调配
 */
public class IMPacketDispatcher {
    private static Logger logger = Logger.getLogger(IMPacketDispatcher.class);

    /** 登陆相关 暂时只有登出 被T*/
    public static void loginPacketDispatcher(int commandId, CodedInputStream oriData) {
        logger.e("loginPacketDispatcher commandId:%d", commandId);
        // Only commands 262 and 263 are handled here; any other id falls out of the switch and
        // does nothing beyond the log line above.
        switch (commandId) {
            case 262:{
                try {
                    // parseFrom reads the message from the stream's current position. If the body
                    // is malformed, the IOException is caught and logged below and the manager is
                    // not called.
                    IMLogin.IMLogoutRsp imLogoutRsp = IMLogin.IMLogoutRsp.parseFrom(oriData);
                    IMLoginManager.instance().onRepLoginOut(imLogoutRsp);
                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
            case 263:{
                try {
                    IMLogin.IMKickUser imKickUser = IMLogin.IMKickUser.parseFrom(oriData);
                    IMLoginManager.instance().onKickout(imKickUser);
                } catch (IOException e) {
                    logger.e("loginPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
        }

    }


    /** 联系人相关 */
    public static void buddyPacketDispatcher(int commandId, CodedInputStream oriData,int seqNo) {
        logger.e("buddyPacketDispatcher commandId:%d", commandId);
        // One try wraps the whole switch, so a parse failure in any case skips that handler call
        // and only logs the command id.
        try {
            switch (commandId) {
                case 517:{//用户详情
                    IMBuddy.IMUsersInfoRsp imUsersInfoRsp = IMBuddy.IMUsersInfoRsp.parseFrom(oriData);
                    // seqNo is handed on to the handler together with the parsed response, as it
                    // is for case 514 below.
                    IMContactManager.instance().onRepDetailUsers(imUsersInfoRsp,seqNo);
                }break;
                case 514:{//最近会话拉取
                    IMBuddy.IMRecentContactSessionRsp imRecentContactSessionRsp = IMBuddy.IMRecentContactSessionRsp.parseFrom(oriData);
                    IMSessionManager.instance().onRepRecentContacts(imRecentContactSessionRsp,seqNo);
                }break;
                case 526:{
                    IMBuddy.IMPCLoginStatusNotify imPCLoginStatusNotify = IMBuddy.IMPCLoginStatusNotify.parseFrom(oriData);
                    IMLoginManager.instance().onLoginStatusNotify(imPCLoginStatusNotify);
                }break;
                // Command 515 is not parsed. It only logs and posts the RECENT_SESSION_LIST_UPDATE
                // event constant on the default EventBus, leaving oriData unread.
                case 515:
                    logger.e(SessionEvent.RECENT_SESSION_LIST_UPDATE+"    wwwwww");
                    EventBus.getDefault().post(SessionEvent.RECENT_SESSION_LIST_UPDATE);
                    break;
                case 553:{
                    IMBuddy.IMShieldSessionRsp imShieldSessionRsp = IMBuddy.IMShieldSessionRsp.parseFrom(oriData);
                    IMSessionManager.instance().setShieldSession(imShieldSessionRsp);
                }break;
                    case 545:{//好友列表
                        IMBuddy.IMGetFriendListRsp imFriendListRsp = IMBuddy.IMGetFriendListRsp.parseFrom(oriData);
                        IMContactManager.instance().onRepAllFriends(imFriendListRsp);
                    }break;
                case 529:{
                    IMBuddy.IMDepartmentRsp imDepartmentRsp = IMBuddy.IMDepartmentRsp.parseFrom(oriData);
                    IMContactManager.instance().onRepDepartment(imDepartmentRsp);
                }
                break;
                case 519:{
                    IMBuddy.IMRemoveSessionRsp imRemoveSessionRsp = IMBuddy.IMRemoveSessionRsp.parseFrom(oriData);
                    IMSessionManager.instance().onRepRemoveSession(imRemoveSessionRsp);
                }break;
                case 543:{
                    IMBuddy.IMFriendChangeNotify imFriendChangeNotify = IMBuddy.IMFriendChangeNotify.parseFrom(oriData);
                    IMContactManager.instance().friendChangeNotify(imFriendChangeNotify);
                }break;
                case 551:{
                    IMBuddy.IMToppingSessionRsp imToppingSessionRsp = IMBuddy.IMToppingSessionRsp.parseFrom(oriData);
                    IMSessionManager.instance().getSessionTop(imToppingSessionRsp);                }break;
                // Any buddy command without its own case is wrapped, unread, in an
                // OriginalDataBean with sid 2 and cid set to the command id, then posted on the
                // default EventBus so that a subscriber can parse the stream itself. Placing this
                // default before case 540 does not change matching: 540 still goes to its own
                // case.
                default:
                {   OriginalDataBean originalDataBean = new OriginalDataBean();
                    originalDataBean.sid = 2;
                    originalDataBean.cid = commandId;
                    originalDataBean.oriData = oriData;
                    EventBus.getDefault().post(originalDataBean);
                }break;
                // This case has no braces, so its local variable is scoped to the whole switch
                // block. That compiles because no other case declares the same name.
                case 540:
                    IMBuddy.IMAddFriendVerifyNotify imAddFriendVerifyNotify = IMBuddy.IMAddFriendVerifyNotify.parseFrom(oriData);
                    IMContactManager.instance().addFriendNotify(imAddFriendVerifyNotify);
                    break;
            }
        } catch (IOException e) {
            logger.e("buddyPacketDispatcher# error,cid:%d", commandId);
        }
    }

    /** 消息相关 ****/
    public static void msgPacketDispatcher(int commandId, CodedInputStream oriData,int seqNo) {
         logger.e(" msgPacketDispatcher commandId:%d", commandId);
        // Each case has its own try, so a parse failure is logged with the command id and the
        // switch exits. Ids without a case reach the empty default and are dropped, not posted to
        // the EventBus.
        switch (commandId) {
            case 769:{//接收message
                try {
                    IMMessage.IMMsgData immsgData = IMMessage.IMMsgData.parseFrom(oriData);
                    // The received message and its sequence number go to
                    // IMMessageManager.onRecvMessage.
                    IMMessageManager.instance().onRecvMessage(immsgData,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
            case 778: {//接收拉取的历史消息内容
                try {
                    IMMessage.IMGetMsgListRsp imGetMsgListRsp = IMMessage.IMGetMsgListRsp.parseFrom(oriData);
                    IMMessageManager.instance().onReqHistoryMsg(imGetMsgListRsp,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }
            break;
            case 772:{
                try {
                    IMMessage.IMMsgDataReadNotify imMsgDataReadNotify = IMMessage.IMMsgDataReadNotify.parseFrom(oriData);
                    // Read notifications go to IMUnreadMsgManager rather than IMMessageManager, as
                    // does the 776 response below.
                    IMUnreadMsgManager.instance().onNotifyRead(imMsgDataReadNotify,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
            case 782:{
                try {
                    IMMessage.IMGetMsgByIdRsp imGetMsgByIdRsp = IMMessage.IMGetMsgByIdRsp.parseFrom(oriData);
                    IMMessageManager.instance().onReqMsgById(imGetMsgByIdRsp,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
            case 798:{
                try {
                    IMMessage.IMAudioVideoCall imAudioVideoCall=IMMessage.IMAudioVideoCall.parseFrom(oriData);
                    IMMessageManager.instance().getVideoCall(imAudioVideoCall,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }break;
            // Case 776 has no break and continues into the empty default, which breaks at once, so
            // the result is the same as ending with a break.
            case 776: {
                try {
                    IMMessage.IMUnreadMsgCntRsp imUnreadMsgCntRsp = IMMessage.IMUnreadMsgCntRsp.parseFrom(oriData);
                    IMUnreadMsgManager.instance().onRepUnreadMsgContactList(imUnreadMsgCntRsp,seqNo);
                } catch (IOException e) {
                    logger.e("msgPacketDispatcher# error,cid:%d", commandId);
                }
            }
            default:
                break;
        }

    }

    /** 群相关 **/
    public static void groupPacketDispatcher(int commandId, CodedInputStream oriData) {
        logger.e(" groupPacketDispatcher commandId:%d", commandId);
        try {
            // As in the buddy dispatcher, one try around the switch turns any parse IOException
            // into a log line with the command id.
            switch (commandId) {
                case 1026: {
                    IMGroup.IMNormalGroupListRsp imNormalGroupListRsp = IMGroup.IMNormalGroupListRsp.parseFrom(oriData);
                    IMGroupManager.instance().onRepNormalGroupList(imNormalGroupListRsp);
                }
                break;
                case 1028://群详情
                {
                    IMGroup.IMGroupInfoListRsp imGroupInfoListRsp = IMGroup.IMGroupInfoListRsp.parseFrom(oriData);
                    IMGroupManager.instance().onRepGroupDetailInfo(imGroupInfoListRsp);
                }
                break;
                // 1034 is matched only so that it reaches neither a manager nor the EventBus
                // fallback below; its stream is left unread.
                case 1034://忽略，不转发
                    break;
                case 1035:{
                    IMGroup.IMGroupChangeMemberNotify imGroupChangeMemberNotify = IMGroup.IMGroupChangeMemberNotify.parseFrom(oriData);
                    IMGroupManager.instance().receiveGroupChangeMemberNotify(imGroupChangeMemberNotify);
                }
                break;
                case 1037:{
                    IMGroup.IMJoinGroupVerifyNotify joinGroupVerifyNotify=IMGroup.IMJoinGroupVerifyNotify.parseFrom(oriData);
                    IMGroupManager.instance().joinGroupNotify(joinGroupVerifyNotify);
                }
                break;
                // Unhandled group commands use the same fallback as the buddy dispatcher, an
                // unparsed OriginalDataBean posted on the default EventBus, but tagged with sid 4
                // instead of 2.
                default:
                {
                    OriginalDataBean originalDataBean = new OriginalDataBean();
                    originalDataBean.sid = 4;
                    originalDataBean.cid = commandId;
                    originalDataBean.oriData = oriData;
                    EventBus.getDefault().post(originalDataBean);
                }break;
            }
        } catch (IOException e) {
            logger.e("groupPacketDispatcher# error,cid:%d", commandId);
        }
    }

}
