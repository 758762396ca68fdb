package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Janus signalling server the meeting room talks to (written from the JSON that
 * JanusClient2 and its states send and read; no media): sessions (create, keepalive, destroy),
 * plugin handles (attach, detach, hangup), reports, for janus.plugin.videoroom and janus.plugin.audiobridge,
 * and their requests: create, join as publisher or subscriber, configure (an SDP answer computed
 * from the offer), start, trickle, moderate (video mute, name, volume), mute/unmute, mute_all,
 * aec, kick, switch and changeroom. Rooms hold publishers; each change is told to the others in
 * the room with the events the client handles (joining, publishers, leaving, audiobridge
 * participants, video_muted, roomchanged). A member can also be added from outside (a second
 * member of a meeting without a client: {@link #addMember}). Reached through the meeting proxy's
 * WebSocket text frames (MeetStandIn).
 */
public class JanusStandIn {

    /** Where a session's answers and events go (one WebSocket). */
    public interface Link {
        void send(String json);
    }

    private static final String VIDEO = "janus.plugin.videoroom", AUDIO = "janus.plugin.audiobridge";

    private final AtomicLong nextId = new AtomicLong(4000000001L);
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    /** Video publishers and audio participants by user id, across rooms. */
    private final Map<Long, Member> video = new LinkedHashMap<>(), audio = new LinkedHashMap<>();
    /** Rooms created by a "create" request: "video:room" and "audio:room". */
    public final List<String> rooms = Collections.synchronizedList(new ArrayList<>());
    /** What the app reported (janus "report": device info, speed results, ad and wait-video behaviour). */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** Every request body the app sent ("request" field first), for tests that read what reached the server. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    /** A publisher in a video room or a participant in an audio room. */
    public static final class Member {
        public final long id;
        public String display;
        public long room, subRoom;
        public boolean videoMuted, videoForceMuted, audioMuted, audioForceMuted, videoPermitted = true;
        public int volume = 100;
        String sdp;
        Handle handle;

        Member(long id, String display) {
            this.id = id;
            this.display = display;
        }
    }

    private final class Session {
        final long id = nextId.getAndIncrement();
        final Link link;
        final Map<Long, Handle> handles = new LinkedHashMap<>();

        Session(Link link) {
            this.link = link;
        }
    }

    private static final class Handle {
        final long id;
        final Session session;
        final String plugin;
        Member member;
        long feed = -1;

        Handle(long id, Session session, String plugin) {
            this.id = id;
            this.session = session;
            this.plugin = plugin;
        }
    }

    /** One client connection; its frames go to {@link #receive}, its end to {@link #closed}. */
    public synchronized Object connect(Link link) {
        return new Session(link);
    }

    public synchronized void closed(Object connection) {
        try {
            close((Session) connection);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Session s) throws JSONException {
        for (Handle h : new ArrayList<>(s.handles.values())) {
            drop(h);
        }
        sessions.remove(s.id);
    }

    public synchronized Member videoMember(long id) {
        return video.get(id);
    }

    public synchronized Member audioMember(long id) {
        return audio.get(id);
    }

    /** The video publishers of a meeting (room = meeting id), by user id. */
    public synchronized List<Long> publishers(long meetId) {
        List<Long> ids = new ArrayList<>();
        for (Member m : video.values()) {
            if (m.room == meetId && m.sdp != null) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /** A member without a client: publishes video in the meeting's sub room and joins the audio room; the others are told. */
    public synchronized Member addMember(long meetId, long subRoom, long audioRoom, long id, String display) throws JSONException {
        Member v = new Member(id, display);
        v.room = meetId;
        v.subRoom = subRoom;
        v.sdp = "v=0\r\no=- " + id + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio video\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=ssrc:" + (id * 2 + 1) + " msid:member" + id + " audio" + id + "\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=ssrc:" + (id * 2 + 2) + " msid:member" + id + " video" + id + "\r\n";
        video.put(id, v);
        tellVideoRoom(v, joining(v));
        tellVideoRoom(v, published(v));
        Member a = new Member(id, display);
        a.room = audioRoom;
        audio.put(id, a);
        tellAudioRoom(a, participantsEvent(a.room, Collections.singletonList(a)));
        return v;
    }

    /** The outside member leaves: the others see "leaving". */
    public synchronized void removeMember(long id) throws JSONException {
        Member v = video.remove(id);
        if (v != null) {
            tellVideoRoom(v, data(VIDEO, "event", v.room).put("leaving", v.id));
        }
        Member a = audio.remove(id);
        if (a != null) {
            tellAudioRoom(a, data(AUDIO, "event", a.room).put("leaving", a.id));
        }
    }

    /** The outside member turns its camera off or on, as the app does with moderate. */
    public synchronized void setMemberVideo(long id, boolean on) {
        Member v = video.get(id);
        if (v != null) {
            v.videoMuted = !on;
            tellVideoRoom(v, videoState(v));
        }
    }

    public synchronized void receive(Object connection, String text) {
        Session s = (Session) connection;
        try {
            JSONObject in = new JSONObject(text);
            String janus = in.optString("janus");
            String tx = in.optString("transaction");
            if ("report".equals(janus)) {
                reports.add(in.optJSONObject("message"));
                s.link.send(reply("ack", tx, in.optLong("session_id")).toString());
                return;
            }
            Session session = "create".equals(janus) ? null : sessions.get(in.optLong("session_id"));
            if (!"create".equals(janus) && session == null) {
                s.link.send(error(tx, in.optLong("session_id"), 458, "No such session " + in.optLong("session_id")).toString());
                return;
            }
            switch (janus) {
                // Each connection owns a single session, so a second "create" on the same
                // WebSocket answers with the same id again; Janus makes a new session for every
                // "create", even on one connection.
                case "create": {
                    sessions.put(s.id, s);
                    s.link.send(reply("success", tx, 0).put("data", new JSONObject().put("id", s.id)).toString());
                    return;
                }
                // A keepalive is only acknowledged, and sessions here never expire; Janus destroys
                // a session that gets no requests within its session timeout.
                case "keepalive":
                    s.link.send(reply("ack", tx, s.id).toString());
                    return;
                case "destroy":
                    close(s);
                    s.link.send(reply("success", tx, s.id).toString());
                    return;
                case "attach": {
                    String plugin = in.optString("plugin");
                    if (!VIDEO.equals(plugin) && !AUDIO.equals(plugin)) {
                        s.link.send(error(tx, s.id, 460, "No such plugin " + plugin).toString());
                        return;
                    }
                    Handle h = new Handle(nextId.getAndIncrement(), s, plugin);
                    s.handles.put(h.id, h);
                    s.link.send(reply("success", tx, s.id).put("data", new JSONObject().put("id", h.id)).toString());
                    return;
                }
                default:
                    break;
            }
            Handle h = s.handles.get(in.optLong("handle_id"));
            if (h == null) {
                s.link.send(error(tx, s.id, 459, "No such handle " + in.optLong("handle_id")).toString());
                return;
            }
            switch (janus) {
                // Trickled candidates are acknowledged and then dropped, since no media path
                // exists; Janus passes them to the handle's ICE agent.
                case "trickle":
                    s.link.send(reply("ack", tx, s.id).toString());
                    return;
                case "detach":
                    drop(h);
                    s.handles.remove(h.id);
                    s.link.send(reply("success", tx, s.id).toString());
                    s.link.send(reply("detached", null, s.id).put("sender", h.id).toString());
                    return;
                // Hangup drops the member from its room, so the others get "leaving"; in the Janus
                // video room, a publisher that hangs up stays joined and the others get
                // "unpublished".
                case "hangup":
                    s.link.send(reply("success", tx, s.id).toString());
                    drop(h);
                    return;
                case "message":
                    s.link.send(reply("ack", tx, s.id).toString());
                    JSONObject body = in.optJSONObject("body");
                    if (body == null) {
                        event(h, tx, data(h.plugin, "event", 0).put("error_code", 499).put("error", "No body"), null);
                        return;
                    }
                    requests.add(body);
                    message(h, tx, body, in.optJSONObject("jsep"));
                    return;
                default:
                    s.link.send(error(tx, s.id, 453, "Unknown request '" + janus + "'").toString());
            }
        } catch (JSONException e) {
            s.link.send("{\"janus\":\"error\",\"error\":{\"code\":455,\"reason\":\"" + e.getMessage().replace('"', '\'') + "\"}}");
        }
    }

    private void message(Handle h, String tx, JSONObject body, JSONObject jsep) throws JSONException {
        String request = body.optString("request");
        boolean isVideo = VIDEO.equals(h.plugin);
        Map<Long, Member> members = isVideo ? video : audio;
        switch (request) {
            case "create": {
                // A room id that is missing reads as 0 through optLong, and creating a room that
                // already exists succeeds again; the Janus video room picks a random id when none
                // is given and refuses an existing room with error 427.
                String room = (isVideo ? "video:" : "audio:") + body.optLong("room");
                if (!rooms.contains(room)) {
                    rooms.add(room);
                }
                success(h, tx, data(h.plugin, "created", body.optLong("room")));
                return;
            }
            case "join": {
                if (isVideo && "subscriber".equals(body.optString("ptype"))) {
                    Member p = video.get(body.optLong("feed"));
                    if (p == null || p.sdp == null) {
                        event(h, tx, data(VIDEO, "event", body.optLong("room")).put("error_code", 428)
                                .put("error", "No such feed (" + body.optLong("feed") + ")"), null);
                        return;
                    }
                    h.feed = p.id;
                    event(h, tx, data(VIDEO, "attached", p.room).put("id", p.id).put("display", p.display),
                            new JSONObject().put("type", "offer").put("sdp", subscriberOffer(p.sdp)));
                    return;
                }
                // A join whose "id" is missing gets the user id 0 here, where the Janus video room
                // would pick a random one.
                long id = body.optLong("id");
                Member old = members.get(id);
                if (old != null && old.handle != null && old.handle != h) {
                    event(h, tx, data(h.plugin, "event", body.optLong("room")).put("error_code", 436)
                            .put("error", "User ID " + id + " already exists"), null);
                    return;
                }
                // The room is not checked against the rooms list, so joining a room that was never
                // created succeeds; the Janus plugins refuse it (error 426 in the video room).
                Member m = new Member(id, body.optString("display"));
                m.room = body.optLong("room");
                m.handle = h;
                h.member = m;
                members.put(id, m);
                if (isVideo) {
                    m.subRoom = body.optLong("sub_room");
                    m.videoPermitted = body.optBoolean("videoPermitted", true);
                    event(h, tx, data(VIDEO, "joined", m.room).put("sub_room", m.subRoom).put("id", id)
                            .put("display", m.display).put("publishers", publishersOf(m.room, m.subRoom, id).getJSONArray("publishers")), null);
                    tellVideoRoom(m, joining(m));
                } else {
                    m.audioMuted = !body.optBoolean("audioPermitted", true);
                    m.volume = body.optInt("volume", 100);
                    List<Member> others = new ArrayList<>();
                    for (Member o : audio.values()) {
                        if (o.room == m.room && o != m) {
                            others.add(o);
                        }
                    }
                    event(h, tx, data(AUDIO, "joined", m.room).put("id", id).put("participants", participants(others)), null);
                    tellAudioRoom(m, participantsEvent(m.room, Collections.singletonList(m)));
                }
                return;
            }
            case "configure": {
                Member m = h.member;
                if (m == null) {
                    event(h, tx, data(h.plugin, "event", 0).put("error_code", 433).put("error", "Not joined"), null);
                    return;
                }
                if (isVideo) {
                    boolean first = m.sdp == null;
                    if (jsep != null) {
                        m.sdp = jsep.optString("sdp");
                    }
                    if (body.has("video")) {
                        m.videoMuted = !body.optBoolean("video");
                    }
                    event(h, tx, data(VIDEO, "event", m.room).put("configured", "ok"),
                            jsep == null ? null : new JSONObject().put("type", "answer").put("sdp", answer(jsep.optString("sdp"), false)));
                    if (first && m.sdp != null) {
                        tellVideoRoom(m, published(m));
                    }
                } else {
                    if (body.has("muted")) {
                        m.audioMuted = body.optBoolean("muted");
                    }
                    event(h, tx, data(AUDIO, "event", m.room).put("result", "ok"),
                            jsep == null ? null : new JSONObject().put("type", "answer").put("sdp", answer(jsep.optString("sdp"), true)));
                    tellAudioRoom(m, participantsEvent(m.room, Collections.singletonList(m)));
                }
                return;
            }
            // Any jsep sent with "start" is ignored here; Janus uses the subscriber's answer to
            // complete that negotiation.
            case "start":
                event(h, tx, data(VIDEO, "event", body.optLong("room")).put("started", "ok"), null);
                return;
            case "switch": {
                Member p = video.get(body.optLong("feed"));
                if (p == null) {
                    event(h, tx, data(VIDEO, "event", 0).put("error_code", 428).put("error", "No such feed"), null);
                    return;
                }
                h.feed = p.id;
                event(h, tx, data(VIDEO, "event", p.room).put("switched", "ok").put("id", p.id), null);
                return;
            }
            case "changeroom": {
                Member m = h.member;
                if (m == null) {
                    event(h, tx, data(h.plugin, "event", 0).put("error_code", 433).put("error", "Not joined"), null);
                    return;
                }
                JSONObject left = data(h.plugin, "event", m.room).put("leaving", m.id);
                if (isVideo) {
                    tellVideoRoom(m, left);
                    m.subRoom = body.optLong("sub_room");
                    event(h, tx, data(VIDEO, "roomchanged", m.room).put("sub_room", m.subRoom).put("id", m.id)
                            .put("publishers", publishersOf(m.room, m.subRoom, m.id).getJSONArray("publishers")), null);
                    tellVideoRoom(m, published(m));
                } else {
                    tellAudioRoom(m, left);
                    m.room = body.optLong("room");
                    if (body.has("muted")) {
                        m.audioMuted = body.optBoolean("muted");
                    }
                    List<Member> others = new ArrayList<>();
                    for (Member o : audio.values()) {
                        if (o.room == m.room && o != m) {
                            others.add(o);
                        }
                    }
                    event(h, tx, data(AUDIO, "roomchanged", m.room).put("id", m.id).put("participants", participants(others)), null);
                    tellAudioRoom(m, participantsEvent(m.room, Collections.singletonList(m)));
                }
                return;
            }
            case "moderate": {
                Member m = members.get(body.optLong("id"));
                if (m == null) {
                    event(h, tx, data(h.plugin, "event", body.optLong("room")).put("error_code", 428).put("error", "No such user"), null);
                    return;
                }
                if (body.has("display")) {
                    m.display = body.optString("display");
                }
                if (body.has("volume")) {
                    m.volume = body.optInt("volume");
                }
                if (body.has("mute_video")) {
                    m.videoMuted = body.optBoolean("videoMuted", body.optBoolean("mute_video"));
                    m.videoForceMuted = body.optBoolean("videoForceMuted", false);
                }
                event(h, tx, data(h.plugin, "success", m.room).put("id", m.id), null);
                if (isVideo) {
                    tellVideoRoom(m, videoState(m));
                    if (m.handle != null) { // the member itself is told too, as with the audio mute
                        send(m.handle, null, videoState(m), null);
                    }
                }
                return;
            }
            case "mute":
            case "unmute": {
                Member m = audio.get(body.optLong("id"));
                if (m == null) {
                    event(h, tx, data(AUDIO, "event", body.optLong("room")).put("error_code", 487).put("error", "No such user"), null);
                    return;
                }
                m.audioMuted = "mute".equals(request);
                m.audioForceMuted = body.optBoolean("audioForceMuted", false);
                event(h, tx, data(AUDIO, "success", m.room), null);
                tellAudioRoom(m, participantsEvent(m.room, Collections.singletonList(m)));
                if (m.handle != null) {
                    send(m.handle, null, participantsEvent(m.room, Collections.singletonList(m)), null);
                }
                return;
            }
            case "mute_all":
            case "unmute_all": {
                List<Member> changed = new ArrayList<>();
                Member me = h.member;
                for (Member o : audio.values()) {
                    if (o.room == body.optLong("room") && o != me) {
                        o.audioMuted = o.audioForceMuted = "mute_all".equals(request);
                        changed.add(o);
                    }
                }
                event(h, tx, data(AUDIO, "success", body.optLong("room")), null);
                if (me != null && !changed.isEmpty()) {
                    tellAudioRoom(me, participantsEvent(me.room, changed));
                    send(h, null, participantsEvent(me.room, changed), null);
                }
                return;
            }
            case "aec":
                event(h, tx, data(AUDIO, "success", body.optLong("room")).put("id", body.optLong("id")), null);
                return;
            case "kick": {
                Member m = members.get(body.optLong("id"));
                if (m != null) {
                    if (m.handle != null && m.handle.session == h.session) {
                        m.handle.member = null;
                    }
                    members.remove(m.id);
                    JSONObject left = data(h.plugin, "event", m.room).put("leaving", m.id);
                    if (isVideo) {
                        tellVideoRoom(m, left);
                    } else {
                        tellAudioRoom(m, left);
                    }
                }
                success(h, tx, data(h.plugin, "success", body.optLong("room")));
                return;
            }
            default:
                event(h, tx, data(h.plugin, "event", body.optLong("room")).put("error_code", 423)
                        .put("error", "Unknown request '" + request + "'"), null);
        }
    }

    /** A handle goes away: its member leaves its room, told to the others. */
    private void drop(Handle h) throws JSONException {
        Member m = h.member;
        h.member = null;
        if (m == null) {
            return;
        }
        boolean isVideo = VIDEO.equals(h.plugin);
        Map<Long, Member> members = isVideo ? video : audio;
        if (members.get(m.id) == m) {
            members.remove(m.id);
            JSONObject left = data(h.plugin, "event", m.room).put("leaving", m.id);
            if (isVideo) {
                tellVideoRoom(m, left);
            } else {
                tellAudioRoom(m, left);
            }
        }
    }

    private JSONObject joining(Member m) throws JSONException {
        return data(VIDEO, "event", m.room).put("joining", new JSONObject().put("id", m.id).put("display", m.display));
    }

    private JSONObject videoState(Member m) {
        try {
            return data(VIDEO, "event", m.room).put("id", m.id).put("display", m.display)
                    .put("video_muted", m.videoMuted).put("videoMuted", m.videoMuted).put("videoForceMuted", m.videoForceMuted)
                    .put("video-moderation", m.videoMuted ? "muted" : "unmuted");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event telling the others that m publishes (only m is listed, as Janus does). */
    private JSONObject published(Member m) throws JSONException {
        JSONObject all = publishersOf(m.room, m.subRoom, -1);
        JSONArray list = all.getJSONArray("publishers"), one = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("id") == m.id) {
                one.put(list.getJSONObject(i));
            }
        }
        return all.put("publishers", one);
    }

    private JSONObject publishersOf(long room, long subRoom, long except) throws JSONException {
        JSONArray list = new JSONArray();
        for (Member p : video.values()) {
            if (p.room == room && p.subRoom == subRoom && p.id != except && p.sdp != null) {
                list.put(new JSONObject().put("id", p.id).put("display", p.display).put("videoMuted", p.videoMuted)
                        .put("videoForceMuted", p.videoForceMuted).put("videoPermitted", p.videoPermitted)
                        .put("video_codec", p.sdp.contains("m=video") ? "vp8" : "none"));
            }
        }
        return data(VIDEO, "event", room).put("sub_room", subRoom).put("publishers", list);
    }

    private static JSONArray participants(List<Member> members) throws JSONException {
        JSONArray list = new JSONArray();
        for (Member m : members) {
            list.put(new JSONObject().put("id", m.id).put("display", m.display).put("muted", m.audioMuted)
                    .put("audioForceMuted", m.audioForceMuted).put("setup", true));
        }
        return list;
    }

    private JSONObject participantsEvent(long room, List<Member> changed) {
        try {
            return data(AUDIO, "event", room).put("participants", participants(changed));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the video publishers of m's room, other than m, this event on their publisher handles. */
    private void tellVideoRoom(Member m, JSONObject data) {
        for (Member o : new ArrayList<>(video.values())) {
            if (o != m && o.handle != null && o.room == m.room && o.subRoom == m.subRoom) {
                send(o.handle, null, data, null);
            }
        }
    }

    private void tellAudioRoom(Member m, JSONObject data) {
        for (Member o : new ArrayList<>(audio.values())) {
            if (o != m && o.handle != null && o.room == m.room) {
                send(o.handle, null, data, null);
            }
        }
    }

    private void event(Handle h, String tx, JSONObject data, JSONObject jsep) {
        send(h, tx, data, jsep);
    }

    private void success(Handle h, String tx, JSONObject data) {
        try {
            h.session.link.send(reply("success", tx, h.session.id).put("sender", h.id)
                    .put("plugindata", new JSONObject().put("plugin", h.plugin).put("data", data)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Handle h, String tx, JSONObject data, JSONObject jsep) {
        try {
            JSONObject out = reply("event", tx, h.session.id).put("sender", h.id)
                    .put("plugindata", new JSONObject().put("plugin", h.plugin).put("data", data));
            if (jsep != null) {
                out.put("jsep", jsep);
            }
            h.session.link.send(out.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject data(String plugin, String what, long room) {
        try {
            return new JSONObject().put(VIDEO.equals(plugin) ? "videoroom" : "audiobridge", what).put("room", room);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject reply(String janus, String tx, long session) throws JSONException {
        JSONObject out = new JSONObject().put("janus", janus);
        if (tx != null) {
            out.put("transaction", tx);
        }
        if (session != 0) {
            out.put("session_id", session);
        }
        return out;
    }

    private static JSONObject error(String tx, long session, int code, String reason) {
        try {
            return reply("error", tx, session).put("error", new JSONObject().put("code", code).put("reason", reason));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server's answer to an offer: each section keeps its first codec; the server receives what
     * the client sends and (audio bridge) sends the mix back.
     */
    static String answer(String offer, boolean sendBack) {
        // The answer has no ICE credentials, fingerprint or candidates, so no real peer connection
        // could form from it; the SDP Janus sends includes all of them.
        StringBuilder out = new StringBuilder("v=0\r\no=- " + Math.abs(offer.hashCode()) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : sections(offer)) {
            String[] lines = section.split("\r?\n");
            String[] m = lines[0].trim().split("\\s+");
            String codec = null, mid = null, direction = "sendrecv";
            for (String line : lines) {
                line = line.trim();
                if (codec == null && line.startsWith("a=rtpmap:")) {
                    codec = line;
                } else if (line.startsWith("a=mid:")) {
                    mid = line;
                } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    direction = line.substring(2);
                }
            }
            boolean clientSends = "sendrecv".equals(direction) || "sendonly".equals(direction);
            boolean clientReceives = "sendrecv".equals(direction) || "recvonly".equals(direction);
            boolean back = sendBack && clientReceives;
            String answerDirection = clientSends ? (back ? "sendrecv" : "recvonly") : back ? "sendonly" : "inactive";
            String pt = codec == null ? (m.length > 3 ? m[3] : "0") : codec.substring(9).split("\\s+")[0];
            out.append(m[0]).append(' ').append(codec == null ? "0" : "9").append(' ').append(m.length > 2 ? m[2] : "UDP/TLS/RTP/SAVPF")
                    .append(' ').append(pt).append("\r\nc=IN IP4 0.0.0.0\r\n");
            if (mid != null) {
                out.append(mid).append("\r\n");
            }
            out.append("a=").append(answerDirection).append("\r\n");
            if (codec != null) {
                out.append(codec).append("\r\n");
            }
        }
        return out.toString();
    }

    /** What a subscriber is offered: the publisher's sections, sent only by the server. */
    static String subscriberOffer(String published) {
        StringBuilder out = new StringBuilder("v=0\r\no=- " + Math.abs(published.hashCode()) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String section : sections(published)) {
            if (!section.matches("(?s).*a=(sendrecv|sendonly).*") && section.matches("(?s).*a=(recvonly|inactive).*")) {
                continue;
            }
            for (String line : section.split("\r?\n")) {
                line = line.trim();
                if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)") || line.startsWith("a=candidate") || line.isEmpty()) {
                    continue;
                }
                out.append(line).append("\r\n");
                if (line.startsWith("a=mid:")) {
                    out.append("a=sendonly\r\n");
                }
            }
        }
        return out.toString();
    }

    private static List<String> sections(String sdp) {
        List<String> list = new ArrayList<>();
        int at = sdp.indexOf("m=");
        while (at >= 0) {
            int next = sdp.indexOf("\nm=", at);
            list.add(next < 0 ? sdp.substring(at) : sdp.substring(at, next + 1));
            at = next < 0 ? -1 : next + 1;
        }
        return list;
    }
}
