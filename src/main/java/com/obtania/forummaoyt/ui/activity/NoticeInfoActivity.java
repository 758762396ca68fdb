/*
 * Shows one notice. It takes a NoticeModel from the "model" extra and shows its title. It then
 * requests the notice detail by id with the cached user token and renders the returned "message"
 * HTML in a WebView. Here result 0 means success; any other result toasts the server's "message",
 * and failures leave the page blank.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeModel;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

public class NoticeInfoActivity extends ParentActivity {

    private WebView webView;
    private NoticeModel noticeModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticeinfo_layout);
        // The intent must carry extras with a Serializable NoticeModel under "model"; initView and
        // initData both read it.
        noticeModel = (NoticeModel) getIntent().getExtras().getSerializable("model");
        initView();
        initData();
    }

    private void initView() {
        TextView titleTextView = (TextView) findViewById(R.id.title_center_tv);
        titleTextView.setText(noticeModel.getTitle());
        webView = (WebView) findViewById(R.id.noticeinfo_webview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Text is scaled to 280 percent, while wide viewport and overview mode fit the page to the
        // screen width.
        webView.getSettings().setTextZoom(280);

        findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initData() {
        // The URL is built from NOTICE_INFO_URL plus the notice id and the token cached under
        // ParentActivity.USERTOKEN; the request body is null.
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                StringUtil.NOTICE_INFO_URL+"&id="+noticeModel.getId()+
                        "&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Any exception, such as a missing "data" or "message" key, is swallowed and the
                // page stays empty.
                try {
                    // The HTML string is loaded with a null base URL, so relative links in it have
                    // no base.
                    if(jsonObject.getInt("result")==0){
                        JSONObject jo = jsonObject.getJSONObject("data");
                        if(jo.has("message")){
                            String message  = jo.getString("message");
                            webView.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
                        }
                    }else{
                        Toast.makeText(NoticeInfoActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){

                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored: no toast, and the WebView stays blank.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // The "queryNoticeList" tag allows cancelling this request by tag through the shared
        // queue.
        myJsonObjectRequest.setTag("queryNoticeList");
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }


}
