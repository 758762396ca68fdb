/*
 * Shows a paged list of forum threads for one forum and opens a thread's detail screen when a row
 * is tapped. newInstance packs the request base, forum id and forum name into the arguments, and
 * onCreate reads them back. onCreateView builds the views first and then the data, because
 * initdata uses the loading views, the list and the dialog manager that initview sets. Every page
 * comes from initStringRequestGet, whose listener fills or extends forumDisplayList.
 * Pull-to-refresh, first load and the scroll listener all send requests through the shared Volley
 * queue, while nowpage and totalpage decide whether another page may be fetched.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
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
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragmentfornote extends Fragment{
    //帖子列表
    View view;
    /**
     * Message code the handler waits for; the swipe refresh posts it with a delay and the handler
     * reloads page 1 when it arrives.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    LinearLayout loading;
    ImageView ring;
    private Animation myAnimation;
    RecyclerView v_recyclerview;
    /**
     * The rows the adapter shows. A page-1 response replaces it with a new list, and a later page
     * appends to it. The adapter is then handed the current reference again.
     */
    private ArrayList<ForumDisplay> forumDisplayList;
    private VerticalAdapter verticalAdapter;

    /**
     * The request URL base from the arguments; together with fid it also forms the cache key for
     * page 1.
     */
    String request;
    String fid;
    String fname;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Holds only the most recently built request; every send overwrites it.
     */
    MyStringObjectRequest stringRequest;
    ManagerLodingDialog managerLodingDialog;
    ManagerToast managerToast;
    Dialog dialog;
    /**
     * Shared across all responses, so a response that has no "msg" keeps the previous response's
     * message for the error toast.
     */
    ResponseMeg responseMeg;
    /**
     * Stays 0 until a response carries page_info.total_page, so the scroll listener fetches no
     * further page before then.
     */
    int totalpage;
    /**
     * Runs on the thread that creates the fragment, so the reload and the spinner reset happen on
     * that thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg){
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    //执行接口内容，例如再次获取数据...
                    doReceive();
                    // The spinner is turned off as soon as the request is queued, not when its
                    // response arrives.
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        }
    };
    //重新加载第一页
    public void doReceive() {
        // Flag "init" makes the response handler reset nowpage to 1, replace the list and refresh
        // the cache.
        stringRequest = initStringRequestGet("1","init");
        // 添加标签
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f)); //设置超时时间，重试次数，以及重试延迟时间
        dialog = managerLodingDialog.createLoadingDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }
    /**
     * The last page requested, starting at 1. onBottom raises it before sending, a failed page
     * lowers it again, and an "init" response puts it back to 1.
     */
    int nowpage=1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied
        // against a container.
        view = inflater.inflate(R.layout.layoutfragfornote,null);
        initview();
        initdata();
        return view;
    }

    private void initdata() {
        responseMeg = new ResponseMeg();
        forumDisplayList = new ArrayList<>();
        // Shows the cached page 1 for this request and forum right away, so the list is not empty
        // while the fresh page loads. A cache miss leaves the empty list and keeps the loading
        // ring running.
        if(LocalApplication.cache.getAsObject(request+fid)!=null) {
            forumDisplayList = (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject(request+fid);
            if(loading.getVisibility()==View.VISIBLE) {
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
            }
        }
        // The adapter starts with the list as it is now; later responses pass in the replacement
        // through setmDatas.
        verticalAdapter = new VerticalAdapter(getContext(), forumDisplayList, 0);
        v_recyclerview.setAdapter(verticalAdapter);
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view,int position) {
                // Reads the tapped row from forumDisplayList, which the responses keep in step
                // with the adapter's data, so the position matches what is on screen.
                Intent intent = new Intent(getContext(), NoteDescActivity.class);
                intent.putExtra("FID",forumDisplayList.get(position).getFid());
                intent.putExtra("TID",forumDisplayList.get(position).getTid());
                intent.putExtra("TITLENAME",fname);
                intent.putExtra("SUBJECT",forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY",forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW",forumDisplayList.get(position).getViews());
                // Request code 100 tags the result that the detail activity sends back.
                startActivityForResult(intent,100);
            }

            @Override
            public void onItemLongClick(View view,int position) {
            }
        });
        //loading的动画
        myAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);
        // The network load of page 1 always runs, even when cached rows are already shown; its
        // response replaces them.
        stringRequest = initStringRequestGet("1","init");
        // 添加标签
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f)); //设置超时时间，重试次数，以及重试延迟时间
        dialog = managerLodingDialog.createLoadingDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    private void initview() {
        loading = view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        //等待圈的动画
        ring = view.findViewById(R.id.ring);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        ring.startAnimation(anim);
        v_recyclerview = view.findViewById(R.id.v_recyclerview);
        // A staggered grid with one vertical column, so it lays rows out as a plain vertical list.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        v_recyclerview.setLayoutManager(gridLayoutManager);

        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // Fetches only while pages remain. For example, with totalpage 3 and nowpage 1,
                // the first trigger asks for page 2, the next for page 3, and later triggers do
                // nothing.
                if(nowpage<totalpage) {
                    nowpage=nowpage+1;
                    // An empty flag marks a follow-on page, so its rows are appended and the cache
                    // is not written.
                    stringRequest = initStringRequestGet(nowpage+"","");
                    // 添加标签
                    stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f)); //设置超时时间，重试次数，以及重试延迟时间
                    dialog = managerLodingDialog.createLoadingDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
            }
        });

        mSwipeLayout = view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is delayed by 600 ms and runs through the handler rather than
                // directly from the refresh callback.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.backgroundcolor,R.color.titlegreen);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());
        // Set here because initdata, which runs after initview, creates its dialog from this
        // manager.
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    /**
     * The only place the three argument keys are written; onCreate reads the same keys, so a
     * fragment built without these arguments has none to read.
     */
    public static Fragmentfornote newInstance(String request,String fid,String fname){
        Fragmentfornote fragmentfornote = new Fragmentfornote();
        Bundle args = new Bundle();
        args.putString("netrequest",request);
        args.putString("fid",fid);
        args.putString("fname",fname);
        fragmentfornote.setArguments(args);
        return fragmentfornote;
    }

    ///获得传过来的的值
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        request = args.getString("netrequest");
        fid = args.getString("fid");
        fname = args.getString("fname");
    }

    /**
     * Builds a GET for one page; for fid "12" and page "2" the URL is the request base followed by
     * "&fid=12&flag=1&page=2". The flag is not sent; it only tells the callbacks whether this is a
     * page-1 reload.
     */
    public MyStringObjectRequest initStringRequestGet(String page,String flag){
        return new MyStringObjectRequest(request + "&fid=" + fid + "&flag=1&page="+page,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // 解析，并将结果显示在UI上
                            JSONObject object = new JSONObject(response);
                            // A response without "result" is ignored without any message; with
                            // result "1" the threads are parsed, and with any other value the
                            // server's msg is shown as a toast.
                            if (object.has("result")) {
                                responseMeg.setResult(object.getString("result"));
                                if(object.has("msg")){
                                    responseMeg.setMsg(object.getString("msg"));
                                }
                                if("1".equals(responseMeg.getResult())){
                                    if (object.has("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        if (data.has("threads")) {
                                            JSONArray threads = data.getJSONArray("threads");
                                            // The reset happens only after a successful page-1
                                            // response, so a failed reload leaves the current rows
                                            // and page count in place.
                                            if("init".equals(flag)){
                                                nowpage=1;
                                                forumDisplayList = new ArrayList<>();
                                            }
                                            for (int i = 0; i < threads.length(); i++) {
                                                JSONObject thread = threads.getJSONObject(i);
                                                ForumDisplay forumDisplay = new ForumDisplay();
                                                // Each field is copied only when present; a missing
                                                // key leaves that field of ForumDisplay at whatever
                                                // its constructor sets.
                                                if (thread.has("fid")) {
                                                    forumDisplay.setFid(thread.getString("fid"));
                                                }
                                                if (thread.has("tid")) {
                                                    forumDisplay.setTid(thread.getString("tid"));
                                                }
                                                if (thread.has("subject")) {
                                                    forumDisplay.setSubject(thread.getString("subject"));
                                                }
                                                if (thread.has("author")) {
                                                    forumDisplay.setAuthor(thread.getString("author"));
                                                }
                                                if (thread.has("displayorder")) {
                                                    forumDisplay.setDisplayorder(thread.getString("displayorder"));
                                                }
                                                if (thread.has("views")) {
                                                    forumDisplay.setViews(thread.getString("views"));
                                                }
                                                if (thread.has("replies")) {
                                                    forumDisplay.setReplies(thread.getString("replies"));
                                                }
                                                if (thread.has("attachment")) {
                                                    forumDisplay.setAttachment(thread.getString("attachment"));
                                                }
                                                if (thread.has("lastpost")) {
                                                    forumDisplay.setLastpost(thread.getString("lastpost"));
                                                }
                                                if (thread.has("highlight")) {
                                                    forumDisplay.setHighlight(thread.getString("highlight"));
                                                }
                                                if (thread.has("rate")) {
                                                    forumDisplay.setRate(thread.getString("rate"));
                                                }
                                                if (thread.has("istoday")) {
                                                    forumDisplay.setIstoday(thread.getString("istoday"));
                                                }
                                                forumDisplayList.add(forumDisplay);
                                            }
                                            if("init".equals(flag)) {
                                                // Only page 1 is cached under request plus fid, so
                                                // the cached copy never holds appended pages.
                                                LocalApplication.cache.put(request + fid, forumDisplayList);
                                            }
                                            verticalAdapter.setmDatas(forumDisplayList);
                                            verticalAdapter.notifyDataSetChanged();
                                            // Hides the loading ring on the first response that
                                            // delivers threads; later responses find it already
                                            // gone.
                                            if(loading.getVisibility()==View.VISIBLE) {
                                                loading.setVisibility(View.GONE);
                                                ring.clearAnimation();
                                            }
                                        }
                                        // total_page is read after the threads, so the limit used
                                        // by the scroll listener always comes from the latest
                                        // successful response.
                                        if (data.has("page_info")){
                                            JSONObject page_info = data.getJSONObject("page_info");
                                            if(page_info.has("total_page")){
                                                totalpage = Integer.valueOf(page_info.getString("total_page"));
                                            }
                                        }
                                    }
                                }else {
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is printed and otherwise dropped; the list and
                            // nowpage keep their earlier values.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed next page gives its number back, so the next scroll to the bottom
                    // asks for it again. The list is left as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A page-1 request never raised nowpage, so only follow-on pages lower it.
                        if (!"init".equals(flag)) {
                            nowpage--;
                        }
                        managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
                    }
                });
    }
}
