/*
 * Builds the forum home screen: a horizontal strip of forum sections, an image carousel, a list of
 * post groups kept expanded, a check-in notice and a top-right popup menu. onCreateView binds the
 * views, wires every listener, then initData fetches the index configuration through the Volley
 * queue. A successful response is saved in SharedPreferences under "Index" and parsed by
 * praseJson; failed or malformed responses reparse that saved copy if one exists. prefresh fetches
 * again but rebuilds only the grouped list, when a post screen returns 2001 or when the "isfresh"
 * preference is set at resume. onResume also requests an advert configuration for logged-in users,
 * limited to one showing per day by a stored date stamp.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;
import com.obtania.forummaoyt.bean.ForumConfig;
import com.obtania.forummaoyt.bean.PictureLoop;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ActivityEditor;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.HitCardActivity;
import com.obtania.forummaoyt.ui.activity.HuitieActivity;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.activity.MoredotsActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.EaListViewAdapter;
import com.obtania.forummaoyt.ui.adapter.RecyclerViewAdapter;
import com.obtania.forummaoyt.ui.dialog.GuangGaoDialog;
import com.obtania.forummaoyt.ui.dialog.IndexPopWindow;
import com.obtania.forummaoyt.ui.dialog.TailDialog;
import com.obtania.forummaoyt.ui.widget.CoinsDialog;
import com.obtania.forummaoyt.ui.widget.SlideImage;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilCountHight;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class FragmentIndex extends Fragment {
    /**
     * Used as the log tag when initData and prefresh log the request URL.
     */
    public static final String TAG = "FragmentIndex";
    private RecyclerView horizontal_recyclerview;
    /**
     * Sections for the horizontal strip: the entries from "fix_forums" followed by one entry that
     * praseJson adds itself with fid "0". A click position indexes straight into this list.
     */
    private ArrayList<ForumConfig> forumConfigList;
    /**
     * Carousel entries, in the order praseJson read them. The carousel click index is looked up in
     * this list.
     */
    private ArrayList<PictureLoop> pictureLoopList;
    /**
     * Group titles, kept parallel to childList: childList.get(i) holds the posts shown under
     * groupList.get(i).
     */
    private ArrayList<String> groupList;
    private ArrayList<ArrayList<Block>> childList;
    private RecyclerViewAdapter recyclerViewAdapter;
    private SlideImage slideImage;
    private ExpandableListView expandableListView;
    private EaListViewAdapter eaListViewAdapter;
    private RelativeLayout rightTopLayout;//右上角点点的rl
    /**
     * Popup shown below rightTopLayout. Its three callbacks open the reply list screens or the
     * new-post notice.
     */
    private IndexPopWindow indexPopWindow;


    /**
     * Loading overlay. It is visible from initView until initData's request either answers or
     * fails.
     */
    private LinearLayout loading;
    private ImageView ring;

    private RelativeLayout noticere;
    private TextView noticetext;
    private ImageView close;//关闭按钮

    /**
     * Request code passed when the check-in screen is opened from the notice bar.
     */
    public static final int GETCONISBYDAKA_REQOESTCODE = 1;
    public static final int GETCONISBYDAKA_RESILTCODE = 1001;
    /**
     * Created on the first newtiezi call and reused afterwards. onDestroy dismisses it if it is
     * still showing.
     */
    private TailDialog tailDialog;

    /**
     * Created on the first advert showing and dropped in onDestroy, so a later fragment instance
     * builds a new one.
     */
    GuangGaoDialog guangGaoDialog;
    /**
     * One listener shared by every showing of tailDialog, built in initView before the popup can
     * open the dialog.
     */
    private TailDialog.OnclickListener onclickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        // Order matters: initView reads the fields set here, and initData must come last because
        // its callbacks touch loading, ring and the adapters.
        findView(view);
        initView();
        initData();
        return view;
    }

    private void findView(View view) {
        horizontal_recyclerview = view.findViewById(R.id.horizontal_recyclerview);
        slideImage = view.findViewById(R.id.slide_image);
        expandableListView = view.findViewById(R.id.expandablelistview);

        loading = view.findViewById(R.id.loading);
        ring = view.findViewById(R.id.ring);

        noticere = view.findViewById(R.id.notice);
        noticetext = view.findViewById(R.id.noticetext);
        close = view.findViewById(R.id.close);
        rightTopLayout = view.findViewById(R.id.right_top_layout);
    }

    private void initView() {
        // The lists are created before the adapters because each adapter is given the same list
        // object that praseJson later clears and refills.
        forumConfigList = new ArrayList<>();
        groupList = new ArrayList<>();
        childList = new ArrayList<>();
        pictureLoopList = new ArrayList<>();

        //横向滑动显示版块
        horizontal_recyclerview.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        recyclerViewAdapter = new RecyclerViewAdapter(getActivity(), forumConfigList);
        horizontal_recyclerview.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.setOnItemClickLitener(new RecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                ForumConfig forumConfig = forumConfigList.get(position);
                Intent intent;
                // Only the entry that praseJson appends matches both the name and fid "0", so it
                // opens the full section list. Every other entry opens its own forum with its fid
                // and name.
                if (forumConfig.getName().equals("更多版块") && forumConfig.getFid().equals("0")) {
                    intent = new Intent(getContext(), MoredotsActivity.class);
                } else {
                    intent = new Intent(getContext(), MainNextActivity.class);
                    intent.putExtra("fid", forumConfig.getFid());
                    intent.putExtra("fname", forumConfig.getName());
                }
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Dot spacing and dot size for the carousel indicator, and the delay value passed to the
        // carousel.
        slideImage.setDotSpace(14);
        slideImage.setDotSize(14);
        slideImage.setDelay(3000);
        slideImage.setOnItemClickListener(new SlideImage.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int index) {
                // The index is used as a position in pictureLoopList, so it only lines up while
                // the carousel shows that same list, as praseJson arranges.
                PictureLoop pictureLoop = pictureLoopList.get(index);
                Intent intent = new Intent(getContext(), NoteDescActivity.class);
                intent.putExtra("TID", pictureLoop.getTid());
                startActivity(intent);
            }
        });

        expandableListView.setGroupIndicator(null);//去掉图标
        expandableListView.setChildIndicator(null);//去掉图标

        // Consuming the click stops the default expand and collapse toggle, so groups stay as
        // praseJson's expandGroup loop left them.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;//禁用分组展开收起
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // i is the group position and i1 the child position. Both index the parallel
                // lists, so childList must still match the attached adapter.
                Block block = childList.get(i).get(i1);
                Intent intent = new Intent(getContext(), NoteDescActivity.class);
                intent.putExtra("TID", block.getTid());
                // Request code 2000 lets onActivityResult reload the grouped list when the post
                // screen finishes with 2001.
                startActivityForResult(intent, 2000);
                return false;
            }
        });
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                if (i == groupList.size() - 1) { //最后一组展开时重新计算列表高度
                    // The last group is the final one opened by the expandGroup loops, so the
                    // height is worked out once every group's children are laid out.
                    UtilCountHight.setListViewHeightBasedOnChildren(expandableListView);
                }
            }
        });


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a date stamp from year, month and day with no separators. Calendar.MONTH
                // counts from zero, and showGuangGao builds its stamp the same way.
                Calendar cal = Calendar.getInstance();
                String time2 = cal.get(Calendar.YEAR) + "" + cal.get(Calendar.MONTH) + cal.get(Calendar.DAY_OF_MONTH);
                User user = (User) LocalApplication.cache.getAsObject("USER");
                if (user != null) {
                    // The key joins "closetime2" and the user's ec_uid, so the dismissal date is
                    // stored per user. With no cached user nothing is saved and the bar is only
                    // hidden.
                    SharePreferencesUtil.getInstance().savaKeyValue("closetime2&ec_uid=" + user.getEc_uid(), time2);
                }
                noticere.setVisibility(View.GONE);
            }
        });
        noticere.setOnClickListener(new View.OnClickListener() {//点击签到
            @Override
            public void onClick(View v) {
                // A logged-in user goes to the check-in screen with request code 1. Otherwise the
                // login screen opens and the notice stays visible.
                if (Util.isLoinged()) {
                    Intent intent = new Intent(getContext(), HitCardActivity.class);
                    startActivityForResult(intent, GETCONISBYDAKA_REQOESTCODE);
                    //点击后隐藏
                    noticere.setVisibility(View.GONE);
                } else {
                    //未登录跳转登录页面
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    startActivity(intent);
                }

            }
        });


        // The ring spins while initData's request is pending. Both of that request's callbacks
        // clear the animation and hide the overlay.
        Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(ani);
        // Both buttons dismiss the notice dialog. Only the confirm path then opens the editor with
        // flag "newnote".
        onclickListener = new TailDialog.OnclickListener() {
            @Override
            public void onNoClick() {
                // The finishing check avoids dismissing a dialog whose host activity is already
                // closing.
                if (tailDialog != null && !getActivity().isFinishing()) {
                    tailDialog.dismiss();
                }
            }

            @Override
            public void onYesOnclick(String msg) {
                if (tailDialog != null && !getActivity().isFinishing()) {
                    tailDialog.dismiss();
                }
                Intent intent = new Intent(getActivity(), ActivityEditor.class);
                intent.putExtra("flag", "newnote");
                startActivity(intent);
            }
        };
        // The popup is created once with the sizes 300 and 430 and toggled by the top-right
        // button.
        indexPopWindow = new IndexPopWindow(getActivity(), 300, 430);
        indexPopWindow.setOnClickBack(new IndexPopWindow.OnClickBack() {
            @Override
            public void send() {
                // The cast reads the cached user. If that throws, the exception is caught,
                // getMessage is called and the screen does not open.
                try {
                    Intent intent = new Intent(getActivity(), HuitieActivity.class);
                    // send and reply differ only in the "tag" extra: "fatie" for send and "huitie"
                    // for reply.
                    intent.putExtra("uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                    intent.putExtra("tag", "fatie");
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void reply() {
                try {
                    Intent intent = new Intent(getActivity(), HuitieActivity.class);
                    intent.putExtra("uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                    intent.putExtra("tag", "huitie");
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void newtiezi() {
                // The dialog is built on the first request and reused. The listener is set again
                // each time before showing.
                if (tailDialog == null) {
                    tailDialog = new TailDialog(getActivity(), "提示", "",
                            "请遵守论坛规范，发帖将通过人工审核，不符合规范的将被删除。", "取消", "确定");
                }
                tailDialog.setOnClickListener(onclickListener);
                if (!getActivity().isFinishing()) {
                    tailDialog.show();
                }
            }
        });
        rightTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is only offered to logged-in users. A second tap while it is showing
                // closes it.
                if (Util.isLoinged()) {
                    if (indexPopWindow.isShowing()) {
                        indexPopWindow.dismiss();
                    } else {
                        indexPopWindow.showAsDropDown(rightTopLayout);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    startActivity(intent);
                }
            }
        });
    }

    public void initData() {
        //登录判断
        String url;
        // Logged-in requests append the cached auth token and user id, so the server can tailor
        // the blocks. Anonymous requests use the bare endpoint.
        if (Util.isLoinged()) {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } else {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock";
        }
        // 日志中隐藏登录凭证
        UtilLog.e(TAG, url.replaceAll("ec_auth3=[^&]*", "ec_auth3=***"));
        MyStringObjectRequest myStringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The loader is hidden before parsing, so it also goes away when the body turns
                // out to be malformed.
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    // Only result 1 is trusted. The raw JSON is saved under "Index" first, so
                    // later failures and prefresh errors can reparse it.
                    if (1 == result) {
                        SharePreferencesUtil.getInstance().savaKeyValue("Index", jsonObject.toString());
                        praseJson(jsonObject.toString());
                    } else {
                        // Any other result falls back to the saved copy, then toasts the server's
                        // "msg". The toast is skipped when the fragment is no longer attached.
                        if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                            praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // Reached on malformed JSON or a missing "result" key, because getInt throws.
                    // The screen then shows the saved copy, if any.
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                        praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error with nothing saved yet, all lists stay empty and only the
                // loader is removed.
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
                }
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringRequest);
    }

    /**
     * 广告
     */
    private void showGuangGao() {
        // The URL always reads the cached user. onResume calls this method only after
        // Util.isLoinged() returns true.
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest("https://api.forum.example/index.php?r=forum/HomePageConfig"
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int result = jsonObject.getInt("result");
                            // The dialog is considered only when result is 1, data.visible is the
                            // string "1" and data.content exists. Any other shape does nothing.
                            if (result == 1) {
                                if (jsonObject.has("data")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.has("visible")) {
                                        String visible = data.getString("visible");
                                        if (visible.equals("1")) {
                                            if (data.has("content")) {
                                                String content = data.getString("content");
                                                String time2 = "";
                                                try {
                                                    // Reads the per-user "closetime3" stamp. An
                                                    // exception during the lookup leaves time2 empty,
                                                    // which never equals today's stamp.
                                                    time2 = SharePreferencesUtil.getInstance().getStringValue("closetime3&ec_uid="+ ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                                                } catch (Exception e) {

                                                }
                                                Calendar cal_2 = Calendar.getInstance();
                                                String time3 = cal_2.get(Calendar.YEAR) + "" + cal_2.get(Calendar.MONTH)
                                                        + cal_2.get(Calendar.DAY_OF_MONTH);
                                                // The advert shows only when today's stamp differs
                                                // from the saved one and the fragment is still
                                                // attached.
                                                if (!time3.equals(time2) && getActivity() != null) {
                                                    if (guangGaoDialog == null) {
                                                        // Built with the content of the first response that
                                                        // reaches this point, then reused on later resumes.
                                                        guangGaoDialog = new GuangGaoDialog(getActivity(), getContext(), "", content, new CoinsDialog.Myclick() {
                                                            @Override
                                                            public void onclick() {
                                                            }
                                                        });
                                                    }
                                                    if (!getActivity().isFinishing()) {
                                                        guangGaoDialog.showCinsdialog();
                                                    }
                                                    // After showing, the host window's alpha is set to
                                                    // 0.6 and FLAG_DIM_BEHIND is added. Both are applied
                                                    // even when the finishing check skipped the dialog.
                                                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                                                    lp.alpha = 0.6f;
                                                    getActivity().getWindow().setAttributes(lp);
                                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                                }

                                            }
                                        }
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
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);

    }

    /**
     * Each section is guarded by has(), so a missing key leaves that list as the previous parse
     * left it. A JSONException stops all later sections.
     */
    private void praseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("data")) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("fix_forums")) {
                    // Clearing first keeps a fresh parse followed by a fallback reparse from
                    // duplicating the entries.
                    forumConfigList.clear();
                    JSONArray jsonArray = data.getJSONArray("fix_forums");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        ForumConfig forumConfig = JsonUtil.convertJsonToObj(jsonobject, ForumConfig.class);
                        forumConfigList.add(forumConfig);
                    }
                    // Appended after the server's entries so it always sits last in the strip. Its
                    // fid "0" and name are what the click handler checks for.
                    ForumConfig forumConfig = new ForumConfig();
                    forumConfig.setName("更多版块");
                    forumConfig.setFid("0");
                    forumConfig.setIcon("res://com.obtania.forummaoyt/2131231448");
                    forumConfigList.add(forumConfig);

                }
                // Runs even without "fix_forums", which just redraws the unchanged list.
                recyclerViewAdapter.notifyDataSetChanged();

                if (data.has("picLoop")) {
                    pictureLoopList.clear();
                    JSONObject picLoop = data.getJSONObject("picLoop");
                    // A "picLoop" object without "items" throws here, so "otherBlock" is then
                    // skipped as well.
                    JSONArray items = picLoop.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        PictureLoop pictureLoop = JsonUtil.convertJsonToObj(item, PictureLoop.class);
                        pictureLoopList.add(pictureLoop);
                    }
                }
                // The current list is passed to addImage even when "picLoop" was absent. commit
                // runs only while the fragment is attached.
                slideImage.addImage(pictureLoopList);
                if (getActivity() != null) {
                    slideImage.commit();

                } else {
                    Log.e("wwwww4", "getActivity()=null");
                }

                // For example, two blocks with 3 and 0 items give groupList two titles and
                // childList a 3-post list and an empty list, at matching positions.
                if (data.has("otherBlock")) {
                    groupList.clear();
                    childList.clear();
                    JSONArray otherBlock = data.getJSONArray("otherBlock");
                    for (int i = 0; i < otherBlock.length(); i++) {
                        JSONObject item = otherBlock.getJSONObject(i);
                        String block_name = item.getString("block_name");
                        groupList.add(block_name);
                        JSONArray items = item.getJSONArray("items");
                        ArrayList<Block> partOfBlock = new ArrayList<>();
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject jsonItem = items.getJSONObject(j);
                            Block block = JsonUtil.convertJsonToObj(jsonItem, Block.class);
                            partOfBlock.add(block);
                        }
                        childList.add(partOfBlock);
                    }
                    // A new adapter is attached only when at least one group was read. Every group
                    // is then expanded, because group clicks are consumed and cannot open them.
                    if (groupList != null && groupList.size() > 0) {
                        eaListViewAdapter = new EaListViewAdapter(getActivity(), groupList, childList);
                        expandableListView.setAdapter(eaListViewAdapter);
                        for (int i = 0; i < eaListViewAdapter.getGroupCount(); i++) {
                            expandableListView.expandGroup(i);
                        }
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Repeats initData's request without the loader or saving to "Index". On success it rebuilds
     * only the grouped list and leaves the strip and carousel alone.
     */
    private void prefresh() {
        //登录判断
        String url;
        if (Util.isLoinged()) {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } else {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock";
        }
        // 日志中隐藏登录凭证
        UtilLog.e(TAG, url.replaceAll("ec_auth3=[^&]*", "ec_auth3=***"));
        MyStringObjectRequest myStringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (1 == result) {
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Unlike praseJson, a missing "otherBlock" keeps the old lists, but a
                            // new adapter is still built from them below.
                            if (data.has("otherBlock")) {
                                groupList.clear();
                                childList.clear();
                                JSONArray otherBlock = data.getJSONArray("otherBlock");
                                for (int i = 0; i < otherBlock.length(); i++) {
                                    JSONObject item = otherBlock.getJSONObject(i);
                                    String block_name = item.getString("block_name");
                                    groupList.add(block_name);
                                    JSONArray items = item.getJSONArray("items");
                                    ArrayList<Block> partOfBlock = new ArrayList<>();
                                    for (int j = 0; j < items.length(); j++) {
                                        JSONObject jsonItem = items.getJSONObject(j);
                                        Block block = JsonUtil.convertJsonToObj(jsonItem, Block.class);
                                        partOfBlock.add(block);
                                    }
                                    childList.add(partOfBlock);
                                }
                            }
                            // Rebuilds only while attached, because the adapter needs the activity
                            // as its context.
                            if (getActivity() != null) {
                                eaListViewAdapter = new EaListViewAdapter(getActivity(), groupList, childList);
                                expandableListView.setAdapter(eaListViewAdapter);
                                for (int i = 0; i < eaListViewAdapter.getGroupCount(); i++) {
                                    expandableListView.expandGroup(i);
                                }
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
                // On error the whole saved index is reparsed, which also refills the strip and
                // carousel, not just the grouped list.
                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
                }
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is the request code used for post clicks, and 2001 is the result that asks for a
        // refresh.
        if (requestCode == 2000 && resultCode == 2001) {
            prefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed here so their windows do not outlive the fragment.
        if (guangGaoDialog != null) {
            guangGaoDialog.dismiss();
            guangGaoDialog = null;
        }
        if (tailDialog != null && tailDialog.isShowing()) {
            tailDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset to false right after refreshing, so it causes one refresh per time it
        // is set.
        if (SharePreferencesUtil.getInstance().getBooleanValue("isfresh")) {
            prefresh();
            SharePreferencesUtil.getInstance().savaKeyValue("isfresh", false);
        }
        // The advert request is sent on every resume of a logged-in user. Showing it at most once
        // per day is decided inside showGuangGao.
        if (Util.isLoinged()) {
            showGuangGao();
        }
    }

}
