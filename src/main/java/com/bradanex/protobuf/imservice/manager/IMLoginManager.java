/*
 * Keeps one account's login state for the msg_server link and drives register, login, logout and
 * kick-out as sid 1 requests sent through IMSocketManager. Screens call regist or login, and the
 * socket side calls onMsgServerConnected and onMsgServerDisconn. A login answer is checked against
 * the name and password it was sent with before onLoginOk saves the account to LoginSp, opens that
 * user's database and starts the heartbeat. Volatile flags (logined, everLogined, loginRequesting,
 * isKickout), pendingRegister and the remembered name and password together decide whether a
 * connect leads to a register, a login or nothing. forgetAccount and logOut drop the remembered
 * account, and a kick-out stops logins on connect until login or regist clears isKickout.
 */
package com.bradanex.protobuf.imservice.manager;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.LoginSp;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.LoginSignErrorEvent;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;

import de.greenrobot.event.EventBus;

/**
 * @desc 登录：注册、登录、重登、登出、被踢、客户端信息、推送设置、设备token
 * <p>
 * login() remembers the account and logs in as soon as the link is up (connecting it if needed);
 * every later connect logs in again with the same account until logOut, a kick-out or a refused
 * login. The first login of an account posts LOGIN_OK, a login again after a reconnect posts
 * LOCAL_LOGIN_MSG_SERVICE; refusals post LOGIN_NO_USER, LOGIN_AUTH_FAILED or LOGIN_INNER_FAILED,
 * and a client whose ClientSign the server rejects gets LoginSignErrorEvent. The ClientSign itself
 * is put into the client info by the screens (TempConfig's check-sign switch), never here.
 * <p>
 * Login: IMLoginReq sid 1 cid 259, answer IMLoginRes cid 260. Register: IMRegisterReq cid 266,
 * answer IMRegisterRsp cid 267, then login. Logout: IMLogoutReq cid 261, answer IMLogoutRsp cid
 * 262. Kick-out: IMKickUser cid 263 from the server. Device token: IMDeviceTokenReq cid 264 /
 * IMDeviceTokenRsp cid 265. Push settings: IMPushNotifyReq cid 268 / IMPushNotifyRsp cid 269.
 */
public class IMLoginManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMLoginManager.class);

    /**
     * Eager singleton; the constructor is private, so every caller shares this one state.
     */
    private static IMLoginManager inst = new IMLoginManager();

    public static IMLoginManager instance() {
        return inst;
    }

    private static final int SID_LOGIN = 1;
    private static final int CID_LOGIN_REQ_USERLOGIN = 259;
    private static final int CID_LOGIN_REQ_LOGINOUT = 261;
    private static final int CID_LOGIN_REQ_DEVICETOKEN = 264;
    private static final int CID_LOGIN_REQ_REGISTER = 266;
    private static final int CID_LOGIN_REQ_PUSH_NOTIFY = 268;
    /**
     * Timeouts in ms handed to Packetlistener: 15 s for register and login answers. Logout waits
     * only 3 s, because its timeout drops the link just as an answer would.
     */
    private static final long LOGIN_TIMEOUT_MS = 15 * 1000;
    private static final long LOGOUT_TIMEOUT_MS = 3 * 1000;

    /** JSON of the newest app version from the last login answer ("" when none). */
    private static volatile String appNewVersionInfo = "";

    // the account being used
    private volatile String loginUserName;
    private volatile String loginPwd;
    /**
     * Sent as the uid of every login request; 0 when the screen passed none, and reset to 0 by
     * forgetAccount.
     */
    private volatile int loginUid = 0;
    /** An account to register on the next connect, then log in with. */
    private volatile RegisterInfo pendingRegister;

    /**
     * Server user id from the last successful login, 0 before one or after logOut; sent as the own
     * id in push and device token requests and used by IMMessageManager to tell its own messages
     * apart.
     */
    private volatile int loginId = 0;
    private volatile UserEntity loginInfo;
    /** Logged in on the current link. */
    private volatile boolean logined = false;
    /** Logged in once with the current account since login() was called. */
    private volatile boolean everLogined = false;
    private volatile boolean isKickout = false;
    /**
     * Set while a login request waits for its answer, so reqLoginMsgServer sends no second one. It
     * is cleared by the answer, failure or timeout, and also by a disconnect, a kick-out, reset,
     * logOut, a switch of account, or a request that was not sent.
     */
    private volatile boolean loginRequesting = false;
    /**
     * Written only by onLoginStatusNotify.
     */
    private volatile boolean pcOnline = false;

    /**
     * Kept non-null by the setters because the protobuf builder setters reject null.
     */
    private volatile String clientInfo = "";
    private volatile String versionStr = "";

    /**
     * Immutable snapshot of one register request. Callbacks compare it by identity with
     * pendingRegister, so an answer for a register that a later regist or login replaced is
     * dropped.
     */
    private static class RegisterInfo {
        final String nickName;
        final String userName;
        final String pwd;
        final int uid;

        RegisterInfo(String nickName, String userName, String pwd, int uid) {
            this.nickName = nickName;
            this.userName = userName;
            this.pwd = pwd;
            this.uid = uid;
        }
    }

    private IMLoginManager() {
    }

    /**
     * Takes the account of the last successful login (LoginSp) when none is in use, so a
     * reconnect after a restart logs in again. Nothing is sent here.
     */
    @Override
    public void doOnStart() {
        // An account already in use (login, regist or an earlier start) wins over the stored one,
        // so a restart of the service does not switch accounts under the screens.
        if (hasIdentity()) {
            return;
        }
        LoginSp.SpLoginIdentity identity = LoginSp.instance().getLoginIdentity();
        if (identity != null) {
            loginUserName = identity.getLoginName();
            loginPwd = identity.getPwd();
            logger.i("login#account %s restored", loginUserName);
        }
    }

    /**
     * Forgets the login state (the remembered account stays; see logOut).
     */
    @Override
    public void reset() {
        // isKickout and the remembered name and password survive, so a connect after reset still
        // logs in unless a kick-out happened.
        logined = false;
        everLogined = false;
        loginRequesting = false;
        loginId = 0;
        loginInfo = null;
        pendingRegister = null;
    }

    // ------------------------------------------------------------------ getters

    public int getLoginId() {
        return loginId;
    }

    /**
     * The logged-in user; null before the first login.
     */
    public UserEntity getLoginInfo() {
        return loginInfo;
    }

    public boolean isEverLogined() {
        return everLogined;
    }

    public boolean isLogined() {
        return logined;
    }

    public boolean isKickout() {
        return isKickout;
    }

    public void setKickout(boolean kickout) {
        isKickout = kickout;
    }

    public boolean isPcOnline() {
        return pcOnline;
    }

    /**
     * True while an account is remembered (login or register asked, no logout since).
     */
    public boolean hasIdentity() {
        // Example: after login("a","b") this is true; after logOut both parts are cleared and it
        // is false until the next login or regist.
        return !TextUtils.isEmpty(loginUserName) || pendingRegister != null;
    }

    public static String getAppNewVersionInfo() {
        return appNewVersionInfo;
    }

    /**
     * JSON describing this client (nick, os, ClientSign, ...), sent with every login.
     */
    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo == null ? "" : clientInfo;
    }

    public void setVersionStr(String versionStr) {
        this.versionStr = versionStr == null ? "" : versionStr;
    }

    // ------------------------------------------------------------------ register / login

    /**
     * Makes the account userName (shown as nickName) and logs in with it. An account that already
     * exists is logged in as well.
     */
    public void regist(String nickName, String userName, String pwd, int uid) {
        // Same guard as login: a missing name or password is reported as LOGIN_AUTH_FAILED without
        // touching the link.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            logger.e("login#regist, empty user name or password");
            EventBus.getDefault().post(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }
        // Cleared first, because onMsgServerConnected refuses to act after a kick-out.
        isKickout = false;
        pendingRegister = new RegisterInfo(nickName, userName, pwd, uid);
        EventBus.getDefault().post(LoginEvent.LOGINING);
        IMSocketManager socketManager = IMSocketManager.instance();
        // With the link up the register goes out now; otherwise the connect is started and
        // pendingRegister holds the request for onMsgServerConnected.
        if (socketManager.isSocketConnect()) {
            reqRegister();
        } else {
            socketManager.reqMsgServerAddrsAndConnect();
        }
    }

    public void login(String userName, String pwd) {
        login(userName, pwd, 0);
    }

    /**
     * @param uid the forum's user id when the screen knows it, else 0
     */
    public void login(String userName, String pwd, int uid) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            logger.e("login#login, empty user name or password");
            EventBus.getDefault().post(LoginEvent.LOGIN_AUTH_FAILED);
            return;
        }
        // False when no account is remembered, since equals(null) is false; only a change of name
        // or password resets the login flags below.
        boolean sameAccount = userName.equals(loginUserName) && pwd.equals(loginPwd);
        isKickout = false;
        // A login replaces a pending register, and onRepRegister and onRegisterFailed then ignore
        // that register's answer.
        pendingRegister = null;
        IMSocketManager socketManager = IMSocketManager.instance();
        // Same account already logged in on a live link: only LOGIN_OK is posted again and nothing
        // is sent.
        if (sameAccount && logined && socketManager.isSocketConnect()) {
            logger.i("login#already logged in as %s", userName);
            EventBus.getDefault().post(LoginEvent.LOGIN_OK);
            return;
        }
        // A new account starts clean: its first success posts LOGIN_OK. A request still waiting
        // for the old account no longer blocks this one, and its answer is dropped by the account
        // check in onRepMsgServerLogin.
        if (!sameAccount) {
            everLogined = false;
            logined = false;
            loginRequesting = false;
        }
        loginUserName = userName;
        loginPwd = pwd;
        // For the same account everLogined stays as it was, so a login after a drop posts
        // LOCAL_LOGIN_MSG_SERVICE if the server returns the same user id.
        loginUid = uid;
        EventBus.getDefault().post(LoginEvent.LOGINING);
        if (socketManager.isSocketConnect()) {
            reqLoginMsgServer();
        } else {
            socketManager.reqMsgServerAddrsAndConnect();
        }
    }

    /**
     * Website (FB, app 10007) messages share the msg_server link: once logged in, this loads that
     * app's sessions and unread counts; before a login it posts FB_LOGIN_AUTH_FAILED.
     */
    public void loginFbServer() {
        // Needs both a completed login and a live link, because the FB requests go over the same
        // socket as the logged-in account.
        if (!logined || !IMSocketManager.instance().isSocketConnect()) {
            logger.e("login#loginFbServer, not logged in");
            EventBus.getDefault().post(LoginEvent.FB_LOGIN_AUTH_FAILED);
            return;
        }
        IMSessionManager.instance().reqRecentContacts(IMSessionManager.APP_ID_FB);
        IMUnreadMsgManager.instance().reqUnreadMsgContactList(IMSessionManager.APP_ID_FB);
    }

    /**
     * The link is up: registers or logs in with the remembered account.
     */
    public void onMsgServerConnected() {
        // After a kick-out the link may come back, but nothing is sent until login or regist
        // clears the flag.
        if (isKickout) {
            logger.e("login#connected after a kick-out, no login");
            return;
        }
        // A pending register goes first and logs in by itself on success. The !logined test keeps
        // a second login off a link that is already logged in.
        if (pendingRegister != null) {
            reqRegister();
        } else if (!TextUtils.isEmpty(loginUserName) && !logined) {
            reqLoginMsgServer();
        }
    }

    public void onMsgServerDisconn() {
        // everLogined stays set, so the login on the next connect counts as a login again and
        // posts LOCAL_LOGIN_MSG_SERVICE.
        logined = false;
        loginRequesting = false;
    }

    private void reqRegister() {
        // Captured once, so all three callbacks refer to this request even if pendingRegister
        // changes while it waits.
        final RegisterInfo info = pendingRegister;
        if (info == null) {
            return;
        }
        IMLogin.IMRegisterReq req = IMLogin.IMRegisterReq.newBuilder()
                .setNickName(nullToEmpty(info.nickName))
                .setUserName(info.userName)
                .setPassword(info.pwd)
                .setUid(info.uid)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .setClientInfo(clientInfo)
                .build();
        logger.i("login#register %s", info.userName);
        IMSocketManager.instance().sendRequest(req, SID_LOGIN, CID_LOGIN_REQ_REGISTER, new Packetlistener(LOGIN_TIMEOUT_MS) {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMRegisterRsp rsp = IMLogin.IMRegisterRsp.parseFrom((CodedInputStream) response);
                    onRepRegister(info, rsp);
                } catch (Exception e) {
                    logger.e("login#register answer error: %s", e.toString());
                    onRegisterFailed(info);
                }
            }

            @Override
            public void onFaild() {
                onRegisterFailed(info);
            }

            @Override
            public void onTimeout() {
                onRegisterFailed(info);
            }
        });
    }

    private void onRepRegister(RegisterInfo info, IMLogin.IMRegisterRsp rsp) {
        // Stale answer: regist was called again or login cleared the register, so this result must
        // not start a login.
        if (pendingRegister != info) {
            return;
        }
        IMBaseDefine.ResultType code = rsp.getResultCode();
        logger.i("login#register answer %s", code);
        // An existing account counts as success: the login that follows uses the given password,
        // and a wrong one comes back as LOGIN_AUTH_FAILED from onRepMsgServerLogin.
        if (code == IMBaseDefine.ResultType.REFUSE_REASON_NONE
                || code == IMBaseDefine.ResultType.REFUSE_REASON_USER_EXISTS) {
            pendingRegister = null;
            loginUserName = info.userName;
            loginPwd = info.pwd;
            loginUid = info.uid;
            // A freshly registered account has not logged in yet, so its first success posts
            // LOGIN_OK.
            everLogined = false;
            logined = false;
            reqLoginMsgServer();
        } else {
            // Any other code ends the register; REFUSE_REASON_SIGN_ERROR gets its own event so the
            // screens can tell a rejected ClientSign apart.
            pendingRegister = null;
            EventBus.getDefault().post(code == IMBaseDefine.ResultType.REFUSE_REASON_SIGN_ERROR
                    ? new LoginSignErrorEvent() : LoginEvent.LOGIN_INNER_FAILED);
        }
    }

    private void onRegisterFailed(RegisterInfo info) {
        // Unlike a refusal, a failure or timeout leaves pendingRegister set, so the next
        // onMsgServerConnected tries the register again.
        if (pendingRegister != info) {
            return;
        }
        logger.e("login#register failed");
        EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
    }

    /**
     * synchronized together with loginRequesting keeps at most one login request waiting, even
     * when login and the connect handler run on different threads.
     */
    private synchronized void reqLoginMsgServer() {
        if (loginRequesting) {
            logger.d("login#login already asked");
            return;
        }
        // Copied before sending; the answer is matched against these copies, not against the
        // fields, which a later login may change.
        final String userName = loginUserName;
        final String pwd = loginPwd;
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            return;
        }
        loginRequesting = true;
        IMLogin.IMLoginReq req = IMLogin.IMLoginReq.newBuilder()
                .setUserName(userName)
                .setPassword(pwd)
                .setOnlineStatus(IMBaseDefine.UserStatType.USER_STATUS_ONLINE)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .setClientVersion(versionStr)
                .setClientInfo(clientInfo)
                .setUid(loginUid)
                .build();
        logger.i("login#login %s", userName);
        // A negative sequence number is treated as not sent. The flag is then cleared so a later
        // connect or login can try again.
        int seq = IMSocketManager.instance().sendRequest(req, SID_LOGIN, CID_LOGIN_REQ_USERLOGIN, new Packetlistener(LOGIN_TIMEOUT_MS) {
            @Override
            public void onSuccess(Object response) {
                // Cleared before parsing so that a malformed answer does not leave the flag set.
                loginRequesting = false;
                try {
                    IMLogin.IMLoginRes res = IMLogin.IMLoginRes.parseFrom((CodedInputStream) response);
                    onRepMsgServerLogin(userName, pwd, res);
                } catch (Exception e) {
                    logger.e("login#login answer error: %s", e.toString());
                    EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
                }
            }

            @Override
            public void onFaild() {
                loginRequesting = false;
                logger.e("login#login failed");
                EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
            }

            @Override
            public void onTimeout() {
                loginRequesting = false;
                logger.e("login#login timeout");
                EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
            }
        });
        if (seq < 0) {
            loginRequesting = false;
        }
    }

    private void onRepMsgServerLogin(String userName, String pwd, IMLogin.IMLoginRes res) {
        // Example: login("a",...) is waiting, then login("b",...) is called; the answer for "a"
        // arrives and is dropped here, so it cannot mark "b" as logged in.
        if (!userName.equals(loginUserName) || !pwd.equals(loginPwd)) {
            logger.e("login#answer for an older account, ignored");
            return;
        }
        IMBaseDefine.ResultType code = res.getResultCode();
        logger.i("login#login answer %s %s", code, res.getResultString());
        switch (code) {
            case REFUSE_REASON_NONE:
                onLoginOk(res);
                break;
            // Each of the three refusals forgets the account, both in memory and in LoginSp, so
            // reconnects stop retrying with credentials the server refused.
            case REFUSE_REASON_NO_USER:
                forgetAccount();
                EventBus.getDefault().post(LoginEvent.LOGIN_NO_USER);
                break;
            case REFUSE_REASON_AUTH_FAILED:
                forgetAccount();
                EventBus.getDefault().post(LoginEvent.LOGIN_AUTH_FAILED);
                break;
            case REFUSE_REASON_SIGN_ERROR: {
                forgetAccount();
                LoginSignErrorEvent event = new LoginSignErrorEvent();
                // The server's text replaces the event's msg only when it sent one; otherwise the
                // event keeps its own value.
                if (!TextUtils.isEmpty(res.getResultString())) {
                    event.msg = res.getResultString();
                }
                EventBus.getDefault().post(event);
                break;
            }
            // Any other code keeps the account, so the next connect logs in again.
            default:
                EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
                break;
        }
    }

    private void onLoginOk(IMLogin.IMLoginRes res) {
        IMBaseDefine.UserInfo userInfo = res.getUserInfo();
        // Without a positive user id there is nothing to open the database for; logined stays
        // false and the answer counts as a failure.
        if (userInfo == null || userInfo.getUserId() <= 0) {
            logger.e("login#login answer without a user id");
            EventBus.getDefault().post(LoginEvent.LOGIN_INNER_FAILED);
            return;
        }
        // Example: the first login returns id 42 and posts LOGIN_OK. The link drops, a reconnect
        // logs in again and gets 42, so everLogined is set, ids match, and LOCAL_LOGIN_MSG_SERVICE
        // is posted instead.
        boolean again = everLogined && loginId == userInfo.getUserId();
        loginId = userInfo.getUserId();
        loginInfo = IMContactManager.buildUserEntity(userInfo);
        logined = true;
        everLogined = true;
        isKickout = false;
        appNewVersionInfo = res.getAppNewVersion();

        // Stored for doOnStart, which reads it back after a restart.
        LoginSp.instance().setLoginInfo(loginUserName, loginPwd, loginId);
        // Without a context no database is opened. A database error is only logged and the login
        // still counts as successful.
        if (ctx != null) {
            try {
                DBInterface.instance().initDbHelp(ctx, loginId);
                DBInterface.instance().insertOrUpdateUser(loginInfo);
            } catch (Exception e) {
                logger.e("login#DB init failed: %s", e.toString());
            }
        }
        IMHeartBeatManager.instance().onloginNetSuccess();

        EventBus.getDefault().post(again ? LoginEvent.LOCAL_LOGIN_MSG_SERVICE : LoginEvent.LOGIN_OK);

        // Push settings come with the login answer: the full PushEvent, then a shield-only
        // LoginEvent where 1 selects the _1 event and any other value the _0 event.
        int shield = res.getPushShield();
        EventBus.getDefault().post(new PushEvent(PushEvent.Event.GET_PUSH_NOTIFY_SUCCESS,
                shield, res.getPushSound(), res.getPushVibrate()));
        EventBus.getDefault().post(1 == shield ? LoginEvent.GET_PUSH_NOTIFY_SUCCESS_1 : LoginEvent.GET_PUSH_NOTIFY_SUCCESS_0);
    }

    /**
     * Clears only the account; loginId and loginInfo stay until logOut clears them itself.
     */
    private void forgetAccount() {
        loginUserName = null;
        loginPwd = null;
        loginUid = 0;
        everLogined = false;
        logined = false;
        LoginSp.instance().clearLoginInfo();
    }

    // ------------------------------------------------------------------ logout / kick-out

    /**
     * Logs out: tells the server, forgets the account, clears the managers and closes the
     * database; the link is dropped once the server answered (or after 3 s), unless a new login
     * has been asked meanwhile.
     */
    public void logOut() {
        logger.i("login#logOut");
        IMSocketManager socketManager = IMSocketManager.instance();
        // Read before anything is cleared; it decides whether the server is told or the link is
        // closed at once.
        boolean connected = socketManager.isSocketConnect();

        // The account goes first, so that a connect arriving meanwhile does not log in again and
        // dropLinkAfterLogout sees no identity.
        forgetAccount();
        pendingRegister = null;
        loginRequesting = false;
        loginId = 0;
        loginInfo = null;

        IMHeartBeatManager.instance().reset();
        IMMessageManager.instance().reset();
        IMSessionManager.instance().reset();
        IMUnreadMsgManager.instance().reset();
        IMContactManager.instance().reset();
        IMGroupManager.instance().reset();
        IMNotificationManager.instance().reset();
        // Local data is cleared and closed before the logout request, so nothing of the old
        // account is left when the screens see LOGIN_OUT.
        DBInterface.instance().close();

        // Every outcome of the logout request (answer, failure or 3 s timeout) ends in
        // dropLinkAfterLogout.
        if (connected) {
            socketManager.sendRequest(IMLogin.IMLogoutReq.newBuilder().build(), SID_LOGIN, CID_LOGIN_REQ_LOGINOUT,
                    new Packetlistener(LOGOUT_TIMEOUT_MS) {
                        @Override
                        public void onSuccess(Object response) {
                            dropLinkAfterLogout();
                        }

                        @Override
                        public void onFaild() {
                            dropLinkAfterLogout();
                        }

                        @Override
                        public void onTimeout() {
                            dropLinkAfterLogout();
                        }
                    });
        } else {
            socketManager.disconnectMsgServer();
        }
        // Posted at once, without waiting for the server's answer.
        EventBus.getDefault().post(LoginEvent.LOGIN_OUT);
    }

    private void dropLinkAfterLogout() {
        // If login or regist ran while the logout was on its way, the link is kept for that new
        // login.
        if (!hasIdentity()) {
            IMSocketManager.instance().disconnectMsgServer();
        }
    }

    /**
     * cid 262 arriving without a waiting request.
     */
    public void onRepLoginOut(IMLogin.IMLogoutRsp imLogoutRsp) {
        logger.i("login#logout answer %d", imLogoutRsp.getResultCode());
        // Same rule as for a waited answer: the link is closed only when no new account was asked
        // for.
        dropLinkAfterLogout();
    }

    /**
     * The account logged in elsewhere (or was removed): no more logins until login() is called
     * again; the screens see LOGIN_OTHER and then the disconnect.
     */
    public void onKickout(IMLogin.IMKickUser imKickUser) {
        logger.e("login#kicked out, reason %d", imKickUser.getKickReason());
        // The account stays remembered and everLogined stays set; only the kick-out flag stops the
        // automatic login on the next connect.
        isKickout = true;
        logined = false;
        loginRequesting = false;
        IMHeartBeatManager.instance().reset();
        EventBus.getDefault().post(SocketEvent.LOGIN_OTHER);
        IMSocketManager.instance().disconnectMsgServer();
    }

    public void onLoginStatusNotify(IMBuddy.IMPCLoginStatusNotify notify) {
        // Every status other than USER_STATUS_ONLINE counts as offline.
        pcOnline = notify.getLoginStat() == IMBaseDefine.UserStatType.USER_STATUS_ONLINE;
        logger.i("login#PC client of %d is %s", notify.getUserId(), pcOnline ? "online" : "offline");
    }

    // ------------------------------------------------------------------ push settings

    /**
     * Push settings of the account; each value is 1 for off (shield pushes, no sound, no
     * vibration), 0 for on. Posts PushEvent SET_PUSH_NOTIFY_SUCCESS or SET_PUSH_NOTIFY_FAIL.
     */
    public void setPushNotify(int shield, int sound, int vibrate) {
        IMLogin.IMPushNotifyReq req = IMLogin.IMPushNotifyReq.newBuilder()
                .setUserId(loginId)
                .setPushShield(shield)
                .setPushSound(sound)
                .setPushVibrate(vibrate)
                .build();
        // SET_PUSH_NOTIFY_SUCCESS carries the values from the server's answer, not the ones asked
        // for.
        IMSocketManager.instance().sendRequest(req, SID_LOGIN, CID_LOGIN_REQ_PUSH_NOTIFY, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMPushNotifyRsp rsp = IMLogin.IMPushNotifyRsp.parseFrom((CodedInputStream) response);
                    if (rsp.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_SUCCESS,
                                rsp.getPushShield(), rsp.getPushSound(), rsp.getPushVibrate()));
                        return;
                    }
                } catch (Exception e) {
                    logger.e("login#push notify answer error: %s", e.toString());
                }
                // Reached after a refusal code or a parse error; failure and timeout post the same
                // event.
                EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_FAIL));
            }

            @Override
            public void onFaild() {
                EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_FAIL));
            }

            @Override
            public void onTimeout() {
                EventBus.getDefault().post(new PushEvent(PushEvent.Event.SET_PUSH_NOTIFY_FAIL));
            }
        });
    }

    /**
     * Sends the push channel token of this device for the app id.
     */
    public void reqDeviceToken(String token, IMBaseDefine.PushFlag pushFlag, int appId) {
        // An empty token sends nothing and gives no callback.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        IMLogin.IMDeviceTokenReq.Builder builder = IMLogin.IMDeviceTokenReq.newBuilder()
                .setUserId(loginId)
                .setDeviceToken(token)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .setAppId(appId);
        // A null pushFlag leaves the field unset, because the builder setter rejects null.
        if (pushFlag != null) {
            builder.setPushFlag(pushFlag);
        }
        // The result is only logged; no event reaches the screens.
        IMSocketManager.instance().sendRequest(builder.build(), SID_LOGIN, CID_LOGIN_REQ_DEVICETOKEN, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                logger.i("login#device token stored");
            }

            @Override
            public void onFaild() {
                logger.e("login#device token failed");
            }

            @Override
            public void onTimeout() {
                logger.e("login#device token timeout");
            }
        });
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
