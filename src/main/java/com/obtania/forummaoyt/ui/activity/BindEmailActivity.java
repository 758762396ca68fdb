/*
 * Lets the user enter a new email address and submit it for binding. The screen opens with the
 * current address from the "email" extra, and a clear icon shows while the field has text. On
 * confirm, the trimmed input is checked with Util.isEmail and sent URL-encoded to UPDATE_EMAIL
 * with the UC_COOKIE session cookie. A response code of 0 opens BindEmailNextActivity with the
 * address and closes this screen; any other code shows the server message.
 */
package com.obtania.forummaoyt.ui.activity;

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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BindEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private EditText emailEt;
    private Button confirmBt;
    private String email;//原邮箱
    private ImageView clearIv;//删除

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        // May be null or empty, in which case the field starts blank.
        email = getIntent().getStringExtra("email");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailEt = (EditText) findViewById(R.id.email_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
        clearIv = (ImageView) findViewById(R.id.clear);
    }

    private void initViews() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the clear icon whenever the field is empty and shows it otherwise.
                if (emailEt.getText() == null || "".equals(emailEt.getText().toString())) {
                    clearIv.setVisibility(View.GONE);
                } else {
                    clearIv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is added before this setText, so a prefilled address also shows the clear
        // icon.
        if (!TextUtils.isEmpty(email)) {
            emailEt.setText(email);
        }
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed first. Empty input and input that fails Util.isEmail
                // each get their own toast and send no request.
                String email = emailEt.getText().toString().trim();
                if (!TextUtils.isEmpty(email)) {
                    if (Util.isEmail(email)) {
                        alterEmailAddress(email);
                    } else {
                        Toast.makeText(BindEmailActivity.this, "请输入正确邮箱", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(BindEmailActivity.this, "请输入邮箱", Toast.LENGTH_SHORT).show();
                }
            }
        });
        clearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailEt.setText("");
            }
        });
    }

    //修改邮箱
    private void alterEmailAddress(final String email) {
        // The button stays disabled while the request is in flight, which blocks duplicate
        // submissions. Both the response and the error listener re-enable it.
        confirmBt.setEnabled(false);
        // Uri.encode escapes characters such as '+' and '@' so the address survives the query
        // string.
        String url = StringUtil.UPDATE_EMAIL + "&new_email=" + Uri.encode(email);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                confirmBt.setEnabled(true);
                try {
                    // A response without "code" changes nothing but re-enabling the button.
                    if (response.has("code")) {
                        int code = response.getInt("code");
                        if (code == 0) {
                            Intent intent = new Intent(BindEmailActivity.this, BindEmailNextActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                            finish();
                        } else {
                            String msg = response.getString("message");
                            Toast.makeText(BindEmailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response leaves the screen open with the button enabled and
                    // shows nothing.
                    e.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                confirmBt.setEnabled(true);
                Toast.makeText(BindEmailActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        // The session cookie is read from the application cache under "UC_COOKIE".
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        // The tag lets Volley find or cancel this request in the queue by name.
        jsonObjectRequest.setTag("updateEmail");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
