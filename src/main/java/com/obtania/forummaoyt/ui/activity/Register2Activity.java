/*
 * Serves as the closing step after sign-up: tapping the head-image row opens MainActivity with the
 * flag "REGISTER" and closes this screen. The back icon and the done text both close it and post a
 * ToflushMainactivitydata(1) event on the default EventBus. On every resume it closes itself
 * unless Util.isLoinged() returns true.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

public class Register2Activity extends ParentActivity implements IViews {

    private LinearLayout addheadimage;

    private ImageView back;

    private Button button;

    //完成
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        // initView must run after setContentView, because findViewById only finds views in the
        // layout already inflated.
        initView();
        initDataObject();
        initData();
    }

    @Override
    public void initView() {
        addheadimage = (LinearLayout) findViewById(R.id.addheadimage);
        back = (ImageView) findViewById(R.id.back);

        addheadimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Register2Activity.this, MainActivity.class);
                // MainActivity reads "flag" to know it was opened from this path.
                i.putExtra("flag", "REGISTER");
                startActivity(i);
                finish();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // finish() only schedules the close, so this post still runs, after the screen is
                // marked finishing.
                EventBus.getDefault().post(new ToflushMainactivitydata(1));
            }
        });

        textView = (TextView) findViewById(R.id.done_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                EventBus.getDefault().post(new ToflushMainactivitydata(1));
            }
        });
    }

    @Override
    public void initDataObject() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes straight through, so the back key uses the default behaviour and posts no refresh
        // event.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked on each resume, so the screen also closes on returning to it if Util.isLoinged()
        // is false.
        if (!Util.isLoinged()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
