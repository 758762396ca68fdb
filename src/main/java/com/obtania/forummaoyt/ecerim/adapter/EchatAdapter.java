/*
 * Feeds a list-style chat screen. It keeps one flat list that mixes Integer timestamps, shown as
 * time headers, with message entities, and turns each position into a row view chosen by the
 * message's display type. Messages enter one at a time through addItem or in batches through
 * loadHistoryList; both skip empty messages, flag gif-emoticon text, insert time headers and
 * expand mix messages into their parts. getItemViewType maps each entry to a RenderType ordinal,
 * and getView passes it to a per-kind render method that reuses or inflates a view and wires its
 * listeners. Long presses open an operation popup whose copy, resend and speaker actions act on
 * the shared list and IM service, while file rows download through OkHttp and report back through
 * a Handler.
 */
package com.obtania.forummaoyt.ecerim.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.entity.AudioMessage;
import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bradanex.protobuf.imservice.entity.MixMessage;
import com.bradanex.protobuf.imservice.entity.RichTextMessage;
import com.bradanex.protobuf.imservice.entity.SystemMessage;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.entity.VideoMessage;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.ui.helper.AudioPlayerHandler;
import com.bradanex.protobuf.utils.CommonUtil;
import com.bradanex.protobuf.utils.DateUtil;
import com.bradanex.protobuf.utils.FileUtil;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.Emoparser;
import com.obtania.forummaoyt.ui.activity.PreviewMessageImagesActivity;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.adapter.MessageAdapter;
import com.obtania.forummaoyt.ui.echat.AudioRenderView;
import com.obtania.forummaoyt.ui.echat.GifImageRenderView;
import com.obtania.forummaoyt.ui.echat.ImageRenderView;
import com.obtania.forummaoyt.ui.echat.MessageOperatePopup;
import com.obtania.forummaoyt.ui.echat.RenderType;
import com.obtania.forummaoyt.ui.echat.RichTextMsgView;
import com.obtania.forummaoyt.ui.echat.SysRenderView;
import com.obtania.forummaoyt.ui.echat.TextRenderView;
import com.obtania.forummaoyt.ui.echat.TimeRenderView;
import com.obtania.forummaoyt.ui.echat.VideoRenderView;
import com.obtania.forummaoyt.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class EchatAdapter extends BaseAdapter {
    private boolean isGroup;
    private IMService imService;
    /**
     * Row model. Integer entries are creation times shown as time headers, and all other entries
     * are MessageEntity rows. Indexes in this list are the adapter positions.
     */
    private ArrayList<Object> msgObjectList = new ArrayList<>();
    private Context ctx;
    private UserEntity loginUser;
    /**
     * Login id read once at construction. Only isEmptyMsg compares senders against it;
     * getItemViewType decides row ownership from loginUser's peer id instead.
     */
    private final int myUid;
    private Logger logger = Logger.getLogger(EchatAdapter.class);
    /**
     * Contact for pid. getView looks it up again on every call and passes it to each renderer.
     */
    private UserEntity toUser;
    private int pid;
    /**
     * Set to false while a download started by downloadFile is running. Rich-text file rows ignore
     * Download clicks until it is true again, so a new download cannot start from those rows while
     * one is in flight.
     */
    private boolean isdowncompl = true;
    /**
     * Built without a Looper argument, so it delivers on the looper of the thread that creates the
     * adapter. downloadFile's OkHttp callbacks run on other threads and send what 100 for success
     * or 200 for failure here, so the toast and the list refresh happen on the owning thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // On success the list is refreshed, so file rows check again whether the local file
            // exists and switch their label to Open.
            if (msg.what == 100) {
                notifyDataSetChanged();
                Toast toast = Toast.makeText(ctx, "下载完成", Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();
            } else if (msg.what == 200) {
                Toast toast = Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();

            }
            // Returning false leaves the message unconsumed, so Handler.handleMessage also runs;
            // this anonymous Handler does not override it.
            return false;
        }
    });
    /**
     * Passed unchanged as the myPid argument of every renderer call in getView.
     */
    private int flag;

    /**
     * Needs an IMLoginManager login to be in place already, because the current login id is read
     * here. imService and loginUser arrive later through setImService.
     */
    public EchatAdapter(boolean isGroup, Context context, int pid, int flag) {
        this.isGroup = isGroup;
        this.ctx = context;
        this.pid = pid;
        this.flag = flag;
        myUid = IMLoginManager.instance().getLoginId();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up once
     * notifyDataSetChanged runs.
     */
    public ArrayList<Object> getMsgObjectList() {
        return msgObjectList;
    }

    /**
     * Replaces the backing list by reference without refreshing the view; the caller must call
     * notifyDataSetChanged.
     */
    public void setMsgObjectList(ArrayList<Object> msgObjectList) {
        this.msgObjectList = msgObjectList;
    }

    /**
     * Must be called before rows are rendered. getItemViewType reads loginUser, and getView,
     * updateItemState and the audio read listener use imService.
     */
    public void setImService(IMService imService, UserEntity loginUser) {
        this.imService = imService;
        this.loginUser = loginUser;
    }

    /**
     * A message counts as empty when it is null, or when another user sent it and its content is
     * null or zero-length; your own messages are kept even with no text. Example: with myUid 3,
     * fromId 7 and content "" give true, while fromId 3 with the same content gives false.
     */
    private boolean isEmptyMsg(MessageEntity entity) {
        if (entity == null) {
            return true;
        }
        return !(myUid == entity.getFromId())
                && !(entity.getContent() != null && entity.getContent()
                .length() > 0);
    }

    /**
     * Appends one live message at the bottom of the list and refreshes the view.
     */
    public void addItem(MessageEntity entity) {
        if (isEmptyMsg(entity)) {
            logger.e("--------Empty message, skip add to adapter-------- "
                    + entity.getFromusername());
            return;
        }
        // Display type 1 rows are text. Their gif flag is set here so getItemViewType can pick
        // either the gif row or the plain text row.
        if (entity.getDisplayType() == 1) {
            if (isMsgGif(entity)) {
                entity.setGIfEmo(true);
            } else {
                entity.setGIfEmo(false);
            }
        }

        // A time header goes before the message when the list is empty, or when the last row is a
        // MessageEntity and DateUtil.needDisplayTime accepts the gap from that row's time. If the
        // last row is itself a time header, no header is added.
        int created = entity.getCreated();
        if (getCount() > 0) {
            Object messageEntity = msgObjectList.get(getCount() - 1);
            if (messageEntity instanceof MessageEntity) {
                int lastCreateTime = ((MessageEntity) messageEntity)
                        .getCreated();
                if (DateUtil.needDisplayTime(lastCreateTime, created)) {
                    msgObjectList.add(created);
                }
            }
        } else {
            msgObjectList.add(entity.getCreated());
        }
        // 混合消息类型进行分解
        if (entity.getDisplayType() == 4) {
            // The MixMessage container never enters the list. Only its parts become rows, placed
            // after any header computed from the container's own time.
            MixMessage mixMessage = (MixMessage) entity;
            msgObjectList.addAll(mixMessage.getMsgList());
        } else {
            msgObjectList.add(entity);
        }
        // Adds the image to ImageMessage's static list, the same list that getImageList and
        // updateItemState add to.
        if (entity instanceof ImageMessage) {
            ImageMessage.addToImageMessageList((ImageMessage) entity);
        }

        notifyDataSetChanged();
    }

    /**
     * Only content wrapped in square brackets is passed to Emoparser, so plain text never reaches
     * the gif lookup. Null or empty content gives false.
     */
    private boolean isMsgGif(MessageEntity entity) {
        String content = entity.getContent();
        if (!TextUtils.isEmpty(content)) {
            if (content.startsWith("[") && content.endsWith("]")) {
                return Emoparser.getInstance(ctx).isMessageGif(
                        entity.getContent());
            }
        }
        return false;
    }

    /**
     * Returns the first message row from the top, skipping leading time headers. Returns null when
     * the list is empty or holds only headers.
     */
    public MessageEntity getTopMsgEntity() {
        if (msgObjectList.size() <= 0) {
            return null;
        }
        for (Object object : msgObjectList) {
            if (object instanceof MessageEntity) {
                return (MessageEntity) object;
            }
        }
        return null;
    }

    /**
     * Defaults to treating the batch as older history, so it is prepended.
     */
    public void loadHistoryList(List<MessageEntity> lstMsgs) {
        loadHistoryList(lstMsgs, true);

    }

    /**
     * Sorts the caller's list in place with MessageAdapter's time comparator, builds the rows in a
     * temporary list, then prepends them (isOfflineMsg true) or appends them. It never calls
     * notifyDataSetChanged, so callers must refresh afterwards.
     */
    public void loadHistoryList(List<MessageEntity> lstMsgs, boolean isOfflineMsg) {
        if (lstMsgs == null || lstMsgs.size() <= 0) {
            return;
        }
        Collections.sort(lstMsgs, new MessageAdapter.MessageTimeComparator());
        ArrayList<Object> temList = new ArrayList<>();
        // Starts at 0, so the first kept message is compared against time 0. Headers inside the
        // batch depend only on earlier messages in the same batch, not on rows already in the
        // list.
        int lastCreateTime = 0;
        for (MessageEntity messageInfo : lstMsgs) {
            if (isEmptyMsg(messageInfo)) {
                logger.e("--------Empty message, skip add to adapter 2--------"
                        + " " + messageInfo.getFromusername());
                continue;
            }
            if (messageInfo.getDisplayType() == 1) {
                if (isMsgGif(messageInfo)) {
                    messageInfo.setGIfEmo(true);
                } else {
                    messageInfo.setGIfEmo(false);
                }
            }

            int created = messageInfo.getCreated();
            if (DateUtil.needDisplayTime(lastCreateTime, created)) {
                temList.add(created);
            }
            if (messageInfo.getDisplayType() == 4) {
                MixMessage mixMessage = (MixMessage) messageInfo;
                temList.addAll(mixMessage.getMsgList());
            } else {
                temList.add(messageInfo);
            }
            // Updated only for kept messages, so skipped empty messages do not affect header
            // spacing.
            lastCreateTime = created;
        }
        if (isOfflineMsg) {
            msgObjectList.addAll(0, temList);
        } else {
            msgObjectList.addAll(temList);
        }
        // Rescans the whole list, not only the new batch, and adds every image message again.
        getImageList();

    }

    /**
     * Walks from the last row to the first and passes every ImageMessage to the static image list.
     */
    private void getImageList() {
        for (int i = msgObjectList.size() - 1; i >= 0; i--) {
            if (msgObjectList.get(i) instanceof ImageMessage) {
                ImageMessage.addToImageMessageList((ImageMessage) msgObjectList
                        .get(i));
            }
        }
    }

    /**
     * Last popup built by getPopMenu, kept so hidePopup can dismiss it.
     */
    private MessageOperatePopup currentPop;

    public void hidePopup() {
        if (currentPop != null) {
            currentPop.hidePopup();
        }
    }

    /**
     * Empties the list without notifying the view. The static image list is left untouched.
     */
    public void clearItem() {
        msgObjectList.clear();
    }

    public void updateItemState(int position, MessageEntity messageInfo) {
        // Persists the message through the database interface and redraws. The in-memory list
        // itself is not changed here.
        imService.getDbInterface().insertOrUpdateMessage(messageInfo);
        notifyDataSetChanged();
    }

    public void updateItemState(MessageEntity messageInfo) {
        // Looks for the row with the same database id and msgId, replaces it with messageInfo,
        // then redraws. The scan runs from the end down to index 1, stops at the first match, and
        // adds each ImageMessage it passes along the way to the static list.
        long id = messageInfo.getId();
        int msgId = messageInfo.getMsgId();

        for (int i = msgObjectList.size() - 1; i > 0; i--) {
            Object o = msgObjectList.get(i);
            if (o instanceof MessageEntity) {
                MessageEntity messageEntity = (MessageEntity) o;
                if (o instanceof ImageMessage) {
                    ImageMessage.addToImageMessageList((ImageMessage) o);
                }
                // getId returns a boxed value, which is unboxed here for the comparison.
                if (messageEntity.getId().longValue() == id
                        && messageEntity.getMsgId() == msgId) {
                    msgObjectList.set(i, messageInfo);
                    break;
                }
            }

        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return msgObjectList == null ? 0 : msgObjectList.size();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per RenderType constant, so every ordinal that getItemViewType returns is
        // in range for view recycling.
        return RenderType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Integer rows map to time headers. Message rows are split by display type and by whether
        // fromId equals the login user's peer id. Unlisted display types, and any exception such
        // as a null loginUser or a failed cast, yield MESSAGE_TYPE_INVALID.
        try {
            RenderType result = RenderType.MESSAGE_TYPE_INVALID;
            Object obj = msgObjectList.get(position);
            if (obj instanceof Integer) {
                result = RenderType.MESSAGE_TYPE_TIME_TITLE;
            } else if (obj instanceof MessageEntity) {
                MessageEntity messageInfo = (MessageEntity) obj;
                final boolean isMine = messageInfo.getFromId() == loginUser
                        .getPeerId();
                switch (messageInfo.getDisplayType()) {
                    case 3:
                        result = isMine ? RenderType.MESSAGE_TYPE_MINE_AUDIO
                                : RenderType.MESSAGE_TYPE_OTHER_AUDIO;
                        break;
                    case 1:// 文本包含gif
                        if (messageInfo.isGIfEmo()) {
                            result = isMine ? RenderType.MESSAGE_TYPE_MINE_GIF
                                    : RenderType.MESSAGE_TYPE_OTHER_GIF;
                        } else {
                            result = isMine ? RenderType.MESSAGE_TYPE_MINE_TETX
                                    : RenderType.MESSAGE_TYPE_OTHER_TEXT;
                        }

                        break;
                    case 2:
                        // Display type 2 is cast to ImageMessage. A gif url gets the gif image
                        // row, which getView draws with GifImageMsgRender.
                        ImageMessage imageMessage = (ImageMessage) messageInfo;
                        boolean isGif = CommonUtil.gifCheck(imageMessage.getUrl());
                        if (isGif) {
                            result = isMine ? RenderType.MESSAGE_TYPE_MINE_GIF_IMAGE
                                    : RenderType.MESSAGE_TYPE_OTHER_GIF_IMAGE;
                        } else {
                            result = isMine ? RenderType.MESSAGE_TYPE_MINE_IMAGE
                                    : RenderType.MESSAGE_TYPE_OTHER_IMAGE;
                        }
                        break;
                    // Types 4 and 6 share the red-package row, which getView draws with the text
                    // renderer.
                    case 4:
                    case 6:
                        result = isMine ? RenderType.MESSAGE_TYPE_MINE_REDPACKAGE
                                : RenderType.MESSAGE_TYPE_OTHER_REDPACKAGE;
                        break;
                    case 7:
                        // Type 7 gets a system row with no mine/other split.
                        result = RenderType.MESSAGE_TYPE_SYS_TITLE;
                        break;
                    case 9:
                        result = isMine ? RenderType.MESSAGE_TYPE_MINE_VIDEO
                                : RenderType.MESSAGE_TYPE_OTHER_VIDEO;
                        break;
                    case 8:
                        result = isMine ? RenderType.MESSAGE_TYPE_MINE_RICH
                                : RenderType.MESSAGE_TYPE_OTHER_RICH;
                        break;
                }
            }
            return result.ordinal();
        } catch (Exception e) {
            logger.e(e.getMessage());
            return RenderType.MESSAGE_TYPE_INVALID.ordinal();
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions out of range return null instead of throwing.
        if (position >= getCount() || position < 0) {
            return null;
        }
        return msgObjectList.get(position);
    }

    /**
     * 富文本类型
     */
    private View richTextMsgRender(final int position, View convertView, final ViewGroup parent, final boolean isMine, final UserEntity user, final int myPid) {
        // convertView is cast to RichTextMsgView. This relies on the list only handing back views
        // of the same view type.
        final RichTextMessage richTextMessage = (RichTextMessage) msgObjectList.get(position);
        RichTextMsgView viewTag;
        if (convertView == null) {
            viewTag = RichTextMsgView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (RichTextMsgView) convertView;
        }
        final TextView download = viewTag.getFiledownload();
        LinearLayout product = viewTag.getProductLayout();
        LinearLayout file = viewTag.getFileLayout();
        String content = richTextMessage.getContent();
        try {
            // Content is JSON carrying a subType. Only subType 2, a product that opens a link, and
            // subType 4, a file to download or open, get click handling. A parse error is printed
            // and the message is still rendered.
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("subType")){
                int subType = jsonObject.getInt("subType");
                switch (subType){
                    case 2: //产品
                        if (jsonObject.has("content")) {
                            JSONObject object = jsonObject.getJSONObject("content");
                            if (object.has("url")){
                                final String url = object.getString("url");
                                product.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An empty url makes the click do nothing. Otherwise the
                                        // url goes to PrivateActivity as the address extra,
                                        // together with an empty lable extra.
                                        if(TextUtils.isEmpty(url)){
                                            return;
                                        }
                                        logger.e(url);
                                        Intent intent = new Intent(ctx, PrivateActivity.class);
                                        intent.putExtra("address", url);
                                        intent.putExtra("lable", "");
                                        ctx.startActivity(intent);
                                    }
                                });

                            }
                        }
                        break;
                    case 4: //文件
                        if (jsonObject.has("content")) {
                            JSONObject object = jsonObject.getJSONObject("content");
                            if (object.has("url")){
                                final String url = object.getString("url");
                                final String filename = object.getString("name");
                                // The local copy sits directly in the external storage root, named
                                // after the url's last path segment; a url ending in
                                // /docs/report.pdf maps to report.pdf in that root. downloadFile
                                // derives the same name, so a finished download turns this row to
                                // Open on the next redraw.
                                String local = Environment.getExternalStorageDirectory().getAbsolutePath();
                                final File file2 = new File(local, url.substring(url.lastIndexOf("/") + 1));
                                if (file2.exists()) {
                                    download.setText("Open");
                                } else {
                                    download.setText("Download");
                                }
                                file.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The label text doubles as the row's state, so these
                                        // strings must match the ones set above.
                                        if (download.getText().equals("Download")) {
                                                // While another download is running, the click is
                                                // ignored and gives no feedback.
                                                if (isdowncompl) {
                                                    Toast toast = Toast.makeText(ctx, "正在下载...", Toast.LENGTH_SHORT);
                                                    toast.setText("正在下载...");
                                                    toast.show();
                                                    downloadFile(url,ctx);
                                                }
                                        } else if (download.getText().equals("Open")) {
                                            // Opens the file using the JSON name field as the
                                            // display name and the local absolute path.
                                            StringUtil.openFile(filename, file2.getAbsolutePath(), ctx);
                                        }
                                    }
                                });

                            }
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rendering runs after the listener setup, even when the JSON could not be read.
        viewTag.render(richTextMessage, user, ctx, loginUser, myPid);
        return viewTag;
    }

    private View timeBubbleRender(int position, View convertView, ViewGroup parent) {
        // Time rows hold a boxed Integer creation time rather than a message.
        Integer createTime = (Integer) msgObjectList.get(position);
        TimeRenderView viewTag;
        if (convertView == null) {
            viewTag = TimeRenderView.inflater(ctx, parent);
        } else {
            viewTag = (TimeRenderView) convertView;
        }
        viewTag.setTime(createTime);
        return viewTag;
    }

    private View sysRender(int position, View convertView, ViewGroup parent) {
        final SystemMessage systemMessage = (SystemMessage) msgObjectList.get(position);
        SysRenderView viewTag;
        if (convertView == null) {
            viewTag = SysRenderView.inflater(ctx, parent);
        } else {
            viewTag = (SysRenderView) convertView;
        }
        viewTag.setContent(systemMessage.getContent());
        return viewTag;
    }

    /**
     * Builds an image row. A failed send can be retried after an SD card check, tapping a sent
     * image opens the preview, load results are written back into the message, and a long press or
     * a tap on the failure icon opens the operation popup.
     */
    private View imageMsgRender(final int position, View convertView, final ViewGroup parent,
                                final boolean isMine, final UserEntity user, final int myPid) {
        final ImageMessage imageMessage = (ImageMessage) msgObjectList.get(position);
        String path = imageMessage.getPath();
        String uri = imageMessage.getUrl();
        ImageRenderView viewTag;
        if (convertView == null) {
            viewTag = ImageRenderView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (ImageRenderView) convertView;
        }
        ImageView messageImage = viewTag.getMessageImage();
        final int msgId = imageMessage.getMsgId();
        viewTag.setBtnImageListener(new ImageRenderView.BtnImageListener() {
            @Override
            public void onMsgFailure() {
                logger.e("onMsgFailure");
                // Retrying needs external storage; without it the tap does nothing. The status is
                // set to 1 before the resend, and updateItemState persists the message and
                // redraws.
                if (FileUtil.isSdCardAvailuable()) {
                    imageMessage.setStatus(1);
                    if (imService != null) {
                        imService.getMessageManager().resendMessage(
                                imageMessage);
                    }
                    updateItemState(msgId, imageMessage);
                }

            }

            @Override
            public void onMsgSuccess() {
                logger.e("onMsgSuccess");
                // The preview receives the whole message as a Serializable extra under
                // CUR_MESSAGE. ctx must be an Activity for the transition cast that follows.
                Intent intent = new Intent(ctx, PreviewMessageImagesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CUR_MESSAGE", imageMessage);
                intent.putExtras(bundle);
                ctx.startActivity(intent);
                ((Activity) ctx).overridePendingTransition(R.anim.tt_image_enter, R.anim.tt_stay);
            }
        });

        viewTag.setImageLoadListener(new ImageRenderView.ImageLoadListener() {
            @Override
            public void onLoadComplete(String saveUri) {
                // Load status 3 on success, or 4 on failure, is stored in the message, and the row
                // is swapped in by id, which redraws the list.
                imageMessage.setLoadStatus(3);
                updateItemState(imageMessage);
            }

            @Override
            public void onLoadFailed() {
                imageMessage.setLoadStatus(4);
                updateItemState(imageMessage);
            }
        });
        final View messageLayout = viewTag.getMessageLayout();
        messageImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                        imageMessage, position));
                // On a long press the popup treats the image as sending when its status is 2 or
                // its load status is 1. The failure icon always passes true.
                boolean isSending = (imageMessage.getStatus() == 2)
                        || (imageMessage.getLoadStatus() == 1);
                pop.show(messageLayout, 2, isSending, isMine);
                return true;
            }
        });
        viewTag.getMessageFailed().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                        imageMessage, position));
                boolean isSending = true;
                pop.show(messageLayout, 2, isSending, isMine);
            }
        });
        viewTag.render(imageMessage, user, ctx, loginUser, myPid);
        return viewTag;
    }

    private View GifImageMsgRender(final int position, View convertView, final ViewGroup parent,
                                   final boolean isMine, final UserEntity user, final int myPid) {
        // Gif image rows are drawn by GifImageRenderView. No preview, retry or popup action is
        // wired here.
        final ImageMessage imageMessage = (ImageMessage) msgObjectList.get(position);
        GifImageRenderView viewTag;
        if (convertView == null) {
            viewTag = GifImageRenderView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (GifImageRenderView) convertView;
        }
        viewTag.getMessageContent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        viewTag.render(imageMessage, user, ctx, loginUser, myPid);
        return viewTag;
    }

    private View audioMsgRender(final int position, View convertView, final ViewGroup parent,
                                final boolean isMine, final UserEntity user, final int myPid) {
        final AudioMessage audioMessage = (AudioMessage) msgObjectList.get(position);

        AudioRenderView viewTag;
        if (convertView == null) {
            viewTag = AudioRenderView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (AudioRenderView) convertView;
        }

        String audioUrl = audioMessage.getAudioPath();
        final View messageLayout = viewTag.getMessageLayout();
        // The long-press menu is attached only when the audio has a local path.
        if (!TextUtils.isEmpty(audioUrl)) {
            messageLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                            audioMessage, position));
                    boolean isSending = (audioMessage.getStatus() == 2);
                    // The popup gets 3 here, 2 for images and 1 for text, the same numbers as
                    // those messages' display types.
                    pop.show(messageLayout, 3, isSending, isMine);
                    return true;
                }
            });
        }

        viewTag.getMessageFailed().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                        audioMessage, position));
                boolean isSending = true;
                pop.show(messageLayout, 3, isSending, isMine);
            }
        });

        viewTag.setBtnImageListener(new AudioRenderView.BtnImageListener() {
            @Override
            public void onClickUnread() {
                logger.d("chat#audio#set audio meessage read status");
                // Tapping an unread clip marks it read with status 2 and saves it. This needs
                // imService to be set.
                audioMessage.setReadStatus(2);
                imService.getDbInterface().insertOrUpdateMessage(audioMessage);
            }

            @Override
            public void onClickReaded() {

            }
        });

        viewTag.render(audioMessage, user, ctx, loginUser, myPid);
        return viewTag;
    }

    private View videoMsgRender(final int position, View convertView,
                                final ViewGroup parent, final boolean isMine, final UserEntity user, final int myPid) {
        // Video rows only render; no click or popup handling is attached.
        final VideoMessage video = (VideoMessage) msgObjectList.get(position);

        VideoRenderView viewTag;
        if (convertView == null) {
            viewTag = VideoRenderView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (VideoRenderView) convertView;
        }
        viewTag.render(video, user, ctx, loginUser, myPid);
        return viewTag;
    }

    private View textMsgRender(final int position, View convertView, final ViewGroup parent, final boolean isMine, final UserEntity user, final int myPid) {
        // Text rows, also used for red-package types, open the operation popup from a long press
        // on the text or a tap on the failure icon. The popup is anchored to the text view.
        final TextMessage textMessage = (TextMessage) msgObjectList.get(position);
        TextRenderView viewTag;
        if (convertView == null) {
            viewTag = TextRenderView.inflater(ctx, parent, isMine);
        } else {
            viewTag = (TextRenderView) convertView;
        }

        final TextView textView = viewTag.getMessageContent();
        viewTag.getMessageFailed().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                        textMessage, position));
                boolean isSending = true;
                pop.show(textView, 1, isSending, isMine);
            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                MessageOperatePopup pop = getPopMenu(parent, new OperateItemClickListener(
                        textMessage, position));

                // Only status 2 counts as sending on a long press. The failure icon always reports
                // sending as true.
                boolean isSending = (textMessage.getStatus() == 2);
                pop.show(textView, 1, isSending, isMine);
                return true;
            }
        });
        viewTag.render(textMessage, user, ctx, loginUser, myPid);
        return viewTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The contact for pid is fetched fresh on each call. If imService is not set yet, the
            // exception lands in the catch below, which shows an error row.
            int viewType = getItemViewType(position);
            // values()[ordinal] turns getItemViewType's ordinal back into the enum constant.
            RenderType renderType = RenderType.values()[viewType];
            toUser = imService.getContactManager().findContact(pid);
            View retView = convertView;
            switch (renderType) {
                case MESSAGE_TYPE_INVALID:
                    logger.e("[fatal erro] render type:MESSAGE_TYPE_INVALID");
                    // Invalid rows always inflate a new system view and ignore convertView.
                    retView = SysRenderView.inflater(ctx, parent);
                    ((SysRenderView) retView).setContent("Unknown");
                    break;
                case MESSAGE_TYPE_TIME_TITLE:
                    retView = timeBubbleRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_MINE_TETX:
                    retView = textMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_IMAGE:
                    retView = imageMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_TEXT:
                    retView = textMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_IMAGE:
                    retView = imageMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_AUDIO:
                    retView = audioMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_AUDIO:
                    retView = audioMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_REDPACKAGE:
                    retView = textMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_REDPACKAGE:
                    retView = textMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_SYS_TITLE:
                    retView = sysRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_MINE_GIF_IMAGE:
                    retView = GifImageMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_GIF_IMAGE:
                    retView = GifImageMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_VIDEO:
                    retView = videoMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_VIDEO:
                    retView = videoMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                case MESSAGE_TYPE_MINE_RICH:
                    retView = richTextMsgRender(position, convertView, parent, true, toUser, flag);
                    break;
                case MESSAGE_TYPE_OTHER_RICH:
                    retView = richTextMsgRender(position, convertView, parent, false, toUser, flag);
                    break;
                // Constants not listed here return convertView as it was passed in.
                default:
                    break;
            }
            return retView;
        } catch (Exception e) {
            logger.e("chat#%s", e);
            e.printStackTrace();
            // 视图展现失败,在界面上显示异常
            SysRenderView tv = SysRenderView.inflater(ctx, parent);
            tv.setContent("Unknown.");
            return tv;
        }
    }

    /**
     * Gets a popup from MessageOperatePopup.instance, records it for hidePopup, and binds the
     * listener for the pressed message.
     */
    private MessageOperatePopup getPopMenu(ViewGroup parent, MessageOperatePopup.OnItemClickListener listener) {
        MessageOperatePopup pop = MessageOperatePopup.instance(ctx, parent);
        this.currentPop = pop;
        pop.setOnItemClickListener(listener);
        return pop;
    }

    /**
     * Captures the message, its display type and its row position when the popup is opened.
     * onResendClick later removes the row at that captured position.
     */
    private class OperateItemClickListener implements MessageOperatePopup.OnItemClickListener {

        private MessageEntity mMsgInfo;
        private int mType;// 消息类型
        private int mPosition;// 消息位置

        public OperateItemClickListener(MessageEntity msgInfo, int pos) {
            mMsgInfo = msgInfo;
            mType = msgInfo.getDisplayType();
            mPosition = pos;
        }

        @Override
        public void onCopyClick() {
            try {
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw content as plain text under the label data. Clipboard errors are
                // only logged.
                ClipData clip = ClipData.newPlainText("data", mMsgInfo.getContent());
                clipboard.setPrimaryClip(clip);
            } catch (Exception e) {
                logger.e(e.getMessage());
            }
        }

        @Override
        public void onResendClick() {

            try {
                // Resend guards: audio must carry at least 4 bytes of send content, and an image
                // must have a local path, otherwise nothing happens. Other types resend without
                // checks.
                if (mType == 3 || mType == 1) {
                    if (mMsgInfo.getDisplayType() == 3) {
                        byte[] mBytes = mMsgInfo.getSendContent();
                        if (mBytes.length < 4) {
                            return;
                        }
                    }
                } else if (mType == 2) {
                    String path = ((ImageMessage) mMsgInfo).getPath();
                    if (TextUtils.isEmpty(path)) {
                        return;
                    }
                }

                // The message moves to the bottom. Its status is set to 1, its old row is removed,
                // and addItem re-adds it, possibly with a new time header, and redraws. Only then
                // does the service send it again.
                mMsgInfo.setStatus(1);
                msgObjectList.remove(mPosition);
                addItem(mMsgInfo);// 设置时间,并且会显示
                if (imService != null) {
                    imService.getMessageManager().resendMessage(mMsgInfo);
                }
            } catch (Exception e) {
                logger.e("chat#exception:" + e.toString());
            }
        }

        @Override
        public void onSpeakerClick() {
            AudioPlayerHandler audioHandler = AudioPlayerHandler.getInstance();
            // Any mode other than MODE_NORMAL, not only MODE_IN_CALL, switches back to
            // MODE_NORMAL.
            int audioMode = audioHandler.getAudioMode(ctx);
            if (audioMode == AudioManager.MODE_NORMAL) {
                audioHandler.setAudioMode(AudioManager.MODE_IN_CALL, ctx);//听筒模式
            } else {
                audioHandler.setAudioMode(AudioManager.MODE_NORMAL, ctx);//扬声器模式

            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever rows are prepended.
        return position;
    }

    /**
     * Orders by creation time ascending and breaks ties by msgId ascending. Example: two messages
     * created at 100 with msgId 5 and 7 compare as 5 - 7 = -2, so msgId 5 sorts first.
     */
    public static class MessageTimeComparator implements Comparator<MessageEntity> {

        @Override
        public int compare(MessageEntity entity1, MessageEntity entity2) {
            if (entity1.getCreated() == entity2.getCreated()) {
                return entity1.getMsgId() - entity2.getMsgId();
            } else {
                return entity1.getCreated() - entity2.getCreated();
            }
        }
    }

    /**
     * Marks a download as running, then starts an asynchronous GET on a new OkHttpClient and
     * streams the body into the external storage root under the url's last path segment. Results
     * reach the handler's thread only through mHandler: 100 after a successful write, and 200 on a
     * network failure, a non-success response or a write error.
     */
    private void downloadFile(final String url,Context mcontext) {
        isdowncompl = false;
        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                isdowncompl = true;
                mHandler.sendEmptyMessage(200);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;
                File target = null;
                try {
                    // A non-success status writes nothing and reports failure. The finally block
                    // still closes the body.
                    if (!response.isSuccessful()) {
                        isdowncompl = true;
                        mHandler.sendEmptyMessage(200);
                        return;
                    }
                    String local = Environment.getExternalStorageDirectory().getAbsolutePath();
                    target = new File(local, url.substring(url.lastIndexOf("/") + 1));
                    // Opening the sink on the file truncates any existing file with that name.
                    sink = Okio.buffer(Okio.sink(target));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // The success signal is sent from a new short-lived thread; mHandler still
                    // delivers it on its own looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isdowncompl = true;
                            mHandler.sendEmptyMessage(100);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    isdowncompl = true;
                    logger.e("download exception by " + e.getMessage());
                    // A partly written file is deleted so the row does not switch to Open for an
                    // incomplete copy.
                    if (target != null) {
                        target.delete();
                    }
                    mHandler.sendEmptyMessage(200);
                } finally {
                    // Resets the flag on every exit path and closes the response body even if
                    // closing the sink throws.
                    isdowncompl = true;
                    try {
                        if (sink != null) {
                            sink.close();
                        }
                    } finally {
                        response.body().close();
                    }
                }
            }
        });
    }
}
