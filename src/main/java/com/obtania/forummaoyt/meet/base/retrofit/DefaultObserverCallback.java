package com.obtania.forummaoyt.meet.base.retrofit;

/**
 * 默认观察者接口实现
 */
public abstract class DefaultObserverCallback<T> extends DefaultObserverCallback2<T, T> { }
