package com.obtania.forummaoyt.ui.event;

import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;

import java.util.ArrayList;

/**
 * EventBus event for selections made in the forum friend and group lists. TYPE_SELECT carries the
 * chosen friends (HaoYouExpandableAdapter), TYPE_SELECT_GROUP the chosen group chats
 * (QunZuAdapter). The lists are the posters' own objects, not copies.
 */
public class BbsEvent {

    public enum Event {
        TYPE_SELECT, // 选择好友
        TYPE_SELECT_GROUP // 选择群组
    }

    public Event event;
    private ArrayList<GroupsAndFriends> groupsAndFriends;
    private ArrayList<GroupChat> groupChats;

    public BbsEvent(Event event) {
        this.event = event;
    }

    public ArrayList<GroupsAndFriends> getGroupsAndFriends() {
        return groupsAndFriends;
    }

    public void setGroupsAndFriends(ArrayList<GroupsAndFriends> groupsAndFriends) {
        this.groupsAndFriends = groupsAndFriends;
    }

    public ArrayList<GroupChat> getGroupChats() {
        return groupChats;
    }

    public void setGroupChats(ArrayList<GroupChat> groupChats) {
        this.groupChats = groupChats;
    }
}
