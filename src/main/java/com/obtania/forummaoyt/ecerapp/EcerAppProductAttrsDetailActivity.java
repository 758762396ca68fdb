/*
 * Shows a product's full attribute list and HTML description, with two buttons that hand off to
 * the contact form. The ProductBean arrives as a Serializable extra. Each fullAttrs entry becomes
 * a KeyValueView row in a vertical container, followed by an InnerWebView that holds fullDesc.
 * Both buttons open EcerAppContactActivity with the product name, the first banner image URL and
 * the ids, then close this screen. InnerWebView decides on each gesture's direction, so horizontal
 * swipes stay inside the web view while vertical ones can go to its grandparent.
 */
package com.obtania.forummaoyt.ecerapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;

import java.io.Serializable;

public class EcerAppProductAttrsDetailActivity extends BaseActivity {

    /**
     * Stays null when the extra is missing or has the wrong type. onCreate then closes the screen
     * before any view is wired.
     */
    private ProductBean productBean = null;

    public static void start(Activity a, ProductBean productBean) {
        Intent intent = new Intent(a, EcerAppProductAttrsDetailActivity.class);
        intent.putExtra("productBean", productBean);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_product_attrs_detail);

        Serializable o = getIntent().getSerializableExtra("productBean");
        if (o instanceof ProductBean) {
            productBean = (ProductBean) o;
        }
        if (productBean == null) {
            toast(R.string.op_failed);
            finish();
            return;
        }

        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.get_best_price).setOnClickListener(listener);
        findViewById(R.id.contact_now).setOnClickListener(listener);

        LinearLayout container = findViewById(R.id.container);
        int padding = dp2px(8);
        int paddingWith = dp2px(12);
        // Rows appear in list order, padded 12dp horizontally and 8dp vertically.
        for (ProductBean.KV kv : productBean.fullAttrs) {
            KeyValueView keyValueView = new KeyValueView(this);
            keyValueView.setKeyValue(kv.key, kv.value);
            keyValueView.setKeyValueBold(false, true);
            keyValueView.setPadding(paddingWith, padding, paddingWith, padding);
            container.addView(keyValueView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
        // The web view is added even when fullDesc is null, and then stays blank.
        WebView desc = new InnerWebView(this);
        if (productBean.fullDesc != null) {
            String html = productBean.fullDesc.replaceAll("src=\"//", "src=\"https://");
            desc.loadDataWithBaseURL(null, html, "text/html", null, null);
        }
        container.addView(desc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.get_best_price:
                case R.id.contact_now:
                    jump2Contact();
                    break;
                default:
                    break;
            }
        }
    }

    private void jump2Contact() {
        if (productBean == null) {
            toast(R.string.op_failed);
            return;
        }
        try {
            // An empty or missing banner list throws here. The catch below turns that into a
            // failure toast instead of opening the form.
            String icon = productBean.bannerBeans.get(0).imageUrl;
            EcerAppContactActivity.start(
                    this,
                    productBean.productName,
                    icon,
                    productBean.id,
                    productBean.companyId
            );
            // Closing this screen means going back from the contact form skips the detail view.
            finish();
        } catch (Exception e) {
            toast(R.string.op_failed);
            e.printStackTrace();
        }
    }

    public static class InnerWebView extends WebView {

        /**
         * Makes sure the intercept decision is made only once per gesture, on the first move past
         * the 6px threshold.
         */
        private boolean alreadySet = false;

        private PointF touchStart = new PointF();

        public InnerWebView(Context context) {
            this(context, null);
        }

        public InnerWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
            initWebSetting();
        }

        @SuppressLint("ClickableViewAccessibility")
        private void init() {
            setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        alreadySet = false;
                        touchStart.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (alreadySet) {
                            break;
                        }
                        float deltaX = Math.abs(event.getX() - touchStart.x);
                        float deltaY = Math.abs(event.getY() - touchStart.y);
                        // Example: a press at (100,100) that moves to (110,103) gives deltaX 10
                        // and deltaY 3. That counts as horizontal, so the grandparent is told not
                        // to intercept. A move to (102,109) gives false instead, and the
                        // grandparent may take the vertical scroll.
                        if (deltaX > 6 || deltaY > 6) {
                            alreadySet = true;
                            // Assumes the view sits two levels below the view that should scroll,
                            // as it does when added to the container.
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(deltaX > deltaY);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        alreadySet = false;
                        // Resets at the end of a gesture so the next gesture decides afresh and
                        // the grandparent can intercept again.
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false lets WebView still handle every event itself.
                return false;
            });
        }

        private void initWebSetting() {
            WebSettings settings = getSettings();
            // With JavaScript off, the description is shown as static HTML. Wide viewport with
            // overview mode scales the page to fit the screen width.
            settings.setJavaScriptEnabled(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            settings.setAllowFileAccess(false);
            settings.setNeedInitialFocus(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }
}
