/*
 * Gives screens a shared base that subclasses extend for common setup and helper calls. onCreate
 * runs a fixed sequence: a subclass hook, window styling (white status bar with dark icons,
 * portrait lock), the default error handler and, only if a subclass opts in, a network-state
 * listener. onDestroy tears these down again before calling super. Delayed tasks are posted on the
 * content view through wrappers kept in one shared set, so they can be cancelled one at a time or
 * all together. The loading view, the retry dialog and the error handler are each held in a single
 * field and created through overridable factory methods and hooks.
 */
package com.obtania.forummaoyt.meet.base;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.debug.Debug;
import com.obtania.forummaoyt.meet.base.error.ErrorToastHandler;
import com.obtania.forummaoyt.meet.base.error.IErrorHandler;
import com.obtania.forummaoyt.meet.image.ImageUtils;
import com.obtania.forummaoyt.meet.other.NetUtils;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BaseActivity extends FragmentActivity {
    /**
     * Computed from the runtime class, so log lines from a subclass carry the subclass's simple
     * name.
     */
    private final String TAG = getClass().getSimpleName();
    private ILoading mLoading;
    private ViewGroup androidRootView;
    /**
     * Holds the wrapper of every task posted by postDelay that has neither run nor been removed;
     * wrapperRunnable synchronizes on the set itself when adding and removing.
     */
    private final Set<WrapperRunnable> postRunnableSet = new HashSet<>();
    private IErrorHandler mErrorHandler;
    /**
     * 0f means the display density has not been read yet; dp2px fills it on first use and reuses
     * it afterwards.
     */
    private float density = 0f;
    private NetUtils.AbsOnNetStateChangeListener netStateChangeListener;
    /**
     * Only the most recent retry dialog; showRetryDialog replaces it, its own dismiss listener
     * clears it, and onDestroy dismisses whatever is left.
     */
    private AlertDialog retryDialog = null;

    /**
     * 执行任务
     */
    private abstract static class WrapperRunnable implements Runnable {
        private final Runnable realRunnable;

        public WrapperRunnable(Runnable realRunnable) {
            this.realRunnable = realRunnable;
        }

        public boolean isSame(Runnable runnable) {
            // Compares by identity, not equals; a null argument never matches, so
            // removeRunnable(null) cancels no wrapper.
            return runnable != null && realRunnable == runnable;
        }

        protected void runReal() {
            if (realRunnable != null) {
                realRunnable.run();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super and before the rest of the setup, so code in this hook sees no
        // error handler and no network listener yet.
        doSomethingAfterCreate();
        initAccountHelper();
        initNavigationBar();
        initScreenOrientation();
        // Subclasses change the handler by overriding getDefaultErrorHandler, because
        // setErrorHandler is final.
        setErrorHandler(getDefaultErrorHandler());
        // needListenerNet is consulted while a subclass is still inside its super.onCreate call,
        // so an override must not depend on fields the subclass sets after that call.
        initNetListener();
    }

    /**
     * 初始化 initNavigationBar 可以重写
     * 设置状态栏颜色以及状态栏是否为暗色模式
     */
    protected void initNavigationBar() {
            // White background paired with light mode below, which turns the status bar icons dark
            // so they stay visible on white.
            setStatusBarColor(Color.WHITE);
            setStatusBarTextColorMode(true);
    }

    /**
     * 初始化屏幕方向
     */
    protected void initScreenOrientation() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 设置屏幕方向
     *
     * @param screenOrientation 方向:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :竖屏
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:横屏
     */
    protected void setOrientation(int screenOrientation) {
        setRequestedOrientation(screenOrientation);
    }

    /**
     * 检测登录方式和登录状态
     */
    private void checkSignStatus() {
    }

    private void initAccountHelper() {
    }


    /**
     * 刘海屏适配
     */
    protected void adapterCutout() {
    }


    /**
     * Description:在{@link #onCreate(Bundle)}中super之后回调，供子类实现
     */
    protected void doSomethingAfterCreate() {
    }

    /**
     * Toast
     */
    public Context getContext() {
        // Returns the application context, not this activity, so it does not suit calls that need
        // a window or activity theme, such as building dialogs.
        return getApplicationContext();
    }

    public void toast(@StringRes final int msgResId) {
        ToastUtils.show(msgResId);
    }

    public void toast(final CharSequence charSequence) {
        ToastUtils.show(charSequence);
    }

    /**
     * Loading
     */
    public boolean isLoadingShow() {
        return mLoading != null && mLoading.isShow();
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(@StringRes int msgResId) {
        showLoading(msgResId, true);
    }

    public void showLoading(@StringRes int msgResId, boolean cancelable) {
        showLoading(msgResId, cancelable, -1);
    }

    public void showLoading(@StringRes int msgResId, boolean cancelable, int timeout) {
        showLoading(getString(msgResId), cancelable, timeout);
    }

    public void showLoading(final CharSequence msg) {
        showLoading(msg, true);
    }

    public void showLoading(final CharSequence msg, boolean cancelable) {
        showLoading(msg, cancelable, -1);
    }

    public void showLoading(final CharSequence msg, boolean cancelable, int timeout) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the call is
        // silently skipped then.
        if (!isFinishing() && !isDestroyed()) {//保证activity还在栈中
            // The loading view is created once per activity and then reused; its dismiss listener
            // is attached only at that first creation and routes every later dismissal to
            // onLoadingDismiss.
            if (mLoading == null) {
                mLoading = createLoading();
                mLoading.setOnLoadingDismissListener(this::onLoadingDismiss);
            }
            mLoading.setMessage(msg);
            mLoading.setCancelable(cancelable);
            mLoading.show();
        }
    }

    protected void onLoadingDismiss(ILoading loading) {

    }

    public void dismissLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
        }
    }

    /**
     * Called lazily on the first showLoading; override to supply a different ILoading.
     */
    protected ILoading createLoading() {
        return new LoadingDialog(this);
    }

    /**
     * 用于沉浸式状态栏下，设置状态栏代替colorPrimaryDark的作用
     */
    public void setStatusBarColor(@ColorInt int colorInt) {
        // Any exception from the window calls is printed and the status bar keeps its previous
        // look.
        try {
            Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(colorInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runnable
     */
    protected void clearAllPostRunnable() {
        // Removes each pending wrapper from the root view's queue before emptying the set, so no
        // posted task runs after onDestroy.
        for (WrapperRunnable runnable : postRunnableSet) {
            _removeRunnable(runnable);
        }
        postRunnableSet.clear();
    }

    private void removeWrapperRunnable(Runnable runnable) {
        // A runnable posted n times has n separate wrappers; this loop finds every one of them and
        // drops each from the set and from the queue.
        Iterator<WrapperRunnable> it = postRunnableSet.iterator();
        while (it.hasNext()) {
            WrapperRunnable r = it.next();
            if (r.isSame(runnable)) {
                it.remove();
                _removeRunnable(r);
            }
        }
    }

    /**
     * 包装任务，执行时先从待执行集合中移除
     *
     * @param realRunnable 真实的任务
     * @return wrapperRunnable
     */
    private Runnable wrapperRunnable(Runnable realRunnable) {
        // run() removes this wrapper from the set before the real task starts, so the set holds
        // only waiting tasks; a task that posts itself again gets a new wrapper that this step
        // does not touch.
        WrapperRunnable runnable = new WrapperRunnable(realRunnable) {
            @Override
            public void run() {
                synchronized (postRunnableSet) {
                    postRunnableSet.remove(this);
                }
                runReal();
            }
        };
        synchronized (postRunnableSet) {
            postRunnableSet.add(runnable);
            return runnable;
        }
    }

    protected ViewGroup getAndroidRootView() {
        // The field is cached only once the lookup succeeds; a null result is looked up again on
        // the next call.
        if (androidRootView == null) {
            androidRootView = findViewById(android.R.id.content);
        }
        return androidRootView;
    }

    public void post(Runnable runnable) {
        // A delay of 0 still queues the task; it runs on a later pass of the main message loop,
        // not inside this call.
        postDelay(runnable, 0);
    }

    public void postDelay(Runnable runnable, int delay) {
        View rootView = getAndroidRootView();
        // If no content view is found the task is dropped: it is neither queued nor added to the
        // set, and it never runs.
        if (rootView != null) {
            rootView.postDelayed(wrapperRunnable(runnable), delay);
        }
    }

    public void removeRunnable(Runnable runnable) {
        // Cancels every wrapper created by postDelay for this runnable, then also removes any
        // callbacks queued with the unwrapped runnable itself.
        removeWrapperRunnable(runnable);
        _removeRunnable(runnable);
    }

    private void _removeRunnable(Runnable runnable) {
        // androidRootView stays null until getAndroidRootView finds the content view, and
        // postDelay queues nothing without it, so with a null field there is nothing to remove.
        if (androidRootView != null && runnable != null) {
            androidRootView.removeCallbacks(runnable);
        }
    }

    /**
     * 图片加载
     */
    public void loadImage(ImageView imageView, String url) {
        ImageUtils.load(imageView, url);
    }

    public void loadImage(ImageView imageView, String url, @DrawableRes int defImageRes) {
        ImageUtils.load(imageView, url, defImageRes);
    }

    public void loadRadiusImage(ImageView imageView, String url, int coners, int defImageRes) {
        ImageUtils.loadRadius(imageView, url, coners, defImageRes);
    }


    public void loadCircleImage(ImageView imageView, String url) {
        ImageUtils.loadCircle(imageView, url);
    }

    public boolean isLoadPaused() {
        return ImageUtils.isLoadPaused(this);
    }

    public void resumeImageLoad() {
        ImageUtils.resumeImageLoad(this);
    }

    public void pauseImageLoad() {
        ImageUtils.pauseImageLoad(this);
    }

    /**
     * request permission
     */
    protected void requestPermission(String[] request, PermissionUtils.IPermissionResult result) {
        PermissionUtils.request(this, request, result);
    }

    protected void requestPermissionEach(String[] request, PermissionUtils.IPermissionResultEach result) {
        PermissionUtils.requestEach(this, request, result);
    }

    protected int getColorCompat(@ColorRes int colorRes) {
        return getResources().getColor(colorRes);
    }

    protected void printi(String msg) {
        Debug.i(TAG, wrapperPrintString(msg));
    }

    protected void printe(String msg) {
        Debug.e(TAG, wrapperPrintString(msg));
    }

    protected int dp2px(int dp) {
        if (density == 0f) {
            density = getResources().getDisplayMetrics().density;
        }
        // Rounds to the nearest pixel: with density 2.75, dp2px(10) gives 27.5 + 0.5 = 28.0, so
        // 28; with density 3.0, dp2px(16) gives 48.5, which truncates to 48.
        return (int) (dp * density + 0.5f);
    }


    private String wrapperPrintString(String msg) {
        // For example, printi("load") logs "---[load]---" under the subclass's TAG.
        return "---[" + msg + "]---";

    }

    /**
     * 错误
     */
    protected final void setErrorHandler(IErrorHandler errorHandler) {
        // Passing null turns off error dispatch: errorHandler then returns early, and
        // resetErrorState does nothing.
        mErrorHandler = errorHandler;
    }

    protected IErrorHandler getDefaultErrorHandler() {
        return new ErrorToastHandler();
    }

    public void onNetError(CharSequence msg) {
        // The numeric codes 1, 2 and 3 pick the handler method in errorHandler.
        errorHandler(1, msg);
    }

    public void onServerError(CharSequence msg) {
        errorHandler(2, msg);
    }

    public void onDataError(CharSequence msg) {
        errorHandler(3, msg);
    }

    public void resetErrorState() {
        if (mErrorHandler != null) {
            mErrorHandler.onErrorRemove();
        }
    }

    /**
     * @param type 1:网络错误 2:服务器错误 3:数据错误
     */
    private void errorHandler(int type, CharSequence msg) {
        if (mErrorHandler == null) {
            return;
        }
        switch (type) {
            case 1:
                mErrorHandler.onNetError(msg);
                break;
            case 2:
                mErrorHandler.onServerError(msg);
                break;
            case 3:
                mErrorHandler.onDataError(msg);
                break;
            default:
                // Any other code is ignored.
                break;
        }
    }

    /**
     * 隐藏键盘
     *
     * @param token 从那个控件中获取到的token，获取到了就将这个控件上的键盘隐藏
     */
    public void hideImm(View token) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
    }

    /**
     * 显示键盘
     *
     * @param show true：显示 false:隐藏
     */
    public void showKeyboard(boolean show) {
        Object service = getSystemService(INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager) {
            InputMethodManager imm = (InputMethodManager) service;
            View focusEdit = getCurrentFocus();
            if (show) {//显示
                if (focusEdit == null) {
                    // With no focused view there is no target for showSoftInput, so the keyboard
                    // is forcibly toggled instead.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    imm.showSoftInput(focusEdit, 0);
                }
            } else {//隐藏
                // With no focused view the decor view's window token is used, so the keyboard is
                // only ever hidden here, never shown.
                if (focusEdit == null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                } else {
                    imm.hideSoftInputFromWindow(focusEdit.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * 设置全面屏下状态栏颜色模式
     */
    public void setStatusBarTextColorMode(boolean light) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from Android M, so on older versions the
        // call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // The current flags are read first, so only the two bits changed below are affected
            // and all the others are kept.
            int option = decorView.getSystemUiVisibility();
            if (light) {
                // Light mode means dark icons on a light status bar; it sets this bit and clears
                // LAYOUT_STABLE, and dark mode does the opposite.
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                option &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                option &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            decorView.setSystemUiVisibility(option);
        }
    }

    /**
     * 设置全屏使界面显示在整个屏幕上，包括刘海屏的手机，使其适配刘海屏
     */
    public void setRealFullScreen() {
        setFullScreen();
        setNavigationBarVisibility(false);
    }

    /**
     * Note:需要放在setContentView前面设置  否则没有效果
     */
    protected void setFullScreen() {
        // Window flags first, then the cutout hook, then the layout flags; all three must run
        // before setContentView to take effect.
        this.setWindowFullScreen();
        this.adapterCutout();
        this.setFitStatusBar();
    }

    /**
     * Note:需要放在setContentView前面设置  否则没有效果
     * 设置窗口{@link #getWindow()} 的全屏属性
     */
    protected void setWindowFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置状态栏为沉浸式：意味着布局可以直接延伸到最顶端去，无需再处理
     * {@link android.R.attr#fitsSystemWindows}为false
     */
    protected void setFitStatusBar() {
        View decorView = getWindow().getDecorView();
        int option = decorView.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M this also forces dark status bar icons, even if
            // setStatusBarTextColorMode(false) was called earlier.
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        decorView.setSystemUiVisibility(option);
    }

    /**
     * 设置底部导航栏颜色
     *
     * @param colorInt color
     */
    public void setNavigationBarColor(@ColorInt int colorInt) {
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setNavigationBarColor(colorInt);
    }

    /**
     * 设置底部导航栏半透明
     *
     * @param colorInt color
     */
    public void setNavigationBarTranslucentColor(@ColorInt int colorInt) {
        Window win = getWindow();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        // A navigation bar color is not applied while FLAG_TRANSLUCENT_NAVIGATION is set, so that
        // flag is cleared before the color is set below.
        win.clearFlags(bits);
        // Sets the whole system UI visibility instead of OR-ing into it, so flags set earlier,
        // such as LIGHT_STATUS_BAR or HIDE_NAVIGATION, are dropped.
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);// 需跟下面代码配合使用
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setNavigationBarColor(colorInt);

    }

    /**
     * 设置底部导航栏透明
     */
    public void setNavigationBarTransparent() {
        setNavigationBarTranslucentColor(Color.TRANSPARENT);
    }


    /**
     * 设置底部导航栏显隐
     */
    public void setNavigationBarVisibility(boolean show) {
        View decorView = getWindow().getDecorView();
        int uiFlags = decorView.getSystemUiVisibility();
        if (show) {// 显示底部导航栏
            uiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {//隐藏底部导航栏
            // IMMERSIVE_STICKY lets a swipe show the navigation bar only briefly; showing it again
            // clears HIDE_NAVIGATION but leaves the sticky bit set.
            uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiFlags);
    }

    /**
     * status bar height
     */
    public int getStatusBarHeight() {
        try {
            Resources resources = this.getResources();
            // Looks up the system dimension by name; if no such resource exists,
            // getDimensionPixelSize throws, the exception is caught and 0 is returned.
            return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getNavBarHeight() {
        try {
            Resources resources = this.getResources();
            return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: retry dialog, pending posts, loading view, network callback, error
        // handler, and only then super.onDestroy.
        if (retryDialog != null) {
            retryDialog.dismiss();
        }
        retryDialog = null;
        clearAllPostRunnable();
        dismissLoading();
        releaseNetListener();
        if (mErrorHandler != null) {
            mErrorHandler.onDestroy();
        }
        mErrorHandler = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Subclasses that handle the soft keyboard themselves return false from
        // isHideKeyBoardEvent to skip this step.
        if (isHideKeyBoardEvent()) {
            //在ACTION_DOWN事件发生的时候，执行判断点击位置是否是EditText焦点所在的控件位置，
            //若是的话，说明点击的是该控件区域，保持自身焦点，不做处理，否则，因为点击跳到下一个活动，
            //自身焦点所在控件会丢失焦点，则点击的过程需要隐藏键盘。
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                // Only true when the focused view is an EditText and the touch lands outside it;
                // any other focus, including none, leaves the keyboard alone.
                if (isShouldHideKeyboard(v, ev)) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS keeps a keyboard that the user explicitly forced open.
                    im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 是否执行手动隐藏输入键盘，默认ACTION_DOWN时隐藏，如果子页面单独处理输入法，需要设置
     *
     * @return true
     */
    protected boolean isHideKeyBoardEvent() {
        return true;
    }

    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        boolean isTouchEt = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons: an EditText at window position (40,200) sized 600x100 spans x 40
            // to 640 and y 200 to 300, so a touch at (300,350) is outside and returns true, while
            // a touch exactly on an edge also counts as outside.
            if ((event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)) {
                // 点击的是输入框区域，保留点击EditText的事件
                isTouchEt = false;
            } else {
                isTouchEt = true;
            }
        }
        return isTouchEt;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkSignStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 网络状态监听
     */
    /**
     * 网络已连接
     */
    protected void onConnectionAvailable_(NetUtils.NetBean netBean) {
        // The three default hooks map each network state to a string resource and pass it to
        // updateNetStateText, which does nothing until a subclass overrides it.
        updateNetStateText(R.string.net_connect_ok);
    }

    /**
     * 网络不可用
     */
    protected void onConnectionInvalidate_(NetUtils.NetBean netBean) {
        updateNetStateText(R.string.net_invalidate);
    }

    /**
     * 网络未连接
     */
    protected void onConnectionLost_() {
        updateNetStateText(R.string.net_disconnect);
    }

    protected void updateNetStateText(int resId) {

    }

    /**
     * 是否需要监听网络
     */
    protected boolean needListenerNet() {
        // Default false, so no network callback is registered unless a subclass returns true.
        return false;
    }

    private void initNetListener() {
        if (needListenerNet()) {
            // The listener only forwards to the overridable hooks above; it is kept in a field so
            // releaseNetListener can unregister the same object.
            netStateChangeListener = new NetUtils.AbsOnNetStateChangeListener() {
                @Override
                public void onConnectionAvailable(NetUtils.NetBean netBean) {
                    BaseActivity.this.onConnectionAvailable_(netBean);
                }

                @Override
                public void onConnectionInvalidate(NetUtils.NetBean netBean) {
                    BaseActivity.this.onConnectionInvalidate_(netBean);
                }

                @Override
                public void onConnectionLost() {
                    BaseActivity.this.onConnectionLost_();
                }
            };

            NetUtils net = NetUtils.getInstance();
            if (net != null) {
                net.registerNetworkCallback(this, netStateChangeListener);
            }
        }
    }


    private void releaseNetListener() {
        // Non-null only if needListenerNet returned true during onCreate.
        if (netStateChangeListener != null) {
            NetUtils net = NetUtils.getInstance();
            if (net != null) {
                net.unregisterNetworkCallback(BaseActivity.this, netStateChangeListener);
            }

        }
    }

    /**
     * 显示重试对话框
     *
     * @param runnable 重试任务
     * @param content  主题内容
     * @param mustExit true:不可取消，提供退出按钮 false:提供取消按钮
     */
    protected void showRetryDialog(Runnable runnable, String content, final boolean mustExit) {
        // Only one retry dialog is shown at a time; an earlier one is dismissed before the new one
        // is built.
        if (retryDialog != null) {
            retryDialog.dismiss();
        }
        retryDialog = null;
        MeetDialog builder = new MeetDialog(this)
                .setTitle(R.string.tip)
                .setMessage(content)
                .setOnDismissListener(d -> {
                    // Clears the field only if this dialog is still the current one, so an older
                    // dialog being dismissed cannot null out a newer one.
                    if (retryDialog == d) {
                        retryDialog = null;
                    }
                })//关闭的时候置空
                .setPositiveButton(R.string.retry, (dialog, which) -> runnable.run());
        // When mustExit is true, the only ways out are retry or finishing the activity; back and
        // outside touches do not close the dialog.
        if (mustExit) {
            builder.setNegativeButton(R.string.privacy_string_exit, (dialog, which) -> finish());
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!mustExit);
        dialog.show();
        // Stored only after show, so the field always refers to a dialog that has been displayed.
        retryDialog = dialog;
    }

}
