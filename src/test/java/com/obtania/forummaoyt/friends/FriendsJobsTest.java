/*
 * Drives the app's friend and group-chat screens end to end in Robolectric, then checks both what
 * the screens show and what the server-side state in app.standIns ends up holding. Each test seeds
 * accounts, friendships or groups on app.standIns before any screen opens, because the screens
 * load that state as they start. It then walks the screens in the same order a user would, using
 * app.follow to pick up each activity the previous one started. The shared helpers contacts,
 * shown, tap and tapRow hold the waiting and click-routing rules every test relies on.
 */
package com.obtania.forummaoyt.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumStandIn;

/** Friends and group chats as a user reaches them: the contacts, friend requests, search, group chats, red packets. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /**
     * The rule gives each test its own app run: its launch and follow calls, its standIns state
     * and signed-in account, none of it shared with the next test.
     */
    @Rule
    public final AppRun app = new AppRun();

    /** The chat tab's add button opens the contacts: the friend groups, and a group opened lists its friends. */
    private Activity contacts() throws Exception {
        // The home screen starts with no intent, so it picks up whatever sign-in the test saved
        // beforehand.
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.friendpage).performClick();
        // The add button only exists once the chat tab's content has loaded, so clicking it
        // straight after the tab switch would dereference null.
        AppRun.waitFor(() -> home.findViewById(R.id.add_echat) != null);
        // Drains pending posts so the page is settled before the click that starts the contacts
        // activity.
        AppRun.drain();
        home.findViewById(R.id.add_echat).performClick();
        Activity contacts = app.follow(home);
        // "我的好友" is the friend-group row the contacts list loads, so waiting on it means the list
        // has arrived, not just the empty screen.
        AppRun.waitForText("我的好友");
        return contacts;
    }

    /** A saved sign-in of an account the stand-in knows. */
    private ForumStandIn.Account signedIn(String username) throws Exception {
        // The saved sign-in must come before any activity launches, since screens read it as they
        // start.
        app.signedIn(username, "secret");
        return app.standIns.forum.account(username);
    }

    /** Waits for a view that shows exactly this text. */
    static View shown(String text) throws Exception {
        // Any Throwable from the lookup counts as not yet shown, so the wait keeps polling instead
        // of failing on the first miss.
        AppRun.waitFor(() -> {
            try {
                return Screens.withText(text) != null;
            } catch (Throwable e) {
                return false;
            }
        });
        // This final lookup sits outside the try, so if the text never showed up, the failure
        // reaches the test.
        return Screens.withText(text);
    }

    /** Taps the list row that shows this text (a list takes the tap on its row, not on the text). */
    static void tapRow(String text) throws Exception {
        View row = shown(text);
        // Climbs from the matched text up to the row view that is a direct child of the list,
        // because performItemClick needs that child to find its position.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        AppRun.drain();
        // The id argument is 0; getPositionForView gives the row's real position, so the list's
        // item listener sees the row that was tapped.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Waits for a view showing exactly this text and taps it (or the control around it that takes taps). */
    static void tap(String text) throws Exception {
        View view = shown(text);
        // Climbs to the nearest ancestor with a click listener; if none has one, the climb stops
        // at the root and the click lands there.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // Draining before the click lets earlier posts run first, so the click hits the current
        // state of the screen.
        AppRun.drain();
        view.performClick();
    }

    @Test
    public void memberPageSendsAFriendRequest() throws Exception {
        // The target account has to exist on the server before lilei opens the add-contact list,
        // or its row never appears.
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        signedIn("lilei");
        Activity contacts = contacts();
        tap("添加联系人");
        Activity add = app.follow(contacts);
        tapRow("hanmeimei");
        Activity member = app.follow(add);
        tap("添加好友");
        Activity request = app.follow(member);
        ((EditText) request.findViewById(R.id.note_et)).setText("李雷想加你");
        tap("发送");
        // The request screen finishes only after sending, so the assertion below reads state the
        // send has already written.
        AppRun.waitFor(request::isFinishing);
        // Takes the first request addressed to hanmei; there is only one, since the test sends
        // just this one.
        assertEquals("李雷想加你", app.standIns.friends.requestsTo(hanmei.uid).get(0).note);
    }

    @Test
    public void friendRequestAgreedListsEachOther() throws Exception {
        ForumStandIn.Account lilei = app.standIns.forum.addAccount("lilei", "secret");
        ForumStandIn.Account hanmei = signedIn("hanmeimei");
        // The request goes straight into app.standIns, so the new-friends list has something to
        // show when it loads.
        app.standIns.friends.request(lilei, hanmei, "李雷想加你");
        Activity contacts = contacts();
        tap("新朋友");
        Activity newFriends = app.follow(contacts);
        AppRun.waitForText("李雷想加你");
        tapRow("lilei");
        Activity member = app.follow(newFriends);
        tap("通过验证");
        // Agreeing opens a further screen (a group choice); the friendship is checked only after
        // its "完成" closes it.
        Activity group = app.follow(member);
        tap("完成");
        AppRun.waitFor(group::isFinishing);
        // Both directions are asserted, since agreeing must add each account to the other's
        // friends.
        assertTrue(app.standIns.friends.friendsOf(hanmei.uid).containsKey(lilei.uid));
        assertTrue(app.standIns.friends.friendsOf(lilei.uid).containsKey(hanmei.uid));
        // Reopening the contacts and waiting for "0/1" checks the list shows the new friend, the
        // same text the remark test waits for after befriending.
        contacts();
        AppRun.waitForText("0/1");
    }

    @Test
    public void searchFindsAFriendAndOpensItsPage() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        app.standIns.friends.befriend(lilei, app.standIns.forum.addAccount("hanmeimei", "secret"));
        Activity contacts = contacts();
        tap("查找好友");
        Activity search = app.follow(contacts);
        tap("搜索");
        // A search with nothing typed must be refused with this toast before any query runs.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.edittext)).setText("hanmei");
        tap("搜索");
        tapRow("hanmeimei");
        app.follow(search);
        // The found friend's page must show "已为好友", because the test made them friends beforehand.
        shown("已为好友");
    }

    @Test
    public void createGroupChatWithAFriendOpensItsChat() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        app.standIns.friends.befriend(lilei, hanmei);
        Activity contacts = contacts();
        tap("发起群聊");
        Activity create = app.follow(contacts);
        // The contacts screen behind also shows "我的好友", so the wait is scoped to the create
        // screen; otherwise the tap could land on the wrong list.
        AppRun.waitForTextOn(create, "我的好友"); // its own rows, not the contacts' behind it
        tapRow("我的好友");
        AppRun.waitForTextOn(create, "hanmeimei");
        tap("hanmeimei");
        // The button label carries the pick count, so "立即创建（1）" only exists once exactly one
        // friend is picked.
        tap("立即创建（1）");
        Activity finish = app.follow(create);
        ((EditText) finish.findViewById(R.id.group_name_et)).setText("外贸群");
        tap("立即创建");
        Intent chat = AppRun.waitForNextActivity(finish);
        ForumStandIn.Group group = app.standIns.groupChats.named("外贸群");
        assertEquals(EChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat session key wraps the new group's gcid between the same "2_" and "_10000" parts
        // that groupDetails later opens a chat with.
        assertEquals("2_" + group.gcid + "_10000", chat.getStringExtra("chat_session_key"));
        // The chat members are compared by their IM user ids, which include the creator lilei as
        // well as the one picked friend.
        assertEquals(new HashSet<>(Arrays.asList(app.standIns.im.userId("lilei"), app.standIns.im.userId("hanmeimei"))),
                app.standIns.im.groupMembers(Integer.parseInt(group.gcid)));
    }

    @Test
    public void createGroupChatFromAnotherGroupsMembers() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        // The source group is a forum group with both accounts, so its member list has hanmei to
        // pick.
        app.standIns.forum.addGroup("同学群", lilei, hanmei);
        Activity contacts = contacts();
        tap("发起群聊");
        Activity create = app.follow(contacts);
        tap("从群聊中选择");
        Activity groups = app.follow(create);
        tapRow("同学群");
        Activity members = app.follow(groups);
        tap("hanmeimei");
        tap("立即创建（1）");
        Activity finish = app.follow(members);
        ((EditText) finish.findViewById(R.id.group_name_et)).setText("外贸群");
        tap("立即创建");
        AppRun.waitForNextActivity(finish);
        // The new group chat's members are checked as a set of uids, so their order does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(lilei.uid, hanmei.uid)), app.standIns.groupChats.named("外贸群").members);
    }

    @Test
    public void createGroupChatFromTheGroupListAfterPickingAGroupsMembers() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        app.standIns.forum.addGroup("同学群", lilei, hanmei);
        Activity contacts = contacts();
        tap("发起群聊");
        Activity create = app.follow(contacts);
        tap("从群聊中选择");
        Activity groups = app.follow(create);
        tapRow("同学群");
        Activity members = app.follow(groups);
        tap("hanmeimei");
        // Going back from the member list returns to the group list, which must keep the pick;
        // destroyFinished then clears the finished member screen.
        members.findViewById(R.id.back_layout).performClick(); // back to the group list, created there
        app.destroyFinished();
        Button confirm = groups.findViewById(R.id.confirm_bt);
        // The group list's confirm button shows the count picked on the member screen, which
        // proves the pick carried back.
        assertEquals("立即创建（1）", confirm.getText().toString());
        AppRun.drain();
        confirm.performClick();
        Activity finish = app.follow(groups);
        ((EditText) finish.findViewById(R.id.group_name_et)).setText("外贸群");
        tap("立即创建");
        AppRun.waitForNextActivity(finish);
        assertEquals(new HashSet<>(Arrays.asList(lilei.uid, hanmei.uid)), app.standIns.groupChats.named("外贸群").members);
    }

    @Test
    public void mineTabListsTheRedPackets() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        app.standIns.redPackets.give(lilei, "可查看一条询盘", 30);
        // The second packet's status is set to "2", so only one packet should count as available
        // and it should show "已使用".
        app.standIns.redPackets.give(lilei, "好友赠送", 30).status = "2";
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.settingpage).performClick();
        AppRun.waitFor(() -> home.findViewById(R.id.setting_hongbao) != null);
        AppRun.drain();
        home.findViewById(R.id.setting_hongbao).performClick();
        app.follow(home);
        // The count text confirms that only the first packet counts as available.
        AppRun.waitForText("当前可用询盘红包数：1个");
        shown("可查看一条询盘");
        shown("已使用");
    }

    @Test
    public void chatTabRecommendsGroupsToJoin() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Group group = app.standIns.forum.addGroup("外贸交流群");
        MainActivity home = app.launch(MainActivity.class, null);
        AppRun.drain();
        home.findViewById(R.id.friendpage).performClick();
        // Clicking the chat tab here starts an activity, the recommended-groups screen, which
        // app.follow picks up.
        Activity recommended = app.follow(home);
        tap("加入");
        // Joining without a group picked is refused with a toast, and the screen stays open.
        assertEquals("请选择加入的群组", ShadowToast.getTextOfLatestToast());
        tap("外贸交流群");
        tap("加入");
        AppRun.waitFor(recommended::isFinishing);
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        // The group object is the one held in app.standIns, so its members set reflects the join.
        assertTrue(group.members.contains(lilei.uid));
    }

    @Test
    public void contactsListFriendsByGroupAndAFriendGetsARemark() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret2");
        app.standIns.friends.befriend(lilei, hanmei);
        Activity contacts = contacts();
        // The friend group's "0/1" appears once the befriended account is listed; the tapRow that
        // follows expands the group to show hanmei's row.
        AppRun.waitForText("0/1");
        tapRow("我的好友");
        tapRow("hanmeimei");
        Activity member = app.follow(contacts);
        tap("修改备注及分组");
        Activity group = app.follow(member);
        ((EditText) group.findViewById(R.id.remark_et)).setText("韩梅梅");
        tap("完成");
        AppRun.waitFor(group::isFinishing);
        // The remark is stored as the friend entry's note on lilei's side.
        assertEquals("韩梅梅", app.standIns.friends.friendsOf(lilei.uid).get(hanmei.uid).note);
    }

    @Test
    public void groupChatDetailsRenameAndDisband() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Group group = app.standIns.groupChats.make("外贸群",
                Arrays.asList(lilei, app.standIns.forum.addAccount("hanmeimei", "secret")));
        // The home activity is launched first, before the chat activity, and its posts drained.
        app.launch(MainActivity.class, null);
        AppRun.drain();
        // Builds the same extras groupDetails uses, so the chat opens straight on this group.
        Intent open = new Intent().putExtra("chat_session_key", "2_" + group.gcid + "_10000")
                .putExtra("PeerId", group.gcid).putExtra("flag", 10000);
        EChatActivity chat = app.launch(EChatActivity.class, open);
        chat.findViewById(R.id.group_iv).performClick();
        Activity details = app.follow(chat);
        // The member count shown, 2, matches the two accounts the group was made with.
        AppRun.waitForText("查看2名群成员");
        details.findViewById(R.id.name_layout).performClick();
        Activity rename = app.follow(details);
        EditText name = rename.findViewById(R.id.qunzu_name_et);
        name.setText("");
        tap("确定");
        // An empty name is refused with a toast before anything is sent.
        assertEquals("请输入群名称", ShadowToast.getTextOfLatestToast());
        name.setText("外贸交流群");
        tap("确定");
        AppRun.waitFor(rename::isFinishing);
        assertEquals("外贸交流群", group.name);
        // Delivers the rename's request back to the details with result code 2001; the test then
        // waits for the new name to show there.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, 2001, null);
        AppRun.waitForText("外贸交流群");
        View disband = details.findViewById(R.id.group_layout);
        // The disband control is scrolled into view before tapping it, since it sits below the
        // visible part of the details screen.
        Screens.scrollTo(disband);
        tap("解散群聊");
        AppRun.waitForText("确定解散群聊?");
        tap("确定");
        AppRun.waitFor(details::isFinishing);
        assertEquals(null, app.standIns.groupChats.named("外贸交流群"));
        // Disbanding must remove the group from app.standIns and also empty its IM membership.
        assertTrue(app.standIns.im.groupMembers(Integer.parseInt(group.gcid)).isEmpty());
    }

    /** The group's details, from the group chat's header icon. */
    private Activity groupDetails(ForumStandIn.Group group) throws Exception {
        // The home activity is launched and drained first, before the chat opens.
        app.launch(MainActivity.class, null);
        AppRun.drain();
        EChatActivity chat = app.launch(EChatActivity.class, new Intent().putExtra("chat_session_key", "2_" + group.gcid + "_10000")
                .putExtra("PeerId", group.gcid).putExtra("flag", 10000));
        chat.findViewById(R.id.group_iv).performClick();
        return app.follow(chat);
    }

    @Test
    public void groupOwnerMakesAMemberAdminThenRemovesIt() throws Exception {
        ForumStandIn.Account lilei = signedIn("lilei");
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        ForumStandIn.Group group = app.standIns.groupChats.make("外贸群", Arrays.asList(lilei, hanmei));
        Activity details = groupDetails(group);
        tap("hanmeimei");
        Activity member = app.follow(details);
        View set = member.findViewById(R.id.group_set_tv);
        // The member settings entry only becomes visible once the page has loaded the viewer's
        // role, so the test waits for it before scrolling.
        AppRun.waitFor(() -> set.getVisibility() == View.VISIBLE);
        Screens.scrollTo(set);
        tap("群成员设置");
        Activity settings = app.follow(member);
        settings.findViewById(R.id.set_guanliyuan_toggle).performClick();
        // The toggle's effect is read from app.standIns: the test waits until hanmei's level there
        // is "2".
        AppRun.waitFor(() -> "2".equals(app.standIns.groupChats.level(group, hanmei)));
        tap("移出群聊");
        AppRun.waitForText("确定移出群聊?");
        tap("确定");
        AppRun.waitFor(settings::isFinishing);
        assertEquals("移出成功", ShadowToast.getTextOfLatestToast());
        // After removal, only the owner lilei is left in both the group's uids and its IM members.
        assertEquals(new HashSet<>(Arrays.asList(lilei.uid)), group.members);
        assertEquals(new HashSet<>(Arrays.asList(app.standIns.im.userId("lilei"))), app.standIns.im.groupMembers(Integer.parseInt(group.gcid)));
    }

    @Test
    public void groupMemberSeesTheMembersAndQuits() throws Exception {
        ForumStandIn.Account hanmei = signedIn("hanmeimei");
        ForumStandIn.Group group = app.standIns.groupChats.make("外贸群",
                Arrays.asList(app.standIns.forum.addAccount("lilei", "secret"), hanmei));
        Activity details = groupDetails(group);
        tap("查看2名群成员");
        Activity members = app.follow(details);
        AppRun.waitForText("群主");
        // The joined screen text must list lilei, then "群主", then hanmeimei, so the owner's entry
        // comes first and carries the "群主" label; the failure message prints the whole screen.
        assertTrue(Screens.text(), Screens.text().contains("lilei\n群主\nhanmeimei"));
        // The members screen is finished by hand so that the taps below reach the details
        // underneath.
        members.finish();
        View quit = details.findViewById(R.id.group_layout);
        Screens.scrollTo(quit);
        tap("退出群聊");
        AppRun.waitForText("确定退出群聊?");
        tap("确定");
        AppRun.waitFor(details::isFinishing);
        // After quitting, only lilei is left, both in the group and in IM.
        assertEquals(new HashSet<>(Arrays.asList(app.standIns.forum.account("lilei").uid)), group.members);
        assertEquals(new HashSet<>(Arrays.asList(app.standIns.im.userId("lilei"))), app.standIns.im.groupMembers(Integer.parseInt(group.gcid)));
    }

    @Test
    public void contactsJoinARecommendedGroupChat() throws Exception {
        ForumStandIn.Account hanmei = signedIn("hanmeimei");
        ForumStandIn.Group group = app.standIns.groupChats.make("外贸群", Arrays.asList(
                app.standIns.forum.addAccount("lilei", "secret"), app.standIns.forum.addAccount("polly", "secret")));
        Activity contacts = contacts();
        // hanmei is not a member of this group, which is what makes it a group she can join from
        // here.
        tap("加入群聊");
        Activity add = app.follow(contacts);
        tapRow("外贸群");
        Activity details = app.follow(add);
        AppRun.waitForText("查看2名群成员");
        View join = details.findViewById(R.id.group_layout);
        Screens.scrollTo(join);
        join.performClick();
        // Joining opens the group's chat, identified by the same session key format used above.
        Intent chat = AppRun.waitForNextActivity(details);
        assertEquals("2_" + group.gcid + "_10000", chat.getStringExtra("chat_session_key"));
        assertTrue(group.members.contains(hanmei.uid));
        assertTrue(app.standIns.im.groupMembers(Integer.parseInt(group.gcid)).contains(app.standIns.im.userId("hanmeimei")));
    }
}
