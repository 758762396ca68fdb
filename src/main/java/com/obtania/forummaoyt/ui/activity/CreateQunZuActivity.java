/*
 * Builds a screen for picking contacts, either to create a group chat or, when the "from" extra
 * equals "QunZuDetailActivity", to invite them into the existing group given by "gcid". On
 * creation it fetches the friend list and turns it into two aligned lists, group headers and
 * per-group members, which go to the expandable-list adapter together with the shared selectList.
 * Selections come back from the adapter through a TYPE_SELECT BbsEvent or from the search screen,
 * and setChooseUsers then refreshes the counts and the confirm button. Confirming sends an invite
 * request with the comma-joined fuids or opens the create-finish screen. A 2001 result from a
 * child screen closes this one with result 1001.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.HaoYouExpandableAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：创建群组
 * <p>
 */
public class CreateQunZuActivity extends ParentActivity {

    private LinearLayout backLayout;
    private LinearLayout backLayout2;
    private TextView titleTv, rightTv;
    private RelativeLayout addLayout;
    private RelativeLayout searchLayout;
    private CustomExpandableListView plistview;
    private HaoYouExpandableAdapter haoYouExpandableAdapter;
    private TextView selectHaoYou, selectQunZuUser;
    private Button createBt;
    /**
     * Group headers for the adapter; index 0 is a placeholder with count 0, so server group i is
     * stored at index i+1.
     */
    private ArrayList<FenzuBean> zu;
    private RequestQueue requestQueue;
    private ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    /**
     * Current selection, shared by reference with the adapter and passed to child screens; a
     * TYPE_SELECT event replaces it with a new list.
     */
    private ArrayList<GroupsAndFriends> selectList;
    private Logger logger = Logger.getLogger(ContactsActivity.class);
    /**
     * Member lists aligned index for index with zu; index 0 is an empty list that matches the
     * placeholder header.
     */
    private ArrayList<ArrayList<GroupsAndFriends>> fenzhulist;
    private RelativeLayout qunzuLayout;//从群组中选择的布局
    private Dialog dialog;
    /**
     * Only the value "QunZuDetailActivity" switches the screen into invite mode; any other value,
     * or none, means create mode.
     */
    private String from = "";//来自哪里
    /**
     * Used to filter the friend list and as the target group of an invitation.
     */
    private String gcid = "";//群id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_quzu);
        // Registered before any request runs so selection events can reach onEventMainThread;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // Extras are read before initViews, which picks titles and button texts from "from".
        getIntents();
        findViews();
        initViews();
        // Runs last because it needs the dialog and request queue that initViews creates.
        getHaoYouList();
    }

    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("from"))
            from = intent.getStringExtra("from");
        if (intent.hasExtra("gcid"))
            gcid = intent.getStringExtra("gcid");
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout2 = (LinearLayout) findViewById(R.id.back_layout2);
        addLayout = (RelativeLayout) findViewById(R.id.right_top_text_layout);
        titleTv = (TextView) findViewById(R.id.title2);
        rightTv = (TextView) findViewById(R.id.right_tv);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        plistview = (CustomExpandableListView) findViewById(R.id.explistview);
        selectHaoYou = (TextView) findViewById(R.id.haoyou_tv);
        createBt = (Button) findViewById(R.id.confirm_bt);
        qunzuLayout = (RelativeLayout) findViewById(R.id.qunzu_layout);
        selectQunZuUser = (TextView) findViewById(R.id.qunzu_tv);
    }

    private void initViews() {
        // The loading dialog is created here and shown and dismissed by both network methods.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setVisibility(View.GONE);
        backLayout2.setVisibility(View.VISIBLE);
        // The top-right layout works as a cancel button that closes the screen without setting a
        // result.
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {//群成员详情界面进入
            titleTv.setText("邀请新成员");
            createBt.setText("立即邀请");
        } else {
            titleTv.setText("创建群聊");
            createBt.setText("立即创建");
        }
        rightTv.setText("取消");
        rightTv.setTextColor(getResources().getColor(R.color.login_bt));
        addLayout.setVisibility(View.VISIBLE);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateQunZuActivity.this, SearchBbsHaoYouActivity.class);
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {//群成员详情界面进入
                    intent.putExtra("from", "QunZuDetailActivity");
                    intent.putExtra("gcid", gcid);
                }
                // Request code 3000 is handled in onActivityResult, where result 3001 carries one
                // picked contact.
                startActivityForResult(intent, 3000);
            }
        });
        plistview.setHeaderView(getLayoutInflater().inflate(R.layout.layout_goupviewhead, null));
        selectList = new ArrayList<>();
        // Stays disabled until setChooseUsers sees a non-empty selection.
        createBt.setEnabled(false);
        createBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {//群成员详情界面进入
                    // Joins the fuids with a trailing comma and then cuts it off: fuids "12" and
                    // "34" give "12,34," and then "12,34". Entries with a null fuid are skipped,
                    // and if none remain nothing is sent.
                    String uids = "";
                    for (int i = 0; i < selectList.size(); i++) {
                        String fuid = selectList.get(i).getFuid();
                        if (fuid != null)
                            uids += fuid + ",";
                    }
                    if (TextUtils.isEmpty(uids))
                        return;
                    String touids = uids.substring(0, uids.length() - 1);
                    inviteJoinGroup(gcid, touids);
                } else {
                    Intent intent = new Intent(CreateQunZuActivity.this, CreateQunZuFinishActivity.class);
                    // The whole selection is handed to the finish screen; its 2001 result under
                    // request code 2000 closes this screen.
                    intent.putExtra("selectListFriend", selectList);
                    startActivityForResult(intent, 2000);
                }
            }
        });
        qunzuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateQunZuActivity.this, ChooseQunZuActivity.class);
                // Lets the group-chat picker start from the current selection; a 2001 result under
                // request code 1000 closes this screen.
                intent.putExtra("selectListFriend", selectList);
                if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {//群成员详情界面进入
                    intent.putExtra("from", "QunZuDetailActivity");
                    intent.putExtra("gcid", gcid);
                }
                startActivityForResult(intent, 1000);
            }
        });
    }

    /**
     * 获取好友列表
     */
    private void getHaoYouList() {
        if (!isFinishing())
            dialog.show();
        // Expects a User object cached under "USER" and the auth token under "EC_AUTH3"; both go
        // into the query string.
        String url = "https://api.forum.example/index.php?r=userProfile/FriendList" + "&flag=1" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        // A group id is present only when one was passed in, so in invite mode the server can
        // leave out existing members.
        if (!TextUtils.isEmpty(gcid)) {
            url += "&filtergcid=" + gcid;
        }
        MyStringObjectRequest getRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it closes even when parsing fails.
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        String result = jsonObject.getString("result");
                        // Here the result is compared as the string "1"; any other result, or
                        // missing "data" or "friendlist", leaves the list empty with no message.
                        if ("1".equals(result) && jsonObject.has("data")) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            if (jsonObject1.has("friendlist")) {
                                JSONArray groupsJSONArray = jsonObject1.getJSONArray("friendlist");
                                zu = new ArrayList<>();
                                // The placeholder header and the matching empty list at index 0
                                // keep zu and fenzhulist aligned.
                                FenzuBean bean0 = new FenzuBean();
                                bean0.setCount(0);
                                zu.add(bean0);
                                fenzhulist = new ArrayList<>();
                                fenzhulist.add(new ArrayList<GroupsAndFriends>());
                                for (int i = 0; i < groupsJSONArray.length(); i++) {
                                    JSONObject groupJSONObject = groupsJSONArray.getJSONObject(i);
                                    // A new member list per group, so each group keeps its own
                                    // children.
                                    groupsAndFriendsArrayList = new ArrayList<>();
                                    FenzuBean bean = new FenzuBean();
                                    if (groupJSONObject.has("gname")) {
                                        bean.setName(groupJSONObject.getString("gname"));
                                    }
                                    if (groupJSONObject.has("onlines")) {
                                        bean.setOnlinecount(groupJSONObject.getInt("onlines"));
                                    }
                                    if (groupJSONObject.has("total")) {
                                        bean.setCount(groupJSONObject.getInt("total"));
                                    }
                                    zu.add(bean);
                                    // A group without "members" still gets an empty list added
                                    // below, which keeps the two lists aligned.
                                    if (groupJSONObject.has("members")) {
                                        JSONArray membersJSONArray = groupJSONObject.getJSONArray("members");
                                        for (int j = 0; j < membersJSONArray.length(); j++) {
                                            JSONObject memberJSONObject = membersJSONArray.getJSONObject(j);
                                            GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                            if (memberJSONObject.has("fuid")) {
                                                groupsAndFriends.setFuid(memberJSONObject.getString("fuid"));
                                            }
                                            if (memberJSONObject.has("username")) {
                                                groupsAndFriends.setName(memberJSONObject.getString("username"));
                                            }
                                            if (memberJSONObject.has("member_icon")) {
                                                groupsAndFriends.setIcon(memberJSONObject.getString("member_icon"));
                                            }
                                            if (memberJSONObject.has("sightml")) {
                                                groupsAndFriends.setSightml(memberJSONObject.getString("sightml"));
                                            }
                                            if (memberJSONObject.has("present")) {
                                                groupsAndFriends.setPresent(memberJSONObject.getString("present"));
                                            }
                                            if (memberJSONObject.has("note")) {
                                                groupsAndFriends.setNote(memberJSONObject.getString("note"));
                                            }
                                            groupsAndFriendsArrayList.add(groupsAndFriends);
                                        }
                                    }
                                    fenzhulist.add(groupsAndFriendsArrayList);
                                }
                                //初始化ExpandableListView仿QQ联系人列表
                                haoYouExpandableAdapter = new HaoYouExpandableAdapter(fenzhulist, zu, CreateQunZuActivity.this, plistview, 2, selectList);
                                // The adapter is created only after a successful parse; until then
                                // it stays null, which onResume checks for.
                                plistview.setAdapter(haoYouExpandableAdapter);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only JSON errors are reported to the user; network errors are handled by the
                    // error listener below.
                    Toast.makeText(CreateQunZuActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure just closes the dialog and shows nothing.
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request if it is still pending.
        getRequest.setTag("getHaoYouList");
        requestQueue.add(getRequest);
    }

    /**
     * EventBus calls this on the main thread because of the method name. Only TYPE_SELECT is
     * handled: it takes over the event's list as the selection and refreshes the counts and
     * button.
     */
    public void onEventMainThread(BbsEvent event) {
        switch (event.event) {
            case TYPE_SELECT:
                selectList = event.getGroupsAndFriends();
                setChooseUsers();
                break;
        }
    }

    /**
     * 邀请用户加入群组
     */
    private void inviteJoinGroup(String gcid, String uids) {
        if (!isFinishing())
            dialog.show();
        // uids is the comma-separated list built by the confirm button, and gcid is the group that
        // receives the invitations.
        String url = UtilString.IBNVATE_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        url += "&gcid=" + gcid + "&uids=" + uids;
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        // Unlike the friend list, the result is read here as an int; 1 means
                        // success.
                        int rst = jsonObject.getInt("result");
                        if (1 == rst) {
                            Toast.makeText(CreateQunZuActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
                            // On success it opens the chat for group gcid, then returns 1001 to
                            // the caller and closes this screen.
                            Intent intent = new Intent(CreateQunZuActivity.this, EChatActivity.class);
                            intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                            intent.putExtra("PeerId", String.valueOf(gcid));
                            intent.putExtra("flag", 10000);
                            startActivity(intent);
                            setResult(1001);
                            finish();
                        } else {
                            // Any other result shows the server's "msg" text; a missing "msg"
                            // throws and leads to the generic failure toast.
                            String msg = jsonObject.get("msg").toString();
                            Toast.makeText(CreateQunZuActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    Toast.makeText(CreateQunZuActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel a pending invitation.
        stringRequest.setTag("invateGroup");
        requestQueue.add(stringRequest);
    }

    private void setChooseUsers() {
        // An entry whose type is "1" counts as picked from a group chat, and any other entry
        // (including an empty type) counts as a friend. For example, three entries with one of
        // type "1" show 3 on the button, 2 friends and 1 from group chats.
        int listSize = selectList.size();
        int groupCount = 0, haoyouCount = 0;
        for (int i = 0; i < listSize; i++) {
            GroupsAndFriends bean = selectList.get(i);
            if (!TextUtils.isEmpty(bean.getType()) && bean.getType().equals("1")) {
                groupCount++;
            } else {
                haoyouCount++;
            }
        }
        if (!TextUtils.isEmpty(from) && from.equals("QunZuDetailActivity")) {//群成员详情界面进入
            // An empty selection disables the button and drops the count from its label, in both
            // modes.
            if (listSize == 0) {
                createBt.setEnabled(false);
                createBt.setText("立即邀请");
            } else {
                createBt.setEnabled(true);
                createBt.setText("立即邀请（" + listSize + "）");
            }
        } else {
            if (listSize == 0) {
                createBt.setEnabled(false);
                createBt.setText("立即创建");
            } else {
                createBt.setEnabled(true);
                createBt.setText("立即创建（" + listSize + "）");
            }
        }
        selectHaoYou.setText("从好友中选择（" + haoyouCount + "）");
        selectQunZuUser.setText("从群聊中选择（" + groupCount + "）");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3000:
                // Result 3001 carries one contact. It is added only if the list does not already
                // contain an equal object, and the counts are refreshed either way.
                if (3001 == resultCode) {
                    GroupsAndFriends bean = (GroupsAndFriends) data.getSerializableExtra("groupsAndFriends");
                    if (!selectList.contains(bean)) {
                        selectList.add(bean);
                    }
                    setChooseUsers();
                }
                break;
            case 2000:
                // Both the finish screen and the group-chat picker report completion with 2001,
                // and this screen passes it on to its caller as 1001.
                if (2001 == resultCode) {
                    setResult(1001);
                    finish();
                }
                break;
            case 1000:
                if (2001 == resultCode) {
                    setResult(1001);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no response, so callbacks cannot touch this destroyed
        // activity's views or dialog.
        requestQueue.cancelAll("getHaoYouList");
        requestQueue.cancelAll("invateGroup");
        EventBus.getDefault().unregister(this);
        // The dialog is dismissed so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter exists only after the friend list has loaded. Notifying it redraws rows from
        // the current data when the user returns from a child screen.
        if (haoYouExpandableAdapter != null) {
            haoYouExpandableAdapter.notifyDataSetChanged();
        }
    }
}
