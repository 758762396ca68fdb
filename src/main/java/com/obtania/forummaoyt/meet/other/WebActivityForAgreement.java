/*
 * Shows an agreement-style page in a WebView and rewrites its text before the user sees it. The
 * launcher packs a WebBean into the intent, and onCreate reads it back to style the status bar.
 * init then shows the loading indicator and loads the bean's URL after a short delay. When the
 * first page finishes, XWebViewClient hides the WebView and runs a script that hands the body HTML
 * to ContentProcess through the contentHandler bridge. ContentProcess swaps a few fixed phrases,
 * reloads the edited HTML and reveals the view. The second finish event takes the plain path, and
 * its title listener dismisses loading and sets the title unless the bean fixed one.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.ILoading;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.io.Serializable;

/**
 * 用途：适合用作展示注册协议，隐私协议，用户协议等
 * <p>
 * 该网页中点击链接会在webview中打开
 */
public class WebActivityForAgreement extends BaseActivity {
    /**
     * Request code that ties the image picker's result back to onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 500;

    /**
     * Launches the page described by webBean; a null context or a null bean makes this a no-op.
     * The bean travels as a Serializable extra under the key "webBean", which onCreate reads back.
     */
    public static void start(Context context, WebBean webBean) {
        if (context == null || webBean == null) {
            return;
        }
        Intent intent = new Intent(context.getApplicationContext(), WebActivityForAgreement.class);
        intent.putExtra("webBean", webBean);
        // Starting an activity from a non-Activity context, such as the application, requires a
        // new task, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Set when the bean supplies a non-empty title; it stops the page's own title from overwriting
     * that text later.
     */
    private boolean isFixedTitle = false;

    private TextView mTitle;
    /**
     * Starts as a default bean so mWebBean is never null, even when read before onCreate replaces
     * it with the intent's bean.
     */
    private WebBean mWebBean = new WebBean();

    private WebView mWebView;
    private View mClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        Serializable serializable = intent.getSerializableExtra("webBean");
        // A missing extra, or one of another type, falls back to defaults: an empty URL, a shown
        // title bar and no exit confirmation.
        if (serializable instanceof WebBean) {
            mWebBean = (WebBean) serializable;
        } else {
            mWebBean = new WebBean();
        }
        if (mWebBean.fullScreen) {
            setFullScreen();
        }
        setStatusBarTextColorMode(mWebBean.statusBarDarkMode);
        // Zero means no colour was chosen, so the base style is kept; any other ARGB value, for
        // example Color.WHITE (0xFFFFFFFF), is applied. A fully transparent colour therefore
        // cannot be requested through the bean.
        if (mWebBean.statusBarColor != 0) {
            setStatusBarColor(mWebBean.statusBarColor);
        }
        setContentView(getLayoutId());
        init();
    }

    /**
     * Builds a custom loading dialog by reflection when the bean names a class, which must have a
     * public constructor taking a Context and must implement ILoading. A missing class, a missing
     * constructor or a constructor that throws is printed; like an empty name or a non-ILoading
     * object, it falls back to the base loading.
     */
    @Override
    protected ILoading createLoading() {
        try {
            String loadingDialogClassName = mWebBean.loadingDialogClassName;
            if (loadingDialogClassName != null && loadingDialogClassName.length() > 0) {
                Object object = Class.forName(loadingDialogClassName)
                        .getConstructor(Context.class)
                        .newInstance(this);
                if (object instanceof ILoading) {
                    return (ILoading) object;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.createLoading();
    }

    /**
     * initWebView must run before loadUrl so that the settings, the client and the JavaScript
     * bridge are in place for the first page.
     */
    private void init() {
        mWebView = findViewById(R.id.web_view);
        initWebView(mWebView);
        mTitle = findViewById(R.id.title);
        mClose = findViewById(R.id.close);
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.back).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        try {
            boolean showTitle = mWebBean.showTitle;
            // With showTitle false the whole bar, including back and close, is gone; an empty bean
            // title leaves the page's title to fill it in.
            findViewById(R.id.title_bar).setVisibility(showTitle ? View.VISIBLE : View.GONE);
            if (showTitle) {
                final String title = mWebBean.title;
                if (title != null && title.length() > 0) {
                    isFixedTitle = true;
                    mTitle.setText(title);
                }
            }
            // The loading shown here is dismissed only by the title listener, which fires once
            // content processing is done.
            showLoading();
            // An exception thrown while setting up the title bar is printed and reported with a
            // failure toast; the delayed load itself runs 150 ms later, outside this try.
            postDelay(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(mWebBean.url);
                }
            }, 150);
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.op_failed);
        }
    }

    private void initWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled, because the content step injects a javascript: URL that
        // calls back through the contentHandler bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // A cached copy is used whenever one exists, whatever its age; the network is used only
        // when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Text is rendered at 200 percent of its normal size.
        webSettings.setTextZoom(200);
        XWebViewClient webViewClient = new XWebViewClient();
        // Runs once the edited page has finished loading; a fixed bean title is kept, otherwise
        // the WebView's title for the loaded content is shown.
        webViewClient.setOnTitleListener((title, url) -> {
            dismissLoading();
            if (!isFixedTitle) {
                mTitle.setText(title);
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new XWebChromeClient());
        ContentProcess process = new ContentProcess();
        // Processing must be on before the first load so that the first finish event goes to the
        // content step. ContentProcess turns it off again so that the reload it triggers is not
        // processed a second time.
        webViewClient.setNeedProcessContent(true);
        process.setXWebViewClient(webViewClient);
        // Exposed to page scripts as window.contentHandler, which is the name the script in
        // onPageFinished calls.
        webView.addJavascriptInterface(process, "contentHandler");
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Both the back and the close button finish the activity directly, without walking the WebView
     * history.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                onCloseButtonClick();
            } else if (id == R.id.close) {
                onCloseButtonClick();
            }
        }
    }

    private void onCloseButtonClick() {
        finish();
    }

    private void onBackButtonClick() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The system back key also ignores WebView history. It asks for confirmation when the bean
     * requests it, otherwise it closes at once; Cancel in the dialog only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        if (mWebBean.confirmWhenExit) {
            new MeetDialog(this, R.style.baseDialogStyle)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.confirm_close_activity)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    })
                    .create()
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Wrapped so that a failed destroy, or a null WebView, cannot keep super.onDestroy from
        // running.
        try {
            mWebView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Progress is ignored, and file requests get the default WebChromeClient handling.
     */
    private static class XWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    private static class XWebViewClient extends WebViewClient {
        private OnTitleListener mOnTitleListener;
        /**
         * When true, the next finish event feeds the page into ContentProcess instead of reporting
         * the title.
         */
        private boolean needProcessContent = false;

        public void setNeedProcessContent(boolean needProcessContent) {
            this.needProcessContent = needProcessContent;
        }

        public void setOnTitleListener(OnTitleListener onTitleListener) {
            mOnTitleListener = onTitleListener;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (needProcessContent) {
                // 取出页面正文交给 contentHandler 处理，处理完成前隐藏网页
                ViewParent parent = view.getParent();
                // The parent is painted white because it is what shows while the WebView is
                // invisible.
                if (parent instanceof View) {
                    View v = (View) parent;
                    v.setBackgroundColor(Color.WHITE);
                }
                view.loadUrl("javascript:window.contentHandler.process(document.body.innerHTML);");
                view.setVisibility(View.INVISIBLE);
            } else {
                // Plain path, taken once processing is off. The title is reported 500 ms after the
                // finish event, preceded by a zoomBy(0.1f) call; nothing is posted when no
                // listener is set.
                super.onPageFinished(view, url);
                if (mOnTitleListener != null) {
                    view.postDelayed(() -> {
                        view.zoomBy(0.1f);
                        mOnTitleListener.onTitle(view.getTitle(), url);
                    }, 500);
                }
            }
        }

        public interface OnTitleListener {
            void onTitle(String title, String url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load without asking the user.
            handler.cancel();
        }
    }

    private class ContentProcess {
        private XWebViewClient webViewClient;

        public void setXWebViewClient(XWebViewClient webViewClient) {
            this.webViewClient = webViewClient;
        }

        @JavascriptInterface
        public void process(String html) {
            // Replaces only the first occurrence of each of three fixed phrases, in this order;
            // text without them passes through unchanged.
            html = html
                    .replaceFirst("样例网用户", "Acme会议用户")
                    .replaceFirst("样例公司", "演示公司")
                    .replaceFirst("与样例网站", "与Acme会议");
            // When the page yields the literal text "undefined", nothing is reloaded. Processing
            // is turned off and onPageFinished is replayed by hand, so the plain path still fires
            // the title listener and dismisses loading.
            if ("undefined".equals(html)) {
                mWebView.post(() -> {
                    if (webViewClient != null) {
                        webViewClient.setNeedProcessContent(false);
                        webViewClient.onPageFinished(mWebView, mWebView.getUrl());
                    }
                    mWebView.setVisibility(View.VISIBLE);
                });
            } else {
                final String finalHtml = html;
                mWebView.post(() -> {
                    if (webViewClient != null) {
                        webViewClient.setNeedProcessContent(false);
                        // Loading the edited HTML raises a new finish event, and because
                        // processing was switched off just above, that event takes the plain path.
                        mWebView.loadDataWithBaseURL("", finalHtml, "text/html", "utf-8", null);
                        ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
                        // Side margins of 20 dp are added only when the WebView sits in a
                        // LinearLayout; under other parents the margins are left unchanged.
                        if (layoutParams instanceof LinearLayout.LayoutParams) {
                            int dp20 = dp2px(20);
                            LinearLayout.LayoutParams tar = (LinearLayout.LayoutParams) layoutParams;
                            tar.leftMargin = dp20;
                            tar.rightMargin = dp20;
                            mWebView.setLayoutParams(layoutParams);
                        }
                    }
                    // The view becomes visible 300 ms after this runs, even when webViewClient was
                    // null and nothing was reloaded.
                    mWebView.postDelayed(() -> mWebView.setVisibility(View.VISIBLE), 300);
                });
            }
        }
    }

    /**
     * Pending callback for the page's file request; onShowFile sets it and onActivityResultAboveL
     * answers it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public void onShowFile(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
        openImageChooserActivity();
    }

    /**
     * Asks any app that can open image content to pick an image; the result comes back with
     * FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other requests, or results that arrive with no pending callback, go only to
        // the base class.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || filePathCallback == null) {
            return;
        }
        onActivityResultAboveL(requestCode, resultCode, intent);
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || filePathCallback == null) {
            return;
        }
        // Stays null when the user cancels or no intent comes back, and the callback then receives
        // null.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple picks arrive as ClipData with one URI per item; for example, two images
                // give an array of two.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                // A data URI, when present, replaces any ClipData array with a single-element
                // array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        filePathCallback.onReceiveValue(results);
    }

    /**
     * A subclass may return another layout, which must still contain the web_view, title, back,
     * close and title_bar ids that init looks up.
     */
    protected int getLayoutId() {
        return R.layout.default_web_layout;
    }
}
