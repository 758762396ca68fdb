/*
 * Shows the thread list of one forum, identified by the host MainNextActivity's fid, in a
 * single-column RecyclerView. The list is first filled from the application cache and then
 * refreshed over Volley. Every load is built by initStringRequestGet, whose listener parses the
 * JSON threads and either replaces the list and re-caches it (flag "init", page 1) or appends a
 * later page to it. It then updates nowpage and totalpage and hands the list to the adapter. Loads
 * start on view creation, pull-to-refresh, scrolling to the bottom, becoming visible again and an
 * OK result from the detail screen. All requests share one tag, so pausing or hiding cancels them
 * together.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainNext extends Fragment implements IViews {
    /**
     * Root view inflated in onCreateView; initView finds every child through it, so it must be
     * assigned first.
     */
    private View view;

    private RecyclerView v_recyclerview;//竖向的RecycleView
    private VerticalAdapter verticalAdapter;

    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    /**
     * One ResponseMeg is reused for every response: result is overwritten each time, but msg only
     * when the key is present, so an earlier msg can remain.
     */
    private ResponseMeg responseMeg;
    /**
     * Most recently built request; each load replaces it, and onPause and onHiddenChanged only
     * cancel by tag when it is non-null.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Loading dialog rebuilt with every request; a touch outside it cancels it.
     */
    private Dialog dialog;

    /**
     * Alpha animation loaded once in onCreateView and set on the RecyclerView after each
     * successful parse.
     */
    private Animation myAnimation;

    /**
     * The list the adapter shows: an init load swaps in a new list, later pages are appended to
     * the current one in place.
     */
    private ArrayList<ForumDisplay> forumDisplayList;


    private SwipeRefreshLayout mSwipeLayout;
    /**
     * What-code posted by the pull-to-refresh listener and matched in mHandler to start a page-1
     * reload.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private static final int TODESCACTIVITY = 1;
    /**
     * The no-argument Handler delivers messages on the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:

                    doReceive();

                    // The spinner stops as soon as the request is queued, not when its response
                    // arrives.
                    mSwipeLayout.setRefreshing(false);

                    break;

            }
        }

    };

    /**
     * Page count from page_info.total_page of the last successful response; it stays 0 until then,
     * so onBottom loads nothing more before the first response.
     */
    private int totalpage;
    /**
     * Last page loaded, 1-based; with nowpage 2 and totalpage 5, reaching the bottom requests page
     * 3.
     */
    private int nowpage = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_next, container, false);
        initView();
        initDataObject();
        initData();

        myAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha);

        // The "init" flag makes the response replace the cached list with page 1 and store it
        // again.
        stringRequest = initStringRequestGet("1", "init");
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        // The request joins the shared Volley queue; its listener runs later, after this method
        // has returned the view.
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

        return view;
    }

    @Override
    public void initView() {
        v_recyclerview = (RecyclerView) view.findViewById(R.id.v_recyclerview);
        // A staggered grid with one vertical span behaves as a plain vertical list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        v_recyclerview.setLayoutManager(staggeredGridLayoutManager);

        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();

                if (nowpage < totalpage) {
                    // An empty flag selects append mode: the response sets nowpage to this page
                    // number and adds its threads to the current list.
                    stringRequest = initStringRequestGet("" + (nowpage + 1), "");
                    stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
                    dialog = managerLodingDialog.createLoadingDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }

            }
        });

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 600 ms, then mHandler reloads page 1 and stops the spinner.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);//发不带参数的空消息
            }
        });//刷新监听
        mSwipeLayout.setColorSchemeResources(R.color.backgroundcolor, R.color.titlegreen);

        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());

        // Both managers must be set here, because onCreateView builds the first request and its
        // dialog right after initView.
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }


    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        forumDisplayList = new ArrayList<>();

        // The cache key is "FRAGMENTMAINNEXT" plus the forum fid, so each forum keeps its own
        // page-1 list; on a miss the list stays empty.
        if ((ArrayList<ForumDisplay
                >) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT" + ((MainNextActivity) getActivity()).fid) != null) {
            forumDisplayList = (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT" + ((MainNextActivity) getActivity()).fid);
        }

        verticalAdapter = new VerticalAdapter(getActivity(), forumDisplayList, 0);
        v_recyclerview.setAdapter(verticalAdapter);
        // Positions index forumDisplayList; they match the adapter because every response passes
        // this same list to setmDatas.
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), NoteDescActivity.class);
                intent.putExtra("FID", forumDisplayList.get(position).getFid());
                intent.putExtra("TID", forumDisplayList.get(position).getTid());
                intent.putExtra("TITLENAME", ((MainNextActivity) getActivity()).fname);
                intent.putExtra("SUBJECT", forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY", forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW", forumDisplayList.get(position).getViews());

                // Started from the fragment so the result reaches onActivityResult below, where
                // RESULT_OK triggers a reload.
                startActivityForResult(intent, TODESCACTIVITY);

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    /**
     * Reloads page 1 in init mode; used by the refresh handler and by the return from the detail
     * screen.
     */
    public void doReceive() {
        stringRequest = initStringRequestGet("1", "init");
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * pagenum goes into the query string as is, and flags chooses replace-and-cache ("init") or
     * append (anything else); the listener captures both.
     */
    public MyStringObjectRequest initStringRequestGet(final String pagenum, final String flags) {
        // The fid is read from the host activity when the request is built, not when the response
        // arrives.
        String url = "https://api.forum.example/index.php?r=forum/ForumDisplay&fid=" + ((MainNextActivity) getActivity()).fid + "&flag=1&page=" + pagenum;

        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A response without a result key is ignored: no toast and no list change.
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }

                        // Result "1" means success; any other value shows the server's msg as a
                        // toast.
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("data");

                                if (jsonObject1.has("threads")) {
                                    JSONArray jsonArray = jsonObject1.getJSONArray("threads");

                                    // Init mode resets paging to 1 and starts a fresh list;
                                    // otherwise nowpage becomes the requested page, which callers
                                    // always pass as digits.
                                    if ("init".equals(flags)) {
                                        nowpage = 1;
                                        forumDisplayList = new ArrayList<>();
                                    } else {
                                        nowpage = Integer.parseInt(pagenum);
                                    }

                                    // A thread missing any of these keys leaves that field of its
                                    // ForumDisplay unset.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        ForumDisplay forumDisplay = new ForumDisplay();

                                        if (object.has("fid")) {
                                            forumDisplay.setFid(object.getString("fid"));
                                        }
                                        if (object.has("tid")) {
                                            forumDisplay.setTid(object.getString("tid"));
                                        }
                                        if (object.has("subject")) {
                                            forumDisplay.setSubject(object.getString("subject"));
                                        }
                                        if (object.has("author")) {
                                            forumDisplay.setAuthor(object.getString("author"));
                                        }
                                        if (object.has("displayorder")) {
                                            forumDisplay.setDisplayorder(object.getString("displayorder"));
                                        }
                                        if (object.has("views")) {
                                            forumDisplay.setViews(object.getString("views"));
                                        }
                                        if (object.has("replies")) {
                                            forumDisplay.setReplies(object.getString("replies"));
                                        }
                                        if (object.has("attachment")) {
                                            forumDisplay.setAttachment(object.getString("attachment"));
                                        }
                                        if (object.has("lastpost")) {
                                            forumDisplay.setLastpost(object.getString("lastpost"));
                                        }
                                        if (object.has("highlight")) {
                                            forumDisplay.setHighlight(object.getString("highlight"));
                                        }
                                        if (object.has("rate")) {
                                            forumDisplay.setRate(object.getString("rate"));
                                        }
                                        if (object.has("istoday")) {
                                            forumDisplay.setIstoday(object.getString("istoday"));
                                        }

                                        forumDisplayList.add(forumDisplay);
                                    }

                                    // Only init loads are cached, so the cache holds page 1 alone,
                                    // never appended pages.
                                    if ("init".equals(flags)) {
                                        LocalApplication.cache.put("FRAGMENTMAINNEXT" + ((MainNextActivity) getActivity()).fid, forumDisplayList);
                                    }

                                    // The adapter receives the same list reference the fragment
                                    // keeps, then redraws in full.
                                    verticalAdapter.setmDatas(forumDisplayList);
                                    verticalAdapter.notifyDataSetChanged();

                                    v_recyclerview.setAnimation(myAnimation);
                                }

                                // page_info is read even when threads is absent, so totalpage can
                                // change without the list changing.
                                if (jsonObject1.has("page_info")) {
                                    JSONObject jsonObject2 = jsonObject1.getJSONObject("page_info");
                                    if (jsonObject2.has("total_page")) {
                                        totalpage = Integer.valueOf(jsonObject2.getString("total_page"));
                                    }
                                }

                            }
                        } else

                        {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley error shows a fixed toast and leaves the list, nowpage and totalpage
                // as they were.
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });

        return myStringObjectRequest;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // On showing again, the cached page 1 appears first, then a fresh init request
            // replaces it.
            forumDisplayList = new ArrayList<>();

            if ((ArrayList<ForumDisplay
                    >) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT" + ((MainNextActivity) getActivity()).fid) != null) {
                forumDisplayList = (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT" + ((MainNextActivity) getActivity()).fid);
            }

            verticalAdapter.setmDatas(forumDisplayList);
            verticalAdapter.notifyDataSetChanged();

            stringRequest = initStringRequestGet("1", "init");
            stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
            dialog = managerLodingDialog.createLoadingDialog(getActivity());
            dialog.setCanceledOnTouchOutside(true);
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);

        } else {
            if (stringRequest != null) {
                // cancelAll by tag cancels every queued request of this fragment, not only the
                // latest one.
                HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTMAINNEXTSTRINGREQUEST");
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TODESCACTIVITY:
                // Other result codes from the detail screen leave the list as it is.
                if (resultCode == Activity.RESULT_OK) {

                    doReceive();

                }
                break;
            default:

                break;
        }

    }

    @Override
    public void onDestroyView() {
        // Drops a pending refresh message so doReceive cannot run after the view is gone.
        mHandler.removeMessages(REFRESH_COMPLETE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (stringRequest != null) {
            // Pausing cancels any load still queued under the shared tag.
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTMAINNEXTSTRINGREQUEST");
        }
    }
}
