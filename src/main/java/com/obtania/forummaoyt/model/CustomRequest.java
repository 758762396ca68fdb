/*
 * Builds and sends the Volley requests for account flows: password login, phone registration,
 * phone and SMS-code checks, account lookup by phone, password reset, signature fetch and
 * device-token upload. Login is a chain. The login response fills the shared static cache with the
 * user, auth token and cookie. It then triggers the account-detail fetch, the device upload and a
 * user-info request, and the token from that request gates a final index request that opens the
 * main screen. Most builders return an unsent request that the caller must add to a queue, while
 * the private helpers and uploadDeviceInfo enqueue their own. Later steps read the "USER" and
 * "EC_AUTH3" cache entries, so they depend on a login or register response having stored them
 * first.
 */
package com.obtania.forummaoyt.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.activity.ActivityFindword2;
import com.obtania.forummaoyt.ui.activity.ActivityFindword3;
import com.obtania.forummaoyt.ui.activity.ActivityRegis3;
import com.obtania.forummaoyt.ui.activity.ActivityrRegis2;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.Register2Activity;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.UtilRsa;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.obtania.forummaoyt.LocalApplication.cache;
import static com.obtania.forummaoyt.LocalApplication.sActivityStack;

/**
 * Instances carry the IM service and a context needed by the login and signature steps; the static
 * builders need neither and take an Activity for toasts and navigation.
 */
public class CustomRequest {
    /**
     * Used only in the login response to sign into the IM service; when null, a failure toast is
     * shown but the HTTP login chain still continues.
     */
    private IMService imService;
    /**
     * Constructor context, used for the saved user list and the IM failure toast; listener code
     * reaches it as CustomRequest.this.context because the Activity parameter named context
     * shadows it.
     */
    private Context context;
    /**
     * Counts re-sends of the signature request after network errors; denLuTengxun resets it to
     * zero before each new attempt chain.
     */
    private int signRetryCount;
    public CustomRequest(IMService imService, Context context){
        this.imService=imService;
        this.context=context;
    }
    //用户登录
    public  MyStringObjectRequest initLoginStringResquestPost(final String loginname, final String password,
                                                        final String version, final Dialog dialog,
                                                        final User user,
                                                        final ResponseMeg responseMeg,
                                                        final ManagerToast managerToast,
                                                        final Activity context,
                                                        final String packageName){
        // Returns the login POST unsent, so the caller must queue it. The dialog is dismissed on
        // the failure branches here, and on success it is handed on to initMaoyt, whose chain
        // closes it.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest(Request.Method.POST, "https://api.board.example/index.php?r=user/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A "data" value of "[]" means no user payload, so the user fields are
                    // skipped; each field is copied only if present, and the User object is cached
                    // whole under "USER" afterwards.
                    if(jsonObject.has("data")&&!"[]".equals(jsonObject.get("data").toString())){
                        JSONObject data=new JSONObject(jsonObject.get("data").toString());
                        if(data.has("ec_auth3")){
                            user.setEc_auth3(data.get("ec_auth3").toString());
                            cache.put("EC_AUTH3",data.get("ec_auth3").toString());
                        }
                        if(data.has("ec_username")) {
                            user.setEc_username(data.get("ec_username").toString());
                        }
                        if(data.has("ec_uid")){
                            user.setEc_uid(data.get("ec_uid").toString());
                        }
                        cache.put("USER",user);

                        // Read back from the cache rather than from the local user, so if the
                        // response lacked ec_username or ec_uid these hold whatever the passed
                        // User already had.
                        final String username = ((User) cache.getAsObject("USER")).getEc_username();
                        final String uid =((User) cache.getAsObject("USER")).getEc_uid();
                        if (imService == null) {
                            Toast.makeText(CustomRequest.this.context, "登录失败", Toast.LENGTH_SHORT).show();
                        } else {
                            // The IM password is the fixed prefix joined to the username;
                            // Integer.valueOf requires the uid to be a decimal integer string.
                            imService.getLoginManager().login(username,"IM_PASSWORD_PREFIX_PLACEHOLDER"+username,Integer.valueOf(uid));
                        }
                        // Adds the typed login name, password and uid to the saved login list,
                        // then caches the typed name under StringUtil.CACHEINPUTUSERNAME.
                        SaveUserListUtil saveUserListUtil = SaveUserListUtil.getInstance();
                        ArrayList<LoginUser> userList =saveUserListUtil.getUserList(CustomRequest.this.context);
                        LoginUser logineduser=new LoginUser();
                        logineduser.setLoginname(loginname);
                        logineduser.setLoginpassword(password);
                        // data.get throws JSONException when ec_uid is missing, which lands in the
                        // catch below and reports a failed login even though the cache and IM
                        // steps above have already run.
                        logineduser.setUid(data.get("ec_uid").toString());
                        saveUserListUtil.saveUserList(CustomRequest.this.context,userList,logineduser);
                        cache.put(StringUtil.CACHEINPUTUSERNAME,loginname);
                    }


                    // The cookie is stored with every & replaced by ; in the form initData later
                    // passes to setCookie, which is why it is cached before initData is called.
                    if(jsonObject.has("uc_cookie")){
                        user.setUc_cookie(jsonObject.getString("uc_cookie").toString());
                        cache.put("UC_COOKIE",jsonObject.get("uc_cookie").toString().replace("&",";"));
                        initData();
                    }
                    // Responses without "result" do nothing further and leave the dialog showing.
                    // getString also turns a numeric 1 into "1", so both forms pass.
                    if(jsonObject.has("result")){
                    if ("1".equals((jsonObject.getString("result")))) {
                        // Order matters on success: uploadDeviceInfo and initMaoyt both read USER
                        // and EC_AUTH3 from the cache filled above.
                        cache.put("USEREMAIL",loginname);
                         String    uid=((User) cache.getAsObject("USER")).getEc_uid();
                         //上传设备TOKEN
                        uploadDeviceInfo();
                        //获取基本信息
                        initMaoyt(dialog,context);
                    }else{
                        // Shows the server message; if "msg" is missing, getString throws and the
                        // catch shows the generic failure toast instead.
                        dialog.dismiss();
                        Toast.makeText(context,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(context,"登录失败",Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorMsg) {
                // Network failures end the login here; unlike the signature request, no manual
                // re-send happens.
                dialog.dismiss();
                Toast.makeText(context,"网络错误", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when building the POST body. The password goes through RSA
                // public-key encryption, and version is sent as the fixed "2.0" regardless of the
                // version argument.
                super.getParams();
                Map<String,String> map = new HashMap<String,String>();
                map.put("loginUsername",loginname);
                map.put("password", UtilRsa.encryptByPublic(password));
                map.put("version","2.0");
                return map;
            }

        };
        return stringObjectRequest;
    }
    //获取账户详情
    private void initData(){
        // Fetches account details using the cached cookie and stores the raw JSON as
        // "UC_USER_DETAIL"; errors are ignored, so after a failure the key keeps its previous
        // value or stays absent.
        String urlinit= StringUtil.ACCOUNT_INDEX;
        MyJsonObjectRequest request=new MyJsonObjectRequest(urlinit, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cache.put("UC_USER_DETAIL",response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The cookie must already be in the cache; initData is only called right after it is
        // stored.
        request.setCookie(cache.getAsString("UC_COOKIE"));
        // The tag lets the request be cancelled through the queue's cancelAll by tag.
        request.setTag("getAccount");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    /**
     * Starts the signature request chain with a fresh retry count; it needs a cached USER,
     * otherwise initSignStringRequest throws NullPointerException.
     */
    public void denLuTengxun(final Context context) {
        signRetryCount = 0;
        MyStringObjectRequest request = initSignStringRequest(context);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private MyStringObjectRequest initSignStringRequest(final Context context) {
        User person= (User) cache.getAsObject("USER");
        String username =person.getEc_username();
        // The auth token and uid are read from the cache at build time, so each re-send picks up
        // the current values.
        String urlsign2 = "https://api.board.example/index.php?r=userInfo/GetUserSig&username=" + username+"&ec_auth3="+
                cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) cache.getAsObject("USER")).getEc_uid();
        // This is the request denLuTengxun queues; each error-triggered re-send builds a fresh one
        // through this same method.
        MyStringObjectRequest request = new MyStringObjectRequest(urlsign2,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Only bodies containing "result" are parsed, and a toast appears only
                        // when both result and msg exist; any other body is ignored.
                        if(s.contains("result")){
                            try {
                                JSONObject result=new JSONObject(s);
                                if(result.has("result")&&result.has("msg")){
                                Toast.makeText(context,result.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                                } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The manual re-send is bounded by Volley's DEFAULT_MAX_RETRIES. With its
                        // value of 1, the first error raises the count to 1 and sends again, and a
                        // second error stops.
                        if (signRetryCount >= DefaultRetryPolicy.DEFAULT_MAX_RETRIES) {
                            return;
                        }
                        signRetryCount++;
                        MyStringObjectRequest myStringObjectRequest = initSignStringRequest(context);
                        // The re-sent request gets a 10-second timeout and zero Volley retries, so
                        // the counter above is its only retry mechanism.
                        myStringObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
                    }
                });
        return request;
    }




    //上传设备token，用于推送
    public static void  uploadDeviceInfo(){
        // Maps the push channel to a brand code: the first StringUtil channel constant gives 1,
        // the second gives 2, and any other channel gives 0.
        int channel=0;
        if(StringUtil.PUSH_CHANNEL_HUAWEI==StringUtil.getPushChannel()){
            channel=1;
        }else if(StringUtil.PUSH_CHANNEL_XIAOMI==StringUtil.getPushChannel()){
            channel=2;
        }
        // Requires USER and EC_AUTH3 in the cache; a missing USER throws NullPointerException
        // while the URL is built. The response is only logged and errors are dropped.
        String deviceurl=StringUtil.DEVICE_INFO_URL+ "&ec_auth3=" +
                cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) cache.getAsObject("USER")).getEc_uid()
                + "&devicebrand=" + channel+"&devicetoken="+StringUtil.getDeviceToken();
        MyStringObjectRequest request = new MyStringObjectRequest(deviceurl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e("22222",s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    //手机号注册
    public static MyStringObjectRequest initRegisterStringResquestPost(final String email, final String mobile,
                                                                       final String pass, final String nickname,
                                                                       final String version, final User user,
                                                                       final ManagerToast managerToast,
                                                                       final Activity context,
                                                                       final Dialog dialog,final  String msg){
        // Returns the registration POST unsent. On result 1 it caches the phone and password under
        // "yonghu" and "mima", then replaces the calling Activity with Register2Activity; other
        // results show the server message.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest(Request.Method.POST, "https://api.board.example/index.php?r=user/Register", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    jsonObject.has("msg");

                    // Copies the user fields the same way as login: absent keys leave the passed
                    // User's existing values, and the whole object is cached under USER.
                    if(jsonObject.has("data")&&!"[]".equals(jsonObject.get("data").toString())){
                        JSONObject data=new JSONObject(jsonObject.get("data").toString());
                        if(data.has("ec_auth3")){
                            user.setEc_auth3(data.get("ec_auth3").toString());
                            cache.put("EC_AUTH3",data.get("ec_auth3").toString());
                        }
                        if(data.has("ec_username")) {
                            user.setEc_username(data.get("ec_username").toString());
                        }
                        if(data.has("ec_uid")){
                            user.setEc_uid(data.get("ec_uid").toString());
                        }
                        cache.put("USER",user);

                    }
                    // Without "result", the dialog is never dismissed; a JSONException is only
                    // printed, which also leaves the dialog open.
                    if(jsonObject.has("result")){
                        if ("1".equals( jsonObject.get("result").toString())) {
                            cache.put("yonghu",mobile);
                           cache.put("mima",pass);
                            dialog.dismiss();
                            managerToast.getCustomToast("注册成功").show();
                              final String    uid=((User) cache.getAsObject("USER")).getEc_uid();

                            // finish removes the registration screen, so back navigation does not
                            // return to it.
                            Intent  intent= new Intent(context,Register2Activity.class);
                            context.startActivity(intent);
                            context.finish();
                        }else{
                            dialog.dismiss();
                          managerToast.getCustomToast(jsonObject.getString("msg")).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorMsg) {
                dialog.dismiss();
             managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                // Field names are the server's: nickname is sent as username and the SMS code as
                // mobileCode, and the password is RSA-encrypted as in login.
                Map<String,String> map = new HashMap<String,String>();
                map.put("email",email);
                map.put("password", UtilRsa.encryptByPublic(pass));
                map.put("username",nickname);
                map.put("version",version);
                map.put("mobile",mobile);
                map.put("mobileCode",msg);
                return map;
            }

        };
        return stringObjectRequest;
    }

    //检验手机号是否可用
    public static MyStringObjectRequest Checkphonenum(final Activity context,final String  mobile,final Dialog dialog,final String code,final  String ueid){
        // Returns an unsent GET that checks the phone. Results 1 and 2 both open a confirm dialog
        // whose continue button goes to ActivityrRegis2 with num, code and ueid, while result 0
        // shows a toast. Any other value leaves the progress dialog open.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest("https://api.board.example/index.php?r=user/checkMobile&mobile="+mobile, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.has("result")) {
                        int res = jsonObject.getInt("result");
                        if (res == 1||res==2) {
                          // Message and icon are chosen in two passes. For res 1, the first pass
                          // sets the SMS notice and R.drawable.right. For res 2, the first pass
                          // gives null and 0, and the second overwrites them with the
                          // account-rebinding warning and R.drawable.waring.
                          String msg =  res==1?"我们将发送验证码短信至：\n"+mobile:null;
                          int  iconid =res==1?R.drawable.right:0;
                          msg =res==2?"该手机号已被其他用户绑定，继续注册将会使原账号解绑。"  +
                                  "如果您希望使用原账号，请返回登录界面直接登录。\n" +
                                  "是否继续注册?":msg;
                            iconid =res==2?R.drawable.waring:iconid;
                            // The progress dialog closes before the confirm dialog shows; cancel
                            // only hides the confirm dialog, leaving the user on the current
                            // screen.
                            final RegisDialog regisDialog = new RegisDialog();
                            regisDialog.createDialog(msg,iconid,context);
                            regisDialog.setListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ActivityrRegis2.class);
                                    intent.putExtra("num",mobile);
                                    intent.putExtra("code",code);
                                    intent.putExtra("ueid",ueid);
                                    context.startActivity(intent);
                                    context.finish();

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                 regisDialog.getDialog().dismiss();
                                }
                            });

                            dialog.dismiss();
                            regisDialog.getDialog().show();
                        } else if(res==0){
                            dialog.dismiss();
                               Toast.makeText(context,"手机号码不可用" ,Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                  Toast.makeText(context,"网络错误",Toast.LENGTH_SHORT).show();
            }
        });
        return stringObjectRequest;
    }

    //获取手机验证码
    public static MyStringObjectRequest sendshortMsg(String tel,final Activity context,String code,String ueid){

        // Unsent GET that asks the server to text a code to tel, with code and ueid passed through
        // in the query. It takes no dialog, so only toasts report the outcome, and a body without
        // "result" shows nothing.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest("https://api.board.example/index.php?r=user/sendMobileCode"+"&code="+code+"&mobile="+tel+"&ueid="+ueid, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.has("result")){
                       if(jsonObject.getInt("result")==1){
                           Toast.makeText(context,"短信已发送",Toast.LENGTH_SHORT).show();

                       }else{
                           // Non-1 results show the server msg; a missing msg throws and is only
                           // printed.
                           Toast.makeText(context,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();

                       }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context,"网络访问错误",Toast.LENGTH_SHORT).show();
            }
        });
        return  stringObjectRequest;
    }

    //检查手机号码以及验证码
    public static MyStringObjectRequest checkshortMsg(final String flag, final String code, final String num, final Activity context, final Dialog dialog){

        // Unsent GET that verifies the SMS code. On result 1 the flag picks the next screen:
        // "find2" goes to ActivityFindword3, and anything else, null included, goes to
        // ActivityRegis3. Both get num and mobileCode, and the current Activity finishes.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest("https://api.board.example/index.php?r=user/checkMobileCode"+"&mobile="+num+"&mobileCode="+code, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    ResponseMeg meg= new ResponseMeg();
                    if(jsonObject.has("msg"))
                    {
                        // The server message is only logged; on failure the toast uses a fixed
                        // text instead.
                        Log.e("checMsg",jsonObject.getString("msg"));
                    }
                    if(jsonObject.has("result")){
                        if(jsonObject.getInt("result")==1){
                            dialog.dismiss();
                            if("find2".equals(flag)){
                                Intent  intent = new Intent(context, ActivityFindword3.class);
                                intent.putExtra("num",num);
                                intent.putExtra("mobileCode",code);
                                context.startActivity(intent);
                                context.finish();

                            }else{
                                Intent  intent = new Intent(context, ActivityRegis3.class);
                                intent.putExtra("num",num);
                                intent.putExtra("mobileCode",code);
                                context.startActivity(intent);
                                context.finish();
                            }

                        }else{
                            dialog.dismiss();
                            Toast.makeText(context,"验证码错误,请重新输入",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(context,"网络访问错误",Toast.LENGTH_SHORT).show();
            }
        });
        return  stringObjectRequest;
    }

    //根据手机号获取用户信息
    public static MyStringObjectRequest getdataByphnum(final String num, final Activity context, final Dialog dialog, final String code, final String ueid){

        // Unsent GET that looks up an account by phone. With result 1 and a data object, it opens
        // ActivityFindword2 carrying mobile, code and ueid, plus username and email when present.
        // Result 1 without data does nothing and leaves the dialog up.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest("https://api.board.example/index.php?r=user/getUserByMobile&mobile="+num, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.has("result")){
                        if(jsonObject.getInt("result")==1){
                            if(jsonObject.has("data")){
                                // getJSONObject throws if data is not a JSON object (an array, for
                                // instance), which ends in the catch with only a stack trace and
                                // the dialog still showing.
                                JSONObject data =jsonObject.getJSONObject("data");
                                Intent intent = new Intent(context, ActivityFindword2.class);
                                intent.putExtra("mobile",num);
                                intent.putExtra("code",code);
                                intent.putExtra("ueid",ueid);
                                if(data.has("username")){
                                    intent.putExtra("username",data.getString("username"));
                                }
                                if(data.has("email")){
                                    intent.putExtra("email",data.getString("email"));
                                }
                                dialog.dismiss();
                                context.startActivity(intent);
                                context.finish();
                            }
                        }else{
                            dialog.dismiss();
                            Toast.makeText(context,"该手机号未注册示例网",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(context,"网络访问错误",Toast.LENGTH_SHORT).show();
            }
        });
        return  stringObjectRequest;
    }

    //忘记密码,重置密码
    public static MyStringObjectRequest resetPasswotd(final String num, final String pass,final Activity context,final  Dialog dialog,final String msg){

        // Unsent POST that sets a new password for the phone, authorised by the SMS code in msg.
        // Success finishes the Activity; any other result shows a fixed failure toast.
        MyStringObjectRequest  stringObjectRequest  = new MyStringObjectRequest(Request.Method.POST,"https://api.board.example/index.php?r=user/changePass", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.has("result")){
                        if(jsonObject.getInt("result")==1){
                            dialog.dismiss();
                            Toast.makeText(context,"修改密码成功",Toast.LENGTH_SHORT).show();
                            context.finish();
                        }else{
                            dialog.dismiss();
                            Toast.makeText(context,"修改密码失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                Toast.makeText(context,"网络有问题",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String,String> map = new HashMap<String,String>();
                map.put("mobile", num);
                // The password is RSA-encrypted as in login and registration.
                map.put("password",UtilRsa.encryptByPublic(pass));
                map.put("mobileCode",msg);
                return map;
            }
        };
        return  stringObjectRequest;
    }



    /**
     * Second login step: fetches user info with the cached auth token and uid and stores the raw
     * body under "maoytBase". It continues to getMaoytData with the returned token, or, on a non-1
     * result or bad JSON, drops any old token and finishes login without it. It returns silently
     * with the dialog open if USER is not cached.
     */
    private void initMaoyt(final Dialog dialog, final Activity context) {
        if(cache.getAsObject("USER")==null){
            return ;
        }
        MyStringObjectRequest request =new MyStringObjectRequest("https://api.board.example/index.php?r=userInfo/GetWzUserInfo" + "&ec_auth3=" +
                cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Cached before parsing, so even an unparseable body replaces the previous value.
                cache.put("maoytBase",s);
                try{
                JSONObject json = new JSONObject(s);
                if(json.getInt("result")==1){
                    JSONObject data= json.getJSONObject("data");
                    cache.put(ParentActivity.USERTOKEN,data.getString("token"));
                    getMaoytData(dialog,context);
                }else{
                  // Removing the token prevents a stale value from an earlier login staying in the
                  // cache.
                  cache.remove(ParentActivity.USERTOKEN);
                    loginSuccess(dialog,context);
                }
                }catch (JSONException e){
                    e.printStackTrace();
                    cache.remove(ParentActivity.USERTOKEN);
                    loginSuccess(dialog,context);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error here ends login with a failure toast, even though the account
                // login itself already succeeded.
                error.printStackTrace();
                dialog.dismiss();
                Toast.makeText(context,"登录失败",Toast.LENGTH_LONG).show();
            }
        });
        request.setTag("GETMAOYTTOKEN");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Final step of every successful login path. MainActivity is started only when the activity
     * stack holds a single entry; with more entries, finishing reveals the one underneath. A
     * ToflushMainactivitydata(1) event is then posted on the default EventBus for its subscribers.
     */
    private void loginSuccess(Dialog dialog, Activity context) {
        dialog.dismiss();
        if(sActivityStack.size()==1) {
            context.startActivity(new Intent(context, MainActivity.class));
        }
        context.finish();
        EventBus.getDefault().post(new ToflushMainactivitydata(1));
    }

    private void getMaoytData(final Dialog dialog, final Activity context) {
        // An empty or absent token cannot build the index request, so login fails here.
        if(TextUtils.isEmpty(cache.getAsString(ParentActivity.USERTOKEN))){
            dialog.dismiss();
            Toast.makeText(context,"登录失败",Toast.LENGTH_LONG).show();
            return;
        }
        // The token is appended to StringUtil.INDEXURL; this endpoint signals success with result
        // 0, unlike the 1 used by the other calls.
        MyJsonObjectRequest myJsonObjectRequest= new MyJsonObjectRequest(StringUtil.INDEXURL+"&token="+
                cache.getAsString(ParentActivity.USERTOKEN),null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Success needs result 0, a data object and a user inside it. The user
                            // is cached as JSON under USERINFO and its webim field as WEBIM before
                            // loginSuccess runs. If webim is absent, get throws and the catch
                            // reports a failed login.
                            if(response.getInt("result")==0){
                                if(response.has("data")){
                                JSONObject data = response.getJSONObject("data");
                                if(data.has("user")) {
                                    JSONObject user = new JSONObject(data.get("user").toString());
                                    cache.put("USERINFO", user);
                                    cache.put("WEBIM",user.get("webim").toString());
                                    loginSuccess(dialog,context);
                                }else{
                                    //暂时无法登录
                                    dialog.dismiss();
                                    Toast.makeText(context,"登录失败",Toast.LENGTH_SHORT).show();
                                }
                                }else{
                                    //暂时无法登录
                                    dialog.dismiss();
                                    Toast.makeText(context,"登录失败",Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                //接口返回错误
                                dialog.dismiss();
                                // A server-side error shows the server's own msg.
                                Toast.makeText(context,response.getString("msg"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            Toast.makeText(context,"登录失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //接口无法访问
                dialog.dismiss();
                Toast.makeText(context,"登录失败",Toast.LENGTH_SHORT).show();
            }
        });
        // Tagged "main" so it can be cancelled together with other requests that share that tag.
        myJsonObjectRequest.setTag("main");
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);

    }




}
