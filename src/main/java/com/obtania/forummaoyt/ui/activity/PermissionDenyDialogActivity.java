/*
 * Dialog-styled screen shown when a permission is denied: tapping the dialog_click text opens
 * PermissionInfoActivity and closes this screen, while the cancel button only closes it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 权限dialog
 */
public class PermissionDenyDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_permission);
        // requestWindowFeature has to come before setContentView, so both run ahead of
        // super.onCreate here.
        super.onCreate(savedInstanceState);
        Button submitbutton = (Button) findViewById(R.id.submitbutton);
        TextView textView = (TextView) findViewById(R.id.dialog_click);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PermissionDenyDialogActivity.this, PermissionInfoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Button cancle = (Button) findViewById(R.id.cancel);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
