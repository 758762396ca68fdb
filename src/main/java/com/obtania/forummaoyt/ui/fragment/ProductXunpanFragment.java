/*
 * Shows inquiries about the user's product posts in a pull-to-refresh list. It follows the same
 * page-1 and next-page flow as the user's own inquiries, but sends type=product_post. Tapping the
 * empty-state layout reloads page 1. The unread count is kept in a field and not posted anywhere.
 * At the last page, pull-up just stops the indicator. Each next-page response appends its rows to
 * listData, which the adapter reads.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品询盘fragment
 */
public class ProductXunpanFragment extends Fragment {
    private PullToRefreshListView pullToRefresh;
    private XunpanAdapter xunpanAdapter;
    private RequestQueue requestQueue;
    /**
     * Text of the previous pull-down time; null until the first pull-down, which labels the header
     * "初次刷新" instead.
     */
    private String time=null;
    private JSONArray inquirylist;
    /**
     * Same list instance the adapter receives; loaders clear or append in place and then notify
     * the adapter.
     */
    private List<XunpanModel> listData = new ArrayList<>();
    /**
     * Current page as last reported by the server, or the page being requested during pull-up;
     * starts at 1.
     */
    private int page = 1;
    private int unread;//询盘未读条数
    /**
     * 0 until page 1 arrives with max_page, so any earlier pull-up takes the no-more branch.
     */
    private int maxPage;//最大页码
    private LinearLayout noMessageLayout;

    /**
     * findViews must precede initViews, which touches both views, and getXunPanList needs the
     * requestQueue that initViews assigns.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_xunpan_fragment, container, false);
        findViews(view);
        initViews();
        getXunPanList();

        return view;
    }

    private void findViews(View view) {
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.pullToRefresh);
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_layout);
    }

    /** Inquiry requests still pending when the fragment goes are cancelled, so no answer reaches it detached. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        HelperVolley.getInstance().getRequestQueue().cancelAll("getXunPanList");
    }

    // 刷新
    private void refreshData() {
        // Ends the pull indicator, then redraws rows from listData.
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    private void initViews() {

        // While the list is empty it is hidden, so tapping this layout is the only way to retry
        // page 1 from the empty state.
        noMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getXunPanList();
            }
        });

        requestQueue = HelperVolley.getInstance().getRequestQueue();

        xunpanAdapter = new XunpanAdapter(getActivity(), listData);
        // BOTH enables pull-down (reload page 1) and pull-up (next page).
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {// 下拉刷新

                //获取刷新系统时间
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                //获取刷新系统时间分
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                //获取刷新系统时间秒
                int seconds = Calendar.getInstance().get(Calendar.SECOND);
                if(time==null){
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                }else{
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }
                // Set after the label, so each pull-down shows the previous pull's time, for
                // example "最后更新时间:9点3分0秒".
                time = hour + "点" + minute + "分" + seconds + "秒";
                getXunPanList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {// 上拉加载更多
                // Example: page 2 and maxPage 2 give the toast; no request is sent here, so
                // onRefreshComplete must be called directly or the footer keeps spinning.
                if(page>=maxPage){
                    Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                    refreshView.onRefreshComplete();
                    return;
                }
                // Increments the field before the call: page 1 requests page 2, and the response
                // then sets page from the server's value.
                getMoreXunpanList(++page);
            }
        });
    }

    /**
     * Fetches page 1 only; the rows are replaced only when "list" is present.
     */
    private void getXunPanList() {
        //传递type值，查询产品询价信息
        String url = StringUtil.GET_XUNPAN_LIST + "&page=1&type=product_post";

        MyJsonObjectRequest jsonObjReq = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The count is kept in unread only; it is not broadcast from this fragment.
                    if (response.has("unread")) {
                        //获取未读条数
                        unread = response.getInt("unread");
                    }

                    if (response.has("page")) {
                        //获取当前第几页
                        page = response.getInt("page");
                    }
                    if (response.has("max_page")) {
                        //获取有多少页数据,从第一页开始
                        maxPage = response.getInt("max_page");
                    }
                    if (response.has("list")) {
                        // Clearing before refilling makes a pull-down replace rows rather than
                        // duplicate them.
                        listData.clear();
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject json = jsonArray.getJSONObject(j);
                            XunpanModel model = JsonUtil.convertJsonToObj(json, XunpanModel.class);
                            listData.add(model);
                        }
                    }
                    if (listData.size() == 0) {
                        noMessageLayout.setVisibility(View.VISIBLE);
                        pullToRefresh.setVisibility(View.GONE);
                    } else {
                        noMessageLayout.setVisibility(View.GONE);
                        pullToRefresh.setVisibility(View.VISIBLE);
                    }
                    refreshData();
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Leaves the current rows and page counters unchanged and stops the indicator so
                // another pull is possible.
                pullToRefresh.onRefreshComplete();
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // The cached cookie goes with every request; the tag lets onDestroy cancel it.
        jsonObjReq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjReq.setTag("getXunPanList");
        requestQueue.add(jsonObjReq);
    }

    /**
     * The page parameter shadows the field; the field is updated through
     * ProductXunpanFragment.this in the callbacks.
     */
    private void getMoreXunpanList(int page) {
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=product_post";

        MyJsonObjectRequest jsonObjReq = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Next pages refresh unread too, when present, so the field tracks the latest
                    // response.
                    if (response.has("unread")) {
                        //获取未读条数
                        unread = response.getInt("unread");
                    }

                    if (response.has("page")) {
                        //获取当前几页
                        ProductXunpanFragment.this.page = response.getInt("page");
                    }
                    // Appended without clearing: after pages 1 and 2 of ten rows each, listData
                    // holds twenty rows.
                    if (response.has("list")) {
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject json = jsonArray.getJSONObject(j);
                            XunpanModel model = JsonUtil.convertJsonToObj(json, XunpanModel.class);
                            listData.add(model);
                        }
                    }
                    // Only an empty combined list shows the empty-state layout; any earlier rows
                    // keep the list visible.
                    if (listData.size() == 0) {
                        noMessageLayout.setVisibility(View.VISIBLE);
                        pullToRefresh.setVisibility(View.GONE);
                    } else {
                        noMessageLayout.setVisibility(View.GONE);
                        pullToRefresh.setVisibility(View.VISIBLE);
                    }
                    refreshData();
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed next page gives its number back, so the next pull-up asks for it again.
                ProductXunpanFragment.this.page--;
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                pullToRefresh.onRefreshComplete();
            }
        });
        jsonObjReq.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjReq.setTag("getXunPanList");
        requestQueue.add(jsonObjReq);
    }

    private List<XunpanModel> getData() {
        List<XunpanModel> list = new ArrayList<XunpanModel>();
        try {
            int length = inquirylist.length();
            for (int i = 0; i < length; i++) {
                XunpanModel model = JsonUtil.convertJsonToObj(inquirylist.get(i).toString(), XunpanModel.class);
                list.add(model);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return list;

    }

    /**
     * The (true, true) proxy labels both header and footer; the (false, true) proxy then replaces
     * just the footer's labels with the pull-up wording.
     */
    private void initPullToRefresh() {
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

}
