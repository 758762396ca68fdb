package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the forum and trade HTTP APIs (index.php?r=...), which can't be had; written from
 * the app's calls. Accounts, sign-ins (ec_auth3) and trade tokens live in memory; passwords arrive
 * RSA-encrypted with UtilRsa's public key and are read with the private half in
 * stubs/server/rsa-private.pem. No account is seeded: a run or test adds them, and with them the
 * data a user would make (boards and threads, inquiries, group chats, profile fields, coins, points).
 * The forum routes check ec_auth3/ec_uid, the inquiry routes the uc_uid/uc_auth cookie of user/login,
 * the trade routes the token; a failed check gets the app's error shape.
 */
public class ForumStandIn {

    /** One forum account. */
    public static class Account {
        public String uid, username, password, email, mobile, auth3, token;
        /** The paid trade service's period, from the day the account is made, and its level. */
        public final String serviceStart = LocalDate.now().toString(), serviceEnd = LocalDate.now().plusYears(1).toString();
        public int level;
        /** Profile fields (userProfile/profile), coins (userInfo/GetUserCoins), call points (app/pointinfo). */
        public String realname = "", gender = "0", sightml = "", icon = "";
        public int coins, points;
        /** The member's tags (the friend recommendations show them). */
        public final List<String> tags = new CopyOnWriteArrayList<>();
        /** Inquiries received (inquiry/list), newest last; the fixed boards of the home, by fid. */
        public final List<Inquiry> inquiries = new CopyOnWriteArrayList<>();
        public final List<String> boards = new CopyOnWriteArrayList<>();
    }

    /** A forum board and its threads. */
    public static class Board {
        public String fid, name, icon = "";
        public final List<JsonObject> threads = new CopyOnWriteArrayList<>();
    }

    /** An inquiry a buyer sent to the account. */
    public static class Inquiry {
        public int id;
        public String topic, addtime;
        public boolean read, buyerReplied;
    }

    /** A group chat and the uids in it. */
    public static class Group {
        public String gcid, name, icon = "";
        public final Set<String> members = ConcurrentHashMap.newKeySet();
    }

    final Map<String, Account> byName = new ConcurrentHashMap<>();
    final Map<String, Account> byAuth = new ConcurrentHashMap<>();
    final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final AtomicInteger nextUid = new AtomicInteger(1000);
    private final PrivateKey passwordKey;
    private JsonObject latestRelease;
    final Map<String, Board> boards = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<Group> groups = new CopyOnWriteArrayList<>();
    final AtomicInteger nextId = new AtomicInteger(100);
    /** The home's picture loop (forum/GetDiyBlock picLoop): each a thread's tid and a picture URL. */
    final List<JsonObject> picLoop = new CopyOnWriteArrayList<>();
    /** The home page notice (forum/HomePageConfig); null shows none. */
    private volatile String homeNotice;
    /** Told of each new account (StandIns makes it an account of the IM stand-in too). */
    Consumer<Account> accountAdded = account -> { };
    /** Adds the fields other stand-ins keep to a profile shown (AccountStandIn: mobile, qq, ...). */
    BiConsumer<Account, JsonObject> profileShown = (account, data) -> { };
    /** Signs the call SDK's user sigs (userInfo/GetUserSig). */
    private final byte[] sigKey = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);

    public ForumStandIn() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/rsa-private.pem")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        passwordKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public Account addAccount(String username, String password) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid.incrementAndGet());
        account.username = username;
        account.password = password;
        byName.put(username, account);
        accountAdded.accept(account);
        return account;
    }

    public Account account(String username) {
        return byName.get(username);
    }

    /** A board of the forum; the home shows it among the fixed boards of guests and of accounts that fix none. */
    public Board addBoard(String name) {
        Board board = new Board();
        board.fid = String.valueOf(nextId.incrementAndGet());
        board.name = name;
        boards.put(board.fid, board);
        return board;
    }

    /** A thread in a board; the home lists each board's threads as a block. */
    public String addThread(Board board, String author, String title) {
        JsonObject thread = new JsonObject();
        thread.addProperty("tid", String.valueOf(nextId.incrementAndGet()));
        thread.addProperty("title", title);
        thread.addProperty("author", author);
        thread.addProperty("name", board.name);
        thread.addProperty("replies", "0");
        thread.addProperty("views", "0");
        board.threads.add(thread);
        return thread.get("tid").getAsString();
    }

    public Inquiry addInquiry(Account to, String topic) {
        Inquiry inquiry = new Inquiry();
        inquiry.id = nextId.incrementAndGet();
        inquiry.topic = topic;
        inquiry.addtime = LocalDate.now().toString();
        to.inquiries.add(inquiry);
        return inquiry;
    }

    public Group addGroup(String name, Account... members) {
        Group group = new Group();
        group.gcid = String.valueOf(nextId.incrementAndGet());
        group.name = name;
        for (Account member : members) {
            group.members.add(member.uid);
        }
        groups.add(group);
        return group;
    }

    /** Adds a picture to the home's picture loop, opening the thread tid. */
    public void addLoopPicture(String tid, String pic) {
        JsonObject item = new JsonObject();
        item.addProperty("tid", tid);
        item.addProperty("pic", pic);
        picLoop.add(item);
    }

    public void setHomeNotice(String content) {
        homeNotice = content;
    }

    /** Publishes a release that the version check reports. */
    public void publishRelease(String version, String url, String content, boolean mustUpdate) {
        latestRelease = new JsonObject();
        latestRelease.addProperty("latest_version", version);
        latestRelease.addProperty("download_url", url);
        latestRelease.addProperty("update_content", content);
        latestRelease.addProperty("mustupdate", mustUpdate ? 1 : 0);
    }

    public void routes(HttpStandIn http) {
        http.route("user/login", this::login)
                .route("userInfo/GetWzUserInfo", this::tradeToken)
                .route("user/ChecklatestVersion", this::latestVersion)
                .route("userInfo/GetUserSig", this::userSig)
                .route("forum/GetDiyBlock", this::home)
                .route("forum/HomePageConfig", this::homeConfig)
                .route("inquiry/list", this::inquiries)
                .route("userInfo/GetUserCoins", this::coins)
                .route("userProfile/ContactList", this::contacts)
                .route("userProfile/profile", this::profile)
                .route("app/pointinfo", this::points);
    }

    /** The latest release, offered only when it is newer than the app's check_version. */
    private String latestVersion(HttpStandIn.Call call) {
        JsonObject release = latestRelease;
        if (release == null || !newer(release.get("latest_version").getAsString(), call.param("check_version"))) {
            return answer(0, "no newer release").toString();
        }
        return answer(1, "ok", release).toString();
    }

    /** Dotted versions compared number by number ("34.0" is newer than "33.2"). */
    private static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The account an ec_auth3 / ec_uid pair names, or null. */
    Account signedIn(HttpStandIn.Call call) {
        Account account = byAuth.get(call.param("ec_auth3"));
        return account != null && account.uid.equals(call.param("ec_uid")) ? account : null;
    }

    static String signInAgain() {
        return answer(0, "请重新登录").toString();
    }

    /** The call SDK's sig as plain text (MainActivity keeps it); a JSON result is an error. */
    private String userSig(HttpStandIn.Call call) throws Exception {
        Account account = signedIn(call);
        if (account == null || !account.username.equals(call.param("username"))) {
            return signInAgain();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sigKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(account.username.getBytes(StandardCharsets.UTF_8)));
    }

    /** The home (FragmentIndex): fixed boards, picture loop, and a block of threads per board; result 1. */
    private String home(HttpStandIn.Call call) {
        Account account = null;
        if (!call.param("ec_auth3").isEmpty() || !call.param("ec_uid").isEmpty()) {
            account = signedIn(call);
            if (account == null) {
                return signInAgain();
            }
        }
        List<Board> fixed = new ArrayList<>();
        synchronized (boards) {
            if (account == null || account.boards.isEmpty()) {
                fixed.addAll(boards.values());
            } else {
                for (String fid : account.boards) {
                    if (boards.containsKey(fid)) {
                        fixed.add(boards.get(fid));
                    }
                }
            }
        }
        JsonArray fixForums = new JsonArray();
        JsonArray otherBlock = new JsonArray();
        for (Board board : fixed) {
            JsonObject forum = new JsonObject();
            forum.addProperty("fid", board.fid);
            forum.addProperty("name", board.name);
            forum.addProperty("icon", board.icon);
            fixForums.add(forum);
            if (!board.threads.isEmpty()) {
                JsonObject block = new JsonObject();
                block.addProperty("block_name", board.name);
                JsonArray items = new JsonArray();
                board.threads.forEach(items::add);
                block.add("items", items);
                otherBlock.add(block);
            }
        }
        JsonObject picLoop = new JsonObject();
        JsonArray pictures = new JsonArray();
        this.picLoop.forEach(pictures::add);
        picLoop.add("items", pictures);
        JsonObject data = new JsonObject();
        data.add("fix_forums", fixForums);
        data.add("picLoop", picLoop);
        data.add("otherBlock", otherBlock);
        return answer(1, "ok", data).toString();
    }

    /** The home notice FragmentIndex shows once a day: data.visible "1" and data.content. */
    private String homeConfig(HttpStandIn.Call call) {
        if (signedIn(call) == null) {
            return signInAgain();
        }
        String notice = homeNotice;
        JsonObject data = new JsonObject();
        data.addProperty("visible", notice == null ? "0" : "1");
        data.addProperty("content", notice == null ? "" : notice);
        return answer(1, "ok", data).toString();
    }

    /**
     * The inquiries received (FragmentXunpan, SearchXunpanActivity), ten a page, signed in by the
     * uc_uid/uc_auth cookie of user/login; the app reads no result code here, only the keys.
     */
    private String inquiries(HttpStandIn.Call call) {
        Account account = byAuth.get(String.valueOf(call.cookies.get("uc_auth")));
        if (account == null || !account.uid.equals(call.cookies.get("uc_uid"))) {
            return signInAgain();
        }
        List<Inquiry> all = new ArrayList<>(account.inquiries);
        Collections.reverse(all);
        String keyword = call.param("keyword");
        all.removeIf(inquiry -> !inquiry.topic.contains(keyword));
        int page = Math.max(1, call.param("page").isEmpty() ? 1 : Integer.parseInt(call.param("page")));
        JsonArray list = new JsonArray();
        for (Inquiry inquiry : all.subList(Math.min(all.size(), (page - 1) * 10), Math.min(all.size(), page * 10))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", inquiry.id);
            item.addProperty("topic", inquiry.topic);
            item.addProperty("addtime", inquiry.addtime);
            item.addProperty("isread", inquiry.read ? "1" : "0");
            item.addProperty("buyer_reply", inquiry.buyerReplied ? 1 : 0);
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("unread", all.stream().filter(inquiry -> !inquiry.read).count());
        out.addProperty("page", page);
        out.addProperty("max_page", Math.max(1, (all.size() + 9) / 10));
        out.add("list", list);
        return out.toString();
    }

    /** FragmentSetting's coins row: result 1, data.coins. */
    private String coins(HttpStandIn.Call call) {
        Account account = signedIn(call);
        if (account == null) {
            return signInAgain();
        }
        JsonObject data = new JsonObject();
        data.addProperty("coins", account.coins);
        return answer(1, "ok", data).toString();
    }

    /** The group chats the account is in (data.groupchat), less filtergcid (ChooseQunZuActivity). */
    private String contacts(HttpStandIn.Call call) {
        Account account = signedIn(call);
        if (account == null) {
            return signInAgain();
        }
        JsonArray groupChat = new JsonArray();
        for (Group group : groups) {
            if (group.members.contains(account.uid) && !group.gcid.equals(call.param("filtergcid"))) {
                JsonObject item = new JsonObject();
                item.addProperty("gcid", group.gcid);
                item.addProperty("name", group.name);
                item.addProperty("icon", group.icon);
                item.addProperty("ingroup", "1");
                groupChat.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("groupchat", groupChat);
        return answer(1, "ok", data).toString();
    }

    /** FragmentSetting's header: result 1, data with email, gender, realname, sightml, member_icon. */
    private String profile(HttpStandIn.Call call) {
        Account account = signedIn(call);
        if (account == null) {
            return signInAgain();
        }
        JsonObject data = new JsonObject();
        data.addProperty("email", account.email == null ? "" : account.email);
        data.addProperty("gender", account.gender);
        data.addProperty("realname", account.realname);
        data.addProperty("sightml", account.sightml);
        data.addProperty("member_icon", account.icon);
        profileShown.accept(account, data);
        return answer(1, "ok", data).toString();
    }

    /** The call points left (FragmentVoip, DialstateActivity), by trade token; result 0 is success there. */
    private String points(HttpStandIn.Call call) {
        Account account = byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid").toString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("leftpoints", String.valueOf(account.points));
        return answer(0, "ok", data).toString();
    }

    private String login(HttpStandIn.Call call) throws Exception {
        Account account = byName.get(call.param("loginUsername"));
        for (Account other : byName.values()) { // the account's mobile or email signs in too
            account = account == null && (call.param("loginUsername").equals(other.mobile)
                    || call.param("loginUsername").equals(other.email)) ? other : account;
        }
        if (account == null || !account.password.equals(decrypt(call.param("password")))) {
            JsonObject out = answer(0, "用户名或密码错误");
            out.add("data", new JsonArray());
            return out.toString();
        }
        byAuth.remove(String.valueOf(account.auth3));
        account.auth3 = UUID.randomUUID().toString().replace("-", "");
        byAuth.put(account.auth3, account);
        JsonObject data = new JsonObject();
        data.addProperty("ec_auth3", account.auth3);
        data.addProperty("ec_username", account.username);
        data.addProperty("ec_uid", account.uid);
        JsonObject out = answer(1, "登录成功", data);
        out.addProperty("uc_cookie", "uc_uid=" + account.uid + "&uc_auth=" + account.auth3);
        return out.toString();
    }

    private String tradeToken(HttpStandIn.Call call) {
        Account account = byAuth.get(call.param("ec_auth3"));
        if (account == null || !account.uid.equals(call.param("ec_uid"))) {
            return answer(0, "请重新登录").toString();
        }
        if (account.token == null) {
            account.token = UUID.randomUUID().toString().replace("-", "");
            byToken.put(account.token, account);
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", account.token);
        data.addProperty("service_start_time", account.serviceStart);
        data.addProperty("service_end_time", account.serviceEnd);
        JsonObject out = answer(1, "ok", data);
        out.addProperty("level", account.level);
        return out.toString();
    }

    String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, passwordKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static JsonObject answer(int result, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("result", String.valueOf(result));
        out.addProperty("msg", msg);
        return out;
    }

    static JsonObject answer(int result, String msg, JsonObject data) {
        JsonObject out = answer(result, msg);
        out.add("data", data);
        return out;
    }
}
