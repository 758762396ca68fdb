/*
 * Shows the phone number the account is already bound to, taken from the "mobile" extra. The
 * submit button opens BindingMobileActivity3 with that number, started for result with request
 * code 1. When that screen returns RESULT_OK, this one sets RESULT_OK and finishes too, so the
 * whole chain of screens closes together.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 已绑定手机号页面
 */

public class BindingMobileActivity1 extends ParentActivity {
    private ImageView backIv;
    private Button submitBt;
    private TextView mobileTv;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile1);
        findViews();
        initViews();
        // initGetIntent runs after findViews because it writes into mobileTv; the click listener
        // reads mobile only when clicked, so it sees the value set here.
        initGetIntent();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        mobileTv= (TextView) findViewById(R.id.mobile_tv);
        submitBt = (Button) findViewById(R.id.submit_bt);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//修改手机号页面
                Intent intent = new Intent(BindingMobileActivity1.this, BindingMobileActivity3.class);
                // The current number goes along so the change screen can pre-fill its input with
                // it.
                intent.putExtra("mobile",mobile);
                //为了拿回finish的信号
                startActivityForResult(intent,1);
            }
        });
    }
    private void initGetIntent() {
        mobile = getIntent().getStringExtra("mobile");
        // Html.fromHtml renders the label grey (#333333) and the number green (#0B8C05); if the
        // extra is absent, string concatenation shows the text null.
        String Str = "<font color='#333333'>您已成功绑定   </font>"+"<font color='#0B8C05'>"+mobile+"</font>";
        mobileTv.setText(Html.fromHtml(Str));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1 is passed up; backing out of the change screen leaves this
        // one open.
        if(requestCode==1&&resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
