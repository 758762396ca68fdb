package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the forum's group chat APIs (groupchat/... on api.forum.example), written from the
 * app's calls (TuiJianQunZuDialogActivity, QunZuDetailActivity and the create / invite screens).
 * The group chats and their members are ForumStandIn's groups, in memory.
 */
public class GroupChatStandIn {

    private final ForumStandIn forum;

    public GroupChatStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    public void routes(HttpStandIn http) {
        http.route("groupchat/Recommend", this::recommend)
                .route("groupchat/JoinGroupchats", this::join);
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
        }
        return ForumStandIn.answer(1, "加入成功").toString();
    }
}
