/*
 * Shows the forum home screen: a one-row horizontal strip of forum shortcuts above an expandable
 * list of forum groups, both filled first from LocalApplication.cache and then from two GET
 * requests sent through the shared Volley queue. onCreateView runs initView, initDataObject and
 * initData in that order, so the views exist before cached lists are attached to fresh adapters.
 * initStringPequestGet builds one response handler for both endpoints and tells them apart by URL;
 * each success replaces the matching lists, writes them back to the cache and pushes them into the
 * adapter. Requests are sent again on pull-to-refresh, and when the fragment is shown again after
 * enough time has passed; hiding or pausing it cancels them by tag and closes the loading dialog.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;
import com.obtania.forummaoyt.bean.ForumGroups;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.adapter.ExpandableAdapter;
import com.obtania.forummaoyt.ui.adapter.HorizontalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilCountHight;
import com.obtania.forummaoyt.util.UtilInterval;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面HomeFragment
 */
public class FragmentMain extends Fragment implements IViews {

    /**
     * Message code that the pull-to-refresh listener posts to mHandler; handleMessage ignores
     * messages with any other what value.
     */
    private static final int REFRESH_COMPLETE = 0X110; // 下拉刷新的消息标志
    private View view; // 视图管理者
    private RecyclerView horizontal_recyclerview; // 水平滑动控件
    private ExpandableListView expandableListView; // 下拉列表
    private ArrayList<ForumConfig> forumConfigList; // 水平视图数据源
    private HorizontalAdapter horizontalAdapter; // 水平视图适配器
    private ArrayList<String> groupList; // 下拉列表父类数据源
    private ArrayList<ArrayList<ForumGroups>> childList; // 下拉列表子类数据源
    private ExpandableAdapter expandableAdapter; // 下拉列表适配器
    private ResponseMeg responseMeg; // 自定义Volley请求返回的信息封装
    private MyStringObjectRequest hStringRequest; // 自定义String请求1
    private MyStringObjectRequest vStringRequest; // 自定义String请求2
    private SwipeRefreshLayout mSwipeLayout; // 下拉刷新控件
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * doReceive and the spinner update run on that thread and not inside the SwipeRefreshLayout
     * callback.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_COMPLETE) {
                // doReceive only queues the two requests and returns, so the swipe spinner on the
                // next line stops as soon as they are queued, not when responses arrive; the
                // loading dialog is what stays up until the groups response or a failure.
                doReceive();  // 执行更新
                mSwipeLayout.setRefreshing(false);  // 隐藏刷新动画
            }
        }
    };
    private Dialog dialog; // 加载对话框
    /**
     * initData sets each of these three flags only when its cache entry is found; when all three
     * are true, onCreateView and onHiddenChanged send no requests.
     */
    private boolean ishavec = false; // 是否有水平视图缓存
    private boolean ishavegrou = false; // 是否有下拉列表缓存
    private boolean ishavel = false; // 是否有下拉列表子类缓存
    /**
     * Milliseconds since the epoch, the same value stored as a decimal string under the cache key
     * DATE and passed to UtilInterval.getInterval in onHiddenChanged.
     */
    private long beforeTime; // 上次刷新数据的系统时间
    private int index = 3; // 标记
    private ManagerToast managerToast; // Toast管理者
    private ManagerLodingDialog managerLodingDialog; // 自定义加载框管理者
    ImageView close; // 关闭按钮
    ImageView ring; // 圆环
    LinearLayout loading; // 加载界面布局
    RelativeLayout noticere; // 提示
    TextView noticetext; // 提示文字
    private Animation myAnimation; // 动画管理器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData reads the loading overlay and the
        // list views that initView looks up.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(); // 获取控件
        initDataObject(); // 初始化对象
        initData();  // 展示数据
        // Falls back to the current time when DATE was never stored, so the interval check in
        // onHiddenChanged starts counting from the first creation.
        if (LocalApplication.cache.getAsString("DATE") != null) {
            beforeTime = Long.valueOf(LocalApplication.cache.getAsString("DATE"));
        } else {
            beforeTime = new Date().getTime();
        }
        // A request pair is sent if any one of the three cached lists was missing, even when the
        // other two were found.
        if (!ishavec || !ishavegrou || !ishavel) {  // 是否有相关缓存
            hStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumConfig");
            hStringRequest.setTag("HSTRINGREQUEST");
            // 10000 ms timeout, zero retries and a backoff multiplier of 1, so one timeout goes
            // straight to the error listener; doReceive and onHiddenChanged use 5000 ms instead.
            hStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            vStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumGroups");
            vStringRequest.setTag("VSTRINGREQUEST");
            vStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            // The response handler closes this dialog on a groups success or on any failure; a
            // forumConfig success alone leaves it open.
            dialog = managerLodingDialog.createLoadingDialog(getActivity());
            dialog.setCanceledOnTouchOutside(true);
            // The groups request is queued before the config request here, while doReceive and
            // onHiddenChanged queue config first; the handler does not depend on which one returns
            // first.
            HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
            HelperVolley.getInstance().getRequestQueue().add(hStringRequest);

        }
        return view;
    }

    @Override
    public void initView() {
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandablelistview);
        //通过设置indicator的样式，实现隐藏指示图标的目的
        expandableListView.setGroupIndicator(null);
        //通过设置childIndicator的样式，实现隐藏指示图标的目的
        expandableListView.setChildIndicator(null);
        // Returning true consumes the group click, so a tap does not run the default expand or
        // collapse and the groups expanded in initData and after a groups response stay open.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // 返回true,让listView的父项不能点击
                return true;
            }
        });
        //子项点击事件
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition and childPosition index straight into childList, so childList must
                // keep the same order as the groups the adapter shows; the fid and fname extras
                // are what MainNextActivity receives.
                Intent intent = new Intent(getContext(), MainNextActivity.class);
                intent.putExtra("fid", childList.get(groupPosition).get(childPosition).getFid());
                intent.putExtra("fname", childList.get(groupPosition).get(childPosition).getName());
                startActivity(intent);
                return false;
            }
        });
        //展开最后一组时重新计算列表高度
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // Because groups are expanded in index order from 0, the height is recalculated
                // once per expand-all pass, when the last group opens.
                if (i == groupList.size() - 1) {
                    UtilCountHight.setListViewHeightBasedOnChildren(expandableListView);
                }
            }
        });
        horizontal_recyclerview = (RecyclerView) view.findViewById(R.id.horizontal_recyclerview);
        // One span with HORIZONTAL orientation gives a single row that scrolls sideways.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        //设置布局管理器
        horizontal_recyclerview.setLayoutManager(gridLayoutManager);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override  // 下拉刷新事件监听
            public void onRefresh() {
                // The refresh work is posted to mHandler instead of being called here, and
                // handleMessage then stops the spinner.
                mHandler.sendEmptyMessage(REFRESH_COMPLETE);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.backgroundcolor, R.color.titlegreen);
        // 创建Toast管理者，并给其分配上下文
        managerToast = ManagerToast.getInstance();
        // The Toast manager is a shared instance given this fragment's activity as its context;
        // the response handler uses it for the error toast.
        managerToast.initToastManager(getActivity());
        // 创建自定义加载框管理者，并获得实例
        managerLodingDialog = ManagerLodingDialog.getInstance();
        loading = (LinearLayout) view.findViewById(R.id.loading);
        ring = (ImageView) view.findViewById(R.id.ring);
        // The ring spins while the loading layout is visible; both response paths and initData
        // stop it by clearing the animation and hiding the layout.
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(rotateAnimation);
    }

    /**
     * Creates the ResponseMeg that the response handler fills with result and msg; it must exist
     * before the first response arrives.
     */
    @Override
    public void initDataObject() {
        // 封装Volley请求返回信息的对象
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        // Empty lists are assigned first so the adapters never receive null when a cache entry is
        // missing; a cached entry replaces the empty list.
        forumConfigList = new ArrayList<>();
        groupList = new ArrayList<>();
        childList = new ArrayList<>();
        // The unchecked casts rely on the response handler having stored these keys with exactly
        // these list types.
        if (LocalApplication.cache.getAsObject("FRAGMENTMAINFORUMCONFIGLIST") != null) {
            ishavec = true;
            forumConfigList = (ArrayList<ForumConfig>) LocalApplication.cache.getAsObject("FRAGMENTMAINFORUMCONFIGLIST");
        }
        if (LocalApplication.cache.getAsObject("FRAGMENTMAINGROUPLIST") != null) {
            ishavegrou = true;
            groupList = (ArrayList<String>) LocalApplication.cache.getAsObject("FRAGMENTMAINGROUPLIST");
        }
        if (LocalApplication.cache.getAsObject("FRAGMENTMAINCHILDLIST") != null) {
            ishavel = true;
            childList = (ArrayList<ArrayList<ForumGroups>>) LocalApplication.cache.getAsObject("FRAGMENTMAINCHILDLIST");
        }
        // On the path from onCreateView this always runs, since initView has just made the overlay
        // visible, so cached or empty lists appear without waiting for the network.
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            mSwipeLayout.setVisibility(View.VISIBLE);
        }
        // 创建水平视图适配器，并给其分配上下文和数据源
        horizontalAdapter = new HorizontalAdapter(getActivity(), forumConfigList);
        // 将适配器设置给recyclerview
        horizontal_recyclerview.setAdapter(horizontalAdapter);
        // 创建下拉列表适配器，并给其分配上下文和数据源
        expandableAdapter = new ExpandableAdapter(getActivity(), groupList, childList);
        // 将适配器设置给ExpandableListView
        expandableListView.setAdapter(expandableAdapter);
        //默认展开
        for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
            // Expands every group the adapter reports, in index order, which also triggers the
            // height recalculation when the last group opens.
            expandableListView.expandGroup(i);
        }
        // 设置水平视图适配器的点击事件
        horizontalAdapter.setOnItemClickLitener(new HorizontalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getContext(), MainNextActivity.class);
                // position indexes forumConfigList, so this stays in step only while the adapter
                // and the field hold the same list, as setmDatas in the response handler keeps
                // them.
                intent.putExtra("fid", forumConfigList.get(position).getFid());
                intent.putExtra("fname", forumConfigList.get(position).getName());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    // 自定义封装的get方式字符串请求
    public MyStringObjectRequest initStringPequestGet(final String interfaceurl) {
        // Both endpoints get "&flag=1" appended, and the same handler serves both; interfaceurl is
        // captured so the handler can choose its branch by whether the URL contains forumConfig or
        // forumGroups.
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(interfaceurl + "&flag=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A body that is not a JSON object throws into the catch block below,
                            // and a body with no "result" key changes nothing at all.
                            if (jsonObject.has("result")) {
                                // result is compared as a string. Any other value dismisses the
                                // dialog and shows a toast; a missing result is ignored without a
                                // toast and without dismissing the dialog.
                                if ("1".equals(jsonObject.getString("result"))) {
                                    // Only the first successful response finds the overlay
                                    // visible; later ones skip this block.
                                    if (loading.getVisibility() == View.VISIBLE) {
                                        loading.setVisibility(View.GONE);
                                        ring.clearAnimation();
                                        mSwipeLayout.setVisibility(View.VISIBLE);
                                    }
                                    // With result "1" but no "data" array, nothing is parsed and
                                    // the dialog stays open.
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        responseMeg.setResult(jsonObject.getString("result"));
                                        // The config branch writes DATE from the beforeTime field
                                        // as it is, without taking a new timestamp.
                                        if (interfaceurl.contains("forumConfig")) {
                                            LocalApplication.cache.put("DATE", String.valueOf(beforeTime));
                                            forumConfigList = new ArrayList<ForumConfig>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // Each element is parsed again from its string form;
                                                // a missing fid, name or icon leaves that
                                                // ForumConfig property unset, and the entry is still
                                                // added.
                                                JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                                                ForumConfig config = new ForumConfig();
                                                if (jsonObject1.has("fid")) {
                                                    config.setFid(jsonObject1.getString("fid"));
                                                }
                                                if (jsonObject1.has("name")) {
                                                    config.setName(jsonObject1.getString("name"));
                                                }
                                                if (jsonObject1.has("icon")) {
                                                    config.setIcon(jsonObject1.getString("icon"));
                                                }
                                                forumConfigList.add(config);
                                            }
                                            // The new list goes to the cache and to the adapter,
                                            // and the field is reassigned so click positions
                                            // resolve against the same list the strip shows.
                                            LocalApplication.cache.put("FRAGMENTMAINFORUMCONFIGLIST", forumConfigList);
                                            horizontalAdapter.setmDatas(forumConfigList);
                                            horizontalAdapter.notifyDataSetChanged();
                                        }
                                        if (interfaceurl.contains("forumGroups")) {
                                            // This is the only success path that closes the
                                            // loading dialog.
                                            dialog.dismiss();
                                            if (jsonObject.has("msg")) {
                                                responseMeg.setMsg(jsonObject.getString("msg"));
                                            }
                                            // Unlike the config branch, this takes a new
                                            // timestamp, so a successful groups response restarts
                                            // the interval checked in onHiddenChanged.
                                            beforeTime = new Date().getTime();
                                            LocalApplication.cache.put("DATE", String.valueOf(beforeTime));
                                            groupList = new ArrayList<String>();
                                            childList = new ArrayList<ArrayList<ForumGroups>>();
                                            // For data
                                            // [{"name":"A","forums":[{"fid":"1"},{"fid":"2"}]},{"name":"B","forums":[]}]
                                            // this gives groupList ["A","B"] and childList [[fid
                                            // 1, fid 2], []], so a tap on group 0, child 1 opens
                                            // fid "2".
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject1 = new JSONObject(jsonArray.get(i).toString());
                                                if (jsonObject1.has("name")) {
                                                    groupList.add(jsonObject1.getString("name"));
                                                }
                                                // The inner list is built fresh for each group, so
                                                // each group's children stay separate inside
                                                // childList.
                                                if (jsonObject1.has("forums")) {
                                                    JSONArray jsonArray1 = jsonObject1.getJSONArray("forums");
                                                    ArrayList<ForumGroups> list = new ArrayList<ForumGroups>();
                                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                                        JSONObject jsonObject2 = jsonArray1.getJSONObject(j);
                                                        ForumGroups forumgroups = new ForumGroups();
                                                        if (jsonObject2.has("fid")) {
                                                            forumgroups.setFid(jsonObject2.getString("fid"));
                                                        }
                                                        if (jsonObject2.has("name")) {
                                                            forumgroups.setName(jsonObject2.getString("name"));
                                                        }
                                                        if (jsonObject2.has("todayposts")) {
                                                            forumgroups.setTodayposts(jsonObject2.getString("todayposts"));
                                                        }
                                                        if (jsonObject2.has("icon")) {
                                                            forumgroups.setIcon(jsonObject2.getString("icon"));
                                                        }
                                                        list.add(forumgroups);
                                                    }
                                                    childList.add(list);
                                                }
                                            }
                                            // Both lists are cached together so the next
                                            // onCreateView can rebuild the expandable list without
                                            // a request.
                                            LocalApplication.cache.put("FRAGMENTMAINGROUPLIST", groupList);
                                            LocalApplication.cache.put("FRAGMENTMAINCHILDLIST", childList);
                                            // The adapter receives the new list objects through
                                            // its setters instead of having its old lists changed,
                                            // and the field is reassigned to match so child clicks
                                            // read the same data.
                                            expandableAdapter.setGroupList(groupList);
                                            expandableAdapter.setChildList(childList);
                                            expandableAdapter.notifyDataSetChanged();
                                            //默认展开
                                            for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
                                                // Expands the new groups, since an adapter refresh
                                                // does not open them.
                                                expandableListView.expandGroup(i);
                                            }
                                        }
                                    }
                                } else {
                                    // Any result other than "1" counts as a failure: the dialog
                                    // closes and the error toast appears, and the cached data
                                    // stays on screen.
                                    dialog.dismiss();
                                    managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
                                }
                            }
                        } catch (JSONException e) {
                            // Parse errors are logged, the dialog is dismissed and a toast is shown.
                            // Lists already cached and shown stay as they were.
                            e.printStackTrace();
                            dialog.dismiss();
                            managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for timeouts, network and HTTP errors; with zero retries the
                // first failure lands here.
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
            }
        });
        return stringRequest;
    }

    // 执行刷新数据
    public void doReceive() {
        // Same request pair as onCreateView but with a 5000 ms timeout and the config request
        // queued first; each call builds new request objects, so the fields keep only the latest
        // pair.
        hStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumConfig");
        hStringRequest.setTag("HSTRINGREQUEST");
        hStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        vStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumGroups");
        vStringRequest.setTag("VSTRINGREQUEST");
        vStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(hStringRequest);
        HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
        // The timestamp is taken as the requests are sent, so DATE records when the refresh
        // started even if both requests fail.
        beforeTime = new Date().getTime();
        LocalApplication.cache.put("DATE", String.valueOf(beforeTime));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Applies only while some cache entry was missing at creation; when all three were cached,
        // showing or hiding the fragment sends and cancels nothing.
        if (!ishavec || !ishavegrou || !ishavel) {
            if (!hidden) {
                // Sends again only when UtilInterval.getInterval reports 5 or more for the last
                // stored refresh time.
                if (UtilInterval.getInterval(beforeTime) >= 5) {
                    hStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumConfig");
                    hStringRequest.setTag("HSTRINGREQUEST");
                    hStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                    vStringRequest = initStringPequestGet("https://api.forum.example/index.php?r=forum/forumGroups");
                    vStringRequest.setTag("VSTRINGREQUEST");
                    vStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                    dialog = managerLodingDialog.createLoadingDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    HelperVolley.getInstance().getRequestQueue().add(hStringRequest);
                    HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
                    // Stores the current time under DATE without updating the beforeTime field, so
                    // the next check here still compares against the older field value until a
                    // groups response or doReceive updates it.
                    LocalApplication.cache.put("DATE", String.valueOf(new Date().getTime()));
                }
            } else {
                // cancelAll removes every queued or running request with that tag, not only the
                // one in the field; the null check only skips the call when no request was ever
                // built.
                if (hStringRequest != null) {
                    HelperVolley.getInstance().getRequestQueue().cancelAll("HSTRINGREQUEST");
                }
                if (vStringRequest != null) {
                    HelperVolley.getInstance().getRequestQueue().cancelAll("VSTRINGREQUEST");
                }
                // Closes the dialog, since a cancelled request never reaches the listeners that
                // would close it.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels both tags and closes the dialog just as hiding does, but without the
        // cache-flag condition, so it also runs after a pull-to-refresh when every cache entry was
        // present.
        if (hStringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("HSTRINGREQUEST");
        }
        if (vStringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("VSTRINGREQUEST");
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
