/*
 * First password-recovery step: the user enters a phone number and an image captcha, and the
 * server is asked for the account tied to that number. The captcha is loaded as in registration: a
 * ueid is fetched, then Glide loads the image for it, and tapping the image repeats both. The next
 * button checks the input and hands the number, the code and the ueid to
 * CustomRequest.getdataByphnum with a loading dialog. Both requests are tagged so onDestroy can
 * cancel them.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * 找回密码界面
 */
public class ActivityFindword1 extends ParentActivity {
    //获取数据请求的tag
    static final String STRGETDATATAG = "strgetuserdata";
    //获取验证码id请求的tag
    static final String STRGETUEIDTAG = "strgetueid";

    //后退
    @Bind(R.id.back)
    ImageView back;
    //手机号码输入框
    @Bind(R.id.phnum)
    EditText phnum;
    //验证码图片
    @Bind(R.id.imageword)
    ImageView imageword;
    //校验验证码
    @Bind(R.id.checkword)
    EditText checkword;
    //下一步按钮
    @Bind(R.id.next)
    Button next;

    /**
     * Null until the ueid response arrives; the next button does nothing while it is null.
     */
    String ueid = null;
    String code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phfindpassword_layout);
        ButterKnife.bind(this);
        // Loads the first captcha as soon as the screen opens.
        getNetImage();
    }



    /**
     * The response body is used as the ueid and appended to the image request, with Glide's disk
     * and memory caches off so each load comes from the server. On error a toast asks for a retry,
     * and ueid keeps its previous value.
     */
    private void getNetImage() {
        MyStringObjectRequest strobj = new MyStringObjectRequest("https://api.forum.example/index.php?r=user/GetUeId", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ueid = response;
                Glide.with(ActivityFindword1.this).load(Uri.parse("https://api.forum.example/index.php?r=user/GetValidCode&ueid=" + response))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageword);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ActivityFindword1.this, "获取验证码失败，请点击图片重试", Toast.LENGTH_SHORT).show();
            }
        });
        strobj.setTag(STRGETUEIDTAG);
        HelperVolley.getInstance().getRequestQueue().add(strobj);
    }


    //点击事件
    @OnClick({R.id.back, R.id.imageword, R.id.next})
    public void onClick(View view) {
        // Handles back, captcha refresh and next.
        switch (view.getId()) {
            case R.id.back:
                //finish当前activity
                finish();
                break;
            case R.id.imageword:
                //刷新验证码
                getNetImage();
                break;
            case R.id.next:

                // Checks run in order: no ueid returns silently, then an empty code shows a toast,
                // then an empty phone shows a toast. For example, with a code typed but no phone,
                // only the phone toast appears.
                String strword = checkword.getText().toString();
                String strnum = phnum.getText().toString();
                if (ueid == null) {
                    return;
                }
                if (strword == null || strword.isEmpty()) {
                    Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (strnum != null && !strnum.isEmpty()) {
                    Dialog dialog = Util.creatloaddialog(this, "获取账户信息...");
                    dialog.show();
                    // Keeping the returned request in the field lets onDestroy decide whether to
                    // cancel STRGETDATATAG.
                    strgetuserdata = CustomRequest.getdataByphnum(strnum, this, dialog, strword, ueid);

                    strgetuserdata.setTag(STRGETDATATAG);
                    HelperVolley.getInstance().getRequestQueue().add(strgetuserdata);
                } else {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Null until the first valid submit; onDestroy checks it before cancelling.
     */
    MyStringObjectRequest strgetuserdata;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ueid fetch is always cancelled by tag; the account request is cancelled only if one
        // was created.
        HelperVolley.getInstance().getRequestQueue().cancelAll(STRGETUEIDTAG);
        if (strgetuserdata != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll(STRGETDATATAG);
        }
    }
}
