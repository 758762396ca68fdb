/*
 * Opens a check-in web page in an embedded WebView, building its address from the auth token and
 * the user id kept in the application cache. Links clicked inside the page load in the same
 * WebView. Leaving by the back icon or the back key sets the result code that FragmentIndex
 * defines for this screen before finishing.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;

public class HitCardActivity extends ParentActivity {
    private ImageView backIV;
    private WebView dakaWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hit_card);
        findViews();
        initViews();
    }

    private void findViews() {
        backIV = (ImageView) findViewById(R.id.back);
        dakaWebView = (WebView) findViewById(R.id.daka_wv);
    }

    private void initViews() {
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same result code as the back-key path in onKeyDown, so both exits
                // report alike.
                setResult(FragmentIndex.GETCONISBYDAKA_RESILTCODE);
                finish();
            }
        });

        WebSettings settings = dakaWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Wide viewport plus overview mode fit the page to the screen width. Pinch zoom is
        // allowed, while the on-screen zoom buttons stay hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        dakaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true after loading the URL here keeps link navigation inside this
                // WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }
        });

        String EC_AUTH3 = LocalApplication.cache.getAsString("EC_AUTH3");
        // Assumes a User object is cached under USER; the cast and the getEc_uid call both depend
        // on it being present.
        String ec_uid = ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
        String url = "https://api.bbs.forum.example/index.php?r=userInfo/clock&ec_auth3=" +EC_AUTH3+"&ec_uid="+ec_uid;
        dakaWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the screen with the same result code as the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(FragmentIndex.GETCONISBYDAKA_RESILTCODE);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
