/*
 * Shows a small dialog-style screen whose text depends on the integer "type" extra, and whose
 * single button closes it. After the views are looked up and the extras are read, type 2 shows the
 * balance and cost from the "leftpoints" and "points" extras, or a fixed failure message when
 * leftpoints is "-1". Types 1 and 5 show fixed texts, and any other type keeps the text from the
 * layout.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 类说明：
 * <p>
 * 公共的弹窗
 */
public class CommonDialogActivity extends ParentActivity {
    private TextView titleTv, contentTv;
    private Button confirmBt;
    private String leftpoints, points;
    private int type = 0;//类型0，1，2，5
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this stays ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        findViews();
        // Extras are read before initViews because the type 2 text is built from leftpoints and
        // points.
        initGetInent();
        initViews(type);
    }

    private void findViews() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        contentTv = (TextView) findViewById(R.id.content_tv);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initGetInent() {
        Intent intent = getIntent();
        type  = intent.getIntExtra("type",0);
        leftpoints = intent.getStringExtra("leftpoints");
        points = intent.getStringExtra("points");
    }

    private void initViews(int type) {
        if(2 == type){
            titleTv.setVisibility(View.VISIBLE);
            // Html.fromHtml below renders the font tags as coloured spans. If an extra is missing,
            // the concatenation inserts the text "null".
            String content = "-1".equals(leftpoints) ? "采购意向确认失败，请联系您的商务经理"
                    : "您当前余额为<font color='#e92c00'>" + leftpoints + "</font>积分,确认该条采购需要消费<font color='#e92c00'>" + points + "</font>积分,积分余额不足，请联系您的服务人员，进行积分充值!";
            contentTv.setText(Html.fromHtml(content));
        }else if(1 == type)
            contentTv.setText("确认买家库推荐询盘时，将根据每条买家库推荐询盘的金币数，扣除您的剩余金币");
        else if(5 == type){
            // Only types 2 and 5 make the title visible; type 1 changes the content text alone.
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText("金币不足");
            contentTv.setText(Html.fromHtml("每天发布<font color='#FF0000'>10</font>条产品信息，即可免费获得询盘红包<font color='#FF0000'>1</font>个；有效期<font color='#FF0000'>15</font>天内，使用询盘红包确认询盘无需支付金币！"));
        }
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
