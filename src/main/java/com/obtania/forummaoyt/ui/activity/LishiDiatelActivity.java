/*
 * Shows the detail of one inquiry record: it fetches the record by the "id" intent extra with the
 * cached user token, then fills a buyer header, a product row and a message list. onCreate calls
 * initView before initData because the response callback writes into the views that initView looks
 * up. The request goes onto the shared Volley queue, and its listeners run later on the main
 * thread. A non-zero result toasts the server's message, while network errors leave the screen as
 * initView set it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiDiaelModle;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LishiDialeAdapter;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LishiDiatelActivity extends ParentActivity {


    ListView chatlist;
    TextView textView;
    TextView buyeremail;
    TextView buyername;
    TextView buyercompany;
    TextView buyerip;
    TextView mobile;
    TextView productname;
    LinearLayout buyermessage;
    LinearLayout productlinearlayout;

    LinearLayout outlayout;

    SimpleDraweeView useravator;
    SwipeRefreshLayout idswipely;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lishi_diatel);
        initView();
        initData();
    }

    private void initData() {
        // The token comes from the application cache under the USERTOKEN key and the record id
        // from the launching intent; either one, if missing, is appended as the text "null" by
        // string concatenation.
        String lishidiaelurl = StringUtil.LISHIDIATEL_URL+"&token="+ LocalApplication.cache.getAsString(ParentActivity.USERTOKEN)+"&id="+getIntent().getStringExtra("id");
        MyJsonObjectRequest lishiRequest = new MyJsonObjectRequest(lishidiaelurl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only result 0 counts as success and any other value shows the server's
                    // message; a success without a data object leaves the screen unchanged.
                    if (response.getInt("result") == 0) {
                        if (response.has("data")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // Gson maps the data object onto LishiDiaelModle, and everything below
                            // reads either its inquiry info or its product info part.
                            LishiDiaelModle lishiDiaelModle = new Gson().fromJson(jsonObject.toString(), LishiDiaelModle.class);
                            String sendername = lishiDiaelModle.getInquiry_info().getSendername();
                            String sendermail = lishiDiaelModle.getInquiry_info().getSendermail();
                            if (!TextUtils.isEmpty(sendername)) {
                                textView.setText("消息(" + sendername + ")");
                                buyername.setText(sendername);
                                if (TextUtils.isEmpty(sendermail) || sendermail.equals("default_sender@company.example")) {
                                    buyeremail.setVisibility(View.GONE);
                                } else {
                                    buyeremail.setText(sendermail);
                                }
                            } else {
                                buyername.setVisibility(View.GONE);
                                if (TextUtils.isEmpty(sendermail) || sendermail.equals("default_sender@company.example")) {
                                    buyeremail.setVisibility(View.GONE);
                                    textView.setText("消息");
                                } else {
                                    textView.setText("消息(" + sendermail.split("@")[0] + ")");
                                    buyeremail.setText(sendermail);
                                }
                            }

                            // The IP and phone rows are hidden when their values are empty rather
                            // than shown blank.
                            if (TextUtils.isEmpty(lishiDiaelModle.getInquiry_info().getIp())) {
                                buyerip.setVisibility(View.GONE);
                            } else {
                                buyerip.setText(lishiDiaelModle.getInquiry_info().getIp());
                            }
                            if (TextUtils.isEmpty(lishiDiaelModle.getInquiry_info().getSenderphone())) {
                                mobile.setVisibility(View.GONE);
                            } else {
                                mobile.setText(lishiDiaelModle.getInquiry_info().getSenderphone());
                            }
                            // Without product info the whole product row is hidden. With it, the
                            // picture URL is loaded into the drawee view and the product name is
                            // drawn blue and underlined.
                            if (lishiDiaelModle.getProduct_info() != null) {

                                useravator.setImageURI(Uri.parse(lishiDiaelModle.getProduct_info().getPic_url()));
                                productname.setText(lishiDiaelModle.getProduct_info().getName());
                                productname.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                                productname.setTextColor(Color.BLUE);
                                productname.getPaint().setAntiAlias(true);//抗锯齿
                            } else {
                                productlinearlayout.setVisibility(View.GONE);
                            }


                            List<LishiDiaelModle.Message> messages = lishiDiaelModle.getInquiry_info().getMessage();
                            if (messages != null) {
                                // An explicit Iterator lets entries be removed during the walk;
                                // removing from the list inside a for-each loop would throw
                                // ConcurrentModificationException. Messages whose content equals
                                // one of the two fixed status strings are dropped, so 5 messages
                                // with 2 such entries leave 3 rows.
                                for (Iterator<LishiDiaelModle.Message> it = messages.iterator(); it.hasNext(); ) {
                                    LishiDiaelModle.Message value = it.next();
                                    if (value.getContent().equals("seller online") || value.getContent().equals("浏览了你的站点")) {
                                        it.remove();
                                    }
                                }
                            }

                            // If no messages came back or all were filtered out, no adapter is set
                            // and the list stays empty.
                            if (messages != null && messages.size() > 0) {
                                LishiDialeAdapter lishidialeadapter = new LishiDialeAdapter(LishiDiatelActivity.this, messages);
                                chatlist.setAdapter(lishidialeadapter);

                            }

                        }
                    } else {
                        Toast.makeText(LishiDiatelActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A missing or malformed field stops the filling at that point, and views
                    // already set keep their new values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and server errors are ignored, so the user keeps seeing the views as
            // initView left them.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(lishiRequest);
    }

    /**
     * Looks up every view the response handler writes to and sets the default title 消息, so it must
     * run before initData; the back arrow just finishes the screen.
     */
    private void initView() {
        textView = (TextView) findViewById(R.id.title_center_tv);
        textView.setText("消息");
        buyeremail = (TextView) findViewById(R.id.buyeremail);
        buyername = (TextView) findViewById(R.id.buyername);
        buyercompany = (TextView) findViewById(R.id.buyercompany);
        buyerip = (TextView) findViewById(R.id.buyerip);
        mobile = (TextView) findViewById(R.id.mobile);
        buyermessage = (LinearLayout) findViewById(R.id.buyermessage);
        useravator = (SimpleDraweeView) findViewById(R.id.user_avator);
        productname = (TextView) findViewById(R.id.productname);
        productlinearlayout = (LinearLayout) findViewById(R.id.productlinearlayout);
        chatlist = (ListView) findViewById(R.id.chat_list);
        outlayout = (LinearLayout) findViewById(R.id.outlayout);

        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
