/*
 * Sends, receives and loads chat messages over sid 3 through IMSocketManager, keeping the local
 * database, the session list and unread counts in step. An outgoing message is first stored and
 * put in the session list (storeOwn), then sent; its ack, failure or timeout updates its status
 * and posts a MessageEvent. Pictures and files go through a two-thread upload pool that posts them
 * to the image server over HTTP and then calls sendMessage on that pool thread. Received messages
 * and history answers are built the same way: decodeText makes the text, toTypedMessage picks the
 * message class, and withRealSessionId keeps a member-only mark in extraInfo. IMLoginManager's
 * login id decides which side of each message is the session.
 */
package com.bradanex.protobuf.imservice.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bradanex.protobuf.DB.DBInterface;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.MixMessage;
import com.bradanex.protobuf.imservice.entity.RedpackageMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.mogujie.tt.Security;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

/**
 * @desc 消息：发送（文字、图片、文件、音视频通话信令）、重发、历史、接收与回执
 * <p>
 * A message goes out as IMMsgData (sid 3 cid 769, the header flag is its app id) and is
 * confirmed by IMMsgDataAck (cid 770) carrying the server id; the chat then gets MessageEvent
 * ACK_SEND_MESSAGE_OK, or ACK_SEND_MESSAGE_FAILURE / ACK_SEND_MESSAGE_TIME_OUT. Pictures and files
 * are first uploaded to the image server (SystemConfigSp MSFSSERVER: multipart POST, field
 * "file", answer {"code":0,"url":"..."}); pictures report HANDLER_IMAGE_UPLOAD_SUCCESS / FAILD.
 * <p>
 * A received IMMsgData is acknowledged with IMMsgDataAck, decrypted when its app id is 10000
 * (Security.DecryptMsg), typed by msgType and content, stored, and posted as PriorityEvent
 * MSG_RECEIVED_MESSAGE; it also updates the session and, from someone else, the unread count.
 * <p>
 * History: IMGetMsgListReq cid 777 / IMGetMsgListRsp cid 778. reqHistoryMsgNet posts
 * HISTORY_MSG_OBTAIN; getNewMsgByEventId posts GET_NEW_MSG_OBTAIN (GET_NEW_MSG_OBTAIN_NONE when
 * empty, GET_NEW_MSG_OBTAIN_SECEND when the request failed, so the chat asks again). Both lists
 * are oldest first and carry the app id as the event's flag.
 * <p>
 * Calls: IMAudioVideoCall cid 798 both ways; a received one is posted as MessageEvent
 * VIDEO_NOTICE_SUCESS with the call as object and its app id as flag.
 */
public class IMMessageManager extends IMManager {
    private static Logger logger = Logger.getLogger(IMMessageManager.class);

    private static IMMessageManager inst = new IMMessageManager();

    public static IMMessageManager instance() {
        return inst;
    }

    /**
     * Service id and command ids of the message protocol; app ids travel both in the bodies and as
     * the header flag of each request.
     */
    private static final int SID_MSG = 3;
    private static final int CID_MSG_DATA = 769;
    private static final int CID_MSG_DATA_ACK = 770;
    private static final int CID_MSG_REQ_LIST = 777;
    private static final int CID_MSG_AUDIO_VIDEO_CALL = 798;

    /** App id whose message text travels encrypted. */
    private static final int APP_ID_ENCRYPTED = 10000;
    /**
     * Millisecond timeouts given to Packetlistener for send acks and history answers.
     */
    private static final long MESSAGE_TIMEOUT_MS = 15 * 1000;
    private static final long HISTORY_TIMEOUT_MS = 15 * 1000;
    /**
     * Used for both the connect and the read timeout of the upload connection.
     */
    private static final int UPLOAD_TIMEOUT_MS = 30 * 1000;
    /** Longest side of a picture sent without "original". */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * At most two uploads run at once and further ones queue. Their sends and events come from
     * these pool threads, not from the caller's thread.
     */
    private final ExecutorService uploadExecutor = Executors.newFixedThreadPool(2);

    /**
     * The member a message in a group is for (0: everyone) and its text; see extractSingleMsg.
     */
    public static class PairBean {
        /**
         * 0 marks a group message meant for everyone.
         */
        public int realSessionId;
        public String content;

        public PairBean(int realSessionId, String content) {
            this.realSessionId = realSessionId;
            this.content = content;
        }
    }

    private IMMessageManager() {
    }

    @Override
    public void doOnStart() {
    }

    /**
     * Nothing to clear: the manager keeps no per-account state besides the upload pool.
     */
    @Override
    public void reset() {
    }

    // ------------------------------------------------------------------ helpers for others

    /**
     * The text of a message body: UTF-8, decrypted for app 10000 (left as it came when it does
     * not decrypt); a voice message reads "[Audio]".
     */
    static String decodeText(byte[] data, int appId, int msgType) {
        // Voice bodies are binary, so they are never turned into text and are not decrypted.
        if (isAudioType(msgType)) {
            return "[Audio]";
        }
        if (data == null) {
            return "";
        }
        String text = new String(data, Charset.forName("UTF-8"));
        // Only app 10000 is decrypted, and only non-empty text. If decryption throws a
        // RuntimeException, the UTF-8 text is returned unchanged.
        if (APP_ID_ENCRYPTED == appId && text.length() > 0) {
            try {
                return new String(Security.getInstance().DecryptMsg(text), Charset.forName("UTF-8"));
            } catch (RuntimeException e) {
                logger.e("msg#not an encrypted text, kept as it came");
            }
        }
        return text;
    }

    private static boolean isAudioType(int msgType) {
        // Clears the group bit 0x10 before comparing, so both 2 and 18 count as voice (18 & ~16 =
        // 2).
        return (msgType & ~0x10) == 2;
    }

    /**
     * The member a group message was sent to privately (0 for everyone, read from the message or
     * its extraInfo "realSessionId") with the message's text; the text is null for messages
     * without one (pictures, voice, ...).
     */
    public static PairBean extractSingleMsg(MessageEntity entity) {
        if (entity == null) {
            return null;
        }
        int realSessionId = entity.realSessionId;
        // The message's own field wins; extraInfo is read only when the field is 0, and extraInfo
        // that is not JSON gives 0.
        if (realSessionId == 0 && !TextUtils.isEmpty(entity.getExtraInfo())) {
            try {
                realSessionId = new JSONObject(entity.getExtraInfo()).optInt("realSessionId", 0);
            } catch (Exception e) {
                realSessionId = 0;
            }
        }
        String content = null;
        // Text and mixed messages, and any message with display type 1 or 4, return their content;
        // every other message gets null.
        if (entity instanceof TextMessage || entity instanceof MixMessage) {
            content = entity.getContent();
        } else if (entity.getDisplayType() == 1 || entity.getDisplayType() == 4) {
            content = entity.getContent();
        }
        return new PairBean(realSessionId, content);
    }

    /**
     * The text of a sent message as the session list shows it.
     */
    private static String listText(MessageEntity msg) {
        // Pictures are listed as their URL between IMAGE_MSG_START and IMAGE_MSG_END. Before the
        // upload the URL is missing, so the markers enclose an empty string.
        if (msg instanceof ImageMessage) {
            String url = ((ImageMessage) msg).getUrl();
            return ImageMessage.IMAGE_MSG_START + (url == null ? "" : url) + ImageMessage.IMAGE_MSG_END;
        }
        if (msg instanceof AudioMessage) {
            return "[Audio]";
        }
        return msg.getContent();
    }

    // ------------------------------------------------------------------ sending

    public void sendText(TextMessage textMessage) {
        sendMessage(textMessage);
    }

    /**
     * Uploads each picture (scaled down unless original), then sends it.
     */
    public void sendImages(List<ImageMessage> list, final boolean original) {
        if (list == null) {
            return;
        }
        for (final ImageMessage msg : list) {
            // Stored and shown before the upload starts, so the chat lists the picture while it
            // uploads; status 1 is what it carries meanwhile.
            msg.setStatus(1);
            storeOwn(msg);
            uploadExecutor.execute(() -> uploadImageAndSend(msg, original));
        }
    }

    /**
     * Uploads each file, puts its address into the message ("url" of the JSON "content"), then
     * sends it.
     */
    public void sendFile(List<RichTextMessage> list) {
        if (list == null) {
            return;
        }
        for (final RichTextMessage msg : list) {
            msg.setStatus(1);
            storeOwn(msg);
            uploadExecutor.execute(() -> uploadFileAndSend(msg));
        }
    }

    /**
     * Sends a failed message again (uploading its picture or file first when that failed).
     */
    public void resendMessage(MessageEntity msg) {
        if (msg == null) {
            return;
        }
        msg.setStatus(1);
        // A picture that never got a URL is uploaded again, always with original=false, so a
        // resend is scaled even if the first send was not.
        if (msg instanceof ImageMessage && TextUtils.isEmpty(((ImageMessage) msg).getUrl())) {
            final ImageMessage imageMessage = (ImageMessage) msg;
            imageMessage.setLoadStatus(1);
            DBInterface.instance().insertOrUpdateMessage(imageMessage);
            uploadExecutor.execute(() -> uploadImageAndSend(imageMessage, false));
            return;
        }
        // A file with no URL but a local path is uploaded again. One without a path falls through
        // and is sent as it is.
        if (msg instanceof RichTextMessage && TextUtils.isEmpty(((RichTextMessage) msg).getUrl())
                && !TextUtils.isEmpty(((RichTextMessage) msg).getPath())) {
            final RichTextMessage richTextMessage = (RichTextMessage) msg;
            DBInterface.instance().insertOrUpdateMessage(richTextMessage);
            uploadExecutor.execute(() -> uploadFileAndSend(richTextMessage));
            return;
        }
        sendMessage(msg);
    }

    private void storeOwn(MessageEntity msg) {
        // Only messages without a session key get one, built from the own side.
        if (msg.getSessionKey() == null) {
            msg.buildSessionKey(true);
        }
        DBInterface.instance().insertOrUpdateMessage(msg);
        IMSessionManager.instance().updateSession(msg, listText(msg));
    }

    private void sendMessage(final MessageEntity msg) {
        // Stored again at send time, so the URL filled in by an upload reaches the database and
        // the session list.
        storeOwn(msg);
        // A null body is sent as empty bytes, because ByteString.copyFrom rejects null.
        byte[] body = msg.getSendContent();
        IMMessage.IMMsgData.Builder builder = IMMessage.IMMsgData.newBuilder()
                .setFromUserId(msg.getFromId())
                .setToSessionId(msg.getToId())
                .setMsgId(msg.getMsgId())
                .setCreateTime(msg.getCreated())
                .setMsgType(msg.getMsgType())
                .setMsgData(ByteString.copyFrom(body == null ? new byte[0] : body))
                .setEventId(msg.getEventid())
                .setAppId(msg.getFlag())
                .setRealSessionId(msg.realSessionId);
        // The optional fields are set only when present, since the builder setters reject null.
        if (msg.getExtraInfo() != null) {
            builder.setExtraInfo(msg.getExtraInfo());
        }
        if (msg.getFromusername() != null) {
            builder.setFromUserName(msg.getFromusername());
        }
        // The message's flag (its app id) is also passed as the header flag of the packet.
        IMSocketManager.instance().sendRequest(builder.build(), SID_MSG, CID_MSG_DATA, msg.getFlag(),
                new Packetlistener(MESSAGE_TIMEOUT_MS) {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            IMMessage.IMMsgDataAck ack = IMMessage.IMMsgDataAck.parseFrom((CodedInputStream) response);
                            // Only result code 0 confirms the send. A non-zero code and a
                            // malformed ack both end as ACK_SEND_MESSAGE_FAILURE.
                            if (ack.getResultCode() == 0) {
                                onSendAck(msg, ack);
                                return;
                            }
                            logger.e("msg#refused by the server, code %d", ack.getResultCode());
                        } catch (Exception e) {
                            logger.e("msg#ack error: %s", e.toString());
                        }
                        onSendFailed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
                    }

                    @Override
                    public void onFaild() {
                        onSendFailed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
                    }

                    @Override
                    public void onTimeout() {
                        onSendFailed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT);
                    }
                });
    }

    private void onSendAck(MessageEntity msg, IMMessage.IMMsgDataAck ack) {
        // The server's id replaces the local one only when it is positive.
        if (ack.getMsgId() > 0) {
            msg.setMsgId(ack.getMsgId());
        }
        // Status 3 after an ack; onSendFailed writes 2 instead. Both are stored before the event,
        // so the chat and the database agree.
        msg.setStatus(3);
        DBInterface.instance().insertOrUpdateMessage(msg);
        IMSessionManager.instance().updateSession(msg, listText(msg));
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK, msg));
    }

    private void onSendFailed(MessageEntity msg, MessageEvent.Event event) {
        logger.e("msg#send failed %s, msgId %d", event, msg.getMsgId());
        msg.setStatus(2);
        DBInterface.instance().insertOrUpdateMessage(msg);
        EventBus.getDefault().post(new MessageEvent(event, msg));
    }

    private void uploadImageAndSend(ImageMessage msg, boolean original) {
        String path = msg.getPath();
        String url = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            // A scaled copy is uploaded unless original was asked. The copy is deleted afterwards,
            // but only when it is a separate file from the user's picture.
            File upload = original ? new File(path) : scaledImage(new File(path));
            url = uploadToMsfs(upload);
            if (!original && upload != null && !upload.getAbsolutePath().equals(path)) {
                upload.delete();
            }
        } else {
            logger.e("msg#picture file missing: %s", path);
        }
        // Without a URL the picture is marked failed (load status 4, status 2) and not sent.
        // resendMessage sees the empty URL later and uploads again.
        if (TextUtils.isEmpty(url)) {
            msg.setLoadStatus(4);
            msg.setStatus(2);
            DBInterface.instance().insertOrUpdateMessage(msg);
            EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_FAILD, msg));
            return;
        }
        // The upload-success event comes before sendMessage, so the chat can show the remote
        // picture while the send ack is pending.
        msg.setUrl(url);
        msg.setLoadStatus(2);
        DBInterface.instance().insertOrUpdateMessage(msg);
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.HANDLER_IMAGE_UPLOAD_SUCCESS, msg));
        sendMessage(msg);
    }

    private void uploadFileAndSend(RichTextMessage msg) {
        String path = msg.getPath();
        String url = null;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            url = uploadToMsfs(new File(path));
        } else {
            logger.e("msg#file missing: %s", path);
        }
        // A failed file upload is reported like a failed send, with ACK_SEND_MESSAGE_FAILURE and
        // no upload event.
        if (TextUtils.isEmpty(url)) {
            msg.setLoadStatus(4);
            onSendFailed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
            return;
        }
        msg.setUrl(url);
        msg.setLoadStatus(2);
        // The URL is written into the "content" object of the JSON body. If the body is not JSON
        // or has no such object, only the message's url field is set and the body is sent as it
        // was.
        try {
            JSONObject json = new JSONObject(msg.getContent());
            JSONObject content = json.optJSONObject("content");
            if (content != null) {
                content.put("url", url);
                msg.setContent(json.toString());
            }
        } catch (Exception e) {
            logger.e("msg#file message is not JSON: %s", e.toString());
        }
        sendMessage(msg);
    }

    /**
     * A JPEG copy with the longest side at most MAX_IMAGE_SIDE in the cache; the file itself when
     * it is small enough or cannot be scaled.
     */
    private File scaledImage(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the size is read and no pixels are loaded.
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // Without a context there is no cache directory to write to, so the original file is
            // used.
            if (longest <= MAX_IMAGE_SIDE || ctx == null) {
                return file;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Power-of-two subsampling that stays at or above MAX_IMAGE_SIDE. Example: 5000 px:
            // 5000/2 = 2500 ≥ 1280 gives 2; 5000/4 = 1250 < 1280 stops, so about 2500 px is
            // decoded.
            while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return file;
            }
            // Exact scaling of the decoded bitmap. Continuing the example: 1280/2500 = 0.512, so
            // the longest side becomes 1280.
            float scale = (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                // createScaledBitmap can return the same bitmap, which must not be recycled while
                // it is still written out.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            // A unique name in the app cache at JPEG quality 85; uploadImageAndSend deletes it
            // after the upload.
            File out = new File(ctx.getCacheDir(), "im_upload_" + System.nanoTime() + ".jpg");
            OutputStream os = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            } finally {
                os.close();
                bitmap.recycle();
            }
            return out;
        } catch (Exception | OutOfMemoryError e) {
            logger.e("msg#scaling failed: %s", e.toString());
            return file;
        }
    }

    /**
     * Multipart POST of the file (field "file") to MSFSSERVER; the address from the answer
     * {"code":0,"url":"..."}, or null.
     */
    private String uploadToMsfs(File file) {
        String server = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER);
        if (TextUtils.isEmpty(server) || file == null) {
            logger.e("msg#no image server or file");
            return null;
        }
        // Time-based boundary that separates the multipart parts; the closing line repeats it with
        // a trailing "--".
        String boundary = "----IMUpload" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setConnectTimeout(UPLOAD_TIMEOUT_MS);
            connection.setReadTimeout(UPLOAD_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                out.writeBytes("--" + boundary + "\r\n");
                // Written as UTF-8 bytes, because writeBytes keeps only the low byte of each char
                // and would mangle non-ASCII file names.
                out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n")
                        .getBytes(Charset.forName("UTF-8")));
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        out.write(chunk, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.writeBytes("\r\n--" + boundary + "--\r\n");
            } finally {
                out.close();
            }
            // Any status other than 200 means no URL, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.e("msg#upload HTTP %d", connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    answer.write(chunk, 0, n);
                }
            } finally {
                in.close();
            }
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            String url = json.optString("url", "");
            // Both a missing code (read as -1) and an empty url count as a refusal.
            if (json.optInt("code", -1) != 0 || TextUtils.isEmpty(url)) {
                logger.e("msg#upload refused: %s", json);
                return null;
            }
            return url;
        } catch (Exception e) {
            logger.e("msg#upload failed: %s", e.toString());
            return null;
        } finally {
            // The connection is released on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Audio / video call signalling; the call room is the caller's id.
     */
    public void sendVideoCall(int fromId, int eventId, IMBaseDefine.SessionType sessionType, int peerId, int appId,
                              IMBaseDefine.AVCallStatus status, IMBaseDefine.StreamType streamType) {
        // The room id is always the sender's id, so both sides of a call meet in the caller's
        // room.
        IMMessage.IMAudioVideoCall.Builder builder = IMMessage.IMAudioVideoCall.newBuilder()
                .setFromUserId(fromId)
                .setToSessionId(peerId)
                .setEventId(eventId)
                .setRoomId(fromId)
                .setAppId(appId);
        if (sessionType != null) {
            builder.setSessionType(sessionType);
        }
        if (status != null) {
            builder.setStatus(status);
        }
        if (streamType != null) {
            builder.setStreamType(streamType);
        }
        // No listener is passed, so no answer is waited for and no failure is reported.
        IMSocketManager.instance().sendRequest(builder.build(), SID_MSG, CID_MSG_AUDIO_VIDEO_CALL, appId, null);
    }

    public void getVideoCall(IMMessage.IMAudioVideoCall imAudioVideoCall, int seqNo) {
        logger.i("msg#call %s from %d", imAudioVideoCall.getStatus(), imAudioVideoCall.getFromUserId());
        MessageEvent event = new MessageEvent(MessageEvent.Event.VIDEO_NOTICE_SUCESS);
        event.object = imAudioVideoCall;
        event.setFlag(imAudioVideoCall.getAppId());
        EventBus.getDefault().post(event);
    }

    // ------------------------------------------------------------------ receiving

    public void onRecvMessage(IMMessage.IMMsgData msgData, int seqNo) {
        int loginId = IMLoginManager.instance().getLoginId();
        int sessionType = EntityChangeEngine.getSessionTypeByMsgType(msgData.getMsgType());

        // The ack names the session. For a group message (session type 2) or the own message it is
        // the target session; otherwise it is the sender. Example: user 7 sends login id 42 a
        // single message, so the session is 7.
        IMMessage.IMMsgDataAck ack = IMMessage.IMMsgDataAck.newBuilder()
                .setUserId(loginId)
                .setSessionId(sessionType == 2 || msgData.getFromUserId() == loginId
                        ? msgData.getToSessionId() : msgData.getFromUserId())
                .setMsgId(msgData.getMsgId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(sessionType))
                .setAppId(msgData.getAppId())
                .build();
        // Acked before the message is processed, without a listener, so a later error here does
        // not hold back the ack.
        IMSocketManager.instance().sendRequest(ack, SID_MSG, CID_MSG_DATA_ACK, msgData.getAppId(), null);

        byte[] data = msgData.getMsgData().toByteArray();
        MessageEntity base = new MessageEntity();
        base.setMsgId(msgData.getMsgId());
        base.setFromId(msgData.getFromUserId());
        base.setToId(msgData.getToSessionId());
        base.setMsgType(msgData.getMsgType());
        base.setCreated(msgData.getCreateTime());
        base.setUpdated(msgData.getCreateTime());
        base.setEventid(msgData.getEventId());
        base.setFlag(msgData.getAppId());
        base.setFromusername(msgData.getFromUserName());
        // realSessionId is copied into extraInfo so it survives storage, where extractSingleMsg
        // reads it back.
        base.setExtraInfo(withRealSessionId(msgData.getExtraInfo(), msgData.getRealSessionId()));
        base.realSessionId = msgData.getRealSessionId();
        base.buildSessionKey(msgData.getFromUserId() == loginId);

        String text = decodeText(data, msgData.getAppId(), msgData.getMsgType());
        MessageEntity msg = toTypedMessage(base, text, data);
        // Set again because the typed message is a different object from base.
        msg.realSessionId = msgData.getRealSessionId();

        DBInterface.instance().insertOrUpdateMessage(msg);
        IMSessionManager.instance().updateSession(msg, text);
        // Own messages from another device update the session but never the unread count.
        if (msg.getFromId() != loginId) {
            IMUnreadMsgManager.instance().add(msg, text);
        }

        PriorityEvent event = new PriorityEvent();
        event.event = PriorityEvent.Event.MSG_RECEIVED_MESSAGE;
        event.object = msg;
        // The app id travels as the event flag so that listeners can filter by app.
        event.flag = msgData.getAppId();
        EventBus.getDefault().post(event);
    }

    /**
     * extraInfo with "realSessionId" added when the message is for one member only, so the mark
     * survives the database.
     */
    private static String withRealSessionId(String extraInfo, int realSessionId) {
        // 0 leaves extraInfo untouched, and so does extraInfo that is not JSON. Example: {"a":1}
        // with 9 becomes {"a":1,"realSessionId":9}.
        if (realSessionId == 0) {
            return extraInfo;
        }
        try {
            JSONObject json = TextUtils.isEmpty(extraInfo) ? new JSONObject() : new JSONObject(extraInfo);
            json.put("realSessionId", realSessionId);
            return json.toString();
        } catch (Exception e) {
            return extraInfo;
        }
    }

    /**
     * The typed message for a received body: by msgType (2 voice, 3 red package, 4 system,
     * 5 rich text, 6 video; group types the same plus 16), text by content (a single picture,
     * text with pictures, or plain text).
     */
    private static MessageEntity toTypedMessage(MessageEntity base, String text, byte[] data) {
        // The group bit 0x10 is cleared first, so group and single types share a case. Example: 21
        // & ~16 = 5, a rich-text message.
        switch (base.getMsgType() & ~0x10) {
            case 2:
                // Voice is parsed from the raw bytes, not from the decoded text.
                return AudioMessage.parseFromNet(base, data);
            case 3:
                base.setContent(text);
                return RedpackageMessage.parseFromNet(base);
            case 4:
                base.setContent(text);
                return SystemMessage.parseFromNet(base);
            case 5:
                base.setContent(text);
                return RichTextMessage.parseFromNet(base);
            case 6:
                base.setContent(text);
                return VideoMessage.parseFromNet(base);
            // Types 1, 17 and unknown types land here. The picture test runs before the mixed
            // test, so content that passes both becomes an ImageMessage.
            default:
                base.setContent(text);
                if (ImageMessage.isImageContent(text)) {
                    return ImageMessage.parseFromNet(base);
                }
                if (MixMessage.isMixContent(text)) {
                    return MixMessage.parseFromNet(base);
                }
                return TextMessage.parseFromNet(base);
        }
    }

    // ------------------------------------------------------------------ history

    /**
     * cnt messages of the session older than or at lastMsgId; answered by HISTORY_MSG_OBTAIN.
     */
    public void reqHistoryMsgNet(int peerId, int peerType, int lastMsgId, int cnt, int eventId, final int appId) {
        reqMsgList(peerId, peerType, lastMsgId, cnt, eventId, appId, true);
    }

    /**
     * The newest cnt messages of the session; answered by GET_NEW_MSG_OBTAIN.
     */
    public void getNewMsgByEventId(int peerId, int peerType, int cnt, int eventId, int appId) {
        // A begin id of 0 asks for the newest messages rather than ones before a given id.
        reqMsgList(peerId, peerType, 0, cnt, eventId, appId, false);
    }

    private void reqMsgList(int peerId, int peerType, int msgIdBegin, int cnt, int eventId, final int appId,
                            final boolean history) {
        IMMessage.IMGetMsgListReq req = IMMessage.IMGetMsgListReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSessionType(EntityChangeEngine.getProtoSessionType(peerType))
                .setSessionId(peerId)
                .setMsgIdBegin(Math.max(msgIdBegin, 0))
                .setMsgCnt(cnt)
                .setEventId(eventId)
                .setAppId(appId)
                .build();
        IMSocketManager.instance().sendRequest(req, SID_MSG, CID_MSG_REQ_LIST, appId, new Packetlistener(HISTORY_TIMEOUT_MS) {
            @Override
            public void onSuccess(Object response) {
                List<MessageEntity> list = new ArrayList<>();
                try {
                    IMMessage.IMGetMsgListRsp rsp = IMMessage.IMGetMsgListRsp.parseFrom((CodedInputStream) response);
                    // The answer's app id is preferred; the request's app id is used when the
                    // answer carries 0.
                    list = storeMsgList(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId() != 0 ? rsp.getAppId() : appId,
                            rsp.getMsgListList());
                } catch (Exception e) {
                    logger.e("msg#history answer error: %s", e.toString());
                    // A malformed answer is reported like a failed request.
                    onFaild();
                    return;
                }
                // History always posts HISTORY_MSG_OBTAIN, even with an empty list. Only the
                // new-message path separates empty (GET_NEW_MSG_OBTAIN_NONE) from filled.
                MessageEvent.Event event = history ? MessageEvent.Event.HISTORY_MSG_OBTAIN
                        : (list.isEmpty() ? MessageEvent.Event.GET_NEW_MSG_OBTAIN_NONE : MessageEvent.Event.GET_NEW_MSG_OBTAIN);
                EventBus.getDefault().post(new MessageEvent(event, list, appId));
            }

            @Override
            public void onFaild() {
                // The failure event carries an empty list, so listeners can handle it the same way
                // as an answer.
                EventBus.getDefault().post(new MessageEvent(history ? MessageEvent.Event.HISTORY_MSG_OBTAIN
                        : MessageEvent.Event.GET_NEW_MSG_OBTAIN_SECEND, new ArrayList<MessageEntity>(), appId));
            }

            @Override
            public void onTimeout() {
                onFaild();
            }
        });
    }

    /**
     * A history answer that came after its request gave up: only stored.
     */
    public void onReqHistoryMsg(IMMessage.IMGetMsgListRsp rsp, int seqNo) {
        storeMsgList(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId(), rsp.getMsgListList());
    }

    /**
     * Messages by id: stored.
     */
    public void onReqMsgById(IMMessage.IMGetMsgByIdRsp rsp, int seqNo) {
        storeMsgList(rsp.getSessionType(), rsp.getSessionId(), rsp.getAppId(), rsp.getMsgListList());
    }

    /**
     * Typed, stored messages of one session, oldest first; appId stands in for a message without
     * its own.
     */
    private List<MessageEntity> storeMsgList(IMBaseDefine.SessionType type, int sessionId, int appId,
                                             List<IMBaseDefine.MsgInfo> infoList) {
        int loginId = IMLoginManager.instance().getLoginId();
        // Session type 2 marks a group; it decides how toId is filled below.
        boolean group = EntityChangeEngine.getJavaSessionType(type) == 2;
        List<MessageEntity> list = new ArrayList<>();
        for (IMBaseDefine.MsgInfo info : infoList) {
            byte[] data = info.getMsgData().toByteArray();
            // Each message keeps its own app id; the session's app id fills in only when the
            // message carries 0.
            int msgAppId = info.getAppId() != 0 ? info.getAppId() : appId;
            MessageEntity base = new MessageEntity();
            base.setMsgId(info.getMsgId());
            base.setFromId(info.getFromSessionId());
            // Group messages and own messages point to the session; in a single chat someone
            // else's message points to the own id. Example: login 42, session 7: a message from 7
            // gets toId 42, and one from 42 gets toId 7.
            base.setToId(group || info.getFromSessionId() == loginId ? sessionId : loginId);
            base.setMsgType(info.getMsgType());
            base.setCreated(info.getCreateTime());
            base.setUpdated(info.getCreateTime());
            base.setEventid(info.getEventId());
            base.setFlag(msgAppId);
            base.setFromusername(info.getFromUserName());
            base.setExtraInfo(withRealSessionId(info.getExtraInfo(), info.getRealSessionId()));
            base.realSessionId = info.getRealSessionId();
            base.buildSessionKey(info.getFromSessionId() == loginId);
            MessageEntity msg = toTypedMessage(base, decodeText(data, msgAppId, info.getMsgType()), data);
            msg.realSessionId = info.getRealSessionId();
            list.add(msg);
        }
        // Sorted oldest first by created time, with msgId breaking ties. Example: (t 100, id 9)
        // comes before (t 100, id 12), and both come before (t 101, id 5).
        Collections.sort(list, (a, b) -> a.getCreated() != b.getCreated()
                ? Integer.compare(a.getCreated(), b.getCreated()) : Integer.compare(a.getMsgId(), b.getMsgId()));
        // Stored in one batch after sorting.
        DBInterface.instance().batchInsertOrUpdateMessage(list);
        return list;
    }
}
