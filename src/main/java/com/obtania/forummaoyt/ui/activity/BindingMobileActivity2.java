/*
 * Sends an SMS code to the number from the "mobile" extra and submits the code the user types to
 * the BindMobile endpoint. In onCreate, a non-empty number triggers one send and a 120-second
 * countdown at once; the code button can repeat this only after the countdown has reset. The
 * countdown is a background thread that posts message 1 to the main-thread handler once a second;
 * the handler advances count, relabels the button and clears flag at 120, which ends the thread's
 * loop. On a successful bind it opens BindingMobileActivity3 for result and, when that screen
 * returns RESULT_OK, sets RESULT_OK and finishes too.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

public class BindingMobileActivity2 extends ParentActivity{
    private ImageView backTv;
    private EditText certificationCodeEt;
    private Button submitBt;
    private Button codeBt;
    private TextView mobileTv;
    /**
     * The "" default is replaced in initGetIntent by getStringExtra, which may leave null;
     * TextUtils.isEmpty treats null and "" alike.
     */
    private String mobile="";
    /**
     * Seconds elapsed in the current countdown; 0 means no countdown is running, which is what the
     * code button checks before sending again.
     */
    private int count = 0;
    private Thread timer;
    /**
     * Volatile because the main thread writes it (handler, onDestroy, startTime) while the timer
     * thread reads it in its loop.
     */
    private volatile boolean flag = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile2);
        findViews();
        // Must follow findViews because it writes mobileTv; it also fires the first send and
        // countdown without any tap.
        initGetIntent();
        initViews();
    }

    private void findViews() {
        backTv = (ImageView) findViewById(R.id.back);
        certificationCodeEt = (EditText) findViewById(R.id.verification_code_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        mobileTv = (TextView) findViewById(R.id.mobile_tv);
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
                // The code is trimmed first, so input made only of spaces counts as empty and only
                // the toast is shown.
                if(!TextUtils.isEmpty(certificationCode)){
                    bindingMobile(mobile,certificationCode);
                }else{
                    Toast.makeText(BindingMobileActivity2.this,"请填写短息验证码",Toast.LENGTH_SHORT).show();
                }
            }
        });
        codeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no number the button does nothing at all, not even a toast.
                if(!TextUtils.isEmpty(mobile)){
                    // A non-zero count means a countdown is in progress, so a second SMS is
                    // refused until the handler resets count to 0.
                    if(count==0){
                        //发送请求，获取验证码
                        startTime();
                        getCertificationCode(mobile);
                    }else{
                        Toast.makeText(BindingMobileActivity2.this,"短息验证码已发送",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    private void initGetIntent() {
        mobile = getIntent().getStringExtra("mobile");
        String Str = "<font color='#333333'>您已成功绑定   </font>"+"<font color='#0B8C05'>"+mobile+"</font>";
        mobileTv.setText(Html.fromHtml(Str));
        if(!TextUtils.isEmpty(mobile)){
//            获取验证码
            startTime();
            getCertificationCode(mobile);
        }
    }
    /**
     * 获取验证码
     */

    private void getCertificationCode(String mobile) {
        // Session values come from the cached USER object (ec_uid) and the cached EC_AUTH3 string;
        // only the mobile value passes through Uri.encode.
        String url = "https://api.forum.example/index.php?r=userProfile/sendMobileCode&" +
                "ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&" +
                "ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3")+"&"+
                 "mobile="+Uri.encode(mobile);
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // result 1 means the SMS was sent; any other value shows the server's msg. A
                    // reply that is not valid JSON is only logged, with no toast.
                    if (1==jsonObject.getInt("result")){
                    Toast.makeText(BindingMobileActivity2.this,"验证码发送成功",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(BindingMobileActivity2.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BindingMobileActivity2.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
    /**
     * 绑定手机号
     */

    private void bindingMobile(String mobile,String verificationCode) {
        // Same session parameters as the send request, plus the number and the typed code, both
        // URI-encoded.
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
                    // On success the next screen gets an empty "mobile" extra, so
                    // BindingMobileActivity3 shows its hint instead of a pre-filled number.
                    // Request code 1 ties its RESULT_OK to onActivityResult below.
                    if (1==jsonObject.getInt("result")){
                        Intent intent = new Intent(BindingMobileActivity2.this,BindingMobileActivity3.class);
                        intent.putExtra("mobile","");
                        startActivityForResult(intent,1);
                    }else{
                        Toast.makeText(BindingMobileActivity2.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike the send request, a reply that cannot be parsed here is reported to
                    // the user as a network error.
                    Toast.makeText(BindingMobileActivity2.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BindingMobileActivity2.this, "网络错误", Toast.LENGTH_SHORT).show();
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
            // Each message 1 is one second. Example: the first tick sets count to 1 and the label
            // to 119秒后重新发送; the 120th tick reaches 120, shows 重新发送, clears flag so the thread's
            // loop stops at its next check, and resets count to 0 so the button sends again.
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
     * flag is set before the thread starts so the loop's first check passes; the first tick is
     * posted at once, then one every 1000 ms. Each call creates a new thread and overwrites timer.
     */
    public void startTime() {
        flag = true;
        timer = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only after it sees flag false, which can be up to one sleep later.
                while (flag) {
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
        // flag is cleared before the interrupt so the woken thread leaves its loop instead of
        // posting another tick.
        flag = false;
        if (timer != null) {
            timer.interrupt();
        }
        // Dropping queued ticks keeps the handler from relabelling codeBt after the screen is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the success signal from BindingMobileActivity3 up to this screen's caller and
        // closes this screen.
        if(requestCode==1&&resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
