/*
 * Lists the user's inquiry red packets page by page in a RecyclerView, under a header showing how
 * many are usable and when the nearest one expires. initData loads page 1, rebuilds hongbaoList
 * and resets the paging state. Swipe-down reaches initData through mHandler after a short delay,
 * and reaching the bottom calls addMore, which requests the next page and appends it. page and
 * flag are the shared paging state: addMore increments page before sending and rolls it back on
 * failure, and flag stops further bottom loads once a page comes back empty. Leaving the screen
 * sets result code 124.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.HongBao;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.ui.adapter.HongBaoAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包列表
 */
public class HongBaoActivity extends ParentActivity {
    private ImageView backIv;
    private TextView totalTv;
    private TextView dateTv;
    private HongBaoAdapter adapter;

    /**
     * The adapter is built on this same list object, so initData and addMore edit it in place.
     */
    private List<HongBao> hongbaoList;
    private RecyclerView v_recyclerview;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Number of the last page requested; initData resets it to 1.
     */
    private int page = 1;
    /**
     * Set once a next-page request returns an empty list. While it is set, reaching the bottom
     * only shows a toast, and initData clears it.
     */
    private boolean flag = false;

    /**
     * Message code that mHandler handles to run the delayed reload.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, so
     * handleMessage runs on the UI thread and may touch the views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    initData();
                    // The spinner is turned off right after the request is queued, not when its
                    // response arrives.
                    mSwipeLayout.setRefreshing(false);
                    break;

            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);
        findViews();
        initViews();
        initData();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        totalTv = (TextView) findViewById(R.id.total_tv);
        dateTv = (TextView) findViewById(R.id.date_out_tv);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        v_recyclerview = (RecyclerView) findViewById(R.id.v_recyclerview);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 124 is also returned by the back key in onKeyDown.
                setResult(124);
                finish();
            }
        });

        //下拉刷新
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Delays the reload by 600 ms; the message reaches initData through mHandler.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.backgroundcolor,
                R.color.titlegreen);


        // A one-column staggered grid lays the items out as a plain vertical list.
        v_recyclerview.setLayoutManager(new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL));
        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                if (flag == true) {
                    Toast.makeText(HongBaoActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                } else {
                    addMore();
                }
            }
        });

        // The list and adapter exist before initData runs, because onCreate calls initViews first.
        hongbaoList = new ArrayList<HongBao>();
        adapter = new HongBaoAdapter(this,hongbaoList);
        v_recyclerview.setAdapter(adapter);
    }

    private void initData() {
        // Resetting page and flag here lets bottom loading resume after a refresh, even if an
        // earlier page came back empty.
        page = 1;
        flag = false;
        String url = UtilString.GET_REDENVELOPE_LIST +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&page=" + 1;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.getInt("result");
                    // Only result 1 counts as success; any other value shows the server's msg text
                    // as a toast.
                    if (1 == result) {
                        if (object.has("data")) {
                            JSONObject job = object.getJSONObject("data");
                            if (job.has("total")) {
                                // The total is embedded in HTML font tags so that Html.fromHtml
                                // colors the number differently from the surrounding text.
                                String totalString = "<font color='#343434'>当前可用询盘红包数：</font><font color='#FE0100'>" + job.getInt("total") + "</font><font color='#343434'>个</font>";
                                totalTv.setText(Html.fromHtml(totalString));
                            }
                            if (job.has("last_expiry")) {
                                String lastExpiry = job.getString("last_expiry");
                                if(!TextUtils.isEmpty(lastExpiry)) {
                                    // last_expiry is formatted by HelperDate as "yyyy-MM-dd
                                    // HH:mm:ss". The part before the space is split on "-" into
                                    // year, month and day, which fill the 年, 月 and 日 slots of the
                                    // label.
                                    String expiryDate = HelperDate.timeStamp2Date(lastExpiry, "yyyy-MM-dd HH:mm:ss");
                                    String dateString = expiryDate.split(" ")[0];
                                    dateTv.setText(Html.fromHtml("<font color='#999999'>最近一个询盘红包将于</font><font color='#FF7878'>" +
                                            dateString.split("-")[0] + "年" + dateString.split("-")[1] + "月" + dateString.split("-")[2] + "日" +
                                            "</font><font color='#999999'>过期失效</font>"));
                                }else {
                                    // An empty last_expiry shows zeros for year, month and day.
                                    dateTv.setText(Html.fromHtml("<font color='#999999'>最近一个询盘红包将于</font><font color='#FF7878'>0年0月0日</font><font color='#999999'>过期失效</font>"));
                                }
                            }

                            if (job.has("list")) {
                                JSONArray listArr = job.getJSONArray("list");
                                if (listArr.length() == 0) {
                                    // An empty first page still clears rows left from an earlier
                                    // load before telling the user there are no packets.
                                    hongbaoList.clear();
                                    adapter.notifyAdapter();
                                    Toast.makeText(HongBaoActivity.this, "你还没有红包", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Rows are replaced rather than appended, because this method
                                    // always loads page 1.
                                    hongbaoList.clear();
                                    for (int i = 0; i < listArr.length(); i++) {
                                        HongBao hongBao = JsonUtil.convertJsonToObj(
                                                listArr.getJSONObject(i), HongBao.class);
                                        hongbaoList.add(hongBao);
                                    }
                                    adapter.notifyAdapter();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HongBaoActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse error leaves the list and the header as they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure leaves the existing rows in place and does not change page.
                Toast.makeText(HongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void addMore() {
        // page is advanced before the request is sent and is undone below if the server rejects
        // the request or the network fails.
        page += 1;
        String url = UtilString.GET_REDENVELOPE_LIST +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&page=" + page;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.getInt("result");
                    if (1 == result) {
                        if (object.has("data")) {
                            JSONObject job = object.getJSONObject("data");

                            if (job.has("list")) {
                                JSONArray listArr = job.getJSONArray("list");
                                // An empty page sets flag and leaves page advanced; flag keeps
                                // further bottom loads from running until initData resets both.
                                if (listArr.length() == 0) {
                                    flag = true;
                                    Toast.makeText(HongBaoActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
                                } else {
                                    for (int i = 0; i < listArr.length(); i++) {
                                        HongBao hongBao = JsonUtil.convertJsonToObj(
                                                listArr.getJSONObject(i), HongBao.class);
                                        hongbaoList.add(hongBao);
                                    }
                                    // Passes hongbaoList, the list the adapter was built with,
                                    // then notifies it of a full data change.
                                    adapter.setmDatas(hongbaoList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        // Rolls back the increment so the same page is requested on the next
                        // bottom load.
                        page -= 1;
                        Toast.makeText(HongBaoActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same rollback as a rejected response, so a failed page is retried when the user
                // reaches the bottom again.
                page -= 1;
                Toast.makeText(HongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same result code as the back icon.
            setResult(124);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
