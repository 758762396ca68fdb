package com.obtania.forummaoyt.meet.base.error;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 错误处理，该接口提供对错误的显示的实现方式
 *
 */

public interface IErrorHandler {

    /**
     * Toast错误处理
     */
    int ERROR_TOAST_HANDLER = 1;
    /**
     * 对话盒错误处理
     */
    int ERROR_DIALOG_HANDLER = 2;
    /**
     * 页面错误处理
     */
    int ERROR_PAGE_HANDLER = 3;

    /**
     * 错误处理器类型的取值范围，用@IntDef代替枚举
     * SOURCE:注解将被编译器丢弃，只存在于源码里
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ERROR_TOAST_HANDLER, ERROR_DIALOG_HANDLER, ERROR_PAGE_HANDLER})
    @interface ErrorHandlerDef {

    }


    /**
     * 网络错误显示
     *
     * @param message 错误信息
     */
    void onNetError(CharSequence message);

    /**
     * 服务器通信（逻辑）错误显示
     *
     * @param message 错误信息
     */
    void onServerError(CharSequence message);

    /**
     * 数据错误显示（本地）
     *
     * @param message 错误信息
     */
    void onDataError(CharSequence message);

    /**
     * 清除所有错误
     */
    void onErrorRemove();

    /**
     * 在Activity销毁时调用
     */
    void onDestroy();

    /**
     * @return 获取错误处理器类型
     */
    @ErrorHandlerDef
    int getErrorHandlerType();
}
