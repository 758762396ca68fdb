/*
 * Confirms that a reset link was sent to the email address passed in the intent, and offers to
 * open an email app. onCreate reads the address, binds the views, then fills in the message text
 * and wires the back and confirm buttons.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;

public class AlterPasswordByEmailResultActivity extends ParentActivity {
    private LinearLayout backlayout;
    private TextView taliTv;
    private Button confirmBt;
    /**
     * Taken from the "email" extra; it is null if the caller did not supply one.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_password_result);
        email = getIntent().getStringExtra("email");
        findViews();
        initViews();
    }

    private void findViews() {
        backlayout = (LinearLayout) findViewById(R.id.back_layout);
        taliTv = (TextView) findViewById(R.id.tail_tv);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initViews() {
        backlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Html.fromHtml renders the markup, so the address appears in bold inside the message.
        taliTv.setText(Html.fromHtml("新的密码重置链接已通过 service@support.example发到您的邮箱：<b>" + email + "</b>"));
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI restricts handlers to email apps, with the
                // subject and body taken from string resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + email));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
                // When no app can handle the intent, a toast is shown instead, since startActivity
                // would throw ActivityNotFoundException.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    Toast.makeText(AlterPasswordByEmailResultActivity.this, getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
