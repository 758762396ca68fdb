package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the forum's group chat APIs (groupchat/... on api.forum.example), written from the
 * app's calls (TuiJianQunZuDialogActivity, QunZuDetailActivity and the create / invite screens).
 * The group chats and their members are ForumStandIn's groups, in memory; a group made here is also
 * made on the IM stand-in (its gcid the IM group id, its members the accounts' IM users, made as
 * MainActivity signs them in: password "YOUR_IM_PASSWORD_PREFIX" + user name), so its chat opens.
 */
public class GroupChatStandIn {

    private final ForumStandIn forum;
    private final IMStandIn im;
    /** Each group chat's owner (level 1) by gcid. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /** Each group chat's admins (level 2) by gcid. */
    private final Map<String, java.util.Set<String>> admins = new ConcurrentHashMap<>();

    public GroupChatStandIn(ForumStandIn forum, IMStandIn im) {
        this.forum = forum;
        this.im = im;
    }

    public void routes(HttpStandIn http) {
        http.route("groupchat/Recommend", this::recommend)
                .route("groupchat/JoinGroupchats", this::join)
                .route("groupchat/CreateGroupchat", this::create)
                .route("groupchat/GetGroupchatUserList", this::users)
                .route("groupchat/GetGroupchatInfo", this::info)
                .route("groupchat/UpdateName", this::rename)
                .route("groupchat/QuitGroupchat", this::quit)
                .route("groupchat/Disband", this::disband)
                .route("groupchat/SetAdmin", this::setAdmin)
                .route("groupchat/KickOutGroupchat", this::kickOut);
    }

    /** The group chat with this name, or null. */
    public ForumStandIn.Group named(String name) {
        for (ForumStandIn.Group group : forum.groups) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    ForumStandIn.Group group(String gcid) {
        for (ForumStandIn.Group group : forum.groups) {
            if (group.gcid.equals(gcid)) {
                return group;
            }
        }
        return null;
    }

    private static JsonObject item(ForumStandIn.Group group, ForumStandIn.Account me) {
        JsonObject item = new JsonObject();
        item.addProperty("gcid", group.gcid);
        item.addProperty("name", group.name);
        item.addProperty("icon", group.icon);
        item.addProperty("ingroup", group.members.contains(me.uid) ? "1" : "0");
        return item;
    }

    /** data: a page (page, pagesize) of the group chats the account is not in; past the last page, the first again. */
    private String recommend(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        List<ForumStandIn.Group> others = new ArrayList<>();
        for (ForumStandIn.Group group : forum.groups) {
            if (!group.members.contains(me.uid)) {
                others.add(group);
            }
        }
        int size = Math.max(1, call.param("pagesize").isEmpty() ? 4 : Integer.parseInt(call.param("pagesize")));
        int pages = Math.max(1, (others.size() + size - 1) / size);
        int page = (Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page"))) - 1) % pages;
        JsonArray list = new JsonArray();
        for (ForumStandIn.Group group : others.subList(Math.min(others.size(), page * size), Math.min(others.size(), (page + 1) * size))) {
            list.add(item(group, me));
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.add("data", list);
        return out.toString();
    }

    /**
     * data.userlist: a page (page, twenty each) of the group's members (uid, username, icon, level) by
     * name (sort=username), level (sort=level) or as they joined, less filteruid and the members of filtergcid.
     */
    private String users(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = group(call.param("gcid"));
        if (group == null || !group.members.contains(me.uid)) {
            return ForumStandIn.answer(0, "你不在该群").toString();
        }
        ForumStandIn.Group filter = group(call.param("filtergcid"));
        List<ForumStandIn.Account> members = new ArrayList<>();
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (group.members.contains(account.uid) && !account.uid.equals(call.param("filteruid"))
                    && (filter == null || !filter.members.contains(account.uid))) {
                members.add(account);
            }
        }
        if ("username".equals(call.param("sort"))) {
            members.sort((a, b) -> a.username.compareTo(b.username));
        } else if ("level".equals(call.param("sort"))) {
            members.sort((a, b) -> level(group, a).compareTo(level(group, b)));
        }
        int page = Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page")));
        JsonArray list = new JsonArray();
        for (ForumStandIn.Account account : members.subList(Math.min(members.size(), (page - 1) * 20), Math.min(members.size(), page * 20))) {
            JsonObject item = new JsonObject();
            item.addProperty("uid", account.uid);
            item.addProperty("username", account.username);
            item.addProperty("icon", account.icon);
            item.addProperty("level", level(group, account));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("userlist", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** The account's IM user id, its IM account made if it has none yet. */
    private int imUser(ForumStandIn.Account account) {
        int id = im.userId(account.username);
        return id != 0 ? id : im.addAccount(account.username, "YOUR_IM_PASSWORD_PREFIX" + account.username);
    }

    /** A group chat named name of the account (its owner) and the uids (comma separated); data.gcid. */
    private String create(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        List<ForumStandIn.Account> members = new ArrayList<>();
        members.add(me);
        for (String uid : call.param("uids").split(",")) {
            for (ForumStandIn.Account account : forum.byName.values()) {
                if (account.uid.equals(uid.trim()) && !members.contains(account)) {
                    members.add(account);
                }
            }
        }
        if (members.size() < 2 || call.param("name").isEmpty()) {
            return ForumStandIn.answer(0, "请选择群成员").toString();
        }
        ForumStandIn.Group group = make(call.param("name"), members);
        JsonObject data = new JsonObject();
        data.addProperty("gcid", group.gcid);
        return ForumStandIn.answer(1, "创建成功", data).toString();
    }

    /** A group chat of these accounts (the first its owner), also made on the IM stand-in. */
    public ForumStandIn.Group make(String name, List<ForumStandIn.Account> members) {
        int[] imIds = new int[members.size()];
        for (int i = 0; i < imIds.length; i++) {
            imIds[i] = imUser(members.get(i));
        }
        ForumStandIn.Group group = new ForumStandIn.Group();
        group.gcid = String.valueOf(im.addGroup(name, imIds));
        group.name = name;
        for (ForumStandIn.Account account : members) {
            group.members.add(account.uid);
        }
        owners.put(group.gcid, members.get(0).uid);
        forum.groups.add(group);
        return group;
    }

    /** The account's level in the group: 1 its owner, 2 an admin, 3 a member. */
    public String level(ForumStandIn.Group group, ForumStandIn.Account account) {
        return account.uid.equals(owners.get(group.gcid)) ? "1"
                : admins.getOrDefault(group.gcid, java.util.Collections.emptySet()).contains(account.uid) ? "2" : "3";
    }

    /** The owner makes the member uid an admin (type 1) or a member again (type 2). */
    private String setAdmin(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = mine(call, me);
        if (group == null || !"1".equals(level(group, me)) || !group.members.contains(call.param("uid"))) {
            return ForumStandIn.answer(0, "只有群主可以设置管理员").toString();
        }
        java.util.Set<String> set = admins.computeIfAbsent(group.gcid, k -> ConcurrentHashMap.newKeySet());
        if ("1".equals(call.param("type"))) {
            set.add(call.param("uid"));
        } else {
            set.remove(call.param("uid"));
        }
        return ForumStandIn.answer(1, "设置成功").toString();
    }

    /** The owner or an admin removes the member uid (ranked below them) from the group chat. */
    private String kickOut(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = mine(call, me);
        ForumStandIn.Account member = null;
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (account.uid.equals(call.param("uid"))) {
                member = account;
            }
        }
        if (group == null || member == null || !group.members.contains(member.uid)
                || level(group, me).compareTo(level(group, member)) >= 0) {
            return ForumStandIn.answer(0, "没有权限").toString();
        }
        group.members.remove(member.uid);
        im.setGroupMember(Integer.parseInt(group.gcid), imUser(member), false);
        admins.getOrDefault(group.gcid, java.util.Collections.emptySet()).remove(member.uid);
        return ForumStandIn.answer(1, "移出成功").toString();
    }

    /** data.info (name, icon, membernum, gcid), data.userlist (uid, username, icon, level); current.level for a member. */
    private String info(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = group(call.param("gcid"));
        if (group == null) {
            return ForumStandIn.answer(0, "群组不存在").toString();
        }
        JsonObject info = new JsonObject();
        info.addProperty("gcid", group.gcid);
        info.addProperty("name", group.name);
        info.addProperty("icon", group.icon);
        info.addProperty("membernum", group.members.size());
        JsonArray users = new JsonArray();
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (group.members.contains(account.uid)) {
                JsonObject user = new JsonObject();
                user.addProperty("uid", account.uid);
                user.addProperty("username", account.username);
                user.addProperty("icon", account.icon);
                user.addProperty("level", level(group, account));
                users.add(user);
            }
        }
        JsonObject data = new JsonObject();
        data.add("info", info);
        data.add("userlist", users);
        JsonObject out = ForumStandIn.answer(1, "ok", data);
        if (group.members.contains(me.uid)) {
            JsonObject current = new JsonObject();
            current.addProperty("level", level(group, me));
            out.add("current", current);
        }
        return out.toString();
    }

    /** The group chat the signed-in account is in, or null. */
    private ForumStandIn.Group mine(HttpStandIn.Call call, ForumStandIn.Account me) {
        ForumStandIn.Group group = group(call.param("gcid"));
        return group != null && group.members.contains(me.uid) ? group : null;
    }

    /** Renames the group chat (its owner only). */
    private String rename(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = mine(call, me);
        if (group == null || !"1".equals(level(group, me)) || call.param("name").isEmpty()) {
            return ForumStandIn.answer(0, "修改失败").toString();
        }
        group.name = call.param("name");
        return ForumStandIn.answer(1, "修改成功").toString();
    }

    /** The signed-in account leaves the group chat. */
    private String quit(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = mine(call, me);
        if (group == null) {
            return ForumStandIn.answer(0, "你不在该群").toString();
        }
        group.members.remove(me.uid);
        im.setGroupMember(Integer.parseInt(group.gcid), imUser(me), false);
        return ForumStandIn.answer(1, "退出成功").toString();
    }

    /** The owner ends the group chat. */
    private String disband(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Group group = mine(call, me);
        if (group == null || !"1".equals(level(group, me))) {
            return ForumStandIn.answer(0, "只有群主可以解散").toString();
        }
        forum.groups.remove(group);
        owners.remove(group.gcid);
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (group.members.contains(account.uid)) {
                im.setGroupMember(Integer.parseInt(group.gcid), imUser(account), false);
            }
        }
        return ForumStandIn.answer(1, "解散成功").toString();
    }

    /** Joins the group chats named in gcids (comma separated). */
    private String join(HttpStandIn.Call call) {
        ForumStandIn.Account me = forum.signedIn(call);
        if (me == null) {
            return ForumStandIn.signInAgain();
        }
        List<ForumStandIn.Group> found = new ArrayList<>();
        for (String gcid : call.param("gcids").split(",")) {
            ForumStandIn.Group group = group(gcid.trim());
            if (group == null) {
                return ForumStandIn.answer(0, "群组不存在").toString();
            }
            found.add(group);
        }
        for (ForumStandIn.Group group : found) {
            group.members.add(me.uid);
            if (owners.containsKey(group.gcid)) { // a group chat made here is an IM group too
                im.setGroupMember(Integer.parseInt(group.gcid), imUser(me), true);
            }
        }
        // the first group joined, which a closed thread's "join the group chat" opens
        JsonObject data = new JsonObject();
        data.addProperty("gcid", found.get(0).gcid);
        data.addProperty("name", found.get(0).name);
        data.addProperty("icon", found.get(0).icon);
        return ForumStandIn.answer(1, "加入成功", data).toString();
    }
}
