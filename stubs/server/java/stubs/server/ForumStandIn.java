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
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Stand-in for the forum and trade HTTP APIs (index.php?r=...), which can't be had; written from
 * the app's calls. Accounts, sign-ins (ec_auth3) and trade tokens live in memory; passwords arrive
 * RSA-encrypted with UtilRsa's public key and are read with the private half in
 * stubs/server/rsa-private.pem. No account is seeded: a run or test adds them.
 */
public class ForumStandIn {

    /** One forum account. */
    public static class Account {
        public String uid, username, password, email, mobile, auth3, token;
        /** The paid trade service's period, from the day the account is made, and its level. */
        public final String serviceStart = LocalDate.now().toString(), serviceEnd = LocalDate.now().plusYears(1).toString();
        public int level;
    }

    private final Map<String, Account> byName = new ConcurrentHashMap<>();
    private final Map<String, Account> byAuth = new ConcurrentHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final AtomicInteger nextUid = new AtomicInteger(1000);
    private final PrivateKey passwordKey;
    private JsonObject latestRelease;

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
        return account;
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
                .route("app/index", this::tradeIndex)
                .route("user/ChecklatestVersion", call -> latestRelease == null
                        ? answer(0, "no release") : answer(1, "ok", latestRelease));
    }

    private String login(HttpStandIn.Call call) throws Exception {
        Account account = byName.get(call.param("loginUsername"));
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

    /** The trade home; here result 0 means success, as the app reads it. */
    private String tradeIndex(HttpStandIn.Call call) {
        Account account = byToken.get(call.param("token"));
        if (account == null) {
            return answer(1, "token invalid").toString();
        }
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("username", account.username);
        user.addProperty("webim", account.uid);
        JsonObject data = new JsonObject();
        data.add("user", user);
        return answer(0, "ok", data).toString();
    }

    private String decrypt(String base64) throws Exception {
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
