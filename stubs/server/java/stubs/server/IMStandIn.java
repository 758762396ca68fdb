package stubs.server;

import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBaseDefine.GroupMemberInfo;
import com.bradanex.protobuf.protobuf.IMBaseDefine.ResultType;
import com.bradanex.protobuf.protobuf.IMBaseDefine.SessionType;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Stand-in for the IM message server (msg_server), which can't be had; written from the client
 * (com.bradanex.protobuf.imservice, src/main/proto) and its author's protocol notes.
 * <p>
 * One program: main() runs it by itself (TCP on 8000, the address lookup on 8080 http and 8081
 * https); tests start it in-process with start(0).startLookup(keyStore) and make accounts with
 * addAccount (a forum user's with its forum uid for user id; none is seeded; clients may also
 * register with IMRegisterReq, a forum user with the uid it carries).
 * <p>
 * The lookup answers GET /msg_server on the LOGINSERVER hosts (stubs/hosts) with this server's TCP
 * address and the chat file server's (msfs, ChatFilesStandIn) on the same host. The TCP side
 * speaks the 16-byte header + protobuf protocol: register, login (wrong
 * password refused, a second login kicks out the first), heartbeat echo, users, friends and user
 * search, recent sessions (remove, top, shield, notification switch), one-to-one and group
 * messages (delivered to the logged-in receivers, kept for history), read acks and unread counts,
 * calls, groups and their members, meetings (a waiting room and a chat room) and the
 * switch-service relay. All state is real and in memory.
 * <p>
 * The APK-signature check stays in force: a login or registration whose client_info carries a
 * ClientSign is refused with REFUSE_REASON_SIGN_ERROR, because this stand-in knows no official
 * signature; nothing here changes a client's check-sign switch.
 */
public class IMStandIn {

    private static final int SID_LOGIN = 1, SID_BUDDY = 2, SID_MSG = 3, SID_GROUP = 4, SID_SWITCH = 6,
            SID_OTHER = 7, SID_MEETING = 9;
    /** Members a meeting takes (join answers 21 beyond). */
    private static final int MEETING_CAPACITY = 500;
    private static final int SEARCH_PAGE = 20;
    private static final Pattern CLIENT_SIGN = Pattern.compile("\"ClientSign\"\\s*:\\s*\"[^\"]+\"");

    /** The CMS uidInfo of a phone, put into a member's info when they join a meeting (CmsStandIn sets it). */
    volatile java.util.function.Function<String, String> uidInfo = phone -> "";

    private static final class Account {
        final int id;
        final String name;
        String password, nick, phone = "", deviceToken = "";
        /** Further passwords the account logs in with (see addPassword). */
        final Set<String> morePasswords = new HashSet<>();
        int status, pushShield, pushSound, pushVibrate;
        final int created = now();
        int updated = created;
        final Set<Integer> friends = new TreeSet<>();
        final Map<Integer, ByteString> commonMsgs = new LinkedHashMap<>();
        final Map<String, Session> sessions = new LinkedHashMap<>();

        Account(int id, String name, String password, String nick) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.nick = nick;
        }
    }

    /** A recent session of one user: type 1 user / 2 group, the peer and the app id. */
    private static final class Session {
        final int type, peer, app;
        int updated, readUpTo, shield, pushShield, topping;
        boolean removed;

        Session(int type, int peer, int app) {
            this.type = type;
            this.peer = peer;
            this.app = app;
        }
    }

    private static final class Msg {
        int id, from, created, type, eventId, appId, realSessionId;
        ByteString data;
        String extra, fromName;
        /** Receivers who had blocked the session when it came. */
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    private static final class Group {
        final int id, meetingId;
        final String name;
        final Map<Integer, GroupMemberInfo> members = new LinkedHashMap<>();
        int allMute, muteOnJoin, promptTone, focusUserId, banChat;

        Group(int id, String name, int meetingId) {
            this.id = id;
            this.name = name;
            this.meetingId = meetingId;
        }
    }

    private static final class Meeting {
        final int id, creator;
        final Group wait, chat;
        /** 0 running, 1 finished, 2 paused. */
        int status;
        String adInfo = "", cmsData = "";
        /** The waiting room's video, its cover and how long it plays before it can be closed (s), as set on the server; the audio-test room (a Janus audio room). */
        String adUrl = "", bgUrl = "";
        int adSeconds, audioRoom;
        final Set<Integer> kicked = new HashSet<>();
        /** Users told the meeting has not started (join code 25): they hear when its state changes. */
        final Set<Integer> waiting = new HashSet<>();

        Meeting(int id, int creator, Group wait, Group chat) {
            this.id = id;
            this.creator = creator;
            this.wait = wait;
            this.chat = chat;
        }
    }

    private static final class Packet {
        int sid, cid, seq, flag;
        byte[] body;
    }

    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<Integer, Conn> online = new HashMap<>();
    private final Map<String, List<Msg>> conversations = new HashMap<>();
    private final Map<Integer, Group> groups = new HashMap<>();
    private final Map<Integer, Meeting> meetings = new HashMap<>();
    /** The call signals the clients sent (IMAudioVideoCall), in order. */
    public final List<IMMessage.IMAudioVideoCall> calls = Collections.synchronizedList(new ArrayList<>());
    /** The server's switches for the meeting app (TempConfig's bits, 256 the floating window), sent at login in the update info's ext; 0 sends none. */
    public volatile int appConfig;
    /** The waiting room's video, its cover and its play time (s) that the server sets for each new meeting. */
    public volatile String adUrl = "", bgUrl = "";
    public volatile int adSeconds;
    /** The P2P commands the clients sent (IMP2PCmdMsg), in order. */
    public final List<IMSwitchService.IMP2PCmdMsg> p2pCmds = Collections.synchronizedList(new ArrayList<>());
    private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<>());
    private int nextUserId = 10001, nextGroupId = 50001, nextMeetingId = 800001, nextMsgId = 1, nextCommonMsgId = 1;

    private ServerSocket serverSocket;
    private HttpStandIn lookup;

    public static void main(String[] args) throws Exception {
        IMStandIn im = new IMStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8000)
                .startLookup(args.length > 1 ? args[1] : "target/stub-tls/keystore.p12");
        System.out.println("IM stand-in: TCP 127.0.0.1:" + im.port() + ", GET /msg_server on 8080 (http) and 8081 (https)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ running

    /** Listens on 127.0.0.1:port (0: any free port, see port()). */
    public IMStandIn start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Conn conn = new Conn(serverSocket.accept());
                    conns.add(conn);
                    conn.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "im-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The address lookup on the ports the LOGINSERVER URLs name: 8080 http, 8081 https. */
    public IMStandIn startLookup(String keyStore) throws Exception {
        lookup = new HttpStandIn();
        routes(lookup);
        lookup.start(new int[]{8080}, new int[]{8081}, keyStore);
        return this;
    }

    /** Adds the lookup route to an HTTP stand-in started elsewhere. */
    public void routes(HttpStandIn http) {
        http.route("/msg_server", call -> "{\"code\":0,\"ip\":\"127.0.0.1\",\"port\":" + port()
                + ",\"msfs\":\"http://" + call.host + ":8080/msfs\"}");
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        if (lookup != null) {
            lookup.stop();
        }
        serverSocket.close();
        for (Conn conn : new ArrayList<>(conns)) {
            conn.close();
        }
    }

    // ------------------------------------------------------------------ accounts and groups

    /** Makes an account (the nick name is the user name) and returns its user id. */
    public synchronized int addAccount(String name, String password) {
        return addAccount(name, password, 0);
    }

    /** Makes the account of a forum user, whose user id is the forum's uid (0: one of this server's own numbers). */
    public synchronized int addAccount(String name, String password, int uid) {
        if (accountsByName.containsKey(name)) {
            throw new IllegalArgumentException("account exists: " + name);
        }
        return newAccount(name, password, name, uid).id;
    }

    /**
     * Lets an account log in with a further password: the app's screens log in to IM with two
     * placeholder literals for the one withheld password prefix.
     */
    public synchronized void addPassword(int userId, String password) {
        accounts.get(userId).morePasswords.add(password);
    }

    /** Makes two users friends; those online get IMFriendChangeNotify. */
    public synchronized void addFriends(int a, int b) {
        accounts.get(a).friends.add(b);
        accounts.get(b).friends.add(a);
        push(a, SID_BUDDY, 543, 0, IMBuddy.IMFriendChangeNotify.newBuilder().setUserId(a).addFriendIdList(b).build());
        push(b, SID_BUDDY, 543, 0, IMBuddy.IMFriendChangeNotify.newBuilder().setUserId(b).addFriendIdList(a).build());
    }

    /** Makes a group of these users (the first one its creator, role 1) and returns its id. */
    public synchronized int addGroup(String name, int... memberIds) {
        Group group = newGroup(name, 0);
        for (int id : memberIds) {
            group.members.put(id, member(accounts.get(id), group.members.isEmpty() ? 1 : 0, null));
        }
        return group.id;
    }

    /** Puts a user into a group (role 0) or takes it out, as the forum's group chat calls do. */
    public synchronized void setGroupMember(int groupId, int userId, boolean in) {
        Group group = groups.get(groupId);
        if (group != null && in) {
            group.members.putIfAbsent(userId, member(accounts.get(userId), 0, null));
        } else if (group != null) {
            group.members.remove(userId);
        }
    }

    /** The user id of the account with this user name, 0 when there is none. */
    public synchronized int userId(String name) {
        Account account = accountsByName.get(name);
        return account == null ? 0 : account.id;
    }

    public synchronized boolean isOnline(int userId) {
        return online.containsKey(userId);
    }

    /** The user ids in a group, none when there is no such group. */
    public synchronized Set<Integer> groupMembers(int groupId) {
        Group group = groups.get(groupId);
        return group == null ? Collections.emptySet() : new HashSet<>(group.members.keySet());
    }

    /** Makes a meeting this user hosts (status 0 running, 1 finished, 2 not started; cmsData its CMS plan) and returns its id. */
    public synchronized int addMeeting(int creatorId, int status, String cmsData) {
        int id = nextMeetingId++;
        Meeting m = newMeeting(id, creatorId);
        m.status = status;
        m.cmsData = cmsData;
        m.wait.members.put(creatorId, member(accounts.get(creatorId), 3, null));
        return id;
    }

    /** A new meeting with its rooms, the server's video and an audio-test room of its own. */
    private Meeting newMeeting(int id, int creatorId) {
        Meeting m = new Meeting(id, creatorId, newGroup("waiting room " + id, id), newGroup("chat room " + id, id));
        m.adUrl = adUrl;
        m.bgUrl = bgUrl;
        m.adSeconds = adSeconds;
        m.audioRoom = nextGroupId++;
        meetings.put(id, m);
        return m;
    }

    /** The create and join answers' ExtraInfo: the meeting's video, cover, play time and audio-test room. */
    private static String extraInfo(Meeting m) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("ad_url", m.adUrl);
        o.addProperty("bg_url", m.bgUrl);
        o.addProperty("ad_play_duration", m.adSeconds);
        o.addProperty("audio_room_id", String.valueOf(m.audioRoom));
        return o.toString();
    }

    /** The host starts (0) or ends (1) the meeting, as IMChangeMeetingInfoReq does. */
    public synchronized void setMeetingStatus(int meetingId, int status) {
        Meeting m = meetings.get(meetingId);
        m.status = status;
        notifyMeetingChange(m, 0);
    }

    private void notifyMeetingChange(Meeting m, int except) {
        Set<Integer> present = membersOf(rooms(m.wait)), told = new HashSet<>(present);
        told.addAll(m.waiting);
        pushAll(told, except, SID_MEETING, 2315, IMMeeting.IMChangeMeetingInfoNotify.newBuilder().setMeetingId(m.id)
                .setStatus(m.status).addAllCurUserIdList(present).setCmsData(m.cmsData).setAdInfo(m.adInfo).build());
    }

    /** The meeting's ads (IMChangeMeetingInfoReq's ad_info: wait_ad_info.{chinese|english}.h5[] of image and link). */
    public synchronized void setMeetingAds(int meetingId, String adInfo) {
        meetings.get(meetingId).adInfo = adInfo;
    }

    /** The meeting's status, -1 when there is none. */
    public synchronized int meetingStatus(int meetingId) {
        Meeting m = meetings.get(meetingId);
        return m == null ? -1 : m.status;
    }

    /** Whether the user is a member of one of the meeting's rooms. */
    public synchronized boolean inMeeting(int meetingId, int userId) {
        Meeting m = meetings.get(meetingId);
        return m != null && (m.wait.members.containsKey(userId) || m.chat.members.containsKey(userId));
    }

    /** The phone number the user's account holds. */
    public synchronized String phone(int userId) {
        return accounts.get(userId).phone;
    }

    /** The server drops the user's link (a network fault between them). */
    public synchronized void dropLink(int userId) {
        online.get(userId).close();
    }

    /** The push token the user's device last sent (cid 264), "" when none. */
    public synchronized String deviceToken(int userId) {
        return accounts.get(userId).deviceToken;
    }

    /** A user's recent session with a peer as the user would see it: removed, pinned, blocked and its unread count. */
    public synchronized String sessionState(int userId, int type, int peer, int app) {
        Session s = accounts.get(userId).sessions.get(type + "_" + peer + "_" + app);
        if (s == null) {
            return "none";
        }
        int unread = 0;
        for (Msg m : conversation(userId, type, peer, app)) {
            unread += m.id > s.readUpTo && m.from != userId && visible(m, userId) ? 1 : 0;
        }
        return (s.removed ? "removed " : "") + (s.topping != 0 ? "top " : "") + (s.shield == 1 ? "shield " : "") + "unread " + unread;
    }

    /** The common phrases a user keeps, in the order they were added. */
    public synchronized List<String> commonPhrases(int userId) {
        List<String> phrases = new ArrayList<>();
        for (ByteString phrase : accounts.get(userId).commonMsgs.values()) {
            phrases.add(phrase.toStringUtf8());
        }
        return phrases;
    }

    private Account newAccount(String name, String password, String nick, int uid) {
        Account account = new Account(uid != 0 ? uid : nextUserId++, name, password, nick == null || nick.isEmpty() ? name : nick);
        accountsByName.put(name, account);
        accounts.put(account.id, account);
        return account;
    }

    private Group newGroup(String name, int meetingId) {
        Group group = new Group(nextGroupId++, name, meetingId);
        groups.put(group.id, group);
        return group;
    }

    // ------------------------------------------------------------------ connections

    /** A client link other than this server's TCP socket: the meeting proxy's WebSocket (MeetStandIn). */
    public interface Link {
        /** Sends one whole packet (16-byte header + body). */
        void write(byte[] packet) throws IOException;

        void close();
    }

    /** The server's side of such a link: the packets its client sends, and its end. */
    public interface Peer {
        /** One whole packet (16-byte header + body), as the client sent it. */
        void receive(byte[] packet);

        /** One packet of this service and command, framed as a client frames it (version 1, sequence 1). */
        default void receive(int sid, int cid, MessageLite body) {
            byte[] data = body.toByteArray();
            receive(ByteBuffer.allocate(16 + data.length).putInt(16 + data.length).putShort((short) 1).putShort((short) 0)
                    .putShort((short) sid).putShort((short) cid).putShort((short) 1).putShort((short) 0).put(data).array());
        }

        void closed();
    }

    /** Serves a client reached through a link, with the same packet handling as the TCP clients. */
    public Peer connect(Link link) {
        Conn conn = new Conn(null, link);
        conns.add(conn);
        return conn;
    }

    private final class Conn extends Thread implements Peer {
        final Socket socket;
        final Link link;
        /** The logged-in user, 0 before login, after logout or a kick-out. */
        int userId;

        Conn(Socket socket) {
            this(socket, null);
        }

        Conn(Socket socket, Link link) {
            super("im-standin-conn");
            this.socket = socket;
            this.link = link;
            setDaemon(true);
        }

        @Override
        public void receive(byte[] packet) {
            ByteBuffer whole = ByteBuffer.wrap(packet);
            if (packet.length < 16 || whole.getInt() != packet.length) {
                System.err.println("IM stand-in: bad packet of " + packet.length + " bytes dropped");
                return;
            }
            dispatch(Arrays.copyOfRange(packet, 4, packet.length));
        }

        @Override
        public void closed() {
            close();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int length = in.readInt();
                    if (length < 16) {
                        break;
                    }
                    byte[] rest = new byte[length - 4];
                    in.readFully(rest);
                    dispatch(rest);
                }
            } catch (IOException closed) {
                // the client went away
            } finally {
                close();
            }
        }

        /** A packet without its length word. */
        private void dispatch(byte[] rest) {
            ByteBuffer header = ByteBuffer.wrap(rest);
            Packet p = new Packet();
            header.getShort();
            p.flag = header.getShort() & 0xFFFF;
            p.sid = header.getShort() & 0xFFFF;
            p.cid = header.getShort() & 0xFFFF;
            p.seq = header.getShort() & 0xFFFF;
            p.body = Arrays.copyOfRange(rest, 12, rest.length);
            synchronized (IMStandIn.this) {
                try {
                    handle(this, p);
                } catch (IOException | RuntimeException e) {
                    System.err.println("IM stand-in: sid " + p.sid + " cid " + p.cid + " failed: " + e);
                }
            }
        }

        void send(int sid, int cid, int seq, int flag, MessageLite body) {
            byte[] data = body.toByteArray();
            ByteBuffer packet = ByteBuffer.allocate(16 + data.length).putInt(16 + data.length).putShort((short) 1)
                    .putShort((short) flag).putShort((short) sid).putShort((short) cid).putShort((short) seq)
                    .putShort((short) 0).put(data);
            synchronized (this) {
                try {
                    if (link != null) {
                        link.write(packet.array());
                        return;
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(packet.array());
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                if (link != null) {
                    link.close();
                } else {
                    socket.close();
                }
            } catch (IOException ignored) {
                // closed already
            }
            conns.remove(this);
            synchronized (IMStandIn.this) {
                goOffline(this);
            }
        }
    }

    private static void reply(Conn c, Packet p, int cid, MessageLite body) {
        c.send(p.sid, cid, p.seq, p.flag, body);
    }

    /** A packet the server sends on its own (seqnum 0) to the user, when online. */
    private void push(int userId, int sid, int cid, int flag, MessageLite body) {
        Conn conn = online.get(userId);
        if (conn != null) {
            conn.send(sid, cid, 0, flag, body);
        }
    }

    private void pushAll(Collection<Integer> userIds, int except, int sid, int cid, MessageLite body) {
        for (int id : userIds) {
            if (id != except) {
                push(id, sid, cid, 0, body);
            }
        }
    }

    private void handle(Conn c, Packet p) throws IOException {
        if (p.sid == SID_OTHER && p.cid == 1793) {
            reply(c, p, 1793, IMServer.IMHeartBeat.getDefaultInstance());
            return;
        }
        if (p.sid == SID_LOGIN && p.cid == 259) {
            login(c, p, IMLogin.IMLoginReq.parseFrom(p.body));
            return;
        }
        if (p.sid == SID_LOGIN && p.cid == 266) {
            register(c, p, IMLogin.IMRegisterReq.parseFrom(p.body));
            return;
        }
        if (p.sid == SID_LOGIN && p.cid == 261) {
            reply(c, p, 262, IMLogin.IMLogoutRsp.newBuilder().setResultCode(0).build());
            goOffline(c);
            return;
        }
        Account me = accounts.get(c.userId);
        if (me == null) {
            System.err.println("IM stand-in: not logged in, sid " + p.sid + " cid " + p.cid + " dropped");
            return;
        }
        switch (p.sid) {
            case SID_LOGIN:
                loginService(c, p, me);
                break;
            case SID_BUDDY:
                buddyService(c, p, me);
                break;
            case SID_MSG:
                messageService(c, p, me);
                break;
            case SID_GROUP:
                groupService(c, p, me);
                break;
            case SID_SWITCH:
                if (p.cid == 1537) {
                    IMSwitchService.IMP2PCmdMsg cmd = IMSwitchService.IMP2PCmdMsg.parseFrom(p.body);
                    p2pCmds.add(cmd);
                    push(cmd.getToUserId(), SID_SWITCH, 1537, p.flag, cmd.toBuilder().setFromUserId(me.id).build());
                    reply(c, p, 1538, IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId(me.id).setToUserId(cmd.getToUserId()).build());
                }
                break;
            case SID_OTHER:
                if (p.cid == 1802) {
                    IMServer.IMUserStatusUpdate update = IMServer.IMUserStatusUpdate.parseFrom(p.body);
                    me.status = update.getNewUserStatus();
                    reply(c, p, 1803, update.toBuilder().setUserId(me.id).build());
                    notifyStatus(me);
                }
                break;
            case SID_MEETING:
                meetingService(c, p, me);
                break;
            default:
                System.err.println("IM stand-in: unknown sid " + p.sid + " cid " + p.cid);
        }
    }

    // ------------------------------------------------------------------ login (sid 1)

    private void login(Conn c, Packet p, IMLogin.IMLoginReq req) {
        IMLogin.IMLoginRes.Builder res = IMLogin.IMLoginRes.newBuilder().setServerTime(now());
        Account account = accountsByName.get(req.getUserName());
        if (CLIENT_SIGN.matcher(req.getClientInfo()).find()) {
            res.setResultCode(ResultType.REFUSE_REASON_SIGN_ERROR).setResultString("AppSignError: client signature not known");
        } else if (account == null) {
            res.setResultCode(ResultType.REFUSE_REASON_NO_USER).setResultString("no such user");
        } else if (!account.password.equals(req.getPassword()) && !account.morePasswords.contains(req.getPassword())) {
            res.setResultCode(ResultType.REFUSE_REASON_AUTH_FAILED).setResultString("wrong password");
        } else {
            Conn old = online.get(account.id);
            if (old != null && old != c) {
                old.send(SID_LOGIN, 263, 0, 0, IMLogin.IMKickUser.newBuilder().setUserId(account.id).setKickReason(1).build());
                old.userId = 0;
            }
            if (c.userId != 0 && c.userId != account.id) {
                goOffline(c);
            }
            c.userId = account.id;
            online.put(account.id, c);
            account.status = 1;
            res.setResultCode(ResultType.REFUSE_REASON_NONE).setOnlineStatus(IMBaseDefine.UserStatType.USER_STATUS_ONLINE)
                    .setUserInfo(userInfo(account)).setAppNewVersion(appConfig == 0 ? "" : "{\"newVersionCode\":0,\"ext\":\"{\\\"config\\\":" + appConfig + "}\"}").setPushShield(account.pushShield)
                    .setPushSound(account.pushSound).setPushVibrate(account.pushVibrate);
        }
        reply(c, p, 260, res.build());
        if (account != null && c.userId == account.id) {
            if (!account.friends.isEmpty()) {
                IMBuddy.IMGetFriendListRsp.Builder friends = IMBuddy.IMGetFriendListRsp.newBuilder().setUserId(account.id);
                for (int id : account.friends) {
                    friends.addFriendList(userInfo(accounts.get(id)));
                }
                c.send(SID_BUDDY, 545, 0, 0, friends.build());
            }
            notifyStatus(account);
        }
    }

    private void register(Conn c, Packet p, IMLogin.IMRegisterReq req) {
        IMLogin.IMRegisterRsp.Builder rsp = IMLogin.IMRegisterRsp.newBuilder();
        Account account = accountsByName.get(req.getUserName());
        if (CLIENT_SIGN.matcher(req.getClientInfo()).find()) {
            rsp.setResultCode(ResultType.REFUSE_REASON_SIGN_ERROR).setResultString("AppSignError: client signature not known");
        } else if (req.getUserName().isEmpty() || req.getPassword().isEmpty()) {
            rsp.setResultCode(ResultType.REFUSE_REASON_SERVER_ERROR).setResultString("user name and password needed");
        } else if (account != null) {
            rsp.setResultCode(ResultType.REFUSE_REASON_USER_EXISTS).setUserId(account.id);
        } else {
            rsp.setResultCode(ResultType.REFUSE_REASON_NONE)
                    .setUserId(newAccount(req.getUserName(), req.getPassword(), req.getNickName(), req.getUid()).id);
        }
        reply(c, p, 267, rsp.build());
    }

    private void goOffline(Conn c) {
        Account account = accounts.get(c.userId);
        c.userId = 0;
        if (account != null && online.get(account.id) == c) {
            online.remove(account.id);
            account.status = 0;
            notifyStatus(account);
        }
    }

    /** Online status to the groups' members and friends: IMThirdPartyStatusNotify (556). */
    private void notifyStatus(Account account) {
        boolean on = online.containsKey(account.id) && account.status != 0;
        Set<Integer> watchers = new LinkedHashSet<>(account.friends);
        for (Group group : groups.values()) {
            GroupMemberInfo member = group.members.get(account.id);
            if (member != null) {
                group.members.put(account.id, member.toBuilder().setOnlineStatus(on ? 1 : 0).build());
                watchers.addAll(group.members.keySet());
            }
        }
        pushAll(watchers, account.id, SID_BUDDY, 556, IMBuddy.IMThirdPartyStatusNotify.newBuilder().setUserId(account.id)
                .setStatus(on ? IMBaseDefine.UserStatType.USER_STATUS_ONLINE : IMBaseDefine.UserStatType.USER_STATUS_OFFLINE).build());
    }

    private void loginService(Conn c, Packet p, Account me) throws IOException {
        switch (p.cid) {
            case 264: {
                me.deviceToken = IMLogin.IMDeviceTokenReq.parseFrom(p.body).getDeviceToken();
                reply(c, p, 265, IMLogin.IMDeviceTokenRsp.newBuilder().setUserId(me.id).build());
                break;
            }
            case 268: {
                IMLogin.IMPushNotifyReq req = IMLogin.IMPushNotifyReq.parseFrom(p.body);
                me.pushShield = req.getPushShield();
                me.pushSound = req.getPushSound();
                me.pushVibrate = req.getPushVibrate();
                reply(c, p, 269, IMLogin.IMPushNotifyRsp.newBuilder().setResultCode(ResultType.REFUSE_REASON_NONE)
                        .setPushShield(me.pushShield).setPushSound(me.pushSound).setPushVibrate(me.pushVibrate).build());
                break;
            }
            case 274: {
                IMLogin.IMModifyUserReq req = IMLogin.IMModifyUserReq.parseFrom(p.body);
                if (!req.getNewUserName().isEmpty()) {
                    me.nick = req.getNewUserName();
                }
                me.phone = req.getTelephone();
                me.updated = now();
                reply(c, p, 275, IMLogin.IMModifyUserReq.newBuilder().setAppId(req.getAppId()).setUserId(me.id)
                        .setNewUserName(me.nick).setTelephone(me.phone).build());
                break;
            }
            case 276: {
                IMLogin.IMAddCommonMsgReq req = IMLogin.IMAddCommonMsgReq.parseFrom(p.body);
                int id = nextCommonMsgId++;
                me.commonMsgs.put(id, req.getMsgData());
                reply(c, p, 277, IMLogin.IMAddCommonMsgRes.newBuilder().setResultCode(ResultType.REFUSE_REASON_NONE)
                        .setMsgId(id).setType(IMBaseDefine.CommonMsgType.COMMON_MSG_TYPE_TEXT).build());
                break;
            }
            case 278: {
                boolean removed = me.commonMsgs.remove(IMLogin.IMDeleteCommonMsgReq.parseFrom(p.body).getMsgId()) != null;
                reply(c, p, 279, IMLogin.IMDeleteCommonMsgRes.newBuilder()
                        .setResultCode(removed ? ResultType.REFUSE_REASON_NONE : ResultType.REFUSE_REASON_SERVER_ERROR).build());
                break;
            }
            case 280: {
                IMLogin.IMModifyCommonMsgReq req = IMLogin.IMModifyCommonMsgReq.parseFrom(p.body);
                boolean known = me.commonMsgs.containsKey(req.getMsgId());
                if (known) {
                    me.commonMsgs.put(req.getMsgId(), req.getMsgData());
                }
                reply(c, p, 281, IMLogin.IMModifyCommonMsgRes.newBuilder()
                        .setResultCode(known ? ResultType.REFUSE_REASON_NONE : ResultType.REFUSE_REASON_SERVER_ERROR)
                        .setMsgId(req.getMsgId()).setType(IMBaseDefine.CommonMsgType.COMMON_MSG_TYPE_TEXT).build());
                break;
            }
            case 282: {
                IMLogin.IMGetCommonMsgRes.Builder rsp = IMLogin.IMGetCommonMsgRes.newBuilder().setResultCode(ResultType.REFUSE_REASON_NONE);
                for (Map.Entry<Integer, ByteString> e : me.commonMsgs.entrySet()) {
                    rsp.addCommonMsgList(IMBaseDefine.CommonMessageInfo.newBuilder().setMsgId(e.getKey()).setMsgData(e.getValue())
                            .setType(IMBaseDefine.CommonMsgType.COMMON_MSG_TYPE_TEXT));
                }
                reply(c, p, 283, rsp.build());
                break;
            }
            default:
                System.err.println("IM stand-in: unknown login cid " + p.cid);
        }
    }

    private IMBaseDefine.UserInfo userInfo(Account a) {
        // every account is a forum ("bbs") user, whose chats the app keeps under app id 10007
        return IMBaseDefine.UserInfo.newBuilder().setUserId(a.id).setUserDomain("bbs").setAppId(10007).setUserName(a.name).setNickName(a.nick)
                .setRealName(a.name).setPhone(a.phone).setStatus(online.containsKey(a.id) ? a.status : 0)
                .setCreated(a.created).setUpdated(a.updated).build();
    }

    // ------------------------------------------------------------------ sessions and users (sid 2)

    private Session session(Account a, int type, int peer, int app) {
        return a.sessions.computeIfAbsent(type + "_" + peer + "_" + app, k -> new Session(type, peer, app));
    }

    private List<Msg> conversation(int user, int type, int peer, int app) {
        String key = type == 2 ? "2_" + peer + "_" + app : "1_" + Math.min(user, peer) + "_" + Math.max(user, peer) + "_" + app;
        return conversations.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static boolean visible(Msg m, int user) {
        return !m.hiddenFor.contains(user) && (m.realSessionId == 0 || m.from == user || m.realSessionId == user);
    }

    private static int type(SessionType type) {
        return type == SessionType.SESSION_TYPE_GROUP ? 2 : 1;
    }

    private static SessionType type(int type) {
        return type == 2 ? SessionType.SESSION_TYPE_GROUP : SessionType.SESSION_TYPE_SINGLE;
    }

    private void buddyService(Conn c, Packet p, Account me) throws IOException {
        switch (p.cid) {
            case 513: {
                IMBuddy.IMRecentContactSessionReq req = IMBuddy.IMRecentContactSessionReq.parseFrom(p.body);
                IMBuddy.IMRecentContactSessionRsp.Builder rsp = IMBuddy.IMRecentContactSessionRsp.newBuilder().setUserId(me.id);
                for (Session s : me.sessions.values()) {
                    if (s.removed || s.updated <= req.getLatestUpdateTime() || (req.getAppId() != 0 && req.getAppId() != s.app)) {
                        continue;
                    }
                    IMBaseDefine.ContactSessionInfo.Builder info = IMBaseDefine.ContactSessionInfo.newBuilder().setSessionId(s.peer)
                            .setSessionType(type(s.type)).setUpdatedTime(s.updated).setAppId(s.app).setShieldStatus(s.shield)
                            .setPushShieldStatus(s.pushShield).setToppingTime(s.topping).setDevice(1);
                    List<Msg> conv = conversation(me.id, s.type, s.peer, s.app);
                    for (int i = conv.size() - 1; i >= 0; i--) {
                        Msg m = conv.get(i);
                        if (visible(m, me.id)) {
                            info.setLatestMsgId(m.id).setLatestMsgData(m.data).setLatestMsgType(m.type)
                                    .setLatestMsgFromUserId(m.from).setEventId(m.eventId);
                            break;
                        }
                    }
                    rsp.addContactSessionList(info);
                }
                reply(c, p, 514, rsp.build());
                break;
            }
            case 516: {
                IMBuddy.IMUsersInfoRsp.Builder rsp = IMBuddy.IMUsersInfoRsp.newBuilder().setUserId(me.id);
                for (int id : IMBuddy.IMUsersInfoReq.parseFrom(p.body).getUserIdListList()) {
                    if (accounts.containsKey(id)) {
                        rsp.addUserInfoList(userInfo(accounts.get(id)));
                    }
                }
                reply(c, p, 517, rsp.build());
                break;
            }
            case 518: {
                IMBuddy.IMRemoveSessionReq req = IMBuddy.IMRemoveSessionReq.parseFrom(p.body);
                Session s = session(me, type(req.getSessionType()), req.getSessionId(), req.getAppId());
                s.removed = true;
                s.topping = 0;
                s.readUpTo = nextMsgId - 1;
                reply(c, p, 519, IMBuddy.IMRemoveSessionRsp.newBuilder().setUserId(me.id).setResultCode(0)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setAppId(req.getAppId()).build());
                break;
            }
            case 534: {
                IMBuddy.IMSearchUserReq req = IMBuddy.IMSearchUserReq.parseFrom(p.body);
                String key = req.getSearchKey().toLowerCase();
                List<Account> found = new ArrayList<>();
                for (Account a : accounts.values()) {
                    String nick = a.nick.toLowerCase();
                    if (!key.isEmpty() && (req.getExactMatch() ? nick.equals(key) : nick.contains(key))) {
                        found.add(a);
                    }
                }
                found.sort((a, b) -> Integer.compare(a.id, b.id));
                IMBuddy.IMSearchUserRsp.Builder rsp = IMBuddy.IMSearchUserRsp.newBuilder();
                int from = (Math.max(req.getPageIndex(), 1) - 1) * SEARCH_PAGE;
                for (int i = from; i < found.size() && i < from + SEARCH_PAGE; i++) {
                    rsp.addUserList(userInfo(found.get(i)));
                }
                reply(c, p, 535, rsp.build());
                break;
            }
            case 550: {
                IMBuddy.IMToppingSessionReq req = IMBuddy.IMToppingSessionReq.parseFrom(p.body);
                Session s = session(me, type(req.getSessionType()), req.getSessionId(), req.getAppId());
                s.topping = req.getTopping() == 1 ? now() : 0;
                reply(c, p, 551, IMBuddy.IMToppingSessionRsp.newBuilder().setUserId(me.id).setResultCode(0)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setAppId(req.getAppId())
                        .setToppingTime(s.topping).build());
                break;
            }
            case 552: {
                IMBuddy.IMShieldSessionReq req = IMBuddy.IMShieldSessionReq.parseFrom(p.body);
                Session s = session(me, type(req.getSessionType()), req.getSessionId(), req.getAppId());
                s.shield = req.getShieldStatus() == 1 ? 1 : 0;
                reply(c, p, 553, IMBuddy.IMShieldSessionRsp.newBuilder().setUserId(me.id).setResultCode(0)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setAppId(req.getAppId())
                        .setShieldStatus(s.shield).build());
                break;
            }
            case 554: {
                IMBuddy.IMPushShieldSessionReq req = IMBuddy.IMPushShieldSessionReq.parseFrom(p.body);
                Session s = session(me, type(req.getSessionType()), req.getSessionId(), req.getAppId());
                s.pushShield = req.getPushShieldStatus() == 1 ? 1 : 0;
                reply(c, p, 554, IMBuddy.IMPushShieldSessionRsp.newBuilder().setUserId(me.id).setResultCode(0)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setAppId(req.getAppId())
                        .setPushShieldStatus(s.pushShield).build());
                break;
            }
            default:
                System.err.println("IM stand-in: unknown buddy cid " + p.cid);
        }
    }

    // ------------------------------------------------------------------ messages (sid 3)

    private void messageService(Conn c, Packet p, Account me) throws IOException {
        switch (p.cid) {
            case 769:
                onMessage(c, p, me, IMMessage.IMMsgData.parseFrom(p.body));
                break;
            case 770:
                // a receiver confirms a pushed message; nothing to answer
                break;
            case 771: {
                IMMessage.IMMsgDataReadAck req = IMMessage.IMMsgDataReadAck.parseFrom(p.body);
                Session s = session(me, type(req.getSessionType()), req.getSessionId(), req.getAppId());
                s.readUpTo = Math.max(s.readUpTo, req.getMsgId());
                break;
            }
            case 775: {
                int app = IMMessage.IMUnreadMsgCntReq.parseFrom(p.body).getAppId();
                IMMessage.IMUnreadMsgCntRsp.Builder rsp = IMMessage.IMUnreadMsgCntRsp.newBuilder().setUserId(me.id);
                int total = 0;
                for (Session s : me.sessions.values()) {
                    if (app != 0 && app != s.app) {
                        continue;
                    }
                    int count = 0;
                    Msg last = null;
                    for (Msg m : conversation(me.id, s.type, s.peer, s.app)) {
                        if (m.id > s.readUpTo && m.from != me.id && visible(m, me.id)) {
                            count++;
                            last = m;
                        }
                    }
                    if (count > 0) {
                        total += count;
                        rsp.addUnreadinfoList(IMBaseDefine.UnreadInfo.newBuilder().setSessionId(s.peer).setSessionType(type(s.type))
                                .setUnreadCnt(count).setLatestMsgId(last.id).setLatestMsgData(last.data).setLatestMsgType(last.type)
                                .setLatestMsgFromUserId(last.from).setEventId(last.eventId).setAppId(s.app));
                    }
                }
                reply(c, p, 776, rsp.setTotalCnt(total).build());
                break;
            }
            case 777: {
                IMMessage.IMGetMsgListReq req = IMMessage.IMGetMsgListReq.parseFrom(p.body);
                int type = type(req.getSessionType());
                IMMessage.IMGetMsgListRsp.Builder rsp = IMMessage.IMGetMsgListRsp.newBuilder().setUserId(me.id)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setMsgIdBegin(req.getMsgIdBegin())
                        .setEventId(req.getEventId()).setAppId(req.getAppId());
                if (type == 1 || isMember(groups.get(req.getSessionId()), me.id)) {
                    int count = req.getMsgCnt() > 0 ? Math.min(req.getMsgCnt(), 200) : 20;
                    List<Msg> conv = conversation(me.id, type, req.getSessionId(), req.getAppId());
                    for (int i = conv.size() - 1; i >= 0 && rsp.getMsgListCount() < count; i--) {
                        Msg m = conv.get(i);
                        if ((req.getMsgIdBegin() == 0 || m.id <= req.getMsgIdBegin()) && visible(m, me.id)
                                && (req.getEventId() == 0 || req.getEventId() == m.eventId)) {
                            rsp.addMsgList(msgInfo(m));
                        }
                    }
                }
                reply(c, p, 778, rsp.build());
                break;
            }
            case 781: {
                IMMessage.IMGetMsgByIdReq req = IMMessage.IMGetMsgByIdReq.parseFrom(p.body);
                int type = type(req.getSessionType());
                IMMessage.IMGetMsgByIdRsp.Builder rsp = IMMessage.IMGetMsgByIdRsp.newBuilder().setUserId(me.id)
                        .setSessionType(req.getSessionType()).setSessionId(req.getSessionId()).setAppId(req.getAppId());
                if (type == 1 || isMember(groups.get(req.getSessionId()), me.id)) {
                    for (Msg m : conversation(me.id, type, req.getSessionId(), req.getAppId())) {
                        if (req.getMsgIdListList().contains(m.id) && visible(m, me.id)) {
                            rsp.addMsgList(msgInfo(m));
                        }
                    }
                }
                reply(c, p, 782, rsp.build());
                break;
            }
            case 798: {
                IMMessage.IMAudioVideoCall call = IMMessage.IMAudioVideoCall.parseFrom(p.body).toBuilder().setFromUserId(me.id).build();
                calls.add(call);
                if (call.getSessionType() == SessionType.SESSION_TYPE_GROUP) {
                    Group group = groups.get(call.getToSessionId());
                    if (isMember(group, me.id)) {
                        pushAll(group.members.keySet(), me.id, SID_MSG, 798, call);
                    }
                } else {
                    push(call.getToSessionId(), SID_MSG, 798, call.getAppId(), call);
                }
                break;
            }
            default:
                System.err.println("IM stand-in: unknown message cid " + p.cid);
        }
    }

    private void onMessage(Conn c, Packet p, Account me, IMMessage.IMMsgData req) {
        boolean group = (req.getMsgType() & 0x10) != 0;
        int to = req.getToSessionId(), app = req.getAppId();
        IMMessage.IMMsgDataAck.Builder ack = IMMessage.IMMsgDataAck.newBuilder().setUserId(me.id).setSessionId(to)
                .setSessionType(type(group ? 2 : 1)).setAppId(app);
        List<Integer> receivers = new ArrayList<>();
        if (group) {
            Group g = groups.get(to);
            GroupMemberInfo sender = g == null ? null : g.members.get(me.id);
            if (sender == null) {
                reply(c, p, 770, ack.setResultCode(1).build());
                return;
            }
            if ((g.banChat == 1 && !isManager(sender)) || (sender.getBanLevel() & 0x01) != 0) {
                reply(c, p, 770, ack.setResultCode(2).build());
                return;
            }
            for (int id : g.members.keySet()) {
                if (id != me.id && (req.getRealSessionId() == 0 || req.getRealSessionId() == id)) {
                    receivers.add(id);
                }
            }
        } else if (accounts.containsKey(to)) {
            receivers.add(to);
        } else {
            reply(c, p, 770, ack.setResultCode(1).build());
            return;
        }
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.from = me.id;
        m.created = now();
        m.type = req.getMsgType();
        m.data = req.getMsgData();
        m.eventId = req.getEventId();
        m.appId = app;
        m.extra = req.getExtraInfo();
        m.fromName = req.getFromUserName();
        m.realSessionId = group ? req.getRealSessionId() : 0;
        for (int id : receivers) {
            Session s = session(accounts.get(id), group ? 2 : 1, group ? to : me.id, app);
            if (s.shield == 1) {
                m.hiddenFor.add(id);
            } else {
                s.updated = m.created;
                s.removed = false;
            }
        }
        conversation(me.id, group ? 2 : 1, to, app).add(m);
        Session own = session(me, group ? 2 : 1, to, app);
        own.updated = m.created;
        own.removed = false;
        own.readUpTo = Math.max(own.readUpTo, m.id);
        reply(c, p, 770, ack.setMsgId(m.id).setResultCode(0).setCreateTime(m.created).build());
        IMMessage.IMMsgData pushed = req.toBuilder().setFromUserId(me.id).setMsgId(m.id).setCreateTime(m.created).build();
        for (int id : receivers) {
            if (!m.hiddenFor.contains(id)) {
                push(id, SID_MSG, 769, app, pushed);
            }
        }
    }

    private static IMBaseDefine.MsgInfo msgInfo(Msg m) {
        return IMBaseDefine.MsgInfo.newBuilder().setMsgId(m.id).setFromSessionId(m.from).setCreateTime(m.created)
                .setMsgType(m.type).setMsgData(m.data).setEventId(m.eventId).setAppId(m.appId).setExtraInfo(m.extra)
                .setFromUserName(m.fromName).setRealSessionId(m.realSessionId).build();
    }

    // ------------------------------------------------------------------ groups (sid 4)

    private static boolean isManager(GroupMemberInfo member) {
        return member != null && member.getRole() >= 1 && member.getRole() <= 3;
    }

    private static boolean isMember(Group group, int userId) {
        return group != null && group.members.containsKey(userId);
    }

    /** The rooms a change in this group touches: both rooms of its meeting, else the group itself. */
    private List<Group> rooms(Group group) {
        Meeting meeting = group == null ? null : meetings.get(group.meetingId);
        if (meeting != null) {
            return Arrays.asList(meeting.wait, meeting.chat);
        }
        return group == null ? Collections.<Group>emptyList() : Collections.singletonList(group);
    }

    private static boolean managerIn(List<Group> rooms, int userId) {
        for (Group room : rooms) {
            if (isManager(room.members.get(userId))) {
                return true;
            }
        }
        return false;
    }

    private static Set<Integer> membersOf(List<Group> rooms) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Group room : rooms) {
            ids.addAll(room.members.keySet());
        }
        return ids;
    }

    private GroupMemberInfo member(Account account, int role, String nickname) {
        return GroupMemberInfo.newBuilder().setUserId(account.id).setRole(role)
                .setNickname(nickname == null || nickname.isEmpty() ? account.nick : nickname)
                .setOnlineStatus(online.containsKey(account.id) ? 1 : 0).build();
    }

    private static IMBaseDefine.GroupInfo2 settings(Group g) {
        return IMBaseDefine.GroupInfo2.newBuilder().setGroupId(g.id).setAllMute(g.allMute).setMuteOnJoin(g.muteOnJoin)
                .setPromptTone(g.promptTone).setFocusUserId(g.focusUserId).setBanChat(g.banChat).build();
    }

    private void groupService(Conn c, Packet p, Account me) throws IOException {
        switch (p.cid) {
            case 1031: {
                IMGroup.IMGroupChangeMemberReq req = IMGroup.IMGroupChangeMemberReq.parseFrom(p.body);
                Group g = groups.get(req.getGroupId());
                List<Group> rooms = rooms(g);
                int type = req.getChangeType().getNumber();
                List<Integer> ids = req.getMemberIdListList();
                boolean selfOnly = ids.equals(Collections.singletonList(me.id));
                boolean inRooms = membersOf(rooms).contains(me.id);
                boolean allowed = g != null && (type == 1 ? selfOnly
                        : type == 3 || type == 4 ? inRooms
                        : (type == 2 || type == 5) ? inRooms && (selfOnly || managerIn(rooms, me.id))
                        : type == 6 && isManager(g.members.get(me.id)) && ids.size() == 1 && g.members.containsKey(ids.get(0)));
                List<Integer> changed = new ArrayList<>();
                Set<Integer> told = new LinkedHashSet<>(membersOf(rooms));
                for (int id : allowed ? ids : Collections.<Integer>emptyList()) {
                    if (type == 2 || type == 5) {
                        boolean removed = false;
                        for (Group room : rooms) {
                            removed |= room.members.remove(id) != null;
                        }
                        if (removed) {
                            changed.add(id);
                        }
                        if (type == 2 && meetings.containsKey(g.meetingId)) {
                            meetings.get(g.meetingId).kicked.add(id);
                        }
                    } else if (type == 6) {
                        int myRole = g.members.get(me.id).getRole();
                        g.members.put(id, g.members.get(id).toBuilder().setRole(myRole).build());
                        g.members.put(me.id, g.members.get(me.id).toBuilder().setRole(0).build());
                        changed.add(id);
                    } else if (accounts.containsKey(id) && !membersOf(rooms).contains(id)) {
                        g.members.put(id, member(accounts.get(id), 0, null));
                        changed.add(id);
                    }
                }
                reply(c, p, 1032, IMGroup.IMGroupChangeMemberRsp.newBuilder().setResultCode(allowed ? 0 : 1)
                        .setChangeType(req.getChangeType()).addAllChgUserIdList(changed).build());
                if (!changed.isEmpty()) {
                    told.addAll(membersOf(rooms));
                    pushAll(told, me.id, SID_GROUP, 1035, IMGroup.IMGroupChangeMemberNotify.newBuilder()
                            .setChangeType(req.getChangeType()).setGroupId(g.id).addAllChgUserIdList(changed).build());
                }
                break;
            }
            case 1051: {
                Group g = groups.get(IMGroup.IMGroupMemberInfoAndSettingReq.parseFrom(p.body).getGroupId());
                IMGroup.IMGroupMemberInfoAndSettingRsp.Builder rsp = IMGroup.IMGroupMemberInfoAndSettingRsp.newBuilder();
                if (g != null) {
                    rsp.addAllGroupMemberInfoList(g.members.values());
                }
                reply(c, p, 1052, rsp.build());
                break;
            }
            case 1053: {
                IMGroup.IMChangeGroupMemberInfoReq req = IMGroup.IMChangeGroupMemberInfoReq.parseFrom(p.body);
                List<Group> rooms = rooms(groups.get(req.getGroupId()));
                boolean manager = managerIn(rooms, me.id);
                IMGroup.IMChangeGroupMemberInfoRsp.Builder rsp = IMGroup.IMChangeGroupMemberInfoRsp.newBuilder().setGroupId(req.getGroupId());
                Map<Group, List<GroupMemberInfo>> changed = new LinkedHashMap<>();
                for (GroupMemberInfo update : req.getGroupMemberInfoListList()) {
                    boolean self = update.getUserId() == me.id;
                    if (!manager && (!self || update.hasRole() || update.hasBanLevel())) {
                        continue;
                    }
                    for (Group room : rooms) {
                        GroupMemberInfo old = room.members.get(update.getUserId());
                        if (old != null) {
                            GroupMemberInfo now = old.toBuilder().mergeFrom(update).build();
                            room.members.put(now.getUserId(), now);
                            rsp.addGroupMemberInfoList(now);
                            changed.computeIfAbsent(room, k -> new ArrayList<>()).add(now);
                        }
                    }
                }
                reply(c, p, 1054, rsp.build());
                for (Map.Entry<Group, List<GroupMemberInfo>> e : changed.entrySet()) {
                    pushAll(membersOf(rooms), me.id, SID_GROUP, 1055, IMGroup.IMChangeGroupMemberInfoNotify.newBuilder()
                            .setGroupId(e.getKey().id).addAllGroupMemberInfoList(e.getValue()).build());
                }
                break;
            }
            case 1059: {
                IMGroup.IMChangeGroupFieldReq req = IMGroup.IMChangeGroupFieldReq.parseFrom(p.body);
                Group g = groups.get(req.getGroupId());
                boolean allowed = g != null && managerIn(rooms(g), me.id);
                IMGroup.IMChangeGroupFieldRsp.Builder rsp = IMGroup.IMChangeGroupFieldRsp.newBuilder().setResultCode(allowed ? 0 : 1);
                if (allowed) {
                    int value = parseInt(req.getFieldValue());
                    switch (req.getField()) {
                        case GROUP_FIELD_ALL_MUTE: g.allMute = value; break;
                        case GROUP_FIELD_MUTE_ON_JOIN: g.muteOnJoin = value; break;
                        case GROUP_FIELD_PROMPT_TONE: g.promptTone = value; break;
                        case GROUP_FIELD_FOCUS_USER_ID: g.focusUserId = value; break;
                        default: g.banChat = value; break;
                    }
                    rsp.setGroupInfo(settings(g));
                }
                reply(c, p, 1060, rsp.build());
                if (allowed) {
                    pushAll(membersOf(rooms(g)), me.id, SID_GROUP, 1058,
                            IMGroup.IMChangeGroupSettingNotify.newBuilder().setGroupInfo(settings(g)).build());
                }
                break;
            }
            default:
                System.err.println("IM stand-in: unknown group cid " + p.cid);
        }
    }

    // ------------------------------------------------------------------ meetings (sid 9)

    private static IMBaseDefine.RoomInfo roomInfo(Group g) {
        return IMBaseDefine.RoomInfo.newBuilder().setRoomId(g.id).addAllMemberInfoList(g.members.values()).setAllMute(g.allMute)
                .setMuteOnJoin(g.muteOnJoin).setPromptTone(g.promptTone).setFocusUserId(g.focusUserId).setBanChat(g.banChat).build();
    }

    private void meetingService(Conn c, Packet p, Account me) throws IOException {
        switch (p.cid) {
            case 2305: {
                IMMeeting.IMCreateMeetingReq req = IMMeeting.IMCreateMeetingReq.parseFrom(p.body);
                IMMeeting.IMCreateMeetingRsp.Builder rsp = IMMeeting.IMCreateMeetingRsp.newBuilder().setUserId(me.id);
                if (req.getType() != IMBaseDefine.MeetingType.MEETING_TYPE_UC_VIP) {
                    reply(c, p, 2306, rsp.setResultCode(25).build());
                    break;
                }
                int id = nextMeetingId++;
                Meeting m = newMeeting(id, me.id);
                m.wait.muteOnJoin = m.chat.muteOnJoin = req.getMuteOnJoin();
                m.wait.members.put(me.id, member(me, 3, req.getNickname()));
                reply(c, p, 2306, rsp.setResultCode(0).setMeetingId(id).setWaitingRoomId(m.wait.id).setChattingRoomId(m.chat.id)
                        .setExtraInfo(extraInfo(m)).build());
                break;
            }
            case 2307: {
                IMMeeting.IMJoinMeetingReq req = IMMeeting.IMJoinMeetingReq.parseFrom(p.body);
                Meeting m = meetings.get(req.getMeetingId());
                Group room = m == null ? null : m.wait.members.containsKey(me.id) ? m.wait : m.chat.members.containsKey(me.id) ? m.chat : null;
                int code;
                if (req.getMeetingId() == 0) {
                    code = 10;
                } else if (m == null) {
                    code = 22;
                } else if (m.status == 1) {
                    code = 26;
                } else if (m.kicked.contains(me.id)) {
                    code = 12;
                } else if (room != null) {
                    code = 11;
                } else if (m.status == 2 && me.id != m.creator) {
                    code = 25;
                } else if (membersOf(rooms(m.wait)).size() >= MEETING_CAPACITY) {
                    code = 21;
                } else {
                    code = 0;
                    room = m.wait;
                }
                IMMeeting.IMJoinMeetingRsp.Builder rsp = IMMeeting.IMJoinMeetingRsp.newBuilder().setUserId(me.id).setResultCode(code)
                        .setMeetingStatus(m == null ? 0 : m.status).setCmsData(m == null ? "" : m.cmsData).setAdInfo(m == null ? "" : m.adInfo);
                if (code == 0 || code == 11) {
                    GroupMemberInfo old = room.members.get(me.id);
                    int role = me.id == m.creator ? 3 : old != null ? old.getRole() : req.getRole() == 4 ? 4 : 0;
                    boolean mute = req.getMute() == 1 || room.muteOnJoin == 1;
                    GroupMemberInfo joined = (old != null ? old.toBuilder() : member(me, role, null).toBuilder())
                            .setNickname(req.getNickname().isEmpty() ? me.nick : req.getNickname()).setOnlineStatus(1)
                            .setAvStatus(old != null ? old.getAvStatus() : mute ? 0 : 0x01).setUidInfo(uidInfo.apply(me.phone)).build();
                    room.members.put(me.id, joined);
                    rsp.setWaitingRoomInfo(roomInfo(m.wait)).setChattingRoomInfo(roomInfo(m.chat))
                            .setExtraInfo(extraInfo(m));
                    pushAll(membersOf(rooms(m.wait)), me.id, SID_MEETING, 2309, IMMeeting.IMJoinMeetingNotify.newBuilder()
                            .setMeetingId(m.id).setMemberInfo(joined).build());
                }
                if (code == 25) {
                    m.waiting.add(me.id);
                    rsp.setExtraInfo(m.adInfo); // the ads to show while waiting
                }
                reply(c, p, 2308, rsp.build());
                break;
            }
            case 2310: {
                IMMeeting.IMSwitchInMeetingReq req = IMMeeting.IMSwitchInMeetingReq.parseFrom(p.body);
                Group from = groups.get(req.getOldRoomId()), to = groups.get(req.getNewRoomId());
                Meeting m = from == null || to == null ? null : meetings.get(from.meetingId);
                List<Integer> ids = req.getSwitchUserIdListList();
                boolean allowed = m != null && from != to && to.meetingId == m.id && m.status != 1
                        && (ids.equals(Collections.singletonList(me.id)) || managerIn(rooms(from), me.id));
                List<Integer> switched = new ArrayList<>();
                for (int id : allowed ? ids : Collections.<Integer>emptyList()) {
                    GroupMemberInfo member = from.members.remove(id);
                    if (member != null) {
                        to.members.put(id, member);
                        switched.add(id);
                    }
                }
                IMMeeting.IMSwitchInMeetingRsp.Builder rsp = IMMeeting.IMSwitchInMeetingRsp.newBuilder()
                        .setUserId(switched.isEmpty() || switched.contains(me.id) ? me.id : switched.get(0))
                        .setResultCode(allowed ? 0 : 25).setNewRoomId(req.getNewRoomId());
                if (allowed) {
                    rsp.setDestGroupInfo(settings(to));
                }
                reply(c, p, 2311, rsp.build());
                if (!switched.isEmpty()) {
                    pushAll(membersOf(rooms(to)), me.id, SID_MEETING, 2312, IMMeeting.IMSwitchInMeetingNotify.newBuilder()
                            .setMeetingId(m.id).setNewRoomId(to.id).addAllSwitchUserIdList(switched).build());
                }
                break;
            }
            case 2313: {
                IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.parseFrom(p.body);
                Meeting m = meetings.get(req.getMeetingId());
                int code = m == null ? 22 : m.status == 1 ? 26 : (me.id == m.creator || managerIn(rooms(m.wait), me.id)) ? 0 : 25;
                if (code == 0) {
                    if (req.hasStatus()) {
                        m.status = req.getStatus();
                    }
                    if (req.hasAdInfo()) {
                        m.adInfo = req.getAdInfo();
                    }
                }
                reply(c, p, 2314, IMMeeting.IMChangeMeetingInfoRsp.newBuilder().setResultCode(code)
                        .setStatus(m == null ? 0 : m.status).setAdInfo(m == null ? "" : m.adInfo).build());
                if (code == 0) {
                    notifyMeetingChange(m, me.id);
                }
                break;
            }
            case 2316: {
                Meeting m = meetings.get(IMMeeting.IMMeetingInfoReq.parseFrom(p.body).getMeetingId());
                reply(c, p, 2317, IMMeeting.IMMeetingInfoRsp.newBuilder().setResultCode(m == null ? 22 : 0)
                        .setMeetingId(m == null ? 0 : m.id).setStatus(m == null ? 0 : m.status).build());
                break;
            }
            default:
                System.err.println("IM stand-in: unknown meeting cid " + p.cid);
        }
    }

    /** A member without a client joins a running meeting's waiting room (as IMJoinMeetingReq does); those in the meeting are told. */
    public synchronized int joinMeeting(int userId, int meetingId, String nickname) {
        Meeting m = meetings.get(meetingId);
        GroupMemberInfo joined = member(accounts.get(userId), 0, nickname).toBuilder().setOnlineStatus(1).setAvStatus(0x01).build();
        m.wait.members.put(userId, joined);
        pushAll(membersOf(rooms(m.wait)), userId, SID_MEETING, 2309, IMMeeting.IMJoinMeetingNotify.newBuilder()
                .setMeetingId(m.id).setMemberInfo(joined).build());
        return m.wait.id;
    }

    /** That member leaves the meeting (IMGroupChangeMemberReq, GROUP_MODIFY_TYPE_DEL); those in it are told. */
    public synchronized void leaveMeeting(int userId, int meetingId) {
        Meeting m = meetings.get(meetingId);
        Set<Integer> told = new LinkedHashSet<>(membersOf(rooms(m.wait)));
        for (Group room : rooms(m.wait)) {
            room.members.remove(userId);
        }
        pushAll(told, userId, SID_GROUP, 1035, IMGroup.IMGroupChangeMemberNotify.newBuilder()
                .setChangeType(IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL).setGroupId(m.wait.id).addChgUserIdList(userId).build());
    }

    /** A P2P command (a meeting's switch command) from a user without a client. */
    public synchronized void p2p(int from, int to, String data) {
        push(to, SID_SWITCH, 1537, 0, IMSwitchService.IMP2PCmdMsg.newBuilder().setFromUserId(from).setToUserId(to).setCmdMsgData(data).build());
    }

    /** How many messages the server holds, over all conversations. */
    public synchronized int messageCount() {
        int n = 0;
        for (List<Msg> list : conversations.values()) {
            n += list.size();
        }
        return n;
    }

    /** A call signal from a user without a client (REQUEST, ACCEPT, HANGUP of a one-to-one call in the caller's room). */
    public synchronized void call(int from, int to, int roomId, IMBaseDefine.AVCallStatus status, boolean video) {
        push(to, SID_MSG, 798, 10007, IMMessage.IMAudioVideoCall.newBuilder().setFromUserId(from).setToSessionId(to).setRoomId(roomId)
                .setAppId(10007).setSessionType(SessionType.SESSION_TYPE_SINGLE).setStatus(status)
                .setStreamType(video ? IMBaseDefine.StreamType.VIDEO : IMBaseDefine.StreamType.AUDIO).build());
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
