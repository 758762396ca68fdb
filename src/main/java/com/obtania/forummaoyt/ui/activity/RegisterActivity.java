/*
 * Collects email, password, confirmation and nickname, checks them one by one and, if all pass,
 * queues a Volley registration request built by CustomRequest. Each value that gets past its
 * emptiness check is saved in LocalApplication.cache under a REGISTER key, and initView refills
 * the fields from those keys, so input survives a restart of the screen. A loading dialog is shown
 * at the start of each submit and either dismissed with a toast on the first failed check or
 * handed to the request. The back button and the back key share the same routing by the incoming
 * "flag" extra. A connectivity receiver, alive from onCreate to onDestroy, shows or hides the
 * connect text.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

/**
 * 注册界面
 */
public class RegisterActivity extends ParentActivity implements IViews, View.OnClickListener {
    private EditText email, password, cpassword, nickname;
    private ManagerToast managerToast;
    private TextView connect;
    private User user;
    private ResponseMeg responseMeg;
    /**
     * Only assigned on a submit that passes every check and never set back to null here, so after
     * the first such submit onPause cancels by tag on every pause.
     */
    private MyStringObjectRequest stringRequest;
    private HelperCheck helperCheck;
    /**
     * Created in registerReceiver and unregistered in onDestroy; both calls must see the same
     * instance.
     */
    private ConnectionChangeReceiver myReceiver;
    private ManagerLodingDialog managerLodingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The receiver's callbacks change connect, which initView assigns just below; onDestroy
        // undoes this registration.
        registerReceiver();
        initView();
        initDataObject();
    }

    @Override
    public void initView() {

        ImageView back = (ImageView) findViewById(R.id.back);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        cpassword = (EditText) findViewById(R.id.cpassword);
        nickname = (EditText) findViewById(R.id.nickname);

        connect = (TextView) findViewById(R.id.connect);

        Button registerbutton = (Button) findViewById(R.id.registerbutton);

        back.setOnClickListener(this);
        registerbutton.setOnClickListener(this);

        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
        helperCheck = HelperCheck.getInstance();

        //填充先前输过的字符
        if (LocalApplication.cache.getAsString("REGISTEREMAIL") != null) {
            email.setText(LocalApplication.cache.getAsString("REGISTEREMAIL"));
        }
        if (LocalApplication.cache.getAsString("REGISTERPASSWORD") != null) {
            password.setText(LocalApplication.cache.getAsString("REGISTERPASSWORD"));
        }
        if (LocalApplication.cache.getAsString("REGISTERCPASSWORD") != null) {
            cpassword.setText(LocalApplication.cache.getAsString("REGISTERCPASSWORD"));
        }
        if (LocalApplication.cache.getAsString("REGISTERNICKNAME") != null) {
            nickname.setText(LocalApplication.cache.getAsString("REGISTERNICKNAME"));
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        // user is handed to the request builder on submit.
        user = new User();
        responseMeg = new ResponseMeg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // "mainnext" just closes this screen; any other flag opens LoginActivity,
                // forwarding "main" or "out" when the incoming flag is one of them.
                if ("mainnext".equals(getIntent().getStringExtra("flag"))) {
                    finish();
                } else {
                    Intent i = new Intent(this, LoginActivity.class);
                    if ("main".equals(getIntent().getStringExtra("flag")))
                        i.putExtra("flag", "main");
                    if ("out".equals(getIntent().getStringExtra("flag")))
                        i.putExtra("flag", "out");
                    startActivity(i);
                    finish();
                }
                break;
            case R.id.registerbutton:
                // The dialog is shown before any check, so every failure branch below must dismiss
                // it; on success it goes to the request builder instead.
                final Dialog dialog = managerLodingDialog.createLoadingDialog(this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                if (email.getText() != null) {
                    if (!"".equals(email.getText().toString())) {
                        String userEmail = email.getText().toString();
                        // Cached before the format check, so even a malformed email is refilled
                        // next time.
                        LocalApplication.cache.put("REGISTEREMAIL", userEmail);

                        if (helperCheck.checkEmail(userEmail)) {

                            if (password.getText() != null) {
                                if (!"".equals(password.getText().toString())) {

                                    String userPassword = password.getText().toString();
                                    LocalApplication.cache.put("REGISTERPASSWORD", userPassword);

                                    if (helperCheck.checkPassword(userPassword)) {

                                        if (cpassword.getText() != null) {
                                            if (!"".equals(cpassword.getText().toString())) {
                                                String userCpassword = cpassword.getText().toString();
                                                LocalApplication.cache.put("REGISTERCPASSWORD", userCpassword);

                                                // Exact, case-sensitive string comparison of the two
                                                // entries.
                                                if (userCpassword.equals(userPassword)) {
                                                    if (nickname.getText() != null) {
                                                        if (!"".equals(nickname.getText().toString())) {

                                                            String userNickname = nickname.getText().toString();
                                                            LocalApplication.cache.put("REGISTERNICKNAME", userNickname);

                                                            if (helperCheck.checkNickName(userNickname)) {
                                                                // Along with the checked values, the builder gets
                                                                // the user object, toast manager, this activity and
                                                                // the open dialog.
                                                                stringRequest = CustomRequest.initRegisterStringResquestPost(userEmail, "", userPassword,
                                                                        userNickname, "1.0", user, managerToast, this, dialog, "");
                                                                // onPause cancels by this tag, so it must match the
                                                                // string passed to cancelAll.
                                                                stringRequest.setTag("REGISTERACTIVITYSTRINGREQUEST");
                                                                // A 10000 ms timeout with 0 retries means a single
                                                                // attempt that waits at most 10 s and is never
                                                                // resent; the backoff multiplier has no effect
                                                                // without retries.
                                                                stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                                                                        0,
                                                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                                                HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                                                            } else {
                                                                dialog.dismiss();
                                                                managerToast.getCustomToast("昵称格式错误，须以字母开始6-16位的字母和数字").show();
                                                            }
                                                        } else {
                                                            dialog.dismiss();
                                                            managerToast.getCustomToast("请输入昵称！").show();
                                                        }
                                                    }

                                                } else {
                                                    dialog.dismiss();
                                                    managerToast.getCustomToast("两次密码不一致，请重新确认！").show();

                                                }
                                            } else {
                                                dialog.dismiss();
                                                managerToast.getCustomToast("请输入确认密码！").show();
                                            }

                                        }
                                    } else {
                                        dialog.dismiss();
                                        managerToast.getCustomToast("密码需6位及以上，无空格，数字或字母组成！").show();
                                    }
                                } else {
                                    dialog.dismiss();
                                    managerToast.getCustomToast("请输入密码！").show();
                                }
                            }
                        } else {
                            dialog.dismiss();
                            managerToast.getCustomToast("邮箱格式错误！格式为:XXX@XXX.XXX").show();
                        }

                    } else {
                        dialog.dismiss();
                        managerToast.getCustomToast("请输入常用邮箱！").show();
                    }
                }


                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same routing as the back button, after which super still runs so the default back-key
        // handling also applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("mainnext".equals(getIntent().getStringExtra("flag"))) {
                finish();
            } else {
                Intent i = new Intent(this, LoginActivity.class);
                if ("main".equals(getIntent().getStringExtra("flag")))
                    i.putExtra("flag", "main");
                if ("out".equals(getIntent().getStringExtra("flag")))
                    i.putExtra("flag", "out");
                startActivity(i);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Reads "QUIT" from the login preferences, defaulting to false when absent; a true value
        // closes this screen on every resume.
        Boolean flag = new Boolean(ManagerSharedpreferences.getInstance().getPreferencesLogin(this).getBoolean("QUIT", false));
        if (flag) {
            finish();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cancels every queued or running request carrying the tag, so no response is delivered to
        // a paused screen.
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("REGISTERACTIVITYSTRINGREQUEST");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver();

    }


    /**
     * 动态注册网络变化广播接收器
     */
    private void registerReceiver() {
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each callback runs the base handling first, then shows connect when there is no
        // connection and hides it when there is one.
        myReceiver = new ConnectionChangeReceiver() {
            @Override
            public void noConnection() {
                super.noConnection();
                connect.setVisibility(View.VISIBLE);
            }

            @Override
            public void isConnection() {
                super.isConnection();
                connect.setVisibility(View.GONE);
            }

        };
        this.registerReceiver(myReceiver, mFilter);
    }

    /**
     * 取消注册广播接收器
     */
    private void unregisterReceiver() {
        this.unregisterReceiver(myReceiver);
    }
}
