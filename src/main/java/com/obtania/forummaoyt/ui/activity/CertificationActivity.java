/*
 * Shows the user's qualification certification status and routes the user to submit or view
 * company or personal certification material. initViews fills the name and avatar from the cached
 * user and wires both rows. initData fetches the status and stores the codes, image URLs and
 * submit time in fields that the row click handlers read later. Each click branches on the shared
 * verifystatus: 4 opens the submit screen, 0 does nothing, and other values either show the stored
 * material or offer resubmission when that row's code or image is empty. Returning from either
 * child screen with RESULT_OK fetches the status again, and leaving through the back icon or back
 * key reports result code 124 to the caller.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends ParentActivity {

    private ImageView backIv;
    private CircleImageViewin photo;
    private TextView nickNameTv;
    private TextView certificationTv;
    private RelativeLayout companyLayout;
    private RelativeLayout personLaout;

    /**
     * Certification codes and image URLs for each side, plus the submit time, are written only by
     * the status response handler and only for keys present in data. A key missing from a later
     * response leaves the earlier value in place.
     */
    private String companyCertificationCode;
    private String companyCertificationImg;
    private String personCertificationCode;
    private String personCertificationImg;
    private String certificationSubmitTime;

    /**
     * One status is shared by both rows. It stays 0 until a response with verify_status arrives,
     * and 0 makes both row clicks do nothing, so taps before the first response have no effect.
     */
    private int verifystatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);
        findViews();
        initViews();
        initData();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        photo = (CircleImageViewin)findViewById(R.id.photo);
        nickNameTv = (TextView)findViewById(R.id.name);
        certificationTv = (TextView)findViewById(R.id.certification_tv);
        companyLayout = (RelativeLayout)findViewById(R.id.company_layout);
        personLaout = (RelativeLayout)findViewById(R.id.person_layout);
    }

    private void initViews(){
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 124 is returned to the caller whenever this screen is left through
                // the back icon or the back key.
                setResult(124);
                finish();
            }
        });
        // The User cached under "SETINGUSER" supplies the name and photo; if nothing is cached,
        // these views keep their layout defaults.
        User user = (User) LocalApplication.cache.getAsObject("SETINGUSER");
        if (user != null) {
            nickNameTv.setText(user.getEc_realname());
            // Memory and disk caching are both skipped, so the avatar is fetched fresh each time
            // even when the URL is unchanged.
            Glide.with(this).load(Uri.parse(user.getPhotourl())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(photo);

        }
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (4 == verifystatus){//企业审核状态为4(未认证)
                    // Request code 1000 marks the submit screen, and onActivityResult reloads the
                    // status on RESULT_OK. Empty code and image extras start the form blank, and
                    // "1" selects the company side.
                    Intent intent = new Intent(CertificationActivity.this,SubmitCertificationActivity.class);
                    intent.putExtra("companyorperson","1");
                    intent.putExtra("certificationCode","");
                    intent.putExtra("certificationImgUrl","");
                    startActivityForResult(intent,1000);
                }else if (0 == verifystatus){//什么都不做
                }else {//跳转到展示详情页面
                    // When status is neither 4 nor 0 but the company code or image is empty, there
                    // is nothing to display, so a confirmation dialog offers resubmission. With
                    // both values present, the details screen opens instead.
                    if (TextUtils.isEmpty(companyCertificationCode) || TextUtils.isEmpty(companyCertificationImg)){
                        // Of the dialog's four callbacks, only confirm acts: it reopens the submit
                        // screen with the same extras as the status-4 branch. Cancel, ignore and
                        // close do nothing.
                        new SimpleDialog(CertificationActivity.this,"您已经提交个人资质证明，是否重新提交认证审核！","确认","取消",8,0,0) {
                            @Override
                            public void dialogsubmitclick() {
                                Intent intent = new Intent(CertificationActivity.this,SubmitCertificationActivity.class);
                                intent.putExtra("companyorperson","1");
                                intent.putExtra("certificationCode","");
                                intent.putExtra("certificationImgUrl","");
                                startActivityForResult(intent,1000);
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
                    }else {
                        // Request code 100 marks the details screen; the shared submit time is
                        // passed alongside the stored company code and image URL.
                        Intent intent = new Intent(CertificationActivity.this,ShowCertificationActivity.class);
                        intent.putExtra("companyorperson","1");
                        intent.putExtra("certificationCode",companyCertificationCode);
                        intent.putExtra("certificationImgUrl",companyCertificationImg);
                        intent.putExtra("certificationSubmitTime",certificationSubmitTime);
                        startActivityForResult(intent,100);
                    }
                }
            }
        });
        personLaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (4 == verifystatus){//个人审核状态为4(未认证)
                    Intent intent = new Intent(CertificationActivity.this,SubmitCertificationActivity.class);
                    // Same flow as the company row, with "2" as the side selector and the personal
                    // code and image fields.
                    intent.putExtra("companyorperson","2");
                    intent.putExtra("certificationCode","");
                    intent.putExtra("certificationImgUrl","");
                    startActivityForResult(intent,1000);
                }else if (0 == verifystatus){//什么都不做
                }else {//跳转到展示详情页面
                    // The personal side is checked the same way: an empty personal code or image
                    // leads to the resubmission dialog, otherwise to the details screen.
                    if (TextUtils.isEmpty(personCertificationCode) || TextUtils.isEmpty(personCertificationImg)){
                        new SimpleDialog(CertificationActivity.this,"您已经提交公司资质证明，是否重新提交认证审核！","确认","取消",8,0,0) {
                            @Override
                            public void dialogsubmitclick() {
                                Intent intent = new Intent(CertificationActivity.this,SubmitCertificationActivity.class);
                                intent.putExtra("companyorperson","2");
                                intent.putExtra("certificationCode","");
                                intent.putExtra("certificationImgUrl","");
                                startActivityForResult(intent,1000);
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
                    }else {
                        Intent intent = new Intent(CertificationActivity.this,ShowCertificationActivity.class);
                        intent.putExtra("companyorperson","2");
                        intent.putExtra("certificationCode",personCertificationCode);
                        intent.putExtra("certificationImgUrl",personCertificationImg);
                        intent.putExtra("certificationSubmitTime",certificationSubmitTime);
                        startActivityForResult(intent,100);
                    }
                }
            }
        });
    }

    /**
     * 获取认证状态
     */
    private void initData() {
        // A User must be cached under "USER" when this runs, because getEc_uid is called on it
        // directly; the EC_AUTH3 value is read from the same cache.
        String url = "https://api.forum.example/index.php?r=userProfile/QualityCertificationInfo&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3");

        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only result 1 is handled here; any other result produces no feedback and
                    // changes no field.
                    int result = jsonObject.getInt("result");
                    if (1 == result) {
                        if (jsonObject.has("data")){
                            JSONObject object = jsonObject.getJSONObject("data");
                            String newtext = "";
                            // The label is built as HTML: 1 is grey "certified", 2 is amber "under
                            // review", 3 is red "rejected" and 4 is red "not certified", each with
                            // a trailing space. Any other value leaves newtext empty, which clears
                            // the label; for example, verify_status 2 renders only the amber text.
                            if (object.has("verify_status")) {
                                verifystatus = object.getInt("verify_status");
                                if (1 == verifystatus){
                                    newtext += "<font color='#333333'>已认证 </font>";
                                }else if (2 == verifystatus){
                                    newtext += "<font color='#FFA800'>审核中 </font>";
                                }else if (3 == verifystatus){
                                    newtext += "<font color='#FF0000'>已拒绝 </font>";
                                }else if (4 == verifystatus){
                                    newtext += "<font color='#FF0000'>未认证 </font>";
                                }
                                certificationTv.setText(Html.fromHtml(newtext));
                            }
                            // Each field is overwritten only when its key exists, so a reload
                            // keeps earlier values for keys the server omits.
                            if (object.has("company_certification_code")) {
                                companyCertificationCode = object.getString("company_certification_code");
                            }
                            if (object.has("company_certification_img")) {
                                companyCertificationImg = object.getString("company_certification_img");
                            }
                            if (object.has("person_certification_code")) {
                                personCertificationCode = object.getString("person_certification_code");
                            }
                            if (object.has("person_certification_img")) {
                                personCertificationImg = object.getString("person_certification_img");
                            }
                            if (object.has("certification_submit_time")) {
                                certificationSubmitTime = object.getString("certification_submit_time");
                            }
                        }else {
                            // A result of 1 without a data object shows the server's "msg" text
                            // instead.
                            Toast.makeText(CertificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network failure leaves the previous status, label and fields in place.
                Toast.makeText(CertificationActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens trigger the same reload on RESULT_OK; any other result code, or an
        // unknown request code, leaves the page untouched.
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK) {
                    initData();
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    initData();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉返回事件按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Result code 124 is set before finishing, so the caller gets the same code as with
            // the back icon; the key event is then passed on to the superclass.
            setResult(124);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
