package com.obtania.forummaoyt.meet.base.retrofit;

import io.reactivex.functions.Predicate;

/**
 * 重试谓词接口
 */
public interface IRetryPredicate<P> extends Predicate<P> {
    /**
     * 获取重试次数
     */
    int getRetryCount();
}
