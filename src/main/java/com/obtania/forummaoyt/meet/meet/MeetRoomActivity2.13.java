package com.obtania.forummaoyt.meet.meet;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.beauty.BeautyVideoProcessor;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionUtils;
import com.obtania.forummaoyt.meet.other.AddMeetResponse;
import com.obtania.forummaoyt.meet.other.CheckPhone;
import com.obtania.forummaoyt.meet.other.CheckPhoneResponse;
import com.obtania.forummaoyt.meet.other.MeetPlanResponse;
import com.obtania.forummaoyt.meet.other.RegistrationNextMeetResponse;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MeetRoomActivity2 extends BaseActivity {

    private MeetListFragment meetListFragment;
    private StartMeetBean startMeetBean;

    private TextView stopVideoView;
    private View stopScreenShareView;
    private View switchCameraView;
    private EcerRTCSurface2 mockLocalView;

    private View mAppointmentRegistrationView;
    private View mGetNextMeetInfoProgressView;
    private CheckPhone mRegistrationNextMeet;

    private View justTipA;
    private View justTipV;
    private View justTipMicError;

    private JanusClient2 janusClient = null;

    private boolean isConfigAdCmd = false;

    private final List<Dialog> dialogList = new ArrayList<>();

    private boolean isSpeakerOn = true;

    private void pauseMeet(boolean hide) {
        // Only the meeting creator may change the meeting status; everyone else just logs.
        if (!startMeetBean.isCreator) {
            printe("------------Can't pause meet, not manager---------");
            return;
        }
        // Both ids are narrowed from long to int, so values above Integer.MAX_VALUE wrap. hide
        // sends status 2, otherwise 0.
        IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder().setUserId((int) startMeetBean.userId)
                .setMeetingId((int) startMeetBean.meetId).setStatus(hide ? 2 : 0).build();
        // Cleared before sending, so the reply to this request is not taken as an ad-config
        // command.
        isConfigAdCmd = false;
        sendImRequest(9, 2313, req);
    }
    /*******************************
     * 预约下次会议
     ============================*/
    private static final CheckPhoneResponse.CheckPhoneBean mCheckPhoneBean = new CheckPhoneResponse.CheckPhoneBean();
    public static String requirementData = null;
    private long nextMeetCateId = 0;
    private String nextMeetCateName = "";
    private String currentMeetSerialId = "";

    private void initAppointmentRegistrationView(View.OnClickListener callback) {
        mAppointmentRegistrationView = findViewById(R.id.registrate_next_meet);
        mGetNextMeetInfoProgressView = mAppointmentRegistrationView.findViewById(R.id.get_next_meet_info_progress);
        mAppointmentRegistrationView.setOnClickListener(callback);
        mAppointmentRegistrationView.setVisibility(canShowRegistrationView() ? View.VISIBLE : View.GONE);
    }

    private boolean canShowRegistrationView() {
        //1.需要注册手机号
        if (mCheckPhoneBean.uid == null || mCheckPhoneBean.uid.length() <= 0 || "0".equals(mCheckPhoneBean.uid)) {
            return false;
        }
        //2.需要获取data,且包含 serial_id、negotiate_category、negotiate_category_id
        if (!hasRequirement()) {
            return false;
        }
        try {
            // This parse also caches serial_id, category name and category id in fields that
            // getNextMeetInfo, the dialog text and addMeetPlan read later. It must run before any
            // of them. Missing keys fall back to "" and 0, so the view stays hidden.
            JSONObject object = new JSONObject(requirementData);
            currentMeetSerialId = object.optString("serial_id", "");
            nextMeetCateName = object.optString("negotiate_category", "");
            nextMeetCateId = object.optLong("negotiate_category_id", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //3.获得的 negotiate_category_id > 0
        return nextMeetCateId > 0;
    }

    private void setRegistrationMeetBusy(boolean busy) {
        mAppointmentRegistrationView.setEnabled(!busy);
        mGetNextMeetInfoProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void getNextMeetInfo() {
        // Created lazily and reused by every registration request below.
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        // Every response and error path clears the busy state, so the entry cannot stay disabled
        // after a reply.
        setRegistrationMeetBusy(true);
        mRegistrationNextMeet.getMeetingPlan(mCheckPhoneBean.uid, nextMeetCateId, new DefaultObserverCallback<MeetPlanResponse>() {
            @Override
            protected void onResponse(MeetPlanResponse resp, MeetPlanResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        // Plans from a low src_type are added to the list directly. All others go
                        // through notifyMeet and then open a web page.
                        showAppointmentRegistrationDialog(!CheckPhoneResponse.isLowSrc(resp.src_type), resp.meetings);
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
    }

    //展示对话框
    private void showAppointmentRegistrationDialog(boolean navigate2Web, List<MeetPlanResponse.MeetPlanBean> meetings) {
        if (meetings == null || meetings.size() <= 0) {
            toastForRegistration(getResources().getString(R.string.str_no_meet_plan));
            return;
        }
        // Confirm is offered only if at least one plan is not already marked is_intention. If
        // every plan is, the dialog can only be cancelled.
        boolean canConfirm = false;
        for (MeetPlanResponse.MeetPlanBean meeting : meetings) {
            if (!meeting.is_intention) {
                canConfirm = true;
                break;
            }
        }
        String tip = getResources().getString(R.string.str_appointment_registration_msg, nextMeetCateName);
        SpannableString spannableString = new SpannableString(tip);
        // Colors the first nextMeetCateName.length() characters of the formatted tip. It only
        // matches the category name while the string resource puts the name at the very start.
        spannableString.setSpan(new ForegroundColorSpan(0xFF00A43D), 0, nextMeetCateName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View dialogView = LayoutInflater.from(MeetRoomActivity2.this).inflate(R.layout.layout_dialog_meet_plan, null);
        TextView msgView = dialogView.findViewById(R.id.meet_plan_msg);
        msgView.setText(spannableString);
        RecyclerView dataView = dialogView.findViewById(R.id.meet_plan_list);
        dataView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        MeetPlanAdapter meetPlanAdapter = new MeetPlanAdapter();
        dataView.setAdapter(meetPlanAdapter);
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.str_appointment_registration_title)
                .setView(dialogView)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .create();
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        TextView appointmentRegistrationConfirm = dialogView.findViewById(R.id.dialog_confirm);
        appointmentRegistrationConfirm.setVisibility(canConfirm ? View.VISIBLE : View.GONE);
        appointmentRegistrationConfirm.setText(navigate2Web ? R.string.str_continue : R.string.str_meet_plan_confirm);
        appointmentRegistrationConfirm.setOnClickListener(v -> {
            if (navigate2Web) {
                MeetPlanResponse.MeetPlanBean selected = meetPlanAdapter.getSelected();
                if (notifyMeetPlan(selected)) {
                    dialog.dismiss();
                }
                return;
            }
            //添加到预约列表
            MeetPlanResponse.MeetPlanBean selected = meetPlanAdapter.getSelected();
            if (addMeetPlan(selected)) {
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(dialog1 -> {
            // The adapter is filled only when the dialog is shown, and only if the list is an
            // ArrayList. Any other List type leaves the dialog with an empty list.
            if (meetings instanceof ArrayList) {
                meetPlanAdapter.setData((ArrayList<MeetPlanResponse.MeetPlanBean>) meetings);
                meetPlanAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
        // Added after show(); the dismiss listener takes it out again.
        dialogList.add(dialog);
    }

    //添加到预约列表
    private boolean addMeetPlan(MeetPlanResponse.MeetPlanBean selected) {
        if (selected == null) {
            toastForRegistration(getResources().getString(R.string.tip_no_select_meet_plan));
            return false;
        }
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        toastForRegistration(getResources().getString(R.string.str_meet_plan_adding));
        mRegistrationNextMeet.addMeet(mCheckPhoneBean.uid, currentMeetSerialId, selected.serial_id, new DefaultObserverCallback<AddMeetResponse>() {
            @Override
            protected void onResponse(AddMeetResponse resp, AddMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok));
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
        // Returns true once the request is sent, not when it succeeds. The dialog closes at once
        // and the outcome is reported only by toast.
        return true;
    }

    //跳转到网页
    private boolean notifyMeetPlan(MeetPlanResponse.MeetPlanBean selected) {
        if (selected == null) {
            toastForRegistration(getResources().getString(R.string.tip_no_select_meet_plan));
            return false;
        }
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        toastForRegistration(getResources().getString(R.string.str_meet_plan_adding));
        mRegistrationNextMeet.notifyMeet(mCheckPhoneBean.uid, selected.serial_id, new DefaultObserverCallback<AddMeetResponse>() {
            @Override
            protected void onResponse(AddMeetResponse resp, AddMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok_and_open_url));
                        try {
                            // A null or unparsable url, or no app to open it, lands in the catch
                            // and only toasts.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resp.url));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastForRegistration(e.getMessage());
                        }
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
        // As in addMeetPlan, true means sent, not confirmed.
        return true;
    }

    private void registrationNextMeet(long cateId, final String serialId) {
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        // Uses the given category and serial id rather than the cached fields, and shares the busy
        // indicator with the other requests.
        mRegistrationNextMeet.registrationNextMeet(cateId, serialId, new DefaultObserverCallback<RegistrationNextMeetResponse>() {
            @Override
            protected void onResponse(RegistrationNextMeetResponse resp, RegistrationNextMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok));
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
    }

    /**
     * Empty or null messages, such as e.getMessage() returning null, go straight to ToastUtils.
     */
    private void toastForRegistration(String msg) {
        ToastUtils.show(msg);
    }

    private void justTipAV(boolean just_tip_audio_or_video) {
        if (meetListFragment != null) {
            MeetListBean myselfBean = meetListFragment.getMyselfBean();
            // For roles 2 and 3 the matching enable action runs directly instead of the tip
            // dialog.
            if (myselfBean != null && (myselfBean.role == 2 || myselfBean.role == 3)) {
                onMeetMenuClick(myselfBean, just_tip_audio_or_video ? new MeetControlBean(2, R.string.meet_enable_audio) : new MeetControlBean(4, R.string.meet_enable_video));
                return;
            }
        }
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(just_tip_audio_or_video ? R.string.just_tip_op_a : R.string.just_tip_op_v)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    private void justTipMicError() {
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_audio_device_error)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                })
                .create();
        // With setCancelable(false) this leaves only the confirm button to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialogList.add(dialog);
    }

    private void updateJustTipAVView(boolean muteAudio, View view) {
        // Does nothing until the tip views and the control exist.
        if (view == null || justTipA == null || justTipV == null) {
            return;
        }
        // The tip shows exactly while the matching control is disabled.
        boolean enable = view.isEnabled();
        int justTipViewVisibility = enable ? View.GONE : View.VISIBLE;
        if (muteAudio) {
            justTipA.setVisibility(justTipViewVisibility);
        } else {
            justTipV.setVisibility(justTipViewVisibility);
        }
    }

    private void showMoreMenu() {
        BaseBottomSheetMenu<MenuBean> baseBottomSheetMenu = new BaseBottomSheetMenu<MenuBean>(this) {
            @Override
            protected void onBindMenuItemData(ViewHolder holder, int position, MenuBean data) {
                if (data != null) {
                    TextView menuItem = holder.getTextView(R.id.menu_item_text);
                    menuItem.setText(data.str);
                    menuItem.setEnabled(data.enable);
                }
            }

            @Override
            protected int getMenuItemLayout(int viewType) {
                return R.layout.base_bottom_sheet_item_layout;
            }
        };
        baseBottomSheetMenu.setOnDismissListener(dialog -> dialogList.remove(dialog));
        // Tracked like the dialogs and removed again on dismiss.
        dialogList.add(baseBottomSheetMenu);
        ArrayList<MenuBean> menuItem = new ArrayList<>();
        // Sharing can start only while stopVideoView is enabled. Once sharing, the item stays
        // enabled so it can be stopped.
        menuItem.add(new MenuBean(getContext(), isScreenShare ? R.string.stop_screen_share : R.string.screen_share, isScreenShare || stopVideoView.isEnabled()));
        menuItem.add(new MenuBean(getContext(), isSpeakerOn ? R.string.switch_to_earphone : R.string.switch_to_speaker));
        // The beauty toggle is listed only when getBeautyConfig allows it.
        if (BeautyVideoProcessor.getBeautyConfig(getContext(), 1)) {
            menuItem.add(new MenuBean(getContext(), BeautyVideoProcessor.isOpenBeauty ? R.string.stop_beauty : R.string.open_beauty));
        }
        baseBottomSheetMenu.setMenuItem(menuItem);
        baseBottomSheetMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MenuBean>() {
            @Override
            public void onMenuItemClick(int position, MenuBean data) {
                // Menu items are keyed by their string resource id, so both speaker labels share
                // one toggle.
                switch (data.id) {
                    case R.string.switch_to_speaker:
                    case R.string.switch_to_earphone:
                        onSpeakerClick();
                        break;
                    case R.string.screen_share:
                        doScreenShare();
                        break;
                    case R.string.stop_screen_share:
                        doStopScreenShare();
                        break;
                    case R.string.open_beauty:
                        doOpenBeauty();
                        break;
                    case R.string.stop_beauty:
                        doStopBeauty();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onConfirmClick(View view) { }

            @Override
            public void onCancelClick(View view) { }
        });
        baseBottomSheetMenu.show();
    }

    /**
     * Only flips the shared flag; BeautyVideoProcessor reads it.
     */
    private void doOpenBeauty() {
        BeautyVideoProcessor.isOpenBeauty = true;
    }

    private void doStopBeauty() {
        BeautyVideoProcessor.isOpenBeauty = false;
    }

    private void doScreenShare() {
        // The video count limit is checked only while the camera switch is disabled.
        if (!switchCameraView.isEnabled() && isVideoCountLimit()) {
            tipVideoCountLimit();
            return;
        }
        Object obj = getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Needs both the projection service and a live client; otherwise nothing is changed.
        if (!(obj instanceof MediaProjectionManager) || janusClient == null) {
            toast(R.string.op_failed);
            return;
        }
        // The capture-state listener is registered only once per activity. Later calls reuse it,
        // and it keeps the activity, PeerConnectionUtils and BeautyVideoProcessor screen-share
        // flags in step.
        if (!hasScreenShareInit) {
            hasScreenShareInit = true;
            janusClient.setSwitchCameraScreenListener(isScreenCapture -> {
                isScreenShare = isScreenCapture;
                PeerConnectionUtils.isScreenShare = isScreenCapture;
                BeautyVideoProcessor.isScreenShare = isScreenCapture;
                // The camera switch is disabled while the screen is captured. The mock preview is
                // unmirrored so shared text reads correctly.
                switchCameraView.setEnabled(!isScreenCapture);
                stopScreenShareView.setVisibility(isScreenCapture ? View.VISIBLE : View.GONE);
                EcerRTCSurface rtcSurface = getLocalSurfaceFromJanus();
                if (rtcSurface instanceof EcerRTCSurface2) {
                    ((EcerRTCSurface2) rtcSurface).setShareState(isScreenCapture);
                }
                if (mockLocalView != null) {
                    mockLocalView.setMirror(!isScreenCapture);
                }
            });
        }
        // Marks the local surface as sharing before the capture permission is granted. If capture
        // never starts, this state stays set unless the listener reports otherwise.
        EcerRTCSurface rtcSurface = getLocalSurfaceFromJanus();
        if (rtcSurface instanceof EcerRTCSurface2) {
            ((EcerRTCSurface2) rtcSurface).setShareState(true);
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) obj;
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // 6100 is the request code the capture permission result comes back with.
        startActivityForResult(captureIntent, 6100);
    }

    private void doStopScreenShare() {
        onStopScreenCapture();
        if (janusClient != null) {
            // Capture returns to the camera and the preview is mirrored again, as for a
            // front-camera view.
            janusClient.switch2CameraCapture();
        }
        if (mockLocalView != null) {
            mockLocalView.setMirror(true);
        }
    }

    private boolean hasScreenShareInit = false;
    private boolean isScreenShare = false;

    /**
     * id doubles as the string resource id and the action key used by the click handler.
     */
    @SuppressLint("NonConstantResourceId")
    private class MenuBean {
        public final int id;
        public final String str;
        public final boolean enable;

        /**
         * Items built this way are always enabled.
         */
        public MenuBean(Context context, @StringRes int resId) {
            this(context, resId, true);
        }

        public MenuBean(Context context, @StringRes int resId, boolean enable) {
            this.id = resId;
            this.str = context.getResources().getString(resId);
            this.enable = enable;
        }
    }
}
