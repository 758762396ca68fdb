package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

/**
 * Stand-in for the meeting app's servers outside the meeting room (written from the app's calls;
 * the real servers can't be had): the UC (user centre) login of VIP accounts (POST
 * index.php?r=uc/login, LiveRequestTools.loginUC), keeping its accounts in memory.
 */
public class MeetUcStandIn {

    /** A UC account as LoginUCResponse.Bean reads it. */
    public static class UcAccount {
        public int uid, cid, room_id, live_permission;
        public String password, token;
    }

    private final Map<String, UcAccount> accounts = new ConcurrentHashMap<>();
    private int nextUid = 70001;

    /** Makes a UC account and returns its uid. */
    public synchronized int addAccount(String name, String password) {
        UcAccount account = new UcAccount();
        account.uid = nextUid++;
        account.cid = account.uid + 1000;
        account.password = password;
        accounts.put(name, account);
        return account.uid;
    }

    public UcAccount account(String name) {
        return accounts.get(name);
    }

    public void routes(HttpStandIn http) {
        http.route("uc/login", call -> {
            UcAccount account = accounts.get(call.param("username"));
            Map<String, Object> answer = new LinkedHashMap<>();
            if (account == null) {
                answer.put("code", 404);
                answer.put("msg", "账号 " + call.param("username") + " 不存在");
            } else if (!account.password.equals(call.param("password"))) {
                answer.put("code", 401);
                answer.put("msg", "账号 " + call.param("username") + " 的密码不正确");
            } else {
                account.token = UUID.randomUUID().toString();
                answer.put("code", 200);
                answer.put("msg", "");
                answer.put("data", account);
            }
            return new Gson().toJson(answer);
        });
    }
}
