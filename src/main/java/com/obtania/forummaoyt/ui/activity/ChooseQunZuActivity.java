/*
 * Lets the user choose a group chat and then pick members from it, to invite them into an existing
 * group or to start a new group. onCreate reads the extras, binds the views, then requests the
 * contact list and lists the groups whose "ingroup" is "1". Tapping a group opens
 * ChooseQunZuUserActivity for request 2000. The chosen members live in `select`, which a
 * TYPE_SELECT BbsEvent replaces; setConfirmBt then relabels the button. When `from` equals
 * "QunZuDetailActivity" the confirm button sends an invite request, and otherwise it opens
 * CreateQunZuFinishActivity; result 2001 is passed back up to this screen's caller.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择群组
 */
public class ChooseQunZuActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(ChooseQunZuActivity.class);
    private LinearLayout backLayout;
    private TextView titleTv, noResultTv;
    /**
     * Stays null until the list response arrives; the item click handler indexes into it by list
     * position.
     */
    private ArrayList<GroupChat> groupChats;
    private ArrayList<GroupChat> selectGroupChats = new ArrayList<>();
    private QunZuAdapter qunZuAdapter;
    private ListView qunzuLv;

    private ArrayList<GroupsAndFriends> selectFriendList = new ArrayList<>();
    /**
     * Working selection. It starts as a copy of the members passed in, and each TYPE_SELECT event
     * replaces it with that event's list.
     */
    private ArrayList<GroupsAndFriends> select = new ArrayList<>();
    private Button confirmBt;
    private RequestQueue requestQueue;
    /**
     * Target group in invite mode; initDate also sends it as "filtergcid" when non-empty.
     */
    private String gcid = "";//群id
    /**
     * When this equals "QunZuDetailActivity" the screen is in invite mode; any other value, or
     * none, means create mode.
     */
    private String from = "";

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_choose_qunzu);
        // Registered before any request starts, so selection events are received while this screen
        // is alive; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Must run before initViews and initDate, because the button label depends on `from` and
        // the request URL depends on `gcid`.
        getIntents();
        findViews();
        initViews();
        initDate();
    }

    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("selectListFriend")) {
            selectFriendList = (ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra("selectListFriend");
        }
        // Without the extra, selectFriendList is still the empty list from its declaration, so
        // this adds nothing and the button starts disabled.
        select.addAll(selectFriendList);
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from");
        }
        if (intent.hasExtra("gcid")) {
            gcid = intent.getStringExtra("gcid");
        }
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        qunzuLv = (ListView) findViewById(R.id.qunzu_lv);
        noResultTv = (TextView) findViewById(R.id.no_result_tail);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        // Created here because inviteJoinGroup shows it and onDestroy dismisses it.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv.setText("选择群聊");

        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            confirmBt.setText("立即邀请");
        } else {
            confirmBt.setText("立即创建");
        }

        qunzuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only arrive once an adapter is set, and initDate sets one only when
                // groupChats is non-empty, so the position indexes a filled list.
                GroupChat groupChat = groupChats.get(position);
                Intent intent = new Intent(ChooseQunZuActivity.this, ChooseQunZuUserActivity.class);
                intent.putExtra("groupname", groupChat.getName());
                intent.putExtra("gcid", groupChat.getGcid());
                intent.putExtra("selectListFriend", select);
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                    intent.putExtra("from", "QunZuDetailActivity");
                    // In invite mode the target group id also goes to the member picker, under the
                    // name "filtergcid".
                    intent.putExtra("filtergcid", gcid);
                }
                // Request code 2000 is matched in onActivityResult, which passes a 2001 result on.
                startActivityForResult(intent, 2000);
            }
        });
        setConfirmBt();
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
                    // Builds a comma-separated id list and skips entries whose fuid is null. For
                    // example, fuids "5", null and "9" give "5,9," and the trim below makes "5,9".
                    String uids = "";
                    for (int i = 0; i < select.size(); i++) {
                        String fuid = select.get(i).getFuid();
                        if (fuid != null) {
                            uids += fuid + ",";
                        }
                    }
                    // If every fuid was null, no request is sent.
                    if (uids.length() == 0) {
                        return;
                    }
                    uids = uids.substring(0, uids.length() - 1);
                    inviteJoinGroup(gcid, uids);
                } else{
                    //创建群
                    Intent intent = new Intent(ChooseQunZuActivity.this, CreateQunZuFinishActivity.class);
                    intent.putExtra("selectListFriend", select);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the invite as a GET-style URL built from cached auth values. The loading dialog is
     * shown unless the activity is already finishing.
     */
    private void inviteJoinGroup(final String gcid, String uids) {
        //显示加载框
        if (!ChooseQunZuActivity.this.isFinishing()) {
            dialog.show();
        }
        String url = UtilString.IBNVATE_GROUP_USER
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&gcid=" + gcid
                + "&uids=" + uids;
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //加载框消失
                if (!ChooseQunZuActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        int result = jsonObject.getInt("result");
                        // Result 1 opens the group chat, using session key "2_" + gcid + "_10000"
                        // and flag 10000, then returns 2001 so the caller can close too. Any other
                        // result shows the server's "msg". If "result" is absent, nothing is shown
                        // beyond dismissing the dialog.
                        if (1 == result) {
                            Toast.makeText(ChooseQunZuActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ChooseQunZuActivity.this, EChatActivity.class);
                            intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                            intent.putExtra("PeerId", String.valueOf(gcid));
                            intent.putExtra("flag", 10000);
                            startActivity(intent);
                            setResult(2001);
                            finish();
                        } else {
                            Toast.makeText(ChooseQunZuActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are swallowed, so the user sees no message.
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //加载框消失
                if (!ChooseQunZuActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        // The tag lets onDestroy cancel a pending invite.
        stringRequest.setTag("invateGroup");
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the user's contact list, which includes the group chats. In invite mode the target
     * group is passed as "filtergcid".
     */
    private void initDate() {
        String url = UtilString.TONGXUNLU
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        logger.e(gcid + "    " + from);
        if (!TextUtils.isEmpty(gcid)) {
            url = url + "&filtergcid=" + gcid;
        }
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("groupchat")) {
                            JSONArray jsonArray = data.getJSONArray("groupchat");
                            groupChats = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                GroupChat item = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), GroupChat.class);
                                // Keeps only the groups with "ingroup" equal to "1".
                                if (item.getIngroup().equals("1")) {
                                    groupChats.add(item);
                                }
                            }
                            // If the filter leaves no groups, no adapter is set and the no-result
                            // text stays hidden. That text is shown only when the "groupchat" key
                            // is missing.
                            if (groupChats != null && groupChats.size() != 0) {
                                qunZuAdapter = new QunZuAdapter(ChooseQunZuActivity.this, groupChats, selectGroupChats, 2);
                                qunzuLv.setAdapter(qunZuAdapter);
                            }
                        } else {
                            noResultTv.setVisibility(View.VISIBLE);
                            qunzuLv.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // The tag lets onDestroy cancel the list request.
        stringRequest.setTag("groupList");
        requestQueue.add(stringRequest);
    }

    /**
     * EventBus calls this on the main thread, so the button can be updated directly. The event's
     * list replaces `select` rather than being copied into it.
     */
    public void onEventMainThread(BbsEvent bbsEvent) {
        switch (bbsEvent.event) {
            case TYPE_SELECT:
                select = bbsEvent.getGroupsAndFriends();
                setConfirmBt();
                break;
            default:
                break;
        }
    }

    /**
     * An empty or null selection disables the button. Otherwise the count is appended; for
     * example, 3 members in invite mode give "立即邀请（3）".
     */
    private void setConfirmBt() {
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {
            if (select == null || select.size() == 0) {
                confirmBt.setEnabled(false);
                confirmBt.setText("立即邀请");
            } else {
                confirmBt.setEnabled(true);
                confirmBt.setText("立即邀请（" + select.size() + "）");
            }
        } else {
            if (select == null || select.size() == 0) {
                confirmBt.setEnabled(false);
                confirmBt.setText("立即创建");
            } else {
                confirmBt.setEnabled(true);
                confirmBt.setText("立即创建（" + select.size() + "）");
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2001 from the member picker means the flow is complete, so it is passed to this
        // screen's caller and this screen closes as well.
        if (requestCode == 2000) {
            switch (resultCode) {
                case 2001:
                    setResult(2001);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tagged requests stops their callbacks from running after the activity is
        // gone.
        requestQueue.cancelAll("groupList");
        requestQueue.cancelAll("invateGroup");
        EventBus.getDefault().unregister(this);
        // The dialog is dismissed here so it is not left showing after the activity is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
