package stubs.server;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account APIs (user/... and userInfo/... on the forum hosts), written from the
 * app's calls (RegistActivity, VerifyCodeActivity, RegistInfoActivity, NewPasswordActivity,
 * SsetingActivity, the profile editors). In memory: the SMS codes sent, by mobile (a code is good until used), and each
 * account's push switches and push device, by uid. Accounts themselves are the forum stand-in's.
 */
public class AccountStandIn {

    private final ForumStandIn forum;
    private final Random random = new Random();
    /** The SMS code last sent to each mobile. */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Push switches by uid: bbs_msg_set, inquiry_msg_set, score_msg_set as "1"/"0". */
    final Map<String, Map<String, String>> pushes = new ConcurrentHashMap<>();
    /** The device each account signed in on last (userInfo/uploadDeviceInfo): devicebrand and devicetoken, by uid. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    /** Profile fields by uid (userProfile/modpro k=v: qq, cname, name, tel, street, ...). */
    final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();

    /** The addresses password reset links were mailed to, in order. */
    public final List<String> resetMails = new CopyOnWriteArrayList<>();
    /** Certificate pictures uploaded, by id (served back by userProfile/qcImage), and avatars by "avatar" + uid. */
    final Map<String, byte[]> certificates = new ConcurrentHashMap<>();
    /** Quality certifications by uid: verify_status (2 waits for review), codes, pictures, time. */
    final Map<String, JsonObject> certifications = new ConcurrentHashMap<>();

    /** The regions ModifierProvinceActivity lists: province code, name, then its cities' codes and names. */
    final String[][] regions = {{"110000", "北京", "110100", "北京市"},
            {"440000", "广东", "440100", "广州市", "440300", "深圳市"}};

    public AccountStandIn(ForumStandIn forum) {
        this.forum = forum;
        forum.profileShown = (account, data) -> {
            data.addProperty("mobile", account.mobile == null ? "" : account.mobile);
            data.addProperty("mobile_enable", account.mobile == null ? 0 : 1);
            profileOf(account.uid).forEach(data::addProperty);
        };
    }

    public Map<String, String> profileOf(String uid) {
        return profiles.computeIfAbsent(uid, k -> new ConcurrentHashMap<>());
    }

    /** The SMS code the stand-in sent to a mobile (what the user reads on the phone). */
    public String codeSentTo(String mobile) {
        return codes.get(mobile);
    }

    public Map<String, String> pushesOf(String uid) {
        return pushes.computeIfAbsent(uid, k -> {
            Map<String, String> made = new ConcurrentHashMap<>();
            made.put("bbs_msg_set", "1");
            made.put("inquiry_msg_set", "1");
            made.put("score_msg_set", "1");
            return made;
        });
    }

    public void routes(HttpStandIn http) {
        http.route("userInfo/getpushmsg", this::pushes)
                .route("userInfo/setpushmsg", this::setPush)
                .route("userInfo/uploadDeviceInfo", call -> {
                    ForumStandIn.Account account = forum.signedIn(call);
                    if (account == null) {
                        return ForumStandIn.signInAgain();
                    }
                    Map<String, String> device = new ConcurrentHashMap<>();
                    device.put("devicebrand", call.param("devicebrand"));
                    device.put("devicetoken", call.param("devicetoken"));
                    devices.put(account.uid, device);
                    return ForumStandIn.answer(1, "ok").toString();
                })
                .route("user/checkMobile", this::checkMobile)
                .route("user/GetMobileToken", call -> {
                    JsonObject data = new JsonObject();
                    data.addProperty("meid", UUID.randomUUID().toString());
                    data.addProperty("rand", String.valueOf(random.nextInt(1000000)));
                    return ForumStandIn.answer(1, "ok", data).toString();
                })
                .route("user/NewSendMobileCode", this::sendCode)
                .route("user/checkMobileCode", call -> codeIsGood(call)
                        ? ForumStandIn.answer(1, "ok").toString() : ForumStandIn.answer(0, "验证码错误").toString())
                .route("user/NewRegister", this::register)
                .route("user/Register", this::register)
                .route("user/changePass", this::changePassword)
                .route("userProfile/modpro", this::modify)
                .route("userProfile/sendMobileCode", call -> forum.signedIn(call) == null ? ForumStandIn.signInAgain() : sendCode(call))
                .route("userProfile/BindMobile", this::bindMobile)
                .route("userProfile/QualityCertificationInfo", this::certification)
                .route("userProfile/uploadQcImg", this::uploadCertificate)
                .route("userProfile/qcImage", call -> certificates.getOrDefault(call.param("id"), new byte[0]))
                .route("userProfile/QualityCertification", this::certify)
                .route("userProfile/setAvatar", this::setAvatar)
                .route("userProfile/avatar", call -> certificates.getOrDefault("avatar" + call.param("uid"), new byte[0]))
                .route("account/index", this::accountIndex)
                .route("account/sendMobileCode", this::ucSendCode)
                .route("account/alterPassword", this::ucAlterPassword)
                .route("account/updateEmail", this::ucUpdateEmail)
                .route("account/alterPasswordByMail", this::ucResetMail)
                .route("account/updateWmyEmail", this::ucTradeMailbox)
                .route("userProfile/GetAreaList", this::areas)
                .route("userProfile/setUserCity", this::setCity)
                .route("userProfile/GetCityInfoByApp", this::setCity);
    }

    private ForumStandIn.Account byMobile(String mobile) {
        for (ForumStandIn.Account account : forum.byName.values()) {
            if (mobile.equals(account.mobile)) {
                return account;
            }
        }
        return null;
    }

    private boolean codeIsGood(HttpStandIn.Call call) {
        String sent = codes.get(call.param("mobile"));
        return sent != null && sent.equals(call.param("mobileCode"));
    }

    private String pushes(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        JsonObject data = new JsonObject();
        pushesOf(account.uid).forEach(data::addProperty);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** push_type 1 bbs, 2 inquiry, 3 check-in reminders; open 1 or 0. */
    private String setPush(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String[] keys = {"bbs_msg_set", "inquiry_msg_set", "score_msg_set"};
        pushesOf(account.uid).put(keys[Integer.parseInt(call.param("push_type")) - 1], call.param("open"));
        return ForumStandIn.answer(1, "ok").toString();
    }

    /** The account of the uc_auth cookie of user/login (the "account/..." routes), or null. */
    private ForumStandIn.Account ucAccount(HttpStandIn.Call call) {
        return forum.byAuth.get(String.valueOf(call.cookies.get("uc_auth")));
    }

    /** The account routes' shape: code 0 is success, message tells why not. */
    private static String ucAnswer(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("message", message);
        out.addProperty("msg", message);
        return out.toString();
    }

    /** The email (verified or not) and the trade mailbox of the account (UserdataActivity). */
    private String accountIndex(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null) {
            return ucAnswer(1, "请重新登录");
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", account.email == null ? "" : account.email);
        user.addProperty("email_enable", profileOf(account.uid).getOrDefault("email_enable", "0"));
        JsonObject wmy = new JsonObject();
        wmy.addProperty("inquiry_mail_user", profileOf(account.uid).getOrDefault("wmy_username", ""));
        wmy.addProperty("inquiry_mail_password", profileOf(account.uid).getOrDefault("wmy_password", ""));
        wmy.addProperty("user_modify", profileOf(account.uid).containsKey("wmy_username") ? "1" : "0");
        JsonObject out = new JsonObject();
        out.add("user", user);
        out.add("wmy", wmy);
        return out.toString();
    }

    /** An SMS code to the signed-in account's own mobile. */
    private String ucSendCode(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null || !call.param("mobile").equals(account.mobile)) {
            return ucAnswer(1, account == null ? "请重新登录" : "手机号与账号不符");
        }
        codes.put(account.mobile, String.format("%06d", random.nextInt(1000000)));
        return ucAnswer(0, "ok");
    }

    private String ucAlterPassword(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null || !call.param("mobile").equals(account.mobile)
                || !call.param("mobilecode").equals(codes.get(account.mobile))) {
            return ucAnswer(1, account == null ? "请重新登录" : "验证码错误");
        }
        codes.remove(account.mobile);
        account.password = call.param("password");
        return ucAnswer(0, "ok");
    }

    /** A password reset link mailed to the account's verified email (kept in resetMails). */
    private String ucResetMail(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null || !call.param("email").equals(account.email)
                || !"1".equals(profileOf(account.uid).get("email_enable"))) {
            return ucAnswer(1, account == null ? "请重新登录" : "邮箱未绑定");
        }
        resetMails.add(account.email);
        return ucAnswer(0, "ok");
    }

    /** The trade mailbox's name (once set it can't be changed: user_modify 1). */
    private String ucTradeMailbox(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null || profileOf(account.uid).containsKey("wmy_username")) {
            return ucAnswer(1, account == null ? "请重新登录" : "外贸邮账号已修改过");
        }
        profileOf(account.uid).put("wmy_username", call.param("wmy_username"));
        profileOf(account.uid).put("wmy_password", call.param("wmy_password"));
        return ucAnswer(0, "ok");
    }

    /** A new email, unverified until the mail sent to it is answered. */
    private String ucUpdateEmail(HttpStandIn.Call call) {
        ForumStandIn.Account account = ucAccount(call);
        if (account == null) {
            return ucAnswer(1, "请重新登录");
        }
        account.email = call.param("new_email");
        profileOf(account.uid).put("email_enable", "0");
        return ucAnswer(0, "ok");
    }

    /** The account's certification; verify_status 4 when it never sent one. */
    public JsonObject certificationOf(String uid) {
        return certifications.computeIfAbsent(uid, k -> {
            JsonObject made = new JsonObject();
            made.addProperty("verify_status", 4);
            return made;
        });
    }

    private String certification(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        return account == null ? ForumStandIn.signInAgain() : ForumStandIn.answer(1, "ok", certificationOf(account.uid)).toString();
    }

    /** A certificate picture (multipart "file"); data.original is where it is served. */
    private String uploadCertificate(HttpStandIn.Call call) {
        if (forum.signedIn(call) == null || !call.files.containsKey("file")) {
            return ForumStandIn.signInAgain();
        }
        String id = String.valueOf(forum.nextId.incrementAndGet());
        certificates.put(id, call.files.get("file").data);
        JsonObject data = new JsonObject();
        data.addProperty("original", "http://api.forum.example/index.php?r=userProfile/qcImage&id=" + id);
        return ForumStandIn.answer(1, "ok", data).toString();
    }

    /** The avatar (multipart "file"), served back by userProfile/avatar; the answer is the bare text "1". */
    private String setAvatar(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null || !call.files.containsKey("file")) {
            return "0";
        }
        certificates.put("avatar" + account.uid, call.files.get("file").data);
        account.icon = "http://api.forum.example/index.php?r=userProfile/avatar&uid=" + account.uid + "&v=" + forum.nextId.incrementAndGet();
        return "1";
    }

    /** verify_type 1 company (company_code, company_img), 2 person; it then waits for review. */
    private String certify(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String type = "1".equals(call.param("verify_type")) ? "company" : "person";
        JsonObject made = certificationOf(account.uid);
        made.addProperty("verify_status", 2);
        made.addProperty(type + "_certification_code", call.param(type + "_code"));
        made.addProperty(type + "_certification_img", call.param(type + "_img"));
        made.addProperty("certification_submit_time", java.time.LocalDate.now().toString());
        return ForumStandIn.answer(1, "ok").toString();
    }

    /** The signed-in account takes the mobile the SMS code went to (from any account that had it). */
    private String bindMobile(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        if (!call.param("code").equals(codes.get(call.param("mobile")))) {
            return ForumStandIn.answer(0, "验证码错误").toString();
        }
        codes.remove(call.param("mobile"));
        ForumStandIn.Account old = byMobile(call.param("mobile"));
        if (old != null) {
            old.mobile = null;
        }
        account.mobile = call.param("mobile");
        return ForumStandIn.answer(1, "绑定成功").toString();
    }

    /** One profile field set: k=sex is the forum's gender, nick its real name, sign its signature. */
    private String modify(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        String k = call.param("k");
        if ("sex".equals(k)) {
            account.gender = call.param("v");
        } else if ("nick".equals(k)) {
            account.realname = call.param("v");
        } else if ("sign".equals(k)) {
            account.sightml = call.param("v");
        } else {
            profileOf(account.uid).put(k, call.param("v"));
        }
        return ForumStandIn.answer(1, "保存成功").toString();
    }

    /** The provinces, each with its cities (code, pcode, name). */
    private String areas(HttpStandIn.Call call) {
        if (forum.signedIn(call) == null) {
            return ForumStandIn.signInAgain();
        }
        com.google.gson.JsonArray data = new com.google.gson.JsonArray();
        for (String[] region : regions) {
            JsonObject province = new JsonObject();
            province.addProperty("code", region[0]);
            province.addProperty("name", region[1]);
            province.addProperty("level", "1");
            province.addProperty("pcode", "0");
            com.google.gson.JsonArray cities = new com.google.gson.JsonArray();
            for (int i = 2; i < region.length; i += 2) {
                JsonObject city = new JsonObject();
                city.addProperty("code", region[i]);
                city.addProperty("pcode", region[0]);
                city.addProperty("name", region[i + 1]);
                cities.add(city);
            }
            province.add("list", cities);
            data.add(province);
        }
        JsonObject out = ForumStandIn.answer(1, "ok");
        out.add("data", data);
        return out.toString();
    }

    /** The account's city ("pcode/code"), given as codes (setUserCity) or as a city's name (GetCityInfoByApp). */
    private String setCity(HttpStandIn.Call call) {
        ForumStandIn.Account account = forum.signedIn(call);
        if (account == null) {
            return ForumStandIn.signInAgain();
        }
        for (String[] region : regions) {
            for (int i = 2; i < region.length; i += 2) {
                if (call.param("city").equals(region[0] + "/" + region[i]) || call.param("city").equals(region[i + 1])) {
                    profileOf(account.uid).put("city", region[0] + "/" + region[i]);
                    return ForumStandIn.answer(1, "保存成功").toString();
                }
            }
        }
        return ForumStandIn.answer(0, "没有这个城市").toString();
    }

    /** result 1: the mobile is free; 2: an account has it already. */
    private String checkMobile(HttpStandIn.Call call) {
        return byMobile(call.param("mobile")) == null
                ? ForumStandIn.answer(1, "ok").toString() : ForumStandIn.answer(2, "手机号已被注册").toString();
    }

    private String sendCode(HttpStandIn.Call call) {
        if (call.param("mobile").length() != 11) {
            return ForumStandIn.answer(0, "手机号码格式不正确").toString();
        }
        codes.put(call.param("mobile"), String.format("%06d", random.nextInt(1000000)));
        return ForumStandIn.answer(1, "ok").toString();
    }

    /**
     * A new account, signed in: on the mobile (taking the mobile from any account that had it), or,
     * from the older email registration (no mobile), on the email alone.
     */
    private String register(HttpStandIn.Call call) throws Exception {
        if (!call.param("mobile").isEmpty() && !codeIsGood(call)) {
            return ForumStandIn.answer(0, "验证码错误").toString();
        }
        if (forum.account(call.param("username")) != null) {
            return ForumStandIn.answer(7, "昵称被占用").toString();
        }
        for (ForumStandIn.Account other : forum.byName.values()) {
            if (!call.param("email").isEmpty() && call.param("email").equals(other.email)) {
                return ForumStandIn.answer(8, "邮箱已被注册").toString();
            }
        }
        ForumStandIn.Account old = byMobile(call.param("mobile"));
        if (old != null) {
            old.mobile = null;
        }
        codes.remove(call.param("mobile"));
        ForumStandIn.Account account = forum.addAccount(call.param("username"), forum.decrypt(call.param("password")));
        account.mobile = call.param("mobile").isEmpty() ? null : call.param("mobile");
        account.email = call.param("email").isEmpty() ? null : call.param("email");
        account.auth3 = UUID.randomUUID().toString().replace("-", "");
        forum.byAuth.put(account.auth3, account);
        JsonObject data = new JsonObject();
        data.addProperty("ec_auth3", account.auth3);
        data.addProperty("ec_username", account.username);
        data.addProperty("ec_uid", account.uid);
        return ForumStandIn.answer(1, "注册成功", data).toString();
    }

    /** A forgotten password replaced, given the SMS code sent to the account's mobile. */
    private String changePassword(HttpStandIn.Call call) throws Exception {
        ForumStandIn.Account owner = byMobile(call.param("mobile"));
        if (owner == null) {
            return ForumStandIn.answer(0, "该手机号未绑定账号").toString();
        }
        if (!codeIsGood(call)) {
            return ForumStandIn.answer(0, "验证码错误").toString();
        }
        codes.remove(call.param("mobile"));
        owner.password = forum.decrypt(call.param("password"));
        return ForumStandIn.answer(1, "修改密码成功").toString();
    }
}
