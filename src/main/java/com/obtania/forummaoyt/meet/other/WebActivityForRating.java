/*
 * Hosts the meeting rating web page and closes itself as soon as the page navigates anywhere else.
 * start builds the rating URL from the meeting id and title and packs it into a WebBean, together
 * with a fixed title and a white status bar. onCreate and init read the bean back, show the
 * loading indicator and load the URL after a short delay. Each finish event dismisses loading,
 * sets the title and reveals the close button once there is history. XWebChromeClient relays
 * progress to the bar and routes the page's file requests to an image picker, whose result returns
 * through onActivityResult.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.ILoading;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.io.Serializable;

public class WebActivityForRating extends BaseActivity {
    /**
     * Any URL that does not contain this text counts as leaving the rating page and closes the
     * activity.
     */
    private static final String RATING_PATH = "comments.html";
    private static final int FILE_CHOOSER_RESULT_CODE = 500;

    /**
     * Builds the URL as base + "comments.html?meetingId=<id>&nick=<encoded title>". For example,
     * id 42 and title "Team sync" give ...comments.html?meetingId=42&nick=Team%20sync. A null
     * context makes this a no-op.
     */
    public static void start(Context context, long meetId, String meetTitle) {
        if (context == null) {
            return;
        }
        WebBean webBean = new WebBean();
        webBean.url = Protocol.getBaseUrl() + RATING_PATH + "?meetingId=" + meetId + "&nick=" + Uri.encode(meetTitle);
        webBean.showTitle = true;
        // The title comes from resources, so a non-empty string fixes the title bar text and the
        // page's own title never replaces it.
        webBean.title = context.getResources().getString(R.string.meet_rating);
        // White is non-zero, so onCreate applies it, with dark status-bar text to stay readable.
        webBean.statusBarColor = Color.WHITE;
        webBean.statusBarDarkMode = true;
        Intent intent = new Intent(context.getApplicationContext(), WebActivityForRating.class);
        intent.putExtra("webBean", webBean);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Set when the bean carries a non-empty title; the page's title then never overwrites the
     * title bar.
     */
    private boolean isFixedTitle = false;

    private TextView mTitle;
    private WebBean mWebBean = new WebBean();

    private WebView mWebView;
    private View mClose;
    /**
     * Updated only when the bean's needProgress is set; beans built by start leave it false, so
     * for them the bar is never updated.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra, or one of another type, falls back to default values, including an
        // empty URL.
        Serializable serializable = intent.getSerializableExtra("webBean");
        if (serializable instanceof WebBean) {
            mWebBean = (WebBean) serializable;
        } else {
            mWebBean = new WebBean();
        }
        if (mWebBean.fullScreen) {
            setFullScreen();
        }
        setStatusBarTextColorMode(mWebBean.statusBarDarkMode);
        // Zero means no colour was chosen, so the base style is kept.
        if (mWebBean.statusBarColor != 0) {
            setStatusBarColor(mWebBean.statusBarColor);
        }
        setContentView(getLayoutId());
        init();
    }

    /**
     * Uses a loading dialog class named in the bean when it has a public Context constructor and
     * implements ILoading. Any reflection failure is printed and, like an empty name, falls back
     * to the base loading.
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

    private void init() {
        mWebView = findViewById(R.id.web_view);
        initWebView(mWebView);
        mTitle = findViewById(R.id.title);
        mClose = findViewById(R.id.close);
        progressBar = findViewById(R.id.progress);
        // Matches the WebView's progress range of 0 to 100.
        progressBar.setMax(100);
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.back).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        try {
            boolean showTitle = mWebBean.showTitle;
            findViewById(R.id.title_bar).setVisibility(showTitle ? View.VISIBLE : View.GONE);
            if (showTitle) {
                final String title = mWebBean.title;
                if (title != null && title.length() > 0) {
                    isFixedTitle = true;
                    mTitle.setText(title);
                }
            }
            // Dismissed by the title listener when a page finishes. The load runs 150 ms later, so
            // exceptions thrown by it are not caught by this try.
            showLoading();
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
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages loaded over https may pull in http resources, and DOM storage (localStorage and
        // sessionStorage) is available to the page's scripts.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setDomStorageEnabled(true);
        XWebViewClient webViewClient = new XWebViewClient();
        // Runs on every finished page. The close button is made visible once the WebView has
        // history and is never hidden again here.
        webViewClient.setOnTitleListener((title, url) -> {
            dismissLoading();
            if (!isFixedTitle) {
                mTitle.setText(title);
            }
            if (mClose.getVisibility() != View.VISIBLE && mWebView.canGoBack()) {
                mClose.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new XWebChromeClient(progress -> {
            if (mWebBean.needProgress) {
                updateProgress(progress);
            }
        }));
    }

    /**
     * At 100 or more the bar is hidden; any lower value shows it again, so a new load brings the
     * bar back.
     */
    private void updateProgress(int newProgress) {
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        progressBar.setProgress(newProgress);
    }

    /**
     * Back walks the WebView history before finishing; close always finishes.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                onBackButtonClick();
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
     * System back steps through the history first. Only on the first page does it close, asking
     * for confirmation when the bean requests it; Cancel only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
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

    private static class XWebChromeClient extends WebChromeClient {
        private final WebProgressListener mOnProgressChangeListener;

        public XWebChromeClient(WebProgressListener listener) {
            mOnProgressChangeListener = listener;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mOnProgressChangeListener != null) {
                mOnProgressChangeListener.onProgressChanged(newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The request is handled only when the WebView's context is this activity. Returning
            // true commits to answering filePathCallback later, which onActivityResultAboveL does;
            // other contexts get the default handling.
            if (webView.getContext() instanceof WebActivityForRating) {
                ((WebActivityForRating) webView.getContext()).onShowFile(filePathCallback);
                return true;
            }
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    /**
     * Receives the WebView's load progress, from 0 to 100.
     */
    public interface WebProgressListener {
        void onProgressChanged(int progress);
    }

    private static class XWebViewClient extends WebViewClient {
        private OnTitleListener mOnTitleListener;

        public void setOnTitleListener(OnTitleListener onTitleListener) {
            mOnTitleListener = onTitleListener;
        }

        /**
         * Both overloads apply the same rule. A URL without comments.html finishes the activity
         * and returns true, so the WebView does not load it; for example, a link to the site's
         * index page closes the screen. When the context is not an Activity, the default handling
         * applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isNoRatingUrl(url)) {
                Context context = view.getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (isNoRatingUrl(request.getUrl().toString())) {
                Context context = view.getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // 离开评价页面时关闭界面
        private boolean isNoRatingUrl(String url) {
            return !url.contains(RATING_PATH);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reported immediately on each finish event, including pages reached by going back.
            super.onPageFinished(view, url);
            if (mOnTitleListener != null) {
                mOnTitleListener.onTitle(view.getTitle(), url);
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // A certificate error always cancels the load; the user sees a failure toast.
            handler.cancel();
            ToastUtils.show(R.string.op_failed);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public interface OnTitleListener {
            void onTitle(String title, String url);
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
                // Multiple picks arrive as ClipData with one URI per item; for example, three
                // images give an array of three.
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
     * close, title_bar and progress ids that init looks up.
     */
    protected int getLayoutId() {
        return R.layout.default_web_layout;
    }
}
