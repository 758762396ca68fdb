/*
 * Shows the inquiry tab, made up of three header buttons, entries to the inquiry history and
 * search screens, a single-column list of inquiries loaded page by page, and a badge with the
 * history count. The first request fetches page 1 and sets maxPage; the load-more button fetches
 * later pages, which are appended to the shared JSONArray inquirylist. After each response,
 * refreshData rebuilds listData, the list the adapter holds, from that array. The history count
 * travels as a XunpanUnreadEvent through EventBus, to which this fragment subscribes in order to
 * update the badge.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.HistoryXunPanActivity;
import com.obtania.forummaoyt.ui.activity.SearchXunpanActivity;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentXunpan extends Fragment{
private RelativeLayout XunpanCenter;
private RelativeLayout XunpanMy;
private RelativeLayout XunpanProduct;
private View centerView;
private View myView;
private View productView;
private RelativeLayout historyLayout;
private RelativeLayout historySumLayourt;
private TextView historySumTv;
private RelativeLayout searchLayout;
private RecyclerView recyclerView;
private XunpanAdapter xunPanAdapter;
private TextView loadMoreTv;

private RequestQueue requestQueue;
/**
 * Every inquiry fetched so far as raw JSON, with each page's tj_list items followed by its list
 * items; page 1 replaces the array and later pages append to it.
 */
private JSONArray inquirylist;
private int unread;
/**
 * Set only from max_page in the first response; while it is still 0, page 1 already counts as the
 * last page, and load more only shows the no-more toast.
 */
private int maxPage;
/**
 * Last page number shown; it is overwritten by the server's page field and advanced by load more.
 */
private int page = 1;
/**
 * The same list object is handed to the adapter, so refreshData clears and refills it in place
 * rather than replacing it.
 */
private List<XunpanModel> listData = new ArrayList<XunpanModel>();

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_xunpan2, container, false);
    // Sticky registration also delivers the most recent sticky XunpanUnreadEvent at once; the
    // isRegistered check avoids registering twice when the view is recreated, since unregistering
    // only happens in onDestroy.
    if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().registerSticky(this);
    }
    findViews(view);
    initViews();
    getXunPanList();

    return view;
}

private void findViews(View view) {
    XunpanCenter = (RelativeLayout) view.findViewById(R.id.xunpan_center);
    XunpanMy = (RelativeLayout) view.findViewById(R.id.xunpan_my);
    XunpanProduct = (RelativeLayout) view.findViewById(R.id.xunpan_product);
    centerView = view.findViewById(R.id.select_center);
    myView = view.findViewById(R.id.select_my);
    productView = view.findViewById(R.id.select_product);
    historyLayout = (RelativeLayout) view.findViewById(R.id.history_layout);
    searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
    historySumLayourt = (RelativeLayout) view.findViewById(R.id.history_sum_layout);
    historySumTv = (TextView) view.findViewById(R.id.history_sum);
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    loadMoreTv = (TextView) view.findViewById(R.id.load_more);
}

private void initViews() {
    requestQueue = HelperVolley.getInstance().getRequestQueue();
    // The three headers only move the selection indicator; none of them reloads or filters the
    // list.
    XunpanCenter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            centerView.setVisibility(View.VISIBLE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.GONE);
        }
    });
    XunpanMy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.VISIBLE);
            productView.setVisibility(View.GONE);
        }
    });
    XunpanProduct.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.VISIBLE);
        }
    });
    historyLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), HistoryXunPanActivity.class);
            startActivity(intent);

        }
    });

    searchLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SearchXunpanActivity.class);
            startActivity(intent);
        }
    });


    // A staggered grid with one span works as a plain vertical list; nested scrolling is turned
    // off for the RecyclerView.
    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
    recyclerView.setNestedScrollingEnabled(false);
    xunPanAdapter = new XunpanAdapter(getActivity(), listData);
    recyclerView.setAdapter(xunPanAdapter);

    loadMoreTv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For example, with max_page 3, once page 3 is shown the toast appears and no request
            // is made.
            if (page >= maxPage) {
                Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                return;
            }
            // The page is advanced before the request so the URL asks for the next one; both
            // failure paths set it back to pageIndex - 1.
            page++;
            getMoreXunpanList(page);
        }
    });

}




private void getMoreXunpanList(final int pageIndex) {
    String url = StringUtil.GET_XUNPAN_LIST + "&page="+pageIndex+"&type=all";
    MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }
                if (response.has("page")) {
                    // The server's page number overrides the local one.
                    page = response.getInt("page");
                }
                if (response.has("tj_list")) {
                    // Recommended tj_list items are appended before the regular list items, in the
                    // same order as the first load.
                    JSONArray tj_list = new JSONArray(response.get("tj_list").toString());
                    for (int i = 0; i < tj_list.length(); i++) {
                        inquirylist.put(tj_list.getJSONObject(i));
                    }
                }
                if (response.has("list")) {
                    JSONArray list = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < list.length(); i++) {
                        inquirylist.put(list.getJSONObject(i));
                    }
                }

                refreshData();

            } catch (JSONException e) {
                e.getMessage();
                // A parse failure rolls the page back, so the next tap requests the same page
                // again.
                page = pageIndex - 1;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            page = pageIndex - 1;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        }
    });
    // The session cookie cached under "UC_COOKIE" is sent with the request.
    request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
    // Same tag as the first-page request, so one cancelAll on "getXunPanList" stops both.
    request.setTag("getXunPanList");
    requestQueue.add(request);
}

private void getXunPanList() {
    String url = StringUtil.GET_XUNPAN_LIST + "&page=1&type=all";
    MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                if (response.has("unread")) {
                    unread = response.getInt("unread");
                }
                if (response.has("history")) {
                    // The history count is posted as a plain, non-sticky event; this fragment's
                    // own subscriber turns it into the badge.
                    int history = response.getInt("history");
                    XunpanUnreadEvent xunpanUnreadEvent = new XunpanUnreadEvent(history, XunpanUnreadEvent.Event.HISTORY_XUNPAN);
                    EventBus.getDefault().post(xunpanUnreadEvent);
                }
                if (response.has("page")) {
                    page = response.getInt("page");
                }
                if (response.has("max_page")) {
                    maxPage = response.getInt("max_page");
                }
                if (response.has("tj_list")) {
                    // tj_list starts the array afresh and is also written to the cache under
                    // "XUNPANZHONGXIN".
                    inquirylist = new JSONArray(response.get("tj_list").toString());
                    LocalApplication.cache.put("XUNPANZHONGXIN", inquirylist);
                }
                if (response.has("list")) {
                    // Without a tj_list the array can still be null here, so it is created before
                    // the list items are added.
                    if (inquirylist == null)
                        inquirylist = new JSONArray();
                    JSONArray list = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < list.length(); i++) {
                        inquirylist.put(list.getJSONObject(i));
                    }
                }
                refreshData();
            } catch (JSONException e) {
                // Parse errors are swallowed; refreshData is skipped, so anything added to
                // inquirylist before the failure is not shown yet.
                e.getMessage();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        }
    });
    request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
    request.setTag("getXunPanList");
    requestQueue.add(request);
}

private void refreshData() {
    // The whole list is rebuilt from inquirylist on each call, with every JSON item converted by
    // JsonUtil into a XunpanModel.
    if (inquirylist == null) {
        inquirylist = new JSONArray();
    }
    listData.clear();
    try {
        int length = inquirylist.length();
        for (int i = 0; i < length; i++) {
            XunpanModel xunpanModel = JsonUtil.convertJsonToObj(inquirylist.get(i).toString(), XunpanModel.class);
            listData.add(xunpanModel);
        }
    } catch (JSONException e) {
        // A JSONException stops the conversion; items converted before it stay in listData, and
        // the adapter is still notified.
        e.getMessage();
    }
    xunPanAdapter.notifyAdapter();
    logger.e("wwwwwwww  " + listData.size());
}


private List<XunpanModel> getData() {
    List<XunpanModel> list = new ArrayList<>();
    try {
        int length = inquirylist.length();
        for (int i = 0; i < length; i++) {
            XunpanModel xunpanModel = JsonUtil.convertJsonToObj(inquirylist.get(i).toString(), XunpanModel.class);
            list.add(xunpanModel);
        }
    } catch (JSONException e) {
        e.getMessage();
    }
    return list;
}

/**
 * EventBus finds this handler by its method name and calls it on the main thread. Only
 * HISTORY_XUNPAN changes the badge: 0 hides it, 1 to 99 show the number, and larger counts show
 * "99+", so 150 appears as "99+".
 */
public void onEventMainThread(XunpanUnreadEvent xunpanUnreadEvent) {
    logger.e(xunpanUnreadEvent.getEvent() + "   " + xunpanUnreadEvent.getUnread());
    switch (xunpanUnreadEvent.getEvent()) {
        case HISTORY_XUNPAN:
            int unread = xunpanUnreadEvent.getUnread();
            if (unread == 0) {
                historySumLayourt.setVisibility(View.GONE);
            } else {
                historySumLayourt.setVisibility(View.VISIBLE);
                if (unread > 99) {
                    historySumTv.setText("99+");
                } else {
                    historySumTv.setText(String.valueOf(unread));
                }
            }
            break;
        default:
            break;
    }
}

@Override
public void onDestroy() {
    super.onDestroy();
    // Pairs with the sticky registration in onCreateView.
    EventBus.getDefault().unregister(this);
}

/**
 * Logger for the list-size and event debug output.
 */
public Logger logger = Logger.getLogger(FragmentXunpan.class);


}
