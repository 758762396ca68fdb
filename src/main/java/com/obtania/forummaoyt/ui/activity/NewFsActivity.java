/*
 * Lists the signed-in user's friend verification requests and reloads them when a detail screen
 * reports a change. initViews creates the loading dialog and an adapter bound to the
 * verificationNews list, and disables pull-to-refresh. initData then fetches the list,
 * authenticated by values from LocalApplication.cache. It refills that same list in place and
 * switches between the list and an empty-state text. Tapping a row opens MemberDescActivity for
 * result. A return of 1001 for request 1000 runs initData again. onDestroy cancels the tagged
 * request and dismisses the dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.VerificationNews;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.VerificationNewsAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFsActivity extends ParentActivity {
    private LinearLayout backLayout;
    private TextView titleTv;
    private PullToRefreshListView pullToRefresh;
    private RequestQueue requestQueue;
    /**
     * The adapter holds this same instance. It is therefore cleared and refilled, never
     * reassigned, and the click handler indexes it with i - 1.
     */
    private ArrayList<VerificationNews> verificationNews;
    private VerificationNewsAdapter verificationNewsAdapter;
    private TextView tailTv;
    /**
     * Created in initViews and shown around each load; onDestroy dismisses it and sets it to null.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewfs);
        findViews();
        initViews();
        // initData needs the dialog and requestQueue that initViews sets up.
        initData();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        tailTv = (TextView) findViewById(R.id.no_message_tali);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this,"");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleTv.setText("新朋友");
        verificationNews = new ArrayList<>();
        verificationNewsAdapter = new VerificationNewsAdapter(this, verificationNews);
        // Both pull directions are disabled; the list is loaded only through initData.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        initPullToRefresh();
        // A plain white selector, so tapped rows show no default highlight.
        Drawable drawable = getResources().getDrawable(R.color.white);
        pullToRefresh.getRefreshableView().setSelector(drawable);
        pullToRefresh.setAdapter(verificationNewsAdapter);
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // positions are offset by one for the pull-to-refresh header
                Intent intent = new Intent(NewFsActivity.this, MemberDescActivity.class);
                // For example, tapping the first data row gives i = 1, which reads element 0.
                intent.putExtra("uid", verificationNews.get(i - 1).getFuid());
                intent.putExtra("verfy", verificationNews.get(i - 1).getStatus());
                intent.putExtra("verfymessage", verificationNews.get(i - 1).getNote());

                // Request code 1000 is matched in onActivityResult to decide whether to reload.
                intent.putExtra("from", "NewFsActivity");
                startActivityForResult(intent,1000);

            }
        });


    }

    private void initPullToRefresh() {
        // The first proxy covers both header and footer, and the second covers only the footer, so
        // the footer labels below override the ones set here.
        ILoadingLayout headLoadingLayout = pullToRefresh.getLoadingLayoutProxy(true, true);
        headLoadingLayout.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        headLoadingLayout.setRefreshingLabel("正在载入中...");// 刷新时
        headLoadingLayout.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示
        ILoadingLayout footLoadingLayout = pullToRefresh.getLoadingLayoutProxy(false, true);
        footLoadingLayout.setPullLabel("上拉加载信息...");
        footLoadingLayout.setRefreshingLabel("正在载入中...");
        footLoadingLayout.setReleaseLabel("放开刷新信息...");

    }

    private void initData() {
        // The dialog is not shown once the activity is closing; both callbacks use the same guard
        // before dismissing it.
        if (!isFinishing()) {
            dialog.show();
        }
        // The auth token and ec_uid go in as query parameters. A cached USER object must exist,
        // because getEc_uid is called on the cast result directly.
        String url = "https://api.board.example/index.php?r=userProfile/FriendVerifyList" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.has("result")) {
                        // getString turns a numeric result into text, so both 1 and "1" count as
                        // success.
                        if ("1".equals(jsonObject.getString("result"))) {
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // Cleared in place so the adapter keeps pointing at the refilled
                                // list.
                                if (verificationNews != null) {
                                    verificationNews.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    // This local shadows the field, which is why the next line
                                    // qualifies it with NewFsActivity.this.
                                    VerificationNews verificationNews = JsonUtil.convertJsonToObj(jsonObject1, VerificationNews.class);
                                    NewFsActivity.this.verificationNews.add(verificationNews);
                                }

                                // An empty array hides the list and shows tailTv. A success
                                // without "data" changes neither the list nor the visibility.
                                if (NewFsActivity.this.verificationNews == null || NewFsActivity.this.verificationNews.size() == 0) {
                                    pullToRefresh.setVisibility(View.GONE);
                                    tailTv.setVisibility(View.VISIBLE);
                                } else {
                                    verificationNewsAdapter.notifyDataSetChanged();
                                    pullToRefresh.setVisibility(View.VISIBLE);
                                    tailTv.setVisibility(View.GONE);
                                }

                            }
                        } else {
                            // A non-1 result toasts the server's "msg". A response without
                            // "result" does nothing.
                            Toast.makeText(NewFsActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failure only closes the dialog; the list keeps whatever it showed before.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        myStringObjectRequest.setTag("getVerfyList");
        requestQueue.add(myStringObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the tag set in initData stops a pending response from reaching this
        // activity after it is destroyed.
        requestQueue.cancelAll("getVerfyList");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads only when MemberDescActivity finishes with result 1001 for request
        // 1000.
        if(requestCode==1000&&1001==resultCode){

            initData();
        }

    }
}
