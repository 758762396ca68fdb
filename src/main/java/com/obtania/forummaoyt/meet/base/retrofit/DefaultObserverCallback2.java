package com.obtania.forummaoyt.meet.base.retrofit;

import com.obtania.forummaoyt.meet.base.debug.Debug;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

/**
 * Default request callback. RetrofitUtils plugs it into every stage of the chain: apply() turns
 * the response into E on the worker thread (doResponseInBackground), onNext hands both to
 * onResponse on the main thread, accept() logs errors as they pass, and run() ends the request
 * with onFinally. It is also the request's Disposable, so a NetModel can cancel it.
 * <p>
 * Both interfaces are declared here directly: NetModel proxies exactly the interfaces of this
 * class.
 *
 * @param <T> response type
 * @param <E> data handed to onResponse, by default the response itself
 */
public abstract class DefaultObserverCallback2<T, E> implements IObserverCallback<T, E>, Disposable {
    private final String TAG = getClass().getSimpleName();

    private volatile Disposable mDisposable;
    private volatile boolean mDisposed = false;
    private volatile E mData;
    private volatile boolean mSuccess = false;

    /**
     * Main thread. Not called when the request fails.
     *
     * @param raw  the response as received
     * @param data what doResponseInBackground made of it
     */
    protected abstract void onResponse(T raw, E data);

    /**
     * Worker thread, before onResponse. The default passes the response on unchanged, which is
     * what DefaultObserverCallback (E = T) relies on.
     */
    @SuppressWarnings("unchecked")
    protected E doResponseInBackground(T response) {
        return (E) response;
    }

    /**
     * Runs once at the end of a request that was not cancelled, after onResponse or onError.
     *
     * @param success true when the response arrived and onResponse ran without throwing
     */
    protected void onFinally(boolean success) {
    }

    // region IObserverCallback
    @Override
    public IRetryPredicate<Throwable> getRetryPredicate() {
        return null;
    }

    @Override
    public Action getDisposeAction() {
        return null;
    }

    @Override
    public int getStartDelayMS() {
        return 0;
    }

    @Override
    public boolean isSyncTask() {
        return false;
    }
    // endregion

    // region Function / Consumer / Action
    @Override
    public T apply(T t) throws Exception {
        mData = doResponseInBackground(t);
        return t;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        Debug.e(TAG, "request error: " + throwable);
    }

    @Override
    public void run() throws Exception {
        if (!mDisposed) {
            onFinally(mSuccess);
        }
    }
    // endregion

    // region Observer
    @Override
    public void onSubscribe(Disposable d) {
        mDisposable = d;
        // Cancelled before the subscription arrived.
        if (mDisposed) {
            d.dispose();
        }
    }

    @Override
    public void onNext(T t) {
        E data = mData;
        mData = null;
        try {
            onResponse(t, data);
            mSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
    // endregion

    // region Disposable
    @Override
    public void dispose() {
        mDisposed = true;
        Disposable d = mDisposable;
        if (d != null) {
            d.dispose();
        }
    }

    @Override
    public boolean isDisposed() {
        return mDisposed;
    }
    // endregion
}
