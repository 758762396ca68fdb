package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the trade server's VoIP routes (index.php?r=app/...), written from the app's calls
 * (DialstateActivity, VoipHistoryActivity, VoipActiveActivity, ChangePhoneActivity,
 * SetVoipPhoneActivity). By trade token; result 0 is success there and errors say "message".
 * A call needs points (ForumStandIn's Account.points) and costs one a begun minute when it ends;
 * each account's calls and its caller phone (tel, telstate 0 none / 1 code issued / 2 activated,
 * the code the verification call asks for) live in memory.
 */
public class VoipStandIn {

    /** One call of an account (VoipDialModel's fields). */
    public static class Call {
        public String callsid, to, calltime;
        public int callduration;
        public boolean ended;
        LocalDateTime started;
    }

    /** An account's caller phone. */
    public static class Phone {
        public String tel = "", telstate = "0", code;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ForumStandIn forum;
    /** Calls by account uid, oldest first. */
    public final Map<String, List<Call>> calls = new ConcurrentHashMap<>();
    public final Map<String, Phone> phones = new ConcurrentHashMap<>();

    public VoipStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public void routes(HttpStandIn http) {
        http.route("app/voipcall", this::call)
                .route("app/voiphangup", this::hangUp)
                .route("app/voiphistory", this::history)
                .route("app/deletevoiphistory", this::delete)
                .route("app/addcaller", this::addCaller)
                .route("app/telinfo", this::telInfo)
                .route("app/personalinfochange", this::changeTel);
    }

    public List<Call> calls(ForumStandIn.Account account) {
        return calls.computeIfAbsent(account.uid, k -> new CopyOnWriteArrayList<>());
    }

    public Phone phone(ForumStandIn.Account account) {
        return phones.computeIfAbsent(account.uid, k -> {
            Phone phone = new Phone();
            phone.tel = account.mobile == null ? "" : account.mobile; // the account's own phone at first
            return phone;
        });
    }

    /** A call the account made before, ended after these seconds. */
    public Call addCall(ForumStandIn.Account account, String to, int seconds) {
        Call placed = new Call();
        placed.callsid = String.valueOf(forum.nextId.incrementAndGet());
        placed.to = to;
        placed.started = LocalDateTime.now().minusSeconds(seconds);
        placed.calltime = placed.started.format(TIME);
        placed.callduration = seconds;
        placed.ended = true;
        calls(account).add(placed);
        return placed;
    }

    /** The user keys the code into the phone during the verification call: right code, activated. */
    public void keyInCode(ForumStandIn.Account account, String code) {
        Phone phone = phone(account);
        if ("1".equals(phone.telstate) && code.equals(phone.code)) {
            phone.telstate = "2";
        }
    }

    private String call(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        String to = call.param("to");
        if (!to.matches("[0-9*#]+")) {
            return answer(2, "号码无效", null);
        }
        if (account.points <= 0) {
            return answer(3, "积分不足", null);
        }
        Call placed = new Call();
        placed.callsid = String.valueOf(forum.nextId.incrementAndGet());
        placed.to = to;
        placed.started = LocalDateTime.now();
        placed.calltime = placed.started.format(TIME);
        calls(account).add(placed);
        JsonObject data = new JsonObject();
        data.addProperty("callsid", placed.callsid);
        return answer(0, "ok", data);
    }

    private String hangUp(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        for (Call placed : calls(account)) {
            if (placed.callsid.equals(call.param("callsid")) && !placed.ended) {
                placed.ended = true;
                placed.callduration = (int) Duration.between(placed.started, LocalDateTime.now()).getSeconds();
                account.points = Math.max(0, account.points - (placed.callduration + 59) / 60);
                JsonObject data = new JsonObject();
                data.addProperty("callduration", placed.callduration);
                return answer(0, "ok", data);
            }
        }
        return answer(2, "没有这个通话", null);
    }

    private String history(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        JsonArray list = new JsonArray();
        List<Call> all = calls(account);
        for (int i = all.size() - 1; i >= 0; i--) {
            Call placed = all.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("device", 1);
            row.addProperty("calltime", placed.calltime);
            row.addProperty("callduration", placed.callduration);
            row.addProperty("to", placed.to);
            row.addProperty("callsid", placed.callsid);
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("calllist", list);
        return answer(0, "ok", data);
    }

    private String delete(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        boolean removed = calls(account).removeIf(placed -> placed.callsid.equals(call.param("callsid")));
        return removed ? answer(0, "ok", null) : answer(2, "没有这个通话", null);
    }

    /** Issues a code and "calls" the phone; the user keys the code in there (keyInCode). */
    private String addCaller(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        Phone phone = phone(account);
        if (phone.tel.isEmpty()) {
            return answer(2, "请先设置手机号码", null);
        }
        phone.code = String.valueOf(100000 + Math.abs((account.uid + phone.tel + forum.nextId.incrementAndGet()).hashCode()) % 900000);
        phone.telstate = "1";
        JsonObject data = new JsonObject();
        data.addProperty("code", phone.code);
        return answer(0, "ok", data);
    }

    private String telInfo(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        Phone phone = phone(account);
        JsonObject data = new JsonObject();
        data.addProperty("tel", phone.tel);
        data.addProperty("telstate", phone.telstate);
        return answer(0, "ok", data);
    }

    /** A new phone number: its activation starts over. */
    private String changeTel(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid", null);
        }
        if (!call.param("tel").matches("\\+?[0-9 -]{5,20}")) {
            return answer(2, "手机号码格式不正确", null);
        }
        Phone phone = phone(account);
        phone.tel = call.param("tel");
        phone.telstate = "0";
        phone.code = null;
        account.mobile = phone.tel;
        return answer(0, "ok", null);
    }

    static String answer(int result, String message, JsonObject data) {
        JsonObject out = new JsonObject();
        out.addProperty("result", result);
        out.addProperty("message", message);
        if (data != null) {
            out.add("data", data);
        }
        return out.toString();
    }
}
