/*
 * Shows the address passed in the intent extra email; on confirm it opens BindEmailActivity with
 * the same address, and the back row just closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class ApplyBindEmailActivity extends ParentActivity {
    private LinearLayout backLayout;
    private TextView mailTv;
    private Button confirmBt;

    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_bind_mail);

        // getStringExtra returns null when the extra is absent, replacing the empty-string
        // default, so the value forwarded on confirm can be null.
        email = getIntent().getStringExtra("email");
        findViews();
        initViwes();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        mailTv = (TextView) findViewById(R.id.email_tv);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViwes() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mailTv.setText(email);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished after launching, so pressing back on the next screen
                // returns here.
                Intent intent = new Intent(ApplyBindEmailActivity.this,BindEmailActivity.class);
                intent.putExtra("email",email);
                startActivity(intent);
            }
        });
    }
}
