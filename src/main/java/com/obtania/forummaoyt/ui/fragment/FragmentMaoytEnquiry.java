/*
 * Keeps one list of JSON rows filled by paged Volley requests. Tab clicks, the search result, the
 * return from a detail screen and pull-down all go through load(1). That call cancels requests
 * still pending and, once a successful answer arrives, replaces the rows. Reaching the last row
 * calls load(page + 1), which appends. The fields lable, keyword, page, maxPage and loading are
 * shared by these paths and the response callbacks. onDestroyView cancels whatever is still
 * pending.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.EnquiryDetailActivity;
import com.obtania.forummaoyt.ui.activity.MaoytQueryActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旺站询盘中心: page 1 of MaoytActivity, the inquiries the seller's site received. Two lists, as
 * the inquiry screens count them: inquiries (lable 1) and purchase intentions (lable 0). Pages of
 * the trade API (token; {"result":0,"data":{"list":[...],"max_page":n}}) are loaded as the list
 * reaches its end; pulling down reloads page 1. The search (MaoytQueryActivity) filters by a
 * keyword until the other tab is chosen. A row opens EnquiryDetailActivity; coming back reloads,
 * because reading, handing on or refusing changes the list.
 */
public class FragmentMaoytEnquiry extends Fragment implements View.OnClickListener {

    /** Inquiry list ("&lable&page", optional "&keyword"); the trade API family of StringUtil. */
    public static final String INQUIRY_LIST_URL = UtilString.DOMAINSNEW1 + "?r=app/inquirylist";
    /**
     * Every request carries this tag, so cancelAll can drop them both on a reload and when the
     * view goes away.
     */
    private static final String TAG = "FragmentMaoytEnquiry";
    private static final int REQUEST_QUERY = 1;
    private static final int REQUEST_DETAIL = 2;

    private TextView inquiryTab, purchaseTab, searchTv, emptyTv;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * The adapter reads this list directly. It changes only inside the response callback, which
     * Volley delivers on the main thread, and each change is followed by notifyDataSetChanged.
     */
    private final List<JSONObject> listData = new ArrayList<>();
    private EnquiryAdapter adapter;
    /**
     * 1 shows inquiries and 0 purchase intentions. The value is sent as is in the url and to the
     * detail screen.
     */
    private int lable = 1;
    /**
     * Empty means no filter. switchTab clears it, so a new tab starts unfiltered.
     */
    private String keyword = "";
    /**
     * page is the last page loaded successfully, and maxPage is the server's page count. More is
     * loaded only while page < maxPage.
     */
    private int page = 1;
    private int maxPage = 1;
    /**
     * onScroll fires many times while the last row is visible; this flag keeps it from queuing the
     * same next page again and again.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maoyt_enquiry, container, false);
        inquiryTab = (TextView) view.findViewById(R.id.maoyt_enquiry_tab_inquiry);
        purchaseTab = (TextView) view.findViewById(R.id.maoyt_enquiry_tab_purchase);
        searchTv = (TextView) view.findViewById(R.id.maoyt_enquiry_search);
        emptyTv = (TextView) view.findViewById(R.id.maoyt_enquiry_empty);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.maoyt_enquiry_refresh);
        listView = (ListView) view.findViewById(R.id.maoyt_enquiry_list);
        inquiryTab.setOnClickListener(this);
        purchaseTab.setOnClickListener(this);
        searchTv.setOnClickListener(this);

        adapter = new EnquiryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes listData directly; no header or footer rows are added to this
                // ListView, so the two stay aligned.
                JSONObject item = listData.get(position);
                Intent intent = new Intent(getActivity(), EnquiryDetailActivity.class);
                intent.putExtra("IID", item.optString("iid"));
                intent.putExtra("lable", lable);
                startActivityForResult(intent, REQUEST_DETAIL);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen: the next page, if there is one.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !loading && page < maxPage) {
                    // For example, with page 2 of max_page 3 loaded, load(3) runs. Once page
                    // equals maxPage, no further loads start.
                    load(page + 1);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads page 1 with the current tab and keyword.
                load(1);
            }
        });
        // The tab colours and the search label are set before the first load, so they match the
        // state the request is built from.
        showTab();
        load(1);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.maoyt_enquiry_tab_inquiry:
                switchTab(1);
                break;
            case R.id.maoyt_enquiry_tab_purchase:
                switchTab(0);
                break;
            case R.id.maoyt_enquiry_search:
                startActivityForResult(new Intent(getActivity(), MaoytQueryActivity.class), REQUEST_QUERY);
                break;
            default:
                break;
        }
    }

    private void switchTab(int newLable) {
        // Tapping the tab already shown neither clears the keyword nor reloads.
        if (lable == newLable) {
            return;
        }
        lable = newLable;
        keyword = "";
        showTab();
        load(1);
    }

    private void showTab() {
        int selected = ContextCompat.getColor(getActivity(), R.color.green_3CA860);
        int normal = ContextCompat.getColor(getActivity(), R.color.textblack);
        inquiryTab.setTextColor(lable == 1 ? selected : normal);
        purchaseTab.setTextColor(lable == 0 ? selected : normal);
        // The search box shows the active keyword, or the hint string when there is none.
        searchTv.setText(TextUtils.isEmpty(keyword) ? getString(R.string.ui_start_enquiry_search) : keyword);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_QUERY:
                // MaoytQueryActivity always answers RESULT_CANCELED with a BUNDLE; its back
                // button sends the text "null", which keeps the current search.
                if (data != null && data.getBundleExtra("BUNDLE") != null) {
                    String query = data.getBundleExtra("BUNDLE").getString("QUERYCONTENT");
                    // An empty query or the text "null" leaves the keyword and the rows unchanged.
                    if (!TextUtils.isEmpty(query) && !"null".equals(query)) {
                        keyword = query;
                        showTab();
                        load(1);
                    }
                }
                break;
            case REQUEST_DETAIL:
                // Returning from the detail screen reloads page 1 whatever the resultCode is.
                load(1);
                break;
            default:
                break;
        }
    }

    /**
     * Loads page pageIndex; page 1 replaces the rows, later pages are appended.
     */
    private void load(final int pageIndex) {
        if (pageIndex == 1) {
            // A reload replaces the rows: an answer still on its way is no longer wanted.
            HelperVolley.getInstance().getRequestQueue().cancelAll(TAG);
        }
        // Set before the request is queued, so the scroll listener cannot start a second load
        // meanwhile.
        loading = true;
        String url = INQUIRY_LIST_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN)
                + "&lable=" + lable + "&page=" + pageIndex;
        if (!TextUtils.isEmpty(keyword)) {
            try {
                // The keyword is URL-encoded as UTF-8, e.g. "a b" becomes "a+b", so spaces and
                // non-ASCII text survive in the query.
                url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not reached in
                // practice; if it were, the request would go out without a keyword.
                e.printStackTrace();
            }
        }
        // Captures the tab at send time, so the response can tell whether the user has since
        // switched tabs.
        final int requestLable = lable;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The flag and the spinner are reset before the tab check, so a dropped answer
                // neither leaves the spinner running nor blocks paging.
                loading = false;
                refreshLayout.setRefreshing(false);
                // An answer for the tab that is no longer shown is dropped.
                if (requestLable != lable) {
                    return;
                }
                try {
                    // A non-zero result shows the server's msg and leaves the rows, page and
                    // maxPage as they were.
                    if (response.getInt("result") != 0) {
                        Toast.makeText(getActivity(), response.optString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    // page advances only on success, so a failed page N+1 is requested again the
                    // next time the list is scrolled to its end. A missing max_page defaults to
                    // this page, which stops further paging.
                    page = pageIndex;
                    maxPage = data.optInt("max_page", pageIndex);
                    // Old rows are cleared only when a successful page-1 answer arrives, so they
                    // stay visible until their replacement is ready.
                    if (pageIndex == 1) {
                        listData.clear();
                    }
                    JSONArray list = data.optJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, so getView always
                            // gets a non-null row.
                            if (item != null) {
                                listData.add(item);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The empty label reflects the list after this update, including a page 1 that
                    // came back with no rows.
                    emptyTv.setVisibility(listData.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the loading flag is reset so scrolling can retry. getActivity is
                // checked because the fragment may already be detached when the error arrives.
                loading = false;
                refreshLayout.setRefreshing(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.setTag(TAG);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending callbacks are cancelled so they cannot touch views that no longer exist. loading
        // is reset so a recreated view can load again.
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG);
        loading = false;
    }

    private class EnquiryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and every field below is set on each call, so a reused row never
            // shows another inquiry's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.maoyt_enquiry_item, parent, false);
            }
            JSONObject item = listData.get(position);
            TextView subject = (TextView) convertView.findViewById(R.id.maoyt_enquiry_item_subject);
            TextView buyer = (TextView) convertView.findViewById(R.id.maoyt_enquiry_item_buyer);
            TextView time = (TextView) convertView.findViewById(R.id.maoyt_enquiry_item_time);
            subject.setText(item.optString("subject"));
            String country = item.optString("country");
            // A buyer X with country Y reads "X (Y)"; with no country, only X is shown.
            buyer.setText(TextUtils.isEmpty(country) ? item.optString("buyer") : item.optString("buyer") + " (" + country + ")");
            time.setText(item.optString("addtime"));
            // Unread rows ("isread" "0") are bold, as in the other inquiry lists.
            subject.setTypeface(Typeface.defaultFromStyle("0".equals(item.optString("isread")) ? Typeface.BOLD : Typeface.NORMAL));
            return convertView;
        }
    }
}
