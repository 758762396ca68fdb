package com.obtania.forummaoyt.live.core;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 推流接口
 */
public interface VPush {
    /**
     * Codes passed to VPushCallback.onError. In AbsVPushActivity, ERROR_CAMERA goes to
     * onCameraError, ERROR_UNKNOWN_NOT_SHOW shows no dialog, and ERROR_EOF is never retried.
     */
    int ERROR_TIMEOUT = 1;
    int ERROR_CANNOT_RESOLVE_SERVER = 2;
    int ERROR_EOF = 3;
    int ERROR_CAMERA = 6;
    int ERROR_SOCKET_ERROR = 5;
    int ERROR_UNKNOWN = 0;
    int ERROR_BUFFER_EXHAUSTED = 4;
    int ERROR_UNKNOWN_NOT_SHOW = -1;

    /**
     * 初始化 推流组件
     *
     * @param context 上下文
     * @param callback 回调
     */
    void init(Context context, VPushCallback callback);

    /**
     * 开始推流
     *
     * @param url 推流地址
     * @param key 通道key
     */
    void start(String url, String key);

    /**
     * 结束推流
     */
    void stop();

    /**
     * 释放
     */
    void release();

    /**
     * 本地预览View
     *
     * @return  View
     */
    @Nullable View getLocalPreview();

    /**
     * Surface推流是有效
     * 注意：必须在init执行完毕之后，激活调用
     *
     * @return Surface
     */
    @Nullable Surface getCustomInputSource();

    /**
     * 处理摄像头切换
     * @param front true：前置  false：后置
     */
    void switchCamera(boolean front);

    boolean isFrontCamera();

    /**
     * AbsVPushActivity reads this to decide between stop and start, and whether to bind the
     * background service on pause.
     */
    boolean isPushing();
}
