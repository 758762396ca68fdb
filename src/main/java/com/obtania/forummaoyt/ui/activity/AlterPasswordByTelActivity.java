/*
 * Resets the account password with a phone number, an SMS code and a new password entered twice.
 * getCode asks the server to send the code while a 60-second countdown relabels the button; the
 * confirm button checks each field in turn and then calls alterPassword, which finishes the screen
 * when the server returns code 0. Every request carries a fixed tag, so onDestroy can cancel them
 * by tag, and it also stops the countdown. The email link forwards the stored extras to the email
 * route when the email flag is "1", and otherwise offers to open email binding.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class AlterPasswordByTelActivity extends ParentActivity {
    private LinearLayout backLayout;
    private EditText phoneEt;
    private EditText codeEt;
    private Button getCodeBt;
    private EditText passwordEt;
    private EditText confirmPasswordEt;
    private Button confirmBt;
    private TextView emailTv;
    private Dialog dialog;
    private String email = "";
    private String phone = "";
    private String mobileEnable = "";
    private String emailEnable = "";
    /**
     * Replaced by a new timer on each accepted tap of the get-code button; onDestroy cancels the
     * current one.
     */
    private MyCountDownTimer myCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_bytel);
        Intent mail = getIntent();
        email = mail.getStringExtra("email");
        phone = mail.getStringExtra("phone");
        mobileEnable = mail.getStringExtra("mobileEnable");
        emailEnable = mail.getStringExtra("emailEnable");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        phoneEt = (EditText) findViewById(R.id.phone_et);
        codeEt = (EditText) findViewById(R.id.code_et);
        getCodeBt = (Button) findViewById(R.id.get_code_bt);
        passwordEt = (EditText) findViewById(R.id.password_et);
        confirmPasswordEt = (EditText) findViewById(R.id.confirm_password_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        emailTv = (TextView) findViewById(R.id.email_tv);
    }

    private void initViews() {
        // The confirm button is enabled only while the confirm-password field has text.
        confirmPasswordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!("".equals(confirmPasswordEt.getText().toString()))) {
                    confirmBt.setEnabled(true);
                } else {
                    confirmBt.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Starts disabled because the watcher runs only when the text changes, not on creation.
        confirmBt.setEnabled(false);
        dialog = Util.creatloaddialog(this, "");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A preset phone locks the field, the same way the email screen locks a preset address.
        if (!TextUtils.isEmpty(phone)) {
            phoneEt.setText(phone);
            phoneEt.setFocusableInTouchMode(false);
            phoneEt.setKeyListener(null);
            phoneEt.setClickable(false);
            phoneEt.setFocusable(false);
        }
        getCodeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This value is not trimmed, unlike the one read by the confirm button.
                String phone = phoneEt.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Total 60 s with a 1 s interval; the timer starts before the request is sent
                    // and runs whether or not the request succeeds.
                    myCountDownTimer = new MyCountDownTimer(60 * 1000, 1 * 1000);
                    myCountDownTimer.start();
                }
                getCode(phone);
            }
        });
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: phone, code, new password, confirmation, then equality; the
                // first failure shows a message and stops.
                String phone = phoneEt.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                String code = codeEt.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                String newPassword = passwordEt.getText().toString().trim();
                if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                String confirmNewPassword = confirmPasswordEt.getText().toString().trim();
                if (TextUtils.isEmpty(confirmNewPassword)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both values are trimmed before comparing, so "abc " and "abc" count as equal.
                if (!newPassword.equals(confirmNewPassword)) {
                    Toast.makeText(AlterPasswordByTelActivity.this, "密码设置不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                alterPassword(phone, code, newPassword);
            }
        });
        emailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "1" opens the email route, which receives email, phone and mobileEnable but
                // no emailEnable extra.
                if (emailEnable.equals("1")) {
                    Intent intent = new Intent(AlterPasswordByTelActivity.this, AlterPasswordByEmailActivity.class);
                    intent.putExtra("email", email);
                    intent.putExtra("phone", phone);
                    intent.putExtra("mobileEnable", mobileEnable);
                    startActivity(intent);
                } else {
                    final CustomDialog customDialog = new CustomDialog(AlterPasswordByTelActivity.this, R.style.DialogTheme, "该邮箱未验证，请验证邮箱", "取消", "确定");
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
                            Intent intent= new Intent(AlterPasswordByTelActivity.this, BindEmailActivity.class);
                            startActivity(intent);
                        }
                    });
                    customDialog.show();
                }
            }
        });
    }

    /**
     * Sends the phone, code and new password as query parameters; while the request is pending it
     * disables the get-code button, not the confirm button.
     */
    private void alterPassword(String phone, String mobilecode, String password) {
        dialog.show();
        getCodeBt.setEnabled(false);
        // Each value is Uri.encode'd, so a password such as "a&b" becomes "a%26b" and cannot break
        // the query string.
        String url = StringUtil.ALTER_PASSWORD + "&mobile=" + Uri.encode(phone) + "&mobilecode=" + Uri.encode(mobilecode) + "&password=" + Uri.encode(password);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                dialog.dismiss();
                getCodeBt.setEnabled(true);
                try {
                    if (jsonObject.has("code")) {
                        // Code 0 shows a success toast and closes the screen; any other code shows
                        // the server's "message", and a response without "code" only clears the
                        // busy state.
                        if (jsonObject.getInt("code") == 0) {
                            Toast.makeText(AlterPasswordByTelActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(AlterPasswordByTelActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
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
                getCodeBt.setEnabled(true);
                Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("alterPassword");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * The timer uses setClickable while the request listeners use setEnabled, so the button
     * accepts taps only when both are true: the request has finished and the countdown has ended.
     */
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeBt.setClickable(false);
            // Integer division drops the fraction, so 42500 ms left shows "(42s)".
            getCodeBt.setText("(" + millisUntilFinished / 1000 + "s)");
        }

        @Override
        public void onFinish() {
            // Restores the button label and lets taps through again once the 60 s have elapsed.
            getCodeBt.setText("获取验证码");
            getCodeBt.setClickable(true);
        }
    }

    /**
     * Shows the loading dialog and disables the button until a response or error arrives, then
     * asks the server to text a code to the number.
     */
    private void getCode(final String phone) {
        dialog.show();
        getCodeBt.setEnabled(false);
        // The area code is always sent as 86, and only the phone number is encoded.
        StringBuilder stringBuilder = new StringBuilder(StringUtil.GET_CODE_1).append("&mobile=").append(Uri.encode(phone)).append("&area_code=86");
        String url = stringBuilder.toString();
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                dialog.dismiss();
                getCodeBt.setEnabled(true);
                try {
                    if (jsonObject.has("code")) {
                        if (jsonObject.getInt("code") == 0) {
                            Toast.makeText(AlterPasswordByTelActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                        } else if (1002 == jsonObject.getInt("code")) {
                            final CustomDialog customDialog = new CustomDialog(AlterPasswordByTelActivity.this, R.style.DialogTheme, "发送已超过当天最大限制3次", "", "确定");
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
                                }
                            });
                            customDialog.show();
                        } else {
                            Toast.makeText(AlterPasswordByTelActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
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
                getCodeBt.setEnabled(true);
                Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("getCode");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    /**
     * Requests GET_PIC_CODE with the shared cookie; on success it only clears the busy state, and
     * on a non-zero code it shows the server's "message".
     */
    private void getPicCode() {
        String url = StringUtil.GET_PIC_CODE;
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                dialog.dismiss();
                getCodeBt.setEnabled(true);
                try {
                    // The && short-circuits, so getInt is reached only when "code" exists; a
                    // response without it changes nothing else.
                    if (jsonObject.has("code") && jsonObject.getInt("code") != 0) {
                        Toast.makeText(AlterPasswordByTelActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                getCodeBt.setEnabled(true);
                Toast.makeText(AlterPasswordByTelActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("getPicCode");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These tags match the ones set by the three request methods, so any request still pending
        // is dropped.
        HelperVolley.getInstance().getRequestQueue().cancelAll("getPicCode");
        HelperVolley.getInstance().getRequestQueue().cancelAll("getCode");
        HelperVolley.getInstance().getRequestQueue().cancelAll("alterPassword");
        // Cancelling the timer keeps onTick and onFinish from changing the button after the screen
        // is destroyed.
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }
}
