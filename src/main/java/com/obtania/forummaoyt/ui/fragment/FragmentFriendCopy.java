/*
 * Shows the signed-in user's friends as an expandable list with a pinned group header, loaded from
 * the forum server through Volley. The friend-list response is parsed into two parallel lists, zu
 * for group headers and fenzhulist for group members, and both are handed to a new adapter. Index
 * 0 of each list is a synthetic entry: an empty member list and a header whose count is later
 * filled by the new-friend-request count call, which the friend-list handler fires on success. The
 * list is fetched again on swipe-to-refresh, when the fragment is shown again, on activity result
 * 1000, and on an EventBus message of 1. Pending requests are cancelled by tag on pause and on
 * hide. Each parsed friend is also copied into the LocalApplication cache, nickNameMap and
 * friendMap.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.Evebusmsg;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.adapter.ChatExpandableAdapter;
import com.obtania.forummaoyt.ui.adapter.PinnedHeaderExpandableAdapter;
import com.obtania.forummaoyt.ui.widget.PinnedHeaderExpandableListView;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriendCopy extends Fragment implements IViews {

    /**
     * Volley tag for the count request. onPause and onHiddenChanged cancel only the four tags
     * below, so a count request already queued is not cancelled by them.
     */
    static final String NEWFRENSREQUESTTAG = "newfrendsrequestnum";
    public static final int requestcode1 = 501;
    public static final String TAG_FSRES = "FORREQEUSTFREINDS";
    public static final String TAG_FSNUM = "FORREQUESTFSNUM";
    public static final String TAG_NEWFS = "FORREQUESTNEWFS";
    public static final String TAG_GROUP = "FORREQUESTGROUP";
    /**
     * Only gstringRequestfs is assigned in this class. The cancel blocks below therefore fire only
     * for TAG_FSRES, and the other three fields stay null.
     */
    private MyStringObjectRequest gstringRequestfs;
    private MyStringObjectRequest gstringRequestnum;
    private MyStringObjectRequest gstringRequestnewfs;
    private MyStringObjectRequest gstringRequestgroup;
    private ManagerToast managerToast;
    ExpandableListView exlistview;
    private ExpandableListView expandableListView;
    private ArrayList<String> groupList;

    ImageView ring;

    private ChatExpandableAdapter expandableAdapter;
    private MyJsonObjectRequest jsonObjectRequest;
    /**
     * One ResponseMeg is shared by the friend-list and count handlers, and each response
     * overwrites its result and msg before they are read.
     */
    private ResponseMeg responseMeg;
    private String urlstr;
    ArrayList<GroupsAndFriends> haoyou;
    private String namestr;
    private String namestrid;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    private View view;

    Boolean isnewusers = false;
    /**
     * Gate flag: setProcessFlag clears it and TimeThread sets it back to true one second later.
     */
    private boolean processFlag = true;

    private ArrayList<ArrayList<GroupsAndFriends>> childList;
    private ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    HashMap<String, ArrayList<GroupsAndFriends>> exhaoyoulist;
    ArrayList<GroupsAndFriends> list;
    /**
     * Group headers parallel to fenzhulist, so index i of both lists describes the same group.
     * Index 0 is the synthetic header whose count comes from the count request.
     */
    ArrayList<FenzuBean> zu;
    /**
     * Members per group, with index 0 always an empty list so that server groups start at index 1.
     * With two server groups, both this list and zu have size 3.
     */
    ArrayList<ArrayList<GroupsAndFriends>> fenzhulist;
    ArrayList<ArrayList<GroupsAndFriends>> haoyoulist;
    TextView findfriend;
    PinnedHeaderExpandableListView plistview;
    SwipeRefreshLayout mSwipeLayout;
    LinearLayout loading;
    RelativeLayout fornewfs, forqunzu;
    TextView numfornewfs;
    PinnedHeaderExpandableAdapter pinadapter;
    String qqsl;
    ListView listView;
    int num;
    boolean isshowhaoyou = false;
    boolean isflash = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with unregister in onDestroy, so events keep arriving while the
        // view is torn down and recreated.
        EventBus.getDefault().register(this);
    }

    /**
     * With greenrobot EventBus, the onEventMainThread name makes the handler run on the main
     * thread, so it can touch adapter data directly. Only a message value of 1 triggers a refetch
     * of the request count.
     */
    public void onEventMainThread(Evebusmsg msg) {
        if (msg.getMsg() == 1) {
            newfrendsrequestnum = initStringRefnum();
            newfrendsrequestnum.setTag(NEWFRENSREQUESTTAG);
            // Five-second timeout, zero retries and a backoff multiplier of 1, so a failed request
            // is simply dropped. The same policy is used for every request in this class.
            newfrendsrequestnum.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
            HelperVolley.getInstance().getRequestQueue().add(newfrendsrequestnum);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initData, because the response handlers use loading, ring,
        // plistview and mSwipeLayout, which are assigned only in initView.
        view = inflater.inflate(R.layout.fragment_friendcopy, container, false);
        initView();
        initDataObject();
        initData();
        return view;
    }


    /**
     * Synchronized on the fragment instance. TimeThread writes the same flag back to true without
     * taking this lock.
     */
    private synchronized void setProcessFlag() {
        processFlag = false;
    }

    @Override
    public void initView() {
        loading = view.findViewById(R.id.loading);
        ring = (ImageView) view.findViewById(R.id.ring);
        // The spinner stays visible until the friend-list response handler hides it. The error
        // listener does not hide it, so on a network failure the spinner keeps running.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(animation);

        plistview = (PinnedHeaderExpandableListView) view.findViewById(R.id.explistview);
        // Inflated with a null parent, so layout params from the header XML root are not applied.
        // The widget uses this view as the pinned header.
        plistview.setHeaderView(LayoutInflater.from(getContext()).inflate(R.layout.layout_goupviewhead, null));
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
        // A pull-to-refresh reissues only the friend-list request. The count request follows from
        // its success handler.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                gstringRequestfs = initStringRequestFriend();
                gstringRequestfs.setTag(TAG_FSRES);
                gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);
            }
        });
        plistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(FragmentFriendCopy.this.getActivity(), MemberDescActivity.class);
                // The positions index straight into fenzhulist, including the synthetic group 0.
                // For example, groupPosition 2 with childPosition 0 opens the first member of the
                // second server group.
                intent.putExtra("uid", fenzhulist.get(groupPosition).get(childPosition).getFuid());
                intent.putExtra("flag", "FRIEND");
                FragmentFriendCopy.this.startActivity(intent);
                UtilLog.e("点击了好友");
                return true;
            }
        });
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();

    }

    @Override
    public void initData() {

        // A fresh request object is built on each call because the URL reads the current auth
        // token and user id from the cache at build time.
        gstringRequestfs = initStringRequestFriend();
        gstringRequestfs.setTag(TAG_FSRES);
        gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);

    }

    /**
     * Builds a GET request for the friend list. The cached USER object must be present when this
     * runs, or the cast and getEc_uid call cannot produce a URL.
     */
    public MyStringObjectRequest initStringRequestFriend() {
        MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/FriendList&flag=1&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UtilLog.e(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The lists are rebuilt only when result is "1" and data.friendlist exists.
                    // Otherwise the previous adapter and lists stay on screen, and only the
                    // finally block runs.
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                if (jsonObject1.has("friendlist")) {
                                    JSONArray jsonArray = jsonObject1.getJSONArray("friendlist");
                                    // Collects every fusername in server order. It is the same
                                    // shape of array that postRequest sends as To_Account.
                                    JSONArray tempray = new JSONArray();
                                    zu = new ArrayList<>();
                                    //好友分组
                                    FenzuBean fenzubean1 = new FenzuBean();
                                    // Synthetic header at index 0, starting at count 0 until the
                                    // count response replaces it.
                                    fenzubean1.setCount(0);
                                    zu.add(fenzubean1);
                                    fenzhulist = new ArrayList<>();
                                    ArrayList<GroupsAndFriends> ar = new ArrayList<>();
                                    fenzhulist.add(ar);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                        // A new list is built per server group, so the field ends
                                        // up holding only the last group's members.
                                        groupsAndFriendsArrayList = new ArrayList<>();
                                        FenzuBean fenzubean = new FenzuBean();
                                        if (jsonObject2.has("gname")) {
                                            fenzubean.setName(jsonObject2.getString("gname"));
                                        }
                                        if (jsonObject2.has("onlines")) {
                                            fenzubean.setOnlinecount(jsonObject2.getInt("onlines"));
                                        }
                                        if (jsonObject2.has("total")) {
                                            fenzubean.setCount(jsonObject2.getInt("total"));
                                        }
                                        // The header is added even when the group has no members
                                        // key, which keeps zu and fenzhulist the same length.
                                        zu.add(fenzubean);
                                        if (jsonObject2.has("members")) {
                                            //获得list好友
                                            JSONArray jsonArray1 = jsonObject2.getJSONArray("members");
                                            for (int j = 0; j < jsonArray1.length(); j++) {
                                                JSONObject jsonObject3 = jsonArray1.getJSONObject(j);
                                                GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                                if (jsonObject3.has("fuid")) {
                                                    groupsAndFriends.setFuid(jsonObject3.getString("fuid"));
                                                }

                                                if (jsonObject3.has("fusername")) {
                                                    // namestr is a field, so a member without fusername
                                                    // keeps the previous member's name. The icon and
                                                    // note puts below are then keyed by that earlier
                                                    // name.
                                                    namestr = jsonObject3.getString("fusername");
                                                    groupsAndFriends.setName(namestr);
                                                    tempray.put(namestr);
                                                }
                                                if (jsonObject3.has("member_icon")) {
                                                    groupsAndFriends.setIcon(jsonObject3.getString("member_icon"));
                                                    urlstr = jsonObject3.getString("member_icon");
                                                    // Caches the icon URL under the friend's name, so
                                                    // the name can be used to look the icon up without
                                                    // the member object.
                                                    LocalApplication.cache.put(namestr, urlstr);
                                                }
                                                if (jsonObject3.has("sightml")) {
                                                    groupsAndFriends.setSightml(jsonObject3.getString("sightml"));
                                                }
                                                if (jsonObject3.has("present")) {
                                                    groupsAndFriends.setPresent(jsonObject3.getString("present"));
                                                }
                                                if (jsonObject3.has("note")) {
                                                    String temp = jsonObject3.getString("note");
                                                    // Only non-empty notes go into nickNameMap. The note
                                                    // itself is still set on the member even when empty.
                                                    if (!TextUtils.isEmpty(temp)) {
                                                        LocalApplication.nickNameMap.put(namestr, temp);
                                                    }
                                                    groupsAndFriends.setNote(temp);
                                                }
                                                // The first entry seen for a fuid wins, and later
                                                // duplicates across groups or refreshes do not
                                                // replace it.
                                                if (!LocalApplication.friendMap.containsKey(groupsAndFriends.getFuid())) {
                                                    LocalApplication.friendMap.put(groupsAndFriends.getFuid(), groupsAndFriends);
                                                }
                                                groupsAndFriendsArrayList.add(groupsAndFriends);
                                            }
                                        }
                                        // Added after the member loop so that the group's list
                                        // lines up with the header added to zu above.
                                        fenzhulist.add(groupsAndFriendsArrayList);
                                    }

                                    // A new adapter is created on each successful load instead of
                                    // updating the old one. This replaces any expanded-group state
                                    // along with the data.
                                    pinadapter = new PinnedHeaderExpandableAdapter(fenzhulist, zu, getContext(), plistview);
                                    plistview.setAdapter(pinadapter);


                                    // These same steps run again in the finally block. The checks
                                    // keep the second pass from doing anything.
                                    if (loading.getVisibility() == View.VISIBLE) {
                                        loading.setVisibility(View.GONE);
                                        ring.clearAnimation();
                                    }
                                    if (mSwipeLayout.isRefreshing()) {
                                        mSwipeLayout.setRefreshing(false);
                                    }

                                    // The count request is sent only after zu and pinadapter
                                    // exist, because its handler skips its update while either is
                                    // null.
                                    newfrendsrequestnum = initStringRefnum();
                                    newfrendsrequestnum.setTag(NEWFRENSREQUESTTAG);
                                    newfrendsrequestnum.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                                    HelperVolley.getInstance().getRequestQueue().add(newfrendsrequestnum);

                                }
                            }

                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, an unexpected payload and a JSONException alike. The
                    // spinner and refresh indicator are therefore cleared whenever any response
                    // body arrives.
                    if (loading.getVisibility() == View.VISIBLE) {
                        loading.setVisibility(View.GONE);
                        ring.clearAnimation();
                    }
                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only stops the swipe indicator. The initial loading view and its
                // animation stay as they are.
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });
        return stringObjectRequest;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancelAll matches by tag, so every queued or in-flight request carrying that tag is
        // cancelled, not just the one held in the field.
        if (gstringRequestfs != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSRES);
        }
        if (gstringRequestnum != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSNUM);
        }
        if (gstringRequestnewfs != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_NEWFS);
        }
        if (gstringRequestgroup != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_GROUP);
        }
        // Clearing the indicator here stops it from spinning after the cancelled request's
        // listener no longer runs.
        if (mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 reloads the friend list. Code 0 and any other code do nothing
        // beyond the superclass call.
        switch (requestCode) {
            case 0:
                break;
            case 1000:
                initData();
                break;
        }
    }


    /**
     * Builds a POST whose body is {"To_Account": array}, where array holds friend names, and marks
     * matching members online when the reply says so.
     */
    private MyJsonObjectRequest postRequest(JSONArray array) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("To_Account", array);
            UtilLog.e(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response listener reads fenzhulist, zu and pinadapter, so it assumes a friend-list
        // load has already succeeded.
        return new MyJsonObjectRequest(Request.Method.POST,
                "https://console.tim.qq.com/v4/openim/querystate?usersig=YOUR_USERSIG&identifier=YOUR_IDENTIFIER&sdkappid=YOUR_SDKAPPID&contenttype=json",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                UtilLog.e("~~~~~~~~~~~~~~~~~~~~~好友在线状态：" + response.toString());
                if (response.has("QueryResult")) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("QueryResult");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.has("To_Account")) {
                                String name = jsonObject.getString("To_Account");
                                // Starts at group 1 because group 0 is the synthetic empty list. A
                                // name that appears in several groups is updated in each of them.
                                for (int j = 1; j < fenzhulist.size(); j++) {
                                    for (int m = 0; m < fenzhulist.get(j).size(); m++) {
                                        if (name.trim().equals(fenzhulist.get(j).get(m).getName().trim())) {
                                            if (jsonObject.has("State")) {
                                                if ("Online".equals(jsonObject.getString("State"))) {
                                                    // Only "Online" changes present, and only ever to
                                                    // "1". Members already marked "1" stay that way, so
                                                    // the counts below can only reflect "1" values.
                                                    fenzhulist.get(j).get(m).setPresent("1");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Recounts each server group from its members. For example, a group of
                        // three members with two at "1" gets an online count of 2 in zu at the
                        // same index.
                        for (int i = 1; i < fenzhulist.size(); i++) {
                            int sum = 0;
                            for (int j = 0; j < fenzhulist.get(i).size(); j++) {
                                if (fenzhulist.get(i).get(j).getPresent().equals("1")) {
                                    sum++;
                                }
                            }
                            zu.get(i).setOnlinecount(sum);
                        }
                        // Notifies the existing adapter, which shares the same list objects, so no
                        // new adapter is needed here.
                        pinadapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilLog.e("~~~~~~~~~~~~~~~好友在线状态：error");
            }
        });


    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible always reloads, and the count request then follows on success.
        if (!hidden) {
            initData();
        }
        if (hidden) {
            if (gstringRequestfs != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSRES);
            }
            if (gstringRequestnum != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSNUM);
            }
            if (gstringRequestnewfs != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_NEWFS);
            }
            if (gstringRequestgroup != null) {
                HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_GROUP);
            }
        }
    }

    /**
     * Held as a field so both the event handler and the friend-list handler can build it, tag it
     * and queue it.
     */
    MyStringObjectRequest newfrendsrequestnum;

    /**
     * Builds a GET request for the pending new-friend-request count. Like the friend-list request,
     * it reads the cached user id and token when it is built.
     */
    public MyStringObjectRequest initStringRefnum() {
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/getrfriendsnum&ec_uid="
                + (((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()) + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            // The null checks skip the update if the count arrives before any
                            // friend list has been parsed.
                            if (jsonObject.has("total") && zu != null && pinadapter != null) {
                                FenzuBean bean = new FenzuBean();
                                bean.setCount(jsonObject.getInt("total"));
                                // Replaces header 0 with a fresh bean that holds only the count,
                                // so any name or online count on the old header is dropped. zu is
                                // never empty here because a successful parse always puts the
                                // header at index 0.
                                zu.remove(0);
                                zu.add(0, bean);
                                pinadapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        return myStringObjectRequest;
    }


    /**
     * Waits one second and then reopens the processFlag gate that setProcessFlag closes. If the
     * sleep is interrupted, the flag stays false.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(1000);
                processFlag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
