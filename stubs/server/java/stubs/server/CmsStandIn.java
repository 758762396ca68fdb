package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

/**
 * Stand-in for the meeting app's CMS (cms.meetapp.example/index.php?r=negotiate/..., CheckPhone; written
 * from the app's calls, the real server can't be had): the CMS users known by phone (the IM stand-in puts
 * their uid into a member's uidInfo when the member joins a meeting), the planned meetings of a negotiation
 * category, and the registrations for them (addNegotiateIntention, or addReation that answers the page to open).
 */
public class CmsStandIn {

    /** A CMS user: the uid, whether VIP, and the source ("myt" and "mjy" register in the app). */
    static final class User {
        String uid, srcType;
        boolean vip;
    }

    /** A planned meeting of a category. */
    static final class Plan {
        long serialId;
        String time;
        final Set<String> registered = new LinkedHashSet<>();
    }

    private final Map<String, User> byPhone = new LinkedHashMap<>();
    private final Map<Long, List<Plan>> plans = new LinkedHashMap<>();
    private long nextId = 9000;

    public CmsStandIn(IMStandIn im) {
        im.uidInfo = this::uidInfo;
    }

    /** A CMS user with this phone; returns the uid. */
    public synchronized String addUser(String phone, String srcType, boolean vip) {
        User u = new User();
        u.uid = String.valueOf(++nextId);
        u.srcType = srcType;
        u.vip = vip;
        byPhone.put(phone, u);
        return u.uid;
    }

    /** A meeting planned in the category at that time; returns its serial id. */
    public synchronized long addPlan(long categoryId, String time) {
        Plan p = new Plan();
        p.serialId = ++nextId;
        p.time = time;
        plans.computeIfAbsent(categoryId, k -> new ArrayList<>()).add(p);
        return p.serialId;
    }

    /** The uids registered for that planned meeting. */
    public synchronized Set<String> registered(long serialId) {
        Plan p = plan(serialId);
        return p == null ? new LinkedHashSet<>() : new LinkedHashSet<>(p.registered);
    }

    /** The uidInfo of the CMS user with this phone (as CheckPhoneResponse.CheckPhoneBean reads it), or "". */
    synchronized String uidInfo(String phone) {
        User u = phone == null ? null : byPhone.get(phone);
        if (u == null) {
            return "";
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", u.uid);
        info.put("is_vip", u.vip);
        info.put("src_type", u.srcType);
        return new Gson().toJson(info);
    }

    public void routes(HttpStandIn http) {
        http.route("negotiate/categoryPlanMeeting", call -> {
            synchronized (this) {
                User u = user(call.param("uid"));
                List<Map<String, Object>> meetings = new ArrayList<>();
                for (Plan p : plans.getOrDefault(parseLong(call.param("negotiate_category_id")), new ArrayList<>())) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("plan_time", p.time);
                    m.put("serial_id", p.serialId);
                    m.put("intention_count", p.registered.size());
                    m.put("is_intention", p.registered.contains(call.param("uid")));
                    meetings.add(m);
                }
                Map<String, Object> answer = answer(u == null ? "404" : "200", u == null ? "用户不存在" : "ok");
                answer.put("src_type", u == null ? "" : u.srcType);
                answer.put("meetings", meetings);
                return new Gson().toJson(answer);
            }
        });
        http.route("negotiate/addNegotiateIntention", call -> register(call, false));
        http.route("negotiate/addReation", call -> register(call, true));
    }

    private synchronized String register(HttpStandIn.Call call, boolean page) {
        User u = user(call.param("uid"));
        Plan p = plan(parseLong(call.param("serial_id")));
        Map<String, Object> answer;
        if (u == null || p == null) {
            answer = answer("404", u == null ? "用户不存在" : "会议不存在");
        } else if (!p.registered.add(u.uid)) {
            answer = answer("409", "已经预约过了");
        } else {
            answer = answer("200", "ok");
        }
        if (page) {
            answer.put("url", "https://cms.meetapp.example/index.php?r=negotiate/detail&serial_id=" + call.param("serial_id"));
        }
        return new Gson().toJson(answer);
    }

    private User user(String uid) {
        for (User u : byPhone.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    private Plan plan(long serialId) {
        for (List<Plan> list : plans.values()) {
            for (Plan p : list) {
                if (p.serialId == serialId) {
                    return p;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> answer(String code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
