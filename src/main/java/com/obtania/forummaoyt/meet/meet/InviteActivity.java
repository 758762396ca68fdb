/*
 * Shows the invite link for the meeting whose id arrives as the long extra "meetId", with a
 * copy-to-clipboard button and a back button. The link is built from Protocol.getBaseUrl and the
 * id when the screen is created. A missing id closes the screen with a failure toast.
 */
package com.obtania.forummaoyt.meet.meet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.protocol.Protocol;

public class InviteActivity extends BaseActivity {

    private TextView meetingUrlView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_invite);
        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.copy_url).setOnClickListener(listener);
        meetingUrlView = findViewById(R.id.meeting_url);
        Intent intent = getIntent();
        long meetId = -1;
        if (intent != null) {
            meetId = intent.getLongExtra("meetId", -1);
        }
        // -1 is the default when the extra is absent, so it marks a missing id.
        if (-1 == meetId) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        String url = Protocol.getBaseUrl();
        // Every "room" in the base URL becomes "meet", then the id is appended; for example, a
        // base ending in "/room/" with id 42 yields "/meet/42".
        meetingUrlView.setText(url.replace("room", "meet"));
        meetingUrlView.append(meetId + "");
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.copy_url:
                    Object o = getSystemService(Context.CLIPBOARD_SERVICE);
                    if (o instanceof ClipboardManager) {
                        ((ClipboardManager) o).setPrimaryClip(
                                ClipData.newPlainText("Meeting url", meetingUrlView.getText()));
                        toast(R.string.copy_url_success);
                    }
                    break;
            }
        }
    }
}
