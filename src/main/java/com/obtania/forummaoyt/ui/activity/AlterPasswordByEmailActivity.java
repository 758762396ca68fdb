/*
 * Collects an email address, checks its format and asks the server to send a password-reset
 * message to it; on success it passes the address to the result screen and closes. onCreate copies
 * the intent extras into fields, findViews binds the widgets, and initViews then wires listeners
 * onto them, so findViews must run before initViews. sendMail shows the loading dialog, disables
 * the confirm button and keeps the request in mailRequest so onDestroy can cancel it. A side link
 * either closes this screen when the phone flag is "1" or offers to open phone binding.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterPasswordByEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private EditText emailEt;
    private ImageView clearIv;
    private Button confirmBt;
    private TextView mailTv;
    /**
     * Loading dialog created at the end of initViews; sendMail and onDestroy use it after that
     * point.
     */
    private Dialog dialog;
    /**
     * Most recent mail request, kept only so onDestroy can cancel it if it is still pending.
     */
    private MyJsonObjectRequest mailRequest;
    private String email = "";
    private String phone = "";
    /**
     * Only the exact string "1" counts as a verified phone in the side-link handler.
     */
    private String mobileEnable = "";
    private String emailEnable = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_email);
        Intent mail = getIntent();
        // getStringExtra returns null for an absent extra, so these fields can become null despite
        // their "" defaults; later checks use TextUtils.isEmpty and "1".equals, which both accept
        // null.
        email = mail.getStringExtra("email");
        phone = mail.getStringExtra("phone");
        mobileEnable = mail.getStringExtra("mobileEnable");
        emailEnable = mail.getStringExtra("emailEnable");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailEt = (EditText) findViewById(R.id.email_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        clearIv = (ImageView) findViewById(R.id.clear);
        mailTv = (TextView) findViewById(R.id.tel_alter_password);

    }

    private void initViews() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A preset address makes the field read-only: with no key listener and no focus it still
        // shows the text but cannot be edited.
        if (!TextUtils.isEmpty(email)) {
            emailEt.setText(email);
            emailEt.setFocusableInTouchMode(false);
            emailEt.setKeyListener(null);
            emailEt.setClickable(false);
            emailEt.setFocusable(false);
        }
        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon is visible only while the field holds text, and it hides again
                // after the clear icon empties the field.
                if ((emailEt.getText() != null) && (!"".equals(emailEt.getText().toString()))) {
                    clearIv.setVisibility(View.VISIBLE);
                } else {
                    clearIv.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailEt.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(AlterPasswordByEmailActivity.this, "请输入邮箱", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Util.isEmail runs only after the empty check above, so an empty field gets its
                // own message and never reaches the format check.
                if (Util.isEmail(email)) {
                    sendMail(email);
                } else {
                    Toast.makeText(AlterPasswordByEmailActivity.this, "请输入正确邮箱", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEt.setText("");
            }
        });
        mailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A verified phone means the caller can use the phone route, so this screen simply
                // closes; otherwise the dialog offers to open phone binding.
                if ("1".equals(mobileEnable)) {
                    finish();
                } else {
                    final CustomDialog customDialog = new CustomDialog(AlterPasswordByEmailActivity.this, R.style.DialogTheme, "该手机号未验证，请验证手机", "取消", "确定");
                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            customDialog.dismiss();
                        }
                    });
                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            customDialog.dismiss();
                            Intent intent = new Intent(AlterPasswordByEmailActivity.this, BindingMobileActivity3.class);
                            // The stored phone is forwarded under the key "mobile", not "phone".
                            intent.putExtra("mobile", phone);
                            startActivity(intent);
                        }
                    });
                    customDialog.show();
                }
            }
        });
        dialog = Util.creatloaddialog(this, "");
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the response listener from touching views or starting an activity after
        // this screen is gone.
        if (mailRequest != null) {
            mailRequest.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void sendMail(final String email) {
        dialog.show();
        confirmBt.setEnabled(false);
        String url = StringUtil.ALTER_PASSWORD_MAIL + "&email=" + Uri.encode(email);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Both listeners re-enable the button and dismiss the dialog before anything else,
                // so the user can retry whatever the outcome.
                confirmBt.setEnabled(true);
                dialog.dismiss();
                try {
                    // A response without "code" only clears the busy state; code 0 opens the
                    // result screen, and any other code shows the server's "message".
                    if (jsonObject.has("code")) {
                        if (jsonObject.getInt("code") == 0) {
                            Intent intent = new Intent(AlterPasswordByEmailActivity.this, AlterPasswordByEmailResultActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                            // Finishing here means Back from the result screen skips this form.
                            finish();
                        } else {
                            Toast.makeText(AlterPasswordByEmailActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                confirmBt.setEnabled(true);
                Toast.makeText(AlterPasswordByEmailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // The session cookie comes from the application cache under "UC_COOKIE".
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("getCode");
        mailRequest = jsonObjectRequest;
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
