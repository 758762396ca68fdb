/*
 * Shows the signed-in user's recent IM sessions as a swipeable list, with a filter bar for read
 * status, attachment and a "more" panel (multi-select countries plus an exact email). An
 * IMServiceConnector binds the IM service in onCreate, and its connect callback does the first,
 * unfiltered load. Later reloads all pass through onRecentContactDataReady(true): pull-to-refresh,
 * filter choices, the confirm button, and EventBus session and unread events. That method fetches
 * the session list, drops entries that fail the status, country and email filters, and hands the
 * rest to getAllConversation, which switches between the empty view and ImChatAdapter. The three
 * filter headers share one dropdown container, and their open or closed state lives in each
 * header's view tag as "open" or "nomal".
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.event.SessionEvent;
import com.bradanex.protobuf.imservice.event.UnreadEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.DateUtil;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.MaoytConversationActivity2;
import com.obtania.forummaoyt.ui.widget.VerticalSwipeRefreshLayout;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import swipemenulistview.SwipeMenu;
import swipemenulistview.SwipeMenuCreator;
import swipemenulistview.SwipeMenuItem;

/**
 * A single onClick handles the filter headers, the shadow area, and the clear and confirm buttons,
 * telling them apart by view id. A single onItemClick handles the three filter lists, telling them
 * apart by parent; the session list uses its own anonymous listener instead.
 */
public class FragmentMaoytOnLineMarketing2 extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView nomessage;
    private ImageView imageview;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout relativeLayout;
    /**
     * The three header layouts carry the "nomal"/"open" tag that openLayout, onClick and
     * showRealView read with getTag().toString(), so each header needs a non-null tag before it is
     * first tapped. selecteChooselayout is the shared container that holds all three dropdowns.
     */
    private LinearLayout selecteStatuslayout, selecteMoreLayout, selecteChooselayout, moreGridLayout;//布局 子布局 更多布局
    private LinearLayout selectAttachmentLayout;//附件布局
    /**
     * These labels change text and colour in onItemClick and the confirm branch, which is how the
     * bar shows whether a filter differs from its default.
     */
    private TextView selectStatusText, mTvAttachment, clearContryText, mSelecteMoreText;//三级条件 包括状态 邮箱 国家
    private ListView statusListView, mLvAttachment; //状态列表
    /**
     * Both are resolved from resources in findViews; selectedColor marks a header whose filter is
     * set, and defaultColor is restored when it is back to "all".
     */
    private int selectedColor, defaultColor;//不同颜色值
    private EditText emailtext;//更多 邮箱地址
    private GridView moreGridView;//国家列表
    private Button moreConfirmBtn;//更多 确定按钮
    /**
     * Every successful pass of onRecentContactDataReady replaces this with the database result. It
     * stays empty until the service is connected and its openHelper exists, and ContryAdapter
     * reads the field on each call, so the grid follows the latest list.
     */
    private List<String> contryList = new ArrayList<>();//所有国家列表
    /**
     * Names the user picked in the country grid, matched with equals against
     * RecentInfo.getCountry(). An empty list means no country filter. It survives reloads and is
     * emptied only by the clear button.
     */
    private List<String> contrySelectList = new ArrayList<>();//选择的国家名称的数据集合
    private SharedPreferences preferences, preferences0;
    private ListView recyclerView;
    private LayoutInflater inflater;
    private ImChatAdapter imChatAdapter;
    /**
     * Holds the list from the most recent load after filtering. ImChatAdapter keeps this same
     * reference through setData.
     */
    private List<RecentInfo> recentSessionList;
    private IMService imService;
    /**
     * Passed to StatusAdapter as type 0, which makes that adapter draw the read-status rows.
     */
    private int isRead = 0; // 阅读状态
    /**
     * Passed to StatusAdapter as type 1, which makes that adapter draw the attachment rows.
     */
    private int isAttachment = 1; // 附件
    /**
     * 0 keeps only sessions with no unread messages, 1 keeps only sessions with unread messages,
     * and 2 keeps all. StatusAdapter also reads it to highlight the chosen row.
     */
    private int currentStatus = 2;//当前状态 默认为所有
    /**
     * 0 means with attachment, 1 means without, and 2 means all. It sets the label and the
     * highlighted row in the attachment dropdown.
     */
    private int Attachment = 2;//附件 默认为全部
    /**
     * Message code used only between the refresh listener and mHandler below.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";
    /**
     * Built without a Looper argument, so it uses the Looper of the thread that creates the
     * fragment; the delayed refresh message is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // When LocalApplication.ecerimisbreak is set, the socket manager is asked to
                    // reconnect before the list is rebuilt.
                    if (LocalApplication.ecerimisbreak)
                        imService.getSocketMgr().reconnectMsg();
                    // Reloads with filters on, so a pull-to-refresh keeps the user's choices. The
                    // spinner is stopped only after the list has been rebuilt.
                    onRecentContactDataReady(true);
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    };
    private Logger logger = Logger.getLogger(FragmentMaoytOnLineMarketing2.class);
    /**
     * Bridges the bound IM service to this fragment. All data loading needs imService, which is
     * stored only here.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("FragmentOnLineMarketing#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            // If contact or session data are not ready yet, this first load returns early. The
            // list is then filled by the SessionEvent or UnreadEvent reload that follows.
            onRecentContactDataReady(false);
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the IM service and registers for EventBus with priority 100. onDestroy undoes
        // both, so the two must stay paired.
        imServiceConnector.connect(getActivity());
        //注册消息接受事件
        EventBus.getDefault().register(this, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept in a field because StatusAdapter and ContryAdapter inflate their
        // rows with it. Those adapters therefore rely on onCreateView having run.
        View mView = inflater.inflate(R.layout.fragment_on_line_marketing2, container, false);
        this.inflater = inflater;
        findViews(mView);
        initViews();
        return mView;
    }

    private void initSps() {
        preferences = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences0 = getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME0, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the two colours and every view field. It must run before initViews, which attaches
     * adapters and listeners to these fields.
     */
    private void findViews(View mView) {
        selectedColor = getResources().getColor(R.color.enquiry_selected);
        defaultColor = getResources().getColor(R.color.titletextcolor);
        nomessage = mView.findViewById(R.id.nomessage);
        imageview = mView.findViewById(R.id.imageview);
        selecteStatuslayout = mView.findViewById(R.id.onlinemarketing_selecter_status_layout);//状态布局
        selectStatusText = mView.findViewById(R.id.onlinemarketing_selecter_status_text);//状态文本
        mTvAttachment = mView.findViewById(R.id.onlinemarketing_selecter_attachment_text);
        mSelecteMoreText = mView.findViewById(R.id.onlinemarketing_selecter_more_text);//更多文本
        selecteMoreLayout = mView.findViewById(R.id.onlinemarketing_selecter_more_layout);
        selectAttachmentLayout = mView.findViewById(R.id.onlinemarketing_selecter_attachment_layout);//附件布局
        selecteChooselayout = mView.findViewById(R.id.enqury_select_layout);//展开列表布局
        statusListView = mView.findViewById(R.id.enquiry_status_list);//状态列表
        mLvAttachment = mView.findViewById(R.id.enquiry_attachment_list);//附件列表
        moreConfirmBtn = mView.findViewById(R.id.enquiry_more_confirmBtn);//确定按钮
        moreGridLayout = mView.findViewById(R.id.enquiry_more_list_layout);//更多列表布局
        moreGridView = mView.findViewById(R.id.enquiry_more_list);//更多列表
        clearContryText = mView.findViewById(R.id.enquiry_more_clearText);//清空按钮
        emailtext = mView.findViewById(R.id.enquiry_edittext);//邮箱输入框
        relativeLayout = mView.findViewById(R.id.r);//邮件列表
        swipeRefreshLayout = mView.findViewById(R.id.id_swipe_ly);//下啦刷新
        swipeRefreshLayout.setColorSchemeResources(R.color.backgroundcolor, R.color.titlegreen);
        // A plain ListView despite its name. Its adapter is set only once getAllConversation has a
        // non-empty list.
        recyclerView = mView.findViewById(R.id.v_recyclerview);
    }

    /**
     * Builds two StatusAdapter instances that differ only by type (0 and 1) and sends every filter
     * click to this fragment's onClick and onItemClick.
     */
    private void initViews() {
        StatusAdapter statusAdapter = new StatusAdapter(isRead);//状态适配器
        StatusAdapter demandAdapter = new StatusAdapter(isAttachment);//附件适配器
        statusListView.setAdapter(statusAdapter);
        mLvAttachment.setAdapter(demandAdapter);
        ContryAdapter contryAdapter = new ContryAdapter();
        moreGridView.setAdapter(contryAdapter);
        statusListView.setOnItemClickListener(this);
        mLvAttachment.setOnItemClickListener(this);
        moreGridView.setOnItemClickListener(this);
        selectAttachmentLayout.setOnClickListener(this);
        selecteStatuslayout.setOnClickListener(this);//状态
        selecteMoreLayout.setOnClickListener(this);
        selecteChooselayout.setOnClickListener(this);
        moreConfirmBtn.setOnClickListener(this);
        moreGridLayout.setOnClickListener(this);
        clearContryText.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only schedules REFRESH_COMPLETE 600 ms later; the handler does the reload
                // and ends the spinner.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.backgroundcolor, R.color.titlegreen);
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as the adapter index, since no header views are
                // added to this list. imChatAdapter is set whenever rows exist to tap.
                RecentInfo recentInfo = imChatAdapter.getItem(position);
                if (recentInfo == null) {
                    logger.e("recent#null recentInfo -> position:%d", position);
                    return;
                }
                // The chat screen receives the session key, the peer and event ids as strings, the
                // email, the unread count and the country, under request code 11.
                Intent intent = new Intent(getActivity(), MaoytConversationActivity2.class);
                intent.putExtra("chat_session_key", recentInfo.getSessionKey());
                intent.putExtra("PeerId", String.valueOf(recentInfo.getPeerId()));
                intent.putExtra("Eventid", String.valueOf(recentInfo.getEventid()));
                String email = recentInfo.getEmail();
                // An empty or null email is sent as "", so the extra is always a non-null string.
                if (!TextUtils.isEmpty(email)) {
                    intent.putExtra("EMAIL", recentInfo.getEmail());
                } else {
                    intent.putExtra("EMAIL", "");
                }
                intent.putExtra("NoReadNum", recentInfo.getUnReadCnt());
                intent.putExtra("Country", recentInfo.getCountry());
                startActivityForResult(intent, 11);
            }
        });
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 0, 0)));//抽屉背景色
                deleteItem.setWidth(Util.dp2px(getActivity(), 70));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs both when the fragment is hidden and when it is shown. Either way, a set ecerimisbreak
     * flag triggers a socket reconnect.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (LocalApplication.ecerimisbreak) {
            imService.getSocketMgr().reconnectMsg();
        }
    }

    /**
     * 自动调整 layout 调整为关闭
     *
     * @param viewgroup
     */
    private void autoLayout(ViewGroup viewgroup) {
        ((ImageView) viewgroup.getChildAt(1)).setImageResource(R.drawable.selecter_open);//image
        // Forces a header to its closed look and tag without touching the shared container,
        // because the caller's next openLayout decides that. Child index 1 of the header must be
        // an ImageView for the cast above.
        viewgroup.setBackgroundResource(R.drawable.selecter_none);//背景
        viewgroup.setTag("nomal");//标记
    }

    /**
     * 自动调整 点开对应列表
     *
     * @param i zhuangtai
     * @param j fujiian
     * @param k gengduo
     */
    private void visibleLayout(int i, int j, int k) {
        // Takes View visibility constants for the status list, attachment list and country panel.
        // Callers in onClick pass exactly one VISIBLE.
        statusListView.setVisibility(i);
        mLvAttachment.setVisibility(j);
        moreGridLayout.setVisibility(k);
    }

    /**
     * Toggles a header: the tag "nomal" opens it and shows the shared container, and any other tag
     * closes it and hides the container. For example, with status open, tapping attachment first
     * resets status to "nomal"; attachment then opens and the container stays visible.
     */
    private void openLayout(ViewGroup viewgroup) {
        if (viewgroup.getTag().toString().equals("nomal")) {
            viewgroup.setTag("open");
            viewgroup.setBackgroundResource(R.drawable.selecter_pre);
            ((ImageView) viewgroup.getChildAt(1)).setImageResource(R.drawable.selecter_close);//更换图片
            selecteChooselayout.setVisibility(View.VISIBLE);
        } else {
            viewgroup.setTag("nomal");
            viewgroup.setBackgroundResource(R.drawable.selecter_none);
            ((ImageView) viewgroup.getChildAt(1)).setImageResource(R.drawable.selecter_open);
            selecteChooselayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The other two headers are reset first so only one can look open. Tapping the
            // already-open status header reaches openLayout with tag "open" and closes the
            // dropdown.
            case R.id.onlinemarketing_selecter_status_layout://状态布局
                autoLayout(selecteMoreLayout);//自动关闭别的子布局
                autoLayout(selectAttachmentLayout);
                visibleLayout(View.VISIBLE, View.GONE, View.GONE);
                openLayout(selecteStatuslayout);
                break;
            case R.id.onlinemarketing_selecter_attachment_layout://附件布局
                autoLayout(selecteStatuslayout);//自动关闭别的子布局
                autoLayout(selecteMoreLayout);
                visibleLayout(View.GONE, View.VISIBLE, View.GONE);
                openLayout(selectAttachmentLayout);
                break;
            case R.id.onlinemarketing_selecter_more_layout://更多布局
                autoLayout(selecteStatuslayout);//自动关闭状态布局
                autoLayout(selectAttachmentLayout);//附件关闭
                visibleLayout(View.GONE, View.GONE, View.VISIBLE);
                ((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();//更新列表UI
                openLayout(selecteMoreLayout);//打开更多布局
                break;
            case R.id.enquiry_more_clearText://更多 清除按钮
                // Empties both "more" filters but neither reloads nor recolours the header; the
                // cleared state takes effect on the next filtered reload, such as the confirm
                // button.
                contrySelectList.clear();//清空数据
                emailtext.setText("");//邮箱地址清空
                ((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();//更新列表UI
                break;
            case R.id.enquiry_more_confirmBtn://确定按钮
                // The email is read before the panel closes; the filter pass reads the same
                // EditText again.
                String emailStr = emailtext.getText().toString().trim();//邮箱地址
                // Runs this onClick's "more" header case. Because the panel is open while its
                // confirm button is visible, openLayout sees "open" and closes it.
                selecteMoreLayout.performClick();//关闭更多弹框
                // The header is coloured as selected when either an email or at least one country
                // is set.
                if (TextUtils.isEmpty(emailStr) && contrySelectList.size() == 0) {
                    mSelecteMoreText.setTextColor(defaultColor);//默认颜色
                } else {
                    //选择了邮箱或者国家后邮箱地址
                    mSelecteMoreText.setTextColor(selectedColor);//黄色
                }
                // Applies the status, country and email filters together.
                onRecentContactDataReady(true);
                break;

            case R.id.enqury_select_layout://阴影区域
                // Tapping the shadow closes whichever header is open, checked in the order status,
                // more, attachment, by replaying that header's click.
                if (selecteStatuslayout.getTag().toString().equals("open")) {
                    selecteStatuslayout.performClick();
                } else if (selecteMoreLayout.getTag().toString().equals("open")) {
                    selecteMoreLayout.performClick();
                } else if (selectAttachmentLayout.getTag().toString().equals("open")) {
                    selectAttachmentLayout.performClick();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == statusListView) {//状态列表
            // The row index becomes the status code: 0 is read, 1 is unread, and 2 (the third row)
            // is all, which restores the default label and colour.
            currentStatus = position;
            if (position == 0) {
                selectStatusText.setText("已阅读");
                selectStatusText.setTextColor(selectedColor);
            } else if (position == 1) {
                selectStatusText.setText("未阅读");
                selectStatusText.setTextColor(selectedColor);
            } else {
                selectStatusText.setText(R.string.activity_enquiry_status);
                selectStatusText.setTextColor(defaultColor);
            }
            // Replaying the header click closes the dropdown through openLayout, then the list is
            // reloaded with the new status.
            selecteStatuslayout.performClick();//关闭状态列表
            onRecentContactDataReady(true);
        } else if (parent == mLvAttachment) {//附件列表
            // This branch stores the choice, updates the label and closes the dropdown; it makes
            // no call to reload the session list.
            Attachment = position;//是否有附件
            if (position == 0) {
                mTvAttachment.setText("有附件");
                mTvAttachment.setTextColor(selectedColor);
            } else if (position == 1) {
                mTvAttachment.setText("无附件");
                mTvAttachment.setTextColor(selectedColor);
            } else {
                mTvAttachment.setText("附件");
                mTvAttachment.setTextColor(defaultColor);
            }
            selectAttachmentLayout.performClick();//关闭附件列表
        } else if (parent == moreGridView) {//更多国家选择列表
            // A country name toggles in and out of the selection. Only the grid is redrawn here;
            // the sessions are refiltered when confirm is pressed.
            String contry = contryList.get(position);//对应国家名
            if (contrySelectList.contains(contry)) {//存在
                contrySelectList.remove(contry);//移除
            } else {//不存在
                contrySelectList.add(contry);//加入
            }
        }
        ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();//更新列表UI
    }

    /**
     * 关闭已展开的筛选布局
     */
    public boolean showRealView() {
        // Closes the first open panel, checked in the order more, status, attachment. It returns
        // true when it closed one and false when none was open.
        if (selecteMoreLayout.getTag().toString().equals("open")) {//更多
            selecteMoreLayout.performClick();
            return true;
        } else if (selecteStatuslayout.getTag().toString().equals("open")) {//状态
            selecteStatuslayout.performClick();
            return true;
        } else if (selectAttachmentLayout.getTag().toString().equals("open")) {//附件
            selectAttachmentLayout.performClick();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Draws a fixed three-row dropdown. Type 0 gives the read-status rows and type 1 the
     * attachment rows; any other type leaves the row unfilled. The highlighted row comes from
     * currentStatus or Attachment at bind time, which is why callers call notifyDataSetChanged
     * after changing them.
     */
    class StatusAdapter extends BaseAdapter {
        private int type;

        public StatusAdapter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data object; clicks are resolved by position in onItemClick.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call and any recycled convertView is ignored, so
            // each bind starts from the layout defaults.
            convertView = inflater.inflate(R.layout.selecte_status_item, null);
            ImageView imageView = convertView.findViewById(R.id.select_status_icon);
            TextView textView = convertView.findViewById(R.id.select_status_name);//文本
            ImageView statusimageview = convertView.findViewById(R.id.select_status_status);//选中状态
            // For example, with currentStatus 2 only the third row gets the pressed icon, the
            // check mark and the main-line colour, while rows 0 and 1 use the normal icons and the
            // hint colour.
            if (type == 0) {//所处状态
                if (position == 0) {
                    textView.setText("已阅读");
                    if (currentStatus == position) {//选中状态
                        imageView.setImageResource(R.drawable.enquiry_readed);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.status_readed_nomal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                } else if (position == 1) {
                    textView.setText("未阅读");
                    if (currentStatus == position) {//选中状态
                        imageView.setImageResource(R.drawable.status_unread_pre);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.status_unread_nomal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                } else if (position == 2) {
                    textView.setText("全部询盘");
                    if (currentStatus == position) {//选中状态
                        imageView.setImageResource(R.drawable.status_all_prel);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.status_all_nomal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                }
            } else if (1 == type) {
                if (position == 0) {
                    textView.setText("有附件");
                    if (Attachment == position) {//选中状态
                        imageView.setImageResource(R.drawable.have_annex_formal);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.have_annex_normal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                } else if (position == 1) {
                    textView.setText("无附件");
                    if (Attachment == position) {//选中状态
                        imageView.setImageResource(R.drawable.no_annex_formal);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.no_annex_normal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                } else if (position == 2) {
                    textView.setText("全部");
                    if (Attachment == position) {//选中状态
                        imageView.setImageResource(R.drawable.status_all_prel);
                        statusimageview.setVisibility(View.VISIBLE);
                        textView.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    } else {
                        imageView.setImageResource(R.drawable.status_all_nomal);
                        statusimageview.setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.hintcolor));
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Draws the country grid straight from the fragment's contryList and marks names found in
     * contrySelectList. It reuses rows through the no-argument ViewHolder, which fills only the
     * country field.
     */
    class ContryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contryList.size();
        }

        @Override
        public Object getItem(int position) {
            return contryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.select_onlinecontry_item, null);
                viewHolder.country = convertView.findViewById(R.id.select_status_name);//国家
                convertView.setTag(viewHolder);//缓存
            } else {
                //直接取出
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String contry = contryList.get(position);
            viewHolder.country.setText(contry);
            // Selection is matched by name, so duplicate names in contryList are styled and
            // toggled together.
            if (contrySelectList.contains(contry)) {//选中的国家
                viewHolder.country.setTextColor(getResources().getColor(R.color.chartgreencolor));
                viewHolder.country.setBackgroundResource(R.drawable.buttomgreenborder);
            } else {
                viewHolder.country.setTextColor(getResources().getColor(R.color.hintcolor));
                viewHolder.country.setBackgroundResource(R.drawable.layoutborder_round);
            }
            return convertView;
        }
    }

    /**
     * 询盘列表数据加载
     */
    private void onRecentContactDataReady(boolean filter) {
        // Without the service, or before its database helper exists, the method returns and leaves
        // the current list on screen.
        if (imService == null) {
            logger.e("imService == null");
            return;
        }
        if (imService.getDbInterface().openHelper == null) {
            logger.e("openHelper == null");
            return;
        }
        // The country list is refreshed before the readiness check, so the grid can gain names
        // even when the session list cannot be shown yet. The grid itself is redrawn when the
        // "more" panel is opened.
        contryList = imService.getDbInterface().getCountry(10007);
        // Both the contact data and the session list must be ready; otherwise the method returns
        // and a later event reloads.
        boolean unreadMsgReady = imService.getContactManager().isUserDataReady();
        boolean sessionListReady = imService.getSessionManager().isSessionListReady();
        // With filter false, all filters are skipped. The service callback passes false for the
        // first load, and the event callbacks pass true so the picked filters stay applied.
        if (!(unreadMsgReady && sessionListReady)) {
            return;
        }
        if (recentSessionList == null) {
            recentSessionList = new ArrayList<>();
        } else {
            recentSessionList.clear();
        }
        // The filter passes below remove entries in place through the iterator of the list
        // returned here.
        recentSessionList = imService.getSessionManager().getRecentListInfo();
        logger.e("recentSessionList size=  " + recentSessionList.size());
        if (filter) {
            // For example, with unread counts [0, 3, 0], status 0 keeps the two zero-count
            // sessions and status 1 keeps only the one with 3. Status 2 skips both passes.
            if (currentStatus == 0) {//已阅读
                Iterator<RecentInfo> it = recentSessionList.iterator();
                while (it.hasNext()) {
                    RecentInfo info = it.next();
                    if (info.getUnReadCnt() != 0) {//未阅读数量
                        it.remove();
                    }
                }
            } else if (1 == currentStatus) {
                Iterator<RecentInfo> it = recentSessionList.iterator();
                while (it.hasNext()) {
                    RecentInfo info = it.next();
                    if (info.getUnReadCnt() == 0) {//未阅读数量
                        it.remove();
                    }
                }
            }
            // Keeps only sessions whose country equals one of the picked names. With nothing
            // picked this pass is skipped.
            if (contrySelectList.size() != 0) {//国家相关过滤器
                Iterator<RecentInfo> it = recentSessionList.iterator();
                while (it.hasNext()) {
                    RecentInfo info = it.next();
                    if (!contrySelectList.contains(info.getCountry())) {//国家
                        it.remove();
                    }
                }
            }
            // The trimmed input must equal the session email exactly, case included. Each pass
            // removes from the same list, so all active filters must match at once.
            String s = emailtext.getText().toString().trim();//更多弹框的邮箱相关过滤器
            if (!TextUtils.isEmpty(s)) {
                Iterator<RecentInfo> it = recentSessionList.iterator();
                while (it.hasNext()) {
                    RecentInfo info = it.next();
                    if (!s.equals(info.getEmail())) {
                        it.remove();
                    }
                }
            }
        }
        // Called even when the filters leave nothing, so the empty view can replace stale rows.
        getAllConversation(recentSessionList);
    }

    /**
     * 显示当前登录用户的会话列表
     */
    public void getAllConversation(List<RecentInfo> recentSessionList) {
        // A null or empty list shows the "no message" text and image and hides the list container.
        if (recentSessionList == null || recentSessionList.size() == 0) {
            nomessage.setVisibility(View.VISIBLE);
            imageview.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.GONE);
        } else {
            nomessage.setVisibility(View.GONE);
            imageview.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            // One adapter is created and reused across loads; setData swaps its list reference and
            // notifies the ListView.
            if (imChatAdapter == null) {
                imChatAdapter = new ImChatAdapter(getActivity());
            }
            recyclerView.setAdapter(imChatAdapter);
            imChatAdapter.setData(recentSessionList);
            int j = recentSessionList.size();
            logger.e("recentSessionList.size():" + j);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the binding and the EventBus registration made in onCreate.
        super.onDestroy();
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
    }


    /**
     * EventBus delivers these on the main thread, chosen by the method name. Each of the listed
     * events reloads the list with the current filters.
     */
    public void onEventMainThread(UnreadEvent event) {
        //肯定会有信息的更新，
        logger.e("UnreadEvent " + event.event);
        // Only these three unread events reload the list, with the current filters; any other
        // value is ignored.
        switch (event.event) {
            case SESSION_READED_UNREAD_MSG:
            case UNREAD_MSG_LIST_OK:
            case UNREAD_MSG_RECEIVED:
                onRecentContactDataReady(true);
                break;
        }
    }

    /**
     * recentSession viewModel 通知更新的事件
     *
     * @param sessionEvent
     */
    public void onEventMainThread(SessionEvent sessionEvent) {
        logger.e("chatfragment#SessionEvent# -> %s", sessionEvent + "");
        // Only these three session events reload the list, with the current filters; any other
        // value falls through and does nothing.
        switch (sessionEvent) {
            case RECENT_SESSION_LIST_UPDATE:
            case RECENT_SESSION_LIST_SUCCESS:
            case SET_SESSION_TOP:
                onRecentContactDataReady(true);
                break;
        }
    }

    /**
     * 邮箱聊天适配器
     */
    private class ImChatAdapter extends BaseSwipeAdapter {
        /**
         * View type codes for the ListView; getViewTypeCount returns 3, which covers the largest
         * code, 2.
         */
        private static final int CONTACT_TYPE_INVALID = 0;
        private static final int CONTACT_TYPE_USER = 1;
        private static final int CONTACT_TYPE_GROUP = 2;

        private List<RecentInfo> recentSessionList = new ArrayList<>();
        private Context context;

        public ImChatAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Session type 1 maps to the user type and 2 to the group type. Any other type, an index
         * past the end, or a thrown exception gives the invalid type 0.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                if (position >= recentSessionList.size()) {
                    return CONTACT_TYPE_INVALID;
                }
                RecentInfo recentInfo = recentSessionList.get(position);
                if (recentInfo.getSessionType() == 1) {
                    return CONTACT_TYPE_USER;
                } else if (recentInfo.getSessionType() == 2) {
                    return CONTACT_TYPE_GROUP;
                } else {
                    return CONTACT_TYPE_INVALID;
                }
            } catch (Exception e) {
                logger.e(e.toString());

            }
            return CONTACT_TYPE_INVALID;
        }

        /**
         * Keeps the caller's list object itself, not a copy, so the fragment's recentSessionList
         * and the adapter share one list.
         */
        public void setData(List<RecentInfo> recentSessionList) {
            this.recentSessionList = recentSessionList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recentSessionList.size();
        }

        @Override
        public RecentInfo getItem(int position) {
            return recentSessionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row uses the same SwipeLayout id.
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // BaseSwipeAdapter calls this to build a new row and fillValues to bind it, so all
            // per-session data is set in fillValues.
            View view = View.inflate(context, R.layout.item_im_swipemenulistview3, null);
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            return view;
        }

        @Override
        public void fillValues(int position, View convertView) {
            // The index must be below getCount(), which is the size of the same list.
            RecentInfo recentInfo = recentSessionList.get(position);
            ImageView deviceimageview = convertView.findViewById(R.id.device);
            TextView email = convertView.findViewById(R.id.buyeremail);
            TextView unreadcount = convertView.findViewById(R.id.unreadcount);//未读消息数
            TextView createtime = convertView.findViewById(R.id.createtime);//头像底下的时间
            TextView position1 = convertView.findViewById(R.id.position);//对话消息
            TextView redspot = convertView.findViewById(R.id.redspot);
            TextView country = convertView.findViewById(R.id.country);
            ImageView positionimageview = convertView.findViewById(R.id.positionimageview);
            LinearLayout trash = convertView.findViewById(R.id.trash);
            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            String msg = recentInfo.getLatestMsgData();//消息
            String emailstr = recentInfo.getEmail();//邮箱
            // 未读消息
            int unReadCount = recentInfo.getUnReadCnt();
            String cntStr = "";
            // Counts above 99 are capped: 150 shows "99+" and 7 shows "7". A count of 0 hides both
            // the badge and the red spot.
            if (unReadCount > 0) {
                cntStr = String.valueOf(unReadCount);
                if (unReadCount > 99) {
                    cntStr = "99+";
                }
                unreadcount.setVisibility(View.VISIBLE);
                redspot.setVisibility(View.VISIBLE);
                unreadcount.setText(cntStr);
            } else {
                unreadcount.setVisibility(View.GONE);
                redspot.setVisibility(View.GONE);
            }
            // The update time is formatted by DateUtil.getSessionTime.
            createtime.setText(DateUtil.getSessionTime(recentInfo.getUpdateTime()));
            // 发送方的设备图标
            if (recentInfo.getDevice() == 0) {
                // Device 0 gets the desktop icon, and any other value gets the phone icon.
                deviceimageview.setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.pc));
            } else {
                deviceimageview.setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.phone00));
            }
            //国家
            if (!TextUtils.isEmpty(recentInfo.getCountry()) && !recentInfo.getCountry().equals("null")) {
                // An empty country or the literal text "null" hides the location icon and shows
                // the fallback "未知".
                positionimageview.setVisibility(View.VISIBLE);
                country.setText(recentInfo.getCountry());
            } else {
                positionimageview.setVisibility(View.GONE);
                country.setText("未知");
            }

            if (!Util.isNull(msg)) {
                // This message text replaces the email line with a red prompt. The message line
                // shows the message itself.
                if (msg.equals("浏览了你的站点")) {
                    position1.setText(msg);
                    email.setText("买家正在浏览你的网页，请回复");
                    email.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));//邮箱名字的字体颜色
                } else {
                    // The email colour is set in every branch, so a recycled row never keeps the
                    // red prompt colour from a browsing row.
                    if (!Util.isNull(emailstr)) {
                        email.setText(emailstr);
                        email.setTextColor(ContextCompat.getColor(getActivity(), R.color.titletextcolor));//邮箱名字的字体颜色
                    } else {
                        position1.setTextColor(ContextCompat.getColor(getActivity(), R.color.textgray));//消息提示语 (未留下联系方式) 字体颜色
                        email.setText("买家未留下联系方式");
                        email.setTextColor(ContextCompat.getColor(getActivity(), R.color.titletextcolor));//邮箱名字的字体颜色
                    }
                    // 消息类型 5 和 21 显示为文件
                    if (5 == recentInfo.getLatestMsgType() ||
                            21 == recentInfo.getLatestMsgType()) {
                        position1.setText("[文件]");
                    } else {
                        position1.setText(msg);
                    }
                }
            } else {
                // Only the message line is set here; the email line keeps whatever the row last
                // showed.
                position1.setText("no message");
            }


            // The trash area only closes the swipe layout. A new listener is attached on each bind
            // so it acts on this row's layout.
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                }
            });
        }

    }

    /**
     * Holds row views for the list layouts. The no-argument constructor leaves every field null
     * for the caller to fill. The View constructor looks up all the ids and stores itself as the
     * view's tag.
     */
    class ViewHolder {
        public ViewHolder(View convertView) {
            device = convertView.findViewById(R.id.device);
            buyeremail = convertView.findViewById(R.id.buyeremail);
            unreadcount = convertView.findViewById(R.id.unreadcount);
            createtime = convertView.findViewById(R.id.createtime);//头像底下的时间
            position = convertView.findViewById(R.id.position);//对话消息
            redspot = convertView.findViewById(R.id.redspot);
            countryandip = convertView.findViewById(R.id.countryandip);
            country = convertView.findViewById(R.id.country);
            ip = convertView.findViewById(R.id.ip);
            productlayout = convertView.findViewById(R.id.productlayout);
            emaillayout = convertView.findViewById(R.id.emaillayout);
            positionimageview = convertView.findViewById(R.id.positionimageview);
            convertView.setTag(this);
        }

        public ViewHolder() {
        }

        ImageView device;
        //邮箱相关信息
        TextView buyeremail;//买家邮箱
        TextView unreadcount, redspot;//未读数量
        ImageView positionimageview;//消息状态
        TextView country, ip, position, createtime;//国家,ip,最新消息,消息创建时间

        //产品相关信息
        RelativeLayout emaillayout;//邮箱布局
        LinearLayout productlayout, countryandip;//产品布局
    }
}
