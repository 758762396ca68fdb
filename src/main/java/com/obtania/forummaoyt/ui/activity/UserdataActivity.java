/*
 * A profile settings screen that loads the signed-in user's account and profile data from the
 * server, shows it in bound views, and opens an editor screen for each field. onCreate inflates
 * the layout, binds views, sends the account request and the profile request, then wires click
 * handlers and looks up the device location. The network callbacks fill shared fields (email,
 * emailEnable, mobile, mobileEnable, userModify, qq, cname, zname, tel, street) that the click
 * handlers read later, so a tap before a response arrives sees the defaults. onActivityResult ties
 * editors back in: request code 1 reloads the profile, 1000 reruns initdata, and 0 uploads a
 * picked image as the avatar.
 */
package com.obtania.forummaoyt.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.util.LocationUtils;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserdataActivity extends ParentActivity {
    /**
     * localcity holds element 1 of the LocationUtils result and local joins elements 0 and 1 with
     * a slash, so {"A","B"} gives localcity "B" and local "A/B"; localcity stays null until the
     * lookup succeeds.
     */
    private String localcity, local;
    /**
     * This queue is used only for the account request; the other requests fetch the same
     * HelperVolley queue again at the point of use.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before ButterKnife.bind, because bind looks up every @Bind id in
        // the inflated layout and the listeners in addlistener use those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdata);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        ButterKnife.bind(this);
        // initdata only queues requests; the responses arrive later on the main thread, after
        // addlistener has attached the handlers.
        initdata();
        addlistener();
        getGPSAddress();
    }


    // 处理权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requestPermissions call in getGPSAddress; it is separate from
            // request code 1 in onActivityResult, which arrives through a different callback.
            case 1:
                // Only the first result (fine location) is checked; an empty grantResults array,
                // as when the request is interrupted, falls to the denied branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 成功获取

                    String[] cnBylocation = LocationUtils.getCNBylocation(UserdataActivity.this);



                    localcity = cnBylocation[1];
                    local = cnBylocation[0] + "/" + cnBylocation[1];

                } else { // Permission Denied,permission is denied
                    // On denial only local is cleared; localcity keeps its earlier value, null
                    // unless a lookup succeeded before.
                    local = "";
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getGPSAddress() {
        int fineLocation = ContextCompat.checkSelfPermission(UserdataActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(UserdataActivity.this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse location must be granted to read the location right away; if either
        // is missing, both are requested and the answer comes back in onRequestPermissionsResult.
        if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {// 已经获取到权限
            String[] cnBylocation = LocationUtils.getCNBylocation(UserdataActivity.this);
            localcity = cnBylocation[1];
            local = cnBylocation[0] + "/" + cnBylocation[1];
        } else {// 没有权限
            ActivityCompat.requestPermissions(UserdataActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
    }

    @Bind(R.id.re1)
    RelativeLayout re1;
    @Bind(R.id.re4)
    RelativeLayout re4;
    /**
     * These fields start empty so editors opened before the profile loads get "" as content;
     * mobileEnable starts at 2, which every check treats like any value other than 1, meaning an
     * unverified phone.
     */
    private String mobile = "", cname = "", zname = "", tel = "", street = "", qq = "";
    private int mobileEnable = 2;


    @Bind(R.id.wmyIv)
    ImageView wmyIv;
    @Bind(R.id.photo)
    CircleImageViewin photo;
    @Bind(R.id.mobileLayout)
    RelativeLayout mobileLayout;
    @Bind(R.id.emailLayout)
    RelativeLayout emailLayout;
    @Bind(R.id.alterPasswordLayout)
    RelativeLayout alterPasswordLayout;
    @Bind(R.id.qqLayout)
    RelativeLayout qqLayout;
    @Bind(R.id.back)
    RelativeLayout back;
    @Bind(R.id.cnameLayout)
    RelativeLayout cnameLayout;
    @Bind(R.id.telLayout)
    RelativeLayout telLayout;
    @Bind(R.id.addressLayout)
    RelativeLayout addressLayout;
    @Bind(R.id.companynameLayout)
    RelativeLayout companynameLayout;


    @Bind(R.id.accountLayout)
    RelativeLayout accountLayout;
    /**
     * emailEnable starts as "" so it fails the "1" checks until the account response sets it, and
     * userModify starts as "0" so the account row stays clickable by default.
     */
    private String email = "", emailEnable = "", inquiryMail, inquiryMailPassword, userModify = "0";
    @Bind(R.id.accountTv)
    TextView accountTv;
    @Bind(R.id.emali)
    TextView emali;
    TextView text3;
    @Bind(R.id.mobileTv)
    TextView mobileTv;
    @Bind(R.id.qqTv)
    TextView qqTv;
    TextView name;
    @Bind(R.id.nameTv)
    TextView nameTv;
    @Bind(R.id.telTv)
    TextView telTv;
    @Bind(R.id.addressTv)
    TextView addressTv;
    @Bind(R.id.companynameTv)
    TextView companynameTv;
    @Bind(R.id.sex)
    TextView sex;


    /**
     * Assigned in initdata and used by the avatar upload callbacks, which can only run after
     * onCreate has called initdata.
     */
    ManagerToast managerToast;


    /**
     * Each row opens its editor with the current field value; rows whose editor changes profile
     * data use request code 1 so that onActivityResult reloads the profile when the editor returns
     * RESULT_OK.
     */
    private void addlistener() {
        emailLayout.setOnClickListener(new OnClickListener() {
            //跳转到绑定邮箱界面
            @Override
            public void onClick(View v) {
                // emailEnable "1" picks ApplyBindEmailActivity, any other value picks
                // BindEmailActivity; both receive the email last read from the account response.
                if (emailEnable.equals("1")) {
                    Intent intent = new Intent(UserdataActivity.this, ApplyBindEmailActivity.class);
                    intent.putExtra("email", email);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(UserdataActivity.this, BindEmailActivity.class);
                    intent.putExtra("email", email);
                    startActivity(intent);
                }
            }
        });
        accountLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When userModify is "1" the tap does nothing; otherwise the editor gets the
                // stored inquiry mail password, and its return under code 1000 makes
                // onActivityResult rerun initdata.
                if (!userModify.equals("1")) {
                    //跳转到修改交易邮箱的界面
                    Intent intent = new Intent(UserdataActivity.this, AlterTradeEmailActivity.class);
                    intent.putExtra("inquiryMailPassword", inquiryMailPassword);
                    startActivityForResult(intent, 1000);
                }
            }


        });
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result 124 is set before onBackPressed finishes the screen, so the caller
                // receives it.
                setResult(124);
                onBackPressed();
            }
        });
        re1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen image comes back through onActivityResult, whose case 0 uploads it.
                UtilPicture.pictrueSelect(UserdataActivity.this);
            }
        });

        re4.setOnClickListener(new OnClickListener() {
            //跳转到修改性别界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, UpdateGenderActivity.class);
                // Request code 1, so a RESULT_OK from the gender editor triggers a profile reload
                // that rewrites the sex view.
                startActivityForResult(intent, 1);
            }
        });
        // The nickname, signature and region editors: they read what this screen keeps
        // (SETINGUSER, localcity) and answer RESULT_OK like the other editors of request 1.
        findViewById(R.id.nicknameLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(UserdataActivity.this, UpdateNicenameActivity.class), 1);
            }
        });
        findViewById(R.id.signLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, UpdateSignActivity.class);
                // SETINGUSER is written by the profile response; before that response arrives the
                // lookup is null and the editor gets an empty string.
                User setingUser = (User) LocalApplication.cache.getAsObject("SETINGUSER");
                intent.putExtra("text", setingUser != null ? setingUser.getSightml() : "");
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.areaLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierProvinceActivity.class);
                // localcity is null here when the location was never resolved.
                intent.putExtra("localcity", localcity);
                startActivityForResult(intent, 1);
            }
        });
        mobileLayout.setOnClickListener(new OnClickListener() {
            //跳转到手机认证界面
            @Override
            public void onClick(View v) {
                // mobileEnable 1 (a verified phone) opens BindingMobileActivity1; any other value,
                // including the default 2, opens BindingMobileActivity3.
                if (1 == mobileEnable) {
                    Intent intent = new Intent(UserdataActivity.this, BindingMobileActivity1.class);
                    intent.putExtra("mobile", mobile);
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(UserdataActivity.this, BindingMobileActivity3.class);
                    intent.putExtra("mobile", mobile);
                    startActivityForResult(intent, 1);
                }
            }
        });

        qqLayout.setOnClickListener(new OnClickListener() {
            //跳转到修改QQ界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierInfoActivity.class);
                intent.putExtra("content", qq);
                // The five rows qq, company name, real name, tel and address all reuse
                // ModifierInfoActivity and differ only in content and flag: 5 for qq, 9 for cname,
                // 8 for zname, 6 for tel and 2 for street.
                intent.putExtra("flag", 5);
                startActivityForResult(intent, 1);
            }
        });
        companynameLayout.setOnClickListener(new OnClickListener() {
            //跳转到修改公司名称界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierInfoActivity.class);
                intent.putExtra("content", cname);
                intent.putExtra("flag", 9);
                startActivityForResult(intent, 1);
            }
        });
        cnameLayout.setOnClickListener(new OnClickListener() {
            //跳转到修改真实姓名界面

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierInfoActivity.class);
                intent.putExtra("content", zname);
                intent.putExtra("flag", 8);
                startActivityForResult(intent, 1);
            }
        });
        telLayout.setOnClickListener(new OnClickListener() {
            //跳转到修改固定电话界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierInfoActivity.class);
                intent.putExtra("content", tel);
                intent.putExtra("flag", 6);
                startActivityForResult(intent, 1);
            }
        });
        addressLayout.setOnClickListener(new OnClickListener() {
            //跳转到修改联系地址界面
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserdataActivity.this, ModifierInfoActivity.class);
                intent.putExtra("content", street);
                intent.putExtra("flag", 2);
                startActivityForResult(intent, 1);
            }
        });
        alterPasswordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password route is chosen in order: a verified phone wins; otherwise a bound
                // email (emailEnable "1") is used; with neither, a dialog asks the user to bind
                // one first.
                if (1 == mobileEnable) {//手机验证修改交易邮箱密码&&修改电子邮箱密码
                    Intent intent = new Intent(UserdataActivity.this, AlterPasswordByTelActivity.class);
                    //跳转时，一些必须信息
                    intent.putExtra("email", email);
                    intent.putExtra("emailEnable", emailEnable);
                    intent.putExtra("mobileEnable", String.valueOf(mobileEnable));
                    intent.putExtra("phone", mobile);
                    startActivity(intent);
                } else {
                    if (emailEnable.equals("1")) {//手机未绑定，邮箱绑定了
                        Intent intent = new Intent(UserdataActivity.this, AlterPasswordByEmailActivity.class);
                        //跳转时，一些必须信息
                        intent.putExtra("email", email);
                        intent.putExtra("emailEnable", emailEnable);
                        intent.putExtra("mobileEnable", String.valueOf(mobileEnable));
                        intent.putExtra("phone", mobile);
                        startActivity(intent);
                    } else {//手机没有绑定&&电子邮箱没有绑定

                        // Both dialog buttons only dismiss it, so this branch never leaves the
                        // screen.
                        final CustomDialog customDialog = new CustomDialog(UserdataActivity.this, R.style.DialogTheme,
                                "请先绑定邮箱或者手机，才能修改密码", "", "确定");
                        customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                            @Override
                            public void onNoClick() {
                                customDialog.dismiss();
                            }
                        });
                        customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                            @Override
                            public void onYesOnclick() {
                                customDialog.dismiss();
                            }
                        });
                        customDialog.show();
                    }
                }
            }
        });

    }

    /**
     * Sends two independent requests: the account request, which fills the inquiry mail, email and
     * binding state, and the profile request, which fills the displayed profile. Rerunning it, as
     * result code 1000 does, repeats both.
     */
    private void initdata() {
        //获取交易邮箱和邮箱绑定信息
        String url = StringUtil.ACCOUNT_INDEX;
        final MyJsonObjectRequest request = new MyJsonObjectRequest(url, null,new
                Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // The raw account JSON is cached under UC_USER_DETAIL before any field
                            // is parsed, so the cache is updated even if parsing later fails.
                            LocalApplication.cache.put("UC_USER_DETAIL", jsonObject.toString());
                            if (jsonObject.has("wmy")) {
                                JSONObject wmy = jsonObject.getJSONObject("wmy");
                                if (wmy.has("inquiry_mail_user")) {
                                    inquiryMail = wmy.getString("inquiry_mail_user");
                                    // user_modify is read only when the inquiry mail is non-empty;
                                    // otherwise userModify keeps its current value, "0" at first
                                    // or whatever an earlier run set.
                                    if (!TextUtils.isEmpty(inquiryMail)) {
                                        accountTv.setText(inquiryMail + "@tradmail.example");

                                        if (wmy.has("user_modify"))
                                            userModify = wmy.getString("user_modify");
                                    }
                                }

                                // The wmyIv view is hidden exactly when userModify is "1", the
                                // same condition under which the account row ignores taps.
                                if(userModify.equals("1")){
                                    wmyIv.setVisibility(View.GONE);
                                }else {
                                    wmyIv.setVisibility(View.VISIBLE);
                                }

                                if (wmy.has("inquiry_mail_password")) {
                                    inquiryMailPassword = wmy.getString("inquiry_mail_password");
                                }
                            }

                            if (jsonObject.has("user")) {
                                JSONObject user = jsonObject.getJSONObject("user");
                                if (user.has("email")) {
                                    email = user.getString("email");
                                    emali.setText(email);
                                }

                                if (user.has("email_enable"))
                                    emailEnable = user.getString("email_enable");
                            }
                        } catch (JSONException e) {
                            // A JSON error is swallowed; fields parsed before it keep their new
                            // values and the rest keep their old ones.
                            e.getMessage();
                        }
                    }
                },new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(UserdataActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
        // The cached UC_COOKIE is attached before the request is queued, since Volley may send it
        // as soon as it is added.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getAccount");
        requestQueue.add(request);

        //获取用户资料
        managerToast = ManagerToast.getInstance();
        MyStringObjectRequest stringRequestForUser = getStringRequestForUser();
        stringRequestForUser.setTag("FRAGMENTSETTINGSTRINGREQUEST");
        // DefaultRetryPolicy(10000, 0, 1.0f) gives a 10-second timeout with no retries, so one
        // timeout goes straight to the error toast.
        stringRequestForUser.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        HelperVolley.getInstance().getRequestQueue().add(stringRequestForUser);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the same result 124 as the back row before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(124);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0, 1 and 1000 come from this screen's own requests; any other code is ignored.
        switch (requestCode) {
            case 0:
                // 上传选择的图片
                if (resultCode == RESULT_OK) {
                    // When the result carries no Intent, the URI saved in UtilPicture.imageUri is
                    // used instead; a null URI from both sources skips the upload.
                    Uri uri;
                    if (data != null) {
                        uri = data.getData();
                    } else {
                        uri = UtilPicture.imageUri;
                    }

                    if (uri != null) {
                        MultipartRequest multipartRequest = initMultipartRequestUploadImg(uri);
                        multipartRequest.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
                        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                    }
                }
                break;
            case 1:
                // Only RESULT_OK reloads the profile, so an editor closed without saving leaves
                // the views unchanged.
                if (resultCode == RESULT_OK) {
                    MyStringObjectRequest stringRequestForUser = getStringRequestForUser();
                    stringRequestForUser.setTag("FRAGMENTSETTINGSTRINGREQUEST");
                    stringRequestForUser.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                    HelperVolley.getInstance().getRequestQueue().add(stringRequestForUser);
                }
                break;
            case 1000:
                //刷新交易邮箱密码
                initdata();
                break;
            default:
                break;
        }
    }

    /**
     * 上传用户图像
     *
     */
    public MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        // The server reply counts as success only when it is exactly the string "1". Success posts
        // IMAGE_UPLOAD_SUCESS on the default EventBus, shows a toast and reloads the profile,
        // which fetches the new icon; any other reply shows the failure toast.
        MultipartRequest multipartRequest = new MultipartRequest("https://api.forum.example/index.php?r=userProfile/setAvatar", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UtilLog.e("~~~~~~~~~~~~~~~~~~上传图片：response:" + response);
                if ("1".equals(response)) {
                    EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);
                    managerToast.getCustomToast("上传成功！").show();
                    MyStringObjectRequest stringRequestForUser = getStringRequestForUser();
                    stringRequestForUser.setTag("FRAGMENTSETTINGSTRINGREQUEST");
                    stringRequestForUser.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                    HelperVolley.getInstance().getRequestQueue().add(stringRequestForUser);
                } else {
                    managerToast.getCustomToast("上传失败！").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
        // The form carries the cached EC_AUTH3 token, the ec_uid of the cached USER object and a
        // fixed version "2.0" beside the image.
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multiPartEntity.addStringPart("version", "2.0");
        Bitmap bitmap = null;
        try {
            // The full image is read through the content resolver, then passed through
            // UtilPicture.comp and Bitmap2Bytes and added as the part "file" with type image/png
            // and filename imagename.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture.comp(bitmap)), "imagename");
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));

        return multipartRequest;
    }

    /**
     * Builds, but does not queue, a GET request whose query carries EC_AUTH3 and the cached user's
     * ec_uid; callers set the tag and retry policy and queue it. The response is used only when
     * result is 1 and a data object is present: the listener fills a User, caches it as SETINGUSER
     * and updates the text views and the shared fields used by the editors.
     */
    public MyStringObjectRequest getStringRequestForUser() {
        return new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/profile"
                + "&ec_auth3=" + LocalApplication.cache
                .getAsString("EC_AUTH3") + "&ec_uid=" + ((User)
                LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("result")) {
                        int result = obj.getInt("result");

                        if (1 == result) {
                            if (obj.has("data")) {
                                JSONObject json = obj.getJSONObject("data");
                                User user = new User();

                                if (json.has("email")) {
                                    String email = json.getString("email");
                                    user.setEmail(email);
                                }

                                if (json.has("gender")) {
                                    String gender = json.getString("gender");
                                    // Gender "1" shows male and "2" female; any other value,
                                    // including an empty string, shows the undisclosed label.
                                    if("1".equals(gender)){
                                        sex.setText("男");
                                    }else if("2".equals(gender)){
                                        sex.setText("女");
                                    }else{
                                        sex.setText("保密");
                                    }
                                    user.setGender(gender);
                                }

                                if (json.has("realname")) {
                                    String ec_realname = json.getString("realname");
                                    user.setEc_realname(ec_realname);
                                }
                                if (json.has("sightml")) {
                                    user.setSightml(json.getString("sightml"));
                                }

                                if (json.has("member_icon")) {
                                    String photourl = json.getString("member_icon");
                                    user.setPhotourl(photourl);
                                    // Both Glide caches are bypassed, so each profile reload
                                    // downloads the icon again; after an avatar upload the new
                                    // picture shows even if its URL is unchanged.
                                    Glide.with(UserdataActivity.this.getApplicationContext()).load(Uri.parse(json.getString("member_icon"))).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(photo);
                                }

                                // SETINGUSER is cached before the contact fields are read, and the
                                // User object holds only email, gender, realname, sightml and the
                                // photo URL.
                                LocalApplication.cache.put("SETINGUSER", user);
                                if (json.has("mobile")) {
                                    mobile = json.getString("mobile");
                                    if (json.has("mobile_enable")) {
                                        mobileEnable = json.getInt("mobile_enable");
                                        // mobile_enable 1 shows the number plainly; otherwise a
                                        // non-empty number is followed by a red unverified mark
                                        // built with Html.fromHtml, so "123" becomes
                                        // "123(unverified)", and an empty number shows the unbound
                                        // label.
                                        if (1 == mobileEnable) {
                                            mobileTv.setText(mobile);
                                        } else {
                                            if (!TextUtils.isEmpty(mobile)) {
                                                String src = mobile + "(<font color='" + "#FF0000" + "'>" + "未验证 " + "</font>)";
                                                mobileTv.setText(Html.fromHtml(src));
                                            } else {
                                                mobileTv.setText("未绑定");
                                            }
                                        }
                                    }
                                }
                                // Each of the following optional fields is stored for its editor
                                // row and shown as-is, or as the "not filled" placeholder when
                                // empty; an absent key leaves both the field and the view
                                // untouched.
                                if (json.has("qq")) {
                                    qq = json.getString("qq");
                                    if (!TextUtils.isEmpty(qq)) {
                                        qqTv.setText(qq);
                                    } else {
                                        qqTv.setText("未填写");
                                    }
                                }
                                if (json.has("cname")) {
                                    cname = json.getString("cname");
                                    if (!TextUtils.isEmpty(cname)) {
                                        companynameTv.setText(cname);
                                    } else {
                                        companynameTv.setText("未填写");
                                    }
                                }
                                if (json.has("name")) {
                                    zname = json.getString("name");
                                    if (!TextUtils.isEmpty(zname)) {
                                        nameTv.setText(zname);
                                    } else {
                                        nameTv.setText("未填写");
                                    }
                                }
                                if (json.has("tel")) {
                                    tel = json.getString("tel");
                                    if (!TextUtils.isEmpty(tel)) {
                                        telTv.setText(tel);
                                    } else {
                                        telTv.setText("未填写");
                                    }
                                }
                                if (json.has("street")) {
                                    street = json.getString("street");
                                    if (!TextUtils.isEmpty(street)) {
                                        addressTv.setText(street);
                                    } else {
                                        addressTv.setText("未填写");
                                    }
                                }

                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; views and fields updated before the error
                    // keep their new values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UserdataActivity.this, "网络访问失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 上传定位城市信息
     */
    private void getCityInfo(String localltem) {
        // The city is URL-encoded so names with spaces or non-ASCII characters survive in the
        // query; ec_uid and ec_auth3 come from the same cache as the other requests.
        String urlString = "https://api.forum.example/index.php?r=userProfile/GetCityInfoByApp" + "&ec_uid=" +
                (((User) LocalApplication.cache.getAsObject("USER"))).
                        getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&city=" + URLEncoder.encode(localltem);
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a result of 1 is logged; other results, parse errors and network errors
                    // produce no message.
                    if (1 == jsonObject.getInt("result")) {
                        UtilLog.e("定位城市上传成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }
}
