/*
 * Shows the signed-in user's recent chat sessions as a swipeable list, with their own avatar and
 * name in a header. onCreate binds to the IM service. When the service connects, the header is
 * filled, the user's common phrases are fetched into the "ECHAT-SET" preferences, and the list is
 * built. Each rebuild (onRecentContactDataReady then getAllConversation) takes the session
 * manager's recent list, sorts it, binds ImChatAdapter, asks for missing user details and
 * refreshes LocalApplication.groupMap over HTTP. EventBus events for sessions, unread counts and
 * user info rerun the rebuild or the header, and a pull-down triggers a reconnect plus rebuild.
 * State shared across these paths: imService, recentSessionList, the lists id cache,
 * LocalApplication.groupMap and LocalApplication.ecerimisbreak.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.ecerim.ui.ChatSetActivity;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.SearchChatActivity;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ContactsActivity;
import com.obtania.forummaoyt.ui.activity.TuiJianQunZuDialogActivity;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the session list screen; its lifetime bounds the service binding, the
 * EventBus subscription and the tagged Volley request.
 */
public class FragmentChatBox extends Fragment {

    private CharAvatarView headerPic;
    private ImageView addIv;
    private TextView nameTv;
    private RelativeLayout searchLayout;
    private LinearLayout noMessageLayout;
    private RelativeLayout messageLayout;
    private PullToRefreshListView pullToRefresh;
    private ImChatAdapter imChatAdapter;
    /**
     * what code of the delayed message posted by a pull-down; mHandler only acts on this value.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    /**
     * Set in onIMServiceConnected and set back to null on a kick-out in the LOGIN_OTHER case, so
     * most callers check it for null before use.
     */
    private IMService imService;

    /**
     * Replaced wholesale on each rebuild by the session manager's list; after setData the adapter
     * holds this same list object.
     */
    private List<RecentInfo> recentSessionList;

    private Logger logger = Logger.getLogger(FragmentChatBox.class);

    /**
     * Entity of the signed-in user, reloaded from the local database each time the header is
     * redrawn.
     */
    private UserEntity userEntity;
    /**
     * "ECHAT-SET" preferences; getCommonMsg writes the fetched common phrases here under
     * "CommonTerminoloyList".
     */
    private SharedPreferences sp;
    /**
     * Shared Volley queue from HelperVolley; initDate adds to it and onDestroy cancels the
     * "qunzuContacts" tag on it.
     */
    private RequestQueue requestQueue;
    private ImageView headerPic1;
    // 未处理消息，user传过来的需要先缓存
    private ArrayList<Integer> lists = new ArrayList<>();
    /**
     * The lists field above collects peer ids that still need details and is never cleared, so an
     * id stays once added and contains() keeps it unique; fbLists' size alone decides whether
     * getUsesInfo sends its second request.
     */
    private ArrayList<Integer> fbLists = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before any view exists; onIMServiceConnected may therefore run later than
        // onCreateView, which is why the list is also built from that callback. onDestroy
        // disconnects it.
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Priority 100 makes this subscriber receive posted events ahead of lower-priority
        // subscribers; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this, 100);
        View view = inflater.inflate(R.layout.fragment_chat_box, container, false);

        // findViews must run first because initViews and everything after it read the view fields
        // it sets.
        findViews(view);
        initViews();
        // May open the group recommendation screen right away while the view is still being
        // created.
        isPushTuiJianGroup();
        return view;
    }

    private void findViews(View v) {
        headerPic = (CharAvatarView) v.findViewById(R.id.header_pic);
        headerPic1 = (ImageView) v.findViewById(R.id.header_pic1);
        nameTv = (TextView) v.findViewById(R.id.name_tv);
        addIv = (ImageView) v.findViewById(R.id.add_echat);
        searchLayout = (RelativeLayout) v.findViewById(R.id.search_layout);
        noMessageLayout = (LinearLayout) v.findViewById(R.id.nomessage_layout);
        messageLayout = (RelativeLayout) v.findViewById(R.id.message_layout);
        pullToRefresh = (PullToRefreshListView) v.findViewById(R.id.pullToRefresh);

    }

    private void initViews() {

        // Must be set before the first getAllConversation, since that ends in initDate, which adds
        // to this queue.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        sp = getActivity().getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);

        // Both avatar views open the same settings screen; setUserInfo shows only one of them at a
        // time.
        headerPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatSetActivity.class);
                startActivity(intent);
            }
        });
        // Image avatar, shown instead of the letter avatar when the user has an avatar URL.
        headerPic1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatSetActivity.class);
                startActivity(intent);
            }
        });
        addIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                startActivity(intent);
            }
        });
        searchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchChatActivity.class);
                startActivity(intent);
            }
        });

        // Labels are set up before the listener is attached.
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(

                    PullToRefreshBase<ListView> refreshView) {
                // A pull-down does not load data itself; it posts REFRESH_COMPLETE after 600 ms,
                // and mHandler then reconnects if needed, stops the spinner and rebuilds the list.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before indexing the adapter, so
                // clicked row 1 reads adapter item 0 and row 0 maps to -1.
                RecentInfo recentInfo = imChatAdapter.getItem(position - 1);
                if (recentInfo == null) {
                    logger.e("recent#null recentInfo -> position:%d", position - 1);
                    return;
                }

                Intent intent = new Intent(getActivity(), EChatActivity.class);
                // Session key, ids, flag, display name and unread count go to the chat screen; a
                // missing nickname is sent as an empty string rather than left out.
                intent.putExtra("chat_session_key", recentInfo.getSessionKey());
                intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
                intent.putExtra("flag", recentInfo.getFlag());
                intent.putExtra("Eventid", String.valueOf(recentInfo.getEventid()));
                if (!TextUtils.isEmpty(recentInfo.getNickname())) {
                    intent.putExtra("EMAIL", recentInfo.getNickname());
                } else {
                    intent.putExtra("EMAIL", "");
                }
                intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
                // Type 2 is a group session, matching CONTACT_TYPE_GROUP in the adapter. If the
                // group is not in groupMap, no isInGroup extra is sent.
                if (2 == recentInfo.getSessionType()) {
                    GroupChat group = LocalApplication.groupMap.get(String.valueOf(recentInfo.getPeerId()));
                    if (group != null) {
                        // An empty ingroup value is sent as "1"; the removal in
                        // onRecentContactDataReady also keeps empty values, treating them like
                        // "1".
                        if (!TextUtils.isEmpty(group.getIngroup())) {
                            intent.putExtra("isInGroup", group.getIngroup());
                        } else {
                            intent.putExtra("isInGroup", "1");
                        }
                    }
                } else {
                    // Non-group sessions carry their shield status instead of the group membership
                    // flag.
                    intent.putExtra("Shieldstatus", String.valueOf(recentInfo.getShieldstatus()));
                }
                intent.putExtra("latestMsgId", String.valueOf(recentInfo.getLatestMsgId()));
                // Started with request code 11; onActivityResult only passes the result to the
                // superclass.
                startActivityForResult(intent, 11);

            }
        });


    }

    /**
     * Fills the header from the user entity and does nothing for null. With an avatar URL it shows
     * the round image view; otherwise it shows the letter avatar. In both branches the main name
     * wins over the real name, and a "#buyer" marker is removed from the real name. For example,
     * main name empty and real name "Ann#buyer" gives "Ann". If both names are empty, nameTv keeps
     * its previous text.
     */
    private void setUserInfo(UserEntity user) {
        if (user == null) {
            return;
        }
        // The isFinishing check keeps Glide from being started with an activity that is closing.
        if (!TextUtils.isEmpty(user.getAvatar()) && !getActivity().isFinishing()) {
            headerPic1.setVisibility(View.VISIBLE);
            headerPic.setVisibility(View.GONE);
            // Memory and disk caching are both turned off, so each call downloads the avatar again
            // and a changed image at the same URL is picked up.
            Glide.with(getActivity())
                    .load(user.getAvatar())
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(headerPic1) {
                        // The decoded bitmap is wrapped in a circular drawable before being shown,
                        // so the avatar appears round.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            headerPic1.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            if (!TextUtils.isEmpty(user.getMainName())) {
                nameTv.setText(user.getMainName());
            } else if (!TextUtils.isEmpty(user.getRealName())) {
                if (user.getRealName().contains("#buyer")) {
                    String buyerName = user.getRealName().replace("#buyer", "");
                    nameTv.setText(buyerName);
                } else {
                    nameTv.setText(user.getRealName());
                }
            }
        } else {
            headerPic1.setVisibility(View.GONE);
            headerPic.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(user.getMainName())) {
                nameTv.setText(user.getMainName());
            } else if (!TextUtils.isEmpty(user.getRealName())) {
                if (user.getRealName().contains("#buyer")) {
                    String buyerName = user.getRealName().replace("#buyer", "");
                    nameTv.setText(buyerName);
                } else {
                    nameTv.setText(user.getRealName());
                }
            }

            if (!TextUtils.isEmpty(nameTv.getText().toString())) {
                // The letter avatar is given the real name even when nameTv shows the main name;
                // it is set only when nameTv ended up non-empty.
                headerPic.setText(user.getRealName());
            }
        }
    }

    /**
     * Downloads the user's group chats and stores each one in LocalApplication.groupMap under its
     * gcid, overwriting earlier entries with the same id. It then redraws the rows so group rows
     * pick up names and icons. It runs at the end of every list rebuild and on ALTER_GROUP_NAME.
     * JSON errors and network errors are swallowed, which leaves the map unchanged.
     */
    private void initDate() {
        // The auth token and ec_uid are read from LocalApplication.cache and appended to the
        // TONGXUNLU base URL as query parameters.
        String url = UtilString.TONGXUNLU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("groupchat")) {
                            JSONArray group = data.getJSONArray("groupchat");
                            for (int i = 0; i < group.length(); i++) {
                                JSONObject jb = group.getJSONObject(i);
                                GroupChat groupChat = JsonUtil.convertJsonToObj(jb, GroupChat.class);
                                // Entries whose gcid matches a RecentInfo peer id (as a string)
                                // are later used by the adapter, the click handler and the
                                // first-build removal.
                                LocalApplication.groupMap.put(groupChat.getGcid(), groupChat);
                            }

                            // The adapter may still be null if this answer arrives before any list
                            // was built; in that case only the map is filled.
                            if (imChatAdapter != null) {
                                imChatAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The tag lets onDestroy cancel this request if the fragment goes away before the answer
        // arrives.
        request.setTag("qunzuContacts");
        requestQueue.add(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 滑动刷新控件 初始化
     */
    private void initPullToRefresh() {
        {
            // getLoadingLayoutProxy(true, true) covers both the header and the footer, so these
            // labels first apply to both ends.
            ILoadingLayout startLabels = pullToRefresh
                    .getLoadingLayoutProxy(true, true);

            startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
            startLabels.setRefreshingLabel("正在载入中...");// 刷新时
            startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示
        }

        {
            // getLoadingLayoutProxy(false, true) covers only the footer, so it overrides the
            // footer labels set in the block above with the pull-up texts.
            ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(
                    false, true);

            endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
            endLabels.setRefreshingLabel("正在载入中...");// 刷新时
            endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
        }
    }

    /**
     * Built without an explicit Looper, so it posts to the looper of the thread that constructs
     * the fragment. Only REFRESH_COMPLETE is handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    try {

                        // The flag is set by the SocketEvent handler after a failed or lost
                        // connection and cleared on success; only then is a reconnect asked for.
                        boolean isbreak = LocalApplication.ecerimisbreak;
                        if (isbreak && imService != null) {
                            if (imService.getSocketMgr() != null) {
                                imService.getSocketMgr()
                                        .reconnectMsg();
                            }
                        }
                        // The spinner is stopped before the rebuild, so it closes even if the code
                        // after it throws.
                        pullToRefresh.onRefreshComplete();
                        onRecentContactDataReady();

                        // Reaches imService and its managers without a null check; the
                        // NullPointerException catch below ends the case quietly when any of them
                        // is missing.
                        int loginId = imService.getLoginManager().getLoginId();
                        logger.e("imid: " + loginId);
                        if (imService.getDbInterface().openHelper != null) {

                            userEntity = imService.getDbInterface().getByLoginId(loginId);
                            setUserInfo(userEntity);
                        }

                    } catch (NullPointerException ne) {
                        ne.getMessage();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }

    });
    /**
     * Socket manager singleton used by getCommonMsg to send the protobuf request.
     */
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    /**
     * True until the first successful rebuild, so removal of groups the user has left happens once
     * per fragment instance.
     */
    private boolean isfirst = true;


    /**
     * Rebuilds the session list, but only when the service and its database helper exist. On the
     * first run it drops sessions for groups the user is no longer in. It then passes the list to
     * getAllConversation for sorting and display.
     */
    private void onRecentContactDataReady() {

        /**--------------check status start--------------------**/
        if (imService == null) {
            logger.e("imService == null");
            return;
        }
        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }
        /**--------------check status end--------------------**/

        //获取回话列表依赖于消息服务
        if (recentSessionList == null) {
            recentSessionList = new ArrayList<>();
        } else {
            recentSessionList.clear();
        }
        // 从dbInterface缓存中获取 和 PeerEntity 获取 RecentInfo
        recentSessionList = imService.getSessionManager().getRecentListInfo();
        if (isfirst) {
            isfirst = false;
            //移除本地已退出的群组
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < recentSessionList.size(); i++) {
                RecentInfo recent = recentSessionList.get(i);
                GroupChat group = LocalApplication.groupMap.get(String.valueOf(recent.getPeerId()));
                // A session is dropped only if its group is in groupMap with a non-empty ingroup
                // other than "1". For example "0" is dropped, while "1", "" or a group missing
                // from the map are kept.
                if (group != null && !TextUtils.isEmpty(group.getIngroup()) && !group.getIngroup().equals("1")) {
                    list.add(recent);
                    if (imService != null) {
                        // The removal is also sent to the session manager, so the session is
                        // deleted on its side, not only hidden here.
                        imService.getSessionManager().reqRemoveSession(recent.getSessionKey());
                    }
                }
            }
            // Removal happens after the loop so the index-based loop above is not disturbed.
            recentSessionList.removeAll(list);
        }
        getAllConversation(recentSessionList);

    }

    /**
     * Requests full details for the collected user ids. The signed-in user's own id is added first
     * if missing, so after that the list is never empty and the first request is sent whenever
     * imService is present. The second request is sent only when fbLists is non-empty.
     */
    private void getUsesInfo(ArrayList<Integer> lists, ArrayList<Integer> fbLists) {
        if (!lists.contains(IMLoginManager.instance().getLoginId())) {
            lists.add(IMLoginManager.instance().getLoginId());
        }
        if (lists.size() != 0) {
            if (imService != null) {
                imService.getContactManager().reqGetDetaillUsers(lists);
            }
        }
        if (fbLists.size() != 0) {
            if (imService != null) {
                imService.getContactManager().getFbDetaillUsers(lists);
            }
        }
    }

    /**
     * 展示所有的会话数据
     *
     * @param recentSessionList1
     */
    public void getAllConversation(List<RecentInfo> recentSessionList1) {
        // An empty or null list shows the placeholder layout and stops here, leaving any earlier
        // adapter contents unchanged.
        if (recentSessionList1 == null || recentSessionList1.size() == 0) {
            noMessageLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
            return;
        }

        noMessageLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        // One adapter per fragment; later rebuilds only swap its data.
        if (imChatAdapter == null) {
            imChatAdapter = new ImChatAdapter(getActivity());
        }
        // Pinned sessions come first, then each group is ordered by update time, newest first. For
        // example pinned A(100), B(300) and C(200) sort as A, B, C, and two pinned sessions are
        // ordered by time as well.
        Collections.sort(recentSessionList1, new Comparator<RecentInfo>() {

            @Override
            public int compare(RecentInfo recentInfo1, RecentInfo recentInfo2) {
                if (recentInfo1.isTop() && !recentInfo2.isTop()) {
                    return -1;
                } else if (recentInfo2.isTop() && !recentInfo1.isTop()) {
                    return 1;
                } else {
                    return recentInfo2.getUpdateTime() - recentInfo1.getUpdateTime();
                }
            }

        });
        // The adapter keeps this sorted list object itself, not a copy.
        imChatAdapter.setData(recentSessionList1);
        pullToRefresh.setAdapter(imChatAdapter);

        // 获取没有的数据
        for (int i = 0; i < recentSessionList1.size(); i++) {
            RecentInfo recent = recentSessionList1.get(i);
            if (imService.getDbInterface().openHelper != null) {
                if (recent.getSessionType() == 1) {
                    if (imService.getDbInterface().getByUserPeerid(recent.getPeerId()) == null) {
                        if (!lists.contains(recent.getPeerId())) {
                            if (recentSessionList1.get(i)
                                    .getSessionType() == 1) {
                                lists.add(recentSessionList1.get(i)
                                        .getPeerId());
                            }
                        }
                    }

                }

            }
        }
        // Sent every rebuild; ids already in lists stay there and are sent again.
        getUsesInfo(lists, fbLists);

        // Group data is refreshed after every rebuild that found sessions; an empty list returns
        // before reaching this.
        initDate();
    }

    /**
     * Undoes what onCreate and onCreateView set up: the service binding, the EventBus subscription
     * and any pending group request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
        requestQueue.cancelAll("qunzuContacts");
    }

    /**
     * 收到 USER_INFO_UPDATE 事件 需要刷新整个页面
     *
     * @param event
     */
    public void onEventMainThread(UserInfoEvent event) {
        logger.e("UserInfoEvent " + event.event);
        switch (event.event) {
            case USER_INFO_UPDATE:
                if (imChatAdapter != null) {
                    imChatAdapter.notifyDataSetChanged();
                }
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    int loginId = imService.getLoginManager().getLoginId();
                    userEntity = imService.getDbInterface().getByLoginId(loginId);
                    setUserInfo(userEntity);
                }
                break;

        }
    }

    /**
     * Each unread-count change triggers a full rebuild so counts and order stay current; other
     * unread events are ignored.
     */
    public void onEventMainThread(UnreadEvent event) {
        logger.e("UnreadEvent " + event.event);
        switch (event.event) {
            case UNREAD_MSG_RECEIVED:
            case SESSION_READED_UNREAD_MSG:
            case UNREAD_MSG_LIST_OK:
                onRecentContactDataReady();
                break;

        }
    }

    /**
     * List update, list load success and pin changes all rebuild and re-sort the list; other
     * session events are ignored.
     */
    public void onEventMainThread(SessionEvent event) {
        logger.e("SessionEvent# -> %s", event + "");
        switch (event) {
            case RECENT_SESSION_LIST_UPDATE:
                onRecentContactDataReady();
                break;
            case RECENT_SESSION_LIST_SUCCESS:
                onRecentContactDataReady();
                break;

            case SET_SESSION_TOP:
                onRecentContactDataReady();
                break;
        }
    }

    /**
     * On LOGIN_OTHER, if the login manager reports a kick-out, the service reference is dropped
     * and the flag is reset, so later null-checked paths stop using the service. Connection
     * failure or loss marks the connection as broken for the next pull-down; success clears the
     * mark.
     */
    public void onEventMainThread(SocketEvent event) {
        logger.e("SocketEvent " + event);
        switch (event) {
            // 出现重复登录情况
            case LOGIN_OTHER:
                if (imService != null && imService.getLoginManager().isKickout()) {
                    imService = null;
                    logger.e("账号在别处登录");
                    IMLoginManager.instance().setKickout(false);
                }
                break;
            case CONNECT_MSG_SERVER_FAILED:
            case MSG_SERVER_DISCONNECTED:
                LocalApplication.ecerimisbreak = true;
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                LocalApplication.ecerimisbreak = false;
                break;
        }
    }


    // 消息服务的监听
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("FragmentChatBox#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            int loginId = imService.getLoginManager().getLoginId();
            if (imService.getDbInterface().openHelper != null) {

                userEntity = imService.getDbInterface().getByLoginId(loginId);
                setUserInfo(userEntity);
            }

            getCommonMsg();
            onRecentContactDataReady();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * A group rename refetches group data; an avatar upload reloads the header from the database.
     * Other pushes are ignored.
     */
    public void onEventMainThread(EventPush event) {
        logger.e("EventPush " + event);
        switch (event) {

            case ALTER_GROUP_NAME:
                initDate();
                break;
            case IMAGE_UPLOAD_SUCESS:
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    int loginId = imService.getLoginManager().getLoginId();
                    userEntity = imService.getDbInterface().getByLoginId(loginId);
                    setUserInfo(userEntity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否推送推荐群组
     */
    private void isPushTuiJianGroup() {
        try {
            String time = SharePreferencesUtil.getInstance().getStringValue("groupShowTime&ec_uid="
                    + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
            if (!TextUtils.isEmpty(time)) {
                long current = System.currentTimeMillis();
                // 两天后恢复
                if ((current - Long.valueOf(time)) / 1000 / 60 / 60 / 24 > 2) {
                    Intent intent = new Intent(getActivity(), TuiJianQunZuDialogActivity.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(getActivity(), TuiJianQunZuDialogActivity.class);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * 请求常用语
     */
    private void getCommonMsg() {

        // The login id and the app id 10007 are set from the values shown here.
        IMLogin.IMGetCommonMsgReq req = IMLogin.IMGetCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10007)
                .build();

        // Service id 1 and command id 282 are passed unchanged to sendRequest to route the
        // request.
        int sid = 1;
        int cid = 282;
        imSocketManager.sendRequest(req, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMGetCommonMsgRes result =
                            IMLogin.IMGetCommonMsgRes.parseFrom((CodedInputStream) response);
                    if (result.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        List<IMBaseDefine.CommonMessageInfo> list = result.getCommonMsgListList();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();

                        // Each phrase becomes {"content","id","type"}, with the bytes read as
                        // UTF-8 and the enum stored as its number. A saved value looks like
                        // {"CommonTerminoloyList":[{"content":"Hi","id":5,"type":1}]}.
                        for (int i = 0; i < list.size(); i++) {
                            IMBaseDefine.CommonMessageInfo commonMessageInfo = list.get(i);
                            JSONObject json = new JSONObject();
                            json.put("content", commonMessageInfo.getMsgData().toStringUtf8());
                            json.put("id", commonMessageInfo.getMsgId());
                            json.put("type", commonMessageInfo.getType().getNumber());
                            jsonArray.put(json);
                        }
                        jsonObject.put("CommonTerminoloyList", jsonArray);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("CommonTerminoloyList", jsonObject.toString());
                        // apply writes asynchronously, and each fetch overwrites the whole stored
                        // list.
                        editor.apply();
                    } else {
                        logger.e("commonmsg failed,cause by " + result.getResultCode());
                    }
                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                } catch (JSONException e) {
                    e.getMessage();
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild IMGetCommonMsgReq");
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  IMGetCommonMsgReq");
            }
        });
    }

    /**
     * 会话列表的侧滑适配器
     */
    private class ImChatAdapter extends BaseSwipeAdapter {
        /**
         * View type codes follow the session types: 1 is a user and 2 is a group; any other type,
         * or an invalid position, maps to 0.
         */
        private static final int CONTACT_TYPE_INVALID = 0x0000;
        private static final int CONTACT_TYPE_USER = 0x0001;
        private static final int CONTACT_TYPE_GROUP = 0x0002;
        private Context context;
        private List<RecentInfo> recentSessionList;

        public ImChatAdapter(Context _context) {
            recentSessionList = new ArrayList<>();
            context = _context;
        }

        @Override
        public int getViewTypeCount() {
            // Three types to match the codes 0, 1 and 2 returned by getItemViewType.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the end, unknown session types and any exception all fall back to
            // CONTACT_TYPE_INVALID.
            try {
                if (position >= recentSessionList.size()) {
                    return CONTACT_TYPE_INVALID;
                }

                RecentInfo recentInfo = recentSessionList.get(position);
                if (recentInfo.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                } else if (recentInfo.getSessionType() == 2) {
                    return CONTACT_TYPE_GROUP;
                }
            } catch (Exception e) {
                return CONTACT_TYPE_INVALID;
            }
            return CONTACT_TYPE_INVALID;
        }

        /**
         * 加载完成的数据填入
         *
         * @param list
         */
        public void setData(List<RecentInfo> list) {
            // Keeps the caller's list reference and redraws at once.
            this.recentSessionList = list;
            this.notifyDataSetChanged();
        }

        /**
         * fillValues(填充内容) 主要 点击位置信息 刷新信息填入固定位置 不需要每次都刷新内部控件
         * <p/>
         * 填入值 避免重载控件 滑动时需要频繁创建
         */
        @Override
        public void fillValues(int position, View convertView) {
            // The views are looked up on each call; row contents depend on session type, groupMap
            // and the local user database at the moment of binding.
            final RecentInfo recentInfo = recentSessionList.get(position);
            final TextView tv_name = (TextView) convertView.findViewById(R.id.name_tv);
            TextView tv_createtime = (TextView) convertView.findViewById(R.id.createtime);
            TextView tv_content = (TextView) convertView.findViewById(R.id.content_tv);
            TextView tv_unreadcount = (TextView) convertView.findViewById(R.id.unreadcount);
            RelativeLayout redSpot = (RelativeLayout) convertView.findViewById(R.id.redspot);

            LinearLayout delete = (LinearLayout) convertView.findViewById(R.id.swipe_delete);
            LinearLayout shield = (LinearLayout) convertView.findViewById(R.id.swipe_shield);
            TextView shieldTv = (TextView) convertView.findViewById(R.id.shield_tv);
            LinearLayout top = (LinearLayout) convertView.findViewById(R.id.swipe_top);
            TextView topTv = (TextView) convertView.findViewById(R.id.top_tv);

            CharAvatarView headView = (CharAvatarView) convertView
                    .findViewById(R.id.headpic);
            ImageView headView1 = (ImageView) convertView
                    .findViewById(R.id.headpic1);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout);
            View status_view = convertView.findViewById(R.id.status_view);
            ImageView labelView = (ImageView) convertView.findViewById(R.id.lable_iv);
            // 头顶标识
            ImageView lableHeadView = (ImageView) convertView.findViewById(R.id.type);

            // The same swipe layout id is used for every position, so this is the row's single
            // swipe container.
            final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));

            // 最新消息内容
            String latestMsgData = recentInfo.getLatestMsgData();

            // Group rows hide the shield action and the online dot, always use the green read
            // label, and show the group badge.
            if (2 == recentInfo.getSessionType()) {
                shieldTv.setVisibility(View.GONE);
                shield.setVisibility(View.GONE);
                labelView.setBackgroundResource(R.mipmap.message_icon_read_green);

                status_view.setVisibility(View.GONE);
                lableHeadView.setBackgroundResource(R.mipmap.sign_bbs);


                // With group data loaded, the row shows the group's round icon and name. Without
                // it, the row shows the text "群聊" both as the letter avatar and as the name until
                // initDate fills the map and redraws.
                if (LocalApplication.groupMap.containsKey(String.valueOf(recentInfo.getPeerId()))) {
                    final GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(recentInfo.getPeerId()));
                    lableHeadView.setVisibility(View.VISIBLE);
                    headView.setVisibility(View.GONE);
                    headView1.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(groupChat.getIcon())
                            .asBitmap()
                            .centerCrop()
                            .into(new BitmapImageViewTarget(headView1) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(tv_content.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    headView1.setImageDrawable(circularBitmapDrawable);
                                }
                            });

                    tv_name.setText(groupChat.getName());
                } else {
                    lableHeadView.setVisibility(View.GONE);
                    headView1.setVisibility(View.GONE);
                    headView.setVisibility(View.VISIBLE);
                    headView.setText("群聊");

                    tv_name.setText("群聊");

                }

            } else if (1 == recentInfo.getSessionType()) {
                // Flag 10007 selects the sign_website badge; any other flag clears the badge
                // background.
                if (recentInfo.getFlag() == 10007) {
                    lableHeadView.setBackgroundResource(R.mipmap.sign_website);
                } else {
                    lableHeadView.setBackgroundResource(0);
                }
                status_view.setVisibility(View.VISIBLE);

                String avater = "";
                // The name, avatar and online dot come from the local user database. Online status
                // 1 picks the online drawable and every other value picks the offline one. The
                // name uses the main name, then the real name, then "unkown" when the user entity
                // or both names are missing.
                if (imService != null && imService.getDbInterface().openHelper != null) {
                    UserEntity userEntity =
                            imService.getDbInterface().getByUserPeerid(recentInfo.getPeerId());
                    if (userEntity != null) {
                        if (!TextUtils.isEmpty(userEntity.getAvatar())) {
                            avater = userEntity.getAvatar();
                        }
                        if (1 == userEntity.getOnlineStatus().intValue()) {

                            status_view.setBackgroundResource(R.drawable.status_online);
                        } else {
                            status_view.setBackgroundResource(R.drawable.status_offline);

                        }

                        if (!TextUtils.isEmpty(userEntity.getMainName())) {
                            tv_name.setText(userEntity.getMainName());
                        } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                            tv_name.setText(userEntity.getRealName());
                        } else {
                            tv_name.setText("unkown");
                        }
                    } else {

                        tv_name.setText("unkown");
                    }
                }
                // The "#buyer" marker is removed from whatever name was set, for example
                // "Bob#buyer" becomes "Bob".
                if (tv_name.getText().toString().contains("#buyer")) {
                    String buyerName = tv_name.getText().toString().replace("#buyer", "");
                    tv_name.setText(buyerName);
                }
                // An avatar URL shows the round image view; otherwise the letter avatar shows the
                // displayed name, or "unknown" if that is empty.
                if (!TextUtils.isEmpty(avater)) {
                    headView.setVisibility(View.GONE);
                    headView1.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(avater)
                            .asBitmap()
                            .centerCrop()
                            .dontAnimate()
                            .into(new BitmapImageViewTarget(headView1) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(tv_content.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    headView1.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                } else {
                    headView1.setVisibility(View.GONE);
                    headView.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(tv_name.getText().toString())) {
                        headView.setText(tv_name.getText().toString());
                    } else {
                        headView.setText("unknown");
                    }
                }
                // Shield status 1 shows the shield label and offers the action text "取消屏蔽"; any
                // other value shows the green label and offers "屏蔽".
                if (1 == recentInfo.getShieldstatus()) {
                    shieldTv.setText("取消屏蔽");
                    labelView.setBackgroundResource(R.mipmap.message_icon_shield);
                } else {
                    labelView.setBackgroundResource(R.mipmap.message_icon_read_green);
                    shieldTv.setText("屏蔽");
                }
            }
            // For last-message types 5 and 21 the data is read as JSON. subType 4 shows "[File]",
            // subType 2 shows "[Product]" and any other subType shows the raw text. Data that is
            // not JSON also falls back to the raw text. If the JSON has no subType key, tv_content
            // is left unchanged.
            if (5 == recentInfo.getLatestMsgType()
                    || 21 == recentInfo.getLatestMsgType()) {
                try {
                    JSONObject jsonObject = new JSONObject(latestMsgData);
                    if (jsonObject.has("subType")) {
                        int subType = jsonObject.getInt("subType");
                        if (subType == 4) {
                            tv_content.setText("[File]");
                        } else if (subType == 2) {
                            tv_content.setText("[Product]");
                        } else {
                            tv_content.setText(latestMsgData);
                        }
                    }
                } catch (JSONException e) {
                    tv_content.setText(latestMsgData);
                    e.getMessage();
                }

            } else {
                tv_content.setText(latestMsgData);
            }
            // Pinned rows get the top_color background and offer the unpin text; other rows get
            // white and offer the pin text.
            if(recentInfo.isTop()){
                layout.setBackgroundColor(context.getResources().getColor(R.color.top_color));
                topTv.setText("取消置顶");
            }else {
                layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                topTv.setText("置顶");
            }
            // A positive unread count shows the red badge and hides the read label. Counts over 99
            // read "99+", so 150 shows "99+" and 7 shows "7". Zero hides the badge and shows the
            // label again.
            int unReadCnt = recentInfo.getUnReadCnt();
            if (unReadCnt > 0) {
                String str = String.valueOf(unReadCnt);
                if (unReadCnt > 99) {
                    str = "99+";
                }
                redSpot.setVisibility(View.VISIBLE);
                tv_unreadcount.setText(str);
                labelView.setVisibility(View.GONE);
            } else {
                redSpot.setVisibility(View.GONE);
                labelView.setVisibility(View.VISIBLE);
            }
            // The update time is formatted by HelperDate and shown after a middle dot.
            tv_createtime.setText(" · "
                    + HelperDate.setTime(recentInfo.getUpdateTime()));
            // 侧滑删除
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String str = "确定删除会话 " + tv_name.getText().toString() + "?";
                    final CustomDialog customDialog = new CustomDialog(context, R.style.DialogTheme, str, "取消", "确定");
                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            customDialog.dismiss();
                            closeAllItems();
                            swipeLayout.close();

                        }
                    });
                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            if (imService != null) {
                                imService.getSessionManager()
                                        .reqRemoveSession(recentInfo, recentInfo.getFlag());
                            }
                            customDialog.dismiss();
                            closeAllItems();
                            notifyDataSetChanged();
                            swipeLayout.close();
                        }
                    });
                    customDialog.show();

                }
            });
            // 侧滑屏蔽
            shield.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (1 != recentInfo.getShieldstatus()) {
                        String str = "屏蔽会话 " + tv_name.getText().toString() + "?";
                        final CustomDialog customDialog = new CustomDialog(context, R.style.DialogTheme, str, "取消", "确定");
                        customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                customDialog.dismiss();
                                closeAllItems();
                                swipeLayout.close();

                            }
                        });
                        customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                            @Override
                            public void onYesOnclick() {

                                if (imService != null) {
                                    imService.getSessionManager()
                                            .setShieldSession(recentInfo, recentInfo.getFlag());
                                }
                                customDialog.dismiss();
                                closeAllItems();
                                notifyDataSetChanged();
                                swipeLayout.close();
                            }
                        });
                        customDialog.show();

                    } else {

                        if (imService != null) {
                            imService.getSessionManager()
                                    .setShieldSession(recentInfo, recentInfo.getFlag());
                        }
                        closeAllItems();
                        notifyDataSetChanged();
                        swipeLayout.close();

                    }
                }
            });
            // 侧滑置顶
            top.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (imService != null) {
                        imService.getSessionManager()
                                .setTopSession(recentInfo, recentInfo.getFlag());
                    }
                    closeAllItems();
                    notifyDataSetChanged();
                    swipeLayout.close();
                }
            });

        }

        /**
         * 生成条目布局
         */
        @Override
        public View generateView(int position, ViewGroup parent) {
            View itemView = View.inflate(context, R.layout.item_box_chat, null);
            final SwipeLayout swipeLayout =
                    (SwipeLayout) itemView.findViewById(getSwipeLayoutResourceId(position));
            // 设置可以滑动
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

                @Override
                public void onClose(SwipeLayout layout) {
                }

                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
            return itemView;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every position uses the same swipe layout id, which both generateView and fillValues
            // use to find the row's swipe container.
            return R.id.swipelayout;
        }

        @Override
        public RecentInfo getItem(int position) {
            // Indexes the list directly, with no range check.
            return recentSessionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable across re-sorts.
            return position;
        }

        @Override
        public int getCount() {
            // The count follows whatever list setData last stored, starting from the empty list
            // made in the constructor.
            return recentSessionList.size();
        }


    }
}
