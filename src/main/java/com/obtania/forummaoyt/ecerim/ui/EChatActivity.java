/*
 * Runs the chat screen for one session, either one-to-one or group, chosen by the session key and
 * peer id in the launching intent. onCreate reads the intent, builds the views and the
 * EchatAdapter, then binds IMService. Once it is bound, initData fills in the peer header and
 * cached history from the local database is shown; the newest messages are then requested from the
 * server and replace that history when GET_NEW_MSG_OBTAIN arrives. Outgoing text, emoji phrases,
 * common phrases, camera photos, picked images and files are built from the shared loginUser,
 * peerEntity, eventId and flag, added to the adapter at once and sent through the message manager,
 * whose ACK and upload events later update each item. Incoming messages arrive as PriorityEvents
 * on the posting thread and reach the main thread through uiHandler, while the other EventBus
 * events are handled on the main thread.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.DB.sp.SystemConfigSp.SysCfgDimension;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBaseDefine.StreamType;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bradanex.protobuf.utils.CommonUtil;
import com.bradanex.protobuf.utils.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ecerim.adapter.EchatAdapter;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PickPhotoActivity;
import com.obtania.forummaoyt.ui.activity.QunZuDetailActivity;
import com.obtania.forummaoyt.ui.widget.MaoytEmoGridView;
import com.obtania.forummaoyt.ui.widget.MaoytEmoGridView.OnMaoytEmoGridViewItemClick;
import com.obtania.forummaoyt.util.SoftKeyBroadManager;
import com.obtania.forummaoyt.util.SoftKeyBroadManager.SoftKeyboardStateListener;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own pull-to-refresh listener (only pull-down loads anything), the click
 * listener for the input bar and call buttons, and the TextWatcher for the message box.
 */
public class EChatActivity extends ParentActivity
        implements PullToRefreshBase.OnRefreshListener2<ListView>,
        OnClickListener, TextWatcher {

    int rootBottom = Integer.MIN_VALUE;
    /**
     * Pixel height last stored in SystemConfigSp for the current input method, or 0 when none is
     * stored. When it is non-zero, the emoji panel can be sized to it, and focusing the message
     * box switches the window to SOFT_INPUT_ADJUST_NOTHING.
     */
    int keyboardHeight = 0;

    private PullToRefreshListView lvPTR = null;
    private EditText messageEdt = null;
    private TextView sendBtn = null;
    private ImageView addEmoBtn = null;
    private MaoytEmoGridView emoGridView = null;
    private InputMethodManager inputManager = null;
    private SharedPreferences sp;
    private EchatAdapter adapter = null;
    private Thread audioRecorderThread = null;
    private Dialog soundVolumeDialog = null;
    private AlbumHelper albumHelper = null;
    /**
     * Image buckets of the device album; stays null until storage access allows initAlbumHelper to
     * load them.
     */
    private List<ImageBucket> albumList = null;
    private IMService imService;
    private UserEntity loginUser;
    private PeerEntity peerEntity;
    private int peerType;
    private Logger logger = Logger.getLogger(EChatActivity.class);
    /**
     * Session key from the intent, split on "_" to choose between one-to-one and group, and
     * compared with each received message's key to filter incoming traffic.
     */
    private String currentSessionKey;
    private boolean isGroup = false;
    private int historyTimes = 0;
    /**
     * Each instance of this activity has its own handler, so onEvent posts to the handler of the
     * instance that received the event.
     */
    private Handler uiHandler;
    /**
     * Number of newest messages that getMsgs asks the server for.
     */
    private static final int cnt = 20;
    private String takePhotoSavePath = "";
    /**
     * Event id from the intent, kept as a string and parsed with Integer.valueOf whenever a
     * message, read mark, history request or call is built, so it must hold a decimal integer.
     */
    private String eventId = "0";
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    /**
     * Peer id from the intent as a decimal string: a user's peer id for one-to-one chats, or the
     * key into LocalApplication.groupMap for groups.
     */
    private String pid = "";
    /**
     * The intent's "flag" extra, 0 if absent. It is stamped on every outgoing message and request,
     * and history and new-message events are applied only when their flag equals it. The value
     * 10007 changes the user lookup, the header tap target and the message type background.
     */
    private int flag = 0;
    /**
     * Set from the storage permission answer; while false, the picture button only shows a toast.
     * It starts true, so a tap before any answer still reaches the album check.
     */
    private boolean isCanSendPic = true;
    /**
     * When equal to "1", every send path (send button, keyboard send action, camera photo, picked
     * images, files) stops with a toast instead of sending.
     */
    private String shieldStatus = "";
    private boolean isfrompush = false;
    /**
     * Optional "latestMsgId" intent extra, parsed and passed to getGroupHistoryMsg when the
     * service connects.
     */
    private String latestMsgId = "0";
    /**
     * Passed on to the call screen for voice and video calls.
     */
    private String email;

    /**
     * Setup that needs the service runs from onIMServiceConnected, not from onCreate.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("EChatActivity#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            // initData must come first: it sets loginUser and peerEntity and clears the adapter,
            // which the two loads below then fill.
            initData();
            // Cached history from the local database is shown first. getMsgs then asks the server
            // for the newest messages, and their GET_NEW_MSG_OBTAIN reply clears the adapter and
            // replaces this cached view.
            getGroupHistoryMsg(Integer.valueOf(latestMsgId), 1);
            getMsgs();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };


    /**
     * Order matters. findViews must precede initGetIntent, which sets icon visibility.
     * initGetIntent must precede initViews, because the adapter is built from isGroup, pid and
     * flag. The adapter must exist before connect, since onIMServiceConnected clears and fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_e_chat);
        findViews();

        View decorView = getWindow().getDecorView();
        // Watches the decor view for the soft keyboard opening, so the emoji and phrase panels can
        // be closed when it appears.
        softKeyBroadManager = new SoftKeyBroadManager(decorView);
        softKeyBroadManager.addSoftKeyboardStateListener(softKeyboardStateListener);

        initGetIntent();
        initViews();
        initAudioHandler();
        initSoftInputMethod();
        initEmo();
        initAlbumHelper();
        imServiceConnector.connect(this);
        // In greenrobot EventBus, priority 100 makes this screen receive events ahead of
        // subscribers registered with the default priority of 0.
        EventBus.getDefault().register(this, 100);
    }

    private CharAvatarView headerpic;
    private TextView nameTv;
    private ImageView backIv, voiceIv, videoIv,groupIv, cameraIv, pictureIv, termeryIv;
    private LinearLayout commonLayout;
    private ListView commonLv;
    private LinearLayout emoLayout;
    private ImageView messageType;
    private TextView loctaionTv;


    private void findViews() {
        headerpic = findViewById(R.id.header_pic);
        nameTv = findViewById(R.id.name_tv);
        backIv = findViewById(R.id.back_iv);
        voiceIv = findViewById(R.id.voice_iv);
        videoIv = findViewById(R.id.video_iv);
        groupIv = findViewById(R.id.group_iv);
        cameraIv = findViewById(R.id.carmera_iv);
        pictureIv = findViewById(R.id.pic_iv);
        termeryIv = findViewById(R.id.terminol_iv);
        commonLayout = findViewById(R.id.common_layout);
        commonLv = findViewById(R.id.common_lv);
        lvPTR = findViewById(R.id.message_list);
        addEmoBtn = findViewById(R.id.show_emo_btn);
        sendBtn = findViewById(R.id.send_message_btn);
        messageEdt =  findViewById(R.id.message_text);
        emoLayout =  findViewById(R.id.emo_layout);
        messageType = findViewById(R.id.message_type);
        loctaionTv = findViewById(R.id.loctaion);
    }
    /**
     * Resets the list, resolves the login user and peer, marks the session read for this event,
     * and fills the header from the cached user or group. When the user is not cached yet, it
     * requests the user's details from the server.
     */
    private void initData() {
        historyTimes = 0;
        adapter.clearItem();
        ImageMessage.clearImageMessageList();
        loginUser = imService.getLoginManager().getLoginInfo();
        // peerEntity is only built here, from the session key: part 0 is parsed as the peer type
        // and part 1 as the peer id. The anonymous subclass returns the peerType field from
        // getType.
        if (peerEntity == null) {
            String[] session = EntityChangeEngine.spiltSessionKey(currentSessionKey);
            peerType = Integer.parseInt(session[0]);
            int peerEntityId = Integer.parseInt(session[1]);
            peerEntity = new PeerEntity() {
                @Override
                public int getType() {
                    return peerType;
                }
            };
            peerEntity.setPeerId(peerEntityId);
        }
        adapter.setImService(imService, loginUser);
        if(imService!=null) {
            // Marks the session's unread messages as read for the intent's event id, which is 0
            // when the extra is absent.
            imService.getUnReadMsgManager().readUnreadSessionByEventId(currentSessionKey,Integer.valueOf(eventId));
        }

        if (flag == 10007) {
            messageType.setBackgroundResource(R.mipmap.sign_website);
        }

        // Peer type 1 is a single user; any other type is handled as a group looked up by pid.
        if (peerType == 1) {

            if (imService!= null && imService.getDbInterface().openHelper != null) {
                // pid is parsed as the user's peer id, so a non-numeric pid throws
                // NumberFormatException here.
                final UserEntity user = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
                if (user != null) {
                    // The location line is made visible only for flag 10007, but its text is set
                    // either way, blank when the user has no address.
                    if (flag == 10007) {
                        loctaionTv.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(user.getUserAddress())) {
                        loctaionTv.setText(user.getUserAddress());
                    } else {
                        loctaionTv.setText("");
                    }

                    // With an avatar URL, Glide loads it center-cropped, and the target wraps the
                    // bitmap in a circular drawable before showing it.
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        Glide.with(this).load(user.getAvatar()).asBitmap().centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                headerpic.setImageDrawable(circularBitmapDrawable);
                            }
                        });

                        // The name falls back from main name to real name to the literal "unkonw".
                        // The same chain is repeated in the no-avatar branch and in the
                        // UserInfoEvent handler.
                        if (!TextUtils.isEmpty(user.getMainName())) {
                            nameTv.setText(user.getMainName());
                        } else if (!TextUtils.isEmpty(user.getRealName())) {
                            nameTv.setText(user.getRealName());
                        } else {
                            nameTv.setText("unkonw");
                        }

                        // A "#buyer" marker anywhere in the name is removed before display; for
                        // example "Ann#buyer" becomes "Ann".
                        if (nameTv.getText().toString().contains("#buyer")) {
                            String name = nameTv.getText().toString().replace("#buyer", "");
                            nameTv.setText(name);
                        }

                    } else {
                        if (!TextUtils.isEmpty(user.getMainName())) {
                            nameTv.setText(user.getMainName());
                        } else if (!TextUtils.isEmpty(user.getRealName())) {
                            nameTv.setText(user.getRealName());
                        } else {
                            nameTv.setText("unkonw");
                        }

                        // Without an avatar, the display name text is given to the header view's
                        // setText instead of an image.
                        if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                            headerpic.setText(nameTv.getText().toString());
                        }

                        if (nameTv.getText().toString().contains("#buyer")) {
                            String name = nameTv.getText().toString().replace("#buyer", "");
                            nameTv.setText(name);
                        }
                    }
                }
                else {
                    if (imService == null) {
                        return;
                    }
                    // The user is not cached, so details are requested for this one id. A
                    // USER_INFO_UPDATE or FB_USER_INFO_UPDATE event later makes
                    // onEventMainThread(UserInfoEvent) look the user up again and redraw the
                    // header.
                    ArrayList<Integer> idList = new ArrayList<>();
                    idList.add(Integer.valueOf(pid));

                    // Flag 10007 uses getFbDetaillUsers; every other flag uses reqGetDetaillUsers.
                    if (flag == 10007) {
                        imService.getContactManager().getFbDetaillUsers(idList);
                    }
                    else {
                        imService.getContactManager().reqGetDetaillUsers(idList);
                    }
                }
            }
        }
        else {
            // Groups come from the in-memory LocalApplication.groupMap, keyed by the pid string.
            // When the group is absent, the header is left as it is.
            GroupChat group = LocalApplication.groupMap.get(pid);
            if (group != null) {
                Glide.with(this).load(group.getIcon()).asBitmap().centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        headerpic.setImageDrawable(circularBitmapDrawable);
                    }
                });

                nameTv.setText(group.getName());
            }
        }
    }

    /**
     * Copies the launch extras into fields and picks the one-to-one or group toolbar.
     */
    private void initGetIntent() {
        Intent intent = getIntent();
        // chat_session_key must be present, since a null key throws at the split below.
        currentSessionKey = intent.getStringExtra("chat_session_key");
        pid = intent.getStringExtra("PeerId");
        if (intent.hasExtra("Eventid")) {
            eventId = intent.getStringExtra("Eventid");
        }
        flag = intent.getIntExtra("flag", 0);
        email = intent.getStringExtra("EMAIL");
        if (intent.hasExtra("Shieldstatus")) {
            shieldStatus = intent.getStringExtra("Shieldstatus");
        }
        String[] strings = currentSessionKey.split("_");

        // Only a key with exactly three "_"-separated parts sets the mode. A first part of "1"
        // means one-to-one, with voice and video buttons; anything else means a group, with the
        // group button. For example "2_15_3" gives three parts starting with "2", so isGroup
        // becomes true. A key of any other shape leaves isGroup false.
        if (strings.length == 3) {
            if (strings[0].equals("1")) {
                isGroup = false;
                groupIv.setVisibility(View.GONE);
                videoIv.setVisibility(View.VISIBLE);
                voiceIv.setVisibility(View.VISIBLE);

            }
            else {
                isGroup = true;
                groupIv.setVisibility(View.VISIBLE);
                videoIv.setVisibility(View.GONE);
                voiceIv.setVisibility(View.GONE);
            }

        }

        if(intent.hasExtra("isfrompush")) {
            isfrompush = intent.getBooleanExtra("isfrompush", false);
        }

        if(intent.hasExtra("latestMsgId")) {
            latestMsgId = intent.getStringExtra("latestMsgId");
        }
    }

    /**
     * Asks the server for the newest cnt messages of this peer. The answer arrives as
     * GET_NEW_MSG_OBTAIN, or as GET_NEW_MSG_OBTAIN_SECEND, which triggers a retry.
     */
    private void getMsgs() {
        imService.getMessageManager().getNewMsgByEventId(Integer.valueOf(pid), peerType, cnt, 0, flag);
    }

    /**
     * Shows up to 50 messages of this session from the local database, replacing the adapter's
     * contents. With none cached it returns early and the list stays as it is. A RuntimeException
     * during the load is caught, so the screen still opens.
     */
    private void getGroupHistoryMsg(int latestMsgId, int msgtype) {
        try {
            if (imService.getDbInterface() == null) {
                return;
            }

            List<MessageEntity> list = imService.getDbInterface().getHistoryMsg(currentSessionKey, 50);
            if (list.size() == 0) {
                return;
            }

            adapter.clearItem();
            pushList(list);
            adapter.notifyDataSetChanged();
            scrollToBottomListItem();
        } catch (RuntimeException e) {
            String s = e.getMessage();
        }
    }

    /**
     * Wires the listeners, configures the pull-to-refresh list, creates the message adapter and
     * loads the saved common phrases; isGroup, pid and flag must already be set by initGetIntent.
     */
    private void initViews() {
        backIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headerpic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peerType == 1){
                    if (flag == 10007) {
                        Intent intent = new Intent(EChatActivity.this, MemberDescActivity.class);
                        intent.putExtra("uid",String.valueOf(pid));
                        intent.putExtra("from","EchatActivity");
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(EChatActivity.this,ChatPersonActivity.class);
                        intent.putExtra("uid",Integer.valueOf(pid));
                        intent.putExtra("flag",flag);
                        startActivity(intent);
                    }
                }
                else if (peerType == 2) {
                    Intent intent = new Intent(EChatActivity.this,QunZuDetailActivity.class);
                    intent.putExtra("GCID",pid);
                    startActivityForResult(intent,1000);
                }
            }
        });

        // A header row is added to the list, so list positions are shifted from adapter positions;
        // scrollToBottomListItem and onMsgRecv work with list positions.
        lvPTR.getRefreshableView()
                .addHeaderView(
                        LayoutInflater.from(this).inflate(
                                R.layout.tt_messagelist_header,
                                lvPTR.getRefreshableView(), false));
        Drawable loadingDrawable = getResources().getDrawable(
                R.drawable.pull_to_refresh_indicator);
        // 10 dp converted to pixels for the current screen density, used for the loading
        // indicator's bounds.
        int maoytSpace = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                        .getDisplayMetrics());
        loadingDrawable.setBounds(new Rect(0, maoytSpace, 0, maoytSpace));
        lvPTR.getLoadingLayoutProxy().setLoadingDrawable(loadingDrawable);
        lvPTR.getRefreshableView().setCacheColorHint(
                getResources().getColor(R.color.liaoba_bg));
        lvPTR.getRefreshableView().setSelector(
                new ColorDrawable(getResources()
                        .getColor(R.color.liaoba_bg)));
        lvPTR.setShowIndicator(false);
        lvPTR.getRefreshableView().setOnTouchListener(lvPTROnTouchListener);
        lvPTR.setOnRefreshListener(this);

        messageEdt.setOnFocusChangeListener(msgEditOnFocusChangeListener);
        messageEdt.setOnClickListener(this);
        messageEdt.addTextChangedListener(this);

        // Lets the keyboard's send action send the message, with the same block check as the send
        // button plus a check for empty text.
        messageEdt.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Toast toast;
                    if (shieldStatus != null && shieldStatus.equals("1")) {
                        toast = Toast.makeText(EChatActivity.this, "您已屏蔽了该会话", Toast.LENGTH_SHORT);
                        toast.setText("您已屏蔽了该会话");
                        toast.show();
                        return false;
                    }
                    String content = messageEdt.getText().toString();
                    // Empty text is not sent; returning false leaves the action to the system.
                    if (TextUtils.isEmpty(content)) {
                        return false;
                    }
                    // eventId must parse as an integer. flag is stamped on the message, so its
                    // later events match this screen.
                    TextMessage textMessage = TextMessage.buildForSend(
                            content, loginUser, peerEntity, Integer.valueOf(eventId),flag);
                    imService.getMessageManager().sendText(textMessage);
                    messageEdt.setText("");
                    // The message is added to the list at once. Its state is updated later by ACK,
                    // failure or timeout events in onEventMainThread(MessageEvent).
                    pushList(textMessage);
                    scrollToBottomListItem();
                    return true;
                }
                return false;
            }
        });

        addEmoBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        voiceIv.setOnClickListener(this);
        videoIv.setOnClickListener(this);
        cameraIv.setOnClickListener(this);
        pictureIv.setOnClickListener(this);
        termeryIv.setOnClickListener(this);
        // Repeats the toolbar choice made in initGetIntent, based on the same isGroup value.
        if (isGroup) {
            voiceIv.setVisibility(View.GONE);
            videoIv.setVisibility(View.GONE);
            groupIv.setVisibility(View.VISIBLE);
        }
        else {
            voiceIv.setVisibility(View.VISIBLE);
            videoIv.setVisibility(View.VISIBLE);
            groupIv.setVisibility(View.GONE);
        }
        // Same target as tapping a group header: request code 1000, whose result 1001 closes this
        // screen.
        groupIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EChatActivity.this,QunZuDetailActivity.class);
                intent.putExtra("GCID",pid);
                startActivityForResult(intent,1000);
            }
        });

        // When a keyboard height is known, the emoji panel takes that height, so it fills the
        // space the keyboard used.
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) emoLayout.getLayoutParams());
        if (keyboardHeight > 0) {
            layoutParams.height = keyboardHeight;
            emoLayout.setLayoutParams(layoutParams);
        }

        emoGridView =  findViewById(R.id.emo_gridview);
        emoGridView.setOnEmoGridViewItemClick(onMaoytEmoGridViewItemClick);
        emoGridView.setAdapter();

        View progressBar = LayoutInflater.from(this).inflate(
                R.layout.tt_progress_ly, null);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The shared progress overlay fills the window except for a 50-pixel bottom margin.
        layoutParams2.bottomMargin = 50;
        addContentView(progressBar, layoutParams2);

        // pid must parse as an integer here, or onCreate throws.
        adapter = new EchatAdapter(isGroup, this, Integer.valueOf(pid), flag);
        lvPTR.setAdapter(adapter);

        // The chat_item strings become chatList, a fixed-size list backed by the array.
        String[] chatItems = getResources().getStringArray(R.array.chat_item);
        chatList = new ArrayList<String>();
        chatList = Arrays.asList(chatItems);

        terminologyList = new ArrayList<>();
        // Common phrases are stored in the private "ECHAT-SET" preferences as one JSON string
        // under "CommonTerminoloyList", in the form
        // {"CommonTerminoloyList":[{"content":…,"id":…,"type":…}]}.
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);

        String commonTerminologyStr = sp.getString("CommonTerminoloyList","");

        // Missing preferences give "", which JSONObject rejects; the JSONException is caught and
        // the phrase list stays empty. Each entry's fields are optional. A malformed entry stops
        // parsing, but entries already added are kept.
        try {
            JSONObject jsonObject = new JSONObject(commonTerminologyStr);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                CommonTerminoloy terminoloy = new CommonTerminoloy();
                if (obj.has("content"))
                    terminoloy.setContent(obj.getString("content"));
                if (obj.has("id"))
                    terminoloy.setId(obj.getInt("id"));
                if (obj.has("type"))
                    terminoloy.setType(obj.getInt("type"));
                terminologyList.add(terminoloy);
            }
        } catch (JSONException e) {
            String ret = e.getMessage();
        }

        // The adapter holds terminologyList itself, so the click handler can index terminologyList
        // by the clicked position.
        if (terminologyAdapter == null) {
            terminologyAdapter = new TerminologyAdapter(this, terminologyList);
        }
        commonLv.setAdapter(terminologyAdapter);
        commonLv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CommonTerminoloy terminoloy = terminologyList.get(i);

                // The chosen phrase replaces the whole message text; then the panel closes and all
                // four toolbar icons return to green.
                messageEdt.setText(terminoloy.getContent());
                commonLayout.setVisibility(View.GONE);

                termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
            }
        });
    }



    /**
     * Creates uiHandler on the thread running onCreate, the main thread, so onMsgRecv runs there
     * even though PriorityEvent handlers are called on the posting thread.
     */
    protected void initAudioHandler() {
        uiHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // 5: a received message for this session
                if (msg.what == 5) {
                    MessageEntity entity = (MessageEntity) msg.obj;
                    onMsgRecv(entity);
                }
                // Returning false lets Handler also call its own handleMessage, which does nothing
                // by default.
                return false;
            }
        });
    }

    /**
     * Handles one incoming message for this session on the main thread. It marks the message read,
     * appends it, and scrolls only when the last visible list position is at or past the adapter
     * count, so a user reading older messages is not pulled down.
     */
    private void onMsgRecv(MessageEntity entity) {
        imService.getUnReadMsgManager().ackReadMsg(entity);
        pushList(entity);

        if (lvPTR.getRefreshableView() != null
                && lvPTR.getRefreshableView().getLastVisiblePosition() >= adapter
                .getCount()) {
            scrollToBottomListItem();
        }
    }

    /**
     * Appends one message to the end of the adapter.
     */
    public void pushList(final MessageEntity entity) {
        adapter.addItem(entity);
    }

    /**
     * Hands a batch to loadHistoryList; this is used for cached history and for a fresh server
     * load.
     */
    public void pushList(final List<MessageEntity> entityList) {
        adapter.loadHistoryList(entityList);
    }


    /**
     * Makes sure the Emoparser singleton exists before the emoji grid uses it, and sets the global
     * gifRunning switch, which onResume sets again.
     */
    private void initEmo() {
        Emoparser.getInstance(this);
        LocalApplication.gifRunning = true;
    }

    /**
     * On Android 6.0 (API 23) and later, when READ_EXTERNAL_STORAGE is not granted, it requests
     * the permission with code 123 and returns false, whether or not a rationale should be shown.
     * The answer reaches onRequestPermissionsResult. Earlier versions grant permissions at install
     * time, so it returns true.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(
            final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Toast toast;

        switch (requestCode) {
            // Storage answer: an empty result array, as after a cancelled dialog, counts as denied
            // and disables the picture button.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    isCanSendPic = true;
                } else {
                    isCanSendPic = false;
                }
                return;
            }
            // Camera answer for request code 1 from the camera button. Only a denial shows a
            // toast; after granting, the user taps the camera button again to take the photo.
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    toast = Toast.makeText(this,"Refusal to take photos",Toast.LENGTH_SHORT);
                    toast.setText("Refusal to take photos");
                    toast.show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Loads the album list only when storage access is granted; otherwise albumList stays null and
     * the picture button calls this again.
     */
    private void initAlbumHelper() {
        if (checkPermissionREAD_EXTERNAL_STORAGE(this)) {
            albumHelper = AlbumHelper.getHelper(this);
            albumList = albumHelper.getImagesBucketList(false);
        }
    }

    private SoftKeyBroadManager softKeyBroadManager;
    /**
     * Id of the current default input method, used as the key for its stored keyboard height.
     */
    private String currentInputMethod;
    /**
     * When the message box gains focus and a keyboard height is known, the window stops resizing
     * for the keyboard. The input method receiver switches back to resizing when the new keyboard
     * has a different stored height.
     */
    private View.OnFocusChangeListener msgEditOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (keyboardHeight != 0) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        }
    };
    private switchInputMethodReceiver receiver;

    /**
     * Starts in SOFT_INPUT_ADJUST_RESIZE and registers for input method changes; onDestroy
     * unregisters the receiver. It then reads the stored keyboard height for the current default
     * input method, which is 0 when none is stored.
     */
    private void initSoftInputMethod() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputManager = ((InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE));
        receiver = new switchInputMethodReceiver();
        IntentFilter packageIntent = new IntentFilter();
        packageIntent.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        this.registerReceiver(receiver, packageIntent);
        SystemConfigSp.instance().init(this);
        currentInputMethod = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // Heights are stored per input method id, since each keyboard can have its own height.
        keyboardHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);
    }


    /**
     * After a 200 ms delay, asks the server for 20 older messages, passing the top message's id
     * minus one. It ends the refresh animation straight away; the messages arrive later through
     * HISTORY_MSG_OBTAIN.
     */
    @Override
    public void onPullDownToRefresh(
            final PullToRefreshBase<ListView> refreshView) {
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                ListView mlist = lvPTR.getRefreshableView();
                int count = mlist.getCount();
                MessageEntity entity = adapter.getTopMsgEntity();
                // With no message, or with a top message whose id is 1, only a toast is shown. For
                // a top id of 57, the request passes 56 and 20.
                if (entity == null || entity.getMsgId() == 1) {
                    Toast toast = Toast.makeText(EChatActivity.this,"没有更多消息了", Toast.LENGTH_SHORT);
                    toast.setText("没有更多消息了");
                    toast.show();
                }
                else {
                    imService.getMessageManager().reqHistoryMsgNet(
                            Integer.valueOf(pid), peerType, entity.getMsgId() - 1, 20, Integer.valueOf(eventId), flag);
                }
                // The refresh indicator is closed right after the request is sent, not when the
                // answer arrives.
                refreshView.onRefreshComplete();
            }
        }, 200);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        //  上拉刷新
    }

    /**
     * Handles the input bar buttons, the message box and the call buttons; the header, back and
     * group buttons have their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.carmera_iv:
                // Without camera permission, it requests it under code 1 and returns, so this tap
                // does not open the camera.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
                    Toast toast = Toast.makeText(this, "Please enable the app to use the camera in the settings.", Toast.LENGTH_SHORT);
                    toast.setText("Please enable the app to use the camera in the settings.");
                    toast.show();
                    return;
                }
                try {
                    Intent imageCaptureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The photo goes to a new file named from the current time in milliseconds
                    // plus ".jpg". The path is kept in takePhotoSavePath for the result with code
                    // 3023.
                    takePhotoSavePath = CommonUtil.getImageSavePath(String
                            .valueOf(System.currentTimeMillis()) + ".jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File fileImageUri = new File(takePhotoSavePath);

                        Uri contentUri = FileProvider.getUriForFile(
                                LocalApplication.appContext,
                                "com.obtania.forummaoyt.fileProvider",
                                fileImageUri);
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    } else {
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(takePhotoSavePath)));
                    }
                    startActivityForResult(imageCaptureIntent,
                            3023);

                    messageEdt.clearFocus();

                    scrollToBottomListItem();
                } catch (Exception e) {
                    String s = e.getMessage();
                }
                break;
            // Tapping the message box closes the emoji and phrase panels, so the keyboard can take
            // their place.
            case R.id.message_text:
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }
                if (commonLayout.getVisibility() == View.VISIBLE) {
                    commonLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.pic_iv:

                if (!isCanSendPic) {
                    Toast toast = Toast.makeText(this, "Please allow access to the system album in the settings", Toast.LENGTH_SHORT);
                    toast.setText("Please allow access to the system album in the settings");
                    toast.show();
                    return;
                }
                // albumList is null when storage access was not granted earlier; this retries. An
                // album that is still missing or empty stops here without opening the picker.
                if (albumList == null) {
                    initAlbumHelper();
                }

                if (albumList == null || albumList.size() < 1) {
                    return;
                }
                Intent intent = new Intent(this,
                        PickPhotoActivity.class);
                intent.putExtra("chat_session_key", currentSessionKey);
                // Request code 5 opens the picker for this session. onActivityResult only stores
                // the returned intent; images are sent from onEventMainThread(SelectEvent).
                startActivityForResult(intent, 5);
                overridePendingTransition(R.anim.tt_album_enter,
                        R.anim.tt_stay);

                messageEdt.clearFocus();

                scrollToBottomListItem();
                break;
            // This button is visible only while the message box has text (see onTextChanged), so
            // unlike the keyboard action, this path does not test for empty text.
            case R.id.send_message_btn:
                Toast toast;

                if (shieldStatus != null && shieldStatus.equals("1")) {
                    toast = Toast.makeText(this, "您已屏蔽了该会话", Toast.LENGTH_SHORT);
                    toast.setText("您已屏蔽了该会话");
                    toast.show();
                    return;
                }

                String content = messageEdt.getText().toString();

                // loginUser is set in initData; if it is still null, it is fetched here, which
                // needs imService to be bound.
                if (loginUser == null) {
                    loginUser = imService.getLoginManager().getLoginInfo();
                }

                TextMessage textMessage = TextMessage.buildForSend(content, loginUser, peerEntity, Integer.valueOf(eventId), flag);

                if(imService!=null) {
                    imService.getMessageManager().sendText(textMessage);
                }

                messageEdt.setText("");

                pushList(textMessage);
                scrollToBottomListItem();
                break;
            // Toggles the emoji panel, closing the phrase panel first. Opening it hides the
            // keyboard and greys the phrase, camera and picture icons; closing it returns all
            // icons to green.
            case R.id.show_emo_btn:

                if (commonLayout.getVisibility() == View.VISIBLE)
                    commonLayout.setVisibility(View.GONE);

                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);

                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
                }
                else if (emoLayout.getVisibility() == View.GONE) {
                    emoLayout.setVisibility(View.VISIBLE);
                    inputManager.hideSoftInputFromWindow(
                            messageEdt.getWindowToken(), 0);

                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_grey);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);
                }
                break;

            // Toggles the phrase panel. Opening it greys every icon except the phrase icon and
            // hides the keyboard. The emoji panel is closed in both cases.
            case R.id.terminol_iv:
                if (commonLayout.getVisibility() == View.GONE) {
                    commonLayout.setVisibility(View.VISIBLE);

                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_grey);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);
                    inputManager.hideSoftInputFromWindow(
                            messageEdt.getWindowToken(), 0);
                }
                else {
                    commonLayout.setVisibility(View.GONE);
                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
                }
                if (emoLayout.getVisibility() == View.VISIBLE)
                    emoLayout.setVisibility(View.GONE);
                break;

            // Video and voice calls both go through callSingle with the login user's peer id;
            // loginUser must already have been set by initData.
            case R.id.video_iv:
                callSingle(this, Utils.wssUrl, String.valueOf(loginUser.getPeerId()), true, email);
                break;

            case R.id.voice_iv:
                callSingle(this, Utils.wssUrl, String.valueOf(loginUser.getPeerId()), false, email);
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The send button is shown only while the text is non-empty.
        if (s.length() > 0) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.GONE);
        }

        // While LocalApplication.ecerimisbreak is true, every text change asks the socket manager
        // to reconnect.
        if (LocalApplication.ecerimisbreak == true && imService != null) {
            imService.getSocketMgr().reconnectMsg();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Selects the position after the adapter's last item, with the added header row counted in
     * list positions, so the list moves to its end after new items.
     */
    private void scrollToBottomListItem() {
        ListView mList;
        if ((mList = lvPTR.getRefreshableView()) != null) {
            mList.setSelection(adapter.getCount() + 1);
        }
    }

    /**
     * When the keyboard opens, both panels close and all toolbar icons return to green, so no
     * panel stays open under the keyboard.
     */
    private SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyboardStateListener() {
        @Override
        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
            logger.e("open");
            if (emoLayout.getVisibility() == View.VISIBLE) {
                emoLayout.setVisibility(View.GONE);
            }

            if (commonLayout.getVisibility() == View.VISIBLE) {
                commonLayout.setVisibility(View.GONE);
            }

            termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
            addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
            cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
            pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
        }

        @Override
        public void onSoftKeyboardClosed() {
            logger.e("close");

        }
    };

    /**
     * The delete cell removes the last phrase. Any other cell inserts its phrase at the cursor. In
     * both cases the cursor then moves to the end of the text.
     */
    private OnMaoytEmoGridViewItemClick onMaoytEmoGridViewItemClick = new OnMaoytEmoGridViewItemClick() {
        @Override
        public void onItemClick(int id, int page) {
            // the last cell of each page of 27 is the delete button
            int pageEnd = (page + 1) * 27;
            // The page end is capped at the total emoji count. With 60 emoji, page 0 gives 27,
            // page 1 gives 54, and page 2 gives 60 instead of 81.
            int index = (pageEnd > (Emoparser.getInstance(EChatActivity.this)
                    .getMAOYT_EMO_RES_IDS().length) ? Emoparser
                    .getInstance(EChatActivity.this).getMAOYT_EMO_RES_IDS().length
                    : pageEnd);
            if (index == id) {
                String content = messageEdt.getText().toString();
                if (content.isEmpty()) return;
                char emoChar = '[';
                // Delete cuts the text from its last '[' onward, so "hi[a][b]" becomes "hi[a]".
                // Text without '[' is set back unchanged, and empty text returns early.
                if (content.contains(String.valueOf(emoChar))) {
                    int start = content.lastIndexOf("[");
                    content = content.substring(0, start);
                }
                messageEdt.setText(content);
            } else {
                // The cell id indexes getMAOYT_EMO_RES_IDS, and the value found there is the key
                // into the phrase map; a missing phrase inserts nothing.
                int emoLength = Emoparser.getInstance(EChatActivity.this).getMAOYT_EMO_RES_IDS()[id];
                String key = Emoparser.getInstance(EChatActivity.this)
                        .getMaoytIdPhraseMap().get(emoLength);
                int curIndex = messageEdt.getSelectionStart();
                Editable editable = messageEdt.getEditableText();
                // A cursor at the end, or a negative one when there is no selection, appends;
                // otherwise the phrase is inserted at the cursor.
                if (curIndex < 0 || curIndex >= editable.length()) {
                    if (key != null)
                        editable.append(key);
                } else {
                    if (key != null)
                        editable.insert(curIndex, key);
                }
            }
            // The cursor always ends up at the end of the text, even after an insertion in the
            // middle.
            Editable editable = messageEdt.getText();
            Selection.setSelection(editable, editable.length());
        }

    };

    /**
     * A touch-down on the list clears focus, hides the keyboard, closes both panels and resets the
     * icons.
     */
    private OnTouchListener lvPTROnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                messageEdt.clearFocus();
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }

                if (commonLayout.getVisibility() == View.VISIBLE) {
                    commonLayout.setVisibility(View.GONE);
                }

                termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                pictureIv.setImageResource(R.mipmap.chat_icon_img_green);

                inputManager.hideSoftInputFromWindow(
                        messageEdt.getWindowToken(), 0);
            }
            // Returning false lets the list still scroll and handle taps.
            return false;
        }
    };

    /**
     * Releases what onCreate set up: the service binding, the EventBus registration and the input
     * method receiver. It also clears the adapter, the album list and ImageMessage's shared list.
     */
    @Override
    protected void onDestroy() {
        historyTimes = 0;
        imServiceConnector.disconnect(this);
        EventBus.getDefault().unregister(this);
        adapter.clearItem();
        if (albumList != null)
            albumList.clear();
        ImageMessage.clearImageMessageList();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Routes activity results by request code; when a case returns early, the super call is
     * skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.e(requestCode + "  " + resultCode);
        switch (requestCode) {
            case 5:
                // Picker result: the returned intent only replaces getIntent(); images are sent
                // from the SelectEvent handler.
                if (RESULT_OK != resultCode) {
                    return;
                }
                setIntent(data);
                break;
            // Camera result: the photo is read from takePhotoSavePath, not from data, because
            // EXTRA_OUTPUT made the camera write to that file.
            case 3023:
                if (RESULT_OK != resultCode) {
                    return;
                }
                handleTakePhotoData(data);
                break;
            // When the call screen returns, the newest messages are reloaded.
            case ChatSingleActivity.REQUEST_CODE_CALL:
                getMsgs();
                break;
            // Group detail result: 1001 makes this screen finish with result 3001.
            case 1000:
                if(1001 == resultCode){
                    setResult(3001);
                    finish();
                }
                break;
            // Code 2000 with RESULT_OK also closes this screen.
            case 2000:
                if(RESULT_OK != resultCode){
                    return;
                }
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the photo just taken as one image message, with the original flag false, unless the
     * session is blocked. The message is shown at once, and its upload result updates it later.
     */
    private void handleTakePhotoData(Intent data) {
        if (shieldStatus != null && shieldStatus.equals("1")) {
            Toast toast = Toast.makeText(this, "您已屏蔽了该会话", Toast.LENGTH_SHORT);
            toast.setText("您已屏蔽了该会话");
            toast.show();
            return;
        }

        ImageMessage imageMessage = ImageMessage.buildForSend(takePhotoSavePath, loginUser, peerEntity, Integer.valueOf(eventId), flag);
        List<ImageMessage> list = new ArrayList<ImageMessage>(1);
        list.add(imageMessage);
        // imService and loginUser must be set; both are filled when the service connects.
        imService.getMessageManager().sendImages(list, false);
        pushList(imageMessage);

        messageEdt.clearFocus();
    }

    /**
     * Sends the images chosen in the picker and ignores a null or empty selection; isOrigle is
     * passed on to sendImages.
     */
    public void onEventMainThread(SelectEvent event) {
        List<ImageItem> imageList = event.getList();
        boolean isOrigle = event.isOrigle();
        if (imageList != null && imageList.size() > 0) {
            handleImagePickData(imageList, isOrigle);
        }
    }

    /**
     * Builds one rich-text message per file and shows each at once, then sends them all in a
     * single sendFile call; a blocked session shows a toast instead.
     */
    public void sendFile(List<FileInfo> fileInfoList) {
        if (shieldStatus != null && shieldStatus.equals("1")) {
            Toast toast = Toast.makeText(this, "您已屏蔽了该会话", Toast.LENGTH_SHORT);
            toast.setText("您已屏蔽了该会话");
            toast.show();
            return;
        }

        String json = "";
        ArrayList<RichTextMessage> messages = new ArrayList<RichTextMessage>();
        for (FileInfo fileInfo : fileInfoList) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                // Each payload has the form
                // {"subType":4,"content":{"name":…,"size":…,"url":"","filetype":"text/plain"}};
                // the url is left empty and the file type is fixed.
                jsonObject.put("subType", 4);
                JSONObject contentObject = new JSONObject();
                contentObject.put("name", fileInfo.getFileName());
                contentObject.put("size", fileInfo.getFileSize());
                contentObject.put("url", "");
                contentObject.put("filetype", "text/plain");

                jsonObject.put("content", contentObject);
                json = jsonObject.toString();
            } catch (JSONException e) {
                String ret = e.getMessage();
                json = "";
            }
            RichTextMessage message = RichTextMessage.buildForSend(json, fileInfo, loginUser,
                    peerEntity, Integer.valueOf(eventId), flag);
            messages.add(message);
            pushList(message);
        }

        imService.getMessageManager().sendFile(messages);
    }

    /**
     * In greenrobot EventBus, onEvent runs on the posting thread, so a received message for this
     * session is passed to uiHandler with what 5. Messages for other sessions are ignored here.
     */
    public void onEvent(PriorityEvent event) {
        logger.e("PriorityEvent event=" + event.event);
        switch (event.event) {
            case MSG_RECEIVED_MESSAGE:
                MessageEntity entity = (MessageEntity) event.object;
                if (currentSessionKey.equals(entity.getSessionKey())) {
                    Message message = Message.obtain();
                    message.what = 5;
                    message.obj = entity;
                    uiHandler.sendMessage(message);
                }
                break;

        }
    }

    /**
     * Redraws the header of a one-to-one chat when user details change. It follows initData's
     * rules but leaves out the location line, and asks the server again if the user is still not
     * cached.
     */
    public void onEventMainThread(UserInfoEvent event) {
        logger.e("UserInfoEvent "+event.event);
        switch (event.event) {
            case USER_INFO_UPDATE:
            case FB_USER_INFO_UPDATE:
                if (peerType == 1) {

                    if (imService != null && imService.getDbInterface().openHelper != null) {
                        final UserEntity user = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
                        if (user != null) {
                            if (!TextUtils.isEmpty(user.getAvatar())) {
                                Glide.with(this).load(user.getAvatar()).asBitmap().centerCrop().into(new BitmapImageViewTarget(headerpic) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        headerpic.setImageDrawable(circularBitmapDrawable);
                                    }
                                });

                                if (!TextUtils.isEmpty(user.getMainName())) {
                                    nameTv.setText(user.getMainName());
                                } else if (!TextUtils.isEmpty(user.getRealName())) {
                                    nameTv.setText(user.getRealName());
                                } else {
                                    nameTv.setText("unkonw");
                                }
                                if (nameTv.getText().toString().contains("#buyer")) {
                                    String name = nameTv.getText().toString().replace("#buyer", "");
                                    nameTv.setText(name);
                                }
                            } else {
                                if (!TextUtils.isEmpty(user.getMainName())) {
                                    nameTv.setText(user.getMainName());
                                } else if (!TextUtils.isEmpty(user.getRealName())) {
                                    nameTv.setText(user.getRealName());
                                } else {
                                    nameTv.setText("unkonw");
                                }

                                if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                                    headerpic.setText(nameTv.getText().toString());
                                }
                                if (nameTv.getText().toString().contains("#buyer")) {
                                    String name = nameTv.getText().toString().replace("#buyer", "");
                                    nameTv.setText(name);
                                }
                            }

                        } else {
                            if (imService == null) {
                                return;
                            }
                            ArrayList<Integer> idList = new ArrayList<>();
                            idList.add(Integer.valueOf(pid));

                            if (flag == 10007) {
                                imService.getContactManager().getFbDetaillUsers(idList);
                            }
                            else {
                                imService.getContactManager().reqGetDetaillUsers(idList);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Retry counter for GET_NEW_MSG_OBTAIN_SECEND. It is never reset, so at most 3 retries happen
     * per screen instance.
     */
    private int tryTime = 0;


    /**
     * Applies message-manager results. Upload and ACK events update one item's state, history
     * events prepend older messages, and new-message events replace the list.
     */
    public void onEventMainThread(MessageEvent event) {
        MessageEvent.Event type = event.getEvent();
        MessageEntity entity = event.getMessageEntity();
        int msgFor = event.getFlag();
        logger.e("MessageEvent type "+type );

        switch (type) {
            // Upload success and failure both refresh the image item's displayed state.
            case HANDLER_IMAGE_UPLOAD_SUCCESS:
            case HANDLER_IMAGE_UPLOAD_FAILD:
                ImageMessage imageMessage = (ImageMessage) event
                        .getMessageEntity();
                adapter.updateItemState(imageMessage);

                break;
            case ACK_SEND_MESSAGE_OK:
                onMsgAck(event.getMessageEntity());
                break;
            // On send failure, the socket reconnects unless the account was kicked out, in which
            // case it only logs. The item is then refreshed by onMsgUnAckTimeoutOrFailure.
            case ACK_SEND_MESSAGE_FAILURE:
                // 消息发送失败

                if(imService!=null) {
                    if (imService.getLoginManager().isKickout()) {
                        logger.e("账号在别处登录");
                    }else {
                        imService.getSocketMgr().reconnectMsg();
                    }
                }
                onMsgUnAckTimeoutOrFailure(event.getMessageEntity());
                break;
            case ACK_SEND_MESSAGE_TIME_OUT:
                onMsgUnAckTimeoutOrFailure(event.getMessageEntity());
                break;
            // Older messages are applied only when the event's flag matches this screen's. An
            // empty list or a different flag shows the no-more-history toast.
            case HISTORY_MSG_OBTAIN:
                List<MessageEntity> list = event.getMsgListEventid();
                final ListView mlist = lvPTR.getRefreshableView();
                if (list.size() > 0 && msgFor == flag) {
                    adapter.loadHistoryList(list);
                    // After n older messages are prepended, selecting position n keeps the view
                    // near the message that was on top before; with 20 loaded, it selects 20. The
                    // selection is posted, so it runs after the list has laid out the new rows.
                    mlist.post(new Runnable () {
                        @Override
                        public void run() {
                            mlist.setSelection(list.size());
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
                else {
                    Toast toast = Toast.makeText(this, "没有更多历史消息", Toast.LENGTH_SHORT);
                    toast.setText("没有更多历史消息");
                    toast.show();
                }
                break;

            // The newest messages replace everything shown, cached history included, but only when
            // the event's flag equals this screen's.
            case GET_NEW_MSG_OBTAIN:
                if (flag == msgFor) {
                    adapter.clearItem();
                    pushList(event.getMsgListEventid());
                    adapter.notifyDataSetChanged();
                    scrollToBottomListItem();
                }
                break;
            // Retries getMsgs up to 3 times in total, counted by tryTime.
            case GET_NEW_MSG_OBTAIN_SECEND:
                if (tryTime < 3) {
                    tryTime++;
                    getMsgs();
                }
                break;
        }
    }


    /**
     * Builds one image message per picked item, shows each at once, and sends them all in one
     * call. Without a logged-in user nothing is sent, and a blocked session shows a toast instead.
     */
    private void handleImagePickData(List<ImageItem> imageList,boolean isOrigle) {
        if (loginUser == null) {
            return;
        }
        if (shieldStatus != null && shieldStatus.equals("1")) {
            Toast toast = Toast.makeText(this, "您已屏蔽了该会话", Toast.LENGTH_SHORT);
            toast.setText("您已屏蔽了该会话");
            toast.show();
            return;
        }

        List<ImageMessage> listMsg = new ArrayList<ImageMessage>();
        for (ImageItem item : imageList) {
            ImageMessage imageMessage = ImageMessage.buildForSend(item, loginUser, peerEntity, Integer.valueOf(eventId), flag);
            listMsg.add(imageMessage);
            pushList(imageMessage);
        }
        imService.getMessageManager().sendImages(listMsg, isOrigle);
    }

    /**
     * The acknowledged message's item is refreshed from the entity.
     */
    private void onMsgAck(MessageEntity entity) {
        int msgId = entity.getMsgId();
        long id = entity.getId();
        adapter.updateItemState(entity);
    }

    /**
     * Timeouts and failures both refresh the item, so it shows the state the entity now holds.
     */
    private void onMsgUnAckTimeoutOrFailure(MessageEntity entity) {
        adapter.updateItemState(entity);
    }

    /**
     * Turns gifRunning back on and, once the service is bound, clears notifications for this
     * session. While imService is still null, that step is left for a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalApplication.gifRunning = true;
        historyTimes = 0;
        if(imService!=null) {
            handleUnreadMsgs();
        }
    }

    /**
     * When the session has unread messages, cancels its notifications and refreshes the list; with
     * no unread entry it does nothing.
     */
    private void handleUnreadMsgs() {

        UnreadEntity unreadEntity = imService.getUnReadMsgManager().findUnread(currentSessionKey);

        if (unreadEntity == null) {
            return;
        }
        if (unreadEntity.getUnReadCnt() > 0) {

            imService.getNotificationManager().cancelSessionNotifications(currentSessionKey);
            adapter.notifyDataSetChanged();
            scrollToBottomListItem();
        }
    }

    /**
     * Tracks input method changes: it stores the new default input method and loads that
     * keyboard's saved height.
     */
    private class switchInputMethodReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                currentInputMethod = Settings.Secure.getString(EChatActivity.this.getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD);
                SystemConfigSp.instance().setStrConfig(SysCfgDimension.DEFAULTINPUTMETHOD, currentInputMethod);
                int tempKeyboardHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);
                // A different height means the panels were sized for another keyboard, so they
                // close and the window returns to resize mode. With the same height, it keeps
                // SOFT_INPUT_ADJUST_NOTHING. Either way, the message box takes focus.
                if (keyboardHeight != tempKeyboardHeight) {
                    keyboardHeight = tempKeyboardHeight;
                    emoLayout.setVisibility(View.GONE);

                    if(commonLayout.getVisibility() == View.VISIBLE) {
                        commonLayout.setVisibility(View.GONE);
                    }

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    messageEdt.requestFocus();
                }
                else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    messageEdt.requestFocus();
                }
            }
        }
    }

    /**
     * Sends an AV call REQUEST with the chosen stream type to the peer through the message
     * manager, then opens the call screen for a result; its return triggers getMsgs. Without a
     * bound service, it only shows a toast.
     */
    private void callSingle(Activity cx, String serverUrl, String userid,
                            boolean isVideo, String email) {
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = Utils.wssUrl;
        }

        if(imService!=null) {
            StreamType streamType;
            if(isVideo){
                streamType = StreamType.VIDEO;
            }else {
                streamType = StreamType.AUDIO;
            }
            //请求视频通话
            imService.getMessageManager().sendVideoCall(  Integer.valueOf(userid),Integer.valueOf(eventId), IMBaseDefine.SessionType.valueOf(peerEntity.getType()), peerEntity.getPeerId(), flag, IMBaseDefine.AVCallStatus.REQUEST, streamType);
            // userid and eventId must parse as integers; the session type is taken from the peer's
            // type.
            ChatSingleActivity.openForResultActivity(cx,isVideo,flag,Integer.valueOf(eventId),Integer.parseInt(userid),peerEntity.getType(),peerEntity.getPeerId(),true, email);
        }else {
            Toast toast = Toast.makeText(this, "Audio and video connection failed", Toast.LENGTH_SHORT);
            toast.setText("Audio and video connection failed");
            toast.show();
        }
    }


    //常用语
    private TerminologyAdapter terminologyAdapter;
    /**
     * Filled from the chat_item string array in initViews.
     */
    private List<String> chatList;
    /**
     * Phrases parsed from preferences; TerminologyAdapter holds this same list.
     */
    private List<CommonTerminoloy> terminologyList;
    /**
     * List adapter for the common phrases; each row shows one phrase's content.
     */
    private class TerminologyAdapter extends BaseAdapter {

        private Context context;
        private List<CommonTerminoloy> list;

        public TerminologyAdapter(Context context, List<CommonTerminoloy> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View viem;
            ViewHolder viewHolder;
            // Reuses a recycled row and its ViewHolder. A new row inflates item_terminology and
            // caches its content TextView in the tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                viem = LayoutInflater.from(context).inflate(R.layout.item_terminology,null);
                viewHolder.contentTv = viem.findViewById(R.id.content);
                viem.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) view.getTag();
                viem = view;
            }

            CommonTerminoloy terminoloy = list.get(i);

            viewHolder.contentTv.setText(terminoloy.getContent());
            return viem;
        }
        class ViewHolder {
            TextView contentTv;
        }
    }
}
