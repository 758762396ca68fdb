/*
 * Checks the microphone in three steps: RECORD_AUDIO permission, the microphone hardware feature,
 * then a short test recording to see whether another app holds the mic. The first failing step
 * gives level 1 with its message; if all pass the level is 2. The full message also lists input
 * and output devices and appends a guess at the current output route. A custom result view adds a
 * button to grant the permission when the permission-denied message is shown.
 */
package com.obtania.forummaoyt.meet.diagnosis.item;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisContentView;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;

public class DiagnosisItemAudio extends DiagnosisItem {

    public DiagnosisItemAudio(int itemId, Context context) {
        super(itemId, context);
    }

    @Override
    public String getItemName() {
        // Without a context no string resource can be read, so a fixed English name is returned.
        if(null == mContext) {
            return "Microphone";
        }
        return getString(R.string.str_diagnosis_item_name_mic);
    }

    @Override
    protected DiagnosisResult doDiagnose(Context context) throws Exception {
        // Level 1 marks a failed check and 2 a passed one. The checks run in order (permission,
        // hardware feature, idle mic), and the first failure sets the message.
        int level;
        String message;
        // advice stays empty on every path.
        String advice = "";
        if(!isAudioPermissionGranted(context)) {
            level = 1;
            message = getString(R.string.str_diagnosis_mic_permission_deny);
        }
        else if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            level = 1;
            message = getString(R.string.str_diagnosis_mic_no);
        }
        else {
            if (isAudioDeviceIdle(context)) {
                level = 2;
                message = getString(R.string.str_diagnosis_detect_ok);
            } else {
                level = 1;
                message = getString(R.string.str_diagnosis_mic_occupied);
            }
        }
        DiagnosisResult diagnosisResult = new DiagnosisResult(this, level, message);
        diagnosisResult.advice = advice;
        // fullMessage is set here only when device info is available (API 23+ with an
        // AudioManager). The output guess is then appended to whatever fullMessage holds.
        String allDevices = getAudioDevicesString(context);
        if(allDevices.length() > 0) {
            diagnosisResult.fullMessage = diagnosisResult.message + allDevices;
        }
        String pendingOutDevice = getCurrentOutput(context);
        if(pendingOutDevice.length() > 0) {
            diagnosisResult.fullMessage = diagnosisResult.fullMessage
                    + " Output(maybe): " +
                    pendingOutDevice;
        }
        return diagnosisResult;
    }

    @Override
    protected void doInterrupt() {
    }

    private boolean isAudioPermissionGranted(Context context) {
        if(null == context) {
            return false;
        }
        // Reads the current grant state through PackageManager for this package, so checking never
        // shows a permission prompt.
        return PackageManager.PERMISSION_GRANTED ==
                context.getPackageManager().checkPermission(
                        Manifest.permission.RECORD_AUDIO, context.getPackageName()
                );
    }

    // 尝试短暂录音, 判断麦克风是否被占用
    private boolean isAudioDeviceIdle(Context context) {
        boolean ret;
        AudioRecord audioRecord = null;
        try {
            // Records 8 kHz mono 16-bit PCM with the minimum buffer size for 100 ms. The mic
            // counts as idle only if the recorder still reports RECORDSTATE_RECORDING after that.
            int audioSource = MediaRecorder.AudioSource.MIC;
            int sampleRateInHz = 8000;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
            audioRecord.startRecording();
            Thread.sleep(100);
            ret = AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState();
            // Released on success here and on failure in the catch, so the check does not keep the
            // microphone.
            audioRecord.release();
        } catch (Exception e) {
            // Any exception counts as occupied; this includes startRecording throwing on an
            // AudioRecord that failed to initialize.
            ret = false;
            if(null != audioRecord) {
                try {
                    audioRecord.release();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return ret;
    }

    private String getAudioDevicesString(Context context) {
        Object AUDIO_SERVICE = context.getSystemService(Context.AUDIO_SERVICE);
        // Returns empty below API 23, where AudioManager.getDevices is unavailable, or when no
        // AudioManager is returned.
        if(!(AUDIO_SERVICE instanceof AudioManager) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" Input: ");
        AudioManager audioManager = (AudioManager) AUDIO_SERVICE;
        AudioDeviceInfo[] audioDeviceInfosIn = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfosIn) {
            builder.append(convertDeviceName(audioDeviceInfo.getType()));
            // On API 28+, where AudioDeviceInfo.getAddress exists, built-in mics also show their
            // address, which tells several built-in mics apart.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    AudioDeviceInfo.TYPE_BUILTIN_MIC == audioDeviceInfo.getType()) {
                builder.append(" ").append(audioDeviceInfo.getAddress());
            }
            builder.append(", ");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(" Output: ");
        AudioDeviceInfo[] audioDeviceInfosOut = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfosOut) {
            builder.append(convertDeviceName(audioDeviceInfo.getType()));
            builder.append(", ");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private String convertDeviceName(int type) {
        String ret = "";
        // Maps an AudioDeviceInfo type to a display label; any type not listed becomes "Unknown("
        // plus the numeric type plus ")".
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                ret = "听筒";
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                ret = "扬声器";
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                ret = "有线耳麦";
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                ret = "有线耳机(无麦)";
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                ret = "蓝牙(SCO)";
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                ret = "蓝牙(A2DP)";
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                ret = "Mic";
                break;
            case AudioDeviceInfo.TYPE_TELEPHONY:
                ret = "通话器";
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                ret = "USB耳麦";
                break;
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                ret = "蓝牙耳麦";
                break;
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                ret = "蓝牙扬声器";
                break;
            default:
                ret = "Unknown(" + type + ")";
                break;
        }
        return ret;
    }

    // 推测当前的音频输出设备
    public String getCurrentOutput(Context context) {
        // RouteInfo.getDeviceType needs API 24, so older versions return empty.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "";
        }
        Object MEDIA_ROUTER_SERVICE = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if(!(MEDIA_ROUTER_SERVICE instanceof MediaRouter)) {
            return "";
        }
        MediaRouter.RouteInfo route = ((MediaRouter) MEDIA_ROUTER_SERVICE)
                .getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        if (null == route) {
            return "";
        }
        int deviceType = route.getDeviceType();
        String deviceName = "";
        Object AUDIO_SERVICE = context.getSystemService(Context.AUDIO_SERVICE);
        if(AUDIO_SERVICE instanceof AudioManager) {
            AudioManager audioManager = (AudioManager) AUDIO_SERVICE;
            boolean bluetoothScoOn = audioManager.isBluetoothScoOn();
            boolean speakerOn = audioManager.isSpeakerphoneOn();
            boolean headsetOn = audioManager.isWiredHeadsetOn();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bta2dpConn = false;
            // getProfileConnectionState can throw SecurityException without Bluetooth permission;
            // A2DP then counts as not connected.
            try {
                bta2dpConn = null != btAdapter && btAdapter.getProfileConnectionState(
                        BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            boolean btScoActive = false;
            int curMode = audioManager.getMode();
            // A call or communication mode is taken to mean SCO may be in use, which rules out the
            // A2DP guess.
            if (curMode == AudioManager.MODE_IN_CALL
                    || curMode == AudioManager.MODE_IN_COMMUNICATION) {
                btScoActive = true;
            }
            // Priority: speakerphone, then SCO, then A2DP, then wired headset, and otherwise the
            // earpiece. A2DP needs a non-call mode, a connected A2DP profile and a Bluetooth
            // route. For example, speaker off, SCO off, normal mode, A2DP connected and a
            // Bluetooth route give the A2DP label.
            if(speakerOn) {
                deviceName = "扬声器";
            } else if(bluetoothScoOn) {
                deviceName = "蓝牙soc";
            } else if(!btScoActive
                    && bta2dpConn
                    && deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH) {
                deviceName = "蓝牙a2dp";
            } else if(headsetOn) {
                deviceName = "耳机";
            } else {
                deviceName = "听筒";
            }
        }
        // Empty when no AudioManager is available, even though a route was found.
        return deviceName;
    }

    /**
     * Result view that adds a grant button when the result message equals the permission-denied
     * string, matched by text.
     */
    private static class ContentView extends DiagnosisContentView {

        public ContentView(Context context) {
            super(context);
        }

        @Override
        public void setDiagnosisResult(DiagnosisResult diagnosisResult) {
            super.setDiagnosisResult(diagnosisResult);
            if(getResources().getString(R.string.str_diagnosis_mic_permission_deny)
                    .equals(diagnosisResult.message)) {
                TextView tipGrant = new TextView(getContext());
                tipGrant.setBackgroundResource(R.drawable.button_bg_large);
                tipGrant.setTextSize(12);
                tipGrant.setText(R.string.tip_float_permission_to_grant);
                tipGrant.setTextColor(Color.WHITE);
                tipGrant.setGravity(Gravity.CENTER);
                // A 66 by 30 dp button aligned to the right; dp2px comes from the inherited view.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp2px(66), dp2px(30));
                layoutParams.gravity = Gravity.RIGHT;
                addView(tipGrant, layoutParams);
                // In a FragmentActivity the runtime permission is requested; with any other
                // non-null context the app settings open instead.
                tipGrant.setOnClickListener((view) -> {
                    Context context = view.getContext();
                    if(context instanceof FragmentActivity) {
                        String permission = Manifest.permission.RECORD_AUDIO;
                        PermissionUtils.request((FragmentActivity) context, new String[] {permission},
                                aBoolean -> {
                            // Granting does not re-run the check. The button is hidden, the name
                            // is activated and the message switches to a recolored prompt to
                            // diagnose again.
                            if (aBoolean) {
                                // 已授权, 提示重新检测
                                tipGrant.setVisibility(GONE);
                                diagnosisName.setActivated(true);
                                diagnosisMessage.setTextColor(0xffffaa66);
                                diagnosisMessage.setText(R.string.str_diagnosis_tip_need_diagnose_again);
                            }
                        });
                    } else if(null != context) {
                        PermissionUtils.jump2Setting(context);
                    }
                });
            }
        }
    }

    @Override
    public DiagnosisContentView createDiagnosisContentView(Context context) {
        // Uses the custom view in place of the base one so the grant button can appear, and links
        // the view to this item.
        ContentView contentView = new ContentView(context);
        contentView.setDiagnosisItem(this);
        return contentView;
    }

    @Override
    public boolean canDiagnosisOtherItemsWhenError() {
        return true;
    }
}
