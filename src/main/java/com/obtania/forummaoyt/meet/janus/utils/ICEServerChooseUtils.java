/*
 * Picks which relay (TURN) node a WebRTC session should use and exposes that choice through static
 * state for the rest of the meeting code. updateIceServerList fetches a node list from an entry
 * server, either one server after another or all at once, then hands the list to a thread-pool
 * probe that times a STUN round trip to each node. The fastest valid node is copied into the
 * shared bestNode, validIceNodes is rebuilt in speed order, and the choice is persisted so later
 * sessions can start from it. getIceServers and getNextNode read this static state and fall back
 * to built-in defaults when no measured node exists. The isBusy flag lets only one fetch-and-probe
 * run per instance, and onBestIceServer always ends a run by clearing it and calling the listener.
 */
package com.obtania.forummaoyt.meet.janus.utils;

import com.obtania.forummaoyt.meet.base.debug.Debug;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.protocol.AbsEnv;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.SpeedResultReportBean;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.webrtc.PeerConnection;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class ICEServerChooseUtils {
    /**
     * Entry servers are tried in array order by the sequential path, and the first entry of the
     * matching list is the one used by refreshAllIceServer.
     */
    private static final String[] entryServerListRelease = {"https://webrtc.vendor.example/", "https://webrtc_sg.vendor.example/"};
    private static final String[] entryServerListDev = {"https://testroom.vendor.example/", "https://rtc.vendor.example/"};
    /**
     * Position in entryServerList for the sequential path; updateIceServerList resets it to 0 and
     * each failed request advances it by one.
     */
    private int index = 0;
    private final String[] entryServerList;
    /**
     * One shared instance that is overwritten field by field rather than replaced, so any
     * reference obtained from getBestNode sees later updates.
     */
    private static final IceNodeBean bestNode = new IceNodeBean();
    private static final String DEFAULT_SERVER = "stun.vendor.example?transport=tcp";
    /**
     * Host string that getBestIceType inspects; a value ending in "=tcp", such as DEFAULT_SERVER,
     * forces relay-only transport.
     */
    private static String currentIceServer = DEFAULT_SERVER;
    /**
     * Candidate nodes shared by every instance: filled with the raw list when probing starts, then
     * rebuilt in speed order once a best node is found; getIceServers and getNextNode read it.
     */
    private static final List<IceNodeBean> validIceNodes = new ArrayList<>();
    /**
     * Set when a fetch starts and cleared only in tryEntryServer's retry step and in
     * onBestIceServer, so a second update call made mid-run returns without doing anything.
     */
    private boolean isBusy = false;
    /**
     * True once a run produced a best node or updateBestNode copied one in; getIceServers only
     * trusts bestNode while this is set.
     */
    private static boolean hadBestIce = false;
    private IceServerModel mModel;
    private Disposable speedTestDispose;

    /**
     * Full node list from refreshAllIceServer, replaced only when a response carries non-null
     * data.
     */
    private static final ArrayList<IceNodeBean> all_ice_server = new ArrayList<>();//所有节点
    private ExecutorService executor = null;
    /**
     * Milliseconds used as connect, read and write timeout for entry-server requests made by this
     * instance.
     */
    private final int netTimeout;

    /**
     * The entry list is fixed at construction by comparing the current environment's name with the
     * dev environment's name.
     */
    public ICEServerChooseUtils(int netTimeout) {
        AbsEnv env = Protocol.getEnv();
        boolean devEnv = new DevEnv().getEnvName().equals(env.getEnvName());
        entryServerList = devEnv ? entryServerListDev : entryServerListRelease;
        this.netTimeout = netTimeout;
    }

    /**
     * Builds the ICE server list in priority order: the chosen best node when it has a proxy and
     * an area, then every known node, then three built-in relays when no node is known. The saved
     * "bestServer" entry and finally a single TCP relay are used only if the list is still empty.
     */
    public static List<PeerConnection.IceServer> getIceServers() {
        final List<PeerConnection.IceServer> ret = new ArrayList<>();
        // updateServer(null) sets Proxy and Area to empty strings, so a reset default best node is
        // skipped here even while hadBestIce is true.
        if (hadBestIce && null != bestNode && null != bestNode.Proxy && bestNode.Proxy.length() > 0 && null != bestNode.Area && bestNode.Area.length() > 0) {
            concatICEServer(ret, bestNode);
            //取最优节点
            currentIceServer = "turn:" + bestNode.TurnAddr;
            return ret;
        }

        // concatICEServer adds at least one entry for every non-null node, so the list is empty
        // after this block only when every entry in validIceNodes is null.
        if (validIceNodes.size() <= 0) {
            ret.add(new PeerConnection.IceServer("turn:203.0.113.10:443?transport=UDP", "rtcuser", "<turn-password>"));
            ret.add(new PeerConnection.IceServer("turn:203.0.113.20:443?transport=UDP", "rtcuser", "<turn-password>"));
            ret.add(new PeerConnection.IceServer("turn:203.0.113.10:3478?transport=TCP", "rtcuser", "<turn-password>"));
        } else {
            for (IceNodeBean nodeBean : validIceNodes) {
                if (nodeBean != null) {
                    concatICEServer(ret, nodeBean);
                }
            }
        }

        if (ret.size() <= 0) {
            String stringValue = SharePreferencesUtil.getInstance().getStringValue("bestServer");
            if (null != stringValue && stringValue.length() > 0) {
                // The stored value has the form address_user_password, as written after a
                // successful speed test; any split other than exactly three parts adds nothing and
                // leads to the last fallback.
                String[] split = stringValue.split("_");
                if (3 == split.length) {
                    String turnAddr = "turn:" + split[0];
                    String user = split[1];
                    String pwd = split[2];
                    ret.add(new PeerConnection.IceServer(turnAddr, user, pwd));
                    currentIceServer = turnAddr;
                }
            }
        }
        if (ret.size() <= 0) {
            ret.add(new PeerConnection.IceServer("turn:stun.vendor.example?transport=tcp", "rtcuser", "<turn-password>"));
        }
        return ret;
    }

    /**
     * Turns one node into ICE servers. Without ports it adds a single "turn:" + TurnAddr entry.
     * Otherwise it adds one UDP entry per port, appended straight after the host, so ports must
     * carry their leading colon. For TurnAddr "h:443" and ports [":443", ":3478"] this gives h:443
     * and h:3478 over UDP, then h:3478 over TCP because a port ends in 3478, then h:443 over TCP
     * because TurnAddr's own port is 443.
     */
    private static void concatICEServer(List<PeerConnection.IceServer> ret, IceNodeBean nodeBean) {
        if (null == nodeBean.TurnAddr || null == nodeBean.TurnPort || nodeBean.TurnPort.size() <= 0) {
            ret.add(new PeerConnection.IceServer("turn:" + nodeBean.TurnAddr, nodeBean.User, nodeBean.Pwd));
        } else {
            // Only the host part of TurnAddr is kept for building URLs; the port after the colon
            // is used only for the 443 TCP check below.
            String[] split = nodeBean.TurnAddr.split(":");
            boolean test3478 = false;
            String host = split[0];
            for (String port : nodeBean.TurnPort) {
                ret.add(new PeerConnection.IceServer("turn:" + host + port + "?transport=udp", nodeBean.User, nodeBean.Pwd));
                if (port.endsWith("3478")) {
                    test3478 = true;
                }
            }
            if (test3478) {
                ret.add(new PeerConnection.IceServer("turn:" + host + ":3478?transport=tcp", nodeBean.User, nodeBean.Pwd));
            }
            if ("443".equals(split[1])) {
                ret.add(new PeerConnection.IceServer("turn:" + host + ":443?transport=tcp", nodeBean.User, nodeBean.Pwd));
            }
        }
    }

    public static String getCurrentIceServer() {
        return currentIceServer;
    }

    public static String getBestJanusServer() {
        return bestNode.Janus;
    }

    public static IceNodeBean getBestNode() {
        return bestNode;
    }

    public static String getBestIMServer() {
        return bestNode.MsgServer;
    }

    public static String getBestReportServer() {
        return bestNode.Report2;
    }

    /**
     * Relay-only transport is chosen when the current server string is a TCP one or the best node
     * is marked Relay. Otherwise the caller's value is used, or JanusClient's default when the
     * caller passes null.
     */
    public static PeerConnection.IceTransportsType getBestIceType(PeerConnection.IceTransportsType def) {
        if (getCurrentIceServer().endsWith("=tcp")
                ||  bestNode.Relay) {
            return PeerConnection.IceTransportsType.RELAY;
        }
        return null == def ? JanusClient.DEFAULT_ICE_TRANSPORTS_TYPE : def;
    }

    public static void setBestIceServer(String iceServer) {
        if (null != iceServer && iceServer.length() > 0) {
            currentIceServer = iceServer;
        }
    }

    /**
     * Used to return to the built-in TCP server, which also makes getBestIceType report RELAY.
     */
    public static void resetIceServer() {
        currentIceServer = DEFAULT_SERVER;
    }

    /**
     * Starts a new fetch-and-probe run. hadBestIce is cleared first, so getIceServers falls back
     * to the node list until this run picks a new best node.
     */
    public void updateIceServerList(OnIceServerListener listener) {
        index = 0;
        hadBestIce = false;
        if (TempConfig.isEnableConcurrentGetNodes()) {
            tryEntryServer2(listener);
        } else {
            tryEntryServer(getNextEntryServer(), listener);
        }
    }

    /**
     * Returns null once index runs past the list; callers treat null as having no entry server
     * left.
     */
    private String getNextEntryServer() {
        return index >= 0 && index < entryServerList.length ? entryServerList[index] : null;
    }

    /**
     * Fetches the node list from one entry server and, on failure, moves to the next one
     * recursively. On success the list goes to the listener and then to the speed test, and isBusy
     * stays set until onBestIceServer runs.
     */
    private void tryEntryServer(String entryServer, OnIceServerListener listener) {
        printi("------tryEntryServer------ index: " + index + "  entryServerUrl: " + entryServer);
        if (null == listener || isBusy) {
            printi("-----tryEntryServer is busy, return-------");
            return;
        }
        // Destroys the previous request model so a response from an earlier attempt cannot arrive
        // after this attempt starts.
        if (null != mModel) {
            mModel.onDestroy();
        }

        // With no entry server left, the listener receives an empty node list and then the default
        // best-node callback.
        if (null == entryServer || entryServer.length() <= 0) {
            listener.onIceServerListBack(new ArrayList<>());
            onBestIceServer(listener, new ArrayList<>(), -1);
            return;
        }

        mModel = new IceServerModel(entryServer) {
            @Override
            protected int getTimeout() {
                return netTimeout;
            }
        };
        isBusy = true;

        int userId = SharePreferencesUtil.getInstance().getIntValue("nodes_userId");
        String meetId = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_meetID");
        String nickname = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_meetNickname");
        String userName = SharePreferencesUtil.getInstance().getStringValue("nodes_userName");
        // The client query value is built by replacing dots with underscores, so "2.6.8" becomes
        // "Android_2_6_8".
        String client = "Android_" + "2.6.8".replace(".", "_");
        // Absent preference values become "0" for the meeting id and "" for names, so the query
        // never contains null.
        mModel.request(mModel.getAPI().fetchIceServerList(client, userId, null == meetId ? "0" : meetId, null == nickname ? "" : nickname, null == userName ? "" : userName), new DefaultObserverCallback<IceListResult>() {
            @Override
            protected void onResponse(IceListResult iceListResult, IceListResult data) {
                if (iceListResult.isOk() && iceListResult.data != null) {
                    listener.onIceServerListBack(iceListResult.data);
                    startSpeedTest(iceListResult.data, listener);
                } else {
                    onError(new IllegalArgumentException("invalid response"));
                }
            }

            @Override
            public void onError(Throwable e) {
                printi("-------get server error------ " + e.getMessage());
                // A non-OK response goes through this same path via the IllegalArgumentException
                // above, so it also moves on to the next entry server.
                index++;
                String nextServer = getNextEntryServer();
                if (null != nextServer) {
                    // isBusy must be cleared before the recursive call, because tryEntryServer
                    // returns at once while it is set.
                    isBusy = false;
                    tryEntryServer(nextServer, listener);
                } else {
                    printi("-------no available server, use default------");
                    listener.onIceServerListBack(new ArrayList<>());
                    onBestIceServer(listener, new ArrayList<>(), -1);
                }
            }
        });
    }

    /**
     * Queries every entry server at the same time and keeps the first OK response. If no OK
     * response arrives, the default path runs once all requests have finished.
     */
    private void tryEntryServer2(OnIceServerListener listener) {
        if (null == listener || isBusy) {
            printi("-----tryEntryServer2 is busy, return-------");
            return;
        }
        isBusy = true;

        int userId = SharePreferencesUtil.getInstance().getIntValue("nodes_userId");
        String meetId = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_meetID");
        String nickname = SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_meetNickname");
        String userName = SharePreferencesUtil.getInstance().getStringValue("nodes_userName");
        String client = "Android_" + "2.6.8".replace(".", "_");

        // Each request subscribes on the IO scheduler and delivers on the main thread, so onNext
        // and the later listener calls run on the main thread.
        List<Observable<IceListResult>> iceServerList = new ArrayList<>();
        if (null != entryServerList && entryServerList.length > 0) {
            for (int i = 0; i < entryServerList.length; i++) {
                IceServerModel iceServerModel = new IceServerModel(entryServerList[i]) {
                    @Override
                    protected int getTimeout() {
                        return netTimeout;
                    }
                };
                iceServerList.add(iceServerModel.getAPI().fetchIceServerList(client, userId, null == meetId ? "0" : meetId, null == nickname ? "" : nickname, null == userName ? "" : userName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()));
            }
        }
        // mergeDelayError holds back errors until every source has finished, so one failing entry
        // server does not cancel the others that may still answer OK.
        Observable.mergeDelayError(iceServerList).subscribe(new Observer<Object>() {
            private Disposable mergeDisposable;

            @Override
            public void onSubscribe(Disposable d) {
                mergeDisposable = d;
            }

            @Override
            public void onNext(Object o) {
                printi("---onNext---");
                if (o instanceof IceListResult) {
                    IceListResult data = (IceListResult) o;
                    if (data.isOk() && data.data != null) {
                        // Disposing the merged subscription on the first OK result stops later
                        // results, errors and completion from arriving, so onResult runs only
                        // once.
                        if (null != mergeDisposable) {
                            mergeDisposable.dispose();
                            onResult(data.data);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                printi("---onError---");
                onResult(null);
            }

            // Completion is reached only when every source emitted without any OK result having
            // disposed the merge, so it is reported as having no usable server.
            @Override
            public void onComplete() {
                printi("---onComplete---");
                onResult(null);
            }

            // A null list stands for having no usable response and sends an empty list followed by
            // the default best-node callback; a real list goes to the listener and then to the
            // speed test.
            private void onResult(List<IceNodeBean> data) {
                printi("-------onResult------ " + data);
                if (null == data) {
                    printi("-------no available server, use default------");
                    listener.onIceServerListBack(new ArrayList<>());
                    onBestIceServer(listener, new ArrayList<>(), -1);
                } else {
                    listener.onIceServerListBack(data);
                    startSpeedTest(data, listener);
                }
            }
        });
    }

    /**
     * Closing a DatagramSocket makes a receive still blocked on it throw, which ends the probe
     * threads left waiting after the latch timeout.
     */
    private void closePendingUdp(Map<String, DatagramSocket> datagramSocketMap) {
        if (null == datagramSocketMap) {
            return;
        }
        for (DatagramSocket socket : datagramSocketMap.values()) {
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Probes every node on its own pool thread and waits until up to three probes succeed or 5
     * seconds pass. The successful results are then ranked on the IO thread and the outcome is
     * applied on the main thread. An empty list goes straight to the default callback.
     */
    private void startSpeedTestWithThreadPool(List<IceNodeBean> beanList, OnIceServerListener listener) {
        int size = beanList.size();
        if (size <= 0) {
            onBestIceServer(listener, new ArrayList<>(), -1);
            return;
        }
        // The raw list is published before probing, so getIceServers and getNextNode can already
        // use the nodes while the test runs.
        validIceNodes.clear();
        validIceNodes.addAll(beanList);
        // One thread per node, so every probe starts at once instead of waiting for a free thread.
        executor = Executors.newFixedThreadPool(size);
        // At most three successful results are collected, so the wait ends as soon as three nodes
        // answer; with two nodes it waits for both.
        int max = size >= 3 ? 3 : size;
        speedTestDispose = Observable.create((ObservableOnSubscribe<SpeedResult>) emitter -> {
            // The latch counts only successful probes, so if fewer than max nodes answer the wait
            // runs for its full 5 seconds.
            CountDownLatch latch = new CountDownLatch(max);
            Map<String, SpeedResultReportBean.SpeedBean> fastResultMap = new ConcurrentHashMap<>();
            Map<String, DatagramSocket> pendingUdpMap = new ConcurrentHashMap<>();
            for (int i = 0; i < beanList.size(); i++) {
                IceNodeBean iceNodeBean = beanList.get(i);
                if (null != iceNodeBean) {
                    String taskName = "Task_" + i;
                    executor.execute(() -> {
                        // A 4800 ms socket timeout keeps each probe just inside the 5000 ms latch
                        // wait; sockets are kept in pendingUdpMap so they can be closed after the
                        // wait.
                        SpeedResultReportBean.SpeedBean speedBean = testSpeedWithUDPStun(iceNodeBean.TurnAddr, iceNodeBean.SpeedTest, 4800, pendingUdpMap);
                        iceNodeBean.speed = speedBean.elapsed_srflx;
                        speedBean.Area = iceNodeBean.Area;
                        speedBean.weight = iceNodeBean.Weight;
                        if (-1 != speedBean.getSpeed()) {
                            // A result is stored only while the latch is still open, so successes
                            // that arrive after the wait has been satisfied are dropped.
                            if (latch.getCount() > 0) {
                                fastResultMap.put(taskName, speedBean);
                            }
                            latch.countDown();
                        }
                    });
                }
            }
            // The probe threads are interrupted here, and open sockets are closed, so any probe
            // still blocked in receive ends with an error instead of running on.
            latch.await(5_000, TimeUnit.MILLISECONDS);
            printi("---Speed test completed---");
            executor.shutdownNow();
            closePendingUdp(pendingUdpMap);
            pendingUdpMap.clear();

            // A short pause to let probe threads that were just interrupted finish before the
            // results map is read.
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Iterator<Map.Entry<String, SpeedResultReportBean.SpeedBean>> it = fastResultMap.entrySet().iterator();
            // 30000 ms is the ceiling: only a successful result faster than this can become the
            // best one, and with none maxPos stays -1.
            int maxSpeed = 30000;
            int maxPos = -1;
            List<SpeedResultReportBean.SpeedBean> speedList = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry<String, SpeedResultReportBean.SpeedBean> resultBeanEntry = it.next();
                SpeedResultReportBean.SpeedBean resultBean = resultBeanEntry.getValue();
                try {
                    // The key "Task_<i>" is parsed back to i to link each result to its node;
                    // maxPos indexes speedList, not beanList.
                    resultBean.nodeBean = beanList.get(Integer.parseInt(resultBeanEntry.getKey().replace("Task_", "")));
                    speedList.add(resultBean);
                    if (null != resultBean) {
                        int speed = resultBean.getSpeed();
                        if (-1 != speed && speed < maxSpeed) {
                            maxSpeed = speed;
                            maxPos = speedList.size() - 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Nodes without a stored result are removed from the measured set and appended as
            // placeholder beans that carry only area, weight and node. The reported list therefore
            // still holds every node, with measured nodes first. This mutates the caller's
            // beanList.
            try {
                for (SpeedResultReportBean.SpeedBean speedBean : speedList) {
                    beanList.remove(speedBean.nodeBean);
                }
                for (IceNodeBean iceNodeBean : beanList) {
                    SpeedResultReportBean.SpeedBean speedBean = new SpeedResultReportBean.SpeedBean();
                    speedBean.Area = iceNodeBean.Area;
                    speedBean.weight = iceNodeBean.Weight;
                    speedBean.nodeBean = iceNodeBean;
                    speedList.add(speedBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            IceNodeBean best = null;
            if (maxPos >= 0 && maxPos < speedList.size()) {
                best = speedList.get(maxPos).nodeBean;
            }
            SpeedResult result = new SpeedResult();
            result.bestBean = best;
            result.list = speedList;
            result.bestIndex = maxPos;
            emitter.onNext(result);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(speedResult -> {
                    // On the main thread: a valid best node is copied into bestNode, the list is
                    // sorted by speed, and validIceNodes is rebuilt in that order before the
                    // listener is told that position 0 is best.
                    if (isValidServer(speedResult.bestBean)) {
                        updateServer(speedResult.bestBean);
                        // After sorting, the fastest successful result is first, which is why the
                        // listener receives position 0.
                        sort(speedResult.list);
                        validIceNodes.clear();
                        for (SpeedResultReportBean.SpeedBean speedBean : speedResult.list) {
                            speedBean.nodeBean.speed = speedBean.elapsed_srflx;
                            validIceNodes.add(speedBean.nodeBean);
                        }
                        onBestIceServer(listener, speedResult.list, 0);

                        // Saved as address_user_password, the format getIceServers splits on "_"
                        // when it needs a fallback.
                        SharePreferencesUtil.getInstance().savaKeyValue("bestServer", speedResult.bestBean.TurnAddr + "_" + speedResult.bestBean.User + "_" + speedResult.bestBean.Pwd);
                    } else {
                        updateServer(null);
                        onBestIceServer(listener, speedResult.list, -1);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    onBestIceServer(listener, new ArrayList<>(), -1);
                }, () -> {

                });
    }

    private void startSpeedTest(List<IceNodeBean> beanList, OnIceServerListener listener) {
        startSpeedTestWithThreadPool(beanList, listener);
    }

    /**
     * Thread-per-node variant without a pool: it starts a named thread per node, sleeps a fixed
     * 1100 ms, and reads whatever results have arrived by then. Each result is placed at its
     * node's index and the fastest elapsed_srflx is picked; maxPos here indexes beanList directly.
     */
    private void emitSpeedResult(List<IceNodeBean> beanList, ObservableEmitter emitter) throws Exception {
        Map<String, SpeedResultReportBean.SpeedBean> resultMap = new ConcurrentHashMap<>();
        for (int i = 0; i < beanList.size(); i++) {
            IceNodeBean iceNodeBean = beanList.get(i);
            if (null != iceNodeBean) {
                new Thread("Task_" + i) {
                    @Override
                    public void run() {
                        SpeedResultReportBean.SpeedBean speedBean = testSpeedWithUDPStun(iceNodeBean.TurnAddr, iceNodeBean.SpeedTest);
                        speedBean.Area = iceNodeBean.Area;
                        speedBean.weight = iceNodeBean.Weight;
                        resultMap.put(getName(), speedBean);
                    }
                }.start();
            }
        }
        // A fixed 1100 ms wait; since the probes use a 1000 ms socket timeout, most have finished
        // by then, and any that have not are missing from resultMap.
        Thread.sleep(500 + 600);
        Iterator<Map.Entry<String, SpeedResultReportBean.SpeedBean>> it = resultMap.entrySet().iterator();
        int maxSpeed = 30000;
        int maxPos = -1;
        List<SpeedResultReportBean.SpeedBean> speedList = new ArrayList<>();
        int index = 0;
        // Placeholder beans are created up front so results can be set at their node index rather
        // than appended in map order.
        for (int i = 0; i < resultMap.size(); i++) {
            speedList.add(new SpeedResultReportBean.SpeedBean());
        }
        while (it.hasNext()) {
            Map.Entry<String, SpeedResultReportBean.SpeedBean> resultBeanEntry = it.next();
            SpeedResultReportBean.SpeedBean resultBean = resultBeanEntry.getValue();
            try {
                index = Integer.parseInt(resultBeanEntry.getKey().replace("Task_", ""));
                resultBean.nodeBean = beanList.get(index);
                speedList.set(index, resultBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != resultBean) {
                int speed = resultBean.elapsed_srflx;
                if (-1 != speed && speed < maxSpeed) {
                    maxSpeed = speed;
                    maxPos = index;
                }
            }
        }

        IceNodeBean best = null;
        if (maxPos >= 0 && maxPos < speedList.size()) {
            best = beanList.get(maxPos);
        }
        SpeedResult result = new SpeedResult();
        result.bestBean = best;
        result.list = speedList;
        result.bestIndex = maxPos;
        emitter.onNext(result);
    }

    /**
     * Applies a speed result the same way as the main-thread subscriber in
     * startSpeedTestWithThreadPool: it promotes a valid best node and persists it, or resets to
     * the defaults.
     */
    private void onSpeedResultReceived(OnIceServerListener listener, SpeedResult speedResult) throws Exception {
        if (isValidServer(speedResult.bestBean)) {
            updateServer(speedResult.bestBean);
            sort(speedResult.list);
            validIceNodes.clear();
            for (SpeedResultReportBean.SpeedBean speedBean : speedResult.list) {
                speedBean.nodeBean.speed = speedBean.elapsed_srflx;
                validIceNodes.add(speedBean.nodeBean);
            }
            onBestIceServer(listener, speedResult.list, 0);

            SharePreferencesUtil.getInstance().savaKeyValue("bestServer", speedResult.bestBean.TurnAddr + "_" + speedResult.bestBean.User + "_" + speedResult.bestBean.Pwd);
        } else {
            updateServer(null);
            onBestIceServer(listener, speedResult.list, -1);
        }
    }

    private void onSpeedResultFailed(OnIceServerListener listener, Throwable throwable) throws Exception {
        onBestIceServer(listener, new ArrayList<>(), -1);
    }

    /**
     * Times an echo of a plain text datagram. The target is the SpeedTest "host:port" when that
     * parses, otherwise TurnAddr without ":3478" on port 3488. Any exception, including a 1 s
     * receive timeout, gives elapsed_srflx -1.
     */
    private SpeedResultReportBean.SpeedBean testSpeedWithUDP(String dest_ip, String speedTest) {
        SpeedResultReportBean.SpeedBean bean = new SpeedResultReportBean.SpeedBean();
        bean.ip = dest_ip;

        // Only a literal ":3478" suffix is removed; any other port stays in the host string.
        String destIP = dest_ip.replace(":3478", "");
        int destPort = 3488;
        if (null != speedTest && speedTest.contains(":")) {
            String[] addr = speedTest.split(":");
            if (2 == addr.length) {
                try {
                    destPort = Integer.parseInt(addr[1]);
                    destIP = addr[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        DatagramSocket socket = null;
        printi("---Speed test start, UDP dest ip: " + destIP + " port: " + destPort + " thread: " + Thread.currentThread().getName());
        try {
            String content = "UDP conn test";
            int len = content.getBytes().length;
            byte[] buf = new byte[32];
            DatagramPacket dp = null;

            socket = new DatagramSocket();
            dp = new DatagramPacket(content.getBytes(), len, InetAddress.getByName(destIP), destPort);
            DatagramPacket dp2 = new DatagramPacket(buf, 32);
            printi("---Send and listen---");
            // Whether the echoed text matches is only logged; any datagram received within the
            // timeout counts as a success with its round-trip time.
            socket.setSoTimeout(1000);
            long start = System.currentTimeMillis();
            socket.send(dp);
            socket.receive(dp2);
            long end = System.currentTimeMillis();
            String str = new String(dp2.getData(), 0, dp2.getLength());
            long takeTime = (end - start);
            printi("---Receive cost: " + takeTime + "ms" + ", receive: " + str);
            printi("---Test conn " + (content.equals(str) ? "OK" : "Error") + ".---");
            bean.elapsed_srflx = (int) takeTime;
            bean.desc = "completed";
        } catch (Exception e) {
            printi("---Speed test err, UDP dest ip: " + destIP + " " + e.getMessage());
            bean.elapsed_srflx = -1;
            bean.desc = "err";
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        printi("---Speed test end, UDP dest ip: " + destIP);
        return bean;
    }

    /**
     * Writes ln as four big-endian bytes at pos. For example, 0x2112A442 becomes 21 12 A4 42.
     */
    private void fillBytes(byte[] buf, int ln, int pos) {
        buf[pos] = (byte) ((ln & 0xFF00_0000) >> 24);
        buf[pos + 1] = (byte) ((ln & 0x00FF_0000) >> 16);
        buf[pos + 2] = (byte) ((ln & 0x0000_FF00) >> 8);
        buf[pos + 3] = (byte) (ln & 0x00_0000_00FF);
    }

    private void fillBytes(byte[] buf, byte[] ln, int pos) {
        for (int i = 0; i < ln.length; i++) {
            buf[pos + i] = ln[i];
        }
    }

    /**
     * Reads len bytes at pos as an unsigned big-endian integer. For example, bytes 01 01 with len
     * 2 give 0x0101, and masking with 0xFF stops sign extension from a byte at 0x80 or above.
     */
    private int readInt(byte[] buf, int pos, int len) {
        int result = 0;
        for (int i = 0; i < len; i++) {
            result |= ((buf[pos + i] & 0xFF) << ((len - i - 1) * 8));
        }
        return result;
    }

    private byte[] readBytes(byte[] buf, int pos, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = buf[pos + i];
        }
        return result;
    }

    private String readString(byte[] buf, int pos, int len) {
        return new String(buf, pos, len);
    }

    /**
     * Rounds up to the next multiple of four: 5 gives 4 then 8, 8 stays 8, 0 stays 0. It is used
     * to skip the padded value of each STUN attribute.
     */
    private int paddingLength(int ln) {
        int result = ln / 4 * 4;
        if (result < ln) {
            result += 4;
        }
        return result;
    }

    private SpeedResultReportBean.SpeedBean testSpeedWithUDPStun(String dest_ip, String speedTest) {
        return testSpeedWithUDPStun(dest_ip, speedTest, 1000, null);
    }

    /**
     * Sends a 20-byte STUN Binding Request to dest_ip, which must be "host:port", and times the
     * reply. It then parses the reply's attributes to read back the XOR-mapped address.
     * elapsed_srflx is set as soon as any datagram arrives, so a reply that fails parsing still
     * carries a time, while exceptions set it to -1.
     */
    private SpeedResultReportBean.SpeedBean testSpeedWithUDPStun(String dest_ip, String speedTest, int timeout, Map<String, DatagramSocket> pendingUdpMap) {
        SpeedResultReportBean.SpeedBean bean = new SpeedResultReportBean.SpeedBean();
        bean.ip = dest_ip;

        DatagramSocket socket = null;
        printi("---Speed test start, UDP dest ip: " + dest_ip + " thread: " + Thread.currentThread().getName());
        try {
            // 创建消息
            byte[] data = new byte[20];
            // The two bytes 00 01 form the Binding Request type and the next two bytes 00 00 form
            // the length, since the request carries no attributes.
            fillBytes(data, 0x0001_0000, 0);
            fillBytes(data, 0x2112A442, 4);
            // The 12-character random string fills the transaction ID; the reply must echo the
            // same bytes to be accepted.
            String random = RandomUtils.randomString(12);
            fillBytes(data, random.getBytes(), 8);
            String[] ipPort = dest_ip.split(":");
            int destPort = Integer.parseInt(ipPort[1]);
            DatagramPacket packet = new DatagramPacket(data, 20, InetAddress.getByName(ipPort[0]), destPort);

            byte[] buf = new byte[256];
            DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);

            socket = new DatagramSocket();
            // The socket is registered before the blocking receive so the pool can close it from
            // outside once the latch wait ends.
            if (pendingUdpMap != null) {
                pendingUdpMap.put(dest_ip, socket);
            }

            printi("---Send and listen---");
            socket.setSoTimeout(timeout);
            long start = System.currentTimeMillis();
            socket.send(packet);
            socket.receive(recvPacket);
            long end = System.currentTimeMillis();
            long t = end - start;

            printi("---Receive cost: " + t + "ms");
            bean.elapsed_srflx = (int) t;
            bean.srflx = "";
            // 2字节的消息类型
            int pos = 0;
            // 0x0101 is the success response type for a Binding Request; any other type is stored
            // in desc as an error, and the timing stays.
            int ln = readInt(buf, pos, 2);
            pos += 2;
            if (0x0101 != ln) {
                bean.desc = "Error: " + ln;
            } else {
                // 2字节的消息长度(不含初始20字节)
                ln = readInt(buf, pos, 2);
                pos += 2;
                // 4字节的 Magic Cookie
                int cookie = readInt(buf, pos, 4);
                pos += 4;
                if (0x2112A442L != cookie) {
                    bean.desc = "Error cookie: " + cookie;
                } else {
                    // 12个字节的完整Transaction ID
                    String transaction = readString(buf, pos, 12);
                    pos += 12;
                    if (!random.equals(transaction)) {
                        bean.desc = "Error transaction: " + random;
                    } else {
                        bean.desc = "completed";
                        //根据长度偏移字节数
                        int limit = pos + ln;
                        while (pos < limit) {
                            int attrType = readInt(buf, pos, 2);
                            pos += 2;
                            ln = readInt(buf, pos, 2);
                            pos += 2;
                            // Values are padded to four bytes, so the cursor advances by the
                            // padded length while the value itself is read with the raw length.
                            int attrLen = paddingLength(ln);
                            // 0x0020 is XOR-MAPPED-ADDRESS; other attributes are skipped.
                            if (0x0020 == attrType) {
                                byte[] mapped = readBytes(buf, pos, ln);
                                // The port is XORed with the cookie's top 16 bits. For example, a
                                // received 0x3112 gives 0x3112 ^ 0x2112 = 0x1000, which is 4096.
                                int port = readInt(mapped, 2, 2) ^ 0x2112;
                                StringBuilder out = new StringBuilder();
                                for (int i = 0; i < 4; i++) {
                                    // Each IPv4 byte at offsets 4 to 7 is XORed with the matching
                                    // cookie byte, from 0x21 for the first down to 0x42 for the
                                    // last. For example, a received 0x5E in the first position
                                    // gives 0x5E ^ 0x21 = 0x7F, which is 127.
                                    out.append(((mapped[i + 4] ^ (0x2112A442 >> ((3 - i) * 8))) & 0x0FF) & 0x0FF);
                                    if (i < 3) {
                                        out.append(".");
                                    }
                                }
                                out.append(":").append(port);
                                bean.desc = "completed(OK)";
                                bean.srflx = out.toString();
                                printi("------find-------out: " + bean.srflx);
                            }
                            pos += attrLen;
                        }
                    }
                }
            }
        } catch (Exception e) {
            printi("---Speed test err, UDP dest ip: " + dest_ip + " " + e.getMessage());
            bean.elapsed_srflx = -1;
            bean.desc = "err";
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        printi("---Speed test end, UDP dest ip: " + dest_ip + ", " + bean.desc);
        return bean;
    }

    /**
     * Measures how long a TCP connect to port 3478 takes, with a 1 s timeout. A failure gives -1
     * and stores the exception message in desc.
     */
    private SpeedResultReportBean.SpeedBean testSpeedWithTCP(String dest_ip) {
        SpeedResultReportBean.SpeedBean bean = new SpeedResultReportBean.SpeedBean();
        bean.ip = dest_ip;

        dest_ip = dest_ip.replace(":3478", "");
        Socket socket = null;
        printi("---Speed test start, TCP dest ip: " + dest_ip + " port: 3478");
        try {
            socket = new Socket();
            long start = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(dest_ip, 3478), 1 * 1000);
            long end = System.currentTimeMillis();
            long takeTime = (end - start);
            printi("---Connect cost: " + takeTime + "ms");
            bean.desc = "completed";
            bean.elapsed_srflx = (int) takeTime;
        } catch (Exception e) {
            printi("---Speed test err, TCP dest ip: " + dest_ip + " " + e.getMessage());
            bean.desc = e.getMessage();
            bean.elapsed_srflx = -1;
        } finally {
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        printi("---Speed test end, TCP dest ip: " + dest_ip);
        return bean;
    }

    private void printi(String msg) {
        Debug.i("SpeedTest", msg);
    }

    private static void noOpTask() throws Exception {
    }

    public static boolean speedTestOK() {
        return hadBestIce;
    }

    public static boolean hadValidNode() {
        return validIceNodes.size() > 0;
    }

    /**
     * Ends every fetch-and-probe run. hadBestIce becomes true only for a non-empty list with a
     * real position, and isBusy is cleared so a new run can start.
     */
    private void onBestIceServer(OnIceServerListener listener, List<SpeedResultReportBean.SpeedBean> list, int pos) {
        if (list.size() > 0 && pos >= 0) {
            hadBestIce = true;
        }
        isBusy = false;
        // An empty list is replaced by the second default bean so the listener always receives at
        // least one entry, at position 0.
        if (list.size() <= 0) {
            list.add(getDefaultSpeedBean2());
            pos = 0;
        }
        // Stores the best position so getNextNode's first call moves on to the node after it.
        currentProxyIndex = pos >= 0 ? pos : 0;
        listener.onBestIceServer(list, pos >= 0 ? pos : 0);
    }

    /**
     * Sorts in ascending order of getSpeed(), with negative speeds last and left equal to each
     * other. For example, speeds 120, -1, 40 become 40, 120, -1.
     */
    private void sort(List<SpeedResultReportBean.SpeedBean> list) {
        if (null == list) {
            return;
        }
        Collections.sort(list, (o1, o2) -> {
            if (null == o1 || null == o2) {
                return 0;
            }
            if (o1.getSpeed() < 0 && o2.getSpeed() < 0) {
                return 0;
            } else if (o1.getSpeed() < 0) {
                return 1;
            } else if (o2.getSpeed() < 0) {
                return -1;
            }
            return o1.getSpeed() - o2.getSpeed();
        });
    }

    public static ArrayList<IceNodeBean> getAllIceServer() {
        return all_ice_server;
    }

    /**
     * Static one-off request for the complete node list from the first entry server of the current
     * environment, with a 9 s timeout. The model is returned so the caller can destroy it; the
     * listener receives null on error or an empty response.
     */
    public static IceServerModel refreshAllIceServer(OnAllIceServerListener listener) {
        AbsEnv env = Protocol.getEnv();
        boolean devEnv = new DevEnv().getEnvName().equals(env.getEnvName());
        String entry = devEnv ? entryServerListDev[0] : entryServerListRelease[0];

        IceServerModel model = new IceServerModel(entry) {
            @Override
            protected int getTimeout() {
                return 9 * 1000;
            }
        };
        model.request(model.getAPI().fetchAllIceServerList(), new DefaultObserverCallback<IceListResult>() {
            @Override
            public void onError(Throwable throwable) {
                if (listener != null) {
                    listener.onAllIceServer(null);
                }
            }

            @Override
            protected void onResponse(IceListResult iceListResult, IceListResult iceListResult2) {
                if (iceListResult == null) {
                    if (listener != null) {
                        listener.onAllIceServer(null);
                    }
                    return;
                }
                // The cached list is kept as it was when the response carries null data.
                if (iceListResult.data != null) {
                    all_ice_server.clear();
                    all_ice_server.addAll(iceListResult.data);
                }
                // The listener receives the data only when it is an ArrayList instance; otherwise
                // it gets no call.
                if (listener != null && iceListResult.data instanceof ArrayList) {
                    listener.onAllIceServer((ArrayList<IceNodeBean>) iceListResult.data);
                }
            }
        });
        return model;
    }

    private static int currentProxyIndex = 0;

    public static IceNodeBean getNextNode() {
        return getNextNode(true);
    }

    /**
     * Rotates through at most the first three nodes of validIceNodes, wrapping to 0 when the next
     * index passes the list or 2. When speedChecked is set, a node with negative speed is replaced
     * by node 0, and if that one is negative too no node is taken. With no node, the two default
     * beans are used in turn. The chosen node is then copied into bestNode.
     */
    public static IceNodeBean getNextNode(boolean speedChecked) {
        currentProxyIndex++;
        // For example, with five nodes and an index of 2, the increment gives 3, which is above 2,
        // so it wraps to 0.
        if (currentProxyIndex >= validIceNodes.size() || currentProxyIndex > 2) {
            currentProxyIndex = 0;
        }
        IceNodeBean node = null;
        if (currentProxyIndex >= 0 && currentProxyIndex < validIceNodes.size()) {
            node = validIceNodes.get(currentProxyIndex);
            // A node with a negative speed, which is its unmeasured default, is taken as
            // unreachable here.
            if (speedChecked) {
                if (node.speed < 0) {
                    if (currentProxyIndex != 0) {
                        currentProxyIndex = 0;
                        node = validIceNodes.get(0);
                        if (node.speed < 0) {
                            node = null;
                        }
                    } else {
                        node = null;
                    }
                }
            }
        }
        // useDefault2 starts true, so the first fallback uses the second default bean, the next
        // uses the first default bean, and so on in turn.
        if (null == node) {
            if (useDefault2) {
                useDefault2 = false;
                SpeedResultReportBean.SpeedBean speedBean = getDefaultSpeedBean2();
                node = speedBean.nodeBean;
            } else {
                useDefault2 = true;
                SpeedResultReportBean.SpeedBean speedBean = getDefaultSpeedBean();
                node = speedBean.nodeBean;
            }
            currentProxyIndex = 0;
        }
        updateBestNode(node);
        return node;
    }

    private static boolean useDefault2 = true;

    /**
     * Copies the node's fields into the shared bestNode and sets hadBestIce, so getIceServers will
     * prefer it whenever its Proxy and Area are non-empty.
     */
    public static void updateBestNode(IceNodeBean node) {
        if (null == node) {
            return;
        }
        bestNode.Id = node.Id;
        bestNode.Area = node.Area;
        bestNode.AreaName = node.AreaName;
        bestNode.AreaEnName = node.AreaEnName;
        bestNode.Proxy = node.Proxy;
        bestNode.Report = node.Report;
        bestNode.Report2 = node.Report2;
        bestNode.Janus = node.Janus;
        bestNode.Pwd = node.Pwd;
        bestNode.User = node.User;
        bestNode.TurnAddr = node.TurnAddr;
        bestNode.TurnPort = node.TurnPort;
        bestNode.Relay = node.Relay;

        bestNode.Weight = node.Weight;
        bestNode.Msfs = node.Msfs;
        bestNode.MsgServer = node.MsgServer;
        bestNode.speed = node.speed;
        hadBestIce = true;
    }

    /**
     * Each port keeps its leading colon because concatICEServer appends ports directly after the
     * host.
     */
    private static List<String> createDefaultTurnPort() {
        List<String> ports = new ArrayList<>();
        ports.add(":443");
        ports.add(":3478");
        return ports;
    }

    /**
     * Starts from getDefaultSpeedBean and, using the desc marker it set, replaces only area, TURN
     * address, ports and proxy. The dev and release builds get different second defaults; other
     * fields stay as in the first default.
     */
    public static SpeedResultReportBean.SpeedBean getDefaultSpeedBean2() {
        SpeedResultReportBean.SpeedBean speedBean = getDefaultSpeedBean();
        String desc = speedBean.desc;
        if ("default-debug".equals(desc)) {
            speedBean.nodeBean.Area = "US";
            speedBean.nodeBean.AreaName = "美国";
            speedBean.nodeBean.AreaEnName = "America";
            speedBean.nodeBean.TurnAddr = "203.0.113.30:3479";
            speedBean.nodeBean.TurnPort = createDefaultTurnPort();
            speedBean.nodeBean.Proxy = "wss://rtc.vendor.example/proxy";
        } else {
            speedBean.nodeBean.Area = "SG";
            speedBean.nodeBean.AreaName = "新加坡";
            speedBean.nodeBean.AreaEnName = "Singapore";
            speedBean.nodeBean.TurnAddr = "203.0.113.10:3478";
            speedBean.nodeBean.TurnPort = createDefaultTurnPort();
            speedBean.nodeBean.Proxy = "wss://webrtc_sg.vendor.example/proxy";
        }
        return speedBean;
    }

    /**
     * Builds the fallback node for the current environment, treating a null environment as
     * release. Its speeds are 0 and Relay is true, and desc is "default-debug" or "default", which
     * getDefaultSpeedBean2 checks.
     */
    public static SpeedResultReportBean.SpeedBean getDefaultSpeedBean() {
        SpeedResultReportBean.SpeedBean speedBean = new SpeedResultReportBean.SpeedBean();
        speedBean.nodeBean = new IceNodeBean();
        String env = "";
        AbsEnv absEnv = Protocol.getEnv();
        if (null != absEnv) {
            env = absEnv.getEnvName();
        }
        boolean dev = new DevEnv().getEnvName().equals(env);
        if (dev) {
            speedBean.desc = "default-debug";
            speedBean.elapsed_relay = 0;
            speedBean.elapsed_srflx = 0;
            speedBean.ip = "";
            speedBean.srflx = "";
            speedBean.nodeBean.Area = "CN";
            speedBean.nodeBean.AreaName = "中国";
            speedBean.nodeBean.AreaEnName = "China";
            speedBean.nodeBean.Weight = 0;
            speedBean.nodeBean.Relay = true;
            speedBean.nodeBean.TurnAddr = "10.64.4.141:3478";
            speedBean.nodeBean.TurnPort = createDefaultTurnPort();
            speedBean.nodeBean.User = "rtcuser";
            speedBean.nodeBean.Pwd = "<turn-password>";
            speedBean.nodeBean.Janus = "wss://rtc.vendor.example:8989";
            speedBean.nodeBean.Report = "https://rtc.vendor.example";
            speedBean.nodeBean.Report2 = "https://rtc.vendor.example";
            speedBean.nodeBean.MsgServer = "wss://rtc.vendor.example:8001";
            speedBean.nodeBean.Msfs = "https://rtc.vendor.example:8701";
            speedBean.nodeBean.Proxy = "wss://rtc.vendor.example/proxy";
        } else {
            speedBean.desc = "default";
            speedBean.elapsed_relay = 0;
            speedBean.elapsed_srflx = 0;
            speedBean.ip = "";
            speedBean.srflx = "";
            speedBean.nodeBean.Area = "CN";
            speedBean.nodeBean.AreaName = "中国";
            speedBean.nodeBean.AreaEnName = "China";
            speedBean.nodeBean.Weight = 0;
            speedBean.nodeBean.Relay = true;
            speedBean.nodeBean.TurnAddr = "203.0.113.20:3478";
            speedBean.nodeBean.TurnPort = createDefaultTurnPort();
            speedBean.nodeBean.User = "rtcuser";
            speedBean.nodeBean.Pwd = "<turn-password>";
            speedBean.nodeBean.Janus = "wss://webrtc.vendor.example:8989";
            speedBean.nodeBean.Report = "https://webrtc.vendor.example";
            speedBean.nodeBean.Report2 = "https://webrtc.vendor.example";
            speedBean.nodeBean.MsgServer = "wss://msgserver.vendor.example:8001";
            speedBean.nodeBean.Msfs = "https://impic.vendor.example:8701";
            speedBean.nodeBean.Proxy = "wss://webrtc.vendor.example/proxy";
        }
        return speedBean;
    }

    /**
     * With null, bestNode falls back to DEFAULT_SERVER and the Protocol URLs, with empty Proxy and
     * Area and speed -1. Otherwise the candidate's fields are copied in and currentIceServer is
     * set to its TurnAddr.
     */
    private void updateServer(IceNodeBean bestBean) {
        if (null == bestBean) {
            setBestIceServer(DEFAULT_SERVER);
            bestNode.Id = "0";
            bestNode.Weight = 1;
            bestNode.TurnAddr = DEFAULT_SERVER;
            bestNode.TurnPort = createDefaultTurnPort();
            bestNode.User = "rtcuser";
            bestNode.Pwd = "<turn-password>";
            bestNode.Janus = Protocol.getRTCUrl();
            bestNode.MsgServer = Protocol.getIMUrl();
            bestNode.Report = Protocol.getBaseHttpUrl();
            bestNode.Report2 = Protocol.getBaseHttpUrl();
            bestNode.Proxy = "";
            bestNode.Area = "";
            bestNode.AreaName = "";
            bestNode.AreaEnName = "";
            bestNode.speed = -1;
        } else {
            setBestIceServer(bestBean.TurnAddr);
            bestNode.Id = bestBean.Id;
            bestNode.Weight = bestBean.Weight;
            bestNode.TurnAddr = bestBean.TurnAddr;
            bestNode.TurnPort = bestBean.TurnPort;
            bestNode.User = bestBean.User;
            bestNode.Pwd = bestBean.Pwd;
            bestNode.Relay = bestBean.Relay;
            bestNode.Janus = bestBean.Janus;
            bestNode.MsgServer = bestBean.MsgServer;
            bestNode.Report = bestBean.Report;
            bestNode.Report2 = bestBean.Report2;
            bestNode.Proxy = bestBean.Proxy;
            bestNode.Area = bestBean.Area;
            bestNode.AreaName = bestBean.AreaName;
            bestNode.AreaEnName = bestBean.AreaEnName;
            bestNode.speed = bestBean.speed;
        }
    }

    /**
     * A node can become best only when it has all four addresses the session needs: TURN, Janus,
     * message server and Report2.
     */
    private boolean isValidServer(IceNodeBean bean) {
        return bean != null
                && bean.TurnAddr != null
                && bean.Janus != null
                && bean.MsgServer != null
                && bean.Report2 != null;
    }

    /**
     * Stops this instance's probe threads, pending request and speed-test subscription. The static
     * results such as bestNode and validIceNodes stay as they are.
     */
    public void release() {
        if (null != executor) {
            executor.shutdownNow();
        }
        executor = null;
        if (null != mModel) {
            mModel.onDestroy();
        }
        mModel = null;

        if (null != speedTestDispose) {
            speedTestDispose.dispose();
        }
        speedTestDispose = null;
    }

    public interface OnIceServerListener {
        void onIceServerListBack(List<IceNodeBean> beanList);

        void onBestIceServer(List<SpeedResultReportBean.SpeedBean> beanList, int index);
    }

    /**
     * One relay node as returned by the entry server, with its TURN credentials and the service
     * addresses that go with it.
     */
    public static class IceNodeBean {

        public String Id;
        public int Weight;
        public String TurnAddr;
        public List<String> TurnPort;
        public String User;
        public String Pwd;

        public String Janus;
        public String Report;
        public String Report2;
        public String MsgServer;
        public String Msfs;
        public String Proxy;

        public String Area;
        public String AreaName;
        public String AreaEnName;
        public String SpeedTest;
        /**
         * -1 means unmeasured or failed; a measured round-trip time in milliseconds is copied in
         * after a successful speed test.
         */
        public int speed = -1;
        public boolean Relay = false;

        /**
         * The password is masked in the output, while every other field is printed as it is.
         */
        @Override
        public String toString() {
            return "IceNodeBean{" +
                    "Id='" + Id + '\'' +
                    ", Weight=" + Weight +
                    ", TurnAddr='" + TurnAddr + '\'' +
                    ", User='" + User + '\'' +
                    ", Pwd='***'" +
                    ", Relay=" + Relay +
                    ", Janus='" + Janus + '\'' +
                    ", Report='" + Report + '\'' +
                    ", Report2='" + Report2 + '\'' +
                    ", MsgServer='" + MsgServer + '\'' +
                    ", Msfs='" + Msfs + '\'' +
                    ", Proxy='" + Proxy + '\'' +
                    ", Area='" + Area + '\'' +
                    ", AreaName='" + AreaName + '\'' +
                    ", AreaEnName='" + AreaEnName + '\'' +
                    ", speed=" + speed +
                    '}';
        }
    }

    /**
     * Retrofit endpoints resolved against the entry-server base URL of each IceServerModel.
     */
    private interface ApiIceServer {

        @GET("qos/nodes")
        Observable<IceListResult> fetchIceServerList(@Query("client") String client,
                                                     @Query("userId") int userId,
                                                     @Query("meetId") String meetId,
                                                     @Query("nick") String nick,
                                                     @Query("userName") String userName);

        @GET("qos/nodes?client=app&typeId=1")
        Observable<IceListResult> fetchAllIceServerList();
    }

    public interface OnAllIceServerListener {
        void onAllIceServer(ArrayList<IceNodeBean> data);
    }

    /**
     * A missing code stays -1, so isOk is true only when the server explicitly sends 0.
     */
    private static class IceListResult {
        public int code = -1;
        public String msg = "";

        public List<IceNodeBean> data;

        public boolean isOk() {
            return code == 0;
        }
    }

    /**
     * Retrofit model bound to one entry server; subclasses override getTimeout to change all three
     * HTTP timeouts together.
     */
    public static class IceServerModel extends NetModel<ApiIceServer> {
        private final String serverUrl;

        public IceServerModel(String url) {
            super(ApiIceServer.class, url);
            this.serverUrl = url;
        }

        @Override
        protected String getBaseUrl() {
            return serverUrl;
        }

        /**
         * Starts from the client builder that Protocol provides, then applies getTimeout() to
         * connect, read and write.
         */
        @Override
        protected OkHttpClient getCustomHttpClient() {
            OkHttpClient.Builder builder = Protocol.getBetterClient("http://www.vendor.example");
            builder.connectTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            builder.readTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            builder.writeTimeout(getTimeout(), TimeUnit.MILLISECONDS);
            return builder.build();
        }

        protected int getTimeout() {
            return 5 * 1000;
        }

    }

    /**
     * Carries the ranked probe results from the IO thread to the main-thread subscriber; bestIndex
     * is -1 when no node succeeded.
     */
    private class SpeedResult {
        public IceNodeBean bestBean;
        public int bestIndex;
        public List<SpeedResultReportBean.SpeedBean> list;
    }


}
