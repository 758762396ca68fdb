package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.utils.CommonUtil;
import com.bradanex.protobuf.utils.FileUtil;
import com.bradanex.protobuf.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Voice message with display type 3 (msgType 2, 18 in a group). On the wire the data is a 4-byte
 * big-endian length in seconds followed by the recorded audio; here the audio lives in a file
 * (audioPath). getContent() is the stored form: {"audioPath":..,"audiolength":..,"readStatus":..}.
 * readStatus: 1 not listened to yet, 2 listened.
 */
public class AudioMessage extends MessageEntity implements Serializable {

    private static Logger logger = Logger.getLogger(AudioMessage.class);

    private static final String KEY_AUDIO_PATH = "audioPath";
    private static final String KEY_AUDIO_LENGTH = "audiolength";
    private static final String KEY_READ_STATUS = "readStatus";

    private String audioPath = "";
    private int audiolength;
    private int readStatus;

    // copy from an existing entity
    private AudioMessage(MessageEntity entity) {
        this.id = entity.getId();
        this.msgId = entity.getMsgId();
        this.fromId = entity.getFromId();
        this.toId = entity.getToId();
        this.sessionKey = entity.getSessionKey();
        this.content = entity.getContent();
        this.msgType = entity.getMsgType();
        this.displayType = entity.getDisplayType();
        this.status = entity.getStatus();
        this.created = entity.getCreated();
        this.updated = entity.getUpdated();
        this.fromusername = entity.getFromusername();
        this.eventid = entity.getEventid();
        this.flag = entity.getFlag();
        if (!TextUtils.isEmpty(entity.getExtraInfo())) {
            this.extraInfo = entity.getExtraInfo();
        }
    }

    /**
     * A received voice message: msgData is the raw message data (length + audio). The audio is
     * saved under CommonUtil.getAudioSavePath(sessionKey, msgId); data shorter than 4 bytes, or a failed
     * save, leaves audioPath "" (nothing to play).
     */
    public static AudioMessage parseFromNet(MessageEntity entity, byte[] msgData) {
        AudioMessage audioMessage = new AudioMessage(entity);
        audioMessage.setDisplayType(3);
        // 保证是success的
        audioMessage.setStatus(3);
        audioMessage.setReadStatus(1);
        if (msgData != null && msgData.length >= 4) {
            audioMessage.setAudiolength(ByteBuffer.wrap(msgData, 0, 4).getInt());
            byte[] audio = new byte[msgData.length - 4];
            System.arraycopy(msgData, 4, audio, 0, audio.length);
            String savePath = CommonUtil.getAudioSavePath(entity.getSessionKey(), entity.getMsgId());
            if (audio.length > 0 && FileUtil.saveBytes(audio, savePath)) {
                audioMessage.setAudioPath(savePath);
            } else {
                logger.e("audio#parseFromNet, no audio saved, msgId:%d", entity.getMsgId());
            }
        }
        return audioMessage;
    }

    public static AudioMessage parseFromDB(MessageEntity entity) {
        if (entity.getDisplayType() != 3) {
            throw new RuntimeException("#AudioMessage# parseFromDB,not SHOW_AUDIO_TYPE");
        }
        AudioMessage audioMessage = new AudioMessage(entity);
        try {
            JSONObject json = new JSONObject(entity.getContent());
            audioMessage.setAudioPath(json.optString(KEY_AUDIO_PATH, ""));
            audioMessage.setAudiolength(json.optInt(KEY_AUDIO_LENGTH, 0));
            audioMessage.setReadStatus(json.optInt(KEY_READ_STATUS, 1));
        } catch (JSONException | NullPointerException e) {
            logger.e("audio#parseFromDB, bad content, msgId:%d", entity.getMsgId());
        }
        return audioMessage;
    }

    @Override
    public String getContent() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_AUDIO_PATH, audioPath == null ? "" : audioPath);
            json.put(KEY_AUDIO_LENGTH, audiolength);
            json.put(KEY_READ_STATUS, readStatus);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    /**
     * Length (4 bytes) + audio file. When the file cannot be read an empty array is given, so
     * callers see less than 4 bytes and do not send.
     */
    @Override
    public byte[] getSendContent() {
        byte[] audio = FileUtil.readBytes(audioPath);
        if (audio == null) {
            return new byte[0];
        }
        return ByteBuffer.allocate(4 + audio.length).putInt(audiolength).put(audio).array();
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public int getAudiolength() {
        return audiolength;
    }

    public void setAudiolength(int audiolength) {
        this.audiolength = audiolength;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }
}
