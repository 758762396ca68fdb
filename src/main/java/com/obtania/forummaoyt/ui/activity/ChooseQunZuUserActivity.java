/*
 * Shows the members of a group page by page so the user can pick people, then either invites the
 * picks into that group or passes them on to group creation. The row list (selectFriendList) and
 * the picked list (select) are handed to UserAdapter, and select is later replaced whenever an
 * EventBus TYPE_SELECT event arrives. getGroupUser loads page 1 and replaces the rows;
 * getMoreGroupUser appends the next page and moves the page counter back if that load fails. The
 * confirm button reads select, and its label and mode depend on the "from" extra. The invite path
 * calls the invite endpoint, and the create path forwards select with request code 2000.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.UserAdapter;
import com.obtania.forummaoyt.ui.event.BbsEvent;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：选择圈组用户页面
 */
public class ChooseQunZuUserActivity extends ParentActivity {
    /**
     * Adapter row source. It is filled by getGroupUser and getMoreGroupUser, despite the name.
     */
    private Button confirmBt;
    private LinearLayout backLayout, timeLayout, nameLayout;
    private TextView titleTv,timeTv,nameTv;
    private PullToRefreshListView pullToRefresh;
    /**
     * Starts as the "selectListFriend" extra when one is passed, otherwise as an empty list. It is
     * the same object the adapter was built with, so the loaders clear and refill it in place
     * rather than replacing it.
     */
    private ArrayList<GroupsAndFriends> selectFriendList;
    /**
     * Users currently picked, seeded with a copy of the incoming list's entries. A TYPE_SELECT
     * event swaps this reference for the event's list. The adapter is only handed the new
     * reference through setSelect in getMoreGroupUser.
     */
    private  ArrayList<GroupsAndFriends> select ;
    private RequestQueue requestQueue;
    private Dialog dialog;
    private UserAdapter userAdapter;
    /**
     * Page last requested from the server. A sort change resets it to 1, a pull-up increments it
     * before the request, and a failed or rejected load-more decrements it again.
     */
    private int page;
    private  Logger logger = Logger.getLogger(ChooseQunZuUserActivity.class);
    private String groupName = "",gcid="";
    /**
     * Becomes the sort query parameter: 1 sends "post" and 2 sends "username".
     */
    private int lable=1;//1按时间排序 2按名称排序

    /**
     * When it equals "QunZuDetailActivity", the confirm button invites into the existing group
     * gcid; any other value, including the empty default, leads to the create-group screen.
     */
    private String from="";
    /**
     * Sent as the filtergcid query parameter only when non-empty.
     */
    private String filtergcid="";

    /**
     * Both lists must exist before getIntents copies into select. getIntents must run before
     * initViews, because initViews uses groupName and builds the adapter over selectFriendList.
     * The first page is requested only after the adapter is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_qunzu_user);
        EventBus.getDefault().register(this);
        this.selectFriendList = new ArrayList<>();
        this.select = new ArrayList<>();
        this.page=1;
        getIntents();
        findViews();
        initViews();
        getGroupUser(page);
    }

    private void getIntents() {
        Intent intent = getIntent();
        groupName = intent.getStringExtra("groupname");
        gcid=intent.getStringExtra("gcid");
        if (intent.hasExtra("selectListFriend"))
            selectFriendList=(ArrayList<GroupsAndFriends>) getIntent().getSerializableExtra(
                    "selectListFriend");
        // Runs whether or not the extra was present; without it selectFriendList is the empty list
        // from onCreate, so select also starts empty.
        select.addAll(selectFriendList);

        if(intent.hasExtra("from")){
            from=intent.getStringExtra("from");
        }
        if(intent.hasExtra("filtergcid")){
            filtergcid=intent.getStringExtra("filtergcid");
        }
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        timeLayout = (LinearLayout) findViewById(R.id.time_order_layout);
        timeTv = (TextView) findViewById(R.id.time_tv);
        nameLayout = (LinearLayout) findViewById(R.id.name_order_layout);
        nameTv = (TextView) findViewById(R.id.name_tv);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {

        // One loading dialog is reused by every request that shows progress; it is created with an
        // empty message.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTv.setText(groupName);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing; switching resets page to 1
                // so getGroupUser replaces the rows instead of appending.
                if(1!=lable){
                    lable=1;
                    page=1;
                    timeLayout.setBackgroundResource(R.drawable.round_cor_stroke);
                    timeTv.setTextColor(getResources().getColor(R.color.login_bt));
                    nameLayout.setBackgroundResource(R.drawable.round_cor_stroke_unselect);
                    nameTv.setTextColor(getResources().getColor(R.color.black1));
                    getGroupUser(page);
                }
            }
        });
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(2!=lable){
                    lable=2;
                    page=1;
                    timeLayout.setBackgroundResource(R.drawable.round_cor_stroke_unselect);
                    timeTv.setTextColor(getResources().getColor(R.color.black1));
                    nameLayout.setBackgroundResource(R.drawable.round_cor_stroke);
                    nameTv.setTextColor(getResources().getColor(R.color.login_bt));
                    getGroupUser(page);
                }
            }
        });
        // Only pull-up (load more) is enabled, which is why onPullDownToRefresh is left empty.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        userAdapter = new UserAdapter(this,selectFriendList,select);
        pullToRefresh.setAdapter(userAdapter);
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            // The field is incremented before the request, e.g. page 3 asks for page 4, and
            // getMoreGroupUser's failure paths put it back to 3.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 加载下一页
                getMoreGroupUser(++page);
            }
        });

        // Sets the initial enabled state and label from the selection passed in through the
        // intent.
        setConfirmBt();
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invite mode builds a comma-separated uid string from select, skipping null
                // fuids. For fuids "5", null, "9", the loop builds "5,9," and the substring trims
                // it to "5,9".
                if(!TextUtils.isEmpty(from)&&from.equals("QunZuDetailActivity")){//选择用户邀请入群
                    String postJion= "";
                    for(int i=0;i<select.size();i++){
                        String fuid=select.get(i).getFuid();
                        if(fuid!=null){
                            postJion+=(fuid+",");
                        }
                    }
                    // Nothing is sent when every picked entry lacks a fuid.
                    if(postJion.length()==0){
                        return;
                    }
                    String finalUid=postJion.substring(0,postJion.length()-1);
                    //请求网络接口，邀请人员
                    inviteJoinGroup(gcid,finalUid);
                }else{//创建群组
                    // Create mode hands the whole selection to CreateQunZuFinishActivity; a 2001
                    // result coming back under request code 2000 closes this screen too.
                    Intent intent = new Intent(ChooseQunZuUserActivity.this, CreateQunZuFinishActivity.class);
                    intent.putExtra("selectListFriend", select);
                    startActivityForResult(intent, 2000);
                }
            }
        });

    }

    /**
     *描述 邀请用户进群
     */
    private void inviteJoinGroup(final String gcid,String uids) {
        // The dialog is only shown while the activity is not finishing, and each callback
        // dismisses it under the same check.
        if (!isFinishing())
            dialog.show();
        // Query string built by concatenation from the cached auth token, the cached USER's
        // ec_uid, gcid and the comma list of uids.
        String url = UtilString.IBNVATE_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+"&gcid="+gcid+"&uids="+uids;
        StringRequest requestShow = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        // Result 1 means the invite succeeded: the group chat opens with session
                        // key "2_" + gcid + "_10000" (gcid "88" gives "2_88_10000") and flag
                        // 10000. This screen then reports 2001 to its caller and finishes.
                        if (1 == jsonObject.getInt("result")) {//邀请成功
                            Toast.makeText(ChooseQunZuUserActivity.this,"邀请成功",Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(ChooseQunZuUserActivity.this, EChatActivity.class);
                            intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                            String mPeerId = String.valueOf(gcid);
                            int mFlag = 10000;
                            intent.putExtra("PeerId", mPeerId);
                            intent.putExtra("flag", mFlag);
                            startActivity(intent);
                            setResult(2001);
                            finish();

                        } else {
                            // A result other than 1 shows the server's msg text; a missing result
                            // or unparsable body falls back to a generic failure toast.
                            Toast.makeText(ChooseQunZuUserActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ChooseQunZuUserActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    Toast.makeText(ChooseQunZuUserActivity.this, "邀请失败", Toast.LENGTH_SHORT).show();}
            }
        }, new Response.ErrorListener() {
            // A network error only dismisses the dialog; no message is shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        // The tag lets onDestroy cancel this request if it is still pending.
        requestShow.setTag("invateGroup");
        requestQueue.add(requestShow);
    }

    /**
     * 描述：设置确定按钮
     */
    private void setConfirmBt() {
        // With nothing picked the button is disabled and shows the plain label. Otherwise the
        // count is appended, e.g. three picks in invite mode read "立即邀请（3）".
        if (null == select || select.size() == 0) {
            confirmBt.setEnabled(false);
            if(!TextUtils.isEmpty(from)&&from.equals("QunZuDetailActivity")){
                confirmBt.setText("立即邀请");
            }else{
                confirmBt.setText("立即创建");
            }
        } else {
            confirmBt.setEnabled(true);
            if(!TextUtils.isEmpty(from)&&from.equals("QunZuDetailActivity")) {
                confirmBt.setText("立即邀请（" + select.size() + "）");
            }else{
                confirmBt.setText("立即创建（" + select.size() + "）");
            }
        }
    }

    /**
     * 描述：初始化下拉刷新提示文字
     */
    private void initPullToRefresh() {
        // The (true, true) proxy sets labels on both header and footer; the following (false,
        // true) proxy then overwrites just the footer labels.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

    /**
     * 描述：获取圈组成员
     */
    private void getGroupUser(final int page) {
        // Initial and re-sort load: it shows the dialog and replaces the rows with the returned
        // page.
        if (!isFinishing()) {
            dialog.show();
        }
        String sort;
        if(lable==1){//按时间排序
            sort="post";
        }else{//按名称排序
            sort="username";
        }
        // The current user's ec_uid is sent both as ec_uid and as filteruid.
        String url = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&sort=" + sort+ "&page=" + page +"&gcid="+gcid
                +"&filteruid="+ ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        if(!TextUtils.isEmpty(filtergcid)){
            url+="&filtergcid="+filtergcid;
        }
        StringRequest requestShow = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing())
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.has("userlist")) {
                                    JSONArray array = data.getJSONArray("userlist");
                                    // Clearing rather than assigning a new list keeps the object
                                    // the adapter reads from, so the refreshed rows appear after
                                    // notifyDataSetChanged.
                                    if(selectFriendList==null){
                                        selectFriendList = new ArrayList<>();
                                    } else{
                                        selectFriendList.clear();
                                    }
                                    for(int i = 0;i<array.length();i++){
                                        JSONObject user = array.getJSONObject(i);
                                        GroupsAndFriends people = new GroupsAndFriends();
                                        // Each field is copied only when present; every row is
                                        // marked type "1". A result other than 1, or a missing
                                        // data or userlist, leaves the current rows untouched.
                                        if(user.has("uid")){
                                            people.setFuid(user.get("uid").toString());
                                        }
                                        if(user.has("username")){
                                            people.setName(user.get("username").toString());
                                        }
                                        if(user.has("icon")){
                                            people.setIcon(user.get("icon").toString());
                                        }
                                        people.setType("1");
                                        selectFriendList.add(people);
                                    }
                                    logger.e(""+selectFriendList.size());
                                    // The refresh indicator is only closed when at least one row
                                    // exists; the adapter is notified even for an empty page.
                                    if (selectFriendList.size()!=0) {
                                        pullToRefresh.onRefreshComplete();
                                    }
                                    userAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // JSON errors are swallowed, so a malformed body leaves the list as it was
                    // with the dialog already dismissed.
                    e.getMessage();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        requestShow.setTag("groupUserList");
        requestQueue.add(requestShow);
    }

    /**
     * 描述：获取更多圈组成员
     */
    private void getMoreGroupUser(final int page) {
        // Load-more path: it builds the same URL as getGroupUser for the given page but shows no
        // dialog and appends to the existing rows.
        String sort;
        if(lable==1){//按时间排序
            sort="post";
        }else{//按名称排序
            sort="username";
        }
        String url = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&sort=" + sort+ "&page=" + page +"&gcid="+gcid
                +"&filteruid="+ ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        if(!TextUtils.isEmpty(filtergcid)){
            url+="&filtergcid="+filtergcid;
        }
        StringRequest requestShow = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        if (1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.has("userlist")) {
                                    JSONArray array = data.getJSONArray("userlist");
                                    // No clear here, so each page extends the rows loaded so far.
                                    if(selectFriendList==null)
                                        selectFriendList = new ArrayList<>();
                                    for(int i = 0;i<array.length();i++){
                                        JSONObject user = array.getJSONObject(i);
                                        GroupsAndFriends people = new GroupsAndFriends();
                                        if(user.has("uid")){
                                            people.setFuid(user.get("uid").toString());
                                        }
                                        if(user.has("username")){
                                            people.setName(user.get("username").toString());
                                        }
                                        if(user.has("icon")){
                                            people.setIcon(user.get("icon").toString());
                                        }
                                        people.setType("1");
                                        selectFriendList.add(people);
                                    }
                                    // Hands the current select reference to the adapter, which
                                    // picks up any selection replaced by a TYPE_SELECT event.
                                    if (selectFriendList.size()!=0) {
                                        pullToRefresh.onRefreshComplete();
                                        userAdapter.setSelect(select);
                                    }
                                }
                            }
                        } else {
                            // A result other than 1 undoes the increment made by
                            // onPullUpToRefresh, so the next pull asks for the same page again.
                            pullToRefresh.onRefreshComplete();
                            ChooseQunZuUserActivity.this.page--;
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failure also closes the footer and rolls the page counter back by one.
                pullToRefresh.onRefreshComplete();
                ChooseQunZuUserActivity.this.page--;
            }
        });
        requestShow.setTag("groupMoreUserList");
        requestQueue.add(requestShow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending list loads and invites so their callbacks are not delivered after teardown.
        requestQueue.cancelAll("groupUserList");
        requestQueue.cancelAll("invateGroup");
        requestQueue.cancelAll("groupMoreUserList");
        // The dialog is dismissed and dropped only if it is still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // Pairs with the register call in onCreate so no further events reach this instance.
        EventBus.getDefault().unregister(this);
    }
    /**
     * EventBus推送消息接受
     */
    public void onEventMainThread(BbsEvent mEvent) {
        // Delivered on the main thread by EventBus's onEventMainThread convention. A TYPE_SELECT
        // event replaces the whole selection and refreshes the confirm button's state and count;
        // other event types are ignored.
        switch (mEvent.event) {
            case TYPE_SELECT://选择用户
                select = mEvent.getGroupsAndFriends();
                setConfirmBt();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on return so the list reflects the current selection.
        if(userAdapter!=null){
            userAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 2001 result from the create screen (request 2000) is forwarded; this screen then
        // finishes with the same code.
        if (requestCode == 2000) {
            if(2001 == resultCode) {
                setResult(2001);
                finish();
            }
        }
    }
}
