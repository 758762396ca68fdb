package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the red packet APIs (userProfile/...RedEnvelope... on api.forum.example), written
 * from the app's calls (HongBaoActivity). Each account's red packets are kept in memory, newest
 * first: a note, the expiry (epoch seconds) and the state (1 unused, 2 used, 3 expired, 4 void).
 */
public class RedPacketStandIn {

    /** One red packet an account holds. */
    public static class Packet {
        public String note, status = "1";
        public long expiry;
    }

    private final ForumStandIn forum;
    final Map<String, List<Packet>> packets = new ConcurrentHashMap<>();

    public RedPacketStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public List<Packet> of(ForumStandIn.Account account) {
        return packets.computeIfAbsent(account.uid, k -> new CopyOnWriteArrayList<>());
    }

    /** Gives the account an unused red packet valid for days. */
    public Packet give(ForumStandIn.Account account, String note, int days) {
        Packet packet = new Packet();
        packet.note = note;
        packet.expiry = System.currentTimeMillis() / 1000 + days * 86400L;
        of(account).add(0, packet);
        return packet;
    }

    public void routes(HttpStandIn http) {
        http.route("userProfile/GetRedEnvelopeList", this::list);
    }

    /** data: total (usable), last_expiry (the soonest usable one's, "" if none) and a page (page, ten each) of the list. */
    private String list(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        long now = System.currentTimeMillis() / 1000;
        List<Packet> all = new ArrayList<>(of(me));
        int total = 0;
        long soonest = Long.MAX_VALUE;
        for (Packet packet : all) {
            if ("1".equals(packet.status) && packet.expiry <= now) {
                packet.status = "3";
            }
            if ("1".equals(packet.status)) {
                total++;
                soonest = Math.min(soonest, packet.expiry);
            }
        }
        int page = Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page")));
        JsonArray list = new JsonArray();
        for (Packet packet : all.subList(Math.min(all.size(), (page - 1) * 10), Math.min(all.size(), page * 10))) {
            JsonObject item = new JsonObject();
            item.addProperty("note", packet.note);
            item.addProperty("status", packet.status);
            item.addProperty("expiry", String.valueOf(packet.expiry));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", total);
        data.addProperty("last_expiry", total == 0 ? "" : String.valueOf(soonest));
        data.add("list", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }
}
