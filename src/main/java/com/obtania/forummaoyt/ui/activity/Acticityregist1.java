/*
 * First registration screen: the user enters a phone number and an image captcha, and the number
 * is checked with the server before registration continues. Loading the captcha takes two
 * requests: first a ueid string is fetched, then Glide loads the captcha image for that ueid, and
 * tapping the image repeats both. The send button is enabled only while the phone field is
 * non-empty and the agreement box is checked; the text watcher and the checkbox handler both apply
 * this rule. Pressing send hands the phone, the typed code and the stored ueid to
 * CustomRequest.Checkphonenum. Both Volley requests carry tags so onDestroy can cancel them.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 注册界面1
 */
public class Acticityregist1 extends ParentActivity {
    //校验手机号请求的tag
    static final String CHECKPHONE = "CHECKPHONE";
    //获取验证码id请求的tag
    static final String STRGETUEIDTAG = "regisgetueid";

    //后退键
    @Bind(R.id.back)
    ImageView back;
    //客服电话
    @Bind(R.id.call)
    TextView call;
    //手机号码
    @Bind(R.id.phonenum)
    EditText phonenum;
    //验证码
    EditText code;

    //发送短信的按钮
    @Bind(R.id.sendshortmessage)
    Button sendshortmessage;
    //是否复选的标记
    boolean ischecked = true;
    //协议复选框
    @Bind(R.id.check)
    ImageView checkbox;
    //协议的字符串
    @Bind(R.id.agreementtext)
    TextView agreementtext;
    @Bind(R.id.text86)
    TextView text86;
    LinearLayout li;
    RelativeLayout re;
    RelativeLayout re1;


    /**
     * Stays null until the ueid response arrives, and is replaced on every refresh; sendMsg
     * returns silently while it is null, so a typed code is never sent without the ueid of the
     * image it was read from.
     */
    String ueid = null; //网络获取的ueid
    byte[] data = null;
    //图片验证码
    ImageView codeimage;

    /**
     * Null until the first check is queued; onDestroy only cancels by CHECKPHONE when this is set.
     */
    MyStringObjectRequest checkphone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phoneregis_layout);
        ButterKnife.bind(this);
        // These two views are not bound by ButterKnife, so they are looked up here; codeimage must
        // be set before getNetImage runs, because its response loads the image into it.
        code = (EditText) findViewById(R.id.code);
        codeimage = (ImageView) findViewById(R.id.codeimage);
        //发送短信按钮开关---
        sendshortmessage.setEnabled(false);
        // The send button state is recomputed on every keystroke: with the box checked, typing "1"
        // enables it, and clearing the field disables it again.
        phonenum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phonenum.getText().toString() != null &&
                        !"".equals(phonenum.getText().toString())
                        && ischecked) {
                    sendshortmessage.setEnabled(true);
                } else {
                    sendshortmessage.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //获取网络图片
        getNetImage();
        // Each tap fetches a new ueid and image, so the next check uses the ueid of the newest
        // image.
        codeimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNetImage();

            }
        });


    }

    /**
     * The response body of the first request is used as the ueid and appended to the image
     * request. Disk and memory caching are both off, so Glide always fetches the image from the
     * server. On failure a toast asks the user to tap the image to retry, and ueid keeps its
     * previous value.
     */
    private void getNetImage() {
        MyStringObjectRequest strobj = new MyStringObjectRequest("https://api.forum.example/index.php?r=user/GetUeId", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ueid = response;
                Glide.with(Acticityregist1.this).load(Uri.parse("https://api.forum.example/index.php?r=user/GetValidCode&ueid=" + response))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(codeimage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Acticityregist1.this, "获取验证码失败，请点击图片重试", Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets onDestroy cancel a pending fetch, and Volley does not deliver a cancelled
        // request's response.
        strobj.setTag(STRGETUEIDTAG);
        HelperVolley.getInstance().getRequestQueue().add(strobj);
    }


    //控件点击事件
    @OnClick({R.id.back, R.id.sendshortmessage, R.id.check, R.id.agreementtext,R.id.call})
    public void onClick(View view) {
        // Dispatches the five views bound in the @OnClick list above.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.call:
                // Passes a fixed service number to Util.toCall.
                Util.toCall("4000000000",this);
                break;
            case R.id.sendshortmessage:
                sendMsg(phonenum.getText().toString());
                break;
            // Toggles the agreement box. Unchecking always disables send; checking re-enables it
            // only if the phone field is non-empty, the same rule as the text watcher.
            case R.id.check:
                if (ischecked) {
                    ischecked = false;
                    checkbox.setImageResource(R.drawable.checkbox_normal);
                    sendshortmessage.setEnabled(false);
                } else {
                    ischecked = true;
                    checkbox.setImageResource(R.drawable.checkbox_checked);
                    if (phonenum.getText().toString() != null && !"".equals(phonenum.getText().toString())) {
                        sendshortmessage.setEnabled(true);
                    } else {
                        sendshortmessage.setEnabled(false);
                    }
                }
                break;
            case R.id.agreementtext:
                // Opens the agreement text screen on top of this one; this screen stays open.
                Intent intent = new Intent(Acticityregist1.this, ActivityAgrements.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 校验手机号
     *
     * @param phNum
     */
    private void sendMsg(String phNum) {

        // Checks run in order: an empty code shows a toast, and a ueid that has not arrived yet
        // returns with no message, for example when the image request failed.
        if (code.getText().toString() == null || code.getText().toString().isEmpty()) {
            Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ueid == null) {
            return;
        }
        // This method never dismisses the dialog; it is handed to CustomRequest.Checkphonenum
        // along with the phone, the code and the ueid.
        Dialog dialog = Util.creatloaddialog(this, "验证手机号码...");

        dialog.show();
        checkphone = CustomRequest.Checkphonenum(this, phNum, dialog, code.getText().toString(), ueid);
        checkphone.setTag(CHECKPHONE);
        HelperVolley.getInstance().getRequestQueue().add(checkphone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the ButterKnife views, then cancels pending requests by tag; the check tag is
        // cancelled only if a check request was created.
        ButterKnife.unbind(this);
        HelperVolley.getInstance().getRequestQueue().cancelAll(STRGETUEIDTAG);
        if (checkphone != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(CHECKPHONE);
        }
    }


    /**
     * Blocking GET with a five-second read timeout, so it must run off the main thread. The body
     * is stored in data and returned. If an IOException occurs, data keeps its previous value,
     * which is null if no call has filled it.
     */
    public byte[] getImage() {
        HttpURLConnection con = null;
        InputStream inStream = null;
        try {
            URL url = new URL("https://api.forum.example/index.php?r=user/GetValidCode");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(5 * 1000);

            inStream = con.getInputStream();
            data = readInputStream(inStream);
            inStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1; for
     * example, a 2500-byte body may arrive as 1024, 1024 and 452. On an IOException it returns the
     * bytes read so far.
     */
    public byte[] readInputStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outStream.toByteArray();
    }


}
