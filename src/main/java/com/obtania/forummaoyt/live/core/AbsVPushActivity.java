/*
 * Runs a live push screen: a static startPush opens the concrete subclass with a PushBean extra,
 * and onCreate reads that extra, binds the views and, after a short delay, asks for camera and
 * microphone permission. Only then is the subclass-made VPush created and initialised with this
 * activity as its callback. A push starts from the start/stop button through doPush, and the
 * pusher reports back through the VPushCallback methods, which drive the button, the loading
 * indicator, the retry counter and the error dialog. While pushing, leaving the foreground binds a
 * VPushService and returning unbinds it. An accelerometer listener gates an orientation listener
 * that reports snapped 0/90/180/270 changes, and an off-hook phone call stops the push and closes
 * the screen.
 */
package com.obtania.forummaoyt.live.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.other.LiveDialog;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.io.Serializable;

/**
 * 推流需要
 * 1. 麦克风权限
 * 2. 摄像头权限
 */
public abstract class AbsVPushActivity extends BaseActivity implements VPushCallback {
    /**
     * Read from the launching intent in onCreate; the activity finishes at once when it is missing
     * or fails isValid, so later code relies on it being set, and onDestroy clears it.
     */
    protected PushBean              pushBean;

    /**
     * Created only after camera and microphone permission are granted, so it stays null until
     * then; the click handler, doPush and isPushing all check for that.
     */
    private VPush                   pusher;

    private View                    titleRoot;
    private TextView                title;
    protected TextView              duration;
    private ViewGroup               previewContainer;
    protected View                  startOrStop;
    protected View                  switchCamera;

    /**
     * Built lazily and reused; its dismiss listener clears the field so the next exit request
     * builds a fresh dialog.
     */
    private Dialog                  confirmExitDialog;
    /**
     * Holds the last error dialog so a new error dismisses the previous one instead of stacking
     * them.
     */
    private Dialog                  errorDialog;

    private SensorManager           sensorManager;
    private Sensor                  sensor;
    private SensorEventListener     sensorEventListener;

    /**
     * 监听Service 保证在后台不断开socket
     */
    private ServiceConnection       pushServiceConn;

    /**
     * Set only when READ_PHONE_STATE is granted, and that null check is what
     * unregisterPhoneStateListener uses to decide whether to unregister.
     */
    private MyPhoneStateListener    mPhoneStateListener;

    /**
     * Automatic retries made since the last successful connect or the last error shown to the
     * user; capped by getTotalRetryCount and reset in onConnected and before an error dialog.
     */
    private int                     retryCount         = 0;

    /**
     * 方向
     * 0: 正向
     * 90:左横屏
     * 180: 反向
     * 270: 右横屏
     */
    private int                     currentOrientation = 0;
    /**
     * Created on resume, disabled on pause and dropped in onDestroy; the accelerometer callback
     * ignores events while this is null.
     */
    private OrientationListener     mOrientationListener;
    /**
     * Written by the accelerometer listener and read by the orientation listener; while false,
     * orientation angles are ignored and the last reported orientation holds.
     */
    private boolean                 canDetectOrientation = false;

    /**
     * Wraps url, key and activity class in a PushBean with requestCode 0, so the screen opens with
     * a plain startActivity.
     */
    public static void startPush(Fragment fragent, String url, String key,
                                 Class<? extends AbsVPushActivity> pushActivityClass) {
        startPush(fragent, new PushBean(url, key, pushActivityClass));
    }

    public static void startPush(Activity context, String url, String key,
                                 Class<? extends AbsVPushActivity> pushActivityClass) {
        startPush(context, new PushBean(url, key, pushActivityClass));
    }

    /**
     * Shared by both startPush overloads: set after a push screen is launched and cleared in that
     * activity's onDestroy, so a second startPush while one is alive is skipped.
     */
    private static boolean hasRunning = false;

    /**
     * 启动推流
     *
     * @param context  Fragment
     * @param pushBean 推流配置
     */
    public static void startPush(Fragment context, PushBean pushBean) {
        if (hasRunning) {
            L.e("VPush", "------start VPush, but VPush is running, skip-------");
            return;
        }

        Class pushClass = pushBean.vpushActivityClass;
        if (null == pushClass) {
            L.e("VPush", "------start VPush, but pushBean.vpushActivityClass is null !!! -------");
            return;
        }

        // The bean travels as a Serializable extra under "pushBean", the same key onCreate reads
        // back.
        Intent intent = new Intent(context.getActivity(), pushClass);
        intent.putExtra("pushBean", pushBean);
        // A positive requestCode launches for result so the caller's onActivityResult fires when
        // the push screen closes; zero or negative uses a plain start.
        if (pushBean.requestCode > 0) {
            context.startActivityForResult(intent, pushBean.requestCode);
        } else {
            context.startActivity(intent);
        }
        hasRunning = true;
    }

    /**
     * 启动推流
     *
     * @param context  Activity
     * @param pushBean 推流配置
     */
    public static void startPush(Activity context, PushBean pushBean) {
        // Same guard, class check and launch rules as the Fragment overload, starting from an
        // Activity.
        if (hasRunning) {
            L.e("VPush", "------start VPush, but VPush is running, skip-------");
            return;
        }

        Class pushClass = pushBean.vpushActivityClass;
        if (null == pushClass) {
            L.e("VPush", "------start VPush, but pushBean.vpushActivityClass is null !!! -------");
            return;
        }

        Intent intent = new Intent(context, pushClass);
        intent.putExtra("pushBean", pushBean);
        if (pushBean.requestCode > 0) {
            context.startActivityForResult(intent, pushBean.requestCode);
        } else {
            context.startActivity(intent);
        }
        hasRunning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNavigationBarColor(0xFF333333);
        setStatusBarColor(0xFF222222);
        setStatusBarTextColorMode(false);

        setContentView(getLayoutId());

        previewContainer = findViewById(R.id.preview_root);
        // The instanceof check also covers a missing extra, leaving pushBean null so it falls into
        // the invalid branch below.
        Serializable serializable = getIntent().getSerializableExtra("pushBean");
        if (serializable instanceof PushBean) {
            pushBean = (PushBean) serializable;
        }

        if (null == pushBean || !pushBean.isValid()) {
            toast("error");
            printe("----pushBean invalid-----");
            finish();
            return;
        }

        // init reads pushBean.title and wires the views the callbacks later touch, and
        // delayInitPusher posts through previewContainer, so both must come after the bean and
        // container are set.
        init();
        registerAccelerometerListener();
        delayInitPusher();
    }

    protected int getLayoutId() {
        return R.layout.layout_activity_vpush;
    }

    /**
     * Delay in ms before the permission request and pusher creation; subclasses may override the
     * 300 ms default.
     */
    protected int getDelayInitPusherMs() {
        return 300;
    }

    private void delayInitPusher() {
        // onPost schedules only while the activity is running, so a screen finished in the
        // meantime never asks for permissions.
        onPost(this::requestPermissions, getDelayInitPusherMs());
    }

    @Override
    protected void onDestroy() {
        // Listeners and dialogs go first, the preview view is detached before the pusher is
        // stopped and released, and hasRunning is cleared last so a new startPush is accepted.
        cancelPanelAnimate();
        releaseOrientationListener();
        unregisterAccelerometerListener();
        unregisterPhoneStateListener();
        dismissLoading();
        if (null != confirmExitDialog) {
            confirmExitDialog.dismiss();
        }
        confirmExitDialog = null;

        if (null != errorDialog) {
            errorDialog.dismiss();
        }
        errorDialog = null;

        if (null != previewContainer) {
            previewContainer.removeAllViews();
        }

        // Unbinds the keep-alive service in case the activity is destroyed while still bound from
        // onPause.
        stopPushBackgroundService();

        if (null != pusher) {
            onPushEnd();
            pusher.stop();
            pusher.release();
        }
        pusher = null;
        pushBean = null;
        super.onDestroy();
        hasRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != previewContainer) {
            previewContainer.setKeepScreenOn(true);
        }

        startOrientationListener();
        // Returning to the screen drops the background binding made in onPause.
        stopPushBackgroundService();
    }

    @Override
    protected void onPause() {
        // Only an active push binds the VPushService, which holds a foreground notification while
        // the screen is hidden.
        if (isPushing()) {
            startServiceForPushBackground();
        }
        stopOrientationListener();

        if (null != previewContainer) {
            previewContainer.setKeepScreenOn(false);
        }
        super.onPause();
    }

    private void registerPhoneStateListener() {
        // Without READ_PHONE_STATE no listener is created, so calls never force an exit.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mPhoneStateListener = new MyPhoneStateListener();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE routes call state changes to MyPhoneStateListener.onCallStateChanged.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        if (null != mPhoneStateListener) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void requestPermissions() {
        // Camera and microphone must both be granted; any denial closes the screen.
        requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, allow -> {
            if (!allow) {
                toast(R.string.permission_denied);
                printe("----permission_denied-----");
                finish();
                return;
            }

            // initPusher runs before onPusherReady so subclasses see a non-null pusher in that
            // hook.
            initPusher();

            onPusherReady();

            // On Android 12 (S) and later, READ_PHONE_STATE is requested in a second prompt after
            // the pusher is set up; earlier versions register directly, which succeeds only if the
            // permission is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, b -> {
                    if (b) {
                        registerPhoneStateListener();
                    }
                });
            } else {
                registerPhoneStateListener();
            }
        });
    }

    /**
     * Hook called once the pusher exists and its init has been invoked, before any push starts.
     */
    protected void onPusherReady() {}

    private void init() {
        titleRoot    = findViewById(R.id.title_root);
        // titleRoot's activated state records whether the panel is shown; it starts shown and the
        // preview click toggles it.
        titleRoot.setActivated(true);

        title        = titleRoot.findViewById(R.id.title);
        duration     = findViewById(R.id.duration);
        startOrStop  = findViewById(R.id.start_stop_push);
        switchCamera = findViewById(R.id.switch_camera);
        // One listener handles all four clickable views by id.
        Listener listener = new Listener();
        startOrStop.setOnClickListener(listener);
        switchCamera.setOnClickListener(listener);
        findViewById(R.id.back).setOnClickListener(listener);
        previewContainer.setOnClickListener(listener);

        title.setText(pushBean.title);
    }

    private void initPusher() {
        // The application context is passed so the pusher does not hold a reference to this
        // activity.
        pusher = createPush(getContext());
        pusher.init(getContext(), this);
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public ConfigBean getConfig() {
        // Returns null here; subclasses override it to supply encoding settings through the
        // callback.
        return null;
    }

    protected abstract VPush createPush(Context context);

    /**
     * Hook between the start button and doPush, so a subclass can add steps before a push starts.
     */
    protected void onClickPush() {
        doPush();
    }

    protected void doPush() {
        // The URL must contain "://". Otherwise, or with no bean or pusher, the failure goes
        // through onError as ERROR_UNKNOWN, which canRetry allows, so with the default limit
        // doPush runs two more times before the error dialog appears.
        if (null != pushBean && null != pusher && pushBean.serverUrl.contains("://")) {
            pusher.start(pushBean.serverUrl, pushBean.key);
        } else {
            onError(VPush.ERROR_UNKNOWN, "Internal error or Push url error");
        }
    }

    /**
     * show picks a target alpha of 1 or 0 over 300 ms; the panel is made visible before fading so
     * a fade-in from GONE is seen, and it is set to GONE only after a fade-out finishes.
     */
    protected void onPanelHiddenChanged(boolean show) {
        if (null == titleRoot) {
            return;
        }
        titleRoot.setVisibility(View.VISIBLE);
        // Cancelling first keeps the end action of an earlier fade-out from hiding the panel after
        // a quick second toggle.
        titleRoot.animate().cancel();
        titleRoot.animate()
                .alpha(show ? 1 : 0)
                .setDuration(300)
                .withEndAction(() -> {
                    if (!show)
                        titleRoot.setVisibility(View.GONE);
                }).start();
    }

    protected void cancelPanelAnimate() {
        if (null == titleRoot) {
            return;
        }
        titleRoot.animate().cancel();
    }

    protected boolean isActivityRunning() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Used for an off-hook phone call: stops any push and closes without asking.
     */
    protected void onForceExit(String cause) {
        printe("---onForceExit--- cause: " + cause);
        stopPush();
        finish();
    }

    /**
     * An idle screen closes at once; an active push asks first through the confirm dialog.
     */
    protected void onExit() {
        if (!isPushing()) {
            finish();
            return;
        }

        showConfirmExit();
    }

    protected void onPushStart() {}

    protected void onPushEnd() {}

    /**
     * onPushEnd is called even when no push was active; it is also called from onDisconnected,
     * onError, the stop button and onDestroy.
     */
    protected void stopPush() {
        if (null != pusher && isPushing()) {
            pusher.stop();
        }
        onPushEnd();
    }

    protected void showConfirmExit() {
        if (!isActivityRunning())
            return;

        if (null == confirmExitDialog) {
            confirmExitDialog = new LiveDialog(this)
                    .setTitle(R.string.confirm_exit_push)
                    .setNeutralButton(R.string.live_stop_push, (d, which) -> stopPush())
                    .setNegativeButton(R.string.cancel, (d, which) -> {})
                    .setOnDismissListener(dialog -> confirmExitDialog = null)
                    .create();
        }
        confirmExitDialog.show();
    }

    protected boolean isPushing() {
        return null != pusher && pusher.isPushing();
    }

    /**
     * true asks the subclass to draw the start state (after a disconnect or error), and false the
     * stop state (after a connect).
     */
    protected abstract void onUpdateStartStopButton(View button, boolean isStartButtonState);

    /**
     * stopState is passed straight through as isStartButtonState.
     */
    private void setupStartStopButton(boolean stopState) {
        onUpdateStartStopButton(startOrStop, stopState);
    }

    @Override
    public void onBackPressed() {
        onExit();
    }

    /**
     * The button stays disabled and the loading indicator stays up until onConnected,
     * onDisconnected or onError changes them.
     */
    @Override
    public void onConnecting() {
        printe("------onConnecting-----");
        startOrStop.setEnabled(false);
        showLoading(null);
    }

    @Override
    public void onConnected() {
        printe("------onConnected-----");
        startOrStop.setEnabled(true);
        setupStartStopButton(false);
        dismissLoading();
        // A successful connect restores the full retry allowance for the next failure.
        resetRetryCount();
        onPushStart();
    }

    @Override
    public void onDisconnected() {
        printe("------onDisconnected-----");
        startOrStop.setEnabled(true);
        setupStartStopButton(true);
        dismissLoading();
        onPushEnd();
    }

    /**
     * The old dialog is dismissed before the running check, so a finishing activity is not left
     * with a stale dialog; the Retry button appears only for retryable codes.
     */
    private void showTipError(boolean showRetry, String msg) {
        if (null != errorDialog) {
            errorDialog.dismiss();
        }

        if (!isActivityRunning())
            return;

        MeetDialog dialog = new LiveDialog(this)
                .setTitle(R.string.tip)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, (d, which) -> {});

        if (showRetry) {
            dialog.setPositiveButton(R.string.retry, (d, which) -> retry());
        }

        errorDialog = dialog.create();
        errorDialog.show();
    }

    /**
     * 默认错误 需要自动retry
     */
    protected int getTotalRetryCount() {
        // Automatic retries allowed per run of failures; with 2, a retryable error leads to at
        // most three attempts in a row before the dialog.
        return 2;
    }

    @Override
    public void onError(int code, String msg) {
        printe("-----VPush activity onError------ " + msg);
        setupStartStopButton(true);
        dismissLoading();
        // Camera errors go only to the subclass, with no retry or dialog; ERROR_UNKNOWN_NOT_SHOW
        // only resets the button and the loading indicator.
        if (VPush.ERROR_CAMERA == code) {
            onCameraError(code, msg);
        }
        else if (VPush.ERROR_UNKNOWN_NOT_SHOW != code) {
            // With the default limit: the first timeout sets retryCount to 1 and calls doPush, the
            // second sets it to 2 and calls doPush, and on the third retry returns false and the
            // dialog is shown.
            boolean showRetry = canRetry(code);
            if (showRetry && retry()) {
                return;
            }

            // onConnecting disabled the button; no retry follows, so it is enabled again.
            startOrStop.setEnabled(true);
            onPushEnd();
            // Reset before the dialog so its Retry button starts a new run of attempts with the
            // full allowance.
            resetRetryCount();
            msg = convertErrorCode(code, msg);
            showTipError(showRetry, msg);
        }
    }

    protected abstract void onCameraError(int code, String msg);

    /**
     * Every code except ERROR_EOF counts as retryable, including ERROR_UNKNOWN.
     */
    protected boolean canRetry(int code) {
        return VPush.ERROR_EOF != code;
    }

    /**
     * Returns false once the limit is reached; otherwise it counts the attempt and restarts
     * through doPush, whose failure comes back through onError.
     */
    private boolean retry() {
        if (retryCount >= getTotalRetryCount()) {
            return false;
        }

        retryCount += 1;
        printe("---Retry--- " + retryCount);
        doPush();
        return true;
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Four network codes get localized text from resources; any other code keeps the message as
     * given, with -1 marking "no resource".
     */
    protected String convertErrorCode(int errorCode, String msg) {
        int resId;
        switch (errorCode) {
            case VPush.ERROR_TIMEOUT:
                resId = R.string.tip_error_timeout;
                break;
            case VPush.ERROR_CANNOT_RESOLVE_SERVER:
                resId = R.string.tip_error_cannot_connect_server;
                break;
            case VPush.ERROR_EOF:
                resId = R.string.tip_error_stream_closed;
                break;
            case VPush.ERROR_SOCKET_ERROR:
                resId = R.string.tip_error_socket;
                break;
            default:
                resId = -1;
                break;
        }

        if (-1 == resId) {
            return msg;
        }
        return getResources().getString(resId);
    }

    @Override
    public void onTick(long seconds, String strTime) {
        duration.setText(strTime);
    }

    @Override
    public void onLocalPreviewReady(View preview) {
        addPreviewView(preview);
    }

    /**
     * Replacing any existing child keeps a single full-size preview when the pusher reports a new
     * one.
     */
    private void addPreviewView(View preview) {
        if (null == preview)
            return;
        previewContainer.removeAllViews();
        previewContainer.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Before permission is granted there is no pusher, so every click, including back, is
            // ignored.
            if (null == pusher) {
                return;
            }
            int id = v.getId();
            if (R.id.start_stop_push == id) {
                // Stopping from the button updates the button and calls onPushEnd here, without
                // waiting for a callback.
                if (pusher.isPushing()) {
                    pusher.stop();
                    startOrStop.setEnabled(true);
                    setupStartStopButton(true);
                    onPushEnd();
                } else {
                    onClickPush();
                }
            } else if (R.id.switch_camera == id) {
                pusher.switchCamera(!pusher.isFrontCamera());
            } else if (R.id.back == id) {
                onExit();
            } else if (R.id.preview_root == id) {
                // The flag holds whether the panel is shown; its inverse becomes the new state
                // passed to onPanelHiddenChanged.
                boolean hidden = titleRoot.isActivated();
                titleRoot.setActivated(!hidden);
                onPanelHiddenChanged(!hidden);
            }
        }
    }

    @Override
    public void onSwitchCameraStart() {
        printe("-----onSwitchCameraStart-----");
        // The switch button stays disabled until onSwitchCameraEnd, whether or not the switch
        // succeeds.
        switchCamera.setEnabled(false);
    }

    @Override
    public void onSwitchCameraEnd(boolean frontCamera, boolean ok) {
        printe("-----onSwitchCameraEnd----- " + frontCamera + " ok: " + ok);
        switchCamera.setEnabled(true);
    }

    /**
     * Posts through previewContainer so the runnable runs on the main thread; the delay goes to
     * postDelayed in milliseconds, and nothing is posted once the activity is finishing or
     * destroyed.
     */
    @Override
    public void onPost(Runnable r, int delayMCS) {
        if (isActivityRunning()) {
            previewContainer.postDelayed(r, delayMCS);
        }
    }

    @Override
    public void onRemoveRunnable(Runnable r) {
        previewContainer.removeCallbacks(r);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void checkOrientationChanged(int orientation) {
        if (0 != orientation) {
            // The angle is mirrored, so 90 becomes 270 and 270 becomes 90, while 0 and 180 stay
            // the same; subclasses are told only when the mirrored value differs from
            // currentOrientation.
            orientation = 360 - orientation;
        }
        if (currentOrientation != orientation) {
            onOrientationChanged(currentOrientation, orientation);

            currentOrientation = orientation;
        }
    }

    protected void onOrientationChanged(int oldOrientation, int newOrientation) {
        printe("------onOrientationChanged------- " + newOrientation);
    }

    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener's unknown value, reported for example when the angle
            // cannot be determined.
            if (-1 == orientation) {
                return;
            }

            // 手机平放时不检测方向
            if (!canDetectOrientation) {
                return;
            }

            // Angles within 10 degrees of 0, 90, 180 or 270 snap to that value; anything in
            // between, such as 45, leaves -1 and is ignored.
            int current = -1;
            if (isNear(orientation, 0)) {
                current = 0;
            } else if (isNear(orientation, 90)) {
                current = 90;
            } else if (isNear(orientation, 180)) {
                current = 180;
            } else if (isNear(orientation, 270)) {
                current = 270;
            }

            if (-1 != current) {
                checkOrientationChanged(current);
            }
        }

        /**
         * 0 wraps around: 0–9 and 351–360 count as near 0, while other targets use the open range
         * rotation ± 10, for example 81–99 for 90.
         */
        private boolean isNear(int current, int rotation) {
            if (0 == rotation || 360 == rotation) {
                return (current >= 0 && current < 10) || (current > 350 && current <= 360);
            }

            return (current > rotation - 10) && (current < rotation + 10);
        }
    }

    private void startOrientationListener() {
        // Created once and reused across resumes; enable is skipped on devices that cannot detect
        // orientation.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    private void stopOrientationListener() {
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
    }

    private void releaseOrientationListener() {
        stopOrientationListener();
        mOrientationListener = null;
    }

    // 通过加速度计判断手机是否平放
    private void registerAccelerometerListener() {
        Object object = getSystemService(SENSOR_SERVICE);
        if (object instanceof SensorManager) {
            sensorManager = (SensorManager) object;
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (null == sensor) {
                return;
            }

            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Events before the first resume or after onDestroy leave the flag unchanged.
                    if (null == mOrientationListener)
                        return;
                    // values[2] is the z-axis acceleration, which carries most of gravity when the
                    // phone lies flat: |z| = 9.7 turns detection off, while a tilted phone with
                    // |z| = 5.0 turns it on.
                    canDetectOrientation = Math.abs(event.values[2]) < 8;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            // Stays registered until onDestroy, including while the activity is paused.
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterAccelerometerListener() {
        if (null != sensorManager) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
        }
    }

    protected abstract Class<? extends VPushService> getVPushServiceClass();

    /**
     * 只为了保持socket 在后台不断开
     */
    private void startServiceForPushBackground() {
        // Each call makes a new connection; the binding itself is what matters, since
        // BIND_AUTO_CREATE creates the service, whose onCreate goes to the foreground.
        pushServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                printe("---VPush service connected---");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };

        Intent intent = new Intent(this, getVPushServiceClass());
        bindService(intent, pushServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void stopPushBackgroundService() {
        if (null != pushServiceConn) {
            // Once no client is bound, the system destroys a service that was only bound, and its
            // onDestroy removes the notification.
            unbindService(pushServiceConn);
        }
        pushServiceConn = null;
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            printe("---Phone state, number:" + phoneNumber + "  state: " + state);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:// 空闲
                    printe("-----Phone call, idle-------");
                    break;
                case TelephonyManager.CALL_STATE_RINGING://零响
                    printe("-----Phone call, ringing-------");
                    break;
                // An answered or outgoing call ends the push through onForceExit; idle and ringing
                // are only logged.
                case TelephonyManager.CALL_STATE_OFFHOOK:// 通话
                    printe("-----Phone call, offHook-------");
                    onForceExit("phone call");
                    break;
            }
        }
    }
}
