/*
 * Tracks network state for registered listeners in two ways. Each listener gets a connectivity
 * broadcast receiver that reads the active network. An optional NetListener also runs its own
 * check, and its results go out to every receiver on the main thread. init builds the one shared
 * instance, and getInstance returns null before init or after release, which unregisters all
 * receivers and stops the NetListener. Each receiver keeps its own NetBean, which both paths read
 * and update, so a listener hears only about changes to its own snapshot. Static helpers test
 * reachability over HTTP, read the JVM proxy properties and check one network type's connection.
 */
package com.obtania.forummaoyt.meet.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;

import com.obtania.forummaoyt.meet.base.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    /**
     * Set by init and cleared by release. init overwrites it without calling release on an earlier
     * instance.
     */
    private static NetUtils mInstance = null;

    public static void init(Context ctx, NetListener listener) {
        mInstance = new NetUtils(ctx, listener);
    }

    public static NetUtils getInstance() {
        return mInstance;
    }

    /**
     * ctx is used to unregister every receiver, so it must be able to unregister those registered
     * through registerNetworkCallback. After this, getInstance returns null.
     */
    public static void release(Context ctx) {
        if (mInstance != null) {
            mInstance._release(ctx);
        }
        mInstance = null;
    }

    private final ConnectivityManager mConnection;
    private NetListener mNetListener = null;

    private NetUtils(Context ctx, NetListener netListener) {
        mConnection = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        mNetListener = netListener;
        if (netListener != null) {
            // Check results are reposted through runOnMainThread, so the receiver list and the
            // listeners are only touched from the main-thread runnable.
            netListener.setNetCheckResultListener((isOk, message) -> netListener.runOnMainThread(() -> {
                for (NetChangedReceiver r : mReceiverList) {
                    AbsOnNetStateChangeListener l = r.getNetStateChangeListener();
                    if (l != null) {
                        NetBean netBean = r.getNetBean();
                        // A NetBean with type -1 has seen no active network, or last saw none, so
                        // the listen result is not reported for it. An unchanged availability is
                        // skipped too, so each listener hears only real flips.
                        if (-1 == netBean.netType) continue;
                        if (netBean.isConnectionAvailable == isOk) continue;
                        netBean.isConnectionAvailable = isOk;
                        if (isOk) {
                            l.onConnectionAvailable(netBean);
                        } else {
                            l.onConnectionInvalidate(netBean);
                        }
                    }
                }
            }));
            // Listening starts at once, so results that arrive before any registerNetworkCallback
            // meet an empty list and reach no one.
            netListener.startListen();
        }
    }

    /**
     * Field initialisers run before the constructor body, so this list already exists when the
     * callback above is built. There is one receiver per registered listener.
     */
    private final List<NetChangedReceiver> mReceiverList = new ArrayList<>();

    /**
     * Registering the same listener twice adds two receivers, and unregisterNetworkCallback
     * removes only the first match.
     */
    public void registerNetworkCallback(Context ctx, AbsOnNetStateChangeListener l) {
        NetChangedReceiver receiver = new NetChangedReceiver();
        receiver.setNetworkCallback(l);
        mReceiverList.add(receiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ctx.registerReceiver(receiver, filter);
    }

    /**
     * Matches by identity, not equals. A null or never-registered listener finds no receiver and
     * nothing happens.
     */
    public void unregisterNetworkCallback(Context ctx, AbsOnNetStateChangeListener l) {
        NetChangedReceiver target = null;
        for (NetChangedReceiver r : mReceiverList) {
            if (r.isSameListener(l)) {
                target = r;
                break;
            }
        }
        if (target != null) {
            mReceiverList.remove(target);
            // The callback is cleared before unregistering, so a broadcast still being handled by
            // this receiver reaches no listener.
            target.setNetworkCallback(null);
            ctx.unregisterReceiver(target);
        }
    }

    /**
     * Unregister errors are swallowed per receiver, so one failure does not stop the rest from
     * being cleared.
     */
    private void _release(Context ctx) {
        for (NetChangedReceiver r : mReceiverList) {
            if (r != null) {
                r.setNetworkCallback(null);
                try {
                    ctx.unregisterReceiver(r);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        mReceiverList.clear();
        if (mNetListener != null) {
            mNetListener.release();
            mNetListener = null;
        }
    }

    /**
     * Broadcast receiver for one listener. Its NetBean is the last network snapshot that listener
     * was told about, and the check-result callback also updates it.
     */
    private class NetChangedReceiver extends BroadcastReceiver {
        private final NetBean netBean = new NetBean();

        private AbsOnNetStateChangeListener netStateChangeListener = null;

        public void setNetworkCallback(AbsOnNetStateChangeListener l) {
            netStateChangeListener = l;
        }

        public AbsOnNetStateChangeListener getNetStateChangeListener() {
            return netStateChangeListener;
        }

        public NetBean getNetBean() {
            return netBean;
        }

        public boolean isSameListener(AbsOnNetStateChangeListener l) {
            return l != null && l == netStateChangeListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The state comes from getActiveNetworkInfo, not from the intent's extras, so it
                // reflects the network when the broadcast is handled.
                NetworkInfo info = mConnection.getActiveNetworkInfo();
                // With no active network the snapshot is reset to its initial values.
                // onConnectionLost fires on every such broadcast, with no change check, so
                // repeated broadcasts repeat the call.
                if (info == null) {
                    netBean.isConnectionAvailable = false;
                    netBean.netType = -1;
                    netBean.netTypeString = "Unknown";
                    netBean.proxy = null;
                    netBean.isVPN = false;
                    if (netStateChangeListener != null) {
                        printe("---Net on lost---");
                        netStateChangeListener.onConnectionLost();
                    }
                } else {
                    // Old type and availability are kept to detect a change. Example: Wi-Fi to
                    // mobile, both available, makes netTypeChanged true, so the listener gets
                    // onConnectionLost and then onConnectionAvailable. An identical repeat
                    // broadcast triggers nothing.
                    int old = netBean.netType;
                    boolean old_valid = netBean.isConnectionAvailable;

                    netBean.isConnectionAvailable = info.isAvailable();
                    netBean.netType = info.getType();
                    netBean.netTypeString = info.getTypeName();
                    // getDefaultProxy exists only from API level 23. On older devices proxy keeps
                    // its previous value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        netBean.proxy = mConnection.getDefaultProxy();
                    }

                    boolean netTypeChanged = old != netBean.netType;
                    boolean netValidChanged = old_valid != netBean.isConnectionAvailable;

                    if (netStateChangeListener != null && (netTypeChanged || netValidChanged)) {
                        // onConnectionLost is sent first only if a network was known before. The
                        // first network after none (type -1) goes straight to available or
                        // invalidate.
                        if (-1 != old) {
                            printe("---Net on lost(manual)---");
                            netStateChangeListener.onConnectionLost();
                        }
                        if (netBean.isConnectionAvailable) {
                            printe("---Net connect OK--- " + info.getTypeName());
                            netStateChangeListener.onConnectionAvailable(netBean);
                        } else {
                            printe("---Net connect OK, but no internet--- " + info.getTypeName());
                            netStateChangeListener.onConnectionInvalidate(netBean);
                        }
                    }
                }
            }
        }
    }

    private void printe(String text) {
        Debug.e("NetUtils", text);
    }

    /**
     * Mutable network snapshot; netType -1 with "Unknown" means no active network is known.
     */
    public static class NetBean implements Serializable {
        public int netType = -1;
        public boolean isConnectionAvailable = false;//网络可用性(是否是假网络)
        public String netTypeString = "Unknown";
        public ProxyInfo proxy;
        public boolean isVPN = false;//网络是否是VPN
    }

    public static abstract class AbsOnNetStateChangeListener {
        public abstract void onConnectionAvailable(NetBean info);

        public abstract void onConnectionInvalidate(NetBean info);

        public abstract void onConnectionLost();
    }

    /**
     * Subclasses run their own connectivity check and report it through onListen, onLossListen or
     * onListenFailed. NetUtils passes each result to every receiver.
     */
    public static abstract class NetListener {

        /**
         * Delay before onListenFailed calls startListen again: 1000 ms unless overridden.
         */
        public int getReconnectIntervalMs() {
            return 1000;//请继承此方法, 若长连接异常, 请自指定多久后重启监听
        }

        private OnNetCheckResultListener netCheckResultListener;

        protected abstract void runOnMainThread(Runnable r);

        /**
         * 开启监听线程(必须自行开一个异步线程, 并实现网络监听)  无论是否开启成功, 最终结果应回调 onListen 或 onListenFailed 表明结果
         */
        public abstract void startListen();

        public void setNetCheckResultListener(OnNetCheckResultListener listener) {
            netCheckResultListener = listener;
        }

        public void release() {
            // The lock is on the class, so it is shared by every NetListener instance. Setting
            // exit before shutdown means an onListenFailed that checks after this point does not
            // restart.
            synchronized (NetListener.class) {
                exit = true;
            }
            shutdown();
            netCheckResultListener = null;
        }

        public abstract void shutdown();

        /**
         * Once true, onListenFailed stops restarting. Nothing in this class sets it back to false.
         */
        private boolean exit = false;

        public void onListen() {
            printi("--- Net listener connected OK, start listen... ---");
            if (netCheckResultListener != null) {
                netCheckResultListener.onResult(true, "Net listen...");
            }
        }

        public void onLossListen(String reason) {
            printi("--- Net listener closed--- " + reason);
            if (netCheckResultListener != null) {
                netCheckResultListener.onResult(false, reason);
            }
        }

        /**
         * Reports the failure, then, unless released, sleeps on the calling thread for
         * getReconnectIntervalMs and calls startListen again. Because it blocks, it must not be
         * called from the main thread. An interrupt ends the sleep early and restarts at once.
         */
        public void onListenFailed(String reason) {
            printi("--- Net listener failure --- " + reason);
            if (netCheckResultListener != null) {
                netCheckResultListener.onResult(false, reason);
            }
            synchronized (NetListener.class) {
                if (exit) {
                    printi("--- Net listener shutdown ---");
                    return;
                }
            }
            try {
                int ms = getReconnectIntervalMs();
                printi("--- Net listener will restart after " + ms + " ms ---");
                Thread.sleep(ms);
            } catch (Exception e) {
                // nothing
            }
            startListen();
        }

        private void printi(String info) {
            Debug.e("NetListener", info);
        }
    }

    public interface OnNetCheckResultListener {
        void onResult(boolean isOk, String msg);
    }

    private interface OnNetStateChangedListener {
        void onChanged(boolean oldIsOk, String oldMsg);
    }

    /**
     * Async reachability test. The listener gets true on any HTTP response, whatever its status,
     * and false with the exception message on a connect or read failure or timeout. A null
     * listener means no request is made.
     */
    public static void isRealAvailable(int timeoutMs, OnNetCheckResultListener listener) {
        isRealAvailable1(timeoutMs, listener);
    }

    private static void isRealAvailable1(int timeoutMs, OnNetCheckResultListener listener) {
        if (listener == null) return;

        // A new client is built per call, with timeoutMs used for both the connect and read
        // timeouts.
        OkHttpClient.Builder o = new OkHttpClient.Builder();
        o.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS).
                readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        OkHttpClient client = o.build();
        okhttp3.Request.Builder b = new okhttp3.Request.Builder();
        b.url("http://www.baidu.com/");
        Request request = b.build();
        // enqueue runs the callback on an OkHttp worker thread, not the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResult(false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    listener.onResult(true, response.toString());
                } finally {
                    // The response is closed even if the listener throws, which frees the
                    // connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Blocking test: true once an input stream opens within the 800 ms connect timeout, false on
     * any exception.
     */
    private static boolean isRealAvailable2() {
        InputStream result = null;
        try {
            URL url = new URL("https://www.baidu.com/");
            URLConnection connect = url.openConnection();
            connect.setConnectTimeout(800);
            result = connect.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * True only when the JVM properties http.proxyHost and http.proxyPort are both non-empty and
     * the port parses to a positive number. A non-numeric port is logged and gives false.
     */
    public static boolean isProxyNet() {
        String host = System.getProperty("http.proxyHost");
        if (host != null && host.length() > 0) {
            String port = System.getProperty("http.proxyPort");
            if (port != null && port.length() > 0) {
                try {
                    return Integer.parseInt(port) > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * A null context, or a service that is not a ConnectivityManager, gives false.
     */
    public static boolean isVPNNet(Context ctx) {
        if (ctx == null) return false;
        Object s = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (s instanceof ConnectivityManager) {
            return isVPNNet((ConnectivityManager) s);
        }
        return false;
    }

    private static boolean isVPNNet(ConnectivityManager manager) {
        NetworkInfo vpnInfo = manager.getNetworkInfo(17);
        return (vpnInfo != null && vpnInfo.isConnected());
    }

}
