package com.obtania.forummaoyt.meet.meet;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import java.util.HashMap;
import java.util.Map;

public class MeetRoomActivity2 extends BaseActivity {
    private StartMeetBean startMeetBean;
    private JanusClient2 janusClient = null;
    private MeetListFragment meetListFragment;
    private TextView muteView, stopVideoView;
    private View viewMaskForFirstEnter;
    private final RTCUserInfo localUser = new RTCUserInfo();
    private boolean isFirstLocalReady = true;
    private boolean hasShowAudioLossTip = false;
    private Integer avStateHolder = null;
    private Integer banLevelHolder = null;
    private boolean isRecreating = false;
    private boolean enableAudio = true;
    private boolean enableVideo = true;
    // 按会议 id 记录的音频状态
    private static final Map<Long, Integer> audioState = new HashMap<>();
    private boolean isRefreshExecuting = false;
    private AlertDialog tipRefreshDialog = null;

    /** 关闭本地音频；send2other 为 false 时同时禁止本地音频 */
    private void disableAudio(boolean send2other) {
        // The local mute runs first. When there is no own list entry, that mute is the only
        // effect.
        enableAudio = true;
        mute(muteView);
        MeetListBean listBean = meetListFragment.getMyselfBean();
        if (listBean != null) {
            listBean.avState &= ~1;
            listBean.hasAudio = false;
            if (!send2other) {
                // Ban bit 4 is set only for local-only disabling.
                listBean.banLevel |= 4;
                listBean.enableAudio = false;
                forbidAudio(true);
            }
            meetListFragment.forceRefresh();
        }
    }

    private void onLocalMediaStreamReady(int avState) {
        onLocalMediaStreamReady2(avState);
    }

    /** 通知 Janus 本地已就绪 */
    private void notifyJanusLocalReady() {
        if (janusClient != null) {
            janusClient.setLocalReady();
        }
    }

    /**
     * avState bit 1 is audio and bit 2 is video. Later steps override earlier ones, so the
     * member-count block at the end has the final say.
     */
    private void applyLocalReadyAvState() {
        int avState = 0, banLevel = 24;
        MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
        // In the waiting room avState is 1 and banLevel is 26, which is 24 | 2.
        if (startMeetBean.currentInWait) {
            enableAudio = false;
            enableVideo = true;
            avState = 1;
            banLevel = 26;
        } else {
            // With no fragment or fewer than 4 members, both bits are set (3).
            if (meetListFragment == null || meetListFragment.getMemberCount(false) < 4) {
                enableAudio = false;
                enableVideo = false;
                avState = 3;
            }
        }
        if (baseConfig != null) {
            // Here enableAudio true always goes with the audio bit cleared.
            enableAudio = baseConfig.disableAudio || baseConfig.offAudio;
            if (enableAudio) {
                avState &= ~1;
            } else {
                avState |= 1;
            }
            if (baseConfig.disableAudio) {
                banLevel |= 4;
            }
        }
        if (isFirstLocalReady) {
            isFirstLocalReady = false;
            if (startMeetBean.muteJoin) {
                enableAudio = true;
                avState &= ~1;
            }
        }
        if (!startMeetBean.currentInWait && meetListFragment != null) {
            int currentCount = meetListFragment.getMemberCount(false);
            // Exactly 4 members clears the video bit and adds bit 2 to banLevel. More than 4
            // resets avState to 0 and banLevel to 30 (24 | 4 | 2), discarding the config and
            // muteJoin results.
            if (currentCount == 4) {
                avState &= ~2;
                banLevel |= 2;
                enableVideo = true;
            } else {
                if (currentCount > 4) {
                    enableAudio = true;
                    enableVideo = true;
                    avState = 0;
                    banLevel = 30;
                }
            }
        }
        // The buttons are updated only after the flags are final.
        mute(muteView);
        stopVideo(stopVideoView);
        requestChangeMyselfAVState(avState, banLevel);
    }

    private void applyLocalReadyAvStateForSwitch() {
        int avState = 0, banLevel = 24;
        MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
        if (baseConfig != null) {
            boolean off = baseConfig.disableAudio || baseConfig.offAudio;
            enableAudio = off;
            enableVideo = false;
            // With off true avState becomes 2, and with off false it becomes 3.
            avState = (off ? 0 : 1) | 2;
            if (baseConfig.disableAudio) {
                banLevel |= 4;
            }
        } else {
            enableAudio = false;
            enableVideo = false;
            avState = 3;
        }

        if (!startMeetBean.currentInWait && meetListFragment != null) {
            int currentCount = meetListFragment.getMemberCount(false);
            if (currentCount == 4) {
                avState &= ~2;
                enableVideo = true;
            } else if (currentCount > 4) {
                enableAudio = true;
                enableVideo = true;
                avState = 0;
            }
        }
        mute(muteView);
        stopVideo(stopVideoView);
        if (isVideoCountLimit()) {
            avState &= ~2;
        }
        requestChangeMyselfAVState(avState, banLevel);
    }

    private void onLocalMediaStreamReady2(int avState) {
        // Only a ready stream with the video bit (2) set goes on. Audio-only readiness returns
        // here, so Janus is never told the local side is ready.
        if ((avState & 2) == 0) return;
        printe("------------janus LOCAL video ready---------");
        if (janusClient != null) {
            // The 300 ms delay lets the join-state work below be posted first. janusClient is
            // checked again inside because it can become null during the delay.
            postDelay(() -> {
                hasShowAudioLossTip = false;
                if (janusClient != null) {
                    janusClient.setLocalReady();
                }
            }, 300);
        }
        updateAVStateWhenJoinRoom();
        // The refresh dialog is dismissed only while a refresh is running, but both refresh fields
        // are reset on every call.
        postDelay(() -> {
            dismissLoading();
            if (isRefreshExecuting) {
                if (tipRefreshDialog != null) {
                    tipRefreshDialog.dismiss();
                }
            }
            tipRefreshDialog = null;
            isRefreshExecuting = false;
        }, 100);
        isRecreating = false;
        postDelay(() -> playWaitVideo(MeetListFragment.playWaitVideo), 0);
    }

    // 进房后按角色与房间配置同步本地音视频状态
    private void updateAVStateWhenJoinRoom() {
        // Role 0 is posted at once and roles 1 to 3 after 80 ms. Any other role gets no state
        // update.
        if (localUser.role == 0) {
            postDelay(() -> {
                showLoading();
                int avState = 0, banLevel = 24;
                MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                        ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    enableAudio = off;
                    avState = (off ? 0 : 1);
                    if (baseConfig.disableAudio) {
                        banLevel |= 4;
                    }
                    // A held avState replaces the computed one and is used only once. offAudio
                    // still clears its audio bit.
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                        if (off) avState &= ~1;
                    }
                } else {
                    avState = 1;
                }
                // 1：附加禁止音频；2：关闭音频
                Integer integer = audioState.get(startMeetBean.meetId);
                if (integer != null) {
                    if (1 == integer) {
                        banLevel = 28;
                    } else if (2 == integer) {
                        avState &= ~1;
                    }
                }
                // muteJoin is applied only on the first local ready. The flag is shared with
                // applyLocalReadyAvState, so whichever of the two runs first consumes it.
                if (isFirstLocalReady) {
                    isFirstLocalReady = false;
                    if (startMeetBean.muteJoin) {
                        enableAudio = true;
                        avState &= ~1;
                    }
                }
                boolean delayShowButtonState = false;
                // A held banLevel is used once. It also delays the final request by 1000 ms and
                // asks it to delay the button state.
                if (banLevelHolder != null) {
                    delayShowButtonState = true;
                    banLevel = banLevelHolder;
                    banLevelHolder = null;
                    muteView.setEnabled(!MeetListBean.isForbidAudio(banLevel));
                    stopVideoView.setEnabled(!MeetListBean.isForbidVideo(banLevel));
                } else {
                    muteView.setEnabled(true);
                    stopVideoView.setEnabled(true);
                }
                updateJustTipAVView(true, muteView);
                updateJustTipAVView(false, stopVideoView);
                mute(muteView);
                stopVideo(stopVideoView);
                // The list entry is synced before the request is sent, so the list shows the new
                // state at once.
                syncMeetListMyselfStateWhenReady(avState, banLevel);
                int finalAvState = avState;
                int finalBanLevel = banLevel;
                boolean finalDelayShowButtonState = delayShowButtonState;
                postDelay(() -> {
                    // The list entry is marked as having video even when finalAvState lacks bit 2.
                    MeetListBean listBean = meetListFragment.getMeetListBean(startMeetBean.userId);
                    if (listBean != null) {
                        listBean.avState |= 2;
                        listBean.hasVideo = true;
                    }
                    requestChangeMyselfAVState(finalAvState, finalBanLevel,
                            true, finalDelayShowButtonState);
                    // The first-enter mask is hidden 600 ms after the request.
                    postDelay(() -> viewMaskForFirstEnter.setVisibility(View.GONE), 600);
                }, delayShowButtonState ? 1000 : 0);
            }, 0);
            return;
        }
        if (localUser.role == 1
                || localUser.role == 2
                || localUser.role == 3) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                        ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    enableAudio = off;
                    enableVideo = false;
                    showLoading();
                    // With off false this gives 1 | 2 = 3, and the next line clears bit 2, leaving
                    // 1. Only the audio bit can survive.
                    avState = (off ? 0 : 1) | 2;
                    avState &= ~2;
                    if (baseConfig.disableAudio) {
                        banLevel |= 4;
                    }
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                        if (off) avState &= ~1;
                    }
                } else {
                    enableAudio = false;
                    enableVideo = false;
                    showLoading();
                    avState = 1;
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                    }
                }
                if (isFirstLocalReady) {
                    isFirstLocalReady = false;
                    if (startMeetBean.muteJoin) {
                        enableAudio = true;
                        avState &= ~1;
                    }
                }
                boolean delayShowButtonState = false;
                if (banLevelHolder != null) {
                    delayShowButtonState = true;
                    banLevel = banLevelHolder;
                    banLevelHolder = null;
                    muteView.setEnabled(!MeetListBean.isForbidAudio(banLevel));
                    stopVideoView.setEnabled(!MeetListBean.isForbidVideo(banLevel));
                } else {
                    muteView.setEnabled(true);
                    stopVideoView.setEnabled(true);
                }
                updateJustTipAVView(true, muteView);
                updateJustTipAVView(false, stopVideoView);
                mute(muteView);
                stopVideo(stopVideoView);
                // The video-count limit is checked last, so it clears the video bit after every
                // other rule has run.
                if (isVideoCountLimit()) {
                    avState &= ~2;
                }
                syncMeetListMyselfStateWhenReady(avState, banLevel);
                int finalAvState = avState;
                int finalBanLevel = banLevel;
                boolean finalDelayShowButtonState = delayShowButtonState;
                postDelay(() -> {
                    MeetListBean listBean = meetListFragment.getMeetListBean(startMeetBean.userId);
                    if (listBean != null) {
                        listBean.avState |= 2;
                        listBean.hasVideo = true;
                    }
                    requestChangeMyselfAVState(finalAvState, finalBanLevel,
                            true, finalDelayShowButtonState);
                    postDelay(() -> viewMaskForFirstEnter.setVisibility(View.GONE), 600);
                }, delayShowButtonState ? 1000 : 0);
            }, 80);
        }
    }

    /**
     * This does nothing without a fragment or an own entry. The four flags are derived from the
     * same bits that were just stored.
     */
    private void syncMeetListMyselfStateWhenReady(int avState, int banLevel) {
        if (meetListFragment == null) {
            return;
        }
        MeetListBean listBean = meetListFragment.getMyselfBean();
        if (listBean == null) {
            return;
        }
        listBean.avState = avState;
        listBean.banLevel = banLevel;
        listBean.hasAudio = MeetListBean.hasAudio(avState);
        listBean.hasVideo = MeetListBean.hasVideo(avState);
        listBean.enableAudio = !MeetListBean.isForbidAudio(banLevel);
        listBean.enableVideo = !MeetListBean.isForbidVideo(banLevel);
    }

    /**
     * This starts from the current list entry rather than from defaults. For example, hasAudio
     * true and hasVideo false give 1. Nothing is sent when the entry or the config is missing.
     */
    private void updateAVStateWhenSwitchRoom() {
        if (localUser.role == 0) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetListBean listBean = null;
                MeetRoomActivity.BaseConfig baseConfig = null;
                if (meetListFragment != null) {
                    listBean = meetListFragment.getMyselfBean();
                    if (listBean == null) return;
                    avState += listBean.hasAudio ? 1 : 0;
                    avState += listBean.hasVideo ? 2 : 0;
                    banLevel = listBean.banLevel;
                    baseConfig = meetListFragment.getBaseConfigAfterSwitchRoom();
                }
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    // A disabled audio config forces the off path as well as setting ban bit 4.
                    if (baseConfig.disableAudio) {
                        banLevel |= 4;
                        off = true;
                    }
                    enableAudio = off;
                    if (off) avState &= ~1;
                    // enableAudio ends up true whenever the audio bit is cleared.
                    if (!MeetListBean.hasAudio(avState)) enableAudio = true;
                    mute(muteView);
                    syncMeetListMyselfStateWhenReady(avState, banLevel);
                    requestChangeMyselfAVState(avState, banLevel, true, true);
                }
            }, 0);
            return;
        }
        if (localUser.role == 1
                || localUser.role == 2
                || localUser.role == 3) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetListBean listBean = null;
                MeetRoomActivity.BaseConfig baseConfig = null;
                if (meetListFragment != null) {
                    listBean = meetListFragment.getMyselfBean();
                    if (listBean == null) return;
                    avState += listBean.hasAudio ? 1 : 0;
                    avState += listBean.hasVideo ? 2 : 0;
                    banLevel = listBean.banLevel;
                    baseConfig = meetListFragment.getBaseConfigAfterSwitchRoom();
                }
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    if (baseConfig.disableAudio) {
                        banLevel |= 4;
                        off = true;
                    }
                    enableAudio = off;
                    if (off) avState &= ~1;
                    if (!MeetListBean.hasAudio(avState)) enableAudio = true;
                    mute(muteView);
                    syncMeetListMyselfStateWhenReady(avState, banLevel);
                    requestChangeMyselfAVState(avState, banLevel, true, true);
                }
            }, 80);
        }
    }

    private JanusClient.PeerConnectStatsObserver createPeerConnectStateObserver() {
        return new JanusClient.PeerConnectStatsObserver() {
            @Override
            public void onPeerConnectStateChanged(long originFeedId, PeerConnectionState state) {
                // Events are ignored once the client is gone. The raw feed id is converted before
                // any lookup.
                if (janusClient == null) return;
                long feedId = janusClient.convert2FeedId(originFeedId);
                if (EcerRTCSurface.isEnableOSD()) {
                    if (meetListFragment != null) {
                        // While the list is hidden, the audio state comes from the list entry's
                        // banLevel and avState.
                        if (meetListFragment.isHiddenState()) {
                            MeetListBean listBean = meetListFragment.getMeetListBean(feedId);
                            if (listBean != null) {
                                state.setAudioStateFromJanus(listBean.banLevel, listBean.avState);
                            }
                        }
                    }
                    EcerRTCSurface render = (EcerRTCSurface) janusClient.
                            getWebRTC().getSurfaceRenderByFeedId(feedId);
                    if (render != null) {
                        render.updatePeerConnectionState(state);
                    }
                }
            }

            @Override
            public int getIntervalMs() {
                // Observer interval in milliseconds.
                return 500;
            }
        };
    }

    private void updateMeetList(long originFeedId, PeerConnectionState state) {
        if (meetListFragment != null) {
            meetListFragment.updateAudioLevel(originFeedId, state);
        }
    }

}
