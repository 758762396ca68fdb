/*
 * Shows a web page in a WebView, configured by a Serializable WebBean passed as the "webBean"
 * extra or, failing that, by plain "URL"/"address" and "lable" extras. onCreate applies the bean's
 * window options, sets the layout and calls init, which wires the title bar and loads the URL 150
 * ms after showing the loading indicator. XWebViewClient reports each finished page to a title
 * callback that hides the loading indicator, fills the title unless it is fixed, and reveals the
 * close button once history exists. XWebChromeClient forwards progress and file-chooser requests.
 * Back navigation walks the WebView history before finishing, optionally behind a confirm dialog.
 */
package com.obtania.forummaoyt.meet.other;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import androidx.appcompat.app.AlertDialog;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.ILoading;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * 默认WebView展示Activity
 */
public class WebActivity extends BaseActivity {
    /**
     * Request code that lets onActivityResult tell the image picker's result from any other
     * result.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 500;
    private WebView mWebView;
    private TextView mTitle;
    private View mClose;
    private ProgressBar progressBar;
    /**
     * Set when the bean supplies a non-empty title with the title bar shown, so page titles do not
     * overwrite it.
     */
    private boolean isFixedTitle = false;
    /**
     * Default bean; onCreate replaces it with the one from the intent or a newly built one.
     */
    private WebBean mWebBean = new WebBean();
    /**
     * WebView callback waiting for the picked files, stored by onShowFile and answered in
     * onActivityResultAboveL.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * 启动WebActivity
     *
     * @param context 上下文对象
     * @param url     要加载的网页地址
     */
    public static void start(Context context, String url) {
        // The title bar is shown by default.
        start(context, url, true);
    }

    /**
     * 启动WebActivity
     *
     * @param context   上下文对象
     * @param url       要加载的网页地址
     * @param showTitle 是否显示标题栏
     */
    public static void start(Context context, String url, boolean showTitle) {
        WebBean mWebBean = new WebBean();
        mWebBean.url = url;
        mWebBean.showTitle = showTitle;
        start(context, mWebBean);
    }

    /**
     * 启动WebActivity
     *
     * @param context 上下文对象
     * @param webBean 网页配置类
     */
    public static void start(Context context, WebBean webBean) {
        // A null context or bean is silently ignored.
        if (null == context || null == webBean) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, WebActivity.class);
        intent.putExtra("webBean", webBean);
        // Starting an activity from a non-Activity context requires a new task, so the flag is
        // added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instanceof is false for a missing extra or any other type, which routes those cases to
        // the plain extras.
        Serializable serializable = getIntent().getSerializableExtra("webBean");
        if (serializable instanceof WebBean) {
            mWebBean = (WebBean) serializable;
        } else {
            mWebBean = new WebBean();
            // The forum and trade screens start this page with plain extras instead: "URL", or
            // "address" with the title "lable" (ui.activity.PrivateActivity and its callers).
            String url = getIntent().getStringExtra("URL");
            // "URL" takes precedence over "address"; if neither is present, the bean keeps its own
            // default url.
            if (url == null) {
                url = getIntent().getStringExtra("address");
            }
            if (url != null) {
                mWebBean.url = url;
            }
            String lable = getIntent().getStringExtra("lable");
            if (lable != null) {
                mWebBean.title = lable;
            }
        }
        // 是否隐藏状态栏
        if (mWebBean.fullScreen) {
            setFullScreen();
        }
        // 设置状态栏文字颜色模式
        setStatusBarTextColorMode(mWebBean.statusBarDarkMode);
        // set status bar color
        if (0 != mWebBean.statusBarColor) {
            setStatusBarColor(mWebBean.statusBarColor);
        }
        // init looks up web_view, title, close, progress, back and title_bar, so any layout
        // returned by getLayoutId has to provide all of them.
        setContentView(getLayoutId());
        init();
    }

    @Override
    protected ILoading createLoading() {
        // Builds the loading dialog by reflection from the class named in the bean, which needs a
        // public constructor taking a Context. A missing class, an unsuitable constructor, or an
        // object that is not an ILoading all fall back to the base implementation.
        try {
            String loadingDialogClassName = mWebBean.loadingDialogClassName;
            if (null != loadingDialogClassName && loadingDialogClassName.length() > 0) {
                Class<?> aClass = Class.forName(loadingDialogClassName);
                Constructor<?> constructor = aClass.getConstructor(Context.class);
                Object obj = constructor.newInstance(this);
                if (obj instanceof ILoading) {
                    return (ILoading) obj;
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
        // WebChromeClient reports progress from 0 to 100, so the bar's maximum matches that range.
        progressBar.setMax(100);
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.back).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        try {
            boolean showTitle = mWebBean.showTitle;
            // When the title bar is hidden the bean's title is never applied and isFixedTitle
            // stays false.
            findViewById(R.id.title_bar).setVisibility(showTitle ? View.VISIBLE : View.GONE);
            if (showTitle) {
                String title = mWebBean.title;
                if (null != title && title.length() > 0) {
                    isFixedTitle = true;
                    mTitle.setText(title);
                }
            }
            showLoading();
            // The loading indicator shown just above is dismissed by the title listener once the
            // page finishes; an exception here shows op_failed instead.
            postDelay(() -> mWebView.loadUrl(mWebBean.url), 150);
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.op_failed);
        }
    }

    private void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Cached resources are used whenever present, even if expired, and the network is used
        // only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 设置此属性，可任意比例缩放。
        settings.setUseWideViewPort(true);
        // 缩放比例 1
        settings.setLoadWithOverviewMode(true);
        // 缩放操作
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setNeedInitialFocus(true);
        // 扩大比例的缩放
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // http/https cross mixed
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        XWebViewClient webViewClient = new XWebViewClient();
        // Runs on every finished page, including later navigations, so the title follows the
        // current page and close appears once going back is possible.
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
        // 辅助工具类
        webView.setWebChromeClient(new XWebChromeClient(progress -> {
            if (mWebBean.needProgress) {
                updateProgress(progress);
            }
        }));
    }

    /**
     * Static, so it holds no reference to the activity and reaches it only through the title
     * listener.
     */
    private static class XWebViewClient extends WebViewClient {
        private OnTitleListener mOnTitleListener;

        public void setOnTitleListener(OnTitleListener onTitleListener) {
            mOnTitleListener = onTitleListener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (null != mOnTitleListener) {
                mOnTitleListener.onTitle(view.getTitle(), url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler cancels the load on SSL errors, so the page is not shown and the
            // user sees only the op_failed toast.
            super.onReceivedSslError(view, handler, error);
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
     * Inner (non-static) so it can hand file-chooser requests to the activity's onShowFile.
     */
    private class XWebChromeClient extends WebChromeClient {
        private final WebProgressListener mOnProgressChangeListener;

        public XWebChromeClient(WebProgressListener onProgressChangeListener) {
            mOnProgressChangeListener = onProgressChangeListener;
        }

        // For Android >= 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the callback will be answered, which
            // onActivityResultAboveL does, passing null when nothing was picked.
            onShowFile(filePathCallback);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null != mOnProgressChangeListener) {
                mOnProgressChangeListener.onProgressChanged(newProgress);
            }
        }
    }

    private void updateProgress(int newProgress) {
        // A value of 100 or more hides the bar; any lower value shows it again.
        progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        progressBar.setProgress(newProgress);
    }

    private void onCloseButtonClick() {
        finish();
    }

    /**
     * Unlike the close button, back steps through the page history first and finishes only when
     * there is none.
     */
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

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Reached only when there is no page history; with confirmWhenExit, the activity
            // finishes only from the dialog's confirm button.
            if (mWebBean.confirmWhenExit) {
                new MeetDialog(this, R.style.baseDialogStyle).setTitle(R.string.tip).setMessage(R.string.confirm_close_activity).setPositiveButton(R.string.confirm, (dialog, which) -> finish()).setNegativeButton(R.string.cancel, (dialog, which) -> {
                }).create().show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // A failure while destroying the WebView is printed so that super.onDestroy still
            // runs.
            mWebView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void onShowFile(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
        openImageChooserActivity();
    }

    private void openImageChooserActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Lets the user choose from openable image content through the system chooser; the result
        // returns to onActivityResult under FILE_CHOOSER_RESULT_CODE.
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != filePathCallback) {
            onActivityResultAboveL(requestCode, resultCode, data);
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || filePathCallback == null) {
            return;
        }
        // Stays null when the pick is cancelled or returns no intent, and null tells the WebView
        // no file was chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && null != intent) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            // Multiple selections arrive as clip data, one Uri per item.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            // A single data Uri replaces any clip list, so when both are present only that one
            // file is returned.
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        filePathCallback.onReceiveValue(results);
    }

    /**
     * Protected so a subclass can supply its own layout.
     */
    protected int getLayoutId() {
        return R.layout.default_web_layout;
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dispatches on view id because one listener serves both the back and close buttons.
            int id = v.getId();
            if (id == R.id.back) {
                onBackButtonClick();
            } else if (id == R.id.close) {
                onCloseButtonClick();
            }
        }
    }

    public interface WebProgressListener {
        void onProgressChanged(int progress);
    }
}
