/*
 * Lets the user enter a new number, which is pre-filled from the "mobile" extra when present, and
 * an SMS code to bind it. The code button first asks checkMobile about the number: result 1 sends
 * the code right away, result 2 opens a three-button dialog whose quit button sends it anyway, and
 * 0 reports a format error. Each send starts a 120-second countdown thread that posts one message
 * a second to the handler; flag and count together block a second send while a countdown runs.
 * Submit posts the number and code to BindMobile and opens BindingMobileActivity4 for result; when
 * that screen returns RESULT_OK, this one sets RESULT_OK and finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改绑定页面
 */

public class BindingMobileActivity3 extends ParentActivity {
    private ImageView backTv;
    private EditText moblieEt;
    private EditText certificationCodeEt;
    private Button submitBt;
    private Button codeBt;
    /**
     * Reassigned from the input box on each click, so it follows what is typed, not the extra.
     */
    private String mobile="";
    /**
     * Seconds elapsed in the countdown; 0 lets the code button start a check-and-send.
     */
    private int count = 0;
    /**
     * The timer thread compares itself with this field on every pass, so only the thread started
     * last keeps ticking; volatile makes a new assignment visible to older threads.
     */
    private volatile Thread timer;
    /**
     * Starts false: no countdown runs until a send starts one; verifyMobile checks it to avoid
     * starting a second countdown.
     */
    private volatile boolean flag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile3);
        findViews();
        initViews();
        // Runs after initViews; it only fills moblieEt, and the listeners read the box when
        // clicked.
        initGetIntent();
    }

    private void findViews() {
        backTv = (ImageView) findViewById(R.id.back);
        moblieEt = (EditText) findViewById(R.id.mobile_et);
        certificationCodeEt = (EditText) findViewById(R.id.verification_code_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        codeBt = (Button) findViewById(R.id.get_code_bt);
    }

    private void initViews() {
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//判断验证码是否为空
                String certificationCode = certificationCodeEt.getText().toString().trim();
                // The number is checked before the code, so when both are empty only the missing
                // number is reported.
                mobile=moblieEt.getText().toString().trim();
                if(!TextUtils.isEmpty(mobile)){
                    if(!TextUtils.isEmpty(certificationCode)){
                        bindingMobile(mobile,certificationCode);
                    }else{
                        Toast.makeText(BindingMobileActivity3.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(BindingMobileActivity3.this,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }

            }
        });
        codeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile = moblieEt.getText().toString().trim();
                if(!TextUtils.isEmpty(mobile)){
                    // A running countdown (count above 0) blocks another checkMobile request, so
                    // no extra SMS is requested.
                    if(count==0){
                        //发送请求，获取验证码
                        verifyMobile(mobile);
                    }else{
                        Toast.makeText(BindingMobileActivity3.this,"验证码已发送",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(BindingMobileActivity3.this,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    private void initGetIntent() {
        mobile = getIntent().getStringExtra("mobile");
        // A null or empty extra shows the hint; otherwise setSelection at the text's length puts
        // the cursor after the pre-filled number.
        if (!TextUtils.isEmpty(mobile)){
            moblieEt.setText(mobile);
            moblieEt.setSelection(mobile.length());
        }else{
            moblieEt.setHint("请输入手机号码");
        }
    }
    /**
     * 获取验证码
     */

    private void getCertificationCode(String mobile) {
        // Session values come from the cached USER object (ec_uid) and EC_AUTH3; only the number
        // is URI-encoded. Invalid JSON in the reply is only logged.
        String url = "https://api.forum.example/index.php?r=userProfile/sendMobileCode&" +
                "ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&" +
                "ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3")+"&"+
                 "mobile="+Uri.encode(mobile);
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (1==jsonObject.getInt("result")){
                    Toast.makeText(BindingMobileActivity3.this,"验证码发送成功",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(BindingMobileActivity3.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BindingMobileActivity3.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
    /**
     * 绑定手机号
     */

    private void bindingMobile(final String mobile,String verificationCode) {
        // mobile here is the final parameter, which hides the field, so the listener passes on
        // exactly the number that was submitted.
        String url = "https://api.forum.example/index.php?r=userProfile/BindMobile&" +
                "ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&" +
                "ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3")+"&"+
                "mobile="+Uri.encode(mobile)+"&"+
                "code="+Uri.encode(verificationCode);
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // result 1 opens the success screen with the new number; request code 1 ties
                    // its RESULT_OK to onActivityResult below. Other values show the server's msg.
                    if (1==jsonObject.getInt("result")){
                        //成功绑定页面
                        Intent intent = new Intent(BindingMobileActivity3.this,BindingMobileActivity4.class);
                        //将手机号发出去
                        intent.putExtra("mobile",mobile);
                        //为了拿回finish的信号
                        startActivityForResult(intent,1);
                    }else{
                        Toast.makeText(BindingMobileActivity3.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is reported as a network error.
                    Toast.makeText(BindingMobileActivity3.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BindingMobileActivity3.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Checks the number before any SMS is sent; this request carries only the encoded number,
     * without the session values.
     */
    private void verifyMobile(final String mobile) {
        String url = "https://api.forum.example/index.php?r=user/checkMobile&mobile="+Uri.encode(mobile) ;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The result code picks the branch. Example: 1 sends directly; 2 asks first
                    // through the dialog; 0 shows 格式错误; any other value, such as 3, shows the
                    // server's msg.
                    if (1==jsonObject.getInt("result")) {
                        // flag still true means a countdown is running, so neither a second timer
                        // nor a second SMS is started.
                        if (!flag) {
                            startTime();
                            getCertificationCode(mobile);
                        }
                    } else if(2==jsonObject.getInt("result")){
                        // DialogCustom shows itself in its constructor, so creating the anonymous
                        // instance is enough. Only quitClick acts; the other two buttons just
                        // close the dialog.
                        new DialogCustom(BindingMobileActivity3.this){
//dialog弹窗
                            @Override
                            public void quitClick() {
                                // flag is read again when the button is pressed, because a
                                // countdown may have started while the dialog was open.
                                if (!flag) {
                                    startTime();
                                    getCertificationCode(mobile);
                                }
                            }

                            @Override
                            public void alterClick() {

                            }

                            @Override
                            public void cancelClick() {

                            }
                        };
                    }else if(jsonObject.getInt("result")==0){
                        Toast.makeText(BindingMobileActivity3.this, "格式错误", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(BindingMobileActivity3.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Invalid JSON is only logged, so the user sees no reply and the button stays
                    // usable.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BindingMobileActivity3.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * 短息验证
     */

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Same timing as elsewhere: at 120 ticks the label resets, flag is cleared (ending the
            // loop) and count returns to 0 so sending is allowed again.
            if (msg.what==1){
                count++;
                if (count<120) {
                    codeBt.setText((120- count) + "秒后重新发送");
                } else{
                    codeBt.setText("重新发送");
                    flag = false;
                    count = 0;
                }
            }
        }
    };
    /**
     * Setting flag before start lets the loop run. Assigning timer to the new thread makes any
     * older thread fail its identity check and exit.
     */
    public void startTime() {
        flag = true;
        timer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: if startTime runs twice, the first thread sees that timer now refers to
                // the second thread and stops, so ticks do not double up.
                while (flag && timer == Thread.currentThread()) {
                    handler.sendEmptyMessage(1);
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // flag is cleared before the interrupt so the woken thread exits; removing queued messages
        // keeps ticks from reaching codeBt after destroy.
        flag = false;
        if (timer != null) {
            timer.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the success signal from BindingMobileActivity4 up to this screen's caller and
        // closes this screen.
        if(requestCode==1&&resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Extends AlertDialog but never shows itself; it builds and shows a separate AlertDialog, ad,
     * with the dialog_custom2 layout. Each of the three buttons dismisses ad and then calls its
     * abstract hook.
     */
    private abstract class DialogCustom extends AlertDialog{

        private AlertDialog ad;
        private Button quitBt,alterBt;
        private Button cancelBt;
        public abstract void quitClick();
        public abstract void alterClick();
        public abstract void  cancelClick();
        private DialogCustom(Context context){
            super(context);
            ad = new AlertDialog.Builder(context).create();
            // A tap outside the dialog does not close it, so the user has to pick one of the
            // buttons.
            ad.setCanceledOnTouchOutside(false);
            // show() runs before the window's content is replaced, because AlertDialog sets up its
            // own content when first shown and would otherwise overwrite the layout.
            ad.show();

            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_custom2, null);
            ad.getWindow().setContentView(layout);
            quitBt = (Button) layout.findViewById(R.id.quit_bt);
            alterBt = (Button) layout.findViewById(R.id.alter_bt);
            cancelBt = (Button) layout.findViewById(R.id.cancle_bt);
            quitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the hook runs, so any toast or request the
                    // hook starts is not hidden behind it.
                    ad.dismiss();
                    quitClick();
                }
            });
            alterBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    alterClick();
                }
            });
            cancelBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    cancelClick();
                }
            });
        }
    }
}
