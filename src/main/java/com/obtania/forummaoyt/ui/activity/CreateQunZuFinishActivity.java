/*
 * Collects the people chosen on the previous screens, shows them with a count, proposes a default
 * group name and sends one create request for them. The selection read from the intent is the only
 * state the helpers share. memberUids and memberNames both walk it, skipping empty or repeated
 * fuids so that the count, the names and the uids agree. The create button stays disabled while
 * the selection yields no uid and while a request is pending. The request is tagged so that
 * destroying the screen cancels it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：创建群组 — last step: name the group and create it.
 * <p>
 * Started by CreateQunZuActivity / ChooseQunZuUserActivity (for result 2000) and
 * ChooseQunZuActivity with the chosen people in extra "selectListFriend"
 * (ArrayList&lt;GroupsAndFriends&gt;). Creating sends UtilString.CREATE_QUNZU
 * ("&ec_auth3&ec_uid&name&uids", uids = the distinct fuids joined by commas, as the invite calls
 * of the sibling screens send them). The reply is {"result":1,"msg":..,"data":{"gcid":..}}; on
 * success the new group's chat opens (session "2_&lt;gcid&gt;_10000", flag 10000, as after an
 * invite) and this screen ends with 2001, which the callers pass up so the whole chain closes.
 * An empty name falls back to the first members' names joined by "、".
 */
public class CreateQunZuFinishActivity extends ParentActivity {

    /** Longest group name sent; a longer default name is cut. */
    private static final int MAX_NAME_LENGTH = 20;

    private LinearLayout backLayout;
    private TextView titleTv;
    private EditText nameEt;
    private TextView membersTv;
    private Button createBt;
    private Dialog dialog;
    private RequestQueue requestQueue;
    /**
     * Never null after getIntents; all the member helpers iterate it.
     */
    private ArrayList<GroupsAndFriends> selectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qunzu_finish);
        getIntents();
        findViews();
        initViews();
    }

    @SuppressWarnings("unchecked")
    private void getIntents() {
        Object extra = getIntent().getSerializableExtra("selectListFriend");
        // A missing or non-list extra gives an empty list, which later disables the create button
        // instead of failing.
        selectList = extra instanceof ArrayList ? (ArrayList<GroupsAndFriends>) extra : new ArrayList<GroupsAndFriends>();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        nameEt = (EditText) findViewById(R.id.group_name_et);
        membersTv = (TextView) findViewById(R.id.members_tv);
        createBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        dialog = Util.creatloaddialog(this, "");
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        titleTv.setText("创建群聊");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<String> names = memberNames();
        membersTv.setText("群成员（" + names.size() + "）：" + TextUtils.join("、", names));
        nameEt.setHint(defaultGroupName(names));
        // With no usable fuid there is nothing to create, so the button starts disabled and the
        // click handler is never reached.
        createBt.setEnabled(!memberUids().isEmpty());
        createBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEt.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    // The hint already shows this same default, so leaving the field blank accepts
                    // what the user saw.
                    name = defaultGroupName(memberNames());
                }
                createGroup(name, TextUtils.join(",", memberUids()));
            }
        });
    }

    /**
     * The fuids of the chosen people, each once, in the order chosen; entries without fuid are
     * skipped.
     */
    private List<String> memberUids() {
        // A LinkedHashSet drops repeats but keeps first-seen order: fuids 7, 3, 7, 9 give [7, 3,
        // 9].
        Set<String> uids = new LinkedHashSet<>();
        for (GroupsAndFriends bean : selectList) {
            if (bean != null && !TextUtils.isEmpty(bean.getFuid())) {
                uids.add(bean.getFuid());
            }
        }
        return new ArrayList<>(uids);
    }

    private List<String> memberNames() {
        List<String> names = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (GroupsAndFriends bean : selectList) {
            // seen.add returns false for a fuid met before, so duplicates are skipped just as
            // memberUids does, keeping the shown count equal to the number of uids sent.
            if (bean == null || TextUtils.isEmpty(bean.getFuid()) || !seen.add(bean.getFuid())) {
                continue;
            }
            // A member without a name is shown by its fuid.
            names.add(TextUtils.isEmpty(bean.getName()) ? bean.getFuid() : bean.getName());
        }
        return names;
    }

    private String defaultGroupName(List<String> names) {
        // Uses at most the first three names: A, B, C, D give "A、B、C". subList stays in range for
        // fewer names, and an empty list gives "" so the generic name below applies.
        String name = TextUtils.join("、", names.subList(0, Math.min(3, names.size())));
        if (TextUtils.isEmpty(name)) {
            name = "群聊";
        }
        // A result of 21 or more characters is cut to its first 20.
        return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
    }

    private void createGroup(String name, String uids) {
        String url;
        try {
            // Only the name is URL-encoded; uids is a comma list of fuids appended as is. UTF-8 is
            // a charset every Java platform must support, so the catch does not run in practice.
            url = UtilString.CREATE_QUNZU + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                    + "&name=" + URLEncoder.encode(name, "utf-8") + "&uids=" + uids;
        } catch (UnsupportedEncodingException e) {
            return;
        }
        if (!isFinishing())
            dialog.show();
        // Stops a second tap from sending a duplicate create while this request is pending; both
        // listeners enable it again.
        createBt.setEnabled(false);
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isFinishing())
                    dialog.dismiss();
                createBt.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (1 == jsonObject.optInt("result")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // A success reply without data or gcid still counts as created: the toast
                        // shows and the screen ends with 2001, only the chat is not opened.
                        String gcid = data == null ? "" : data.optString("gcid");
                        Toast.makeText(CreateQunZuFinishActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                        if (!TextUtils.isEmpty(gcid)) {
                            Intent intent = new Intent(CreateQunZuFinishActivity.this, EChatActivity.class);
                            // The 10000 in the session key matches the flag extra below.
                            intent.putExtra("chat_session_key", "2_" + gcid + "_10000");
                            intent.putExtra("PeerId", gcid);
                            intent.putExtra("flag", 10000);
                            startActivity(intent);
                        }
                        // Result 2001 tells the caller that the group exists, so it can close as
                        // well.
                        setResult(2001);
                        finish();
                    } else {
                        // The server's msg is shown when present, otherwise the generic failure
                        // text.
                        Toast.makeText(CreateQunZuFinishActivity.this, jsonObject.optString("msg", "创建失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(CreateQunZuFinishActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    dialog.dismiss();
                createBt.setEnabled(true);
                Toast.makeText(CreateQunZuFinishActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets onDestroy cancel this request if the screen goes away before the reply.
        stringRequest.setTag("createGroup");
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley delivers nothing to the listeners of a cancelled request, so no toast or chat
        // start follows for a destroyed screen.
        requestQueue.cancelAll("createGroup");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
