/*
 * Shows the user's point balance and lets them buy more points. After binding views, initdata
 * queues two requests: one fills the balance text and low-balance warning, the other fills the
 * level grid and shows the allowed payment rows. Picking an enabled grid item sets level and
 * fetches that level's points and price, which also sets point. The pay button sends level and
 * paytype to the pay endpoint and keeps the returned payno. mHandler reads a payment result map
 * and, on status 9000, opens the success screen with payno and point.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.PayResult;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.ForpayLevel;
import com.obtania.forummaoyt.model.WxResult;
import com.obtania.forummaoyt.ui.adapter.Gridviewadapter;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：积分中心
 */

public class BalanceActivity extends ParentActivity {
    ImageView back; //返回
    GridView gridView;
    TextView number; // 金额
    LinearLayout caution;//提示
    RelativeLayout addmoney; //去充值


    MyJsonObjectRequest jsonObjectRequest;
    RequestQueue requestQueue;
    RelativeLayout weixinpay, zhibaopay; // 微信支付宝
    CheckBox wxbox, zfbox; //单选框
    Button gotopay; //去充值按钮
    Gridviewadapter gridviewadapter;
    /**
     * Level string of the selected grid item; it stays null until an enabled item is picked. The
     * pay button refuses to send while it is null.
     */
    String level = null;
    TextView buypoints, payment_amount;//购买积分 支付金额
    /**
     * Order number from the pay response, passed to the success screen by mHandler.
     */
    String payno;
    /**
     * Total points for the selected level, taken from the price response and passed to the success
     * screen.
     */
    int point;

    /**
     * The only msg.what value mHandler acts on; every other value is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Preference key; the WeChat branch of the pay response stores "balance" under it.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";


    /**
     * Created on the main thread, so handleMessage runs there and may touch views and start
     * activities.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // msg.obj must be a Map<String, String> for this unchecked cast to work.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String payResultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    //  判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //充值成功
                        Intent intent = new Intent(BalanceActivity.this, BuyPointSucessActivity.class);
                        // On success, payno, point and the "balance" tag go to the success screen.
                        // This activity then finishes, so Back does not return to the purchase
                        // form.
                        intent.putExtra("payno", payno);
                        intent.putExtra("point", point);
                        intent.putExtra("tag", "balance");
                        startActivity(intent);
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // Status 6001 only shows a cancel toast. The form stays open with its
                        // selections, so the user can pay again.
                        Toast.makeText(BalanceActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                    } else {//支付失败

                        // Any other status is appended to the failure toast, so an unexpected code
                        // is visible to the user.
                        Toast.makeText(BalanceActivity.this, "支付失败" + resultStatus, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        // Views must be bound first, because initdata and addlistener use these fields.
        initview();
        initdata();
        addlistener();
        // Volley delivers responses later on the main thread, so this check sees the layout's own
        // visibility. It does not see the change made once the level response arrives. If the row
        // is visible, clicking it preselects WeChat pay (paytype 2).
        if (weixinpay.getVisibility() == View.VISIBLE) {
            weixinpay.performClick();
        }
    }

    private void addlistener() {

        //返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //微信
        weixinpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two checkboxes are kept mutually exclusive by hand. Each row sets its own
                // paytype and unchecks the other box.
                paytype = 2;
                wxbox.setChecked(true);
                zfbox.setChecked(false);
            }
        });

        //支付宝
        zhibaopay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paytype = 1;
                wxbox.setChecked(false);
                zfbox.setChecked(true);

            }
        });
        //去充值
        gotopay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within Util's fast-click window are dropped, so one tap sends at
                // most one pay request.
                if (Util.isFastClick()) {
                    return;
                }
                // paytype is checked before level. With neither chosen, only the payment-method
                // toast appears.
                if (paytype == -1) {
                    Toast.makeText(BalanceActivity.this, "请选择充值方式", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (level == null) {
                    Toast.makeText(BalanceActivity.this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.e("gopay", StringUtil.GOTO_PAY + "&level=" + level + "&paytype=" + paytype+"&pay_from=4");
                // The query carries token, level, paytype and a fixed pay_from=4. The token comes
                // from the application cache under USERTOKEN.
                MyStringObjectRequest gotopayrequests = new MyStringObjectRequest(StringUtil.GOTO_PAY + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" + level + "&paytype=" + paytype+"&pay_from=4", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(response);
                            // A response without "result" is ignored, and nothing is shown to the
                            // user.
                            if (jsonObject1.has("result")) {
                                try {
                                    int resultcode = jsonObject1.getInt("result");
                                    if (resultcode == 0) {
                                        if (jsonObject1.has("data")) {
                                            JSONObject jsonObject = jsonObject1.getJSONObject("data");
                                            // The server's own paytype picks the branch, not the
                                            // local paytype field.
                                            if (jsonObject.has("paytype")) {  //存在
                                                if ("2".equals(jsonObject.getString("paytype"))) {
                                                    WxResult wx = new Gson().fromJson(jsonObject.getJSONObject("retstring").toString(), WxResult.class);
                                                    // The "balance" marker is saved when the server
                                                    // returns WeChat data.
                                                    SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC, "balance");
                                                }
                                                if ("1".equals(jsonObject.getString("paytype"))) {
                                                    final String alijson = jsonObject.getString("retstring"); //支付宝参数
                                                    Runnable payRunnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    };
                                                    Thread payThread = new Thread(payRunnable);
                                                    payThread.start();
                                                }
                                                // payno goes both into the field read by mHandler
                                                // and into preferences under "payno".
                                                if (jsonObject.has("payno")) {
                                                    payno = jsonObject.getString("payno");
                                                    SharePreferencesUtil.getInstance().savaKeyValue("payno", payno);
                                                }
                                            }
                                        }

                                    } else {
                                        // A non-zero result shows the server's "message" text as a
                                        // toast.
                                        Toast.makeText(BalanceActivity.this, jsonObject1.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                HelperVolley.getInstance().getRequestQueue().add(gotopayrequests);


            }
        });


    }


    //请求数据
    private void initdata() {
        // Balance request; its response decides how the balance is shown and fills teamlist.
        MyStringObjectRequest balancerequest = new MyStringObjectRequest(StringUtil.BALANCE_URL + "&token=" +
                LocalApplication.cache.getAsString(USERTOKEN), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject1 = new JSONObject(response);
                    try {
                        Log.e("balance", jsonObject1.toString());
                        int resultcode = jsonObject1.getInt("result");
                        if (resultcode == 0) {
                            if (jsonObject1.has("data")) {
                                JSONObject jsonObject = jsonObject1.getJSONObject("data");
                                // leftpoints arrives as a string and is converted to an int here.
                                int number1 = Integer.valueOf(jsonObject.getString("leftpoints"));
                                // The cut-off is strict. For example, 801 hides the warning and
                                // uses dark text, while 800 shows the warning and red text.
                                if (number1 > 800) {
                                    caution.setVisibility(View.GONE);
                                    number.setTextColor(Color.parseColor("#333333"));
                                    number.setText(number1 + "");
                                } else {
                                    caution.setVisibility(View.VISIBLE);
                                    number.setText(number1 + "");
                                    number.setTextColor(Color.RED);
                                }

                                if (jsonObject.has("business")) {
                                    JSONObject jsonObject2 = jsonObject.getJSONObject("business");
                                    // The single "business" object is wrapped in a one-element
                                    // JSONArray before it is stored in teamlist.
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(jsonObject2);
                                    teamlist = jsonArray;
                                }
                            } else {
                                // A successful result without "data" clears teamlist.
                                teamlist = null;
                            }

                        } else {
                            // On a non-zero result, the message is shown only when present and
                            // non-empty.
                            if (jsonObject1.has("message")) {
                                if (!TextUtils.isEmpty(jsonObject1.getString("message"))) {
                                    Toast.makeText(BalanceActivity.this, jsonObject1.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error on the balance request closes the whole screen after the toast.
                Toast.makeText(BalanceActivity.this, "网络出错拉~", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(balancerequest);

        // Level request; it builds the purchase grid and decides which payment rows are shown.
        MyStringObjectRequest purchaseReminders = new MyStringObjectRequest(StringUtil.FORPAY_LEVEL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ForpayLevel forpayLevel = new Gson().fromJson(response.toString(), ForpayLevel.class);
                // The grid is built only when Gson returns an object whose result is 0.
                if (forpayLevel != null && forpayLevel.getResult() == 0) {
                    gridviewadapter = new Gridviewadapter(BalanceActivity.this, forpayLevel.getData().getPoint());
                    gridView.setAdapter(gridviewadapter);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Items whose enable is "0" only show a toast. Highlight, level and
                            // price stay as they were.
                            if ("0".equals(gridviewadapter.getList().get(position).getEnable())) {
                                Toast.makeText(BalanceActivity.this, "该选项不可选", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Marks the pressed position in the adapter and redraws, so only this
                            // item shows as selected.
                            gridviewadapter.setPresspoint(position);
                            gridviewadapter.notifyDataSetChanged();
                            // level is taken from the same point list that backs the adapter, so
                            // position indexes both.
                            level = forpayLevel.getData().getPoint().get(position).getLevel();
                            //获取充值积分和支付金额
                            MyStringObjectRequest pricesRequest = new MyStringObjectRequest(StringUtil.GETPAY_PRECE + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" + level, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        try {
                                            int resultcode = jsonObject.getInt("result");
                                            if (resultcode == 0) {
                                                if (jsonObject.has("data")) {
                                                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                                    //充值积分
                                                    if (jsonObject1.has("totalpoints")) {
                                                        // totalpoints is parsed as an int into point and
                                                        // also saved to preferences under "pointdone" as a
                                                        // string.
                                                        String totalpoint = jsonObject1.getString("totalpoints");
                                                        point = Integer.parseInt(totalpoint);
                                                        SharePreferencesUtil.getInstance().savaKeyValue("pointdone", String.valueOf(point));
                                                        String point1 = Util.FormatNumber(point) + "积分";
                                                        SpannableStringBuilder s = new SpannableStringBuilder();
                                                        s.append("充值积分：");
                                                        SpannableString span2 = new SpannableString(point1);
                                                        // Only the formatted number is coloured. The span
                                                        // length is that of Util.FormatNumber(point), so the
                                                        // trailing 积分 keeps the default colour.
                                                        span2.setSpan(new ForegroundColorSpan(Color.parseColor("#EE0000")), 0, Util.FormatNumber(point).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                                        s.append(span2);
                                                        buypoints.setText(s);
                                                    }
                                                    //支付金额
                                                    if (jsonObject1.has("totalprice")) {
                                                        String discount = "";
                                                        // A discount other than "1" is shown multiplied by
                                                        // ten. For example, "0.5" gives f = 0.5, and 0.5 *
                                                        // 10 prints as "（5.0折）". When discount is absent or
                                                        // "1", only the colon follows.
                                                        if (jsonObject1.has("discount") && !"1".equals(jsonObject1.getString("discount"))) {
                                                            String dis = jsonObject1.getString("discount");
                                                            Float f = Float.valueOf(dis);
                                                            discount = "（" + (f * 10) + "折）";
                                                        }
                                                        discount += "：";
                                                        // totalprice must be an integer string. The whole ￥
                                                        // string, symbol included, is coloured below.
                                                        String mone = "￥" + Util.FormatNumber(Integer.valueOf(jsonObject1.getString("totalprice")));
                                                        SpannableStringBuilder style = new SpannableStringBuilder();
                                                        style.append("支付金额" + discount);
                                                        SpannableString styless = new SpannableString(mone);
                                                        styless.setSpan(new ForegroundColorSpan(Color.parseColor("#EE0000")), 0, mone.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                                        style.append(styless);
                                                        payment_amount.setText(style);
                                                    }

                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                            HelperVolley.getInstance().getRequestQueue().add(pricesRequest);
                        }
                    });
                    // Simulates a click on the first item whose enable is "1". This runs the
                    // listener above, which selects it and fetches its price. If no item is
                    // enabled, nothing is selected.
                    for (int i = 0; i < forpayLevel.getData().getPoint().size(); i++) {
                        if ("1".equals(forpayLevel.getData().getPoint().get(i).getEnable())) {
                            gridView.performItemClick(gridView.getChildAt(i), i, gridView.getItemIdAtPosition(i));
                            break;
                        }
                    }

                    // Both rows are hidden first, then each typeid in the list reveals its row:
                    // "1" shows the Alipay row and "2" the WeChat row. If the list is null, both
                    // rows stay hidden.
                    weixinpay.setVisibility(View.GONE);
                    zhibaopay.setVisibility(View.GONE);
                    if (forpayLevel.getData().getPaytype() != null) {
                        for (ForpayLevel.Paytype paytype : forpayLevel.getData().getPaytype()) {
                            if ("1".equals(paytype.getTypeid())) {
                                zhibaopay.setVisibility(View.VISIBLE);
                            }

                            if ("2".equals(paytype.getTypeid())) {
                                weixinpay.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(purchaseReminders);
    }

    //获取控件
    private void initview() {
        back = (ImageView) findViewById(R.id.back);
        caution = (LinearLayout) findViewById(R.id.caution);
        number = (TextView) findViewById(R.id.number);
        gridView = (GridView) findViewById(R.id.gridview);
        weixinpay = (RelativeLayout) findViewById(R.id.wxpay);
        zhibaopay = (RelativeLayout) findViewById(R.id.zfbpay);
        buypoints = (TextView) findViewById(R.id.buypoints);
        payment_amount = (TextView) findViewById(R.id.payment_amount);
        gotopay = (Button) findViewById(R.id.gotopay);
        wxbox = (CheckBox) findViewById(R.id.wxcbox);
        zfbox = (CheckBox) findViewById(R.id.zfbcbox);
    }

    /**
     * -1 means no payment method is chosen yet. The row click handlers set 1 for Alipay and 2 for
     * WeChat.
     */
    int paytype = -1;
    /**
     * Holds the "business" object from the balance response as a one-element array, or null.
     */
    JSONArray teamlist = null;
}
