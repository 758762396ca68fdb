/*
 * Runs one buyer–seller chat session over a bound IM service. onCreate binds the service,
 * registers with EventBus at priority 100, wires the views and reads the session details from the
 * launch intent. Once the service connects, initData builds the peer, requests the newest messages
 * and fetches buyer and product details over HTTP. Server replies come back as EventBus events,
 * and only those carrying flag 10007 change the list. Outgoing text and images are added to the
 * adapter at once, and later ack, failure or upload events update their rows. A static handler and
 * the shared LocalApplication.ecerimisbreak flag tie the screen to incoming messages and to
 * reconnect attempts.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.UnreadEntity;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bradanex.protobuf.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.ui.adapter.MessageAdapter;
import com.obtania.forummaoyt.ui.widget.MaoytEmoGridView;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for the session key it is launched with; it is also the click handler for the send
 * button, photo button and text box, and the pull-to-refresh listener for the message list.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MaoytConversationActivity2 extends ParentActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * 拖动刷新List
     */
    private PullToRefreshListView lvPTR = null;

    int rootBottom = Integer.MIN_VALUE;
    // Saved keyboard height for the current input method, loaded from SystemConfigSp in
    // initSoftInputMethod and updated by the input-method receiver; 0 means no height is known,
    // which changes how focus on the text box treats the emoji panel.
    int keyboardHeight = 0;

    private Logger logger = Logger.getLogger(MaoytConversationActivity2.class);

    /**
     * 定义起始聊天记录是0
     */
    private int historyTimes = 0;

    /**
     * 服务
     */
    private IMService imService;
    // initData dereferences imService, so it runs only from this callback, after the connection
    // exists, and not from onCreate; a second connect callback clears and reloads the list.
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("XConversationActivity#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            initData();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";
    private SharedPreferences preferences, preferences0;

    private String takePhotoSavePath = "";
    // Created in initViews, which runs in onCreate before the service can connect, so initData
    // always finds it ready to clear and fill.
    private MessageAdapter adapter = null;

    // Filled by initAlbumHelper only while storage read permission is held; it stays null
    // otherwise, and the photo button checks for that.
    private List<ImageBucket> albumList = null;
    private AlbumHelper albumHelper = null;
    private InputMethodManager inputManager = null;

    /**
     * 聊天界面
     */
    private EditText messageEdt;
    private Button chatSendButton;
    private LinearLayout emoLayout;
    private MaoytEmoGridView emoGridView;

    private ImageView removeTailIv;

    private View outlayout;
    /**
     * 选择发送图片
     */
    private ImageView mIvSendImade;
    private LinearLayout infoLayout;
    private ImageView moreImage;
    private SimpleDraweeView sdv;
    private TextView buyername, buymobile, buyercompany, buyerip, buyeremail;
    private TextView productname;
    private TextView buyerCountry;

    private TextView titletext;
    private TextView tail;

    private UserEntity loginUser;
    private int peerType;
    private PeerEntity peerEntity;
    private String currentSessionKey;
    // pid and eventId arrive as strings and are parsed with Integer.valueOf at each use, so a
    // missing or non-numeric extra throws NumberFormatException at the first request.
    private String pid;
    private String eventId;
    private String email;
    private String companyUrl;

    private LinearLayout buyermessage;
    private String buyerName;
    private String productUrl;
    private LinearLayout back;
    private RelativeLayout tailLayout;
    private LinearLayout productlinearlayout;
    // Page size for both new and history message loads, and also the number of emoji per grid page
    // used to find the delete key's position.
    private static final int cnt = 20;

    // 按下消息列表时收起表情面板和软键盘
    private View.OnTouchListener lvPTROnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the first touch-down matters; it drops focus, hides the emoji panel and the
            // keyboard, and returning false below lets the list still scroll and receive clicks.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                messageEdt.clearFocus();
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }
                inputManager.hideSoftInputFromWindow(messageEdt.getWindowToken(), 0);
            }
            return false;
        }
    };

    private View.OnFocusChangeListener msgEditOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // With a known keyboard height the window stops resizing, so the keyboard takes the
            // emoji panel's space instead of shrinking the layout; with height 0 the panel is just
            // hidden. The buyer info bar hides while typing and returns when focus leaves.
            if (hasFocus) {
                if (keyboardHeight == 0) {
                    emoLayout.setVisibility(View.GONE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                buyermessage.setVisibility(View.GONE);
            } else {
                buyermessage.setVisibility(View.VISIBLE);
            }
            // Any focus change while the shared connection flag marks the link as broken asks the
            // socket manager to reconnect.
            if (LocalApplication.ecerimisbreak) {
                if (imService != null) {
                    imService.getSocketMgr().reconnectMsg();
                }
            }
        }
    };

    private MaoytEmoGridView.OnMaoytEmoGridViewItemClick onMaoytEmoGridViewItemClick = new MaoytEmoGridView.OnMaoytEmoGridViewItemClick() {
        @Override
        public void onItemClick(int pos, int flag) {
            // The delete key on page flag is reported as pos (flag+1)*cnt, capped at the emoji
            // count so a short last page still matches: with 50 emoji, page 2 gives 60, capped to
            // 50.
            int delPos = (flag + 1) * cnt;
            if (delPos > Emoparser.getInstance(MaoytConversationActivity2.this).getMAOYT_EMO_RES_IDS().length) {
                delPos = Emoparser.getInstance(MaoytConversationActivity2.this).getMAOYT_EMO_RES_IDS().length;
            }
            String content = "";
            // Delete cuts the whole text from its last '[' onward, so "ok[x]" becomes "ok"; text
            // with no '[' is set back unchanged, and empty text returns before the cursor is
            // touched.
            if (delPos == pos) {
                content = messageEdt.getText().toString();
                if (content.isEmpty()) {
                    return;
                }
                if (content.contains("[")) {
                    content = content.substring(0, content.lastIndexOf("["));
                }
                messageEdt.setText(content);
            } else {
                // Maps the grid position to a resource id and then to its phrase; a cursor at or
                // past the end appends, otherwise the phrase goes in at the cursor, and a null
                // phrase adds nothing.
                int resIds = Emoparser.getInstance(MaoytConversationActivity2.this).getMAOYT_EMO_RES_IDS()[pos];
                String emoText = Emoparser.getInstance(MaoytConversationActivity2.this).getMaoytIdPhraseMap().get(resIds);
                int start = messageEdt.getSelectionStart();
                Editable editable = messageEdt.getEditableText();
                if (start < 0 || start >= editable.length()) {
                    if (emoText != null) {
                        editable.append(emoText);
                    }
                } else {
                    if (emoText != null) {
                        editable.insert(start, emoText);
                    }
                }
            }
            // After every insert or delete the cursor jumps to the end of the text, even when the
            // phrase went in mid-text.
            Editable editable = messageEdt.getText();
            Selection.setSelection(editable, editable.length());
        }
    };

    @Override
    public void onBackPressed() {
        // Clears the global gif flag that onResume sets, before the default back handling finishes
        // the screen.
        LocalApplication.gifRunning = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation2);

        imServiceConnector.connect(this);
        // Priority 100 makes this screen's onEvent(PriorityEvent) run before lower-priority
        // subscribers, so it can cancel delivery of messages it handles. It is unregistered in
        // onDestroy.
        EventBus.getDefault().register(this, 100);
        // Order matters: views must be found before initViews wires them and before initGetIntent
        // writes the tail, email and country into them.
        findViews();
        initViews();
        initGetIntent();
        initAudioHandler();
        initSoftInputMethod();
        initAlbumHelper();
    }

    private void initData() {
        // Clears the adapter and the static image list so a repeated service connection starts
        // from an empty list rather than duplicating rows.
        adapter.clearItem();
        ImageMessage.clearImageMessageList();
        loginUser = imService.getLoginManager().getLoginInfo();
        // The peer is built once, from the session key split by EntityChangeEngine: element 0 is
        // parsed as the peer type and element 1 as the peer id; a non-numeric part throws
        // NumberFormatException.
        if (null == peerEntity) {// 只能创建一个实例，在这里实例化。
            String[] sessionInfo = EntityChangeEngine.spiltSessionKey(currentSessionKey);
            peerType = Integer.parseInt(sessionInfo[0]);
            final int sessionId = Integer.parseInt(sessionInfo[1]);
            peerEntity = new PeerEntity() {
                @Override
                public int getType() {
                    return peerType;
                }
            };
            peerEntity.setPeerId(sessionId);
        }
        adapter.setImService(imService, loginUser);
        if (imService != null) {
            // Passes this session and the numeric event id to the unread manager before messages
            // are requested.
            imService.getUnReadMsgManager().readUnreadSessionByEventId(currentSessionKey, Integer.valueOf(eventId));
        }
        //从服务器加载消息
        getMsgs();
        getBuyerAndProductInfo();
    }

    private void initGetIntent() {
        Intent intent = getIntent();

        // An empty tail extra leaves the tail bar at its layout visibility; a non-empty one shows
        // it with the text.
        String tail1 = intent.getStringExtra("messagetail");
        if (!TextUtils.isEmpty(tail1)) {
            tail.setText(tail1);
            tailLayout.setVisibility(View.VISIBLE);
        }
        currentSessionKey = intent.getStringExtra("chat_session_key");


        pid = intent.getStringExtra("PeerId");
        eventId = intent.getStringExtra("Eventid");
        // Also kept as the title fallback when the buyer info response has no buyer name.
        email = intent.getStringExtra("EMAIL");

        if (!TextUtils.isEmpty(email)) {
            buyeremail.setText(email);
            buyeremail.setVisibility(View.VISIBLE);
        } else {
            buyeremail.setVisibility(View.GONE);
        }
        String country = intent.getStringExtra("Country");
        if (!TextUtils.isEmpty(country)) {
            buyerCountry.setText(country);
            buyerCountry.setVisibility(View.VISIBLE);
        } else {
            buyerCountry.setVisibility(View.GONE);
        }
    }

    private void getBuyerAndProductInfo() {
        // Needs peerEntity, so it must only run after initData has built it; onMsgRecv also calls
        // it again to refresh the panel.
        final int myid = imService.getLoginManager().getLoginId();
        // The server's pid parameter carries eventId, not the pid field; the token comes from the
        // app cache, the seller is the logged-in id and the buyer is the peer id.
        String url = StringUtil.BUYERANDPRODUCTINFO + "&token=" + LocalApplication.cache.getAsString(StringUtil.USERTOKEN)
                + "&pid=" + eventId + "&sellerid=" + myid + "&buyerid=" + peerEntity.getPeerId();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without "result" is ignored without any message; result 0 fills
                    // the panel, any other value toasts the server's message.
                    if (response.has("result")) {
                        int result = response.getInt("result");
                        if (result == 0) {
                            JSONObject data = response.getJSONObject("data");
                            // Each field is applied only when present, so a missing key leaves the
                            // view's earlier text; buyerName also keeps its earlier value when
                            // "bname" is absent.
                            if (data.has("inquiryIm")) {
                                JSONObject object = data.getJSONObject("inquiryIm");
                                if (object.has("pname")) {
                                    productname.setText(object.getString("pname"));
                                }
                                if (object.has("purl")) {
                                    companyUrl = object.getString("purl");
                                }
                                if (object.has("picurl")) {
                                    productUrl = object.getString("picurl");
                                    sdv.setImageURI(Uri.parse(productUrl));
                                }
                                if (object.has("bname")) {
                                    buyerName = object.getString("bname");
                                }
                                // With no buyer name the title falls back to the intent email, or
                                // stays as it was if that is empty too.
                                if (!TextUtils.isEmpty(buyerName)) {
                                    titletext.setText(buyerName);
                                    buyername.setText(buyerName);
                                    buyername.setVisibility(View.VISIBLE);
                                } else {
                                    if (!TextUtils.isEmpty(email)) {
                                        titletext.setText(email);
                                    }
                                    buyername.setVisibility(View.GONE);
                                }
                                if (object.has("bcompany")) {
                                    String bcompany = object.getString("bcompany");
                                    if (!TextUtils.isEmpty(bcompany)) {
                                        buyercompany.setText(bcompany);
                                        buyercompany.setVisibility(View.VISIBLE);
                                    } else {
                                        buyercompany.setVisibility(View.GONE);
                                    }
                                }
                                if (object.has("btel")) {
                                    String btel = object.getString("btel");
                                    if (!TextUtils.isEmpty(btel)) {
                                        buymobile.setText(btel);
                                        buymobile.setVisibility(View.VISIBLE);
                                    } else {
                                        buymobile.setVisibility(View.GONE);
                                    }
                                }
                                if (object.has("ip")) {
                                    String btel = object.getString("ip");
                                    if (!TextUtils.isEmpty(btel)) {
                                        buyerip.setText(btel);
                                        buyerip.setVisibility(View.VISIBLE);
                                    } else {
                                        buyerip.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else {
                            // getString throws JSONException when "message" is missing; the catch
                            // below only prints the stack trace.
                            Toast.makeText(MaoytConversationActivity2.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MaoytConversationActivity2.this, "网络繁忙", Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets pending requests of this kind be cancelled together through the Volley
        // queue.
        request.setTag("BUYERANDPRODUCTINFO");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * 从服务器加载消息
     */
    private void getMsgs() {
        // Asks for the newest cnt messages of peer pid within this event; flag 10007 is passed
        // here and checked again in the MessageEvent handler, so only replies carrying it touch
        // this list.
        imService.getMessageManager().getNewMsgByEventId(Integer.valueOf(pid), peerType, cnt,
                Integer.valueOf(eventId), 10007);
        logger.e(" imService.getMessageManager().getNewMsgByEventId        imService!=null");
    }


    // Every later init step dereferences these fields, so this must run first.
    private void findViews() {
        titletext = (TextView) findViewById(R.id.titletext);

        buyeremail = (TextView) findViewById(R.id.buyeremail);
        buyername = (TextView) findViewById(R.id.buyername);
        buymobile = (TextView) findViewById(R.id.iphone);
        buyercompany = (TextView) findViewById(R.id.buyercompany);
        productname = (TextView) findViewById(R.id.productname);
        buyerip = (TextView) findViewById(R.id.buyerip);
        sdv = (SimpleDraweeView) findViewById(R.id.user_avator);
        productlinearlayout = (LinearLayout) findViewById(R.id.productlinearlayout);
        lvPTR = (PullToRefreshListView) findViewById(R.id.message_list);
        tail = (TextView) findViewById(R.id.tail);
        tailLayout = (RelativeLayout) findViewById(R.id.tail_layout);
        removeTailIv = (ImageView) findViewById(R.id.del);
        buyerCountry = (TextView) findViewById(R.id.buyercontry);

        outlayout = findViewById(R.id.outlayout);
        moreImage = (ImageView) findViewById(R.id.moreImage);
        infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
        mIvSendImade = (ImageView) findViewById(R.id.take_photo_iv);
        back = (LinearLayout) findViewById(R.id.back);
        buyermessage = (LinearLayout) findViewById(R.id.buyermessage);

        chatSendButton = (Button) findViewById(R.id.sendbutton);
        messageEdt = (EditText) findViewById(R.id.sendtext);
        emoLayout = (LinearLayout) findViewById(R.id.emo_layout);
    }

    private void initViews() {
        mIvSendImade.setOnClickListener(this);
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the info bar between a collapsed 29dp height and wrap_content, turning
                // the arrow 180 degrees when expanded; any height other than exactly 29dp,
                // wrap_content included, is treated as expanded and collapses.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();
                if (layoutParams.height == Util.dp2px(MaoytConversationActivity2.this, 29)) {
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    moreImage.setRotation(180);
                    infoLayout.setLayoutParams(layoutParams);
                } else {
                    layoutParams.height = Util.dp2px(MaoytConversationActivity2.this, 29);
                    infoLayout.setLayoutParams(layoutParams);
                    moreImage.setRotation(0);
                }
            }
        });
        outlayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A layout whose bottom moved up, for example from 1800 to 1100 when the keyboard
                // resizes the window, keeps the newest message visible by scrolling to the end.
                if (oldBottom - bottom > 0) {
                    scrollToBottomListItem();
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                MaoytConversationActivity2.this.finish();
            }
        });
        chatSendButton.setOnClickListener(this);
        // pull list view
        lvPTR.getRefreshableView().addHeaderView(
                LayoutInflater.from(this).inflate(R.layout.tt_messagelist_header,
                        lvPTR.getRefreshableView(), false));
        Drawable drawable = getResources().getDrawable(R.drawable.pull_to_refresh_indicator);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        drawable.setBounds(new Rect(0, padding, 0, padding));
        lvPTR.getLoadingLayoutProxy().setLoadingDrawable(drawable);

        lvPTR.getRefreshableView().setCacheColorHint(getResources().getColor(R.color.liaoba_bg));
        lvPTR.getRefreshableView().setSelector(new ColorDrawable(getResources().getColor(R.color.liaoba_bg)));
        lvPTR.setShowIndicator(false);
        // Set on the inner ListView so touches on messages reach lvPTROnTouchListener.
        lvPTR.getRefreshableView().setOnTouchListener(lvPTROnTouchListener);
        lvPTR.setOnRefreshListener(this);
        lvPTR.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true) {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });


        // message text box
        messageEdt.setOnFocusChangeListener(msgEditOnFocusChangeListener);
        messageEdt.setOnClickListener(this);
        // The keyboard's send action reuses the send button's handler; returning false keeps
        // default editor handling.
        messageEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // send message
                    chatSendButton.performClick();
                }
                return false;
            }
        });
        // beforeTextChanged sees the old text and onTextChanged the new; both set the button state
        // and the later call wins. Whitespace-only text still enables the button, but the send
        // handler rejects it after trimming.
        messageEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (messageEdt.getText() != null && !"".equals(messageEdt.getText().toString())) {
                    chatSendButton.setEnabled(true);
                    chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergreen));
                } else {
                    chatSendButton.setEnabled(false);
                    chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergray));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke while the connection flag is set triggers another reconnect
                // request.
                if (LocalApplication.ecerimisbreak) {
                    if (imService != null) {
                        imService.getSocketMgr().reconnectMsg();
                    }
                }
                if (messageEdt.getText() != null && !"".equals(messageEdt.getText().toString())) {
                    chatSendButton.setEnabled(true);
                    chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergreen));
                } else {
                    chatSendButton.setEnabled(false);
                    chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        productlinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // companyUrl stays null until a buyer info response carries "purl", so taps before
                // that do nothing.
                if (companyUrl == null) return;
                Intent intent = new Intent(MaoytConversationActivity2.this, WebActivity.class);
                String url = "";
                if (!companyUrl.contains("http://") && !companyUrl.contains("https://")) {
                    url = "http://m." + LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN) + companyUrl;
                } else {
                    url = companyUrl;
                }
                Log.e("URL", url);
                intent.putExtra("URL", url);
                intent.putExtra("COMPANYDOMAIN", LocalApplication.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN));
                startActivity(intent);
            }
        });
        removeTailIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the tail bar; the tail text set from the intent stays in the view.
                tailLayout.setVisibility(View.GONE);
            }
        });
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emoLayout.getLayoutParams();
        if (keyboardHeight > 0) {
            lp.height = keyboardHeight;
            emoLayout.setLayoutParams(lp);
        }
        emoGridView = (MaoytEmoGridView) findViewById(R.id.emo_gridview);
        // The click listener is set before setAdapter so the grid is wired when it is first
        // filled.
        emoGridView.setOnEmoGridViewItemClick(onMaoytEmoGridViewItemClick);
        emoGridView.setAdapter();

        /**
         * progress dlg
         */
        View mProgressView = LayoutInflater.from(this).inflate(R.layout.tt_progress_ly, null);
        // Full-screen overlay added on top of the content, with a 50 pixel bottom margin.
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpProgress.bottomMargin = 50;
        addContentView(mProgressView, lpProgress);

        adapter = new MessageAdapter(false, this);
        lvPTR.setAdapter(adapter);
        productname.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        productname.setTextColor(Color.BLUE);
        productname.getPaint().setAntiAlias(true);
    }

    // 下拉列表，历史消息
    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
        // Runs 200 ms after the pull. An empty list or a top message whose id is 1 means nothing
        // older exists; otherwise cnt messages older than the top id are requested.
        // onRefreshComplete runs right after the request, before any reply.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListView mlist = lvPTR.getRefreshableView();

                MessageEntity entity = adapter.getTopMsgEntity();
                if (null == entity || entity.getMsgId() == 1) {
                    Toast.makeText(MaoytConversationActivity2.this, "没有更多历史消息了", Toast.LENGTH_SHORT).show();
                } else {
                    imService.getMessageManager().reqHistoryMsgNet(Integer.valueOf(pid), peerType, entity.getMsgId(), cnt,
                            Integer.valueOf(eventId), 10007);
                }
                refreshView.onRefreshComplete();
            }
        }, 200);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendtext:
                if (emoLayout.getVisibility() == View.VISIBLE) {
                    emoLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.take_photo_iv:
                // Starts true and turns false only after the storage permission is denied in
                // onRequestPermissionsResult.
                if (!isCanSendPic) {
                    Toast.makeText(this, "请在设置中允许访问系统相册", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Retries the album scan, which succeeds only if the permission was granted since
                // onCreate.
                if (albumList == null) {
                    initAlbumHelper();
                }
                if (albumList == null || albumList.size() < 1) {
                    Toast.makeText(this, getResources().getString(R.string.not_found_album), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                Intent intent = new Intent(this, PickPhotoActivity.class);
                intent.putExtra("chat_session_key", currentSessionKey);
                // In this class, picked image lists are sent from the SelectEvent handler; the
                // result for request 5 only replaces getIntent().
                startActivityForResult(intent, 5);
                overridePendingTransition(R.anim.tt_album_enter, R.anim.tt_stay);
                scrollToBottomListItem();
                break;
            case R.id.sendbutton:
                logger.e("MaoytConversationActivity2#send btn clicked");
                String content = messageEdt.getText().toString();
                logger.e("MaoytConversationActivity2#chat content:%s", content);
                // Whitespace-only input is ignored, but non-empty text is sent untrimmed.
                if (content.trim().equals("")) {
                    return;
                }
                // Tagged with the event id and flag 10007, like every message this screen sends.
                TextMessage textMessage = TextMessage.buildForSend(content, loginUser, peerEntity, Integer.valueOf(eventId), 10007);
                logger.e("from_peerid= " + loginUser.getPeerId() + "  to_peerid= " + peerEntity.getPeerId());
                imService.getMessageManager().sendText(textMessage);
                messageEdt.setText("");
                // The message is added before any ack so it shows at once; onMsgAck or the failure
                // path later updates the same row's state.
                pushList(textMessage);
                scrollToBottomListItem();
                break;
            case R.id.tt_new_msg_tip:
                scrollToBottomListItem();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result is dropped, including request 2000, which would otherwise close this
        // screen.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 3023:
                handleTakePhotoData(data);
                break;
            case 5:
                logger.d("pic#ALBUM_BACK_DATA");
                setIntent(data);
                break;
            case 2000:
                this.finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalApplication.gifRunning = true;
        historyTimes = 0;
        if (null != imService) {
            // On the first resume imService may still be null; initData then handles the session
            // once the service connects.
            handleUnreadMsgs();
        }
    }

    @Override
    protected void onDestroy() {
        historyTimes = 0;
        // 资源释放
        imServiceConnector.disconnect(this);
        // Undoes the EventBus registration and, below, the input-method receiver registered in
        // initSoftInputMethod; the static handler is cleared only if it still belongs to this
        // screen.
        EventBus.getDefault().unregister(this);
        adapter.clearItem();
        if (albumList != null) albumList.clear();
        // 清空照片列表
        ImageMessage.clearImageMessageList();
        unregisterReceiver(receiver);
        if (uiHandler == msgHandler) {
            uiHandler = null;
        }
        super.onDestroy();
    }

    // Static, so the most recently created screen owns it until it is destroyed. getUiHandler hands
    // it to other code; each screen posts its own session's messages to its own msgHandler.
    private static Handler uiHandler;
    private Handler msgHandler;

    public static Handler getUiHandler() {
        return MaoytConversationActivity2.uiHandler;
    }

    protected void initAudioHandler() {
        // The handler is created in onCreate on the main thread, so messages sent from
        // onEvent(PriorityEvent) on the posting thread are handled on the UI thread; what 5
        // carries a received MessageEntity.
        msgHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 5:
                        MessageEntity messageEntity = (MessageEntity) msg.obj;
                        onMsgRecv(messageEntity);
                        break;
                }
            }
        };
        uiHandler = msgHandler;
    }

    // 收到消息
    private void onMsgRecv(MessageEntity msg) {
        logger.d("message_activity#onMsgRecv");
        /** 消息已读处理服务*/
        imService.getUnReadMsgManager().ackReadMsg(msg);
        String content = msg.getContent();
        // A message with this exact content makes the screen reload the buyer and product info
        // panel.
        if (content.equals("买家修改联系信息")) {
            getBuyerAndProductInfo();
        }
        logger.d("chat#start pushList");
        pushList(msg);
        ListView lvConversation = lvPTR.getRefreshableView();
        // 在最后一个显示，则显示新消息
        if (lvConversation != null) {
            // Scrolls only when the last visible list position has reached the adapter count, so a
            // reader scrolled up through history is not moved.
            if (lvConversation.getLastVisiblePosition() >= adapter.getCount()) {
                scrollToBottomListItem();
            }
        }
    }

    public void pushList(MessageEntity entity) {
        logger.d("chat#pushList msgInfo:%s", entity);
        // Appends one message at the end, used for sent messages and for single received ones.
        adapter.addItem(entity);
    }

    // 历史消息
    public void pushList(List<MessageEntity> entity) {
        logger.d("chat#pushList list:%d", entity.size());
        // A list goes through loadHistoryList, which both the new-message load and history use.
        adapter.loadHistoryList(entity);
    }

    // Highlight:定位到adapter最后一个
    private void scrollToBottomListItem() {
        logger.d("message_activity#scrollToBottomListItem");
        ListView lvConversation = lvPTR.getRefreshableView();
        if (lvConversation != null) {
            // The header row takes a position, so count+1 aims at the end of the list rather than
            // at the last data row.
            lvConversation.setSelection(adapter.getCount() + 1);// 最后的有UI，无数据
        }
    }

    /**
     * -----------------------------input method change----------------------------------------------
     */
    private String currentInputMethod;
    private switchInputMethodReceiver receiver;

    private void initSoftInputMethod() {
        /**
         * PS:注意顺序，必须onCreate->initView->initSoftInputMethod才能进行初始化各种值
         */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 软件盘管理器
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        receiver = new switchInputMethodReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        registerReceiver(receiver, filter);

        // init sys config data
        SystemConfigSp.instance().init(MaoytConversationActivity2.this);
        // The saved keyboard height is keyed by the id of the current default input method.
        currentInputMethod = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        int defaultInputMethodHeight = SystemConfigSp.instance().getIntConfig(currentInputMethod);
        keyboardHeight = defaultInputMethodHeight;
    }

    // 输入法切换时更新键盘高度
    private class switchInputMethodReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On an input-method change the new id is saved and its stored height looked up; a
            // different height brings back resizing and refocuses the text box, while an unchanged
            // height shows the emoji panel and stops resizing.
            if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                currentInputMethod = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
                SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.DEFAULTINPUTMETHOD, currentInputMethod);
                int inputMethodHeightNew = SystemConfigSp.instance().getIntConfig(currentInputMethod);
                if (keyboardHeight != inputMethodHeightNew) {
                    keyboardHeight = inputMethodHeightNew;
                    MaoytConversationActivity2.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    messageEdt.requestFocus();
                    if (keyboardHeight != 0) {
                        if (emoLayout.getLayoutParams().height != keyboardHeight) {
                            LinearLayout.LayoutParams lon = (LinearLayout.LayoutParams) emoLayout.getLayoutParams();
                            lon.height = keyboardHeight;
                        }
                    }
                } else {
                    emoLayout.setVisibility(View.VISIBLE);
                    MaoytConversationActivity2.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    messageEdt.requestFocus();
                }
            }
        }
    }

    // Request code that ties the storage permission request to its result in
    // onRequestPermissionsResult.
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    //判断是否具有读SD卡权限
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(
            final Context context) {
        // Below Android M permissions are granted at install, so true is returned at once.
        // Otherwise a missing permission is requested and false returned, so the caller skips the
        // album scan until the user answers.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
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
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty result, as from a cancelled request, leaves isCanSendPic unchanged.
                if (grantResults.length == 0) break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isCanSendPic = true;
                } else {
                    isCanSendPic = false;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean isCanSendPic = true;

    private void initAlbumHelper() {
        // Called from onCreate and again from the photo button when albumList is still null.
        if (checkPermissionREAD_EXTERNAL_STORAGE(MaoytConversationActivity2.this)) {
            albumHelper = AlbumHelper.getHelper(this);
            albumList = albumHelper.getImagesBucketList(false);
            logger.e("albumList:" + albumList.size());
        }
    }

    private void handleTakePhotoData(Intent data) {
        // Builds one image message from the saved photo path and sends it with the original-image
        // flag false, adding it to the list before the upload finishes.
        ImageMessage imageMessage = ImageMessage.buildForSend(takePhotoSavePath, loginUser, peerEntity, Integer.valueOf(eventId), 10007);
        // 优化一下图片的显示体验，不用等待服务器的数据才显示。
        List<ImageMessage> listMsgs = new ArrayList<>(1);
        listMsgs.add(imageMessage);
        imService.getMessageManager().sendImages(listMsgs, false);
        pushList(imageMessage);
        messageEdt.clearFocus();
    }

    private void handleUnreadMsgs() {
        // No unread record for this session means nothing to do; with unread messages the
        // session's notifications are cancelled and the list refreshed and scrolled to the end.
        UnreadEntity entityUnRead = imService.getUnReadMsgManager().findUnread(currentSessionKey);
        if (null == entityUnRead) {
            return;
        }
        if (entityUnRead.getUnReadCnt() > 0) {
            // 清除该会话的通知栏消息
            imService.getNotificationManager().cancelSessionNotifications(currentSessionKey);
            adapter.notifyDataSetChanged();
            scrollToBottomListItem();
        }
    }

    private void onMsgUnAckTimeoutOrFailure(MessageEntity entity) {
        logger.e("chat#onMsgUnAckTimeoutOrFailure, msgId:%s", entity.getMsgId());
        // 更新界面显示
        adapter.updateItemState(entity);
    }

    // Each picked image is built and shown at once in order, then the whole batch is sent in one
    // call with the original-image choice from the picker.
    private void handleImagePickData(List<ImageItem> list, boolean isOrigle) {
        ArrayList<ImageMessage> listMsg = new ArrayList<ImageMessage>();
        for (ImageItem item : list) {
            ImageMessage imageMessage = ImageMessage.buildForSend(item, loginUser, peerEntity, Integer.valueOf(eventId), 10007);
            listMsg.add(imageMessage);
            pushList(imageMessage);
        }
        imService.getMessageManager().sendImages(listMsg, isOrigle);
    }

    // 消息ACK
    private void onMsgAck(MessageEntity entity) {
        logger.d("#onMsgAck");
        int msgId = entity.getMsgId();
        logger.d("chat#onMsgAck, msgId:%d", msgId);
        long id = entity.getId();
        // Updates the matching row's send state; the ids read above are only logged.
        adapter.updateItemState(entity);
    }

    // 处理图片选择结果回调  IM 发送图片消息
    public void onEventMainThread(SelectEvent event) {
        List<ImageItem> list = event.getList();
        boolean isOrigle = event.isOrigle();
        // Null or empty selections are ignored.
        if (list != null && list.size() > 0) {
            handleImagePickData(list, isOrigle);
        }
    }

    /**
     * 收到消息时的处理
     *
     * @param event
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
                    msgHandler.sendMessage(message);
                    EventBus.getDefault().cancelEventDelivery(event);
                }
                break;
        }
    }

    public void onEventMainThread(SocketEvent socketEvent) {
        logger.e("SocketEvent " + socketEvent);
        switch (socketEvent) {
            case MSG_SERVER_DISCONNECTED:
            case CONNECT_MSG_SERVER_FAILED:
                // Sets the shared broken-connection flag that the text box listeners check, and
                // asks for a reconnect unless the account was kicked out; a successful connect
                // clears the flag.
                LocalApplication.ecerimisbreak = true;
                if (imService != null) {
                    if (!imService.getLoginManager().isKickout()) {
                        if (imService != null) {
                            imService.getSocketMgr().reconnectMsg();
                        }
                    }
                }
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                LocalApplication.ecerimisbreak = false;
                break;
        }
    }

    public void onEventMainThread(MessageEvent event) {
        MessageEvent.Event type = event.getEvent();
        MessageEntity messageEntity = event.getMessageEntity();
        // Flag 10007 marks replies to this screen's own requests; only the history and new-message
        // cases check it.
        int flag = event.getFlag();
        logger.e("MessageEvent type " + type);
        switch (type) {
            case ACK_SEND_MESSAGE_OK:
                onMsgAck(event.getMessageEntity());
                break;
            case ACK_SEND_MESSAGE_FAILURE:
                // After the kicked-out check or reconnect toast, this case continues into the
                // timeout case, so a failed send also gets its row state updated.
                if (imService != null) {
                    if (imService.getLoginManager().isKickout()) {
                        logger.e("账号在别处登录");
                    } else {
                        imService.getSocketMgr().reconnectMsg();
                        Toast.makeText(MaoytConversationActivity2.this, "网络繁忙，请稍后重发", Toast.LENGTH_LONG).show();
                    }
                }
            case ACK_SEND_MESSAGE_TIME_OUT:
                onMsgUnAckTimeoutOrFailure(event.getMessageEntity());
                break;
            case HANDLER_IMAGE_UPLOAD_SUCCESS:
                ImageMessage imageMessage = (ImageMessage) event.getMessageEntity();
                adapter.updateItemState(imageMessage);

                break;
            case HANDLER_IMAGE_UPLOAD_FAILD:
                // 标记发送失败
                logger.d("pic#onUploadImageFaild");
                ImageMessage faildimg = (ImageMessage) event.getMessageEntity();
                adapter.updateItemState(faildimg);

                Toast.makeText(MaoytConversationActivity2.this, R.string.message_send_failed, Toast.LENGTH_SHORT)
                        .show();
                break;
            case HISTORY_MSG_OBTAIN:
                List<MessageEntity> historyMsgInfo = event.getMsgListEventid();
                final ListView mlist = lvPTR.getRefreshableView();

                // History rows are prepended, then the selection moves to the count just loaded so
                // the rows seen before the pull stay in view. An empty list shows the
                // no-more-history toast.
                if (historyMsgInfo.size() > 0 && flag == 10007) {
                    // Highlight:下拉刷新时，设置刚刚加载的history
                    adapter.loadHistoryList(historyMsgInfo);
                    mlist.post(new Runnable() {
                        @Override
                        public void run() {
                            // 确保往上拉
                            mlist.setSelection(historyMsgInfo.size());
                        }
                    });
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(MaoytConversationActivity2.this, "没有更多历史消息了", Toast.LENGTH_SHORT).show();
                }
                break;

            case GET_NEW_MSG_OBTAIN:
                if (10007 == flag) {
                    // A fresh batch replaces the whole list, and the view scrolls to the newest
                    // message.
                    adapter.clearItem();
                    pushList(event.getMsgListEventid());
                    adapter.notifyDataSetChanged();

                    scrollToBottomListItem();
                }

                break;
            case GET_NEW_MSG_OBTAIN_NONE:
                if (10007 == flag) {
                    // No messages on the server also empties the list, so nothing stale stays
                    // shown.
                    adapter.clearItem();
                    adapter.notifyDataSetChanged();

                    scrollToBottomListItem();
                }

                break;
            default:
                break;
        }
    }
}
