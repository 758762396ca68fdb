package com.obtania.forummaoyt.meet.base.retrofit;

import com.obtania.forummaoyt.ecerapp.EcerAppRequestTools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit APIs (Gson bodies, RxJava2 Observables) and runs their requests.
 */
public class RetrofitUtils {

    private RetrofitUtils() {
    }

    /**
     * @param baseUrl must end with "/"
     */
    public static <A> A getAPI(OkHttpClient client, Class<A> apiClass, String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                // types with their own body converter (EcerAppResponse) first; null hands on to Gson
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return EcerAppRequestTools.DataConverter.convert(type);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                // Synchronous calls: the request runs on the thread that subscribes.
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        if (client != null) {
            builder.client(client);
        }
        return builder.build().create(apiClass);
    }

    /**
     * Runs the request on an IO thread and answers on the main thread. An IObserverCallback also
     * gets its start delay, retries, background step (apply), error hook (accept), dispose
     * action and final step (run); a sync task runs and answers on the calling thread.
     */
    public static <T> void request(Observable<T> observable, Observer<T> observer) {
        if (observable == null || observer == null) {
            return;
        }
        if (!(observer instanceof IObserverCallback)) {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            return;
        }

        @SuppressWarnings("unchecked")
        IObserverCallback<T, ?> callback = (IObserverCallback<T, ?>) observer;
        Observable<T> o = observable;
        int delay = callback.getStartDelayMS();
        if (delay > 0) {
            o = o.delaySubscription(delay, TimeUnit.MILLISECONDS);
        }
        IRetryPredicate<Throwable> retry = callback.getRetryPredicate();
        if (retry != null) {
            o = o.retry(retry.getRetryCount(), retry);
        }
        o = o.map(callback).doOnError(callback);
        if (!callback.isSyncTask()) {
            o = o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
        Action disposeAction = callback.getDisposeAction();
        if (disposeAction != null) {
            o = o.doOnDispose(disposeAction);
        }
        o.doFinally(callback).subscribe(callback);
    }

    public static void cancel(Disposable d) {
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }

    public static void cancel(List<Disposable> list) {
        if (list == null) {
            return;
        }
        for (Disposable d : list) {
            cancel(d);
        }
    }
}
