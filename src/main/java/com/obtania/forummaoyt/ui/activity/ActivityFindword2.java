/*
 * Second recovery step: shows the account name, email and phone passed in as intent extras, then
 * forwards to the SMS screen. The send button starts ActivityrRegis2 with the phone, code and ueid
 * from this screen's intent, plus a "from" extra set to find2, and then closes this screen. No
 * network request is made here.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

/**
 * 找回密码2 用户数据界面
 */
public class ActivityFindword2 extends ParentActivity {
    static final String STRSENDTAG = "strsendshortmsg";
    //后退
    @Bind(R.id.back)
    ImageView back;
    //用户名
    @Bind(R.id.name)
    TextView name;
    //用户邮箱
    @Bind(R.id.email)
    TextView email;
    //手机号码
    @Bind(R.id.phnum)
    TextView phnum;
    //发送短信按钮
    @Bind(R.id.sendshortmessage)
    Button sendshortmessage;
    String code;
    String ueid;
    MyStringObjectRequest strsendshortmsg;

    String strname, stremail, strphnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindworduserdata_layout);
        ButterKnife.bind(this);
        // Each extra is read once at creation; a missing extra is null, and the string
        // concatenation below shows it as the text null.
        code = getIntent().getStringExtra("code");
        ueid = getIntent().getStringExtra("ueid");
        strname = getIntent().getStringExtra("username");
        stremail = getIntent().getStringExtra("email");
        strphnum = getIntent().getStringExtra("mobile");
        name.setText("论坛昵称  " + strname);
        email.setText("用户邮箱  " + stremail);
        phnum.setText("手  机  号  " + strphnum);
    }


    @OnClick({R.id.back, R.id.sendshortmessage})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sendshortmessage:
                // Passes along the values received from the previous step and the mobile number
                // under the key "num".
                Intent intent = new Intent(ActivityFindword2.this, ActivityrRegis2.class);
                intent.putExtra("num", strphnum);
                intent.putExtra("code", code);
                intent.putExtra("ueid", ueid);
                // Marks this recovery flow as the source, with the value find2.
                intent.putExtra("from", "find2");
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so going back from the
                // SMS screen skips it.
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
