/*
 * Shows one forum thread as a scrolling list of posts and lets the user reply, edit, delete, flag
 * posts, toggle a favorite, join a group chat and attach an image. onCreate reads the thread from
 * the intent or a VIEW deep link, builds the views and the adapter, then calls
 * initStringRequestGet, which parses each page into viewThreadList and updates the header, the
 * floor seek bar and the reply bar. The activity's fields carry state between callbacks:
 * stop_reply gates replying, lable picks whether send posts a new reply or saves an edit, repquote
 * and aid ride along with the next reply, and nowpage/totalpage drive paging. Requests go through
 * the shared Volley queue from HelperVolley, and onDestroy cancels them by tag.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.ViewThread;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.adapter.NoteDescVerticalAdapter;
import com.obtania.forummaoyt.ui.dialog.BottomDialog;
import com.obtania.forummaoyt.ui.dialog.TailDialog;
import com.obtania.forummaoyt.ui.widget.IndicatorSeekBar;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IViews overrides initView, initDataObject and initData are called in that order from
 * onCreate. initData needs recyclerview from initView, and responses need responseMeg from
 * initDataObject.
 */
public class NoteDescActivity extends ParentActivity implements IViews{
    private ImageView back;
    /**
     * Starting page as a string, from the "page" extra or the deep link's page parameter. onCreate
     * falls back to "1" when neither gives one.
     */
    String  page;
    /**
     * Taken from the "FID" extra. The image upload sends it as a multipart field only when it is
     * non-null.
     */
    public String fid;
    /**
     * aid holds the number returned by the last successful image upload, and repquote the pid of
     * the post being answered or edited. Both are appended raw to the reply URL, and the reply
     * response clears them. gcid starts empty so the add-group tap does nothing until a response
     * with stop_reply "1" supplies one.
     */
    private String aid="",repquote="",message,tid,view,subject,titlename,reply,pid,extcredits1,extcredits2,gcid="";
    private ConnectionChangeReceiver myReceiver;
    private LinearLayout reytop;
    private TextView cameranums,notetitle,discuss,see,replytext,send;
    private EditText input;
    private RelativeLayout photo;
    /**
     * Page of the most recent load, overwritten from page_info.page. onBottom asks for nowpage + 1
     * only while it is below totalpage.
     */
    private int nowpage=1;
    /**
     * Mode of the send button. 1 posts a new reply through initStringRequestReplyGet, 2 saves an
     * edit through alterPinglun. alterOnclick switches it to 2, and alterPinglun's response sets
     * it back to 1.
     */
    private int lable=1;
    private TextView tvIndicator;
    private TextView firstFoorTv;
    private TextView lastFoorTv;
    /**
     * Highest floor number reported by page_info.max_position. It becomes the seek bar's maximum
     * and the text of the last-floor label.
     */
    private int max_position = 0;

    /**
     * Image chosen for upload. It is set in onActivityResult (cases 0 and 9) and read by
     * initMultipartRequestUploadImg, so it must be assigned before that method runs.
     */
    private Uri uri;
    /**
     * Mirrors the thread's "favorite" value from the last page load and picks AddFavorite or
     * DelFavorite on the next tap. It flips only when the server answers result 1.
     */
    private boolean isshouc=false;
    /**
     * Loading dialog shown around network calls. onDestroy may set it to null, so every show and
     * dismiss checks for null and for isFinishing first.
     */
    private Dialog dialog2;
    private RequestQueue requestQueue;
    private ManagerToast managerToast;
    private IndicatorSeekBar indicatorSeekBar;
    private RecyclerView recyclerview;
    private NoteDescVerticalAdapter noteDescVerticalAdapter;
    private MultipartRequest multipartRequest;
    private LinearLayout indicator;
    private ImageView share,shouchang;
    private ResponseMeg responseMeg;
    /**
     * Filled from the result of request code 1. When non-null, leaving the screen returns result 2
     * with an "update" extra; otherwise it returns 2001.
     */
    private String flag;
    private InputMethodManager imm;
    //下拉刷新
    private static final int REFRESH_COMPLETE = 0X110;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Posts currently shown. An "init" load replaces it with a new list and other loads append to
     * it. Because the reference can change, every load passes the list to the adapter again
     * through setMdata.
     */
    private ArrayList<ViewThread> viewThreadList;
    private RelativeLayout globalrelativelayout,goFoorLayout,loucengLayout;
    private LinearLayout liner,addGroupLayout;
    private CustomDialog customDialog;
    private BottomDialog bottomDialog;
    private TailDialog tailDialog;
    private TailDialog.OnclickListener onclickListener;
    //气泡
    private RelativeLayout pinlun,huifuLayout;
    /**
     * Runs on the main thread. A REFRESH_COMPLETE message reloads page 1 through doReceive and
     * stops the swipe spinner. Returning false also lets the Handler's own handleMessage see the
     * message.
     */
    private Handler mHandler = new Handler (new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    doReceive();
                    mSwipeLayout.setRefreshing (false);
                    break;
            }
            return false;
        }
    });
    //从搜索进详情定位，￥
    private int ipid=-1;
    //是否关闭回复
    private String stop_reply="1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views must exist before initData attaches the adapter and before
        // initListener wires shouchang, share and pinlun. page is defaulted only after getIntents
        // has had a chance to set it.
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_note_desc);
        getIntents();
        initView ();
        initDataObject ();
        initData ();
        if (page==null){
            page="1";
        }
        // First load with an empty refresh flag, so posts are appended to the still-empty list.
        // The empty position adds no position parameter.
        initStringRequestGet(page,"","");
        initListener();


    }

    /**
     * Reads the extras first. For an ACTION_VIEW intent with data, tid, pid and page are then
     * replaced by the link's query parameters; Uri.getQueryParameter gives null for an absent one.
     * The title, subject, reply and view values come only from extras.
     */
    private void getIntents() {
        // 获取传值
        Intent intent = getIntent ();
        tid = intent.getStringExtra ("TID");
        fid = intent.getStringExtra ("FID");
        page = intent.getStringExtra("page");
        pid = intent.getStringExtra("pid");
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                tid = uri.getQueryParameter("tid");
                pid = uri.getQueryParameter("pid");
                page = uri.getQueryParameter("page");
            }
        }
        titlename = intent.getStringExtra ("TITLENAME");
        subject = intent.getStringExtra ("SUBJECT");
        reply=intent.getStringExtra ("REPLY");
        view=intent.getStringExtra ("VIEW");
    }

    /**
     * Wires the favorite, share and pinlun buttons. It must run after initView, because these
     * fields are assigned there.
     */
    private void initListener() {
        shouchang.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to ActivityLogin. For logged-in users, the handler
                // returns early when Util.isFastClick() reports a rapid repeat tap.
                if(!Util.isLoinged()){
                    Intent intent=new Intent(NoteDescActivity.this,ActivityLogin.class);
                    startActivity(intent);

                }else{
                    if (Util.isFastClick())
                        return;
                    String url;
                    // isshouc picks the endpoint: AddFavorite when the thread is not yet a
                    // favorite, DelFavorite when it is. Both carry the cached EC_AUTH3 token, the
                    // user's ec_uid and the encoded tid.
                    if(!isshouc){
                        url="https://api.forum.example/index.php?r=forum/AddFavorite&ec_auth3="+LocalApplication.cache.getAsString ("EC_AUTH3")+
                                "&ec_uid="+((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ()+
                                "&id="+encodeParam(tid);
                    }else {
                        url="https://api.forum.example/index.php?r=forum/DelFavorite&ec_auth3="+LocalApplication.cache.getAsString ("EC_AUTH3")+
                                "&ec_uid="+((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ()+
                                "&id="+encodeParam(tid);
                    }
                    MyStringObjectRequest queqkeptvideoRequest = new MyStringObjectRequest (url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject (response);
                                        if (jsonObject.has ("result")){
                                            // Only result 1 flips isshouc and swaps the icon, so a
                                            // failed call leaves the old state on screen. Any msg
                                            // in the reply is shown as a toast whatever the
                                            // result.
                                            if (1== jsonObject.getInt ("result")){
                                                if (isshouc){
                                                    shouchang.setImageResource(R.drawable.shoucang);
                                                    isshouc=false;
                                                }else {
                                                    shouchang.setImageResource(R.drawable.en_shouc);
                                                    isshouc=true;
                                                }
                                            }
                                        }
                                        if (jsonObject.has ("msg")){
                                            Toast.makeText (NoteDescActivity.this,jsonObject.getString ("msg"),Toast.LENGTH_SHORT).show ();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace ();
                                    }
                                }
                            },
                            new Response.ErrorListener () {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText (NoteDescActivity.this,"网络有点小问题",Toast.LENGTH_SHORT).show ();
                                }
                            });
                    // The request carries no tag, so none of the cancelAll calls in onDestroy
                    // match it.
                    HelperVolley.getInstance().getRequestQueue().add(queqkeptvideoRequest);
                }
            }
        });
        share.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // On API 23 and above, taps ask for the listed runtime permissions with request
                // code 123.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS};
                    ActivityCompat.requestPermissions(NoteDescActivity.this, mPermissionList, 123);
                }
                if (subject!=null&&tid!=null){
                    String title = titlename;
                }
            }
        });
        pinlun.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Each tap toggles the floor-jump panel between visible and gone.
                if (loucengLayout.getVisibility()==View.VISIBLE){
                    loucengLayout.setVisibility(View.GONE);
                }else {
                    loucengLayout.setVisibility(View.VISIBLE);
                }
                //关闭回复就不跳登陆
                if (stop_reply.equals("1")){

                }else {
                    if(!Util.isLoinged()) {
                        Intent intent = new Intent(NoteDescActivity.this, ActivityLogin.class);
                        startActivity(intent);
                    }
                }

            }
        });
    }

    /**
     * 实例化控件
     */
    @Override
    public void initView() {
        //定位跳楼
        firstFoorTv = (TextView) findViewById(R.id.first_foor_tv);
        lastFoorTv = (TextView) findViewById(R.id.last_foor_tv);
        goFoorLayout =  (RelativeLayout)findViewById(R.id.go_layout);
        loucengLayout = (RelativeLayout)findViewById(R.id.louceng_layout);
        indicator = (LinearLayout) findViewById(R.id.layout_indicator);
        tvIndicator = (TextView) findViewById(R.id.tv_indicator);
        indicatorSeekBar = (IndicatorSeekBar) findViewById(R.id.indicator_seek_bar);
        // Util.creatloaddialog builds the loading dialog that all requests in this class show and
        // dismiss.
        dialog2 = Util.creatloaddialog (this,"");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        addGroupLayout = (LinearLayout) findViewById(R.id.add_group_layout);
        pinlun=findViewById (R.id.pinlun);
        back = (ImageView) findViewById(R.id.back);
        photo = (RelativeLayout) findViewById(R.id.camera);
        cameranums = (TextView) findViewById(R.id.cameranums);
        input = (EditText) findViewById(R.id.input);
        send = (TextView) findViewById(R.id.fasong);
        liner=(LinearLayout)findViewById(R.id.liner);
        discuss = (TextView) findViewById(R.id.numfordiscus);
        shouchang = (ImageView) findViewById(R.id.keep);
        share = (ImageView) findViewById(R.id.share);
        huifuLayout= (RelativeLayout) findViewById(R.id.huifu_layout);
        // Clicks still reach this listener after the input has been made non-focusable for a
        // closed thread, so the toast explains why nothing opens.
        input.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if (stop_reply.equals("1")){
                    Toast.makeText (NoteDescActivity.this,"该帖不允许回复", Toast.LENGTH_SHORT).show ();
                }else {

                }
            }
        });
        // While the input has focus, the photo and send buttons replace the liner bar. On losing
        // focus the swap is reversed and the soft keyboard is hidden.
        input.setOnFocusChangeListener (new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    photo.setVisibility (View.VISIBLE);
                    send.setVisibility (View.VISIBLE);
                    liner.setVisibility (View.GONE);
                }else {
                    photo.setVisibility (View.GONE);
                    send.setVisibility (View.GONE);
                    liner.setVisibility (View.VISIBLE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            }
        });
        notetitle = (TextView) findViewById(R.id.notetitle);
        see = (TextView) findViewById(R.id.see);
        replytext = (TextView) findViewById(R.id.reply);
        globalrelativelayout=findViewById(R.id.globalrelativelayout);
        /**
         * recycleview*/
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        imm = (InputMethodManager) NoteDescActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        // Each scroll does three things: enables pull-to-refresh only at the top, hides the
        // keyboard, and moves the floor seek bar to the last visible post.
        recyclerview.addOnScrollListener(new RycOnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int distanceX, int distanceY) {
                super.onScrolled (recyclerView, distanceX, distanceY);

                // Uses the first child's top edge as the scroll offset. With no children it counts
                // as exactly 75 dp, so refresh stays enabled on an empty list. For example, a
                // first child at top 0 gives 0 < 75 dp, so refresh is disabled.
                View c = recyclerView == null || recyclerView.getChildCount() == 0 ? null : recyclerView.getChildAt(0);//获得recyclerview的第一个view
                int offset = c == null ? Util.dp2px(NoteDescActivity.this,75) : c.getTop();//获得顶部的距离
                mSwipeLayout.setEnabled(offset >= Util.dp2px(NoteDescActivity.this,75));
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
                //盖楼拖动
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                //最后一个可见的item位置 位置
                int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition ();
                // The bounds check keeps the lookup inside viewThreadList. The post's position
                // string must be numeric, because Integer.valueOf parses it for the seek bar.
                if (viewThreadList.size() > lastVisibleItemPosition) {
                    ViewThread viewThread = viewThreadList.get(lastVisibleItemPosition);
                    indicatorSeekBar.setProgress (Integer.valueOf (viewThread.getPosition ()));
                }

            }
            @Override
            public void onBottom() {
                super.onBottom();
                if (nowpage < totalpage) {

                    initStringRequestGet("" + (nowpage + 1), "", "");
                }
            }

        } );
        // The back arrow finishes with result 2 and an "update" extra when flag was set by request
        // code 1, and with result 2001 otherwise.
        back.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {

                if (flag!=null){
                    Intent intent = new Intent();
                    intent.putExtra("flag", "update");
                    setResult (2, intent);
                    finish();
                }else {
                    Intent intent = new Intent();
                    setResult(2001, intent);
                    finish();
                }

            }
        });
        //让managertoast初始化

        managerToast=ManagerToast.getInstance ();
        managerToast.initToastManager (this);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh only posts a delayed message. mHandler does the reload and stops
                // the spinner 600 ms later.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        mSwipeLayout.setColorSchemeColors(getResources().getColor (R.color.backgroundcolor ),getResources().getColor (R.color.titlegreen ));
        /**
         *
         * 	发一条帖子、
         */
        send.setOnClickListener (new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                if(Util.isLoinged ()){
                    message = input.getText ().toString ();
                    if(TextUtils.isEmpty(message)){
                        Toast.makeText(NoteDescActivity.this,"请输入评论内容",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!NoteDescActivity.this.isFinishing ()&&dialog2!=null) {
                        dialog2.show();
                    }
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // lable 1 posts a new reply, answering repquote if one is set.
                    // initStringRequestReplyGet declares UnsupportedEncodingException because it
                    // URL-encodes the message.
                    if (1==lable){

                        try {
                            initStringRequestReplyGet();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace ();
                        }finally {
                            if (!NoteDescActivity.this.isFinishing () && dialog2 != null && dialog2.isShowing()) {
                                dialog2.show();
                            }
                        }

                    }else if(2==lable){
                        // lable 2 saves the typed text as the new content of the post whose pid is
                        // in repquote.
                        alterPinglun(message);
                    }

                }else{
                    Intent intent=new Intent(NoteDescActivity.this,ActivityLogin.class);
                    startActivity(intent);
                }
            }
        });
        /**
         * 去图片选择器选取一张图片进行上传
         */
        photo.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if(Util.isLoinged ()){
                    UtilPicture.pictrueSelect(NoteDescActivity.this);
                }else {
                    Intent intent = new Intent (NoteDescActivity.this, LoginActivity.class);
                    intent.putExtra ("flag","note");
                    startActivity (intent);
                }
            }
        });
        addGroupLayout.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // gcid is filled only when a load reports replies closed and includes a gcid, so
                // until then the tap does nothing.
                if (!TextUtils.isEmpty(gcid)){
                    joinGroup(gcid);
                }
            }
        });

        // The layout params are read once and reused. Each progress change writes arrowPosition
        // into leftMargin, so the label follows the thumb and shows the current floor number.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        indicatorSeekBar.setOnSeekBarChangeListener(new IndicatorSeekBar.OnIndicatorSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, final float arrowPosition) {
                tvIndicator.setText(String.valueOf(progress));
                params.leftMargin = (int) arrowPosition;
                indicator.setLayoutParams(params);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Jumps to the floor number shown on the indicator. Empty text or "0" is ignored. If a
        // loaded post has that position, the list scrolls to it. Otherwise page "0" is requested
        // with refresh "init" and the position, which replaces the list. For example, indicator
        // "57" with floors 1–20 loaded sends position=57.
        goFoorLayout.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if (loucengLayout.getVisibility()==View.VISIBLE){
                    loucengLayout.setVisibility(View.GONE);
                }
                String position_go = tvIndicator.getText ().toString ().trim ();
                if (TextUtils.isEmpty(position_go))
                    return;
                if (position_go.equals ("0")){
                    return;
                }
                for (int doi=0;doi<viewThreadList.size ();doi++){
                    if (position_go.equals (viewThreadList.get (doi).getPosition ())){
                        ipid=doi;
                        break;
                    }
                }
                //服务返回的positin 和 本地postion一样，
                if (ipid!=-1){
                    Log.e ("定位位置pid"+pid,"位置："+ipid);
                    recyclerview.scrollToPosition (ipid);
                    ipid=-1;
                }else {
                    initStringRequestGet (String.valueOf (0),"init",position_go);
                }
                // The seek bar is set to the chosen floor right away, whether the post was found
                // locally or is still loading.
                indicatorSeekBar.setProgress (Integer.valueOf (position_go));
            }
        });
    }
    //加入群组
    private void joinGroup(final String GCID) {
        if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
            dialog2.show();
        }
        String url = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcids=" + GCID;

        StringRequest joinGroup = new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {
                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has ("result")){
                        if (1==jsonObject.getInt ("result")){
                            Toast.makeText(NoteDescActivity.this,"加入成功",Toast.LENGTH_SHORT).show();

                            // String.valueOf on get keeps numeric or string JSON values as text.
                            // Ingroup is set to "1" before the group is stored, keyed by its gcid.
                            if (jsonObject.has("data")) {
                                GroupChat mCMData = new GroupChat();
                                JSONObject jsonObjectUser = jsonObject.getJSONObject("data");
                                if (jsonObjectUser.has("gcid")) {
                                    mCMData.setGcid(String.valueOf(jsonObjectUser.get("gcid")));
                                }
                                if (jsonObjectUser.has("name")) {
                                    mCMData.setName(String.valueOf(jsonObjectUser.get("name")));
                                }
                                if (jsonObjectUser.has("icon")) {
                                    mCMData.setIcon(String.valueOf(jsonObjectUser.get("icon")));
                                }
                                mCMData.setIngroup("1");

                                LocalApplication.groupMap.put(mCMData.getGcid() ,mCMData);
                            }

                            Intent intent = new Intent (NoteDescActivity.this, EChatActivity.class);
                            // Session key format is "2_" + GCID + "_10000". For example, GCID "37"
                            // gives "2_37_10000", passed together with PeerId and flag 10000.
                            String sessionKey = "2_" + GCID + "_" + 10000;
                            intent.putExtra ("chat_session_key", sessionKey);
                            intent.putExtra ("PeerId", String.valueOf (GCID));
                            intent.putExtra ("flag", 10000);
                            startActivity(intent);
                        }else {
                            // Any result other than 1 shows the server's msg. A missing "result"
                            // key shows nothing.
                            Toast.makeText(NoteDescActivity.this,
                                    jsonObject.get("msg").toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                 e.getMessage ();
                }
            }
        }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });
        joinGroup.setTag("joinGroup");
        requestQueue.add(joinGroup);

    }

    /**
     * 返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // For the back key, the result is set the same way as the back arrow sets it: 2 with
        // "update" when flag is set, else 2001. super.onKeyDown then handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (flag!=null){
                Intent intent = new Intent();
                intent.putExtra("flag", "update");
                setResult (2, intent);
            }else {
                Intent intent = new Intent();
                setResult(2001, intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg ();
    }

    @Override
    public void initData() {
        viewThreadList = new ArrayList<> ();

        noteDescVerticalAdapter = new NoteDescVerticalAdapter (NoteDescActivity.this,viewThreadList,new NoteDescVerticalAdapter.Repalyinterface () {
            //回复点击
            @Override
            public void huiFu(final ViewThread viewThread, final int position) {
                // The cached USER object is cast and read here, so this menu relies on the cache
                // holding a user when a post is tapped.
                if (!viewThread.getAuthorid ().equals (((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ())){
                    bottomDialog = new BottomDialog (NoteDescActivity.this,R.style.DialogTheme,1);
                }else {
                    bottomDialog = new BottomDialog (NoteDescActivity.this,R.style.DialogTheme,0);
                }
                if (!NoteDescActivity.this.isFinishing ()){
                    bottomDialog.setViewThread (viewThread);
                    bottomDialog.setPostion (position);
                    if(!bottomDialog.isShowing()){
                        bottomDialog.show();
                    }
                }
                // The callbacks are attached after show(); they take effect for the taps that
                // follow.
                bottomDialog.setYesOnclickListener (new BottomDialog.onYesOnclickListener () {

                    @Override
                    public void alterOnclick(ViewThread viewThread, int position) {
                        if (null!=bottomDialog&& !NoteDescActivity.this.isFinishing ()){
                            bottomDialog.dismiss();
                        }
                        if (position==0&&bottomDialog.getLable ()==0){
                            Intent intent = new Intent (NoteDescActivity.this, ActivityEditor.class);
                            intent.putExtra ("flag","alternote");
                            intent.putExtra("fid",viewThread.getFid ());
                            intent.putExtra ("tid",viewThread.getTid ());
                            intent.putExtra ("pid",viewThread.getPid ());
                            startActivityForResult (intent,1000);
                        }else if (bottomDialog.getLable ()==0){
                            input.requestFocus ();
                            repquote = viewThread.getPid ();
                            input.setText (Html.fromHtml (viewThread.getMessage ()));
                            // The cursor goes to the end of the rendered text, measured on the
                            // rendered length rather than the raw HTML length.
                            input.setSelection (Html.fromHtml(viewThread.getMessage ()).length ());
                            imm.showSoftInput(input, 0);
                            lable=2;
                        }
                    }

                    @Override
                    public void deleteOnClick(final ViewThread viewThread,final  int position) {
                        if (null!=bottomDialog&& !NoteDescActivity.this.isFinishing ()){
                            bottomDialog.dismiss();
                        }
                        // Delete. Position 0 in mode 0 confirms and then deletes the whole thread
                        // through delTieZi. Every other case confirms and then deletes the one
                        // post, passing its pid and row index to delPinglun.
                        if (position==0&&bottomDialog.getLable ()==0){
                            customDialog = new CustomDialog (NoteDescActivity.this,R.style.DialogTheme,"确定删除该帖?","取消","确定");
                            customDialog.setNoOnclickListener (new CustomDialog.onNoOnclickListener () {
                                @Override
                                public void onNoClick() {

                                    if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                        customDialog.dismiss();
                                    }
                                }
                            });
                            customDialog.setYesOnclickListener (new CustomDialog.onYesOnclickListener () {
                                @Override
                                public void onYesOnclick() {

                                    if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                        customDialog.dismiss();
                                    }
                                    delTieZi();
                                }
                            });
                            if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                customDialog.show();
                            }
                        }else {
                            customDialog = new CustomDialog (NoteDescActivity.this,R.style.DialogTheme,"确定删除该评论?","取消","确定");
                            customDialog.setNoOnclickListener (new CustomDialog.onNoOnclickListener () {
                                @Override
                                public void onNoClick() {

                                    if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                        customDialog.dismiss();
                                    }
                                }
                            });
                            customDialog.setYesOnclickListener (new CustomDialog.onYesOnclickListener () {
                                @Override
                                public void onYesOnclick() {

                                    if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                        customDialog.dismiss();
                                    }
                                    delPinglun(viewThread.getPid (),position);
                                }
                            });
                            if (null!=customDialog&& !NoteDescActivity.this.isFinishing ()){
                                customDialog.show();
                            }
                        }

                    }

                    @Override
                    public void pinglubOnClick(ViewThread viewThread, int position) {
                        if (null!=bottomDialog&& !NoteDescActivity.this.isFinishing ()){
                            bottomDialog.dismiss();
                        }
                        input.requestFocus ();
                        repquote=viewThread.getPid ();
                        if (position==0){
                            input.setHint("回复楼主:");
                            repquote="";
                            imm.showSoftInput(input, 0);
                        }else {
                            input.setHint("回复"+viewThread.getAuthor ()+":");
                            imm.showSoftInput(input, 0);
                        }
                    }

                    @Override
                    public void jubaoOnClick(final ViewThread viewThread,final int position) {
                        if (null!=bottomDialog&& !NoteDescActivity.this.isFinishing ()){
                            bottomDialog.dismiss();
                        }
                        tailDialog= new TailDialog (NoteDescActivity.this,"举报","请输入举报内容","","取消","确定");
                            onclickListener = new TailDialog.OnclickListener () {
                                @Override
                                public void onNoClick() {
                                    if (null!=tailDialog&& !NoteDescActivity.this.isFinishing ()){
                                        tailDialog.dismiss();
                                    }
                                }
                                @Override
                                public void onYesOnclick(String result) {
                                    if (TextUtils.isEmpty(result)){
                                        Toast.makeText(NoteDescActivity.this, "请输入举报内容", Toast.LENGTH_SHORT).show();
                                    }else {
                                        if (null!=tailDialog&& !NoteDescActivity.this.isFinishing ()){
                                            tailDialog.dismiss();
                                        }
                                        juBao(viewThread.getFid (),viewThread.getTid (),result,viewThread.getPid ());
                                    }
                                }
                            };
                        tailDialog.setOnClickListener (onclickListener);
                        if (!NoteDescActivity.this.isFinishing ()){
                            tailDialog.show();
                        }
                    }

                    @Override
                    public void cancleOnClick(ViewThread viewThread, int position) {
                        if (null!=bottomDialog&& !NoteDescActivity.this.isFinishing ()){
                            bottomDialog.dismiss();
                        }
                    }
                });
            }

        }){
            @Override
            public void onNDAReplyClick(int position) {
                super.onNDAReplyClick (position);
            }
        };
        // After this, loads that replace viewThreadList reach the adapter only through setMdata.
        recyclerview.setAdapter(noteDescVerticalAdapter);
    }
    /**
     * URL-encodes a query value as UTF-8, for example "a b&c" becomes "a+b%26c". A null value
     * becomes the text "null" through String.valueOf(Object). The catch falls back to the raw
     * text, though UTF-8 is always supported.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    //举报
    private void juBao(String fid, String tid, String message, String pid) {
        String encodedMessage;
        try {
            encodedMessage = URLEncoder.encode(message, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedMessage = message;
        }
        String url = UtilString.JUBAO_TIEZZI + "&pid=" + pid + "&fid=" + fid + "&tid=" + tid
                + "&message=" + encodedMessage + "&username=" + encodeParam(((User) LocalApplication.cache.getAsObject("USER")).getEc_username())
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest jubao = new MyStringObjectRequest (url,
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject (result);
                            if (jsonObject.has("result")){
                                // Comparing the result's toString with "1" accepts the value as
                                // either the number 1 or the string "1".
                                if (jsonObject.get("result").toString().equals("1")){
                                    Toast.makeText (NoteDescActivity.this,"举报成功",Toast.LENGTH_SHORT).show ();
                                }else {
                                    Toast.makeText (NoteDescActivity.this,jsonObject.getString ("msg"),Toast.LENGTH_SHORT).show ();
                                }
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        jubao.setTag("delPinglun");
        HelperVolley.getInstance().getRequestQueue().add(jubao);
    }
    /**
     * 删除评论
     */
    private void delPinglun(String pid,final int position) {

        if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
            dialog2.show();
        }
        String url = UtilString.DEL_POST + "&pid=" + pid + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                +"&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        StringRequest delpinglun = new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has("result")){
                        if (jsonObject.get("result").toString().equals("1")){
                            Toast.makeText (NoteDescActivity.this,"删除成功",Toast.LENGTH_SHORT).show ();
                            //刷新列表
                            viewThreadList.remove (position);
                            if (noteDescVerticalAdapter!=null){
                                noteDescVerticalAdapter.notifyDataSetChanged ();
                            }
                        }else {
                            Toast.makeText (NoteDescActivity.this,jsonObject.getString ("msg"),Toast.LENGTH_SHORT).show ();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
            }
        });
        delpinglun.setTag("delPinglun");
        HelperVolley.getInstance().getRequestQueue().add(delpinglun);
    }
    /**
     * 删除帖子
     */
    private void delTieZi() {

        if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
            dialog2.show();
        }
        String url = UtilString.DEL_POST_THREAD + "&tid=" + encodeParam(tid) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                +"&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        StringRequest deltiezi = new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has("result")){
                        if (jsonObject.get("result").toString().equals("1")){
                            Toast.makeText (NoteDescActivity.this,"删除成功",Toast.LENGTH_SHORT).show ();
                            NoteDescActivity.this.finish();
                        }else {
                            Toast.makeText (NoteDescActivity.this,jsonObject.getString ("msg"),Toast.LENGTH_SHORT).show ();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
            }
        });
        deltiezi.setTag("delTieZi");
        HelperVolley.getInstance().getRequestQueue().add(deltiezi);
    }

    /**
     * 修改评论
     */
    private void alterPinglun(String msg) {

        if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
            dialog2.show();
        }
        String encodedMsg;
        try {
            encodedMsg = URLEncoder.encode(msg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encodedMsg = msg;
        }
        String url = UtilString.POST_EDIT_SAVE+"&pid="+repquote+"&message="+encodedMsg+"&subject="+"&ec_auth3="+
                LocalApplication.cache.getAsString ("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ();

        StringRequest fabutiezi = new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
                lable=1;
                input.setText ("");
                input.setHint ("写评论");
                try {
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has("result")){
                        if (jsonObject.get("result").toString().equals("1")){
                            Toast.makeText (NoteDescActivity.this,"修改成功",Toast.LENGTH_SHORT).show ();
                            doReceive();
                        }else {
                            Toast.makeText (NoteDescActivity.this,jsonObject.getString ("msg"),Toast.LENGTH_SHORT).show ();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null!=dialog2&& !NoteDescActivity.this.isFinishing ()){
                    dialog2.dismiss();
                }
                Log.e("http", "onErrorResponse");
            }
        });
        fabutiezi.setTag("alterPinglun");
        requestQueue.add(fabutiezi);
    }

    /**
     *
     * 刷新
     */


    public void doReceive() {
        initStringRequestGet ("1","init","");

    }
    /**
     * 请求帖子详情
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Page count from page_info.total_page. It is 0 until the first response, which blocks
     * onBottom paging.
     */
    private int totalpage;
    /**
     * Loads page mPage of the thread. A refresh value of "init" discards the current posts. A
     * non-empty position is sent to the server, and after the load the list scrolls to the post
     * with that position. Logged-in calls add the auth token and ec_uid.
     */
    public void initStringRequestGet(String mPage,final String refresh,final String position) {
        String url;
        if (Util.isLoinged ()){
            url="https://api.forum.example/index.php?r=forum/viewThread&tid="+encodeParam(tid)+"&flag=1&page="+encodeParam(mPage)+
                    "&ec_auth3="+LocalApplication.cache.getAsString ("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ();
        }else {
            url="https://api.forum.example/index.php?r=forum/viewThread&tid="+encodeParam(tid)+"&flag=1&page="+encodeParam(mPage);
        }
        if (!TextUtils.isEmpty(position)){
            url += "&position="+encodeParam(position);
        }
        if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
            dialog2.show();
        }
       stringRequest=new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {

                try {
                    if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                        dialog2.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has("result")){
                        // responseMeg keeps the last result and msg. A reply without msg leaves
                        // the previous msg in place.
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")){
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }

                        if("1".equals(responseMeg.getResult())){

                            if (jsonObject.has("data")){
                                JSONObject object = jsonObject.getJSONObject("data");
                                if (object.has("stop_reply")){
                                    //1，关闭回复
                                    stop_reply =object.get("stop_reply").toString();
                                    if (stop_reply.equals("1")){
                                        input.setFocusable (false);
                                        huifuLayout.setVisibility(View.GONE);
                                        addGroupLayout.setVisibility(View.VISIBLE);
                                        if (object.has ("gcid")){
                                            gcid=object.get("gcid").toString();
                                        }
                                    }else {
                                        huifuLayout.setVisibility (View.VISIBLE);
                                        addGroupLayout.setVisibility (View.GONE);
                                    }
                                }else {
                                    huifuLayout.setVisibility (View.VISIBLE);
                                    addGroupLayout.setVisibility (View.GONE);
                                }

                                if (object.has("forum")){
                                    JSONObject forum = object.getJSONObject("forum");
                                    titlename = forum.getString("name");
                                }
                                // Each load resets the seek bar to floor 1 when max_position is
                                // present. For example, max_position 240 gives a range up to 240
                                // and the labels "1楼" and "240楼".
                                if (object.has("page_info")){
                                    JSONObject page_info = object.getJSONObject("page_info");
                                    if (page_info.has("total_page")){
                                        totalpage=page_info.getInt("total_page");
                                    }
                                    if (page_info.has("page")){
                                        nowpage=page_info.getInt("page");
                                    }
                                    if (page_info.has("max_position")){
                                        max_position = page_info.getInt("max_position");
                                        indicatorSeekBar.setMax(max_position);
                                        indicatorSeekBar.setProgress(1);
                                        firstFoorTv.setText("1楼");
                                        lastFoorTv.setText(max_position+"楼");
                                    }
                                }
                                if (object.has("posts")){
                                    if ("init".equals(refresh)){
                                        viewThreadList = new ArrayList<> ();
                                    }
                                    // Each post becomes a ViewThread; fields absent from the JSON
                                    // stay unset.
                                    JSONArray posts=object.getJSONArray("posts");
                                    for(int i=0;i<posts.length();i++) {
                                        JSONObject post=posts.getJSONObject(i);
                                        ViewThread viewThread=new ViewThread();
                                        if (post.has("author")){
                                            viewThread.setAuthor(post.getString("author"));

                                        }
                                        if (post.has("message")){
                                           String mess;
                                           mess =  post.getString("message");
                                           // The raw message is always kept. A message containing
                                           // "div" gets no setMessage or setYingyong call; other
                                           // messages are stored as the display message with an
                                           // empty yingyong.
                                           viewThread.setOrinalString(mess);
                                            if (!mess.contains("div")){
                                                viewThread.setYingyong("");
                                                viewThread.setMessage(post.getString("message"));
                                            }
                                        }
                                        if (post.has("dateline")){
                                            viewThread.setDateline(post.getString("dateline"));
                                        }
                                        if (post.has("position")){
                                            viewThread.setPosition(post.getString("position"));
                                        }
                                        if (post.has("member_icon")){
                                            viewThread.setMember_icon(post.getString("member_icon"));
                                        }
                                        if (post.has("tid")) {
                                            viewThread.setTid (post.getString ("tid"));
                                        }
                                        if (post.has("pid")){
                                            viewThread.setPid (post.getString ("pid"));
                                        }
                                        if (post.has("authorid")){
                                            viewThread.setAuthorid(post.getString ("authorid"));
                                        }
                                        if (post.has("fid")){
                                            viewThread.setFid (post.getString ("fid"));
                                        }
                                        viewThreadList.add(viewThread);
                                    }
                                    //从搜索进围观定位，
                                    ipid=-1;
                                    // A pid from the intent or deep link is looked up once. It is
                                    // set to null after the search so later pages do not jump
                                    // again, and the list scrolls to the matching row if one is
                                    // found.
                                    if (NoteDescActivity.this.pid!=null){

                                        for (int doi=0;doi<viewThreadList.size ();doi++){
                                            if (NoteDescActivity.this.pid.equals (viewThreadList.get (doi).getPid ())){
                                                ipid=doi;
                                                break;
                                            }
                                        }
                                        NoteDescActivity.this.pid = null;
                                        noteDescVerticalAdapter.setStop_reply (stop_reply);
                                        noteDescVerticalAdapter.setMdata(viewThreadList);
                                        noteDescVerticalAdapter.notifyDataSetChanged();
                                        if (ipid!=-1){
                                            Log.e ("定位位置pid"+pid,"位置："+ipid);
                                            recyclerview.scrollToPosition (ipid);
                                            ipid=-1;
                                        }
                                    }else {
                                        noteDescVerticalAdapter.setStop_reply (stop_reply);
                                        noteDescVerticalAdapter.setMdata(viewThreadList);
                                        noteDescVerticalAdapter.notifyDataSetChanged();

                                            // For a floor-jump load, the rows are searched for the
                                            // requested position and the list scrolls to it if
                                            // found. The seek bar is set to that floor either way.
                                            if (!TextUtils.isEmpty(position)){
                                                for (int doi=0;doi<viewThreadList.size ();doi++){
                                                    if (position.equals (viewThreadList.get (doi).getPosition ())){
                                                        ipid=doi;
                                                        break;
                                                    }
                                                }
                                                //服务返回的positin 和 本地postion一样，
                                                if (ipid!=-1){
                                                    //轮轴滚到这个点，
                                                    Log.e ("定位位置pid"+pid,"位置："+ipid);
                                                    recyclerview.scrollToPosition (ipid);
                                                }
                                                indicatorSeekBar.setProgress (Integer.valueOf (position));
                                            }

                                    }
                                }
                                if (object.has("thread")){
                                    JSONObject thread = object.getJSONObject("thread");
                                    if (thread.has("replies")){
                                        replytext.setText (thread.getString ("replies"));
                                        // The badge caps at "999+", while replytext keeps the
                                        // exact count. For example, 1200 replies show "1200" in
                                        // replytext and "999+" in discuss.
                                        if (Integer.valueOf (thread.getString ("replies"))>999){
                                            discuss.setText ("999+");
                                        }else {
                                            discuss.setText (thread.getString ("replies"));
                                        }

                                    }
                                    if (thread.has("views")){
                                        see.setText (thread.getString ("views"));
                                    }
                                    if (thread.has("subject")){
                                        notetitle.setText (thread.getString ("subject"));
                                        subject = thread.getString ("subject");
                                    }

                                    // getString throws JSONException when "favorite" is missing,
                                    // and the outer catch swallows it. Otherwise "1" marks the
                                    // thread as a favorite and sets the filled icon.
                                    String ss = thread.getString ("favorite");
                                    if ("1".equals(ss)){
                                        isshouc = true;
                                        shouchang.setImageResource (R.drawable.en_shouc);
                                    }else {
                                        isshouc = false;
                                        shouchang.setImageResource (R.drawable.shoucang);
                                    }
                                }

                            }

                        }else {
                            // Any result other than "1" shows the server's message as a custom
                            // toast.
                            managerToast.getCustomToast (responseMeg.getMsg()).show ();
                        }
                    }
                } catch (JSONException e) {
                   e.printStackTrace ();
                }

            }
        }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                managerToast.getCustomToast ("网络连接错误，非最新数据，请稍后再试！").show ();

            }
        });
        stringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * 回复
     */

    public void initStringRequestReplyGet() throws UnsupportedEncodingException {
        // Posts a reply to the thread: tid is encoded, aid and repquote go in raw, and the message
        // is UTF-8 encoded. Empty aid and repquote mean no image and no quoted post.
        String url="https://api.forum.example/index.php?r=forum/postReply&ec_auth3="+LocalApplication.cache.getAsString ("EC_AUTH3")+
                "&ec_uid="+((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ()+
                "&tid="+encodeParam(tid)+"&aid="+aid+"&repquote="+repquote+"&message="+ URLEncoder.encode(message,"utf-8");
        stringRequest=new MyStringObjectRequest (url, new Response.Listener<String> () {
            @Override
            public void onResponse(String result) {

                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                // The input, repquote and aid are cleared on every response, whether the reply
                // succeeded or not, so a failed send loses the typed text and the uploaded image
                // reference.
                input.setText ("");
                input.setHint ("写评论...");
                repquote="";
                aid ="";
                try {
                    JSONObject jsonObject = new JSONObject (result);
                    if (jsonObject.has("result")){
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")){
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // On success the image badge hides, page 1 reloads, and the toast starts
                        // with the server message. When data is not the string "[]", it appends
                        // both credit values if both are present, for example extcredits1 "2" and
                        // extcredits2 "5".
                        if("1".equals(responseMeg.getResult())){

                            cameranums.setVisibility (View.GONE);
                            noteDescVerticalAdapter.notifyDataSetChanged();
                            doReceive();
                            StringBuilder build=new StringBuilder ();
                            build.append("回复"+responseMeg.getMsg());
                            build.append ("  ");
                            if (jsonObject.has ("data")){
                                if (!"[]".equals (jsonObject.getString("data"))){
                                    JSONObject datas=jsonObject.getJSONObject ("data");
                                    if (datas.has("extcredits1")){
                                        extcredits1=datas.getString("extcredits1");
                                        if (datas.has ("extcredits2")){
                                            extcredits2=datas.getString("extcredits2");
                                            build.append("恭喜您，威望+"+extcredits1+",金币+"+extcredits2);
                                        }
                                    }
                                    Toast.makeText (NoteDescActivity.this, build.toString(), Toast.LENGTH_SHORT).show ();

                                    // A data.addgroup of "1" with a gcid offers a CustomDialog.
                                    // Accepting closes it and calls joinGroup with that gcid.
                                    if (datas.has ("addgroup")){
                                        if (datas.get ("addgroup").toString ().equals ("1")){
                                            if (datas.has ("gcid")){
                                                final String GCID = datas.get ("gcid").toString();

                                                customDialog = new CustomDialog (NoteDescActivity.this,R.style.DialogTheme,"您在该板块比较活跃，加入群聊更加快速愉快地交流沟通吧 ","残忍拒绝","欣然接受");
                                                customDialog.setNoOnclickListener (new CustomDialog.onNoOnclickListener () {
                                                    @Override
                                                    public void onNoClick() {
                                                        if (!NoteDescActivity.this.isFinishing ()){
                                                            if (null!=customDialog){
                                                                customDialog.dismiss();
                                                            }
                                                        }
                                                    }
                                                });
                                                customDialog.setYesOnclickListener (new CustomDialog.onYesOnclickListener () {
                                                    @Override
                                                    public void onYesOnclick() {
                                                        if (!NoteDescActivity.this.isFinishing ()){
                                                            if (null!=customDialog){
                                                                customDialog.dismiss();
                                                            }
                                                        }
                                                        joinGroup(GCID);
                                                    }
                                                });
                                                if (!NoteDescActivity.this.isFinishing ()){
                                                    if (null!=customDialog){
                                                        customDialog.show();
                                                    }
                                                }

                                            }
                                        }
                                    }

                                }

                            }

                        }else {
                            managerToast.getCustomToast (responseMeg.getMsg()).show ();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                managerToast.getCustomToast ("网络连接错误，请稍后再试！").show ();

            }
        });
        stringRequest.setTag("NOTEDESCACTIVITYSTRINGREQUEST");
        requestQueue.add(stringRequest);
    }
    /**
     * 图片上传
     */

    public MultipartRequest initMultipartRequestUploadImg() {
        if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
            dialog2.show();
        }

        MultipartRequest request = new MultipartRequest("https://api.forum.example/index.php?r=forum/uploadImg", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                // A body containing "result" is treated as a JSON status, and its msg is toasted.
                // Any other body should be a bare number. Above 1000 it is kept in aid and the
                // image badge shown, for example "1534". Non-numeric text counts as 0 and is
                // reported as a failed upload.
                if (response.contains("result")){
                    cameranums.setVisibility (View.GONE);
                    JSONObject jsonObject=null;
                    try {
                        jsonObject = new JSONObject (response);
                        if (jsonObject.has("result")) {
                            responseMeg.setResult (jsonObject.getString ("result"));
                        }
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg (jsonObject.getString ("msg"));
                            managerToast.getCustomToast (responseMeg.getMsg ()).show ();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace ();
                    }

                }else {
                    int num;
                    try {
                        num = Integer.valueOf (response).intValue ();
                    } catch (NumberFormatException e) {
                        num = 0;
                    }
                    if (num>1000){
                        cameranums.setVisibility(View.VISIBLE);
                        aid =response;
                    }else {
                        cameranums.setVisibility (View.GONE);
                        managerToast.getCustomToast ("上传失败！").show ();
                    }
                }
                UtilLog.e("response:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                    dialog2.dismiss();
                }
                managerToast.getCustomToast ("网络连接错误，请稍后再试！").show ();
            }
        });
        //在这里我们就可以把要上传的文件传进去
        MultipartEntity multiPartEntity = request.getMultiPartEntity();
        multiPartEntity.addStringPart ("ec_auth3",LocalApplication.cache.getAsString ("EC_AUTH3"));
        if (fid!=null){
            multiPartEntity.addStringPart ("fid",fid);
        }
        multiPartEntity.addStringPart ("ec_uid",((User)LocalApplication.cache.getAsObject ("USER")).getEc_uid ());
        multiPartEntity.addStringPart ("version","2.0");

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap (NoteDescActivity.this.getContentResolver(),uri);
        } catch (IOException e) {
            e.printStackTrace ();
        }
        if (bitmap == null) {
            if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                dialog2.dismiss();
            }
            managerToast.getCustomToast ("上传失败！").show ();
            return null;
        }
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes (UtilPicture.comp (bitmap)),"imagename");
        // Uses a 10-second timeout with no retries, so a slow upload fails rather than being sent
        // twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        return request;
    }
    /**
     *
     * 各种回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        switch (requestCode){
            case 0:
                if (resultCode==RESULT_OK){
                    /**
                     * 改数据
                     */
                    if (data!=null){
                        // A null data Intent falls back to UtilPicture.imageUri, the uri held by
                        // UtilPicture.
                        uri = data.getData();
                    }else {
                        uri = UtilPicture.imageUri;
                    }
                    MultipartRequest uploadRequest = initMultipartRequestUploadImg();
                    // A null request means the bitmap could not be read, and
                    // initMultipartRequestUploadImg has already shown the failure.
                    if (uploadRequest == null) {
                        break;
                    }
                    multipartRequest = uploadRequest;
                    multipartRequest.setTag("NOTENEWACTIVITYMULTIPARTREQUEST");
                    if (!NoteDescActivity.this.isFinishing () && dialog2 != null) {
                        dialog2.show();
                    }
                    HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                }
                break;
            case 1:
                if (requestCode==1){
                    // data.getStringExtra is called directly here, so this case expects a non-null
                    // result Intent.
                    flag = data.getStringExtra("flag");
                }
                break;

            case 9:// uri
                // Replaces uri with the value UtilPicture.pictrueCrop returns for this result,
                // which a later case-0 upload would send.
                uri = UtilPicture.pictrueCrop (NoteDescActivity.this,data);

                break;
            case 123:
                if (resultCode==123){
                    doReceive();
                }
                break;
            case 1000:
                if(resultCode==RESULT_OK){
                    doReceive();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause ();
        // MobclickAgent.onPause is paired with the onResume call below for each visible period.
        MobclickAgent.onPause (this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ();
        if (dialog2!=null&&dialog2.isShowing()){
            dialog2.dismiss();
            dialog2=null;
        }
        if (customDialog!=null&&customDialog.isShowing()){
            customDialog.dismiss();
            customDialog=null;
        }
        if (bottomDialog!=null&&bottomDialog.isShowing()){
            bottomDialog.dismiss();
            bottomDialog=null;
        }
        if (tailDialog!=null&&tailDialog.isShowing()){
            tailDialog.dismiss();
            tailDialog=null;
        }
        //取消网络请求
        if (stringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTEDESCACTIVITYSTRINGREQUEST");
        }
        if (multipartRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYMULTIPARTREQUEST");
        }
        mHandler.removeCallbacksAndMessages(null);
        HelperVolley.getInstance().getRequestQueue().cancelAll("joinGroup");
        HelperVolley.getInstance().getRequestQueue().cancelAll("delPinglun");
        HelperVolley.getInstance().getRequestQueue().cancelAll("delTieZi");


    }

    @Override
    protected void onResume() {
        super.onResume ();
        MobclickAgent.onResume (this);

    }

}
