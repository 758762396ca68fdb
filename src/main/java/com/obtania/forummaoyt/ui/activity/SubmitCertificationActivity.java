/*
 * Collects a certificate or ID number plus a photo and submits them as a qualification
 * certification, either for a company or for a person. The intent extras choose the mode, and they
 * can prefill the number and an image URL that is already on the server. A photo picked through
 * UtilPicture comes back in onActivityResult and is stored in uri. On submit, a non-empty number
 * leads to a confirmation dialog. If a new photo was picked, it is uploaded as multipart first and
 * the returned image URL is passed to uploadInfo; otherwise the prefilled URL goes straight to
 * uploadInfo. The shared loading dialog is shown before the network work starts and is dismissed
 * by the request callbacks.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilPicture;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证提交界面
 */
public class SubmitCertificationActivity extends ParentActivity {
    private ImageView backIv;
    private TextView titleTv;
    private EditText numberEt;
    private LinearLayout photoLayout;
    private SimpleDraweeView simpleDraweeView;
    private RelativeLayout addPhotoLayout;
    private Button submitBt;

    /**
     * Chooses the title and which query parameter names uploadInfo sends; any value other than "1"
     * or "2" keeps the layout's default title and adds neither parameter pair.
     */
    private String companyorperson = "";//企业：1，个人：2
    private String certificationCode;//证书编号或身份证
    private String certificationImgUrl;//证书照片或手持身份链接
    /**
     * Image picked in this session; when it is non-null it takes priority over certificationImgUrl
     * at submit time.
     */
    private Uri uri;
    /**
     * Captured when submit is clicked and read later by uploadInfo, which runs inside network
     * callbacks after the click has returned.
     */
    private String code;//输入的证书编号或身份证
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Loading dialog shared by the submit handler and every network callback, which dismiss it
     * when they finish.
     */
    private Dialog dialog;


    /**
     * findViews must run before initGetIntent, because initGetIntent writes the prefilled values
     * into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_certification);
        findViews();
        initGetIntent();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        numberEt = (EditText) findViewById(R.id.number);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        simpleDraweeView = (SimpleDraweeView) findViewById(R.id.simpledraweeview);
        addPhotoLayout = (RelativeLayout) findViewById(R.id.add_layout);
        submitBt = (Button) findViewById(R.id.submit_bt);
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        companyorperson = intent.getStringExtra("companyorperson");
        if (companyorperson.equals("1")) {
            titleTv.setText("公司资质认证");
        } else if (companyorperson.equals("2")) {
            titleTv.setText("个人资质认证");
        }
        //详细信息
        certificationCode = intent.getStringExtra("certificationCode");
        certificationImgUrl = intent.getStringExtra("certificationImgUrl");
        // Prefills an existing number and puts the cursor at its end, e.g. a 10-character code
        // gives selection 10.
        if (!TextUtils.isEmpty(certificationCode)) {
            numberEt.setText(certificationCode);
            numberEt.setSelection(certificationCode.length());
        }
        // An existing image replaces the add-photo placeholder; memory and disk caching are both
        // skipped, so a new image stored at the same URL is fetched again instead of showing a
        // stale copy.
        if (!TextUtils.isEmpty(certificationImgUrl)) {
            simpleDraweeView.setVisibility(View.VISIBLE);
            addPhotoLayout.setVisibility(View.GONE);
            Glide.with(this)
                    .load(Uri.parse(certificationImgUrl))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .crossFade()
                    .into(simpleDraweeView);
        }
    }

    private void initViews() {
        managerLodingDialog = ManagerLodingDialog.getInstance();

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitCertificationActivity.this.finish();
            }
        });

        // Both the preview area and the empty placeholder open the same picker; its result arrives
        // in onActivityResult.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilPicture.pictrueSelect(SubmitCertificationActivity.this);
            }
        });
        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilPicture.pictrueSelect(SubmitCertificationActivity.this);
            }
        });
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the photo is checked after the user confirms the
                // dialog.
                code = numberEt.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    // Only the submit callback does work; the close, cancel and ignore callbacks
                    // leave the form as it is.
                    new SimpleDialog(SubmitCertificationActivity.this, "请确认以上提供的企业/个人信息真实、有效，如因您的原因造成任何违规行为，需承担一切责任。", "确认", "取消", 8, 0, 0) {
                        @Override
                        public void dialogcloseimageclick() {

                        }

                        @Override
                        public void dialogsubmitclick() {
                            // Order of choice: a newly picked image is uploaded first and then
                            // submitted; failing that, the prefilled URL is submitted directly;
                            // with neither, only a toast is shown.
                            if (uri != null) {
                                //正在上传图片...
                                dialog = managerLodingDialog.createLoadingDialog(SubmitCertificationActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                //上传图片，得到图片地址
                                MultipartRequest multipartRequest = initMultipartRequestUploadImg(uri);
                                //给MultipartRequest设置Tag
                                multipartRequest.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
                                //设置超时时间
                                multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                                        10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                //加入请求队列
                                HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                            }else if (!TextUtils.isEmpty(certificationImgUrl)){
                                //正在上传图片...
                                dialog = managerLodingDialog.createLoadingDialog(SubmitCertificationActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                uploadInfo(certificationImgUrl);

                            } else {
                                Toast.makeText(SubmitCertificationActivity.this, "请选择上传的图片", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void dialogcancelclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }


                    };
                }else {
                    Toast.makeText(SubmitCertificationActivity.this, "请填写证书编号", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * 提交上传数据
     *
     * @param imgUrl 图片地址
     */
    private void uploadInfo(String imgUrl) {
        // Builds the submit URL from the cached user id and auth token; the code and image URL are
        // Uri.encode'd so characters such as & or / inside them cannot break the query string.
        String url = "https://api.forum.example/index.php?r=userProfile/QualityCertification" + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        // Company mode sends company_code and company_img; person mode sends the same values as
        // person_code and person_img.
        if (companyorperson.equals("1")) {
            url = url + "&verify_type=1&company_code=" + Uri.encode(code) + "&company_img=" + Uri.encode(imgUrl);
        } else if (companyorperson.equals("2")) {
            url = url + "&verify_type=2&person_code=" + Uri.encode(code) + "&person_img=" + Uri.encode(imgUrl);
        }
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Dismissed before parsing so the loading dialog closes on every outcome,
                // including bad JSON.
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A result of 1 means the submission was accepted; any other value shows the
                    // server's msg text.
                    if (1 == jsonObject.getInt("result")) {
                        //认证提交成功
                        setResult(RESULT_OK);
                        Toast.makeText(SubmitCertificationActivity.this, "认证审核提交成功", Toast.LENGTH_SHORT).show();
                        SubmitCertificationActivity.this.finish();
                    } else {
                        Toast.makeText(SubmitCertificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SubmitCertificationActivity.this, "认证审核提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(SubmitCertificationActivity.this, "网络连接错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }


    /**
     * 上传图片
     *
     * @param uri 图片地址
     * @return 上传请求
     */
    private MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        String url = "https://api.forum.example/index.php?r=userProfile/uploadQcImg";
        MultipartRequest multipartRequest = new MultipartRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        //上传图片接口
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Success needs result 1 and also data.original; a missing key falls
                            // through to the failure toast below.
                            if (1 == jsonObject.getInt("result")) {
                                if (jsonObject.has("data")) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                                    if (jsonObject1.has("original")) {
                                        String firstUrl = jsonObject1.getString("original");
                                        //上传信息(等到图片地址返回后，发布此请求)
                                        uploadInfo(firstUrl);
                                        // Returns without dismissing, because uploadInfo's own
                                        // callbacks close the dialog once the second request ends.
                                        return;
                                    }
                                }
                                dialog.dismiss();
                                Toast.makeText(SubmitCertificationActivity.this, "上传图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.dismiss();
                                Toast.makeText(SubmitCertificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            Toast.makeText(SubmitCertificationActivity.this, "上传图片失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(SubmitCertificationActivity.this, "网络连接错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
        MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
        // Form fields sent alongside the image part, using the same cached credentials as
        // uploadInfo.
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multiPartEntity.addStringPart("version", "2.0");
        Bitmap bitmap = null;
        try {
            // A read failure is only logged, leaving bitmap null so that the else branch below
            // handles it.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            // The bitmap is compressed with UtilPicture.comp before conversion to bytes; the bytes
            // go in part "file" with filename "img".
            bitmap = UtilPicture.comp(bitmap);
            byte[] bytes = UtilPicture.Bitmap2Bytes(bitmap);
            // 上传的图片类型设定为image/png
            multiPartEntity.addBinaryPart("file", "image/png", bytes, "img");
        } else {
            // Marks the request cancelled and closes the loading dialog when the picked image
            // can't be decoded.
            multipartRequest.cancel();
            dialog.dismiss();
            Toast.makeText(SubmitCertificationActivity.this, "读取图片失败，请重新选择", Toast.LENGTH_SHORT).show();
        }
        // 设置超时和重发机制
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return multipartRequest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 0 with RESULT_OK; a null result intent falls back to
        // UtilPicture.imageUri.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                uri = data.getData();
            } else {
                uri = UtilPicture.imageUri;
            }
            // A usable uri swaps the placeholder for a preview of the picked image.
            if (uri != null) {
                addPhotoLayout.setVisibility(View.GONE);
                simpleDraweeView.setVisibility(View.VISIBLE);
                simpleDraweeView.setImageURI(uri);
            } else {
                Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
