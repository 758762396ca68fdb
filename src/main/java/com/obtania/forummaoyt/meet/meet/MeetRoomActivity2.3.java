package com.obtania.forummaoyt.meet.meet;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.StateJoin;
import com.obtania.forummaoyt.meet.janus.audio.StateJoinAudio;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.IEcerMessageHandler;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWebSocket;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWithIM;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.DeviceReportBean;
import com.obtania.forummaoyt.meet.report.LogReportBean;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.view.MeetDialog;

public class MeetRoomActivity2 extends BaseActivity {

    private VideoSelector mWaitVideoSelector, mChatVideoSelector;

    private MeetListFragment meetListFragment;    // 列表Fragment
    private StartMeetBean startMeetBean;

    private JanusClient2 janusClient;

    private ViewGroup largeSurfaceContainer;        // 大视频
    private ViewGroup surfaceListContainer;         // 与会列表

    private TextView titleView, muteView;

    private boolean permissionGranted = false;      // 权限是否已给与
    private boolean bluetoothGranted = true;        // 蓝牙权限给与/拒绝，默认true

    private BottomSheetMeetInfo meetInfoDialog = null;   // 会议信息框

    private void requestPermission2() {
        String[] permissionList = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT
        };

        requestPermissionEach(permissionList, new PermissionUtils.IPermissionResultEach() {
            // Slots are indexed CAMERA, RECORD_AUDIO, READ_PHONE_STATE, BLUETOOTH_CONNECT, which
            // is not the request order. A null slot means that permission has no answer yet.
            private final Boolean[] granted = {null, null, null, null};

            @Override
            public void onGranted(String permission) {
                printe("---onGranted--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = true;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = true;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = true;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    granted[3] = true;
                    // Keeps the field in step with the slot. The field starts as true, so it reads
                    // granted until a denial arrives.
                    bluetoothGranted = true;
                }
                checkResult();
            }

            @Override
            public void onDenied(String permission) {
                printe("---onDenied--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = false;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = false;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = false;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    // 保存此权限的给与情况
                    granted[3] = false;
                    bluetoothGranted = false;
                }
                checkResult();
            }

            @Override
            public void onDeniedWithNeverAsk(String permission) {
                printe("---onDeniedWithNeverAsk--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = false;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = false;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = false;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    granted[3] = false;
                    bluetoothGranted = false;
                }
                checkResult();
            }

            // Does nothing until all four slots are answered, so the result is handled once, on
            // the last answer.
            private void checkResult() {
                boolean finished = true;
                for (Boolean b : granted) {
                    if (b == null) {
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    // 所有权限给与结果都知道了
                    printe("---permissions result--- " + granted[0] + ", " + granted[1] + ", " + granted[2] + ", " + granted[3]);
                    // Yields for example "t,t,ft". There is a comma after the first two flags
                    // only, which is the layout reportDeviceInfo documents, so keep the two in
                    // step.
                    permissionDetail = (granted[0] ? "t," : "f,") + (granted[1] ? "t," : "f,") + (granted[2] ? "t" : "f") + (granted[3] ? "t" : "f");

                    // Only camera and audio decide whether the user may enter. Phone state and
                    // bluetooth never block entry.
                    boolean result = granted[0] && granted[1];
                    onWebRTCPermissionsResult(result);

                    // 另外如果phone state权限打开，则注册phone state监听
                    if (result && granted[2]) {
                        // The phone listener is registered only when the user enters and
                        // READ_PHONE_STATE was granted.
                        registerPhoneStateListener();
                    }
                }
            }
        });
    }

    // 入会权限问题处理
    private String permissionDetail = null;

    // 权限给与/拒绝处理：给与则入会，拒绝则提示
    private void onWebRTCPermissionsResult(boolean result) {
        permissionGranted = result;
        if (result) {
            // 权限已给与，直接进入
            StateJoin.videoGranted = true;
            StateJoinAudio.audioGranted = true;

            showLoading();
            init(getCurrentRoomId());
            reportDeviceInfo(true);

            // 是否有上报的用户行为要上报
            if (MainActivity.reportBean != null) {
                // 补充meetId和roomId
                if (startMeetBean != null) {
                    MainActivity.reportBean.meetId = startMeetBean.meetId;
                    MainActivity.reportBean.roomId = startMeetBean.waitRoomId;
                }

                // Sent once and then cleared, so a later permission result does not report the
                // same behaviour again.
                reportToJanus(MainActivity.reportBean);
                // 上报完成
                MainActivity.reportBean = null;
            }
        } else {
            // 权限拒绝，提示重新入会或去授权，关闭提示后退出会议
            reportDeviceInfo(false);

            // Stays true below API 23.
            boolean enableReenter = true;
            // 判断是否仍可再次请求权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   // API >= 23情况下
                boolean audioRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                boolean videoRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                // Re-entry is offered only if the rationale may still be shown for both audio and
                // camera. If either returns false, the user is sent to the settings page instead.
                enableReenter = (audioRationale && videoRationale);
            }

            MeetDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                    .setTitle(R.string.tip)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal exits the meeting, including after the user leaves for
                            // the settings page.
                            muteView.setEnabled(true);

                            // 无论哪个都关闭
                            showLoading();
                            requestExitMeet();
                        }
                    });

            if (enableReenter) {
                // tips re-entry
                dialog.setMessage(R.string.tip_meet_permission_denied_re_entry);
                dialog.setPositiveButton(R.string.confirm, (dialog1, which) -> dialog1.dismiss());

            } else {
                // go grant permission
                dialog.setMessage(R.string.tip_meet_permission_denied_go_grant);
                dialog.setNeutralButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss());
                dialog.setPositiveButton(R.string.tip_float_permission_to_grant, (dialog1, which) -> {
                    // 跳转到权限设置页
                    PermissionUtils.goIntentSetting(getContext());
                    dialog1.dismiss();
                });
            }

            AlertDialog alertDialog = dialog.create();
            // Touching outside does not dismiss the dialog, so the exit always goes through a
            // button.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    // 上报权限给与情况
    private void reportDeviceInfo(boolean granted) {
        DeviceReportBean bean = new DeviceReportBean();
        // Expects startMeetBean to be set; it is read here without a check.
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;
        // permissionDetail is still null if the four results never all arrived. The overall
        // boolean, "true" or "false", is reported then.
        if (permissionDetail != null && permissionDetail.length() > 0) {
            // CAMERA RECORD_AUDIO READ_PHONE_STATE BLUETOOTH_CONNECT
            // t,t,ft => camera,audio,phone granted, bluetooth denied
            bean.info.permission = permissionDetail;

        } else {
            // 兼容处理：permission综合权限给与
            bean.info.permission = granted + "";
        }

        ReportUtils.report(bean);

        // 同时向Janus上报
        reportToJanus(bean);
    }

    // 上报自定义数据tag和json内容，同时向Janus上报
    private void reportLog(String tag, String json) {
        // With no meeting bean the log is dropped, and nothing reaches ReportUtils or Janus.
        if (startMeetBean == null) return;

        LogReportBean bean = new LogReportBean(tag, json);
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;

        ReportUtils.report(bean);

        // 同时向Janus上报
        reportToJanus(bean);
    }

    // 向Janus上报数据
    private void reportToJanus(Object jsonObjContent) {
        // Without a Janus client only the Janus copy is skipped. Callers have already sent to
        // ReportUtils.
        if (janusClient != null) {
            janusClient.sendForReport(jsonObjContent);
        }
    }

    // 设置音量为0.6
    private void optVolume() {
        AudioManagerUtils.setVolume(getContext(), 0, 0.6f);
    }

    // 保存进入会议之初始前OSD之显示状态
    private final boolean recordOSDState = EcerRTCSurface.isEnableOSD();   // 保存OSD是否显示状态
    private final boolean recordOSDMediaState = EcerRTCSurface.isEnableShowMediaInfo();   // 保存OSD媒体信息是否显示状态

    // 恢复设置以前状态
    private void restoreOSDState() {
        EcerRTCSurface.setEnableOSD(recordOSDState);
        EcerRTCSurface.setEnableShowMediaInfo(recordOSDMediaState);
    }

    // 弹出会议信息框
    private void onTitleClick() {
        // Closes any open info dialog first, even when no new one can be built, so at most one is
        // shown.
        if (meetInfoDialog != null) {
            meetInfoDialog.dismiss();
        }

        if (startMeetBean == null) return;
        meetInfoDialog = new BottomSheetMeetInfo(this);

        BottomSheetMeetInfo.MeetInfo meetInfo = new BottomSheetMeetInfo.MeetInfo();

        meetInfo.meetId = startMeetBean.meetId;
        meetInfo.userName = startMeetBean.nickName;

        // 填充会议管理员
        if (meetListFragment != null) {
            MeetListBean superAdmin = meetListFragment.getSuperAdmin();
            if (superAdmin != null) {
                meetInfo.managerName = superAdmin.name;
            }
        }

        // 填充信息链接，由基础地址替换得到
        meetInfo.url = Protocol.getBaseUrl().replace("room", "meet") + meetInfo.meetId;

        meetInfoDialog.setMeetInfo(meetInfo);

        meetInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The title stays activated only while the info dialog is open.
                titleView.setActivated(false);
            }
        });

        meetInfoDialog.show();

        titleView.setActivated(true);
    }

    // ---------------------------------标题信息--------------------------------

    private void updateRoomTitle() {
        titleView.setText(R.string.meet_room_title);
        // The leading newline puts the meet id on its own line. The 12dp span (true means dip)
        // covers the whole string.
        SpannableString ss = new SpannableString("\n" + startMeetBean.meetId);
        ss.setSpan(new AbsoluteSizeSpan(12, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.append(ss);

        // 追加显示OSD信息
        if (EcerRTCSurface.isEnableOSD()) {
            titleView.append("\nU:" + startMeetBean.userId);
            titleView.append(", W:" + startMeetBean.waitRoomId);
            titleView.append(", C:" + startMeetBean.chatRoomId);
            titleView.append(startMeetBean.currentInWait ? ", W" : ", C");
            // Shows R when the current ICE server ends with "=tcp" or Janus reports relay type,
            // and A otherwise.
            titleView.append((ICEServerChooseUtils.getCurrentIceServer().endsWith("=tcp") || JanusClient2.isIceRelayType()) ? ", R" : ", A");   // 所选用ICE服务器类型（R-relay，A-auto)
            titleView.append("\nS: " + ICEServerChooseUtils.getCurrentIceServer());

            // 设置title多行
            titleView.setMaxLines(3);
            titleView.setTextSize(10);
        }
    }

    // ----------------------------服务器端数据加工----------------------------------------

    private static String justForServerAnalyse = "";    // 服务器处理tag（meetname^meetId^userId^），具体分支：sub，pub-video，pub-audio

    // 设置服务器分析tag
    private static void setInfo(StartMeetBean meetBean) {
        if (meetBean != null) {
            justForServerAnalyse = meetBean.nickName + "^" + meetBean.meetId + "^" + meetBean.userId + "^";
        } else {
            // With no bean, getAnalyseTag returns only the suffix, such as "SUB".
            justForServerAnalyse = "";
        }
    }

    private static void clearAnalyseTag() {
        // Null is not empty. String concatenation then makes getAnalyseTag return "nullSUB",
        // "nullAUDIO" or "nullVIDEO".
        justForServerAnalyse = null;
    }

    // 获取服务器端处理请求参数
    public static String getAnalyseTag(boolean subscriber, boolean isAudio) {
        if (subscriber) {
            return justForServerAnalyse + "SUB";
        } else {
            return justForServerAnalyse + (isAudio ? "AUDIO" : "VIDEO");
        }
    }

    /**
     * toString leaves out meetId, uid and name, so the printed line lacks them while the reported
     * object still carries them.
     */
    private static class SocketInfo {
        public String env = "--";  // 环境及配置
        public String socket = "--";   // 真正使用的Socket

        public String messageHandle = "--";   // Janus消息处理对象
        public String serverUrl = "--";      // server URL
        public String iceServer = "--";

        public long meetId = 0, uid = 0;
        public String name = "";

        @Override
        public String toString() {
            return "SocketInfo{" +
                    "env='" + env + '\'' +
                    ", socket='" + socket + '\'' +
                    ", messageHandle='" + messageHandle + '\'' +
                    ", serverUrl='" + serverUrl + '\'' +
                    ", iceServer='" + iceServer + '\'' +
                    '}';
        }
    }

    // 上报当前socketThread和messageHandle，以便跟踪性能和bug
    private void reportSocketInfo(IEcerMessageHandler messageHandler) {
        IMSocketManager socketManager = IMSocketManager.instance();

        // When there is no IMSocketManager, this plain string is reported in place of a
        // SocketInfo.
        Object socketInfo = "IMSocketManager is null.";
        if (socketManager != null) {
            SocketInfo socketBeanInfo = new SocketInfo();
            socketBeanInfo.env = socketManager.getDev() + ", Config: " + TempConfig.getConfig();

            // 获取真正使用的Socket
            SocketThread msgServerThread = socketManager.getMsgServerThread();
            if (msgServerThread != null) {

                socketBeanInfo.socket = msgServerThread.getClass().getSimpleName();
            }

            // 获取JanusThread对象
            if (msgServerThread instanceof MergeJanusAndIM) {
                socketBeanInfo.serverUrl = ((MergeJanusAndIM) msgServerThread).getServerUrl();
            }
            socketBeanInfo.iceServer = ICEServerChooseUtils.getIceServers().toString();

            // messageHandler must not be null.
            socketBeanInfo.messageHandle = messageHandler.getClass().getSimpleName();

            if (startMeetBean != null) {
                socketBeanInfo.name = startMeetBean.nickName;
                socketBeanInfo.uid = startMeetBean.userId;
                socketBeanInfo.meetId = startMeetBean.meetId;
            }
            socketInfo = socketBeanInfo;
        }
        printe("---Socket info: " + socketInfo);
        ReportUtils.report(socketInfo);
    }

    /**
     * 创建消息处理对象：有MergeJanusAndIM时走IM通道，否则使用WebSocket
     *
     * @return 消息处理对象
     */
    private IEcerMessageHandler createBetterMessageHandler() {
        IEcerMessageHandler messageHandler;

        IMSocketManager socketManager = IMSocketManager.instance();
        if (socketManager != null) {
            SocketThread msgServerThread = socketManager.getMsgServerThread();
            // The IM channel is used only when the message thread is a MergeJanusAndIM. A thread
            // of any other type also falls to WebSocket, even though the log calls it null.
            if (msgServerThread instanceof MergeJanusAndIM) {
                // 有MergeJanusAndIM，使用proto方式
                messageHandler = new MessageHandlerWithIM((MergeJanusAndIM) msgServerThread);

            } else {
                printe("---msgServerThread is null !!! ---");
                // 直接使用WebSocket模式
                messageHandler = new MessageHandlerWebSocket();
            }
        } else {
            printe("---socketManager is null !!! ---");
            messageHandler = new MessageHandlerWebSocket();
        }

        return messageHandler;
    }

    // ----------------------------自动选择视频----------------------------------------

    // 初始化视频画面选择器
    private void initVideoSelector() {
        // Selectors are created only if auto selection is on at this moment. Otherwise both stay
        // null, and every selector helper below does nothing.
        boolean enableSelect = isEnableAutoSelectVideo();
        if (!enableSelect) {
            printe("---auto video select is disable---");
            return;
        }

        // 视频画面选择回调
        VideoSelector.VideoSelectCallback callback = new VideoSelector.VideoSelectCallback() {
            @Override
            public void onVideoSelect(long userId) {
                // The setting is checked again on each callback, so turning it off later stops
                // switching without releasing the selectors.
                if (isEnableAutoSelectVideo()) {
                    printe("---auto video select: " + userId);
                    doVideoSelect(userId);
                }
            }
        };

        // There is one selector for the waiting room and one for the chat room, and they share the
        // callback.
        mWaitVideoSelector = new VideoSelector();
        mChatVideoSelector = new VideoSelector();

        mWaitVideoSelector.setVideoSelectCallback(callback);
        mChatVideoSelector.setVideoSelectCallback(callback);
    }

    private void doVideoSelect(long userId) {
        if (surfaceListContainer == null || largeSurfaceContainer == null) return;

        // Ignores ids of zero or below, and the user's own id.
        if (startMeetBean == null || userId <= 0 || userId == startMeetBean.userId) return;

        EcerRTCSurface largeSurface = getLargeSurface();
        // 此时需要排除当前已经选中的视频
        if (largeSurface != null && largeSurface.getFeedId() == userId) {
            printe("------doVideoSelect, Current selected, ignore----- " + userId);
            return;
        }

        int childCount = surfaceListContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = surfaceListContainer.getChildAt(i);
            if (childAt instanceof EcerRTCSurface) {
                EcerRTCSurface surface = (EcerRTCSurface) childAt;
                // Only the first surface with that feed id is clicked. If none matches, nothing
                // happens.
                if (surface.getFeedId() == userId) {
                    viewPerformClick(childAt);
                    break;
                }
            }
        }
    }

    // 模拟点击期间不释放视频选择器
    private boolean disableReleaseVideoSelector = false;

    // safe to perform the wrapper click event
    private void viewPerformClick(View childAt) {
        if (childAt != null) {
            // performClick runs the listener on this thread before returning, so the flag is set
            // exactly while that click is handled. It is not cleared if the listener throws.
            disableReleaseVideoSelector = true;
            // 模拟点击
            childAt.performClick();
            disableReleaseVideoSelector = false;
        }
    }

    // 启用/禁用videoSelector
    private void setVideoSelectorEnable(boolean currentInWait, boolean enable) {
        VideoSelector videoSelector = getVideoSelector(currentInWait);

        if (videoSelector != null) {
            if (enable) {
                videoSelector.onResume();
            } else {
                videoSelector.onPause();
            }

            // 清除状态
            videoSelector.reset();
        }
    }

    // 更新说话状态
    private void updateSpeakeInfo(boolean currentInWait, long userId, boolean isSpeaking) {
        // The user's own speaking never drives selection.
        if (startMeetBean != null && userId == startMeetBean.userId) {
            printe("---updateSpeakeInfo, ignore self---");
            return;
        }

        VideoSelector videoSelector = getVideoSelector(currentInWait);
        if (videoSelector != null) {
            if (isSpeaking) {
                videoSelector.updateSpeak(userId);
            } else {
                videoSelector.updateStopSpeak(userId);
            }
        }
    }

    private VideoSelector getVideoSelector(boolean currentInWait) {
        return currentInWait ? mWaitVideoSelector : mChatVideoSelector;
    }

    // 释放视频选择器
    private void releaseVideoSelector(boolean currentInWait) {
        // disableReleaseVideoSelector is not checked here.
        VideoSelector videoSelector = getVideoSelector(currentInWait);
        if (videoSelector != null) {
            videoSelector.release();
        }

        // 最后销毁对象
        if (currentInWait) {
            // After release the field is nulled, so later calls for that room do nothing, and a
            // released selector is never reused.
            mWaitVideoSelector = null;
        } else {
            mChatVideoSelector = null;
        }
    }

    // 移除对应userId之说话信息
    private void justRemoveSpeakeInfo(boolean currentInWaitRoom, long userId) {
        VideoSelector videoSelector = getVideoSelector(currentInWaitRoom);
        if (videoSelector != null) {
            videoSelector.removeSpeak(userId);
        }
    }

    private boolean isEnableAutoSelectVideo() {
        return TempConfig.isEnableAutoSelectVideo();
    }
}
