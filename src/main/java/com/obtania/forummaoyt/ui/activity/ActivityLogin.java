/*
 * Runs the login screen: it binds the form views, registers with EventBus and connects to the IM
 * service, then loads saved accounts into a drop-down list shown in a PopupWindow under the name
 * field. Picking a saved account fills both fields and logs in straight away, and deleting one
 * removes it from storage and resizes the popup. The popup's size and arrow icon are changed only
 * through messages to myHandler, which carry the current list size in obj. A global layout
 * listener detects the soft keyboard and shifts the form up. login() checks the input, shows a
 * loading dialog and queues a Volley request.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.ui.adapter.LoginUserAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ActivityLogin extends ParentActivity {
    private Logger logger = Logger.getLogger(ActivityLogin.class);
    /**
     * 声明组件变量
     */
    @Bind(R.id.name)
    EditText name;
    @Bind(R.id.password)
    EditText password;
    @Bind(R.id.go)
    Button go;
    Button regis;
    @Bind(R.id.clearword)
    ImageView clearword;
    ImageView back, clearname, lgname;
    @Bind(R.id.forgotword)
    RelativeLayout forgotword;
    /**
     * Volley tag put on the login request, so the queue can cancel it by tag.
     */
    String GOLOGINFLAG = "GOLOGINFLAG";//登录标记
    String GOREGISTERFLAG = "GOREGISTERFLAG";//注册标记
    String GOTOFINDPASSWORD = "GOTOFINDPASSWORD";//找回密码
    @Bind(R.id.lin)
    LinearLayout lin;
    RelativeLayout parent;
    @Bind(R.id.logal)
    ImageView logal;
    ListView userlv;
    /**
     * 软件键盘监听类
     */
    SoftListener listener;
    /**
     * Declared but not read by any method shown here.
     */
    float z, y;
    @Bind(R.id.pulldown)
    ImageView pulldown;
    @Bind(R.id.pulldownlayout)
    LinearLayout pulldownlayout;
    TextView text;
    private SaveUserListUtil saveUserListUtil;
    private ArrayList<LoginUser> userList;
    private IMService imService;
    private LoginUserAdapter userAdapter;
    private PopupWindow popupWindow;
    /**
     * Keeps the IMService handle once the connector binds; login() passes it to CustomRequest and
     * may get null if the service has not connected yet.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("login#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            try {
            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }

        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");
        }
    };
    /**
     * Runs every popup change on the main thread. Each message's obj is the saved-user count, and
     * 2 or more caps the height at two rows. For example, a name field 100 px tall gives 100*2+20
     * = 220 px; with fewer users the popup wraps its content. The width is the name field's width
     * plus 10 px, and the popup is offset by -5, -1 so it lines up under the field.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case UPDATE_POPUWINDOW_HEIGHT_DELETE:
                    int width = findViewById(R.id.name).getWidth()+10;
                    int height = (Integer)msg.obj >= 2 ? (findViewById(R.id.name).getHeight()*2+20): ViewGroup.LayoutParams.WRAP_CONTENT;
                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);
                    // DELETE always dismisses and shows the popup again so the new size takes
                    // effect while it stays open.
                    if (popupWindow.isShowing()){
                        popupWindow.dismiss();
                    }
                    popupWindow.showAsDropDown(findViewById(R.id.name),-5,-1);
                    break;
                case UPDATE_POPUWINDOW_HEIGHT_SHOW :
                    int width1 = findViewById(R.id.name).getWidth()+10;
                    int height1 = (Integer)msg.obj >= 2 ? (findViewById(R.id.name).getHeight()*2+20): ViewGroup.LayoutParams.WRAP_CONTENT;
                    popupWindow.setWidth(width1);
                    popupWindow.setHeight(height1);
                    // SHOW works as a toggle: a second tap on the pull-down closes the popup, and
                    // the arrow is reset later by the dismiss listener.
                    if (popupWindow.isShowing()){
                        popupWindow.dismiss();
                    }else {
                        pulldown.setImageResource(R.drawable.drop_up);
                        popupWindow.showAsDropDown(findViewById(R.id.name), -5, -1);
                    }
                    break;
                // Sent only from the popup's dismiss listener, so the arrow flips back however the
                // popup was closed.
                case UPDATE_POPUWINDOW_HEIGHT_DISMISS:
                    pulldown.setImageResource(R.drawable.drop_down);
                    break;
            }
        }
    };
    /**
     * The three codes are compile-time constants, so the handler's switch can use them even though
     * they are declared after it.
     */
    private static final int UPDATE_POPUWINDOW_HEIGHT_DELETE = 1000;
    private static final int UPDATE_POPUWINDOW_HEIGHT_SHOW = 1001;
    private static final int UPDATE_POPUWINDOW_HEIGHT_DISMISS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginlayout);

        ButterKnife.bind(this);

        // Registration makes EventBus call the onEventMainThread methods below; onDestroy
        // unregisters to match.
        EventBus.getDefault().register(this);
        SystemConfigSp.instance().init(getApplicationContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://msgserver.example:8080/msg_server");
        imServiceConnector.connect(this);
        saveUserListUtil = SaveUserListUtil.getInstance();
        // Any IME action on the password field, such as Done or Enter, acts as a tap on the login
        // button; returning false lets the keyboard's default handling go on as well.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                go.performClick();
                return false;
            }
        });
        /**
         *监听字符长度的变化
         */

        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear-password icon shows only while the field holds text, so clearing the
                // field also hides the icon.
                if (password.getText().toString() != null && !"".equals(password.getText().toString())) {
                    clearword.setVisibility(View.VISIBLE);
                } else {
                    clearword.setVisibility(View.GONE);
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Must run before the first layout pass so the first layout only records the baseline
        // height.
        listnersoftpan();


        userlv = (ListView) LayoutInflater.from(this).inflate(R.layout.login_pop_view,null);
        // Clears both fields first, then fills them from the chosen saved account and logs in at
        // once with the stored password.
        userlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoginUser user1 = userList.get(position);
                password.setText("");
                name.setText("");
                name.setText(user1.getLoginname());
                password.setText(user1.getLoginpassword());
                login(user1.getLoginname(),user1.getLoginpassword());
                popupWindow.dismiss();
            }
        });
        userList = saveUserListUtil.getUserList(ActivityLogin.this);
        userAdapter = new LoginUserAdapter(ActivityLogin.this,userList);
        userlv.setAdapter(userAdapter);
        // Removes the account from persistent storage and from the in-memory list that the adapter
        // shares, then refreshes the adapter.
        userAdapter.setDeleteUser(new LoginUserAdapter.DeleteUser() {
            @Override
            public void deleteUserClick(View v, int position) {
                LoginUser deluser = userList.get(position);
                saveUserListUtil.delLoginUser(deluser,ActivityLogin.this);
                userList.remove(position);
                userAdapter.notifyDataSetChanged();
                // If the fields still show the deleted account, as judged by LoginUser.equals,
                // they are emptied so the removed credentials stay off screen.
                if (!TextUtils.isEmpty(name.getText())&&!TextUtils.isEmpty(password.getText())){
                    LoginUser delUser1 = new LoginUser();
                    delUser1.setLoginname(name.getText().toString());
                    delUser1.setLoginpassword(password.getText().toString());
                    boolean flag = deluser.equals(delUser1);
                    if (flag){
                        name.setText("");
                        password.setText("");
                    }
                }

                // The new size goes in obj so the handler can shrink the popup, for example from
                // the two-row cap to wrap-content once one user is left.
                Message msg = new Message();
                msg.obj = userList.size();
                msg.what = UPDATE_POPUWINDOW_HEIGHT_DELETE;
                myHandler.sendMessage(msg);
                if (userList.size() == 0){
                    pulldown.setVisibility(View.GONE);
                }
            }
        });
        // Pre-fills the form with the first saved account and shows the pull-down arrow only when
        // at least one account is stored.
        if (userList.size() != 0){
            LoginUser user = userList.get(0);
            name.setText(user.getLoginname());
            password.setText(user.getLoginpassword());
            pulldown.setVisibility(View.VISIBLE);
        }
        pulldownlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no accounts are saved, so an empty popup is never opened from
                // here.
                if(userList != null && userList.size() > 0){
                    Message msg = new Message();
                    msg.obj = userList.size();
                    msg.what = UPDATE_POPUWINDOW_HEIGHT_SHOW;
                    myHandler.sendMessage(msg);
                }
            }
        });
        // popupWindow is assigned only here, at the end of onCreate; the item, delete and keyboard
        // callbacks above run only later, after user input or a layout pass, so they find it set.
        popupWindow = new PopupWindow(userlv);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        // Focusable plus outside-touchable, with a background set, lets a tap outside close the
        // popup, which then fires the dismiss listener.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                myHandler.sendEmptyMessage(UPDATE_POPUWINDOW_HEIGHT_DISMISS);
            }
        });
    }

    /**
     * 监听软键盘
     */
    private void listnersoftpan() {

        listener = new SoftListener() {

            // 键盘显示
            @Override
            public void onKeyboardShown(int keyboardHeight) {

                // Works out how far the keyboard covers the area down to the bottom of the
                // forgot-password row, plus a 63 px margin. For example, keyboard 820, screen 1920
                // and forgotBottom 1300 give 820-(1920-1300)+63 = 263, so lin moves up 263 px.
                int forgotBottom = forgotword.getBottom();
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                int overlap = keyboardHeight - (screenHeight - forgotBottom) + 63;
                lin.setTranslationY(-overlap);
                logal.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
            }

            // 键盘隐藏
            @Override
            public void onKeyboardHidden() {
                lin.setTranslationY(0f);
                logal.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
            }

        };
        // Infers the keyboard from changes in the visible window height, since the platform shown
        // here gives no direct keyboard callback.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    private final Rect windowVisibleDisplayFrame = new Rect();

                    // Zero until the first layout, so the first callback only stores a baseline
                    // and reports nothing.
                    private int lastVisibleDecorViewHeight;

                    // 回调
                    @Override
                    public void onGlobalLayout() {
                        decorView
                                .getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                        final int visibleDecorViewHeight = windowVisibleDisplayFrame
                                .height();
                        if (lastVisibleDecorViewHeight != 0) {
                            // A shrink or growth of more than 150 px counts as the keyboard
                            // opening or closing, which filters out small layout changes. The
                            // keyboard height is the decor height minus the visible frame's
                            // bottom, for example 1920-1100 = 820.
                            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                                final int currentKeyboardHeight = decorView
                                        .getHeight() - windowVisibleDisplayFrame.bottom;
                                listener.onKeyboardShown(currentKeyboardHeight);
                            } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                                listener.onKeyboardHidden();
                            }
                        }
                        // Updated on every layout, so each comparison is against the height of the
                        // layout just before.
                        this.lastVisibleDecorViewHeight = visibleDecorViewHeight;
                    }
                });

    }

    /**
     * Callback pair used by the layout listener in listnersoftpan to report keyboard open and
     * close with a pixel height.
     */
    interface SoftListener {
        /**
         * 软键盘显示.
         *
         * @param keyboardHeight 键盘高度
         */
        void onKeyboardShown(int keyboardHeight);

        /**
         * 软件盘隐藏.
         */
        void onKeyboardHidden();
    }

    /**
     * Dispatches form taps by view id. Register and find-password are started for a result so that
     * onActivityResult can close this screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go:
                login(name.getText().toString(),password.getText().toString());
                break;
            case R.id.back:
                finish();
                break;
            case R.id.regis:
                Intent intent = new Intent(this, RegistActivity.class);
                startActivityForResult(intent, 1000);
                break;
            case R.id.parent:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.forgotword:
                Intent intent1 = new Intent(this, FindPasswordActivity.class);
                startActivityForResult(intent1, 2000);
                break;
            default:
                break;
        }
    }

    private void login(String name,String password) {
        // Rejects an empty name or password with a toast before any dialog or network work starts.
        if ("".equals(name) || "".equals(password) || name == null || password == null) {
            Toast.makeText(ActivityLogin.this, "邮箱或者密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = Util.creatloaddialog(this, "登录中...");
        dialog.show();
        // 将邮箱、密码放入缓存
        LocalApplication.cache.put("yonghu", name);
        LocalApplication.cache.put("mima", password);
        // 获取接口 response 的对象
        CustomRequest customRequest = new CustomRequest(imService,ActivityLogin.this);
        //发送登录请求
        MyStringObjectRequest jsonRequest = customRequest.initLoginStringResquestPost(name, password,"1.0",dialog, new User(),new ResponseMeg(),null,ActivityLogin.this,null);
        // 添加标记
        jsonRequest.setTag(GOLOGINFLAG);
        // A 10-second timeout with 0 retries, so a failed login is reported once and not resent.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 添加到请求队列
        HelperVolley.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * Undoes each onCreate registration (ButterKnife, EventBus, IM service) so the destroyed
     * activity is not called back.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
    }

    /**
     * Clearing the password also fires its TextWatcher, which hides the clear icon.
     */
    public void onClick2(View v) {
        switch (v.getId()) {
            case R.id.clearname:
                name.getText().clear();
                break;
            case R.id.clearword:
                password.getText().clear();

                break;
        }
    }

    //事件的处理

    public void onEventMainThread(LoginEvent event){
        // EventBus calls this on the main thread for each LoginEvent posted while the activity is
        // registered.
        switch (event){
            case LOCAL_LOGIN_SUCCESS:
                break;
            case LOGIN_OK:
                break;
            case LOGIN_NO_USER:
                break;
            case LOGIN_AUTH_FAILED:
                break;
            case LOGIN_INNER_FAILED:
                break;
        }
    }

    /**
     * Registers the cached user with the IM login manager only when Util reports a logged-in user.
     * The IM password is a fixed prefix joined to the username; Integer.valueOf throws
     * NumberFormatException if the cached uid is not numeric.
     */
    private void registEcerIm(IMService imService) {
        //判断是否 是登录状态
        if(Util.isLoinged()){
            String name = ((User)LocalApplication.cache.getAsObject("USER")).getEc_username();
            String userId = ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
            String pass = "IM_PASSWORD_PREFIX_PLACEHOLDER" + name;
            //注册
            imService.getLoginManager().regist("name",name,pass,Integer.valueOf(userId));
        }
    }

    //事件的处理
    public void onEventMainThread(SocketEvent event){
        // Receives socket-level IM events on the main thread, delivered the same way as the login
        // events above.
        switch (event){
            case CONNECT_MSG_SERVER_FAILED:
                break;

            case REQ_MSG_SERVER_ADDRS_FAILED:
                break;
        }
    }


    /**
     * Any RESULT_OK closes the login screen, whether it came back from registration (1000) or
     * password recovery (2000).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            this.finish();
        }
    }
}
