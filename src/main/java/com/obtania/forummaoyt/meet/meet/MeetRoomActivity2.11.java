package com.obtania.forummaoyt.meet.meet;

import android.app.Dialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.LoginActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.RecyclerViewDivider;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import java.util.ArrayList;
import java.util.List;

public class MeetRoomActivity2 extends BaseActivity {

    private JanusClient2 janusClient = null;
    private final RTCUserInfo localUser = new RTCUserInfo();

    private final List<Dialog> dialogList = new ArrayList<>();

    private StartMeetBean startMeetBean;

    private NetModel<?> getAllServerModel = null;

    private EcerRTCSurface2 largeSurfaceForRemote;

    private MeetListFragment meetListFragment;

    private View meetListRoot;
    private boolean animateCompleted = true;


    private MeetRoomActivity.BaseConfig baseConfig = null;

    // Sound
    private boolean enableSoundWait = false;
    private boolean enableSoundChat = false;

    private void kickUser(MeetListBean meetListBean) {
        final View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_kick_user, null);
        final TextView tipStr = view.findViewById(R.id.tip_str);
        String tip = getResources().getString(R.string.tip_kick_out, meetListBean.name);
        SpannableString span = new SpannableString(tip);
        String target = " " + meetListBean.name + " ";
        // The name is looked up with a space on each side. If the formatted tip does not contain
        // it that way, the tip is shown with no colour.
        int tartgetStart = tip.indexOf(target);
        if (tartgetStart >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF00A43D), tartgetStart, tartgetStart + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipStr.setText(span);

        final CheckBox disableJoinAgain = view.findViewById(R.id.disable_join_again);
        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {

                })
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                    // The member's list type picks the group: 1 is the wait room, anything else
                    // the chat room. The related group is the room the local user is not in. A
                    // ticked box sends KICK, otherwise DEL.
                    sendImRequest(4, 1031, IMGroup.IMGroupChangeMemberReq.newBuilder()
                            .setGroupId((int) (1 == meetListBean.type ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                            .setUserId((int) startMeetBean.userId)
                            .setChangeType(disableJoinAgain.isChecked() ?
                                    IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_KICK :
                                    IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL)
                            .setRelatedGroupId((int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                            .addMemberIdList((int) meetListBean.id)
                            .build());
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    // 取消刷新服务器列表
    private void cancelGetAllServer() {
        // Safe to call repeatedly, since the field is nulled afterwards.
        if (null != getAllServerModel) {
            getAllServerModel.onDestroy();
        }
        getAllServerModel = null;
    }

    private void refreshClient(MeetListBean meetListBean) {

        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_refresh_client, null);
        final TextView tipStr = view.findViewById(R.id.tip_str);
        final String tip = getResources().getString(R.string.tip_refresh_client, meetListBean.name);
        SpannableString span = new SpannableString(tip);
        String target = " " + meetListBean.name + " ";
        int tartgetStart = tip.indexOf(target);
        if (tartgetStart >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF00A43D), tartgetStart, tartgetStart + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipStr.setText(span);

        // 服务器列表选择相关
        final View serverListRoot = view.findViewById(R.id.server_list_root);
        final TextView showLocalArea = serverListRoot.findViewById(R.id.show_local_area);
        showLocalArea.setText(meetListBean.localArea);

        Switch switchServer = view.findViewById(R.id.switch_server);
        switchServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compound, boolean isChecked) {
                serverListRoot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        final RecyclerView listView = serverListRoot.findViewById(R.id.server_list);
        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.addItemDecoration(new RecyclerViewDivider(RecyclerView.VERTICAL, 0xFFF0F0F0));
        final ServerListAdapter adapter = new ServerListAdapter(meetListBean.serverArea, ActivityRouter.isZH(getContext()));
        listView.setAdapter(adapter);

        final View progress = serverListRoot.findViewById(R.id.progress);
        final View refresh = serverListRoot.findViewById(R.id.empty_view);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the refresh view stops a second request from starting until the current
                // one reports back.
                refresh.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                getAllServerModel = ICEServerChooseUtils.refreshAllIceServer(new ICEServerChooseUtils.OnAllIceServerListener() {
                    @Override
                    public void onAllIceServer(ArrayList<ICEServerChooseUtils.IceNodeBean> list) {
                        // Cleared on completion, so cancelGetAllServer after a finished fetch only
                        // nulls the field.
                        getAllServerModel = null;
                        progress.setVisibility(View.GONE);
                        // A null or empty result shows the refresh view again, so the user can
                        // retry.
                        if (null != list && list.size() > 0) {
                            refresh.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            adapter.setData(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            refresh.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        ArrayList<ICEServerChooseUtils.IceNodeBean> temp = ICEServerChooseUtils.getAllIceServer();
        if (temp.size() <= 0) {
            // With no cached servers, a fetch starts before the dialog is shown. The progress view
            // stays visible until it answers.
            refresh.performClick();
        } else {
            refresh.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setData(temp);
            adapter.notifyDataSetChanged();
        }

        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                    // Cancels a pending fetch so its callback does not update views of a dismissed
                    // dialog.
                    cancelGetAllServer();
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {

                })
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                    // A server node is sent only when the switch is on. Otherwise null is passed.
                    sendRefreshCMD2Other(meetListBean, switchServer.isChecked() ? adapter.getSelectedNode() : null);
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    private void modifyNickName(MeetListBean meetListBean) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_modify_nickname, null);
        final View tipInvalidNameView = view.findViewById(R.id.tip_name_invalid);
        final EditText nickNameView = view.findViewById(R.id.modify_nickname);
        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int statr, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the invalid-character tip shown by the confirm check.
                tipInvalidNameView.setVisibility(View.GONE);
            }
        });
        // A null name becomes "" on the bean itself, so setSelection below has a length to read.
        if (null == meetListBean.name || meetListBean.name.length() <= 0) {
            meetListBean.name = "";
        }
        nickNameView.setText(meetListBean.name);
        nickNameView.setSelection(meetListBean.name.length());

        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.string_modify_nickname_hint)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                })
                .create();

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order. Empty input gives a toast and keeps the dialog open. Code 3
                // gives the inline tip and keeps it open. A duplicate gives a toast and closes it.
                String input = nickNameView.getText().toString().trim();
                if (input.length() <= 0) {
                    toast(R.string.tip_empty_modify_nickname);
                    return;
                }

                // 3: name contains illegal characters
                if (3 == LoginActivity.checkNameValid(input)) {
                    tipInvalidNameView.setVisibility(View.VISIBLE);
                    return;
                }

                // Matches exactly, case-sensitive, against every name in both lists, including the
                // member's own current name. Resubmitting the unchanged name therefore counts as
                // taken, and the dialog closes.
                if (!checkNameValid(input)) {
                    toast(R.string.user_exist);
                    dialog.dismiss();
                    return;
                }

                // Online status is always sent as 1 here. The one-argument overload also attaches
                // the audio test state.
                modifyMemberInfo(meetListBean, IMBaseDefine.GroupMemberInfo.newBuilder()
                        .setAvStatus(meetListBean.avState)
                        .setBanLevel(meetListBean.banLevel)
                        .setNickname(input)
                        .setOnlineStatus(1)
                        .setRole(meetListBean.role)
                        .setUserId((int) meetListBean.id)
                );


                // The IM change is sent even without a Janus client. Only the media-side rename
                // depends on it.
                if (null != janusClient) {
                    janusClient.sendModifyName(startMeetBean.meetId, meetListBean.id, input);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
        dialogList.add(dialog);
    }

    /**
     * A null fragment makes every name count as taken, so no rename is sent before the member list
     * exists.
     */
    private boolean checkNameValid(String name) {
        if (null == name || null == meetListFragment) {
            return false;
        }

        List<MeetListBean> waitList = meetListFragment.getMeetListItemBean(false);
        for (MeetListBean bean : waitList) {
            if (name.equals(bean.name)) {
                return false;
            }
        }

        List<MeetListBean> chatList = meetListFragment.getMeetListItemBean(true);
        for (MeetListBean bean : chatList) {
            if (name.equals(bean.name)) {
                return false;
            }
        }
        return true;
    }

    private void modifyAllMute(boolean mute, List<MeetListBean> chatList) {
        // A null or empty list sends nothing. Otherwise one request carries every member for the
        // current room, with no related group set.
        if (null == chatList || chatList.size() <= 0) {
            return;
        }

        IMGroup.IMChangeGroupMemberInfoReq.Builder builder = IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setSendSysMsg(1)
                .setGroupId((int) getCurrentRoomId());

        IMBaseDefine.GroupMemberInfo.Builder item;
        for (MeetListBean bean : chatList) {
            item = IMBaseDefine.GroupMemberInfo.newBuilder();

            // Every member gets bit 0 of avState cleared, whether muting or not. Muting sets bit 4
            // of banLevel and unmuting clears it, leaving other bits alone: banLevel 3 becomes 7
            // on mute, and 7 becomes 3 on unmute. avState 3 becomes 2.
            int tempAvState = bean.avState & ~1;
            int tempBanLevel = mute ? (bean.banLevel | 4) : (bean.banLevel & ~4);
            item.setAvStatus(tempAvState)
                    .setBanLevel(tempBanLevel)
                    .setNickname(bean.name)
                    .setOnlineStatus(bean.online ? 1 : 0)
                    .setRole(bean.role)
                    .setUserId((int) bean.id);

            builder.addGroupMemberInfoList(item.build());
        }

        sendImRequest(4, 1053, builder.build(), null);
    }

    private void modifyMemberInfo(@NonNull MeetListBean meetListBean, @NonNull IMBaseDefine.GroupMemberInfo.Builder builder) {
        modifyMemberInfo(meetListBean, builder, true);
    }

    private void modifyMemberInfo(@NonNull MeetListBean meetListBean, @NonNull IMBaseDefine.GroupMemberInfo.Builder builder, boolean attachment) {

        if (attachment) {
            // Only the three-argument call with attachment false leaves the audio test flag off.
            builder.setIsTestAudio(meetListBean.getAudioTestState());
        }

        // The group is the member's own room, and the related group is the other room.
        sendImRequest(4, 1053, IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setSendSysMsg(1)
                .setGroupId((int) (meetListBean.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                .addGroupMemberInfoList(builder)
                .setRelatedGroupId((int) (meetListBean.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                .build(), meetListBean);
    }

    private void initMeetListFragment() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Starts the panel off-screen using the screen width, not the view's width.
        // showMeetListPanel later measures against getWidth().
        meetListRoot.setTranslationX(-screenWidth);

        meetListFragment = new MeetListFragment();
        meetListFragment.setMeetInfo(startMeetBean, localUser.role);
        meetListFragment.setOnControlMeeterListener(createControlMeeterListener());
        meetListFragment.setOnSendImRequestListener(this::sendImRequest);
        meetListFragment.setOnStateChangedInMeetListener(createOnStateChangedInMeetListener());
        meetListFragment.setOnBackClickListener(this::onBackPressed);

        meetListFragment.setOnSettingChangeListener(info -> {
            // 设置返回时设置声音提示
            boolean enablePromptTone = (1 == info.getPromptTone());
            // Prompt tone is applied only to the room whose id matches. Any other group id is
            // ignored.
            if (info.getGroupId() == startMeetBean.waitRoomId) {
                enableSoundWait = enablePromptTone;

            } else if (info.getGroupId() == startMeetBean.chatRoomId) {
                enableSoundChat = enablePromptTone;
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.meet_list_fragment_container, meetListFragment)
                .commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != meetListFragment) {
            final int action = ev.getAction();
            // The fragment is marked as touched from DOWN until UP or CANCEL. The event always
            // continues to super.
            if (MotionEvent.ACTION_DOWN == action) {
                meetListFragment.setIsTouching(true);

            } else if ((MotionEvent.ACTION_UP == action) || (MotionEvent.ACTION_CANCEL == action)) {
                meetListFragment.setIsTouching(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showMeetListPanel(boolean show) {
        // Calls made during the 200 ms slide are dropped, not queued. The end action re-opens the
        // gate.
        if (!animateCompleted) {
            return;
        }

        float currentTranslationX = meetListRoot.getTranslationX();
        // Returns early when the panel already sits at the target edge, so the fragment's hidden
        // state is not reset needlessly.
        if ((show && 0 == currentTranslationX) || (!show && -meetListRoot.getWidth() == currentTranslationX)) {
            return;
        }

        // The fragment learns its new hidden state before the slide starts.
        meetListFragment.setHiddenState(!show);


        animateCompleted = false;
        // Jumps to the opposite edge first, so the slide always covers the full panel width, even
        // from a partial position.
        meetListRoot.setTranslationX(show ? -meetListRoot.getWidth() : 0);
        meetListRoot.animate()
                .translationX(show ? 0 : -meetListRoot.getWidth())
                .setDuration(200)
                .withEndAction(() -> {
                    animateCompleted = true;
                })
                .start();
    }

    private MeetListFragment.OnStateChangedInMeetListener createOnStateChangedInMeetListener() {
        return new MeetListFragment.OnStateChangedInMeetListener() {
            @Override
            public void onStateChangedInMeet(boolean currentInWait, MeetListBean meetListBean) {

                // Zeroing avState here makes the hasVideo and hasAudio checks in updateMeetState
                // see no media, so a chat-banned member is removed as speaker.
                if(MeetListBean.isForbidChat(meetListBean.banLevel)) {
                    meetListBean.avState = 0;
                }
                updateMeetState(currentInWait, meetListBean);

            }

            @Override
            public void onBaseConfig(MeetRoomActivity.BaseConfig config) {
                onBaseConfigBack(config);
            }

            @Override
            public void onBaseConfigChat(MeetRoomActivity.BaseConfig config) {
                if (null == config) {
                    return;
                }

                // Only the chat flag changes. Unlike onBaseConfigBack, this does not init the
                // sound pool.
                enableSoundChat = config.needPromptTone;
            }
        };
    }

    private void onBaseConfigBack(MeetRoomActivity.BaseConfig config) {
        if (null == config) {
            return;
        }

        // The sound pool is set up only when the wait-room config asks for a prompt tone.
        MeetRoomActivity2.this.baseConfig = config;

        enableSoundWait = config.needPromptTone;
        if (config.needPromptTone) {
            initSoundPool();
        }

        if (null != janusClient) {
            // Without a Janus client, offAudio is stored in baseConfig but not applied.
            janusClient.updateMuteOnJoin(config.offAudio);
        }
    }

    private void updateMeetState(boolean currentInWait, MeetListBean meetListBean) {

        if (null == meetListBean) {
            return;
        }

        // Chat user info is refreshed for every member, the local user included.
        ChatFragment.updateUserInfo(meetListBean.id, meetListBean.name, MeetControlBean.isAdmin(meetListBean.role));

        if (MeetListBean.isMe(startMeetBean.userId, meetListBean)) {// me
            updateLocalMeetState(currentInWait, meetListBean);

        } else {// other
            if (null != janusClient) {
                EcerRTCSurface tempSurface = null;
                // Uses the first surface whose feed id matches.
                for (EcerRTCSurface surface : janusClient.getWebRTC().getSurfaceList()) {
                    if (surface.getFeedId() == meetListBean.id) {
                        tempSurface = surface;
                        break;
                    }
                }

                if (null != tempSurface) {
                    RTCUserInfo userInfo = tempSurface.getUserInfo();
                    if (null != userInfo) {
                        userInfo.nickname = meetListBean.name;
                        tempSurface.setRTCUserInfo(userInfo);

                        // The large view is renamed only when a small surface for the same feed
                        // was found too.
                        if ((null != largeSurfaceForRemote) && (largeSurfaceForRemote.getFeedId() == meetListBean.id)) {
                            userInfo = largeSurfaceForRemote.getUserInfo();
                            if (null != userInfo) {
                                userInfo.nickname = meetListBean.name;
                                largeSurfaceForRemote.setRTCUserInfo(userInfo);

                                updateFloatName(userInfo);
                            }
                        }
                    }
                }
            }

            // 列表之间切换详细状态
            if (isEnableAutoSelectVideo()) {
                // The speaker is removed when the member is offline, or when video or audio is
                // missing or banned.
                boolean withoutVideo = !MeetListBean.hasVideo(meetListBean.avState) || MeetListBean.isForbidVideo(meetListBean.banLevel);
                boolean withoutAudio = !MeetListBean.hasAudio(meetListBean.avState) || MeetListBean.isForbidAudio(meetListBean.banLevel);
                if (!meetListBean.online || withoutVideo || withoutAudio) {
                    printe("---remove speaker: " + meetListBean.name + ", noVideo: " + withoutVideo + ", noAudio: " + withoutAudio);
                    // The id is copied so the posted task uses this member's id even if the bean
                    // changes later.
                    final long id = meetListBean.id;
                    postDelay(() -> {
                        justRemoveSpeakeInfo(currentInWait, id);

                    }, 0);
                }
            }
        }
    }

}
