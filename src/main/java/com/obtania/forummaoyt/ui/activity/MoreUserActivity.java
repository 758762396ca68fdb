/*
 * Shows the members of one group chat, picked by the "gcid" extra, as a list that loads more rows
 * on pull-up and can be filtered by a keyword search. Shared fields steer the flow: type is 1 for
 * the plain member list and 2 for search results, page holds the next page number to ask for, and
 * pagetotal holds the last page count the server reported. getGroupUser loads the first member
 * page, getMoreGroupUser appends later ones, and searchGroupUser serves every search page; all
 * three fill the one selectFriendList that UserAdapter draws. Tapping a row opens
 * MemberDescActivity, and two EventBus push events reload the list from page 1.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.ToolUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreUserActivity extends ParentActivity {
    /**
     * Shared Volley queue, set in initViews; each request added to it carries a tag so onDestroy
     * can cancel it by that tag.
     */
    private RequestQueue requestQueue;
    /**
     * Group id read from the launching intent; it goes into every request URL and is passed on to
     * the member detail screen.
     */
    private String gcid;
    private PullToRefreshListView pullToRefresh;
    private UserAdapter userAdapter;
    /**
     * Backing list for the adapter, created here so the adapter can hold this same object from the
     * start; loaders clear or append in place so that notifyDataSetChanged shows the new rows.
     */
    private List<GroupsAndFriends> selectFriendList = new ArrayList<>();
    /**
     * Loading dialog shown by getGroupUser and searchGroupUser and dismissed in their callbacks,
     * each time only while the activity is not finishing.
     */
    private Dialog dialog;
    private LinearLayout backLayout;
    private TextView titalTv;
    private EditText searchEt;
    private ImageView deleteIv;
    /**
     * Mode switch read by the pull-up handler: 1 pages through the plain member list, 2 pages
     * through the current search results.
     */
    private int type;
    /**
     * Next page to request, starting at 1; the loaders move it forward after a response and the
     * pull-up handler passes it on.
     */
    private int page = 1;
    /**
     * Page count from the last response that held "pagetotal"; getMoreGroupUser and later search
     * pages compare page with it to stop loading.
     */
    private int pagetotal = 1;
    /**
     * Level of the viewer, passed in by the caller; stays empty when the extra is absent and is
     * forwarded unchanged to the member detail screen.
     */
    private String level = "";

    /**
     * Last submitted search term, kept so pull-up can fetch further pages of the same search.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps are ordered: intent extras must be read before any URL is built, views must be
        // found before initViews wires them, and initViews must create the dialog and queue before
        // getGroupUser uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_user);
        // Registered before the first load so push events reach onEventMainThread; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        type = 1;
        getIntents();

        findViews();
        initViews();
        // First request always uses page 1, the field's initial value.
        getGroupUser(page);
    }

    private void getIntents() {
        Intent intent = getIntent();
        // gcid is taken as given; if the extra is missing it stays null and is concatenated into
        // URLs as text.
        gcid = intent.getStringExtra("gcid");
        // level keeps its empty default unless the caller supplied one.
        if (intent.hasExtra("level")) {
            level = intent.getStringExtra("level");
        }
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titalTv = (TextView) findViewById(R.id.title);
        pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        searchEt = (EditText) findViewById(R.id.search_et);
        deleteIv = (ImageView) findViewById(R.id.delete);
    }

    private void initViews() {
        // The dialog and queue must exist before getGroupUser runs at the end of onCreate.
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titalTv.setText("群聊成员");
        // Only pull from the bottom is enabled, which is why the pull-down callback below does
        // nothing.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The adapter receives the field's list object itself, not a copy, so later in-place
        // changes show after notifyDataSetChanged.
        userAdapter = new UserAdapter(this, selectFriendList);
        pullToRefresh.setAdapter(userAdapter);
        initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both branches send the current page field, which the previous response already
                // moved past the last loaded page.
                if (1 == type) {
                    getMoreGroupUser(page);
                } else {
                    searchGroupUser(keyword, page);
                }
            }
        });
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions here count a header row in front of the data, so subtracting one maps
                // the tapped row to its list index; tapping position 1 opens entry 0.
                GroupsAndFriends attentionFunsModel = selectFriendList.get(position -1);
                Intent intent = new Intent(MoreUserActivity.this, MemberDescActivity.class);
                // The member's uid, the group, the member's level and the viewer's level are all
                // handed to the detail screen.
                intent.putExtra("uid", attentionFunsModel.getFuid());
                intent.putExtra("gcid", gcid);
                intent.putExtra("userlevel", attentionFunsModel.getLevel());
                intent.putExtra("level", level);
                startActivity(intent);
            }
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the clear button; empty text hides it and, while in
                // search mode, reloads the full member list from page 1.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                    // Only search mode reloads, so clearing text in list mode sends no request;
                    // getGroupUser then sets type back to 1.
                    if (2 == type) {
                        page = 1;
                        getGroupUser(page);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //搜索
                    keyword = searchEt.getText().toString().trim();
                    // An empty or blank term only shows a toast, leaving the mode and the list as
                    // they were.
                    if (TextUtils.isEmpty(keyword)) {
                        Toast.makeText(MoreUserActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                    } else {
                        // A new search restarts paging at 1 and switches pull-up to
                        // searchGroupUser.
                        type = 2;
                        page = 1;
                        searchGroupUser(keyword, page);
                    }
                    // The keyboard is hidden whether or not a search was sent.
                    ToolUtil.hideKeyboard(searchEt);
                    return true;
                }
                return false;
            }
        });

        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空搜索内容
                searchEt.setText("");
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The parameter page shadows the field, so inside the callbacks page is the requested page and
     * MoreUserActivity.this.page is the next page to ask for.
     */
    private void searchGroupUser(String keywrod, int page) {
        if (!isFinishing()) {
            dialog.show();
        }
        // Auth token and user id come from the app cache; the keyword is escaped with Uri.encode
        // so spaces or ampersands stay inside the keyword parameter.
        String urlPath = UtilString.SEARCH_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&gcid="+ gcid +"&keyword=" + Uri.encode(keywrod) + "&page=" + page;
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                // For later pages, a field page above pagetotal means the list is complete; e.g.
                // with pagetotal 3, loading page 3 sets the field to 4, and the response for page
                // 4 then stops here with a toast and adds nothing.
                if (page != 1) {
                    if (MoreUserActivity.this.page > pagetotal) {
                        pullToRefresh.onRefreshComplete();
                        Toast.makeText(MoreUserActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")){
                        int result = jsonObject.getInt("result");
                        if(1==result){
                            if(jsonObject.has("data")){
                                JSONObject datas = jsonObject.getJSONObject("data");
                                if(datas.has("pagetotal")){
                                    pagetotal = datas.getInt("pagetotal");
                                }
                                if(datas.has("userlist")){
                                    JSONArray jsondatas = datas.getJSONArray("userlist");
                                    // Only the first page replaces the list: no matches gives a
                                    // toast and keeps the old rows, any matches clear the list
                                    // before they are added.
                                    if (1 == page) {
                                        if (jsondatas.length() == 0) {
                                            Toast.makeText(MoreUserActivity.this, "没有搜索到结果", Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (selectFriendList == null) {
                                                selectFriendList = new ArrayList<GroupsAndFriends>();
                                            } else {
                                                selectFriendList.clear();
                                            }
                                        }

                                    }


                                    // Each user object fills one entry; keys that are absent leave
                                    // the matching field unset.
                                    for (int index = 0; index < jsondatas.length(); index++) {
                                        JSONObject jsondata = jsondatas.getJSONObject(index);
                                        GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                        if (jsondata.has("uid")) {
                                            groupsAndFriends.setFuid(jsondata.get("uid").toString());
                                        }
                                        if (jsondata.has("username")) {
                                            groupsAndFriends.setName(jsondata.get("username").toString());
                                        }
                                        if(jsondata.has("icon")){
                                            groupsAndFriends.setIcon(jsondata.get("icon").toString());
                                        }
                                        if(jsondata.has("level")){
                                            groupsAndFriends.setLevel(jsondata.get("level").toString());
                                        }else{
                                            // A missing level gets this default string, so
                                            // getLevel is never null in the adapter and the row
                                            // shows no badge.
                                            groupsAndFriends.setLevel("0000000");
                                        }
                                        selectFriendList.add(groupsAndFriends);
                                    }
                                    // The field is set from the requested page, e.g. after loading
                                    // page 2 the next pull-up asks for page 3.
                                    MoreUserActivity.this.page = page + 1;
                                    // When the list is still empty, neither the refresh end nor
                                    // the adapter update runs.
                                    if(selectFriendList.size()!=0){
                                        pullToRefresh.onRefreshComplete();
                                        userAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is dropped with a toast, and the list keeps its previous
                    // contents.
                    String log = e.getMessage();
                    // Ends the pull-up indicator so the user can try again.
                    pullToRefresh.onRefreshComplete();
                    Toast.makeText(MoreUserActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list and page stay as they were, so pulling again retries
                // the same page.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                pullToRefresh.onRefreshComplete();
            }
        });
        // This tag matches one of the cancelAll calls in onDestroy.
        stringRequest.setTag("searchgroupUserList");
        requestQueue.add(stringRequest);
    }

    // 获取群成员列表
    private void getGroupUser(int page) {
        // Resets the mode so later pull-ups use getMoreGroupUser, whether this was called from
        // onCreate, the text watcher or a push event.
        type = 1;
        if (!isFinishing()) {
            dialog.show();
        }
        String urlPath = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&sort=level" + "&page=" + page + "&gcid=" + gcid + "&filteruid=0";
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The field moves forward as soon as a response arrives, before parsing; after
                // page 1 it is 2 even if the body later fails to parse.
                MoreUserActivity.this.page++;
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")){
                        int result = jsonObject.getInt("result");
                        if(1==result){
                            if(jsonObject.has("data")){
                                JSONObject datas = jsonObject.getJSONObject("data");
                                if(datas.has("pagetotal")){
                                    // pagetotal is read only on this first-page path and on search
                                    // responses; getMoreGroupUser keeps the value set here.
                                    pagetotal = datas.getInt("pagetotal");
                                }
                                if(datas.has("userlist")){
                                    JSONArray jsondatas = datas.getJSONArray("userlist");
                                    // Every caller passes page 1, so this response always replaces
                                    // the list instead of appending.
                                    if (selectFriendList == null) {
                                        selectFriendList = new ArrayList<GroupsAndFriends>();
                                    }else{
                                        selectFriendList.clear();
                                    }

                                    for (int i = 0; i < jsondatas.length(); i++) {
                                        JSONObject jsondata = jsondatas.getJSONObject(i);
                                        GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                        if (jsondata.has("uid")) {
                                            groupsAndFriends.setFuid(jsondata.get("uid").toString());
                                        }
                                        if (jsondata.has("username")) {
                                            groupsAndFriends.setName(jsondata.get("username").toString());
                                        }
                                        if(jsondata.has("icon")){
                                            groupsAndFriends.setIcon(jsondata.get("icon").toString());
                                        }
                                        if(jsondata.has("level")){
                                            groupsAndFriends.setLevel(jsondata.get("level").toString());
                                        }else{
                                            groupsAndFriends.setLevel("0000000");
                                        }
                                        selectFriendList.add(groupsAndFriends);
                                    }
                                    if(selectFriendList.size()!=0){
                                        pullToRefresh.onRefreshComplete();
                                        userAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error leaves the list as it was; the page has already moved forward
                    // and no toast is shown.
                    String log = e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the dialog is closed; page and list are unchanged.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }

        });
        stringRequest.setTag("groupUserLists");
        requestQueue.add(stringRequest);
    }

    // 获取更多群成员
    private void getMoreGroupUser(int page) {
        // No dialog here; the pull-up indicator shows progress instead.
        String urlPath = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&sort=level" + "&page=" + page + "&gcid=" + gcid + "&filteruid=0";

        MyStringObjectRequest stringRequest = new MyStringObjectRequest(urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Checked before moving forward: with pagetotal 2, page 2 is loaded and the field
                // becomes 3; the next pull-up still sends a request for page 3, but its response
                // stops here with a toast.
                if (MoreUserActivity.this.page > pagetotal) {
                    pullToRefresh.onRefreshComplete();
                    Toast.makeText(MoreUserActivity.this, "没有更多群成员信息了", Toast.LENGTH_SHORT).show();
                    return;
                }
                MoreUserActivity.this.page++;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")){
                        int result = jsonObject.getInt("result");
                        if(1==result){
                            if(jsonObject.has("data")){
                                JSONObject datas = jsonObject.getJSONObject("data");
                                if(datas.has("userlist")){
                                    // pagetotal is not read on this path, so the limit comes from
                                    // the last first-page or search response.
                                    JSONArray jsondatas = datas.getJSONArray("userlist");
                                    // Rows are appended to the current list without clearing it.
                                    if (selectFriendList == null) {
                                        selectFriendList = new ArrayList<GroupsAndFriends>();
                                    }

                                    for (int i = 0; i < jsondatas.length(); i++) {
                                        JSONObject jsondata = jsondatas.getJSONObject(i);
                                        GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                        if (jsondata.has("uid")) {
                                            groupsAndFriends.setFuid(jsondata.get("uid").toString());
                                        }
                                        if (jsondata.has("username")) {
                                            groupsAndFriends.setName(jsondata.get("username").toString());
                                        }
                                        if(jsondata.has("level")){
                                            groupsAndFriends.setLevel(jsondata.get("level").toString());
                                        }else{
                                            groupsAndFriends.setLevel("0000000");
                                        }
                                        if (jsondata.has("icon")) {
                                            groupsAndFriends.setIcon(jsondata.get("icon").toString());
                                        }
                                        selectFriendList.add(groupsAndFriends);
                                    }
                                    if(selectFriendList.size()!=0){
                                        pullToRefresh.onRefreshComplete();
                                        userAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    String log = e.getMessage();
                    // On a parse error the field goes back to the requested page, so the next
                    // pull-up asks for the same page again.
                    MoreUserActivity.this.page = page;
                    pullToRefresh.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only ends the indicator; page is unchanged, so pulling again
                // retries it.
                pullToRefresh.onRefreshComplete();
            }
        });
        stringRequest.setTag("groupMoreUserList");
        requestQueue.add(stringRequest);
    }

    /**
     * Draws the list it was given; it shares the activity's selectFriendList, so getCount follows
     * every change the loaders make.
     */
    class UserAdapter extends BaseAdapter {

        private List<GroupsAndFriends> groupsAndFriends;
        private Context context;

        public UserAdapter(Context context, List<GroupsAndFriends> groupsAndFriends) {
            this.context = context;
            this.groupsAndFriends = groupsAndFriends;
        }

        @Override
        public int getCount() {
            return groupsAndFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return groupsAndFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a ViewHolder stored in the view's tag, so each recycled row
         * must have every field reset below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            if(convertView == null) {
                // Inflated without a parent, so layout params come from the list when the row is
                // attached.
                convertView = LayoutInflater.from(context).inflate(R.layout.groupuser_lv, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.html = (TextView)convertView.findViewById(R.id.html);
                holder.icon = (CharAvatarView)convertView.findViewById(R.id.group_image);
                holder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayout);
                holder.levellayout = (LinearLayout)convertView.findViewById(R.id.level_layout);
                holder.leveltv = (TextView)convertView.findViewById(R.id.level_tv);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupsAndFriends groupsAndFriend = groupsAndFriends.get(position);
            String note = groupsAndFriend.getNote();
            // A non-empty note takes precedence over the name; the loaders in this activity set
            // only uid, username, icon and level, so the name is what shows here.
            if (!TextUtils.isEmpty(note)) {
                holder.name.setText(note);
            } else {
                holder.name.setText(groupsAndFriend.getName());
            }
            //设置心情短语
            if(!TextUtils.isEmpty(groupsAndFriend.getSightml())){
                holder.html.setText(groupsAndFriend.getSightml());
            }else{
                // Set to empty explicitly so a recycled row does not keep the previous member's
                // text.
                holder.html.setText("");
            }
            setImage(context, groupsAndFriend.getIcon(),holder.icon);
            // Level "1" gets the owner badge and "2" the admin badge; any other value, including
            // the loaders' default, hides it.
            if(groupsAndFriend.getLevel().equals("1")){
                holder.levellayout.setVisibility(View.VISIBLE);
                holder.levellayout.setBackgroundResource(R.drawable.qunzhu_bg);
                holder.leveltv.setText("群主");
            }else if(groupsAndFriend.getLevel().equals("2")){
                holder.levellayout.setVisibility(View.VISIBLE);
                holder.levellayout.setBackgroundResource(R.drawable.guanliyuan_bg);
                holder.leveltv.setText("管理员");
            }else{
                // INVISIBLE keeps the badge's space in the layout, and resetting it here clears a
                // badge left on a recycled row.
                holder.levellayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Loads the URL as a center-cropped bitmap, then overrides setResource to wrap it in a
         * circular RoundedBitmapDrawable so avatars are shown as circles.
         */
        private void setImage(Context context, String url, final ImageView imageView) {
            Glide.with(context).load(url).asBitmap().centerCrop().into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        /**
         * Per-row view cache kept in the row's tag so getView skips findViewById for recycled
         * rows.
         */
        class  ViewHolder{
            TextView name;
            TextView html;
            CharAvatarView icon;
            RelativeLayout relativeLayout;
            LinearLayout levellayout;
            TextView leveltv;
        }
    }

    /**
     * With this EventBus, a method of this name is called on the main thread, so it may touch
     * views and start requests directly.
     */
    public void onEventMainThread(EventPush event) {
        switch (event){
            // A role change or a member removal reloads page 1, and getGroupUser replaces the
            // whole list so the new roles and membership show.
            case SET_GROUP_MANAGER:
                page = 1;
                getGroupUser(page);
                break;
            case DELTER_FROM_GROUP:
                page = 1;
                getGroupUser(page);
                break;

            default:
                break;
        }
    }

    /**
     * The first proxy sets labels on both the top and bottom loading layouts; the second covers
     * only the bottom and overwrites its labels with the pull-up wording.
     */
    private void initPullToRefresh(){
        ILoadingLayout startLabes = pullToRefresh
                .getLoadingLayoutProxy(true, true);
        startLabes.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabes.setRefreshingLabel("正在载入中...");// 刷新时
        startLabes.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示
        startLabes = pullToRefresh
                .getLoadingLayoutProxy(false, true);
        startLabes.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        startLabes.setRefreshingLabel("正在载入中...");// 刷新时
        startLabes.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests of all three tags are cancelled so no callback touches the views after
        // the activity is gone.
        requestQueue.cancelAll("groupMoreUserList");
        requestQueue.cancelAll("searchgroupUserList");
        requestQueue.cancelAll("groupUserLists");
        // The dialog is dismissed if still showing, so its window does not outlive the activity.
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
            dialog=null;
        }
        // Matches the register call in onCreate so the bus no longer delivers events to this
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
