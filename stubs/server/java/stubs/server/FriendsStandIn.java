package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the forum's friend APIs (userProfile/... on the forum hosts), written from the
 * app's calls (FragmentFriendCopy, MemberDescActivity, RfriendsActivity, NewFsActivity,
 * XuanzuActivity, QueryActivity, ChatSetActivity). In memory, keyed by account uid: each account's friend groups
 * (a first group "我的好友" made with it), its friends (group and note), the friend requests it
 * received and whether it asks for a request (friend verify). A request accepted makes each a friend
 * of the other. A friend is present while online in the IM stand-in (its IM user id is its uid).
 */
public class FriendsStandIn {

    /** A friend as one account keeps it: its group and the note (remark) given to it. */
    public static class Friend {
        public int gid;
        public String note = "";
    }

    /** A friend request received: from whom, the note sent, the group the sender put us in; status 0 waits, 1 agreed, 2 refused. */
    public static class Request {
        public String fromUid, note;
        public int gid;
        public String status = "0";
    }

    private final ForumStandIn forum;
    private final IMStandIn im;
    final Map<String, Map<Integer, String>> groups = new ConcurrentHashMap<>();
    final Map<String, Map<String, Friend>> friends = new ConcurrentHashMap<>();
    final Map<String, List<Request>> requests = new ConcurrentHashMap<>();
    /** The accounts' friend verify setting: "1" asks for a request, "0" (none set) not. */
    public final Map<String, String> verify = new ConcurrentHashMap<>();

    public FriendsStandIn(ForumStandIn forum, IMStandIn im) {
        this.forum = forum;
        this.im = im;
    }

    /** The account's friend groups by gid, in order. */
    public Map<Integer, String> groupsOf(String uid) {
        return groups.computeIfAbsent(uid, k -> {
            Map<Integer, String> made = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
            made.put(1, "我的好友");
            return made;
        });
    }

    public Map<String, Friend> friendsOf(String uid) {
        return friends.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
    }

    public List<Request> requestsTo(String uid) {
        return requests.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    /** Makes the two accounts friends, each in its first group. */
    public void befriend(ForumStandIn.Account a, ForumStandIn.Account b) {
        friendsOf(a.uid).put(b.uid, friend(groupsOf(a.uid).keySet().iterator().next()));
        friendsOf(b.uid).put(a.uid, friend(groupsOf(b.uid).keySet().iterator().next()));
    }

    /** A friend request from one account to another, waiting for an answer. */
    public void request(ForumStandIn.Account from, ForumStandIn.Account to, String note) {
        Request request = new Request();
        request.fromUid = from.uid;
        request.note = note;
        request.gid = groupsOf(from.uid).keySet().iterator().next();
        requestsTo(to.uid).add(request);
    }

    public void routes(HttpStandIn http) {
        http.route("userProfile/FriendList", this::friendList)
                .route("userProfile/GetFriendgroups", this::friendGroups)
                .route("userProfile/getrfriendsnum", this::requestCount)
                .route("userProfile/dealfriendlist", this::requestList)
                .route("userProfile/FriendVerifyList", this::requestList)
                .route("userProfile/AddFriends", this::addFriend)
                .route("userProfile/dealaddfriends", this::answerRequest)
                .route("userProfile/getrelation", this::relation)
                .route("userProfile/setFriendGroup", this::setFriendGroup)
                .route("userProfile/SearchFriends", this::searchFriends)
                .route("userProfile/SearchMembers", this::searchMembers)
                .route("userProfile/FriendRecommand", this::recommend)
                .route("userProfile/GetFriendVerify", this::friendVerify)
                .route("userProfile/SetFriendVerify", this::setFriendVerify)
                .route("userInfo/userInfo", this::userInfo);
    }

    ForumStandIn.Account byUid(String uid) {
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private static Friend friend(int gid) {
        Friend friend = new Friend();
        friend.gid = gid;
        return friend;
    }

    private JsonObject member(ForumStandIn.Account account) {
        JsonObject item = new JsonObject();
        item.addProperty("fuid", account.uid);
        item.addProperty("uid", account.uid);
        item.addProperty("fusername", account.username);
        item.addProperty("username", account.username);
        item.addProperty("member_icon", account.icon);
        item.addProperty("icon", account.icon);
        item.addProperty("sightml", account.sightml);
        return item;
    }

    /** data.friendlist: each group with gname, total, onlines and its members. */
    private String friendList(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> group : new ArrayList<>(groupsOf(me.uid).entrySet())) {
            JsonArray members = new JsonArray();
            int onlines = 0;
            for (Map.Entry<String, Friend> friend : friendsOf(me.uid).entrySet()) {
                ForumStandIn.Account account = byUid(friend.getKey());
                if (friend.getValue().gid == group.getKey() && account != null) {
                    JsonObject item = member(account);
                    item.addProperty("note", friend.getValue().note);
                    boolean online = im.isOnline(Integer.parseInt(account.uid));
                    onlines += online ? 1 : 0;
                    item.addProperty("present", online ? "1" : "0");
                    members.add(item);
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("gid", group.getKey());
            item.addProperty("gname", group.getValue());
            item.addProperty("total", members.size());
            item.addProperty("onlines", onlines);
            item.add("members", members);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("friendlist", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** data: the groups as gid / gname. */
    private String friendGroups(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> group : new ArrayList<>(groupsOf(me.uid).entrySet())) {
            JsonObject item = new JsonObject();
            item.addProperty("gid", group.getKey());
            item.addProperty("gname", group.getValue());
            list.add(item);
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.add("data", list);
        return out.toString();
    }

    /** total: the requests waiting for an answer. */
    private String requestCount(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.addProperty("total", requestsTo(me.uid).stream().filter(r -> "0".equals(r.status)).count());
        return out.toString();
    }

    /** data: the requests received, newest first, with the sender's name, icon, note and status. */
    private String requestList(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonArray list = new JsonArray();
        List<Request> all = new ArrayList<>(requestsTo(me.uid));
        java.util.Collections.reverse(all);
        for (Request request : all) {
            ForumStandIn.Account from = byUid(request.fromUid);
            if (from != null) {
                JsonObject item = member(from);
                item.addProperty("note", request.note);
                item.addProperty("status", request.status);
                item.addProperty("type", request.status);
                list.add(item);
            }
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.add("data", list);
        return out.toString();
    }

    /** A request to touid with note, the sender's group gid for the new friend. */
    private String addFriend(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Account to = byUid(call.param("touid"));
        if (to == null || to == me) {
            return ForumStandIn.answer(0, "用户不存在").toString();
        }
        if (friendsOf(me.uid).containsKey(to.uid)) {
            return ForumStandIn.answer(0, "你们已经是好友").toString();
        }
        requestsTo(to.uid).removeIf(r -> r.fromUid.equals(me.uid));
        Request request = new Request();
        request.fromUid = me.uid;
        request.note = call.param("note");
        request.gid = groupOf(me.uid, call.param("gid"));
        requestsTo(to.uid).add(request);
        return ForumStandIn.answer(1, "发送好友验证成功").toString();
    }

    /** The gid named if the account has that group, else its first. */
    private int groupOf(String uid, String gid) {
        Map<Integer, String> mine = groupsOf(uid);
        try {
            if (mine.containsKey(Integer.parseInt(gid))) {
                return Integer.parseInt(gid);
            }
        } catch (NumberFormatException e) {
            // none named
        }
        return mine.keySet().iterator().next();
    }

    /** Answers touid's request: type 1 agrees (into group gid), 2 refuses, 0 ignores. */
    private String answerRequest(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        Request found = null;
        for (Request request : requestsTo(me.uid)) {
            if (request.fromUid.equals(call.param("touid")) && "0".equals(request.status)) {
                found = request;
            }
        }
        if (found == null) {
            return ForumStandIn.answer(0, "没有这个好友请求").toString();
        }
        String type = call.param("type");
        if ("1".equals(type)) {
            found.status = "1";
            friendsOf(me.uid).put(found.fromUid, friend(groupOf(me.uid, call.param("gid"))));
            friendsOf(found.fromUid).put(me.uid, friend(found.gid));
            return ForumStandIn.answer(1, "已添加好友").toString();
        }
        if ("2".equals(type)) {
            found.status = "2";
        } else {
            requestsTo(me.uid).remove(found);
        }
        return ForumStandIn.answer(1, "已处理").toString();
    }

    /** relation: 2 friends, 1 touid asked me, 3 I asked touid, 0 none. */
    private String relation(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        String touid = call.param("touid");
        String relation = "0";
        if (friendsOf(me.uid).containsKey(touid)) {
            relation = "2";
        } else if (requestsTo(me.uid).stream().anyMatch(r -> r.fromUid.equals(touid) && "0".equals(r.status))) {
            relation = "1";
        } else if (requestsTo(touid).stream().anyMatch(r -> r.fromUid.equals(me.uid) && "0".equals(r.status))) {
            relation = "3";
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.addProperty("relation", relation);
        return out.toString();
    }

    /** Moves friend fuid into group gid and keeps note. */
    private String setFriendGroup(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        Friend friend = friendsOf(me.uid).get(call.param("fuid"));
        if (friend == null) {
            return ForumStandIn.answer(0, "对方不是你的好友").toString();
        }
        friend.gid = groupOf(me.uid, call.param("gid"));
        friend.note = call.param("note");
        return ForumStandIn.answer(1, "修改成功").toString();
    }

    /** data.count, data.friendlst: the friends whose name or note holds searchkey. */
    private String searchFriends(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        String key = call.param("searchkey");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Friend> friend : friendsOf(me.uid).entrySet()) {
            ForumStandIn.Account account = byUid(friend.getKey());
            if (account != null && (account.username.contains(key) || friend.getValue().note.contains(key))) {
                JsonObject item = member(account);
                item.addProperty("gname", groupsOf(me.uid).get(friend.getValue().gid));
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", list.size());
        data.add("friendlst", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** data.count, data.list: the members whose name holds searchkey. */
    private String searchMembers(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        String key = call.param("searchkey");
        JsonArray list = new JsonArray();
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (!key.isEmpty() && account.username.contains(key) && account != me) {
                list.add(member(account));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", list.size());
        data.add("list", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** data.list: members to befriend (not yet friends), with uid, username, member_icon, tags. */
    private String recommend(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonArray list = new JsonArray();
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (account != me && !friendsOf(me.uid).containsKey(account.uid)) {
                JsonObject item = member(account);
                if (!account.tags.isEmpty()) { // none: the app shows the signature instead
                    JsonArray tags = new JsonArray();
                    account.tags.forEach(tags::add);
                    item.add("tags", tags);
                }
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        JsonObject out = ForumStandIn.answer(1, "ok", data);
        out.addProperty("result", 1);
        return out.toString();
    }

    /** verify: the account's friend verify setting. */
    private String friendVerify(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.addProperty("verify", verify.getOrDefault(me.uid, "0"));
        return out.toString();
    }

    /** Sets the account's friend verify: 1 asks, else 0. */
    private String setFriendVerify(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        verify.put(me.uid, "1".equals(call.param("verify")) ? "1" : "0");
        return ForumStandIn.answer(1, "设置成功").toString();
    }

    /** A member's page by uid or username: name, coins, level, icon and, for a friend, its note and group. */
    private String userInfo(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Account account = call.param("uid").isEmpty() ? forum.account(call.param("username")) : byUid(call.param("uid"));
        if (account == null) {
            JsonObject out = ForumStandIn.answer(0, "用户不存在");
            out.add("data", new JsonObject());
            return out.toString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("uid", account.uid);
        data.addProperty("username", account.username);
        data.addProperty("extcredits1", String.valueOf(account.coins));
        data.addProperty("extcredits2", String.valueOf(account.points));
        data.addProperty("grouplevel", String.valueOf(account.level));
        data.addProperty("icon", account.icon);
        Friend friend = friendsOf(me.uid).get(account.uid);
        if (friend != null) {
            data.addProperty("friendNote", friend.note);
            data.addProperty("friendGroup", groupsOf(me.uid).get(friend.gid));
            data.addProperty("friendGroupId", friend.gid);
        }
        return ForumStandIn.answer(1, "ok", data).toString();
    }
}
