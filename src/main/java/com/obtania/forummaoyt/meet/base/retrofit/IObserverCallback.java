/*
 * Declares the contract for a request callback: it receives Rx observer events, maps each result,
 * consumes errors and runs a completion action, and supplies retry, dispose-action, start-delay
 * and sync settings.
 */
package com.obtania.forummaoyt.meet.base.retrofit;

import io.reactivex.Observer;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public interface IObserverCallback<T, E> extends Observer<T>, Function<T, T>, Consumer<Throwable>, Action {

	/**
	 * 重试
	 * @return 重试规则
	 */
	IRetryPredicate<Throwable> getRetryPredicate();

	/**
	 * @return 释放时执行的动作
	 */
	Action getDisposeAction();

	/**
	 * 开始执行前延迟的时长（毫秒）
	 * @return
	 */
	int getStartDelayMS();

	/**
	 * 是否同步任务
	 * @return
	 */
	boolean isSyncTask();
}
