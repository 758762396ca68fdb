/*
 * Confirmation screen after an email change was accepted. It shows the address from the "email"
 * extra and a fixed hint line rendered through Html.fromHtml, and its back area closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class BindEmailNextActivity extends ParentActivity {
    private LinearLayout backLayout;
    private TextView emailTv;
    private String email;
    private TextView tali1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email_next);
        email = getIntent().getStringExtra("email");
        findViews();
        initViews();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        emailTv = (TextView) findViewById(R.id.email_tv);
        tali1 = (TextView) findViewById(R.id.tail_1);
    }

    private void initViews() {
        tali1.setText(Html.fromHtml("1.检查一下垃圾邮件，添加service@mail.example到您的联系人。"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emailTv.setText(email);
    }
}
