/*
 * Last registration step: it reads a number handed in through the intent, then checks email,
 * password, confirmation and nickname in that order. It stops at the first failure with a toast,
 * and each value is written to the shared cache as it is read. When all checks pass it shows a
 * loading dialog and queues a Volley register request that also carries the intent's mobileCode.
 * The back button and the back key both open a confirm dialog: "放弃注册" finishes the activity and
 * "继续注册" only closes the dialog.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.Util;

public class ActivityRegis3 extends ParentActivity {

    @Bind(R.id.email)
    EditText email;
    @Bind(R.id.nickname)
    EditText nickname;
    @Bind(R.id.password)
    EditText password;
    @Bind(R.id.cpassword)
    EditText cpassword;
    TextView connect;
    Button registerbutton;
    MyStringObjectRequest strRegis;
    RegisDialog regisDialog;
    String num;
    ImageView back;

    /**
     * Volley tag on the register request, so it can be cancelled from the queue by tag.
     */
    static final String STRREGISTAG = "strRegis";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        // Value from the earlier registration screen; without it, the register button does
        // nothing.
        num = this.getIntent().getStringExtra("num");
        intdiallog();
    }

    /**
     * Builds the abandon-registration dialog once so both exit paths can show it again.
     */
    private void intdiallog() {
        regisDialog = new RegisDialog();
        regisDialog.createDialog("此操作将中断注册，是否放弃注册？", R.drawable.waring,
                this);
        regisDialog.setButton("放弃注册", "继续注册");
        regisDialog.setListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityRegis3.this.finish();
                                    }
                                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        regisDialog.getDialog().dismiss();
                    }
                });
    }

    /**
     * Registration runs only when num is present; a missing num is ignored without any message.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registerbutton:
                // 注册
                if (num == null)
                    return;
                regis();
                break;
            case R.id.back:
                regisDialog.getDialog().show();
                break;

            default:
                break;
        }
    }

    private void regis() {
        if (email.getText() == null)
            return;
        if ("".equals(email.getText().toString()))
        {
            Toast.makeText(this, "请输入常用邮箱！", Toast.LENGTH_SHORT).show();
            return;
        }
        String nEmail = email.getText().toString();
        // 邮箱缓存
        LocalApplication.cache.put("REGISTEREMAIL", nEmail);
        // 其它模块的验证
        HelperCheck hc = new HelperCheck();
        final ManagerToast mt = ManagerToast.getInstance();
        mt.initToastManager(this);
        if (!hc.checkEmail(nEmail)) {
            mt.getCustomToast("邮箱格式错误！格式为:XXX@XXX.XXX").show();
            return;
        }

        if (password.getText() == null)
            return;
        if ("".equals(password.getText().toString())) {
            mt.getCustomToast("请输入密码！").show();
            return;
        }

        String nPassword = password.getText().toString();
        LocalApplication.cache.put("REGISTERPASSWORD", nPassword);
        // HelperCheck decides password validity; the toast gives the rule as 6 to 16 characters,
        // case-sensitive.
        if (!hc.checkPassword(nPassword)) {
            mt.getCustomToast("密码长度应为6~16个字符，区分大小写").show();
            return;
        }

        if (cpassword.getText() == null)
            return;
        if ("".equals(cpassword.getText().toString())) {
            mt.getCustomToast("请输入确认密码！").show();
            return;
        }

        String nCpassword = cpassword.getText().toString();
        LocalApplication.cache.put("REGISTERCPASSWORD", nCpassword);
        // Exact, case-sensitive comparison of confirmation and password.
        if (!nCpassword.equals(nPassword)) {
            mt.getCustomToast("两次密码不一致，请重新确认！").show();
            return;
        }
        if (nickname.getText() == null)
            return;
        if ("".equals(nickname.getText().toString()))
        {
            mt.getCustomToast("请输入昵称！").show();
            return;
        }
        String nNickname = nickname.getText().toString();
        LocalApplication.cache.put("REGISTERNICKNAME", nNickname);

        if (!hc.checkNickName(nNickname)) {
            mt.getCustomToast("昵称须字母开头，由6~16个字母、数字、下划线组成").show();
            return;
        }
        final User user = new User();
        final Dialog dialog = Util.creatloaddialog(this, "提交注册信息...");
        dialog.show();
        // Read only at submit time; it is null if the starting intent had no "mobileCode" extra.
        String mobileCode = getIntent().getStringExtra("mobileCode");
        strRegis = CustomRequest.initRegisterStringResquestPost(nEmail,
                num, nPassword, nNickname, "2.0", user, mt, this,
                dialog, mobileCode);
        strRegis.setTag(STRREGISTAG);
        // A 50-second timeout with 0 retries, longer than login's 10 seconds, so the register
        // request is sent only once.
        strRegis.setRetryPolicy(new DefaultRetryPolicy(50000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        HelperVolley.getInstance().getRequestQueue().add(strRegis);
    }

    /**
     * Consumes the back key so leaving always goes through the confirm dialog; other keys get
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            regisDialog.getDialog().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
