package com.obtania.forummaoyt.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.IMStandIn;

/** IM chat as a user meets it: lilei signed in through the app, hanmei on another client. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private int lilei, hanmei;
    private IMStandIn.Peer other;

    @Before
    public void hanmeiOnline() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app.standIns.forum.addAccount("lilei", "secret1");
        lilei = app.standIns.im.userId("lilei");
        hanmei = app.standIns.im.addAccount("hanmei", "pw");
        other = app.standIns.im.connect(new IMStandIn.Link() {
            @Override
            public void write(byte[] packet) {
            }

            @Override
            public void close() {
            }
        });
        send(1, 259, IMLogin.IMLoginReq.newBuilder().setUserName("hanmei").setPassword("pw").build());
    }

    @After
    public void hanmeiOffline() {
        other.closed();
    }

    /** hanmei sends a packet from her own client. */
    private void send(int sid, int cid, MessageLite body) {
        byte[] data = body.toByteArray();
        other.receive(ByteBuffer.allocate(16 + data.length).putInt(16 + data.length).putShort((short) 1).putShort((short) 0)
                .putShort((short) sid).putShort((short) cid).putShort((short) 1).putShort((short) 0).put(data).array());
    }

    private void hanmeiSays(String text) {
        send(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(hanmei).setToSessionId(lilei).setMsgType(1)
                .setMsgData(ByteString.copyFromUtf8(text)).setAppId(10007).build());
    }

    /** lilei signs in on the login screen the home screen opens, then opens the chat tab. */
    private MainActivity chatList() throws Exception {
        MainActivity home = app.launch(MainActivity.class, null);
        ActivityLogin login = (ActivityLogin) app.follow(home);
        ((EditText) login.findViewById(R.id.name)).setText("lilei");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        Screens.withText("登录").performClick();
        AppRun.waitFor(() -> login.isFinishing() && app.standIns.im.isOnline(lilei));
        home.findViewById(R.id.friendpage).performClick();
        return home;
    }

    @Test
    public void chatListShowsUnreadSessionsAndPinsReadsDeletes() throws Exception {
        hanmeiSays("你好李雷");
        chatList();
        AppRun.waitForText("你好李雷");
        assertTrue(Screens.text(), Screens.text().contains("hanmei\n"));
        assertTrue(Screens.text(), Screens.text().contains("\n1\n"));
        ((View) Screens.withText("置顶").getParent()).performClick();
        AppRun.waitForText("取消置顶");
        assertEquals("top unread 1", app.standIns.im.sessionState(lilei, 1, hanmei, 10007));
        ((View) Screens.withText("删除").getParent()).performClick();
        AppRun.waitForText("确定删除会话 hanmei?");
        Screens.withText("确定").performClick();
        AppRun.waitForText("暂无消息");
        assertEquals("removed unread 0", app.standIns.im.sessionState(lilei, 1, hanmei, 10007));
    }
}
