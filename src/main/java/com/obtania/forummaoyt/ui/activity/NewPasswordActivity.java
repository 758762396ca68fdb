/*
 * Sets a new password after a phone verification step. The phone number and verification code
 * arrive as intent extras. The user types the password, can toggle whether it is masked, and the
 * save button is enabled only while the field is non-empty. On save the password is checked with
 * HelperCheck and POSTed with the mobile and code, encrypted with UtilRsa. On success the number
 * is saved into the stored login list with an empty password, RESULT_OK is set, and the login
 * screen opens. The back arrow and the back key both return RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilRsa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordActivity extends ParentActivity {
    private ImageView backIv;
    /**
     * Holds the new password text, not a phone number.
     */
    private EditText telEt;
    private LinearLayout visibleLayout;
    private ImageView visibleIv;
    private Button saveBt;
    private TextView passwordTali;
    /**
     * Taken from the "telnumber" extra and sent as "mobile"; null if the caller did not supply it.
     */
    private String telnumber;
    /**
     * Taken from the "mobileCode" extra and sent unchanged with the request.
     */
    private String mobileCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        // The extras are read before initViews, because the save handler passes them to
        // resetPassword.
        initGetIntent();
        findViews();
        initViews();
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        mobileCode = intent.getStringExtra("mobileCode");
        telnumber = intent.getStringExtra("telnumber");
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        telEt = (EditText) findViewById(R.id.tel_et);
        visibleLayout = (LinearLayout) findViewById(R.id.visibility_layout);
        saveBt = (Button) findViewById(R.id.save_password_bt);
        passwordTali = (TextView) findViewById(R.id.password_tail);
        visibleIv = (ImageView) findViewById(R.id.visibility_iv);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        telEt.setFocusable(true);
        telEt.setFocusableInTouchMode(true);
        telEt.requestFocus();
        // The field has focus and the keyboard is forced open, so typing can start at once.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        telEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button follows the field: enabled for any text, disabled when it is empty.
                if (!"".equals(telEt.getText().toString())) {
                    saveBt.setEnabled(true);
                } else {
                    saveBt.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        visibleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image's tag records the state: "unshow" means masked, and a tap reveals the
                // text. The tag must already be set before the first tap, or equals is called on
                // null.
                if (visibleIv.getTag().equals("unshow")) {
                    visibleIv.setTag("show");
                    visibleIv.setImageResource(R.drawable.show);
                    telEt.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    visibleIv.setTag("unshow");
                    visibleIv.setImageResource(R.drawable.unshow);
                    telEt.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());

                }
            }
        });
        // Disabled until the first text change enables it.
        saveBt.setEnabled(false);
        saveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String password = telEt.getText().toString();
                HelperCheck helperCheck = HelperCheck.getInstance();
                // Empty input shows a toast. Otherwise a failed HelperCheck check shows the length
                // hint and sends nothing.
                if (!TextUtils.isEmpty(password)) {
                    if (!helperCheck.checkPassword(password)) {
                        passwordTali.setVisibility(View.VISIBLE);
                        passwordTali.setText("密码长度应为6~16个字符，区分大小写");
                    } else {
                        resetPassword(telnumber,mobileCode, password);
                    }
                } else {
                    Toast.makeText(NewPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void resetPassword(final String mobile,final String mobileCode,final String password) {
        // One dialog per call. Both callbacks capture it, so each request dismisses its own
        // dialog.
        final Dialog reseting = Util.creatloaddialog(NewPasswordActivity.this, "提交新密码...");
        reseting.show();
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(
                Request.Method.POST,"https://api.board.example/index.php?r=user/changePass",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        reseting.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only integer result 1 is success; any other value toasts the
                            // server's "msg".
                            if (1 == jsonObject.getInt("result")) {
                                Toast.makeText(NewPasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                                SaveUserListUtil saveUserListUtil = SaveUserListUtil.getInstance();
                                // The current stored list and a new entry are passed to
                                // saveUserList. The entry uses the mobile as login name and has an
                                // empty password.
                                ArrayList<LoginUser> loginUsers = saveUserListUtil.getUserList(NewPasswordActivity.this);
                                LoginUser loginUser = new LoginUser();
                                loginUser.setLoginname(mobile);
                                loginUser.setLoginpassword("");
                                saveUserListUtil.saveUserList(NewPasswordActivity.this, loginUsers, loginUser);
                                // The result is set before finish so the caller receives it; the
                                // login screen is started as well.
                                setResult(RESULT_OK);
                                Intent intent = new Intent(NewPasswordActivity.this,ActivityLogin.class);
                                startActivity(intent);
                                finish();
                            } else {
                                String msg = jsonObject.getString("msg");
                                Toast.makeText(NewPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                reseting.dismiss();
                // A network failure closes the dialog and shows a toast with empty text.
                Toast.makeText(NewPasswordActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The superclass map is discarded; only the map built here becomes the POST form
                // body.
                super.getParams();
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobile);
                // The password is sent RSA-encrypted with the public key; mobile and mobileCode
                // are sent as plain values.
                String passwordRsa = UtilRsa.encryptByPublic(password);
                params.put("password", passwordRsa);
                params.put("mobileCode", mobileCode);
                return params;
            }


        };
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED and finishes, then still passes the event to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
