package com.obtania.forummaoyt.meet.meet;

import java.io.Serializable;

/**
 * Serializable, so every field added here must be serializable too; ids and statuses are kept as
 * strings.
 */
public class ChatBean implements Serializable {
    public String sessionId = "";//会话窗口id
    public String peerId = "";//联系人id
    public int flag = 0;//应用id(app id)
    public String eventId = "0";//事件的id
    public String email = "";//coworker的email
    public int noReadNum = 0;//未读消息数
    public String shieldStatus = "0";//屏蔽状态(shield_status): 0为不屏蔽，1为屏蔽
    public String latestMsgId = "11";//最新消息编号
    public boolean isFromPush = false;//是否是通过推送跳转到消息界面的

}
