/*
 * Screen where a logged-in user changes their password. The submit listener checks that the new
 * password and its confirmation match. It then shows a loading dialog and queues a tagged Volley
 * POST built by getStringRequestForUpdatePassword. The POST body carries both passwords encrypted
 * with UtilRsa plus the cached auth token and user id. The response callback dismisses the dialog
 * and parses the JSON reply: on result "1" it returns RESULT_OK and closes, otherwise it toasts
 * the server's msg. onPause cancels the request by its tag, and onResume closes the screen when
 * Util reports no login.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilRsa;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功    能：修改密码
 */

public class UpdatePasswordActivity extends ParentActivity implements IViews {

    private ImageView back;
    private EditText oldpassword;
    private EditText newpassword;
    private EditText confirmpassword;
    private Button submit;
    /**
     * Latest submitted request; it is non-null once submit has run at least once, which is what
     * onPause checks before cancelling by tag.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Reused across replies; msg is only overwritten when the reply has one, so a reply without
     * msg shows the previous message.
     */
    private ResponseMeg responseMeg;
    private ManagerToast managerToast;
    /**
     * A new loading dialog is created on each submit; both request callbacks dismiss whichever one
     * was assigned last.
     */
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        // initView must run before the listeners are attached, because it assigns the views and
        // the toast and dialog managers they use.
        initView();
        initDataObject();//初始化数据对象
        initData();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldpasswd = oldpassword.getText().toString(); //旧密码
                String newpasswd = newpassword.getText().toString(); //新密码
                String confirmpasswd = confirmpassword.getText().toString(); //确认密码
                // Only the new password and its confirmation are compared, so two empty fields
                // count as matching; the old password is not checked locally.
                if (newpasswd.equals(confirmpasswd)) {
                    dialog = managerLodingDialog.createLoadingDialog(UpdatePasswordActivity.this);
                    // Touching outside closes the dialog but leaves the request running, so its
                    // callbacks still fire.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    stringRequest = getStringRequestForUpdatePassword(oldpasswd, newpasswd);
                    // onPause uses this tag with cancelAll to drop the request.
                    stringRequest.setTag("UPDATEPASSWORDACTIVITYREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);

                } else {
                    managerToast.getCustomToast("两次密码输入不一致,请重新确认新密码！").show();
                }
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);

        oldpassword = (EditText) findViewById(R.id.oldpassword);
        newpassword = (EditText) findViewById(R.id.newpassword);
        confirmpassword = (EditText) findViewById(R.id.confirmpassword);
        submit = (Button) findViewById(R.id.submit);


        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);

        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    /**
     * Wraps the two passwords in a POST whose success callback closes the screen on result "1" and
     * whose error callback reports a network problem; the parameters are encrypted only when the
     * body is built.
     */
    public MyStringObjectRequest getStringRequestForUpdatePassword(final String oldpasswd, final String newpasswd) {
        return new MyStringObjectRequest(Request.Method.POST, "https://api.forum.example/index.php?r=userProfile/modpwd", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                UtilLog.e(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without result is ignored, leaving the dialog dismissed and the
                    // screen open with no message.
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // Compared as a string; getString turns a numeric 1 into "1" too, while
                        // {"result":"0","msg":"..."} shows that msg.
                        if ("1".equals(responseMeg.getResult())) {
                            managerToast.getCustomToast("密码修改成功！").show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply only prints the trace and shows no toast.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络异常，请稍后重试！").show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                super.getParams();
                Map<String, String> maps = new HashMap<String, String>();
                // Both passwords are encrypted with the public key before being placed in the form
                // body.
                maps.put("oldpasswd", UtilRsa.encryptByPublic(oldpasswd));
                maps.put("newpasswd", UtilRsa.encryptByPublic(newpasswd));
                maps.put("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
                // Requires a User object cached under "USER"; the cast and getEc_uid call depend
                // on it.
                maps.put("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                maps.put("version", "2.0");
                return maps;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (stringRequest != null) {
            // Cancelled Volley requests deliver neither callback.
            HelperVolley.getInstance().getRequestQueue().cancelAll("UPDATEPASSWORDACTIVITYREQUEST");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Checked on every resume rather than once in onCreate, so the screen also closes when it
        // is brought back after the user has logged out.
        if (!Util.isLoinged()) {
            finish();
            return;
        }

    }
}
