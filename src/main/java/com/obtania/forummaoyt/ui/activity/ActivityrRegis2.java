/*
 * Second registration step: sends a verification SMS to the number passed in the launching intent,
 * runs a 120-second resend countdown, and submits the code the user types for checking. A
 * background thread posts one tick per second to the handler, which decrements count on the main
 * thread and clears flag at zero so the thread loop ends. Once the countdown ends, tapping the
 * time label sends the SMS again. Both requests are tagged so onDestroy can cancel them, and the
 * back image and back key both go through a confirm dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.StringRequest;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.Util;

//注册第二步
public class ActivityrRegis2 extends ParentActivity {

    /**
     * Volley tags used by onDestroy to cancel the pending send and check requests.
     */
    static final String SENDMSGTAG = "streqtsendshormeg";
    static final String CHECKMSGTAG = "streqtcheckshormsg";
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.call)
    TextView call;
    @Bind(R.id.text)
    TextView text;
    @Bind(R.id.phnum)
    EditText phnum;
    @Bind(R.id.time)
    TextView time;
    @Bind(R.id.sendshortmessage)
    Button sendshortmessage;
    String ueid;
    String code;
    String num;
    StringRequest streqtsendshormeg;
    StringRequest streqtcheckshormsg;
    /**
     * Loop condition of the timer thread; volatile because it is written on the main thread (zero
     * tick, onDestroy) and read on the timer thread.
     */
    volatile boolean flag = true;
    /**
     * Seconds left before a resend is allowed; changed only on the main thread through the
     * handler, and a resend tap is accepted only when it is exactly 0.
     */
    int count = 120;
    Thread timer;
    RegisDialog regisDialog;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // time is null after ButterKnife.unbind in onDestroy, and a tick posted just before
            // the loop stops can still arrive then. The first tick comes at once, so the label
            // shows 119 immediately; on the 120th tick count reaches 0 and the loop is told to
            // stop.
            if (msg.what == 1 && time != null) {
                count--;
                if (count > 0) {
                    time.setText(count + "秒后重新发送");
                } else {
                    time.setText("重新发送");
                    flag = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phoneregismessge_layout);
        ButterKnife.bind(this);
        code = getIntent().getStringExtra("code");
        ueid = getIntent().getStringExtra("ueid");
        num = getIntent().getStringExtra("num");
        // Without a number no SMS is sent and the prompt is blank, but the countdown still runs.
        if (num != null) {
            text.setText("请输入" + num + "收到的验证码");
        } else {
            text.setText("");
        }

        startTime();

        if (num != null) {
            streqtsendshormeg = CustomRequest.sendshortMsg(num, ActivityrRegis2.this, code, ueid);
            streqtsendshormeg.setTag(SENDMSGTAG);
            HelperVolley.getInstance().getRequestQueue().add(streqtsendshormeg);
        }

        intdiallog();
    }

    //初始化对话框
    private void intdiallog() {
        // The first button (give up registering) closes this screen; the second (continue
        // registering) only hides the dialog.
        regisDialog = new RegisDialog();
        regisDialog.createDialog("此操作将中断注册，是否继续注册？", R.drawable.waring, this);
        regisDialog.setButton("放弃注册", "继续注册");
        regisDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regisDialog.getDialog().dismiss();
            }
        });
    }

    public void startTime() {
        // Both values are reset before the new thread starts, so a resend counts from 120 again
        // and the new loop does not exit on the flag cleared at the previous zero.
        count = 120;
        flag = true;
        timer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (flag) {
                    handler.sendEmptyMessage(1);
                    try {
                        // One tick per second; an interrupt only cuts the current wait short.
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        timer.start();
    }


    @OnClick({R.id.back, R.id.call, R.id.sendshortmessage, R.id.time})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                regisDialog.getDialog().show();
                break;
            case R.id.call:
                Util.toCall("4000000000", ActivityrRegis2.this);
                break;
            case R.id.sendshortmessage:
                //调用检测短信接口
                if (num != null) {
                    // This local shadows the code field: it is the text typed into phnum, while
                    // the field still holds the code extra used for the SMS request. The from
                    // extra is passed as the hash argument of the check.
                    String code = phnum.getText().toString();
                    if (code != null && !code.isEmpty()) {
                        String hash = getIntent().getStringExtra("from");
                        final Dialog dialog = Util.creatloaddialog(ActivityrRegis2.this, "验证码核对中...");
                        dialog.show();
                        streqtcheckshormsg = CustomRequest.checkshortMsg(hash, code, num, ActivityrRegis2.this, dialog);
                        streqtcheckshormsg.setTag(CHECKMSGTAG);
                        HelperVolley.getInstance().getRequestQueue().add(streqtcheckshormsg);
                    } else {
                        Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.time:
                //调用重新发送短信接口
                if (count == 0) {
                    startTime();
                    if (num != null) {
                        streqtsendshormeg = CustomRequest.sendshortMsg(num, ActivityrRegis2.this, code, ueid);
                        streqtsendshormeg.setTag(SENDMSGTAG);
                        HelperVolley.getInstance().getRequestQueue().add(streqtsendshormeg);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        // Stops the timer loop after its current sleep; cancelAll drops any queued or in-flight
        // request with that tag.
        flag = false;
        if (streqtcheckshormsg != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(CHECKMSGTAG);
        }

        if (streqtsendshormeg != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(SENDMSGTAG);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Shows the same confirm dialog as the back image and consumes the key, so leaving
        // requires choosing to give up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            regisDialog.getDialog().show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
