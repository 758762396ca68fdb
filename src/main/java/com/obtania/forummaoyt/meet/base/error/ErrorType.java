package com.obtania.forummaoyt.meet.base.error;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 自定义错误类型
 *
 */

public class ErrorType {
    /** 网络异常 */
    public static final int NET_ERROR = 1;
    /** 服务器通信（逻辑）错误 */
    public static final int SERVER_ERROR = 2;
    /** 数据错误(本地处理) */
    public static final int DATA_ERROR = 3;

    /**
     * 错误类型的取值范围，用@IntDef代替枚举
     * SOURCE:注解将被编译器丢弃，只存在于源码里
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NET_ERROR, SERVER_ERROR, DATA_ERROR})
    public @interface ErrorTypeDef {
    }

}
