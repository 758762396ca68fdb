/*
 * Holds one peer connection's media statistics as display strings: codecs, audio levels, packet
 * loss, delays, resolution, and local and remote candidate details. It turns them into a
 * multi-line debug text with the elapsed meeting time, an audio-level icon and a network-quality
 * icon. calcAudioLevel and calcNetLevel parse the strings as longs, falling back to defaults on
 * bad input, and the drawable getters clamp the resulting level into their icon arrays. The
 * meeting clock is a static startTime shared by all instances; the first instance created after
 * clearTime() starts it. setAudioStateFromJanus can override the measured audio icon with a
 * mic-off or mic-disabled icon.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.meet.MeetListBean;

import java.io.Serializable;
import java.util.Locale;

public class PeerConnectionState implements Serializable {
    /**
     * Index equals audio level 0 to 9; the last slot holds the level_10 icon.
     */
    private static final int[] AUDIO_LEVEL_DRAWABLES = new int[]{
            R.mipmap.icon_meet_audio_level_0,
            R.mipmap.icon_meet_audio_level_1,
            R.mipmap.icon_meet_audio_level_2,
            R.mipmap.icon_meet_audio_level_3,
            R.mipmap.icon_meet_audio_level_4,
            R.mipmap.icon_meet_audio_level_5,
            R.mipmap.icon_meet_audio_level_6,
            R.mipmap.icon_meet_audio_level_7,
            R.mipmap.icon_meet_audio_level_8,
            R.mipmap.icon_meet_audio_level_10,
    };

    /**
     * Six icons, but calcNetLevel only yields 0 to 3, so indices 4 and 5 are reached only by
     * callers passing their own level.
     */
    private static final int[] NET_INTENSITY_DRAWABLES = new int[]{
            R.mipmap.icon_meet_net_quality_0,
            R.mipmap.icon_meet_net_quality_1,
            R.mipmap.icon_meet_net_quality_2,
            R.mipmap.icon_meet_net_quality_3,
            R.mipmap.icon_meet_net_quality_4,
            R.mipmap.icon_meet_net_quality_5,
    };

    /**
     * Four icons, one for each level calcNetLevel can return.
     */
    private static final int[] NET_INTENSITY_WHITE_DRAWABLES = new int[]{
            R.mipmap.icon_meet_net_quality_white_0,
            R.mipmap.icon_meet_net_quality_white_1,
            R.mipmap.icon_meet_net_quality_white_2,
            R.mipmap.icon_meet_net_quality_white_3,
    };

    /**
     * Static, so every instance measures duration from the same moment; 0 means the clock has not
     * started.
     */
    private static long startTime;

    public boolean hasAudio = false;// 是否存在Audio通路
    public String audioCodec = "";// 音频编码
    public String audioInLevel = "";// 音频收流级别
    public String audioOutLevel = "";// 音频发流级别
    public String audioPacketsLost = "";// Audio丢包率
    public String audioDelayMs = "";// Audio发流延迟

    public boolean hasVideo = false;// 是否存在Video通路
    public String videoCodec = "";// 视频编码
    public String videoPacketsLost = "";// Video丢包率
    public String videoDelayMs = "";// Video发流延迟

    public String width = "";// 视频宽度
    public String height = "";// 视频高度

    public String ipAddressL = "";// 本地地址
    public String portNumberL = "";// 本地端口号
    public String networkTypeL = "";// 本地网路类型
    public String transportL = "";// 本地传输协议
    public String candidateTypeL = "";// 本地候选类型

    public String ipAddressR = "";// 远端地址
    public String portNumberR = "";// 远端端口号
    public String transportR = "";// 远端传输协议
    public String candidateTypeR = "";// 远端候选类型

    /**
     * 0 selects the mic-off icon, 1 the mic-disabled icon, and 2 the icon for the measured audio
     * level.
     */
    private int audioStateFromJanus = 0;

    {
        // Runs for every new instance, but only the first one created while startTime is 0 sets
        // it; later instances keep counting from that moment.
        if (startTime <= 0) {// 未开始就开始计时
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Must be called before a new meeting, or the next instances continue timing from the old
     * start.
     */
    public static void clearTime() {// 清空开始时间
        startTime = 0;
    }

    /**
     * Formats elapsed time by unit. 75,000 ms gives "1:15"; 3,725,000 ms gives "1:02:05";
     * 90,000,000 ms (25 h) gives "1D  1:00:00", where %2d pads the hour with a space.
     */
    private String calcDuration() {// 根据开始会议的本地时间计算会议总时长
        String duration;
        long ms = System.currentTimeMillis() - startTime;
        if (ms < 1000) {// < 1 second
            duration = "0:00";
        } else {// >= 1 second
            long sec = ms / 1000;
            if (sec < 60) {// < 1 minute
                duration = String.format(Locale.getDefault(), "0:%02d", sec);
            } else {// >= 1 minute
                long minute = sec / 60;
                sec = sec % 60;
                if (minute < 60) {// < 1 hour
                    duration = String.format(Locale.getDefault(), "%d:%02d", minute, sec);
                } else {// >= 1 hour
                    long hour = minute / 60;
                    minute = minute % 60;
                    if (hour < 24) {// < 1 day
                        duration = String.format(Locale.getDefault(), "%d:%02d:%02d", hour, minute, sec);
                    } else {// >= 1 day
                        long day = hour / 24;
                        hour = hour % 24;
                        duration = String.format(Locale.getDefault(), "%dD %2d:%02d:%02d", day, hour, minute, sec);
                    }
                }
            }
        }
        return duration;
    }

    /**
     * Resets only address, port, network, transport and candidate fields; codecs, levels, delays,
     * resolution and media flags are kept.
     */
    public void clearMediaInfo() {
        ipAddressL = "";
        portNumberL = "";
        networkTypeL = "";
        transportL = "";
        candidateTypeL = "";

        ipAddressR = "";
        portNumberR = "";
        transportR = "";
        candidateTypeR = "";
    }

    /**
     * Copies every public field but not audioStateFromJanus, so the Janus-driven icon state stays
     * this instance's own. Null input leaves everything unchanged.
     */
    public void copy(PeerConnectionState peer) {
        if (peer == null) {
            return;
        }
        hasAudio = peer.hasAudio;
        hasVideo = peer.hasVideo;

        audioCodec = peer.audioCodec;
        videoCodec = peer.videoCodec;

        audioInLevel = peer.audioInLevel;
        audioOutLevel = peer.audioOutLevel;

        audioPacketsLost = peer.audioPacketsLost;
        videoPacketsLost = peer.videoPacketsLost;

        audioDelayMs = peer.audioDelayMs;
        videoDelayMs = peer.videoDelayMs;

        width = peer.width;
        height = peer.height;

        ipAddressL = peer.ipAddressL;
        portNumberL = peer.portNumberL;
        networkTypeL = peer.networkTypeL;
        transportL = peer.transportL;
        candidateTypeL = peer.candidateTypeL;

        ipAddressR = peer.ipAddressR;
        portNumberR = peer.portNumberR;
        transportR = peer.transportR;
        candidateTypeR = peer.candidateTypeR;
    }

    public String toString(StringBuilder builder) {
        if (builder == null) {
            return toString();
        }
        // The builder is reused, so it is emptied first; the returned string holds only this
        // call's text. MediaType stays blank when neither audio nor video is present.
        builder.setLength(0);
        builder.append("MediaType : ");
        if (hasAudio && hasVideo) {
            builder.append("audio & video");
        } else if (hasAudio) {
            builder.append("audio");
        } else if (hasVideo) {
            builder.append("video");
        }
        builder.append("\n\n").append("AudioCodec : ").append(audioCodec);
        builder.append("\n").append("AudioInLevel : ").append(audioInLevel);
        builder.append("\n").append("AudioOutLevel : ").append(audioOutLevel);
        builder.append("\n").append("AudioPacketsLost : ").append(audioPacketsLost);
        builder.append("\n").append("AudioDelayMs : ").append(audioDelayMs);
        builder.append("\n\n").append("VideoCodec : ").append(videoCodec);
        builder.append("\n").append("VideoPacketsLost : ").append(videoPacketsLost);
        builder.append("\n").append("VideoDelayMs : ").append(videoDelayMs);
        builder.append("\n").append("Width : ").append(width);
        builder.append("\n").append("Height : ").append(height);
        builder.append("\n\n").append("Local: ");
        builder.append("\n").append("NetWorkType: ").append(networkTypeL);
        builder.append("\n").append("Transport: ").append(transportL);
        builder.append("\n").append("CandidateType: ").append(candidateTypeL);
        builder.append("\n").append("Address: ").append("\n").append(ipAddressL);
        builder.append("\n").append("Remote: ");
        builder.append("\n").append("Transport: ").append(transportR);
        builder.append("\n").append("CandidateType: ").append(candidateTypeR);
        builder.append("\n").append("Address: ").append("\n").append(ipAddressR);
        builder.append("\n").append("Duration : ").append(calcDuration());
        return builder.toString();
    }

    public void setAudioStateFromJanus(int state, int selfId) {
        // A forbidden state takes precedence: it yields 1 even when the self id has audio.
        if (MeetListBean.isForbidAudio(state)) {
            audioStateFromJanus = 1;
        } else if (!MeetListBean.hasAudio(selfId)) {
            audioStateFromJanus = 0;
        } else {
            audioStateFromJanus = 2;
        }
    }

    public int getAudioLevel() {
        return calcAudioLevel(audioInLevel, audioOutLevel);
    }

    public int getAudioLevelDrawable() {
        return getAudioLevelDrawable(getAudioLevel());
    }

    /**
     * Measured levels are shown only when state 2 was set; the default state 0 shows the mic-off
     * icon until setAudioStateFromJanus is called.
     */
    public int getAudioLevelDrawableWithJanusState() {
        if (audioStateFromJanus == 0) {
            return R.mipmap.control_btn_mic_off;
        } else if (1 == audioStateFromJanus) {
            return R.mipmap.control_btn_mic_disable_large;
        } else {
            return getAudioLevelDrawable();
        }
    }

    public int getNetLevel() {
        return calcNetLevel(audioDelayMs, videoDelayMs);
    }

    public int getNetLevelDrawable() {
        return getNetLevelDrawable(false);
    }

    public int getNetLevelDrawable(boolean white) {
        return getNetLevelDrawable(getNetLevel(), white);
    }

    @Override
    public String toString() {
        return "PeerConnectionState{" +
                "hasAudio=" + hasAudio +
                ", audioCodec='" + audioCodec + '\'' +
                ", audioInLevel='" + audioInLevel + '\'' +
                ", audioOutLevel='" + audioOutLevel + '\'' +
                ", audioPacketsLost='" + audioPacketsLost + '\'' +
                ", audioDelayMs='" + audioDelayMs + '\'' +
                ", hasVideo=" + hasVideo +
                ", videoCodec='" + videoCodec + '\'' +
                ", videoPacketsLost='" + videoPacketsLost + '\'' +
                ", videoDelayMs='" + videoDelayMs + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", ipAddressL='" + ipAddressL + '\'' +
                ", portNumberL='" + portNumberL + '\'' +
                ", networkTypeL='" + networkTypeL + '\'' +
                ", transportL='" + transportL + '\'' +
                ", candidateTypeL='" + candidateTypeL + '\'' +
                ", ipAddressR='" + ipAddressR + '\'' +
                ", portNumberR='" + portNumberR + '\'' +
                ", transportR='" + transportR + '\'' +
                ", candidateTypeR='" + candidateTypeR + '\'' +
                ", audioStateFromJanus=" + audioStateFromJanus +
                '}';
    }

    public static int calcAudioLevel(String levelIn, String levelOut) {
        long lIn = getLongValue(levelIn);
        long lOut = getLongValue(levelOut);
        // 10 / length is integer division, equal to 1 while the array has ten entries, so the
        // level is (in + out) * 10 / 5000. Example: in 1500 and out 2000 give 3500 * 10 / 5000 =
        // 7. Sums of 5000 or more exceed 9 and are clamped by getAudioLevelDrawable; unparseable
        // values count as 0.
        return (int) ((lIn + lOut) * 10 / 5000f / (10 / AUDIO_LEVEL_DRAWABLES.length));
    }

    public static int calcNetLevel(String audioDelayMs, String videoDelayMs) {
        // Unparseable delays count as 1000 ms. Example: audio 80 and video 150 average to 115,
        // giving level 2; both missing average to 1000, giving level 0.
        long audio = getLongValue(audioDelayMs, 1000);
        long video = getLongValue(videoDelayMs, 1000);
        long delay = (audio + video) / 2;
        int level;
        if (delay < 100) {
            level = 3;
        } else if (delay < 200) {
            level = 2;
        } else if (delay < 450) {
            level = 1;
        } else {
            level = 0;
        }
        return level;
    }

    private static long getLongValue(String longString) {
        return getLongValue(longString, 0);
    }

    /**
     * Any parse failure returns def, including null, empty, decimal ("12.5") and out-of-range
     * strings.
     */
    private static long getLongValue(String longString, long def) {
        try {
            return Long.parseLong(longString);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Out-of-range levels are clamped to the first or last icon instead of throwing.
     */
    public static int getAudioLevelDrawable(int level) {
        int drawable;
        if (level < 0) {
            drawable = AUDIO_LEVEL_DRAWABLES[0];
        } else if (level >= AUDIO_LEVEL_DRAWABLES.length) {
            drawable = AUDIO_LEVEL_DRAWABLES[AUDIO_LEVEL_DRAWABLES.length - 1];
        } else {
            drawable = AUDIO_LEVEL_DRAWABLES[level];
        }
        return drawable;
    }

    public static int getNetLevelDrawable(int level) {
        return getNetLevelDrawable(level, false);
    }

    /**
     * The white array is shorter, so level 3 is its last icon but only the fourth of six in the
     * default array; levels above each array's end clamp to its last entry.
     */
    public static int getNetLevelDrawable(int level, boolean white) {
        int[] drawables;
        if (white) {
            drawables = NET_INTENSITY_WHITE_DRAWABLES;
        } else {
            drawables = NET_INTENSITY_DRAWABLES;
        }
        int drawable;
        if (level < 0) {
            drawable = drawables[0];
        } else if (level >= drawables.length) {
            drawable = drawables[drawables.length - 1];
        } else {
            drawable = drawables[level];
        }
        return drawable;
    }
}
