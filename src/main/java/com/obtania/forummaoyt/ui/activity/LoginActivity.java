/*
 * Logs a user in with an account and a password, and routes the register, cancel and back actions
 * by the "flag" extra read in onCreate. A login press shows a loading dialog and checks that both
 * fields are filled. It then queues a CustomRequest tagged LOGINREQUEST on the shared Volley
 * queue, handing it the dialog, the User and ResponseMeg objects from initDataObject, and the
 * toast manager. onCreate opens an EventBus registration, the IM service connection and a
 * connectivity receiver, and onDestroy releases all three. The screen closes itself on a
 * Mesgtokill event asking for it, or on resume when the login preferences hold QUIT = true.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.model.Mesgtokill;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;

import de.greenrobot.event.EventBus;

/**
 * Login screen. The "flag" extra decides where register, cancel and back lead: "main",
 * "mainnext" and "note" return to the caller, and "out" opens MainActivity.
 */
public class LoginActivity extends ParentActivity implements IViews,View.OnClickListener {
    private EditText edittextemail;
    private EditText edittextpassword;
    private StringRequest loginRequest;
    private ResponseMeg responseMeg;
    private User user;
    private ManagerToast managerToast;
    private ManagerLodingDialog managerLodingDialog;
    private ImageView usernameclose;
    private ImageView passwordclose;
    TextView quxiao;

    /**
     * Read once in onCreate from the launching intent. The click and key handlers act on "main",
     * "mainnext", "note" and "out", and any other value, or none, makes cancel and back do
     * nothing.
     */
    String flag;
    private ConnectionChangeReceiver myReceiver;
    private TextView connect;
    /**
     * Its service is passed to CustomRequest through getIMService() at login time; both callbacks
     * are empty. The connect call in onCreate is matched by disconnect in onDestroy.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * EventBus delivers this on the main thread once onCreate has registered the activity. A
     * Mesgtokill whose getiskillthis() is true closes the screen, and any other Mesgtokill is
     * ignored.
     */
    public void onEventMainThread(Mesgtokill rxParcelable) {
        if (rxParcelable.getiskillthis()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EventBus.getDefault().register(this);
        imServiceConnector.connect(this);
        flag = getIntent().getStringExtra("flag");
        registerReceiver();
        initView();
        initDataObject();
        initData();

        // Each watcher shows its field's clear icon while the field holds text and hides the icon
        // once the field becomes empty.
        edittextemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittextemail.getText() != null && !"".equals(edittextemail.getText().toString())) {
                    usernameclose.setVisibility(View.VISIBLE)
                    ;
                } else {
                    usernameclose.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        edittextpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittextpassword.getText() != null && !"".equals(edittextpassword.getText().toString())) {
                    passwordclose.setVisibility(View.VISIBLE);
                } else {
                    passwordclose.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // Prefills the account field with the email cached under USEREMAIL. The watcher is already
        // attached, so a non-empty value also shows the clear icon.
        if (LocalApplication.cache.getAsString("USEREMAIL") != null) {
            edittextemail.setText(LocalApplication.cache.getAsString("USEREMAIL"));
        }

    }

    @Override
    public void initView() {
        TextView registertext = (TextView) findViewById(R.id.register);
        Button loginbutton = (Button) findViewById(R.id.loginbutton);
        usernameclose = (ImageView) findViewById(R.id.usernameclose);
        passwordclose = (ImageView) findViewById(R.id.passwordclose);
        edittextemail = (EditText) findViewById(R.id.email);
        quxiao = (TextView) findViewById(R.id.quxiao);
        edittextpassword = (EditText) findViewById(R.id.password);
        connect = (TextView) findViewById(R.id.connect);
        registertext.setOnClickListener(this);
        loginbutton.setOnClickListener(this);
        usernameclose.setOnClickListener(this);
        passwordclose.setOnClickListener(this);
        quxiao.setOnClickListener(this);
        // ManagerToast is a shared instance, and it is re-initialised with this activity each time
        // initView runs.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();

    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        user = new User();
        responseMeg = new ResponseMeg();
    }

    /**
     * Listens for connectivity broadcasts: noConnection shows the connect banner and isConnection
     * hides it. The instance is kept in myReceiver so that onDestroy unregisters the same object.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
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


        registerReceiver(myReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With "mainnext" this screen stays on the back stack under RegisterActivity. For
            // every other flag it forwards "out" or "main", or no flag at all, and closes itself.
            case R.id.register:
                Intent intetregiten = new Intent(LoginActivity.this, RegisterActivity.class);
                if ("mainnext".equals(flag)) {
                    intetregiten.putExtra("flag", "mainnext");
                    startActivity(intetregiten);
                } else {
                    if ("out".equals(flag)) {
                        intetregiten.putExtra("flag", "out");

                    } else if ("main".equals(flag)) {
                        intetregiten.putExtra("flag", "main");
                    }
                    startActivity(intetregiten);
                    finish();
                }
                break;
            case R.id.usernameclose:
                edittextemail.setText("");
                break;
            case R.id.passwordclose:
                edittextpassword.setText("");
                break;
            // Cancel: "main", "mainnext" and "note" just return to the previous screen, while
            // "out" opens MainActivity before finishing.
            case R.id.quxiao:

                if ("main".equals(flag) || "mainnext".equals(flag) || "note".equals(flag)) {
                    finish();
                } else if ("out".equals(flag)) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;

            case R.id.loginbutton:
                // The loading dialog is shown before validation and dismissed on each empty-field
                // path; when both fields pass, it is handed to the request.
                final Dialog dialog = managerLodingDialog.createLoadingDialog(LoginActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                if (edittextemail.getText() == null) {
                    break;
                }
                if ("".equals(edittextemail.getText().toString())) {
                    dialog.dismiss();
                    managerToast.getCustomToast("请输入账号后，再登录！").show();
                    break;


                } else {
                    edittextemail.getText().toString();
                }
                if (edittextpassword.getText() == null) {
                    break;
                }
                if ("".equals(edittextpassword.getText().toString())) {
                    dialog.dismiss();
                    managerToast.getCustomToast("请输入密码后，再登录！").show();
                    break;
                } else {
                    edittextpassword.getText().toString();

                }
                // Sends the raw field texts together with the fixed version string "1.0"; the
                // request object is kept in loginRequest so onPause can tell that a login was
                // started.
                loginRequest = new CustomRequest(imServiceConnector.getIMService(), this).initLoginStringResquestPost(edittextemail.getText().toString(),
                        edittextpassword.getText().toString(), "1.0", dialog, user, responseMeg, managerToast, this, null);
                loginRequest.setTag("LOGINREQUEST");
                // Uses a 10 s timeout and zero retries, so a slow login fails once instead of
                // being sent again.
                loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                HelperVolley.getInstance().getRequestQueue().add(loginRequest);

                break;

            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A stored QUIT flag in the login preferences closes this screen whenever it comes back to
        // the foreground.
        SharedPreferences preferences = ManagerSharedpreferences.getInstance().getPreferencesLogin(this);
        boolean quitbool = preferences.getBoolean("QUIT", false);
        if (quitbool) finish();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Leaving the foreground cancels any queued or running login by its tag, so Volley does
        // not deliver its response. The null check skips the cancel when no login was ever
        // started.
        if (loginRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("LOGINREQUEST");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the three registrations from onCreate. The receiver has to be unregistered on
        // this same activity, because it was registered on it.
        super.onDestroy();
        unregisterReceiver();
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back mirrors the cancel button. The event is not passed to the superclass, so for
            // any other flag the key does nothing here, and false is returned in every case.
            case KeyEvent.KEYCODE_BACK: {

                if ("main".equals(flag) || "mainnext".equals(flag) || "note".equals(flag)) {
                    finish();
                } else if ("out".equals(flag)) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
            }
        }
        return false;
    }
}
