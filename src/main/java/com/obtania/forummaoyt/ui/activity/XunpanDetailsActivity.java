/*
 * Shows one inquiry and, when it is not yet bought, its coin price and a buy button. onCreate
 * reads the id, wires the back and buy buttons and calls getDetail. getDetail fills the text
 * views; when is_buy is not 1 it hides the contact and calls getCost, which stores cost and coins
 * in fields and shows the price and the button. The button compares those two fields: it either
 * opens the coin dialog or calls buy(), which on success calls getDetail again. Every request is
 * built by cookieRequest, which gives them one error handler, the cookie and the TAG that
 * onDestroy cancels.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 询盘详情: one inquiry of the inquiry centre (XunpanCenterFragment's recommended list, a push of
 * type 101). Extra "id" (int, the XunpanModel id). The inquiry routes ("?r=inquiry/...") answer
 * {"code":0, "data":{...}} and authenticate with the UC cookie.
 * <p>
 * A recommended inquiry is bought with coins before the buyer's contact is shown: the price and the
 * user's coins come from BUY_XUNPAN_COINS; with too few coins CommonDialogActivity (type 5) explains
 * how to get more, otherwise BUY_XUNPAN buys it and the detail is loaded again.
 */
public class XunpanDetailsActivity extends ParentActivity {

    /** Detail of one inquiry ("&id="); same host and cookie as StringUtil.GET_XUNPAN_LIST. */
    public static final String XUNPAN_DETAIL_URL = UtilString.DOMAINSNEW1 + "?r=inquiry/detail";
    /**
     * Set on every request by cookieRequest, so onDestroy can cancel all pending ones with one
     * call and no reply reaches the views of a finished screen.
     */
    private static final String TAG = "XunpanDetailsActivity";

    private int id;
    private TextView topicTv, timeTv, countryTv, contentTv, contactTv, costTv;
    private Button buyBt;
    private Dialog dialog;
    private RequestQueue requestQueue;
    /**
     * cost and coins are filled by getCost, each 0 when its key is missing; e.g. cost 20 with
     * coins 15 opens the coin dialog, while coins 20 buys.
     */
    private int cost;
    private int coins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xunpan_details);
        // Defaults to 0 when the extra is missing; it is appended to every URL as it is.
        id = getIntent().getIntExtra("id", 0);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Shown by getDetail and buy, and dismissed by their listeners or by the shared error
        // listener.
        dialog = ParentActivity.createLoadingDialog(this, "");
        topicTv = (TextView) findViewById(R.id.xunpan_details_topic);
        timeTv = (TextView) findViewById(R.id.xunpan_details_time);
        countryTv = (TextView) findViewById(R.id.xunpan_details_country);
        contentTv = (TextView) findViewById(R.id.xunpan_details_content);
        contactTv = (TextView) findViewById(R.id.xunpan_details_contact);
        costTv = (TextView) findViewById(R.id.xunpan_details_cost);
        buyBt = (Button) findViewById(R.id.xunpan_details_buy);
        findViewById(R.id.xunpan_details_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buyBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the values from the last getCost reply; nothing is refreshed before this
                // check.
                if (coins < cost) {
                    // 金币不足
                    Intent intent = new Intent(XunpanDetailsActivity.this, CommonDialogActivity.class);
                    intent.putExtra("type", 5);
                    startActivity(intent);
                } else {
                    buy();
                }
            }
        });
        // First load; buy() calls it again after a successful purchase.
        getDetail();
    }

    /**
     * Every request has a null body, an error listener that closes the loading dialog and shows a
     * network error, the UC cookie and TAG.
     */
    private MyJsonObjectRequest cookieRequest(String url, Response.Listener<JSONObject> listener) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(XunpanDetailsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // Read from the cache each time a request is built, so every request carries the cookie's
        // current value.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag(TAG);
        return request;
    }

    /**
     * A nonzero "code" shows "msg" and returns null; otherwise returns "data" (null when absent).
     */
    private JSONObject dataOf(JSONObject response) throws JSONException {
        // A reply without "code" passes as success; a non-numeric code makes getInt throw
        // JSONException, which the callers catch and print.
        if (response.has("code") && response.getInt("code") != 0) {
            if (response.has("msg")) {
                Toast.makeText(this, response.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        // optJSONObject also returns null when "data" is not an object, so callers stop just as
        // they do on an error code.
        return response.optJSONObject("data");
    }

    private void getDetail() {
        dialog.show();
        requestQueue.add(cookieRequest(XUNPAN_DETAIL_URL + "&id=" + id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before parsing, so the dialog closes even when dataOf returns null or
                // the JSON throws.
                dialog.dismiss();
                try {
                    JSONObject data = dataOf(response);
                    if (data == null) {
                        return;
                    }
                    topicTv.setText(data.optString("topic"));
                    timeTv.setText(data.optString("addtime"));
                    countryTv.setText(data.optString("country"));
                    // Only the content is rendered as HTML; optString gives "" for any missing
                    // key.
                    contentTv.setText(Html.fromHtml(data.optString("content")));
                    // A missing is_buy counts as 0, so the inquiry is treated as not bought.
                    if (data.optInt("is_buy", 0) == 1) {
                        // Bought (or the user's own inquiry): the buyer's contact, no price.
                        contactTv.setText(contactOf(data));
                        contactTv.setVisibility(View.VISIBLE);
                        costTv.setVisibility(View.GONE);
                        buyBt.setVisibility(View.GONE);
                    } else {
                        contactTv.setVisibility(View.GONE);
                        // The price is asked for only when the inquiry is not bought; the cost
                        // text and buy button stay as they were until that reply arrives.
                        getCost();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Builds one "label：value" line per non-empty field, in the fixed order name, company, email,
     * phone, with a newline only between lines; e.g. only buyer_company "x" and buyer_tel "123"
     * give "公司：x\n电话：123", and no fields give "".
     */
    private String contactOf(JSONObject data) {
        StringBuilder sb = new StringBuilder();
        String[][] fields = {{"buyer_name", "联系人："}, {"buyer_company", "公司："}, {"buyer_email", "邮箱："}, {"buyer_tel", "电话："}};
        for (String[] field : fields) {
            String value = data.optString(field[0]);
            if (!TextUtils.isEmpty(value)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(field[1]).append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Shows no loading dialog, because it runs inside getDetail's reply after that dialog is
     * dismissed.
     */
    private void getCost() {
        requestQueue.add(cookieRequest(UtilString.BUY_XUNPAN_COINS + "&id=" + id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = dataOf(response);
                    if (data == null) {
                        return;
                    }
                    cost = data.optInt("cost", 0);
                    coins = data.optInt("coins", 0);
                    // E.g. cost 20 and coins 15 read "确认该询盘需要20金币，您当前有15金币".
                    costTv.setText("确认该询盘需要" + cost + "金币，您当前有" + coins + "金币");
                    costTv.setVisibility(View.VISIBLE);
                    buyBt.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void buy() {
        dialog.show();
        requestQueue.add(cookieRequest(UtilString.BUY_XUNPAN + "&id=" + id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // Success here needs an explicit code 0; any other reply goes to dataOf, which
                    // shows "msg" only when the code is nonzero.
                    if (response.has("code") && response.getInt("code") == 0) {
                        Toast.makeText(XunpanDetailsActivity.this, "询盘确认成功", Toast.LENGTH_SHORT).show();
                        // The reload shows the contact and hides the price if the server now
                        // reports is_buy 1.
                        getDetail();
                    } else {
                        dataOf(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll(TAG);
    }
}
