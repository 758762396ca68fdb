package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class XiaoXiZXActivity extends ParentActivity {


    ImageView back;
    RelativeLayout huifu;
    TextView num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiao_xi_zx);
        initview();
    }

    private void initview() {
        num = (TextView) findViewById(R.id.fsrenum);
        SharedPreferences preferences =getSharedPreferences("hfshuliang",MODE_PRIVATE);
        int nums = preferences.getInt("num",0);
        if(nums>0){
            num.setText(nums+"");
            num.setVisibility(View.VISIBLE);
        }else{
            num.setVisibility(View.GONE);
        }

        back = (ImageView) findViewById(R.id.back);

        huifu = (RelativeLayout) findViewById(R.id.fornewfs);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        huifu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除未读回复数，进入回复页面
                SharedPreferences preferences =getSharedPreferences("hfshuliang",MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("num",0).commit();
                num.setVisibility(View.GONE);
                Intent intent = new Intent(XiaoXiZXActivity.this,HuifuActivity.class);
                startActivity(intent);

            }
        });

    }
}
