/*
 * Lets a user who lacks points for a purchase intention buy a points recharge level and pay for
 * it. The intent supplies the balance, the points needed and the item id. onCreate calls
 * getOfIntent, findViews, initViews and initData in that order. initData loads the recharge levels
 * into a grid and then auto-selects the first enabled one. Each selection fetches that level's
 * total points and price, and the pay button posts an order using the chosen level and paytype.
 * The activity shares mPoint, paytype, point, payno and pointSelectList between these callbacks,
 * and mHandler turns a payment result message into a success screen or a toast.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.obtania.forummaoyt.bean.Point;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.WxResult;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LackPointsActivity extends ParentActivity {
    public static final String TAG = "LackPointsActivity";

    /**
     * Filled only by the initData response, which appends the levels without clearing the list
     * first; the grid adapter is given this same list instance.
     */
    private List<Point> pointList = new ArrayList<>();

    /**
     * Level the user last selected. It stays null until a grid item is clicked, and the pay button
     * refuses to proceed while it is null.
     */
    private Point mPoint;

    /**
     * These three String extras are read from the launching intent; leftpoints and points only
     * feed the explanatory text, while iid goes into the level-list and pay URLs.
     */
    private String leftpoints;
    private String points;
    private String iid;
    private String payno;
    /**
     * Total points returned by the price request for the selected level; it is passed to the
     * success screen as the "point" extra.
     */
    int point;

    private GridView leveGv;

    private TextView buyPointsTv;

    private TextView moneyTv;

    private TextView pointTailTv;

    private LevelAdapter adapter;

    /**
     * Holds at most one entry, keyed by level, because a new selection clears it before adding.
     * The adapter checks it to highlight the selected cell.
     */
    private HashMap<Integer, Point> pointSelectList = new HashMap<>();

    private Button goPayBt;

    private RequestQueue requestQueue;

    private ImageView backIv;

    private CheckBox aipayCb;
    private CheckBox wechatCb;

    private RelativeLayout aipayLayout;
    private RelativeLayout wechatLayout;

    /**
     * 0 means no payment method is chosen, 1 is set by the aipay row and 2 by the wechat row; the
     * value is sent as the paytype URL parameter.
     */
    private int paytype = 0;

    private Dialog pd;

    /**
     * Shared-preferences key under which "lack" is stored when a wechat order is created.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_points);
        getOfIntent();
        findViews();
        initViews();
        initData();
    }

    /**
     * Each extra may be absent, in which case the field is null and "null" appears in the text or
     * URL built from it.
     */
    private void getOfIntent() {
        Intent mIntent = getIntent();
        leftpoints = mIntent.getStringExtra("leftpoints");
        points = mIntent.getStringExtra("points");
        iid = mIntent.getStringExtra("iid");
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        pointTailTv = (TextView) findViewById(R.id.point_tail);
        leveGv = (GridView) findViewById(R.id.level);
        buyPointsTv = (TextView) findViewById(R.id.jife_tv);
        moneyTv = (TextView) findViewById(R.id.money_tv);
        goPayBt = (Button) findViewById(R.id.buy_points_bt);
        aipayLayout = (RelativeLayout) findViewById(R.id.zhifubao_layout);
        wechatLayout = (RelativeLayout) findViewById(R.id.weixin_layout);
        aipayCb = (CheckBox) findViewById(R.id.zhifubao_cb);
        wechatCb = (CheckBox) findViewById(R.id.weixin_cb);
    }

    private void initViews() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The text tells the user their current balance and the points this purchase intention
        // costs, in red, and asks them to recharge; after recharging the intention is confirmed
        // and the points are deducted.
        String jifentail = "您当前的余额为<font color='#ed0100'>"+leftpoints+"</font>积分，确认该条采购意向需要消费<font color='#ed0100'>"+points+"</font>积分，" +
                "请进行积分充值，充值后将确认该条采购意向，并扣除相应积分。";
        pointTailTv.setText(Html.fromHtml(jifentail));
        // The listener uses requestQueue and adapter, which initData assigns. This works only
        // because clicks (including the programmatic first-item click) happen after initData has
        // run and the adapter exists.
        leveGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mPoint = pointList.get(position);
                // Tapping the level that is already selected does nothing, so no duplicate price
                // request is sent.
                if (!pointSelectList.containsKey(mPoint.getLevel())) {
                    pointSelectList.clear();
                    pointSelectList.put(mPoint.getLevel(), mPoint);

                    String URI = StringUtil.GETPAY_PRECE + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&level=" +
                            mPoint.getLevel();
                    MyJsonObjectRequest GetTotalPrice = new MyJsonObjectRequest(URI, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    try {
                                        int result = jsonObject.getInt("result");
                                        if (result == 0) {
                                            JSONObject dataobject = jsonObject.getJSONObject("data");
                                            // A response with result 0 may carry totalpoints,
                                            // totalprice and discount independently; each label is
                                            // updated only for the keys present.
                                            if (dataobject.has("totalpoints")) {
                                                int totalpoints = dataobject.getInt("totalpoints");
                                                point = totalpoints;
                                                // Also persisted under "pointdone" so the value can
                                                // be read outside this activity.
                                                SharePreferencesUtil.getInstance().savaKeyValue("pointdone", String.valueOf(point));
                                                String pointstr = "<font color='#333333'>充值积分：</font><font color='#ed0100'>" +
                                                        Util.FormatNumber(totalpoints) + "</font><font color='#333333'> 积分</font>";
                                                buyPointsTv.setText(Html.fromHtml(pointstr));
                                            }
                                            if (dataobject.has("totalprice")) {
                                                int totalprice = dataobject.getInt("totalprice");
                                                if (dataobject.has("discount")) {
                                                    // The discount is compared as a string, so only
                                                    // exactly "1" takes the undiscounted branch.
                                                    // Otherwise it is parsed as a float and scaled by
                                                    // ten for the label; for example "0.8" gives 8.0 and
                                                    // the label "（8.0折）：".
                                                    if (!"1".equals(dataobject.getString("discount"))) {
                                                        String pricestr = "（" + Float.valueOf(dataobject.getString("discount")) * 10 + "折）：";
                                                        String moneystr = "<font color='#333333'>支付金额" + pricestr + "</font><font color='#ed0100'>￥" +
                                                                Util.FormatNumber(totalprice) + "</font>";
                                                        moneyTv.setText(Html.fromHtml(moneystr));
                                                    } else {
                                                        String moneystr = "<font color='#333333'>支付金额：</font><font color='#ed0100'>￥" +
                                                                Util.FormatNumber(totalprice) + "</font>";
                                                        moneyTv.setText(Html.fromHtml(moneystr));
                                                    }
                                                } else {
                                                    // If totalprice exists but discount is absent, the
                                                    // label is shown without any amount.
                                                    moneyTv.setText("支付金额：");
                                                }
                                            }
                                        } else {
                                            Toast.makeText(LackPointsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        UtilLog.e(TAG, e.getMessage());
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(LackPointsActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Cancelling the previous price request before adding the new one keeps a slow
                    // response for an earlier level from overwriting the labels of the current
                    // selection.
                    requestQueue.cancelAll("GetTotalPrice");
                    GetTotalPrice.setTag("GetTotalPrice");
                    requestQueue.add(GetTotalPrice);
                    // Redraws the grid so that getView picks up the new pointSelectList entry and
                    // highlights it.
                    adapter.notifyDataSetChanged();
                } else {
                    return;
                }
            }
        });

        goPayBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in order: a rapid repeat click, then a missing payment method,
                // then a missing level, then a disabled level (enable other than 1). Each one
                // stops with a toast before any request is built, except the repeat-click check,
                // which returns silently.
                if (Util.isFastClick()) {
                    return;
                }
                if (paytype == 0) {
                    Toast.makeText(LackPointsActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mPoint == null) {
                    Toast.makeText(LackPointsActivity.this, "请选择充值金额", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (1 != mPoint.getEnable()) {
                    Toast.makeText(LackPointsActivity.this, "该充值金额不可用", Toast.LENGTH_SHORT).show();
                    return;
                }

                int level = mPoint.getLevel();

                // pay_from is always 4 on this screen; the token is read from the application
                // cache on every click.
                String url = StringUtil.GO_PAY_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) +
                        "&iid=" + iid + "&level=" + level + "&paytype=" + paytype + "&pay_from=4";

                MyJsonObjectRequest goPay = new MyJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            int result = jsonObject.getInt("result");
                            if (result == 0) {
                                JSONObject dataobject = jsonObject.getJSONObject("data");
                                if (dataobject.has("retstring")) {
                                    dataobject.getString("retstring");
                                    if (1 == paytype) {
                                        Runnable payRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        };

                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();

                                    } else if (2 == paytype) {
                                        // For paytype 2, retstring must be a JSON object. If it is
                                        // a plain string, getJSONObject throws, the exception is
                                        // only logged, and the payno block below is skipped.
                                        WxResult result1 = new Gson().fromJson(dataobject.getJSONObject("retstring").toString(), WxResult.class);
                                        SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC, "lack");
                                    }
                                }
                                // payno is kept both in the field, which the handler puts into the
                                // success intent, and in shared preferences.
                                if (dataobject.has("payno")) {
                                    payno = dataobject.getString("payno");
                                    SharePreferencesUtil.getInstance().savaKeyValue("payno",payno);
                                }
                            } else {
                                Toast.makeText(LackPointsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            UtilLog.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(LackPointsActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
                    }
                });
                goPay.setTag("gopay");
                requestQueue.add(goPay);
            }
        });

        aipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the selected row clears both it and paytype; tapping the other row
                // switches to it and unchecks the first. At most one checkbox is therefore
                // checked, and paytype matches it.
                if (aipayCb.isChecked()) {
                    aipayCb.setChecked(false);
                    paytype = 0;
                } else {
                    paytype = 1;
                    aipayCb.setChecked(true);
                    wechatCb.setChecked(false);
                }
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wechatCb.isChecked()) {
                    wechatCb.setChecked(false);
                    paytype = 0;
                } else {
                    wechatCb.setChecked(true);
                    paytype = 2;
                    aipayCb.setChecked(false);
                }
            }
        });

        // Wechat starts out preselected, so paytype is 2 before the user touches anything. The
        // checkboxes are made non-clickable so that only the rows can change them, which keeps
        // paytype in step with the boxes.
        wechatLayout.performClick();
        wechatCb.setClickable(false);
        aipayCb.setClickable(false);


    }

    private void initData() {
        // requestQueue is first assigned here, after initViews has attached the listeners that use
        // it.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        String URI = StringUtil.POINT_LIST_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&id=" + iid;
        pd = ParentActivity.createLoadingDialog(this, "");
        pd.setCanceledOnTouchOutside(true);
        pd.show();
        // The user token is left out of the log.
        UtilLog.e(TAG, StringUtil.POINT_LIST_URL + "&id=" + iid);

        MyJsonObjectRequest getPointList = new MyJsonObjectRequest(URI, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The loading dialog is cancelled on every response, including non-zero
                        // results and responses that fail to parse.
                        pd.cancel();
                        UtilLog.e(TAG, jsonObject.toString());
                        try {
                            int result = jsonObject.getInt("result");
                            if (result == 0) {
                                if (jsonObject.has("data")) {
                                    // Without a "data" key nothing is shown. If data has no
                                    // "point" array, the JSONException is only logged.
                                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("point");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Point point = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), Point.class);
                                        pointList.add(point);
                                    }

                                    adapter = new LevelAdapter(pointList, LackPointsActivity.this);
                                    leveGv.setAdapter(adapter);

                                    // Select the first enabled level by default.
                                    if (null != pointList) {
                                        for (int j = 0; j < pointList.size(); j++) {
                                            if (1 == pointList.get(j).getEnable()) {
                                                leveGv.performItemClick(leveGv.getChildAt(j), j, leveGv.getItemIdAtPosition(j));
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(LackPointsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            UtilLog.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error the dialog is dismissed instead of cancelled, and the list
                // stays empty.
                pd.dismiss();
                Toast.makeText(LackPointsActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
            }
        });
        getPointList.setTag("getPointsList");
        requestQueue.add(getPointList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops pending callbacks from touching this activity's views after it
        // is destroyed.
        requestQueue.cancelAll("getPointsList");
        requestQueue.cancelAll("gopay");
        requestQueue.cancelAll("GetTotalPrice");
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Handles only messages whose what equals SDK_PAY_FLAG and whose obj is a Map of result
     * fields; every other what is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {

                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    UtilLog.e("HttpRe",resultStatus+ "   "+resultInfo);
                    UtilLog.e("HttpRe",resultInfo);
                    // On success it opens the success screen with payno, point and tag "lack",
                    // then finishes this screen so Back does not return to it. A status of 6001
                    // shows a cancel toast, and any other status shows a failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent buyintent = new Intent(LackPointsActivity.this, BuyPointSucessActivity.class);
                        buyintent.putExtra("payno",payno);
                        buyintent.putExtra("point",point);
                        buyintent.putExtra("tag","lack");
                        startActivity(buyintent);
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(LackPointsActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LackPointsActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * An inner class, so getView can read the activity's pointSelectList and resources. It wraps
     * the same list instance that initData fills.
     */
    class LevelAdapter extends BaseAdapter {

        private List<Point> pointList;
        private Context context;

        public LevelAdapter(List<Point> pointList1, Context context) {
            this.pointList = pointList1;
            this.context = context;
        }

        @Override
        public Object getItem(int position) {
            return pointList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is why initData can pass
            // getItemIdAtPosition(j) through unchanged.
            return position;
        }

        @Override
        public int getCount() {
            return pointList.size();
        }

        @Override
        public View getView(int postion, View view, ViewGroup viewGroup) {
            // Inflated rows are reused through their ViewHolder tag, so every branch below has to
            // set both the text and the colours, or a recycled cell would keep its old highlight.
            ViewHolder viewHolder = null;
            if (null == view) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_point_list, null);
                viewHolder.nameText = (TextView) view.findViewById(R.id.point_tv);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (pointList != null && pointList.size() != 0) {
                Point point = pointList.get(postion);

                // A non-zero giftpoint adds the bonus in parentheses. For example, point 1000 with
                // giftpoint 100 shows as 充值1000送(100)积分, with the numbers formatted by
                // Util.FormatNumber.
                if (point.getGiftpoint() != 0) {
                    viewHolder.nameText.setText("充值" + Util.FormatNumber(point.getPoint()) + "送(" + Util.FormatNumber(point.getGiftpoint()) + ")积分");
                } else {
                    viewHolder.nameText.setText("充值" + Util.FormatNumber(point.getPoint()) + "积分");
                }

                // The selected level gets white text on the yellow-bordered background; every
                // other level gets dark text on the gray border.
                if (pointSelectList.containsKey(point.getLevel())) {
                    viewHolder.nameText.setTextColor(getResources().getColor(R.color.white));
                    viewHolder.nameText.setBackgroundResource(R.drawable.buttomyellowborder);
                } else {
                    viewHolder.nameText.setTextColor(getResources().getColor(R.color.dialgtextblack));
                    viewHolder.nameText.setBackgroundResource(R.drawable.buttongrayboard);
                }

            }
            return view;
        }

        class ViewHolder {
            TextView nameText;
        }
    }

}
