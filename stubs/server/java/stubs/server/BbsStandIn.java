/*
 * Serves the forum's board, thread and post routes from memory, on top of ForumStandIn's boards,
 * whose thread summaries are JsonObjects (tid, title, author, views, replies) held in each board's
 * threads list. routes maps each path to a handler. Most handlers first resolve the caller with
 * forum.signedIn, then read or change the posts map and the matching summary, and answer through
 * ForumStandIn.answer. addPost is the only place a post is created; it draws the pid from the
 * shared forum.nextId counter and keeps the summary's replies count and the post positions in
 * step. Lookups by tid or pid scan every board rather than using an index, and lists are paged
 * through page and pageInfo.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the forum's board, thread and post APIs (index.php?r=forum/..., userInfo/...),
 * written from the app's calls (MoredotsActivity, FragmentMainNext, NoteDescActivity,
 * ActivityEditor, FragmentTSubject, FragmentTReply, CollectsActivity, GoupsActivity). Threads are
 * ForumStandIn's boards' threads; their posts, board groups, favourites, reports and joined boards
 * live here in memory. Calls are signed in by ec_auth3/ec_uid as in ForumStandIn.
 */
public class BbsStandIn {

    /** One post of a thread: the first is the thread's own text. */
    public static class Post {
        /**
         * All fields are strings as the app reads them; pid comes from forum.nextId, so comparing
         * pids as numbers gives creation order, and dateline is formatted as yyyy-MM-dd HH:mm:ss.
         */
        public String pid, tid, fid, author, authorid, message, dateline;
        /**
         * 1-based and never renumbered: deleting a post leaves a gap, and the next post takes the
         * current last post's position plus one.
         */
        public int position;
    }

    private final ForumStandIn forum;
    /** Board groups (forum/forumGroups): a name and its boards' fids. */
    private final Map<String, List<String>> boardGroups = Collections.synchronizedMap(new LinkedHashMap<>());
    /** tid -> its posts, in order. */
    public final Map<String, List<Post>> posts = new ConcurrentHashMap<>();
    /** uid -> favourite tids. */
    public final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();
    /** Reports received: "tid/pid: message". */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** uid -> fids of the boards the account joined as groups. */
    public final Map<String, Set<String>> joined = new ConcurrentHashMap<>();
    /** Uploaded images: aid -> bytes. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** A board's group chat (NoteDescActivity's join button when replies are closed): fid -> group. */
    public final Map<String, ForumStandIn.Group> boardChats = new ConcurrentHashMap<>();
    /** Threads whose replies are closed. */
    public final Set<String> closed = ConcurrentHashMap.newKeySet();
    /** What a reply in a board earns: fid -> {prestige (extcredits1), coins (extcredits2)}; the coins go to the account. */
    public final Map<String, int[]> replyCredits = new ConcurrentHashMap<>();
    /**
     * Page size for every paged list except favouriteList, which takes page_size from the call.
     */
    static final int PAGE = 10;

    public BbsStandIn(ForumStandIn forum) {
        this.forum = forum;
    }

    /**
     * Registers a group for forum/forumGroups; a name given again replaces its boards but keeps
     * the LinkedHashMap's original place, so groups are listed in first-registration order.
     */
    public void groupBoards(String name, ForumStandIn.Board... boards) {
        List<String> fids = new CopyOnWriteArrayList<>();
        for (ForumStandIn.Board board : boards) {
            fids.add(board.fid);
        }
        // The group keeps only fids, so a board later missing from forum.boards is skipped when
        // the groups are listed rather than failing.
        boardGroups.put(name, fids);
    }

    /** A new thread by an account, as forum/newthread makes it. */
    public String newThread(ForumStandIn.Board board, ForumStandIn.Account author, String subject, String message) {
        // The summary must exist before addPost so that the post can find its thread; with one
        // post, addPost leaves the replies count as addThread set it.
        String tid = forum.addThread(board, author.username, subject);
        addPost(tid, board.fid, author, message);
        return tid;
    }

    /** A reply by an account, as forum/postReply makes it. */
    public Post reply(String tid, ForumStandIn.Account author, String message) {
        // The tid must belong to a board, because its fid is read directly from boardOf's result.
        return addPost(tid, boardOf(tid).fid, author, message);
    }

    public List<Post> posts(String tid) {
        // Any tid asked for, even an unknown one, gets an empty list stored under it; handlers
        // treat an empty list as "no such thread".
        return posts.computeIfAbsent(tid, key -> new CopyOnWriteArrayList<>());
    }

    public void routes(HttpStandIn http) {
        // Only the paths registered here reach this class; a path's handler gets the whole call,
        // and its string or byte[] result is the response.
        http.route("forum/forumGroups", call -> boardGroups())
                .route("forum/ForumDisplay", this::forumDisplay)
                .route("forum/viewThread", this::viewThread)
                .route("forum/uploadImg", this::uploadImage)
                .route("forum/attachment", call -> images.getOrDefault(call.param("aid"), new byte[0]))
                .route("forum/postReply", this::reply)
                .route("forum/AddFavorite", call -> favourite(call, true))
                .route("forum/DelFavorite", call -> favourite(call, false))
                .route("forum/Report", this::report)
                .route("forum/PostEditSave", this::editPost)
                .route("forum/DelPost", this::deletePost)
                .route("forum/DelThread", this::deleteThread)
                .route("userInfo/postThreads", call -> usersPosts(call, true))
                .route("userInfo/postReply", call -> usersPosts(call, false))
                .route("forum/GetFavoriteList", this::favouriteList)
                .route("UserInfo/userjoingroup", this::boardsToJoin)
                .route("userInfo/AddGroup", this::joinBoard)
                .route("userInfo/MyPostReply", this::repliesToMe)
                .route("forum/newthread", this::postThread)
                .route("forum/GetMyThread", this::ownThread);
    }

    /** An image for a post (multipart "file"); the answer is its aid as plain text, above 1000. */
    private String uploadImage(HttpStandIn.Call call) {
        if (forum.signedIn(call) == null || !call.files.containsKey("file")) {
            return ForumStandIn.signInAgain();
        }
        // The image id shares forum.nextId with pids, offset by 10000; for example, a counter at
        // 41 gives "10042". A failure is answered as sign-in JSON instead of an id.
        String aid = String.valueOf(10000 + forum.nextId.incrementAndGet());
        images.put(aid, call.files.get("file").data);
        return aid;
    }

    /** A reply to a thread (tid, message, aid of an uploaded image, repquote the quoted pid). */
    private String reply(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String tid = call.param("tid");
        ForumStandIn.Board board = boardOf(tid);
        // A closed thread refuses replies here, while viewThread reports it as stop_reply 1 and
        // may offer the board's chat.
        if (board == null || closed.contains(tid)) {
            return ForumStandIn.answer(0, "该帖不允许回复").toString();
        }
        String message = call.param("message");
        // The aid must be a key of images, which only uploadImage fills, so an absent or unknown
        // aid adds no picture, and the tag points at forum/attachment.
        if (images.containsKey(call.param("aid"))) {
            message += "<br><img src=\"http://api.forum.example/index.php?r=forum/attachment&aid=" + call.param("aid") + "\">";
        }
        addPost(tid, board.fid, account, message);
        JsonObject data = groupOffer(board, account);
        // Only boards listed in replyCredits report credits; the prestige figure is only echoed
        // back, while the coins are added to the account.
        int[] credits = replyCredits.get(board.fid);
        if (credits != null) {
            account.coins += credits[1];
            data.addProperty("extcredits1", String.valueOf(credits[0]));
            data.addProperty("extcredits2", String.valueOf(credits[1]));
        }
        return ForumStandIn.answer(1, "成功", data).toString();
    }

    /** addgroup: "1" with the gcid when the board has a group chat the account is not in. */
    private JsonObject groupOffer(ForumStandIn.Board board, ForumStandIn.Account account) {
        JsonObject data = new JsonObject();
        ForumStandIn.Group chat = boardChats.get(board.fid);
        // A board without a chat, or an account already among its members, gets addgroup "0" and
        // no gcid.
        boolean offer = chat != null && !chat.members.contains(account.uid);
        data.addProperty("addgroup", offer ? "1" : "0");
        if (offer) {
            data.addProperty("gcid", chat.gcid);
        }
        return data;
    }

    private String favourite(HttpStandIn.Call call, boolean add) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String tid = call.param("id");
        // The thread must still exist for removal too, so a favourite of a deleted thread cannot
        // be removed through this route.
        if (thread(tid) == null) {
            return ForumStandIn.answer(0, "帖子不存在").toString();
        }
        Set<String> mine = favourites.computeIfAbsent(account.uid, key -> ConcurrentHashMap.newKeySet());
        // Set.add and Set.remove return false when nothing changes, which turns a repeated add or
        // a remove of a missing tid into code 0.
        boolean changed = add ? mine.add(tid) : mine.remove(tid);
        return changed ? ForumStandIn.answer(1, add ? "收藏成功" : "已取消收藏").toString()
                : ForumStandIn.answer(0, add ? "已收藏过" : "未收藏").toString();
    }

    private String report(HttpStandIn.Call call) {
        if (forum.signedIn(call) == null) {
            return ForumStandIn.signInAgain();
        }
        // A missing pid gets the same answer as an empty message; the tid is only recorded as
        // given and is not checked.
        if (call.param("message").isEmpty() || post(call.param("pid")) == null) {
            return ForumStandIn.answer(0, "请输入举报内容").toString();
        }
        // Each report is kept as one line, for example "57/60: spam", in arrival order.
        reports.add(call.param("tid") + "/" + call.param("pid") + ": " + call.param("message"));
        return ForumStandIn.answer(1, "ok").toString();
    }

    /** The post with this pid, or null. */
    public Post post(String pid) {
        // Scans every thread's posts because there is no index by pid; the first match is
        // returned.
        for (List<Post> list : posts.values()) {
            for (Post post : list) {
                if (post.pid.equals(pid)) {
                    return post;
                }
            }
        }
        return null;
    }

    /** Saves an edited post of one's own (pid, message; subject for the first post). */
    private String editPost(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        Post post = post(call.param("pid"));
        if (post == null || !post.authorid.equals(account.uid)) {
            return ForumStandIn.answer(0, "只能修改自己的帖子").toString();
        }
        post.message = call.param("message");
        // The subject changes only when the edited post is the thread's first post (checked by
        // identity) and a non-empty subject was sent; other posts take the message alone.
        if (!call.param("subject").isEmpty() && posts(post.tid).get(0) == post) {
            thread(post.tid).addProperty("title", call.param("subject"));
        }
        return ForumStandIn.answer(1, "ok").toString();
    }

    private String deletePost(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        Post post = post(call.param("pid"));
        if (post == null || !post.authorid.equals(account.uid)) {
            return ForumStandIn.answer(0, "只能删除自己的回复").toString();
        }
        // The check above only requires the caller to be the author, so the thread's first post
        // can be removed too.
        posts(post.tid).remove(post);
        // replies counts every post after the first, so with 4 posts left it becomes "3".
        thread(post.tid).addProperty("replies", String.valueOf(posts(post.tid).size() - 1));
        return ForumStandIn.answer(1, "ok").toString();
    }

    private String deleteThread(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String tid = call.param("tid");
        // posts(tid) creates an empty entry for an unknown tid, which then fails the isEmpty check
        // below.
        List<Post> list = posts(tid);
        ForumStandIn.Board board = boardOf(tid);
        // Ownership is decided by the first post's author alone; replies by others are dropped
        // with the thread.
        if (board == null || list.isEmpty() || !list.get(0).authorid.equals(account.uid)) {
            return ForumStandIn.answer(0, "只能删除自己的帖子").toString();
        }
        // thread(tid) is looked up before posts are removed; both the summary and the post list
        // must go, or boardOf would still find the thread.
        board.threads.remove(thread(tid));
        posts.remove(tid);
        return ForumStandIn.answer(1, "ok").toString();
    }

    /**
     * A user's threads (FragmentTSubject) or the threads the user replied to, each with the last
     * reply (FragmentTReply), newest first, ten a page: data.list and data.page_info.
     */
    private String usersPosts(HttpStandIn.Call call, boolean threads) {
        if (forum.signedIn(call) == null) {
            return ForumStandIn.signInAgain();
        }
        // The listed user is the uid parameter, not the signed-in account, so one account can list
        // another's threads or replies.
        String uid = call.param("uid");
        List<JsonObject> all = new ArrayList<>();
        synchronized (forum.boards) {
            for (ForumStandIn.Board board : forum.boards.values()) {
                for (JsonObject thread : board.threads) {
                    List<Post> list = posts(thread.get("tid").getAsString());
                    Post found = null;
                    // The loop keeps overwriting found, so the post shown is the user's last
                    // matching one: index 0 for threads, the latest reply after index 0 for
                    // replies.
                    for (int i = 0; i < list.size(); i++) {
                        // A user who both started and replied to a thread appears in both lists,
                        // each time with a different post.
                        if (list.get(i).authorid.equals(uid) && (threads ? i == 0 : i > 0)) {
                            found = list.get(i);
                        }
                    }
                    if (found != null) {
                        JsonObject item = new JsonObject();
                        item.addProperty("tid", found.tid);
                        item.addProperty("subject", thread.get("title").getAsString());
                        item.addProperty("views", thread.get("views").getAsString());
                        item.addProperty("replies", thread.get("replies").getAsString());
                        // lastpost is the thread's final post by anyone, not the user's own post.
                        item.addProperty("lastpost", list.get(list.size() - 1).dateline);
                        item.addProperty("author", found.author);
                        item.addProperty("message", threads ? "" : found.message);
                        all.add(item);
                    }
                }
            }
        }
        // Reversal turns the board-by-board, oldest-first scan order into a last-found-first list;
        // order across boards follows forum.boards' iteration order.
        Collections.reverse(all);
        int page = page(call);
        JsonArray items = new JsonArray();
        // Both ends are clamped to the size, so a page past the end is empty rather than throwing;
        // with 25 items, page 3 gives items 20–24 and page 4 none.
        all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE)).forEach(items::add);
        JsonObject data = new JsonObject();
        data.add("list", items);
        // The total is computed before paging, so total_page reflects all matches (25 gives 3).
        data.add("page_info", pageInfo(page, all.size()));
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** CollectsActivity: the account's favourite threads, page_size a page; result a number, data.list. */
    private String favouriteList(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        // The tids come from a hash set, so the favourites have no time order and may appear in a
        // different order from one call to the next.
        List<String> tids = new ArrayList<>(favourites.getOrDefault(account.uid, Collections.emptySet()));
        // page_size must be a number when given; an empty value falls back to PAGE.
        int size = call.param("page_size").isEmpty() ? PAGE : Integer.parseInt(call.param("page_size"));
        int page = page(call);
        JsonArray list = new JsonArray();
        // Slicing happens before deleted threads are skipped, so a page can hold fewer than
        // page_size items.
        for (String tid : tids.subList(Math.min(tids.size(), (page - 1) * size), Math.min(tids.size(), page * size))) {
            JsonObject thread = thread(tid);
            // A favourite whose thread was deleted stays in the set but is left out of the list.
            if (thread != null) {
                JsonObject item = new JsonObject();
                item.addProperty("tid", tid);
                item.addProperty("subject", thread.get("title").getAsString());
                item.addProperty("author", thread.get("author").getAsString());
                item.addProperty("dateline", posts(tid).isEmpty() ? "" : posts(tid).get(0).dateline);
                item.addProperty("replies", thread.get("replies").getAsString());
                item.addProperty("views", thread.get("views").getAsString());
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        JsonObject out = ForumStandIn.answer(1, "ok", data);
        // addProperty replaces whatever result answer put there with the number 1, as this page
        // expects a numeric result.
        out.addProperty("result", 1);
        return out.toString();
    }

    /** GoupsActivity: every board as a group, with its member count and whether uid joined it. */
    private String boardsToJoin(HttpStandIn.Call call) {
        if (forum.signedIn(call) == null) {
            return ForumStandIn.signInAgain();
        }
        // The join flags come from the uid parameter, while the member count below covers every
        // account.
        Set<String> mine = joined.getOrDefault(call.param("uid"), Collections.emptySet());
        JsonArray list = new JsonArray();
        synchronized (forum.boards) {
            for (ForumStandIn.Board board : forum.boards.values()) {
                JsonObject item = new JsonObject();
                item.addProperty("fid", board.fid);
                item.addProperty("name", board.name);
                item.addProperty("icon", board.icon);
                // The member count is the number of accounts whose joined set holds this fid,
                // recounted on every call.
                item.addProperty("membernum", String.valueOf(joined.values().stream().filter(set -> set.contains(board.fid)).count()));
                item.addProperty("join", mine.contains(board.fid) ? 1 : 0);
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    private String joinBoard(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        // Any board key is accepted as a group; joining a fid a second time leaves the set
        // unchanged and answers code 0.
        if (!forum.boards.containsKey(call.param("fid"))) {
            return ForumStandIn.answer(0, "群组不存在").toString();
        }
        // computeIfAbsent gives each account one concurrent set, created on the account's first
        // join.
        boolean added = joined.computeIfAbsent(account.uid, key -> ConcurrentHashMap.newKeySet()).add(call.param("fid"));
        return ForumStandIn.answer(added ? 1 : 0, added ? "加入成功" : "已加入").toString();
    }

    /** ActivityEditor's new thread: fid, subject, message ([attach]aid[/attach] for its images). */
    private String postThread(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        ForumStandIn.Board board = forum.boards.get(call.param("fid"));
        // A missing board is reported before empty fields; the message text is stored as sent,
        // [attach] markers included.
        if (board == null || call.param("subject").isEmpty() || call.param("message").isEmpty()) {
            return ForumStandIn.answer(0, board == null ? "请选择板块" : "标题和内容不能为空").toString();
        }
        // The new thread's data offers the board's chat the same way a reply does, with tid added.
        String tid = newThread(board, account, call.param("subject"), call.param("message"));
        JsonObject data = groupOffer(board, account);
        data.addProperty("tid", tid);
        return ForumStandIn.answer(1, "发帖成功", data).toString();
    }

    /** ActivityEditor's edit of one's own thread: data with fid, forum_name, subject, message. */
    private String ownThread(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String tid = call.param("tid");
        List<Post> list = posts(tid);
        // An unknown tid has an empty post list, so it fails here the same way as a thread that
        // belongs to someone else.
        if (list.isEmpty() || !list.get(0).authorid.equals(account.uid)) {
            return ForumStandIn.answer(0, "只能修改自己的帖子").toString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("fid", list.get(0).fid);
        // The tid already has posts at this point, so its board is found and the thread has not
        // been deleted.
        data.addProperty("forum_name", boardOf(tid).name);
        data.addProperty("subject", thread(tid).get("title").getAsString());
        data.addProperty("message", list.get(0).message);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** HuifuActivity: others' replies in the account's threads, newest first, ten a page. */
    private String repliesToMe(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        List<JsonObject> all = new ArrayList<>();
        // posts is a ConcurrentHashMap with no order, so the collected items are sorted below.
        for (List<Post> list : posts.values()) {
            if (list.isEmpty() || !list.get(0).authorid.equals(account.uid)) {
                continue;
            }
            // Index 0 is the account's own thread text; only the later posts by other authors are
            // collected.
            for (Post post : list.subList(1, list.size())) {
                if (!post.authorid.equals(account.uid)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("tid", post.tid);
                    item.addProperty("pid", post.pid);
                    item.addProperty("subject", thread(post.tid).get("title").getAsString());
                    item.addProperty("author", post.author);
                    item.addProperty("message", post.message);
                    item.addProperty("dateline", post.dateline);
                    all.add(item);
                }
            }
        }
        // Sorts by pid as a number, descending; because pids grow with creation, for example 12,
        // 30 and 17 become 30, 17, 12, newest first.
        all.sort((a, b) -> Integer.compare(b.get("pid").getAsInt(), a.get("pid").getAsInt()));
        int page = page(call);
        JsonArray items = new JsonArray();
        all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE)).forEach(items::add);
        JsonObject data = new JsonObject();
        data.add("list", items);
        data.add("page_info", pageInfo(page, all.size()));
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    private Post addPost(String tid, String fid, ForumStandIn.Account author, String message) {
        List<Post> list = posts(tid);
        Post post = new Post();
        // The same counter also feeds image ids and avatar versions, so pids are unique but not
        // consecutive within a thread.
        post.pid = String.valueOf(forum.nextId.incrementAndGet());
        post.tid = tid;
        post.fid = fid;
        post.author = author.username;
        post.authorid = author.uid;
        post.message = message;
        post.dateline = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // For example, posts at positions 1, 2 and 5 give the new post 6.
        post.position = list.isEmpty() ? 1 : list.get(list.size() - 1).position + 1;
        list.add(post);
        JsonObject thread = thread(tid);
        // The first post does not touch replies; each later post sets it to the number of posts
        // after the first, so a third post gives "2".
        if (thread != null && list.size() > 1) {
            thread.addProperty("replies", String.valueOf(list.size() - 1));
        }
        return post;
    }

    /** The thread's summary as ForumStandIn keeps it, or null. */
    JsonObject thread(String tid) {
        // Finds the board first, then scans that board's threads a second time for the summary
        // itself; null when no board holds the tid.
        ForumStandIn.Board board = boardOf(tid);
        if (board != null) {
            for (JsonObject thread : board.threads) {
                if (thread.get("tid").getAsString().equals(tid)) {
                    return thread;
                }
            }
        }
        return null;
    }

    ForumStandIn.Board boardOf(String tid) {
        // The lock on forum.boards is held over the whole scan, so it does not run alongside other
        // code that locks the same map.
        synchronized (forum.boards) {
            for (ForumStandIn.Board board : forum.boards.values()) {
                for (JsonObject thread : board.threads) {
                    if (thread.get("tid").getAsString().equals(tid)) {
                        return board;
                    }
                }
            }
        }
        return null;
    }

    private static int page(HttpStandIn.Call call) {
        String page = call.param("page");
        // Empty or below 1 means page 1; a value that is not a number throws
        // NumberFormatException.
        return page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
    }

    private static JsonObject pageInfo(int page, int count) {
        JsonObject info = new JsonObject();
        info.addProperty("page", page);
        // Rounds up with integer division: 25 items gives (25 + 9) / 10 = 3 pages, and 0 items
        // still gives 1.
        info.addProperty("total_page", String.valueOf(Math.max(1, (count + PAGE - 1) / PAGE)));
        return info;
    }

    /** MoredotsActivity: data = groups with name, fid and forums (fid, name). */
    private String boardGroups() {
        JsonArray data = new JsonArray();
        // The map's lock is held while every group is built, so groups cannot change halfway
        // through the answer.
        synchronized (boardGroups) {
            boardGroups.forEach((name, fids) -> {
                JsonObject group = new JsonObject();
                group.addProperty("name", name);
                // A group's own fid is its first board's fid, or empty when the group has no
                // boards.
                group.addProperty("fid", fids.isEmpty() ? "" : fids.get(0));
                JsonArray forums = new JsonArray();
                for (String fid : fids) {
                    // Boards are looked up live, so a board renamed in ForumStandIn shows its
                    // current name.
                    ForumStandIn.Board board = forum.boards.get(fid);
                    if (board != null) {
                        JsonObject item = new JsonObject();
                        item.addProperty("fid", board.fid);
                        item.addProperty("name", board.name);
                        forums.add(item);
                    }
                }
                group.add("forums", forums);
                data.add(group);
            });
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.add("data", data);
        return out.toString();
    }

    /** FragmentMainNext: a board's threads, newest first, ten a page; data.threads and data.page_info. */
    private String forumDisplay(HttpStandIn.Call call) {
        ForumStandIn.Board board = forum.boards.get(call.param("fid"));
        if (board == null) {
            return ForumStandIn.answer(0, "版块不存在").toString();
        }
        // A copy is reversed, so the board's own list keeps creation order while the answer lists
        // the last-added thread first.
        List<JsonObject> all = new ArrayList<>(board.threads);
        Collections.reverse(all);
        int page = page(call);
        JsonArray threads = new JsonArray();
        for (JsonObject thread : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))) {
            JsonObject item = new JsonObject();
            item.addProperty("fid", board.fid);
            item.addProperty("tid", thread.get("tid").getAsString());
            item.addProperty("subject", thread.get("title").getAsString());
            item.addProperty("author", thread.get("author").getAsString());
            item.addProperty("views", thread.get("views").getAsString());
            item.addProperty("replies", thread.get("replies").getAsString());
            // A thread with no posts, for example one added to a board directly, gets an empty
            // lastpost.
            List<Post> list = posts(thread.get("tid").getAsString());
            item.addProperty("lastpost", list.isEmpty() ? "" : list.get(list.size() - 1).dateline);
            threads.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("threads", threads);
        data.add("page_info", pageInfo(page, all.size()));
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** NoteDescActivity: a thread's posts ten a page, the thread (subject, replies, views, favorite) and its board. */
    private String viewThread(HttpStandIn.Call call) {
        String tid = call.param("tid");
        JsonObject summary = thread(tid);
        if (summary == null) {
            return ForumStandIn.answer(0, "帖子不存在").toString();
        }
        ForumStandIn.Account account = null;
        // Guests may read a thread; only a call that sends ec_auth3 must be signed in, and a stale
        // one is told to sign in again.
        if (!call.param("ec_auth3").isEmpty()) {
            account = forum.signedIn(call);
            if (account == null) {
                return ForumStandIn.signInAgain();
            }
        }
        ForumStandIn.Board board = boardOf(tid);
        List<Post> list = posts(tid);
        int page = page(call);
        // views is stored as a string, so it is parsed and written back: "7" becomes "8". Later
        // pages do not count again.
        if (page == 1) { // read once more
            summary.addProperty("views", String.valueOf(summary.get("views").getAsInt() + 1));
        }
        JsonArray items = new JsonArray();
        // Posts are paged in stored order, oldest first, ten a page.
        for (Post post : list.subList(Math.min(list.size(), (page - 1) * PAGE), Math.min(list.size(), page * PAGE))) {
            JsonObject item = new JsonObject();
            item.addProperty("pid", post.pid);
            item.addProperty("tid", post.tid);
            item.addProperty("fid", post.fid);
            item.addProperty("author", post.author);
            item.addProperty("authorid", post.authorid);
            item.addProperty("message", post.message);
            item.addProperty("dateline", post.dateline);
            item.addProperty("position", String.valueOf(post.position));
            ForumStandIn.Account author = forum.account(post.author);
            item.addProperty("member_icon", author == null ? "" : author.icon);
            items.add(item);
        }
        JsonObject thread = new JsonObject();
        thread.addProperty("subject", summary.get("title").getAsString());
        thread.addProperty("replies", summary.get("replies").getAsString());
        thread.addProperty("views", summary.get("views").getAsString());
        // favorite is "1" only for a signed-in account that has this tid among its favourites;
        // guests always get "0".
        thread.addProperty("favorite", account != null && favourites.getOrDefault(account.uid, Collections.emptySet()).contains(tid) ? "1" : "0");
        JsonObject boardInfo = new JsonObject();
        boardInfo.addProperty("name", board.name);
        JsonObject info = pageInfo(page, list.size());
        // max_position is the last post's position, which exceeds the post count once posts have
        // been deleted.
        info.addProperty("max_position", list.isEmpty() ? 0 : list.get(list.size() - 1).position);
        JsonObject data = new JsonObject();
        data.addProperty("stop_reply", closed.contains(tid) ? "1" : "0");
        // The chat's gcid is offered only when replies are closed and the board has a chat.
        if (closed.contains(tid) && boardChats.containsKey(board.fid)) {
            data.addProperty("gcid", boardChats.get(board.fid).gcid);
        }
        data.add("forum", boardInfo);
        data.add("page_info", info);
        data.add("posts", items);
        data.add("thread", thread);
        return ForumStandIn.answer(1, "ok", data).toString();
    }
}
