package com.obtania.forummaoyt.meet.meet;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.other.MeetPlanResponse;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;
import java.util.ArrayList;

public class MeetRoomActivity2 extends BaseActivity {

    private boolean forceExit = false;
    private boolean hasVideoChanged = false;
    private TextView pauseMeetView;

    private long currentAudioTestUserId = 0;

    private MeetListFragment meetListFragment;
    private boolean selfCloseWaitVideo = false;
    private final WaitVideoPlayBehavior waitVideoPlayBehavior = new WaitVideoPlayBehavior();
    private static boolean isPhoneCalling = false;
    private boolean closeTipEarphoneMode = false;

    private static class ServerListAdapter extends BaseRecyclerAdapter<ICEServerChooseUtils.IceNodeBean, ArrayList<ICEServerChooseUtils.IceNodeBean>> {

        @NonNull
        @Override
        protected ArrayList<ICEServerChooseUtils.IceNodeBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, @Nullable ICEServerChooseUtils.IceNodeBean data) {
            if (data == null) return;
            TextView textView = holder.getTextView(R.id.node_name);
            textView.setText(isCN ? data.AreaName : data.AreaEnName);
            // Activated marks the user's current pick, while green text marks the area chosen
            // originally, so the two can be on different rows.
            textView.setActivated(position == currentSelectedIndex);
            textView.setTextColor(originalSelectedArea.equals(data.Area) ? 0xFF00A43D : 0xFF333333);
        }

        private final String originalSelectedArea;
        private final boolean isCN;

        public ServerListAdapter(@Nullable String originalSelectedArea, boolean isCN) {
            // A null area becomes "" so the equals call in onBindData cannot throw. A blank
            // original area then matches only items whose Area is also "".
            this.originalSelectedArea = originalSelectedArea == null ? "" : originalSelectedArea;
            this.isCN = isCN;
        }

        public ICEServerChooseUtils.IceNodeBean getSelectedNode() {
            return getDataAt(currentSelectedIndex);
        }

        /**
         * -1 means nothing is picked yet, and this index is what getSelectedNode passes to
         * getDataAt.
         */
        private int currentSelectedIndex = -1;

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_server_list_item;
        }

        @Override
        protected void onItemClick(int position, @Nullable ICEServerChooseUtils.IceNodeBean data, ViewHolder holder) {
            currentSelectedIndex = position;
            // Every row is rebound, which clears the activated state of the row picked before.
            notifyDataSetChanged();
        }
    }

    private static class MeetPlanAdapter extends BaseRecyclerAdapter<MeetPlanResponse.MeetPlanBean, ArrayList<MeetPlanResponse.MeetPlanBean>> {

        @NonNull
        @Override
        protected ArrayList<MeetPlanResponse.MeetPlanBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, @Nullable MeetPlanResponse.MeetPlanBean data) {
            if (data == null) return;
            holder.setText(R.id.meet_plan_time, data.plan_time);
            holder.setText(R.id.meet_plan_count, "" + data.intention_count);
            TextView textView = holder.getTextView(R.id.meet_plan_id);
            textView.setText("" + data.serial_id);
            textView.setActivated(position == checkedIndex);
            // Plans already marked as intention are shown disabled, both on the id text and on the
            // whole row.
            textView.setEnabled(!data.is_intention);

            holder.getRootView().setEnabled(!data.is_intention);
        }

        public MeetPlanResponse.MeetPlanBean getSelected() {
            return getDataAt(checkedIndex);
        }

        /**
         * -1 means no plan is checked, and this index is what getSelected passes to getDataAt.
         */
        private int checkedIndex = -1;

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_meet_plan_item;
        }

        @Override
        protected void onItemClick(int position, @Nullable MeetPlanResponse.MeetPlanBean data, ViewHolder holder) {
            // A click with no bound data leaves the current choice unchanged.
            if (data == null) return;
            checkedIndex = position;
            notifyDataSetChanged();
        }
    }

    public static class MediaProjectionService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            // The binder carries no interface, so binding only ties the service's lifetime to the
            // client.
            return new Binder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // From Android 14, startForeground must carry a foreground service type. This service
            // declares media projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The process id doubles as the notification id, so within this process it equals
                // the id used by RTCEmptyService.
                startForeground(Process.myPid(), createRTCNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                {
                    startForeground(Process.myPid(), createRTCNotification());
                }
            }
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        private Notification createRTCNotification() {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "IM_channel_id_02";
            String name = "MediaProj";
            //创建 通知通道
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("MediaProjection");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                //最后在notificationmanager中创建该通知渠道
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_r);
            mBuilder.setContentTitle(getResources().getString(R.string.tip_rtc_background));
            mBuilder.setWhen(System.currentTimeMillis());
            return mBuilder.build();
        }
    }

    public static class RTCEmptyService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return new Binder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // This service declares remote messaging as its Android 14 foreground type. It uses
            // its own channel id, separate from MediaProjectionService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(Process.myPid(), createRTCNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                {
                    startForeground(Process.myPid(), createRTCNotification());
                }
            }
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        private Notification createRTCNotification() {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "IM_channel_id_01";
            String name = "IM";
            //创建 通知通道
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("IM");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                //最后在notificationmanager中创建该通知渠道
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_r);
            mBuilder.setContentTitle(getResources().getString(R.string.tip_rtc_background));
            mBuilder.setWhen(System.currentTimeMillis());
            return mBuilder.build();
        }
    }

    private static class SocketCreatorImpl implements IMSocketManager.SocketCreator {

        private final String proxyUrl;

        SocketCreatorImpl(String proxyUrl) {
            this.proxyUrl = proxyUrl;
        }

        @Override
        public SocketThread createSocket(String serverUrl) {
            // With no server url, null is returned instead of a socket thread.
            if (serverUrl == null) return null;
            return new MergeJanusAndIM(proxyUrl, serverUrl);
        }
    }

    private static final class AD {
        public String title;
        public String url;

        public AD(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pause_meet:
                    pauseMeet(!pauseMeetView.isActivated());
                    break;

                case R.id.finish_meet:
                    // A user-initiated exit always clears forceExit before exitMeet reads it.
                    forceExit = false;
                    exitMeet();
                    break;

                case R.id.meet_list:
                    inviteTipView.setVisibility(View.GONE);
                    showMeetListPanel(true);
                    break;

                case R.id.at_you:
                    onAtYouClick();
                    break;

                case R.id.introduce:
                    ActivityRouter.enterMeetIntroduceActivity(MeetRoomActivity2.this);
                    break;

                case R.id.chat:
                    showChatPanel(Boolean.TRUE);
                    break;

                case R.id.requirement:
                    ActivityRouter.enterMeetRequirementActivity(MeetRoomActivity2.this);
                    break;

                case R.id.tip_earphone_mode:
                    closeTipEarphoneMode();
                    break;

                case R.id.switch_camera:
                    switchCamera();
                    break;

                case R.id.room_title:
                    onTitleClick();
                    break;

                case R.id.collapse_expand:
                    collapseOrExpand();
                    break;

                case R.id.mute:
                    // Bit 1 asks for audio on and bit 2 for video on, with a view's bit set when
                    // that view is not activated. This click inverts only the audio bit and keeps
                    // the video bit. For example, if both views are enabled and neither is
                    // activated, the current state is 3 and this click sends 2. A disabled view
                    // always adds 0.
                    int flag = 0;
                    if (muteView.isEnabled() && muteView.isActivated()) flag += 1;
                    if (stopVideoView.isEnabled() && (!stopVideoView.isActivated()))
                        flag += 2;
                    requestChangeMyselfAVState(flag);
                    break;

                case R.id.speaker_switch:
                    onSpeakerClick();
                    break;

                case R.id.stop_video:
                    // The count limit is checked only when video is being turned back on. A
                    // refused request shows the tip and sends nothing, so hasVideoChanged stays
                    // untouched.
                    if (stopVideoView.isActivated() && isVideoCountLimit()) {
                        tipVideoCountLimit();
                        break;
                    }
                    // Mirror of the mute case: the audio bit keeps its current state and only the
                    // video bit is inverted. From the same starting state of 3, this click sends
                    // 1.
                    flag = 0;
                    if (muteView.isEnabled() && (!muteView.isActivated())) flag += 1;
                    if (stopVideoView.isEnabled() && stopVideoView.isActivated())
                        flag += 2;
                    hasVideoChanged = true;
                    requestChangeMyselfAVState(flag);
                    break;

                case R.id.exit_audio_test:
                    // The IM command goes out only when the list is available, the user id is
                    // positive and that member is still in audio-test state. exitAudioTest runs
                    // locally in every case.
                    if (meetListFragment != null && currentAudioTestUserId > 0) {
                        MeetListBean meetListBean = meetListFragment.getMeetListBean(currentAudioTestUserId);
                        if (meetListBean != null) {
                            if (meetListBean.isAudioTestState()) {
                                sendAudioTestCMD(meetListBean);
                            }
                        }
                    } else {
                        printe("--------exit audio test no IM cmd--------");
                    }
                    exitAudioTest();
                    break;

                case R.id.more_menu:
                    showMoreMenu();
                    // Opening the menu also dismisses the earphone-mode tip if it is showing.
                    if (tipEarphoneModeView.getVisibility() == View.VISIBLE) closeTipEarphoneMode();
                    break;

                case R.id.stop_screen_share:
                    doStopScreenShare();
                    break;
                case R.id.just_tip_op_a:
                    justTipAV(Boolean.TRUE);
                    break;
                case R.id.just_tip_op_v:
                    justTipAV(Boolean.FALSE);
                    break;
                case R.id.just_tip_mic_error:
                    justTipMicError();
                    break;
                case R.id.tip_meet_rule:
                    ActivityRouter.enterMeetRuleActivity(MeetRoomActivity2.this);
                    break;
                case R.id.net_state_root:
                    tipSocketError();
                    break;
                case R.id.registrate_next_meet:
                    getNextMeetInfo();
                    break;
                case R.id.ad_btn:
                    onADClick(2, "https://uc.vendor.example/upgrade/index.html");
                    break;

                case R.id.close_wait_video:
                    // Both flags record that the user, not the playback flow, closed the wait
                    // video.
                    waitVideoPlayBehavior.userClose = true;
                    playWaitVideo(false);
                    selfCloseWaitVideo = true;
                    break;

                case R.id.pause_play_wait_video:
                    pausePlayWaitVideo();
                    break;
                case R.id.to_play:
                    startPlay();
                    break;
                case R.id.replay:
                    replayWaitView();
                    break;
            }
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            printe("---Phone state, number:" + incomingNumber + "  state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    printe("-----Phone call, idle-------");
                    isPhoneCalling = false;
                    break;
                // Going off-hook ends the meeting, while ringing alone does not. isPhoneCalling is
                // static, so the flag is shared by every instance of this activity.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isPhoneCalling = true;
                    printe("-----Phone call, offHook-------");
                    String tip = getResources().getString(R.string.meet_exit_cause_phone_call, "" + startMeetBean.meetId);
                    exitMeetActivity(tip, true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    printe("-----Phone call, ringing-------");
                    break;
                default:
                    break;
            }
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            printe("---HeadsetReceiver--- " + action);
            // The Bluetooth branch changes no state itself. It still falls through so that the
            // Bluetooth, speaker and volume state below are recomputed on every broadcast.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //blue tooth

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                //wire
                if (intent.hasExtra("state")) {
                    // The wired flag changes only when the extra is present, and a state of 1
                    // means plugged in. Without the extra, the last known value is kept.
                    isHeadsetPlugin = 1 == intent.getIntExtra("state", 0);
                }
            }

            // Bluetooth is started or stopped before the speaker decision, which takes both the
            // wired and the Bluetooth state as input.
            boolean isBluetoothConnected = isBluetoothConnected();
            startBluetooth(isBluetoothConnected);
            boolean optSpeaker = handleSpeakerState(isHeadsetPlugin, isBluetoothConnected);
            setSpeakerTurnOn(optSpeaker);
            optVolume();
        }
    }

    private static class SocketInfo {
        public String env = "--";
        public String socket = "--";
        public String messageHandle = "--";
        public String serverUrl = "--";
        public String iceServer = "--";
        public long meetId = 0;
        public long uid = 0;
        public String name = "";

        @Override
        public String toString() {
            // Only the connection fields are printed. meetId, uid and name are left out of the
            // text.
            return "SocketInfo{" +
                    "env='" + env + '\'' +
                    ", socket='" + socket + '\'' +
                    ", messageHandle='" + messageHandle + '\'' +
                    ", serverUrl='" + serverUrl + '\'' +
                    ", iceServer='" + iceServer + '\'' +
                    '}';
        }
    }

    private boolean isHeadsetPlugin = false;

    private class MenuBean {
        public final int id;
        public final String str;
        public final boolean enable;

        public MenuBean(@NonNull Context context, int textId) {
            this(context, textId, true);
        }

        public MenuBean(@NonNull Context context, int textId, boolean enable) {
            // The string resource id also serves as the menu item's id.
            this.id = textId;
            this.str = context.getResources().getString(textId);
            this.enable = enable;
        }

    }

    private View tipEarphoneModeView;
    private TextView stopVideoView;
    private TextView muteView;
    private View inviteTipView;

    private StartMeetBean startMeetBean;
    private View justTipMicError;
}
