/*
 * Holds one meeting participant's display and media state, filled from a protobuf GroupMemberInfo
 * and from JSON strings carried inside it. update decodes bit flags in the ban level and
 * audio/video status into booleans, parses the client info and trade info JSON, and keeps some
 * earlier values when that JSON is missing or invalid. copy moves every field except the fixed id
 * from another instance. The static helpers read single flags and are also usable without an
 * instance.
 */
package com.obtania.forummaoyt.meet.meet;

import com.bradanex.protobuf.protobuf.IMBaseDefine;

import java.io.Serializable;

import org.json.JSONObject;

public class MeetListBean implements Serializable {
    public static final int PB_OFFLINE = 0;
    public static final int PB_ONLINE = 1;

    public final long id;

    public String icon = "";
    public String name = "";
    public int role = 0;
    /**
     * Only 1 and 2 are written by update; isWait tests for 1.
     */
    public int type = 1;    //1,wait;2,in the meeting

    public boolean online = true;

    public boolean enableAudio = true;
    public boolean hasAudio = false;

    public boolean enableVideo = true;
    public boolean hasVideo = false;

    public boolean enableChat = true;

    /**
     * Neither update nor copy changes this from its initial 1; only direct assignment does.
     */
    public int netLevel = 1;
    public int banLevel = 0;
    /**
     * Raw status bits: PB_HAS_AUDIO and PB_HAS_VIDEO mark active media, and PB_CAMERA_OK and
     * PB_MICROPHONE_OK mark working devices.
     */
    public int avState = 0;

    public int audioLevel = 0;

    public long subscribeFeedId = 0;
    public String deviceInfo = "";
    public String serverArea = "";
    public String localArea = "";

    public boolean isApp = false;

    public static final int DEFAULT_JANUS_VOLUME = 100;

    public int volume = DEFAULT_JANUS_VOLUME;

    public boolean aecOnOff = false;
    public boolean isVerified = false;
    public boolean hadVR = false;
    public boolean hadIntro = false;
    public String companyName = "";
    public String companyNameCN = "";
    public String companyIntroUrl = "";
    public String companyVrUrl = "";

    /**
     * Kept private and reached only through the accessors, unlike the other fields.
     */
    private int audioTestState = 0;
    public static final int PB_NO_AUDIO_TEST = 0;
    public static final int PB_AUDIO_TESTING = 1;

    public static final int PB_HAS_AUDIO = 0x01;
    public static final int PB_HAS_VIDEO = 0x02;

    public static final int PB_CAMERA_OK = 0x08;
    public static final int PB_MICROPHONE_OK = 0x10;

    public static final int PB_CAMERA_NO_DEVICE = 0x100;
    public static final int PB_MICROPHONE_NO_DEVICE = 0x200;

    /**
     * Bit flags in the ban level; the no-device flags above are also read from the ban level.
     */
    public static final int PB_FORBID_CHAT = 0x01;
    public static final int PB_FORBID_VIDEO = 0x02;
    public static final int PB_FORBID_AUDIO = 0x04;
    public static final int PB_FORBID_BASE = 24;

    public MeetListBean(long userId) {
        this.id = userId;
    }

    public int getAudioTestState() {
        return audioTestState;
    }

    public void setAudioTestState(int audioTestState) {
        this.audioTestState = audioTestState;
    }

    public boolean isAudioTestState() {
        return PB_AUDIO_TESTING == this.audioTestState;
    }

    /**
     * Copies every field except id, which is final, so the target keeps its own user id.
     */
    public void copy(MeetListBean mlb) {
        if (null == mlb) {
            return;
        }

        this.icon = mlb.icon;
        this.name = mlb.name;
        this.role = mlb.role;
        this.type = mlb.type;

        this.online = mlb.online;

        this.enableAudio = mlb.enableAudio;
        this.enableVideo = mlb.enableVideo;
        this.enableChat = mlb.enableChat;
        this.netLevel = mlb.netLevel;
        this.banLevel = mlb.banLevel;

        this.avState = mlb.avState;
        this.hasAudio = mlb.hasAudio;
        this.hasVideo = mlb.hasVideo;

        this.audioLevel = mlb.audioLevel;
        this.subscribeFeedId = mlb.subscribeFeedId;

        this.deviceInfo = mlb.deviceInfo;
        this.serverArea = mlb.serverArea;
        this.localArea = mlb.localArea;
        this.isApp = mlb.isApp;

        this.volume = mlb.volume;
        this.aecOnOff = mlb.aecOnOff;

        this.isVerified = mlb.isVerified;
        this.hadVR = mlb.hadVR;
        this.hadIntro = mlb.hadIntro;
        this.companyName = mlb.companyName;
        this.companyNameCN = mlb.companyNameCN;
        this.companyIntroUrl = mlb.companyIntroUrl;
        this.companyVrUrl = mlb.companyVrUrl;

        this.setAudioTestState(mlb.getAudioTestState());
    }

    /**
     * Leaves the current online flag unchanged.
     */
    public void update(boolean wait, IMBaseDefine.GroupMemberInfo info) {
        update(wait, info, true);
    }

    public void update(boolean wait, IMBaseDefine.GroupMemberInfo info, boolean ignoreOnlineStatus) {
        if (null == info) {
            return;
        }
        this.name = info.getNickname();

        this.role = info.getRole();

        // Anyone not in the waiting room is stored as 2.
        this.type = wait ? 1 : 2;

        // the online state is only taken over when not ignored
        if (!ignoreOnlineStatus) {
            this.online = isOnline(info.getOnlineStatus());
        }

        // Each permission is the inverse of one ban bit; for example, banLevel 0x05 sets both the
        // chat bit and the audio bit, so chat and audio are disabled and video stays enabled until
        // the check below.
        this.enableAudio = !isForbidAudio(info.getBanLevel());
        this.enableVideo = !isForbidVideo(info.getBanLevel());
        this.enableChat = !isForbidChat(info.getBanLevel());

        this.hasAudio = hasAudio(info.getAvStatus());
        this.hasVideo = hasVideo(info.getAvStatus());

        this.banLevel = info.getBanLevel();
        this.avState = info.getAvStatus();

        // A chat ban overrides everything else: with banLevel 0x01 and avStatus 0x03, both media
        // flags and avState end up cleared, while banLevel keeps 0x01.
        if (!this.enableChat) {
            this.enableAudio = false;
            this.enableVideo = false;
            this.hasAudio = false;
            this.hasVideo = false;
            this.avState = 0;
        }

        this.subscribeFeedId = info.getSubscribeUserId();
        // Without valid client info, deviceInfo and isApp keep their earlier values, but both area
        // fields are reset to an empty string.
        this.deviceInfo = getDeviceInfo(info.getClientInfo(), this.deviceInfo);
        this.serverArea = getAreaInfo(info.getClientInfo());
        this.localArea = getLocalAreaInfo(info.getClientInfo());
        this.isApp = isAPP(info.getClientInfo(), this.isApp);

        this.setAudioTestState(info.getIsTestAudio());

        this.extractCompanyInfo(info.getTradeInfo());
    }

    public void extractCompanyInfo(String content) {
        // Null or empty trade info leaves every company field as it was.
        if (null == content || content.length() <= 0) {
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(content);
            this.companyName = jsonObject.optString("companyname", "");
            this.companyNameCN = jsonObject.optString("companychinaname", "");
            this.companyIntroUrl = jsonObject.optString("ecerurl", "");
            this.companyVrUrl = jsonObject.optString("vrurl", "");

            final long cid = jsonObject.optLong("cid", 0);

            // Verification depends only on a positive cid, not on the name fields.
            this.isVerified = cid > 0;
            this.hadVR = null != this.companyVrUrl && this.companyVrUrl.length() > 0;
            this.hadIntro = null != this.companyIntroUrl && this.companyIntroUrl.length() > 0;
        } catch (Exception e) {
            // On a parse failure, only the verified flag is reset; names, URLs, hadVR and hadIntro
            // keep their earlier values.
            this.isVerified = false;
        }
    }

    public String getCompanyString(boolean useCN) {
        final String company = useCN ? this.companyNameCN : this.companyName;
        return null == company ? "" : company;
    }

    /**
     * Joins area, os, browser and browser_version with dashes, and adds the area and its dash only
     * when the area is present; for example, {"os":"A"} gives "A-Unknown-Unknown".
     */
    public static String getDeviceInfo(String clientInfo, String defaultCopyFrom) {
        if (null != clientInfo && clientInfo.length() > 0) {
            try {
                final JSONObject jsonObject = new JSONObject(clientInfo);
                String result = jsonObject.optString("area", "");
                if (result.length() > 0) {
                    result += "-";
                }
                result += jsonObject.optString("os", "Unknown");
                result += "-";
                result += jsonObject.optString("browser", "Unknown");
                result += "-";
                result += jsonObject.optString("browser_version", "Unknown");
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultCopyFrom;
    }

    /**
     * A parsable object without server_info gives "Unknown", while missing or invalid JSON gives
     * an empty string.
     */
    public static String getAreaInfo(String clientInfo) {
        if (null != clientInfo && clientInfo.length() > 0) {
            try {
                final JSONObject jsonObject = new JSONObject(clientInfo);
                return jsonObject.optString("server_info", "Unknown");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static String getLocalAreaInfo(String clientInfo) {
        if (null != clientInfo && clientInfo.length() > 0) {
            try {
                final JSONObject jsonObject = new JSONObject(clientInfo);
                return jsonObject.optString("area", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * True only when browser equals APP, ignoring case; a parsable object without that key gives
     * false, not the default.
     */
    public static boolean isAPP(String clientInfo, boolean defaultCopyFrom) {
        if (null != clientInfo && clientInfo.length() > 0) {
            try {
                final JSONObject jsonObject = new JSONObject(clientInfo);
                final String browser = jsonObject.optString("browser", "Unknown");
                return "APP".equalsIgnoreCase(browser);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultCopyFrom;
    }

    public boolean isWait() {
        return 1 == this.type;
    }

    /**
     * A uid of 0 never matches; mlb must not be null.
     */
    public static boolean isMe(long uid, MeetListBean mlb) {
        return 0 != uid && uid == mlb.id;
    }

    public static boolean hasAudio(int avStatus) {
        return PB_HAS_AUDIO == (avStatus & PB_HAS_AUDIO);
    }

    public static boolean hasVideo(int avStatus) {
        return PB_HAS_VIDEO == (avStatus & PB_HAS_VIDEO);
    }

    /**
     * An error here means the camera-OK bit is absent, so a status of 0 counts as an error.
     */
    public static boolean isVideoError(int avStatus) {
        return PB_CAMERA_OK != (avStatus & PB_CAMERA_OK);
    }

    public static boolean isAudioError(int avStatus) {
        return PB_MICROPHONE_OK != (avStatus & PB_MICROPHONE_OK);
    }

    /**
     * Reads the ban level, not the audio/video status.
     */
    public static boolean isNoVideoDevice(int banLevel) {
        return PB_CAMERA_NO_DEVICE == (banLevel & PB_CAMERA_NO_DEVICE);
    }

    public static boolean isNoAudioDevice(int banLevel) {
        return PB_MICROPHONE_NO_DEVICE == (banLevel & PB_MICROPHONE_NO_DEVICE);
    }

    public static boolean isForbidChat(int banLevel) {
        return PB_FORBID_CHAT == (banLevel & PB_FORBID_CHAT);
    }

    public static boolean isForbidVideo(int banLevel) {
        return PB_FORBID_VIDEO == (banLevel & PB_FORBID_VIDEO);
    }

    public static boolean isForbidAudio(int banLevel) {
        return PB_FORBID_AUDIO == (banLevel & PB_FORBID_AUDIO);
    }

    public static boolean isOnline(int onlineStatus) {
        return PB_ONLINE == onlineStatus;
    }
}
