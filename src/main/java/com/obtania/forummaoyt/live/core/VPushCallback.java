package com.obtania.forummaoyt.live.core;

import android.graphics.Bitmap;
import android.view.View;

public interface VPushCallback {

    ConfigBean getConfig();

    void onConnecting();

    /**
     * In AbsVPushActivity this also resets the automatic retry counter.
     */
    void onConnected();

    void onDisconnected();

    /**
     * @param errorCode
     *  {@link VPush#ERROR_TIMEOUT}                   超时
     *  {@link VPush#ERROR_CANNOT_RESOLVE_SERVER}     服务器无法解析
     *  {@link VPush#ERROR_EOF}                       IO错误
     *  {@link VPush#ERROR_BUFFER_EXHAUSTED}          缓冲区异常
     *  {@link VPush#ERROR_UNKNOWN_NOT_SHOW}          未知错误，不提示
     */
    void onError(int errorCode, String msg);

    /**
     * 计时回调
     * @param seconds    秒数
     * @param strTime    时间
     */
    void onTick(long seconds, String strTime);

    /**
     * 实时截屏
     */
    void onSnapshot(Bitmap bitmap);

    /**
     * 本地预览View就绪
     *
     * @param preview 预览View
     */
    void onLocalPreviewReady(View preview);

    void onSwitchCameraStart();

    /**
     * 结束
     *
     * @param frontCamera 摄像头类型 用于return
     * @param ok          是否成功
     */
    void onSwitchCameraEnd(boolean frontCamera, boolean ok);

    /**
     * AbsVPushActivity hands this to View.postDelayed, so the delay is in milliseconds. The
     * runnable is dropped once the activity is finishing.
     */
    void onPost(Runnable r, int delayMCS);

    void onRemoveRunnable(Runnable r);
}
