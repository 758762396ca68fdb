/*
 * Shows a Word document in a WebView by loading a bundled HTML page and handing it the file
 * through that page's file chooser. doOpen stores the Uri and loads the page. onPageFinished then
 * fakes a tap so the page asks for a file, and onShowFileChooser answers with the stored Uri. The
 * page reports back through the JavaScript object named Android, whose calls are posted through
 * the parse callback to onOpenSuccess or onError. The WebView is a DocxEngine that draws onto an
 * external Surface instead of its own canvas.
 */
package com.obtania.forummaoyt.live.ppt.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtania.forummaoyt.live.ppt.parser.AbsDocParser;
import com.obtania.forummaoyt.live.ppt.parser.IParseEngine;
import com.obtania.forummaoyt.live.tools.SurfaceDrawer;

public class DocxParser extends AbsDocParser {

    private final WebView webView;
    private Uri docxUri;

    public DocxParser(Context context) {
        super(context);
        // The engine was already built by createParseEngine inside super(context), so the cast
        // holds and WebView setup can only follow the super call.
        this.webView = (WebView) mIParseEngine.getView();
        initWebView();
    }

    private void initWebView() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(docxUri == null ? null : new Uri[]{docxUri});
                    return true;
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so each doOpen gets its own simulated tap.
                autoClickHtmlInputElement();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setNeedInitialFocus(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        //MIXED_CONTENT_ALWAYS_ALLOW: 允许从任何来源加载内容，即使起源是不安全的；
        //MIXED_CONTENT_NEVER_ALLOW: 不允许https加载http的内容，即不允许从安全的起源去加载一个不安全的资源；
        //MIXED_CONTENT_COMPATIBILITY_MODE: 当涉及到混合式内容时，WebView 会尝试去兼容最新Web浏览器的风格。
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // WebView calls these methods on a background thread, so both pass their work to onPost;
        // with no callback set, the result is dropped.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onLoadSuccess() {
                onPost(() -> {
                    onOpenSuccess();
                    webView.postInvalidate();//刷新页面
                }, 0);
            }

            @JavascriptInterface
            public void onLoadError(String error) {
                onPost(() -> onError(error, new Throwable(error)), 0);
            }
        }, "Android");
    }

    /**
     * Asset page loaded by doOpen; subclasses override it to reuse the same WebView flow with
     * another page.
     */
    protected String getHtmlUrl() {
        return "file:///android_asset/office/docx/docx.html";
    }
    private void autoClickHtmlInputElement() {
        //模拟用户第一次点击页面以显示文件选择框
        long now = SystemClock.uptimeMillis();
        // Down at now and up 100 ms later at view point (10, 10); each event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent downEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        webView.dispatchTouchEvent(downEvent);
        downEvent.recycle();
        MotionEvent upEvent = MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_UP, 10, 10, 0);
        webView.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }

    @Override
    protected IParseEngine createParseEngine(Context context) {
        return new DocxEngine(context);
    }

    @Override
    protected void doOpen(Context context, Uri uri) throws Throwable {
        // Must be set before loading, because the chooser asks for it only after the page
        // finishes.
        this.docxUri = uri;
        webView.loadUrl(getHtmlUrl());
    }

    @Override
    public void release() {
        super.release();
        docxUri = null;
    }

    private static class DocxEngine extends WebView implements IParseEngine{

        private Surface mExternalSurface;
        /**
         * Gets its canvas from SurfaceDrawer; translating by the negative scroll offsets keeps the
         * scrolled part of the page at the surface origin before WebView draws.
         */
        private SurfaceDrawer.SurfaceDrawRunnable mDrawRunnable = new SurfaceDrawer.SurfaceDrawRunnable() {
            @Override
            public void onDrawSurface(Canvas canvas) {
                canvas.translate(-getScrollX(), -getScrollY());
                DocxEngine.super.onDraw(canvas);
            }
        };

        public DocxEngine(Context context) {
            super(context, null);
        }

        @Override
        public void setSurface(Surface surface) {
            this.mExternalSurface = surface;
            invalidate();
        }

        @Override
        public void release() {
            destroy();
            mExternalSurface = null;
            mDrawRunnable = null;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The view's own canvas is ignored; width, surface and the runnable go to
            // SurfaceDrawer, which supplies the canvas that is drawn on.
            SurfaceDrawer.drawOnSurface(getWidth(), mExternalSurface, mDrawRunnable);
        }
    }
}
