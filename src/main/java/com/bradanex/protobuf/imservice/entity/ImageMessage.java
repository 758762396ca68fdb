package com.bradanex.protobuf.imservice.entity;

import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.support.SequenceNumberMaker;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.mogujie.tt.Security;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picture message with display type 2. A picture travels as text (msgType 1, 17 in a group): its
 * server address between IMAGE_MSG_START and IMAGE_MSG_END, e.g. "[img]http://f.example/a.jpg[/img]".
 * A picture sent from this device keeps its local file in path until the upload gives the url.
 * getContent() is the stored form: {"path":..,"url":..,"loadStatus":..}.
 * loadStatus: 0 not loaded, 1 uploading (set on build), 2 uploaded, 3 loaded, 4 load failed.
 */
public class ImageMessage extends MessageEntity implements Serializable {

    public static final String IMAGE_MSG_START = "[img]";
    public static final String IMAGE_MSG_END = "[/img]";

    private static final String KEY_PATH = "path";
    private static final String KEY_URL = "url";
    private static final String KEY_LOAD_STATUS = "loadStatus";

    /**
     * Pictures of the open chat, oldest first, for browsing them full screen. The chat screens
     * clear it when a chat opens and closes.
     */
    private static final ArrayList<ImageMessage> imageMessageList = new ArrayList<>();

    private String path = "";
    private String url = "";
    private int loadStatus;

    public ImageMessage() {
        super();
        this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    // copy from an existing entity
    private ImageMessage(MessageEntity entity) {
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
     * True when the text is exactly one picture, e.g. "[img]http://f.example/a.jpg[/img]".
     */
    public static boolean isImageContent(String content) {
        if (content == null) {
            return false;
        }
        String text = content.trim();
        return text.startsWith(IMAGE_MSG_START) && text.endsWith(IMAGE_MSG_END)
                && text.indexOf(IMAGE_MSG_START, IMAGE_MSG_START.length()) < 0
                && text.length() >= IMAGE_MSG_START.length() + IMAGE_MSG_END.length();
    }

    /**
     * A received picture: the entity's content is the wire text. The address between the marks
     * becomes the url (a text without marks is taken as the address itself); it still has to be
     * loaded (loadStatus 0).
     */
    public static ImageMessage parseFromNet(MessageEntity entity) {
        ImageMessage imageMessage = new ImageMessage(entity);
        imageMessage.setUrl(extractUrl(entity.getContent()));
        imageMessage.setPath("");
        imageMessage.setLoadStatus(0);
        // 保证是success的
        imageMessage.setStatus(3);
        imageMessage.setDisplayType(2);
        return imageMessage;
    }

    public static ImageMessage parseFromDB(MessageEntity entity) {
        if (entity.getDisplayType() != 2) {
            throw new RuntimeException("#ImageMessage# parseFromDB,not SHOW_IMAGE_TYPE");
        }
        ImageMessage imageMessage = new ImageMessage(entity);
        String stored = entity.getContent();
        try {
            JSONObject json = new JSONObject(stored);
            imageMessage.setPath(json.optString(KEY_PATH, ""));
            imageMessage.setUrl(json.optString(KEY_URL, ""));
            imageMessage.setLoadStatus(json.optInt(KEY_LOAD_STATUS, 0));
        } catch (JSONException | NullPointerException e) {
            // stored as the wire text
            imageMessage.setUrl(extractUrl(stored));
            imageMessage.setLoadStatus(0);
        }
        return imageMessage;
    }

    /**
     * A picture taken with the camera, to be uploaded and sent. A path to a missing file is kept
     * as null.
     */
    public static ImageMessage buildForSend(String takePhotoSavePath, UserEntity loginUser, PeerEntity peerEntity, int eventId, int flag) {
        ImageMessage imageMessage = new ImageMessage();
        if (takePhotoSavePath != null && new File(takePhotoSavePath).exists()) {
            imageMessage.setPath(takePhotoSavePath);
        } else {
            imageMessage.setPath(null);
        }
        fillForSend(imageMessage, loginUser, peerEntity, eventId, flag);
        return imageMessage;
    }

    /**
     * A picture picked from the album, to be uploaded and sent.
     */
    public static ImageMessage buildForSend(ImageItem item, UserEntity loginUser, PeerEntity peerEntity, int eventId, int flag) {
        ImageMessage imageMessage = new ImageMessage();
        String imagePath = item.getImagePath();
        if (imagePath != null && new File(imagePath).exists()) {
            imageMessage.setPath(imagePath);
        } else {
            imageMessage.setPath(null);
        }
        fillForSend(imageMessage, loginUser, peerEntity, eventId, flag);
        return imageMessage;
    }

    private static void fillForSend(ImageMessage imageMessage, UserEntity loginUser, PeerEntity peerEntity, int eventId, int flag) {
        int now = (int) (System.currentTimeMillis() / 1000);
        imageMessage.setFromId(loginUser.getPeerId());
        imageMessage.setToId(peerEntity.getPeerId());
        imageMessage.setCreated(now);
        imageMessage.setUpdated(now);
        imageMessage.setDisplayType(2);
        // a picture goes as text: 17 in a group, 1 otherwise
        imageMessage.setMsgType(peerEntity.getType() == 2 ? 17 : 1);
        imageMessage.setStatus(1);
        imageMessage.setLoadStatus(1);
        imageMessage.setEventid(eventId);
        imageMessage.setFlag(flag);

        // 先构造本地的session
        imageMessage.buildSessionKey(true);
    }

    private static String extractUrl(String content) {
        if (content == null) {
            return "";
        }
        String text = content.trim();
        int start = text.indexOf(IMAGE_MSG_START);
        if (start < 0) {
            return text;
        }
        start += IMAGE_MSG_START.length();
        int end = text.indexOf(IMAGE_MSG_END, start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    /**
     * Adds a picture of the open chat unless it is already listed (same msgId, url and path).
     */
    public static synchronized void addToImageMessageList(ImageMessage msg) {
        if (msg == null) {
            return;
        }
        for (ImageMessage item : imageMessageList) {
            if (item == msg || (item.getMsgId() == msg.getMsgId()
                    && TextUtils.equals(item.getUrl(), msg.getUrl())
                    && TextUtils.equals(item.getPath(), msg.getPath()))) {
                return;
            }
        }
        imageMessageList.add(msg);
        Collections.sort(imageMessageList, new Comparator<ImageMessage>() {
            @Override
            public int compare(ImageMessage a, ImageMessage b) {
                if (a.getCreated() != b.getCreated()) {
                    return a.getCreated() < b.getCreated() ? -1 : 1;
                }
                return Integer.compare(a.getMsgId(), b.getMsgId());
            }
        });
    }

    /**
     * A copy of the pictures of the open chat, oldest first.
     */
    public static synchronized List<ImageMessage> getImageMessageList() {
        return new ArrayList<>(imageMessageList);
    }

    public static synchronized void clearImageMessageList() {
        imageMessageList.clear();
    }

    @Override
    public String getContent() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PATH, path == null ? "" : path);
            json.put(KEY_URL, url == null ? "" : url);
            json.put(KEY_LOAD_STATUS, loadStatus);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    /**
     * The wire text with the uploaded address; flag 10000 encrypts it like the other messages.
     */
    @Override
    public byte[] getSendContent() {
        try {
            String sendText = IMAGE_MSG_START + (url == null ? "" : url) + IMAGE_MSG_END;
            String content = 10000 == this.flag ? new String(Security.getInstance().EncryptMsg(sendText)) : sendText;
            return content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }
}
