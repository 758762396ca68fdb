package com.obtania.forummaoyt.meet.meet;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.google.gson.Gson;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.LoginActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetProxy;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemVPN;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class MeetRoomActivity2 extends BaseActivity {
    private boolean permissionGranted = false;
    private MeetListFragment meetListFragment;

    private StartMeetBean startMeetBean;
    private IMService imService = null;
    private boolean isRecreating = false;
    private boolean isCheckingPCState = false;
    private final List<Dialog> dialogList = new ArrayList<>();
    private boolean isRefreshExecuting = false;
    private AlertDialog tipRefreshDialog = null;

    private View audioTestRoot;
    private TextView audioTestHost;
    private TextView audioTestTester;
    private View exitAudioTestView;
    private long currentAudioTestUserId = 0L;
    private String currentAudioTestUsername = "";

    private Integer avStateHolder = null;
    private Integer banLevelHolder = null;


    /**
     * 处理透传的切换服务器的数据
     */
    private void handleReceiveSwitchServiceData(int cmdType, CodedInputStream inputStream) throws Exception {
        if (isRecreating || isCheckingPCState) {
            printe("------is " + (isRecreating ? "recreating" : "checking pc state") + ", ignore new switch cmd------");
            toast(R.string.ignore_when_recreating);
            return;
        }
        switch (cmdType) {
            case 1537:
                IMSwitchService.IMP2PCmdMsg switchCmd = IMSwitchService.IMP2PCmdMsg.parseFrom(inputStream);

                JSONObject obj = new JSONObject(switchCmd.getCmdMsgData());
                int defaultRoom = (int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId);
                long toRoomId = obj.optLong("toRoomId", defaultRoom);

                if (toRoomId != startMeetBean.waitRoomId && toRoomId != startMeetBean.chatRoomId) {
                    printe("-------Error switch cmd------ toRoomId: " + toRoomId);
                    return;
                }

                String cmd = obj.optString("cmd", "");
                if ("changeRoom".equals(cmd) && startMeetBean.userId == switchCmd.getToUserId()) {
                    if (toRoomId == defaultRoom) {
                        printe("-------------Change to SAME room id, maybe some mistake, need refresh------");
                        ensureConsistentStatus(toRoomId, (int) startMeetBean.userId);
                        return;
                    }

                    // 判定是否处于音频测试
                    if (isAudioTesting()) {
                        printe("-------------audio test, skip change room------");
                        return;
                    }

                    // 主持人不能被切换会议室
                    if (meetListFragment != null && 3 == meetListFragment.getSelfRole()) {
                        printe("-----Manager can't been changed room, ignore------");
                        return;
                    }

                    int destRoomId = (int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId);
                    long sendSeq = obj.optLong("sendSeq");

                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"res_changeRoom\", \"toRoomId\": " + destRoomId + ", \"sendSeq\": " + sendSeq + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);

                    IMMeeting.IMSwitchInMeetingReq reqSwitchInMeeting = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setOldRoomId(defaultRoom)
                            .setNewRoomId(destRoomId)
                            .setNewRoomAdminId(switchCmd.getFromUserId())
                            .addSwitchUserIdList((int) startMeetBean.userId)
                            .build();
                    sendImRequest(9, 2310, reqSwitchInMeeting);

                    toast(getResources().getString(destRoomId == startMeetBean.waitRoomId ? R.string.tip_been_moved_to_wait : R.string.tip_been_moved_to_chat));
                } else if ("res_changeRoom".equals(cmd)) {
                    printe("-----------ignore: res_changeRoom--------");
                } else if ("refresh".equals(cmd)) {
                    // 判定是否处于音频测试
                    if (isAudioTesting()) {
                        printe("-------------audio test, skip refresh------");
                        return;
                    }

                    // 收到刷新指令
                    ICEServerChooseUtils.IceNodeBean bindServer = null;
                    try {
                        if (obj.has("bindServer")) {
                            String bindServerJsonString = obj.optJSONObject("bindServer").toString();
                            bindServer = new Gson().fromJson(bindServerJsonString, ICEServerChooseUtils.IceNodeBean.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doRefreshCMD(bindServer);
                } else if ("res_refresh".equals(cmd)) {
                    printe("-----------ignore: res_refresh--------");
                } else if (obj.has("_isResp")) {
                    if ("res_diagnosis_ice".equals(cmd)) {
                        String diagnosisResult = obj.optString("result", "--");
                        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                                .setTitle("Diagnosis")
                                .setMessage(diagnosisResult)
                                .setPositiveButton(R.string.confirm,
                                        (dialog2, which) -> {

                                        })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogList.remove(dialog);
                                    }
                                })
                                .create();
                        dialog.show();
                        dialogList.add(dialog);
                    } else {
                        printe("-----------ignore: is P2P response.--------");
                    }
                } else if ("changeAudioRoom".equals(cmd)) {
                    int toTest = obj.optInt("toTest", 0);
                    // 判定是否已在音频测试中
                    if (isAudioTesting() && 1 == toTest) {
                        printe("----------Already audio testing, ignore--------");
                        return;
                    }

                    boolean inMeeting = startMeetBean.currentInWait;
                    long destRoomId = inMeeting ? startMeetBean.chatRoomId : startMeetBean.waitRoomId;
                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"res_changeAudioRoom\", \"toTest\": " + toTest + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);

                    currentAudioTestUserId = switchCmd.getFromUserId();

                    if (1 == toTest) {
                        String username = obj.optString("inviterUsername", "--");
                        enterAudioTest(false, username, startMeetBean.nickName);
                    } else {
                        exitAudioTest();
                    }
                } else if ("res_changeAudioRoom".equals(cmd)) {
                    int toTest = obj.optInt("toTest", 0);

                    if (1 == toTest) {
                        if (!isAudioTesting()) {
                            printe("---------res_changeAudioRoom------------");
                            enterAudioTest(true, startMeetBean.nickName, currentAudioTestUsername);
                        }
                    } else {
                        printe("---------res_exitAudioRoom------------");
                    }

                }  else if ("diagnosis_ice".equals(cmd)) {
                    long sendSeqDiag = obj.optLong("sendSeq", 0);
                    diagnosisIceServer(sendSeqDiag, switchCmd.getFromUserId());
                } else {
                    long sendSeq = obj.optLong("sendSeq");
                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"_isResp\": \"true\", \"cmd\": \"" + cmd + "\", \"sendSeq\": " + sendSeq + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    setIMBusy(false);
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);
                    handleP2PCmd(obj);
                }

                break;

            default:
                break;
        }
    }

    private void opDiagnosis(MeetListBean meetListBean) {
        if (meetListBean == null || meetListBean.id == startMeetBean.userId) {
            return;
        }

        String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"diagnosis_ice\"}";
        IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                .setFromUserId((int) startMeetBean.userId)
                .setToUserId((int) meetListBean.id)
                .setCmdMsgData(result)
                .build();
        sendImRequest(6, 1537, resp, meetListBean);
        setIMBusy(false);
    }

    private void diagnosisIceServer(long sendSeqDiag, int userId) {
        Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        List<PeerConnection.IceServer> iceServers = ICEServerChooseUtils.getIceServers();
                        List<String> serverList = new ArrayList<>();
                        for (PeerConnection.IceServer iceServer : iceServers) {
                            try {
                                String str = iceServer.uri.split(":")[1];
                                if (!serverList.contains(str)) {
                                    serverList.add(str);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        StringBuilder builder = new StringBuilder();

                        builder.append(startMeetBean.nickName).append("(").append(startMeetBean.userId).append(")").append("\n\n");

                        boolean isVpnOn = new DiagnosisItemVPN(0, getContext()).diagnose().isWarning;
                        builder.append("VPN: ").append(isVpnOn ? "On" : "Off");

                        DiagnosisResult proxyIn = new DiagnosisItemNetProxy(1, getContext()).diagnose();
                        builder.append("\nProxy: ").append(proxyIn.isWarning ? "On" : "Off").append("\n\n");

                        for (String sever: serverList) {
                            builder.append("Uri: ").append(sever).append("\n")
                                    .append("  UDP 3488: ").append(testSpeedWithUDP(sever, 3488, 2000)).append("\n")
                                    .append("  TCP 3478: ").append(testSpeedWithTCP(sever, 3478, 2000)).append("\n");
                        }
                        return builder.toString();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(String result) throws Exception {
                                   printe("----------Ice: \n" + result);
                                   sendDiagnosisResult(result, sendSeqDiag, userId);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   String result = startMeetBean.nickName + ": " + throwable.getMessage();
                                   printe("----------Error Ice: " + result);
                                   sendDiagnosisResult(result, sendSeqDiag, userId);
                               }
                           }
                );
    }

    private void sendDiagnosisResult(String result, long sendSeqDiag, int toUid) {
        String resultTemp = "{\"meetingId\": " + startMeetBean.meetId + ", \"_isResp\": \"true\", \"result\": " + JSONObject.quote(result) + ", \"cmd\": \"res_diagnosis_ice\", \"sendSeq\": " + sendSeqDiag + "}";
        IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                .setFromUserId((int) startMeetBean.userId)
                .setToUserId(toUid)
                .setCmdMsgData(resultTemp)
                .build();
        setIMBusy(false);
        sendImRequest(6, 1537, resp, null);
        setIMBusy(false);
    }

    private String testSpeedWithUDP(String ip, int port, int timeOut) {
        printi("---Speed test start, UDP dest ip: " + ip + " port: " + port + " thread: " + Thread.currentThread().getName());
        String result = "";
        String content = "UDP conn test";
        DatagramSocket datagramSocket = null;
        try {
            byte[] bytesToSend = content.getBytes();
            byte[] buf = new byte[32];
            datagramSocket = new DatagramSocket();
            DatagramPacket sendPack = new DatagramPacket(bytesToSend, bytesToSend.length, InetAddress.getByName(ip), port);
            DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);

            printi("---Send and listen---");
            datagramSocket.setSoTimeout(timeOut);
            long before = System.currentTimeMillis();
            datagramSocket.send(sendPack);
            datagramSocket.receive(receivePacket);
            long after = System.currentTimeMillis();
            String receiveMsg = new String(receivePacket.getData(), 0, receivePacket.getLength());

            printi("---Receive cost: " + (after - before) + "ms, receive: " + receiveMsg);
            result = "OK(" + (after - before) + "ms)";

            if (content.equals(receiveMsg)) {
                printi("---Test conn OK.---");
            } else {
                printi("---Test conn Error.---");
            }
        } catch (Exception e) {
            printi("---Speed test err, UDP dest ip: " + ip + " " + e.getMessage());
            result = e.getMessage();
        } finally {
            try {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printi("---Speed test end, UDP dest ip: " + ip);
        return result;
    }

    private String testSpeedWithTCP(String ip, int port, int timeout) {
        printi("---Speed test start, TCP dest ip: " + ip + " port: " + port);
        String result = "";
        Socket socket = null;
        try {
            socket = new Socket();
            long before = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(ip, port), timeout);
            long after = System.currentTimeMillis();
            printi("---Connect cost: " + (after - before) + "ms");
            result = "OK(" + (after - before) + "ms)";
        } catch (Exception e) {
            printi("---Speed test err, TCP dest ip: " + ip + " " + e.getMessage());
            result = e.getMessage();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printi("---Speed test end, TCP dest ip: " + ip);
        return result;
    }

    private void doRefreshCMD(ICEServerChooseUtils.IceNodeBean savedNewSever) {
        if (permissionGranted) {

        } else {
            printe("------Permission NO Grant, skip refresh cmd------");
            return;
        }

        if (isRefreshExecuting) {
            printe("------Refresh cmd is executing, ignore------");
            return;
        }

        // 查找自己信息，保存麦克风状态
        if (meetListFragment != null) {
            MeetListBean selfBean = meetListFragment.getMyselfBean();
            if (selfBean != null) {
                avStateHolder = selfBean.avState;
                banLevelHolder = selfBean.banLevel;
                restoreAvState();
            }
        }

        if (savedNewSever != null) {
            ICEServerChooseUtils.IceNodeBean newServerFinal = savedNewSever;
            // 写入 Area
            LoginActivity.setServerInfoArea(savedNewSever.Area);

            if (imService != null && imService.getLoginManager() != null) {
                imService.getLoginManager().setClientInfo(LoginActivity.createClientInfo(startMeetBean.nickName));
            }
            ICEServerChooseUtils.updateBestNode(newServerFinal);

            String newProxy = newServerFinal.Proxy;
            IMSocketManager.instance().setSocketCreator(createSocketCreator(newProxy, newServerFinal.Area));
            IMSocketManager.instance().disconnectMsgServer();
        } else {
            recreateJanus((int) getCurrentRoomId(), true);
        }

        isRefreshExecuting = true;
        tipRefreshDialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.str_tip_refreshing_by_host)
                .setOnDismissListener((dialog) -> {
                    dialogList.remove(dialog);
                    tipRefreshDialog = null;
                })
                .setPositiveButton(R.string.confirm,
                        (dialog2, which) -> {
                            // 只关闭弹窗，不关闭本页面
                        })
                .create();
        tipRefreshDialog.setCanceledOnTouchOutside(false);
        tipRefreshDialog.show();
        dialogList.add(tipRefreshDialog);
    }

    private static class SocketCreatorImpl implements IMSocketManager.SocketCreator {

        private final String proxyUrl;

        SocketCreatorImpl(String proxyUrl) {
            this.proxyUrl = proxyUrl;
        }

        @Override
        public SocketThread createSocket(String ip) {
            if (ip == null) {
                return null;
            }
            return new MergeJanusAndIM(proxyUrl, ip);
        }
    }

    private IMSocketManager.SocketCreator createSocketCreator(String proxyUrl, String newArea) {
        printe("--------------cache next proxy url: " + proxyUrl + ", Area: " + newArea);
        return new SocketCreatorImpl(proxyUrl);
    }

    private void sendRefreshCMD2Other(MeetListBean listBean, ICEServerChooseUtils.IceNodeBean iceNodeBean) {
        if (listBean == null) {
            return;
        }

        if (listBean.id == startMeetBean.userId) {
            doRefreshCMD(iceNodeBean);
        } else {
            String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"refresh\"";
            if (iceNodeBean != null) {
                try {
                    JSONObject objectTemp = new JSONObject(new Gson().toJson(iceNodeBean));
                    result += ", \"bindServer\": " + objectTemp;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result += "}";
            IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                    .setFromUserId((int) startMeetBean.userId)
                    .setToUserId((int) listBean.id)
                    .setCmdMsgData(result)
                    .build();
            sendImRequest(6, 1537, resp, listBean);
        }
        setIMBusy(false);
    }

    private void initAudioTestView(View.OnClickListener listener) {
        audioTestRoot = findViewById(R.id.audio_test_bg);
        audioTestRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        audioTestHost = audioTestRoot.findViewById(R.id.audio_test_user_self);
        audioTestTester = audioTestRoot.findViewById(R.id.audio_test_user_tester);
        exitAudioTestView = audioTestRoot.findViewById(R.id.exit_audio_test);
        exitAudioTestView.setOnClickListener(listener);
    }

    private void showAudioTestView(String hostNickname, String fromUsername) {
        audioTestRoot.setVisibility(View.VISIBLE);
        audioTestHost.setText(hostNickname);
        audioTestTester.setText(fromUsername);
        audioTestRoot.animate().cancel();
        audioTestRoot.animate().alpha(1.0f).setDuration(200).start();
    }

    private void dismissAudioTestView() {
        audioTestRoot.animate().cancel();
        audioTestRoot.animate()
                .alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                audioTestRoot.setVisibility(View.GONE);
            }
        }).start();
    }

}
