/*
 * Holds feature switches that arrive as a JSON object. setConfig stores its "config" field as a
 * bit mask in the static mConfig and its "countDownSeconds" field separately, and each
 * isEnable/isDisable getter tests one bit of that mask. The concurrent-nodes bit works
 * differently: setConfig copies it into SharePreferencesUtil through
 * updateConcurrentGetNodesConfig, and its getter reads that stored flag rather than mConfig, so
 * resetConfig does not clear it. printConfig logs the mask in decimal and binary next to every
 * switch.
 */
package com.obtania.forummaoyt.meet.other;

import android.util.Log;

import com.obtania.forummaoyt.util.SharePreferencesUtil;

import org.json.JSONObject;

/**
 * 临时配置，各开关按二进制位存放在mConfig中
 */
public class TempConfig {
    /**
     * 是否开启自动选择合适视频
     */
    private final static int CONFIG_AUTO_SELECT_VIDEO = 1;

    /**
     * 是否检测音频设备
     */
    private final static int CONFIG_DETECT_AUDIO_DEVICE = 2;

    /**
     * 刷新页面时是否自动切换服务器
     */
    private final static int CONFIG_AUTO_SWITCH_SERVER_WHEN_REFRESH = 4;

    /**
     * 是否开启优化进入会议室体验
     */
    private final static int CONFIG_OPTIMIZE_ENTER_MEET_EXPERIENCE = 8;

    /**
     * 是否开启签名验证
     */
    private final static int CONFIG_CHECK_SIGN = 16;

    /**
     * 是否开启区域验证
     */
    private final static int CONFIG_CHECK_AREA = 32;

    /**
     * 是否在janus socket error的时候退出会议
     */
    private final static int CONFIG_EXIT_WHEN_JANUS_SOCKET_ERROR = 64;

    /**
     * 是否启用谷歌用户应用内更新
     */
    private final static int CONFIG_ENABLE_GOOGLE_USER_UPDATE_IN_APP = 128;
    /**
     * 是否启用显示悬浮图片
     */
    private final static int CONFIG_ENABLE_SHOW_FLOAT_PICTURE = 256;
    /**
     * 媒体协商失败时发起重连
     */
    private final static int CONFIG_ENABLE_RECONNECT_WHEN_DIFF_MEET_PLACEHOLDER_UNUSED = 0;
    /**
     * The non-zero flags in this class use bits 0 to 13, one bit each; this one is bit 9, read by
     * isEnableReconnectWhenIceFailed.
     */
    private final static int CONFIG_ENABLE_RECONNECT_WHEN_ICE_FAILED = 512;
    /**
     * 会议地址不同时是否重连
     */
    private final static int CONFIG_ENABLE_RECONNECT_WHEN_DIFF_MEET = 1 << 11;
    /**
     * 是否忽略PC端ready状态
     */
    private final static int CONFIG_ENABLE_IGNORE_PC_READY = 1 << 12;
    /**
     * 是否禁用谷歌用户升级
     */
    private final static int CONFIG_DISABLE_GOOGLE_USER_UPGRADE = 1 << 13;

    /**
     * 是否启用并发获取节点
     */
    private final static int CONFIG_ENABLE_CONCURRENT_NODES = 1 << 10;

    /**
     * 倒计时秒数
     */
    private static int countDownSeconds = 3;

    /**
     * Current switch mask, written by setConfig and resetConfig; the getters read it on every
     * call, so a new value takes effect immediately.
     */
    public static int mConfig;

    /**
     * A negative value is stored as received but reported as the default of 3 here.
     */
    public static int getCountDownSeconds() {
        if (countDownSeconds < 0) {
            return 3;
        }
        return countDownSeconds;
    }

    /**
     * Null or empty input is ignored, and unparsable JSON is only printed, leaving the previous
     * values in place. For example, {"config":1034} sets bits 1, 3 and 10 (2+8+1024), enabling
     * audio device detection and the optimized meeting entry, and saves the concurrent-nodes flag
     * as true. A JSON object without "config" yields 0, which clears every switch.
     */
    public static void setConfig(String json) {
        if (null != json && json.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int value = jsonObject.optInt("config", 0);
                // This line runs before the config check, so a negative config still updates the
                // countdown, and a missing field resets it to 3.
                countDownSeconds = jsonObject.optInt("countDownSeconds", 3);
                if (value >= 0) {
                    mConfig = value;
                    // This call must follow the assignment because it copies bit 10 of the new
                    // mConfig.
                    updateConcurrentGetNodesConfig();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int getConfig() {
        return mConfig;
    }

    /**
     * Clears only the mask; countDownSeconds and the stored concurrent-nodes flag keep their
     * values.
     */
    public static void resetConfig(){
        mConfig = 0;
    }

    public static boolean isEnableAutoSelectVideo() {
        // Each getter masks one bit and compares the result to that bit. For example, with mConfig
        // 5, 5 & 1 equals 1 so this returns true, while 5 & 2 is 0 and isEnableDetectAudioDevice
        // returns false.
        return CONFIG_AUTO_SELECT_VIDEO == (mConfig & CONFIG_AUTO_SELECT_VIDEO);
    }

    public static boolean isEnableDetectAudioDevice() {
        return CONFIG_DETECT_AUDIO_DEVICE == (mConfig & CONFIG_DETECT_AUDIO_DEVICE);
    }

    public static boolean isEnableAutoSwitchServerWhenRefresh() {
        return CONFIG_AUTO_SWITCH_SERVER_WHEN_REFRESH == (mConfig & CONFIG_AUTO_SWITCH_SERVER_WHEN_REFRESH);
    }

    public static boolean isEnableOptimizeEnterMeetExperience() {
        return CONFIG_OPTIMIZE_ENTER_MEET_EXPERIENCE == (mConfig & CONFIG_OPTIMIZE_ENTER_MEET_EXPERIENCE);
    }

    public static boolean isEnableCheckSign() {
        return CONFIG_CHECK_SIGN == (mConfig & CONFIG_CHECK_SIGN);
    }

    public static boolean isEnableCheckArea() {
        return CONFIG_CHECK_AREA == (mConfig & CONFIG_CHECK_AREA);
    }

    public static boolean isEnableExitWhenJanusSocketError() {
        return CONFIG_EXIT_WHEN_JANUS_SOCKET_ERROR == (mConfig & CONFIG_EXIT_WHEN_JANUS_SOCKET_ERROR);
    }

    public static boolean isEnableGoogleUserUpdateInApp() {
        return CONFIG_ENABLE_GOOGLE_USER_UPDATE_IN_APP == (mConfig & CONFIG_ENABLE_GOOGLE_USER_UPDATE_IN_APP);
    }

    public static boolean isEnableShowFloatPicture() {
        return CONFIG_ENABLE_SHOW_FLOAT_PICTURE == (mConfig & CONFIG_ENABLE_SHOW_FLOAT_PICTURE);
    }

    public static boolean isEnableReconnectWhenIceFailed() {
        return CONFIG_ENABLE_RECONNECT_WHEN_ICE_FAILED == (mConfig & CONFIG_ENABLE_RECONNECT_WHEN_ICE_FAILED);
    }

    public static boolean isEnableConcurrentGetNodes() {
        // Reads the flag saved by updateConcurrentGetNodesConfig, defaulting to false, so it
        // reflects the last saved config even after resetConfig.
        return SharePreferencesUtil.getInstance().getBooleanValue("enableConcurrentGetNodes", false);
    }

    public static boolean isEnableReconnectWhenDiffMeet() {
        return CONFIG_ENABLE_RECONNECT_WHEN_DIFF_MEET == (mConfig & CONFIG_ENABLE_RECONNECT_WHEN_DIFF_MEET);
    }

    public static boolean isEnableIgnorePCReady() {
        return CONFIG_ENABLE_IGNORE_PC_READY == (mConfig & CONFIG_ENABLE_IGNORE_PC_READY);
    }

    public static boolean isDisableGoogleUserUpgrade() {
        return CONFIG_DISABLE_GOOGLE_USER_UPGRADE == (mConfig & CONFIG_DISABLE_GOOGLE_USER_UPGRADE);
    }

    /**
     * A failure is only printed, and the stored flag keeps its previous value.
     */
    private static void updateConcurrentGetNodesConfig() {
        try {
            boolean enable = CONFIG_ENABLE_CONCURRENT_NODES == (mConfig & CONFIG_ENABLE_CONCURRENT_NODES);
            SharePreferencesUtil.getInstance().savaKeyValue("enableConcurrentGetNodes", enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs at error level the mask in decimal and 32-bit binary, followed by each getter's result.
     */
    public static void printConfig() {
        Log.e("TempConfig", "-----Temp config----- mConfig need set value: 15983, b: " + toBinary(15983));
        Log.e("TempConfig", "-----Temp config-----      value from server: " + mConfig + ", b: " + toBinary(mConfig));
        Log.e("TempConfig", "-----Temp config----- isEnableAutoSelectVideo: " + isEnableAutoSelectVideo());
        Log.e("TempConfig", "-----Temp config----- isEnableDetectAudioDevice: " + isEnableDetectAudioDevice());
        Log.e("TempConfig", "-----Temp config----- isEnableAutoSwitchServerWhenRefresh: " + isEnableAutoSwitchServerWhenRefresh());
        Log.e("TempConfig", "-----Temp config----- isEnableOptimizeEnterMeetExperience: " + isEnableOptimizeEnterMeetExperience());
        Log.e("TempConfig", "-----Temp config----- isEnableCheckSign: " + isEnableCheckSign());
        Log.e("TempConfig", "-----Temp config----- isEnableCheckArea: " + isEnableCheckArea());
        Log.e("TempConfig", "-----Temp config----- isEnableExitWhenJanusSocketError: " + isEnableExitWhenJanusSocketError());
        Log.e("TempConfig", "-----Temp config----- isEnableGoogleUserUpdateInApp: " + isEnableGoogleUserUpdateInApp());
        Log.e("TempConfig", "-----Temp config----- isEnableShowFloatPicture: " + isEnableShowFloatPicture());
        Log.e("TempConfig", "-----Temp config----- isEnableReconnectWhenIceFailed: " + isEnableReconnectWhenIceFailed());
        Log.e("TempConfig", "-----Temp config----- isEnableConcurrentGetNodes: " + isEnableConcurrentGetNodes());
        Log.e("TempConfig", "-----Temp config----- isEnableReconnectWhenDiffMeet: " + isEnableReconnectWhenDiffMeet());
        Log.e("TempConfig", "-----Temp config----- isEnableIgnorePCReady: " + isEnableIgnorePCReady());
        Log.e("TempConfig", "-----Temp config----- isDisableGoogleUserUpgrade: " + isDisableGoogleUserUpgrade());
    }

    private static String toBinary(int i) {
        StringBuilder sb = new StringBuilder();
        // Shifts from bit 31 down to bit 0, so the result always has 32 digits; for example, 6
        // gives 29 zeros followed by 110, and a negative value shows its two's-complement bits.
        for (int j = 31; j >= 0; j--) {
            sb.append((i >> j) & 0x01);
        }

        return sb.toString();
    }
}
