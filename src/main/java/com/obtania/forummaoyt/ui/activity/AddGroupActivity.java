/*
 * Screen for finding a group chat to join: on open it fetches a page of recommended groups, and a
 * search submitted from the keyboard replaces that list with keyword results. Both requests go
 * through the shared Volley queue, parse the same JSON shape (result, msg, and a data array of
 * gcid, name and icon) into GroupChat objects, record each one in LocalApplication.groupMap by
 * gcid, and build a QunZuAdapter over the list and the shared selectGroupChats. Tapping a row
 * opens QunZuDetailActivity for a result, and a 1001 reply closes this screen as well. Clearing
 * the search text returns to the recommended list.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupChat;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.QunZuAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.ToolUtil;
import com.obtania.forummaoyt.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupActivity extends ParentActivity {

    private LinearLayout backLayout;
    private TextView titleTv;

    private EditText searchEt;
    private ImageView deleteIv;

    private LinearLayout tuiJianGroupLayout;
    private ListView tuiJianLv;
    private TextView tuijianTail;

    private LinearLayout searchGroupLayout;
    private ListView searchLv;
    private TextView searchTail;

    private QunZuAdapter tuiJianAdapter;
    private QunZuAdapter searchAdapter;

    private RequestQueue requestQueue;
    private ArrayList<GroupChat> tuijianList;
    private ArrayList<GroupChat> searchList;

    /**
     * Passed to every adapter this screen creates, so both lists share one selection list.
     */
    private ArrayList<GroupChat> selectGroupChats = new ArrayList<>();

    /**
     * Last keyword submitted from the keyboard, already trimmed; empty until the first search.
     */
    private String key = "";
    /**
     * Next recommended page to fetch: starts at 1 and advances after each successful recommended
     * response, so each tap on the refresh icon asks for the following page of pageSize groups.
     */
    private int page = 1;

    //刷新的动画
    private ImageView freshIv;

    private int pageSize = 20;

    private Animation animation;
    private Dialog dialog;

    private Logger logger = Logger.getLogger(AddGroupActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        findViews();
        initViews();
        getTuiJianGroup(page);
    }

    /**
     * Looks up each view once; it must run before initViews, which attaches listeners to these
     * views.
     */
    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);

        searchEt = (EditText) findViewById(R.id.search_et);
        deleteIv = (ImageView) findViewById(R.id.delete);

        tuiJianGroupLayout = (LinearLayout) findViewById(R.id.tuijian_group_layout);
        tuiJianLv = (ListView) findViewById(R.id.tuijian_group_lv);
        tuijianTail = (TextView) findViewById(R.id.tuijian_tail_tv);

        searchGroupLayout = (LinearLayout) findViewById(R.id.search_group_layout);
        searchLv = (ListView) findViewById(R.id.search_group_lv);
        searchTail = (TextView) findViewById(R.id.search_tail_tv);

        freshIv = (ImageView) findViewById(R.id.fresh_iv);
    }

    private void initViews() {
        // One loading dialog reused for every recommended request; search requests do not show it.
        dialog = Util.creatloaddialog(this,"");
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddGroupActivity.this.finish();
            }
        });

        titleTv.setText("加入群聊");

        //初始化搜索群组的控件
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text only shows the clear icon; the search itself waits for the
                // keyboard action. Emptying the field, by typing or through the clear icon, hides
                // the results and reloads the recommended list.
                if (searchEt.getText() != null && !"".equals(searchEt.getText().toString())) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                    searchGroupLayout.setVisibility(View.GONE);
                    tuiJianGroupLayout.setVisibility(View.VISIBLE);
                    // Asks for page 1 explicitly, but the page field still advances when this
                    // request succeeds.
                    getTuiJianGroup(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled; returning false leaves other actions to
                // the default handling. The keyboard is hidden whether or not a search was
                // started.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    key = searchEt.getText().toString().trim();
                    if (TextUtils.isEmpty(key)) {
                        Toast.makeText(AddGroupActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
                    } else {
                        searchQunZu(key);
                    }
                    ToolUtil.hideKeyboard(searchEt);
                    return true;
                }
                return false;
            }
        });
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEt.setText("");
            }
        });


        tuiJianLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes tuijianList directly, which lines up with the rows because the
                // adapter is built over that same list.
                Intent intent = new Intent(AddGroupActivity.this, QunZuDetailActivity.class);
                intent.putExtra("GCID", tuijianList.get(position).getGcid());
                intent.putExtra("from", "AddGroupActivity");
                AddGroupActivity.this.startActivityForResult(intent, 1000);
            }
        });
        searchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AddGroupActivity.this, QunZuDetailActivity.class);
                intent.putExtra("GCID", searchList.get(position).getGcid());
                intent.putExtra("from", "AddGroupActivity");
                AddGroupActivity.this.startActivityForResult(intent, 1000);
            }
        });


        freshIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTuiJianGroup(page);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 is used by both list click handlers; a detail screen that returns 1001
        // closes this screen too, any other result keeps it open.
        if (requestCode == 1000 && 1001 == resultCode) {
            finish();
        }
    }

    /**
     * The parameter shadows the page field: the URL uses the argument, while success increments
     * the field. The auth value and the cached USER's ec_uid are read from the application cache.
     */
    private void getTuiJianGroup(int page) {
        // Showing and dismissing the dialog are both skipped once the activity is finishing.
        if(!isFinishing()) {
            dialog.show();
        }
        freshIv.startAnimation(animation);
        String url = "https://api.forum.example/index.php?r=groupchat/Recommend&ec_auth3=" + LocalApplication
                .cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache
                .getAsObject("USER")).getEc_uid() + "&page=" + page + "&pagesize=" + pageSize;
        MyStringObjectRequest myRequest = new MyStringObjectRequest(url, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String s) {

                freshIv.clearAnimation();

                //推荐群组列表请求网络成功

                if (!isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A response without a result key is ignored with no message; result 1 fills
                    // the list, any other value shows the server's msg.
                    if (jsonObject.has("result")) {
                        int result = jsonObject.getInt("result");
                        if (1 == result) {
                            //请求到新的数据后当前得页数加一
                            AddGroupActivity.this.page++;
                            if (jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // The list is reused and cleared first, so only the latest page is
                                // shown rather than an accumulation: after page 1 and one refresh
                                // it holds page 2's rows only. If data is missing on success, the
                                // old rows stay.
                                if (tuijianList == null) {
                                    tuijianList = new ArrayList<GroupChat>();
                                } else {
                                    //清空之前的群组，防止重复的数据
                                    tuijianList.clear();
                                }

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    GroupChat ghat = new GroupChat();
                                    // A missing key leaves that GroupChat property unset; each
                                    // parsed group is also stored in LocalApplication.groupMap
                                    // under its gcid, replacing an earlier entry with the same id.
                                    if (obj.has("gcid")) {
                                        ghat.setGcid(obj.get("gcid").toString());
                                    }
                                    if (obj.has("name")) {
                                        ghat.setName(obj.get("name").toString());
                                    }
                                    if (obj.has("icon")) {
                                        ghat.setIcon(obj.get("icon").toString());
                                    }
                                    LocalApplication.groupMap.put(ghat.getGcid(), ghat);
                                    tuijianList.add(ghat);
                                }
                                // An empty data array shows the tail text in place of the list;
                                // otherwise a new adapter is set each time rather than refreshing
                                // the old one.
                                if (tuijianList.size() == 0) {
                                    tuijianTail.setVisibility(View.VISIBLE);
                                    tuiJianLv.setVisibility(View.GONE);
                                } else {
                                    tuijianTail.setVisibility(View.GONE);
                                    tuiJianLv.setVisibility(View.VISIBLE);
                                    tuiJianAdapter = new QunZuAdapter(AddGroupActivity.this, tuijianList,
                                            selectGroupChats, 2);
                                    tuiJianLv.setAdapter(tuiJianAdapter);
                                }
                            }
                        } else {
                            Toast.makeText(AddGroupActivity.this, jsonObject.get("msg")
                                    .toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body only reports a parse failure; the spinner and dialog were
                    // already stopped above.
                    e.getMessage();
                    Toast.makeText(AddGroupActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                //推荐群组请求失败
                freshIv.clearAnimation();
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        myRequest.setTag("TuiJianGroup");
        requestQueue.add(myRequest);
    }

    private void searchQunZu(String key) {

        // The results panel is shown before the request returns, so earlier results or the tail
        // text stay visible until it does.
        tuiJianGroupLayout.setVisibility(View.GONE);
        searchGroupLayout.setVisibility(View.VISIBLE);

        // The keyword is URL-encoded with the platform default charset; unlike the recommended
        // request this one has no paging and no loading dialog.
        String url = "https://api.forum.example/index.php?r=groupchat/Search&ec_auth3=" + LocalApplication
                .cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache
                .getAsObject("USER")).getEc_uid() + "&keyword=" + URLEncoder.encode(key);

        MyStringObjectRequest mystringobjectrequest = new MyStringObjectRequest(url, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("result")) {
                                int result = jsonObject.getInt("result");
                                if (1 == result) {
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        // Parsed the same way as the recommended list: the result
                                        // list is cleared and refilled on each successful search.
                                        if (searchList == null) {
                                            searchList = new ArrayList<GroupChat>();
                                        } else {
                                            searchList.clear();
                                        }

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject obj = jsonArray.getJSONObject(i);
                                            GroupChat ghat = new GroupChat();
                                            if (obj.has("gcid")) {
                                                ghat.setGcid(obj.get("gcid").toString());
                                            }
                                            if (obj.has("name")) {
                                                ghat.setName(obj.get("name").toString());
                                            }
                                            if (obj.has("icon")) {
                                                ghat.setIcon(obj.get("icon").toString());
                                            }
                                            LocalApplication.groupMap.put(ghat.getGcid(), ghat);
                                            searchList.add(ghat);
                                        }
                                        if (searchList.size() == 0) {
                                            searchTail.setVisibility(View.VISIBLE);
                                            searchLv.setVisibility(View.GONE);
                                        } else {
                                            searchTail.setVisibility(View.GONE);
                                            searchLv.setVisibility(View.VISIBLE);
                                            searchAdapter = new QunZuAdapter(AddGroupActivity.this,
                                                    searchList, selectGroupChats, 2);
                                            searchLv.setAdapter(searchAdapter);
                                        }
                                    }
                                } else {
                                    Toast.makeText(AddGroupActivity.this, jsonObject.get("msg").toString(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                            Toast.makeText(AddGroupActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network failure shows a toast and leaves the previous results in
                        // place.
                        Toast.makeText(AddGroupActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
        mystringobjectrequest.setTag("searchQunZu");
        requestQueue.add(mystringobjectrequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tags keeps queued or in-flight responses from being delivered to a
        // destroyed screen; the dialog is then dismissed and dropped if it is still showing.
        requestQueue.cancelAll("TuiJianGroup");
        requestQueue.cancelAll("searchQunZu");

        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
