/*
 * Shows the current user's saved favorite posts in a pull-to-refresh list, loaded 20 at a time
 * from the favorites endpoint. A pull-down reloads page 1 into a new adapter; a pull-up bumps
 * nowpage and appends that page to the adapter's list. nowpage is rolled back when a later page
 * comes back empty or fails. Tapping a row opens NoteDescActivity with that post's tid.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.FavoratesModle;
import com.obtania.forummaoyt.ui.adapter.ColloctsAdpters;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.List;

public class CollectsActivity extends ParentActivity {

    RelativeLayout activitycollects;
    ImageView back;
    RelativeLayout titlelayout;
    TextView titletext;
    PullToRefreshListView mylist;
    TextView emptyText;
    ScrollView empty;
    // 当前的页数。
    int nowpage = 1;

    /**
     * Stays null until a non-empty page 1 arrives; later pages and row taps only act once it
     * exists.
     */
    ColloctsAdpters adpters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collects);

        // Views are bound before the first request so its callback can safely touch mylist.
        initView();
        initData(1);
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mylist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resets the counter before loading, so a successful response rebuilds the adapter
                // from page 1.
                nowpage = 1;
                initData(nowpage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request; initData's empty and error paths undo it.
                nowpage++;
                initData(nowpage);
            }
        });
        mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != adpters) {
                    // position counts the list's refresh header row, so the first favorite arrives
                    // as position 1 and maps to index 0.
                    String tid=adpters.getList().get(position-1).getTid();
                    Intent intent=new Intent(CollectsActivity.this,NoteDescActivity.class);
                    intent.putExtra("TID",tid);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData(final int page) {

        // Fixed page size of 20; the page number comes from the caller, not from nowpage.
        String url = "https://api.bbs.example/index.php?r=forum/GetFavoriteList&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&page=" + page + "&page_size=20";

        MyStringObjectRequest requestInfo = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The refresh indicator is closed before parsing, so it ends even if the response
                // carries no data.
                if (mylist.isRefreshing()) {
                    mylist.onRefreshComplete();
                }
                FavoratesModle fModel = new Gson().fromJson(s, FavoratesModle.class);
                if (1 == fModel.getResult()) {
                    if (null != fModel.getData() && null != fModel.getData().getList() && 0 !=
                            fModel.getData().getList().size()) {
                        // Page 1 always replaces the adapter, which discards any pages appended
                        // earlier.
                        if (page==1){
                            adpters = new ColloctsAdpters(CollectsActivity.this, fModel.getData().getList());
                            mylist.setAdapter(adpters);
                        }else {
                            if (null!=adpters){
                                // Later pages extend the adapter's own list; if no adapter exists
                                // yet, the page is dropped.
                                List<FavoratesModle.DataBean.ListBean> list = adpters.getList();
                                list.addAll(fModel.getData().getList());
                                adpters.setList(list);
                                adpters.notifyDataSetChanged();
                            }
                        }

                    } else if (page == nowpage && page > 1) {
                        nowpage--;
                    }
                } else if (null != fModel.getMsg()) {
                    Toast.makeText(CollectsActivity.this, fModel.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same rollback on network failure, guarded so that page 1 or a superseded request
                // leaves nowpage unchanged.
                if (page == nowpage && page > 1) {
                    nowpage--;
                }
                if (mylist.isRefreshing()) {
                    mylist.onRefreshComplete();
                }
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(requestInfo);
    }

    private void initView() {
        titletext = (TextView) findViewById(R.id.titletext);
        back = (ImageView) findViewById(R.id.back);
        titlelayout = (RelativeLayout) findViewById(R.id.titlelayout);
        mylist = (PullToRefreshListView) findViewById(R.id.my_list);
        emptyText = (TextView) findViewById(R.id.emptyText);
        empty = (ScrollView) findViewById(R.id.empty);
        activitycollects = (RelativeLayout) findViewById(R.id.activity_collects);
    }
}
