/*
 * Runs the host side of a live room: camera preview and streaming go through a LivePushTX pusher,
 * and room commands go over a WebSocket IM channel whose replies and broadcasts are dispatched by
 * command number in initIM. There are two modes, chosen by whether cycleRecordInfoBean holds a
 * valid record: live mode streams the camera, and record-push mode plays back an earlier recording
 * through a V2TXLivePlayer on the same preview surface. onPusherReady starts IM, the join reply
 * fills in the room, and an unfinished record push can be restored from a SharedPreferences cache.
 * Starting a push validates the title and host name, sends the start command and runs a
 * five-second countdown. When the countdown ends, either the base push or the playback starts.
 * Flags such as isPushCanceled, updateTimeIsStartPush and temporaryDisableSendNotifyStopPushCmd
 * link each outgoing command to the handling of its later reply.
 */
package com.obtania.forummaoyt.live;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.chat.ChatInputView;
import com.obtania.forummaoyt.live.chat.ChatListView;
import com.obtania.forummaoyt.live.chat.ChatMessageBean;
import com.obtania.forummaoyt.live.chat.im.ILiveIM;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.live.chat.im.IMRequest;
import com.obtania.forummaoyt.live.chat.im.IMResponse;
import com.obtania.forummaoyt.live.chat.im.WebSocketIM;
import com.obtania.forummaoyt.live.core.VPush;
import com.obtania.forummaoyt.live.extend.BaseLivePushActivity;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.live.other.LiveCycleRecordInfo;
import com.obtania.forummaoyt.live.other.LiveDialog;
import com.obtania.forummaoyt.live.other.LiveHistoryActivity;
import com.obtania.forummaoyt.live.other.LiveHistoryBean;
import com.obtania.forummaoyt.live.other.LiveIntroduceActivity;
import com.obtania.forummaoyt.live.other.LiveProductBean;
import com.obtania.forummaoyt.live.other.LiveProductGroupBean;
import com.obtania.forummaoyt.live.other.LiveProductListActivity;
import com.obtania.forummaoyt.live.ppt.BottomSheetMenuForPPT;
import com.obtania.forummaoyt.live.ppt.DocCloseView;
import com.obtania.forummaoyt.live.ppt.DocView;
import com.obtania.forummaoyt.live.sticker.StickerOperationPanel;
import com.obtania.forummaoyt.live.tools.LiveMoreFuncDialog;
import com.obtania.forummaoyt.live.tools.VideoProcessor;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BottomSheetMenu;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity;
import com.obtania.forummaoyt.meet.other.AnimateUtils;
import com.obtania.forummaoyt.meet.other.NetUtils;
import com.obtania.forummaoyt.util.PathUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.live2.impl.V2TXLivePlayerImpl;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on BaseLivePushActivity's hooks (createPush, onPusherReady, onPushStart, onPushEnd,
 * onTick, onSnapshot, the camera-switch and network callbacks). It receives EventBus events
 * through the public onEvent overloads, which relay requests from the history, introduce and
 * product screens to the IM channel.
 */
public class LivePushActivityWithTX extends BaseLivePushActivity {

    /**
     * SharedPreferences key for the host display name; read by getRoomHostName and written by
     * saveRoomHostName from onClickPush and from a successful rename reply.
     */
    private static final String KEY_ROOM_HOST_NAME = "roomHostName";
    /**
     * Length of the start countdown in seconds; countDownRunnable also resets countDown to this
     * value when a countdown finishes.
     */
    private static final int COUNT_TIME = 5;
    private View switch2LiveMode;
    private View historyEntryBtn, recordPushBtn, rotateBtn, chatBtn, extendFuncPanel;
    private TextSwitcher textSwitcher;
    private Switch useRecordSwitch;
    private ImageView avatarView, avatarViewInPushing, recordCoverImage;
    private View muteIndicator;
    private EditText liveRoomEdit, managerEdit;
    private TextView avatarStateView, netStateView, recordBtn, recordDurationView, onlineWatchCountView, countDownTimeView, showSelectProductCountView;
    private View beautyBtn, mirrorBtn, moreBtn, editRoot, livePushPrepareRoot, bottomPanel, pushInfoDisplayRoot, fullMask;
    private ChatInputView chatInputView;
    private ChatListView mChatListView;
    private ILiveIM mIMInstance;
    private LivePushTX livePushTX;
    private LoginUCResponse.Bean ucInfo = null;
    /**
     * needRetryCamera is set when the camera fails while the activity is stopped and is consumed
     * in onResume; isBackgroundRunning is true between onStop and onResume.
     */
    private boolean needRetryCamera = false, isBackgroundRunning = false;
    /**
     * Timer started in onStop that stops the push after five minutes in the background; every path
     * through cancelTimer clears it, including onResume.
     */
    private Timer backgroundPushTimer;
    private Dialog confirmExitDocDialog = null;
    /**
     * True from the start of an avatar upload until the upload fails or the modify-avatar reply
     * arrives; while it is set, chooseAvatar does nothing.
     */
    private boolean uploadingAvatar = false;
    /**
     * Last avatar URL the server confirmed. It is shown again when an upload or modify fails, and
     * it is the fallback path when a picker result carries no usable URI.
     */
    private String previousAvatarUrl = "";
    /**
     * Orientation flag flipped by rotateScreen. It is sent in the start-live command, passed to
     * the pusher, and decides how the sticker canvas is fitted in onResolutionChanged.
     */
    private boolean isLandscape = false;
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load, used later to play, stop and unload the two countdown
     * tones.
     */
    private int soundCountDown, soundStart;
    private SurfaceView txPreviewView;
    /**
     * Set when a start or stop record command is sent and cleared by its reply, so repeated taps
     * on the record controls are ignored while a command is pending.
     */
    private boolean isRecordCmdBusy = false;
    /**
     * Set after a successful stop-record reply, so the record button only shows a tip for the rest
     * of the push; onPushEnd and onRecordPushEnd reset it.
     */
    private boolean alreadyRecord = false;
    private Dialog alreadyRecordTipDialog = null;
    private Dialog confirmStopRecordDialog = null;
    /**
     * Reference time for the record duration label. It is taken at push start when the sync-record
     * switch is on, and at the start-record reply otherwise.
     */
    private long recordStartTime = 0;
    /**
     * Player for record-push mode, created lazily in playRecordPushUrl; it renders into the camera
     * preview surface and is muted while the activity is stopped.
     */
    private V2TXLivePlayerImpl mLivePlayer = null;
    private Dialog tipPlayRecordErrorDialog = null;
    /**
     * Playback URL for record-push mode, taken from the "pullFLV" field of the join reply and of
     * the start-push reply.
     */
    private String pullHLS = "";
    private Dialog tipRecordErrorWhenStartPushDialog = null;
    /**
     * Set when the host cancels during the countdown or playback fails. The next stop-push reply
     * or broadcast then skips stopping and clearing state, and resets this flag.
     */
    private boolean isPushCanceled = false;
    /**
     * A non-null, valid value means record-push mode (see isRecordPushMode); it is cleared
     * whenever the activity returns to live mode or the server ends the session.
     */
    private LiveCycleRecordInfo cycleRecordInfoBean = null;
    /**
     * Remembers the load-more flag of the last history request so that onGetHistoryResponse can
     * pass it back, because the reply itself does not carry it.
     */
    private boolean isLoadMoreHistory = false;
    private Dialog roomInfoErrorDialog = null;
    /**
     * The beauty, mirror and mute flags hold the host's choices; extendFuncEnable(true) applies
     * them to the pusher again after record-push mode has forced them off.
     */
    private boolean isBeautyConfigEnabled = false;
    private boolean isMirrorConfigEnabled = true;
    private boolean isMuteConfigEnabled = false;
    /**
     * Set on IM disconnect and cleared on connect; onRecordPushEnd keeps the cached record info
     * while it is set, so a rejoin can restore the record push.
     */
    private boolean isNetProblem = false;
    /**
     * True only around the stopPush call in onIMBroadcastStopPush, so that a stop started by the
     * server does not send its own stop command back.
     */
    private boolean temporaryDisableSendNotifyStopPushCmd = false;
    private BottomSheetMenuForPPT docEnterDialog;


    @Override
    protected VPush createPush(Context context) {
        livePushTX = new LivePushTX();
        livePushTX.setLocalPreview(txPreviewView);
        return livePushTX;
    }

    @Override
    protected void onCameraError(int error, String msg) {
        printe("---Push camera error--- " + msg);
        if (isBackgroundRunning) {
            needRetryCamera = true;
        } else {
            showRetryDialog(() -> livePushTX.setCameraEnable(true), getResources().getString(R.string.live_camera_error), true);
        }
    }

    /**
     * Safe to call with no timer; nulling the field lets onStop and the timer task tell whether a
     * background stop is still pending.
     */
    private void cancelTimer() {
        if (backgroundPushTimer != null) {
            backgroundPushTimer.cancel();
        }
        backgroundPushTimer = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        needRetryCamera = false;
        isBackgroundRunning = true;
        boolean pushing = isPushing();
        if (pushing || (!isRecordPushMode() && countDownTimeView.getVisibility() == View.VISIBLE)) {
            cancelTimer();
            backgroundPushTimer = new Timer();
            // The task runs on the Timer's own thread after 5 * 60 * 1000 = 300000 ms and only
            // stops the push if one is still running at that moment.
            backgroundPushTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    backgroundPushTimer = null;
                    if (isPushing()) {
                        stopPush();
                    }
                }
            }, 5 * 60 * 1000);
        }
        // isPlaying returns an int here; 1 means playback is running, and only then is the record
        // stream muted while the activity is hidden.
        if (mLivePlayer != null && 1 == mLivePlayer.isPlaying()) {
            mLivePlayer.setPlayoutVolume(0);
        }
    }

    @Override
    public void onResume() {
        // The pending background stop is cancelled before super.onResume, so returning within five
        // minutes keeps the push alive.
        cancelTimer();
        super.onResume();
        isBackgroundRunning = false;
        if (mLivePlayer != null) {
            mLivePlayer.setPlayoutVolume(100);
        }
        // Camera recovery after a background error applies only in live mode. switchCamera is
        // called with the current facing flag twice, 500 ms and then another 1000 ms later, behind
        // a loading indicator.
        if (needRetryCamera && !isRecordPushMode()) {
            needRetryCamera = false;
            showLoading();
            postDelay(() -> {
                livePushTX.switchCamera(livePushTX.isFrontCamera());
                postDelay(() -> {
                    livePushTX.switchCamera(livePushTX.isFrontCamera());
                    dismissLoading();
                }, 1000);
            }, 500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pushBean == null || !pushBean.isValid()) {
            return;
        }
        if (pushBean.tag instanceof LoginUCResponse.Bean) {
            ucInfo = (LoginUCResponse.Bean) pushBean.tag;
        }
        if (null == ucInfo || !ucInfo.isOK() || ucInfo.getRoomId() <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        setStatusBarColor(Color.BLACK);
        txPreviewView = findViewById(R.id.preview_view);
        mChatListView = findViewById(R.id.message_list);
        initInputView();
        // History loading from the chat list is not used here, so the callback is empty.
        mChatListView.setOnLoadHistoryCallback(chatMessageBean -> { });
        // A tap on the chat list closes the soft keyboard if it is open.
        mChatListView.setOnViewClickListener(v -> {
            if (isKeyboardShown) {
                isKeyboardShown = false;
                hideIMM();
            }
        });
        initOther();
        initSoundPool();
    }

    /**
     * Binds the views and attaches one shared ClickListener that dispatches by view id. It also
     * wires the title and host-name editors, the sticker panel and the document viewer to the
     * pusher.
     */
    private void initOther() {
        bottomPanel = findViewById(R.id.bottom_panel);
        countDownTimeView = findViewById(R.id.count_down_time);
        showSelectProductCountView = findViewById(R.id.product_count);

        ClickListener clickListener = new ClickListener();

        bottomPanel.findViewById(R.id.product).setOnClickListener(clickListener);
        bottomPanel.findViewById(R.id.introduce).setOnClickListener(clickListener);
        chatBtn = bottomPanel.findViewById(R.id.open_input);
        chatBtn.setOnClickListener(clickListener);
        rotateBtn = bottomPanel.findViewById(R.id.rotate_screen);
        rotateBtn.setOnClickListener(clickListener);
        historyEntryBtn = bottomPanel.findViewById(R.id.history);
        historyEntryBtn.setOnClickListener(clickListener);
        recordBtn = bottomPanel.findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(clickListener);

        recordPushBtn = findViewById(R.id.record_push_btn);
        recordPushBtn.setOnClickListener(clickListener);
        switch2LiveMode = findViewById(R.id.switch_2_live_mode);
        switch2LiveMode.setOnClickListener(clickListener);

        moreBtn = bottomPanel.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(clickListener);

        netStateView = findViewById(R.id.connect_indicator);
        fullMask = findViewById(R.id.full_mask);
        fullMask.setOnClickListener(clickListener);
        pushInfoDisplayRoot = findViewById(R.id.push_info_display_root);

        textSwitcher = pushInfoDisplayRoot.findViewById(R.id.text_switcher);
        textSwitcher.setFactory(LivePushActivityWithTX.this::createSwitcherTextView);
        muteIndicator = pushInfoDisplayRoot.findViewById(R.id.mute_indicator);

        livePushPrepareRoot = findViewById(R.id.live_push_prepare_root);
        editRoot = findViewById(R.id.edit_root);
        View avatarRoot = editRoot.findViewById(R.id.avatar_root);
        avatarRoot.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Clips the avatar container to a rounded rectangle with a 35 dp corner radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(35));
            }
        });
        avatarRoot.setClipToOutline(true);
        avatarRoot.setOnClickListener(clickListener);
        avatarView = avatarRoot.findViewById(R.id.avatar_edit);
        avatarStateView = avatarRoot.findViewById(R.id.avatar_state);
        avatarView.setOnClickListener(clickListener);
        liveRoomEdit = editRoot.findViewById(R.id.input_live_name);
        managerEdit = editRoot.findViewById(R.id.input_live_manager_name);
        useRecordSwitch = editRoot.findViewById(R.id.sync_record);
        livePushPrepareRoot.findViewById(R.id.exit_push_page).setOnClickListener(clickListener);
        // Only editor action id 2 submits the new title. Any other action returns false so the
        // editor's default handling runs.
        liveRoomEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (2 == actionId) {
                modifyRoomTitle(liveRoomEdit.getText().toString());
                hideIMM();
                liveRoomEdit.clearFocus();
                return true;
            }
            return false;
        });
        // The host name field starts with the last saved name, or stays empty when none is stored.
        managerEdit.setText(getRoomHostName());
        managerEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (2 == actionId) {
                modifyRoomHostName(managerEdit.getText().toString());
                hideIMM();
                managerEdit.clearFocus();
                return true;
            }
            return false;
        });

        avatarViewInPushing = pushInfoDisplayRoot.findViewById(R.id.title_icon);
        onlineWatchCountView = findViewById(R.id.some_num);

        recordDurationView = findViewById(R.id.record_duration);
        recordDurationView.setOnClickListener(clickListener);
        recordCoverImage = findViewById(R.id.record_cover);

        // Suffixes that updateLikeCount and updateWatchCount append to the numbers shown in the
        // text switcher.
        likeStr = getResources().getString(R.string.live_str_like_count);
        watchStr = getResources().getString(R.string.live_str_watch_count);

        extendFuncPanel = findViewById(R.id.extend_func_panel);
        beautyBtn = extendFuncPanel.findViewById(R.id.beauty_switcher);
        beautyBtn.setOnClickListener(clickListener);
        mirrorBtn = extendFuncPanel.findViewById(R.id.mirror);
        // The mirror button starts in the activated state because isMirrorConfigEnabled defaults
        // to true.
        mirrorBtn.setActivated(isMirrorConfigEnabled);
        mirrorBtn.setOnClickListener(clickListener);

        initListenKeyboard();

        stickerOperationPanel = findViewById(R.id.sticker_panel);
        // The sticker panel stays hidden until switch2StickerMode shows it.
        stickerOperationPanel.dismiss();
        stickerOperationPanel.setOnEditConfirmListener(new StickerOperationPanel.OnEditConfirmListener() {
            @Override
            public void onConfirm() {
                exitStickerMode();
            }

            @Override
            public void onCancel() {
                exitStickerMode();
            }

            @Override
            public void onStickerReadyChanged(boolean ready) {
                if (livePushTX != null) {
                    livePushTX.setEnableTextureImage(ready);
                }
            }

            @Override
            public void updateStickerBitmap(Bitmap bitmap, boolean hasText, boolean hasImage) {
                LivePushActivityWithTX.this.hasText = hasText;
                LivePushActivityWithTX.this.hasImage = hasImage;
                if (livePushTX != null) {
                    livePushTX.updateImageTexture(bitmap);
                }
            }
        });
        closeDoc = findViewById(R.id.close_doc);
        initCloseDocView();
        mDocView = findViewById(R.id.doc_viewer);
        // Links the chat list's scrolling to the document view.
        mChatListView.setLinkScrollView(mDocView);
        mDocView.setDocListener(new DocView.DocListener() {
            @Override
            public void onOpen() {
                dismissLoading();
                if (livePushTX != null) {
                    livePushTX.setEnableTextureImage(true);
                    livePushTX.setEnablePictureInPictureMode(true, isLandscape);
                }
                closeDoc.setVisibility(View.VISIBLE);
                rotateBtn.setEnabled(false);
            }

            @Override
            public Surface getSurface() {
                return livePushTX != null ? livePushTX.getSurface() : null;
            }

            @Override
            public void onClose() {
                dismissLoading();
                hasDoc = false;
                hasDocImage = false;
                ChatListView.setDisableChatListTouchEvent(false);
                if (livePushTX != null) {
                    livePushTX.setEnablePictureInPictureMode(false, isLandscape);
                    livePushTX.setEnableTextureImage(false);
                }
                closeDoc.setVisibility(View.GONE);
                rotateBtn.setEnabled(true);
            }

            @Override
            public void onError(String err) {
                printe("---onError---: " + err);
                dismissLoading();
                toast(err);
            }
        });
    }

    @Override
    protected void onDestroy() {
        isBackgroundRunning = false;
        selectedProductIds.clear();
        tempSelectedProductIds.clear();
        if (cycleRecordInfoBean != null) {
            cycleRecordInfoBean.clear();
        }
        cycleRecordInfoBean = null;
        if (tipPlayRecordErrorDialog != null) {
            tipPlayRecordErrorDialog.dismiss();
        }
        tipPlayRecordErrorDialog = null;
        if (tipRecordErrorWhenStartPushDialog != null) {
            tipRecordErrorWhenStartPushDialog.dismiss();
        }
        tipRecordErrorWhenStartPushDialog = null;
        if (moreFuncDialog != null) {
            moreFuncDialog.dismiss();
        }
        moreFuncDialog = null;
        if (stickerEnterDialog != null) {
            stickerEnterDialog.dismiss();
        }
        stickerEnterDialog = null;
        if (stickerOperationPanel != null) {
            stickerOperationPanel.release();
        }
        if (docEnterDialog != null) {
            docEnterDialog.dismiss();
        }
        docEnterDialog = null;
        if (mDocView != null) {
            mDocView.release();
        }
        if (closeDoc != null) {
            closeDoc.release();
        }
        if (confirmExitDocDialog != null) {
            confirmExitDocDialog.dismiss();
        }
        confirmExitDocDialog = null;
        if (permissionCameraDialog != null) {
            permissionCameraDialog.dismiss();
        }
        permissionCameraDialog = null;
        if (permissionGalleryDialog != null) {
            permissionGalleryDialog.dismiss();
        }
        permissionGalleryDialog = null;
        if (confirmStopRecordDialog != null) {
            confirmStopRecordDialog.dismiss();
        }
        confirmStopRecordDialog = null;
        if (alreadyRecordTipDialog != null) {
            alreadyRecordTipDialog.dismiss();
        }
        alreadyRecordTipDialog = null;
        if (startPushErrorDialog != null) {
            startPushErrorDialog.dismiss();
        }
        startPushErrorDialog = null;
        if (roomInfoErrorDialog != null) {
            roomInfoErrorDialog.dismiss();
        }
        roomInfoErrorDialog = null;
        if (picSourceChooseDialog != null) {
            picSourceChooseDialog.dismiss();
        }
        picSourceChooseDialog = null;
        // Removes a pending countdown tick so it cannot run after the activity is gone.
        removeRunnable(countDownRunnable);
        cancelReconnect();
        cancelNetStateAnim();
        cancelTimer();
        if (mLivePlayer != null) {
            mLivePlayer.stopPlay();
        }
        mLivePlayer = null;
        if (mIMInstance != null) {
            mIMInstance.release();
        }
        releaseSoundPool();
        clearRootViewListener();
        super.onDestroy();
    }

    private void showPPTEntry() {
        showDocEntryDialog();
    }

    /**
     * Dragging the close handle moves the picture-in-picture image. Positions are sent as
     * fractions of the preview size, so x = 270 on a 1080-pixel-wide preview becomes 0.25. Tapping
     * close asks for confirmation first.
     */
    private void initCloseDocView() {
        closeDoc.setEventListener(new DocCloseView.EventListener() {
            @Override
            public void onPositionChanged(float x, float y) {
                if (livePushTX != null) {
                    float rx = x / txPreviewView.getWidth();
                    float ry = y / txPreviewView.getHeight();
                    livePushTX.updatePicturePosition(rx, ry);
                }
            }

            @Override
            public void onClickClose() {
                if (confirmExitDocDialog == null) {
                    // The confirm dialog is built once and reused; its neutral button closes the
                    // document through the DocListener.onClose path.
                    confirmExitDocDialog = new LiveDialog(LivePushActivityWithTX.this).setTitle(R.string.live_confirm_exit_ppt)
                            .setNeutralButton(R.string.live_finish_show_ppt, (dialog12, which) -> mDocView.close())
                            .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                            })
                            .create();
                }
                confirmExitDocDialog.show();
            }
        });
    }

    /**
     * The menu is built once. Item 0 opens the document chooser with request 6000, item 1 picks an
     * image with request 6001, and the confirm button closes the current document.
     * onActivityResult handles both request codes.
     */
    private void showDocEntryDialog() {
        if (docEnterDialog == null) {
            docEnterDialog = new BottomSheetMenuForPPT(this);
            docEnterDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<CharSequence>() {
                @Override
                public void onMenuItemClick(int index, CharSequence item) {
                    switch (index) {
                        case 0: {
                            if (!mDocView.openDocumentChooser(LivePushActivityWithTX.this, 6000)) {
                                toast(R.string.op_failed);
                            }
                            break;
                        }
                        case 1: {
                            chooseFromGallery(6001);
                            break;
                        }
                    }
                }

                @Override
                public void onCancelClick(View v) {

                }

                @Override
                public void onConfirmClick(View v) {
                    mDocView.close();
                }
            });
        }
        String btn1;
        String btn2;
        // The labels depend on what is showing. With a document, they offer to modify it or switch
        // to an image; with an image, to switch to a document or modify the image; with neither,
        // to add one.
        if (hasDoc) {
            btn1 = getResources().getString(R.string.live_more_modify_ppt);
            btn2 = getResources().getString(R.string.live_more_switch_to_ppt_image);
        } else if (hasDocImage) {
            btn1 = getResources().getString(R.string.live_more_switch_to_ppt);
            btn2 = getResources().getString(R.string.live_more_modify_ppt_image);
        } else {
            btn1 = getResources().getString(R.string.live_more_add_ppt);
            btn2 = getResources().getString(R.string.live_more_add_ppt_image);
        }

        // The first item has two lines: the label, then a tip in grey at 12 dp. For a 4-character
        // label the spans cover index 5 (just past the newline) to the end of the string.
        SpannableString btn1Str = new SpannableString(btn1 + "\n" + getResources().getString(R.string.live_more_add_ppt_tip));
        int spanStart = btn1.length() + 1;
        int spanEnd = btn1Str.length();
        btn1Str.setSpan(new ForegroundColorSpan(0xFF727272), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn1Str.setSpan(new AbsoluteSizeSpan(12, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        docEnterDialog.setMenuItem(new CharSequence[]{btn1Str, btn2});
        // Marks the menu as having something showing when either a document or a document image is
        // open.
        docEnterDialog.setPPTShowing(hasDoc || hasDocImage);
        docEnterDialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (closeDoc != null && closeDoc.getVisibility() == View.VISIBLE) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    float x = ev.getX();
                    float y = ev.getY();
                    float x1 = closeDoc.getX();
                    float y1 = closeDoc.getY();
                    // The bounds test is strict, so a touch exactly on the handle's edge counts as
                    // outside.
                    boolean disableChatList = x > x1 && x < x1 + closeDoc.getWidth() && y > y1 && y < y1 + closeDoc.getHeight();
                    ChatListView.setDisableChatListTouchEvent(disableChatList);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ChatListView.setDisableChatListTouchEvent(false);
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private BottomSheetMenu<String> stickerEnterDialog;
    private StickerOperationPanel stickerOperationPanel;
    private boolean hasDoc, hasDocImage;
    private DocView mDocView;
    private DocCloseView closeDoc;

    /**
     * Hides the prepare form and the extra-function panel so the sticker editor has the screen.
     */
    private void switch2StickerMode() {
        livePushPrepareRoot.setVisibility(View.GONE);
        extendFuncPanel.setVisibility(View.GONE);
        stickerOperationPanel.show();
    }

    /**
     * The prepare form comes back only when no push is running, because during a push it stays
     * hidden.
     */
    private void exitStickerMode() {
        stickerOperationPanel.dismiss();
        extendFuncPanel.setVisibility(View.VISIBLE);
        if (!isPushing()) {
            livePushPrepareRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (stickerOperationPanel.isShowing()) {
            cancelSticker();
            return;
        }
        if (countDownTimeView.getVisibility() == View.VISIBLE) {
            // A countdown cancel has already sent the start command, so the activity tells the
            // server to stop and drops the cached record info. isPushCanceled makes the resulting
            // stop reply skip clearing state a second time.
            isPushCanceled = true;
            cancelTimer();
            removeRunnable(countDownRunnable);
            countDownTimeView.setVisibility(View.GONE);
            switch2PrepareState();
            toast(R.string.live_str_cancel_push);
            notifyServerStopPush();
            clearCacheRecordPushCycleInfo();
            return;
        }
        if (chatInputView.getVisibility() == View.VISIBLE) {
            showInputView(false);
            return;
        }
        super.onBackPressed();
    }

    private void cancelSticker() {
        stickerOperationPanel.cancel();
    }

    /**
     * The pusher reports changes in frame size, surface and picture-in-picture placement through
     * these callbacks. Each one posts its work so that the view changes run through the activity's
     * handler.
     */
    private VideoProcessor.OnDataChangedListener createVideoDataListener() {
        return new VideoProcessor.OnDataChangedListener() {
            @Override
            public void onResolutionChanged(int width, int height) {
                post(() -> {
                    if (mDocView != null) {
                        mDocView.onSurfaceSizeChanged(width, height);
                    }
                    float previewViewWidth = txPreviewView.getWidth();
                    float previewViewHeight = txPreviewView.getHeight();
                    // The sticker canvas is sized to fit the video inside the preview. In
                    // landscape, the preview width is kept; a width of 1080 with a 1280x720 frame
                    // gives factor 0.84375 and height 607.5. In portrait, the height is kept; a
                    // height of 1920 with 720x1280 gives factor 1.5 and width 1080.
                    if (isLandscape) {
                        float factor = previewViewWidth / (float) width;
                        float canvasHeight = factor * (float) height;
                        stickerOperationPanel.setStickerCanvasSize(previewViewWidth, canvasHeight);
                    } else {
                        float factor = previewViewHeight / (float) height;
                        float canvasWidth = factor * (float) width;
                        stickerOperationPanel.setStickerCanvasSize(canvasWidth, previewViewHeight);
                    }
                });
            }

            @Override
            public void onSurfaceChanged(Surface surface) {
                post(() -> {
                    if (mDocView != null) {
                        mDocView.onSurfaceChanged(surface);
                    }
                });
            }

            @Override
            public void onPictureChanged(float sizeFactor, float ratio, float xFactor, float YFactor) {
                post(() -> {
                    if (closeDoc != null) {
                        float previewViewWidth = txPreviewView.getWidth();
                        float w = previewViewWidth * sizeFactor;
                        ViewGroup.LayoutParams layoutParams = closeDoc.getLayoutParams();
                        layoutParams.width = (int) w;
                        layoutParams.height = (int) (w / ratio);
                        closeDoc.setLayoutParams(layoutParams);
                        float previewViewHeight = txPreviewView.getHeight();
                        // Tells the handle the container size so its drag can be measured against
                        // the preview.
                        closeDoc.updateContainerSize((int) previewViewWidth, (int) previewViewHeight);
                        closeDoc.setX(previewViewWidth * xFactor);
                        closeDoc.setY(previewViewHeight * YFactor);
                    }
                });
            }
        };
    }

    private boolean hasText;
    private boolean hasImage;
    private LiveMoreFuncDialog moreFuncDialog;

    /**
     * The menu is built once. Item 0 enters sticker mode and adds a text sticker; item 1 picks an
     * image with request 5000, which onActivityResult turns into an image sticker.
     */
    private void showStickerEntryDialog() {
        if (stickerEnterDialog == null) {
            stickerEnterDialog = new BottomSheetMenu<>(this);
            stickerEnterDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<String>() {
                @Override
                public void onMenuItemClick(int index, String item) {
                    switch (index) {
                        case 0: {
                            switch2StickerMode();
                            stickerOperationPanel.addText();
                            break;
                        }
                        case 1: {
                            chooseFromGallery(5000);
                            break;
                        }
                    }
                }

                @Override
                public void onCancelClick(View v) {

                }

                @Override
                public void onConfirmClick(View v) {

                }
            });
        }
        String[] stickerTypes = new String[2];
        // Each label switches between add and modify depending on whether that kind of sticker
        // exists.
        stickerTypes[0] = getResources().getString(hasText ? R.string.live_more_modify_text_sticker : R.string.live_more_add_text_sticker);
        stickerTypes[1] = getResources().getString(hasImage ? R.string.live_more_modify_image_sticker : R.string.live_more_add_image_sticker);
        stickerEnterDialog.setMenuItem(stickerTypes);
        stickerEnterDialog.show();
    }

    /**
     * The menu is rebuilt on every show so labels and enabled states match the current flags. Item
     * ids 0 to 5 are matched by bean id, not by position.
     */
    private void showMore() {
        if (moreFuncDialog == null) {
            moreFuncDialog = new LiveMoreFuncDialog(this);
            moreFuncDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<LiveMoreFuncDialog.LiveMoreFuncBean>() {
                @Override
                public void onMenuItemClick(int index, LiveMoreFuncDialog.LiveMoreFuncBean item) {
                    switch (item.id) {
                        case 0: {
                            switchCamera.performClick();
                            break;
                        }
                        case 1: {
                            toggleMute();
                            // Toggle items update their own entry and leave the dialog open, so
                            // several settings can be changed in a row.
                            moreFuncDialog.update(item.id, isMuteConfigEnabled, true);
                            break;
                        }
                        case 2: {
                            toggleBeauty();
                            moreFuncDialog.update(item.id, isBeautyConfigEnabled, true);
                            break;
                        }
                        case 3: {
                            toggleMirror();
                            moreFuncDialog.update(item.id, isMirrorConfigEnabled, true);
                            break;
                        }
                        case 4: {
                            // The sticker and document entries close this dialog before their own
                            // menu takes over.
                            showStickerEntryDialog();
                            if (moreFuncDialog != null) {
                                moreFuncDialog.dismiss();
                            }
                            break;
                        }
                        case 5: {
                            showPPTEntry();
                            if (moreFuncDialog != null) {
                                moreFuncDialog.dismiss();
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onCancelClick(View v) {

                }

                @Override
                public void onConfirmClick(View v) {

                }
            });
        }
        ArrayList<LiveMoreFuncDialog.LiveMoreFuncBean> menu = new ArrayList<>();
        menu.add(new LiveMoreFuncDialog.LiveMoreFuncBean(0, R.mipmap.icon_live_more_flip, R.string.live_btn_switch_camera));
        menu.add(new LiveMoreFuncDialog.LiveMoreFuncBean(1, R.drawable.drawable_live_more_mute, R.string.control_mute, R.string.live_more_demute, isMuteConfigEnabled));
        menu.add(new LiveMoreFuncDialog.LiveMoreFuncBean(2, R.drawable.drawable_live_more_beauty, R.string.string_title_beauty, R.string.string_title_beauty_off, isBeautyConfigEnabled));
        // The mirror entry is enabled only while the mirror button is enabled, which
        // onSwitchCameraEnd allows just for the front camera.
        menu.add(new LiveMoreFuncDialog.LiveMoreFuncBean(3, R.drawable.drawable_live_more_mirror, R.string.string_live_mirror, R.string.string_live_mirror, isMirrorConfigEnabled, mirrorBtn.isEnabled()));
        // Stickers are disabled while a document or document image is showing, because both use
        // the pusher's overlay texture.
        LiveMoreFuncDialog.LiveMoreFuncBean bean = new LiveMoreFuncDialog.LiveMoreFuncBean(4, R.drawable.drawable_live_more_sticker, R.string.string_live_sticker, R.string.string_live_sticker, false, !hasDoc && !hasDocImage);
        menu.add(bean);
        menu.add(new LiveMoreFuncDialog.LiveMoreFuncBean(5, R.mipmap.icon_live_more_ppt, R.string.string_live_demo));
        moreFuncDialog.setMenuItem(menu);
        moreFuncDialog.show();
    }

    private BottomSheetMenu<String> picSourceChooseDialog;

    /**
     * Does nothing while an avatar upload or modify is in flight. Items are matched by label text:
     * the first label opens the camera, the second opens the gallery with request 3000.
     */
    private void chooseAvatar() {
        if (uploadingAvatar) {
            return;
        }
        if (picSourceChooseDialog == null) {
            picSourceChooseDialog = new BottomSheetMenu<>(LivePushActivityWithTX.this);
            picSourceChooseDialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<String>() {
                @Override
                public void onMenuItemClick(int index, String itemText) {
                    switch (itemText) {
                        case "拍照": {
                            chooseFromCamera();
                            break;
                        }
                        case "图库": {
                            chooseFromGallery(3000);
                            break;
                        }
                    }
                }

                @Override
                public void onCancelClick(View v) {
                }

                @Override
                public void onConfirmClick(View v) {
                }
            });
            picSourceChooseDialog.setMenuItem(new String[]{"拍照", "图库"});
        }
        picSourceChooseDialog.show();
    }

    /**
     * Fixed file in the app cache that the camera writes to, read back under request 3001.
     */
    private File getCameraTempAvatarFile() {
        return new File(getCacheDir(), "tempAvatar.jpg");
    }

    private Dialog permissionCameraDialog, permissionGalleryDialog;

    /**
     * On API 24 and later the capture URI is a FileProvider content URI with authority package
     * name plus ".fileProvider"; older versions use a plain file URI. If permission is denied, a
     * dialog links to the app settings.
     */
    private void chooseFromCamera() {
        requestPermission(new String[]{Manifest.permission.CAMERA}, isGranted -> {
            if (isGranted) {
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = getCameraTempAvatarFile();
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(LivePushActivityWithTX.this, getPackageName() + ".fileProvider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                it.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(it, 3001);
            } else {
                String camera;
                // The permission-denied text takes the device word twice as format arguments,
                // chosen by the app's language check.
                if (ActivityRouter.isZH(this)) {
                    camera = "相机";
                } else {
                    camera = "Camera";
                }
                permissionCameraDialog = new LiveDialog(LivePushActivityWithTX.this, R.style.baseDialogStyle)
                        .setTitle(getResources().getString(R.string.tip_permission_denied, camera, camera))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.tip_float_permission_to_grant, (dialog, which) -> {
                            PermissionUtils.goIntentSetting(getContext());
                            dialog.dismiss();
                        })
                        .create();
                permissionCameraDialog.show();
            }
        });
    }

    /**
     * The permission and the picker both depend on the API level: before 33 it is storage read
     * with ACTION_PICK on external images, from 33 on it is media-image read with
     * ACTION_PICK_IMAGES. The caller's request code is kept so the result reaches the right branch
     * (3000, 5000 or 6001).
     */
    private void chooseFromGallery(int requestCode) {
        String[] permission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        requestPermission(permission, isGranted -> {
            if (isGranted) {
                Intent it = new Intent();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    it.setAction(Intent.ACTION_PICK);
                    it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                } else {
                    it.setAction(MediaStore.ACTION_PICK_IMAGES);
                    it.setType("image/*");
                }
                startActivityForResult(it, requestCode);
            } else {
                String gallery;
                if (ActivityRouter.isZH(this)) {
                    gallery = "图片";
                } else {
                    gallery = "Image";
                }
                permissionGalleryDialog = new LiveDialog(LivePushActivityWithTX.this, R.style.baseDialogStyle)
                        .setTitle(getResources().getString(R.string.tip_permission_denied, gallery, gallery))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.tip_float_permission_to_grant, (dialog, which) -> {
                            PermissionUtils.goIntentSetting(getContext());
                            dialog.dismiss();
                        })
                        .create();
                permissionGalleryDialog.show();
            }
        });
    }

    /**
     * Uploads a chosen avatar file. A URL in the result is passed to modifyRoomAvatar, and the IM
     * reply to that clears uploadingAvatar in onModifyRoomAvatarResponse. A missing URL goes
     * through onError with the server's error_msg, which restores the previous avatar.
     */
    private void uploadAvatar(String filePath) {
        uploadingAvatar = true;
        avatarStateView.setText(R.string.live_change_avatar_uploading);
        IMDataProtocol.uploadFile(filePath, new IMDataProtocol.UploadCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onProgress(int progress) {
                // At 99% or more the progress text changes to a processing message; below that it
                // shows the percentage, for example "42%".
                if (progress >= 99) {
                    showLoading(R.string.live_upload_handling);
                } else {
                    showLoading(progress + "%");
                }
            }

            @Override
            public void onError(String errMsg) {
                printe(errMsg);
                toast(R.string.op_failed);
                showAvatar(previousAvatarUrl);
                uploadingAvatar = false;
                avatarStateView.setText(R.string.live_change_avatar);
            }

            @Override
            public void onResult(JSONObject response) {
                String url = response.optString("url", "");
                if (url.length() > 0) {
                    modifyRoomAvatar(url);
                } else {
                    onError(response.optString("error_msg", "Error"));
                }
            }

            @Override
            public void onPost(Runnable r) {
                // Upload callbacks that need the UI are handed back through post.
                post(r);
            }

            @Override
            public void onFinally() {
                dismissLoading();
            }
        });
    }

    /**
     * Updates both the prepare-form avatar and the avatar shown during the push.
     */
    private void showAvatar(String path) {
        Glide.with(this).load(path).centerCrop().placeholder(R.mipmap.icon_image_default).into(avatarView);
        Glide.with(this).load(path).centerCrop().placeholder(R.mipmap.icon_image_default).into(avatarViewInPushing);
    }

    /**
     * Existing stickers have their overlay turned off before the orientation flips, because the
     * sticker canvas is resized for the new frame in onResolutionChanged.
     */
    private void rotateScreen() {
        if (hasText || hasImage) {
            livePushTX.setEnableTextureImage(false);
        }
        isLandscape = !isLandscape;
        livePushTX.setLandscape(isLandscape);
    }

    private void onAvatarEditClick() {
        toast("Avatar");
    }

    @Override
    protected void onExit() {
        if (isRecordPushing()) {
            showConfirmExit();
            return;
        }
        super.onExit();
    }

    @Override
    protected void stopPush() {
        cancelTimer();
        if (isRecordPushMode()) {
            if (mLivePlayer != null) {
                mLivePlayer.stopPlay();
            }
            onRecordPushEnd();
        } else {
            super.stopPush();
        }
    }

    /**
     * Failed playback returns to the prepare form. The server is told to stop and the cache is
     * cleared, but cycleRecordInfoBean is kept, so Retry in the dialog can restart the same record
     * push through startRecordPush.
     */
    private void onPlayRecordError(int code, String msg) {
        printe("------onPlayRecordError: " + code + ",  msg: " + msg);
        dismissLoading();
        switch2PrepareState();
        isPushCanceled = true;
        notifyServerStopPush();
        clearCacheRecordPushCycleInfo();
        if (isActivityRunning()) {
            if (tipPlayRecordErrorDialog == null) {
                tipPlayRecordErrorDialog = new LiveDialog(this)
                        .setTitle(R.string.live_tip_play_record_error)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        })
                        .setPositiveButton(R.string.retry, (dialog, which) -> startRecordPush())
                        .create();
            }
            tipPlayRecordErrorDialog.show();
        }
    }

    /**
     * The player is created once and renders into the camera preview surface. On the first video
     * frame it hides the loading indicator and the cover, then starts the pusher's tick, which
     * drives onTick's duration and counters.
     */
    private void playRecordPushUrl() {
        if (mLivePlayer == null) {
            mLivePlayer = new V2TXLivePlayerImpl(this);
            mLivePlayer.setRenderView(txPreviewView);
            mLivePlayer.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit);
            mLivePlayer.setObserver(new V2TXLivePlayerObserver() {
                @Override
                public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
                    onPlayRecordError(code, msg);
                }

                @Override
                public void onVideoPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
                    super.onVideoPlaying(player, firstPlay, extraInfo);
                    if (firstPlay) {
                        dismissLoading();
                        showRecordPushCover(false);
                        if (livePushTX != null) {
                            livePushTX.startTick();
                        }
                    }
                }
            });
        }
        // Playback needs valid record info and a non-empty pull URL; otherwise the activity
        // returns to the prepare form.
        if (cycleRecordInfoBean != null && cycleRecordInfoBean.isValid() && pullHLS != null && pullHLS.length() > 0) {
            // The same value for both cache arguments gives a fixed player cache.
            mLivePlayer.setCacheParams(1f, 1f);
            boolean isLandscape = cycleRecordInfoBean.records.get(0).isLandscape;
            // The fill mode follows the first record's orientation: landscape recordings fit
            // inside the view, portrait ones fill it.
            mLivePlayer.setRenderFillMode(isLandscape ? V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit : V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill);
            mLivePlayer.startLivePlay(pullHLS);
            showLoading();
        } else {
            toast(R.string.op_failed);
            switch2PrepareState();
        }
    }

    /**
     * Shows the time since recordStartTime in whole seconds; 65,400 ms elapsed gives 65, which
     * convertDuration formats.
     */
    private void updateRecordTime() {
        long time = System.currentTimeMillis();
        long s = time - recordStartTime;
        int seconds = (int) s / 1000;
        recordDurationView.setText(IMDataProtocol.convertDuration(seconds));
    }

    @Override
    public void onTick(long millis, String duration) {
        super.onTick(millis, duration);
        if (recordDurationView.getVisibility() == View.VISIBLE) {
            updateRecordTime();
        }
        int seconds = (int) (millis / 1000);
        if (1 == seconds) {
            if (isRecordPushMode()) {
                try {
                    // Caught because the record list may not hold a first entry at this point.
                    uploadBackgroundImg2LiveServer(cycleRecordInfoBean.records.get(0).recordCoverUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                generateBackgroundImage();
            }
        }
        if (seconds % 3 == 0) {
            intervalShowWatchAndLikeCount();
        }
    }

    /**
     * Only one recording is allowed per push: after a recording has been stopped, the button just
     * shows a tip.
     */
    private void onRecordBtnClick() {
        if (alreadyRecord) {
            if (alreadyRecordTipDialog == null) {
                alreadyRecordTipDialog = new LiveDialog(this)
                        .setTitle(R.string.tip_live_already_record)
                        .setPositiveButton(R.string.confirm, (dialog, id) -> {
                        })
                        .create();
            }
            alreadyRecordTipDialog.show();
        } else {
            handleRecordBtnClick();
        }
    }

    /**
     * The button is updated before the command is sent, and the reply handlers revert it on
     * failure. An activated button means recording is running, so a tap asks for confirmation
     * before sending stop.
     */
    private void handleRecordBtnClick() {
        if (isRecordCmdBusy) {
            printe("---Record cmd busy, ignore---");
            return;
        }
        if (recordBtn.isActivated()) {
            if (confirmStopRecordDialog == null) {
                confirmStopRecordDialog = new LiveDialog(this)
                        .setTitle(R.string.tip_live_confirm_stop_record)
                        .setMessage(R.string.tip_live_confirm_stop_record_tip)
                        .setNeutralButton(R.string.live_close_record, (dialog, id) -> {
                            isRecordCmdBusy = true;
                            recordBtn.setActivated(false);
                            recordBtn.setText(R.string.live_btn_record_start);
                            mIMInstance.sendMessage(IMDataProtocol.createStopRecordCmd());
                        })
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        })
                        .create();
            }
            confirmStopRecordDialog.show();
        } else {
            isRecordCmdBusy = true;
            recordBtn.setActivated(true);
            recordBtn.setText(R.string.live_btn_record_stop);
            mIMInstance.sendMessage(IMDataProtocol.createStartRecordCmd());
        }
    }

    /**
     * On success, if the sync-record switch is off, timing starts now; with the switch on,
     * onPushStart already set recordStartTime, so the duration counts from push start. A failure
     * before the push is live (the automatic record at start) stops the whole start sequence and
     * offers a retry.
     */
    private void onRecordStartResponse(IMResponse response) {
        isRecordCmdBusy = false;
        if (response.isOK()) {
            recordBtn.setActivated(true);
            recordBtn.setText(R.string.live_btn_record_stop);
            if (!useRecordSwitch.isChecked()) {
                recordStartTime = System.currentTimeMillis();
            }
            recordDurationView.setVisibility(View.VISIBLE);
            recordDurationView.setText("00:00");
        } else {
            recordDurationView.setVisibility(View.GONE);
            recordBtn.setActivated(false);
            recordBtn.setText(R.string.live_btn_record_start);
            // If the push is already live, a failed start only shows a message and the push keeps
            // running.
            if (isPushing()) {
                toast(R.string.tip_live_start_record_error);
            } else {
                removeRunnable(countDownRunnable);
                cancelTimer();
                countDownTimeView.setVisibility(View.GONE);
                switch2PrepareState();
                notifyServerStopPush();
                if (isActivityRunning()) {
                    if (tipRecordErrorWhenStartPushDialog == null) {
                        tipRecordErrorWhenStartPushDialog = new LiveDialog(this)
                                .setTitle(R.string.live_tip_record_start_error)
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                })
                                .setPositiveButton(R.string.retry, (dialog, which) -> onClickPush())
                                .create();
                    }
                    tipRecordErrorWhenStartPushDialog.show();
                }
            }
        }
    }

    /**
     * A failed stop leaves recording running as far as the UI knows, so the button and duration
     * return to the recording state.
     */
    private void onRecordStopResponse(IMResponse response) {
        isRecordCmdBusy = false;
        if (response.isOK()) {
            alreadyRecord = true;
            recordDurationView.setVisibility(View.GONE);
        } else {
            recordDurationView.setVisibility(View.VISIBLE);
            toast(R.string.tip_live_stop_record_error);
            recordBtn.setActivated(true);
            recordBtn.setText(R.string.live_btn_record_stop);
        }
    }

    /**
     * The chat input and the bottom panel take turns on screen. Showing the input also focuses it,
     * opens the keyboard and marks the keyboard as shown.
     */
    private void showInputView(boolean isVisible) {
        if (isVisible) {
            bottomPanel.setVisibility(View.GONE);
            chatInputView.setVisibility(View.VISIBLE);
            chatInputView.getEditText().requestFocus();
            showKeyboard(true);
            isKeyboardShown = true;
        } else {
            chatInputView.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts products across all groups, for example groups of 3 and 2 give 5. The badge is hidden
     * at zero.
     */
    private void updateProductCount() {
        int count = 0;
        for (LiveProductGroupBean groupBean : selectedProductIds) {
            count += groupBean.productList.size();
        }
        showSelectProductCountView.setText("" + count);
        showSelectProductCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The only test for record-push mode; every mode-dependent branch calls it.
     */
    private boolean isRecordPushMode() {
        return cycleRecordInfoBean != null && cycleRecordInfoBean.isValid();
    }

    /**
     * A record push counts as running once onRecordPushStart has hidden the live-mode switch
     * button; in the record prepare form that button is visible.
     */
    private boolean isRecordPushing() {
        return isRecordPushMode() && switch2LiveMode.getVisibility() != View.VISIBLE;
    }

    /**
     * Applies a record picked in the history screen: title, products and the record-push layout.
     * An invalid or null result changes nothing.
     */
    private void setHistoryRecordInfo(LiveCycleRecordInfo cycleRecordInfo) {
        if (cycleRecordInfo != null && cycleRecordInfo.isValid()) {
            cycleRecordInfoBean = cycleRecordInfo;
            liveRoomEdit.setText(cycleRecordInfo.getTitle());
            selectedProductIds.clear();
            selectedProductIds.addAll(cycleRecordInfo.getProductList());
            updateProductCount();
            switch2RecordPushMode();
        }
    }

    /**
     * EventBus handler for the history screen. It sends the page request over IM, and the reply
     * comes back as command 1014.
     */
    public void onEvent(LiveHistoryActivity.RequestHistory requestBean) {
        isLoadMoreHistory = requestBean.isLoadMore;
        mIMInstance.sendMessage(IMDataProtocol.createGetHistoryCmd(requestBean.page));
    }

    /**
     * Converts the reply into the history screen's response type and posts it back, with the
     * load-more flag stored when the request went out.
     */
    private void onGetHistoryResponse(IMResponse response) {
        LiveHistoryActivity.ResponseHistory historyResponses = new LiveHistoryActivity.ResponseHistory();
        historyResponses.isOk = response.isOK();
        historyResponses.isLoadMore = isLoadMoreHistory;
        historyResponses.data.addAll(IMDataProtocol.convertHistoryList(response));
        EventBus.getDefault().post(historyResponses);
    }

    /**
     * Handles both the stop reply and the stop broadcast. If the host did not cancel locally, any
     * running push or playback stops without sending another stop command, and the record info is
     * dropped. In every case the cancel flag, countdown and loading indicator are reset.
     */
    private void onIMBroadcastStopPush(IMResponse response) {
        printi("------BROADCAST stop push-------");
        cancelTimer();
        if (!isPushCanceled) {
            if (isRecordPushMode() || isPushing()) {
                toast(isRecordPushMode() ? R.string.live_tip_push_record_end : R.string.live_tip_push_end);
                temporaryDisableSendNotifyStopPushCmd = true;
                stopPush();
                temporaryDisableSendNotifyStopPushCmd = false;
            }
            if (cycleRecordInfoBean != null) {
                cycleRecordInfoBean.clear();
            }
            cycleRecordInfoBean = null;
        }
        isPushCanceled = false;
        removeRunnable(countDownRunnable);
        countDownTimeView.setVisibility(View.GONE);
        dismissLoading();
    }

    /**
     * Sums the live and record counts into a total for the history screen; for example 4 and 3
     * give 7.
     */
    private void onIMBroadcastPushTimes(IMResponse response) {
        LiveHistoryActivity.BroadcastHistoryCount historyCount = new LiveHistoryActivity.BroadcastHistoryCount();
        historyCount.liveTimes = IMDataProtocol.getLiveCountWithTypeLive(response);
        historyCount.recordTimes = IMDataProtocol.getLiveCountWithTypeRecord(response);
        historyCount.totalTimes = historyCount.liveTimes + historyCount.recordTimes;
        EventBus.getDefault().post(historyCount);
    }

    /**
     * Room notice text, set from the join reply's "notice" field or from the introduce screen's
     * result.
     */
    private String roomIntroduce = "";

    /**
     * Always stores the new text, but changes the chat only while a push or record push is live.
     * Here the first chat item is the system notice if present: non-empty text replaces or inserts
     * it at the top, and empty text removes it.
     */
    private void updateIntroduce(Intent data) {
        if (data == null) {
            return;
        }
        roomIntroduce = data.getStringExtra("introduce");
        if (!isPushing() && !isRecordPushing()) {
            return;
        }
        List<ChatMessageBean> list = mChatListView.getDataList();
        ChatMessageBean first = null;
        if (list.size() > 0) {
            ChatMessageBean temp = list.get(0);
            if (temp != null && temp.msgType == ChatMessageBean.TYPE_SYS_MSG) {
                first = temp;
            }
        }
        if (roomIntroduce != null && roomIntroduce.trim().length() > 0) {
            if (first == null) {
                first = new ChatMessageBean(ChatMessageBean.TYPE_SYS_MSG);
                first.senderName = "System";
                first.senderUid = 0;
                first.message = roomIntroduce;
                // Inserting at index 0 keeps the notice above existing messages; an empty list is
                // just appended to.
                if (list.size() > 0) {
                    list.add(0, first);
                } else {
                    list.add(first);
                }
            } else {
                first.message = roomIntroduce;
            }
            mChatListView.notifyDataSetChanged();
        } else if (first != null) {
            list.remove(0);
            mChatListView.notifyDataSetChanged();
        }
    }

    /**
     * EventBus handler for the introduce screen; a null request or text is ignored. The reply
     * comes back as command 1011.
     */
    public void onEvent(LiveIntroduceActivity.UpdateRequestBean requestBean) {
        if (requestBean == null || requestBean.introduce == null) {
            return;
        }
        mIMInstance.sendMessage(IMDataProtocol.createUpdateIntroduceCmd(requestBean.introduce));
    }

    /**
     * Reports only success or failure back to the introduce screen.
     */
    private void onUpdateIntroduceResponse(IMResponse response) {
        LiveIntroduceActivity.UpdateResponseBean introduceResponseBean = new LiveIntroduceActivity.UpdateResponseBean();
        introduceResponseBean.isOk = response.isOK();
        EventBus.getDefault().post(introduceResponseBean);
    }

    /**
     * Routes results by request code. 3000 and 3001 are avatar gallery and camera, 2001 is the
     * history pick, 2002 the introduce screen, 5000 the sticker image, 6000 and 6001 the document
     * and document image. Only the 6000 and 6001 branches and non-OK results reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (3000 == requestCode || 3001 == requestCode) {
                // With no returned URI, the previous avatar path is used, so the view and upload
                // fall back to it.
                String path = previousAvatarUrl;
                if (3000 == requestCode && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        path = PathUtil.getPathFromUri(this, uri);
                    }
                } else if (3001 == requestCode) {
                    File file = getCameraTempAvatarFile();
                    path = file.getAbsolutePath();
                }
                showAvatar(path);
                uploadAvatar(path);
                return;
            } else if (2001 == requestCode) {
                setHistoryRecordInfo(LiveHistoryActivity.getCycleRecordBean(data));
                return;
            } else if (2002 == requestCode) {
                updateIntroduce(data);
                return;
            } else if (5000 == requestCode && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = PathUtil.getPathFromUri(this, uri);
                    switch2StickerMode();
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    stickerOperationPanel.addImage(bitmap);
                } else {
                    toast(R.string.op_failed);
                }
                return;
            } else if (6000 == requestCode && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    hasDoc = true;
                    hasDocImage = false;
                    // A document replaces any stickers because both use the overlay texture. The
                    // loading indicator started here is dismissed by the DocListener's onOpen or
                    // onError.
                    stickerOperationPanel.reset();
                    showLoading();
                    mDocView.parseDoc(uri);
                } else {
                    toast(R.string.op_failed);
                }
            } else if (6001 == requestCode && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    hasDoc = false;
                    hasDocImage = true;
                    stickerOperationPanel.reset();
                    showLoading();
                    mDocView.parseImage(uri);
                } else {
                    toast(R.string.op_failed);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A sent message is added to the list at once and then sent over IM. The later 1004 reply
     * marks it delivered or failed through its transaction id. An empty saved name is sent as
     * "Host".
     */
    private void initInputView() {
        chatInputView = findViewById(R.id.chat_input_view);
        chatInputView.setChatInputListener(new ChatInputView.IChatInputListener() {
            @Override
            public void onSendTextClick(String text) {
                String name = getRoomHostName();
                IMRequest request = IMDataProtocol.createSendChatBean(name.length() <= 0 ? "Host" : name, text);
                mChatListView.addData((ChatMessageBean) request.originRequestBean);
                mIMInstance.sendMessage(request);
            }

            @Override
            public void onInputLengthExceed(CharSequence text, int length) {
                toast(R.string.tip_string_length_exceed);
            }
        });
    }

    /**
     * Creates the IM channel and connects. activityCreateTime is set here so that
     * network-available callbacks in the next 3 seconds are ignored. Connect and disconnect
     * callbacks are posted to the activity's handler; onReceive calls its handlers directly.
     */
    private void initIM() {
        showLoading();
        activityCreateTime = System.currentTimeMillis();
        mIMInstance = new WebSocketIM();
        mIMInstance.setLiveMessageCallback(new ILiveIM.ILiveIMCallback() {
            @Override
            public void onConnected() {
                post(() -> {
                    // A successful connect resets the reconnect backoff, hides the full-screen
                    // mask and joins the room again.
                    isReconnecting = false;
                    reconnectCount = 0;
                    reconnectInterval = 1;
                    updateNetStateText(R.string.net_connect_ok);
                    fullMask.setVisibility(View.GONE);
                    isNetProblem = false;
                    joinLiveRoom();
                });
            }

            @Override
            public void onConnecting() {
                post(() -> updateNetStateText(R.string.meet_connecting));
            }

            @Override
            public void onDisconnect(String reason) {
                post(() -> {
                    // A disconnect ends any running push or playback, marks the network problem so
                    // the record cache survives, and starts the reconnect schedule.
                    dismissLoading();
                    updateNetStateText(R.string.meet_socket_disconnected);
                    fullMask.setVisibility(View.VISIBLE);
                    isNetProblem = true;
                    if (isRecordPushing() || isPushing()) {
                        stopPush();
                    }
                    // isReconnecting is cleared first so that doReconnect does not skip this
                    // disconnect as already handled.
                    isReconnecting = false;
                    doReconnect();
                });
            }

            @Override
            public void onReceive(IMResponse response) {
                // Each command number goes to one handler; 1006 and 2006 share the stop handler,
                // and unknown numbers are only logged.
                switch (response.cmd) {
                    case 1002: {
                        onJoinLiveRoomResponse(response);
                        break;
                    }
                    case 2003: {
                        mChatListView.addData(IMDataProtocol.convertUserJoinNotify(response, getResources().getString(R.string.live_tip_join_suffix)));
                        break;
                    }
                    case 1004: {
                        mChatListView.updateMessage(response.isOK(), response.transaction);
                        break;
                    }
                    case 2004: {
                        // Incoming chat needs the host's uid to decide the message side, so it is
                        // dropped when login info is missing.
                        if (ucInfo != null) {
                            mChatListView.addData(IMDataProtocol.convert(ucInfo.getUid(), response));
                        }
                        break;
                    }
                    case 2008: {
                        onIMBroadcastWatch(response);
                        break;
                    }
                    case 2012: {
                        onIMBroadcastLike(response);
                        break;
                    }
                    case 1005: {
                        onIMStartPushResponse(response);
                        break;
                    }
                    case 2001: {
                        onKickOut(response);
                        break;
                    }
                    case 1006:
                    case 2006: {
                        onIMBroadcastStopPush(response);
                        break;
                    }
                    case 1010: {
                        onModifyRoomAvatarResponse(response);
                        break;
                    }
                    case 1009: {
                        onModifyRoomTitleResponse(response);
                        break;
                    }
                    case 1011: {
                        onUpdateIntroduceResponse(response);
                        break;
                    }
                    case 1016: {
                        onUpdateProductListResponse(response);
                        break;
                    }
                    case 1015: {
                        onModifyRoomHostNameResponse(response);
                        break;
                    }
                    case 1014: {
                        onGetHistoryResponse(response);
                        break;
                    }
                    case 1007: {
                        onRecordStartResponse(response);
                        break;
                    }
                    case 1008: {
                        onRecordStopResponse(response);
                        break;
                    }
                    case 1017: {
                        onUploadBackgroundImgResponse(response);
                        break;
                    }
                    case 2014: {
                        onIMBroadcastPushTimes(response);
                        break;
                    }
                    case 2007: {
                        onStreamStateChanged(response);
                        break;
                    }
                    default: {
                        printe("---------Ignore cmd: " + response.cmd);
                    }
                }
            }
        });
        mIMInstance.connect(getLiveServerUrl());
    }

    @Override
    protected void onPusherReady() {
        postDelay(LivePushActivityWithTX.this::initIM, 50);
        if (livePushTX != null) {
            livePushTX.setOnDataChangedListener(createVideoDataListener());
        }
    }

    private String getLiveServerUrl() {
        return IMDataProtocol.getLiveServerSocketUrl();
    }

    private long activityCreateTime = 0;

    /**
     * Joins with the saved host name, or "Host" when it is empty; the reply arrives as command
     * 1002.
     */
    private void joinLiveRoom() {
        if (null == ucInfo) {
            toast(R.string.op_failed);
            return;
        }
        String name = getRoomHostName();
        IMRequest request = IMDataProtocol.createJoinRoomCmd(name.length() <= 0 ? "Host" : name, ucInfo);
        mIMInstance.sendMessage(request);
    }

    /**
     * Posts an exit tip for another screen to show, then closes this one.
     */
    private void onKickOut(IMResponse response) {
        String msg = getResources().getString(R.string.live_error_kick_out);
        EventBus.getDefault().post(new MeetRoomActivity.ExitMeetTip(msg, true));
        finish();
    }

    /**
     * On failure, a room that already has a host ends the activity with a tip. Any other failure
     * shows a non-cancelable retry-or-exit dialog, built once.
     */
    private void onJoinLiveRoomResponse(IMResponse response) {
        dismissLoading();
        if (!response.isOK()) {
            if (IMDataProtocol.isRoomHasHost(response.code)) {
                String msg = getResources().getString(R.string.live_error_room_has_host_1);
                EventBus.getDefault().post(new MeetRoomActivity.ExitMeetTip(msg, true));
                finish();
            } else if (isActivityRunning()) {
                if (roomInfoErrorDialog == null) {
                    roomInfoErrorDialog = new LiveDialog(this)
                            .setTitle(R.string.tip)
                            .setCancelable(false)
                            .setMessage(R.string.live_room_info_error)
                            .setPositiveButton(R.string.retry, (dialog, which) -> joinLiveRoom())
                            .setNegativeButton(R.string.exit_push, (dialog, which) -> finish())
                            .create();
                    roomInfoErrorDialog.setCanceledOnTouchOutside(false);
                }
                roomInfoErrorDialog.show();
            }
            return;
        }
        // On success, fills in the notice, title, counters and avatar, shows the edit form and
        // enters the prepare state.
        roomIntroduce = response.optString("notice");
        liveRoomEdit.setText(response.optString("title"));
        int likeCount = IMDataProtocol.getLikeCount(response);
        int onlineWatchCount = IMDataProtocol.getOnlineWatchCount(response);
        int totalWatchCount = IMDataProtocol.getTotalWatchCount(response);
        updateLikeCount(likeCount);
        updateWatchCount(onlineWatchCount, totalWatchCount);
        previousAvatarUrl = IMDataProtocol.getRoomAvatar(response);
        showAvatar(previousAvatarUrl);
        editRoot.setVisibility(View.VISIBLE);
        switch2PrepareState();
        JSONObject appConfig = response.optJsonObject("appConfig");
        if (appConfig != null) {
            // The product limit defaults to 200 when the server config omits it.
            maxSelectCount = appConfig.optInt("maxProducts", 200);
        }
        pullHLS = response.optString("pullFLV");
        // A non-zero status means a session is still open on the server. Type 1 is restored as a
        // record push; any other type is told to stop and the cache is cleared. Status 0 just
        // clears the cache.
        int status = response.optInt("status");
        if (0 != status) {
            int type = response.optInt("type");
            if (1 == type) {
                LiveCycleRecordInfo cacheRecordPushCycleInfo = getRecordPushCycleInfoFromCache();
                restoreRecordPush(cacheRecordPushCycleInfo, response);
            } else {
                notifyServerStopPush();
                clearCacheRecordPushCycleInfo();
            }
        } else {
            clearCacheRecordPushCycleInfo();
        }
    }

    /**
     * Rebuilds record-push info from the join reply: a single record with the reply's title and
     * product groups, with cover and orientation taken from the cached info when it is valid. The
     * UI then goes straight to the pushing layout and starts playback
     * without a countdown.
     */
    private void restoreRecordPush(LiveCycleRecordInfo cacheInfo, IMResponse resp) {
        String title = resp.optString("title");
        // A fresh single-record info object is built, so the restored mode depends on the reply
        // and on only the cover and orientation from the cache.
        cycleRecordInfoBean = new LiveCycleRecordInfo(1);
        cycleRecordInfoBean.records = new ArrayList<>();
        LiveHistoryBean.RecordHistoryBean recordBean = new LiveHistoryBean.RecordHistoryBean();
        recordBean.title = title;
        recordBean.introduceProducts = new ArrayList<>();
        if (cacheInfo != null && cacheInfo.isValid()) {
            LiveHistoryBean.RecordHistoryBean cachedRecord = cacheInfo.records.get(0);
            recordBean.recordCoverUrl = cachedRecord.recordCoverUrl;
            recordBean.isLandscape = cachedRecord.isLandscape;
        }
        cycleRecordInfoBean.records.add(recordBean);
        // Any parse error leaves the record with the groups read before the failure; restoration
        // continues with them.
        try {
            JSONArray productList = new JSONArray(resp.optString("products"));
            if (productList.length() > 0) {
                for (int i = 0; i < productList.length(); i++) {
                    // Entries that are not JSON objects are skipped; each group keeps its id and
                    // the ids of its products.
                    JSONObject group = productList.optJSONObject(i);
                    if (group == null) {
                        continue;
                    }
                    LiveProductGroupBean groupBean = new LiveProductGroupBean();
                    groupBean.group_id = group.optInt("group_id", 0);
                    JSONArray products = group.optJSONArray("productList");
                    if (products != null && products.length() > 0) {
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject product = products.optJSONObject(j);
                            LiveProductBean bean = new LiveProductBean();
                            bean.id = product.optInt("id", 0);
                            bean.group_id = product.optInt("group_id", 0);
                            groupBean.productList.add(bean);
                        }
                    }
                    recordBean.introduceProducts.add(groupBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The selected products mirror the restored record so that the product badge and later
        // updates match the server.
        selectedProductIds.clear();
        selectedProductIds.addAll(cycleRecordInfoBean.getProductList());
        updateProductCount();
        toast(R.string.live_restore_record_push);
        // Camera effects are forced off, because playback replaces the camera.
        extendFuncEnable(false);
        onRecordPushStart();
        showRoomNotice();
        showRoomLastChatMessages(resp);
        playRecordPushUrl();
    }

    /**
     * Replays the room's recent chat from the join reply. Entries without a "msg" object or with
     * uid 0 or less are skipped. Messages from the host's own uid or an assistant role are shown
     * on the sending side; everyone else's on the receiving side.
     */
    private void showRoomLastChatMessages(IMResponse response) {
        JSONArray array = response.optJsonArray("msgs");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject msg = array.optJSONObject(i);
                int uid = msg.optInt("uid", 0);
                JSONObject msg1 = msg.optJSONObject("msg");
                if (msg1 != null && uid > 0) {
                    int role = msg.optInt("role", 0);
                    ChatMessageBean chatMessageBean = new ChatMessageBean(uid != ucInfo.uid && !IMDataProtocol.isRoleAssistant(role) ? ChatMessageBean.TYPE_USER_MSG_RECEIVE : ChatMessageBean.TYPE_USER_MSG_SEND);
                    chatMessageBean.senderName = msg.optString("user", "--");
                    chatMessageBean.senderUid = uid;
                    chatMessageBean.senderRole = role;
                    chatMessageBean.message = msg1.optString("text", "");
                    mChatListView.addData(chatMessageBean);
                }
            }
        }
    }

    /**
     * An empty value is how "no cache" is stored; getRecordPushCycleInfoFromCache treats it as
     * absent.
     */
    private void clearCacheRecordPushCycleInfo() {
        SharePreferencesUtil.getInstance().savaKeyValue("liveCycleRecordInfo", "");
    }

    /**
     * Written when a record push starts, so the join reply after a reconnect or relaunch can
     * restore its cover and orientation. Invalid info is not written.
     */
    private void cacheRecordPushCycleInfo() {
        if (cycleRecordInfoBean != null && cycleRecordInfoBean.isValid()) {
            String str = new Gson().toJson(cycleRecordInfoBean);
            SharePreferencesUtil.getInstance().savaKeyValue("liveCycleRecordInfo", str);
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be read into the class.
     */
    private LiveCycleRecordInfo getRecordPushCycleInfoFromCache() {
        String cycleInfo = SharePreferencesUtil.getInstance().getStringValue("liveCycleRecordInfo");
        if (cycleInfo != null && cycleInfo.length() > 0) {
            try {
                return new Gson().fromJson(cycleInfo, LiveCycleRecordInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A stream going offline shows loading only while a push or record push is active; going
     * online hides it.
     */
    private void onStreamStateChanged(IMResponse response) {
        if (IMDataProtocol.isStreamOnline(response)) {
            printe("---Stream was ONLINE !!!---");
            dismissLoading();
        } else {
            printe("---Stream was OFFLINE !!!---");
            if (isRecordPushMode() || isPushing()) {
                showLoading();
            }
        }
    }

    private void onIMBroadcastWatch(IMResponse response) {
        int onlineWatchCount = IMDataProtocol.getOnlineWatchCount(response);
        int totalWatchCount = IMDataProtocol.getTotalWatchCount(response);
        updateWatchCount(onlineWatchCount, totalWatchCount);
    }

    private void onIMBroadcastLike(IMResponse response) {
        int likeCount = IMDataProtocol.getLikeCount(response);
        updateLikeCount(likeCount);
    }

    /**
     * Sends the uploaded URL as the new room avatar; a null or empty URL sends nothing.
     */
    private void modifyRoomAvatar(String remoteFilePath) {
        if (remoteFilePath != null && remoteFilePath.length() > 0) {
            showLoading();
            mIMInstance.sendMessage(IMDataProtocol.createModifyRoomAvatarCmd(remoteFilePath));
        }
    }

    /**
     * Success stores the server's returned avatar as the new fallback; failure shows the old one
     * again. Both end the upload state started in uploadAvatar.
     */
    private void onModifyRoomAvatarResponse(IMResponse response) {
        dismissLoading();
        if (response.isOK()) {
            toast(R.string.op_success);
            previousAvatarUrl = IMDataProtocol.getRoomAvatar(response);
        } else {
            toast(R.string.op_failed);
            showAvatar(previousAvatarUrl);
        }
        uploadingAvatar = false;
        avatarStateView.setText(R.string.live_change_avatar);
    }

    /**
     * A blank or whitespace-only title is rejected before anything is sent.
     */
    private void modifyRoomTitle(String title) {
        if (title != null && title.trim().length() > 0) {
            showLoading();
            mIMInstance.sendMessage(IMDataProtocol.createModifyRoomTitleCmd(title));
        } else {
            toast(R.string.live_tip_no_title);
        }
    }

    private void onModifyRoomTitleResponse(IMResponse response) {
        dismissLoading();
        if (response.isOK()) {
            toast(R.string.op_success);
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * Holds the name sent in a rename until its reply arrives; it is saved locally only on
     * success, and reset either way.
     */
    private String hostNameHolder = "";

    private void modifyRoomHostName(String name) {
        if (name != null && name.trim().length() > 0) {
            hostNameHolder = name;
            showLoading();
            mIMInstance.sendMessage(IMDataProtocol.createModifyRoomHostNameCmd(name));
        } else {
            toast(R.string.live_tip_no_name);
        }
    }

    private void onModifyRoomHostNameResponse(IMResponse response) {
        dismissLoading();
        if (response.isOK()) {
            saveRoomHostName(hostNameHolder);
            toast(R.string.op_success);
        } else {
            toast(R.string.op_failed);
        }
        hostNameHolder = "";
    }

    private void saveRoomHostName(String name) {
        if (name != null) {
            SharePreferencesUtil.getInstance().savaKeyValue(KEY_ROOM_HOST_NAME, name);
        }
    }

    private String getRoomHostName() {
        String name = SharePreferencesUtil.getInstance().getStringValue(KEY_ROOM_HOST_NAME);
        return null == name ? "" : name;
    }

    /**
     * Tells onUpdateProductListResponse whether the pending product update came from a push start
     * or from the product chooser, since both use the same command.
     */
    private boolean updateTimeIsStartPush = false;
    private int maxSelectCount = 200;
    /**
     * Holds the chooser's selection until the server confirms it; only then is it copied into
     * selectedProductIds.
     */
    private final List<LiveProductGroupBean> tempSelectedProductIds = new ArrayList<>();
    private final List<LiveProductGroupBean> selectedProductIds = new ArrayList<>();

    private void updateSelectedProductIds2Server(boolean isUpdateTimeIsStartPush, List<LiveProductGroupBean> idList) {
        updateTimeIsStartPush = isUpdateTimeIsStartPush;
        mIMInstance.sendMessage(IMDataProtocol.createUpdateProductListCmd(idList));
    }

    /**
     * EventBus handler for the product chooser; a null request is ignored.
     */
    public void onEvent(LiveProductListActivity.UpdateProductListRequest requestBean) {
        if (requestBean == null) {
            return;
        }
        tempSelectedProductIds.clear();
        tempSelectedProductIds.addAll(requestBean.selectedProductList);
        updateSelectedProductIds2Server(false, tempSelectedProductIds);
    }

    /**
     * A failed update sent during push start aborts the push, stopping it if already live or
     * resetting the prepare state otherwise. A chooser update applies the pending selection only
     * on success and reports the result back to the chooser either way.
     */
    private void onUpdateProductListResponse(IMResponse response) {
        if (updateTimeIsStartPush) {
            updateTimeIsStartPush = false;
            if (!response.isOK()) {
                if (countDownTimeView.getVisibility() == View.VISIBLE) {
                    removeRunnable(countDownRunnable);
                    countDownTimeView.setVisibility(View.GONE);
                }
                if (isRecordPushing() || isPushing()) {
                    stopPush();
                } else {
                    cancelTimer();
                    switch2PrepareState();
                    notifyServerStopPush();
                    clearCacheRecordPushCycleInfo();
                }
                toast(R.string.live_room_info_error);
            }
        } else {
            if (response.isOK()) {
                toast(R.string.op_success);
                selectedProductIds.clear();
                selectedProductIds.addAll(tempSelectedProductIds);
                updateProductCount();
            } else {
                toast(R.string.op_failed);
            }
            tempSelectedProductIds.clear();
            LiveProductListActivity.UpdateProductListResponse responseBean = new LiveProductListActivity.UpdateProductListResponse();
            responseBean.success = response.isOK();
            responseBean.msg = response.isOK() ? "Success" : "Error";
            EventBus.getDefault().post(responseBean);
        }
    }

    /**
     * The snapshot arrives later through onSnapshot, which uploads it.
     */
    private void generateBackgroundImage() {
        livePushTX.snapshot();
    }

    /**
     * Writes the frame as a quality-100 JPEG to a fixed cache file, then uploads it; any IO error
     * is only printed.
     */
    @Override
    public void onSnapshot(Bitmap bitmap) {
        try {
            File file = new File(getCacheDir(), "snapshot.jpg");
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            uploadBackgroundImg(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background uploads show no progress or UI; onPost runs callbacks inline, so onResult posts
     * the IM step itself.
     */
    private void uploadBackgroundImg(String filePath) {
        IMDataProtocol.uploadFile(filePath, new IMDataProtocol.UploadCallback() {
            @Override
            public void onStart() {
                printe("---Start upload background image---");
            }

            @Override
            public void onError(String errMsg) {
                printe("---Upload background image error: " + errMsg);
            }

            @Override
            public void onResult(JSONObject response) {
                String url = response.optString("url", "");
                post(() -> uploadBackgroundImg2LiveServer(url));
            }

            @Override
            public void onPost(Runnable r) {
                r.run();
            }

            @Override
            public void onFinally() {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Sends the uploaded image URL to the live server as the room background; an empty URL sends
     * nothing, and the 1017 reply is only logged.
     */
    private void uploadBackgroundImg2LiveServer(String fileUrl) {
        if (fileUrl != null && fileUrl.length() > 0) {
            mIMInstance.sendMessage(IMDataProtocol.createUploadLiveBackgroundCmd(fileUrl));
        }
    }

    private void onUploadBackgroundImgResponse(IMResponse response) {
        printe("---Upload background image to live server result: " + response.isOK());
    }

    /**
     * Shows or hides the cover of the selected recording. Landscape covers are fitted inside the
     * view and portrait covers are cropped to fill it, the same rule as the playback fill mode.
     */
    private void showRecordPushCover(boolean isShow) {
        recordCoverImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow && cycleRecordInfoBean != null && cycleRecordInfoBean.isValid() && cycleRecordInfoBean.records.get(0).recordCoverUrl != null) {
            LiveHistoryBean.RecordHistoryBean bean = cycleRecordInfoBean.records.get(0);
            DrawableTypeRequest<String> request = Glide.with(this).load(bean.recordCoverUrl);
            if (bean.isLandscape) {
                request.fitCenter();
            } else {
                request.centerCrop();
            }
            request.placeholder(R.mipmap.icon_live_bg_default).into(recordCoverImage);
        }
    }

    /**
     * Flips the beauty flag and applies it to both the pusher and the button state.
     */
    private void toggleBeauty() {
        isBeautyConfigEnabled = !isBeautyConfigEnabled;
        livePushTX.setBeautyEnable(isBeautyConfigEnabled);
        beautyBtn.setActivated(isBeautyConfigEnabled);
    }

    private void toggleMirror() {
        isMirrorConfigEnabled = !isMirrorConfigEnabled;
        livePushTX.setMirror(isMirrorConfigEnabled);
        mirrorBtn.setActivated(isMirrorConfigEnabled);
    }

    @Override
    public void onSwitchCameraStart() {
        super.onSwitchCameraStart();
        if (closeDoc != null) {
            closeDoc.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSwitchCameraEnd(boolean isFront, boolean success) {
        super.onSwitchCameraEnd(isFront, success);
        if (success) {
            if (isFront) {
                livePushTX.setMirror(isMirrorConfigEnabled);
                mirrorBtn.setEnabled(true);
                mirrorBtn.setVisibility(View.VISIBLE);
            } else {
                livePushTX.setMirror(false);
                mirrorBtn.setEnabled(false);
                mirrorBtn.setVisibility(View.GONE);
            }
            if (moreFuncDialog != null) {
                // Keeps the more-menu mirror entry in step, enabled only for the front camera.
                moreFuncDialog.update(3, isMirrorConfigEnabled, isFront);
            }
        }
        if (closeDoc != null && (hasDoc || hasDocImage)) {
            // The close handle comes back 380 ms later, whether or not the switch succeeded, as
            // long as a document is showing.
            postDelay(() -> closeDoc.setVisibility(View.VISIBLE), 380);
        }
    }

    private void toggleMute() {
        isMuteConfigEnabled = !isMuteConfigEnabled;
        setMute(isMuteConfigEnabled);
    }

    /**
     * The mute indicator is hidden in record-push mode, where the microphone is off anyway.
     */
    private void setMute(boolean isMute) {
        livePushTX.setMicrophoneEnable(!isMute);
        muteIndicator.setVisibility((isMute && !isRecordPushMode()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Disabling forces beauty and mirror off and the microphone muted without touching the saved
     * flags, so enabling applies the host's choices again.
     */
    private void extendFuncEnable(boolean isEnable) {
        if (isEnable) {
            extendFuncPanel.setVisibility(View.VISIBLE);
            livePushTX.setBeautyEnable(isBeautyConfigEnabled);
            livePushTX.setMirror(isMirrorConfigEnabled);
            setMute(isMuteConfigEnabled);
        } else {
            extendFuncPanel.setVisibility(View.GONE);
            livePushTX.setBeautyEnable(false);
            livePushTX.setMirror(false);
            setMute(true);
        }
    }

    /**
     * The panel is pushed 100 dp from the right while the record time is shown, and 20 dp
     * otherwise.
     */
    private void configBeautyRightMargin(boolean isShowRecordTime) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) extendFuncPanel.getLayoutParams();
        layoutParams.rightMargin = isShowRecordTime ? dp2px(100) : dp2px(20);
        extendFuncPanel.setLayoutParams(layoutParams);
    }

    /**
     * Runs the normal start sequence only with a valid record selected.
     */
    private void startRecordPush() {
        if (cycleRecordInfoBean != null && cycleRecordInfoBean.isValid()) {
            onClickPush();
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * The record-push prepare form: any document is closed, the live-only controls are hidden, the
     * camera and its effects are turned off, and the recording's cover is shown.
     */
    private void switch2RecordPushMode() {
        if (mDocView != null && (hasDoc || hasDocImage)) {
            mDocView.close();
        }
        historyEntryBtn.setVisibility(View.VISIBLE);
        recordBtn.setVisibility(View.GONE);
        recordBtn.setActivated(false);
        switch2LiveMode.setVisibility(View.VISIBLE);
        recordPushBtn.setVisibility(View.VISIBLE);
        startOrStop.setVisibility(View.GONE);
        useRecordSwitch.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        pushInfoDisplayRoot.setVisibility(View.GONE);
        livePushPrepareRoot.setVisibility(View.VISIBLE);
        chatBtn.setVisibility(View.GONE);
        rotateBtn.setVisibility(View.GONE);
        moreBtn.setVisibility(View.GONE);

        showInputView(false);
        livePushTX.setRenderCenterCrop(false);
        livePushTX.setCameraEnable(false);
        extendFuncEnable(false);
        showRecordPushCover(true);
    }

    /**
     * Returning to live mode drops the record info and restores the live controls. The camera,
     * orientation and effects are restored only once the pusher exists.
     */
    private void switch2LivePushMode() {
        if (cycleRecordInfoBean != null) {
            cycleRecordInfoBean.clear();
        }
        cycleRecordInfoBean = null;
        historyEntryBtn.setVisibility(View.VISIBLE);
        recordBtn.setVisibility(View.GONE);
        recordBtn.setEnabled(true);
        recordBtn.setActivated(false);
        recordBtn.setText(R.string.live_btn_record_start);
        switch2LiveMode.setVisibility(View.GONE);
        recordPushBtn.setVisibility(View.GONE);
        startOrStop.setVisibility(View.VISIBLE);
        useRecordSwitch.setVisibility(View.VISIBLE);
        chatBtn.setVisibility(View.GONE);
        rotateBtn.setVisibility(View.VISIBLE);
        switchCamera.setVisibility(View.VISIBLE);
        moreBtn.setVisibility(View.VISIBLE);
        recordDurationView.setVisibility(View.GONE);
        pushInfoDisplayRoot.setVisibility(View.GONE);
        livePushPrepareRoot.setVisibility(View.VISIBLE);

        showInputView(false);
        if (livePushTX != null) {
            livePushTX.setLandscape(isLandscape);
            livePushTX.setCameraEnable(true);
            extendFuncEnable(true);
        }
        showRecordPushCover(false);
    }

    @Override
    protected void onPushStart() {
        super.onPushStart();
        showRecordPushCover(false);
        intervalShowWatchAndLikeCount();
        historyEntryBtn.setVisibility(View.GONE);
        rotateBtn.setVisibility(View.GONE);
        chatBtn.setVisibility(View.VISIBLE);

        pushInfoDisplayRoot.setVisibility(View.VISIBLE);
        duration.setText("00:00");
        recordBtn.setVisibility(View.VISIBLE);
        recordBtn.setEnabled(true);
        configBeautyRightMargin(true);
        if (useRecordSwitch.isChecked()) {
            recordStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Enters the prepare form for the current mode, resets the panel margin and closes the
     * keyboard.
     */
    private void switch2PrepareState() {
        if (isRecordPushMode()) {
            switch2RecordPushMode();
        } else {
            switch2LivePushMode();
        }
        configBeautyRightMargin(false);
        if (isKeyboardShown) {
            isKeyboardShown = false;
            hideIMM();
        }
    }

    @Override
    protected void onPushEnd() {
        super.onPushEnd();
        isRecordCmdBusy = false;
        alreadyRecord = false;
        recordDurationView.setVisibility(View.GONE);
        mChatListView.clear();
        cancelTimer();
        switch2PrepareState();
        notifyServerStopPush();
    }

    /**
     * The playback counterpart of onPushStart: the camera goes off and only the chat button stays
     * among the prepare controls.
     */
    private void onRecordPushStart() {
        if (livePushTX != null) {
            livePushTX.setCameraEnable(false);
        }
        duration.setText("00:00");
        historyEntryBtn.setVisibility(View.GONE);
        recordBtn.setVisibility(View.GONE);
        switch2LiveMode.setVisibility(View.GONE);
        recordPushBtn.setVisibility(View.GONE);
        startOrStop.setVisibility(View.GONE);
        chatBtn.setVisibility(View.VISIBLE);
        rotateBtn.setVisibility(View.GONE);
        moreBtn.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        livePushPrepareRoot.setVisibility(View.GONE);
        pushInfoDisplayRoot.setVisibility(View.VISIBLE);
        recordDurationView.setVisibility(View.GONE);
        intervalShowWatchAndLikeCount();
    }

    /**
     * Ends a record push and returns to live mode. After a network problem the cache is kept, so
     * rejoining the room can restore the record push.
     */
    private void onRecordPushEnd() {
        if (livePushTX != null) {
            livePushTX.setCameraEnable(true);
            livePushTX.cancelTick();
        }
        if (cycleRecordInfoBean != null) {
            cycleRecordInfoBean.clear();
        }
        cycleRecordInfoBean = null;
        switch2LivePushMode();
        livePushPrepareRoot.setVisibility(View.VISIBLE);
        pushInfoDisplayRoot.setVisibility(View.GONE);
        alreadyRecord = false;
        recordDurationView.setVisibility(View.GONE);
        mChatListView.clear();
        showInputView(false);
        notifyServerStopPush();
        if (!isNetProblem) {
            clearCacheRecordPushCycleInfo();
        }
    }

    /**
     * Skipped only while the server's own stop is being handled.
     */
    private void notifyServerStopPush() {
        if (temporaryDisableSendNotifyStopPushCmd) {
            printi("---temporaryDisableSendNotifyStopPushCmd---");
            return;
        }
        mIMInstance.sendMessage(IMDataProtocol.createStopPushCmd());
    }

    private String likeStr = "";
    private String watchStr = "";
    private int switchInfoIndex = 0;
    /**
     * Index 0 holds the like text and index 1 the total watch text; the switcher alternates
     * between them.
     */
    private final String[] switchInfo = new String[2];

    /**
     * Moves to the other entry and shows it, wrapping after the last, so calls alternate between
     * index 1 and index 0.
     */
    private void intervalShowWatchAndLikeCount() {
        switchInfoIndex++;
        if (switchInfoIndex >= switchInfo.length) {
            switchInfoIndex = 0;
        }
        textSwitcher.setText(switchInfo[switchInfoIndex]);
    }

    private void updateLikeCount(int count) {
        switchInfo[0] = count + likeStr;
    }

    /**
     * Only the total goes into the switcher; the online count has its own label.
     */
    private void updateWatchCount(int onlineCount, int totalCount) {
        switchInfo[1] = totalCount + watchStr;
        onlineWatchCountView.setText("" + onlineCount);
    }

    private TextView createSwitcherTextView() {
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(12f);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        return textView;
    }

    /**
     * Seconds left in the running countdown.
     */
    private int countDown = COUNT_TIME;
    /**
     * Each tick counts down by one. Started at 5, it shows 5, 4, 3, 2 and 1 about a second apart,
     * and the tick that reaches 0 resets the counter and completes.
     */
    private final Runnable countDownRunnable = () -> {
        countDown--;
        if (countDown <= 0) {
            countDown = COUNT_TIME;
            onCountDownCompleted();
        } else {
            updateCountDown(countDown);
        }
    };

    /**
     * Shows the first number at once; each later number comes from countDownRunnable.
     */
    private void startCountDown(int second) {
        countDown = second;
        countDownTimeView.setVisibility(View.VISIBLE);
        updateCountDown(countDown);
    }

    /**
     * Plays a tick tone for each number. Removing before posting keeps only one pending tick.
     */
    private void updateCountDown(int count) {
        countDownTimeView.setText("" + count);
        playPrompTone(false);
        removeRunnable(countDownRunnable);
        postDelay(countDownRunnable, 1000);
    }

    /**
     * Plays the start tone. Record-push mode switches to the pushing layout and starts playback;
     * live mode starts the base camera push.
     */
    private void onCountDownCompleted() {
        countDownTimeView.setVisibility(View.GONE);
        removeRunnable(countDownRunnable);
        playPrompTone(true);
        if (isRecordPushMode()) {
            onRecordPushStart();
            playRecordPushUrl();
        } else {
            super.onClickPush();
        }
    }

    @Override
    protected void onClickPush() {
        Editable editable = liveRoomEdit.getText();
        if (editable == null || editable.length() <= 0) {
            toast(R.string.live_tip_no_title);
            return;
        }
        String title = editable.toString();
        if (title.trim().length() <= 0) {
            toast(R.string.live_tip_no_title);
            return;
        }

        Editable name = managerEdit.getText();
        if (name == null || name.length() <= 0) {
            toast(R.string.live_tip_no_name);
            return;
        }
        String manager = name.toString();
        if (manager.trim().length() <= 0) {
            toast(R.string.live_tip_no_name);
            return;
        }
        saveRoomHostName(manager);

        // Both flags are reset so that replies from this attempt are not treated as a cancel or as
        // a start-time product update.
        isPushCanceled = false;
        updateTimeIsStartPush = false;
        livePushPrepareRoot.setVisibility(View.GONE);
        rotateBtn.setVisibility(View.GONE);
        startCountDown(COUNT_TIME);

        if (isRecordPushMode()) {
            // The record info is cached before the start command so that a disconnect during
            // playback can be recovered on rejoin.
            cacheRecordPushCycleInfo();
            mIMInstance.sendMessage(IMDataProtocol.createStartRecordPushCmd(title, manager, cycleRecordInfoBean));
        } else {
            // In live mode the record button shows during the countdown but stays disabled until
            // onPushStart.
            recordBtn.setVisibility(View.VISIBLE);
            recordBtn.setEnabled(false);
            mIMInstance.sendMessage(IMDataProtocol.createStartLivePushCmd(title, manager, isLandscape, livePushTX.getFrameWidth(), livePushTX.getFrameHeight(), livePushTX.getFps()));
        }
    }

    /**
     * Ignores the base class's start/stop button update; this activity sets that button's
     * visibility in its mode-switch methods.
     */
    @Override
    protected void onUpdateStartStopButton(View startOrStop, boolean isPushing) {
    }

    private Dialog startPushErrorDialog = null;

    /**
     * On success, the notice and counters are refreshed and the selected products are sent as a
     * start-time update. Record-push mode only needs the pull URL. Live mode stores the push URL
     * and, with sync record on, sends start-record. Any failure, or a missing push URL, falls
     * through to the error path.
     */
    private void onIMStartPushResponse(IMResponse response) {
        if (response.isOK()) {
            showRoomNotice();
            int like = IMDataProtocol.getLikeCount(response);
            updateLikeCount(like);
            updateWatchCount(0, IMDataProtocol.getTotalWatchCount(response));

            updateSelectedProductIds2Server(true, selectedProductIds);

            if (isRecordPushMode()) {
                pullHLS = response.optString("pullFLV");
                return;
            }
            if (pushBean != null) {
                String pushUrl = IMDataProtocol.getPushUrl(response);
                if (pushUrl != null) {
                    pushBean.serverUrl = pushUrl;
                    if (useRecordSwitch.isChecked()) {
                        // The busy flag is cleared and the button deactivated so
                        // handleRecordBtnClick takes the start branch.
                        isRecordCmdBusy = false;
                        recordBtn.setActivated(false);
                        handleRecordBtnClick();
                    }
                    return;
                }
            }
        }
        // Stops the countdown, returns to the prepare form and, if the activity is still visible,
        // offers a retry.
        countDownTimeView.setVisibility(View.GONE);
        removeRunnable(countDownRunnable);
        switch2PrepareState();
        if (!isActivityRunning()) {
            return;
        }
        if (startPushErrorDialog == null) {
            startPushErrorDialog = new LiveDialog(this)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.live_room_info_error)
                    .setPositiveButton(R.string.retry, (dialog, which) -> onClickPush())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    }).create();
            startPushErrorDialog.setCanceledOnTouchOutside(false);
        }
        startPushErrorDialog.show();
    }

    /**
     * Clears the chat and, when a notice exists, adds it as the first system message.
     */
    private void showRoomNotice() {
        mChatListView.clear();
        if (roomIntroduce != null && roomIntroduce.trim().length() > 0) {
            ChatMessageBean introduce = new ChatMessageBean(ChatMessageBean.TYPE_SYS_MSG);
            introduce.senderName = "System";
            introduce.senderUid = 0;
            introduce.message = roomIntroduce;
            mChatListView.addData(introduce);
        }
    }

    private void initSoundPool() {
        if (soundPool == null) {
            // Up to two tones can play at once on the music stream; both are loaded up front so
            // they are ready when the countdown starts.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {

            });
            soundCountDown = soundPool.load(getApplicationContext(), R.raw.live_push_count_down_du, 1);
            soundStart = soundPool.load(getApplicationContext(), R.raw.live_push_start_di, 1);
        }
    }

    /**
     * Stops and unloads both samples before releasing the pool, and nulls it so playPrompTone does
     * nothing afterwards.
     */
    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.stop(soundCountDown);
            soundPool.unload(soundCountDown);
            soundPool.stop(soundStart);
            soundPool.unload(soundStart);
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Plays the start tone or the tick tone at 0.8 volume on both channels, once, at normal rate.
     */
    private void playPrompTone(boolean isStationSound) {
        try {
            if (soundPool != null) {
                soundPool.play(isStationSound ? soundStart : soundCountDown, 0.8f, 0.8f, 1, 0, 1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getDelayInitPusherMs() {
        return 100;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_activity_live_push_tx;
    }

    @Override
    protected void updateNetStateText(int res) {
        netStateView.setVisibility(View.VISIBLE);
        netStateView.setText(res);
    }

    @Override
    protected boolean isHideKeyBoardEvent() {
        return false;
    }

    @Override
    protected boolean needListenerNet() {
        return true;
    }

    /**
     * Tracks network availability so that doReconnect does nothing while offline.
     */
    private boolean hasNet = false;

    @Override
    protected void onConnectionAvailable_(NetUtils.NetBean net) {
        hasNet = true;
        long now = System.currentTimeMillis();
        if (now - activityCreateTime < 3000) {
            return;
        }
        if (null == mIMInstance) {
            return;
        }
        if (mIMInstance.isConnected()) {
            onReconnectResult(true);
        } else {
            doReconnect();
        }
    }

    @Override
    protected void onConnectionInvalidate_(NetUtils.NetBean net) {
        super.onConnectionInvalidate_(net);
        hasNet = false;
        cancelReconnect();
        if (mIMInstance != null) {
            mIMInstance.release();
        }
        cancelTimer();
    }

    @Override
    protected void onConnectionLost_() {
        super.onConnectionLost_();
        hasNet = false;
        cancelReconnect();
        if (mIMInstance != null) {
            mIMInstance.release();
        }
        cancelTimer();
    }

    /**
     * Reconnect state: the interval grows by one second per attempt, and the count limits the
     * attempts before the user is asked.
     */
    private Runnable reconnectRunnable;
    private boolean isReconnecting = false;
    private int reconnectInterval = 1;
    private int reconnectCount = 0;

    /**
     * Schedules one reconnect, skipped while one is pending or with no network. The delays grow as
     * 1, 2, 3, 4 and 5 seconds. After five attempts, a non-cancelable dialog offers exit, or a
     * retry that restarts from a 1-second delay.
     */
    private void doReconnect() {
        printe("-------Socket doReconnect-------- reconnectCount: " + reconnectCount + "  isReconnecting: " + isReconnecting + "  hasNet: " + hasNet);
        if (isReconnecting || !hasNet) {
            return;
        }
        if (reconnectCount >= 5) {
            printe("---more reconnectCount, return---");
            if (!isActivityRunning()) {
                return;
            }
            AlertDialog dialog = new LiveDialog(this, R.style.baseDialogStyle).setTitle(R.string.tip)
                    .setMessage(R.string.tip_server_connect_too_much_times)
                    .setCancelable(false)
                    .setNegativeButton(R.string.exit_push, (dialog1, which) -> finish())
                    .setPositiveButton(R.string.retry, (dialog1, which) -> {
                        reconnectCount = 0;
                        reconnectInterval = 1;
                        doReconnect();
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }
        if (reconnectRunnable == null) {
            // Each attempt releases the old channel and connects again with the same callback.
            reconnectRunnable = () -> {
                mIMInstance.release();
                mIMInstance.connect(getLiveServerUrl());
            };
        }
        isReconnecting = true;
        removeRunnable(reconnectRunnable);
        postDelay(reconnectRunnable, reconnectInterval * 1000);
        reconnectInterval++;
        reconnectCount++;
    }

    /**
     * Drops the pending attempt and clears the pending flag, but keeps the count and interval.
     */
    private void cancelReconnect() {
        printe("-------cancelReconnect--------");
        if (reconnectRunnable != null) {
            removeRunnable(reconnectRunnable);
        }
        isReconnecting = false;
    }

    private Animator vibrateAnimate;

    /**
     * Success hides the status label and resets the backoff; failure keeps the label showing and
     * the current count.
     */
    private void onReconnectResult(boolean success) {
        printe("-------onReconnectResult-------- " + success);

        netStateView.setVisibility(success ? View.GONE : View.VISIBLE);
        cancelReconnect();
        if (success) {
            reconnectCount = 0;
            reconnectInterval = 1;
        }
    }

    /**
     * Tapping the connection mask shakes the status label, but only while it is showing.
     */
    private void tipSocketError() {
        if (netStateView.getVisibility() != View.VISIBLE) {
            return;
        }
        vibrateAnimate = AnimateUtils.vibrateView(netStateView, 800, 10);
    }

    private void cancelNetStateAnim() {
        if (vibrateAnimate != null) {
            vibrateAnimate.cancel();
        }
        vibrateAnimate = null;
    }

    private boolean isKeyboardShown = false;
    private View rootView;
    private View.OnLayoutChangeListener onLayoutChangeListener = null;

    private void initListenKeyboard() {
        rootView = findViewById(R.id.preview_root);
        // A large change of the root's bottom edge means the soft keyboard was shown or hidden
        onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A positive difference means the bottom moved up, so the keyboard opened. For
            // example, a bottom going from 2200 to 1400 gives 800 and counts as shown; moves
            // smaller than 600 pixels either way are ignored.
            int diff = oldBottom - bottom;
            if (diff <= -600 || diff >= 600) {
                isKeyboardShown = diff > 0;
                // When the keyboard closes, the chat input closes as well and the bottom panel
                // returns.
                if (!isKeyboardShown) {
                    showInputView(false);
                }
            }
        };
        rootView.addOnLayoutChangeListener(onLayoutChangeListener);
        rootView.setOnClickListener(view -> hideIMM());
    }

    /**
     * Removes the listeners added in initListenKeyboard; before that method runs, rootView is null
     * and nothing is done.
     */
    private void clearRootViewListener() {
        if (rootView == null) {
            return;
        }
        rootView.setOnClickListener(null);
        if (onLayoutChangeListener != null) {
            rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
        }
    }

    private void hideIMM() {
        hideImm(rootView);
    }

    /**
     * One listener for all controls, dispatched by view id. The history and more buttons do
     * nothing while a countdown is visible, because a start command is already in flight.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.history: {
                    if (countDownTimeView.getVisibility() != View.VISIBLE) {
                        // History opens for this room with request 2001, and the chosen record
                        // comes back through onActivityResult.
                        ActivityRouter.enterLiveHistoryActivity(LivePushActivityWithTX.this, ucInfo.getRoomId(), 2001);
                    }
                    break;
                }
                case R.id.product: {
                    if (ucInfo != null) {
                        // The chooser gets the current selection and the server's product limit,
                        // and answers through the UpdateProductListRequest event.
                        ActivityRouter.enterLiveProductChooseActivity(LivePushActivityWithTX.this, ucInfo.cid, maxSelectCount, selectedProductIds);
                    } else {
                        toast(R.string.op_failed);
                    }
                    break;
                }
                case R.id.beauty_switcher: {
                    toggleBeauty();
                    break;
                }
                case R.id.mirror: {
                    toggleMirror();
                    break;
                }
                case R.id.exit_push_page: {
                    finish();
                    break;
                }
                case R.id.open_input: {
                    LivePushActivityWithTX.this.showInputView(true);
                    break;
                }
                case R.id.rotate_screen: {
                    LivePushActivityWithTX.this.rotateScreen();
                    break;
                }
                case R.id.avatar_edit: {
                    LivePushActivityWithTX.this.chooseAvatar();
                    break;
                }
                case R.id.avatar_root: {
                    LivePushActivityWithTX.this.onAvatarEditClick();
                    break;
                }
                case R.id.record_btn: {
                    onRecordBtnClick();
                    break;
                }
                case R.id.record_push_btn: {
                    startRecordPush();
                    break;
                }
                case R.id.switch_2_live_mode: {
                    // Leaving record-push mode by hand also drops the cached record info, so a
                    // later join does not restore it.
                    clearCacheRecordPushCycleInfo();
                    switch2LivePushMode();
                    break;
                }
                case R.id.record_duration: {
                    // Tapping the duration label acts like the record button but skips the
                    // one-recording check in onRecordBtnClick.
                    handleRecordBtnClick();
                    break;
                }
                case R.id.introduce: {
                    ActivityRouter.enterLiveIntroduceActivity(LivePushActivityWithTX.this, roomIntroduce, 2002);
                    break;
                }
                case R.id.full_mask: {
                    tipSocketError();
                    break;
                }
                case R.id.more_btn: {
                    if (countDownTimeView.getVisibility() != View.VISIBLE) {
                        showMore();
                    }
                    break;
                }
                case R.id.mute: {
                    toggleMute();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
