/*
 * Runs the IM client end to end under Robolectric. Each test starts an IMStandIn server with the
 * accounts alice and bob, creates IMService, and drives the IMLoginManager, IMMessageManager,
 * IMSessionManager and IMUnreadMsgManager singletons the way screens do. The other user is Peer, a
 * raw socket that writes 16-byte headers followed by protobuf bodies. Results arrive as EventBus
 * events, which are collected into events, and await polls a condition while idling the main
 * looper so tasks posted there run. tearDown logs out and waits for the message server thread to
 * stop, because the singletons carry state from one test to the next.
 */
package com.bradanex.protobuf.imservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.LoginSignErrorEvent;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMMessageManager;
import com.bradanex.protobuf.imservice.manager.IMSessionManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.manager.IMUnreadMsgManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import stubs.server.IMStandIn;

/**
 * The IM jobs end to end: the app's IMService and managers, as the screens call them, against the
 * IM stand-in; the other user is a raw socket peer speaking the protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class IMJobsTest {

    /**
     * App id written into every Peer header and message and passed to sendText and
     * reqHistoryMsgNet; session keys are built from it as well.
     */
    private static final int APP = 10007;

    private final IMStandIn server = new IMStandIn();
    /**
     * onEvent may run on whichever thread posts the event while awaitEvent streams the list on the
     * test thread; the copy-on-write list lets both work without a lock.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<IMService> service;
    private int alice, bob;

    @Before
    public void setUp() throws Exception {
        server.start(0).startLookup("target/stub-tls/keystore.p12");
        alice = server.addAccount("alice", "pw-a");
        bob = server.addAccount("bob", "pw-b");
        service = Robolectric.buildService(IMService.class).create();
        // The default login server uses https; logsInAndOut overrides it with http so both schemes
        // are exercised.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "https://msgserver.example:8081/msg_server");
        // An empty client info carries no ClientSign; refusesWrongPasswordAndSignedClient sets one
        // to provoke LoginSignErrorEvent.
        IMLoginManager.instance().setClientInfo("");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        IMLoginManager.instance().logOut();
        IMLoginManager.instance().setClientInfo(""); // the managers are singletons: leave no signature behind
        // Waiting until the socket thread is gone keeps the next test from seeing this test's
        // connection, and keeps the service and server from being torn down under it.
        await(() -> IMSocketManager.instance().getMsgServerThread() == null);
        EventBus.getDefault().unregister(this);
        service.destroy();
        server.stop();
    }

    /**
     * A subscriber of type Object receives every event posted while this instance is registered;
     * JUnit uses a new instance per test, so events never holds another test's events.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void logsInAndOut() {
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://msgserver.example:8080/msg_server");
        loginAlice();
        assertEquals(alice, IMLoginManager.instance().getLoginId());
        assertEquals("alice", IMLoginManager.instance().getLoginInfo().getMainName());
        assertTrue(server.isOnline(alice));
        IMLoginManager.instance().logOut();
        await(() -> !server.isOnline(alice) && IMSocketManager.instance().getMsgServerThread() == null);
        assertFalse(IMLoginManager.instance().isLogined());
    }

    @Test
    public void refusesWrongPasswordAndSignedClient() {
        // The wrong password and the signed client are each refused, so alice never comes online.
        IMLoginManager.instance().login("alice", "wrong");
        awaitEvent(e -> e == LoginEvent.LOGIN_AUTH_FAILED);
        IMLoginManager.instance().setClientInfo("{\"nick\":\"alice\",\"ClientSign\":\"AB:CD:EF\"}");
        IMLoginManager.instance().login("alice", "pw-a");
        awaitEvent(e -> e instanceof LoginSignErrorEvent);
        assertFalse(IMLoginManager.instance().isLogined());
        assertFalse(server.isOnline(alice));
    }

    @Test
    public void anotherAccountAskedBeforeTheFirstIsAnsweredIsLoggedIn() {
        // The refused login leaves the socket connected, so the next two logins reuse that link.
        IMLoginManager.instance().login("alice", "wrong"); // the link is up, no one logged in
        awaitEvent(e -> e == LoginEvent.LOGIN_AUTH_FAILED);
        assertTrue(IMSocketManager.instance().isSocketConnect());
        IMLoginManager.instance().login("alice", "pw-a");
        // The later request wins: the test expects bob logged in, not alice.
        IMLoginManager.instance().login("bob", "pw-b"); // alice's answer not in yet
        awaitEvent(e -> e == LoginEvent.LOGIN_OK);
        assertEquals(bob, IMLoginManager.instance().getLoginId());
        assertTrue(server.isOnline(bob));
    }

    @Test
    public void textReachesTheOtherClientWithUnreadCountAndSession() throws Exception {
        loginAlice();
        try (Peer peer = new Peer(server.port())) {
            peer.login("bob", "pw-b");
            TextMessage sent = TextMessage.buildForSend("hello bob", IMLoginManager.instance().getLoginInfo(), peer(bob, 1), APP);
            IMMessageManager.instance().sendText(sent);
            // Command id 769 carries IMMsgData; any earlier packets, such as the login answer, are
            // skipped.
            IMMessage.IMMsgData got = IMMessage.IMMsgData.parseFrom(peer.await(769));
            assertEquals(alice, got.getFromUserId());
            assertEquals("hello bob", got.getMsgData().toStringUtf8());
            awaitEvent(e -> e instanceof MessageEvent && ((MessageEvent) e).getEvent() == MessageEvent.Event.ACK_SEND_MESSAGE_OK);
            assertEquals(got.getMsgId(), sent.getMsgId());

            // Message type 1 is used here for a one-to-one text; the group test uses 17.
            peer.text(alice, 1, "hi alice");
            String key = EntityChangeEngine.getSessionKey(bob, 1, APP);
            await(() -> IMUnreadMsgManager.instance().findUnread(key) != null);
            assertEquals(1, IMUnreadMsgManager.instance().findUnread(key).getUnReadCnt());
            RecentInfo recent = IMSessionManager.instance().getRecentListInfo().get(0);
            assertEquals(key, recent.getSessionKey());
            assertEquals("hi alice", recent.getLatestMsgData());
        }
    }

    @Test
    public void offlineMessagesComeAsUnreadAndHistory() throws Exception {
        // The peer closes before alice logs in, so both texts are held for her and must arrive as
        // unread messages and history.
        try (Peer peer = new Peer(server.port())) {
            peer.login("bob", "pw-b");
            peer.text(alice, 1, "one");
            peer.text(alice, 1, "two");
        }
        loginAlice();
        String key = EntityChangeEngine.getSessionKey(bob, 1, APP);
        await(() -> IMUnreadMsgManager.instance().findUnread(key) != null);
        assertEquals(2, IMUnreadMsgManager.instance().findUnread(key).getUnReadCnt());
        IMMessageManager.instance().reqHistoryMsgNet(bob, 1, 0, 10, 0, APP);
        MessageEvent history = (MessageEvent) awaitEvent(e -> e instanceof MessageEvent
                && ((MessageEvent) e).getEvent() == MessageEvent.Event.HISTORY_MSG_OBTAIN);
        List<String> texts = new ArrayList<>();
        for (MessageEntity msg : history.getMsgListEventid()) {
            texts.add(msg.getContent());
            assertEquals(key, msg.getSessionKey());
        }
        // History must come back in sending order.
        assertEquals(Arrays.asList("one", "two"), texts);
    }

    @Test
    public void secondLoginKicksOutTheFirst() throws Exception {
        loginAlice();
        try (Peer peer = new Peer(server.port())) {
            // A second login as alice kicks out the app's session. The app posts LOGIN_OTHER,
            // drops its thread and marks itself kicked out, after which reconnectMsg starts no new
            // thread.
            assertEquals(alice, peer.login("alice", "pw-a"));
            awaitEvent(e -> e == SocketEvent.LOGIN_OTHER);
            await(() -> IMSocketManager.instance().getMsgServerThread() == null);
            assertTrue(IMLoginManager.instance().isKickout());
            IMSocketManager.instance().reconnectMsg();
            assertNull(IMSocketManager.instance().getMsgServerThread());
        }
    }

    @Test
    public void groupMessageReachesTheMembers() throws Exception {
        int group = server.addGroup("traders", alice, bob);
        loginAlice();
        try (Peer peer = new Peer(server.port())) {
            peer.login("bob", "pw-b");
            IMMessageManager.instance().sendText(TextMessage.buildForSend("hello all",
                    IMLoginManager.instance().getLoginInfo(), peer(group, 2), APP));
            IMMessage.IMMsgData got = IMMessage.IMMsgData.parseFrom(peer.await(769));
            assertEquals(group, got.getToSessionId());
            // A text sent to a group session reaches the member with message type 17 and the group
            // as target.
            assertEquals(17, got.getMsgType());
            assertEquals("hello all", got.getMsgData().toStringUtf8());

            peer.text(group, 17, "hello back");
            String key = EntityChangeEngine.getSessionKey(group, 2, APP);
            await(() -> IMUnreadMsgManager.instance().findUnread(key) != null);
            assertEquals("hello back", IMSessionManager.instance().findSession(key).getLatestMsgData());
        }
    }

    private void loginAlice() {
        IMLoginManager.instance().login("alice", "pw-a");
        awaitEvent(e -> e == LoginEvent.LOGIN_OK);
    }

    /**
     * getType is overridden because the managers read the session type from the peer: these tests
     * pass 1 for one-to-one and 2 for a group.
     */
    private static PeerEntity peer(int id, int type) {
        PeerEntity peer = new PeerEntity() {
            @Override
            public int getType() {
                return type;
            }
        };
        peer.setPeerId(id);
        return peer;
    }

    private Object awaitEvent(Predicate<Object> match) {
        // A one-element array lets the lambda store the match, since a local variable cannot be
        // assigned from inside it.
        Object[] found = new Object[1];
        await(() -> events.stream().filter(match).findFirst().map(e -> found[0] = e).isPresent());
        return found[0];
    }

    /** Drives the main looper while the Netty threads work, for at most 10 s. */
    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Runs the tasks queued on the main looper, where the managers post their events and
            // callbacks; without this the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The other user: a raw socket speaking the protocol with the generated classes. */
    private static final class Peer implements Closeable {
        private final Socket socket;
        private final DataInputStream in;
        private int seq;

        Peer(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A 5 s read timeout makes Peer.await throw instead of blocking forever when no packet
            // arrives.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        void send(int sid, int cid, MessageLite body) throws IOException {
            byte[] data = body.toByteArray();
            // Header: the total length including the header, then the shorts 1, APP, sid, cid, seq
            // and 0. A 20-byte body gives a 36-byte packet whose first int is 36.
            socket.getOutputStream().write(ByteBuffer.allocate(16 + data.length).putInt(16 + data.length)
                    .putShort((short) 1).putShort((short) APP).putShort((short) sid).putShort((short) cid)
                    .putShort((short) ++seq).putShort((short) 0).put(data).array());
        }

        /** The body of the next packet with this command id; the packets before it are skipped. */
        byte[] await(int cid) throws IOException {
            while (true) {
                // The leading length counts its own 4 bytes, so 36 leaves 32 bytes to read: 12
                // bytes of the header, then the body.
                byte[] packet = new byte[in.readInt() - 4];
                in.readFully(packet);
                // After the length come the shorts 1, APP and sid, so cid sits at offset 6; the
                // mask reads it unsigned.
                if ((ByteBuffer.wrap(packet).getShort(6) & 0xFFFF) == cid) {
                    return Arrays.copyOfRange(packet, 12, packet.length);
                }
            }
        }

        int login(String name, String password) throws IOException {
            // The request goes as sid 1 and cid 259 with IMLoginReq; the answer is awaited as cid
            // 260 and parsed as IMLoginRes, whose user id is returned.
            send(1, 259, IMLogin.IMLoginReq.newBuilder().setUserName(name).setPassword(password).build());
            return IMLogin.IMLoginRes.parseFrom(await(260)).getUserInfo().getUserId();
        }

        void text(int to, int msgType, String text) throws IOException {
            // msgId is built before send increments seq: with seq 1 after the login, the id is
            // 90000001 and the packet carries seq 2.
            send(3, 769, IMMessage.IMMsgData.newBuilder().setToSessionId(to).setMsgId(90000000 + seq).setMsgType(msgType)
                    .setCreateTime((int) (System.currentTimeMillis() / 1000)).setMsgData(ByteString.copyFromUtf8(text))
                    .setAppId(APP).build());
            // The server's IMMsgDataAck (cid 770) must report result code 0, or the text was not
            // accepted.
            assertEquals(0, IMMessage.IMMsgDataAck.parseFrom(await(770)).getResultCode());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
