/*
 * Last recovery step: the user types the new password twice, and it is submitted with the phone
 * number and SMS code received through the intent. Three checks guard the submit: both fields
 * non-empty, then equal, then HelperCheck.checkPassword; each failure shows its own toast. The
 * request from CustomRequest.resetPasswotd is tagged so onDestroy can cancel it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

/**
 * 找回密码3 设置新密码界面
 */
public class ActivityFindword3 extends ParentActivity {
    static final String STARESTWORD = "strmodifypassword";
    //后退
    @Bind(R.id.back)
    ImageView back;
    //第一次输入的密码
    @Bind(R.id.text1)
    EditText text1;
    //第二次输入的密码
    @Bind(R.id.text2)
    EditText text2;
    //提交按钮
    @Bind(R.id.sendshortmessage)
    Button sendshortmessage;
    String strnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindword3_layout);
        ButterKnife.bind(this);
        // The phone number from the "num" extra is read once at creation and reused for every
        // submit.
        strnum = getIntent().getStringExtra("num");
    }

    @OnClick({R.id.back, R.id.sendshortmessage})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sendshortmessage:
                //验证两次密码，向服务器提交新密码
                String str1 = text1.getText().toString();
                String str2 = text2.getText().toString();
                HelperCheck helperCheck = new HelperCheck();
                // The nesting fixes the order of checks: "abc" and "abd" get the mismatch toast
                // before any format check, and only equal, non-empty values reach checkPassword.
                if (!str1.isEmpty() && !str2.isEmpty()) {
                    if (str1.equals(str2)) {
                        if (helperCheck.checkPassword(str2)) {
                            Dialog dialog = Util.creatloaddialog(this, "提交新密码...");
                            dialog.show();
                            Intent intent12 = getIntent();
                            // The SMS code is read from the launching intent at submit time under
                            // the key "mobileCode".
                            String s = intent12.getStringExtra("mobileCode");
                            // This method never dismisses the dialog; it is passed to the request
                            // along with the number, the new password and the SMS code.
                            strmodifypassword = CustomRequest.resetPasswotd(strnum, str2, this, dialog, s);
                            strmodifypassword.setTag(STARESTWORD);
                            HelperVolley.getInstance().getRequestQueue().add(strmodifypassword);

                        } else {
                            Toast.makeText(this, "密码格式不对", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Null until the first valid submit; onDestroy cancels the tag only when this is set.
     */
    MyStringObjectRequest strmodifypassword;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strmodifypassword != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(STARESTWORD);
        }
    }
}
