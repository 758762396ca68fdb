/*
 * Dialog-style screen that shows the user's stored point balance next to the per-minute cost of a
 * VoIP call. Its button opens `BalanceActivity` to top up and closes this dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.StringUtil;

/**
 * @description : 拨打VoIP的积分对话框
 */
public class VoipNoPointDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must be called before `setContentView`, because Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_voip_nopoint);
        super.onCreate(savedInstanceState);
        Button submitButton = (Button) findViewById(R.id.submitbutton);
        TextView content = (TextView)findViewById(R.id.dialog_text);
        // Reads the balance from the "FULLQUIT" preferences and shows -1 if none was ever stored;
        // the number is wrapped in red font markup.
        String integralString = "<font color='#ff0000'>" + getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE).getInt(StringUtil.SP_Point,-1) + "</font>";
        String consumeString = "<font color='#ff0000'>1</font>";
        // `Html.fromHtml` turns the font tags into red spans; the cost of 1 point per minute is
        // fixed in the text.
        Spanned text= Html.fromHtml("您当前的积分余额为 " + integralString + " 积分，VoIP电话每分钟通话消耗 " + consumeString +  " 积分，请进行积分充值后呼叫买家。");
        content.setText(text);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VoipNoPointDialogActivity.this,BalanceActivity.class));
                // Finishes the dialog so that leaving the balance screen does not return to it.
                VoipNoPointDialogActivity.this.finish();
            }
        });
    }
}
