/*
 * Holds one publisher's feed, room and video state; Gson maps the JSON keys id and display onto
 * feedId and nickName. The three checks combine the mute flags, the permission flag and the codec
 * string to decide whether video can be shown.
 */
package com.obtania.forummaoyt.meet.janus.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JanusPublisherBean implements Serializable {
    @SerializedName("id")
    public long feedId;
    public long roomId;
    public long meetId;
    @SerializedName("display")
    public String nickName;
    public boolean videoMuted;//自己是否屏蔽了画面
    public boolean videoForceMuted;//会议主持人是否屏蔽了画面
    public boolean videoPermitted;//视频权限台标邀请上麦

    public String video_codec;//取值类型示例： video_codec: none  vp8  h264 vp9

    public JanusPublisherBean(){
        feedId = 0L;
        roomId = 0L;
        meetId = 0L;
        nickName = "";
        videoMuted = false;
        videoForceMuted = false;
        videoPermitted = false;
        video_codec = "";
    }

    /**
     * True only when neither self nor host mute is set, video is permitted, and the codec is
     * non-null, non-empty and not none.
     */
    public boolean hasValidVideo(){
        return !videoMuted && !videoForceMuted && video_codec != null && videoPermitted && !"none".equals(video_codec) && !"".equals(video_codec);
    }

    /**
     * Same codec and permission test as hasValidVideo, but both mute flags are ignored.
     */
    public boolean hasVideoChannel(){
        return video_codec != null && videoPermitted && !"none".equals(video_codec) && !"".equals(video_codec);
    }

    public boolean isNoVideoFromWeb(){
        return "none".equals(video_codec);
    }
}
