package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Stand-in for the live server (written from the app's calls in live/; the real server can't be
 * had): the room control WebSocket at live/ws on the meeting server (JSON text frames
 * {"cmd":N,"transaction":..}: join, chat, start/stop push, cloud recording, title, host name,
 * avatar, notice, background, products, history; broadcasts to the room's other sessions), its
 * HTTP routes (room info, push history, cycle check, uploads) and the trade platform's product
 * groups and lists. Rooms, pushes, records, uploads and products live in memory.
 */
public class LiveStandIn {

    /** One room as the server keeps it. */
    public static class Room {
        public final int id;
        public String title = "", hostName = "", notice = "", avatar = "", background = "", products = "[]";
        public int hostUid, likeCount, totalWatchCount, pushType = -1;
        public boolean pushing, recording;
        public String pushUrl;
        public final List<JsonObject> history = new CopyOnWriteArrayList<>();
        public final List<JsonObject> msgs = new CopyOnWriteArrayList<>();
        final List<Session> sessions = new CopyOnWriteArrayList<>();

        Room(int id) {
            this.id = id;
        }

        /** A past push of the room (type 0 live, 1 record), recorded in the cloud when recordSeconds > 0. */
        public JsonObject addPush(String title, String host, int type, int recordSeconds) {
            JsonObject record = new JsonObject();
            record.addProperty("title", title);
            record.addProperty("user", host);
            record.addProperty("type", type);
            record.addProperty("start_time", System.currentTimeMillis() / 1000 - 86400);
            record.addProperty("duration", recordSeconds + 60);
            record.addProperty("products", products);
            record.addProperty("watch_count", 0);
            record.addProperty("like_count", 0);
            String file = recordSeconds > 0 ? "rec" + id + "_" + (history.size() + 1) : "";
            record.addProperty("record_file_id", file);
            record.addProperty("record_url", file.isEmpty() ? "" : "https://room.example/live/record/" + file + ".mp4");
            record.addProperty("record_cover", file.isEmpty() ? "" : "https://room.example/live/record/" + file + ".jpg");
            record.addProperty("record_duration", recordSeconds);
            record.addProperty("landscape", 0);
            history.add(record);
            return record;
        }

        /** The push running or last run (the newest history record), null before any. */
        public JsonObject lastPush() {
            return history.isEmpty() ? null : history.get(history.size() - 1);
        }
    }

    public final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    /** Uploaded files by the name in their URL. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * The recordings' covers by the name in their URL (rec<room>_<n>.jpg): a cloud recording's is
     * its push's background snapshot, a past push's (Room.addPush) the picture the run gives.
     */
    public final Map<String, byte[]> covers = new ConcurrentHashMap<>();
    /** The companies' names by cid. */
    public final Map<Integer, String> companies = new ConcurrentHashMap<>();
    /** Product groups of each company (cid): JSON objects {group_id, group_name_en, products[]}. */
    public final Map<Integer, List<JsonObject>> productGroups = new ConcurrentHashMap<>();

    public Room room(int id) {
        return rooms.computeIfAbsent(id, Room::new);
    }

    public void routes(HttpStandIn http, MeetStandIn meet) {
        meet.sockets.put("/live/ws", Session::new);
        http.route("/live/room/info", call -> {
            Room room = rooms.get(Integer.parseInt(call.param("room_id")));
            JsonObject answer = new JsonObject();
            if (room == null) {
                answer.addProperty("code", -1);
                answer.addProperty("msg", "no state for room " + call.param("room_id"));
                return answer.toString();
            }
            answer.addProperty("code", 0);
            JsonObject info = new JsonObject();
            info.addProperty("room_id", room.id);
            info.addProperty("host_uid", room.sessions.stream().filter(s -> s.host).mapToInt(s -> s.uid).findFirst().orElse(0));
            answer.add("room", info);
            return answer.toString();
        });
        http.route("/live/history", call -> history(call, Integer.parseInt(call.param("type")), false));
        http.route("/live/history/record", call -> history(call, -1, true));
        http.route("/live/cycle/check", call -> {
            int total = Integer.parseInt(call.param("cycle_count")) * Integer.parseInt(call.param("duration_once"));
            JsonObject answer = new JsonObject();
            answer.addProperty("code", total > MAX_CYCLE_SECONDS ? -9 : 0);
            answer.addProperty("maxTime", MAX_CYCLE_SECONDS);
            answer.addProperty("msg", total > MAX_CYCLE_SECONDS ? "too long" : "ok");
            return answer.toString();
        });
        http.route("/live", call -> { // the files handed out: uploads (live/<name>) and covers (live/record/<name>)
            String name = call.path.substring(call.path.lastIndexOf('/') + 1);
            return (call.path.startsWith("/live/record/") ? covers : uploads).getOrDefault(name, new byte[0]);
        });
        http.route("/live/upload", call -> {
            HttpStandIn.Upload file = call.files.get("file");
            JsonObject answer = new JsonObject();
            if (file == null || file.data.length == 0) {
                answer.addProperty("error_msg", "no file");
            } else {
                String name = uploads.size() + 1 + "_" + file.fileName;
                uploads.put(name, file.data);
                answer.addProperty("url", "https://upload.example/live/" + name);
            }
            return answer.toString();
        });
        http.route("/live/productGroup", call -> {
            List<JsonObject> groups = productGroups.get(Integer.parseInt(call.param("cid")));
            JsonObject answer = new JsonObject();
            answer.addProperty("code", groups == null ? 404 : 200);
            JsonObject data = new JsonObject();
            JsonObject company = new JsonObject();
            company.addProperty("name", companies.getOrDefault(Integer.parseInt(call.param("cid")), ""));
            data.add("company", company);
            JsonArray list = new JsonArray();
            for (JsonObject group : groups == null ? new ArrayList<JsonObject>() : groups) {
                JsonObject g = group.deepCopy();
                g.remove("products");
                list.add(g);
            }
            data.add("groups", list);
            answer.add("data", data);
            return answer.toString();
        });
        http.route("/live/productList", call -> {
            int page = Integer.parseInt(call.param("page")), size = Integer.parseInt(call.param("size"));
            JsonArray list = new JsonArray();
            for (JsonObject group : productGroups.getOrDefault(Integer.parseInt(call.param("cid")), new ArrayList<>())) {
                if (group.get("group_id").getAsInt() == Integer.parseInt(call.param("group_id"))) {
                    JsonArray products = group.getAsJsonArray("products");
                    for (int i = (page - 1) * size; i >= 0 && i < products.size() && i < page * size; i++) {
                        list.add(products.get(i));
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 200);
            answer.add("data", list);
            return answer.toString();
        });
    }

    static final int MAX_CYCLE_SECONDS = 24 * 3600;

    /** A product group of a company, with named products (ids given in order). */
    public void addProducts(int cid, int groupId, String groupName, String... names) {
        JsonObject group = new JsonObject();
        group.addProperty("group_id", groupId);
        group.addProperty("group_name_en", groupName);
        JsonArray products = new JsonArray();
        for (String name : names) {
            JsonObject product = new JsonObject();
            product.addProperty("id", groupId * 1000 + products.size() + 1);
            product.addProperty("group_id", groupId);
            product.addProperty("name", name);
            product.addProperty("prod_desc", name);
            product.addProperty("topic", "");
            products.add(product);
        }
        group.add("products", products);
        productGroups.computeIfAbsent(cid, c -> new CopyOnWriteArrayList<>()).add(group);
    }

    private String history(HttpStandIn.Call call, int type, boolean withRecord) {
        Room room = room(Integer.parseInt(call.param("room_id")));
        JsonArray records = page(room, type, withRecord, Integer.parseInt(call.param("offset")), Integer.parseInt(call.param("limit")));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", "");
        answer.add("records", records);
        return answer.toString();
    }

    private static JsonArray page(Room room, int type, boolean withRecord, int offset, int limit) {
        List<JsonObject> match = new ArrayList<>();
        for (int i = room.history.size() - 1; i >= 0; i--) { // newest first
            JsonObject record = room.history.get(i);
            if ((type < 0 || record.get("type").getAsInt() == type)
                    && (!withRecord || record.get("record_url").getAsString().length() > 0)) {
                match.add(record);
            }
        }
        JsonArray records = new JsonArray();
        for (int i = offset; i < match.size() && i < offset + limit; i++) {
            records.add(match.get(i));
        }
        return records;
    }

    /** A viewer enters the room: its sessions get the join notice (2003). */
    public void viewerJoins(int roomId, int uid, String name) {
        JsonObject notice = frame(2003);
        notice.addProperty("uid", uid);
        notice.addProperty("role", 0);
        notice.addProperty("user", name);
        broadcast(room(roomId), notice, null);
        Room room = room(roomId);
        room.totalWatchCount++;
        JsonObject watch = frame(2008);
        watch.addProperty("onlineWatchCount", 1);
        watch.addProperty("totalWatchCount", room.totalWatchCount);
        broadcast(room, watch, null);
    }

    /** A viewer's chat line, kept with the room's messages and sent to its sessions (2004). */
    public void viewerSays(int roomId, int uid, String name, String text) {
        JsonObject line = frame(2004);
        line.addProperty("uid", uid);
        line.addProperty("role", 0);
        line.addProperty("user", name);
        JsonObject msg = new JsonObject();
        msg.addProperty("text", text);
        line.add("msg", msg);
        Room room = room(roomId);
        room.msgs.add(line);
        broadcast(room, line, null);
    }

    private static JsonObject frame(int cmd) {
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", cmd);
        return frame;
    }

    private static void broadcast(Room room, JsonObject frame, Session except) {
        for (Session session : room.sessions) {
            if (session != except) {
                session.socket.send(frame.toString());
            }
        }
    }

    /** One client WebSocket; it belongs to a room from its join (1002). */
    private final class Session extends WebSocketListener {
        WebSocket socket;
        Room room;
        int uid;
        boolean host;
        String user = "";

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject in = JsonParser.parseString(text).getAsJsonObject();
            int cmd = in.get("cmd").getAsInt();
            if (cmd == 1) { // ping
                return;
            }
            JsonObject out = frame(cmd);
            out.add("transaction", in.get("transaction"));
            int code = 0;
            if (cmd == 1002) {
                code = join(in, out);
            } else if (room == null) {
                code = -2; // not in a room
            } else {
                synchronized (room) {
                    code = command(cmd, in, out);
                }
            }
            out.addProperty("code", code);
            webSocket.send(out.toString());
            if (cmd == 1006 && code == 0) {
                broadcast(room, frame(2006), this);
            }
        }

        private int join(JsonObject in, JsonObject out) {
            Room r = room(in.get("room_id").getAsInt());
            boolean asHost = in.get("role").getAsInt() == 1;
            if (asHost && r.sessions.stream().anyMatch(s -> s.host && s != this)) {
                return -4; // the room already has a host
            }
            room = r;
            uid = in.get("uid").getAsInt();
            user = str(in, "user");
            host = asHost;
            r.sessions.add(this);
            if (host) {
                r.hostUid = uid;
            }
            out.addProperty("title", r.title);
            out.addProperty("notice", r.notice);
            out.addProperty("avatar", r.avatar);
            out.addProperty("likeCount", r.likeCount);
            out.addProperty("onlineWatchCount", (int) r.sessions.stream().filter(s -> !s.host).count());
            out.addProperty("totalWatchCount", r.totalWatchCount);
            JsonObject appConfig = new JsonObject();
            appConfig.addProperty("maxProducts", 200);
            out.add("appConfig", appConfig);
            out.addProperty("pullFLV", r.pushing ? pullUrl(r) : "");
            out.addProperty("status", r.pushing ? 1 : 0);
            out.addProperty("type", Math.max(r.pushType, 0));
            out.addProperty("products", r.products);
            JsonArray msgs = new JsonArray();
            r.msgs.forEach(msgs::add);
            out.add("msgs", msgs);
            return 0;
        }

        private int command(int cmd, JsonObject in, JsonObject out) {
            Room r = room;
            switch (cmd) {
                case 1004: { // chat
                    JsonObject line = frame(2004);
                    line.addProperty("uid", uid);
                    line.addProperty("role", in.get("role").getAsInt());
                    line.addProperty("user", str(in, "user"));
                    line.add("msg", in.get("msg"));
                    r.msgs.add(line);
                    broadcast(r, line, null);
                    return 0;
                }
                case 1005: { // start a push: live (the client pushes) or record (the server plays)
                    if (str(in, "title").trim().isEmpty() || r.pushing) {
                        return -1;
                    }
                    r.pushType = in.get("type").getAsInt();
                    r.title = str(in, "title");
                    r.hostName = str(in, "host_name");
                    r.pushUrl = "rtmp://room.example/live/" + r.id + "?txSecret=" + in.get("transaction").getAsString();
                    JsonObject record = new JsonObject();
                    record.addProperty("title", r.title);
                    record.addProperty("user", r.hostName);
                    record.addProperty("type", r.pushType);
                    record.addProperty("start_time", System.currentTimeMillis() / 1000);
                    record.addProperty("duration", 0);
                    record.addProperty("products", r.products);
                    record.addProperty("watch_count", 0);
                    record.addProperty("like_count", 0);
                    record.addProperty("record_url", "");
                    record.addProperty("record_file_id", "");
                    record.addProperty("record_cover", "");
                    record.addProperty("record_duration", 0);
                    record.addProperty("landscape", in.has("landscape") ? in.get("landscape").getAsInt() : 0);
                    if (in.has("records")) {
                        record.add("source_records", in.get("records"));
                        record.add("loop", in.get("loop"));
                    }
                    r.history.add(record);
                    r.pushing = true; // after its record: a reader that sees it pushing sees this push
                    if (r.pushType == 0) {
                        out.addProperty("pushUrl", r.pushUrl);
                    }
                    out.addProperty("pullFLV", pullUrl(r));
                    out.addProperty("likeCount", r.likeCount);
                    out.addProperty("totalWatchCount", r.totalWatchCount);
                    JsonObject times = frame(2014);
                    times.addProperty("liveTimes", (int) r.history.stream().filter(h -> h.get("type").getAsInt() == 0).count());
                    times.addProperty("recordTimes", (int) r.history.stream().filter(h -> h.get("type").getAsInt() == 1).count());
                    broadcast(r, times, null);
                    return 0;
                }
                case 1006: // stop the push
                    return stopPush(r) ? 0 : -1;
                case 1007: { // cloud recording: one per push, only while pushing
                    if (!r.pushing || r.recording || r.lastPush().get("record_file_id").getAsString().length() > 0) {
                        return -1;
                    }
                    r.recording = true;
                    r.lastPush().addProperty("record_file_id", "rec" + r.id + "_" + r.history.size());
                    r.lastPush().addProperty("record_start", System.currentTimeMillis() / 1000);
                    return 0;
                }
                case 1008:
                    return stopRecording(r) ? 0 : -1;
                case 1009:
                    r.title = str(in, "title");
                    out.addProperty("title", r.title);
                    return r.title.trim().isEmpty() ? -1 : 0;
                case 1010:
                    r.avatar = str(in, "avatar");
                    out.addProperty("avatar", r.avatar);
                    return 0;
                case 1011:
                    r.notice = str(in, "notice");
                    out.addProperty("notice", r.notice);
                    return 0;
                case 1014: {
                    out.add("records", page(r, -1, false, in.get("offset").getAsInt(), in.get("limit").getAsInt()));
                    return 0;
                }
                case 1015:
                    r.hostName = str(in, "host_name");
                    out.addProperty("host_name", r.hostName);
                    return r.hostName.trim().isEmpty() ? -1 : 0;
                case 1016:
                    r.products = str(in, "products");
                    if (r.pushing) {
                        r.lastPush().addProperty("products", r.products);
                    }
                    return 0;
                case 1017:
                    r.background = str(in, "background");
                    return 0;
                default:
                    return -1;
            }
        }

        private boolean stopPush(Room r) {
            if (!r.pushing) {
                return false;
            }
            stopRecording(r);
            r.pushing = false;
            JsonObject last = r.lastPush();
            last.addProperty("duration", System.currentTimeMillis() / 1000 - last.get("start_time").getAsLong());
            return true;
        }

        private boolean stopRecording(Room r) {
            if (!r.recording) {
                return false;
            }
            r.recording = false;
            JsonObject last = r.lastPush();
            String file = last.get("record_file_id").getAsString();
            last.addProperty("record_url", "https://room.example/live/record/" + file + ".mp4");
            last.addProperty("record_cover", "https://room.example/live/record/" + file + ".jpg");
            byte[] snapshot = uploads.get(r.background.substring(r.background.lastIndexOf('/') + 1));
            if (snapshot != null) {
                covers.put(file + ".jpg", snapshot);
            }
            last.addProperty("record_duration", System.currentTimeMillis() / 1000 - last.get("record_start").getAsLong());
            return true;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            left();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            left();
        }

        /** The socket closed: the session leaves its room; the host's leaving stops the room's push. */
        private void left() {
            if (room != null && room.sessions.remove(this) && host) {
                synchronized (room) {
                    room.hostUid = 0;
                    if (stopPush(room)) {
                        broadcast(room, frame(2006), null);
                    }
                }
            }
        }
    }

    private static String pullUrl(Room r) {
        return "https://room.example/live/" + r.id + ".flv";
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
