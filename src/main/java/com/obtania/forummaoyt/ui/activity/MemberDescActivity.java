/*
 * Shows one member's profile and the friend actions that fit how the viewer relates to that
 * member. onCreate reads the caller's intent extras into fields, then initData queues a tagged
 * user-info request on the shared Volley queue. Its response fills the profile views, stores uid
 * and fuid, and chains a relation request. That response sets the verify and refuse buttons and
 * rebinds the two bottom action slots (liner1/liner2) by relation code. Friend-request answers go
 * through initStringRequestaddornot. onResume calls initData each time, and onPause cancels
 * requests by the user-info tag.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料详情页
 *
 */

public class MemberDescActivity extends ParentActivity implements IViews {

    /**
     * Icons of the two bottom action slots; the relation response swaps their drawables for each
     * relation code it handles.
     */
    ImageView image1, image2;
    /**
     * liner1 and liner2 are the clickable action slots; every handled relation code replaces both
     * of their click listeners, so a listener from an earlier state does not survive a later
     * response.
     */
    LinearLayout tiaomu, liner1, liner2;
    /**
     * text1 and text2 are the labels of liner1 and liner2, rewritten together with image1 and
     * image2.
     */
    TextView title, text1, text2;
    /**
     * Value views filled from the user-info data object: touxiantext from grouplevel, jingbitext
     * from extcredits1, weiwangtext from extcredits2, name from username.
     */
    TextView touxiantext, jingbitext, weiwangtext, name;
    /**
     * fatie and huitie open HuitieActivity in initlistener; the other two are only looked up in
     * initView1.
     */
    RelativeLayout RelativeLayout,fatie,huitie,persondeatuls;
    LinearLayout mydeatils;

    /**
     * Avatar view, loaded by Glide from the response's icon URL; its click listener opens the
     * image browser once iconstr is known.
     */
    CircleImageViewin myimage;
    TextView touxian;
    TextView jingbi;
    TextView weiwang;
    Button add;

    private ImageView back;
    private TextView verfyTv, nicknameTv, setTv;
    private Button verfyBt, refuseBt;
    /**
     * Holds the result string of the latest user-info response; initDataObject must create it
     * before any response can arrive.
     */
    private ResponseMeg responseMeg;
    /**
     * Latest user-info request built by initData; onPause checks it for null before cancelling by
     * tag.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * uid comes from the intent or from the response, while fuid is set only from the response and
     * is the touid passed to RfriendsActivity; realname is the lookup key when uid is empty;
     * iconstr stays null until a response carries an icon.
     */
    private String uid, fuid, realname, nickname = "", iconstr;
    /**
     * Defaults to "5" when the caller passes no verfy extra; the code compares it only with "0"
     * and "3", so the default takes neither branch.
     */
    private String verfy = "5";
    /**
     * Shown only when a user-info response contains friendGroup; otherwise it keeps its layout
     * visibility.
     */
    private RelativeLayout remarkAndGroupLayout;
    /**
     * Built anew on each verify click when verfy is "3"; onDestroy dismisses whichever one was
     * built last.
     */
    private CustomDialog customDialog;
    private String verfyMessage;
    /**
     * Exactly one of the two layouts is made visible, chosen once in initlistener from the from
     * and verfy extras.
     */
    private LinearLayout nsLayout, qingqiuLayout;
    /**
     * Empty-string defaults let the equals checks in initlistener and the relation handler run
     * when the caller omits these extras.
     */
    private String level = "", from = "", gcid = "";
    private String userLevel = "";
    /**
     * Holds friendGroupId from the latest user-info response that contained friendGroup.
     */
    private int gid;
    /**
     * Read from the fromchat extra; in the friends state the chat slot just finishes instead of
     * opening a new chat.
     */
    private boolean fromChatActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_desc);
        // Views must be bound before the verification text is set further down in onCreate.
        initView();
        // responseMeg has to exist before initData queues a request whose response writes into it.
        initDataObject();
        Intent intent = getIntent();
        fromChatActivity = intent.getBooleanExtra("fromchat", false);
        if (intent.hasExtra("userorrealname")) {
            // realname is only used to look the member up when no uid extra is given; the response
            // later overwrites it with the server's username.
            realname = getIntent().getStringExtra("userorrealname");
        }
        if (intent.hasExtra("uid")) {
            uid = getIntent().getStringExtra("uid");
        }
        if (intent.hasExtra("verfy")) {
            verfy = getIntent().getStringExtra("verfy");
        }
        if (intent.hasExtra("verfymessage")) {
            verfyMessage = getIntent().getStringExtra("verfymessage");
        }
        // With the default verfy of "5", this text is set only when the caller passes "0".
        if (verfy.equals("0")) {
            verfyTv.setText("验证消息：" + verfyMessage);
        }
        if (intent.hasExtra("level")) {
            level = getIntent().getStringExtra("level");
        }

        if (intent.hasExtra("from")) {
            from = getIntent().getStringExtra("from");
        }
        if (intent.hasExtra("gcid")) {
            gcid = getIntent().getStringExtra("gcid");
        }

        if (intent.hasExtra("userlevel")) {
            userLevel = getIntent().getStringExtra("userlevel");
        }
        // Both calls come after every extra is read: the request URL depends on uid or realname,
        // and initlistener reads level, userLevel, from and verfy.
        initData();
        initlistener();
    }

    private void initlistener() {
        // The posts and replies entries open the same HuitieActivity and differ only in the tag
        // extra; the uid check skips the click while a screen opened by name alone still waits for
        // the response to supply uid.
        fatie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uid!=null){
                    Intent intent=new Intent(MemberDescActivity.this,HuitieActivity.class);
                    intent.putExtra("uid",uid);
                    intent.putExtra("tag","fatie");
                    startActivity(intent);
                }

            }
        });
        huitie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uid!=null){
                    Intent intent=new Intent(MemberDescActivity.this,HuitieActivity.class);
                    intent.putExtra("uid",uid);
                    intent.putExtra("tag","huitie");
                    startActivity(intent);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // The group settings entry appears only for level "1" or "2" with a userLevel other than
        // "1". For example, level "2" with userLevel "3" shows it, and level "2" with userLevel
        // "1" hides it. Any other level leaves setTv at its layout visibility.
        if (!TextUtils.isEmpty(level)) {
            if (level.equals("1") || level.equals("2")) {
                if (userLevel.equals("1")) {
                    setTv.setVisibility(View.GONE);
                } else {
                    setTv.setVisibility(View.VISIBLE);
                    setTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // uid is read when clicked, so it reflects a uid filled in later by
                            // the user-info response.
                            Intent intent = new Intent(MemberDescActivity.this, GroupSetActivity.class);
                            intent.putExtra("uid", uid);
                            intent.putExtra("gcid", gcid);
                            intent.putExtra("level", level);
                            intent.putExtra("userLevel", userLevel);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        // For example, from "NewFsActivity" with verfy "0" shows nsLayout; the same from with the
        // default verfy shows qingqiuLayout. Responses never revisit this choice.
        if (from.equals("NewFsActivity") && verfy.equals("0")) {
            nsLayout.setVisibility(View.VISIBLE);
            qingqiuLayout.setVisibility(View.GONE);
        } else {
            nsLayout.setVisibility(View.GONE);
            qingqiuLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a dialog that is still showing is dismissed and cleared, so its window does not
        // outlive the activity.
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
        }
    }

    //用户信息
    public MyStringObjectRequest initStringRequestUserInfo() throws UnsupportedEncodingException {
        // Looks the member up by uid when one is known, otherwise by realname URL-encoded as
        // UTF-8. For example, realname "a b" yields "&username=a+b". The encode call is the only
        // source of the declared UnsupportedEncodingException.
        String url = "https://api.forum.example/index.php?r=userInfo/userInfo";
        // isEmpty treats both null and "" as missing, so either one falls back to the name lookup.
        if (TextUtils.isEmpty(uid)) {
            url += "&username=" + URLEncoder.encode(realname, "utf-8");

        } else {
            url += "&uid=" + uid;
        }
        //增加ecuid和ecauth3
        User user = (User) LocalApplication.cache.getAsObject("USER");
        // ec_uid and ec_auth3 are read from the application cache each time the request is built,
        // so every reload carries the current session values.
        url += "&ec_uid=" + user.getEc_uid()+"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3");
        // Volley delivers both callbacks on the main thread, which is why they touch views
        // directly. Nothing changes unless the body has both result and data. A result other than
        // "1" only toasts msg when present.
        return new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result") && jsonObject.has("data")) {
                    // data is parsed before result is compared, so a body whose data is not an
                    // object throws here and ends in the catch's failure toast even when result is
                    // not "1".
                    JSONObject data = jsonObject.getJSONObject("data");
                    responseMeg.setResult(jsonObject.getString("result"));
                    if ("1".equals(responseMeg.getResult())) {
                        if (data.has("username")) {
                            // The server's username replaces realname, so later chat and
                            // group-selection extras use this value rather than the caller's.
                            realname = data.getString("username");
                            name.setText(data.getString("username"));
                        }
                        if (data.has("extcredits1")) {
                            jingbitext.setText(data.getString("extcredits1"));
                        }
                        if (data.has("extcredits2")) {
                            weiwangtext.setText(data.getString("extcredits2"));
                        }
                        if (data.has("uid")) {
                            // uid and fuid both take the server value, and the relation request is
                            // chained from here so it always has a uid. Each user-info response
                            // queues a fresh relation request. That request carries no tag, so the
                            // cancel in onPause does not reach it.
                            uid = fuid = data.getString("uid");
                            HelperVolley.getInstance().getRequestQueue().add(initStringRequestrelationsheap(uid));
                        }
                        if (data.has("grouplevel")) {
                            touxiantext.setText(data.getString("grouplevel"));
                        }
                        if (data.has("icon")) {
                            // iconstr is stored first so the avatar click can open the full-size
                            // image.
                            iconstr=data.getString("icon");
                            // This load skips Glide's disk cache, so the avatar image is not
                            // written to or read from disk.
                            Glide.with(MemberDescActivity.this).load(Uri.parse(data.getString("icon"))).diskCacheStrategy(DiskCacheStrategy.NONE).into(myimage);
                        }
                        if (data.has("friendNote")) {
                            // A non-empty note is also put into the application-wide nickNameMap
                            // under the username; an empty or missing note hides the row.
                            nickname = data.getString("friendNote");
                            if (!TextUtils.isEmpty(nickname)) {
                                LocalApplication.nickNameMap.put(data.getString("username"), nickname);
                                nicknameTv.setText("备注名：" + nickname);
                                nicknameTv.setVisibility(View.VISIBLE);
                            } else {
                                nicknameTv.setVisibility(View.GONE);
                            }
                        } else {
                            nicknameTv.setVisibility(View.GONE);
                        }
                        if (data.has("friendGroup")) {
                            // friendGroupId is read as soon as friendGroup is present; if that key
                            // is absent, getInt throws and the catch shows the failure toast.
                            int id=data.getInt("friendGroupId");
                            gid=id;
                            remarkAndGroupLayout.setVisibility(View.VISIBLE);
                            // The listener keeps the id from this response, while uid and nickname
                            // are read at click time.
                            remarkAndGroupLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MemberDescActivity.this, XuanzuActivity.class);
                                    intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/setFriendGroup"
                                            + "&ec_uid=" + ((User) LocalApplication.cache.
                                            getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&fuid=" + uid + "&gid=");
                                    intent.putExtra("title", "修改备注及分组");
                                    intent.putExtra("button", "完成");
                                    intent.putExtra("pos", id);
                                    intent.putExtra("nickname", nickname);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        if (jsonObject.has("msg")) {
                            Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (JSONException e) {
                // Any malformed field above lands here; views already set earlier in the same
                // response keep their new values.
                e.printStackTrace();
                Toast.makeText(MemberDescActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Network failures are only logged, so the screen keeps whatever the last successful
            // response showed.
            UtilLog.e("网络连接错误");
        });
    }

    /**
     * May return null while a screen opened by name alone waits for its first user-info response.
     */
    public String getUid() {
        return uid;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // cancelAll removes every queued request with this tag, which is each user-info request
        // built by initData; the relation and friend-action requests carry no tag.
        if(stringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("MEMBERDESCACTIVITYSTRINGREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Leaves the screen when no user is logged in, since every request here needs the cached
        // user.
        if(!Util.isLoinged()){
            finish();
        }
        // Reloads on every resume, so edits made in screens opened from here, such as notes,
        // groups or settings, show once the user returns.
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request/result code pairs trigger the same full reload through initData.
        if (requestCode == 9 && resultCode == 101) {
            initData();
        }else if(1000==requestCode&&RESULT_OK==resultCode){
            initData();
        }
    }


    /**
     * 处理好友请求
     * flag 0 表示忽略请求，2 表示拒绝
     */
    public MyStringObjectRequest initStringRequestaddornot(String touid, int flag) {
        // Builds, but does not queue, a dealaddfriends call with touid and type set to flag;
        // callers must add it to the queue. Success toasts, sets result 1001 and finishes for any
        // flag. So ignore (0, from liner1) and refuse (2, from refuse()) behave the same on this
        // side. A non-"1" result shows msg, and a body without result does nothing.
        MyStringObjectRequest stringRequestaddornot = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/dealaddfriends"
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&touid=" + touid + "&type=" + flag, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if ("1".equals(jsonObject.getString("result"))) {
                        Toast.makeText(MemberDescActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                        setResult(1001);
                        finish();
                    } else {
                        Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> UtilLog.e("网络错误"));
        return stringRequestaddornot;
    }

    @Override
    public void initView() {
        // Delegates to initView1, which binds every view this class uses.
        initView1();
    }

    @Override
    public void initDataObject() {
        // Only responseMeg needs creating here; all other state is filled from extras or
        // responses.
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        try {
            // Each call builds a fresh request, so the URL reflects the uid, realname and cached
            // credentials at that moment; an encoding failure is only printed.
            stringRequest = initStringRequestUserInfo();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        stringRequest.setTag("MEMBERDESCACTIVITYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * 用户关系
     * relation 1 表示 请求添加好友 0 表示未添加好友 2 表示是好友
     */
    public MyStringObjectRequest initStringRequestrelationsheap(String touid) {
        // Builds the getrelation request for touid. Its response rebinds verfyBt, refuseBt and
        // both action slots for relation codes "0" to "4". A code outside that range leaves only
        // refuseBt and verfyTv hidden. The local named stringRequest shadows the field, so the
        // field still holds the user-info request that onPause checks.
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/getrelation"
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&touid=" + touid, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    if ("1".equals(jsonObject.getString("result"))) {
                        if (jsonObject.has("relation")) {
                            // Any response with a relation field hides verfyTv, including the
                            // verification message set in onCreate; only code "1" shows refuseBt
                            // again.
                            refuseBt.setVisibility(View.GONE);//默认不显示拒绝
                            verfyTv.setVisibility(View.GONE);
                            String relation = jsonObject.getString("relation");
                            // Code "0": both verfyBt and liner1 open RfriendsActivity with fuid,
                            // and the chat slot only explains that chatting needs friendship
                            // first.
                            if ("0".equals(relation)) {
                                verfyBt.setVisibility(View.VISIBLE);
                                verfyBt.setText("添加好友");
                                verfyBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        // fuid was set from the same user-info response that
                                        // queued this request, so it is filled by the time this
                                        // listener exists.
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    }
                                });
                                text1.setText("添加好友");
                                image1.setImageResource(R.drawable.jiahaoyou);
                                text2.setText("和他聊天");
                                image2.setImageResource(R.drawable.liaotian);
                                liner1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    }
                                });
                                liner2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(MemberDescActivity.this, "添加好友之后才能聊天。", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if ("1".equals(relation)) {
                                // Code "1": refuseBt sends type 2 through refuse(), liner1 sends
                                // type 0, and liner2 opens group selection to accept. What verfyBt
                                // does depends on the verfy extra: "3" shows a re-add dialog, "0"
                                // opens group selection, and other values such as the default "5"
                                // do nothing.
                                refuseBt.setVisibility(View.VISIBLE);
                                refuseBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        refuse();
                                    }
                                });
                                verfyBt.setVisibility(View.VISIBLE);
                                verfyBt.setText("通过验证");
                                verfyBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (verfy.equals("3")) {
                                            // A new dialog replaces the field on each click, so
                                            // onDestroy dismisses the latest one.
                                            customDialog = new CustomDialog(MemberDescActivity.this, R.style.DialogTheme, "朋友验证已过期，请添加对方", "取消", "确定");
                                            customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                                                @Override
                                                public void onNoClick() {
                                                    customDialog.dismiss();
                                                }
                                            });
                                            customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                                                @Override
                                                public void onYesOnclick() {
                                                    // Sends a new add-friend request with gid fixed at 1
                                                    // rather than asking for a group.
                                                    String url = "https://api.forum.example/index.php?r=userProfile/AddFriends"
                                                            + "&touid=" + uid + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                                                            + "&ec_uid=" + ((User) LocalApplication.cache.
                                                            getAsObject("USER")).getEc_uid() + "&gid=1";
                                                    MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(response);
                                                                if ("1".equals(jsonObject.getString("result"))) {
                                                                    Toast.makeText(MemberDescActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();
                                                                    // On success the screen closes; a failure shows the
                                                                    // server's msg, and a network error shows a toast.
                                                                    finish();
                                                                } else {
                                                                    Toast.makeText(MemberDescActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            Toast.makeText(MemberDescActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    HelperVolley.getInstance().getRequestQueue().add(request);
                                                    // The dialog closes as soon as the request is
                                                    // queued, before any response arrives.
                                                    customDialog.dismiss();
                                                }
                                            });
                                            customDialog.show();
                                        } else if (verfy.equals("0")) {
                                            /**
                                             * 此时跳转到选择分组界面
                                             */
                                            Intent intent = new Intent(MemberDescActivity.this, XuanzuActivity.class);
                                            // Same extras as the accept slot below: group
                                            // selection with fUserName and nickname, and a
                                            // dealaddfriends URL with type=1 that ends in an empty
                                            // gid parameter.
                                            intent.putExtra("isaddfriend", "1");
                                            intent.putExtra("title", "选择分组");
                                            intent.putExtra("button", "完成");
                                            intent.putExtra("fUserName", realname);
                                            intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/dealaddfriends"
                                                    + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                                                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                                                    + "&touid=" + uid + "&type=1" + "&gid="
                                            );
                                            intent.putExtra("nickname", nickname);
                                            startActivity(intent);
                                        }
                                    }
                                });
                                text1.setText("忽略请求");
                                image1.setImageResource(R.drawable.jingzhi);
                                text2.setText("同意添加");
                                image2.setImageResource(R.drawable.tianjia);
                                liner1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Ignoring shares the handler used by refuse, so it also
                                        // toasts the refusal text, sets result 1001 and finishes
                                        // on success.
                                        MyStringObjectRequest request = initStringRequestaddornot(uid, 0);
                                        HelperVolley.getInstance().getRequestQueue().add(request);
                                    }
                                });
                                liner2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The accept slot opens group selection whatever the verfy
                                        // extra is, unlike verfyBt above.
                                        Intent intent=new Intent(MemberDescActivity.this,XuanzuActivity.class);
                                        intent.putExtra("isaddfriend", "1");
                                        intent.putExtra("title", "选择分组");
                                        intent.putExtra("button", "完成");
                                        intent.putExtra("fUserName", realname);
                                        intent.putExtra("url", "https://api.forum.example/index.php?r=userProfile/dealaddfriends"
                                                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                                                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                                                + "&touid=" + uid + "&type=1" + "&gid="
                                        );
                                        intent.putExtra("nickname", nickname);
                                        startActivity(intent);
                                    }
                                });
                            } else if ("2".equals(relation)) {
                                // Code "2": already friends, so verfyBt and liner2 open the chat
                                // and liner1 does nothing.
                                verfyTv.setVisibility(View.GONE);
                                refuseBt.setVisibility(View.GONE);
                                verfyBt.setVisibility(View.VISIBLE);
                                verfyBt.setText("和Ta聊天");
                                verfyBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // When the caller's from extra is "EchatActivity", the
                                        // existing chat is reached by just closing this screen.
                                        if (from.equals("EchatActivity")) {
                                            finish();
                                        } else {
                                            Intent intent = new Intent(MemberDescActivity.this, EChatActivity.class);
                                            // The session key wraps uid between fixed parts; for
                                            // example uid "42" gives "1_42_10007".
                                            String session = "1_" + uid + "_10007";
                                            intent.putExtra("chat_session_key", session);
                                            intent.putExtra("PeerId", String.valueOf(uid));
                                            intent.putExtra("flag", 10007);
                                            if (!TextUtils.isEmpty(realname)) {
                                                intent.putExtra("EMAIL", realname);
                                            } else {
                                                intent.putExtra("EMAIL", "");
                                            }
                                            intent.putExtra("NoReadNum", 0);
                                            startActivityForResult(intent, 11);
                                        }
                                        // Runs after either branch, so this screen closes both
                                        // when returning to a chat and when opening a new one.
                                        finish();
                                    }
                                });
                                text1.setText("已为好友");
                                image1.setImageResource(R.drawable.yihaoyou);
                                text2.setText("和他聊天");
                                image2.setImageResource(R.drawable.liaotian);
                                liner1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                                liner2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // This slot checks the fromchat flag, whereas verfyBt
                                        // above checks whether from equals "EchatActivity".
                                        if (fromChatActivity) {
                                            Log.e("meberse", "finish();");
                                            finish();
                                        } else {
                                            Intent intent = new Intent(MemberDescActivity.this, EChatActivity.class);
                                            String session = "1_" + uid + "_10007";
                                            intent.putExtra("chat_session_key", session);
                                            intent.putExtra("PeerId", String.valueOf(uid));
                                            intent.putExtra("flag", 10007);
                                            if (!TextUtils.isEmpty(realname)) {
                                                intent.putExtra("EMAIL", realname);
                                            } else {
                                                intent.putExtra("EMAIL", "");
                                            }
                                            intent.putExtra("NoReadNum", 0);
                                            startActivityForResult(intent, 11);
                                            finish();
                                        }
                                    }
                                });
                            } else if ("3".equals(relation)) {
                                // Code "3": a request to this member is already pending, so both
                                // add actions only toast and the chat slot does nothing.
                                verfyTv.setVisibility(View.GONE);
                                refuseBt.setVisibility(View.GONE);
                                verfyBt.setVisibility(View.VISIBLE);
                                verfyBt.setText("添加好友");
                                verfyBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(MemberDescActivity.this, "你已经申请对方添加好友", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                text1.setText("添加好友");
                                image1.setImageResource(R.drawable.jiahaoyou);
                                text2.setText("和他聊天");
                                image2.setImageResource(R.drawable.liaotian);
                                liner1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(MemberDescActivity.this, "已发送过请求", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                liner2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                            } else if ("4".equals(relation)) {
                                // Code "4": the add actions open RfriendsActivity like code "0",
                                // but the chat slot does nothing instead of showing a hint.
                                verfyTv.setVisibility(View.GONE);
                                refuseBt.setVisibility(View.GONE);
                                verfyBt.setVisibility(View.VISIBLE);
                                verfyBt.setText("添加好友");
                                verfyBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    }
                                });
                                text1.setText("添加好友");
                                image1.setImageResource(R.drawable.jiahaoyou);
                                text2.setText("和他聊天");
                                image2.setImageResource(R.drawable.liaotian);
                                liner1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(MemberDescActivity.this, RfriendsActivity.class);
                                        intent.putExtra("touid", fuid);
                                        startActivity(intent);
                                    }
                                });
                                liner2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed body is only printed, and the buttons keep their previous state.
                e.printStackTrace();
            }


        }, error -> UtilLog.e("网络错误"));
        return stringRequest;
    }

    private void refuse() {
        // Type 2 goes through the shared handler, which sets result 1001 and closes the screen on
        // success.
        MyStringObjectRequest request = initStringRequestaddornot(uid, 2);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void initView1() {

        title = (TextView) findViewById(R.id.title);
        back=(ImageView)findViewById(R.id.back);
        RelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);
        myimage=(CircleImageViewin)findViewById(R.id.myimage);
        myimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 头像地址尚未加载时不打开大图
                if (iconstr == null) {
                    return;
                }
                // Opens the browser with a single image. replace swaps every "middle" in the URL
                // for "big", for example ".../avatar_middle.jpg" becomes ".../avatar_big.jpg".
                ArrayList<Image> imagess = new ArrayList<>();
                Image image = new Image();
                image.setUrl(iconstr.replace("middle","big"));
                imagess.add(image);
                Intent intent = new Intent(MemberDescActivity.this, ImageBrowseActivity.class);
                intent.putExtra("imageinfo", imagess);
                MemberDescActivity.this.startActivity(intent);
            }
        });
        name = (TextView) findViewById(R.id.name);
        mydeatils = (LinearLayout) findViewById(R.id.mydeatils);

        touxian = (TextView) findViewById(R.id.touxian);
        touxiantext = (TextView) findViewById(R.id.touxiantext);
        jingbi = (TextView) findViewById(R.id.jingbi);
        jingbitext = (TextView) findViewById(R.id.jingbitext);
        weiwang = (TextView) findViewById(R.id.weiwang);
        weiwangtext = (TextView) findViewById(R.id.weiwangtext);

        // These lookups use the generic findViewById, so the field type picks the view class
        // without a cast.
        persondeatuls=findViewById(R.id.persondeatuls);
        fatie=findViewById(R.id.fatie);
        huitie=findViewById(R.id.huitie);
        tiaomu = (LinearLayout) findViewById(R.id.tiaomu);

        image1 = (ImageView) findViewById(R.id.image1);
        text1 = (TextView) findViewById(R.id.text1);
        image2 = (ImageView) findViewById(R.id.image2);
        text2 = (TextView) findViewById(R.id.text2);
        liner1 = (LinearLayout) findViewById(R.id.liner1);
        liner2 = (LinearLayout) findViewById(R.id.liner2);

        // The views below are the ones the extras, the user-info response and the relation
        // response show, hide and rebind.
        remarkAndGroupLayout = findViewById(R.id.remarkandgroup_layout);
        nicknameTv = findViewById(R.id.nickname_tv);
        verfyTv = findViewById(R.id.verfy_messsage_tv);
        verfyBt = findViewById(R.id.verfy_bt);
        setTv = findViewById(R.id.group_set_tv);
        refuseBt = findViewById(R.id.refuse_bt);
        nsLayout = findViewById(R.id.ns_layout);
        qingqiuLayout = findViewById(R.id.qingqiu);
    }

}
