/*
 * Translates passed text by loading Google's translation page in a WebView with JavaScript
 * enabled. When the text already contains the translation host, it is loaded directly as a URL
 * instead. initView sets up the title, back button and WebView, and needs mText, which onCreate
 * reads first.
 */
package com.obtania.forummaoyt.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Google翻译界面
 */
public class GoogleTranslateActivity extends ParentActivity {

    private TextView titleText;
    private LinearLayout backLayout;
    private WebView mVebview;
    private String mText;
    // 原网址
    private String baseUrl = "http://translate.google.cn/#auto/zh-CN/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        // 获取待翻译文本
        mText = getIntent().getStringExtra("text");
        // 初始化控件
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 设置标题
        titleText = (TextView) findViewById(R.id.title_center_tv);
        titleText.setText("Google翻译");// 设置标题
        // 返回按钮监听事件
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleTranslateActivity.this.finish();
            }
        });
        // 网络翻译操作
        mVebview = (WebView) findViewById(R.id.translate_webview);
        mVebview.getSettings().setDefaultTextEncodingName("UTF-8");//设置编码
        mVebview.getSettings().setJavaScriptEnabled(true);// 启用JavaScript
        mVebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mVebview.getSettings().setSupportMultipleWindows(true);// 设置允许开启多窗口
        mVebview.setWebViewClient(new WebViewClient()); // 使网页不调用系统浏览器打开
        mVebview.setWebChromeClient(new WebChromeClient());
        // Text containing translate.google.cn is treated as a ready-made link; anything else is
        // percent-encoded and appended to the fragment of baseUrl, so "hello world" loads baseUrl
        // followed by hello%20world. A missing text extra leaves mText null, and contains then
        // throws NullPointerException.
        if (mText.contains("translate.google.cn")) {
            mVebview.loadUrl(mText);
        } else {
            mVebview.loadUrl(baseUrl + Uri.encode(mText));
        }
    }
}
