/*
 * Collects an account name typed by the user and sends it to the server in one GET request,
 * together with a password handed over in the launching intent. onCreate stores that password
 * first. findViews then binds the widgets, and initViews wires the back row, the agreement link
 * and the confirm button. The confirm handler validates the input before alterWmyEmail builds the
 * URL, queues it on the shared Volley queue and handles the reply.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterTradeEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private EditText editTextEmail;
    private TextView wmyLastTv, xieyiTv;
    private CheckBox checkBox;
    private Button configmBt;

    /**
     * Taken from the intent extra inquiryMailPassword in onCreate, before any click handler can
     * run; it is not typed on this screen and is sent unchanged with every submit.
     */
    private String wmyPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_trade_email);
        wmyPassword = getIntent().getStringExtra("inquiryMailPassword");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        editTextEmail = (EditText) findViewById(R.id.email_et);
        wmyLastTv = (TextView) findViewById(R.id.wmy_last);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        xieyiTv = (TextView) findViewById(R.id.xieyi_tv);
        configmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        // The box starts ticked, so the checkbox test in the confirm handler fails only if the
        // user unticks it.
        checkBox.setChecked(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Display-only suffix: only the trimmed text from the input field is sent, and this suffix
        // is never added to the request.
        wmyLastTv.setText("@vip.myportal.example");

        //确定按钮
        configmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces counts as empty and is rejected
                // with a toast.
                String email = editTextEmail.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    Toast toast = Toast.makeText(AlterTradeEmailActivity.this, "请填入外贸邮账号", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                if (!checkBox.isChecked()) {
                    Toast toast = Toast.makeText(AlterTradeEmailActivity.this, "请勾选用户协议", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                alterWmyEmail(email);

            }
        });

        xieyiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page inside the app: PrivateActivity receives the title
                // under lable and the page URL under address.
                Intent intent = new Intent(AlterTradeEmailActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "用户使用协议");
                intent.putExtra("address", "http://uc.portal.example/user_agreement.html");
                startActivity(intent);
            }
        });

    }

    //绑定外贸邮
    private void alterWmyEmail(String email) {
        // Stays disabled until one of the two callbacks runs, so repeated taps cannot queue
        // duplicate requests; both onResponse and onErrorResponse turn it back on.
        configmBt.setEnabled(false);
        // Uri.encode percent-escapes both values, so an & or = inside the account name or password
        // cannot split into extra query parameters.
        String url = StringUtil.UPDATE_WMY_EMAIL + "&wmy_username=" + Uri.encode(email) + "&wmy_password=" + Uri.encode(wmyPassword);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                configmBt.setEnabled(true);
                try {
                    // A reply without a code key falls through silently: the button is re-enabled,
                    // but no toast is shown and the screen stays open. Any code other than 0 shows
                    // the server's msg text and keeps the screen open.
                    if (response.has("code")) {
                        if (response.getInt("code") == 0) {
                            Toast toast = Toast.makeText(AlterTradeEmailActivity.this, "修改成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finish();
                        } else {
                            Toast toast = Toast.makeText(AlterTradeEmailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    Toast toast = Toast.makeText(AlterTradeEmailActivity.this, "修改失败", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                configmBt.setEnabled(true);
                Toast toast = Toast.makeText(AlterTradeEmailActivity.this, "网络错误", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        // The session value cached under UC_COOKIE is handed to the request before it is queued,
        // and the tag lets Volley's cancelAll remove it by name.
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("updateWmyEmail");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

}
