/*
 * Keeps the two member lists of a meeting, the chatting room and the waiting room, in two
 * instances of one inner adapter, and shows them with counts, status icons and per-member control
 * menus. The server's join-meeting reply fills both lists and each room's settings. Later push
 * updates move, add, remove or patch members, and every change re-sorts the list and refreshes its
 * title. Actions picked from the menus are not carried out here: they go out through listener
 * interfaces, and the host activity is expected to call back with the results. setMeetInfo must
 * run before initView, because most methods read startMeetBean without a null check.
 */
package com.obtania.forummaoyt.meet.meet;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BaseFragment;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetListFragment extends BaseFragment {
    /**
     * Ad payload from the last join reply. It is static, so it is shared across instances;
     * onDestroyView resets it to empty.
     */
    public static String adInfo = "";
    /**
     * Static flag set in onJoinMeetingResponse from parseAdInfo, and reset to false in initView.
     */
    public static boolean playWaitVideo = false;  //默认不在大厅放广告
    private RecyclerView meetList;
    private Adapter meetAdapter;
    private RecyclerView waitList;
    private Adapter waitAdapter;
    private long focusUserId;
    private TextView chatTitle;
    private TextView waitTitle;
    private View chatTitleArrow;
    private View waitTitleArrow;
    private View chatSetting;
    private View waitSetting;
    /**
     * Meeting identity supplied by setMeetInfo: local user id, meeting id, room ids and which room
     * the local user is in.
     */
    private StartMeetBean startMeetBean;
    /**
     * Local user's role, checked against MeetControlBean constants; it decides which menus and
     * setting buttons appear.
     */
    private int selfRole = MeetControlBean.ROLE_NORMAL;
    private boolean isAreaCN = true;
    private ChatFragment.OnBackClickListener mOnBackClickListener;
    /**
     * Starts true, so updateAudioLevel and updateNetLevel skip refreshes until the host calls
     * setHiddenState(false).
     */
    private boolean isHidden = true;
    private boolean isTouching = false;
    /**
     * Receives a member action chosen from a member's menu (onControl), or a room-wide action from
     * a setting menu (onSetting).
     */
    public interface OnControlMeeterListener {
        void onControl(MeetListBean user, MeetControlBean control);
        void onSetting(MeetControlBean control);
    }
    private OnControlMeeterListener mOnControlMeeterListener;
    public void setOnControlMeeterListener(OnControlMeeterListener listener) {
        mOnControlMeeterListener = listener;
    }
    private boolean showDeviceInfo = true;
    /**
     * Builds and shows the invite dialog. The URL is the protocol base URL with every "room"
     * replaced by "meet", followed by the meeting id; for example a base ending in room/ and
     * meeting 123 gives meet/123. Copying writes the text to the clipboard and closes the dialog,
     * but only when the clipboard service is a ClipboardManager. Nothing is shown without an
     * activity or meeting info.
     */
    private void showInviteTip() {
        FragmentActivity activity = getActivity();
        if (activity != null && startMeetBean != null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_invite, null);
            TextView url = view.findViewById(R.id.meeting_url);
            url.setText(Protocol.getBaseUrl().replace("room", "meet"));
            url.append("" + startMeetBean.meetId);
            // The dismiss listener clears the field, so onDestroyView and the copy handler never
            // dismiss a dialog that is already gone.
            inviteDialog = new MeetDialog(activity, R.style.baseDialogStyle)
                    .setTitle(R.string.meet_room_invite)
                    .setView(view)
                    .setOnDismissListener(dialog -> inviteDialog = null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {})
                    .create();
            view.findViewById(R.id.copy_url).setOnClickListener(v -> {
                Object clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard instanceof ClipboardManager) {
                    ((ClipboardManager) clipboard).setPrimaryClip(ClipData.newPlainText("Meeting url", url.getText()));
                    toast(R.string.copy_url_success);
                    if (inviteDialog != null) {
                        inviteDialog.dismiss();
                    }
                }
            });
            inviteDialog.show();
        }
    }
    /**
     * Outgoing IM request hook: a service id, a command id and a protobuf body. getMemberList is
     * the sender in this class.
     */
    public interface OnSendImRequestListener {
        void onSend(int serviceId, int cid, GeneratedMessageLite body);
    }
    private OnSendImRequestListener mOnSendImRequestListener;
    public void setOnSendImRequestListener(OnSendImRequestListener listener) {
        mOnSendImRequestListener = listener;
    }
    /**
     * Tells the host about member state built or changed here (with the room each member is in),
     * and about the base audio configuration of each room after a join reply.
     */
    public interface OnStateChangedInMeetListener {
        void onStateChangedInMeet(boolean isWait, MeetListBean user);
        void onBaseConfig(MeetRoomActivity.BaseConfig config);
        void onBaseConfigChat(MeetRoomActivity.BaseConfig config);
    }
    private OnStateChangedInMeetListener mOnStateChangedInMeetListener;
    public void setOnStateChangedInMeetListener(OnStateChangedInMeetListener listener) {
        mOnStateChangedInMeetListener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_meet_list;
    }

    @Override
    public void initView(View rootView) {
        // The ad flag is recomputed only when a join reply arrives, so it starts false for each
        // new view.
        playWaitVideo = false;
        isAreaCN = false;
        Listener listener = new Listener();
        rootView.setOnClickListener(listener);
        rootView.findViewById(R.id.close_meet_list).setOnClickListener(listener);
        rootView.findViewById(R.id.invite).setOnClickListener(listener);
        chatSetting = rootView.findViewById(R.id.chat_setting);
        waitSetting = rootView.findViewById(R.id.wait_setting);
        chatSetting.setOnClickListener(listener);
        waitSetting.setOnClickListener(listener);
        Context context = rootView.getContext();

        meetList = rootView.findViewById(R.id.meet_list);
        meetList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        meetAdapter = new Adapter();
        meetList.setAdapter(meetAdapter);

        waitList = rootView.findViewById(R.id.wait_list);
        waitList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        waitAdapter = new Adapter();
        waitList.setAdapter(waitAdapter);

        chatTitle = rootView.findViewById(R.id.chat_room_title);
        waitTitle = rootView.findViewById(R.id.wait_room_title);
        chatTitle.setOnClickListener(listener);
        waitTitle.setOnClickListener(listener);

        chatTitleArrow = rootView.findViewById(R.id.chat_title_arrow);
        waitTitleArrow = rootView.findViewById(R.id.wait_title_arrow);

        // setMeetInfo must have been called before the view is created; otherwise the fragment
        // cannot build its menus or titles.
        if (startMeetBean == null) {
            FragmentActivity activity = getActivity();
            printe("--- Unbelievable startMeetBean is null --- activity: " + activity);
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        // The net icon and the setting buttons depend on which room the local user is in, so both
        // are applied once at startup.
        onRoomChanged(startMeetBean.currentInWait);
        updateSettingView(startMeetBean.currentInWait);
    }

    /**
     * Single click handler for the fragment's buttons and the two collapsible room titles.
     */
    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_meet_list:
                    closeMeetList();
                    break;
                case R.id.chat_room_title:
                    // The title's activated state is read before it is toggled: activated false
                    // hides the list and flips the title to activated, and the next click shows
                    // the list again.
                    showChatList(v.isActivated());
                    v.setActivated(!v.isActivated());
                    break;
                case R.id.wait_room_title:
                    showWaitList(v.isActivated());
                    v.setActivated(!v.isActivated());
                    break;
                case R.id.chat_setting:
                    showSettingMenu(false);
                    break;
                case R.id.wait_setting:
                    showSettingMenu(true);
                    break;
                case R.id.invite:
                    showInviteTip();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        adInfo = "";
        waitTitleArrow.animate().cancel();
        chatTitleArrow.animate().cancel();
        dismissAllBottomSheetMenu();
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
        inviteDialog = null;
        super.onDestroyView();
    }

    /**
     * Shows a room's setting button only to admins, and only when that room has members who are
     * not just a lone super admin. For example, an admin who is not the super admin sees no
     * wait-room button when the wait room holds only the super admin. The showWait argument is not
     * read.
     */
    private void updateSettingView(boolean showWait) {
        if (chatSetting == null || waitSetting == null) {
            return;
        }
        if (MeetControlBean.isAdmin(selfRole)) {
            boolean chat = meetAdapter.existUser();
            boolean wait = waitAdapter.existUser();
            boolean nWait = waitAdapter.justExistSuperAdmin();
            boolean nChat = meetAdapter.justExistSuperAdmin();
            if (wait) {
                if (nWait) {
                    waitSetting.setVisibility(View.GONE);
                } else {
                    waitSetting.setVisibility(View.VISIBLE);
                }
            } else {
                waitSetting.setVisibility(View.GONE);
            }
            if (chat) {
                if (nChat) {
                    chatSetting.setVisibility(View.GONE);
                } else {
                    chatSetting.setVisibility(View.VISIBLE);
                }
            } else {
                chatSetting.setVisibility(View.GONE);
            }
        } else {
            chatSetting.setVisibility(View.GONE);
            waitSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local user to the other room and records the new room from the moved bean's type;
     * type 1 is the waiting room, as set in getMeetList. If the user is not found in the expected
     * list, it returns null and currentInWait is unchanged.
     */
    public MeetListBean switchRoom() {
        MeetListBean user = switchRoom(!startMeetBean.currentInWait, startMeetBean.userId);
        if (user != null) {
            startMeetBean.currentInWait = (user.type == 1);
        }
        return user;
    }

    /**
     * Current invite dialog, or null when none is showing.
     */
    private AlertDialog inviteDialog = null;
    /**
     * Only members of the room the local user is in show audio, video and network indicators.
     */
    private void onRoomChanged(boolean isInWait) {
        waitAdapter.showNetIcon = isInWait;
        meetAdapter.showNetIcon = !isInWait;
    }

    /**
     * Moves a member into the waiting room (wait true) or the chatting room (wait false) and
     * returns the moved bean. It returns null when the member is already in the target room or is
     * not in either list. Open menus are closed first, because their items were built for the
     * member's old room.
     */
    public MeetListBean switchRoom(boolean wait, long userId) {
        dismissAllBottomSheetMenu();
        MeetListBean result = null;
        List<MeetListBean> chat = meetAdapter.getData();
        for (MeetListBean user : chat) {
            // Found in the chat list: this is a real move only when the target is the waiting
            // room; a request to move to chat returns null.
            if (user.id == userId) {
                if (wait) {
                    result = user;
                    break;
                } else {
                    return null;
                }
            }
        }
        if (result != null) {
            // Audio levels of the source room are zeroed, including the moved member's, so no
            // speaking icon stays stale after the move.
            for (MeetListBean user : chat) {
                user.audioLevel = 0;
            }
            chat.remove(result);
            updateChatAdapter();
            // Type 1 marks the waiting room. addData sorts, and updateWaitAdapter then refreshes
            // the title count.
            result.type = 1;
            waitAdapter.addData(result);
            updateWaitAdapter();
            // The net-icon flags flip only when the moved member is the local user.
            if (result.id == startMeetBean.userId) {
                onRoomChanged(true);
            }
            updateSettingView(true);
            return result;
        }
        // Not in chat, so look in the wait list, mirrored: finding the member there while the
        // target is wait returns null.
        List<MeetListBean> w = waitAdapter.getData();
        for (MeetListBean user : w) {
            if (user.id == userId) {
                if (wait) {
                    return null;
                } else {
                    result = user;
                    break;
                }
            }
        }
        if (result != null) {
            for (MeetListBean user : w) {
                user.audioLevel = 0;
            }
            w.remove(result);
            updateWaitAdapter();
            // Type 2 marks the chatting room.
            result.type = 2;
            meetAdapter.addData(result);
            updateChatAdapter();
            if (result.id == startMeetBean.userId) {
                onRoomChanged(false);
            }
            updateSettingView(false);
            return result;
        }
        return null;
    }

    /**
     * Builds the action menu for one member as seen by a local user with the given role. Roles
     * other than admin and super admin get only the company info and VR entries. sameRoom means
     * the member is in the local user's room; super admins also control members in the other room.
     * Example: a local admin in chat looking at an online normal member in the wait room gets set
     * admin, move to meet, and then the company entries.
     */
    private ArrayList<MeetControlBean> createControlMenuList(MeetListBean bean, int role) {
        ArrayList<MeetControlBean> list = new ArrayList<>();
        boolean sameRoom = (bean.isWait() && startMeetBean.currentInWait) || (!bean.isWait() && !startMeetBean.currentInWait);
        boolean isFocusControl = (sameRoom || MeetControlBean.ROLE_SUPER_ADMIN == role);
        if (role == MeetControlBean.ROLE_ADMIN || role == MeetControlBean.ROLE_SUPER_ADMIN) {
            //离线成员只提供查看公司信息和踢出
            if (!bean.online) {
                // The offline branch returns here, so the company entries are not added twice by
                // the shared lines at the end.
                if (bean.hadIntro) list.add(new MeetControlBean(MeetControlBean.ACTION_CHECK_COMPANY_INFO, R.string.meet_check_company_info));
                if (bean.hadVR) list.add(new MeetControlBean(MeetControlBean.ACTION_CHECK_COMPANY_VR, R.string.meet_check_company_vr));
                if (isFocusControl && !MeetListBean.isMe(startMeetBean.userId, bean) && !MeetControlBean.isCreator(bean.role)) {
                    list.add(new MeetControlBean(MeetControlBean.ACTION_KICK_OUT, R.string.meet_kick_out));
                }
                return list;
            }

            // A member in audio test gets only the exit entry.
            if (bean.isAudioTestState()) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_EXIT_AUDIO_TEST, R.string.audio_test_exit));
                return list;
            }

            if (isFocusControl && sameRoom) {
                // Each entry offers the opposite of the member's current state: audio enabled
                // yields disable audio, otherwise enable audio.
                list.add(new MeetControlBean((bean.enableAudio ? MeetControlBean.ACTION_DISABLE_AUDIO : MeetControlBean.ACTION_ENABLE_AUDIO),
                        (bean.enableAudio ? R.string.meet_disable_audio : R.string.meet_enable_audio)));
                list.add(new MeetControlBean((bean.enableVideo ? MeetControlBean.ACTION_DISABLE_VIDEO : MeetControlBean.ACTION_ENABLE_VIDEO),
                        (bean.enableVideo ? R.string.meet_stop_video : R.string.meet_enable_video)));
            }

            // Only a super admin can hand the manager role, and not to another super admin.
            if (role == MeetControlBean.ROLE_SUPER_ADMIN && bean.role != MeetControlBean.ROLE_SUPER_ADMIN) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_SET_MANAGER, R.string.meet_set_manager));
            }

            if (bean.role == MeetControlBean.ROLE_NORMAL || MeetControlBean.ROLE_BUYER == bean.role) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_SET_ADMIN, R.string.meet_set_admin));
            } else if (MeetControlBean.ROLE_ADMIN == bean.role && bean.id != startMeetBean.userId) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_CANCEL_ADMIN, R.string.meet_cancel_admin));
            }

            // Super admins other than the local user cannot be moved. The move entry always points
            // at the other room.
            if (MeetControlBean.ROLE_SUPER_ADMIN != bean.role || bean.id == startMeetBean.userId) {
                list.add(new MeetControlBean((bean.isWait() ? MeetControlBean.ACTION_MOVE_TO_MEET : MeetControlBean.ACTION_MOVE_TO_WAIT),
                        (bean.isWait() ? R.string.meet_move_to_meet : R.string.meet_move_to_wait)));
            }

            if (isFocusControl) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_MODIFY_NICKNAME, R.string.meet_modify_nickname));
                if (sameRoom) {
                    list.add(new MeetControlBean(MeetControlBean.ACTION_FOCUS_VIDEO, R.string.meet_focus_video));
                    if (!bean.isApp) {
                        list.add(new MeetControlBean(MeetControlBean.ACTION_NOTIFY_SWITCH_MIC, R.string.meet_switch_mic));
                    }
                    list.add(new MeetControlBean(MeetControlBean.ACTION_ADJUST_VOLUME, R.string.meet_adjust_volume));
                    // The echo-cancellation entry shows the toggle opposite to the member's room's
                    // current AEC flag.
                    boolean aec = (bean.isWait() ? waitAdapter.isAecOn : meetAdapter.isAecOn);
                    list.add(new MeetControlBean(MeetControlBean.ACTION_SWITCH_AEC, (aec ? R.string.meet_switch_aec_off : R.string.meet_switch_aec_on)));
                    if (bean.id != startMeetBean.userId) {
                        // Audio test is offered only to non-admin members in the waiting room.
                        if (!MeetControlBean.isAdmin(bean.role) && bean.isWait()) {
                            list.add(new MeetControlBean(MeetControlBean.ACTION_ENTER_AUDIO_TEST, R.string.audio_test_enter));
                        }
                        list.add(new MeetControlBean(MeetControlBean.ACTION_REFRESH_CLIENT, R.string.meet_refresh));
                    }
                }
                if (!MeetListBean.isMe(startMeetBean.userId, bean) && !MeetControlBean.isCreator(bean.role)) {
                    list.add(new MeetControlBean(MeetControlBean.ACTION_KICK_OUT, R.string.meet_kick_out));
                }
            }
        }

        // Company info and VR entries are available to every role whenever the member has them.
        if (bean.hadIntro) list.add(new MeetControlBean(MeetControlBean.ACTION_CHECK_COMPANY_INFO, R.string.meet_check_company_info));
        if (bean.hadVR) list.add(new MeetControlBean(MeetControlBean.ACTION_CHECK_COMPANY_VR, R.string.meet_check_company_vr));

        return list;
    }

    public int getSelfRole() {
        return selfRole;
    }

    /**
     * A role change alters which setting buttons and menu items apply, so setting buttons are
     * updated and any open sheet is closed.
     */
    public void setSelfRole(int role) {
        this.selfRole = role;
        updateSettingView(startMeetBean.currentInWait);
        dismissAllBottomSheetMenu();
    }

    /**
     * Opens a bottom sheet with the member's actions. Nothing opens for a missing or destroyed
     * activity or an empty action list. Each sheet is tracked in dialogList so that
     * dismissAllBottomSheetMenu can close it, and it removes itself when dismissed.
     */
    private void showMenu(MeetListBean user) {
        Activity activity = getContextActivity();
        if (activity == null || activity.isDestroyed()) return;
        ArrayList<MeetControlBean> list = createControlMenuList(user, selfRole);
        if (list.size() <= 0) return;

        MeetControlBottomSheetMenu dialog = new MeetControlBottomSheetMenu(activity);
        dialog.setMenuItem(list);
        dialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MeetControlBean>() {
            @Override
            public void onMenuItemClick(int pos, MeetControlBean bean) {
                doControl(user, bean);
            }
            @Override
            public void onCancelClick(View view) {}
            @Override
            public void onConfirmClick(View view) {}
        });
        dialog.setOnDismissListener(di -> dialogList.remove(di));
        dialogList.add(dialog);
        dialog.show();
    }

    private void doControl(MeetListBean bean, MeetControlBean control) {
        if (mOnControlMeeterListener != null) {
            mOnControlMeeterListener.onControl(bean, control);
        }
    }

    public void setFocusUserId(long userId) {
        focusUserId = userId;
    }

    /**
     * The creator of the meeting is treated as super admin and everyone else starts as normal.
     */
    public void setMeetInfo(StartMeetBean info) {
        startMeetBean = info;
        selfRole = startMeetBean.isCreator ? MeetControlBean.ROLE_SUPER_ADMIN : MeetControlBean.ROLE_NORMAL;
    }

    /**
     * Same as above, but with a role chosen by the caller instead of one derived from isCreator.
     */
    public void setMeetInfo(StartMeetBean info, int tempRole) {
        startMeetBean = info;
        selfRole = tempRole;
    }

    /**
     * Handles an IM reply by command id. Failure or a null stream shows a toast and returns 0.
     * Only the join reply can return nonzero: its result code is passed through when the caller
     * must leave. The room-switch reply is only logged.
     */
    public int onImResponse(int cid, boolean success, CodedInputStream is) throws Exception {
        printe("---IM response--- cid: " + cid + " success: " + success);
        if (!success || is == null) {
            toast(R.string.op_failed);
        } else {
            switch (cid) {
                case 2307: //加入会议响应
                    return onJoinMeetingResponse(IMMeeting.IMJoinMeetingRsp.parseFrom(is));
                case 2310: //切换房间响应
                    printe("---move res: " + IMMeeting.IMSwitchInMeetingRsp.parseFrom(is));
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Returns true when the JSON array ad contains an object whose uid equals myInfoId. For
     * example, [{"uid":7},{"x":1}] with id 7 gives true. optLong reads a missing uid as 0. Null,
     * empty or unparsable input gives false, and parse errors are only printed.
     */
    public static boolean parseAdInfo(long myInfoId, String ad) {
        boolean canPlay = false;
        if (null != ad && ad.length() > 0) {
            try {
                JSONArray info = new JSONArray(ad);
                int n = info.length();
                for (int i = 0; i < n; ++i) {
                    Object obj = info.opt(i);
                    if (obj instanceof JSONObject) {
                        JSONObject jo = (JSONObject) obj;
                        long uid = jo.optLong("uid");
                        if (uid == myInfoId) {
                            canPlay = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return canPlay;
    }

    /**
     * Applies a join reply. Result codes 12, 26 and 22 are returned to the caller at once, with
     * nothing applied. Otherwise it stores the ad info, then for each room (wait first) records
     * the room settings and replaces the member list, and finally reports each room's base audio
     * configuration. It returns 0 on success.
     */
    public int onJoinMeetingResponse(IMMeeting.IMJoinMeetingRsp respone) throws Exception {
        int result = respone.getResultCode();
        if (12 == result || 26 == result || 22 == result) {
            printe("-----join again after refresh, need exit, result code: " + result);
            return result;
        }

        adInfo = respone.getAdInfo();
        if (null != startMeetBean) {
            // The ad flag is derived only when meeting info exists, so without it the flag keeps
            // its previous value.
            playWaitVideo = parseAdInfo(startMeetBean.userId, adInfo);
        }

        IMBaseDefine.RoomInfo waitRoom = respone.getWaitingRoomInfo();
        // Settings are stored before the member list is replaced, so the list adopts the room's
        // flags in one refresh.
        waitAdapter.setRoomSetting(waitRoom);
        List<IMBaseDefine.GroupMemberInfo> waitMember = waitRoom.getMemberInfoListList();
        setWaitData(getMeetList(true, waitMember));

        IMBaseDefine.RoomInfo chattingRoom = respone.getChattingRoomInfo();
        meetAdapter.setRoomSetting(chattingRoom);
        List<IMBaseDefine.GroupMemberInfo> chatMember = chattingRoom.getMemberInfoListList();
        setMeetData(getMeetList(false, chatMember));

        if (mOnStateChangedInMeetListener != null) {
            MeetRoomActivity.BaseConfig base = new MeetRoomActivity.BaseConfig();
            // Each room flag is an int that counts as on only when it equals 1. Video always
            // starts disabled in the config passed on.
            base.disableAudio = (1 == waitRoom.getAllMute());
            base.offAudio = (1 == waitRoom.getMuteOnJoin());
            base.disableVideo = true;
            base.needPromptTone = (1 == waitRoom.getPromptTone());
            base.focusUserId = waitRoom.getFocusUserId();
            mOnStateChangedInMeetListener.onBaseConfig(base);

            base = new MeetRoomActivity.BaseConfig();
            base.disableAudio = (1 == chattingRoom.getAllMute());
            base.offAudio = (1 == chattingRoom.getMuteOnJoin());
            base.disableVideo = true;
            base.needPromptTone = (1 == chattingRoom.getPromptTone());
            base.focusUserId = chattingRoom.getFocusUserId();
            mOnStateChangedInMeetListener.onBaseConfigChat(base);
        }
        return 0;
    }

    /**
     * Returns the id of the first member that isAdmin accepts, searching the chat list before the
     * wait list. It falls back to the local user's id when no member qualifies.
     */
    public long getAdminId() {
        List<MeetListBean> meetMembers = meetAdapter.getData();
        for (MeetListBean bean : meetMembers) {
            if (MeetControlBean.isAdmin(bean.role)) {
                return bean.id;
            }
        }

        List<MeetListBean> waiters = waitAdapter.getData();
        for (MeetListBean bean : waiters) {
            if (MeetControlBean.isAdmin(bean.role)) {
                return bean.id;
            }
        }
        return startMeetBean.userId;
    }

    /**
     * First super admin in chat, then wait; null when neither list has one.
     */
    public MeetListBean getSuperAdmin() {
        List<MeetListBean> meetMembers = meetAdapter.getData();
        for (MeetListBean bean : meetMembers) if (MeetControlBean.isSuperAdmin(bean.role)) return bean;
        List<MeetListBean> waiters = waitAdapter.getData();
        for (MeetListBean bean : waiters) if (MeetControlBean.isSuperAdmin(bean.role)) return bean;
        return null;
    }

    /**
     * Returns the adapter's live list, not a copy, so changes made by the caller show up in the
     * list on screen after the next refresh.
     */
    public List<MeetListBean> getMeetListItemBean(boolean wait) {
        return wait ? waitAdapter.getData() : meetAdapter.getData();
    }

    public int getWaitVideoCount() {
        return getVideoCount(waitAdapter);
    }

    public int getChatVideoCount() {
        return getVideoCount(meetAdapter);
    }

    /**
     * Counts video by the hasVideo bit of avState, not by the hasVideo field.
     */
    private int getVideoCount(Adapter data) {
        int count = 0;
        List<MeetListBean> list = data.getData();
        for (MeetListBean bean : list) {
            if (MeetListBean.hasVideo(bean.avState)) ++count;
        }
        return count;
    }

    public int getAudioCount(boolean wait) {
        return getAudioCount(wait ? waitAdapter : meetAdapter);
    }

    /**
     * Counts audio by the hasAudio field.
     */
    private int getAudioCount(Adapter data) {
        int count = 0;
        List<MeetListBean> list = data.getData();
        for (MeetListBean bean : list) {
            if (bean.hasAudio) ++count;
        }
        return count;
    }

    public int getMemberCount(boolean wait) {
        return (wait ? waitAdapter : meetAdapter).getItemCount();
    }

    /**
     * Asks the server for the member lists by sending a join request (service 9, command 2307);
     * the reply comes back through onImResponse. The long user and meeting ids are narrowed to
     * int, so values beyond int range wrap. Nothing is sent without a sender or meeting info.
     */
    public void getMemberList() {
        if (mOnSendImRequestListener != null && startMeetBean != null) {
            IMMeeting.IMJoinMeetingReq req = IMMeeting.IMJoinMeetingReq.newBuilder()
                    .setMute(1)
                    .setUserId((int) startMeetBean.userId)
                    .setMeetingId((int) startMeetBean.meetId)
                    .setNickname(startMeetBean.nickName).build();
            //会议服务, 加入会议请求
            mOnSendImRequestListener.onSend(9, 2307, req);
        }
    }

    /**
     * Turns server member records into list beans for one room. Creator-role records are skipped,
     * while offline members are kept. Each bean starts at net level 5, is reported to the state
     * listener, and is registered with ChatFragment for name and admin display. Null or empty
     * input yields an empty list.
     */
    private List<MeetListBean> getMeetList(boolean wait, List<IMBaseDefine.GroupMemberInfo> members) {
        List<MeetListBean> list = new ArrayList<>();
        if (members != null && members.size() > 0) {
            for (IMBaseDefine.GroupMemberInfo member : members) {
                if (MeetControlBean.ROLE_CREATOR == member.getRole()) {
                    continue;   //注意offline的用户也需要展示
                } else {
                    // Enable flags come from the ban level, and presence flags come from the AV
                    // status bits of the same record.
                    MeetListBean user = new MeetListBean(member.getUserId());
                    user.role = member.getRole();
                    user.enableAudio = !MeetListBean.isForbidAudio(member.getBanLevel());
                    user.enableVideo = !MeetListBean.isForbidVideo(member.getBanLevel());
                    user.enableChat = !MeetListBean.isForbidChat(member.getBanLevel());
                    user.hasAudio = MeetListBean.hasAudio(member.getAvStatus());
                    user.hasVideo = MeetListBean.hasVideo(member.getAvStatus());
                    user.banLevel = member.getBanLevel();
                    user.name = member.getNickname();
                    user.type = wait ? 1 : 2;
                    user.online = MeetListBean.isOnline(member.getOnlineStatus());
                    user.avState = member.getAvStatus();
                    user.netLevel = 5;
                    user.subscribeFeedId = member.getSubscribeUserId();
                    user.deviceInfo = MeetListBean.getDeviceInfo(member.getClientInfo(), "");
                    user.serverArea = MeetListBean.getAreaInfo(member.getClientInfo());
                    user.localArea = MeetListBean.getLocalAreaInfo(member.getClientInfo());
                    user.isApp = MeetListBean.isAPP(member.getClientInfo(), false);
                    user.setAudioTestState(member.getIsTestAudio());
                    user.extractCompanyInfo(member.getTradeInfo());
                    list.add(user);

                    if (mOnStateChangedInMeetListener != null) {
                        mOnStateChangedInMeetListener.onStateChangedInMeet(wait, user);
                    }

                    ChatFragment.updateUserInfo(user.id, user.name, MeetControlBean.isAdmin(user.role));
                }
            }
        }

        return list;
    }

    /**
     * Moves a bean from chat to wait. Removal uses List.remove(Object), so it acts on the same
     * object or one the bean's equals matches. The contains check stops a bean already in the wait
     * list from being added twice; type is set only when the bean is added.
     */
    public void moveMeeterToWait(MeetListBean moved) {
        if (moved != null) {
            meetAdapter.getData().remove(moved);
            updateChatAdapter();
            List<MeetListBean> list = waitAdapter.getData();
            if (!list.contains(moved)) {
                moved.type = 1;
                waitAdapter.addData(moved);
                updateWaitAdapter();
            }
        }
    }

    /**
     * Mirror of moveMeeterToWait toward the chatting room, setting type 2.
     */
    public void moveMeeterToMeet(MeetListBean moved) {
        if (moved != null) {
            waitAdapter.getData().remove(moved);
            updateWaitAdapter();
            List<MeetListBean> list = meetAdapter.getData();
            if (!list.contains(moved)) {
                moved.type = 2;
                meetAdapter.addData(moved);
                updateChatAdapter();
            }
        }
    }

    /**
     * Looks up the local user in either list; null when not present.
     */
    public MeetListBean getMyselfBean() {
        return getMeetListBean(startMeetBean.userId);
    }

    /**
     * Removes a member from the wait list only and refreshes that list.
     */
    public void kickOutWaiter(MeetListBean user) {
        if (user != null) {
            waitAdapter.getData().remove(user);
            updateWaitAdapter();
        }
    }

    public void refreshMeetList() {
        updateChatAdapter();
    }

    public void refreshWaitList() {
        updateWaitAdapter();
    }

    /**
     * Sets the online flag on the first bean with this id, chat list first, then refreshes that
     * list. The refresh re-sorts, so the member moves between the online and offline groups.
     */
    public void updateMeeterOnlineState(int userId, boolean online) {
        List<MeetListBean> list = meetAdapter.getData();
        for (MeetListBean user : list) {
            if (userId == user.id) {
                user.online = online;
                updateChatAdapter();
                return;
            }
        }

        list = waitAdapter.getData();
        for (MeetListBean user : list) {
            if (user.id == userId) {
                user.online = online;
                updateWaitAdapter();
                return;
            }
        }
    }

    /**
     * Re-sorts, redraws, and sets the title to the room label plus the count, for example label
     * (4). It needs initView to have run, because chatTitle is assigned there.
     */
    private void updateChatAdapter() {
        meetAdapter.sort();
        meetAdapter.notifyDataSetChanged();
        chatTitle.setText(R.string.meet_list_title_room);
        chatTitle.append(" (" + meetAdapter.getItemCount() + ")");
    }

    private void updateWaitAdapter() {
        waitAdapter.sort();
        waitAdapter.notifyDataSetChanged();
        waitTitle.setText(R.string.meet_list_title_wait);
        waitTitle.append(" (" + waitAdapter.getItemCount() + ")");
    }

    /**
     * Removes the first member with this id from chat, or failing that from wait. Removing through
     * the iterator avoids a ConcurrentModificationException during the loop.
     */
    public void removeMeeter(int userId) {
        List<MeetListBean> list = meetAdapter.getData();
        for (Iterator<MeetListBean> it = list.iterator(); it.hasNext();) {
            if (userId == it.next().id) {
                it.remove();
                updateChatAdapter();
                return;
            }
        }

        list = waitAdapter.getData();
        for (Iterator<MeetListBean> it = list.iterator(); it.hasNext();) {
            if (it.next().id == userId) {
                it.remove();
                updateWaitAdapter();
                break;
            }
        }
    }

    /**
     * Re-sorts and redraws both lists and refreshes both title counts.
     */
    public void forceRefresh() {
        updateChatAdapter();
        updateWaitAdapter();
    }

    public void setHiddenState(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isHiddenState() {
        return isHidden;
    }

    /**
     * Applies a connection's audio level to the matching member, and redraws only while the list
     * is visible and no touch is in progress. The member's ban level and AV state go into the
     * state before the level is read.
     */
    public void updateAudioLevel(long id, PeerConnectionState state) { //音量大小
        if (!isHidden && state != null && !isTouching) {
            FindResult r = getMeetListInternalBean(id);
            MeetListBean user = r.meetListBean;
            if (user == null || r.adapter == null) {
                return;
            }
            state.setAudioStateFromJanus(user.banLevel, user.avState);
            user.audioLevel = state.getAudioLevel();
            r.adapter.notifyDataSetChanged();
            // Clears the result's references after use.
            r.release();
        }
    }

    public void setIsTouching(boolean isTouching) {
        this.isTouching = isTouching;
    }

    public void updateNetLevel(long id, int level) {
        updateNetLevel(id, level, false);
    }

    /**
     * With force the level is stored even while hidden, but redrawing still happens only when
     * visible, so a later refresh shows it.
     */
    public void updateNetLevel(long id, int level, boolean force) { //网络质量
        if (!force && isHidden) {
            return;
        }
        FindResult r = getMeetListInternalBean(id);
        MeetListBean user = r.meetListBean;
        if (user == null || r.adapter == null) {
            return;
        }
        user.netLevel = level;
        if (!isHidden) {
            r.adapter.notifyDataSetChanged();
        }
        r.release();
    }

    /**
     * Returns the member with this id from either list, or null.
     */
    public MeetListBean getMeetListBean(long id) {
        FindResult r = getMeetListInternalBean(id);
        MeetListBean user = r.meetListBean;
        r.release();
        return user;
    }

    /**
     * Searches chat and then wait, and returns the bean together with the adapter that holds it.
     * Both fields stay null when the id is absent.
     */
    private FindResult getMeetListInternalBean(long id) {
        FindResult r = new FindResult();
        List<MeetListBean> m = meetAdapter.getData();
        for (MeetListBean user : m) {
            if (user.id == id) {
                return r.setResult(user, meetAdapter);
            }
        }
        List<MeetListBean> w = waitAdapter.getData();
        for (MeetListBean user : w) {
            if (user.id == id) {
                return r.setResult(user, waitAdapter);
            }
        }
        return r;
    }

    /**
     * Pairs a found bean with its adapter, so a caller can redraw the right list.
     */
    private class FindResult {
        public MeetListBean meetListBean;
        public Adapter adapter;
        public FindResult setResult(MeetListBean user, Adapter adapter) {
            meetListBean = user;
            this.adapter = adapter;
            return this;
        }
        public void release() {
            meetListBean = null;
            adapter = null;
        }
    }

    public void updateMeeterState(MeetListBean user) {
        updateMeeterState(user, true);
    }

    /**
     * Merges a new state into the existing bean with the same id, so the list keeps the same
     * object. The stored net level survives the merge because it is copied into the incoming bean
     * first. An unknown id is appended to the room given by isWait() without notifying the
     * listener. Null or id 0 is ignored.
     */
    public void updateMeeterState(MeetListBean user, boolean doNotify) {
        if (user == null || 0 == user.id) {
            return;
        }
        List<MeetListBean> m = meetAdapter.getData();
        for (MeetListBean old : m) {
            if (user.id == old.id) {
                user.netLevel = old.netLevel;
                old.copy(user);
                updateChatAdapter();
                if (mOnStateChangedInMeetListener != null && doNotify) {
                    mOnStateChangedInMeetListener.onStateChangedInMeet(false, old);
                }
                return;
            }
        }

        List<MeetListBean> w = waitAdapter.getData();
        for (MeetListBean old : w) {
            if (user.id == old.id) {
                user.netLevel = old.netLevel;
                old.copy(user);
                updateWaitAdapter();
                if (mOnStateChangedInMeetListener != null && doNotify) {
                    mOnStateChangedInMeetListener.onStateChangedInMeet(true, old);
                }
                return;
            }
        }

        // The refresh below sorts the list, so appending directly to the live list still ends up
        // in order.
        if (user.isWait()) {
            w.add(user);
            updateWaitAdapter();
        } else {
            m.add(user);
            updateChatAdapter();
        }
    }

    /**
     * Replaces the chat list and refreshes its order and title.
     */
    private void setMeetData(List<MeetListBean> list) {
        meetAdapter.setData(list);
        updateChatAdapter();
    }

    private void setWaitData(List<MeetListBean> list) {
        waitAdapter.setData(list);
        updateWaitAdapter();
    }

    /**
     * Adapter for one room. It holds that room's settings and the local AEC toggle next to the
     * member list, which is why two instances exist. Lists stay sorted online first, then by role
     * rank, then by name.
     */
    private class Adapter extends BaseRecyclerAdapter<MeetListBean, List<MeetListBean>> {
        /**
         * True only for the room the local user is in, and onBindData shows the status indicators
         * only then.
         */
        public boolean showNetIcon = false;
        public boolean isAllMute = false;
        public boolean isMuteOnJoin = false;
        public boolean isNeedPromptTone = false;
        public long focusUserId = 0;
        public boolean disableChat = false;
        public boolean isAecOn = false;

        /**
         * Copies a pushed group info's flags into this room's state.
         */
        public void setRoomSetting(IMBaseDefine.GroupInfo2 groupInfo) {
            setAllMute(groupInfo.getAllMute());
            setMuteOnJoin(groupInfo.getMuteOnJoin());
            setNeedPromptTone(groupInfo.getPromptTone());
            setFocusUserId(groupInfo.getFocusUserId());
            setDisableChat(groupInfo.getBanChat());
        }

        /**
         * Same as above, for the room info inside a join reply.
         */
        public void setRoomSetting(IMBaseDefine.RoomInfo roomInfo) {
            setAllMute(roomInfo.getAllMute());
            setMuteOnJoin(roomInfo.getMuteOnJoin());
            setNeedPromptTone(roomInfo.getPromptTone());
            setFocusUserId(roomInfo.getFocusUserId());
            setDisableChat(roomInfo.getBanChat());
        }

        /**
         * Does nothing when the state is unchanged. On a change, every member's audio enable is
         * recomputed from all-mute and its own ban level, and the has-audio bit is cleared from
         * every avState, both when muting and when unmuting. For example, unmuting a member with
         * no audio ban enables audio but leaves the bit clear.
         */
        public void setAllMute(int value) {
            if (isAllMute == (1 == value)) return;
            isAllMute = (1 == value);
            List<MeetListBean> list = getData();
            for (MeetListBean user : list) {
                user.enableAudio = !isAllMute && !MeetListBean.isForbidAudio(user.banLevel);
                user.avState &= ~MeetListBean.PB_HAS_AUDIO;
            }
        }

        public void setMuteOnJoin(int value) {
            isMuteOnJoin = (1 == value);
        }

        public void setNeedPromptTone(int value) {
            isNeedPromptTone = (1 == value);
        }

        public void setFocusUserId(long value) {
            focusUserId = value;
        }

        public void setDisableChat(int value) {
            disableChat = (1 == value);
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_meet_item;
        }

        /**
         * Supplies a fresh empty ArrayList to the base adapter.
         */
        @Override
        protected List<MeetListBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int pos, MeetListBean bean) {
            if (bean == null) return;
            TextView title = holder.getTextView(R.id.name);
            title.setText(bean.name);

            if (MeetControlBean.ROLE_ADMIN == bean.role) {
                title.append(holder.getContext().getResources().getString(R.string.meet_role_admin));
            } else if (MeetControlBean.ROLE_SUPER_ADMIN == bean.role) {
                title.append(holder.getContext().getResources().getString(R.string.meet_role_creator));
            }

            if (MeetListBean.isMe(startMeetBean.userId, bean)) {
                title.append(holder.getContext().getResources().getString(R.string.meet_tip_is_me));
            }

            boolean online = bean.online;
            {
                View mainView = holder.getRootView();
                // Only direct children of the row are toggled; nested views keep their own enabled
                // state.
                if (mainView instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) mainView;
                    for (int i = 0; i < vg.getChildCount(); ++i) {
                        View child = vg.getChildAt(i);
                        child.setEnabled(online);
                    }
                }
            }
            title.setEnabled(online);
            title.setActivated(bean.isVerified);

            View head = holder.getView(R.id.icon);
            head.setSelected(bean.isVerified);
            head.setEnabled(online);

            View companyInfo = holder.getView(R.id.company_info_root);
            companyInfo.setVisibility(bean.isVerified ? View.VISIBLE : View.GONE);
            if (companyInfo.getVisibility() == View.VISIBLE) {
                if (companyInfo instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) companyInfo;
                    for (int i = 0; i < vg.getChildCount(); ++i) {
                        View child = vg.getChildAt(i);
                        child.setEnabled(online);
                    }
                }
                holder.setText(R.id.company_name, bean.getCompanyString(isAreaCN));
                holder.getView(R.id.intro).setVisibility(bean.hadIntro ? View.VISIBLE : View.GONE);
                holder.getView(R.id.vr).setVisibility(bean.hadVR ? View.VISIBLE : View.GONE);
            }

            AudioLevelView enableAudio = (AudioLevelView) holder.getView(R.id.enable_audio);
            ImageView enableVideo = (ImageView) holder.getView(R.id.enable_video);
            ImageView netLevel = (ImageView) holder.getView(R.id.net_level_indicator);
            View disableChat = holder.getView(R.id.disable_chat);
            TextView deviceInfo = holder.getTextView(R.id.device_info);

            // Indicators show only for online members of the room the local user occupies
            // (showNetIcon). A member banned from chat shows only the chat-ban mark.
            if (online && showNetIcon && bean.enableChat) {
                disableChat.setVisibility(View.GONE);
                enableAudio.setEnabled(bean.enableAudio);
                enableVideo.setEnabled(bean.enableVideo);
                enableAudio.setVisibility(View.VISIBLE);
                enableVideo.setVisibility(View.VISIBLE);

                enableAudio.setActivated(true);
                enableVideo.setActivated(bean.hasVideo);
                if (bean.enableAudio) {
                    // An audioLevel of -1, set by updateTalkState while the member talks, shows
                    // the full-level icon; any other value shows the empty icon.
                    if (-1 == bean.audioLevel) {
                        enableAudio.setImageResource(R.mipmap.icon_meet_audio_level_10_new);
                    } else {
                        enableAudio.setImageResource(R.mipmap.icon_meet_audio_level_0_new);
                    }
                    // A member allowed to speak but with no audio stream gets the grey off icon in
                    // place of the level icon.
                    if (!bean.hasAudio) {
                        enableAudio.setImageResource(R.mipmap.icon_audio_off_gray);
                    }
                } else {
                    enableAudio.setImageResource(R.mipmap.icon_meet_list_microphone_disable);
                }

                netLevel.setVisibility(showNetIcon ? View.VISIBLE : View.GONE);
                netLevel.setImageResource(PeerConnectionState.getNetLevelDrawable(bean.netLevel));

                // Device problems from the ban level override the icons chosen above, and
                // no-device wins over error.
                if (MeetListBean.isAudioError(bean.banLevel) || MeetListBean.isNoAudioDevice(bean.banLevel)) {
                    enableAudio.setVisibility(View.VISIBLE);
                    enableAudio.clearAnimate();
                    if (MeetListBean.isNoAudioDevice(bean.banLevel)) {
                        enableAudio.setImageResource(R.mipmap.icon_meet_list_microphone_no_device);
                    } else {
                        enableAudio.setImageResource(R.mipmap.icon_microphone_error);
                    }
                }

                if (MeetListBean.isVideoError(bean.banLevel) || MeetListBean.isNoVideoDevice(bean.banLevel)) {
                    enableVideo.setVisibility(View.VISIBLE);
                    if (MeetListBean.isNoVideoDevice(bean.banLevel)) {
                        enableVideo.setImageResource(R.mipmap.icon_meet_list_video_no_device);
                    } else {
                        enableVideo.setImageResource(R.mipmap.icon_camera_error);
                    }
                } else {
                    enableVideo.setImageResource(R.drawable.drawable_meet_list_video);
                }
            } else {
                // Offline members, members of the other room and chat-banned members show no
                // audio, video or net icons. The chat-ban mark shows only for an online member of
                // the local room.
                enableAudio.setVisibility(View.GONE);
                enableVideo.setVisibility(View.GONE);
                netLevel.setVisibility(View.GONE);
                disableChat.setVisibility(online && showNetIcon ? View.VISIBLE : View.GONE);
            }

            View audioTestIndicate = holder.getView(R.id.audio_test_indicate);
            // Audio test overrides all other indicators for online members.
            if (online && bean.isAudioTestState()) {
                enableAudio.setVisibility(View.GONE);
                enableVideo.setVisibility(View.GONE);
                netLevel.setVisibility(View.GONE);
                disableChat.setVisibility(View.GONE);
                audioTestIndicate.setVisibility(View.VISIBLE);
            } else {
                audioTestIndicate.setVisibility(View.GONE);
            }

            boolean canShow = showDeviceInfo && MeetControlBean.isAdmin(selfRole);
            // INVISIBLE keeps the device line's space, so the company block gets a -10dp top
            // margin when the line is hidden and 0 when it is shown.
            deviceInfo.setVisibility(canShow ? View.VISIBLE : View.INVISIBLE);
            if (canShow) {
                deviceInfo.setText(bean.deviceInfo);
            }

            ViewGroup.LayoutParams p = companyInfo.getLayoutParams();
            if (p instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) p).topMargin = (canShow ? 0 : -dp2px(10));
                companyInfo.setLayoutParams(p);
            }
        }

        @Override
        protected void onItemClick(int pos, MeetListBean bean, ViewHolder holder) {
            if (bean != null) {
                showMenu(bean);
            }
        }

        @Override
        public void addData(List<MeetListBean> list) {
            super.addData(list);
            sort();
        }

        @Override
        public void addData(MeetListBean data) {
            super.addData(data);
            sort();
        }

        public void sort() {
            // Sorts the base adapter's live list in place; callers still need to notify for the
            // screen to update.
            Collections.sort(mData, sortComparator);
        }

        /**
         * Online members come before offline ones. Next comes the lower role rank, then names by
         * String.compareTo (case-sensitive), and a null name counts as equal. Example: an online
         * normal member named Bob has rank 5 and an online super admin named Zed has rank 1, so
         * the comparison returns 4 and Zed comes first.
         */
        private final Comparator<MeetListBean> sortComparator = (o1, o2) -> {
            if (o1.online != o2.online) {
                return o1.online ? -1 : 1;
            }

            int rA = getRoleIndex(o1.role);
            int rB = getRoleIndex(o2.role);
            if (rA != rB) return rA - rB;

            String nA = o1.name;
            String nB = o2.name;
            if (nA != null && nB != null) {
                return nA.compareTo(nB);
            }
            return 0;
        };

        /**
         * Rank by role: super admin 1, creator 2, admin 3, buyer 4, normal 5. Any role not listed
         * falls through to the admin rank 3.
         */
        private int getRoleIndex(int role) {
            int roleIndex = 99;
            switch (role) {
                case MeetControlBean.ROLE_NORMAL:
                    roleIndex = 5;
                    break;
                case MeetControlBean.ROLE_BUYER:
                    roleIndex = 4;
                    break;
                default:
                case MeetControlBean.ROLE_ADMIN:
                    roleIndex = 3;
                    break;
                case MeetControlBean.ROLE_CREATOR:
                    roleIndex = 2;
                    break;
                case MeetControlBean.ROLE_SUPER_ADMIN:
                    roleIndex = 1;
                    break;
            }
            return roleIndex;
        }

        public boolean existUser() {
            return getData() != null && getData().size() > 0;
        }

        /**
         * True only when the local user is not a super admin and this room holds exactly one
         * member, a super admin; updateSettingView then hides the room's setting button.
         */
        public boolean justExistSuperAdmin() {
            return MeetControlBean.ROLE_SUPER_ADMIN != selfRole
                    && getData() != null && getData().size() == 1 && getData().get(0).role == MeetControlBean.ROLE_SUPER_ADMIN;
        }
    }

    /**
     * Receives the close-list click handled in closeMeetList.
     */
    public void setOnBackClickListener(ChatFragment.OnBackClickListener listener) {
        mOnBackClickListener = listener;
    }

    private void closeMeetList() {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClick();
        }
    }

    public interface OnSettingChangeListener {
        void onSettingChanged(IMBaseDefine.GroupInfo2 groupInfo);
    }
    private OnSettingChangeListener mOnSettingChangeListener;
    public void setOnSettingChangeListener(OnSettingChangeListener listener) {
        mOnSettingChangeListener = listener;
    }
    /**
     * Reports whether chat is banned in the given room, as last set by a join reply or a setting
     * push.
     */
    public boolean isForbidChat(boolean wait) {
        return wait ? waitAdapter.disableChat : meetAdapter.disableChat;
    }
    /**
     * Routes a pushed setting to the room whose id matches, wait room first, and redraws it. The
     * listener is told in every case, including when neither id matches.
     */
    public void onSettingChangeNotify(IMBaseDefine.GroupInfo2 groupInfo) {
        if (groupInfo == null) return;
        if (groupInfo.getGroupId() == startMeetBean.waitRoomId) {
            waitAdapter.setRoomSetting(groupInfo);
            updateWaitAdapter();
        } else if (groupInfo.getGroupId() == startMeetBean.chatRoomId) {
            meetAdapter.setRoomSetting(groupInfo);
            updateChatAdapter();
        }
        if (mOnSettingChangeListener != null) {
            mOnSettingChangeListener.onSettingChanged(groupInfo);
        }
    }

    /**
     * Open bottom sheets. Each removes itself from this list on dismiss, and
     * dismissAllBottomSheetMenu closes any left open.
     */
    private final List<MeetControlBottomSheetMenu> dialogList = new ArrayList<>();
    /**
     * Each sheet's dismiss listener is cleared before the sheet is dismissed, so the listener does
     * not remove entries from the list while it is being walked. The list is then cleared in one
     * step.
     */
    public void dismissAllBottomSheetMenu() {
        for (MeetControlBottomSheetMenu dialog : dialogList) {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        }
        dialogList.clear();
    }

    /**
     * Opens the room setting sheet; true means the wait room's button. The room the local user is
     * in gets the full set of entries, with the wait-video entry only for admins in the wait room.
     * The other room offers only move-all.
     */
    private void showSettingMenu(boolean setting) {
        Activity activity = getContextActivity();
        if (activity == null || activity.isDestroyed()) return;
        ArrayList<MeetControlBean> list = new ArrayList<>();
        if (startMeetBean.currentInWait == setting) {
            list.add(new MeetControlBean(MeetControlBean.ACTION_MUTE_ALL, R.string.meet_ctl_mute_all));
            list.add(new MeetControlBean(MeetControlBean.ACTION_MUTE_ON_JOIN, R.string.meet_ctl_mute_on_join));
            list.add(new MeetControlBean(MeetControlBean.ACTION_MOVE_ROOM_ALL, R.string.meet_ctl_move_room_all));
            list.add(new MeetControlBean(MeetControlBean.ACTION_PROMPT_TONE, R.string.meet_ctl_prompt_tone));
            list.add(new MeetControlBean(MeetControlBean.ACTION_SHOW_DEVICE_INFO, R.string.meet_ctl_show_device));
            list.add(new MeetControlBean(MeetControlBean.ACTION_DISABLE_ROOM_CHAT, R.string.meet_ctl_disable_chat));
            if (setting && MeetControlBean.isAdmin(selfRole)) {
                list.add(new MeetControlBean(MeetControlBean.ACTION_SHOW_WAIT_VIDEO, R.string.meet_ctl_show_wait_video));
            }
        } else {
            list.add(new MeetControlBean(MeetControlBean.ACTION_MOVE_ROOM_ALL, R.string.meet_ctl_move_room_all));
        }

        MeetControlBottomSheetMenu dialog = new MeetControlBottomSheetMenu(activity) {
            @Override
            protected int getMenuItemLayout(int pos) {
                return R.layout.bottom_sheet_item_for_meet_setting;
            }

            @Override
            protected void onBindMenuItemData(ViewHolder holder, int pos, MeetControlBean data) {
                if (data == null || data.stringRes == 0) {
                    return;
                }
                TextView text = (TextView) holder.getView(R.id.menu_item_text);
                boolean activated = false;
                int tipRes = data.stringRes;
                Adapter adapter = setting ? waitAdapter : meetAdapter;
                switch (data.action) {
                    case MeetControlBean.ACTION_MUTE_ALL: //全体静音
                        // Mute-all shows its state by switching to the cancel label instead of
                        // highlighting.
                        if (adapter.isAllMute) {
                            tipRes = R.string.meet_ctl_cancel_mute_all;
                        }
                        data.tag = (adapter.isAllMute ? "" : null);
                        break;
                    case MeetControlBean.ACTION_MUTE_ON_JOIN: //入会静音
                        activated = adapter.isMuteOnJoin;
                        data.tag = (adapter.isMuteOnJoin ? "" : null);
                        break;
                    case MeetControlBean.ACTION_MOVE_ROOM_ALL: //全部移动
                        data.tag = (setting ? "" : null);
                        break;
                    case MeetControlBean.ACTION_PROMPT_TONE: //入会提示音
                        activated = adapter.isNeedPromptTone;
                        data.tag = (adapter.isNeedPromptTone ? "" : null);
                        break;
                    case MeetControlBean.ACTION_SHOW_DEVICE_INFO: //显示设备信息
                        // Device info is a local display option, not a room setting, so it has no
                        // tag.
                        activated = showDeviceInfo;
                        break;
                    case MeetControlBean.ACTION_SHOW_WAIT_VIDEO: //大厅视频
                        data.tag = null;
                        break;
                    case MeetControlBean.ACTION_DISABLE_ROOM_CHAT: //禁止聊天
                        activated = adapter.disableChat;
                        data.tag = (adapter.disableChat ? "" : null);
                        break;
                    default:
                        break;
                }
                text.setText(tipRes);
                text.setActivated(activated);
            }
        };
        dialog.setMenuItem(list);
        dialog.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MeetControlBean>() {
            @Override
            public void onMenuItemClick(int pos, MeetControlBean bean) {
                doSetting(bean);
            }
            @Override
            public void onCancelClick(View view) {}
            @Override
            public void onConfirmClick(View view) {}
        });
        dialog.setOnDismissListener(di -> dialogList.remove(di));
        dialogList.add(dialog);
        dialog.show();
    }

    /**
     * The device info toggle is handled here and redraws both lists. Every other entry goes to the
     * control listener.
     */
    private void doSetting(MeetControlBean bean) {
        if (MeetControlBean.ACTION_SHOW_DEVICE_INFO == bean.action) {
            showDeviceInfo = !showDeviceInfo;
            forceRefresh();
            return;
        }
        if (mOnControlMeeterListener != null) {
            mOnControlMeeterListener.onSetting(bean);
        }
    }

    /**
     * Marks a member as talking by storing -1 as its audio level, or 0 when silent, which picks
     * the icon in onBindData. Unlike updateAudioLevel, it redraws even while hidden or touching.
     */
    public void updateTalkState(long id, boolean hasAudio) { //根据说话状态刷新音量图标
        FindResult r = getMeetListInternalBean(id);
        MeetListBean user = r.meetListBean;
        if (user == null || r.adapter == null) {
            return;
        }
        user.audioLevel = hasAudio ? -1 : 0;
        r.adapter.notifyDataSetChanged();
        r.release();
    }

    /**
     * Shows or hides the list, and turns its arrow to 0 or 180 degrees over 200 ms.
     */
    private void showWaitList(boolean show) {
        waitList.setVisibility(show ? View.VISIBLE : View.GONE);
        waitTitleArrow.animate().rotation(show ? 0 : 180).setDuration(200).start();
    }

    private void showChatList(boolean show) {
        meetList.setVisibility(show ? View.VISIBLE : View.GONE);
        chatTitleArrow.animate().rotation(show ? 0 : 180).setDuration(200).start();
    }

    /**
     * Audio settings of the room the local user is now in, for use after a room switch.
     * disableVideo and focusUserId keep the defaults of BaseConfig.
     */
    public MeetRoomActivity.BaseConfig getBaseConfigAfterSwitchRoom() {
        MeetRoomActivity.BaseConfig b = new MeetRoomActivity.BaseConfig();
        if (startMeetBean.currentInWait) {
            b.disableAudio = waitAdapter.isAllMute;
            b.offAudio = waitAdapter.isMuteOnJoin;
            b.needPromptTone = waitAdapter.isNeedPromptTone;
        } else {
            b.disableAudio = meetAdapter.isAllMute;
            b.offAudio = meetAdapter.isMuteOnJoin;
            b.needPromptTone = meetAdapter.isNeedPromptTone;
        }
        return b;
    }

    public boolean getAECState(boolean wait) {
        return wait ? waitAdapter.isAecOn : meetAdapter.isAecOn;
    }

    /**
     * Flips the AEC flag of the given room and returns the new value, which later menus then show
     * as the opposite toggle.
     */
    public boolean switchAEC(boolean wait) {
        if (wait) {
            waitAdapter.isAecOn = !waitAdapter.isAecOn;
            return waitAdapter.isAecOn;
        } else {
            meetAdapter.isAecOn = !meetAdapter.isAecOn;
            return meetAdapter.isAecOn;
        }
    }
}
