/*
 * Wraps one Retrofit API instance and runs its requests while tracking their callbacks so that a
 * screen can cancel them. By default the API uses an OkHttp client that puts a version header on
 * each request. request hands the observable to RetrofitUtils. DefaultObserverCallback2 callbacks
 * are recorded in a shared list and wrapped in a proxy that drops them from the list on run.
 * onDestroy cancels whatever is still listed.
 */
package com.obtania.forummaoyt.meet.base.retrofit;

import com.google.gson.Gson;
import com.obtania.forummaoyt.meet.base.debug.Debug;
import com.obtania.forummaoyt.meet.protocol.Protocol;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 此类是一个网络数据模型管理器，负责管理请求接口以及响应回调，
 * 作用如下：
 * 1.管理请求，记录所有进行中的请求，可在退出页面时统一取消。
 * 2.方便扩展，可复写 getCustomHttpClient、getBaseUrl 做独立配置。
 *
 * @param <A> API 接口类型
 */
public class NetModel<A> {
	// 日志、调试打印TAG
	private final String TAG = getClass().getSimpleName();

	// api接口实现
	private A mAPI;
	// 请求队列，此处收集所有的请求用于在关闭界面时作出响应中断
	private final List<Disposable> mDisposableList = new ArrayList<>();

	/**
	 * Both constructors call the overridable getCustomHttpClient and getBaseUrl, so overrides run
	 * before subclass field initializers and must not depend on subclass state.
	 */
	public NetModel(Class<A> apiClass) {
		mAPI = RetrofitUtils.getAPI(getCustomHttpClient(), apiClass, getBaseUrl());
	}

	/**
	 * The explicit baseUrl only sets the Retrofit base; the default client is still built from
	 * getBaseUrl().
	 */
	public NetModel(Class<A> apiClass, String baseUrl) {
		mAPI = RetrofitUtils.getAPI(getCustomHttpClient(), apiClass, baseUrl);
	}

	/**
	 * 如果有需要自定义 Http 的个性需求，可复写此方法做扩展
	 * @return
	 */
	protected OkHttpClient getCustomHttpClient() {
		OkHttpClient.Builder builder = Protocol.getBetterClient(getBaseUrl());
		// header() replaces any existing version value instead of adding a second one, and the
		// rebuilt request keeps its original method and body.
		builder.addInterceptor(chain -> {  // 链式写法
			// 获取请求
			Request request = chain.request();
			Request.Builder builder1 = request.newBuilder();
			// 添加请求版本号
			builder1.header("version", "71");
			// 重新构建请求
			request = builder1.method(request.method(), request.body()).build();
			// 传递请求
			return chain.proceed(request);
		});
		return builder.build();
	}

	/**
	 * 如果有扩展默认baseUrl的需求，可复写此方法做扩展
	 * @return
	 */
	protected String getBaseUrl() {
		return Protocol.getBaseUrl();
	}

	/**
	 * 获取API
	 * @return
	 */
	public A getAPI() {
		return mAPI;
	}

	/**
	 * 执行请求
	 * @param observable 请求任务
	 * @param observer 接口回调
	 * @param <T>
	 */
	public <T> void request(Observable<T> observable, Observer<T> observer) {
		// A null observable or observer makes the call a silent no-op, with nothing recorded.
		if(null == observable || null == observer) {
			return;
		}

		RetrofitUtils.request(observable, wrapper(observer));
	}

	/**
	 * 给接口增加逻辑，（存储disposable对象，当完成事件执行时主动移除此对象）
	 * @param observer
	 * @param <T>
	 * @return
	 */
	private <T> Observer<T> wrapper(Observer<T> observer) {
		// Only DefaultObserverCallback2 instances are tracked; any other observer passes through
		// unwrapped and is not cancelled by onDestroy.
		if(!(observer instanceof DefaultObserverCallback2)) {
			return observer;
		}

		DefaultObserverCallback2<T, ?> callback = (DefaultObserverCallback2<T, ?>) observer;
		// 存储disposable对象
		recordDisposable(callback);

		//创建一个对应接口的子类（需要接口）
		Object listener = Proxy.newProxyInstance(observer.getClass().getClassLoader(),
				DefaultObserverCallback2.class.getInterfaces(),
				(proxy, method, args) -> {
					// A call to any method named run first drops the callback from the tracked
					// list, then forwards to the real observer.
					if ("run".equals(method.getName())) {
						// 完成事件执行后主动移除disposable对象
						removeDisposable(callback);
					}
					// Exceptions thrown by the observer are unwrapped from
					// InvocationTargetException and rethrown as they are.
					try {
						return method.invoke(observer, args);
					} catch (InvocationTargetException e) {
						// Without unwrapping, callers would get InvocationTargetException, or
						// UndeclaredThrowableException for methods that declare no checked
						// exceptions, instead of the observer's own error.
						throw e.getCause();
					}
				});

		// If the interfaces that DefaultObserverCallback2 implements directly do not include
		// Observer, the unproxied observer is used while still recorded in the list.
		if(listener instanceof Observer) {
			return (Observer<T>) listener;
		}

		return observer;
	}

	/**
	 * 创建一个json格式的请求参数
	 * @param request
	 * @return
	 */
	protected RequestBody createJsonRequestBody(com.obtania.forummaoyt.meet.base.retrofit.bean.Request request) {
		// Gson serializes the runtime class, so fields declared on a Request subclass are
		// included.
		String str = new Gson().toJson(request);
		return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str);
	}

	/**
	 * 取消请求
	 * @param d 需要取消的请求对象
	 */
	protected void cancel(Disposable d) {
		// Removing an object that is not tracked leaves the list unchanged.
		RetrofitUtils.cancel(d);
		removeDisposable(d);
	}

	/**
	 * 删除请求对象
	 * @param d
	 */
	private void removeDisposable(Disposable d) {
		mDisposableList.remove(d);
	}

	/**
	 * 记录请求对象
	 * @param d
	 */
	private void recordDisposable(Disposable d) {
		mDisposableList.add(d);
	}

	/**
	 * 取消全部请求
	 */
	private void cancelAll() {
		// The cancel helper gets a copy, so it never walks the live list; both lists are then
		// emptied.
		List<Disposable> list = new ArrayList<>(mDisposableList);
		RetrofitUtils.cancel(list);
		list.clear();
		mDisposableList.clear();
	}

	/**
	 * 生命周期函数，在页面退出时调用 取消正在执行中的请求
	 */
	public void onDestroy() {
		cancelAll();
	}

	/**
	 * 控制台打印(信息)
	 * @param msg
	 */
	protected void printi(Object msg) {
		Debug.i(TAG, msg);
	}

	/**
	 * 控制台打印(错误)
	 * @param msg
	 */
	protected void printe(Object msg) {
		Debug.e(TAG, msg);
	}

	/**
	 * 打印log-okhttp3拦截器（调试用）
	 */
	private class LoggingInterceptor implements Interceptor {

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			printi("SEND request -> " + request.url() + "\n" + request.headers() + "\nMethod -> " + request.method()
					+ "\nBody -> " + getRequestBody(request)
			);

			long t1 = System.nanoTime();
			Response response = chain.proceed(request);
			long t2 = System.nanoTime();

			// peekBody copies at most 1 MiB without consuming the body, so the caller can still
			// read it; longer bodies are logged truncated.
			ResponseBody responseBody = response.peekBody(1024 * 1024);
			String body = responseBody.string();
			// Cost turns nanoseconds into milliseconds, e.g. 25,000,000 ns prints 25.0 ms.
			printi("RECEIVE response: " + response.request().url()
					+ "\nHTTP code -> " + response.code()
					+ "\nHeader -> " + response.headers()
					+ "\nCost -> " + (t2 - t1) / 1e6 + " ms"
					+ "\nBody -> " + body
			);

			// URLDecoder throws on a malformed percent sequence; the catch keeps a logging failure
			// from failing the request.
			try {
				printi("Decode body: " + URLDecoder.decode(body, "UTF-8"));
			} catch (Exception e) {
				printe("Decode body error: ${e.message}");
			}

			return response;
		}

		/**
		 * Returns an empty string when there is no body; form bodies also list each encoded
		 * name->value pair, decoded together at the end, while other bodies show only length and
		 * type.
		 */
		private String getRequestBody(Request request) throws IOException {
			RequestBody body = request.body();
			if (body == null) {
				return "";
			}
			StringBuilder log = new StringBuilder();
			if (body instanceof FormBody) {
				FormBody formBody = (FormBody) body;
				for (int i = 0; i < formBody.size(); i++) {
					log.append("\n\t[").append(formBody.encodedName(i)).append("->").append(formBody.encodedValue(i)).append("]");
				}
			}

			return "contentLength: " + body.contentLength() +
					"\n\tcontentType: " + body.contentType() +
					URLDecoder.decode(log.toString(), "UTF-8");
		}
	}
}
