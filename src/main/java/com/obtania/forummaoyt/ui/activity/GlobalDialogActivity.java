/*
 * Shows a notice that the account was signed in elsewhere; its confirm action restarts the app
 * from its launch intent with FLAG_ACTIVITY_CLEAR_TOP, then closes this screen. The dialog is
 * created in onCreate, and its cancel, ignore and close callbacks do nothing. onResume and onPause
 * forward to MobclickAgent in matching pairs, and the IViews methods are empty.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;

/**
 * 提示被异地登陆的dialog界面
 */

public class GlobalDialogActivity extends ParentActivity implements IViews {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_dialog);

        new SimpleDialog(GlobalDialogActivity.this, "提示信息", "你的账号已在异地登陆,请重新登录,如非本人登录,请尽快修改密码！", "确认", "",
                View.GONE, View.VISIBLE, View.GONE,
                false, false) {
            @Override
            public void dialogsubmitclick() {
                // getLaunchIntentForPackage returns the app's main entry intent; CLEAR_TOP removes
                // activities above that entry when it is already in the task.
                Intent intent = GlobalDialogActivity.this.getPackageManager()
                        .getLaunchIntentForPackage(GlobalDialogActivity.this.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GlobalDialogActivity.this.startActivity(intent);
                GlobalDialogActivity.this.finish();
            }

            @Override
            public void dialogcancelclick() {

            }

            @Override
            public void dialogignoreclick() {

            }

            @Override
            public void dialogcloseimageclick() {

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void initDataObject() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }
}
