/*
 * Shows a paged list of threads fetched for the user whose uid arrives in the fragment arguments,
 * and opens a thread's detail screen when an item is tapped. onCreateView builds the views, the
 * shared list and its adapter, then shows a loading dialog and queues page 1. Reaching the bottom
 * of the list queues the next page while nowpage is below totalpage. Each successful response
 * appends its items to forumDisplayList, which the adapter displays, sets nowpage and refreshes
 * totalpage. Requests carry one tag, and onDestroy uses that tag to cancel any still pending.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds paging state in nowpage and totalpage, which both the scroll listener and the response
 * handler read and write.
 */
public class FragmentTReply extends Fragment implements IViews {
    private View view;
    // RecyclerView
    private RecyclerView v_recyclerview;
    /**
     * Built over the same forumDisplayList the response handler appends to, so appending and then
     * notifying is enough to show new rows.
     */
    private VerticalAdapter verticalAdapter;
    // 断尾巴TextView
    private TextView tailTv;

    // 当前页
    private int nowpage;
    // 总页
    private int totalpage;

    // 响应对象
    private ResponseMeg responseMeg;

    //构建ArrayList
    private ArrayList<ForumDisplay> forumDisplayList;

    //请求StringRequest
    private MyStringObjectRequest stringRequest;

    // 加载对话框
    private Dialog dialog;

    // ToastManager
    private ManagerToast managerToast;
    /**
     * Assigned in initView, which must run before the loading dialog is created in onCreateView.
     */
    private ManagerLodingDialog managerLodingDialog;

    // uid
    private String uid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_treply, container, false);
        // Order matters: initView sets v_recyclerview and managerLodingDialog, which initData and
        // the dialog creation below then use.
        initView();
        initDataObject();
        initData();
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        // The arguments must be present and carry "uid"; this value is reused by every later page
        // request from the scroll listener.
        uid = getArguments().getString("uid");
        // Paging starts at 1; nowpage then moves only when a response for a page reports success.
        nowpage = 1;
        dialog.show();
        stringRequest = initStringRequestPostReplyU(nowpage,uid);
        // This tag is the one onDestroy cancels, so every request from this fragment must carry
        // it.
        stringRequest.setTag("FRAGMENTTREPLYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        return view;
    }

    @Override
    public void initView() {
        // 断尾巴TextView
        tailTv = (TextView)view.findViewById(R.id.tail);
        // RecyclerView
        v_recyclerview = (RecyclerView)view.findViewById(R.id.v_recyclerview);
        // 初始化RecyclerView
        v_recyclerview.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // totalpage is 0 until a response with page_info arrives, so no extra page is
                // queued before then. With nowpage 2 and totalpage 3, page 3 is requested; after
                // it succeeds nowpage is 3 and further bottoms queue nothing. nowpage is not
                // changed here, only when that page's response succeeds.
                if(nowpage<totalpage) {
                    stringRequest = initStringRequestPostReplyU(nowpage + 1,uid);
                    stringRequest.setTag("FRAGMENTTREPLYSTRINGREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
            }
        });
        // 初始化ToastManager
        managerToast = ManagerToast.getInstance();
        // The toast manager is tied to the host activity here, before the error listener can use
        // it.
        managerToast.initToastManager(getActivity());
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        //初始化数据
        forumDisplayList = new ArrayList<>();
        // 初始化vertical实体对象及适配器
        verticalAdapter = new VerticalAdapter(getActivity(), forumDisplayList, 1);
        v_recyclerview.setAdapter(verticalAdapter);
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener(){

            @Override
            public void onItemClick(View view, int position) {
                // The extras come from the item at the tapped position in the list the adapter
                // shows, under the keys TID, SUBJECT, REPLY and VIEW.
                Intent intent = new Intent(getActivity(),NoteDescActivity.class);
                intent.putExtra("TID", forumDisplayList.get(position).getTid());
                intent.putExtra("SUBJECT", forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY", forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW", forumDisplayList.get(position).getViews());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    /**
     * 初始化PostReply请求
     * */
    public MyStringObjectRequest initStringRequestPostReplyU(final int page , String u) {
        // The URL joins page and uid as given with the ec_uid of the User object cached under
        // "USER" and the string cached under "EC_AUTH3". The cast requires that the cache holds a
        // User under that key.
        String url = "https://api.bbs.example/index.php?r=userInfo/postReply&page="+page+"&uid="+u+ "&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+ "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url,new Response.Listener<String>() {

            @Override
            public void onResponse(String responsez) {
                // The dialog is closed for any server answer, before the body is checked, so a
                // failed result or unparsable body still ends the loading state.
                dialog.dismiss();
                try {
                    JSONObject res = new JSONObject(responsez);
                    // 响应对象
                    if (res.has("result")) {
                        // The outcome is stored in the shared responseMeg, and only the exact
                        // string "1" is treated as success.
                        responseMeg.setResult(res.getString("result"));
                        if (res.has("msg"))
                            responseMeg.setMsg(res.getString("msg"));
                        if ("1".equals(responseMeg.getResult())) {
                            // nowpage takes the requested page as soon as the result is "1", even
                            // if the body then has no data or list.
                            nowpage = page;
                            if (res.has("data")) {
                                JSONObject data = res.getJSONObject("data");
                                if (data.has("list")) {
                                    JSONArray jarray = data.getJSONArray("list");
                                    // Items are appended, never replacing earlier ones, so pages
                                    // build up in the order their responses arrive.
                                    for (int i = 0; i < jarray.length(); i++) {
                                        JSONObject jsonObject = jarray.getJSONObject(i);
                                        ForumDisplay forumDisplay = new ForumDisplay();
                                        // Keys missing from an item leave that field unset on its
                                        // ForumDisplay rather than failing.
                                        if (jsonObject.has("tid"))
                                            forumDisplay.setTid(jsonObject.getString("tid"));
                                        if (jsonObject.has("subject"))
                                            forumDisplay.setSubject(jsonObject.getString("subject"));
                                        if (jsonObject.has("views"))
                                            forumDisplay.setViews(jsonObject.getString("views"));
                                        if (jsonObject.has("replies"))
                                            forumDisplay.setReplies(jsonObject.getString("replies"));
                                        if (jsonObject.has("lastpost"))
                                            forumDisplay.setLastpost(jsonObject.getString("lastpost"));
                                        if (jsonObject.has("highlight"))
                                            forumDisplay.setHighlight(jsonObject.getString("highlight"));
                                        if (jsonObject.has("attachment"))
                                            forumDisplay.setAttachment(jsonObject.getString("attachment"));
                                        if(jsonObject.has("author"))
                                            forumDisplay.setAuthor(jsonObject.getString("author"));
                                        if (jsonObject.has("message"))
                                            forumDisplay.setMessage(jsonObject.getString("message"));
                                        // Every item gets display order "0", whatever the server
                                        // sends.
                                        forumDisplay.setDisplayorder("0");
                                        forumDisplayList.add(forumDisplay);
                                    }
                                    verticalAdapter.setmDatas(forumDisplayList);
                                    verticalAdapter.notifyDataSetChanged();
                                    // The empty state shows only when the whole accumulated list
                                    // is empty, e.g. page 1 returns "list": [].
                                    if(forumDisplayList.size()==0) {
                                        tailTv.setVisibility(View.VISIBLE);
                                        v_recyclerview.setVisibility(View.GONE);
                                    }
                                }else {
                                    // A data object without "list" also swaps the list for the
                                    // tail text.
                                    tailTv.setVisibility(View.VISIBLE);
                                    v_recyclerview.setVisibility(View.GONE);
                                }
                                // total_page is read as a string and parsed, and it replaces
                                // totalpage on every successful page, so the scroll listener's
                                // bound follows the latest response.
                                if(data.has("page_info")) {
                                    JSONObject page_info = data.getJSONObject("page_info");
                                    if(page_info.has("total_page"))
                                        totalpage = Integer.valueOf(page_info.getString("total_page"));
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A malformed body is only logged; items appended before the failing entry
                    // stay in the list and on screen.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error only shows a toast; nowpage stays as it was, so a
                // later bottom scroll requests the same page again.
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });

        return myStringObjectRequest;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(stringRequest!=null)
            HelperVolley.getInstance().getRequestQueue().cancelAll("LOGINREQUEST");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden)
            if(stringRequest!=null)
                HelperVolley.getInstance().getRequestQueue().cancelAll("LOGINREQUEST");
    }

    /**
     * A reply page still pending when the fragment goes is cancelled under the tag its requests
     * carry, so no answer reaches the dialog and views of a gone screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTREPLYSTRINGREQUEST");
    }

}
