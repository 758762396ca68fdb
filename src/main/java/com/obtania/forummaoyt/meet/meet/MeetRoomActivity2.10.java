package com.obtania.forummaoyt.meet.meet;
import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.other.TimeCounter;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetRoomActivity2 extends BaseActivity {
    /**
     * Moves every online member of one room to the other room
     */
    private void changeAllToAnotherRoom(boolean bool) {
        if (meetListFragment == null) {
            return;
        }
        // The limit counts members of both rooms together, and exceeding it cancels the whole
        // batch, so nobody is moved. For example, 15 in the chat room plus 6 waiting gives 21,
        // which only shows the toast.
        if (meetListFragment.getMemberCount(true) + meetListFragment.getMemberCount(false)  > 20) {
            toast(R.string.tip_group_member_full);
            return;
        }
        // When bool is true, the members come from the non-wait list (!bool) and go to the wait
        // room. When it is false, waiting members go to the chat room.
        long roomId = bool ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
        for (MeetListBean cb : meetListFragment.getMeetListItemBean( !bool)) {
            if (cb.online) {
                // Role-3 members are left where they are, but the current user is moved even when
                // holding role 3.
                if (3 == cb.role && cb.id != startMeetBean.userId) {
                    printe("----------Batch change room skip(Manager): " + cb.name);
                    continue;
                }
                if (cb.isAudioTestState()) {
                    printe("----------Batch change room skip(Audio testing): " + cb.name);
                    continue;
                }
                printe("----------Batch change room: " + cb.name);
                opMoveRoom(cb, 9, roomId);
            } else {
                printe("----------Batch change room skip(offline): " + cb.name);
            }
        }
    }

    /**
     * Shows the user picker for the ad configuration
     */
    private void selectUser() {
        // Only one picker exists at a time. The old one is dismissed and its reference cleared
        // before a new one is built.
        dismissSelectUser(); //Close the previous picker first
        if (meetListFragment == null) {
            return;
        }
        ArrayList<SelectUserBean> data = getAllWaitUserForAD();
        mBottomSheetSelectUser = new BottomSheetSelectUser(this);
        mBottomSheetSelectUser.setMenuItem(data);
        mBottomSheetSelectUser.setOnConfirmSelect(new BottomSheetSelectUser.OnConfirmSelect() {
            @Override
            public void onConfirm(List<Long> selectData) {
                printe("----------onConfim-----------: " + selectData);
                sendADConfig(selectData);
            }
        });
        mBottomSheetSelectUser.show();
    }

    private BottomSheetSelectUser mBottomSheetSelectUser;
    /**
     * Builds the data shown in the user picker, excluding members with role 4
     */
    private ArrayList<SelectUserBean> getAllWaitUserForAD() {
        ArrayList<SelectUserBean> res = new ArrayList<>();
        if (meetListFragment == null) {
            return res;
        }
        List<MeetListBean> temp = meetListFragment.getMeetListItemBean(true);
        for (MeetListBean item : temp) {
            // Role-4 members are not offered. The rest start preselected if they already appear in
            // the stored ad info.
            if (4 == item.role) {
                continue;
            }
            SelectUserBean nav = new SelectUserBean();
            nav.selected = MeetListFragment.parseAdInfo(item.id, MeetListFragment.adInfo);
            nav.uid = item.id;
            nav.name = item.name;
            res.add(nav);
        }
        return res;
    }

    private boolean isConfigAdCmd = false;
    private void sendADConfig(List<Long> data) {
        JSONArray array = new JSONArray();
        // An empty selection is sent as "[]". If building the array fails midway, the entries
        // added so far are still sent.
        try {
            for (Long uid : data) {
                JSONObject object = new JSONObject();
                object.put("uid", uid);
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setMeetingId((int) startMeetBean.meetId)
                .setAdInfo(array.toString()).build();
        // The flag is raised before the request goes out.
        isConfigAdCmd = true;
        sendImRequest(9, 2313, req);
    }

    private void dismissSelectUser() {
        if (mBottomSheetSelectUser != null) {
            mBottomSheetSelectUser.dismiss();
        }
        mBottomSheetSelectUser = null;
    }

    private void showWaitVideoSelectUserDialog() {
        selectUser();
    }

    private MeetListFragment.OnControlMeeterListener createControlMeeterListener() {
        return new MeetListFragment.OnControlMeeterListener() {
            @Override
            public void onSetting(MeetControlBean item) {
                // For actions 29 and 13, a null tag selects the true direction, and any non-null
                // tag selects false.
                if (29 == item.action) {
                    changeAllToAnotherRoom(item.tag == null);
                    return;
                }

                if (25 == item.action) {
                    showWaitVideoSelectUserDialog();
                    return;
                }

                //send janus request
                if (13 == item.action) {
                    if (janusClient != null) {
                        janusClient.sendMuteAllForJanus(getCurrentRoomId(), item.tag == null);
                    }
                }

                //IM
                IMGroup.IMChangeGroupFieldReq.Builder builder =
                        IMGroup.IMChangeGroupFieldReq.newBuilder()
                                .setUserId((int) startMeetBean.userId)
                                .setGroupId((int) getCurrentRoomId())
                                .setField(MeetControlBean.getFieldId(item.action))
                                .setFieldValue(MeetControlBean.hasFieldSet(item) ? "0" : "1")
                        ;
                sendImRequest(4, 1059, builder.build());
            }

            @Override
            public void onControl(MeetListBean item, MeetControlBean action) {
                onMeetMenuClick(item, action);
            }

        };
    }

    private String convertHex(int p2p) {
        return Integer.toHexString(p2p);
    }

    private JanusClient2 janusClient = null;

    private void opMoveRoom(MeetListBean actionUser, int callAdminCmd, long roomId) {
        if(actionUser == null) return;
        // Moving yourself sends a switch request whose old and new rooms come from isWait(), so
        // the roomId argument is not used on this path. Everyone else gets a P2P command that
        // carries roomId.
        if (actionUser.id == startMeetBean.userId) {
            IMMeeting.IMSwitchInMeetingReq req = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                    .setNewRoomAdminId((int) startMeetBean.userId)
                    .setUserId((int) actionUser.id)
                    .setOldRoomId((int) (actionUser.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                    .setNewRoomId((int) (actionUser.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                    .addSwitchUserIdList((int) actionUser.id)
                    .build();
            sendImRequest(callAdminCmd, 2310, req, actionUser);
        } else {
            // activeRm is 1 for a member currently in the wait room and 2 otherwise. Every value
            // inserted is a number, so the JSON needs no escaping.
            String json = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"changeRoom\", \"activeRm\": " + (actionUser.isWait() ? 1 : 2) +",\"toRoomId\": " + roomId + "}";
            IMSwitchService.IMP2PCmdMsg req = IMSwitchService.IMP2PCmdMsg.newBuilder()
                    .setFromUserId((int) startMeetBean.userId)
                    .setToUserId((int) actionUser.id)
                    .setCmdMsgData(json)
                    .build();
            sendImRequest(6, 1537, req, actionUser);
        }
        // The busy flag is cleared right after the request is handed off, on both branches,
        // without waiting for a reply.
        setIMBusy(false);
    }

    private void onMeetMenuClick(MeetListBean who, MeetControlBean action) {
        printe("------who: " + who.name + "  action: " + getResources().getString(action.stringRes));

        //offline unclickable
        if (!who.online
                && 11 != action.action
                && 27 != action.action
                && 28 != action.action) {
            printe("--------ignore offline: " + who.name);
            toast(R.string.meet_tip_meeter_offline);
            return;
        }

        switch (action.action) {
            case 1://muteAudio
                // The avState bit 0 is cleared and banLevel bit 2 is set. For example, avState 3
                // becomes 2 and banLevel 0 becomes 4.
                changeAVStateWithJanus(who.id, who.avState & ~1, who.banLevel | 4);
                break;
            case 2:
                // This sets avState bit 0 and clears banLevel bits 0 and 2. For example, banLevel
                // 7 becomes 2.
                changeAVStateWithJanus(who.id, who.avState | 1, who.banLevel & ~5);
                break;
            case 3:
                if (who.id == startMeetBean.userId) {
                    changeAVStateWithJanus(who.id, who.avState, who.banLevel | 2);
                } else {
                    // The current user changes video through Janus. Other members are asked with a
                    // P2P command.
                    changeOtherVideoStateWithP2P(who.id, "muteVideo");
                }
                break;
            case 4:
                // The video limit is checked before anything is sent, so an over-limit request
                // reaches neither Janus nor the P2P channel.
                if(isVideoCountLimit()){
                    tipVideoCountLimit();
                    return;
                }
                if (who.id == startMeetBean.userId) {
                    // ~3 clears banLevel bits 0 and 1. For example, 7 becomes 4.
                    changeAVStateWithJanus(who.id, who.avState | 2, who.banLevel & ~3);
                } else {
                    changeOtherVideoStateWithP2P(who.id, "unmuteVideo");
                }
                break;
            case 5:
                // This sets the low three banLevel bits, so 0 becomes 7.
                opMemberAV(who, who.avState, who.banLevel | 7);
                break;
            case 6:
                opMemberAV(who, who.avState, who.banLevel & ~1);
                break;
            case 7://move_waitroom_to_chatroom
            case 8://move in chatroom
                int tag = action.action;
                // The target is always the room opposite to the one who is in. The id is narrowed
                // to int before opMoveRoom widens it back to long.
                opMoveRoom(who, 9, (int) (who.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId));
                break;
            case 9://set_host
                alertOP(9, R.string.tip_set_host, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(1)
                            .setRole(2)
                            .setUserId((int) who.id);
                    modifyMemberInfo(who, builder);
                });
                break;
            case 10:
            case 19://set_normal
                alertOP(10, R.string.tip_set_normal, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(1)
                            .setRole(0)
                            .setUserId((int) who.id)
                            ;
                    modifyMemberInfo(who, builder);
                });
                break;
            case 11://kickUser
                kickUser(who);
                break;
            case 12://modifyNickname
                modifyNickName(who);
                break;
            case 16://Focus video operation notifies IM
                if (MeetListBean.hasVideo(who.avState)) {
                    IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setGroupId((int) getCurrentRoomId())
                            .setField(MeetControlBean.getFieldId(action.action))
                            .setFieldValue(String.valueOf(who.id));
                    sendImRequest(4, 1059, builder.build(), "changeFocus");
                } else {
                    alertOP(16, R.string.tip_focus_video_no_video, "", null);
                }
                break;
            case 17:
                alertOP(17, R.string.tip_focus_video_cancel, who.name, () -> {
                    IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setGroupId((int) getCurrentRoomId())
                            .setField(MeetControlBean.getFieldId(action.action))
                            .setFieldValue("0");
                    sendImRequest(4, 1059, builder.build(), "changeFocus");
                });
                break;
            case 18://set_buyer
                alertOP(18, R.string.tip_set_buyer, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(1)
                            .setRole(4)
                            .setUserId((int) who.id);
                    modifyMemberInfo(who, builder);
                    if (MeetListBean.hasVideo(who.avState) && !MeetListBean.isForbidVideo(who.banLevel)) {
                        // Role-4 members are counted in the room the current user is in, not
                        // necessarily the room who is in.
                        List<MeetListBean> members = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
                        int buyerCount = 0;
                        for (int index = 0; index < members.size(); index++) {
                            if (4 == members.get(index).role) {
                                buyerCount++;
                            }
                        }
                        //No role-4 member yet: click this member's video surface
                        if (buyerCount == 0) {
                            EcerRTCSurface surface = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(who.id);
                            if (surface != null) {
                                viewPerformClick(surface);
                            }
                        }
                    }
                });
                break;
            case 21://cancel_audio_control
                String json = "{\"cmd\": \"changeAudio\", \"meetingId\": " + startMeetBean.meetId + "}";
                IMSwitchService.IMP2PCmdMsg req = IMSwitchService.IMP2PCmdMsg.newBuilder()
                        .setFromUserId((int) startMeetBean.userId)
                        .setToUserId((int) who.id)
                        .setCmdMsgData(json)
                        .build();
                sendImRequest(6, 1537, req, who);
                // As with room moves, the busy flag is cleared as soon as the command is sent.
                setIMBusy(false);
                break;
            case 22:
                showAdjustVolumeDialog(who);
                break;
            case 23:
                if (janusClient == null || meetListFragment == null) return;

                // While AEC is off for that room, it cannot be switched when more than 3 members
                // have audio. The same 3 appears in the tip text, so change both together.
                if (!meetListFragment.getAECState(who.isWait()) && getAudioCount(who.isWait()) > 3) {//close aec
                    tipAudioExceedOnAEC();
                    return;
                }
                // switchAEC flips the stored state and returns the value sent to Janus, keeping
                // the list and the server in step.
                boolean cancelAEC = meetListFragment.switchAEC(who.isWait());
                janusClient.sendAECOnOff(getCurrentRoomId(), who.id, cancelAEC);
                break;
            case 24://set_manager
                alertOP(24, R.string.tip_set_manager, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(1)
                            .setRole(3)
                            .setUserId((int) who.id)
                            ;
                    modifyMemberInfo(who, builder);
                });
                break;
            case 27://Company profile
                ActivityRouter.enterCompanyInfoActivity(this, who.companyIntroUrl, getResources().getString(R.string.title_company_intro));
                break;
            case 28://Company VR
                ActivityRouter.enterCompanyInfoActivity(this, who.companyVrUrl, getResources().getString(R.string.title_company_vr));
                break;
            case 30:
                refreshClient(who);
                break;
            case 31://Sound test
                sendAudioTestCMD(who);
                break;
            case 32://End the audio test
                if(who.id == startMeetBean.userId){//myself
                    exitAudioTest();
                } else {//other
                   // If we are being tested, the test is ended on both sides. Otherwise, every
                   // online wait-room member under test except ourselves is sent the command.
                   if(isAudioTesting()){//other and testing us
                       sendAudioTestCMD(who);
                       exitAudioTest();
                   } else {//other and testing other, stop
                       if(meetListFragment == null) return;
                       List<MeetListBean> allWait = meetListFragment.getMeetListItemBean(true);
                       if(allWait == null) return;
                       for (MeetListBean item : allWait){
                           if(!item.online) continue;
                           if(!item.isAudioTestState()) continue;
                           if(item.id == startMeetBean.userId) continue;
                           sendAudioTestCMD(item);
                       }
                   }
                }
                break;
            case 33://voice diagnosis
                opDiagnosis(who);
                break;
            default:
                break;
        }
    }

    private void tipAudioExceedOnAEC() {
        MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
        // The 3 shown here must match the limit checked in onMeetMenuClick case 23.
        builder.setTitle(R.string.tip).setMessage(getResources().getString(R.string.tip_audio_exceed_aec, String.valueOf(3))).setOnDismissListener(item -> dialogList.remove(item)).setPositiveButton(R.string.confirm, (dialog, which) -> {

        });
        // Each dialog is added to dialogList after show(), and its dismiss listener takes it out
        // again.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        dialogList.add(alertDialog);
    }

    private int getAudioCount(boolean alertDivWait) {
        return meetListFragment == null ? 0 : meetListFragment.getAudioCount(alertDivWait);
    }

    private void showAdjustVolumeDialog(MeetListBean who) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_adjust_volume, null);
        final TextView showValue = view.findViewById(R.id.show_value);
        showValue.setText(who.volume + "");
        final SeekBar bar = view.findViewById(R.id.seek_bar);
        bar.setProgress(who.volume);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
        builder.setOnDismissListener(item -> dialogList.remove(item)).setView(view).setNegativeButton(R.string.cancel, (dialog, which) -> {

        }).setPositiveButton(R.string.confirm, (dialog, which) -> {
            int progress = bar.getProgress();
            sendAdjustVolume(who.id, progress);
            // The local volume is updated only on confirm and after the request is sent. Cancel
            // leaves who.volume unchanged.
            who.volume = progress;
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        dialogList.add(alertDialog);
    }

    private void sendAdjustVolume(long who, int volume) {
        if (janusClient != null) {
            janusClient.sendAdjustVolume(getCurrentRoomId(), who, volume);
        }
    }

    private final List<Dialog> dialogList = new ArrayList<>();

    /**
     * Each dismiss listener is cleared before dismissing because those listeners remove the dialog
     * from dialogList. Left in place, they would change the list while this loop walks it
     * (ConcurrentModificationException).
     */
    private void dismissAllDialog() {
        for (Dialog item : dialogList) {
            if (item != null) {
                item.setOnDismissListener(null);
                item.dismiss();
            }
        }
        dialogList.clear();
    }

    private void alertOP(final int flag, int prompResId, String who, Runnable uiRun) {
        String msg = getResources().getString(prompResId, who);

        SpannableString msp = new SpannableString(msg);
        // Only the name padded by single spaces is coloured, and only its first occurrence. If the
        // message has no such match, it is shown uncoloured.
        String flagWho = " " + who + " ";
        int flagWhoPosition = msg.indexOf(flagWho);
        if (flagWhoPosition >= 0) {
            msp.setSpan(new ForegroundColorSpan(0xFF00A43D), flagWhoPosition, flagWhoPosition + flagWho.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        alertOP(flag, msp, uiRun);
    }

    private void alertOP(final int flag, CharSequence prompResId, Runnable uiRun) {
        if (24 == flag) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_exit_meet, null);
            MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
            builder.setTitle(R.string.tip).setView(view);

            AlertDialog dialog = builder.create();

            TextView msg = view.findViewById(R.id.message);
            msg.setText(prompResId);
            view.findViewById(R.id.dialog_operating_area).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
                dialog.dismiss();
            });

            //Confirm stays disabled until the countdown ends
            final TextView confirm = view.findViewById(R.id.dialog_confirm);
            // The countdown runs in milliseconds with a 500 ms tick. For example, 5 seconds gives
            // 5000 ms.
            int countSeconds = TempConfig.getCountDownSeconds();
            confirm.setText("确定"+"(" + countSeconds + ")");
            confirm.setEnabled(false);
            confirm.setTextColor(getResources().getColor(R.color.gray_a));
            confirm.setOnClickListener(v -> {
                if (uiRun != null) {
                    uiRun.run();
                }
            });

            dialog.show();
            dialogList.add(dialog);
            TimeCounter timeCounter = new TimeCounter(countSeconds * 1000, 500L, confirm);
            timeCounter.start();
            // The listener is attached after show() and stops the counter, so it no longer updates
            // the confirm view once the dialog is gone.
            dialog.setOnDismissListener(item -> {
                timeCounter.cancelCount();
                dialogList.remove(item);
            });
        } else {
            MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
            builder.setTitle(R.string.tip).setMessage(prompResId).setOnDismissListener(item -> dialogList.remove(item)).setNegativeButton(R.string.cancel, (dialog, which) -> {

            }).setPositiveButton(R.string.confirm, (dialog, which) -> {
                if (uiRun != null) {
                    uiRun.run();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            dialogList.add(alertDialog);
        }

    }

    private MeetListFragment meetListFragment;
    private StartMeetBean startMeetBean;
}
