package com.obtania.forummaoyt.live.chat.im;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.chat.ChatMessageBean;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.live.other.LiveCycleRecordInfo;
import com.obtania.forummaoyt.live.other.LiveHistoryBean;
import com.obtania.forummaoyt.live.other.LiveProductGroupBean;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.protocol.ReleaseEnv;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live server protocol: where the server is, how each command is built and how replies and
 * broadcasts are read. Frames are JSON objects with "cmd" and "transaction" at the top level next
 * to the command's fields (see IMRequest and IMResponse).
 *
 * Commands sent (reply has the same cmd): 1002 join, 1004 chat, 1005 start push, 1006 stop push,
 * 1007/1008 start/stop recording, 1009 title, 1010 avatar, 1011 notice, 1014 history, 1015 host
 * name, 1016 products, 1017 background. Broadcasts: 2001 kicked, 2003 user joined, 2004 chat,
 * 2006 push stopped, 2007 stream state, 2008 watch counts, 2012 like count, 2014 push counts.
 */
public class IMDataProtocol {
    public static final int ROLE_VIEWER = 0;
    public static final int ROLE_HOST = 1;
    public static final int ROLE_ASSISTANT = 2;

    /**
     * Join reply code when another host session already holds the room.
     */
    public static final int CODE_ROOM_HAS_HOST = -4;

    /**
     * Push types of the start command and of history records (LiveHistoryBean.typeInt).
     */
    public static final int PUSH_TYPE_LIVE = 0;
    public static final int PUSH_TYPE_RECORD = 1;

    private static final int HISTORY_PAGE_SIZE = 30;

    private IMDataProtocol() {
    }

    // region server addresses

    /**
     * The live server runs under "live/" on the meeting server of the current environment, e.g.
     * https://room.example/live/ for Release. Ends with "/".
     */
    public static String getLiveServerBaseUrl() {
        String base = null;
        try {
            base = Protocol.getBaseUrl();
        } catch (Exception e) {
            // No environment chosen yet.
        }
        if (base == null || base.length() <= 0) {
            base = new ReleaseEnv().getBaseUrl();
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + "live/";
    }

    /**
     * The room WebSocket on the same server: https becomes wss, http becomes ws.
     */
    public static String getLiveServerSocketUrl() {
        String base = getLiveServerBaseUrl();
        if (base.startsWith("https://")) {
            base = "wss://" + base.substring("https://".length());
        } else if (base.startsWith("http://")) {
            base = "ws://" + base.substring("http://".length());
        }
        return base + "ws";
    }

    private static String getUploadUrl() {
        return getLiveServerBaseUrl() + "upload";
    }

    // endregion

    // region commands

    public static IMRequest<Void> createJoinRoomCmd(String name, LoginUCResponse.Bean ucInfo) {
        return new IMRequest<Void>(1002)
                .put("room_id", ucInfo.getRoomId())
                .put("uid", ucInfo.getUid())
                .put("cid", ucInfo.cid)
                .put("token", ucInfo.token == null ? "" : ucInfo.token)
                .put("user", name)
                .put("role", ROLE_HOST);
    }

    /**
     * The returned request carries the message to show at once (sending state). Its sendSerNum is
     * the transaction, so the 1004 reply can mark it sent or failed.
     */
    public static IMRequest<ChatMessageBean> createSendChatBean(String name, String text) {
        IMRequest<ChatMessageBean> request = new IMRequest<>(1004);
        JSONObject msg = new JSONObject();
        try {
            msg.put("text", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.put("user", name).put("role", ROLE_HOST).put("msg", msg);

        ChatMessageBean bean = new ChatMessageBean(ChatMessageBean.TYPE_USER_MSG_SEND);
        bean.sendStatus = ChatMessageBean.MESSAGE_STATUS_SENDING;
        bean.senderName = name;
        bean.senderRole = ROLE_HOST;
        bean.message = text;
        bean.sendSerNum = request.transaction;
        request.originRequestBean = bean;
        return request;
    }

    public static IMRequest<Void> createStartLivePushCmd(String title, String manager, boolean landscape, int width, int height, int fps) {
        return new IMRequest<Void>(1005)
                .put("type", PUSH_TYPE_LIVE)
                .put("title", title)
                .put("host_name", manager)
                .put("landscape", landscape ? 1 : 0)
                .put("width", width)
                .put("height", height)
                .put("fps", fps);
    }

    /**
     * The server plays the records in order, info.getLoopCount() times, and answers with the
     * "pullFLV" address of the resulting stream.
     */
    public static IMRequest<Void> createStartRecordPushCmd(String title, String manager, LiveCycleRecordInfo info) {
        JSONArray records = new JSONArray();
        int loop = 1;
        if (info != null) {
            loop = info.getLoopCount();
            if (info.isValid()) {
                for (LiveHistoryBean.RecordHistoryBean record : info.records) {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("title", record.title == null ? "" : record.title);
                        item.put("record_file_id", record.recordFileId == null ? "" : record.recordFileId);
                        item.put("record_url", record.recordFileUrl == null ? "" : record.recordFileUrl);
                        item.put("record_cover", record.recordCoverUrl == null ? "" : record.recordCoverUrl);
                        item.put("landscape", record.isLandscape ? 1 : 0);
                        records.put(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new IMRequest<Void>(1005)
                .put("type", PUSH_TYPE_RECORD)
                .put("title", title)
                .put("host_name", manager)
                .put("loop", loop)
                .put("records", records);
    }

    public static IMRequest<Void> createStopPushCmd() {
        return new IMRequest<>(1006);
    }

    public static IMRequest<Void> createStartRecordCmd() {
        return new IMRequest<>(1007);
    }

    public static IMRequest<Void> createStopRecordCmd() {
        return new IMRequest<>(1008);
    }

    public static IMRequest<Void> createModifyRoomTitleCmd(String title) {
        return new IMRequest<Void>(1009).put("title", title);
    }

    public static IMRequest<Void> createModifyRoomAvatarCmd(String url) {
        return new IMRequest<Void>(1010).put("avatar", url);
    }

    public static IMRequest<Void> createUpdateIntroduceCmd(String introduce) {
        return new IMRequest<Void>(1011).put("notice", introduce);
    }

    /**
     * page counts from 0, HISTORY_PAGE_SIZE records a page.
     */
    public static IMRequest<Void> createGetHistoryCmd(int page) {
        return new IMRequest<Void>(1014)
                .put("offset", Math.max(page, 0) * HISTORY_PAGE_SIZE)
                .put("limit", HISTORY_PAGE_SIZE);
    }

    public static IMRequest<Void> createModifyRoomHostNameCmd(String name) {
        return new IMRequest<Void>(1015).put("host_name", name);
    }

    /**
     * "products" is the group list as JSON text (LiveProductGroupBean.convertSelectProduct2String);
     * the join reply returns it in the same form.
     */
    public static IMRequest<Void> createUpdateProductListCmd(List<LiveProductGroupBean> groups) {
        return new IMRequest<Void>(1016).put("products", LiveProductGroupBean.convertSelectProduct2String(groups));
    }

    public static IMRequest<Void> createUploadLiveBackgroundCmd(String url) {
        return new IMRequest<Void>(1017).put("background", url);
    }

    // endregion

    // region readers

    public static int getLikeCount(IMResponse response) {
        return response.optInt("likeCount");
    }

    public static int getOnlineWatchCount(IMResponse response) {
        return response.optInt("onlineWatchCount");
    }

    public static int getTotalWatchCount(IMResponse response) {
        return response.optInt("totalWatchCount");
    }

    public static String getRoomAvatar(IMResponse response) {
        return response.optString("avatar");
    }

    /**
     * null when the reply has no push address.
     */
    public static String getPushUrl(IMResponse response) {
        String url = response.optString("pushUrl");
        return url.length() > 0 ? url : null;
    }

    /**
     * Broadcast 2007: "status" 1 while the server receives the stream, 0 when it stopped arriving.
     */
    public static boolean isStreamOnline(IMResponse response) {
        return 1 == response.optInt("status");
    }

    public static boolean isRoomHasHost(int code) {
        return CODE_ROOM_HAS_HOST == code;
    }

    public static boolean isRoleAssistant(int role) {
        return ROLE_ASSISTANT == role;
    }

    public static int getLiveCountWithTypeLive(IMResponse response) {
        return response.optInt("liveTimes");
    }

    public static int getLiveCountWithTypeRecord(IMResponse response) {
        return response.optInt("recordTimes");
    }

    public static List<LiveHistoryBean> convertHistoryList(IMResponse response) {
        return convertHistoryList(response.optJsonArray("records"));
    }

    /**
     * Builds data rows (viewType 0) from history records; entries that are not objects are
     * skipped, and a null array gives an empty list. Record fields: title, user, type (0 live, 1
     * record), start_time (epoch seconds), duration (s), products (group list, as JSON text or
     * array), watch_count, like_count, record_url, record_file_id, record_cover, record_duration
     * (s), landscape (1 or 0).
     */
    public static ArrayList<LiveHistoryBean> convertHistoryList(JSONArray records) {
        ArrayList<LiveHistoryBean> list = new ArrayList<>();
        if (records == null) {
            return list;
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) {
                list.add(convertHistory(record));
            }
        }
        return list;
    }

    private static LiveHistoryBean convertHistory(JSONObject record) {
        LiveHistoryBean bean = new LiveHistoryBean(0);
        bean.typeInt = record.optInt("type", PUSH_TYPE_LIVE);
        bean.titleString = record.optString("title", "");
        bean.title = bean.titleString;
        bean.userOri = record.optString("user", "");
        bean.user = LiveHistoryBean.decoration(label("主播: ", "Host: "), bean.userOri);
        bean.type = LiveHistoryBean.decoration(label("类型: ", "Type: "),
                bean.isTypeRecord() ? label("录播", "Record") : label("直播", "Live"));
        bean.timestamp = LiveHistoryBean.decoration(label("开始: ", "Start: "), formatTime(record.optLong("start_time", 0)));
        bean.duration = LiveHistoryBean.decoration(label("时长: ", "Duration: "), convertDuration(record.optInt("duration", 0)));
        bean.introduceProducts = parseProducts(record.opt("products"));
        bean.introduceCount = LiveHistoryBean.decoration(label("介绍商品: ", "Products: "), String.valueOf(bean.getSelectProductCount()));
        bean.watchCount = LiveHistoryBean.decoration(label("观看: ", "Views: "), String.valueOf(record.optInt("watch_count", 0)));
        bean.likeCount = LiveHistoryBean.decoration(label("点赞: ", "Likes: "), String.valueOf(record.optInt("like_count", 0)));
        bean.recordFileUrl = record.optString("record_url", "");
        bean.recordFileId = record.optString("record_file_id", "");
        bean.recordCoverUrl = record.optString("record_cover", "");
        bean.isLandscape = 1 == record.optInt("landscape", 0);
        bean.recordDurationLong = record.optInt("record_duration", 0);
        bean.recordDurationOri = convertDuration(bean.recordDurationLong);
        bean.recordDuration = bean.recordDurationOri;
        bean.recordDurationWithTag = label("时长: ", "Duration: ") + bean.recordDurationOri;
        return bean;
    }

    private static List<LiveProductGroupBean> parseProducts(Object products) {
        String text = null;
        if (products instanceof JSONArray) {
            text = products.toString();
        } else if (products instanceof String) {
            text = (String) products;
        }
        List<LiveProductGroupBean> groups = LiveProductGroupBean.convert(text);
        return groups == null ? new ArrayList<>() : groups;
    }

    /**
     * Broadcast 2003: a system line "<user> <suffix>".
     */
    public static ChatMessageBean convertUserJoinNotify(IMResponse response, String suffix) {
        ChatMessageBean bean = new ChatMessageBean(ChatMessageBean.TYPE_SYS_MSG);
        bean.senderUid = response.optInt("uid");
        bean.senderRole = response.optInt("role");
        bean.senderName = response.optString("user");
        bean.message = bean.senderName + " " + (suffix == null ? "" : suffix);
        return bean;
    }

    /**
     * Broadcast 2004, a chat line, seen by the user selfUid. The server sends a line to everyone,
     * its sender included; the sender's own copy gives null, because that line is already shown
     * from its request. Lines from assistants use the sent layout, like the join history.
     */
    public static ChatMessageBean convert(int selfUid, IMResponse response) {
        int uid = response.optInt("uid");
        if (uid > 0 && uid == selfUid) {
            return null;
        }
        int role = response.optInt("role");
        ChatMessageBean bean = new ChatMessageBean(isRoleAssistant(role) ? ChatMessageBean.TYPE_USER_MSG_SEND : ChatMessageBean.TYPE_USER_MSG_RECEIVE);
        bean.senderUid = uid;
        bean.senderRole = role;
        String user = response.optString("user");
        bean.senderName = user.length() > 0 ? user : "--";
        JSONObject msg = response.optJsonObject("msg");
        bean.message = msg == null ? "" : msg.optString("text", "");
        bean.userCountryCode = response.optString("country_code");
        return bean;
    }

    /**
     * Seconds as "mm:ss", or "HH:mm:ss" from one hour: 65 gives "01:05", 3725 gives "01:02:05".
     * Negative values count as 0.
     */
    public static String convertDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Icon shown before a viewer's country code; 0 (no icon) when the code is empty. No flag set
     * is bundled, so every known code shares one marker.
     */
    public static int convertCountryCode(String countryCode) {
        if (countryCode == null || countryCode.trim().length() <= 0) {
            return 0;
        }
        return R.drawable.live_ic_country_default;
    }

    private static boolean isZH() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    private static String label(String zh, String en) {
        return isZH() ? zh : en;
    }

    private static String formatTime(long epochSeconds) {
        if (epochSeconds <= 0) {
            return "--";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(epochSeconds * 1000));
    }

    // endregion

    // region upload

    /**
     * Upload steps. Each call is handed to onPost, so the receiver picks the thread.
     */
    public interface UploadCallback {
        void onStart();

        /**
         * Percentage sent, 0 to 100.
         */
        void onProgress(int progress);

        void onError(String errMsg);

        /**
         * The server's JSON answer: "url" of the stored file, or "error_msg".
         */
        void onResult(JSONObject response);

        void onPost(Runnable r);

        /**
         * After onResult or onError.
         */
        void onFinally();
    }

    /**
     * Sends the file as multipart form field "file" to the live server's upload address, on an IO
     * thread.
     */
    public static void uploadFile(String filePath, UploadCallback callback) {
        if (callback == null) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> doUpload(filePath, callback));
    }

    private static void doUpload(String filePath, UploadCallback callback) {
        callback.onPost(callback::onStart);
        try {
            File file = filePath == null ? null : new File(filePath);
            if (file == null || !file.isFile()) {
                postError(callback, "File not found: " + filePath);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            RequestBody fileBody = new ProgressRequestBody(file, MediaType.parse(type == null ? "application/octet-stream" : type), callback);
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .build();
            String url = getUploadUrl();
            OkHttpClient client = Protocol.getBetterClient(url)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    postError(callback, "Upload failed: HTTP " + response.code());
                    return;
                }
                JSONObject result = new JSONObject(responseBody.string());
                callback.onPost(() -> callback.onResult(result));
            }
        } catch (Exception e) {
            postError(callback, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            callback.onPost(callback::onFinally);
        }
    }

    private static void postError(UploadCallback callback, String msg) {
        callback.onPost(() -> callback.onError(msg));
    }

    /**
     * File body that reports each new whole percentage while it is written.
     */
    private static class ProgressRequestBody extends RequestBody {
        private final File file;
        private final MediaType contentType;
        private final UploadCallback callback;

        ProgressRequestBody(File file, MediaType contentType, UploadCallback callback) {
            this.file = file;
            this.contentType = contentType;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            long written = 0;
            int lastPercent = -1;
            try (Source source = Okio.source(file)) {
                long read;
                while ((read = source.read(sink.buffer(), 8192)) != -1) {
                    written += read;
                    sink.flush();
                    int percent = total > 0 ? (int) (written * 100 / total) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onPost(() -> callback.onProgress(percent));
                    }
                }
            }
        }
    }

    // endregion
}
