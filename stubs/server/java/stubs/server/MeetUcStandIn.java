package stubs.server;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

/**
 * Stand-in for the meeting app's servers outside the meeting room (written from the app's calls;
 * the real servers can't be had): the UC (user centre) login of VIP accounts (POST
 * index.php?r=uc/login, LiveRequestTools.loginUC), keeping its accounts in memory; the update
 * check (GET report/app?device=android&opt=update, CheckUpdateUtils) offering the newest release
 * published here, and that release's file (GET /download/meeting.apk) with its MD5, which the
 * network diagnosis also downloads to measure the bandwidth before it uploads a block of bytes
 * (POST fileServer/uploadFile, the sizes kept); and the nodes' UDP speed test of the join
 * dialog's server list (the probe echoed back).
 */
public class MeetUcStandIn {

    /** A UC account as LoginUCResponse.Bean reads it. */
    public static class UcAccount {
        public int uid, cid, room_id, live_permission;
        public String password, token;
    }

    private final Map<String, UcAccount> accounts = new ConcurrentHashMap<>();
    /** Published releases by device ("android"): the newest one's answer and file. */
    private final Map<String, Map<String, Object>> releases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The sizes of the files uploaded to fileServer/uploadFile, in order. */
    public final List<Integer> uploads = Collections.synchronizedList(new ArrayList<>());
    private int nextUid = 70001;

    private DatagramSocket speedTest;

    /** Echoes the server list's UDP speed probes (a node's SpeedTest, by default its TurnAddr's host at port 3488). */
    public MeetUcStandIn start(int udpPort) throws Exception {
        speedTest = new DatagramSocket(udpPort, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!speedTest.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    speedTest.receive(in);
                    speedTest.send(new DatagramPacket(buf, in.getLength(), in.getAddress(), in.getPort()));
                } catch (Exception closed) {
                    return;
                }
            }
        }, "meet-standin-speed-test");
        echo.setDaemon(true);
        echo.start();
        return this;
    }

    public void stop() {
        if (speedTest != null) {
            speedTest.close();
        }
    }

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

    /** Publishes a release of the meeting app for Android; the update check offers it from now on. */
    public void publishRelease(int versionCode, String versionName, String summary, byte[] apk) throws Exception {
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("newVersionCode", versionCode);
        release.put("newVersionString", versionName);
        release.put("lastForceVersionCode", 0);
        release.put("forceUpdate", false);
        release.put("downloadUrl", "https://download.example/download/meeting.apk");
        release.put("backupDownloadUrl", "");
        release.put("fileMD5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));
        release.put("upgradeSummary", summary);
        release.put("upgradeSummaryCN", summary);
        release.put("ext", "");
        releases.put("android", release);
        files.put("android", apk);
    }

    public void routes(HttpStandIn http) {
        http.route("/report/app", call -> {
            Map<String, Object> release = releases.get(call.param("device"));
            if (release == null || !"update".equals(call.param("opt"))) {
                return "{\"newVersionCode\":0,\"newVersionString\":\"\",\"ext\":\"\"}";
            }
            return new Gson().toJson(release);
        });
        http.route("/download/meeting.apk", call -> {
            byte[] file = files.get("android");
            if (file == null) {
                throw new IllegalStateException("no release published");
            }
            return file;
        });
        http.route("/fileServer/uploadFile", call -> {
            HttpStandIn.Upload file = call.files.get("file");
            uploads.add(file == null ? 0 : file.data.length);
            return "{\"code\":" + (file == null ? 1 : 0) + ",\"size\":" + (file == null ? 0 : file.data.length) + "}";
        });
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
