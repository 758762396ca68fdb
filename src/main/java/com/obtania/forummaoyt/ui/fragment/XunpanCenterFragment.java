/*
 * A screen that shows a paged server list in a pull-to-refresh ListView. A header view holds a
 * title and a second list (tuijianLv), and a footer view holds a category list, a horizontal row
 * of parent categories and a load-more button. getXunPanList replaces the main list with page one
 * and rebuilds the header list, getMoreXunpanList appends the next page, and getFenlei reloads
 * both category lists. Every selection, the first load and a pull refresh call getXunPanList and
 * then getFenlei with the same catecode. That catecode is kept in the field code, which load-more
 * also reads, while page and maxPage come from the list responses.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Cate;
import com.obtania.forummaoyt.bean.ParentFenLei;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.XunpanDetailsActivity;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XunpanCenterFragment extends Fragment {

    private PullToRefreshListView pullToRefresh;
    private TextView tuijianTv;
    private ListView tuijianLv;
    private TextView xunpanTitle;
    private LinearLayout noMessageLayout;
    private LinearLayout layout;
    /**
     * Text of the time of the last pull refresh. It stays null until the first pull, and the label
     * always shows the value from before the current pull.
     */
    private String time = null;
    private Dialog dialog;
    private RequestQueue requestQueue;
    private XunpanAdapter xunpanAdapter;
    private XunpanAdapter tuijianAdapter;
    /**
     * Shared by reference with xunpanAdapter, so it is cleared and appended in place and never
     * reassigned; otherwise the adapter would keep showing the old list.
     */
    private List<XunpanModel> listData = new ArrayList<>();
    /**
     * Shared by reference with tuijianAdapter in the same way as listData.
     */
    private List<XunpanModel> tuijianList = new ArrayList<>();
    /**
     * Current page of the main list. It is overwritten by the server's "page" value, increased
     * before a load-more request and decreased again if that request fails.
     */
    private int page = 1;
    //分类信息
    private ListView fenleiLv;
    private FeiLeiAdapter feiLeiAdapter;
    private LinearLayout bottomLayout;
    private List<Cate> cateList = new ArrayList<Cate>();
    private List<ParentFenLei> parentFenLeiList = new ArrayList<>();
    private ParentFenLeiAdapter parentFenLeiAdapter;
    private RecyclerView horizontalRecyclerview;
    /**
     * Compared with each parent category's catecode to colour the matching row green. It is
     * assigned only when a row of the category list is clicked.
     */
    private String fenleiLableParent="0";
    private RelativeLayout loadMoreTv;
    /**
     * Catecode used by every list and category request. "0" is the value restored by pull refresh
     * and by the first parent-category entry, both of which send an empty title.
     */
    private String code="0";
    /**
     * Last page reported by the server as "max_page". While it is still 0, load-more shows its
     * toast and sends no request.
     */
    private int maxPage;
    private View bottonLayout ;
    private View topLayout ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xunpan_center_fragment, container, false);
        // Both views are inflated here, before findViews, because findViews looks up the footer
        // and header children inside them. They are attached to the ListView later in initViews.
        bottonLayout = inflater.inflate(R.layout.bottom_lv,null);
        topLayout = inflater.inflate(R.layout.top_lv,null);

        findViews(view);
        initViews();
        // The empty title makes the response handler show the default title and keep the header
        // list visible.
        getXunPanList(1, "all",code, "");
        getFenlei(code);
        return view;
    }

    private void findViews(View view) {
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_layout);
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.pullToRefresh);
        xunpanTitle = topLayout.findViewById(R.id.xunpan_title);
        fenleiLv = bottonLayout.findViewById(R.id.fenlei_lv);
        feiLeiAdapter = new FeiLeiAdapter(getActivity(), cateList);
        fenleiLv.setAdapter(feiLeiAdapter);
        loadMoreTv = bottonLayout.findViewById(R.id.load_more_layout);
        loadMoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With page 3 and maxPage 3, the toast is shown and no request is sent. Only when
                // page is below maxPage is the next page fetched.
                if(page >= maxPage){
                    Toast.makeText(getActivity(),"没有更多询盘了",Toast.LENGTH_SHORT).show();
                    return;
                }
                // page is raised before the request. The error listener of getMoreXunpanList
                // lowers it again, so the next click asks for the same page.
                page++;
                getMoreXunpanList(page, "all",code);
            }
        });
        fenleiLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // fenleiLv has no header or footer of its own, so the click position indexes
                // cateList directly.
                Cate cate = cateList.get(i);
                code = cate.getCode();
                fenleiLableParent=code;
                // This exact title string tells the response handler to hide the header layout
                // even when tj_list has items.
                getXunPanList(1,"all",code,"符合询盘");
                getFenlei(code);
            }
        });
        horizontalRecyclerview = bottonLayout.findViewById(R.id.horizontal_recyclerview);
        // One row laid out horizontally, so the parent categories scroll sideways.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        horizontalRecyclerview.setLayoutManager(layoutManager);
        parentFenLeiAdapter = new ParentFenLeiAdapter(getActivity(), parentFenLeiList);
        horizontalRecyclerview.setAdapter(parentFenLeiAdapter);
        bottomLayout = bottonLayout.findViewById(R.id.bottom_layout);
        tuijianTv = topLayout.findViewById(R.id.tuijian_title);
        tuijianLv =  topLayout.findViewById(R.id.tj_lv);
        layout = topLayout.findViewById(R.id.top_lauout);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(getActivity(), "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        xunpanAdapter = new XunpanAdapter(getActivity(), listData);
        // Only pull-from-start is enabled, so onPullUpToRefresh below is never needed for loading;
        // paging goes through the footer button instead.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        initPullToRefresh();
        // The footer and header are added before setAdapter, which older ListView versions require
        // for header and footer views.
        pullToRefresh.getRefreshableView().addFooterView(bottonLayout);
        pullToRefresh.getRefreshableView().addHeaderView(topLayout);
        pullToRefresh.setAdapter(xunpanAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hour, minute and second are stored without zero padding. For example, 9:05:07
                // becomes "9点5分7秒".
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                int second = Calendar.getInstance().get(Calendar.SECOND);
                // The label is set before time is updated, so each pull shows the time of the
                // previous refresh, and the first pull shows its own first-refresh label.
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }
                time = hour + "点" + minute + "分" + second + "秒";
                // A pull refresh always resets to the unfiltered code "0" with an empty title,
                // dropping any category selection.
                code = "0";
                getXunPanList(1, "all","0","");
                getFenlei("0");
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        tuijianAdapter = new XunpanAdapter(getActivity(), tuijianList);
        tuijianLv.setAdapter(tuijianAdapter);
        tuijianLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // tuijianLv has no header, so position indexes tuijianList directly. Only the id
                // is passed to the details screen.
                XunpanModel data = tuijianList.get(position);
                Intent intent = new Intent(getActivity(), XunpanDetailsActivity.class);
                intent.putExtra("id", data.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Loads page "page" for catecode and replaces the main list. It also rebuilds the header list,
     * forwards the "history" count and updates page and maxPage. A non-empty title is shown above
     * the list; the category-filter title additionally hides the header layout. The loading dialog
     * is shown until either the response or the error arrives.
     */
    public void getXunPanList(int page, String type,String catecode, final String title) {
        // For example, page 1, type "all" and catecode "0" append "&page=1&type=all&catecode=0" to
        // GET_XUNPAN_LIST.
        String path = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=" + type + "&catecode="+catecode;
        dialog.show();
        MyJsonObjectRequest request = new MyJsonObjectRequest(path, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if(!TextUtils.isEmpty(title)){
                    xunpanTitle.setText(title);
                }else{
                    xunpanTitle.setText("最新询盘");
                }
                bottomLayout.setVisibility(View.VISIBLE);
                try {
                    // The unread "history" count is posted on the default EventBus as a
                    // HISTORY_XUNPAN event for any subscriber.
                    if (response.has("history")) {
                        int historyAmount = response.getInt("history");
                        XunpanUnreadEvent xunpanUnreadEvent = new XunpanUnreadEvent(historyAmount, XunpanUnreadEvent.Event.HISTORY_XUNPAN);
                        EventBus.getDefault().post(xunpanUnreadEvent);
                    }

                    // The server's page value replaces the local one, so later load-more clicks
                    // continue from what the server reports.
                    if (response.has("page")) {
                        XunpanCenterFragment.this.page = response.getInt("page");
                    }
                    if (response.has("max_page")) {
                        maxPage = response.getInt("max_page");
                    }
                    // The main list is cleared only when "list" is present. If the key is missing,
                    // the previous items stay on screen.
                    if (response.has("list")) {
                        listData.clear();
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            XunpanModel data = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), XunpanModel.class);
                            listData.add(data);
                        }
                    }
                    // The title above the main list is hidden whenever the list ends up empty.
                    if (listData.size() == 0) {
                        xunpanTitle.setVisibility(View.GONE);
                    } else {
                        xunpanTitle.setVisibility(View.VISIBLE);
                    }
                    // This ends the pull-refresh indicator and redraws the main list before the
                    // header list is handled.
                    refreshData();

                    // The header list is emptied and redrawn before it is refilled, so old items
                    // disappear even when the response has no "tj_list".
                    if (tuijianList.size() != 0) {
                        tuijianList.clear();
                        tuijianAdapter.notifyDataSetChanged();
                    }
                    if (response.has("tj_list")) {
                        JSONArray jsonArrays = new JSONArray(response.get("tj_list").toString());
                        // This inner catch stops only the tj_list loop. Items added before the
                        // failure stay, and the rest of the response is still processed.
                        try {
                            for (int i = 0; i < jsonArrays.length(); i++) {
                                XunpanModel data1 = JsonUtil.convertJsonToObj(jsonArrays.get(i).toString(), XunpanModel.class);
                                tuijianList.add(data1);
                            }

                        } catch (JSONException e) {
                            e.getMessage();
                        }
                        // The header layout is shown only when tj_list yielded items and the call
                        // did not come from a category selection.
                        if (tuijianList.size() != 0) {
                            //按分类筛选时不显示推荐
                            if(!TextUtils.isEmpty(title) && title.equals("符合询盘")){
                                layout.setVisibility(View.GONE);
                            }else{
                                layout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                        // The height is computed after tuijianList is filled, because
                        // setListViewHeight measures rows through the adapter, which reads that
                        // list.
                        setListViewHeight(tuijianLv);
                        tuijianAdapter.notifyDataSetChanged();
                    }

                    // The empty-state layout replaces the whole pull-to-refresh list only when
                    // both the main list and the header list are empty.
                    if (listData.size() == 0 && tuijianList.size() == 0) {
                        noMessageLayout.setVisibility(View.VISIBLE);
                        pullToRefresh.setVisibility(View.GONE);
                    } else {
                        noMessageLayout.setVisibility(View.GONE);
                        pullToRefresh.setVisibility(View.VISIBLE);
                    }

                    // After a replace, the list scrolls back to its first row, which is the header
                    // view.
                    ListView xunpanLv = pullToRefresh.getRefreshableView();
                    xunpanLv.setSelection(0);
                } catch (JSONException e) {
                    e.getMessage();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                // The pull indicator is stopped here too; otherwise a failed refresh would keep
                // spinning.
                pullToRefresh.onRefreshComplete();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The cookie is read from the application cache under "UC_COOKIE" and sent with the
        // request.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanMoreList");
        requestQueue.add(request);
    }

    /**
     * Fetches the categories for code. The "router" array fills the horizontal parent row, and
     * "cateList" fills the category list in the footer. Nothing is filled unless the response has
     * "code" equal to 0.
     */
    public void getFenlei(String code) {
        String path = StringUtil.GET_FENLEI+"&catecode="+code;
        MyJsonObjectRequest request = new MyJsonObjectRequest(path, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both lists are cleared and redrawn first, so a response with a non-zero code or
                // missing keys leaves them empty instead of stale.
                cateList.clear();
                parentFenLeiList.clear();
                parentFenLeiAdapter.notifyDataSetChanged();
                feiLeiAdapter.notifyDataSetChanged();
                try {
                    if (response.has("code")) {
                        int responseCode = response.getInt("code");
                        if (responseCode == 0) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            if(jsonObject.has("router")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("router");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ParentFenLei parentFenLei = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), ParentFenLei.class);
                                    parentFenLeiList.add(parentFenLei);
                                }
                                parentFenLeiAdapter.notifyDataSetChanged();
                            }
                            if(jsonObject.has("cateList")) {
                                JSONArray jsonArray1 = jsonObject.getJSONArray("cateList");
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    Cate cate1 = JsonUtil.convertJsonToObj(jsonArray1.getJSONObject(i), Cate.class);
                                    cateList.add(cate1);
                                }
                                // Fixes the ListView height to the sum of its rows, so every
                                // category is laid out inside the footer without inner scrolling.
                                setListViewHeight(fenleiLv);
                                feiLeiAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pullToRefresh.onRefreshComplete();
            }
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * Fetches the next page for catecode and appends it to listData. Items from "tj_list" are also
     * appended to the header list, which is not cleared here. On failure, page is lowered by one.
     */
    private void getMoreXunpanList(int page, String type,String catecode) {
        dialog.show();
        String path = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=" + type+"&catecode="+catecode;
        MyJsonObjectRequest request = new MyJsonObjectRequest(path, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    if (response.has("page")) {
                        XunpanCenterFragment.this.page = response.getInt("page");
                    }
                    if (response.has("tj_list")) {
                        JSONArray jsonArray = new JSONArray(response.get("tj_list").toString());
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                XunpanModel xunpanModel = JsonUtil.convertJsonToObj(jsonArray.get(i).toString(), XunpanModel.class);
                                tuijianList.add(xunpanModel);
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                        // The header layout is shown only while the unfiltered code "0" is active
                        // and the header list has items.
                        if (tuijianList.size() != 0 && "0".equals(code)) {
                            layout.setVisibility(View.VISIBLE);
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                        setListViewHeight(tuijianLv);
                        tuijianAdapter.notifyDataSetChanged();
                    }

                    // New rows are added after the existing ones, so the main list grows by one
                    // page per successful click.
                    if (response.has("list")) {
                        JSONArray jsonArray = new JSONArray(response.get("list").toString());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            XunpanModel xunpanModel1 = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), XunpanModel.class);
                            listData.add(xunpanModel1);
                        }
                    }
                    if (listData.size() == 0) {
                        xunpanTitle.setVisibility(View.GONE);
                    } else {
                        xunpanTitle.setVisibility(View.VISIBLE);
                    }
                    refreshData();
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                // This undoes the increment done in the load-more click, so page matches the last
                // page actually shown.
                XunpanCenterFragment.this.page--;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                }
                pullToRefresh.onRefreshComplete();
            }
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * Stops any running pull-refresh indicator and redraws the main list from listData.
     */
    private void refreshData() {
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    private void initPullToRefresh() {
        // getLoadingLayoutProxy(true, true) returns the start (pull-down) labels and (false, true)
        // the end labels. The end labels are set even though only pull-from-start is enabled.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }

    //按子项高度之和重新计算listview的高度
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
    /**
     * Adapter for the category list in the footer. It holds the same cateList reference as the
     * fragment, so it reflects clears and adds after notifyDataSetChanged.
     */
    class FeiLeiAdapter extends BaseAdapter {
        private Context context;
        private List<Cate> cateList;

        public FeiLeiAdapter(Context context, List<Cate> cateList) {
            this.context = context;
            this.cateList = cateList;
        }

        @Override
        public int getCount() {
            return cateList.size();
        }

        @Override
        public Object getItem(int i) {
            return cateList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A holder is created only for a newly inflated row. Recycled rows reuse the holder
            // stored in their tag.
            if (view == null) {
                MyHodler myHodler = new MyHodler();
                view = LayoutInflater.from(context).inflate(R.layout.cate_list_item, null);
                myHodler.nameText = (TextView) view.findViewById(R.id.cate_name_tv);
                view.setTag(myHodler);
            }
            MyHodler hodler = (MyHodler) view.getTag();
            Cate cate = cateList.get(i);
            hodler.nameText.setTextColor(context.getResources().getColor(R.color.black1));
            // Shows the name followed by the count in parentheses. For example, name "A" with
            // inquiry_num 12 shows "A(12)".
            hodler.nameText.setText(cate.getName()+"("+cate.getInquiry_num()+")");
            return view;
        }

        class MyHodler {
            TextView nameText;
        }
    }
    /**
     * Adapter for the horizontal parent-category row. Clicking an entry reloads both the list and
     * the categories for that entry's catecode.
     */
    class ParentFenLeiAdapter extends RecyclerView.Adapter<ParentFenLeiAdapter.ViewHolder> {
        private Context context;
        private List<ParentFenLei> parentFenLeis;

        public ParentFenLeiAdapter(Context context, List<ParentFenLei> parentFenLeis) {
            this.context = context;
            this.parentFenLeis = parentFenLeis;
        }

        @Override
        public int getItemCount() {
            return parentFenLeis.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.parent_fenlei_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            final ParentFenLei parentFenLei = parentFenLeis.get(position);
            // Position 0 is drawn as the root entry: its image is hidden, its text is gray, and
            // clicking it resets to code "0".
            if (position == 0){
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.title.setTextColor(getResources().getColor(R.color.gray_7));
            }else{
                viewHolder.imageView.setVisibility(View.VISIBLE);
                // Other entries are green when their catecode equals fenleiLableParent and black
                // otherwise.
                if(fenleiLableParent.equals(parentFenLei.getCatecode())){
                    viewHolder.title.setTextColor(getResources().getColor(R.color.green_3CA860));
                }else{
                    viewHolder.title.setTextColor(getResources().getColor(R.color.black1));
                }
            }
            viewHolder.title.setText(parentFenLei.getName());
            // The listener captures position and parentFenLei at bind time. Because getFenlei
            // clears and redraws the whole row on every reload, rows are rebound before stale
            // values can be used.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An entry with an empty catecode is handled like the root: an unfiltered load
                    // with the default title.
                    if(position == 0 || TextUtils.isEmpty(parentFenLei.getCatecode())){
                        code = "0";
                        getXunPanList(1,"all", code,"");
                        getFenlei(code);
                    }else{
                        code = parentFenLei.getCatecode();
                        getXunPanList(1,"all", code,"符合询盘");
                        getFenlei(code);
                    }
                }
            });
        }

        /**
         * Holds the image, the title and the clickable container of one parent-category entry,
         * looked up once per inflated view.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private ImageView imageView;
            private LinearLayout layout;

            private ViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.detali_iv);
                title = (TextView) view.findViewById(R.id.name);
                layout = (LinearLayout) view.findViewById(R.id.layout);
            }
        }
    }
}
