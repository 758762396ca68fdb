/*
 * Sends a friend request with a verification note and a chosen friend group. onCreate reads touid,
 * builds the views and fetches the user's groups; the reply fills groups, and the list marks the
 * row whose index is in selected. Send looks up the picked group's gid and calls addFriend, which
 * shows a loading dialog and disables the button until the server replies. Both requests carry the
 * cached credentials from auth() and are tagged, so onDestroy can cancel them.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送好友请求 — started by MemberDescActivity ("添加好友") with extra "touid".
 * <p>
 * The user writes a verification message and picks the friend group the new friend goes into
 * (UtilString.FENZUJIEKOU "&flag=1", rows gid/gname as XuanzuActivity reads them; the first group
 * is picked at the start). Sending calls UtilString.AddfriendUrl ("&touid&ec_auth3&ec_uid&note&gid");
 * result "1" closes the screen, any other shows the server's msg.
 */
public class RfriendsActivity extends ParentActivity {

    /**
     * Tags for the two requests, used by onDestroy to cancel whichever is still pending.
     */
    private static final String TAG_GROUPS = "rfriendsGroups";
    private static final String TAG_ADD = "rfriendsAdd";

    private ImageView back;
    private TextView title, send;
    private EditText noteEt;
    private ListView listView;
    private final ArrayList<FenzuBean> groups = new ArrayList<>();
    private GroupAdapter adapter;
    /**
     * Index into groups of the picked row; it can be 0 while groups is still empty, which is why
     * send checks the bounds.
     */
    private int selected = 0;
    private String touid;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfriends);
        touid = getIntent().getStringExtra("touid");
        findViews();
        initViews();
        getGroups();
    }

    private void findViews() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        send = (TextView) findViewById(R.id.send);
        noteEt = (EditText) findViewById(R.id.note_et);
        listView = (ListView) findViewById(R.id.list);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        title.setText("添加好友");
        send.setText("发送");
        // When a cached user with a name exists, the note is pre-filled as "我是<name>" with the
        // cursor at its end.
        User user = (User) LocalApplication.cache.getAsObject("USER");
        if (user != null && !TextUtils.isEmpty(user.getEc_username())) {
            noteEt.setText("我是" + user.getEc_username());
            noteEt.setSelection(noteEt.getText().length());
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index changes; the adapter redraws to move the tick.
                selected = position;
                adapter.notifyDataSetChanged();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a target uid no request is made.
                if (TextUtils.isEmpty(touid)) {
                    Toast.makeText(RfriendsActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The gid is stored in the bean's count field by getGroups. Example: the group at
                // index 1 has gid 12 and is picked, so 12 is sent; if the groups never loaded, 0
                // is sent.
                int gid = selected < groups.size() ? groups.get(selected).getCount() : 0;
                addFriend(noteEt.getText().toString().trim(), gid);
            }
        });
    }

    /**
     * Appends the EC_AUTH3 token and the cached user's ec_uid; it is shared by both requests.
     */
    private String auth() {
        return "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
    }

    private void getGroups() {
        MyStringObjectRequest request = new MyStringObjectRequest(UtilString.FENZUJIEKOU + "&flag=1" + auth(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Only result "1" replaces the groups; other replies leave the list as
                            // it was.
                            if ("1".equals(jObject.optString("result"))) {
                                JSONArray jArray = jObject.optJSONArray("data");
                                groups.clear();
                                // A missing "data" array leaves groups empty, so send falls back
                                // to gid 0.
                                for (int i = 0; jArray != null && i < jArray.length(); i++) {
                                    JSONObject item = jArray.getJSONObject(i);
                                    FenzuBean bean = new FenzuBean();
                                    // The gid goes into the count field, and gname into the name.
                                    bean.setCount(item.optInt("gid"));
                                    bean.setName(item.optString("gname"));
                                    groups.add(bean);
                                }
                                // After a reload the first group is picked again.
                                selected = 0;
                                adapter.notifyDataSetChanged();
                            } else if (jObject.has("msg")) {
                                Toast.makeText(RfriendsActivity.this, jObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(TAG_GROUPS);
        // Volley's policy here: 5 s timeout, no retries, backoff multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void addFriend(String note, int gid) {
        String url;
        try {
            // The note is free text, so it is URL-encoded as UTF-8.
            url = UtilString.AddfriendUrl + "&touid=" + touid + auth()
                    + "&note=" + URLEncoder.encode(note, "utf-8") + "&gid=" + gid;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; it would
            // return without a request or message.
            return;
        }
        // The dialog is shown only while the window is not closing.
        if (!isFinishing())
            dialog.show();
        // Disabled until a reply arrives, so repeated taps do not send duplicate requests.
        send.setEnabled(false);
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing())
                    dialog.dismiss();
                // Re-enabled on success and on error, so the user can retry.
                send.setEnabled(true);
                try {
                    JSONObject jObject = new JSONObject(response);
                    if ("1".equals(jObject.optString("result"))) {
                        Toast.makeText(RfriendsActivity.this, "发送好友验证成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Falls back to "发送失败" when the server sends no "msg".
                        Toast.makeText(RfriendsActivity.this, jObject.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // On unparsable JSON the dialog is already gone and the button re-enabled, but
                    // no message is shown.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing())
                    dialog.dismiss();
                send.setEnabled(true);
                Toast.makeText(RfriendsActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG_ADD);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops Volley from delivering replies to this destroyed activity.
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_GROUPS);
        HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_ADD);
        // Dismissing the dialog here keeps it from outliving the window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Friend groups, with a tick on the picked one (row layout shared with XuanzuActivity).
     */
    private class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(RfriendsActivity.this).inflate(R.layout.layout_xuanzu, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(groups.get(position).getName());
            // The tick shows only on the row whose index equals selected.
            convertView.findViewById(R.id.icon).setVisibility(position == selected ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
