/*
 * Confirms that the number was changed, showing the number from the "mobile" extra in green.
 * Leaving by the back icon or the back key sets RESULT_OK, so BindingMobileActivity3's
 * onActivityResult closes that screen and passes the result further up.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 手机绑定成功页面
 */

public class BindingMobileActivity4 extends ParentActivity {
    private ImageView backIv;
    private TextView mobileTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile4);
        findViews();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        mobileTv= (TextView) findViewById(R.id.mobile_tv);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // A missing extra is shown as the text null.
        String mobile = getIntent().getStringExtra("mobile");
        String Str = "<font color='#333333'>修改成功！绑定手机号：</font>"+"<font color='#0B8C05'>"+mobile+"</font>";
        mobileTv.setText(Html.fromHtml(Str));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before finish so it reaches the caller; super still gets the key
        // afterwards.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
