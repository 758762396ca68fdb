/*
 * Searches friends, site members or groups, depending on the "flag" extra the activity is started
 * with, and shows the results in one ListView. The list can also show recommended users, or open a
 * member page, or join a group. Each search (keyboard search key or button) shows a loading
 * dialog, builds a tagged Volley request from the cached EC_AUTH3 token and the cached User's
 * ec_uid, and queues it. Its listener dismisses the dialog, parses the JSON into FriendBean items
 * and swaps queryMemberAdapter onto the list. In MEMBER mode the list first shows recommended
 * users through ListMyAdapter3, which checks each row's relation with a request of its own.
 * isQuerresuls decides which of the two lists a row click reads.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FriendBean;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.adapter.QueryMemberAdapter;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryActivity extends ParentActivity implements IViews {
    private ImageView back;
    private EditText editText; // 查询好友EditText
    /**
     * Stays "" when the extra is missing or empty; then none of the FRIEND, MEMBER or QUNZU
     * branches match, so searches and row clicks do nothing beyond hiding and showing views.
     */
    private String flag = ""; // 进入查询界面的标识
    /**
     * Replaced by a new list on every search, so the click handler, which reads this field, always
     * indexes the latest results that queryMemberAdapter was given.
     */
    private ArrayList<FriendBean> friendBeanArrayList; // 用于存储查询出的好友信息
    private ListView listView; // 用于好友信息列表显示
    private QueryMemberAdapter queryMemberAdapter;
    private TextView title; // 标题
    /**
     * Shared by every search and add-group listener; each response overwrites result and msg, and
     * msg keeps the previous value when a response has no "msg".
     */
    private ResponseMeg responseMeg;
    private Dialog dialog;
    private ManagerToast managerToast;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Holds the last search or add-group request; onPause checks it only to decide whether to
     * cancel the tagged requests. The recommendation request in onCreate uses a local variable, so
     * it never sets this field.
     */
    private MyStringObjectRequest stringRequest;

    private Button button; // 查询按钮

    /**
     * Hint text made visible only in MEMBER mode and hidden again as soon as a search runs.
     */
    TextView t;

    /**查询好友列表缓存**/
    private String namestr;
    private String urlstr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, which sets the adapter on listView, and before the
        // dialog is made, because managerLodingDialog is assigned only at the end of initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        Intent intent = getIntent();
        if (intent.getStringExtra("flag") != null && !"".equals(intent.getStringExtra("flag"))) {
            flag = intent.getStringExtra("flag");
        }
        initView();
        initDataObject();
        initData();
        if ("FRIEND".equals(flag)) {
            title.setText("搜索好友");
            grouptitle.setVisibility(View.GONE);
        } else if ("MEMBER".equals(flag)) {
            title.setText("添加好友");
            t.setVisibility(View.VISIBLE);
            editText.setHint("请输入对方昵称");
            grouptitle.setVisibility(View.GONE);
            /**初始化网络请求**/
            MyStringObjectRequest stringRequest = initStringRequesttuijian();
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        } else if ("QUNZU".equals(flag)) {
            title.setText("加入新群组");
            grouptitle.setVisibility(View.VISIBLE);
        }
        // Makes a first dialog so the field is not null; each search builds and shows a fresh one
        // in its place.
        dialog = managerLodingDialog.createLoadingDialog(this);
        dialog.setCanceledOnTouchOutside(true);
    }

    private TextView grouptitle;

    /**
     * 初始化界面
     */
    @Override
    public void initView() {
        // The adapter is built on this first list, but searches give it their own lists through
        // setArrayList.
        friendBeanArrayList = new ArrayList<>();
        queryMemberAdapter = new QueryMemberAdapter(this, friendBeanArrayList);
        linearLayout = (LinearLayout) findViewById(R.id.lin);
        t = (TextView) findViewById(R.id.textkn);
        listViewtuijan = (ListView) findViewById(R.id.list);
        // 好友列表
        listView = (ListView) findViewById(R.id.listview);
        // Picks the target by flag. FRIEND opens the member page by fuid. MEMBER opens it from
        // either the search results or the recommendation list. QUNZU asks for confirmation and
        // then sends the join-group request.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if ("FRIEND".equals(flag)) {
                    FriendBean friendBean = friendBeanArrayList.get(position);
                    Intent intent = new Intent(QueryActivity.this, MemberDescActivity.class);
                    intent.putExtra("uid", String.valueOf(friendBean.getFuid()));
                    intent.putExtra("flag", "FRIEND");
                    QueryActivity.this.startActivity(intent);
                } else if ("MEMBER".equals(flag)) {
                    // isQuerresuls turns true with the first search and nothing here resets it, so
                    // from then on clicks read friendBeanArrayList instead of listtoadd.
                    if (isQuerresuls) {
                        Intent intent = new Intent(QueryActivity.this, MemberDescActivity.class);
                        intent.putExtra("userorrealname", friendBeanArrayList.get(position).getUsername());
                        intent.putExtra("flag", "MEMBER");
                        intent.putExtra("uid", friendBeanArrayList.get(position).getFuid());
                        QueryActivity.this.startActivity(intent);
                    } else {
                        String relations = listtoadd.get(position).getMembernum();
                        // Membernum "1" is set on a recommended row once its relation check
                        // answers relation "3", so such a row opens as FRIEND instead of MEMBER.
                        if ("1".equals(relations)) {
                            Intent intent = new Intent(QueryActivity.this, MemberDescActivity.class);
                            intent.putExtra("userorrealname", listtoadd.get(position).getName());
                            intent.putExtra("flag", "FRIEND");
                            QueryActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(QueryActivity.this, MemberDescActivity.class);
                            intent.putExtra("userorrealname", listtoadd.get(position).getName());
                            intent.putExtra("flag", "MEMBER");
                            intent.putExtra("tuijian", true);
                            intent.putExtra("position", position);
                            // Passes the tapped position and tuijian=true; onActivityResult only
                            // forwards to super, so request code 666 gets no extra handling here.
                            QueryActivity.this.startActivityForResult(intent, 666);
                        }

                    }
                } else if ("QUNZU".equals(flag)) {
                    // Only dialogsubmitclick does anything; the group's fid and its name (kept in
                    // the username field) come from the row at the tapped position.
                    new SimpleDialog(QueryActivity.this, "提示信息", "确认加入该群组吗？", "确认", "取消", 8, 0, 0, false, false) {
                        @Override
                        public void dialogcancelclick() {
                        }

                        @Override
                        public void dialogignoreclick() {
                        }

                        @Override
                        public void dialogsubmitclick() {
                            dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            final String name = friendBeanArrayList.get(position).getUsername();
                            stringRequest = initStringRequestAddGroup(friendBeanArrayList.get(position).getFid(), name);
                            // The shared tag lets onPause cancel this request together with any
                            // pending search.
                            stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        }

                        @Override
                        public void dialogcloseimageclick() {
                        }
                    };
                }
            }
        });

        editText = (EditText) findViewById(R.id.edittext);// 查询好友内容


        // 标题
        title = (TextView) findViewById(R.id.title);

        grouptitle = (TextView) findViewById(R.id.grouptitle);
        // 退回按钮
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back always reports RESULT_OK, whether or not anything was found or
                // joined.
                setResult(RESULT_OK);
                QueryActivity.this.finish();
            }
        });
        // Does the same work as the search button, but only for the keyboard's search action. It
        // returns true to consume that action and false for any other so the default handling
        // still runs.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    t.setVisibility(View.GONE);
                    String s = editText.getText().toString();
                    // Set before the empty check, so even an empty search makes later MEMBER
                    // clicks read the search results.
                    isQuerresuls = true;
                    if ("".equals(s)) {
                        Toast.makeText(QueryActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        listView.setVisibility(View.VISIBLE);
                        if ("FRIEND".equals(flag)) {
                            dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            // A new list for each search keeps earlier results from mixing in,
                            // since each listener appends to this field.
                            friendBeanArrayList = new ArrayList<>();
                            stringRequest = initSearchFriendsGet(s);
                            stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        } else if ("MEMBER".equals(flag)) {
                            dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            friendBeanArrayList = new ArrayList<>();
                            stringRequest = initSearchMembers(s);
                            stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        } else if ("QUNZU".equals(flag)) {
                            dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            friendBeanArrayList = new ArrayList<>();
                            stringRequest = initStringRequestSearchGroup(s);
                            stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        }
                    }
                    // Unlike the button handler, the keyboard is hidden here even when the input
                    // was empty.
                    hideKeyboard(editText);
                    return true;
                }

                return false;
            }
        });
        // 查询好友按钮
        button = (Button) findViewById(R.id.button);

        // Same steps as the keyboard search handler, except the keyboard is hidden only after a
        // non-empty search.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                t.setVisibility(View.GONE);
                String s = editText.getText().toString();
                isQuerresuls = true;
                if ("".equals(s)) {
                    Toast.makeText(QueryActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (linearLayout != null) {
                        linearLayout.setVisibility(View.GONE);
                    }
                    listView.setVisibility(View.VISIBLE);
                    if ("FRIEND".equals(flag)) {
                        dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        friendBeanArrayList = new ArrayList<>();
                        stringRequest = initSearchFriendsGet(s);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    } else if ("MEMBER".equals(flag)) {
                        dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        friendBeanArrayList = new ArrayList<>();
                        stringRequest = initSearchMembers(s);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    } else if ("QUNZU".equals(flag)) {
                        dialog = managerLodingDialog.createLoadingDialog(QueryActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        friendBeanArrayList = new ArrayList<>();
                        stringRequest = initStringRequestSearchGroup(s);
                        stringRequest.setTag("QUERYACTIVITYSTRINGREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                    }
                    hideKeyboard(editText);
                }
            }
        });

        // These managers come last in initView. The click and search listeners read
        // managerLodingDialog only when the user acts, which is after this assignment.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    public void hideKeyboard(View view) {
        // The input service is looked up through the view's own context. The window token ties the
        // hide request to the window that holds the field.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //根据uid查询与对方的关系，已是好友时标记该项
    public MyStringObjectRequest initStringRequestrelationsheap(String uid, final int position) {
        // Asks the server for the relation between the current user and touid; the listener marks
        // row position of listtoadd as a friend only when result is "1" and relation is "3".
        String url = "https://api.bbs.bradanex.com/index.php?r=userProfile/getrelation" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&touid=" + uid;
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        String result = jsonObject.getString("result");
                        if ("1".equals(result)) {
                            if (jsonObject.has("relation") && "3".equals(jsonObject.getString("relation"))) {
                                // Setting membernum to "1" also stops ListMyAdapter3 from asking
                                // again for this row on its next bind.
                                listtoadd.get(position).setMembernum("1");
                                if (myAdapter3 != null) {
                                    myAdapter3.notifyDataSetChanged();
                                }
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilLog.e("网络错误");
            }
        });
    }


    /**
     * Uses the recommendation list cached under "tuijianlist" if one exists; otherwise fetches it
     * from the server.
     */
    public void gettuijianfs() {
        ArrayList<GroupsAndFriends> friends = (ArrayList<GroupsAndFriends>) LocalApplication.cache.getAsObject("tuijianlist");
        if (friends != null) {
            list = friends;
            myadapter.notifyDataSetChanged();//通知适配器list发生改变
        } else {
            MyStringObjectRequest stringRequest = initStringRequesttuijian();
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        }
    }

    public MyStringObjectRequest initStringRequesttuijian() {
        // Fetches recommended users. The listener builds a new list, drops the current user, and
        // shares the same list object through list and listtoadd before refreshing myAdapter3.
        String url = "https://api.bbs.bradanex.com/index.php?r=userProfile/FriendRecommand" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        ResponseMeg responseMeg = new ResponseMeg();
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                list = new ArrayList<GroupsAndFriends>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    GroupsAndFriends f = new GroupsAndFriends();
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    if (json.has("uid")) {
                                        // An entry whose uid equals the current user's ec_uid is
                                        // skipped with continue before being added. An entry with
                                        // no uid is kept with a null fuid, which ListMyAdapter3
                                        // never checks.
                                        if (!json.getString("uid").equals(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()))
                                            f.setFuid(json.getString("uid"));
                                        else continue;
                                    }
                                    if (json.has("username")) {
                                        f.setName(json.getString("username"));
                                    }
                                    if (json.has("member_icon")) {
                                        f.setIcon(json.getString("member_icon"));
                                    }
                                    list.add(f);
                                }
                                listtoadd = list;
                                myAdapter3.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure listtoadd keeps its earlier contents and only a toast is shown.
                Toast.makeText(QueryActivity.this, "亲，网络不给力哦", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Recommendation list read by ListMyAdapter2; after a recommendation response it is the same
     * object as listtoadd.
     */
    ArrayList<GroupsAndFriends> list;

    ListMyAdapter2 myadapter;
    ListView listViewtuijan;//推荐的那个listview
    /**
     * Layout hidden when a search runs; the null check in the handlers guards against it being
     * absent from the layout.
     */
    LinearLayout linearLayout;//一个线性布局
    /**
     * Backing list for ListMyAdapter3, which initData installs on listView; starts empty until the
     * recommendation response replaces it.
     */
    ArrayList<GroupsAndFriends> listtoadd;
    ListMyAdapter3 myAdapter3;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();

    }

    /**
     * 初始化界面数据
     */
    @Override
    public void initData() {
        // listtoadd must exist before myAdapter3 is set, because getCount reads its size as soon
        // as the list lays out.
        listtoadd = new ArrayList<>();
        myAdapter3 = new ListMyAdapter3();
        listView.setAdapter(myAdapter3);
        listView.setVisibility(View.VISIBLE);

    }

    Boolean isnewusers;
    /**
     * The chained assignment starts both flags at false; isnewusers is not read anywhere in this
     * class.
     */
    Boolean isQuerresuls = isnewusers = false;

    /**
     * 搜索好友网络请求
     */
    public MyStringObjectRequest initSearchFriendsGet(String searchkey) {
        // The search key is encoded with URLEncoder.encode(String), which uses the platform
        // default charset. The group search below asks for UTF-8 explicitly.
        String url = "https://api.bbs.bradanex.com/index.php?r=userProfile/SearchFriends&searchkey=" + URLEncoder.encode(searchkey) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        Log.e("jj", "https://api.bbs.bradanex.com/index.php?r=userProfile/SearchFriends&searchkey=" + URLEncoder.encode(searchkey));
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Dismissing first, inside the try, ensures the dialog closes even when the
                    // body is not valid JSON.
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                if (dataJson.has("count")) {
                                    int count = dataJson.getInt("count");
                                    // A count of 0 only shows a toast; the list is still parsed,
                                    // so an empty friendlst installs an empty adapter.
                                    if (count == 0) {
                                        Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (dataJson.has("friendlst")) {
                                    JSONArray jsonArray = dataJson.getJSONArray("friendlst");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        FriendBean friendBean = new FriendBean();
                                        friendBean.setFlag("FRIEND");
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        if (object.has("fuid")) {
                                            friendBean.setFuid(object.getString("fuid"));
                                        }
                                        if (object.has("fusername")) {
                                            // Friend results keep the name in realname, not
                                            // username, while member results fill username.
                                            friendBean.setRealname(object.getString("fusername"));
                                            namestr = object.getString("fusername");
                                        }
                                        if (object.has("sightml")) {
                                            friendBean.setSignhtml(object.getString("sightml"));
                                        }
                                        if (object.has("member_icon")) {
                                            friendBean.setMembericon(object.getString("member_icon"));
                                            urlstr = object.getString("member_icon");
                                            // Caches the icon URL under the friend's name, so an
                                            // entry without fusername is stored under the previous
                                            // entry's name.
                                            LocalApplication.cache.put(namestr,urlstr);
                                        }
                                        if (object.has("gname")) {
                                            friendBean.setGname(object.getString("gname"));
                                        }
                                        friendBeanArrayList.add(friendBean);
                                    }
                                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                                    // Setting the adapter again replaces ListMyAdapter3 on the
                                    // shared ListView, so the recommendation rows disappear once
                                    // results arrive.
                                    listView.setAdapter(queryMemberAdapter);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                UtilLog.e("网络错误");
            }
        });
    }

    /**
     * 搜索会员网络请求
     */
    public MyStringObjectRequest initSearchMembers(String searchkey) {
        // Member search sends the same auth parameters as friend search; its listener fills
        // username and fuid and marks each bean "MEMBER".
        String url = "https://api.bbs.bradanex.com/index.php?r=userProfile/SearchMembers&searchkey=" + URLEncoder.encode(searchkey) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                if (dataJson.has("count")) {
                                    int count = dataJson.getInt("count");
                                    if (count == 0) {
                                        Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (dataJson.has("list")) {
                                    JSONArray jsonArray = dataJson.getJSONArray("list");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        FriendBean friendBean = new FriendBean();
                                        friendBean.setFlag("MEMBER");
                                        if (object.has("username")) {
                                            friendBean.setUsername(object.getString("username"));
                                            namestr = object.getString("username");
                                        }
                                        if (object.has("sightml")) {
                                            friendBean.setSignhtml(object.getString("sightml"));
                                        }
                                        if (object.has("member_icon")) {
                                            friendBean.setMembericon(object.getString("member_icon"));
                                            urlstr = object.getString("member_icon");
                                            LocalApplication.cache.put(namestr,urlstr);
                                        }
                                        if (object.has("uid")) {
                                            // The member's uid goes into fuid, which the MEMBER
                                            // click handler passes on as the "uid" extra.
                                            friendBean.setFuid(object.getString("uid"));
                                        }
                                        friendBeanArrayList.add(friendBean);
                                    }
                                    queryMemberAdapter.setArrayList(friendBeanArrayList);
                                    listView.setAdapter(queryMemberAdapter);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                UtilLog.e("网络错误");
            }
        });
    }

    /**
     * 搜索群组网络请求
     */
    public MyStringObjectRequest initStringRequestSearchGroup(String searchkey) {
        // If UTF-8 were unsupported the exception is only printed and the raw key is used
        // unencoded.
        try {
            searchkey = URLEncoder.encode(searchkey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = "https://api.bbs.bradanex.com/index.php?r=userProfile/SearchQun" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&searchkey=" + searchkey;
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                if (dataJson.has("count")) {
                                    int count = dataJson.getInt("count");
                                    if (count == 0) {
                                        Toast.makeText(QueryActivity.this, "暂无搜索结果", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (dataJson.has("qunlist")) {
                                    // "qunlist" is read as a string first so an empty value or the
                                    // literal "[]" skips parsing, leaving the adapter and the
                                    // previous results untouched.
                                    if (dataJson.getString("qunlist") != null && !"".equals(dataJson.getString("qunlist")) && !"[]".equals(dataJson.getString("qunlist"))) {
                                        JSONArray jsonArray = dataJson.getJSONArray("qunlist");
                                        // Names of groups already joined, stored by the add-group
                                        // listener under "added_team_names"; a group whose name is
                                        // in the list is left out of the results.
                                        ArrayList<String> names = (ArrayList<String>) LocalApplication.cache.getAsObject("added_team_names");
                                        // Declared outside the loop, so a group without "name"
                                        // caches its icon under the previous group's name.
                                        String group_name = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            FriendBean friendBean = new FriendBean();
                                            friendBean.setFlag("QUNZU");
                                            if (object.has("fid")) {
                                                friendBean.setFid(object.getString("fid"));
                                                namestr = object.getString("fid");
                                            }
                                            if (object.has("name")) {
                                                friendBean.setUsername(object.getString("name"));
                                                group_name = object.getString("name");
                                            }
                                            if (object.has("icon")) {
                                                friendBean.setMembericon(object.getString("icon"));
                                                urlstr = object.getString("icon");
                                                // The icon is cached twice, under the group's fid
                                                // and under its name. For example, fid "12" with
                                                // name "A" gives two entries pointing to the same
                                                // icon URL.
                                                LocalApplication.cache.put(namestr,urlstr);
                                                LocalApplication.cache.put(group_name,urlstr);
                                            }
                                            if (object.has("description")) {
                                                friendBean.setSignhtml(object.getString("description"));
                                            }
                                            if (object.has("membernum")) {
                                                friendBean.setMembernum(object.getString("membernum"));
                                            }
                                            // 已加入的群组不再显示
                                            if (names != null) {
                                                // Matching is by name, so a group with the same name
                                                // as one already joined is also hidden.
                                                if (!names.contains(friendBean.getUsername())) {
                                                    friendBeanArrayList.add(friendBean);
                                                }
                                            } else {
                                                friendBeanArrayList.add(friendBean);
                                            }
                                        }
                                        queryMemberAdapter.setArrayList(friendBeanArrayList);
                                        listView.setAdapter(queryMemberAdapter);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络错误").show();
            }
        });
    }

    /**
     * 群组添加群组
     */
    public MyStringObjectRequest initStringRequestAddGroup(String FID, final String name) {
        // Joins group FID for the current user; the name is captured so a successful join can be
        // recorded in "added_team_names".
        String url = "https://api.bbs.bradanex.com/index.php?r=userInfo/AddGroup&fid=" + FID + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // The server's msg is shown and RESULT_OK is set whatever the result code,
                        // so the caller is told to refresh even after a refusal.
                        managerToast.getCustomToast(responseMeg.getMsg()).show();
                        QueryActivity.this.setResult(RESULT_OK);
                        ArrayList<String> names = (ArrayList<String>) LocalApplication.cache.getAsObject("added_team_names");
                        if (names != null) {
                            names.add(name);
                        } else {
                            names = new ArrayList<>();
                            names.add(name);
                        }
                        // Only result 1 writes the list back to the cache. A non-numeric "result"
                        // makes getInt throw, which the JSONException handler catches.
                        if (1 == jsonObject.getInt("result")) {
                            LocalApplication.cache.put("added_team_names", names);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络错误").show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cancels every request tagged "QUERYACTIVITYSTRINGREQUEST". Relation checks use another
        // tag and the onCreate recommendation request has none, so those two are not cancelled
        // here.
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("QUERYACTIVITYSTRINGREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Leaving on resume when the user is no longer logged in stops requests from reading a
        // missing cached User.
        if (!Util.isLoinged()) {
            setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Draws recommended users from listtoadd. Binding a row whose fuid is set and whose membernum
     * is not "1" sends a relation check, and the check's answer can mark the row and redraw the
     * list.
     */
    class ListMyAdapter3 extends BaseAdapter {

        @Override
        public int getCount() {
            return listtoadd.size();
        }

        @Override
        public Object getItem(int position) {
            return listtoadd.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list has no stable keys.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewMyholder2 h;

            View v;
            // Inflates and stores a holder only for a new row; recycled rows reuse the views saved
            // in their tag.
            if (convertView == null) {
                h = new ViewMyholder2();
                v = getLayoutInflater().inflate(R.layout.itemlisview_tuijian_layout, parent, false);

                h.name = (TextView) v.findViewById(R.id.groupname);

                h.icon = (SimpleDraweeView) v.findViewById(R.id.group_image);
                h.num = (TextView) v.findViewById(R.id.membernum);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewMyholder2) v.getTag();

            }
            h.name.setText(listtoadd.get(position).getName());

            // 查询推荐用户是否已是好友
            final String fuid=listtoadd.get(position).getFuid();
            // Each bind of an unmarked row sends another check, so scrolling can send several for
            // the same user until one returns relation "3".
            if(fuid!=null && !"1".equals(listtoadd.get(position).getMembernum())) {
                MyStringObjectRequest stringRequest = initStringRequestrelationsheap(listtoadd.get(position).getFuid(), position);
                stringRequest.setTag("FRAGMENTFRIENDGSTRINGREQUEST");
                // 5000 ms timeout, 0 retries and backoff multiplier 1.0 mean a slow check simply
                // fails once and logs an error.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                        0,
                        1.0f));
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            }
            // Glide shows the placeholder while loading and on error. thumbnail(0.5f) first shows
            // a half-size load, and dontAnimate skips the crossfade, which suits SimpleDraweeView
            // targets.
            Glide.with(QueryActivity.this).load(listtoadd.get(position).getIcon())
                    .fitCenter()
                    .thumbnail(0.5f)
                    .placeholder(R.drawable.imageloadicon)
                    .error(R.drawable.imageloadicon)
                    .dontAnimate()
                    .into(h.icon);
            // The label is set in both branches because recycled rows keep the visibility from
            // their last use.
            if ("1".equals(listtoadd.get(position).getMembernum())) {
                h.num.setVisibility(View.VISIBLE);
            } else {
                h.num.setVisibility(View.GONE);
                Log.e("适配器里面的：", "h.num.setVisibility(View.GONE);");
            }

            return v;
        }
    }


    /**
     * Same row layout as ListMyAdapter3 but reads list and sends no relation checks; gettuijianfs
     * notifies it through myadapter.
     */
    class ListMyAdapter2 extends BaseAdapter {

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
            ViewMyholder2 h;

            View v;
            if (convertView == null) {
                h = new ViewMyholder2();
                v = getLayoutInflater().inflate(R.layout.itemlisview_tuijian_layout, parent, false);

                h.name = (TextView) v.findViewById(R.id.groupname);

                h.icon = (SimpleDraweeView) v.findViewById(R.id.group_image);
                h.num = (TextView) v.findViewById(R.id.membernum);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewMyholder2) v.getTag();

            }

            h.name.setText(list.get(position).getName());
            Glide.with(QueryActivity.this).load(list.get(position).getIcon())
                    .fitCenter()
                    .thumbnail(0.5f)
                    .placeholder(R.drawable.imageloadicon)
                    .error(R.drawable.imageloadicon)
                    .dontAnimate()
                    .into(h.icon);
            if ("1".equals(list.get(position).getMembernum())) {
                h.num.setVisibility(View.VISIBLE);
            } else {
                h.num.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Holder shared by both recommendation adapters, saved as the row view's tag so findViewById
     * runs only once per inflated row.
     */
    class ViewMyholder2 {
        SimpleDraweeView icon;
        TextView name;
        TextView num;

    }

}
