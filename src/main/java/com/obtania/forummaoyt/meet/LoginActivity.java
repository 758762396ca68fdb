/*
 * Runs the login screen. It collects a guest nickname, or an email and password in VIP mode, can
 * rerun an ICE server speed test to choose a server environment, and then signs in to the IM
 * service. In VIP mode the UC HTTP login runs first. IM results arrive asynchronously as EventBus
 * events on the main thread and are routed to loginSuccess or loginFailed. On success the
 * registered account name is cached per nickname, and the main screen opens unless an upgrade
 * prompt supplied by IM takes over. The public static loginIM lets other code log in again from
 * saved preferences.
 */
package com.obtania.forummaoyt.meet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.LoginSp;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.LoginSignErrorEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.manager.IMHeartBeatManager;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.NetworkUtil;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.net.LiveRequestTools;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.EncryptUtils;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback2;
import com.obtania.forummaoyt.meet.baseecer.EcerResponse;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.login.LoginNetModel;
import com.obtania.forummaoyt.meet.other.AppUpgradeDialog;
import com.obtania.forummaoyt.meet.other.BaseCheckUpdateResponse;
import com.obtania.forummaoyt.meet.other.CheckUpgradeUtils;
import com.obtania.forummaoyt.meet.other.DeviceUtils;
import com.obtania.forummaoyt.meet.other.MeetEnvTool;
import com.obtania.forummaoyt.meet.other.SignCheckUtils;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.protocol.AbsEnv;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.protocol.RecommendEnv;
import com.obtania.forummaoyt.meet.report.LocateResponse;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.report.SpeedResultReportBean;
import com.obtania.forummaoyt.meet.report.UpdateReportBean;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * Relies on inherited helpers such as showLoading, dismissLoading, toast, printe, printi,
 * postDelay and getContext.
 */
public class LoginActivity extends BaseActivity {

    private EditText nameView;
    private EditText passwordView;
    private View tipNameInvalidView;
    private View loginBtn;
    private CheckBox agreeCheckBox;

    private TextView testSend;

    /**
     * Read from the starting intent. When true, the login button is clicked automatically once the
     * IM service connects instead of just being enabled.
     */
    private boolean doLoginAfterReady = false;
    /**
     * Created only when the speed test is rerun from a login click, and released in onDestroy.
     */
    private ICEServerChooseUtils mFetchServerUtils = null;

    private LoginNetModel loginNetModel = new LoginNetModel();

    private IMService imService = null;

    /**
     * Created lazily on the first VIP login, and released and cleared in onDestroy.
     */
    private LiveRequestTools ucRequestTools;

    /**
     * Sent both as browser_version in the client info JSON and as the login manager's version
     * string.
     */
    private static final String LOGIN_BEFORE_VERSION = "2.6.8";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_login);

        // Stores the IM URL of the current Protocol environment as the login server setting each
        // time the screen is created.
        SystemConfigSp.instance().init(getContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Protocol.getIMUrl());

        Intent intent = getIntent();
        if (intent != null) {
            doLoginAfterReady = intent.getBooleanExtra("doLoginAfterReady", false);
        }

        agreeCheckBox = findViewById(R.id.agree_agreement_checkbox);
        // Unchecking clears the saved flag at once. Checking is only persisted by
        // checkAgreeAgreement on the next login click.
        agreeCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
            if (!isChecked) {
                SharePreferencesUtil.getInstance().savaKeyValue(KEY_HAD_AGREE_AGREEMENT, false);
            }
        });
        boolean hadAgreeAgreement = SharePreferencesUtil.getInstance().getBooleanValue(KEY_HAD_AGREE_AGREEMENT);
        agreeCheckBox.setChecked(hadAgreeAgreement);

        tipNameInvalidView = findViewById(R.id.tip_name_invalid);
        loginBtn = findViewById(R.id.login);
        // The agreement must be accepted first. Then the click either reruns the speed test, which
        // later logs in by itself, or logs in directly. noUser is reset so a new failure toast can
        // show.
        loginBtn.setOnClickListener((view) -> {
            if (!checkAgreeAgreement()) {
                return;
            }
            if (needFetchServerAgain()) {
                getBestServerAgain();
            } else {
                noUser = false;
                toLogin();
            }
        });

        findViewById(R.id.login_agreement).setOnClickListener((view) ->
                ActivityRouter.enterAgreementActivity(view.getContext()));

        findViewById(R.id.login_privacy).setOnClickListener((view) ->
                ActivityRouter.enterPrivacyActivity(view.getContext()));

        // Enabled only after a successful login.
        testSend = findViewById(R.id.test_send_text);

        initInputData();

        initUCLoginUI();

        ReportUtils.init();

        // The SocketEvent handler compares against this so it can treat a disconnect during the
        // first second as a plain UI reset.
        onCreateTime = System.currentTimeMillis();

        // Registration comes before binding the service. Binding can trigger an immediate login
        // click, and its results arrive only as events.
        EventBus.getDefault().register(this);
        imServiceConnector.connect(this);
    }

    /**
     * Opens the environment tool. After a change the name field is refilled, because saved names
     * are keyed by the environment's SP prefix. Returns true to consume the long click.
     */
    private boolean onEnvToolLongClick(View view) {
        MeetEnvTool meetEnvTool = new MeetEnvTool(LoginActivity.this);
        meetEnvTool.setOnEnvChangedListener((env) -> fillText2NameInputView());
        meetEnvTool.show();
        return true;
    }

    @Override
    public void onDestroy() {
        // Helpers are released and nulled before the event bus and the service are torn down,
        // which reverses the order used in onCreate.
        if (null != ucRequestTools) {
            ucRequestTools.release();
        }
        ucRequestTools = null;

        if (null != mFetchServerUtils) {
            mFetchServerUtils.release();
        }
        mFetchServerUtils = null;

        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
        loginNetModel.onDestroy();
        super.onDestroy();
    }

    /**
     * The agreement is persisted as accepted only at the moment a login is attempted with the box
     * checked.
     */
    private boolean checkAgreeAgreement() {
        if (agreeCheckBox.isChecked()) {
            SharePreferencesUtil.getInstance().savaKeyValue(KEY_HAD_AGREE_AGREEMENT, true);
            return true;
        } else {
            toast(R.string.tip_must_agree_agreement);
            return false;
        }
    }

    /**
     * True only when there is no successful speed test and also no valid cached node. For example,
     * a failed speed test with a valid node still logs in directly.
     */
    private boolean needFetchServerAgain() {
        return !ICEServerChooseUtils.speedTestOK() && !ICEServerChooseUtils.hadValidNode();
    }

    /**
     * Shows loading and disables the button before fetching the node list. From then on, only
     * toLogin's validation failures, loginFailed or loginSuccess enable it again.
     */
    private void getBestServerAgain() {
        printe("---getBestServerAgain---");
        showLoading();
        loginBtn.setEnabled(false);

        mFetchServerUtils = new ICEServerChooseUtils(20000);
        mFetchServerUtils.updateIceServerList(new ICEServerChooseUtils.OnIceServerListener() {
            @Override
            public void onIceServerListBack(List<ICEServerChooseUtils.IceNodeBean> list) {
                printe("--------onIceServerListBack-- " + list);
                // Callbacks can arrive after the screen has closed, so they stop early to avoid
                // touching dead views.
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                printe("Ice server list: " + list.size());
                printe("Start speed-test...");
            }

            @Override
            public void onBestIceServer(List<SpeedResultReportBean.SpeedBean> list, int index) {
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                printe("--------onBestIceServer-- " + index + " list: " + list);
                for (SpeedResultReportBean.SpeedBean bean : list) {
                    printe(bean.ip + " -> " + bean.elapsed_srflx + "ms");
                }
                printe("\nBest ice server index: " + index);

                String imProxy = null;
                AbsEnv env;
                // An index inside the list builds a RecommendEnv from the winning node's report,
                // IM, Janus and image URLs and keeps the current environment name. The constructor
                // flag tells whether the current environment is the dev one. Any other index, such
                // as -1, keeps the current environment unchanged.
                if (index >= 0 && index < list.size()) {
                    ICEServerChooseUtils.IceNodeBean nodeBean = list.get(index).nodeBean;
                    setServerInfoArea(nodeBean.Area);

                    env = new RecommendEnv(new DevEnv().getEnvName().equals(Protocol.getEnv().getEnvName()));

                    ((RecommendEnv) env).setRawBaseHttpUrl(nodeBean.Report2);
                    ((RecommendEnv) env).setRawImUrl(nodeBean.MsgServer);
                    ((RecommendEnv) env).setRtcUrl(nodeBean.Janus);
                    ((RecommendEnv) env).setImImageUrl(nodeBean.Msfs);
                    ((RecommendEnv) env).setEnvName(Protocol.getEnv().getEnvName());
                    Protocol.setEnv(env);

                    imProxy = nodeBean.Proxy;

                    printe("---------use recommend env-----------janus: " + nodeBean.Janus);
                } else {
                    env = Protocol.getEnv();

                    printe("---------use default env-----------" + " " + env.getEnvName());
                }

                // Falls back to the default speed bean's proxy when the chosen node has none. The
                // socket creator is replaced only when a non-blank proxy is found; otherwise the
                // existing creator stays.
                if (imProxy == null || imProxy.trim().length() <= 0) {
                    imProxy = ICEServerChooseUtils.getDefaultSpeedBean().nodeBean.Proxy;
                }
                if (imProxy != null && imProxy.trim().length() > 0) {
                    IMSocketManager.instance().setSocketCreator(MergeJanusAndIM.createSocketCreator(imProxy));
                }

                // reportBean is cleared first, so any exception while building the speed report
                // leaves it null rather than half-filled.
                try {
                    MainActivity.reportBean = null;
                    SpeedResultReportBean bean = new SpeedResultReportBean();
                    bean.info.best = index >= 0 ? list.get(index).nodeBean.Area : "--";
                    bean.info.proto = ICEServerChooseUtils.getCurrentIceServer().endsWith("tcp") ? "TCP" : "UDP";
                    bean.info.results.addAll(list);
                    MainActivity.reportBean = bean;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reporting is restarted because Protocol's environment may have just been
                // replaced above.
                ReportUtils.release();
                ReportUtils.init();

                noUser = false;

                // When the static area is still unknown, it locates first and clicks login again
                // 600 ms later. needDismissLoading is set when that delayed click will stop early,
                // for example on an unchecked agreement box, so the locate response hides the
                // loading indicator.
                if (area == null || area.length() <= 0) {
                    showLoading();
                    Editable name = nameView.getText();
                    needDismissLoading = !agreeCheckBox.isChecked()
                            || ((name != null ? name : "").toString().trim().length() <= 0);
                    checkArea();
                    postDelay(() -> loginBtn.performClick(), 600);
                } else {
                    toLogin();
                }
            }
        });
    }

    /**
     * Fills both fields from saved guest values and wires the name field's edit and IME handlers.
     */
    private void initInputData() {
        nameView = (EditText) findViewById(R.id.user_name);
        fillText2NameInputView();

        passwordView = (EditText) findViewById(R.id.user_password);
        String inputPassword = getStringFromSP(KEY_PASSWORD);
        passwordView.setText(inputPassword);
        // Moves the cursor to the end only for non-empty text. getStringFromSP never returns null,
        // so an unsaved password arrives as an empty string.
        if (inputPassword != null && inputPassword.length() > 0) {
            passwordView.setSelection(inputPassword.length());
        }

        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit to the name hides the invalid-name tip shown by toLogin.
            @Override
            public void afterTextChanged(Editable s) {
                tipNameInvalidView.setVisibility(View.GONE);
            }
        });

        nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The IME Go action behaves like tapping login and consumes the event. Other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginBtn.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Loads the saved guest nickname for the current SP prefix and places the cursor after it.
     */
    private void fillText2NameInputView() {
        String inputNickName = getStringFromSP(KEY_NICKNAME);
        nameView.setText(inputNickName);
        if (inputNickName != null && inputNickName.length() > 0) {
            nameView.setSelection(inputNickName.length());
        }
    }

    private static final String KEY_NICKNAME = "nickName";

    /**
     * Keys are namespaced as prefix + "_" + key. With prefix X, "nickName" is stored under
     * "X_nickName". A missing value is returned as an empty string.
     */
    private static String getStringFromSP(String key) {
        String value = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_" + key);
        return value == null ? "" : value;
    }

    private static final String KEY_PASSWORD = "password";

    /**
     * Writes under the same prefix + "_" + key scheme that getStringFromSP reads.
     */
    private void putStringToSP(String key, String value) {
        SharePreferencesUtil.getInstance().savaKeyValue(Protocol.getSPPrefix() + "_" + key, value);
    }

    /**
     * Checks run in order: the name must be non-empty, the character rule applies only in guest
     * mode, and a password is required only in VIP mode. Each failure enables the button again and
     * hides loading.
     */
    private void toLogin() {
        tipNameInvalidView.setVisibility(View.GONE);

        String nameInput = nameView.getText().toString().trim();
        String passwordInput = passwordView.getText().toString().trim();

        if (nameInput.length() <= 0) {
            loginBtn.setEnabled(true);
            toast(R.string.hint_input_user_name);
            dismissLoading();
            return;
        } else if (checkNameValid(nameInput) != 0 && !isLoginUCMode()) {
            loginBtn.setEnabled(true);
            tipNameInvalidView.setVisibility(View.VISIBLE);
            dismissLoading();
            return;
        }

        if (isLoginUCMode() && passwordInput.length() <= 0) {
            loginBtn.setEnabled(true);
            toast(R.string.hint_input_user_password);
            dismissLoading();
            return;
        }

        // Credentials are saved under mode-specific keys before the network call, so they are kept
        // even if the login fails.
        if (isLoginUCMode()) {
            putStringToSP(KEY_UC_NICKNAME, nameInput);
            putStringToSP(KEY_UC_PASSWORD, passwordInput);
            loginUCServer(nameInput, passwordInput);
        } else {
            putStringToSP(KEY_NICKNAME, nameInput);
            putStringToSP(KEY_PASSWORD, passwordInput);
            showLoading();
            loginIMNew(nameInput, passwordInput);
        }
    }

    /**
     * Allows Han characters, word characters, whitespace and a few punctuation marks, 1 to 60
     * characters in total.
     */
    private static final String NAME_PATTERN = "^[\\u4e00-\\u9fa5\\w\\s-.@]{1,60}$";

    /**
     * 1-超长，2-为空，3-非法字符，0-正常
     */
    public static int checkNameValid(String name) {
        // Null and blank input both give 2. Length is measured after trimming, so "  ab  " counts
        // as 2 characters. A 61-character name gives 1 before the pattern is ever tried.
        if (name == null) {
            return 2;
        }
        name = name.trim();
        if (name.length() <= 0) {
            return 2;
        }
        if (name.length() > 60) {
            return 1;
        }
        if (!name.matches(NAME_PATTERN)) {
            return 3;
        }
        return 0;
    }

    /**
     * Sets the client info, remembers the nickname for account caching, and then either logs into
     * an account cached for this nickname or registers a new one.
     */
    private void loginIMNew(String input, String password) {
        initClientInfoForLogin(imService, input);

        mInputNickname = input;
        String accountName = getCacheAccountName(input);

        IMHeartBeatManager.setHeartbeatInterval(10);
        AbsEnv env = Protocol.getEnv();
        // A RecommendEnv from the speed test connects immediately to that node's IM host and port.
        // Other environments turn immediate connection off with an empty host.
        if (env instanceof RecommendEnv) {
            IMSocketManager.setEnableImmediateConnectIM(true);
            IMSocketManager.setIMHost(env.getIMUrl(), ((RecommendEnv) env).getImPort());
        } else {
            IMSocketManager.setEnableImmediateConnectIM(false);
            IMSocketManager.setIMHost("", 8000);
        }

        // A cached account exists only after an earlier successful login under this nickname and
        // SP prefix, because cacheAccountName runs in loginSuccess.
        if (accountName != null && accountName.length() > 0) {
            loginIM(accountName);
        } else {
            registerAndLoginIM(input);
        }
    }

    /**
     * Overload that reads the saved guest nickname, used when the service connects before any
     * input has been submitted.
     */
    private static void initClientInfoForLogin(IMService imService) {
        String inputNickName = getStringFromSP(KEY_NICKNAME);
        initClientInfoForLogin(imService, inputNickName);
    }

    /**
     * The Area of the node chosen by the speed test. It is static, so it outlives this screen and
     * is sent as server_info.
     */
    private static String serverInfoArea = "";

    public static void setServerInfoArea(String area) {
        serverInfoArea = area;
    }

    public static String getServerInfoArea() {
        return serverInfoArea;
    }

    /**
     * Country from the locate request. The "-area-" marker is stored on error; createClientInfo
     * leaves it out, but it still counts as non-empty, so later speed-test logins skip locating.
     */
    private static String area = "";

    private void checkArea() {
        printi("---check area---");
        ReportUtils.locate(new DefaultObserverCallback<LocateResponse>() {
            @Override
            protected void onResponse(LocateResponse responseBean, LocateResponse responseBean2) {
                printi("---Area response: " + responseBean);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (needDismissLoading) {
                    dismissLoading();
                }

                // Prefers CountryName and falls back to Country. A null response leaves area
                // unchanged.
                if (responseBean != null) {
                    if (responseBean.CountryName != null && responseBean.CountryName.length() > 0) {
                        area = responseBean.CountryName;
                    } else if (responseBean.Country != null) {
                        area = responseBean.Country;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                area = "-area-";
            }

        });
    }

    /**
     * Builds the JSON string handed to the IM login manager. If any put throws, the exception is
     * caught and the fields added so far are still returned.
     */
    public static String createClientInfo(String nickName) {
        JSONObject clientInfo = new JSONObject();
        try {
            // 客户端操作系统类型，如iOS、Android、Windows
            clientInfo.put("os", "Android" + Build.VERSION.SDK_INT);

            // 客户端浏览器类型，如Chrome、FireFox、InternetExplorer、IOSSDK、AndroidSDK等
            clientInfo.put("browser", "APP");
            // 该SDK的版本号
            clientInfo.put("browser_version", LOGIN_BEFORE_VERSION);
            // 用户昵称
            clientInfo.put("nick", nickName);
            clientInfo.put("vcode", 71);

            clientInfo.put("API", Build.VERSION.SDK_INT);
            clientInfo.put("Env", Protocol.getEnv().getEnvName());
            clientInfo.put("Brand", Build.BRAND);
            clientInfo.put("Model", Build.MODEL);

            clientInfo.put("server_info", serverInfoArea);

            if (area != null && !"-area-".equals(area)) {
                clientInfo.put("area", area);
            }

            // The signing-certificate SHA-1 is added only when sign checking is enabled and a
            // non-empty value is obtained.
            if (TempConfig.isEnableCheckSign()) {
                String sign = SignCheckUtils.getSHA1(LocalApplication.appContext);
                if (sign != null && sign.length() > 0) {
                    clientInfo.put("ClientSign", sign);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clientInfo.toString();
    }


    /**
     * Does nothing when there is no service or login manager.
     */
    private static void initClientInfoForLogin(IMService imService, String nickName) {
        if (imService != null && imService.getLoginManager() != null) {
            imService.getLoginManager().setClientInfo(createClientInfo(nickName));
            imService.getLoginManager().setVersionStr(LOGIN_BEFORE_VERSION);
        }
    }

    /**
     * Derives the password from the account name with generatePwd, so registration and later
     * logins produce the same value.
     */
    private void loginIM(String userName) {
        String passwored = generatePwd(userName);
        loginIM(userName, passwored);
    }

    /**
     * A login manager that has logged in before goes straight to loginSuccess without sending a
     * new request. With no service, only the loading indicator is dismissed.
     */
    final void loginIM(String userName, String password) {
        showLoading();
        loginBtn.setEnabled(false);

        if (imService != null) {
            if (imService.getLoginManager().isEverLogined()) {
                loginSuccess();
            } else {
                imService.getLoginManager().login(userName, password);
            }
        } else {
            printe("IM login failed");
            dismissLoading();
        }
    }

    /**
     * Silent re-login from preferences: it returns at the first missing piece (service, saved
     * nickname or cached account). Otherwise it installs the default proxy socket creator,
     * initialises the IM settings, and logs in with the same salted MD5 as generatePwd.
     */
    public static void loginIM(IMService imService) {
        if (SharePreferencesUtil.getInstance() == null || imService == null
                || imService.getLoginManager() == null) {
            return;
        }
        String inputNickName = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_" + KEY_NICKNAME);
        if (inputNickName == null || inputNickName.length() <= 0) {
            return;
        }

        // Produces the same full key that getCacheAccountName reaches through getStringFromSP.
        // With prefix P and nickname bob, both give "P_P_cacheAccount_bob".
        String spKey = getCacheAccountSPKey(inputNickName);
        String userName = SharePreferencesUtil.getInstance().getStringValue(spKey);
        if (userName == null || userName.length() <= 0) {
            return;
        }
        String imProxy = ICEServerChooseUtils.getDefaultSpeedBean().nodeBean.Proxy;
        if (imProxy != null && imProxy.trim().length() > 0) {
            IMSocketManager.instance().setSocketCreator(MergeJanusAndIM.createSocketCreator(imProxy));
        }
        LoginSp.instance().init(imService.getApplicationContext());
        IMSocketManager.instance().onStartIMManager(imService.getApplicationContext());

        SystemConfigSp.instance().init(imService.getApplicationContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, Protocol.getIMUrl());

        initClientInfoForLogin(imService);

        String password = EncryptUtils.MD5(SALT + userName);
        imService.getLoginManager().login(userName, password);
    }

    private static final String SALT = "ECER_CHBA_1526887294";

    /**
     * Password = MD5 of the salt followed by userName. The static loginIM repeats this formula and
     * must stay in step with it.
     */
    private String generatePwd(String userName) {
        String TOKEN = SALT + userName;
        return EncryptUtils.MD5(TOKEN);
    }

    private static String getCacheAccountSPKey(String inputNickName) {
        String spPrefix = Protocol.getSPPrefix();
        return spPrefix + "_" + spPrefix + "_" + KEY_CACHE_ACCOUNT + "_" + inputNickName;
    }

    private String getCacheAccountName(String nickName) {
        return getStringFromSP(Protocol.getSPPrefix() + "_" + KEY_CACHE_ACCOUNT + "_" + nickName);
    }

    /**
     * mAccountName is set only by registerAndLoginIM. A login through a cached account therefore
     * leaves it empty, and nothing is rewritten.
     */
    private void cacheAccountName() {
        if (mAccountName == null || mAccountName.length() <= 0) {
            return;
        }

        putStringToSP(Protocol.getSPPrefix() + "_" + KEY_CACHE_ACCOUNT + "_" + mInputNickname, mAccountName);
    }

    /**
     * The account name is MD5 of the device UUID, or a fixed marker in VIP mode, joined with the
     * input. The same device and nickname therefore always give the same account. The result of
     * regist arrives later as login events.
     */
    private void registerAndLoginIM(String input) {
        if (imService != null) {
            String userName = isLoginUCMode() ? "ucMode" : DeviceUtils.getDeviceUUId(getContext());
            String accountName = EncryptUtils.MD5(userName + "_" + input);
            String password = generatePwd(accountName);
            imService.getLoginManager().regist(input, accountName, password, 0);
            mAccountName = accountName;
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * The nickname behind the current attempt, used both as the cache key and when opening the
     * main screen.
     */
    private String mInputNickname = "";
    private String mAccountName = "";

    /**
     * Loading is hidden first. If the IM upgrade check shows a dialog, that dialog decides when to
     * move to the main screen.
     */
    private void gotoMain() {
        dismissLoading();
        if (checkNewVersionInfoFromIM()) {
            return;
        }

        ActivityRouter.enterMainActivity(this, mInputNickname, isLoginUCMode() ? ucLoginInfo : null);
        finish();
    }

    /**
     * Returns true only when an upgrade dialog is shown. Cancelling the upgrade or the download
     * still opens the main screen. Any parse or setup exception is caught and returns false, so
     * the normal path continues.
     */
    private boolean checkNewVersionInfoFromIM() {
        try {
            String newVersionFromIM = IMLoginManager.getAppNewVersionInfo();
            printe("------newVersionFromIM: " + newVersionFromIM);
            if (newVersionFromIM != null && newVersionFromIM.length() > 0) {
                BaseCheckUpdateResponse bean = new Gson().fromJson(newVersionFromIM, BaseCheckUpdateResponse.class);
                bean.setCurrentVersion(DeviceUtils.getVersionCode(this));
                // Applies the ext config from the IM payload whether or not a newer version
                // exists.
                TempConfig.setConfig(bean.ext);
                try {
                    UpdateReportBean.updateReportBean.newVersionStrFromIM = bean.newVersionString;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bean.isNewVersion()) {
                    CheckUpgradeUtils checkUpgradeUtils = new CheckUpgradeUtils();
                    checkUpgradeUtils.setAppUpdateDialog(new AppUpgradeDialog(this) {
                        @Override
                        protected void onCancelUpgradeClick(TextView cancelDownload) {
                            super.onCancelUpgradeClick(cancelDownload);
                            toMain();
                        }

                        @Override
                        protected void onCancelDownloadClick(TextView cancelDownload) {
                            super.onCancelDownloadClick(cancelDownload);
                            toMain();
                        }

                        private void toMain() {
                            ActivityRouter.enterMainActivity(LoginActivity.this, mInputNickname, isLoginUCMode() ? ucLoginInfo : null);
                            finish();
                        }
                    });
                    checkUpgradeUtils.onPermissionResult(this, true, bean);
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * State used by testSendText. It is filled by initData after login.
     */
    private UserEntity loginUser = null;
    private PeerEntity peerEntity = null;
    private String currentSessionKey = null;
    private int peerType = 0;

    /**
     * Depends on initData having built peerEntity. The login user is fetched lazily if it has not
     * been set yet.
     */
    private void testSendText() {
        printe("text");
        if (loginUser == null) {
            loginUser = imService.getLoginManager().getLoginInfo();
        }
        TextMessage textMessage = TextMessage.buildForSend(
                "haha, send text string. From ChatMeet APP", loginUser, peerEntity,
                0, 10007);
        printe("from_peerid= " + loginUser.getPeerId() + "  to_peerid= " + peerEntity.getPeerId());
        if (imService != null) {
            imService.getMessageManager().sendText(textMessage);
        }
    }

    /**
     * Splits the fixed session key into peer type and peer id. peerEntity is built only once, as
     * an anonymous subclass whose getType returns the parsed type.
     */
    private void initData() {
        currentSessionKey = "1_329201_0";

        ImageMessage.clearImageMessageList();

        loginUser = imService.getLoginManager().getLoginInfo();
        if (peerEntity == null) {
            final String[] session = EntityChangeEngine.spiltSessionKey(currentSessionKey);

            peerType = Integer.parseInt(session[0]);

            int peerId = Integer.parseInt(session[1]);

            peerEntity = new PeerEntity() {
                @Override
                public int getType() {
                    return peerType;
                }
            };
            peerEntity.setPeerId(peerId);
        }
    }

    private static final String KEY_CACHE_ACCOUNT = "cacheAccount";
    private static final String KEY_UC_NICKNAME = "ucNickName";
    private static final String KEY_UC_PASSWORD = "ucPassword";
    private static final String KEY_HAD_AGREE_AGREEMENT = "hadAgreeAgreement";

    /**
     * Set in onCreate. Zero means the screen has not been created yet.
     */
    private long onCreateTime = 0;

    /**
     * Set by the speed-test path before checkArea. When true, the locate response dismisses
     * loading.
     */
    private boolean needDismissLoading = false;
    /**
     * LOGIN_OK, LOCAL_LOGIN_MSG_SERVICE and the isEverLogined shortcut can all reach loginSuccess,
     * so this flag lets only the first one proceed.
     */
    private boolean loginSuccess = false;

    /**
     * Set after the no-user toast so that later loginFailed(int) calls stay silent until the next
     * click or a success clears it.
     */
    private boolean noUser = false;

    private void loginSuccess() {
        noUser = false;

        if (loginSuccess) {
            printe("------Already loginSuccess ignore this-------");
            return;
        }
        loginSuccess = true;

        cacheAccountName();

        initData();

        loginBtn.setEnabled(true);
        if (testSend != null) {
            testSend.setEnabled(true);
        }

        try {
            // The saved mode picks the initially selected radio button on the next launch through
            // isLastLoginVipMode. The user id is stored under two keys. Exceptions are caught so
            // gotoMain always runs.
            putStringToSP(KEY_LOGIN_MODE, isLoginUCMode() ? LOGIN_MODE_VIP : LOGIN_MODE_GUEST);

            int userId = imService.getLoginManager().getLoginId();
            SharePreferencesUtil.getInstance().savaKeyValue("userId", userId);
            SharePreferencesUtil.getInstance().savaKeyValue("nodes_userId",
                    userId);
            SharePreferencesUtil.getInstance()
                    .savaKeyValue("nodes_userName",
                            imService.getLoginManager().getLoginInfo().getRealName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        gotoMain();
    }

    /**
     * Package-private so LoginResponseCallback can call it. The dialog's confirm button only
     * closes it.
     */
    final void loginFailed() {
        dismissLoading();
        loginBtn.setEnabled(true);
        final AlertDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_net_problem_maybe_proxy_vpn)
                .setPositiveButton(R.string.confirm, (DialogInterface dialog1, int which) -> {
                }).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the toast only when the no-user case has not already been reported.
     */
    private void loginFailed(int res) {
        dismissLoading();
        loginBtn.setEnabled(true);
        if (!noUser) {
            toast(res);
        }
    }

    /**
     * A dialog that cannot be cancelled and whose only button exits the app. The whole message is
     * coloured by a single foreground span.
     */
    private void tipUnofficialAPK() {
        final String msg = getResources().getString(R.string.tip_unofficial_apk);
        SpannableString ss = new SpannableString(msg);
        ss.setSpan(new ForegroundColorSpan(0xFFF52D2A),
                0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final AlertDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(ss)
                .setPositiveButton(R.string.privacy_string_exit, (DialogInterface dialog1, int which) -> {
                    CheckUpgradeUtils.exitApp();
                }).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onEventMainThread(LoginSignErrorEvent event) {
        tipUnofficialAPK();
    }

    public void onEventMainThread(LoginEvent event) {
        printe("-----onEventMainThread loginEvent----- " + event);
        // LOGIN_NO_USER sets noUser only after the toast, so the first no-user message still
        // shows.
        switch (event) {
            case LOGIN_OK:
            case LOCAL_LOGIN_MSG_SERVICE:
                loginSuccess();
                break;
            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
            case FB_LOGIN_AUTH_FAILED:
                loginFailed();
                break;
            case LOGIN_NO_USER:
                loginFailed(R.string.no_user);
                noUser = true;
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SocketEvent event) {
        printe("-----onEventMainThread socketEvent----- " + event);
        switch (event) {
            // A disconnect less than 1000 ms after onCreate only resets the UI. Later ones fall
            // through to the connect-failure handling, for example 400 ms resets while 1500 ms
            // shows the failure.
            case MSG_SERVER_DISCONNECTED:
                long currTime = System.currentTimeMillis();
                if ((currTime - onCreateTime) < 1000) {
                    dismissLoading();
                    loginBtn.setEnabled(true);
                    break;
                }
            case CONNECT_MSG_SERVER_FAILED:
            case REQ_MSG_SERVER_ADDRS_FAILED:
                // With no network, a bad-network toast is shown. Otherwise the failure dialog
                // appears and a refresh command is sent through MainActivity using the saved
                // meeting nickname.
                if (!NetworkUtil.isNetWorkAvalible(getContext())) {
                    loginFailed(R.string.bad_net);
                } else {
                    loginFailed();
                    MainActivity.sameCodeWithMeetRoomActivity2doRefreshCMD(
                            getStringFromSP("meetNickname"), imService);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only reports the socket error message plus the socket manager's environment. The screen is
     * not changed.
     */
    public void onEventMainThread(IMSocketManager.SocketError error) {
        if (error == null) {
            return;
        }

        printe("--------LoginActivity, socket error: " + error.msg);

        EcerResponse dataBean = new EcerResponse<>();
        dataBean.message = "Socket error<L>: " + error.msg;

        if (IMSocketManager.instance() != null) {
            dataBean.message += (", env: " + IMSocketManager.instance().getDev());
        }
        ReportUtils.report(dataBean);
    }

    /**
     * Restored from preferences in initUCLoginUI and replaced after each successful UC login. It
     * is passed to the main screen in VIP mode.
     */
    private LoginUCResponse.Bean ucLoginInfo = null;

    private boolean isUCLoginOK() {
        return null != ucLoginInfo && ucLoginInfo.isOK();
    }

    /**
     * Set only by the radio group listener. isLoginUCMode reads it to branch between VIP and guest
     * behaviour.
     */
    private boolean isVipMode = false;

    public static final String LOGIN_MODE_VIP = "vipMode";
    private static final String LOGIN_MODE_GUEST = "guestMode";
    private static final String KEY_LOGIN_MODE = "appLoginMode";

    /**
     * The listener is installed before check(), so the initial selection also fills the fields.
     * Switching modes swaps in each mode's saved name and password and shows the password field
     * only in VIP mode.
     */
    private void initUCLoginUI() {
        RadioGroup loginModeTag = findViewById(R.id.mode_tag_root);
        loginModeTag.setOnCheckedChangeListener((group, id) -> {
            if (id == R.id.vip_mode) {
                isVipMode = true;
                nameView.setText(getStringFromSP(KEY_UC_NICKNAME));
                nameView.setHint(R.string.activity_login_email_hint);
                passwordView.setText(getStringFromSP(KEY_UC_PASSWORD));
                passwordView.setVisibility(View.VISIBLE);
            } else {
                isVipMode = false;
                nameView.setText(getStringFromSP(KEY_NICKNAME));
                nameView.setHint(R.string.hint_input_user_name);
                passwordView.setText(getStringFromSP(KEY_PASSWORD));
                passwordView.setVisibility(View.GONE);
            }
        });
        loginModeTag.check(isLastLoginVipMode() ? R.id.vip_mode : R.id.guest_mode);

        // getStringFromSP never returns null, so parsing is always attempted. Any exception is
        // caught.
        String lastUCInfo = getStringFromSP("ucLoginInfo");
        if (null != lastUCInfo) {
            try {
                ucLoginInfo = new Gson().fromJson(lastUCInfo, LoginUCResponse.Bean.class);
                putStringToSP("ucUid", ucLoginInfo.uid + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isLoginUCMode() {
        return isVipMode;
    }

    private boolean isLastLoginVipMode() {
        return LOGIN_MODE_VIP.equals(getStringFromSP(KEY_LOGIN_MODE));
    }

    /**
     * Success requires the OK flag, non-null data and a uid above 0. The info is then saved and IM
     * login uses nickname + "_uc", which keeps the VIP IM account apart from a guest one with the
     * same name.
     */
    private void loginUCServer(String nickName, String password) {
        if (null == ucRequestTools) {
            ucRequestTools = new LiveRequestTools(LiveRequestTools.getUCBaseUrl());
        }

        showLoading();
        ucRequestTools.loginUC(nickName, password, new DefaultObserverCallback2<LoginUCResponse, LoginUCResponse>() {
            @Override
            protected void onResponse(LoginUCResponse ucResponse, LoginUCResponse ucResponse2) {
                if (ucResponse.isOK() && ucResponse.data != null) {
                    if (ucResponse.data.uid <= 0) {
                        onError(new IllegalStateException("Error: invalid UID"));
                        return;
                    }
                    ucLoginInfo = ucResponse.data;
                    putStringToSP("ucUid", ucLoginInfo.uid + "");

                    putStringToSP("ucLoginInfo", new Gson().toJson(ucLoginInfo));

                    printe("------------UC login OK, start login IM-----------");
                    LoginActivity.this.loginIMNew(nickName + "_uc", password);
                } else {
                    onError(new IllegalStateException(ucResponse.msg));
                }
            }

            // Shows the error message, hides loading and enables the button again. A rejected
            // response is routed here too.
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                toast(e.getMessage());
                dismissLoading();
                loginBtn.setEnabled(true);
            }
        });
    }

    /**
     * Stores the service on connect and sets client info. The button is then either clicked
     * automatically or enabled.
     */
    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {

        @Override
        public void onIMServiceConnected() {
            printe("onIMServiceConnected");
            imService = getIMService();

            if (imService != null && imService.getLoginManager() != null) {
                initClientInfoForLogin(imService);
            }

            if (doLoginAfterReady) {
                loginBtn.performClick();
            } else {
                loginBtn.setEnabled(true);
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };
}
