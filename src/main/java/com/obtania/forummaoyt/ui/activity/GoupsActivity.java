/*
 * Lists the groups returned for the uid passed in the launching intent, and lets the user join one
 * from the list. initdata builds the adapter and queues a Volley request whose JSON response is
 * parsed into GroupsAndFriends rows and handed to the adapter. The adapter's AddGroups callback
 * queues a second request built by initStringRequestAddGroup. That request's response shows the
 * server message and runs initdata again, so the list is fetched anew. Both requests put the
 * cached USER ec_uid and EC_AUTH3 into their URLs, so the cache must already hold both.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.ListViewAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoupsActivity extends ParentActivity {
    /**
     * Replaced with a new list on each successful response rather than cleared, then passed to the
     * adapter through setList.
     */
    ArrayList<GroupsAndFriends> groupsAndFriendsArrayList;
    ListViewAdapter listViewAdapter;
    ListView listview;
    TextView title;
    ImageView back;
    RelativeLayout RelativeLayout;

    RelativeLayout activitygoups;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goups);
        // The order matters: initView must run first because initdata calls listview.setAdapter
        // and initlistner uses back, both of which are null until findViewById runs.
        initView();
        initdata();
        initlistner();
    }

    private void initlistner() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initdata() {
        String uid = getIntent().getStringExtra("uid");
        // Without a uid no adapter is set and no request is sent, so the list stays empty.
        if (uid==null){return;}
        groupsAndFriendsArrayList = new ArrayList<>();
        // The callback gets the tapped row's fid and name, builds the add request from them and
        // queues it on the shared HelperVolley queue.
        listViewAdapter = new ListViewAdapter(GoupsActivity.this, groupsAndFriendsArrayList, new ListViewAdapter.AddGroups() {
            @Override
            public void add(String fid, String name) {
                MyStringObjectRequest AddGroupStr = initStringRequestAddGroup(fid, name);
                HelperVolley.getInstance().getRequestQueue().add(AddGroupStr);
            }
        });
        // The adapter is attached with an empty list before the request goes out, so the screen
        // shows no rows until a successful response arrives.
        listview.setAdapter(listViewAdapter);
        //用户所加入的组
        MyStringObjectRequest userjoingroup = new MyStringObjectRequest("https://api.bbs.vendor.example/index.php?r=UserInfo/userjoingroup&uid=" + uid + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without "result" is dropped with no message and no list change.
                    if (jsonObject.has("result")) {
                        ResponseMeg responseMeg = new ResponseMeg();
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // Only the string "1" counts as success; any other result shows the
                        // server's msg, which stays unset when "msg" is absent.
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // On success without "data" or "list", the adapter keeps whatever
                                // it showed before.
                                if (data.has("list")) {
                                    JSONArray list = data.getJSONArray("list");
                                    groupsAndFriendsArrayList = new ArrayList<>();
                                    for (int i = 0; i < list.length(); i++) {
                                        // Each element is parsed again from its string form. A
                                        // non-object element throws JSONException, which ends the
                                        // loop before setList, so the adapter keeps its previous
                                        // list.
                                        JSONObject jsonObject1 = new JSONObject(list.get(i).toString());
                                        GroupsAndFriends groupsAndFriends = new GroupsAndFriends();
                                        if (jsonObject1.has("fid")) {
                                            groupsAndFriends.setFid(jsonObject1.getString("fid"));
                                        }
                                        if (jsonObject1.has("icon")) {
                                            groupsAndFriends.setIcon(jsonObject1.getString("icon"));
                                        }
                                        if (jsonObject1.has("membernum")) {
                                            groupsAndFriends.setMembernum(jsonObject1.getString("membernum"));
                                        }
                                        if (jsonObject1.has("name")) {
                                            groupsAndFriends.setName(jsonObject1.getString("name"));
                                        }
                                        if (jsonObject1.has("join")) {
                                            // org.json getInt also accepts a numeric string such
                                            // as "1"; a non-numeric value throws and aborts the
                                            // whole parse.
                                            groupsAndFriends.setIn(jsonObject1.getInt("join"));
                                        }
                                        groupsAndFriendsArrayList.add(groupsAndFriends);
                                    }
                                    // setList must come before notifyDataSetChanged so the redraw
                                    // reads the new rows.
                                    listViewAdapter.setList(groupsAndFriendsArrayList);
                                    listViewAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            Toast.makeText(GoupsActivity.this, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure only shows a toast; the list is left as it was.
                Toast.makeText(GoupsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(userjoingroup);
    }

    private void initView() {
        title= (TextView) findViewById(R.id.title);
        back= (ImageView) findViewById(R.id.back);
        RelativeLayout= (RelativeLayout) findViewById(R.id.RelativeLayout);
        listview= (ListView) findViewById(R.id.listview);
        activitygoups= (RelativeLayout) findViewById(R.id.activity_goups);
    }

    /**
     * The URL carries the group's fid plus the cached ec_uid and EC_AUTH3. The raw response is
     * logged before it is parsed.
     */
    public MyStringObjectRequest initStringRequestAddGroup(String fid, String Group) {
        return new MyStringObjectRequest("https://api.bbs.vendor.example/index.php?r=userInfo/AddGroup&fid=" + fid + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UtilLog.e(response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")) {
                                ResponseMeg responseMeg = new ResponseMeg();
                                responseMeg.setResult(jsonObject.getString("result"));
                                if (jsonObject.has("msg")) {
                                    responseMeg.setMsg(jsonObject.getString("msg"));
                                }
                                // The toast is shown whatever the result value is.
                                Toast.makeText(GoupsActivity.this, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                                responseMeg.getResult().equals("1");
                                // Runs the whole load again: it reads the same intent uid, builds
                                // a fresh list and adapter, and requests the joined groups so the
                                // rows show the new join state.
                                initdata();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GoupsActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
