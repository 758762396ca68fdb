/*
 * Acts as the app's home screen: it hosts five bottom tabs whose fragments are swapped in one
 * container, keeps the IM service connected, and routes push and notification intents to the right
 * tab or screen. onCreate reads the launch extras, builds the tabs, starts the version check and
 * the logged-in data requests, and then opens either the meet screen or the login screen for
 * result 11. onActivityResult repeats the logged-in setup when that screen returns. EventBus
 * handlers on the main thread react to IM login, socket, unread, push-setting and call events.
 * Extras stored in fields here are consumed later by jump() or pushJumpEchat() once the IM login
 * reports success, and each jump clears its field so it fires only once.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.event.ReconnectEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.StringEvent;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.model.Evebusmsg;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.fragment.FragmentChatBox;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;
import com.obtania.forummaoyt.ui.fragment.FragmentSetting;
import com.obtania.forummaoyt.ui.fragment.FragmentVoip;
import com.obtania.forummaoyt.ui.fragment.FragmentXunpan;
import com.obtania.forummaoyt.util.BadgeUtils;
import com.obtania.forummaoyt.util.DownloadManagerUtil;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilEcerIMPush;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The activity is the view host (IViews drives the initView, initDataObject and initData setup
 * order) and the single click listener for every tab and the update dialog buttons.
 */
public class MainActivity extends ParentActivity implements IViews, View.OnClickListener {
    private RelativeLayout mainpage, friendpage, chatpage, enquirypage, settingpage;
    private TextView mainpagetext, friendpagetext, chatpagetext, enquirypagetext, settingpagetext;
    private ImageView mainpageimage, chatpageimage, friendpageimage, enquirypageimage, settingpageimage;
    private TextView newVersonTv, versionText;
    private RelativeLayout versionLayout;
    /**
     * Set to true only when the chat tab (lable 2) is selected; the other tab branches that change
     * it reset it to false.
     */
    boolean isshootliaoba = false;//是否是聊吧模块
    boolean shouldshow = false;
    private RelativeLayout messageUnreadLayout;
    private TextView messageUnreadTv;
    private Context context;
    private SharedPreferences preferences0, preferences;
    private ManagerToast managerToast;


    /**
     * Created once in onResume and kept for the activity's lifetime, so the null check there stops
     * a second registration; only onDestroy unregisters it.
     */
    private ConnectionChangeReceiver myReceiver;
    /**
     * Milliseconds allowed between two back presses for the second one to exit the app.
     */
    private static final int CLICKTIME = 2000;
    private Drawable homeTabIconSelected, homeTabIcon, mailTabIconSelected, mailTabIcon, chatTabIconSelected, chatTabIcon,
            phoneTabIconSelected, phoneTabIcon, mineTabIconSelected, mineTabIcon;
    /**
     * Id of the update download in progress; 0 means none has been started, so there is no earlier
     * task to clear.
     */
    long downloadId = 0L;
    private DownloadManagerUtil downloadManagerUtil;
    private Button updateBt;
    private ImageView closeIm;
    private String versionContent;
    private ResponseMeg responseMeg;
    public String userSig;
    public String fid, fname;
    public static final int NOTENEWACTIVITYFLAG = 1;
    private String versionUrl, versionCode;
    private FragmentSetting fragmentSetting;
    private FragmentIndex fragmentIndex;
    private FragmentVoip fragmentVoip;
    private FragmentChatBox fragmentChatBox;
    private FragmentXunpan fragmentXunpan;
    private long firstTime = 0;
    public static final String XIAOMITAG = "com.obtania.forummaoyt";
    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";
    /**
     * A value of 1 keeps the update dialog open: back does not close it and starting the download
     * does not hide it.
     */
    private int mustUpdate = 0;//是否强制更新
    /**
     * Tab to open after start-up: 1 or 2 select the friendpage tab, 3 the enquiry tab, 4 the
     * settings tab, and 0 means stay on the home tab.
     */
    private int index = 0;
    /**
     * Becomes false when connectivity is lost, so that the next reconnect logs in to the IM server
     * again exactly once.
     */
    private boolean isconect = true;

    private IMService imService;
    private Logger logger = Logger.getLogger(MainActivity.class);

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The binding callback arrives asynchronously after connect() in onCreate, so the IM login
     * starts here rather than in onCreate; the IM service reference it stores is what the unread
     * count, device upload and session lookups later depend on.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("login#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            try {
                if (imService != null) {
                    // loginEcerIm does nothing when no user is logged in; any exception from the
                    // login call is swallowed with only a warning logged.
                    loginEcerIm(imService);
                }

            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }

        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");
        }
    };


    /**
     * Push jump type: "typevodice" opens the call screen and "typetext" opens the chat screen once
     * the IM login succeeds; an empty value means there is nothing to replay.
     */
    private String typevodice = "";
    private String notifyType = "";
    /**
     * The notification ids default to "0" so that Integer.valueOf in jump() still parses them when
     * the extras are missing.
     */
    String notifyId = "0";
    String notifySubId = "0";
    String new_inquiry_id = "0";
    private int toId;
    private int appid;
    private int sessionType = 1;

    private int eventId = 0;
    private int roomId;
    private boolean isMe = false;

    private boolean videoEnable;
    private String name;

    private String phoneNumber = "";
    /**
     * Currently selected tab, from 1 (home) to 5 (settings); clicking the tab that is already
     * selected returns early without rebuilding anything.
     */
    private int lable = 1;

    private String tid = "";
    private String page = "";
    private String pid = "";
    private String iid = "";
    private int labletype = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        SystemConfigSp.instance().init(getApplicationContext());
        // The login server address must be written to the shared config before the IM service
        // connects below, since the IM login reads it from there.
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://testmsgserver.example:8080/msg_server");
        EventBus.getDefault().register(this);
        // Binding is asynchronous; the actual IM login happens in onIMServiceConnected.
        imServiceConnector.connect(this);

        // A missing extra keeps index at 0, so no delayed tab switch is scheduled.
        if (getIntent().hasExtra("index")) {
            index = getIntent().getIntExtra("index", 0);
        }
        Log.e("main", "oncreat" + index);
        downloadManagerUtil = new DownloadManagerUtil(this);
        initView();
        checkVersion();
        initDataObject();
        initData();


        if (Util.isLoinged()) {
            ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        }

        Intent intent = getIntent();

        // These fields are not acted on here; pushJumpEchat replays them after the IM login
        // reports success, and only the voice branch reads roomId, videoEnable and isme.
        if (intent.hasExtra("typevodice")) {
            typevodice = intent.getStringExtra("typevodice");
            if (typevodice.equals("typevodice")) {
                isMe = intent.getBooleanExtra("isme", false);
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                roomId = intent.getIntExtra("roomId", 0);
                sessionType = intent.getIntExtra("sessiontype", 1);
                name = intent.getStringExtra("name");
                videoEnable = intent.getBooleanExtra("videoEnable", false);
                appid = intent.getIntExtra("appid", 0);
            } else if (typevodice.equals("typetext")) {
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                name = intent.getStringExtra("name");
                appid = intent.getIntExtra("appid", 0);
                sessionType = intent.getIntExtra("sessiontype", 1);
            }
        }


        // Notification routing data is stored for jump(), which pushJumpEchat calls after login
        // when no typevodice jump is pending.
        if (intent.hasExtra("notifyType")) {
            notifyType = intent.getStringExtra("notifyType");
            Log.e("wwww", "notifyType= " + notifyType);
            if (intent.hasExtra("fid")) {
                notifyId = intent.getStringExtra("fid");
            }
            if (intent.hasExtra("notifySubId")) {
                notifySubId = intent.getStringExtra("notifySubId");
            }
            if (intent.hasExtra("id")) {
                new_inquiry_id = intent.getStringExtra("id");
            }
        }
        if (intent.hasExtra("TID")) {
            tid = intent.getStringExtra("TID");
        }
        if (intent.hasExtra("page")) {
            page = intent.getStringExtra("page");
        }
        if (intent.hasExtra("pid")) {
            pid = intent.getStringExtra("pid");
        }
        if (intent.hasExtra("IID")) {
            iid = intent.getStringExtra("IID");
        }
        if (intent.hasExtra("lable")) {
            labletype = intent.getIntExtra("lable", 1);
        }
        if (intent.getStringExtra("flag") != null) {
            flag = intent.getStringExtra("flag");
        }
        // Each flag schedules one delayed action: "NOTIFICATION" selects the chat tab,
        // "onlineMarking" opens the enquiry activity, "REGISTER" selects settings, and "voip" (as
        // a flag or a boolean extra) selects the enquiry tab.
        if ("NOTIFICATION".equals(flag)) {
            new onTIMNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("onlineMarking".equals(flag)) {
            new onMarkingNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("REGISTER".equals(flag)) {
            new onRegisterSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("voip".equals(flag) || intent.getBooleanExtra("voip", false)) {
            new Voip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // FinishRefresh waits 600 ms and then clicks the tab mapped from index.
        if (index != 0) {
            new FinishRefresh().execute();
        }

        PermissionUtil.isNeedRequestPermission(this);

        // An empty listener still makes the mask view clickable, so it absorbs taps instead of
        // passing them to the views underneath.
        findViewById(R.id.mask).setOnClickListener(v -> {
        });

        // Both targets use request code 11, so returning from either one runs the logged-in
        // refresh in onActivityResult.
        if (Util.isLoinged()) {
            Intent intent1 = new Intent(this, com.obtania.forummaoyt.meet.MainActivity.class);
            startActivityForResult(intent1, 11);
        } else {
            Intent intent1 = new Intent(this, ActivityLogin.class);
            startActivityForResult(intent1, 11);
        }
    }

    /**
     * Fetches the contact list with the cached auth token and uid, then merges its group chats
     * into the app-wide group map; callers must ensure a user is logged in, because the cached
     * USER object is dereferenced directly.
     */
    private void getTongxunlu() {
        String url = UtilString.TONGXUNLU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        StringRequest s = new MyStringObjectRequest(url, (String response) -> {
            try {
                JSONObject responsejson = new JSONObject(response);
                if (responsejson.has("data")) {
                    JSONObject dataObject = responsejson.getJSONObject("data");
                    if (dataObject.has("groupchat")) {
                        JSONArray groupchatArray = dataObject.getJSONArray("groupchat");
                        for (int i = 0; i < groupchatArray.length(); i++) {
                            GroupChat group = JsonUtil.convertJsonToObj(groupchatArray.getJSONObject(i), GroupChat.class);
                            // Existing entries are never overwritten, so calling this again only
                            // adds groups whose gcid is new.
                            if (!LocalApplication.groupMap.containsKey(group.getGcid())) {
                                LocalApplication.groupMap.put(group.getGcid(), group);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("MainActivity", "contact list parse failed", e);
            }
        },
                (VolleyError error) -> {
                }
        );
        // The tag lets onDestroy cancel this request if the activity goes away first.
        s.setTag("qunzuContactList");
        HelperVolley.getInstance().getRequestQueue().add(s);
    }

    /**
     * Called on each successful IM login; a pending call or chat jump from a push takes priority,
     * and otherwise the notification routing in jump() runs instead.
     */
    private void pushJumpEchat() {
        logger.e("typevodice:  " + typevodice + "  " + appid);

        if (!TextUtils.isEmpty(typevodice)) {
            if (typevodice.equals("typevodice")) {
                ChatSingleActivity.openActivity(this, videoEnable, appid,
                        eventId, roomId, sessionType, toId, false, name);
            } else if (typevodice.equals("typetext")) {
                logger.e("PushMessageReceiver  " + toId + " " + eventId + "  " + name);


                Intent intent = new Intent(this, EChatActivity.class);
                // Session key format is sessionType_toId_appid; for example sessionType 1, toId
                // 123 and appid 10007 give "1_123_10007".
                intent.putExtra("chat_session_key", sessionType + "_" + toId + "_" + appid);
                intent.putExtra("PeerId", String.valueOf(toId));
                intent.putExtra("Eventid", String.valueOf(eventId));
                intent.putExtra("EMAIL", name);
                intent.putExtra("NoReadNum", 1);
                intent.putExtra("Shieldstatus", "0");
                intent.putExtra("isfrompush", true);
                intent.putExtra("flag", appid);

                startActivity(intent);
            }
            // Clearing the type stops a later login event, such as a reconnect, from reopening the
            // same call or chat.
            typevodice = "";
        } else {
            // With no pending call or chat, any stored notification, thread or enquiry target is
            // opened instead.
            jump();
        }
    }

    /**
     * Handles only text pushes whose appid is 10006, building the chat key as 1_toId_eventId; it
     * does not clear typevodice.
     */
    private void pushJumpMessenger() {
        logger.e("typevodice:  " + typevodice + "  " + appid);

        if (!TextUtils.isEmpty(typevodice)) {
            if (typevodice.equals("typetext")) {
                if (10006 == appid) {
                    Intent intent = new Intent(this, EChatActivity.class);
                    intent.putExtra("chat_session_key", 1 + "_" + toId + "_" + eventId);
                    intent.putExtra("PeerId", String.valueOf(toId));
                    intent.putExtra("Eventid", String.valueOf(eventId));
                    intent.putExtra("EMAIL", name);
                    intent.putExtra("NoReadNum", 1);
                    intent.putExtra("isfrompush", true);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Binds the tab widgets and the update dialog, caches the selected and unselected tab icons,
     * and shows the home fragment; the home text starts highlighted because lable starts at 1.
     */
    @Override
    public void initView() {
        mainpagetext = (TextView) findViewById(R.id.mainpagetext);
        chatpagetext = (TextView) findViewById(R.id.chatpagetext);
        friendpagetext = (TextView) findViewById(R.id.friendpagetext);
        enquirypagetext = (TextView) findViewById(R.id.enquirypagetext);
        settingpagetext = (TextView) findViewById(R.id.settingpagetext);

        mainpageimage = (ImageView) findViewById(R.id.mainpageimage);
        chatpageimage = (ImageView) findViewById(R.id.chatpageimage);
        friendpageimage = (ImageView) findViewById(R.id.friendpageimage);
        enquirypageimage = (ImageView) findViewById(R.id.enquirypageimage);
        settingpageimage = (ImageView) findViewById(R.id.settingpageimage);

        mainpage = (RelativeLayout) findViewById(R.id.mainpage);
        chatpage = (RelativeLayout) findViewById(R.id.chatpage);
        friendpage = (RelativeLayout) findViewById(R.id.friendpage);
        enquirypage = (RelativeLayout) findViewById(R.id.enquirypage);
        settingpage = (RelativeLayout) findViewById(R.id.settingpage);
        closeIm = (ImageView) findViewById(R.id.new_version_close_btn);
        closeIm.setOnClickListener(this);
        updateBt = (Button) findViewById(R.id.new_version_btn);
        updateBt.setOnClickListener(this);
        newVersonTv = (TextView) findViewById(R.id.new_version);
        versionLayout = (RelativeLayout) findViewById(R.id.main_version_layout);
        versionText = (TextView) findViewById(R.id.new_version_text);
        mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.titlegreen));
        mainpage.setOnClickListener(this);
        chatpage.setOnClickListener(this);
        friendpage.setOnClickListener(this);
        enquirypage.setOnClickListener(this);
        settingpage.setOnClickListener(this);

        homeTabIconSelected = ContextCompat.getDrawable(this, R.mipmap.tab_icon_bbs_select);
        homeTabIcon = ContextCompat.getDrawable(this, R.mipmap.tab_icon_bbs);
        mailTabIconSelected = ContextCompat.getDrawable(this, R.mipmap.tab_icon_mail_select);
        mailTabIcon = ContextCompat.getDrawable(this, R.mipmap.tab_icon_mail);
        chatTabIconSelected = ContextCompat.getDrawable(this, R.mipmap.tab_icon_chat_select);
        chatTabIcon = ContextCompat.getDrawable(this, R.mipmap.tab_icon_chat);
        phoneTabIconSelected = ContextCompat.getDrawable(this, R.mipmap.tab_icon_phone_select);
        phoneTabIcon = ContextCompat.getDrawable(this, R.mipmap.tab_icon_phone);
        mineTabIconSelected = ContextCompat.getDrawable(this, R.mipmap.tab_icon_mine_select);
        mineTabIcon = ContextCompat.getDrawable(this, R.mipmap.tab_icon_mine);

        // The home fragment is created here rather than in initData, so it is the only tab shown
        // before any tab click.
        if (fragmentIndex == null) {
            fragmentIndex = new FragmentIndex();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragmentIndex.isAdded()) {
            transaction.add(R.id.fragmentlinearlayout, fragmentIndex);
        } else
            transaction.show(fragmentIndex);
        transaction.commit();

        messageUnreadLayout = (RelativeLayout) findViewById(R.id.message_unread_layout);
        messageUnreadTv = (TextView) findViewById(R.id.message_unread_tv);
    }

    /**
     * Opens the two private preference files and the reusable holder for server result messages.
     */
    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
        preferences0 = getSharedPreferences("IMLOGIN", Activity.MODE_PRIVATE);
        preferences = getSharedPreferences("FULLQUIT", Activity.MODE_PRIVATE);
    }

    /**
     * All four non-home fragments must exist before any tab click, because changeFragment and
     * hideAllFragment call methods on every one of them.
     */
    @Override
    public void initData() {
        if (fragmentXunpan == null) {
            fragmentXunpan = new FragmentXunpan();
        }
        if (fragmentChatBox == null) {
            fragmentChatBox = new FragmentChatBox();
        }
        if (fragmentVoip == null) {
            fragmentVoip = new FragmentVoip();
        }
        if (fragmentSetting == null) {
            fragmentSetting = new FragmentSetting();
        }
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);

        // The user data, signature and contact requests all read the cached USER object, so they
        // run only for a logged-in user; onActivityResult repeats the first two after login.
        if (Util.isLoinged()) {
            initMaoyitong();
            initSignStringRequest();
            getTongxunlu();
        }
    }

    /**
     * Every tab except home sends a logged-out user to the login screen (request code 11) instead
     * of switching; a switch sets lable, highlights the tab text, shows that tab's fragment, and
     * hides the other four.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainpage:
                // Re-clicking the current tab returns early; this also makes the performClick in
                // removeallfrag a no-op when home is already selected.
                if (lable == 1) {
                    return;
                }
                lable = 1;
                isshootliaoba = false;

                mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));
                chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));

                changeFragment(fragmentIndex, fragmentXunpan, fragmentChatBox, fragmentVoip, fragmentSetting);
                mainpageimage.setImageDrawable(homeTabIconSelected);
                chatpageimage.setImageDrawable(mailTabIcon);
                friendpageimage.setImageDrawable(chatTabIcon);
                enquirypageimage.setImageDrawable(phoneTabIcon);
                settingpageimage.setImageDrawable(mineTabIcon);
                break;
            case R.id.chatpage:
                // Tab icon sets do not follow the view names: chatpage uses the mail icons,
                // friendpage the chat icons, enquirypage the phone icons and settingpage the mine
                // icons.
                if (!Util.isLoinged()) {
                    Intent intent1 = new Intent(this, ActivityLogin.class);
                    startActivityForResult(intent1, 11);
                } else {
                    if (lable == 2) {
                        return;
                    }
                    lable = 2;
                    isshootliaoba = true;

                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));

                    changeFragment(fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentVoip, fragmentSetting);
                    mainpageimage.setImageDrawable(homeTabIcon);
                    chatpageimage.setImageDrawable(mailTabIconSelected);
                    friendpageimage.setImageDrawable(chatTabIcon);
                    enquirypageimage.setImageDrawable(phoneTabIcon);
                    settingpageimage.setImageDrawable(mineTabIcon);
                }
                break;
            case R.id.friendpage:
                if (!Util.isLoinged()) {
                    Intent intent1 = new Intent(this, ActivityLogin.class);
                    startActivityForResult(intent1, 11);
                } else {
                    if (lable == 3) {
                        return;
                    }
                    lable = 3;
                    isshootliaoba = false;

                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));

                    changeFragment(fragmentChatBox, fragmentXunpan, fragmentIndex, fragmentVoip, fragmentSetting);
                    mainpageimage.setImageDrawable(homeTabIcon);
                    chatpageimage.setImageDrawable(mailTabIcon);
                    friendpageimage.setImageDrawable(chatTabIconSelected);
                    enquirypageimage.setImageDrawable(phoneTabIcon);
                    settingpageimage.setImageDrawable(mineTabIcon);

                }
                break;
            case R.id.enquirypage:
                if (!Util.isLoinged()) {
                    Intent intent1 = new Intent(this, ActivityLogin.class);
                    startActivityForResult(intent1, 11);
                } else {
                    if (lable == 4) {
                        return;
                    }
                    lable = 4;

                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));

                    changeFragment(fragmentVoip, fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentSetting);
                    mainpageimage.setImageDrawable(homeTabIcon);
                    chatpageimage.setImageDrawable(mailTabIcon);
                    friendpageimage.setImageDrawable(chatTabIcon);
                    enquirypageimage.setImageDrawable(phoneTabIconSelected);
                    settingpageimage.setImageDrawable(mineTabIcon);
                }
                break;
            case R.id.settingpage:
                if (!Util.isLoinged()) {
                    Intent intent1 = new Intent(this, ActivityLogin.class);
                    startActivityForResult(intent1, 11);
                } else {
                    if (lable == 5) {
                        return;
                    }
                    lable = 5;

                    mainpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    chatpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    friendpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    enquirypagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray_a));
                    settingpagetext.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.green_3CA860));

                    changeFragment(fragmentSetting, fragmentXunpan, fragmentIndex, fragmentChatBox, fragmentVoip);
                    mainpageimage.setImageDrawable(homeTabIcon);
                    chatpageimage.setImageDrawable(mailTabIcon);
                    friendpageimage.setImageDrawable(chatTabIcon);
                    enquirypageimage.setImageDrawable(phoneTabIcon);
                    settingpageimage.setImageDrawable(mineTabIconSelected);
                }
                break;
            case R.id.new_version_close_btn:
                versionLayout.setVisibility(View.GONE);
                break;
            case R.id.new_version_btn:
                // Any earlier download is cleared before starting a new one, so repeated taps do
                // not leave several downloads running.
                if (downloadId != 0) {
                    downloadManagerUtil.clearCurrentTask(downloadId);
                }
                downloadId = downloadManagerUtil.download(versionUrl, "示例网" + versionUrl, "下载完成，点击安装");
                // With a forced update (mustUpdate 1) the dialog stays on screen after the
                // download starts.
                if (mustUpdate != 1)
                    versionLayout.setVisibility(View.GONE);
                Toast.makeText(this, "新版本开始下载", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }


    /**
     * 检查更新版本
     */
    private void checkVersion() {
        // Asks the server for the latest version; when result is "1" it stores the version,
        // download URL, forced flag and update notes, and shows the update dialog if the installed
        // versionName is older.
        MyJsonObjectRequest findRequest = new MyJsonObjectRequest("https://api.bbs.example/index.php?r=user/ChecklatestVersion&check_version=33.2", null,
                (final JSONObject response) -> {
                    try {
                        Log.e("~~~~~~", response.toString());
                        String result = response.get("result").toString();
                        // Any other result only logs the server's msg; network errors are ignored.
                        if (result != null && result.equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            versionCode = data.getString("latest_version");
                            versionUrl = data.getString("download_url");
                            // The forced flag stays 0 when the field is absent.
                            if (data.has("mustupdate"))
                                mustUpdate = data.getInt("mustupdate");
                            versionContent = data.getString("update_content").trim();
                            // The regex matches a literal backslash followed by t, so a text such
                            // as "fix\tcrash" with those two characters becomes "fixcrash"; real
                            // tab characters are kept.
                            versionContent = versionContent.replaceAll("\\\\t", "");
                            // INVISIBLE keeps the hidden part's space in the layout while removing
                            // it from view; it is used here only for forced updates.
                            if (mustUpdate == 1) {
                                View hiddenView = versionLayout.findViewById(R.id.linearLayout);
                                hiddenView.setVisibility(View.INVISIBLE);
                            }
                            String localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            // The dialog shows only when the installed version is not the newest
                            // and the server actually gave a version string; the notes are
                            // rendered as HTML.
                            if (!StringUtil.isNewestVerson(localVersion, versionCode) && !TextUtils.isEmpty(versionCode)) {
                                versionText.setText(Html.fromHtml(versionContent));
                                newVersonTv.setText("v" + versionCode);
                                versionLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Log.e("~~~~", response.get("msg").toString());
                        }
                    } catch (PackageManager.NameNotFoundException e1) {
                        Log.e("JSONException", e1.getMessage());
                    } catch (JSONException e2) {
                        Log.e("Exception", e2.getMessage());
                    }
                },
                (VolleyError error) -> {
                }
        );
        findRequest.setTag("Enquirydown");
        HelperVolley.getInstance().getRequestQueue().add(findRequest);
    }

    /**
     * Removes every tab fragment except home and selects the home tab; performClick runs
     * synchronously, so its own show and hide transaction is committed before this removal one.
     */
    public void removeallfrag() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragmentXunpan.isAdded()) {
            transaction.remove(fragmentXunpan);
        }
        if (fragmentChatBox.isAdded()) {
            transaction.remove(fragmentChatBox);
        }
        if (fragmentSetting.isAdded()) {
            transaction.remove(fragmentSetting);
        }
        if (fragmentVoip.isAdded()) {
            transaction.remove(fragmentVoip);
        }
        mainpage.performClick();
        transaction.commit();
    }

    /**
     * 隐藏所有Fragment
     *
     * @param fragmentManager fragment管理者
     */
    private void hideAllFragment(FragmentManager fragmentManager) {
        // Hides whichever of the five fragments are visible in a single transaction;
        // commitAllowingStateLoss lets it run even after state has been saved, at the cost of that
        // change not being restored.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (!fragmentIndex.isHidden()) {
            transaction.hide(fragmentIndex);
        }
        if (!fragmentXunpan.isHidden()) {
            transaction.hide(fragmentXunpan);
        }
        if (!fragmentChatBox.isHidden()) {
            transaction.hide(fragmentChatBox);
        }
        if (!fragmentVoip.isHidden()) {
            transaction.hide(fragmentVoip);
        }
        if (!fragmentSetting.isHidden()) {
            transaction.hide(fragmentSetting);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * 添加Fragment
     *
     * @param fragmentManager 管理者
     * @param fragment        要添加的fragment
     * @param tag             标签
     */
    private void addFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        // Adds only when the fragment is neither attached nor already present under the tag, so a
        // second call with the same tag does nothing.
        if (!fragment.isAdded() && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // 在事务操作中，先执行下面这句，不影响操作。
            fragmentManager.executePendingTransactions();
            transaction.add(R.id.fragmentlinearlayout, fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 显示Fragment
     *
     * @param fragmentManager 管理者
     * @param fragment        要显示的fragment
     */
    private void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        // Shows the given fragment in its own transaction, allowing state loss.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The first argument is shown (added to the container on first use) and the other four are
     * hidden if attached, all in one commit; every tab passes its own fragment first and the rest
     * after it.
     */
    private void changeFragment(Fragment fragment, Fragment fragment1, Fragment fragment2, Fragment fragment3, Fragment fragment4) {
        FragmentTransaction ftr = getSupportFragmentManager().beginTransaction();
        // Each switch replaces the arguments with an empty Bundle.
        fragment.setArguments(new Bundle());
        if (!fragment.isAdded()) {
            ftr.add(R.id.fragmentlinearlayout, fragment);
        } else
            ftr.show(fragment);
        if (fragment1.isAdded()) {
            ftr.hide(fragment1);
        }
        if (fragment2.isAdded()) {
            ftr.hide(fragment2);
        }
        if (fragment3.isAdded()) {
            ftr.hide(fragment3);
        }
        if (fragment4.isAdded()) {
            ftr.hide(fragment4);
        }
        ftr.commit();
    }

    /**
     * The receiver is registered on the first resume and left registered across pauses;
     * MobclickAgent pairs onResume with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("main", "onresume");
        if (myReceiver == null) {
            registerReceiver();
        }
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);       //统计时长
    }

    public void onEventMainThread(Evebusmsg msg) {
        int s = msg.getMsg();
    }

    /**
     * Undoes onCreate's registrations and cancels the three tagged requests; the signature request
     * has no tag, so these cancellations do not cover it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver();
        imServiceConnector.disconnect(this);

        HelperVolley.getInstance().getRequestQueue().cancelAll("qunzuContactList");
        HelperVolley.getInstance().getRequestQueue().cancelAll("main");
        HelperVolley.getInstance().getRequestQueue().cancelAll("Enquirydown");
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // On loss it only clears isconect; on regain it refetches the user signature when logged
        // in, and logs back in to IM only if a loss was seen first.
        myReceiver = new ConnectionChangeReceiver() {
            @Override
            public void noConnection() {
                super.noConnection();
                isconect = false;
            }

            @Override
            public void isConnection() {
                super.isConnection();
                if (Util.isLoinged()) {
                    initSignStringRequest();
                }
                // loginEcerIm uses the stored service reference, which is set in
                // onIMServiceConnected and cleared to null on a kick-out.
                if (!isconect) {
                    loginEcerIm(imService);
                    isconect = true;
                }
            }
        };
        registerReceiver(myReceiver, intentFilter);
    }

    /**
     * 注销广播
     */
    private void unregisterReceiver() {
        // Guarded because onDestroy can run without onResume ever having registered the receiver.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    /**
     * 从网络请求签名
     */
    private void initSignStringRequest() {
        // Requests the user's signature for the cached username and uid; the body is either a
        // plain signature string or a JSON error.
        String username = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
        MyStringObjectRequest userSigRequest = new MyStringObjectRequest("https://api.bbs.example/index.php?r=userInfo/GetUserSig&username=" + username
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                userSigString -> {
                    Log.e("MainActivity", "UserSig response received");
                    // Any body containing the text "result" is treated as an error: the result and
                    // msg are stored and msg is shown as a toast, while the stored signature is
                    // left unchanged.
                    if (userSigString.contains("result")) {
                        JSONObject response = null;
                        try {
                            response = new JSONObject(userSigString);
                            if (response.has("result")) {
                                responseMeg.setResult(response.getString("result"));
                                if (response.has("msg"))
                                    responseMeg.setMsg(response.getString("msg"));
                                managerToast.getCustomToast(responseMeg.getMsg()).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // For example, a body with no "result" text becomes userSig as a whole,
                        // unparsed.
                        userSig = userSigString;
                    }
                },
                (VolleyError error) -> {
                });

        HelperVolley.getInstance().getRequestQueue().add(userSigRequest);
    }

    /**
     * Reads the cached base user JSON and applies its result: 1 stores the token, service start
     * and end times and user level, then loads the index data; -1 drops the token; -2 and any
     * other result keep the default title.
     */
    private void initMaoyitong() {
        if (LocalApplication.cache.getAsObject("USER") == null) {
            return;
        }

        // A missing or malformed cached string makes the JSONObject constructor throw, and the
        // exception is only printed.
        String userBaseJson = LocalApplication.cache.getAsString("maoytBase");
        JSONObject responseJson = null;
        int result;
        try {
            responseJson = new JSONObject(userBaseJson);
            result = responseJson.getInt("result");
            if (result == 1) {
                JSONObject maoytDataJson = responseJson.getJSONObject("data");
                LocalApplication.cache.put(ParentActivity.USERTOKEN, maoytDataJson.getString("token"));
                LocalApplication.cache.put("serverStartTime", maoytDataJson.getString("service_start_time"));
                LocalApplication.cache.put("serverEndTime", maoytDataJson.getString("service_end_time"));
                // The level is read from the top-level object, not from data; level 1 selects the
                // first title and any other level or a missing level selects the default one.
                if (responseJson.has("level")) {
                    int level = responseJson.getInt("level");
                    LocalApplication.cache.put("userType", Integer.valueOf(level));
                    if (level == 1) {
                        enquerTitle = "示例通";
                    } else {
                        enquerTitle = "旺站";
                    }
                } else {
                    enquerTitle = "旺站";
                }
                getMaoytData();
            } else if (result == -1) {
                LocalApplication.cache.remove(ParentActivity.USERTOKEN);
                enquerTitle = "旺站";
            } else if (result == -2) {
                enquerTitle = "旺站";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the enquiry tab label to the first title only while the default title is active;
     * calling it again does nothing.
     */
    public void setDingdanTab() {
        if (enquerTitle.equals("旺站")) {
            enquerTitle = "示例通";
            enquirypagetext.setText("示例通");
        }
    }

    /**
     * Title for the enquiry tab, chosen in initMaoyitong from the user level.
     */
    private String enquerTitle = "旺站";

    /**
     * Loads the index data with the cached token; the whole response is cached first, and the
     * parts are parsed only when result is 0.
     */
    private void getMaoytData() {
        MyJsonObjectRequest maoytIndexRequest = new MyJsonObjectRequest(StringUtil.INDEXURL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null,
                (final JSONObject response) -> {
                    // The response is cached as is, even when result is not 0.
                    LocalApplication.cache.put("MAINPAGEOBJECT", response);
                    try {
                        // Success here is 0, unlike the base user data, where success is 1.
                        if (response.getInt("result") == 0) {
                            if (response.has("data")) {
                                JSONObject mainPageObject = response.getJSONObject("data");
                                if (mainPageObject.has("user")) {
                                    JSONObject userInfo = new JSONObject(mainPageObject.get("user").toString());
                                    LocalApplication.cache.put("USERINFO", userInfo);
                                    LocalApplication.cache.put("WEBIM", userInfo.get("webim").toString());
                                }
                                // The unread enquiry count goes into the settings preferences so
                                // other screens can read it without this response.
                                if (mainPageObject.has("inquiry_purchase_unread_total")) {
                                    int num = mainPageObject.getInt("inquiry_purchase_unread_total");
                                    SharedPreferences mPreferences = ManagerSharedpreferences.getInstance().getPreferencesSetting(MainActivity.this);
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    editor.putInt("inquiry_purchase_unread_total", num);
                                    editor.apply();
                                }
                                if (mainPageObject.has("company")) {
                                    JSONObject comInfo = new JSONObject(mainPageObject.get("company").toString());
                                    LocalApplication.cache.put("COMPANYINFO", comInfo);
                                    if (comInfo.has("domain")) {
                                        LocalApplication.cache.put(StringUtil.CACHECOMPANYDOMAIN, comInfo.getString("domain"));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "index data parse failed", e);
                    }
                },
                (VolleyError error) -> {
                });

        maoytIndexRequest.setTag("main");
        HelperVolley.getInstance().getRequestQueue().add(maoytIndexRequest);
    }

    /**
     * Back first closes a non-forced update dialog; otherwise two presses within CLICKTIME exit
     * the app, for example presses at 10000 ms and 11500 ms are 1500 ms apart and exit, while a
     * gap of 2500 ms only shows the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (versionLayout.getVisibility() == View.VISIBLE) {
                // During a forced update, back does not close the dialog and goes on to the
                // double-press exit check.
                if (mustUpdate == 1) {
                } else {
                    versionLayout.setVisibility(View.GONE);
                    return true;
                }
            }
            // 获取本次按键时间
            long secondTime = System.currentTimeMillis();

            // firstTime starts at 0, so the first press always takes this branch and only records
            // its time.
            if (secondTime - firstTime > CLICKTIME) {// 如果两次按键时间间隔大于CLICKTIME，则不退出
                Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;// 更新firstTime
                return true;
            } else {// 两次按键小于CLICKTIME时，退出应用
                // The exit runs in the badge callback, after BadgeUtils reports it has finished.
                BadgeUtils.showBadge(new BadgeUtils.OnSetBadgeFinishListener() {
                    @Override
                    public void onFinish() {
                        //获取ActivityManager
                        ActivityManager mAm = (ActivityManager) MainActivity.this.getSystemService(ACTIVITY_SERVICE);
                        //获得当前运行的进程
                        List<ActivityManager.RunningAppProcessInfo> taskList = mAm.getRunningAppProcesses();
                        // Kills the other processes of this app, whose process names contain the
                        // package name, but not its own; its own process is killed last, after
                        // finish().
                        for (ActivityManager.RunningAppProcessInfo procInfo : taskList) {
                            //根据进程的信息获取当前进程的名字
                            UtilLog.i("MainActivity", procInfo.processName);
                            //遍历所有应用程序，如果它的进程名字包含"com.obtania.forummaoyt"字符串
                            if (!TextUtils.isEmpty(procInfo.processName) && procInfo.processName.contains("com.obtania.forummaoyt") && procInfo.processName.length() > 20 && procInfo.pid != android.os.Process.myPid()) {
                                //杀死该应用进程
                                android.os.Process.killProcess(procInfo.pid);
                            }
                        }
                        MainActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        }
        // Reached after the exit path too, so the back key also goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request 0 returns a picked or captured head image; request 11 returns from the login or meet
     * screen opened in onCreate or by a tab click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("main", requestCode + "..");
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // When the result carries no data, the URI stored in UtilPicture.imageUri is
                    // used instead.
                    Uri uri = data != null ? data.getData() : UtilPicture.imageUri;
                    fragmentSetting.doFragmentSettingHeadImage(uri);
                }
                break;
            // Repeats the logged-in setup from initData and saves the "isfresh" flag; nothing
            // happens if the user is still not logged in.
            case 11:
                if (Util.isLoinged()) {
                    initMaoyitong();
                    initSignStringRequest();
                    SharePreferencesUtil.getInstance().savaKeyValue("isfresh", true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Waits 600 ms on a background thread, then clicks the tab for index on the main thread; index
     * 1 and 2 both select friendpage, and values outside 1 to 4 do nothing.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            switch (index) {
                case 1:
                    friendpage.performClick();
                    break;
                case 2:
                    friendpage.performClick();
                    break;
                case 3:
                    enquirypage.performClick();
                    break;
                case 4:
                    settingpage.performClick();
                    break;
            }
        }
    }

    /**
     * Reads the total unread count from the IM service, updates the chat badge and saves the count
     * under "imUnreadNum"; with no service it only logs.
     */
    private void showUnreadMessageCount() {
        long totalnumlong;
        if (imService != null) {
            int totalnum = imService.getUnReadMsgManager().getTotalUnreadCount();
            totalnumlong = totalnum;
            setnumforchat(totalnumlong);
            SharePreferencesUtil.getInstance().savaKeyValue("imUnreadNum", totalnum);
        } else {
            logger.e("totalnumlong=null");
        }
    }

    /**
     * A count of 0 hides the badge, 150 shows "99+", and 42 shows "42".
     */
    public void setnumforchat(long totalnumlong) {
        if (totalnumlong != 0) {
            messageUnreadLayout.setVisibility(View.VISIBLE);
            if (totalnumlong > 99) {
                messageUnreadTv.setText("99+");
            } else {
                messageUnreadTv.setText(String.valueOf(totalnumlong));
            }
        } else {
            messageUnreadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Launch flag read in onCreate; onNewIntent reads its own flag and does not store it here.
     */
    String flag;

    /**
     * Same flag and extra handling as onCreate, except that typevodice is not read, index is
     * always reset (to 0 when absent), and jump() runs at once instead of waiting for the IM
     * login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newFlag = intent.getStringExtra("flag");
        if ("NOTIFICATION".equals(newFlag)) {
            new onTIMNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("onlineMarking".equals(newFlag)) {
            new onMarkingNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("REGISTER".equals(newFlag)) {
            new onRegisterSuccess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if ("voip".equals(newFlag) || intent.getBooleanExtra("voip", false)) {
            new Voip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A missing index resets the field to 0, so a tab number from an earlier intent is not
        // reused.
        index = intent.getIntExtra("index", 0);
        if (index != 0)
            new FinishRefresh().execute();

        if (intent.hasExtra("notifyType")) {
            notifyType = intent.getStringExtra("notifyType");
            if (intent.hasExtra("fid")) {
                notifyId = intent.getStringExtra("fid");
            }
            if (intent.hasExtra("notifySubId")) {
                notifySubId = intent.getStringExtra("notifySubId");
            }
            if (intent.hasExtra("id")) {
                new_inquiry_id = intent.getStringExtra("id");
            }
        }
        if (intent.hasExtra("TID")) {
            tid = intent.getStringExtra("TID");
        }
        if (intent.hasExtra("page")) {
            page = intent.getStringExtra("page");
        }
        if (intent.hasExtra("pid")) {
            pid = intent.getStringExtra("pid");
        }
        if (intent.hasExtra("IID")) {
            iid = intent.getStringExtra("IID");
        }
        if (intent.hasExtra("lable")) {
            labletype = intent.getIntExtra("lable", 1);
        }

        jump();
    }

    /**
     * Opens at most one target, in priority order: notifyType, then a thread id (tid), then an
     * enquiry id (iid); each branch clears its own trigger field so the same jump does not repeat.
     */
    private void jump() {
        if (!TextUtils.isEmpty(notifyType)) {
            // Known types are "1", "2", "3", "5", "7", "100" and "101"; any other non-empty type
            // opens nothing and stays set.
            if ("1".equals(notifyType)) {
                Intent fsDesc = new Intent(MainActivity.this, MainNextActivity.class);
                fsDesc.putExtra("fid", notifyId);
                // Integer.valueOf throws NumberFormatException for a non-numeric id; the default
                // "0" parses to 0.
                fsDesc.putExtra("index", Integer.valueOf(notifySubId));
                notifyType = "";
                startActivity(fsDesc);
            } else if ("2".equals(notifyType)) {
                notifyType = "";
                Intent fsWriting = new Intent(MainActivity.this, NewFsActivity.class);
                startActivity(fsWriting);
            } else if ("3".equals(notifyType)) {
                notifyType = "";
                Intent intent = new Intent(MainActivity.this, MemberDescActivity.class);
                intent.putExtra("uid", notifyId);
                intent.putExtra("flag", "FRIEND");
                startActivity(intent);
            } else if ("5".equals(notifyType)) {
                notifyType = "";
                Intent mineRoom = new Intent(MainActivity.this, UserdataActivity.class);
                startActivity(mineRoom);
            } else if ("7".equals(notifyType)) {
                notifyType = "";
                Intent mianInquiry = new Intent(MainActivity.this, MaoytActivity.class);
                mianInquiry.putExtra("index", 2);
                startActivity(mianInquiry);
            } else if ("100".equals(notifyType)) {
                notifyType = "";
                Intent hitCardIntent = new Intent(MainActivity.this, HitCardActivity.class);
                startActivity(hitCardIntent);
            } else if ("101".equals(notifyType)) {
                notifyType = "";
                Intent enquiryDetailActivity = new Intent(MainActivity.this, XunpanDetailsActivity.class);
                // The enquiry id must be numeric; the default "0" opens the details screen with id
                // 0.
                enquiryDetailActivity.putExtra("id", Integer.valueOf(new_inquiry_id));
                startActivity(enquiryDetailActivity);
            }
        } else if (!TextUtils.isEmpty(tid)) {
            Intent noteDescActivity = new Intent(MainActivity.this, NoteDescActivity.class);
            noteDescActivity.putExtra("page", page);
            noteDescActivity.putExtra("TID", tid);
            noteDescActivity.putExtra("pid", pid);
            tid = "";
            startActivity(noteDescActivity);
        } else if (!TextUtils.isEmpty(iid)) {
            Intent inquiryIntent = new Intent(MainActivity.this, EnquiryDetailActivity.class);
            inquiryIntent.putExtra("IID", iid);
            // labletype defaults to 1 when no "lable" extra arrived.
            inquiryIntent.putExtra("lable", Integer.valueOf(labletype));
            inquiryIntent.putExtra("isPush", "1");
            iid = "";
            startActivity(inquiryIntent);
        }
    }

    /**
     * Sleeps 100 ms on the pool executor, then selects the chat tab on the main thread.
     */
    private class onTIMNotification extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            chatpage.performClick();
        }
    }

    /**
     * Same 100 ms delay, then opens the enquiry activity at its index 2.
     */
    private class onMarkingNotification extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startActivity(new Intent(MainActivity.this, MaoytActivity.class).putExtra("index", 2));
        }
    }

    /**
     * Same 100 ms delay, then selects the settings tab.
     */
    private class onRegisterSuccess extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            settingpage.performClick();
        }
    }

    /**
     * Same 100 ms delay, then selects the enquiry tab.
     */
    private class Voip extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            enquirypage.performClick();
        }
    }

    /**
     * 收到音视频通话请求时打开通话界面
     *
     * @param event
     */
    public void onEventMainThread(MessageEvent event) {
        // Only call requests are acted on: other events or call statuses fall through with no
        // effect.
        MessageEvent.Event type = event.getEvent();
        switch (type) {
            case VIDEO_NOTICE_SUCESS:
                IMMessage.IMAudioVideoCall imAudioVideoCall = (IMMessage.IMAudioVideoCall) event.object;

                IMBaseDefine.AVCallStatus callStatus = imAudioVideoCall.getStatus();
                IMBaseDefine.StreamType streamType = imAudioVideoCall.getStreamType();
                switch (callStatus) {
                    case REQUEST:
                        // A VIDEO stream type enables video; any other stream type opens a voice
                        // call.
                        boolean videoEnable = streamType == IMBaseDefine.StreamType.VIDEO ? true : false;
                        // A single-user session maps to 1 and every other session type to 2, the
                        // same codes the chat keys use.
                        int sessionType = imAudioVideoCall.getSessionType() == IMBaseDefine.SessionType.SESSION_TYPE_SINGLE ? 1 : 2;
                        callSingle(this, Utils.wssUrl, String.valueOf(imAudioVideoCall.getRoomId())
                                , videoEnable, imAudioVideoCall.getEventId(), sessionType, imAudioVideoCall.getFromUserId(), "", event.getFlag());
                        break;
                }
                break;
        }
    }

    /**
     * 视频通话
     *
     * @param context
     * @param url
     * @param roomID
     * @param videoEnable
     * @param eventId
     * @param sessionType
     * @param toId
     * @param name
     * @param appId
     */
    private void callSingle(Activity context, String url, String roomID,
                            boolean videoEnable, int eventId, int sessionType, int toId, String name, int appId) {
        // An empty url is replaced with the default, but only roomID and the other values are
        // passed to the call screen.
        if (TextUtils.isEmpty(url)) {
            url = Utils.wssUrl;
        }
        // roomID comes from String.valueOf of an int, so parseInt returns the same room id.
        ChatSingleActivity.openActivity(context, videoEnable, appId,
                eventId, Integer.parseInt(roomID), sessionType, toId, false, name);
    }

    /**
     * Login to the msg_server
     */
    private void loginEcerIm(IMService imService) {
        // Logs in to the message server with the cached username and numeric uid; Integer.valueOf
        // throws NumberFormatException if the uid is not numeric, and nothing happens when no user
        // is logged in.
        if (Util.isLoinged()) {
            String username = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
            String password = "YOUR_IM_PASSWORD_PREFIX" + username;
            String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
            imService.getLoginManager().login(username, password, Integer.valueOf(uid));
        }
    }

    /**
     * Login to the FbServer
     */
    private void loginFbMessenger() {
        // Needs a connected IM service, because imService is dereferenced directly.
        imService.getLoginManager().loginFbServer();
    }

    /**
     * LoginEvent
     *
     * @param event
     */
    public void onEventMainThread(LoginEvent event) {
        // Login states reported by the IM login manager; a successful login registers the device
        // token for app id 10007, replays any pending push jump and clears the app-wide
        // disconnected flag.
        logger.e("LoginEvent " + event);
        switch (event) {
            case LOCAL_LOGIN_SUCCESS:
            case LOGIN_OK:
                uploadDevice(10007);
                pushJumpEchat();
                LocalApplication.ecerimisbreak = false;
                break;

            // The device token is also sent while login is still in progress, so it may be sent
            // twice in one login.
            case LOGINING:
                uploadDevice(10007);
                break;

            case LOGIN_AUTH_FAILED:
            case LOGIN_INNER_FAILED:
                onLoginFailure(event);
                break;
            // Notification setting from the server: event _0 enables notifications and _1 disables
            // them.
            case GET_PUSH_NOTIFY_SUCCESS_0:
            case GET_PUSH_NOTIFY_SUCCESS_1:
                SharedPreferences mPreferences = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);
                SharedPreferences.Editor editor = mPreferences.edit();
                if (event == LoginEvent.GET_PUSH_NOTIFY_SUCCESS_0) {
                    //Do not block push
                    editor.putBoolean("SETTINGNOTIFY", true);
                } else {
                    //block push
                    editor.putBoolean("SETTINGNOTIFY", false);
                }
                editor.apply();
                break;
        }
    }

    /**
     * 提交设备信息
     *
     * @param appId
     */
    private void uploadDevice(int appId) {
        // Maps the push channel to a flag code: Huawei is 1, Xiaomi is 2, and any other channel
        // ends up as 3 after the 4 is remapped below.
        int chValue;
        if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
            chValue = 1;
        } else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
            chValue = 2;
        } else {
            chValue = 4;
        }
        String deviceToken = StringUtil.getDeviceToken();
        if (4 == chValue) {
            chValue = 3;
        }
        // Without a vendor token, a token of the form "android:" plus the IM login id is sent
        // instead, for example "android:1234".
        if (TextUtils.isEmpty(deviceToken)) {
              deviceToken = "android:" +  String.valueOf(imService.getLoginManager().getLoginId());
              logger.e("jiguang", "" + imService.getLoginManager().getLoginId());
        }

        // PushFlag.valueOf(int) resolves the code to the protobuf enum value with that number.
        imService.getLoginManager().reqDeviceToken(deviceToken, IMBaseDefine.PushFlag.valueOf(chValue), appId);
    }

    private void onLoginFailure(LoginEvent event) {
        UtilLog.e("login#onLoginError -> errorCode:%s", event.name());
    }

    public void onEventMainThread(PushEvent event) {
        logger.e("PushEvent " + event.getEvent());
        // A shield, sound or vibrate value of 0 turns that setting on, 1 turns it off, and any
        // other value leaves the stored preference as it was.
        switch (event.getEvent()) {
            case GET_PUSH_NOTIFY_SUCCESS:
                SharedPreferences mPreferences = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);
                SharedPreferences.Editor editor = mPreferences.edit();

                //msg_i
                if (event.getShield() == 0) {
                    //Do not block push
                    editor.putBoolean("SETTINGNOTIFY", true);
                } else if (event.getShield() == 1) {
                    //block push
                    editor.putBoolean("SETTINGNOTIFY", false);
                }
                logger.e("getShield= " + event.getShield());
                //sound_i
                if (event.getSound() == 0) {
                    editor.putBoolean("SETTINGSOUND", true);
                } else if (event.getSound() == 1) {
                    editor.putBoolean("SETTINGSOUND", false);
                }
                logger.e("getSound= " + event.getSound());
                //vibrate_i
                if (event.getVibrate() == 0) {
                    editor.putBoolean("SETTINGVIBRATION", true);
                } else if (event.getVibrate() == 1) {
                    editor.putBoolean("SETTINGVIBRATION", false);
                }
                logger.e("getVibrate= " + event.getVibrate());

                editor.apply();

                break;
            default:
                break;
        }
    }

    static final int GETCOINSBYDAKA_REQUESTCODE = 1;
    static final int GETCOINSBYDAKA_RESULETCEDE = 1001;

    /**
     * Any change to the read or unread state, including the initial unread list, refreshes the
     * chat tab badge.
     */
    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        switch (event.event) {
            case SESSION_READED_UNREAD_MSG:
            case SESSION_READED_UNREAD_FB_MSG:
            case UNREAD_MSG_LIST_OK:
            case UNREAD_MSG_RECEIVED:
                showUnreadMessageCount();
                break;
        }
    }


    /**
     * A kick-out drops the service reference, resets the kick-out flag, clears the friend map and
     * logs out; the connection events only update the app-wide disconnected flag.
     */
    public void onEventMainThread(SocketEvent event) {
        logger.e("SocketEvent " + event);
        switch (event) {
            case LOGIN_OTHER:
                if (imService == null) {
                    return;
                }
                // A LOGIN_OTHER event is ignored unless the login manager also reports a kick-out.
                if (imService.getLoginManager().isKickout()) {
                    imService = null;
                    logger.e("账号在别处登录");
                    IMLoginManager.instance().setKickout(false);
                    LocalApplication.friendMap.clear();
                    LocalApplication.Logout();
                }
                break;
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
                LocalApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                LocalApplication.ecerimisbreak = false;
                break;
        }
    }

    /**
     * Listener PriorityEvent
     *
     * @param event
     */
    public void onEventMainThread(PriorityEvent event) {
        // Shows a notification for each received message when notifications are enabled, which is
        // also the default when the setting has never been stored.
        logger.e("PriorityEvent " + event.event);
        switch (event.event) {
            case MSG_RECEIVED_MESSAGE:
                MessageEntity entity = (MessageEntity) event.object;

                SharedPreferences mPreferences = ManagerSharedpreferences.getInstance().getPreferencesSetting(this);

                Boolean notifyTag = mPreferences.getBoolean("SETTINGNOTIFY", true);
                boolean isNotify = Boolean.valueOf(notifyTag);
                if (isNotify) {
                    // Single chats (session type 1) always notify; for other types the session's
                    // push shield status is checked.
                    if (entity.getSessionType() == 1) {
                        UtilEcerIMPush.PushNotify(entity, this);
                    } else {
                        if (imService != null) {
                            try {
                                // The group session key is built as 2_toId_10007; if no such
                                // session exists, no notification is shown.
                                SessionEntity sessionEntity = imService.getSessionManager().getSession("2_" + entity.getToId() + "_10007");
                                if (sessionEntity != null) {
                                    // A missing shield status notifies, and so does any value
                                    // other than 1.
                                    if (sessionEntity.getPushshieldstatus() == null) {
                                        UtilEcerIMPush.PushNotify(entity, this);
                                    } else if (1 != sessionEntity.getPushshieldstatus()) {
                                        UtilEcerIMPush.PushNotify(entity, this);
                                    }
                                }


                            } catch (NullPointerException e) {
                                e.getMessage();
                            }
                        } else {
                            // Without an IM service the shield status cannot be checked, so the
                            // notification is shown.
                            UtilEcerIMPush.PushNotify(entity, this);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * Listener ReconnectEvent
     *
     * @param event
     */
    public void onEventMainThread(ReconnectEvent event) {
        // A failed reconnect only shows a toast.
        logger.e("ReconnectEvent " + event);
        switch (event) {
            case CONNECT_SERVER_FAIL:
                Toast.makeText(this, "登录失败，请稍后再试!", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Holds the number last received from a TEL_PHONE_NUMBER event, or a value set through the
     * setter.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Only TEL_PHONE_NUMBER events are acted on; they replace the stored number.
     */
    public void onEventMainThread(StringEvent event) {
        Log.e("wwwww1", "   " + event.getEvent() + "   " + event.getString());
        switch (event.getEvent()) {
            case TEL_PHONE_NUMBER:
                phoneNumber = event.getString();
                break;
        }

    }

    public void onEventMainThread(ToflushMainactivitydata toflushMainactivitydata) {
    }


}
