/*
 * Shows the detail and settings screen for one group chat, identified by the GCID extra. onCreate
 * starts the IM service binding, reads the extras, wires the views and sends a detail request. The
 * JSON reply fills in the name, creation time, avatar, member count and a horizontal member strip,
 * and the caller's level picks the bottom action: disband, quit or join. Once the IM service
 * connects, the pin and mute toggles are set from the local session; they become usable only after
 * the reply carries a top-level "current" object. Join, quit and disband each send their own
 * request through the shared Volley queue and the shared loading dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupUser;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组详情
 */
public class QunZuDetailActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(QunZuDetailActivity.class);
    private LinearLayout backLayout, groupLayout, moreUserLayout;
    private TextView titleTv, qunzuNameTv, groupTv, qunzuUserTotal, qunzuNameTv2, qunzuCodeTv, createTimeTv;
    private Dialog dialog;
    private RequestQueue requestQueue;
    private RecyclerView recyclerView;
    private List<GroupUser> groupUserList;
    private RelativeLayout alterNameLayout, sheldToggleLayout, topToggleLayout;
    private ToggleButton sheldToggle, topToggle;
    private UserAdapter userAdapter;
    /**
     * Group id taken from the GCID extra. It is concatenated into every request URL and session
     * key, and the toggle handlers parse it with Integer.valueOf, so it must be numeric there.
     */
    private String gcid;
    private CharAvatarView qunuPicCa;
    /**
     * Stays empty until a detail reply supplies current.level. "1" gets disband plus rename, "2"
     * gets quit plus rename, and any other value gets quit only. Empty means the reply had no
     * level, and the member strip then has no invite tile.
     */
    private String level = "";
    /**
     * Defaults to "" so the title check in initViews never compares a null when the extra is
     * absent.
     */
    private String from = "";
    private ImageView nameArrowIv;
    private CustomDialog customDialog;
    /**
     * Group name from the latest detail reply, forwarded to the rename screen as the current
     * value.
     */
    private String gname;
    /**
     * Null until the connector reports a connection; every use below checks for null first.
     */
    private IMService imService;
    /**
     * When the service connects, the reference is stored and the pin and mute toggles are synced
     * from the local session.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("QunZuDetailActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                getGroup(imService);
            }
        }

        // Nothing is reset here, so imService keeps whatever reference it last received.
        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: getIntents must fill gcid and from before initViews sets the title and
        // initData builds the URL. initViews must create the dialog and request queue before
        // initData uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qunzu_detail);
        imServiceConnector.connect(this);
        getIntents();
        findViews();
        initViews();
        initData();
    }

    /**
     * Looks up the local session under the key "2_<gcid>_10007"; for gcid "35" that is
     * "2_35_10007". If no session exists, both toggles keep their current state. A null or zero
     * topping time means not pinned. A push-shield status of exactly 1 means muted, and null or
     * any other value means not muted.
     */
    private void getGroup(IMService imService) {
        SessionEntity session = imService.getSessionManager().getSession(2 + "_" + gcid + "_" + 10007);
        if (session != null) {
            if (session.getToppingtime() != null && session.getToppingtime() != 0) {
                topToggle.setChecked(true);//已置顶
            } else {
                topToggle.setChecked(false);
            }
            if (session.getPushshieldstatus() != null && 1 == session.getPushshieldstatus()) {
                sheldToggle.setChecked(true);//已屏蔽
            } else {
                sheldToggle.setChecked(false);
            }
        }
    }

    /**
     * Reads GCID without a check, so gcid is null when the extra is missing. "from" is overwritten
     * only when its extra is present.
     */
    private void getIntents() {
        Intent intent = getIntent();
        gcid = intent.getStringExtra("GCID");
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
    }

    private void findViews() {
        backLayout = findViewById(R.id.back_layout);
        titleTv = findViewById(R.id.title);
        qunuPicCa = findViewById(R.id.group_header);
        qunzuNameTv = findViewById(R.id.group_name);
        createTimeTv = findViewById(R.id.create_time);
        qunzuUserTotal = findViewById(R.id.group_total_user_tv);
        qunzuNameTv2 = findViewById(R.id.qunzu_name_tv);
        qunzuCodeTv = findViewById(R.id.qunzu_code_tv);
        recyclerView = findViewById(R.id.horizontal_recyclerview);
        groupLayout = findViewById(R.id.group_layout);
        groupTv = findViewById(R.id.group_tv);
        alterNameLayout = findViewById(R.id.name_layout);
        sheldToggle = findViewById(R.id.sheld_toggle);
        topToggle = findViewById(R.id.top_toggle);
        moreUserLayout = findViewById(R.id.group_total_user_layout);
        nameArrowIv = findViewById(R.id.name_arrow_iv);
        sheldToggleLayout = findViewById(R.id.sheld_toggle_layout);
        topToggleLayout = findViewById(R.id.top_toggle_layout);
    }

    private void initViews() {
        // Creates the loading dialog and takes the app-wide request queue. Every request method
        // relies on both, so this must run before any of them.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Coming from AddGroupActivity, the title reads "join group chat"; otherwise it reads
        // "group chat settings".
        if (!TextUtils.isEmpty(from) && from.equals("AddGroupActivity")) {
            titleTv.setText("加入群聊");
        } else {
            titleTv.setText("群聊设置");
        }
        // A staggered grid with one span in horizontal orientation lays the member tiles out as a
        // single scrolling row.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));

        moreUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the level as it stands at click time, which is still "" if the detail
                // reply has not arrived yet.
                Intent intent = new Intent(QunZuDetailActivity.this, MoreUserActivity.class);
                intent.putExtra("gcid", gcid);
                intent.putExtra("level", level);
                startActivity(intent);
            }
        });
        // Kept disabled until the detail reply contains "current", so someone who is not a member
        // cannot change pinning.
        topToggle.setEnabled(false);
        topToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != imService) {
                    if (topToggle.isChecked()) {
                        // Integer.valueOf throws NumberFormatException if gcid is not a plain
                        // integer string.
                        imService.getSessionManager().setTopSession(2, Integer.valueOf(gcid), 10007);
                    } else {
                        imService.getSessionManager().setTopSession(2, Integer.valueOf(gcid), 10007);
                    }
                }
            }
        });
        // Disabled for the same reason as the pin toggle above.
        sheldToggle.setEnabled(false);
        sheldToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != imService) {
                    // By the time the click listener runs, the toggle has already flipped. Checked
                    // sends 1 and unchecked sends 0, the same value getGroup reads back as muted.
                    if (sheldToggle.isChecked()) {
                        imService.getSessionManager().setGroupPush(2, Integer.valueOf(gcid), 10007, 1);
                    } else {
                        imService.getSessionManager().setGroupPush(2, Integer.valueOf(gcid), 10007, 0);
                    }
                }
            }
        });
    }

    private void initData() {
        // The dialog is shown only while the activity is not finishing, so it never attaches a
        // window to an activity that is closing.
        if (!isFinishing())
            dialog.show();
        // The URL is the detail endpoint plus the cached EC_AUTH3 value, the ec_uid of the cached
        // USER object and the gcid. Both cache entries must be present before this screen opens.
        String s = UtilString.GET_QUNZU_DETAILS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(s, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The dialog is dismissed before parsing, so it closes whatever the reply
                // contains, including replies that fail to parse.
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A reply with no "result" key is ignored entirely: no fields are updated and
                    // no toast appears.
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("data")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                if (jsonObject1.has("info")) {
                                    JSONObject jsonObject2 = jsonObject1.getJSONObject("info");
                                    if (jsonObject2.has("name")) {
                                        // String.valueOf on the raw value also shows names the
                                        // server sends as numbers.
                                        gname = String.valueOf(jsonObject2.get("name"));
                                        qunzuNameTv.setText(gname);
                                        qunzuNameTv2.setText(gname);
                                    }
                                    if (jsonObject2.has("createtime")) {
                                        createTimeTv.setText("创建时间:" + jsonObject2.get("createtime"));
                                    }
                                    if (jsonObject2.has("icon")) {
                                        // The icon is decoded as a bitmap, center-cropped and
                                        // wrapped in a circular drawable before it is set, so the
                                        // avatar appears round.
                                        Glide.with(QunZuDetailActivity.this).load(String.valueOf(jsonObject2.get("icon"))).asBitmap().centerCrop().into(new BitmapImageViewTarget(qunuPicCa) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                circularBitmapDrawable.setCircular(true);
                                                qunuPicCa.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                                    }
                                    if (jsonObject2.has("membernum")) {
                                        // Shows "view N group members", with N taken directly from
                                        // membernum.
                                        qunzuUserTotal.setText("查看" + jsonObject2.get("membernum") + "名群成员");
                                    }
                                    if (jsonObject2.has("gcid")) {
                                        qunzuCodeTv.setText(String.valueOf(jsonObject2.get("gcid")));
                                    }
                                }
                                // "current" is read from the top level of the reply, beside "data"
                                // rather than inside it. Its presence marks the caller as a
                                // member: the toggles are enabled and their rows shown.
                                if (jsonObject.has("current")) {
                                    topToggle.setEnabled(true);
                                    sheldToggle.setEnabled(true);
                                    sheldToggleLayout.setVisibility(View.VISIBLE);
                                    topToggleLayout.setVisibility(View.VISIBLE);
                                    JSONObject jsonObject3 = jsonObject.getJSONObject("current");
                                    if (jsonObject3.has("level")) {
                                        // The level is read as a string, so numeric 1 and string
                                        // "1" both match the equals checks below.
                                        level = jsonObject3.get("level").toString();
                                        if (level.equals("1")) {
                                            nameArrowIv.setVisibility(View.VISIBLE);
                                            groupLayout.setVisibility(View.VISIBLE);
                                            groupTv.setText("解散群聊");
                                            // Disbanding asks for confirmation first. Confirming
                                            // calls disbandGroup and then dismisses. Each click
                                            // replaces customDialog, so onDestroy dismisses the
                                            // most recent one.
                                            groupLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定解散群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                                                        @Override
                                                        public void onNoClick() {
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                                                        @Override
                                                        public void onYesOnclick() {
                                                            disbandGroup();
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.show();
                                                }
                                            });
                                            // Opens the rename screen with request code 2000.
                                            // onActivityResult refreshes the name when that screen
                                            // returns 2001.
                                            alterNameLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(QunZuDetailActivity.this, AlterGroupNameActivity.class);
                                                    intent.putExtra("gcid", gcid);
                                                    intent.putExtra("gname", gname);
                                                    startActivityForResult(intent, 2000);
                                                }
                                            });
                                        } else if (level.equals("2")) {
                                            nameArrowIv.setVisibility(View.VISIBLE);
                                            groupLayout.setVisibility(View.VISIBLE);
                                            groupTv.setText("退出群聊");
                                            // Level "2" gets the same quit confirmation as other
                                            // levels, but unlike them it keeps the rename arrow
                                            // and handler.
                                            groupLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定退出群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                                                        @Override
                                                        public void onNoClick() {
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                                                        @Override
                                                        public void onYesOnclick() {
                                                            quitGroup();
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.show();
                                                }
                                            });
                                            alterNameLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(QunZuDetailActivity.this, AlterGroupNameActivity.class);
                                                    intent.putExtra("gcid", gcid);
                                                    intent.putExtra("gname", gname);
                                                    startActivityForResult(intent, 2000);
                                                }
                                            });
                                        } else {
                                            // For any other level the arrow is hidden and
                                            // alterNameLayout gets no click listener, so the name
                                            // cannot be edited from here.
                                            nameArrowIv.setVisibility(View.GONE);
                                            groupLayout.setVisibility(View.VISIBLE);
                                            groupTv.setText("退出群聊");
                                            groupLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    customDialog = new CustomDialog(QunZuDetailActivity.this, R.style.DialogTheme, "确定退出群聊?", "取消", "确定");
                                                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                                                        @Override
                                                        public void onNoClick() {
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                                                        @Override
                                                        public void onYesOnclick() {
                                                            quitGroup();
                                                            customDialog.dismiss();
                                                        }
                                                    });
                                                    customDialog.show();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // With no "current", the caller is treated as not being a
                                    // member. The pin and mute rows are hidden, and the bottom
                                    // action becomes a join button drawn in the login_bt color.
                                    sheldToggleLayout.setVisibility(View.GONE);
                                    topToggleLayout.setVisibility(View.GONE);
                                    groupLayout.setVisibility(View.VISIBLE);
                                    groupTv.setText("加入群聊");
                                    groupTv.setTextColor(getResources().getColor(R.color.login_bt));
                                    groupLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            joinGroup();
                                        }
                                    });
                                }
                                // If the caller has a level, at most 4 members are shown, followed
                                // by an invite tile. Otherwise at most 5 members are shown. With 7
                                // users and level "2", the strip holds 4 users plus the invite
                                // tile, 5 tiles in all. For a non-member with 3 users, it holds 3.
                                if (jsonObject1.has("userlist")) {
                                    JSONArray jsonArray = jsonObject1.getJSONArray("userlist");
                                    groupUserList = new ArrayList<>();
                                    if (!TextUtils.isEmpty(level)) {
                                        // The loop bound is the smaller of the array length and 4.
                                        for (int i = 0; i < (jsonArray.length() > 4 ? 4 : jsonArray.length()); i++) {
                                            GroupUser groupUser = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), GroupUser.class);
                                            groupUserList.add(groupUser);
                                        }
                                        // The click handler recognises this tile by uid "0"
                                        // together with the username "邀请". The icon field holds a
                                        // drawable resource id as a string, which the adapter
                                        // parses back to an int for the last position.
                                        GroupUser groupUser = new GroupUser();
                                        groupUser.setUsername("邀请");
                                        groupUser.setUid("0");
                                        groupUser.setIcon(String.valueOf(R.mipmap.yaoq));
                                        groupUserList.add(groupUser);
                                    } else {
                                        for (int i = 0; i < (jsonArray.length() > 5 ? 5 : jsonArray.length()); i++) {
                                            GroupUser groupUser = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), GroupUser.class);
                                            groupUserList.add(groupUser);
                                        }
                                    }

                                }
                                // The adapter is attached even when the reply had no "userlist",
                                // in which case it receives the list from a previous reply or
                                // null.
                                userAdapter = new UserAdapter(QunZuDetailActivity.this, groupUserList);
                                userAdapter.setLevel(level);
                                recyclerView.setAdapter(userAdapter);

                            }
                        } else {
                            // The server's msg is shown for any result other than 1. If msg is
                            // absent, get throws JSONException, which is caught below.
                            Toast.makeText(QunZuDetailActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON shows "data parse failed".
                    Toast.makeText(QunZuDetailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error only closes the dialog, with no message to the user.
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request if it is still pending.
        stringRequest.setTag("GroupDetails");
        requestQueue.add(stringRequest);
    }

    private void initFresh() {
        // Repeats the detail request after a rename but updates only the two name labels and
        // gname; the toggles, level and member strip keep their values. It reuses the
        // "GroupDetails" tag so onDestroy can cancel it too.
        if (!isFinishing())
            dialog.show();
        String s = UtilString.GET_QUNZU_DETAILS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(s, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("data")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                if (jsonObject1.has("info")) {
                                    JSONObject jsonObject2 = jsonObject1.getJSONObject("info");
                                    if (jsonObject2.has("name")) {
                                        gname = String.valueOf(jsonObject2.get("name"));
                                        qunzuNameTv.setText(gname);
                                        qunzuNameTv2.setText(gname);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(QunZuDetailActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are dropped here with no toast, so the old name stays on
                    // screen.
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        stringRequest.setTag("GroupDetails");
        requestQueue.add(stringRequest);
    }

    //加入群聊
    private void joinGroup() {
        // Sends the join request for this group. The join endpoint takes the id under the
        // parameter name "gcids".
        if (!isFinishing())
            dialog.show();
        String s = UtilString.JOIN_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcids=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(s, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            // On success it opens the chat with session key "2_<gcid>_10000",
                            // PeerId set to gcid and flag 10000. It then finishes, so back
                            // navigation skips this screen.
                            Toast.makeText(QunZuDetailActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(QunZuDetailActivity.this, EChatActivity.class);
                            intent.putExtra("chat_session_key", 2 + "_" + gcid + "_" + 10000);
                            intent.putExtra("PeerId", String.valueOf(gcid));
                            intent.putExtra("flag", 10000);
                            startActivity(intent);
                            finish();
                        } else {
                            // Any result other than 1 shows the server's msg, and the screen stays
                            // open.
                            Toast.makeText(QunZuDetailActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        stringRequest.setTag("joinGroup");
        requestQueue.add(stringRequest);
    }

    //退出群聊
    private void quitGroup() {
        // Sends the quit request. It is reachable from the confirm dialog for every non-empty
        // level other than "1".
        if (!isFinishing())
            dialog.show();
        String s = UtilString.QUIT_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(s, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            Toast.makeText(QunZuDetailActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                            // The cached group entry, if present, is marked as not joined with
                            // ingroup "0" and put back under its own gcid. The local IM session
                            // "2_<gcid>_10007" is then removed, if the service is bound.
                            GroupChat groupChat = LocalApplication.groupMap.get(gcid);
                            if (groupChat != null) {
                                groupChat.setIngroup("0");
                                LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                            }
                            if (null != imService) {
                                imService.getSessionManager().reqRemoveSession(2 + "_" + gcid + "_" + 10007);
                            }
                            // setResult must run before finish for result 1001 to reach the
                            // caller.
                            setResult(1001);
                            finish();
                        } else {
                            Toast.makeText(QunZuDetailActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(QunZuDetailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        stringRequest.setTag("QuitGroup");
        requestQueue.add(stringRequest);
    }

    //解散群聊
    private void disbandGroup() {
        // Sends the disband request. It is reachable only from the level "1" confirm dialog.
        if (!isFinishing())
            dialog.show();
        String s = UtilString.DISBAND_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(s, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            // On success it removes the same local IM session and returns 1001 as
                            // quitting does, but it leaves LocalApplication.groupMap untouched.
                            Toast.makeText(QunZuDetailActivity.this, "解散成功", Toast.LENGTH_SHORT).show();
                            if (null != imService) {
                                imService.getSessionManager().reqRemoveSession(2 + "_" + gcid + "_" + 10007);
                            }
                            setResult(1001);
                            finish();
                        } else {
                            Toast.makeText(QunZuDetailActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are dropped here as well, so a malformed reply gives no
                    // feedback beyond the dialog closing.
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        stringRequest.setTag("disbandGroup");
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled by tag so their callbacks do not touch this destroyed
        // activity's views.
        requestQueue.cancelAll("GroupDetails");
        requestQueue.cancelAll("QuitGroup");
        // Showing dialogs are dismissed and released so their windows are not left attached to a
        // destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        imServiceConnector.disconnect(this);
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 comes from the invite screen: result 1001 is passed on to this screen's
        // caller and the screen closes. Request 2000 comes from the rename screen: result 2001
        // reloads the name through initFresh.
        switch (requestCode) {
            case 1000:
                if (1001 == resultCode) {
                    setResult(1001);
                    finish();
                }
                break;
            case 2000:
                if (2001 == resultCode) {
                    initFresh();
                }
                break;
        }
    }

    /**
     * Binds the member strip. The level decides whether the last position is the invite tile
     * rather than a real member.
     */
    class UserAdapter extends RecyclerView.Adapter<UserAdapter.HorizontalViewHolder> {
        private Context context;
        private List<GroupUser> groupUserlist;
        private String level = "";

        /**
         * Notifies after storing the value, because the level changes how the last tile's icon is
         * loaded.
         */
        public void setLevel(String level) {
            this.level = level;
            notifyDataSetChanged();
        }

        public UserAdapter(Context context, List<GroupUser> groupUserlist) {
            this.context = context;
            this.groupUserlist = groupUserlist;
        }

        /**
         * Replaces only the list reference; no notify call follows, so the caller must trigger a
         * redraw.
         */
        public void setmDatas(ArrayList<GroupUser> mDatas) {
            this.groupUserlist = mDatas;
        }

        @Override
        public HorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_qunzu_user, parent, false);
            return new HorizontalViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final HorizontalViewHolder holder, int position) {
            // Holders are never recycled, so an image load that finishes late cannot land on a row
            // that has been rebound to another member.
            holder.setIsRecyclable(false);
            final GroupUser groupUser = groupUserlist.get(position);
            holder.h_r_title.setText(groupUser.getUsername());
            // With no level, every tile is a member and every icon is a URL. With a level, the
            // last position is the invite tile. In a 5-item list, positions 0 to 3 load URLs and
            // position 4 loads its icon as a drawable resource id.
            if (TextUtils.isEmpty(level)) {
                Glide.with(context).load(groupUser.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                if (position != groupUserlist.size() - 1) {
                    Glide.with(context).load(groupUser.getIcon()).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } else {
                    // Integer.valueOf turns the stored resource id string back into an int, so
                    // Glide loads a resource instead of a URL.
                    Glide.with(context).load(Integer.valueOf(groupUser.getIcon())).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.simpleDraweeView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.simpleDraweeView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                }
            }

            holder.item_h.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite tile is identified by uid "0" together with the username "邀请". A
                    // member whose uid is "0" but has a different name opens the member screen
                    // instead.
                    if (groupUser.getUid().equals("0") && groupUser.getUsername().equals("邀请")) {
                        if (TextUtils.isEmpty(level)) {
                            Toast.makeText(context, "你还没有加入群聊", Toast.LENGTH_SHORT).show();
                        } else {
                            // Opens the invite flow with request code 1000; a 1001 result closes
                            // this screen through onActivityResult.
                            Intent intent = new Intent(QunZuDetailActivity.this, CreateQunZuActivity.class);
                            intent.putExtra("from", "QunZuDetailActivity");
                            intent.putExtra("gcid", gcid);
                            startActivityForResult(intent, 1000);
                        }
                    } else {
                        // Passes both the caller's level and the tapped member's level, along with
                        // the member's uid and the group id.
                        Intent intent = new Intent(context, MemberDescActivity.class);
                        intent.putExtra("uid", String.valueOf(groupUser.getUid()));
                        intent.putExtra("level", level);
                        intent.putExtra("gcid", gcid);
                        intent.putExtra("userlevel", groupUser.getLevel());
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts every tile, including the invite tile when present, so the strip never holds
            // more than 5 items.
            return groupUserlist.size();
        }

        /**
         * Caches the avatar, name label and clickable container of one tile so binding needs no
         * view lookups.
         */
        class HorizontalViewHolder extends RecyclerView.ViewHolder {
            private CharAvatarView simpleDraweeView;
            private TextView h_r_title;
            private LinearLayout item_h;

            private HorizontalViewHolder(View itemView) {
                super(itemView);
                simpleDraweeView = itemView.findViewById(R.id.forum_h_image);
                h_r_title = itemView.findViewById(R.id.h_r_title);
                item_h = itemView.findViewById(R.id.item_h);
            }
        }
    }
}
