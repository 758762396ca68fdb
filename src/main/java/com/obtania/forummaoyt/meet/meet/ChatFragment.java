/*
 * Runs a chat screen hosted inside another activity: it shows a message list, composes and sends
 * text, picked images, camera photos and files, and reacts to IM service events. initView wires
 * the views, reads the ChatBean arguments, registers a receiver for input-method changes and
 * connects to the IM service. When the service connects, initData resolves the peer and header,
 * and up to 50 local messages are loaded into the EchatAdapter. Each outgoing message is built
 * from loginUser, peerEntity, eventId and flag, handed to the message manager and added to the
 * adapter at once. Acks, upload results and history pages arrive through EventBus handlers that
 * update that same adapter. The host supplies member lists for @ mentions and nickname conversion,
 * and switchRoom swaps the adapter's list with one cached list.
 */
package com.obtania.forummaoyt.meet.meet;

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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.manager.IMMessageManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.FileInfo;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bradanex.protobuf.utils.CommonUtil;
import com.bradanex.protobuf.utils.ImageLoaderUtil;
import com.bradanex.protobuf.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ecerim.adapter.EchatAdapter;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ecerim.ui.ChatPersonActivity;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BaseFragment;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.PickPhotoActivity;
import com.obtania.forummaoyt.ui.activity.QunZuDetailActivity;
import com.obtania.forummaoyt.ui.widget.MaoytEmoGridView;
import com.obtania.forummaoyt.util.SoftKeyBroadManager;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own pull-to-refresh listener, click listener and text watcher for the message box.
 * onClick dispatches on view id, and onTextChanged drives the @ picker and whether the send
 * buttons are enabled.
 */
public class ChatFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, TextWatcher {


    private static final String atAllCn = "全体成员";
    /**
     * Both send paths compare content.length() against this limit, so a 3000-character message
     * goes out and a 3001-character one is refused with a toast.
     */
    private static final int STRING_LENGTH_LIMIT = 3000;
    private Handler uiHandler = null;
    private LinearLayout emoLayout;
    int rootBottom = Integer.MIN_VALUE;
    /**
     * Keyboard height stored for the current input method, read from SystemConfigSp using the
     * input method id as the key. Zero means unknown: the emoji panel then keeps its layout
     * height, and gaining focus does not switch the window to ADJUST_NOTHING.
     */
    int keyboardHeight = 0;
    private PullToRefreshListView lvPTR = null;
    private EditText messageEdt = null;
    private View tipDisableChat = null;
    private TextView sendBtn = null;
    private View sendImageBtn = null;
    // ====================== 表情================================
    private ImageView addEmoBtn = null;
    private MaoytEmoGridView emoGridView = null;
    // =====================================================

    private InputMethodManager inputManager = null;
    /**
     * Holds every displayed message. initViews creates it only after the arguments are read,
     * because its constructor needs isGroup and pid, so pushList and history loading must not run
     * before initView.
     */
    private EchatAdapter adapter = null;
    private Thread audioRecorderThread = null;
    private Dialog soundVolumeDialog = null;

    /**
     * Both fields stay null unless storage permission was already granted when initAlbumHelper
     * ran; the picture button treats a null or empty albumList as having no photos.
     */
    private AlbumHelper albumHelper = null;
    private List<ImageBucket> albumList = null;

    private Logger logger = Logger.getLogger(ChatFragment.class);

    private TextView titleForMeet, nameTv, loctaionTv;
    private CharAvatarView headerpic;
    private SharedPreferences sp;
    private ImageView backIv, groupIv, pictureIv, termeryIv, voiceIv, videoIv, cameraIv;

    private OnBackClickListener mOnBackClickListener;


    /**
     * Set from the session key prefix in initGetIntent. It decides the adapter mode and which
     * header icons appear.
     */
    private boolean isGroup = false;// 经常用到

    private int historyTimes = 0;
    /**
     * Camera output path. It is set just before capture starts with request code 3023 and read
     * back in handleTakePhotoData, so it has to keep its value until that result arrives.
     */
    private String takePhotoSavePath = "";
    private UserEntity loginUser;
    private PeerEntity peerEntity;
    /**
     * Peer type parsed from the session key. Type 1 is handled as a one-to-one chat and type 2
     * opens group details when the header picture is tapped.
     */
    private int peerType;
    /**
     * Peer id as a string from the ChatBean. Many places parse it with Integer.valueOf, so a null
     * or non-numeric value throws NumberFormatException there.
     */
    private String pid;
    /**
     * Underscore-separated session key. initGetIntent reads its first of three parts as the chat
     * type, and switchRoom rebuilds it as 2_<roomId>_10007.
     */
    private String currentSessionKey;
    private String email;
    private IMService imService;


    /**
     * Parsed with Integer.valueOf for every outgoing message, call request and history request, so
     * it must stay numeric.
     */
    private String eventId = "0";
    /**
     * The value 10007 selects a different branch in several places: the website badge, the
     * location line, the member-detail screen on header tap, and getFbDetaillUsers in place of
     * reqGetDetaillUsers.
     */
    private int flag = 0;

    private View tipDisableChatView;

    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    private boolean isCanSendPic = true;

    /**
     * A value of "1" makes every send path (text, photo, picked images, files) stop with a toast.
     */
    private String shieldStatus = "";

    private boolean isfrompush = false;
    /**
     * Parsed with Integer.valueOf once the service connects, so a non-numeric value from the
     * ChatBean throws in that callback.
     */
    private String latestMsgId = "0";
    /**
     * Counts GET_NEW_MSG_OBTAIN_SECEND retries; after 3 retries, later events of that type do
     * nothing.
     */
    private int tryTime = 0;
    /**
     * Id of the default input method. It serves as the SystemConfigSp key for that keyboard's
     * stored height.
     */
    private String currentInputMethod;


    public boolean isForbidChat() {
        return forbidChat;
    }

    private boolean forbidChat = false;

    /**
     * When the box gains focus and a keyboard height is already known, the window switches to
     * ADJUST_NOTHING so the keyboard does not resize the layout. With a height of 0, the
     * ADJUST_RESIZE mode set in initSoftInputMethod stays in effect.
     */
    private View.OnFocusChangeListener msgEditOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && keyboardHeight != 0) {
                FragmentActivity ctx = getActivity();
                if (ctx != null) {
                    Window window = ctx.getWindow();
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        }
    };

    /**
     * Each emoji page holds 27 items and ends with a delete cell. For page viewIndex, the delete
     * position is (viewIndex + 1) * 27, capped at the total emoji count. For example, with 60
     * emoji, page 0 deletes at 27 and page 2 at min(81, 60) = 60.
     */
    private MaoytEmoGridView.OnMaoytEmoGridViewItemClick onMaoytEmoGridViewItemClick = new MaoytEmoGridView.OnMaoytEmoGridViewItemClick() {
        @Override
        public void onItemClick(int facesPos, int viewIndex) {
            int emoCount = Emoparser.getInstance(getContext()).getMAOYT_EMO_RES_IDS().length;
            int deleteIndex = (viewIndex + 1) * 27;
            if (deleteIndex > emoCount) {
                deleteIndex = emoCount;
            }
            // Text that contains no '[' is written back unchanged.
            if (deleteIndex == facesPos) {
                // 删除键: 截掉最后一个 [ 及其后的内容
                String content = messageEdt.getText().toString();
                if (content.isEmpty()) {
                    return;
                }
                if (content.contains("[")) {
                    content = content.substring(0, content.lastIndexOf("["));
                }
                messageEdt.setText(content);
            } else {
                // The grid position maps to a resource id and then to its text phrase. The box
                // stores the phrase, not an image; a position with no phrase inserts nothing.
                int resId = Emoparser.getInstance(getContext()).getMAOYT_EMO_RES_IDS()[facesPos];
                String phrase = Emoparser.getInstance(getContext()).getMaoytIdPhraseMap().get(resId);
                int index = messageEdt.getSelectionStart();
                Editable edit = messageEdt.getEditableText();
                // A cursor that is unset (-1) or at the very end appends the phrase; any other
                // cursor position inserts the phrase there.
                if (index < 0 || index >= edit.length()) {
                    if (phrase != null) {
                        edit.append(phrase);
                    }
                } else {
                    if (phrase != null) {
                        edit.insert(index, phrase);
                    }
                }
            }
            // The cursor moves to the end after both branches, including after an insert in the
            // middle of the text.
            Editable editable = messageEdt.getText();
            Selection.setSelection(editable, editable.length());
        }
    };

    /**
     * Each view is null-checked, so this can run before findViews. findViews calls it again with
     * the stored flag, so a value set earlier reaches the new views.
     */
    public void setForbidChat(boolean forbidChat) {
        if (singleChatBtn != null) {
            singleChatBtn.setEnabled(!forbidChat);
        }
        if (singleChatTag != null) {
            singleChatTag.setEnabled(!forbidChat);
        }
        if (tipDisableChatView != null) {
            tipDisableChatView.setVisibility(forbidChat ? View.VISIBLE : View.GONE);
        }
        if (pictureIv != null) {
            pictureIv.setEnabled(!forbidChat);
            // Tints the picture icon while chat is forbidden. Passing 0 applies a fully
            // transparent tint.
            pictureIv.setColorFilter(forbidChat ? 0xFFC1BFBF : 0);
        }

        this.forbidChat = forbidChat;
        if (messageEdt != null) {
            messageEdt.setEnabled(!forbidChat);
        }
        if (tipDisableChat != null) {
            tipDisableChat.setVisibility(forbidChat ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * On ACTION_DOWN this closes both panels, resets the four toolbar icons to green and hides the
     * keyboard. Returning false lets the list still scroll and take clicks.
     */
    private View.OnTouchListener lvPTROnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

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
                    break;

            }

            return false;
        }
    };

    /**
     * initData and the local history load both need imService, so they run in this callback and
     * not in initView.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("EChatActivity#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            initData();
            getGroupHistoryMsg(Integer.valueOf(latestMsgId), 1);
            getMsgs();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    /**
     * Does nothing until findViews has bound the title view.
     */
    public void updateTitle(CharSequence title) {
        if (titleForMeet != null) {
            titleForMeet.setText(title);
        }
    }

    /**
     * Binds the layout views. The chatTitle argument fills the title. Both send buttons start
     * disabled, and onTextChanged enables them once the box has text.
     */
    private void findViews() {
        titleForMeet = (TextView) findViewById(R.id.title_for_meet);
        tipDisableChatView = findViewById(R.id.tip_disable_chat_view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String title = bundle.getString("chatTitle", "");
            titleForMeet.setText(title);
        }
        headerpic = (CharAvatarView) findViewById(R.id.header_pic);
        nameTv = (TextView) findViewById(R.id.name_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        View backTv = findViewById(R.id.back_tv);
        // The back label forwards its click to the back icon, so both run the same listener.
        backTv.setOnClickListener(v -> backIv.performClick());
        voiceIv = (ImageView) findViewById(R.id.voice_iv);
        videoIv = (ImageView) findViewById(R.id.video_iv);
        groupIv = (ImageView) findViewById(R.id.group_iv);
        cameraIv = (ImageView) findViewById(R.id.carmera_iv);
        pictureIv = (ImageView) findViewById(R.id.pic_iv);
        termeryIv = (ImageView) findViewById(R.id.terminol_iv);
        commonLayout = (LinearLayout) findViewById(R.id.common_layout);
        commonLv = (ListView) findViewById(R.id.common_lv);
        lvPTR = (PullToRefreshListView) findViewById(R.id.message_list);
        addEmoBtn = (ImageView) findViewById(R.id.show_emo_btn);
        sendBtn = (TextView) findViewById(R.id.send_message_btn);
        sendBtn.setEnabled(false);
        sendImageBtn = findViewById(R.id.send_message_image_btn);
        sendImageBtn.setEnabled(false);
        messageEdt = (EditText) findViewById(R.id.message_text);
        tipDisableChat = findViewById(R.id.tip_disable_chat);
        emoLayout = (LinearLayout) findViewById(R.id.emo_layout);
        messageType = (ImageView) findViewById(R.id.message_type);
        loctaionTv = (TextView) findViewById(R.id.loctaion);
        singleChatTag = (TextView) findViewById(R.id.select_user_tag);
        singleChatBtn = (TextView) findViewById(R.id.select_user);
        singleChatBtn.setOnClickListener(this);
        setForbidChat(isForbidChat());
    }

    /**
     * Clears the list and the shared image-message list, then reads the login user. If no peer
     * object exists yet, it builds one whose type comes from the session key and whose id comes
     * from currentRoomId.
     */
    private void initData() {
        historyTimes = 0;
        adapter.clearItem();
        ImageMessage.clearImageMessageList();
        loginUser = imService.getLoginManager().getLoginInfo();
        if (peerEntity == null) {
            String[] keys = EntityChangeEngine.spiltSessionKey(currentSessionKey);
            // keys[0] is the peer type. The next line parses keys[1] and discards the result, so a
            // non-numeric second part throws NumberFormatException here.
            peerType = Integer.parseInt(keys[0]);
            Integer.parseInt(keys[1]);
            peerEntity = new PeerEntity() {
                @Override
                public int getType() {
                    return peerType;
                }
            };
            // The peer id is taken from currentRoomId, set by the host, and not from pid.
            peerEntity.setPeerId((int) currentRoomId);
        }
        adapter.setImService(imService, loginUser);
        if (imService != null) {
            // Marks this session's unread messages for the current event as read.
            imService.getUnReadMsgManager().readUnreadSessionByEventId(currentSessionKey, Integer.valueOf(eventId));
        }

        if (flag == 10007) {
            messageType.setBackgroundResource(R.mipmap.sign_website);
        }

        if (peerType == 1) {//判断是否是个人聊天

            // Without an open database helper, the header is left as it is and no user lookup is
            // requested.
            if (imService == null || imService.getDbInterface().openHelper == null) {
                return;
            }
            UserEntity entity = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
            if (entity != null) {
                if (flag == 10007) {
                    loctaionTv.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(entity.getUserAddress())) {
                    loctaionTv.setText(entity.getUserAddress());
                } else {
                    loctaionTv.setText("");
                }


                if (!TextUtils.isEmpty(entity.getAvatar())) {

                    // Glide decodes the avatar as a bitmap, center-crops it and draws it as a
                    // circular RoundedBitmapDrawable in the header.
                    Glide.with(getActivity()).load(entity.getAvatar()).asBitmap().centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            drawable.setCircular(true);
                            headerpic.setImageDrawable(drawable);
                        }
                    });

                    // 查看保存的用户信息,获取名字放入名称界面
                    if (!TextUtils.isEmpty(entity.getMainName())) {
                        nameTv.setText(entity.getMainName());
                    } else if (!TextUtils.isEmpty(entity.getRealName())) {
                        nameTv.setText(entity.getRealName());
                    } else {
                        nameTv.setText("unkonw");
                    }
                    // After the name fallback (main name, then real name, then a fixed
                    // placeholder), any "#buyer" marker is removed from the displayed name.
                    if (nameTv.getText().toString().contains("#buyer")) {
                        String temp = nameTv.getText().toString().replace("#buyer", "");
                        nameTv.setText(temp);
                    }
                } else {


                    // 查看保存的用户信息,获取名字放入名称界面
                    if (!TextUtils.isEmpty(entity.getMainName())) {
                        nameTv.setText(entity.getMainName());
                    } else if (!TextUtils.isEmpty(entity.getRealName())) {
                        nameTv.setText(entity.getRealName());
                    } else {
                        nameTv.setText("unkonw");
                    }
                    // Without an avatar, the name becomes the CharAvatarView text. That text is
                    // taken before "#buyer" is removed from nameTv.
                    if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                        headerpic.setText(nameTv.getText().toString());
                    }

                    if (nameTv.getText().toString().contains("#buyer")) {
                        String temp = nameTv.getText().toString().replace("#buyer", "");
                        nameTv.setText(temp);
                    }
                }
            } else {

                if (imService == null) {
                    return;
                }
                // No local user record exists, so details are requested from the server by peer
                // id. The UserInfoEvent handler repeats this header filling when an update
                // arrives.
                ArrayList<Integer> paramList = new ArrayList<>();
                paramList.add(Integer.valueOf(pid));
                if (flag == 10007) {
                    imService.getContactManager().getFbDetaillUsers(paramList);
                } else {
                    imService.getContactManager().reqGetDetaillUsers(paramList);
                }
            }

        } else { // 不是个人聊天

            // Group headers come from LocalApplication.groupMap keyed by pid. A missing entry
            // leaves the header unchanged.
            GroupChat gl = LocalApplication.groupMap.get(pid);

            if (gl != null) {

                Glide.with(getActivity()).load(gl.getIcon()).asBitmap().centerCrop().dontAnimate().into(new BitmapImageViewTarget(headerpic) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        drawable.setCircular(true);
                        headerpic.setImageDrawable(drawable);
                    }
                });
                nameTv.setText(gl.getName());
            }

        }

    }

    /**
     * Copies the ChatBean fields into this fragment. A missing bundle or bean returns early and
     * leaves the defaults. currentSessionKey must be non-null here because split is called on it.
     */
    private void initGetIntent() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        Serializable serializable = bundle.getSerializable("chatBean");
        ChatBean chatBean = null;
        if (serializable instanceof ChatBean) {
            chatBean = (ChatBean) serializable;
        }
        if (chatBean == null) {
            return;
        }
        currentSessionKey = chatBean.sessionId;
        pid = chatBean.peerId;
        eventId = chatBean.eventId;
        flag = chatBean.flag;
        email = chatBean.email;
        shieldStatus = chatBean.shieldStatus;

        // Only a key with exactly three parts changes isGroup. A first part of "1" means
        // one-to-one chat; anything else means group. For example, "2_42_10007" splits into 2, 42
        // and 10007, so it is treated as a group and the voice and video icons are hidden.
        String[] temp = currentSessionKey.split("_");
        if (temp.length == 3) {
            if (temp[0].equals("1")) {// 个人聊天
                isGroup = false;
                groupIv.setVisibility(View.GONE);
                videoIv.setVisibility(View.VISIBLE);
                voiceIv.setVisibility(View.VISIBLE);
            } else { // 群组聊天
                isGroup = true;
                groupIv.setVisibility(View.VISIBLE);
                videoIv.setVisibility(View.GONE);
                voiceIv.setVisibility(View.GONE);
            }
        }
        isfrompush = chatBean.isFromPush;
        latestMsgId = chatBean.latestMsgId;
    }

    /**
     * Reads up to 50 messages of the current session from the local database, replaces each sender
     * name with the nickname from convertNickName when one exists, then loads them into the
     * adapter as history and scrolls to the bottom. An empty result leaves the list untouched. Any
     * RuntimeException, such as one caused by a null imService, ends the load with no other
     * effect.
     */
    private void getGroupHistoryMsg(int sinceId, int endId) {
        try {
            if (imService.getDbInterface() != null) {
                List<MessageEntity> msgList = imService.getDbInterface().getHistoryMsg(
                        currentSessionKey, 50);// 从本地数据库获取聊天记录
                if (msgList.size() != 0) {
                    adapter.clearItem();
                    for (MessageEntity messageEntity : msgList) {
                        if (this.convertNickName != null) {
                            String nickName = this.convertNickName.getNickName(
                                    messageEntity.getFromId(), false);
                            if (nickName != null && nickName.length() > 0) {
                                messageEntity.setFromusername(nickName);
                            }
                        }
                    }
                    pushList(msgList, true);
                    adapter.notifyDataSetChanged();
                    scrollToBottomListItem();
                }
            }
        } catch (RuntimeException e) {
            e.getMessage();
        }
    }

    /**
     * Returns true only if the panel was visible and has now been hidden. The back icon calls it
     * before notifying the host.
     */
    public boolean hideEmojiPanel() {
        if (emoLayout.getVisibility() == View.VISIBLE) {
            emoLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    // 进入这个页面调用
    @Override
    public void initView(View contentView) {
        // The order matters. findViews must run first because initGetIntent toggles header icons.
        // initViews needs isGroup and pid from the arguments to build the adapter. The service
        // connection comes last because its callback clears and refills that adapter.
        findViews();
        View outlayout = contentView.findViewById(R.id.outlayout);
        // An empty click listener makes the outer layout clickable, so taps on it are consumed
        // there.
        outlayout.setOnClickListener((view)-> {});
        View report = contentView.findViewById(R.id.report);
        report.setOnClickListener((view)-> {
            ActivityRouter.enterFeedbackActivity(view.getContext());
        });

        Activity activity = getActivity();
        if (activity != null) {
            // When attached, the keyboard manager watches the activity's decor view, so it sees
            // keyboard changes for the whole window; otherwise it falls back to the fragment's
            // content view.
            View rootView = activity.getWindow().getDecorView();
            softKeyBroadManager = new SoftKeyBroadManager(rootView);
        } else {
            softKeyBroadManager = new SoftKeyBroadManager(contentView);
        }

        softKeyBroadManager.addSoftKeyboardStateListener(softKeyboardStateListener);
        initGetIntent();
        initViews();
        initAudioHandler();

        initSoftInputMethod();
        initEmo();
        initAlbumHelper();

        // After connecting, this fragment registers with EventBus at priority 100 so its onEvent*
        // handlers receive events. onDestroy disconnects and unregisters both.
        imServiceConnector.connect(getActivity());

        // 注册
        EventBus.getDefault().register(this, 100);
    }

    private void initViews() {

        // Closes the emoji panel first, then lets the host handle navigation through
        // OnBackClickListener.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmojiPanel();
                if (mOnBackClickListener != null) {
                    mOnBackClickListener.onBackClick();
                }
            }
        });

        // One-to-one peers open a member screen: MemberDescActivity when flag is 10007, otherwise
        // ChatPersonActivity. Groups open QunZuDetailActivity with request code 1000, which
        // onActivityResult handles.
        headerpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peerType == 1) {
                    if (flag == 10007) {
                        Intent intent = new Intent(getContext(), MemberDescActivity.class);
                        intent.putExtra("uid", String.valueOf(pid));
                        intent.putExtra("from", "EchatActivity");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), ChatPersonActivity.class);
                        intent.putExtra("uid", Integer.valueOf(pid));
                        intent.putExtra("flag", flag);
                        startActivity(intent);
                    }
                } else if (peerType == 2) {
                    Intent intent = new Intent(getContext(), QunZuDetailActivity.class);
                    intent.putExtra("GCID", pid);

                    startActivityForResult(intent, 1000);
                }
            }
        });


        // Adds a header row above the messages. It shifts list positions by one, and
        // scrollToBottomListItem and history positioning take that into account.
        lvPTR.getRefreshableView().addHeaderView(LayoutInflater.from(getContextActivity()).inflate(
                R.layout.tt_messagelist_header, lvPTR.getRefreshableView(), false));
        Drawable drawable = getResources().getDrawable(
                R.drawable.pull_to_refresh_indicator);
        // The pull indicator is offset by 10dp converted to pixels. On a display with density 3
        // that is 30 px.
        int topOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        drawable.setBounds(new Rect(0, topOffset, 0, topOffset));

        ILoadingLayout loadingLayout = lvPTR.getLoadingLayoutProxy();
        loadingLayout.setLoadingDrawable(drawable);

        lvPTR.getRefreshableView().setCacheColorHint(getResources().getColor(R.color.liaoba_bg));
        lvPTR.getRefreshableView().setSelector(
                new ColorDrawable(getResources().getColor(R.color.liaoba_bg)));
        // Hides the library's built-in indicator; pulling down to load older messages still works
        // through onPullDownToRefresh.
        lvPTR.setShowIndicator(false);
        lvPTR.getRefreshableView().setOnTouchListener(lvPTROnTouchListener);

        lvPTR.setOnRefreshListener(this);

        messageEdt.setOnFocusChangeListener(msgEditOnFocusChangeListener);
        messageEdt.setOnClickListener(this);
        messageEdt.addTextChangedListener(this);
        // The keyboard Send action runs the same checks as the send button and also refuses empty
        // text. Returning false leaves the action to the default handling.
        messageEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (forbidChat) {
                        toast(R.string.forbid_chat);
                        return false;
                    }
                    if (shieldStatus != null && shieldStatus.equals("1")) {
                        toast("您已屏蔽了该会话");
                        return false;
                    }
                    String content = messageEdt.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        return false;
                    }
                    // Text longer than STRING_LENGTH_LIMIT characters is refused, on this path and
                    // on the send button.
                    if (content.length() > STRING_LENGTH_LIMIT) {
                        toast(R.string.tip_too_long_string);
                        return false;
                    }

                    TextMessage textMessage = TextMessage.buildForSend(content,
                            loginUser, peerEntity, Integer.valueOf(eventId), flag);// 发送消息支持单聊
                    textMessage.setFromusername(myName);
                    // The extra info carries the atInfos JSON built by packExtraInfo, so receivers
                    // can find @ mentions by index.
                    textMessage.setExtraInfo(packExtraInfo(content));
                    // 0 addresses the whole room; any other value is the member chosen with the
                    // single-chat picker.
                    textMessage.realSessionId = singleChatUid;
                    if (imService != null) {
                        imService.getMessageManager().sendText(textMessage);// 发送给服务器
                    }
                    // Clearing the box triggers onTextChanged, which disables both send buttons
                    // again.
                    messageEdt.setText("");
                    pushList(textMessage);// 自己显示发送出去的聊天内容
                    scrollToBottomListItem();// 滚动listview列表到最底部
                    return true;
                }
                return false;
            }
        });

        tipDisableChat.setOnClickListener(this);
        addEmoBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        sendImageBtn.setOnClickListener(this);
        voiceIv.setOnClickListener(this);
        videoIv.setOnClickListener(this);
        cameraIv.setOnClickListener(this);
        pictureIv.setOnClickListener(this);
        termeryIv.setOnClickListener(this);

        // Sets the same icon visibility as initGetIntent, using the isGroup value it computed.
        if (isGroup) {
            voiceIv.setVisibility(View.GONE);
            videoIv.setVisibility(View.GONE);
            groupIv.setVisibility(View.VISIBLE);
        } else {// 单聊
            voiceIv.setVisibility(View.VISIBLE);
            videoIv.setVisibility(View.VISIBLE);
            groupIv.setVisibility(View.GONE);
        }

        // Opens group details with request code 1000, the same as the header picture does for
        // groups.
        groupIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), QunZuDetailActivity.class);
                intent.putExtra("GCID", pid);
                startActivityForResult(intent, 1000);
            }
        });

        // When a keyboard height is known, the emoji panel takes that height, so it fills the
        // space the keyboard would.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emoLayout.getLayoutParams();
        if (keyboardHeight > 0) { // 设置显示表情的大小
            params.height = keyboardHeight;
            emoLayout.setLayoutParams(params);
        }

        emoGridView = (MaoytEmoGridView) findViewById(R.id.emo_gridview);
        emoGridView.setOnEmoGridViewItemClick(onMaoytEmoGridViewItemClick);
        emoGridView.setAdapter();

        // 加载菊花
        View view = LayoutInflater.from(getContextActivity()).inflate(
                R.layout.tt_progress_ly, null);
        // The progress view is added to the activity content, full size with a 50 px bottom
        // margin. Failures are only logged.
        RelativeLayout.LayoutParams pram = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        pram.bottomMargin = 50;
        try {
            getContextActivity().addContentView(view, pram);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer.valueOf(pid) throws if pid is missing or not numeric, so the arguments must
        // carry a numeric peer id.
        adapter = new EchatAdapter(isGroup, getContextActivity(), Integer.valueOf(pid), flag);
        lvPTR.setAdapter(adapter);

        //常用语数据
        String[] charArray = this.getResources().getStringArray(R.array.chat_item);
        chatList = new ArrayList<>();
        chatList = Arrays.asList(charArray);
        terminologyList = new ArrayList<>();
        try {
            // Phrases are read from the ECHAT-SET preferences as
            // {"CommonTerminoloyList":[{"content":...,"id":...,"type":...}]}. Missing keys leave
            // fields at their defaults. An empty or unparsable string throws, is caught, and
            // leaves the list empty.
            sp = getContextActivity().getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
            String terminologyListJSON = sp.getString("CommonTerminoloyList", "");
            JSONObject jsonObject = new JSONObject(terminologyListJSON);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                CommonTerminoloy cm = new CommonTerminoloy();
                if (object.has("content")) {
                    cm.setContent(object.getString("content"));
                }
                if (object.has("id")) {
                    cm.setId(object.getInt("id"));
                }
                if (object.has("type")) {
                    cm.setType(object.getInt("type"));
                }
                terminologyList.add(cm);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // Created only once per instance, so later initViews calls keep the first list.
        if (terminologyAdapter == null) {
            terminologyAdapter = new TerminologyAdapter(getContextActivity(), terminologyList);
        }

        commonLv.setAdapter(terminologyAdapter);
        // Tapping a phrase replaces the whole box text with it, closes the panel and resets the
        // toolbar icons.
        commonLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonTerminoloy co = terminologyList.get(position);
                messageEdt.setText(co.getContent());
                commonLayout.setVisibility(View.GONE);
                termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                pictureIv.setImageResource(R.mipmap.chat_icon_img_green);
            }
        });
    }

    private LinearLayout commonLayout;
    private ListView commonLv;
    private TerminologyAdapter terminologyAdapter;
    private List<CommonTerminoloy> terminologyList;


    /**
     * Lists the saved phrases as plain text rows, reusing rows through the ViewHolder stored in
     * each view's tag.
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
            // A null list shows no rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_terminology, null);
                holder.contentTv = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CommonTerminoloy cm = list.get(position);
            holder.contentTv.setText(cm.getContent());
            return convertView;
        }

        /**
         * This nested ViewHolder hides the imported base ViewHolder inside the adapter.
         */
        class ViewHolder {
            TextView contentTv;
        }
    }

    private ImageView messageType;
    private TextView singleChatTag;
    private TextView singleChatBtn;


    private List<String> chatList;

    /**
     * The Handler binds to the looper of the thread that calls this, which is the UI thread during
     * initView. Only message code 5 is handled: it carries a MessageEntity that is shown only when
     * its toId matches currentRoomId.
     */
    protected void initAudioHandler() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 5: {
                        MessageEntity entity = (MessageEntity) msg.obj;
                        if (currentRoomId == entity.getToId()) {
                            onMsgRecv(entity);
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Acknowledges the message as read and appends it. The list scrolls only when the last visible
     * position is at least the adapter count, which means the user was already at the end, because
     * the header rows push positions past the adapter's indexes.
     */
    private void onMsgRecv(MessageEntity entity) {
        imService.getUnReadMsgManager().ackReadMsg(entity);
        pushList(entity);// 刷新列表
        ListView mlist = lvPTR.getRefreshableView();
        if (mlist != null && mlist.getLastVisiblePosition() >= adapter.getCount()) {
            scrollToBottomListItem();
        }
    }

    /**
     * Appends one message to the end of the adapter; callers scroll when needed.
     */
    public void pushList(MessageEntity messageEntity) {
        adapter.addItem(messageEntity);
    }

    /**
     * Hands a batch to the adapter's history loader. isHistory is true for the local database load
     * and false for new messages.
     */
    public void pushList(List<MessageEntity> messageEntityList, boolean isHistory) {// 接收信息
        adapter.loadHistoryList(messageEntityList, isHistory);
    }

    /**
     * Creates the emoji parser singleton early so the first grid and text parsing do not have to.
     */
    private void initEmo() {
        Emoparser.getInstance(getContextActivity());
        LocalApplication.gifRunning = true;
    }

    private boolean hasPermission = false;

    /**
     * Returns true only when an earlier request already granted access. In every other case it
     * returns false, and the outcome arrives later in the lambda, which sets isCanSendPic and
     * hasPermission.
     */
    private boolean requestPermissions2() {
        if (hasPermission) {
            return true;
        }
        // Android 13 and later ask for READ_MEDIA_IMAGES; older versions ask for storage read and
        // write.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermission(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    is -> {
                        isCanSendPic = is;
                        hasPermission = is;
                        if (!is) {
                            String str;
                            // The localized word is passed twice into tip_permission_denied. The
                            // dialog's neutral button opens the app's settings page.
                            if (ActivityRouter.isZH(getActivity())) {
                                str = "图片";
                            } else {
                                str = "Image";
                            }
                            new MeetDialog(getActivity(),R.style.baseDialogStyle).setTitle(R.string.tip)
                                    .setMessage(getActivity().getResources().getString(R.string.tip_permission_denied, str, str))
                                    .setPositiveButton(R.string.confirm, (dialog, which) -> dialog.dismiss())
                                    .setNeutralButton(R.string.tip_float_permission_to_grant, (dialog, which) -> {
                                        PermissionUtils.goIntentSetting(getContext());
                                        dialog.dismiss();
                                    }).create().show();
                        }
                    });
        } else {
            requestPermission(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                    is -> {
                        isCanSendPic = is;
                        hasPermission = is;
                        if (!is) {
                            String str;
                            if (ActivityRouter.isZH(getActivity())) {
                                str = "图片";
                            } else {
                                str = "Image";
                            }
                            new MeetDialog(getActivity(),R.style.baseDialogStyle).setTitle(R.string.tip)
                                    .setMessage(getActivity().getResources().getString(R.string.tip_permission_denied, str, str))
                                    .setPositiveButton(R.string.confirm, (dialog, which) -> dialog.dismiss())
                                    .setNeutralButton(R.string.tip_float_permission_to_grant, (dialog, which) -> {
                                        PermissionUtils.goIntentSetting(getContext());
                                        dialog.dismiss();
                                    }).create().show();
                        }
                    });
        }
        return false;
    }

    /**
     * Ignores its context and delegates to requestPermissions2.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(final Context context) {
        return requestPermissions2();
    }

    /**
     * Code 123 updates isCanSendPic from the first grant result. Code 1 shows a toast when the
     * camera permission is refused. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isCanSendPic = true;
                } else {
                    isCanSendPic = false;
                }
            }
            break;
            case 1: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    toast("Refusal to take photos");
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void initAlbumHelper() {
        // The album is read only when permission is already held. Otherwise the picture button
        // calls this again later and loads it if access has been granted by then.
        if (checkPermissionREAD_EXTERNAL_STORAGE(getContextActivity())) {
            albumHelper = new AlbumHelper(getContextActivity());
            albumList = albumHelper.getImagesBucketList(false);
        }

        ImageLoaderUtil.initImageLoaderConfig(getActivity());
        // A non-empty IM image URL is stored under MSFSSERVER in SystemConfigSp.
        String test = Protocol.getIMImageUrl();
        if (test != null && test.length() > 0) {
            SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER, test);
        }
    }

    /**
     * Sets ADJUST_RESIZE, caches the InputMethodManager and registers the input-method-change
     * receiver; onDestroy unregisters it. SystemConfigSp is initialized before the keyboard height
     * is read for the default input method.
     */
    private void initSoftInputMethod() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputManager = (InputMethodManager) getContextActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        receiver = new switchInputMethodReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.INPUT_METHOD_CHANGED");
        try {
            getContextActivity().registerReceiver(receiver, filter);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        SystemConfigSp.instance().init(getContext());
        currentInputMethod = Settings.Secure.getString(getContextActivity().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        keyboardHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);


    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {

        // Runs after 200 ms. If the top message id is 500, it asks the server for cnt (20)
        // messages before id 499. A missing top message, id 1 or an id of at least 90000000 shows
        // "no more history" instead. The pull ends right away, and the results arrive later as
        // HISTORY_MSG_OBTAIN.
        refreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                lvPTR.getRefreshableView().getCount();
                MessageEntity topMsgEntity = adapter.getTopMsgEntity();

                if (topMsgEntity == null || topMsgEntity.getMsgId() == 1 || topMsgEntity.getMsgId() >= 90000000) {
                    toast(R.string.no_more_history);
                } else {
                    imService.getMessageManager().reqHistoryMsgNet(
                            Integer.valueOf(pid), peerType, topMsgEntity.getMsgId() - 1, cnt, Integer.valueOf(eventId), flag);
                }
                refreshView.onRefreshComplete();
            }
        }, 200);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * Click debounce: the first click sets the flag, and antiJitter clears it after 600 ms.
     */
    private boolean disableClick = false;
    private final Runnable antiJitter = () -> disableClick = false;

    @Override
    public void onClick(View v) {
        // Any click within 600 ms of the last accepted one is dropped, whatever view it came from,
        // including the message box.
        if (disableClick) {
            printe("--------anti jitter------");
            return;
        }
        disableClick = true;
        postDelay(antiJitter, 600);

        int id = v.getId();
        // 语音、视频和拍照暂不支持
        if (id == R.id.voice_iv || id == R.id.video_iv || id == R.id.carmera_iv) {
            printe("--------no supported ------");
            return;
        }

        switch (id) {
            // Tapping the box closes the emoji and phrase panels; the keyboard opens through
            // normal focus.
            case R.id.message_text:
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }
                if (commonLayout.getVisibility() == View.VISIBLE) {
                    commonLayout.setVisibility(View.GONE);
                }

                break;
            // 语音对讲
            case R.id.voice_iv: {
                callSingle(getContextActivity(), Utils.wssUrl, String.valueOf(loginUser.getPeerId()), false, email);
            }
            break;

            case R.id.video_iv: {
                callSingle(getContextActivity(), Utils.wssUrl, String.valueOf(loginUser.getPeerId()), true, email);
            }
            break;
            // Opens the picker that chooses which room member a message is addressed to.
            case R.id.select_user:
                showSingleChatMemberList();
                break;
            // The checks run in order: chat forbidden, conversation blocked, text too long, chosen
            // member offline. Empty text is not checked here because both buttons stay disabled
            // while the box is empty.
            case R.id.send_message_btn:
            case R.id.send_message_image_btn: {

                if (forbidChat) {
                    toast(R.string.forbid_chat);
                    return;
                }
                if (shieldStatus != null && shieldStatus.equals("1")) {
                    toast("您已屏蔽了该会话");
                    return;
                }
                String content = messageEdt.getText().toString();
                if (content.length() > STRING_LENGTH_LIMIT) {
                    toast(R.string.tip_too_long_string);
                    return;
                }
                if (isSingleUidOffline()) {
                    toast(R.string.tip_single_chat_user_not_exist);
                    return;
                }
                // The login user is fetched again if initData has not set it; this requires
                // imService.
                if (loginUser == null) {
                    loginUser = imService.getLoginManager().getLoginInfo();
                }

                TextMessage textMessage = TextMessage.buildForSend(content,
                        loginUser, peerEntity, Integer.valueOf(eventId), flag);// 发送消息支持单聊，也支持群聊
                textMessage.setFromusername(myName);
                textMessage.setExtraInfo(packExtraInfo(content));
                // Sends to the member chosen in showSingleChatMemberList, or to the whole room
                // when singleChatUid is 0.
                textMessage.realSessionId = singleChatUid;
                if (imService != null) {
                    imService.getMessageManager().sendText(textMessage);// 向服务器发送pdu
                }
                messageEdt.setText("");
                pushList(textMessage);// 显示从我发送
                scrollToBottomListItem();
            }
            break;
            case R.id.carmera_iv: {
                if (ContextCompat.checkSelfPermission(getContextActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            getContextActivity(),
                            new String[]{Manifest.permission.CAMERA}, 1);
                    toast("Please enable the app to use the camera in the settings.");
                    return;
                }
                try {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);

                    takePhotoSavePath = CommonUtil.getImageSavePath(System.currentTimeMillis() + ".jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(takePhotoSavePath);
                        Uri fileUri = FileProvider.getUriForFile(LocalApplication.appContext, "com.obtania.forummaoyt.fileProvider", file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoSavePath)));
                    }
                    startActivityForResult(intent, 3023);
                    messageEdt.clearFocus();
                    scrollToBottomListItem();
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            break;
            case R.id.pic_iv: {
                //进入相册
                if (albumList == null) {
                    // Retries loading the album, which succeeds if permission was granted after
                    // initView.
                    initAlbumHelper();
                }
                if (albumList == null || albumList.size() < 1) {
                    toast(R.string.empty_photo);
                    return;
                }

                Intent intent = new Intent(getContextActivity(),
                        PickPhotoActivity.class);
                // The picker gets the session key and request code 5. Images announced by a
                // SelectEvent are sent by handleImagePickData.
                intent.putExtra("chat_session_key", currentSessionKey);
                startActivityForResult(intent, 5);

                try {
                    getContextActivity().overridePendingTransition(R.anim.tt_album_enter,
                            R.anim.tt_stay);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                messageEdt.clearFocus();
                scrollToBottomListItem();
            }
            break;

            // Toggles the emoji panel and always closes the phrase panel. Opening the emoji panel
            // hides the keyboard and greys the other toolbar icons.
            case R.id.show_emo_btn: {// 显示表情

                if (commonLayout.getVisibility() == View.VISIBLE) {
                    commonLayout.setVisibility(View.GONE);
                }
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_green);

                } else if (emoLayout.getVisibility() == View.GONE) {
                    emoLayout.setVisibility(View.VISIBLE);
                    inputManager.hideSoftInputFromWindow(
                            messageEdt.getWindowToken(), 0);
                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_grey);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);

                }
            }
            break;
            // Toggles the phrase panel, hides the keyboard when it opens, and always closes the
            // emoji panel.
            case R.id.terminol_iv:
                if (commonLayout.getVisibility() == View.GONE) {
                    commonLayout.setVisibility(View.VISIBLE);

                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_grey);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_grey);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_grey);
                    inputManager.hideSoftInputFromWindow(
                            messageEdt.getWindowToken(), 0);

                } else {
                    commonLayout.setVisibility(View.GONE);

                    termeryIv.setImageResource(R.mipmap.chat_icon_terminol_green);
                    addEmoBtn.setImageResource(R.mipmap.chat_icon_emotion_green);
                    cameraIv.setImageResource(R.mipmap.chat_icon_camera_green);
                    pictureIv.setImageResource(R.mipmap.chat_icon_img_green);

                }
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.tip_disable_chat: {
                toast(R.string.tip_disable_room_chat);
            }
            break;
        }
    }

    /**
     * Static, so all instances share it; onDestroy clears it through clearCache.
     */
    private static final Map<Long, Info> cacheUserInfo = new HashMap<>();

    private void clearCache() {
        cacheUserInfo.clear();
    }

    /**
     * Returns null for a uid that updateUserInfo has never seen.
     */
    public static Info getUserInfo(final long uId) {
        return cacheUserInfo.get(uId);
    }

    /**
     * Creates the entry on first sight, then overwrites name and role. The role is stored as
     * "role:1" for admins and "role:0" otherwise.
     */
    public static void updateUserInfo(long uid, String userDesc, boolean isAdmin) {
        Map<Long, Info> cache = cacheUserInfo;
        Info info = cache.get(uid);
        if (null == info) {
            info = new Info();
            cache.put(uid, info);
        }
        info.name = userDesc;
        info.role = isAdmin ? "role:1" : "role:0";
    }

    /**
     * -1 means unset. isAtMe, decorateAtMe and the single-chat picker compare member uids against
     * it.
     */
    private static long myUid = -1;

    public static void setMyUid(long myUid) {
        ChatFragment.myUid = myUid;
    }

    /**
     * Page size for network history requests.
     */
    private static final int cnt = 20;

    public static class Info {
        public String name;
        public String role;
    }

    /**
     * Registered in initSoftInputMethod and unregistered in onDestroy.
     */
    private switchInputMethodReceiver receiver;

    private class switchInputMethodReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Records the new default input method and loads the keyboard height stored for it. A
            // different height replaces keyboardHeight, closes both panels and returns the window
            // to ADJUST_RESIZE. The same height switches to ADJUST_NOTHING. Both branches refocus
            // the box.
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {

                currentInputMethod = Settings.Secure.getString(getContextActivity().getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD);
                SystemConfigSp.instance().setStrConfig(
                        SystemConfigSp.SysCfgDimension.DEFAULTINPUTMETHOD, currentInputMethod);
                int softInputHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (keyboardHeight != softInputHeight) {
                    keyboardHeight = softInputHeight;
                    emoLayout.setVisibility(View.GONE);// 隐藏表情布局
                    if (commonLayout.getVisibility() == View.VISIBLE) {
                        commonLayout.setVisibility(View.GONE);
                    }
                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    messageEdt.requestFocus();

                } else {
                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    messageEdt.requestFocus();
                }

            }
        }

    }

    /**
     * When the keyboard opens, both panels close and the toolbar icons return to green, so a panel
     * and the keyboard are never shown together.
     */
    private SoftKeyBroadManager.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyBroadManager.SoftKeyboardStateListener() {

        @Override
        public void onSoftKeyboardOpened(int keyboardHeight) {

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

    private static final String atAllEn = "All";
    private static final String AT_CHAR = "@";
    /**
     * This uid means everyone. The @ picker hides the icon for it, and the single-chat picker maps
     * it to 0.
     */
    public static final long AT_ALL_UID = 1L;
    public static class AtListBean {
        public long uid;
        /**
         * Marked transient, so Gson leaves the name out of atInfos. The JSON holds uid,
         * startIndex, endIndex and online, and a bean parsed from JSON has an empty name.
         */
        public transient String name = "";
        public int startIndex = -1;
        public int endIndex = -1;
        public boolean online = true;

        @Override
        public String toString() {
            return "AtListBean{" +
                    "uid=" + uid +
                    ", name='" + name + '\'' +
                    ", startIndex=" + startIndex +
                    ", endIndex=" + endIndex +
                    ", online=" + online +
                    '}';
        }
    }

    private static String myNameHolder = "";

    public static void setMyNameHolder(String myNameHolder) {
        ChatFragment.myNameHolder = myNameHolder;
    }

    /**
     * True when the message targets sessionId and its atInfos list contains myUid or AT_ALL_UID.
     */
    public static boolean isAtMe(final MessageEntity telegramEntity,final long sessionId) {
        if (null == telegramEntity) {
            return false;
        }

        if (sessionId != telegramEntity.getToId()) {
            return false;
        }

        final String extraInfo = telegramEntity.getExtraInfo();
        if (null == extraInfo || extraInfo.length() <= 0) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(extraInfo);
            // A missing key gives an empty string; Gson then returns null, so the method returns
            // false. Malformed JSON is caught and also gives false.
            String atInfos = jsonObject.optString("atInfos");
            Gson gson = new Gson();
            List<AtListBean> atList = gson.fromJson(atInfos, new TypeToken<List<AtListBean>>() {}.getType());

            if(null != atList && atList.size() > 0){
                final long myUid = ChatFragment.myUid;
                for(AtListBean atInfo : atList){
                    if(myUid == atInfo.uid || AT_ALL_UID == atInfo.uid){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the text shown for a message, taken from extractSingleMsg when it gives content and
     * from the raw content otherwise. Mentions of myUid or everyone are colored green unless
     * myAsSelf is true. Any parse failure returns the text uncolored.
     */
    public static CharSequence decorateAtMe(final MessageEntity imBriefEntity, boolean myAsSelf) {
        if (null == imBriefEntity) {
            return "";
        }

        final String clearContent = imBriefEntity.getContent();
        if (null == clearContent) {
            return "";
        }

        final IMMessageManager.PairBean pairBean = IMMessageManager.extractSingleMsg(imBriefEntity);
        CharSequence charSequence;
        if (null == pairBean || null == pairBean.content) {
            charSequence = clearContent;
        } else {
            charSequence = pairBean.content;
        }

        SpannableString ss = new SpannableString(charSequence);

        try {
            int spannableLength = charSequence.length();

            JSONObject jsonObject = new JSONObject(imBriefEntity.getExtraInfo());
            String atInfos = jsonObject.optString("atInfos");
            Gson gson = new Gson();
            List<AtListBean> atList = gson.fromJson(atInfos, new TypeToken<List<AtListBean>>() {}.getType());

            if(null != atList && atList.size() > 0){
                final long myUid = ChatFragment.myUid;
                for(AtListBean atInfo : atList){
                    // Only ranges inside the text are colored. endIndex < length keeps the
                    // exclusive end endIndex + 1 within bounds; startIndex 3 and endIndex 6 color
                    // [3, 7).
                    if ((myUid == atInfo.uid || AT_ALL_UID == atInfo.uid) && atInfo.startIndex >= 0 && atInfo.endIndex < spannableLength) {
                        if(!myAsSelf){
                            ss.setSpan(new ForegroundColorSpan(0xFF00A43D), atInfo.startIndex, atInfo.endIndex + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }

    /**
     * Resets the shared @ state, so later isAtMe checks match only AT_ALL_UID until setMyUid is
     * called again.
     */
    private void clearAtInfo() {
        myNameHolder = null;
        myUid = -1;
    }

    private GetMemberListCallback getMemberListCallback;

    /**
     * The host supplies room members here. Without it, no @ mentions are detected and neither
     * picker opens.
     */
    public void setGetMemberListCallback(GetMemberListCallback callback) {
        getMemberListCallback = callback;
    }

    /**
     * Always returns an object with an atInfos array, which may be empty, for example
     * {"atInfos":[{"uid":7,"startIndex":3,"endIndex":6,"online":true}]}. A failure while filling
     * it returns "{}".
     */
    private String packExtraInfo(String content) {
        // 填充atInfos
        JSONObject extraInfo = new JSONObject();
        try {
            List<AtListBean> atList = checkValidAtBean(content);
            if(atList.size() > 0){
                Gson gson = new Gson();
                String atListStr = gson.toJson(atList);
                extraInfo.putOpt("atInfos", new JSONArray(atListStr));
            } else {
                extraInfo.putOpt("atInfos", new JSONArray());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        printe("-------------extraInfo: " + extraInfo.toString());
        return extraInfo.toString();
    }

    /**
     * 检查内容中是否存在有效的@信息
     */
    private List<AtListBean> checkValidAtBean(String content) {
        // Finds each '@' followed by a member name. Empty content, or no callback, gives an empty
        // list.
        List<AtListBean> atList = new ArrayList<>();
        if(null == content || content.length() <= 0 || getMemberListCallback == null){
            return atList;
        }
        ArrayList<AtListBean> memberList = getMemberListCallback.getMemberList(true);
        if (null != memberList && memberList.size() > 0) {
            // Sorts the list returned by the callback in place, longest name first, so "@Anna"
            // matches Anna before Ann.
            Collections.sort(memberList, new Comparator<AtListBean>() {
                @Override
                public int compare(AtListBean o1, AtListBean o2) {
                    return o2.name.length() - o1.name.length();
                }
            });

            int fromIdx = 0;
            // Scans every '@' from left to right. fromIdx advances one character after each '@',
            // so a mention is never counted twice.
            while (-1 != (fromIdx = content.indexOf(AT_CHAR, fromIdx))) {
                printe("----do extract at bean----- " + fromIdx);
                for (AtListBean user : memberList) {
                    String name = user.name;
                    printe("----member name: " + name);
                    if (null != name && name.length() > 0) {
                        printe("----endIndex: " + (fromIdx + name.length() + 1) + " total: " + content.length());
                        // Skips names that would run past the end. With "@Al" (length 3) and the
                        // name Alice, 0 + 5 + 1 = 6 > 3.
                        if (fromIdx + name.length() + 1 > content.length()) {
                            printe("---------exceed---------");
                            continue;
                        }
                        // Compares the name.length() characters right after '@'.
                        String extractName = content.substring(fromIdx + 1, fromIdx + name.length() + 1);
                        printe("---------extractName: " + extractName);
                        if (name.equals(extractName)) {
                            AtListBean validAt = new AtListBean();
                            validAt.name = name;
                            validAt.uid = user.uid;
                            validAt.startIndex = fromIdx;
                            validAt.endIndex = fromIdx + name.length();
                            atList.add(validAt);
                            // Keeps only the first, and therefore longest, member name that
                            // matches at this '@'.
                            break;
                        }
                    }
                }

                fromIdx += 1;
            }
        }

        return atList;
    }

    private boolean hasTriggerAt(CharSequence s, int start, int before,
                                 int count) {
        boolean hasAt = false;
        // Fires only when exactly one character was inserted and it is '@'. Pasting "@x" has a
        // count of 2 and does not open the picker.
        if (1 == count) {
            try {
                CharSequence sub = s.subSequence(start, start + 1);
                if (AT_CHAR.equals(sub.toString())) {
                    hasAt = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasAt;
    }

    /**
     * Bottom-sheet row for a member. The @ icon is hidden for the everyone entry.
     */
    private static class BottomSheetAtMenu extends BaseBottomSheetMenu<AtListBean> {

        public BottomSheetAtMenu(Context context) {
            super(context);
        }

        @Override
        protected void onBindMenuItemData(ViewHolder viewHolder, int position, AtListBean bean) {
            if (null != bean) {
                // The everyone entry (uid 1) hides the icon; every other member shows it.
                viewHolder.getView(R.id.at_icon).setVisibility(AT_ALL_UID == bean.uid ? View.GONE : View.VISIBLE);
                viewHolder.setText(R.id.at_name, bean.name);
            }
        }

        @Override
        protected int getMenuItemLayout(int position) {
            return R.layout.layout_list_for_at;
        }
    }

    private BottomSheetAtMenu atMenu;

    /**
     * Opens the @ picker with the current member list. Returns without showing anything when the
     * activity is gone, no callback is set or the list is empty.
     */
    private void showAtMemberList() {
        FragmentActivity activity = getActivity();
        if (null == activity || activity.isDestroyed()) {
            printe("--------showAtMemberList error--------");
            return;
        }
        if(getMemberListCallback == null){
            return ;
        }
        ArrayList<AtListBean> memberList = getMemberListCallback.getMemberList(true);
        if (null == memberList || memberList.size() <= 0) {
            printe("------member list is empty-----");
            return;
        }

        // The menu is built once and reused; its items are replaced on each show.
        if(null == atMenu){
            atMenu = new BottomSheetAtMenu(activity);
            atMenu.configView(true, false, true);
            atMenu.setTitle(R.string.title_at);
            atMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<AtListBean>() {
                @Override
                public void onMenuItemClick(int position, AtListBean bean) {
                    // Appending the name and a space after the typed '@' gives the "@name" form
                    // that checkValidAtBean matches.
                    messageEdt.append(bean.name);
                    messageEdt.append(" ");
                }

                @Override
                public void onConfirmClick(View view) {

                }

                @Override
                public void onCancelClick(View view) {

                }
            });
        }
        atMenu.setMenuItem(memberList);
        atMenu.show();
    }

    /**
     * 0 means the whole room; any other value is the chosen member's uid, copied into
     * realSessionId on send.
     */
    private int singleChatUid = 0;
    private BottomSheetAtMenu singleChatMenu;

    /**
     * Like the @ picker, but removes this user and offline members from the list the callback
     * returned before showing it.
     */
    private void showSingleChatMemberList() {
        FragmentActivity activity = getActivity();
        if (null == activity || activity.isDestroyed()) {
            printe("--------showSingleChatMemberList error--------");
            return;
        }
        if(getMemberListCallback == null){
            return ;
        }
        ArrayList<AtListBean> memberList = getMemberListCallback.getMemberList(true);
        if (null == memberList || memberList.size() <= 0) {
            printe("------member list is empty-----");
            return;
        }
        Iterator<AtListBean> memberIt = memberList.iterator();
        while (memberIt.hasNext()) {
            AtListBean member = memberIt.next();
            if (member.uid == myUid || !member.online) {
                memberIt.remove();
            }
        }

        if(null == singleChatMenu){
            singleChatMenu = new BottomSheetAtMenu(activity);
            singleChatMenu.configView(true, false, true);
            singleChatMenu.setTitle(R.string.title_single_chat);
            singleChatMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<AtListBean>() {
                @Override
                public void onMenuItemClick(int position, AtListBean bean) {
                    singleChatBtn.setText(bean.name);
                    // Picking everyone resets the target to 0; any other member's uid is narrowed
                    // to int.
                    singleChatUid = (int) (AT_ALL_UID == bean.uid ? 0 : bean.uid);
                }

                @Override
                public void onConfirmClick(View view) {
                }

                @Override
                public void onCancelClick(View view) {
                }
            });
        }
        singleChatMenu.setMenuItem(memberList);
        singleChatMenu.show();
    }

    /**
     * switchRoom calls this, so a member chosen in one room is not carried into the next.
     */
    private void clearSingleChatInfo() {
        singleChatBtn.setText(R.string.str_at_all);
        singleChatUid = 0;
    }

    /**
     * True only when a specific member (uid above 1) is chosen and convertNickName returns no name
     * for them. With uid 0 or 1, or with no converter, the answer is false.
     */
    private boolean isSingleUidOffline() {
        if(singleChatUid > AT_ALL_UID && (null != convertNickName &&
                convertNickName.getNickName(singleChatUid, true) == null)){
            return true;
        }
        return false;
    }

    private void dismissAtList() {
        if (null != atMenu) {
            atMenu.dismiss();
        }
    }

    private void dismissSingleChatMenu() {
        if (null != singleChatMenu) {
            singleChatMenu.dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasTriggerAt(s, start, before, count)) {
            showAtMemberList();
        }

        // Both send buttons follow whether the box has text.
        sendBtn.setEnabled(s.length() > 0);
        sendImageBtn.setEnabled(sendBtn.isEnabled());

        // While LocalApplication.ecerimisbreak is set, every text change asks the socket manager
        // to reconnect.
        if (LocalApplication.ecerimisbreak && imService != null) {
            imService.getSocketMgr().reconnectMsg();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void scrollToBottomListItem() {
        ListView realListView = lvPTR.getRefreshableView();
        if (null != realListView) {
            // Passes count + 1, a position past the last message that allows for the header row,
            // so the list lands at its end.
            realListView.setSelection(adapter.getCount() + 1);
        }
    }


    private void getMsgs() {

    }

    /**
     * 回调给activity的监听对象
     */
    public void setOnBackClickListener(OnBackClickListener monListener) {
        this.mOnBackClickListener = monListener;
    }


    @Override
    public void onDestroy() {
        // Detaches the host callback and resets shared @ state. Because those fields are static,
        // this also affects any other instance.
        getMemberListCallback = null;
        clearAtInfo();
        dismissAtList();
        dismissSingleChatMenu();
        removeRunnable(antiJitter);

        historyTimes = 0;
        imServiceConnector.disconnect(getContextActivity());
        EventBus.getDefault().unregister(this);
        if (adapter != null) {
            adapter.clearItem();
        }
        clearCache();
        if (albumList != null) {
            albumList.clear();
        }
        ImageMessage.clearImageMessageList();
        try {
            getContextActivity().unregisterReceiver(receiver);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Service, EventBus and receiver are released before super.onDestroy.
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.e(requestCode + "  " + resultCode);
        switch (requestCode) {
            // Group details returning 1001 closes the host activity with result 3001.
            case 1000:
                if (1001 == resultCode) {
                    try {
                        getContextActivity().setResult(3001);
                        getContextActivity().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // An OK result for code 2000 closes the host activity.
            case 2000:
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                try {
                    getContextActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The picker's result intent is stored on the host activity.
            case 5: {
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                try {
                    getContextActivity().setIntent(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            // A successful capture sends the photo saved at takePhotoSavePath.
            case 3023: {
                if (Activity.RESULT_OK != resultCode) {
                    return;
                }
                handleTakePhotoData(data);
            }
            break;
            case 10000:
                getMsgs();
                break;
            default:
                break;
        }
        // Early returns for non-OK results of codes 2000, 5 and 3023 skip this call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleTakePhotoData(Intent data) {
        if (shieldStatus != null && shieldStatus.equals("1")) {
            toast("您已屏蔽了该会话");
            return;
        }
        // Builds the message from the saved file path; the intent data is not read because the
        // output location was fixed through EXTRA_OUTPUT.
        ImageMessage imageMessage = ImageMessage.buildForSend(takePhotoSavePath,
                loginUser, peerEntity, Integer.valueOf(eventId), flag);
        List<ImageMessage> list = new ArrayList<>(1);
        list.add(imageMessage);
        imService.getMessageManager().sendImages(list, false);
        pushList(imageMessage);
        messageEdt.clearFocus();
    }

    /**
     * EventBus calls this on the UI thread. Empty selections are ignored, and isOrigle decides
     * whether images are sent at original quality.
     */
    public void onEventMainThread(SelectEvent event) {
        List<ImageItem> list = event.getList();
        boolean isOrigle = event.isOrigle();
        if (list != null && list.size() > 0) {
            handleImagePickData(list, isOrigle);
        }
    }

    /**
     * Returns the room members offered for @ mentions and single-chat targets; both pickers and
     * checkValidAtBean pass true.
     */
    public interface GetMemberListCallback {
        ArrayList<AtListBean> getMemberList(boolean withoutAtMyCharacter);
    }

    /**
     * Each file is described as
     * {"subType":4,"content":{"name","size","url":"","filetype":"text/plain"}}. All messages
     * appear in the list at once and go to the server in one sendFile call. A JSONException leaves
     * that file's payload empty.
     */
    public void sendFile(List<FileInfo> fileList) {
        if (shieldStatus != null && shieldStatus.equals("1")) {
            toast("您已屏蔽了该会话");
            return;
        }
        ArrayList<RichTextMessage> list = new ArrayList<>();

        for (FileInfo fileInfo : (ArrayList<FileInfo>) fileList) {
            String imageUrl = "";
            try {
                JSONObject object = new JSONObject();
                object.put("subType", 4);
                JSONObject object1 = new JSONObject();
                object1.put("name", fileInfo.getFileName());
                object1.put("size", fileInfo.getFileSize());
                object1.put("url", "");
                object1.put("filetype", "text/plain");
                object.put("content", object1);
                imageUrl = object.toString();
            } catch (JSONException e) {
                e.getMessage();
            }

            RichTextMessage richTextMessage = RichTextMessage.buildForSend(imageUrl, fileInfo, loginUser, peerEntity, Integer.valueOf(eventId), flag);
            list.add(richTextMessage);
            pushList(richTextMessage);
        }
        imService.getMessageManager().sendFile(list);
    }

    public void onEventMainThread(UserInfoEvent event) {
        logger.e("UserInfoEvent " + event.event);
        switch (event.event) {
            case USER_INFO_UPDATE:
            case FB_USER_INFO_UPDATE:
                // Repeats initData's one-to-one header filling when user info changes; group chats
                // are ignored.
                if (peerType == 1) {

                    if (imService == null || imService.getDbInterface().openHelper == null) {
                        return;
                    }
                    UserEntity entity = imService.getDbInterface().getByUserPeerid(Integer.valueOf(pid));
                    if (entity != null) {

                        if (!TextUtils.isEmpty(entity.getAvatar())) {

                            Glide.with(getActivity()).load(entity.getAvatar()).asBitmap().centerCrop().into(new BitmapImageViewTarget(headerpic) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    drawable.setCircular(true);
                                    headerpic.setImageDrawable(drawable);
                                }
                            });
                            // 查看保存的用户信息,获取名字放入名称界面
                            if (!TextUtils.isEmpty(entity.getMainName())) {
                                nameTv.setText(entity.getMainName());
                            } else if (!TextUtils.isEmpty(entity.getRealName())) {
                                nameTv.setText(entity.getRealName());
                            } else {
                                nameTv.setText("unkonw");
                            }
                            if (nameTv.getText().toString().contains("#buyer")) {
                                String temp = nameTv.getText().toString().replace("#buyer", "");
                                nameTv.setText(temp);
                            }
                        } else {

                            // 查看保存的用户信息,获取名字放入名称界面
                            if (!TextUtils.isEmpty(entity.getMainName())) {
                                nameTv.setText(entity.getMainName());
                            } else if (!TextUtils.isEmpty(entity.getRealName())) {
                                nameTv.setText(entity.getRealName());
                            } else {
                                nameTv.setText("unkonw");
                            }
                            if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                                headerpic.setText(nameTv.getText().toString());
                            }

                            if (nameTv.getText().toString().contains("#buyer")) {
                                String temp = nameTv.getText().toString().replace("#buyer", "");
                                nameTv.setText(temp);
                            }
                        }
                    } else {

                        if (imService == null) {
                            return;
                        }

                        ArrayList<Integer> paramList = new ArrayList<>();
                        paramList.add(Integer.valueOf(pid));
                        if (flag == 10007) {
                            imService.getContactManager().getFbDetaillUsers(paramList);
                        } else {
                            imService.getContactManager().reqGetDetaillUsers(paramList);
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(MessageEvent event) {
        MessageEvent.Event type = event.getEvent();
        event.getMessageEntity();
        // This local flag hides the field, so comparisons below use this.flag for the fragment's
        // own value.
        int flag = event.getFlag();
        logger.e("MessageEvent type " + type);
        switch (type) {
            case ACK_SEND_MESSAGE_OK:
                onMsgAck(event.getMessageEntity());
                break;
            // A failure triggers a reconnect unless the account was kicked out, then falls through
            // to the timeout case so the item's state is refreshed.
            case ACK_SEND_MESSAGE_FAILURE:
                if (imService != null) {
                    if (imService.getLoginManager().isKickout()) {
                        logger.e("账号在别处登录");
                    } else {
                        imService.getSocketMgr().reconnectMsg();
                    }
                }
            case ACK_SEND_MESSAGE_TIME_OUT:
                onMsgUnAckTimeoutOrFailure(event.getMessageEntity());
                break;
            case HISTORY_MSG_OBTAIN:
                List<MessageEntity> msgListEventid = event.getMsgListEventid();
                ListView mlist = lvPTR.getRefreshableView();
                // History is loaded only when it is non-empty and its flag matches this fragment;
                // otherwise a toast reports no more history.
                if (msgListEventid.size() > 0 && flag == this.flag) {
                    adapter.loadHistoryList(msgListEventid);
                    mlist.post(new Runnable() {
                        @Override
                        public void run() {
                            // After 20 older messages are prepended, selecting position 20 keeps
                            // the previously top message in view instead of jumping.
                            mlist.setSelection(msgListEventid.size());
                        }
                    });

                    adapter.notifyDataSetChanged();
                } else {
                    toast("没有更多历史消息");
                }
                break;
            case HANDLER_IMAGE_UPLOAD_FAILD:
            case HANDLER_IMAGE_UPLOAD_SUCCESS:
                ImageMessage imageMessage = (ImageMessage) event.getMessageEntity();
                adapter.updateItemState(imageMessage);
                break;
            case GET_NEW_MSG_OBTAIN:
                List<MessageEntity> msgListEventid1 = event.getMsgListEventid();
                // New messages are appended only for the matching flag, then the list scrolls to
                // the bottom.
                if (this.flag == flag) {
                    pushList(msgListEventid1, false);
                    adapter.notifyDataSetChanged();
                    scrollToBottomListItem();
                }
                break;
            case GET_NEW_MSG_OBTAIN_SECEND:
                // Retries at most three times in this fragment's lifetime, since tryTime is never
                // reset.
                if (tryTime < 3) {
                    tryTime += 1;
                    getMsgs();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the picked images after the same checks as text, but returns silently if no login user
     * is known yet.
     */
    private void handleImagePickData(List<ImageItem> images, boolean isOrigin) {
        if (loginUser == null) {
            return;
        }
        if (shieldStatus != null && shieldStatus.equals("1")) {
            toast("您已屏蔽了该会话");
            return;
        }
        if (isSingleUidOffline()) {
            toast(R.string.tip_single_chat_user_not_exist);
            return;
        }
        List<ImageMessage> mlist = new ArrayList<>();
        for (ImageItem item : (ArrayList<ImageItem>) images) {
            ImageMessage imageMessage = ImageMessage.buildForSend(item, loginUser, peerEntity, Integer.valueOf(eventId), flag);
            imageMessage.setFromusername(myName);
            mlist.add(imageMessage);
            // Status 1 is set before the item is added, so it appears with that state until an
            // upload event updates it.
            imageMessage.setStatus(1);
            imageMessage.realSessionId = singleChatUid;
            pushList(imageMessage);
        }
        imService.getMessageManager().sendImages(mlist, isOrigin);
    }

    /**
     * The adapter finds the item and refreshes its sent state.
     */
    private void onMsgAck(MessageEntity msg) {
        int msgId = msg.getMsgId();
        long localId = msg.getId();
        adapter.updateItemState(msg);
    }

    /**
     * Shared by failure and timeout events; the adapter redraws the item from its current state.
     */
    private void onMsgUnAckTimeoutOrFailure(MessageEntity entity) {
        adapter.updateItemState(entity);
    }

    /**
     * Image loads pause while hidden and resume in onResume.
     */
    @Override
    public void onPause() {
        Glide.with(getActivity()).pauseRequests();
        super.onPause();
    }

    SoftKeyBroadManager softKeyBroadManager;

    /**
     * Unread handling runs here only after the service is connected; the first visit relies on
     * initData's read call instead.
     */
    @Override
    public void onResume() {

        super.onResume();
        Glide.with(getActivity()).resumeRequests();
        LocalApplication.gifRunning = true;
        historyTimes = 0;
        if (imService != null) {
            //处理session的未读信息
            handleUnreadMsgs();
        }
    }

    /**
     * Does nothing without an unread record. Otherwise it cancels this session's notifications
     * when the unread count is above zero and refreshes the list at the bottom.
     */
    private void handleUnreadMsgs() {
        UnreadEntity unreadEntity = imService.getUnReadMsgManager().findUnread(currentSessionKey);
        if (unreadEntity == null) {
            return;
        }
        if (unreadEntity.getUnReadCnt() > 0) {
            // session未读清零
            imService.getNotificationManager().cancelSessionNotifications(currentSessionKey);

            // 各种刷新
            adapter.notifyDataSetChanged();
            scrollToBottomListItem();
        }
    }


    private void callSingle(Activity activity, String roomId, String userId, boolean videoEnable, String email) {
        // An empty room id falls back to Utils.wssUrl.
        if (TextUtils.isEmpty(roomId)) {
            roomId = Utils.wssUrl;
        }
        if (imService != null) {
            IMBaseDefine.StreamType type = IMBaseDefine.StreamType.VIDEO;
            if (!videoEnable) {
                type = IMBaseDefine.StreamType.AUDIO;
            }
            // The call request goes out first, as VIDEO or AUDIO depending on videoEnable, and
            // then the call screen opens for a result.
            imService.getMessageManager().sendVideoCall(Integer.valueOf(userId), Integer.valueOf(eventId), IMBaseDefine.SessionType.valueOf(peerEntity.getType()), peerEntity.getPeerId(), flag, IMBaseDefine.AVCallStatus.REQUEST, type);
            ChatSingleActivity.openForResultActivity(activity, videoEnable, flag, Integer.valueOf(eventId), Integer.parseInt(userId), peerEntity.getType(), peerEntity.getPeerId(), true, email);
        } else {
            toast("Audio and video connection failed");
        }
    }

    /**
     * Must be set by the host before the service connects: initData uses it as the peer id, and
     * the Handler and PriorityEvent paths show only messages whose toId equals it.
     */
    private long currentRoomId;

    public void setCurrentRoomId(long currentRoomId) {
        this.currentRoomId = currentRoomId;
    }

    private String myName = "";

    /**
     * Also updates the static name holder.
     */
    public void setMyName(String myName) {
        this.myName = myName;
        ChatFragment.myNameHolder = myName;
    }

    private String role = "";

    /**
     * Uses the same "role:1"/"role:0" format as Info.role.
     */
    public void setRole(boolean admin) {
        role = admin ? "role:1" : "role:0";
    }

    public void switchRoom(long roomId) {
        switchRoom(roomId, false);
    }

    /**
     * The single spare list used when switching rooms.
     */
    private ArrayList<Object> cacheMsgList = new ArrayList<>();

    /**
     * Switching to the current room does nothing. Otherwise it clears the single-chat target,
     * repoints the peer, swaps the displayed list with the cached one, empties the box and applies
     * disableChat.
     */
    public void switchRoom(long roomId, boolean disableChat) {
        if (roomId == currentRoomId) {
            printe("-----chat fragment switch room, same room-----");
            return;
        }

        clearSingleChatInfo();

        currentRoomId = roomId;
        if (null != peerEntity) {
            peerEntity.setPeerId((int) currentRoomId);
        }

        if (null != adapter) {
            // The adapter takes the cached list and the cache takes the old one, so going from A
            // to B and back to A shows A's earlier messages again.
            ArrayList<Object> temp = adapter.getMsgObjectList();
            adapter.setMsgObjectList(cacheMsgList);
            adapter.notifyDataSetChanged();
            cacheMsgList = temp;
        }

        if (null != messageEdt) {
            messageEdt.setText("");
        }

        setForbidChat(disableChat);
        // Room 42 gives "2_42_10007", a group key under initGetIntent's parsing; the flag field
        // itself is unchanged.
        currentSessionKey = "2_" + currentRoomId + "_" + 10007;
    }

    public void clearFocus() {
        if (messageEdt != null) {
            messageEdt.clearFocus();
        }
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    /**
     * The host maps uids to display names. firstLetters is true only in the offline check, where a
     * null result means the member is gone.
     */
    private ConvertNickName convertNickName;

    public interface ConvertNickName {
        String getNickName(long uId, boolean firstLetters);
    }

    public void setConvertNickName(ConvertNickName convertNickName) {
        this.convertNickName = convertNickName;
    }

    public void onEvent(PriorityEvent event) {

    }

    /**
     * Shows only messages whose toId is currentRoomId, with the sender name replaced by its
     * nickname when one exists. This path appends without scrolling.
     */
    public void onEventMainThread(PriorityEvent event) {
        if (null != event && event.object instanceof MessageEntity) {
            MessageEntity entity = (MessageEntity) event.object;
            if (currentRoomId == entity.getToId()) {// 是否是当前页面
                if (null != convertNickName) {
                    String name = convertNickName.getNickName(entity.getFromId(), false);
                    if (name != null && name.length() > 0) {
                        entity.setFromusername(name);
                    }
                }
                pushList(entity);// 刷新
            }
        }
    }


    /**
     * Layout inflated by the base fragment; findViews expects its ids.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_e_chat;
    }


}
