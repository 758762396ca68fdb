/*
 * Runs one search over contacts, chat history and joined groups when the keyboard's search action
 * fires, and shows the hits in a single scrolling screen. The trimmed query goes into the static
 * searchKey. Contacts and history come from the IM service's database once the service connection
 * has delivered imService, while groups are filtered from LocalApplication.groupMap. Contacts and
 * groups sit in two nested ListViews inside a header view, stretched to full height, with history
 * messages as the rows of the pull-to-refresh list below. The adapters and setColor read searchKey
 * to highlight the match, and tapping a hit opens a chat or settings screen and closes this one.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.SessionEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;
import com.bradanex.protobuf.utils.Logger;
import com.github.promeg.pinyinhelper.Pinyin;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchChatActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(SearchChatActivity.class);
    private LinearLayout linkerLayout;
    private ListView searchUserLv;
    private EditText searchEt;
    private TextView cancleTv;
    private TextView tailTv;
    private ImageView deleteIv;
    private IMService imService;
    private LinearLayout messagelayout;
    private SearchAdapter searchAdapter;
    private SearchMessageAdapter searchMessageAdapter;
    private PullToRefreshListView pullToRefresh;
    private View topLayout;
    /**
     * Static, so it outlives this activity; it is written on every editor action before the action
     * type is checked, and read by setColor and all three adapters to decide what to highlight. It
     * holds the trimmed raw input, never its Pinyin form.
     */
    public static String searchKey = "";
    /**
     * Replaced, not just refilled, by each search that reaches the database; the contact click
     * handler indexes this field, so it has to be the same list object handed to searchAdapter.
     */
    private List<UserEntity> userEntities=new ArrayList<>();
    /**
     * Never reassigned, only cleared and refilled, which is why SearchMessageAdapter can read it
     * directly and notifyDataSetChanged alone refreshes the history rows.
     */
    private List<MessageEntity> messageEntities = new ArrayList<>();
    private TextView historyTv;
    private LinearLayout searchGroupLayout;
    private SearchGroupAdapter searchGroupAdapter;
    private ListView searchGroupLv;
    /**
     * Replaced on every search with searchGroup's result; a fresh SearchGroupAdapter is built
     * around it each time and the group click handler reads this field.
     */
    private ArrayList<GroupChat> groupChats = new ArrayList<>();

    /**
     * Flag 0 hides the soft keyboard unconditionally; nothing happens when the input method
     * service cannot be obtained.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm. hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat);
        // Inflated with no parent; it only becomes visible once initViews adds it as the header of
        // the history list, and the contact, group and history-title views are looked up inside
        // it.
        topLayout = getLayoutInflater().inflate(R.layout.search_top, null);

        // imService stays null until onIMServiceConnected runs, so a search made before that skips
        // both database lookups and can only find groups.
        imServiceConnector.connect(this);
        // findViews must run before initViews, which attaches listeners and adapters to the views
        // found here; both depend on topLayout being inflated first.
        findViews();
        initViews();
    }

    private void findViews() {
        searchEt = (EditText) findViewById(R.id.search_et);
        // These views are looked up in topLayout rather than the activity layout because they live
        // inside the list header.
        searchUserLv = (ListView) topLayout.findViewById(R.id.search_list);
        cancleTv = (TextView) findViewById(R.id.cancle);
        tailTv = (TextView) findViewById(R.id.tail_tv);
        deleteIv = (ImageView) findViewById(R.id.delete);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        linkerLayout = topLayout.findViewById(R.id.layout_search_linker);
        messagelayout = (LinearLayout) findViewById(R.id.layout_search_message);
        searchGroupLayout = (LinearLayout) topLayout.findViewById(R.id.layout_search_group);
        searchGroupLv = (ListView) topLayout.findViewById(R.id.search_group_lv);
        historyTv = (TextView) topLayout.findViewById(R.id.history_tv);
    }

    private void initViews() {
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEt.setText("");
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the box holds text; clearing it through
                // deleteIv triggers this again and hides the button.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The key is stored even when the action turns out not to be a search, so the
                // highlight text changes with it.
                searchKey = searchEt.getText().toString().trim();
                if (!TextUtils.isEmpty(searchKey)) {
                    // Any other editor action returns false so the platform's default handling
                    // still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // All three result lists are emptied first so old hits never mix with new
                        // ones; if the database is unreachable, contacts and history stay empty.
                        userEntities.clear();
                        messageEntities.clear();
                        groupChats.clear();
                        List<MessageEntity> tempMessageEntities = new ArrayList<>();
                        try {
                            if (imService != null && imService.getDbInterface() != null) {
                                // 搜索昵称
                                String key = Pinyin.toPinyin(searchKey,"").toLowerCase();
                                userEntities = imService.getDbInterface().searchUser(key);
                                // 聊天记录
                                tempMessageEntities = imService.getDbInterface().searchHistoryMsg(searchKey);
                            }
                        }catch (RuntimeException e) {
                            // A runtime failure in either lookup keeps whatever was gathered
                            // before it, and the search goes on to the group step.
                            e.getMessage();
                        }

                        // 搜索群组
                        groupChats = searchGroup(searchKey);
                        logger.e("wwwwww  " + groupChats.size() + "  " + searchKey);

                        // 过滤已退群的聊天记录
                        for (int i = 0; i < tempMessageEntities.size(); i++) {
                            MessageEntity messageEntity = tempMessageEntities.get(i);
                            GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(messageEntity.getToId()));
                            if (2 != messageEntity.getSessionType() || (groupChat != null && "1".equals(groupChat.getIngroup()))) {
                                messageEntities.add(messageEntity);
                            }
                        }
                        // Runs even when nothing matched, so rows from the previous search
                        // disappear.
                        searchMessageAdapter.notifyDataSetChanged();

                        // 设置显示头像和名字信息
                        if (groupChats.size() == 0 && userEntities.size() == 0 && messageEntities.size() == 0) {
                            messagelayout.setVisibility(View.GONE);
                            tailTv.setVisibility(View.VISIBLE);
                        } else {
                            messagelayout.setVisibility(View.VISIBLE);
                            tailTv.setVisibility(View.GONE);
                            if (userEntities.size() != 0) {
                                linkerLayout.setVisibility(View.VISIBLE);
                                // setmDataList swaps in the list the database just returned, the
                                // same object userEntities now points to, and the nested list is
                                // then stretched to show every row.
                                searchAdapter.setmDataList(userEntities);
                                setListViewHeightBasedOnChildren(searchUserLv);
                            } else {
                                linkerLayout.setVisibility(View.GONE);
                            }

                            if (messageEntities.size() != 0) {
                                historyTv.setVisibility(View.VISIBLE);
                                searchMessageAdapter.notifyDataSetChanged();
                            } else {
                                historyTv.setVisibility(View.GONE);
                            }


                            if (groupChats.size() != 0) {
                                searchGroupLayout.setVisibility(View.VISIBLE);
                                // A new adapter is built each search because groupChats is a new
                                // list every time.
                                searchGroupAdapter = new SearchGroupAdapter(SearchChatActivity.this, groupChats);
                                searchGroupLv.setAdapter(searchGroupAdapter);
                                searchGroupAdapter.notifyDataSetChanged();
                                // Measured only after setAdapter, since the height helper reads
                                // the list's current adapter and returns early without one.
                                setListViewHeightBasedOnChildren(searchGroupLv);
                            } else {
                                searchGroupLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        return false;
                    }

                } else {
                    Toast.makeText(SearchChatActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Only a completed search hides the keyboard and consumes the action.
                hideKeyboard(searchEt);
                return true;
            }
        });

        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(userEntities,this);
        }
        searchUserLv.setAdapter(searchAdapter);
        searchUserLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into userEntities because the contact list is a plain
                // ListView with no header rows.
                UserEntity entity = userEntities.get(position);
                if (imService != null) {
                    // Tapping one's own entry opens ChatSetActivity instead of a chat.
                    if (entity.getPeerId() == imService.getLoginManager().getLoginId()) {
                        Intent intent = new Intent(SearchChatActivity.this, ChatSetActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SearchChatActivity.this, EChatActivity.class);
                        // Private-chat keys take the form 1_peerId_flag, so peer 42 with flag
                        // 10007 gives "1_42_10007"; the key, flag and latest message id are passed
                        // only when the session manager already knows that session.
                        String sessionKey = "1_" + entity.getPeerId() + "_" + entity.getFlag();
                        intent.putExtra("PeerId", String.valueOf(entity.getPeerId()));
                        if (imService != null) {
                            SessionEntity sessionEntity = imService.getSessionManager().findSession(sessionKey);
                            if (sessionEntity != null) {
                                intent.putExtra("chat_session_key", sessionKey);
                                intent.putExtra("flag", entity.getFlag());
                                intent.putExtra("latestMsgId", String.valueOf(sessionEntity.getLatestMsgId()));
                            } else {
                                // With no existing session, a key and flag are passed only when
                                // the flag is 10007; for any other flag EChatActivity receives
                                // neither.
                                if (entity.getFlag().intValue() == 10007) {
                                    intent.putExtra("chat_session_key", "1_" + entity.getPeerId() + "_10007");
                                    intent.putExtra("flag", 10007);
                                } else if (entity.getFlag().intValue() == 10007) {
                                    intent.putExtra("chat_session_key", "1_" + entity.getPeerId() + "_10007");
                                    intent.putExtra("flag", 10007);
                                }
                            }
                        } else {
                            intent.putExtra("chat_session_key", sessionKey);
                            intent.putExtra("flag", entity.getFlag());
                        }

                        // EMAIL always carries a string: the real name, or empty when there is
                        // none.
                        if(!TextUtils.isEmpty(entity.getRealName())) {
                            intent.putExtra("EMAIL", entity.getRealName());
                        } else {
                            intent.putExtra("EMAIL", "");
                        }
                        startActivity(intent);
                    }
                } else {
                    // Before the service connects, the entity's own stored session key and flag
                    // are forwarded unchanged.
                    Intent intent = new Intent(SearchChatActivity.this, EChatActivity.class);
                    intent.putExtra("chat_session_key", entity.getSessionKey());
                    intent.putExtra("PeerId", String.valueOf(entity.getPeerId()));
                    intent.putExtra("flag", entity.getFlag());
                    if(!TextUtils.isEmpty(entity.getRealName())) {
                        intent.putExtra("EMAIL", entity.getRealName());
                    } else {
                        intent.putExtra("EMAIL", "");
                    }
                    startActivity(intent);
                }

                // Every contact tap closes the search screen after starting the next one.
                finish();
            }
        });

        // Pulling is disabled, so the labels set next and the empty refresh callbacks only matter
        // if the mode is changed.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        initPullToRefresh();
        searchMessageAdapter = new SearchMessageAdapter(this);
        // The header is added before setAdapter, which ListView required on older platform
        // releases.
        pullToRefresh.getRefreshableView().addHeaderView(topLayout);
        pullToRefresh.setAdapter(searchMessageAdapter);

        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        searchGroupLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index matches groupChats because searchGroupLv has no header and its adapter
                // wraps that same list.
                GroupChat groupChat = groupChats.get(position);
                Intent intent = new Intent(SearchChatActivity.this, EChatActivity.class);
                // Group keys take the form 2_gcid_10007 and the flag is always 10007; isInGroup
                // forwards the group's ingroup value as is.
                intent.putExtra("chat_session_key", "2" + "_" + groupChat.getGcid() + "_" + 10007);
                intent.putExtra("PeerId", String.valueOf(groupChat.getGcid()));
                intent.putExtra("flag", 10007);
                intent.putExtra("isInGroup", groupChat.getIngroup());
                startActivity(intent);
                finish();
            }
        });
    }

    // 搜索群组
    private ArrayList<GroupChat> searchGroup(String searchKey){
        // Both each cached group name and the key are converted to lower-cased Pinyin, and a group
        // is kept when its name contains the key and its ingroup is "1". Groups with a null name,
        // a null ingroup or a name that converts to empty are skipped. The order follows HashMap
        // iteration, which is unspecified, and an empty list rather than null comes back when
        // nothing matches.
        HashMap<String,GroupChat> groupMap = LocalApplication.groupMap;
        ArrayList<GroupChat> searchGroupChats = new ArrayList<>();
        String key = Pinyin.toPinyin(searchKey,"").toLowerCase();
        for (Map.Entry<String,GroupChat> entry : groupMap.entrySet()) {
            String name = entry.getValue().getName() == null ? "" : Pinyin.toPinyin(entry.getValue().getName(),"").toLowerCase();
            if (entry.getValue().getName() != null && entry.getValue().getIngroup() != null && !TextUtils.isEmpty(name)) {
                if (name.contains(key) && entry.getValue().getIngroup().equals("1")) {
                    searchGroupChats.add(entry.getValue());
                }
            }
        }
        return searchGroupChats;
    }

    private void initPullToRefresh() {

        // The first proxy covers both header and footer, so the end labels set afterwards
        // overwrite the footer's labels only.
        ILoadingLayout startLabels = pullToRefresh
                .getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新信息...");

        // ==== 上拉加载的标签
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉加载信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新信息...");
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only the start of a touch is checked, so the keyboard is hidden once per tap rather than
        // on every move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();

            if (isShouldHideKeyboard(v, ev)) {

                // The event is still passed on below, so the tap also reaches whatever was
                // touched.
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with a forced request.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only for a focused EditText touched outside its window bounds; for an EditText
     * at (100, 200) sized 300 by 50 the bounds are x 100 to 400 and y 200 to 250, so a tap at (50,
     * 220) hides the keyboard and one at (150, 220) does not. Edges count as outside.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate so the service binding does not outlive the
        // activity.
        imServiceConnector.disconnect(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built by the field initializer when the activity is constructed, so it already exists when
     * onCreate calls connect.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("SearchChatActivity#recent#onIMServiceConnected");
            // This is the only place imService is set; the disconnect callback leaves the last
            // reference in place.
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {

        }

    };

    public class SearchAdapter extends BaseAdapter {

        private List<UserEntity> mDataList;
        private Context context;

        /**
         * Stores the list reference itself, so later changes to that list show after the next
         * notifyDataSetChanged.
         */
        private SearchAdapter(List<UserEntity> mDataList,Context context) {
            this.mDataList = mDataList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // Rows are recycled through the holder stored in the tag, so every field must be set
            // again below for each position.
            if (convertView == null) {
                convertView = View.inflate(context,R.layout.search_chat,null);
                holder = new ItemHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name_tv);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                holder.charAvatarView = (CharAvatarView) convertView.findViewById(R.id.headpic);
                holder.email = (TextView) convertView.findViewById(R.id.email_tv);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final UserEntity user = mDataList.get(position);
            // The display name prefers the main name, then the real name, then the literal
            // "unknown".
            if (!TextUtils.isEmpty(user.getMainName())) {
                // Highlighting happens only when the raw key appears literally, which is the
                // precondition setColor needs; a name matched only through its Pinyin form shows
                // unhighlighted.
                if (user.getMainName().contains(searchKey)) {
                    setColor(holder.name,user.getMainName());
                } else {
                    holder.name.setText(user.getMainName());
                }

            } else if (!TextUtils.isEmpty(user.getRealName())) {
                if (user.getRealName().contains(searchKey)) {
                    setColor(holder.name,user.getRealName());
                } else {
                    holder.name.setText(user.getRealName());
                }
            } else {
                holder.name.setText("unknown");
            }

            if (!TextUtils.isEmpty(user.getEmail())) {
                if (user.getEmail().contains(searchKey)) {
                    setColor(holder.email,user.getEmail());
                } else {
                    holder.email.setText(user.getEmail());
                }

            } else {
                holder.email.setText("");
            }

            // A non-empty avatar URL loads a circular image; otherwise the avatar view receives
            // the name already shown in the row.
            String avatarUrl = user.getAvatar();
            if (!TextUtils.isEmpty(avatarUrl)) {
                setImage(context,avatarUrl,holder.charAvatarView);
            } else {
                holder.charAvatarView.setText(holder.name.getText().toString());
            }

            return convertView;
        }

        /**
         * Replaces the reference rather than copying and refreshes at once, so the contact click
         * handler and this adapter see the same list.
         */
        public void setmDataList(List<UserEntity> userEntityList) {
            mDataList = userEntityList;
            notifyDataSetChanged();
        }

        /**
         * Loads the URL as a center-cropped bitmap and wraps it in a RoundedBitmapDrawable made
         * circular before placing it in the view.
         */
        private void setImage(Context context, String url, final ImageView imageView) {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        class ItemHolder {
            TextView name;
            LinearLayout layout;
            CharAvatarView charAvatarView;
            TextView email;
        }
    }

    /**
     * Colors the first occurrence of searchKey; with name "alice" and key "lic", indexOf gives 1
     * and the span covers 1 to 4. Callers check contains first, because a missing key gives an
     * index of -1 that setSpan rejects.
     */
    private void setColor(final TextView textView, String name) {
        SpannableStringBuilder style=new SpannableStringBuilder(name);
        style.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchChatActivity.this,R.color.login_bt)),name.indexOf(searchKey),name.indexOf(searchKey)+searchKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
    }

    /**
     * Reads the activity's messageEntities directly instead of holding its own list.
     */
    private class SearchMessageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public SearchMessageAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return messageEntities.size();
        }

        @Override
        public Object getItem(int i) {
            return messageEntities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and convertView is ignored, so no text or image
            // is carried over from another position.
            final ViewHolder vh = new ViewHolder();
            view = mInflater.inflate(R.layout.search_message_item,null);
            vh.name = (TextView) view.findViewById(R.id.name_tv);
            vh.messagecontent = (TextView) view.findViewById(R.id.message_tv);
            vh.charAvatarView = (CharAvatarView) view.findViewById(R.id.headpic);
            vh.layout = (LinearLayout) view.findViewById(R.id.layout);
            final MessageEntity messageEntity = messageEntities.get(i);
            logger.e("getSessionType: " + messageEntity.getSessionType());
            // Session type 1 resolves the peer by toId in the user database; every other type is
            // resolved as a group through groupMap.
            if (1 == messageEntity.getSessionType()) {
                if (imService != null) {
                    if(imService.getDbInterface() != null) {
                        UserEntity userEntity = imService.getDbInterface().getByUserPeerid(messageEntity.getToId());
                        if (userEntity != null) {
                            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                                if (userEntity.getMainName().contains(searchKey)) {
                                    setColor(vh.name,userEntity.getMainName());
                                } else {
                                    vh.name.setText(userEntity.getMainName());
                                }
                            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                                if (userEntity.getRealName().contains(searchKey)) {
                                    setColor(vh.name,userEntity.getRealName());
                                } else {
                                    vh.name.setText(userEntity.getRealName());
                                }
                            } else {
                                vh.name.setText("unknown");
                            }

                            String avatarUrl = userEntity.getAvatar();
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                Glide.with(context)
                                        .load(avatarUrl)
                                        .asBitmap()
                                        .centerCrop()
                                        .into(new BitmapImageViewTarget(vh.charAvatarView) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                                circularBitmapDrawable.setCircular(true);
                                                vh.charAvatarView.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
                            } else {
                                vh.charAvatarView.setText(vh.name.getText().toString());
                            }
                        } else {
                            vh.name.setText("unknown");
                            vh.charAvatarView.setText(vh.name.getText().toString());
                        }
                    } else {
                        // Without a database the name reads "unknown"; without imService the name
                        // keeps the layout's default text.
                        vh.name.setText("unknown");
                    }
                }
            } else {
                if (LocalApplication.groupMap.containsKey(String.valueOf(messageEntity.getToId()))) {
                    GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(messageEntity.getToId()));
                    Glide.with(context)
                            .load(groupChat.getIcon())
                            .asBitmap()
                            .centerCrop()
                            .into(new BitmapImageViewTarget(vh.charAvatarView) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    vh.charAvatarView.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    // The group name is shown without highlighting even when it contains the key.
                    vh.name.setText(groupChat.getName());
                } else {
                    vh.name.setText("unknown");
                    vh.charAvatarView.setText("unknown");
                }
            }

            // Message text is highlighted only where the raw key appears literally, as with names.
            if (!TextUtils.isEmpty(messageEntity.getContent())) {
                if (messageEntity.getContent().contains(searchKey)) {
                    setColor(vh.messagecontent,messageEntity.getContent());
                } else {
                    vh.messagecontent.setText(messageEntity.getContent());
                }
            } else {
                vh.messagecontent.setText("");
            }


            // The click listener sits on the inner layout rather than on the list item, so list
            // item clicks are not used for history rows.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchChatActivity.this, EChatActivity.class);
                    intent.putExtra("chat_session_key", messageEntity.getSessionKey());
                    logger.e(messageEntity.getSessionKey()+"  "+messageEntity.getToId() + " getFlag " + messageEntity.getFlag());
                    intent.putExtra("PeerId", String.valueOf(messageEntity.getToId()));
                    intent.putExtra("Eventid", String.valueOf(messageEntity.getEventid()));
                    if(!TextUtils.isEmpty(messageEntity.getFromusername())) {
                        intent.putExtra("EMAIL", messageEntity.getFromusername());
                    } else {
                        intent.putExtra("EMAIL", "");
                    }
                    // Group sessions always get flag 10007, and isInGroup defaults to "1" when the
                    // group's value is empty; a group missing from groupMap sends no isInGroup at
                    // all.
                    if (2 == messageEntity.getSessionType()) {
                        GroupChat groupChat = LocalApplication.groupMap.get(String.valueOf(messageEntity.getToId()));
                        if (groupChat != null) {
                            if (!TextUtils.isEmpty(groupChat.getIngroup())) {
                                intent.putExtra("isInGroup", groupChat.getIngroup());
                            } else {
                                intent.putExtra("isInGroup", "1");
                            }
                        }
                        intent.putExtra("flag", 10007);
                    } else {
                        // For other sessions the flag is the third piece from spiltSessionKey,
                        // parsed as an integer; when the split does not yield three pieces no flag
                        // is sent.
                        String[] splitString = EntityChangeEngine.spiltSessionKey(messageEntity.getSessionKey());
                        if (splitString.length == 3) {
                            intent.putExtra("flag", Integer.valueOf(splitString[2]));
                        }
                    }
                    // latestMsgId carries this message's own id, which lets the chat screen start
                    // from the matched message.
                    intent.putExtra("latestMsgId",String.valueOf(messageEntity.getMsgId()));
                    startActivity(intent);
                    finish();
                }
            });
            return view;
        }

        private class ViewHolder {
            TextView name;
            TextView messagecontent;
            CharAvatarView charAvatarView;
            LinearLayout layout;
        }
    }


    /**
     * Wraps the list returned by searchGroup, so every group it shows has a non-null name and
     * ingroup "1".
     */
    class SearchGroupAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<GroupChat> list;

        public SearchGroupAdapter(Context context, ArrayList<GroupChat> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = View.inflate(context, R.layout.qunzu_item_lv, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupChat groupChat = list.get(position);

            // The row layout is shared with other group lists; its right-hand part is hidden here
            // so only the icon and name show.
            holder.rightlayout.setVisibility(View.INVISIBLE);
            // getName is never null here because searchGroup skips groups without a name.
            if(groupChat.getName().contains(searchKey)) {
                setColor(holder.name,groupChat.getName());
            } else {
                holder.name.setText(groupChat.getName());
            }
            setImage(context,groupChat.getIcon(),holder.image);
            return convertView;
        }


        public class ViewHolder {
            public final ImageView image;
            public final TextView name;
            public final LinearLayout rightlayout;
            public final ImageView rightimage;
            public final CheckBox checkBox;
            public final RelativeLayout itemlayout;
            public final View root;

            public ViewHolder(View root) {
                image = root.findViewById(R.id.image);
                name = root.findViewById(R.id.name);
                rightlayout = root.findViewById(R.id.right_layout);
                rightimage = root.findViewById(R.id.arror_iv);
                checkBox = root.findViewById(R.id.checkbox);
                itemlayout = root.findViewById(R.id.item_layout);
                this.root = root;
            }
        }

        private void setImage(Context context, String url, final ImageView imageView) {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

    }

    /**
     * Makes a ListView tall enough to show every row, so nested lists inside the header never
     * scroll on their own; for 3 rows of 120 px with a 2 px divider the height becomes 360 + 2 * 2
     * = 364.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // A spec of 0 means UNSPECIFIED with size 0, so each row reports the height it wants
            // without a width limit.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows, hence count minus one, kept at zero or more for an
        // empty adapter.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
        // The cast requires the list's layout params to be MarginLayoutParams; the margins are 10
        // px on every side.
        marginLayoutParams.setMargins(10, 10, 10, 10);
        listView.setLayoutParams(params);
    }

}
