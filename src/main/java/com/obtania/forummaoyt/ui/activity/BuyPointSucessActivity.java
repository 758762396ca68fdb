/*
 * Shows the outcome of a points purchase. The order number and point count arrive as intent
 * extras, the views are bound and wired, and then one status request asks the server whether that
 * order was paid. onCreate runs these steps in a fixed order because the request URL needs payno
 * and the response handler writes into the bound views. A paid status fills in the purchased
 * amount and posts a refresh event, while any other status switches the page into a failure state.
 * The pending request is cancelled by its tag when the activity is destroyed.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyPointSucessActivity extends ParentActivity {

    public static final String TAG = "BuyPointSucessActivity";

    private ImageView backIv;
    private TextView titleTv;
    private TextView pointTv;
    private Button historyBt;

    Button go_equiry;

    private RequestQueue requestQueue;

    /**
     * Order number from the "payno" extra, appended as-is to the status query in initData.
     */
    private String payno;
    /**
     * Point count from the "point" extra, 0 when the extra is absent; it is used only for the
     * display text once payment is confirmed.
     */
    private int point;
    private ImageView sucessIm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buypoint_success);
        getOfIntent();
        findViews();
        initViews();
        initData();
    }

    private void getOfIntent() {
        Intent intent = getIntent();
        payno = intent.getStringExtra("payno");
        point = intent.getIntExtra("point",0);
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        pointTv = (TextView) findViewById(R.id.jifen);
        historyBt = (Button) findViewById(R.id.history_bt);
        sucessIm = (ImageView) findViewById(R.id.success_logo);
        go_equiry=(Button) findViewById(R.id.go_enquiry);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title starts as the success text and is replaced with the failure text only if the
        // server reports an unpaid status.
        titleTv.setText("充值成功");
        historyBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the balance screen with "tag" set to "jifen" and closes this page so back
                // does not return here.
                Intent intent = new Intent(BuyPointSucessActivity.this, Balance1Activity.class);
                intent.putExtra("tag", "jifen");
                startActivity(intent);
                finish();
            }
        });

        go_equiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users whose cached "userType" is "1" also get the "isOrder" flag; both branches
                // open MaoytActivity at index 1 and then finish this page.
                if ("1".equals(LocalApplication.cache.getAsString("userType"))) {
                    startActivity(new Intent(BuyPointSucessActivity.this, MaoytActivity.class).putExtra("index", 1).putExtra("isOrder", true));
                } else {
                    startActivity(new Intent(BuyPointSucessActivity.this, MaoytActivity.class).putExtra("index", 1));
                }
                finish();
            }
        });

        // The enquiry button shows only when the launching intent carries "tag" equal to
        // "balance"; with no tag extra, equals returns false and the button stays hidden.
        if ("balance".equals(getIntent().getStringExtra("tag"))){
            go_equiry.setVisibility(View.VISIBLE);
        } else go_equiry.setVisibility(View.GONE);
    }

    private void initData() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Status query for this order, built from the cached user token and payno.
        String url = StringUtil.PAY_STATUS_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&payno=" + payno;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    // A result of 0 means the query succeeded, and paystatus inside data then
                    // decides the outcome: 1 is paid and any other value is a failure. A non-zero
                    // result only toasts the server's message and leaves the page as laid out.
                    int re = jsonObject.getInt("result");
                    if (re == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        int paystatus = data.getInt("paystatus");
                        if (1 == paystatus) {
                            // Posts a ToflushMainactivitydata event with argument 2 on the default
                            // EventBus, and only for a confirmed payment.
                            EventBus.getDefault().post(new ToflushMainactivitydata(2));
                            // The formatted point count is rendered red and followed by a grey
                            // unit label, and the next line parses it as HTML.
                            String tx = "您已成功购买<font color='#ed0100'>" + Util.FormatNumber(point) + "</font><font color='#666666'> 积分</font>";
                            pointTv.setText(Html.fromHtml(tx));
                        } else {
                            pointTv.setText("充值失败");
                            titleTv.setText("充值失败");
                            sucessIm.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(BuyPointSucessActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Missing or mistyped keys end in this log line and leave the views as
                    // initially laid out.
                    UtilLog.e(TAG, e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(BuyPointSucessActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets onDestroy cancel this request, so Volley does not deliver its callback
        // after the activity is gone.
        jsonObjectRequest.setTag("Paystatus");
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll("Paystatus");
    }
}
