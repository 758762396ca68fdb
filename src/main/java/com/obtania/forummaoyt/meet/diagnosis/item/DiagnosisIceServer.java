/*
 * Checks whether each TURN relay node in a list can give this device a relay candidate. It reports
 * 2 when every node passes, 1 with a list of failed nodes, or CANNOT_EXE when the list is empty.
 * The list comes from an HTTP query, or it is the single address typed in the long-press dialog.
 * getAllIceNodes expands each listed host into UDP and TCP relay URLs on ports 443 and 3478.
 * doDiagnose tests them one at a time: testIceServer builds a relay-only PeerConnection and
 * creates an offer. Observer callbacks on WebRTC threads set the shared doNext and tempResultOK
 * flags under lock while doDiagnose polls them.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisContentView;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.protocol.DevEnv;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.ContextUtils;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * ICE节点连通性检测
 */
public class DiagnosisIceServer extends DiagnosisItem {

    /**
     * Built anew at the start of each doDiagnose run and used by testIceServer to create one
     * connection per node; release disposes it and sets it to null.
     */
    private PeerConnectionFactory mPCFactory = null;
    /**
     * Connection for the node under test. Each testIceServer call replaces it, the loop disposes
     * it after its wait, and the observer callbacks read it from other threads.
     */
    private PeerConnection peerConnection = null;

    /**
     * Guards doNext and tempResultOK, which callbacks on WebRTC threads write while the polling
     * loop reads them.
     */
    private final Object lock = new Object();
    /**
     * Ends the wait for the current node once set. It is set by the first candidate, gathering
     * COMPLETE, an offer failure, a null connection, doInterrupt or release, and cleared before
     * each node.
     */
    private boolean doNext = false;
    /**
     * Set only by a received candidate and cleared before each node; it alone decides whether a
     * node passes.
     */
    private boolean tempResultOK = false;

    /**
     * Address entered in the long-press dialog; when non-empty, getIceNodesFromNet returns it as
     * the only node and sends no request.
     */
    private String specifyIceServer = "";

    public DiagnosisIceServer(int id, Context context) {
        super(id, context);
    }

    @Override
    public String getItemName() {
        return "ICE";
    }

    /**
     * 逐个测试ICE节点, 只要有节点未获取到candidate即视为失败
     * @param context
     * @return
     */
    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        // >> 初始化工作
        if(ContextUtils.getApplicationContext() == null) {
            // A null application context in ContextUtils is taken to mean the WebRTC library is
            // not yet initialized in this process, so initialize runs only then.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions());
        }

        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        factoryBuilder.setOptions(new PeerConnectionFactory.Options());
        // A fresh factory with default options is made for every run; release disposes it.
        mPCFactory = factoryBuilder.createPeerConnectionFactory();

        // > 参数
        MediaConstraints pcConstraints = new MediaConstraints();
        // Every connection created in the loop uses these constraints: optional DTLS-SRTP key
        // agreement and mandatory CPU overuse detection turned off.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        // The offer asks to receive audio and not video. No local track is added anywhere, so
        // these constraints alone decide what the offer contains.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        // > 创建Observer
        PeerConnection.Observer observer = createPeerConnectionObserver();
        // All nodes share one observer pair, and the callbacks reach the current connection
        // through the peerConnection field.
        SdpObserver sdpObserver = createSdpObserver();

        // >> 开始测试
        List<ICEServerChooseUtils.IceNodeBean> allNodes = getAllIceNodes();
        printi("ICE test task: " + allNodes.size());
        // No node to test means the node list could not be had (no answer, an error body or no
        // data): that is no pass.
        if (allNodes.isEmpty()) {
            return new DiagnosisResult(this, DiagnosisResult.DIAGNOSIS_RESULT_CANNOT_EXE, "No ICE nodes");
        }
        // Collects each node that ended its wait without a candidate; these become the failure
        // list in the result message.
        List<ICEServerChooseUtils.IceNodeBean> errorNodes = new ArrayList<>();
        for(int i=0; i<allNodes.size(); i++) {
            ICEServerChooseUtils.IceNodeBean iceNodeBean = allNodes.get(i);
            // Clears the previous node's flags before the next connection is created.
            synchronized (lock) {
                doNext = false;
                tempResultOK = false;
            }
            printi(" ");
            printi(i + ". " + iceNodeBean.AreaName + " <" + iceNodeBean.TurnAddr + ">:");
            // 执行test, 创建PeerConnection
            testIceServer(iceNodeBean.TurnAddr, iceNodeBean.User, iceNodeBean.Pwd,
                    pcConstraints, sdpMediaConstraints,
                    observer, sdpObserver);
            // 等待本次测试完成
            int count = 0;
            // Poll every 500 ms and log "Wait..." every 10 polls, roughly every 5 s. There is no
            // timeout: the wait ends only on a gathering callback, a failed connection or offer,
            // doInterrupt or release.
            while (true) {
                if(isInterrupted) {
                    print("   Interrupted 0...");
                    break;
                }
                boolean doNextTemp;
                synchronized (lock) {
                    doNextTemp = doNext;
                }
                if(doNextTemp) {
                    break;
                } else {
                    if(++count > 9) {
                        printi("   Wait...");
                        count = 0;
                    }
                    Thread.sleep(500);
                }
            }
            // Disposes this node's connection before the next testIceServer call replaces the
            // field.
            if (null != peerConnection) {
                peerConnection.dispose();
            }
            // A node fails when its wait ended without a candidate. That covers gathering
            // completing empty, a failed offer, a null connection and an interrupt.
            if(tempResultOK) {
                printi("OK");
            } else {
                print("Error: " + iceNodeBean.TurnAddr + ", " + iceNodeBean.AreaName);
                errorNodes.add(iceNodeBean);
            }
            // An interrupt stops the loop after the current node is recorded, so later nodes are
            // neither tested nor counted as failures.
            if(isInterrupted) {
                print("   Interrupted 1...");
                break;
            }
        }

        printi(" ");
        // 2 is reported when every node passed and 1 when any failed.
        int resultCode = 2;
        String resultMessage = "OK";
        if(errorNodes.size() > 0) {
            // 失败节点
            StringBuilder errorBuilder = new StringBuilder(" \n");
            for(ICEServerChooseUtils.IceNodeBean node : errorNodes) {
                errorBuilder.append(node.AreaName).append(": ").append(node.TurnAddr).append("\n");
            }
            errorBuilder.deleteCharAt(errorBuilder.length() - 1);
            resultCode = 1;
            resultMessage = errorBuilder.toString();
            print("ICE test completed (error: " + errorNodes.size() + ").");
            print(resultMessage);
        } else {
            resultCode = 2;
            printi("ICE test completed (error: 0).");
            printi("OK");
        }
        return new DiagnosisResult(this, resultCode, resultMessage);
    }

    /**
     * 结束当前节点的等待
     */
    @Override
    protected void doInterrupt() {
        // Ends only the current node's wait. Stopping the whole loop depends on isInterrupted,
        // which the loop checks inside the wait and after each node.
        synchronized (lock) {
            doNext = true;
        }
    }

    @Override
    public void release() {
        // Order: the interrupt is raised first, then the factory is disposed, then doNext is set
        // so that a loop still waiting on a node exits.
        interrupt();
        if(null != mPCFactory) {
            mPCFactory.dispose();
        }
        mPCFactory = null;
        synchronized (lock) {
            doNext = true;
        }
        super.release();
    }

    // 测试ICE节点
    private void testIceServer(String ice, String user, String password,
                               MediaConstraints pcConstraints, MediaConstraints sdpMediaConstraints,
                               PeerConnection.Observer observer, SdpObserver sdpObserver) {
        // With one server per connection, any candidate that arrives must come from this address.
        PeerConnection.IceServer testIceServer = new PeerConnection.IceServer(ice, user, password);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(testIceServer);

        //  RTCConfiguration for PeerConnection
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // RELAY limits gathering to relay candidates, so host and server-reflexive candidates
        // never arrive. A candidate therefore means this TURN server gave an allocation.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.RELAY;

        //  Create PeerConnection
        peerConnection = mPCFactory.createPeerConnection(rtcConfig, pcConstraints, observer);
        // A null connection cannot gather, so the wait ends at once, and the node fails because
        // tempResultOK stays false.
        if(null != peerConnection) {
            //  Create Offer
            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
        } else {
            synchronized (lock) {
                doNext = true;
            }
        }
    }

    private PeerConnection.Observer createPeerConnectionObserver() {
        return new PeerConnection.Observer() {
            // Time gathering began, used to log its duration at COMPLETE. It sits in the one
            // observer shared by all nodes and is overwritten at each GATHERING.
            private long startTime = 0;
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                printi("   onIceGatheringChange: " + newState);
                if (PeerConnection.IceGatheringState.GATHERING == newState) {
                    startTime = System.currentTimeMillis();
                } else if (PeerConnection.IceGatheringState.COMPLETE == newState) {
                    printi("   " + (System.currentTimeMillis() - startTime) + "ms");
                    synchronized (lock) {
                        doNext = true;
                    }
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                printi("   onIceCandidate: " + iceCandidate);
                if(null == peerConnection) {
                    return;
                }
                // The first candidate is enough: it marks the node passed and ends the wait
                // without waiting for gathering to complete.
                synchronized (lock) {
                    tempResultOK = true;
                    doNext = true;
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            }
        };
    }

    private SdpObserver createSdpObserver() {
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if(null == peerConnection) {
                    return;
                }
                // Applying the offer as local description starts gathering, and its results arrive
                // through the PeerConnection observer. The inner observer does nothing with its
                // own callbacks.
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                    }

                    @Override
                    public void onSetSuccess() {
                    }

                    @Override
                    public void onCreateFailure(String s) {
                    }

                    @Override
                    public void onSetFailure(String s) {
                    }
                }, sessionDescription);
            }

            @Override
            public void onSetSuccess() {
            }

            // A failed offer means gathering will not start, so the wait ends and the node is
            // recorded as failed.
            @Override
            public void onCreateFailure(String s) {
                printi("   onCreateFailure: " + s);
                synchronized (lock) {
                    doNext = true;
                }
            }

            @Override
            public void onSetFailure(String s) {
            }
        };
    }

    @Override
    public DiagnosisContentView createDiagnosisContentView(Context context) {
        DiagnosisContentView contentView = super.createDiagnosisContentView(context);
        // 如果需要测试指定ICE服务器，长按ICE节点检测
        contentView.setOnLongClickListener(v -> {
            FrameLayout frameLayout = new FrameLayout(v.getContext());
            EditText editText = new EditText(v.getContext());
            editText.setBackgroundResource(R.drawable.drawable_bg_for_edit_text);
            editText.setTextSize(14);
            editText.setText(specifyIceServer);
            editText.setHint("Please input ICE server ip");
            // px5 is the density with its fraction. For example, density 2.75 makes 10 * px5
            // 27.5, which rounds to 28 px.
            float px5 = v.getContext().getResources().getDisplayMetrics().density;
            editText.setPadding(Math.round(10 * px5), 0, Math.round(10 * px5), 0);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, Math.round(45 * px5));
            // Using the same density, a 2.75 display gives a 124 px high field (45 * 2.75 =
            // 123.75) with 55 px side margins.
            layoutParams.setMargins(Math.round(20 * px5), Math.round(15 * px5), Math.round(20 * px5), Math.round(10 * px5));
            frameLayout.addView(editText, layoutParams);
            new MeetDialog(v.getContext(), R.style.baseDialogStyle)
                    .setTitle("ICE servers").setView(frameLayout)
                    .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                        specifyIceServer = editText.getText().toString();
                    }).setNegativeButton(R.string.cancel, (dialog1, which) -> {}).create().show();
            return true;
        });
        return contentView;
    }

    /**
     * 从网络获取ICE节点列表, 指定了ICE服务器时只返回该节点
     */
    private List<ICEServerChooseUtils.IceNodeBean> getIceNodesFromNet() {
        printi("Get ICE nodes from net...");
        List<ICEServerChooseUtils.IceNodeBean> iceNodeBeans = new ArrayList<>();
        // A non-empty address skips the request; it gets fixed credentials and the area name
        // "Specify node".
        if(null != specifyIceServer && specifyIceServer.length() > 0) {
            ICEServerChooseUtils.IceNodeBean iceNodeBean = new ICEServerChooseUtils.IceNodeBean();
            iceNodeBean.TurnAddr = specifyIceServer;
            iceNodeBean.User = "TURN_USER_PLACEHOLDER";
            iceNodeBean.Pwd = "TURN_PASSWORD_PLACEHOLDER";
            iceNodeBean.AreaName = "Specify node";
            iceNodeBeans.add(iceNodeBean);
            return iceNodeBeans;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            String host;
            // The test host is used when the current protocol environment's name equals DevEnv's
            // name; otherwise the production host is used.
            if(new DevEnv().getEnvName().equals(Protocol.getEnv().getEnvName())) {
                host = "https://test.rtc-service.example/";
            } else {
                host = "https://rtc-service.example/";
            }
            String url = host + "qos/nodes?client=app&typeId=1";
            urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
            // Connect and read each time out after 5 seconds; a timeout throws, and the catch
            // turns it into an empty list.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setDoInput(true);
            // 连接网络
            urlConnection.connect();
            // 请求成功，读取数据
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }
            // 创建输出流
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // 读取数据
            int len;
            byte[] stringBuffer = new byte[2 * 1024];
            while (-1 != (len = inputStream.read(stringBuffer))) {
                // On interrupt the bytes read so far are dropped, a fixed text is written in their
                // place, and reading stops.
                if(isInterrupted) {
                    outputStream.reset();
                    outputStream.write("--->>> Request had been canceled ! <<<---".getBytes());
                    break;
                }
                outputStream.write(stringBuffer, 0, len);
            }
            // Closed here and again in finally; closeSilent tolerates the second close and
            // swallows close errors.
            closeSilent(inputStream);
            String jsonData = outputStream.toString("UTF-8");

            closeSilent(outputStream);
            urlConnection.disconnect();
            // Gson maps the JSON "data" array onto IceNodeBean objects. A null data field or a
            // null parse result throws here, and the catch leaves the list empty.
            IceNodesResult qosNodeResult = new Gson().fromJson(jsonData, IceNodesResult.class);
            iceNodeBeans.addAll(qosNodeResult.data);
        } catch (Exception e) {
            // Connection, timeout and parsing failures are only logged; the caller receives the
            // empty list, which doDiagnose reports as CANNOT_EXE.
            e.printStackTrace();
        } finally {
            closeSilent(inputStream);
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        printi("ICE nodes: " + iceNodeBeans.size());
        return iceNodeBeans;
    }
    /**
     * JSON shape of the node-list response: status code, message and the node array.
     */
    private static class IceNodesResult {
        public int code = -1;
        public String msg = "";
        public List<ICEServerChooseUtils.IceNodeBean> data;
        public boolean isOk() {
            return this.code == 0;
        }
    }

    /**
     * 每个节点生成 UDP:443 | UDP:3478 | TCP:3478 的测试节点,
     * 原端口为443时再加上 TCP:443
     */
    private List<ICEServerChooseUtils.IceNodeBean> getAllIceNodes() {
        //  < Servers
        List<ICEServerChooseUtils.IceNodeBean> serverNodes = getIceNodesFromNet();
        //  miscNodes
        List<ICEServerChooseUtils.IceNodeBean> miscNodes = new ArrayList<>();
        for(ICEServerChooseUtils.IceNodeBean node : serverNodes) {
            // The host is the text before the first ":", and the second part, when present, is
            // compared with "443". For "host:443" four URLs are made in the order UDP 443, TCP
            // 443, UDP 3478, TCP 3478. For "host:3478" or a bare "host" there are three, without
            // TCP 443.
            String[] ipPort = node.TurnAddr.split(":");
            String ipAddr = ipPort[0];
            // 443 - UDP
            ICEServerChooseUtils.IceNodeBean iceNode = new ICEServerChooseUtils.IceNodeBean();
            iceNode.TurnAddr = "turn:" + ipAddr + ":443?transport=udp";
            iceNode.AreaName = node.AreaName;
            // Generated nodes keep the source node's area name and credentials, so failures are
            // reported under that area name.
            iceNode.User = node.User;
            iceNode.Pwd = node.Pwd;
            miscNodes.add(iceNode);
            // 443 - TCP
            if(ipPort.length > 1 && "443".equals(ipPort[1])) {
                ICEServerChooseUtils.IceNodeBean iceNode443Tcp = new ICEServerChooseUtils.IceNodeBean();
                iceNode443Tcp.TurnAddr = "turn:" + ipAddr + ":443?transport=tcp";
                iceNode443Tcp.AreaName = node.AreaName;
                iceNode443Tcp.User = node.User;
                iceNode443Tcp.Pwd = node.Pwd;
                miscNodes.add(iceNode443Tcp);
            }
            // 3478
            ICEServerChooseUtils.IceNodeBean node3478Udp = new ICEServerChooseUtils.IceNodeBean();
            node3478Udp.TurnAddr = "turn:" + ipAddr + ":3478?transport=udp";
            node3478Udp.AreaName = node.AreaName;
            node3478Udp.User = node.User;
            node3478Udp.Pwd = node.Pwd;
            miscNodes.add(node3478Udp);
            ICEServerChooseUtils.IceNodeBean node3478Tcp = new ICEServerChooseUtils.IceNodeBean();
            node3478Tcp.TurnAddr = "turn:" + ipAddr + ":3478?transport=tcp";
            node3478Tcp.AreaName = node.AreaName;
            node3478Tcp.User = node.User;
            node3478Tcp.Pwd = node.Pwd;
            miscNodes.add(node3478Tcp);
        }
        return miscNodes;
    }

    /**
     * Closes quietly: a null argument is ignored and any close exception is swallowed, so it can
     * run twice on the same stream.
     */
    private void closeSilent(Closeable o) {
        if (null == o) {
            return;
        }
        try {
            o.close();
        } catch (Exception e) {
            // Supress closing exception
        }
    }

    private void printi(String msg) {
        // Logs at info level with the class's simple name as tag. The print calls used above for
        // failures and interrupts go to a separate inherited method.
        Log.i(getClass().getSimpleName(), msg);
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }
}
