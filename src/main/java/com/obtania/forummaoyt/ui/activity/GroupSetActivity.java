/*
 * Shows the settings for one member of one group, using the member id, group id, viewer level and
 * member level read from Intent extras. onCreate reads the extras, binds the views and then wires
 * them, in that order, because initViews branches on the levels and needs every view already
 * found. The admin and blacklist toggles each send a request, and a confirmation dialog sends a
 * removal request. Each request URL carries the cached ec_auth3 and ec_uid values with the member
 * and group ids. Each reply is parsed as JSON with a result field, and success posts an EventBus
 * event. Requests are tagged so onDestroy can cancel any still pending.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetActivity extends ParentActivity {

    //顶部返回
    private LinearLayout backLayout;
    //顶部标题
    private TextView titleTv;

    //管理员
    private RelativeLayout guanliyuanLayout;
    //设置管理员
    private ToggleButton setGuanliyuanToggle;

    //设置黑名单
    private RelativeLayout setBlackLayout;
    //设置Toggle
    private ToggleButton setBlackToggle;

    //群组
    private LinearLayout groupLayout;

    //网络请求
    private RequestQueue requestQueue;
    //自定义dialog
    private CustomDialog customDialog;

    //群组ID
    private String gcid = "";
    //用户ID
    private String uid = "";
    //会员等级  1群主  2管理员
    private String level = "";
    //2为管理员 9为黑名单
    private String userLevel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_set);
        // An absent extra leaves its field as the empty string, which matches no branch in
        // initViews, so that view keeps its default state.
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        if (intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid");
        }
        if (intent.hasExtra("gcid")) {
            gcid = intent.getStringExtra("gcid");
        }

        if (intent.hasExtra("level")) {
            level = intent.getStringExtra("level");
        }

        if (intent.hasExtra("userLevel")) {
            userLevel = intent.getStringExtra("userLevel");
        }

    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        //顶部标题
        titleTv = (TextView) findViewById(R.id.title);

        //管理员
        guanliyuanLayout = (RelativeLayout) findViewById(R.id.guanliyuan_layout);
        //设置管理员
        setGuanliyuanToggle = (ToggleButton) findViewById(R.id.set_guanliyuan_toggle);

        //群组
        groupLayout = (LinearLayout) findViewById(R.id.group_layout);

        //设置黑名单
        setBlackLayout = (RelativeLayout) findViewById(R.id.set_black_layout);
        //设置Toggle
        setBlackToggle = (ToggleButton) findViewById(R.id.set_black_toggle);
    }

    private void initViews() {

        //实例化网络请求队列
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        //返回
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //标题
        titleTv.setText("设置");

        //如果用户的等级为管理员,，则设置Toggle为选中状态 并 且将其他排除
        if (userLevel.equals("2")) {
            // For example, userLevel "2" checks the admin toggle and hides the blacklist row, so a
            // member shown as admin cannot be blacklisted here; "9" checks only the blacklist
            // toggle.
            setGuanliyuanToggle.setChecked(true);
            //管理员不显示设置黑名单
            setBlackLayout.setVisibility(View.GONE);
        } else if (userLevel.equals("9")) {
            setBlackToggle.setChecked(true);
        } else {
            // Any other value, including the empty default, shows both toggles unchecked.
            setGuanliyuanToggle.setChecked(false);
            setBlackToggle.setChecked(false);
        }

        //如果此用户为该群组的群主，显示设置管理员选项
        if (level.equals("1")) {
            // Level "1" reveals both the admin row and the removal row; level "2" reveals only the
            // removal row; any other level changes neither, leaving the visibility set by the
            // layout.
            guanliyuanLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);
        } else if (level.equals("2")) {
            groupLayout.setVisibility(View.VISIBLE);
        }

        //设置管理员Toggle监听
        setGuanliyuanToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //管理员设置的请求
                if (setGuanliyuanToggle.isChecked()) {
                    // ToggleButton flips its checked state before this listener runs, so isChecked
                    // is already the new state: switching on sends type "1" and switching off
                    // sends type "2".
                    setGroupManager(uid, gcid, "1");
                } else {
                    setGroupManager(uid, gcid, "2");
                }
            }
        });

        setBlackToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setBlackToggle.isChecked()) {
                    // Same pattern as the admin toggle: switching on sends flag "0" and switching
                    // off sends flag "1".
                    setGroupBlack("0");
                } else {
                    setGroupBlack("1");
                }
            }
        });

        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and kept in the field so onDestroy can dismiss
                // it if it is still showing.
                customDialog = new CustomDialog(GroupSetActivity.this,
                        R.style.DialogTheme,
                        "确定移出群聊?",
                        "取消",
                        "确定");
                customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        customDialog.dismiss();
                    }
                });

                customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                    @Override
                    public void onYesOnclick() {
                        // Removal starts only after confirmation, and the dialog closes at once
                        // without waiting for the reply.
                        removeGroupUser(uid, gcid);
                        customDialog.dismiss();
                    }
                });
                customDialog.show();
            }
        });
    }

    //设置黑名单
    private void setGroupBlack(String flag) {

        // The toggle stays disabled until a reply or an error arrives, so another tap cannot queue
        // a second request for the same change.
        setBlackToggle.setEnabled(false);
        // The cached "USER" entry must be present, since getEc_uid is called on it directly; all
        // values are appended as they are, without URL encoding.
        String getUrl = UtilString.SET_GROUP_CLACK +
                "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid +
                "&gcid=" + gcid +
                "&flag=" + flag;
        StringRequest stringRequest = new MyStringObjectRequest(getUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setBlackToggle.setEnabled(true);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A reply without a result field re-enables the toggle but leaves it
                            // in its clicked state and shows no message.
                            if (object.has("result")) {
                                if (1 == object.getInt("result")) {
                                    // Only result 1 counts as success; posting SET_GROUP_MANAGER
                                    // lets any subscriber to that event refresh its view of the
                                    // group.
                                    EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);

                                    Toast.makeText(GroupSetActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Reverts the flip made by the click: for example, the user
                                    // checks the toggle, the server returns result 0, so the
                                    // toggle goes back to unchecked and the server's msg is shown.
                                    setBlackToggle.setChecked(!setBlackToggle.isChecked());
                                    Toast.makeText(GroupSetActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setBlackToggle.setEnabled(true);
                // A network or server error also reverts the toggle, but shows no message.
                setBlackToggle.setChecked(!setBlackToggle.isChecked());
            }
        }
        );
        // This shares the admin request's tag, so the single cancelAll("setGroupManager") in
        // onDestroy cancels requests from both toggles.
        stringRequest.setTag("setGroupManager");
        requestQueue.add(stringRequest);
    }

    //设置管理员
    private void setGroupManager(String uid, String gcid, String type) {
        // Uses the same lock-then-revert scheme as setGroupBlack; the uid and gcid parameters
        // receive the field values from the toggle listener.
        setGuanliyuanToggle.setEnabled(false);

        String getUrl = UtilString.SET_GROUP_ADMIN +
                "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid +
                "&gcid=" + gcid +
                "&type=" + type;
        StringRequest stringRequest = new MyStringObjectRequest(getUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setGuanliyuanToggle.setEnabled(true);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("result")) {
                                if (1 == object.getInt("result")) {
                                    EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);

                                    Toast.makeText(GroupSetActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Reverts the admin toggle to its state before the click when
                                    // the server reports any result other than 1.
                                    setGuanliyuanToggle.setChecked(!setGuanliyuanToggle.isChecked());
                                    Toast.makeText(GroupSetActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setGuanliyuanToggle.setEnabled(true);
                setGuanliyuanToggle.setChecked(!setGuanliyuanToggle.isChecked());
            }
        }
        );
        stringRequest.setTag("setGroupManager");
        requestQueue.add(stringRequest);
    }

    //移除群用户
    private void removeGroupUser(String uid, String gcid) {
        // No view is disabled while this request runs, unlike the toggle requests.
        String getUrl = UtilString.DELTEL_GROUP_USER + "&ec_auth3=" +
                LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&uid=" + uid + "&gcid=" + gcid;
        StringRequest stringRequest = new MyStringObjectRequest(getUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("result")) {
                                if (1 == object.getInt("result")) {
                                    // The event is posted before finish, so subscribers still
                                    // learn of the removal as this screen closes.
                                    EventBus.getDefault().post(EventPush.SET_GROUP_MANAGER);

                                    Toast.makeText(GroupSetActivity.this, "移出成功", Toast.LENGTH_SHORT).show();
                                    // The screen closes only on result 1. On any other result or a
                                    // network error it stays open, and the error listener shows
                                    // a toast.
                                    finish();
                                } else {
                                    Toast.makeText(GroupSetActivity.this, object.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GroupSetActivity.this, "移出失败", Toast.LENGTH_SHORT).show();
            }
        }
        );
        // This tag lets onDestroy cancel a removal that is still pending.
        stringRequest.setTag("removeGroupUser");
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Volley delivers no response to a cancelled request, so no listener touches these views
        // or shows a toast after the activity is destroyed.
        requestQueue.cancelAll("setGroupManager");
        requestQueue.cancelAll("removeGroupUser");
        // The field is cleared only when the dialog was showing; a dialog already closed keeps its
        // reference until the activity is gone.
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }
}
