package com.obtania.forummaoyt.meet.meet;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.other.CheckPhoneResponse;
import com.obtania.forummaoyt.meet.report.ADBehavior;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import java.util.ArrayList;
import java.util.List;

public class MeetRoomActivity2 extends BaseActivity {
    private static final CheckPhoneResponse.CheckPhoneBean mCheckPhoneBean = new CheckPhoneResponse.CheckPhoneBean();
    private StartMeetBean startMeetBean;
    private JanusClient2 janusClient = null;
    private final List<Dialog> dialogList = new ArrayList<>();
    private View exitAudioTestView, replayView, playView;//回放

    private ViewGroup videoViewRoot;
    private TextView pausePlayView;
    private TextView videoStatusView;

    private View audioTestRoot;
    private MediaPlayer mediaPlayer;
    private boolean isExpand = true;
    public static String requirementData = null;
    public static String videoCoverUrl = "";
    public static int forceShowTime = 0;
    private boolean isAudioStateTesting = false;
    public static String audioTestRoomId = "";
    private long currentAudioTestUserId = 0;
    private String currentAudioTestUsername = "";
    private boolean selfCloseWaitVideo;
    private boolean recordSurfaceListExpandStatus = true;
    private boolean isWaitVideoPlaying = false;
    private boolean isPlayWaitVideo = false;

    private MeetListFragment meetListFragment;

    private void cancleAudioTestAnimate() {
        audioTestRoot.animate().cancel();
    }

    private void enterAudioTest(boolean isQuitButtonEnabled, String inviterName, String remoteName) {
        printe("-------enterAudioTest--------");
        // Local test mode is entered only if our own member entry is known and the update was
        // sent. Otherwise nothing changes.
        if (modifyAudioTestState(true)) {
            isAudioStateTesting = true;
            showAudioTestView(inviterName, remoteName);
            exitAudioTestView.setVisibility(isQuitButtonEnabled ? View.VISIBLE : View.INVISIBLE);
            changeJanus2AudioTestRoom(true);
        }
    }

    private void exitAudioTest() {
        exitAudioTest(true);
    }

    private void exitAudioTest(boolean modifyIMServer) {
        printe("-------exitAudioTest--------");
        // Janus is switched back only if we were actually testing, but the UI and tester fields
        // are cleared in every case.
        if (isAudioStateTesting) {
            isAudioStateTesting = false;
            changeJanus2AudioTestRoom(false);
        }
        isAudioStateTesting = false;
        exitAudioTestView.setVisibility(View.INVISIBLE);
        currentAudioTestUserId = 0;
        currentAudioTestUsername = "";
        dismissAudioTestView();
        // False skips telling the IM server, for exits the server already knows about.
        if (modifyIMServer)
            modifyAudioTestState(false);
    }

    private boolean changeJanus2AudioTestRoom(boolean use) {
        if (janusClient != null) {
            try {
                // An empty or non-numeric room id throws here, and a zero or negative one is
                // rejected. Either way the caller gets false and nothing switches.
                long audioRoomId = Long.parseLong(audioTestRoomId);
                if (audioRoomId > 0) {
                    // Leaving the test moves audio back to the meeting's wait room.
                    janusClient.switchAudio2TestRoom(use ? audioRoomId : startMeetBean.waitRoomId);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean modifyAudioTestState(boolean enterAudioTest) {
        if (meetListFragment != null) {
            MeetListBean myselfBean = meetListFragment.getMyselfBean();
            if (myselfBean != null) {
                modifyMemberInfo(myselfBean, IMBaseDefine.GroupMemberInfo.newBuilder().setAvStatus(myselfBean.avState)
                                .setBanLevel(myselfBean.banLevel)
                                .setNickname(myselfBean.name)
                                .setOnlineStatus(1)
                                .setRole(myselfBean.role)
                                .setUserId((int) myselfBean.id)
                                .setIsTestAudio(enterAudioTest ? 1 : 0),
                        false);
                return true;
            }
        }
        return false;
    }

    private boolean isAudioTesting() {
        return isAudioStateTesting;
    }

    private void sendAudioTestCMD(MeetListBean targetBean) {
        if (targetBean != null && meetListFragment != null) {
            // We never send the test command to ourselves.
            if (targetBean.id == startMeetBean.userId) {
                return;
            }
            List<MeetListBean> audioTesters = meetListFragment.getMeetListItemBean(true);
            if (audioTesters == null) return;

            // Only one member may be in the test room at a time. Inviting someone while any online
            // member is testing shows the occupied dialog instead.
            if (!targetBean.isAudioTestState()) {
                for (MeetListBean bean :
                        audioTesters) {
                    if (bean.online && bean.isAudioTestState()) {
                        AlertDialog alert = new MeetDialog(this, R.style.baseDialogStyle)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.tip_audio_test_room_occupy)
                                .setOnDismissListener(dialog -> {
                                    // Dialogs are tracked while shown and dropped from the list on
                                    // dismiss.
                                    dialogList.remove(dialog);
                                })
                                .setPositiveButton(R.string.confirm, null)
                                .create();
                        alert.show();
                        dialogList.add(alert);
                        return;
                    }
                }
            }

            String sendContent = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"changeAudioRoom\", \"inviterUsername\": \"" + startMeetBean.nickName + "\"";
            // The command toggles: a target already testing is told to leave (toTest 0), and
            // anyone else is told to join (toTest 1).
            if (targetBean.isAudioTestState()) {
                currentAudioTestUserId = 0;
                currentAudioTestUsername = "";
                sendContent += ", \"toTest\": 0}";
            } else {
                currentAudioTestUserId = targetBean.id;
                currentAudioTestUsername = targetBean.name;
                sendContent += ", \"toTest\": 1}";
            }
            sendImRequest(6, 1537,
                    IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId((int) targetBean.id)
                            .setCmdMsgData(sendContent)
                            .build(), targetBean);

            setIMBusy(false);
        }
    }

    private void confirmExitAudioTest() {
        AlertDialog alert = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_confirm_exitaudio_test_room)
                .setOnDismissListener(dialog -> {
                    dialogList.remove(dialog);
                })
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Goes through the exit button's own click handler so the same exit path is
                    // used.
                    exitAudioTestView.performClick();
                })
                .create();
        alert.show();
        dialogList.add(alert);
    }

    public static void setCheckPhoneResult(CheckPhoneResponse.CheckPhoneBean bean) {
        // Copies fields into the single static bean shared by all instances. Null input leaves the
        // previous values in place.
        if (bean == null) return;
        mCheckPhoneBean.uid = bean.uid;
        mCheckPhoneBean.is_vip = bean.is_vip;
        mCheckPhoneBean.src_type = bean.src_type;
    }

    public static void resetCheckPhoneResult() {
        mCheckPhoneBean.uid = "";
        mCheckPhoneBean.is_vip = false;
        mCheckPhoneBean.src_type = "";
    }

    private void startCountDown() {
        if (forceShowTime > 0) {
            // forceShowTime is bumped by one before the first tick of the runnable.
            forceShowTime++;
            countDownRunnable.run();
        } else {
            cancelCountDown();
        }
    }

    private void cancelCountDown() {
        // Zeroing forceShowTime means a later startCountDown goes straight to cancel.
        forceShowTime = 0;
        removeRunnable(countDownRunnable);
        closeAdView.setEnabled(true);
        pausePlayView.setEnabled(true);
        closeAdView.setText(R.string.close_wait_video);
    }

    private void updateCloseAdView(int totalTime) {
        // The buttons stay disabled while time remains. For example, 5 shows the close label
        // followed by "(5)".
        closeAdView.setEnabled(totalTime <= 0);
        pausePlayView.setEnabled(totalTime <= 0);
        closeAdView.setText(R.string.close_wait_video);
        closeAdView.append("(" + totalTime + ")");
    }

    private TextView closeAdView;
    private TextView collapseExpandBtn;
    private final WaitVideoPlayBehavior waitVideoPlayBehavior = new WaitVideoPlayBehavior();
    private boolean needReport = false;

    private void initPlayBehavior(@NonNull StartMeetBean startMeetBean) {
        waitVideoPlayBehavior.meetId = startMeetBean.meetId;
        waitVideoPlayBehavior.userId = startMeetBean.userId;
        waitVideoPlayBehavior.userName = IMLoginManager.instance().getLoginInfo().getRealName();
        waitVideoPlayBehavior.nick = startMeetBean.nickName;
        // A placeholder until updatePlayBehaviorBean stores the actual video URL.
        waitVideoPlayBehavior.videoId = "0";
    }

    private void updatePlayBehaviorBean() {
        waitVideoPlayBehavior.videoId = getVideoUrl();
        if (meetListFragment == null) return;
        MeetListBean bean = meetListFragment.getSuperAdmin();
        if (bean != null) {
            waitVideoPlayBehavior.managerId = bean.id;
            waitVideoPlayBehavior.managerNick = bean.name;
        }
    }

    private final ADBehavior adBehavior = new ADBehavior();

    private void initAdBehavior(@NonNull StartMeetBean startMeetBean) {
        adBehavior.meetId = startMeetBean.meetId;
        adBehavior.userId = startMeetBean.userId;
        adBehavior.userName = IMLoginManager.instance().getLoginInfo().getRealName();
        adBehavior.nick = startMeetBean.nickName;
        adBehavior.desc = "独立网站，整合营销，全方位推广\n开启您的全球商机。";
        adBehavior.videoId = "https://uc.vendor.example/upgrade/app.html";
        adBehavior.adType = 1;
        adBehavior.adPos = 3;
        adBehavior.value = 1;
    }

    //------------------------------- AD -----------------------------------------------

    private final AD[] ads = {
            new AD("整合上千家服务商，更具性价比的一站式国际物流服务", "https://scm.vendor.example/"),
    };
    private int currentAdIndex;
    private TextView adBtn;
    private void initADView() {
        adBtn.setText("独立网站，整合营销，全方位推广\n开启您的全球商机。");
        SpannableString ss = new SpannableString("    了解更多 ->");
        ss.setSpan(new ForegroundColorSpan(0xFF00821A), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        adBtn.append(ss);
        adBtn.setVisibility(noAD() ? View.GONE : View.VISIBLE);
    }

    private boolean noAD() {
        // Buyers see no ads, whether detected by nickname or by the app context.
        return MainActivity.isBuyer(startMeetBean.nickName) || MainActivity.isBuyer(getApplicationContext());
    }

    private boolean hasRequirement() {
        return requirementData != null && requirementData.length() > 0;
    }

    private View adRoot_1;

    private void initADView_1() {
        // The cast applies to meetId before the modulo. With a single entry in ads the index is
        // always 0.
        currentAdIndex = (int) startMeetBean.meetId % ads.length;
        adRoot_1.findViewById(R.id.close_ad_1).setOnClickListener(v -> adRoot_1.setVisibility(View.GONE));
        TextView adBtn = adRoot_1.findViewById(R.id.ad_btn_1);
        adBtn.setText(ads[currentAdIndex].title);
        SpannableString ss = new SpannableString("→");
        ss.setSpan(new ForegroundColorSpan(0xFF00A43D), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        adBtn.append(ss);
        adBtn.setOnClickListener(v -> onADClick_1());
        if (!noAD()) {
            // Non-buyers see the second ad only after 10 seconds.
            postDelay(delayShowAdRunnable, 10000);
        }
    }

    private void onADClick_1() {
        onADClick(1, ads[currentAdIndex].url);
    }

    private void onADClick(int adType, String url) {
        try {
            Long.parseLong(mCheckPhoneBean.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportAdInfo(adType, 2);
        ActivityRouter.enterADActivity(MeetRoomActivity2.this, url, null);
    }

    private String encryptUid(long uid) {
        // Zero and negative ids give null, not a padded string.
        if (uid <= 0) return null;
        String EndStr = "E5F9CDG3HQA4B1NOPIJ2RSTUV67MWX8KLYZ";
        int numberLength = EndStr.length();
        StringBuilder resultBuilder = new StringBuilder();
        // Writes uid in base numberLength (35), using EndStr's characters as digits, most
        // significant first. Example: uid 100 takes indices 2 then 30, giving two characters that
        // are padded to four with "00".
        int yushu = (int) uid;
        int test = 0;
        while (yushu > 0) {
            int index = yushu % numberLength;
            yushu = (yushu - index) / numberLength;
            resultBuilder.insert(0, EndStr.charAt(index));
            test++;
            // Caps the loop at 31 digits so the conversion always ends.
            if (test > 30) {
                printe("-------break encryptUid--------");
                break;
            }
        }
        // Left-pads with "0" to at least four characters. Longer results are kept as they are.
        for (int i = resultBuilder.length(); i < 4; i++) {
            resultBuilder.insert(0, "0");
        }
        return resultBuilder.toString();
    }

    private void mediaPlayerStart() {
        if (mediaPlayer != null) {
            // Any start marks the session so that stopping later reports it.
            needReport = true;
            playView.setVisibility(View.GONE);
            replayView.setVisibility(View.GONE);
            pausePlayView.setText(R.string.pause_wait_video);
            mediaPlayer.start();
            isWaitVideoPlaying = true;
        }
    }

    private void replayWaitView() {
        waitVideoPlayBehavior.replay++;
        replayView.setVisibility(View.GONE);
        pausePlayView.setText(R.string.pause_wait_video);
        mediaPlayerStart();
    }

    private void startPlay() {
        playView.setVisibility(View.GONE);
        videoCover.setVisibility(View.GONE);
        pausePlayView.setText(R.string.pause_wait_video);
        mediaPlayerStart();
    }

    private void pausePlayWaitVideo() {
        if (mediaPlayer == null) return;
        boolean isPlaying = mediaPlayer.isPlaying();
        // isPlaying now holds the target state, not the current one.
        isPlaying = !isPlaying;
        if (isPlaying) {
            // resuming from the replay state counts as a replay
            if (replayView.getVisibility() == View.VISIBLE) {
                waitVideoPlayBehavior.replay++;
            }
            mediaPlayerStart();
            replayView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            videoCover.setVisibility(View.GONE);
        } else {
            mediaPlayer.pause();
        }
        playView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        isWaitVideoPlaying = isPlaying;
        pausePlayView.setText(isPlaying ? R.string.pause_wait_video : R.string.resume_wait_video);
    }

    private ImageView videoCover;
    private TextureView videoView;
    private void playWaitVideo(boolean play) {
        printe("---playWaitVideo--- " + play + "  " + selfCloseWaitVideo);
        if (play && selfCloseWaitVideo) {
            printe("---selfCloseWaitVideo---");
            return;
        }
        if (play && !startMeetBean.currentInWait) {
            printe("---current in chat room, skip play---");
            return;
        }
        // True only when the requested state differs from the current one. A repeated play call
        // sets up the player and view but then returns before reloading.
        boolean needStartAnimation = isPlayWaitVideo != play;
        isPlayWaitVideo = play;
        videoViewRoot.setVisibility(View.VISIBLE);
        // Hiding moves the root one width off-screen to the left rather than removing it.
        videoViewRoot.setX(play ? 0 : -videoViewRoot.getWidth());

        // The player and its listeners are created once and reused. Each play resets it, and each
        // stop stops and resets it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (videoView == null || videoViewRoot == null) return;
                    int rootW = videoViewRoot.getWidth();
                    int rootH = videoViewRoot.getHeight();
                    int viewW, viewH;

                    if (width >= height) { //视频宽度《=》高度
                        viewW = rootW;
                        // Scale to fit inside the root while keeping the aspect ratio. Example:
                        // root 1080x600, video 1920x1080 gives 1080x607, which overflows the
                        // height, so it is rescaled to 1067x600.
                        viewH = (int) (height * (viewW / (float) width));
                        if (viewH > rootH) {
                            // 视频高度要溢出 限制宽高
                            viewW = (int) (rootW * ((float) rootH / viewH));
                            viewH = rootH;
                        }
                    } else { // 视频高度《=》高度
                        // Portrait video is fitted by height first, then shrunk by the same ratio
                        // if the width would overflow the root.
                        viewH = rootH;
                        viewW = (int) (width * (viewH / (float) height));
                        if (viewW > rootW) {
                            // 视频宽度要溢出 限制宽高
                            viewH = (int) (rootH * ((float) rootW / viewW));
                            viewW = rootW;
                        }
                    }

                    ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                    lp.width = viewW;
                    lp.height = viewH;
                    videoView.setLayoutParams(lp);
                }
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                videoStatusView.setVisibility(View.GONE);
                videoCover.setVisibility(View.GONE);
                replayView.setVisibility(View.GONE);
                pausePlayView.setVisibility(View.VISIBLE);
                // The first prepare autoplays and starts the countdown. Every later prepare shows
                // the cover and play button and waits for the user.
                if (hadPlaied) {
                    videoCover.setVisibility(View.VISIBLE);
                    playView.setVisibility(View.VISIBLE);
                    pausePlayView.setText(R.string.resume_wait_video);
                } else {
                    pausePlayView.setText(R.string.pause_wait_video);
                    playView.setVisibility(View.GONE);
                    mediaPlayerStart();
                    startCountDown();
                }
                hadPlaied = true;
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                videoStatusView.setText(R.string.tip_wait_video_error);
                isWaitVideoPlaying = false;
                cancelCountDown();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoStatusView.setVisibility(View.GONE);
                    videoCover.setVisibility(View.GONE);
                    playView.setVisibility(View.GONE);
                    replayView.setVisibility(View.VISIBLE);
                    pausePlayView.setText(R.string.resume_wait_video);
                    waitVideoPlayBehavior.setPos(mp.getCurrentPosition());
                    isWaitVideoPlaying = false;
                }
            });
        }

        if (videoView == null) {
            videoView = new TextureView(videoViewRoot.getContext());
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    if (surfaceTexture != null && mediaPlayer != null) {
                        // Video frames only render once the surface exists. A player created after
                        // this callback gets no surface from here.
                        mediaPlayer.setSurface(new Surface(surfaceTexture));
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return false; }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
            // Starts at 0x0 and only gets a real size from onVideoSizeChanged. Index 0 puts it
            // beneath the overlay views in the root.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            videoViewRoot.addView(videoView, 0, lp);
        }
        if (play) {
            if (!needStartAnimation) {
                printe("-------wait ad video is playing, skip----------");
                return;
            }
            reportAdInfo(2, 1);
            // remember the state before collapsing so it can be restored afterwards
            boolean wasExpand = isExpand;
            // performClick toggles the list, so it is clicked only when expanded. The prior state
            // is recorded for the stop branch.
            if (wasExpand) {
                collapseExpandBtn.performClick();
            }
            recordSurfaceListExpandStatus = wasExpand;

            pausePlayView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            replayView.setVisibility(View.GONE);
            videoStatusView.setVisibility(View.VISIBLE);
            videoCover.setVisibility(View.VISIBLE);
            Glide.with(this).load(videoCoverUrl).into(videoCover);
            videoStatusView.setText(R.string.tip_wait_video_loading);

            try {
                // The player may still hold the previous source. reset returns it to idle so
                // setDataSource is allowed.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getVideoUrl());
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                videoStatusView.setText(R.string.tip_wait_video_error);
                isWaitVideoPlaying = false;
                cancelCountDown();
                e.printStackTrace();
            }
        } else {
            if (hadPlaied) cancelCountDown();
            isWaitVideoPlaying = false;
            // Toggles back only if the list's state differs from the one recorded when playback
            // began.
            if (recordSurfaceListExpandStatus != isExpand) {
                collapseExpandBtn.performClick();
            }
            // Reports only if playback actually started since the last stop. The position is read
            // before stop and reset clear it.
            if (needReport) {
                waitVideoPlayBehavior.setPos(mediaPlayer.getCurrentPosition());
                reportWaitVideoInfo();
            }
            needReport = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private boolean hadPlaied = false;
}
