package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.dialog.CommonDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilRsa;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends ParentActivity{

    private final static String SHAREDPREFERENCES_NAME = "first_pref";
    boolean isFirstIn;
    private final static long SPLASH_DELAY_MILLIS = 2000;
    private final static int GO_HOME = 1;
    private final static int GO_GUIDE = 2;
    private boolean flag = false;
    private String notifyType;
    private String notifyId;
    private String notifySubId;
    private String new_inquiry_id;
    private SharedPreferences preferences;
    private boolean ismack;
    private String tid;
    private String pid;
    private String page;
    private String  iid;
    private int lable ;
    //新的音视频
    public String name;
    private int flagvodice ;
    private int appid;
    private boolean videoEnable;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        UtilLog.i("welcome",getIntent().toString());
        //要接受的参数
        flag = getIntent().getBooleanExtra("IMNOTIFY", false);
        notifyType = getIntent().getStringExtra("notifytype");
        notifyId = getIntent().getStringExtra("notifyid");
        notifySubId = getIntent().getStringExtra("notifysubid");
        new_inquiry_id = getIntent().getStringExtra("new_inquiry_id");
        tid = getIntent().getStringExtra("TID");
        pid = getIntent().getStringExtra("pid");
        page = getIntent().getStringExtra("page");
        iid = getIntent().getStringExtra("IID");
        lable = getIntent().getIntExtra("lable",1);
        Intent intent = getIntent();
        if (intent.hasExtra("typevodice")) {
            typevodice = intent.getStringExtra("typevodice");
            if (typevodice.equals("typevodice")) {
                isMe = intent.getBooleanExtra("isme", false);
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                roomId = intent.getIntExtra("roomId",0);
                sessionType = intent.getIntExtra("sessiontype", 1);
                name = intent.getStringExtra("name");
                videoEnable = intent.getBooleanExtra("videoEnable",false);
                appid = intent.getIntExtra("appid",0);
            } else if (typevodice.equals("typetext")) {
                toId = intent.getIntExtra("toid", 0);
                eventId = intent.getIntExtra("eventId", 0);
                name = intent.getStringExtra("name");
                appid = intent.getIntExtra("appid",0);
                sessionType = intent.getIntExtra("sessiontype", 1);
            }
        }

        preferences =getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);

        ismack = preferences.getBoolean("ismack",true);

        if(ismack){
            initDialog();
        }else{
            initWelcome();

        }

    }

    private void initDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnClickBottomListener(new CommonDialog.OnClickBottomListener()

        {
            @Override
            public void onClickText1() {
                Intent intent = new Intent(WelcomeActivity.this,PrivateActivity.class);
                intent.putExtra("lable","服务协议");
                intent.putExtra("address","http://uc.vendor.example/index.php?r=uc/agreement");
                startActivity(intent);
            }

            @Override
            public void onClickText2() {
                Intent intent = new Intent(WelcomeActivity.this,PrivateActivity.class);
                intent.putExtra("lable","隐私政策");
                intent.putExtra("address","https://www.vendor.example/privacy.html");
                startActivity(intent);

            }

            @Override
            public void onPositiveClick() {
                //同意
                dialog.dismiss();
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("ismack", false);
                edit.apply();
                initWelcome();

            }

            @Override
            public void onNegtiveClick() {
                //拒绝
                dialog.dismiss();
                finish();

            }
        }).show();
    }

    private void initWelcome() {
        //判断是否存在token
        goHome();
    }

    private String typevodice="";
    private int toId;
    private int roomId;
    private int sessionType = 1;
    private int eventId = 0;
    private boolean isMe = false;
    private String biaozhi="";

    private void goHome() {
        if (!TextUtils.isEmpty(LocalApplication.cache.getAsString("EC_AUTH3"))) {
            //已登录，验证状态
            checkStatus();
        } else {
            //未登录，跳转到首页
            Intent mainIntent = new Intent(WelcomeActivity.this,
                    MainActivity.class);
            startActivity(mainIntent);
            finish();
        }

    }
    /**
     * 验证当前登录状态
     * */
    private void checkStatus() {
        int nowTime = Util.getCurrentTime();
        String overdueTime = LocalApplication.cache.getAsString(StringUtil.CACHEEXPIRETIME);
        if(TextUtils.isEmpty(overdueTime)||nowTime>=Integer.valueOf(overdueTime)){
            //token已过期或无过期时间，重新登录获取新token
            reLogin();
        }else {
            if(TextUtils.isEmpty(LocalApplication.cache.getAsString("maoytBase"))){
                //当前登录状态正常，先获取token，成功后跳转主页
                initMaoyt();
            }else {
                //当前登录状态正常，token已存在直接跳转主页
                goMain();
            }
        }
    }

    /**
     * 用保存的用户名和密码重新登录
     * */
    private void reLogin(){
        MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(Request.Method.POST, "https://api.bbs.vendor.example/index.php?r=user/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.has("data")&&!"[]".equals(jsonObject.get("data").toString())) {
                        JSONObject data = new JSONObject(jsonObject.get("data").toString());
                        User user = new User();
                        if(data.has("ec_auth3")) {
                            user.setEc_auth3(data.get("ec_auth3").toString());
                            LocalApplication.cache.put("EC_AUTH3", data.get("ec_auth3").toString());
                        }
                        if(data.has("ec_username"))
                            user.setEc_username(data.get("ec_username").toString());
                        if(data.has("ec_uid"))
                            user.setEc_uid(data.get("ec_uid").toString());
                        LocalApplication.cache.put("USER", user);
                    }
                    if (jsonObject.has("uc_cookie")) {
                        LocalApplication.cache.put("UC_COOKIE", jsonObject.get("uc_cookie").toString().replace("&", ";"));
                    }
                    if (jsonObject.has("result")) {
                        String result = jsonObject.getString("result");
                        if ("1".equals(result)) {
                            //重登成功，获取token，成功后跳转主页
                            initMaoyt();
                        } else {
                            goLogin();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    goLogin();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                goLogin();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginUsername", LocalApplication.cache.getAsString("yonghu"));
                params.put("password", UtilRsa.encryptByPublic(LocalApplication.cache.getAsString("mima")));
                params.put("version", "2.0");
                return params;
            }
        };
        HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);
    }

    private void goLogin(){
        Intent intent = new Intent(WelcomeActivity.this,ActivityLogin.class);
        startActivity(intent);
        finish();
    }
    public void goMain(){
        if(!TextUtils.isEmpty(typevodice)) {
            if(typevodice.equals("typevodice")){
                biaozhi="";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("typevodice",typevodice);
                intent.putExtra("isme",isMe);
                intent.putExtra("toid",toId);
                intent.putExtra("eventId",eventId);
                intent.putExtra("roomId",roomId);
                intent.putExtra("sessiontype",sessionType);
                intent.putExtra("name",name);
                intent.putExtra("videoEnable",videoEnable);
                intent.putExtra("appid",appid);
                startActivity(intent);
                finish();
                return;
            }else if(typevodice.equals("typetext")){
                biaozhi="";
                Intent intent  = new Intent(WelcomeActivity.this,MainActivity.class);
                intent.putExtra("typevodice",typevodice);
                intent.putExtra("toid",toId);
                intent.putExtra("eventId",eventId);
                intent.putExtra("name",name);
                intent.putExtra("appid",appid);
                intent.putExtra("sessiontype",sessionType);
                startActivity(intent);
                finish();
                return;
            }
        }
        //用于推送
        if (!TextUtils.isEmpty(notifyType)) {
            if ("1".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("fid",notifyId);
                intent.putExtra("notifySubId",notifySubId);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            } else if ("2".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            } else if ("3".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("fid",notifyId);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            } else if ("4".equals(notifyType)) {
                biaozhi="";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("index",4);
                startActivity(intent);
                finish();
            } else if ("5".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            } else if ("6".equals(notifyType)) {
                biaozhi="";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("index",1);
                startActivity(intent);
                finish();
            } else if ("7".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            }  else if ("100".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("notifyType",notifyType);
                startActivity(intent);
                finish();
            } else if ("101".equals(notifyType)) {
                biaozhi="1";
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra("notifyType",notifyType);
                intent.putExtra("id",new_inquiry_id);
                startActivity(intent);
                finish();
            } else {
                biaozhi="";
                Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        } else if(!TextUtils.isEmpty(tid)) {
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            intent.putExtra("page",page);
            intent.putExtra("TID",tid);
            intent.putExtra("pid",pid);
            startActivity(intent);
            finish();

        }else if(!TextUtils.isEmpty(iid)){
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            intent.putExtra("IID",iid);
            intent.putExtra("lable",lable);
            intent.putExtra("isPush","1");
            startActivity(intent);
            finish();
        }else {
            biaozhi="";
            Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    private void goGuide() {
        Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
        startActivity(intent);
        finish();

    }

    // Handler: 两种消息都走goHome
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goHome();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initMaoyt(){
        if(LocalApplication.cache.getAsObject("USER") == null) {
            goLogin();
            return;
        }
        MyStringObjectRequest requestMaoyt = new MyStringObjectRequest("https://api.bbs.vendor.example/index.php?r=userInfo/GetWzUserInfo&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LocalApplication.cache.put("maoytBase", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getInt("result") == 1){
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        LocalApplication.cache.put(USERTOKEN, jsonData.getString("token"));
                        getMaoytData();
                    }else {
                        goMain();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    goLogin();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                goLogin();
            }
        });
        requestMaoyt.setTag("GETMAOYTTOKEN");
        HelperVolley.getInstance().getRequestQueue().add(requestMaoyt);
    }

    /**
     * 帖子主页数据
     */
    private void getMaoytData() {
        if(TextUtils.isEmpty(LocalApplication.cache.getAsString(USERTOKEN))) {
            goLogin();
            return;
        }
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.INDEXURL+"&token="+LocalApplication.cache.getAsString(USERTOKEN),null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LocalApplication.cache.put("MAINPAGEOBJECT", response);
                try {
                    if (response.getInt("result") == 0) {
                        if(response.has("data")){
                            JSONObject jsonObject= response.getJSONObject("data");
                            if(jsonObject.has("user")){
                                JSONObject jsonObject1 = new JSONObject(jsonObject.get("user").toString());
                                LocalApplication.cache.put("WEBIM",jsonObject1.get("webim").toString());
                                LocalApplication.cache.put("USERINFO",jsonObject1);
                            }

                            goMain();
                        } else {
                            goLogin();
                        }
                    } else {
                        goLogin();
                    }
                }catch (Exception e){
                    goLogin();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                goLogin();
            }
        });
        jsonObjectRequest.setTag("main");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

}
