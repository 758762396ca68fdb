/*
 * Edits the user's nickname and saves it to the server profile. onCreate fills the EditText from
 * the cached SETINGUSER object and puts the cursor at the end. Submit rejects empty text, then
 * runs HelperCheck.checkNickName, and only a passing name is sent through
 * getStringRequestForUpdateOther under a fixed tag with a loading dialog. A result of "1" returns
 * RESULT_OK and closes the screen. onPause cancels a pending save, and onResume closes the screen
 * when Util.isLoinged returns false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNicenameActivity extends ParentActivity implements IViews {


    /**
     * Kept in a field so onPause can tell whether a save was ever started before it cancels by
     * tag.
     */
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    private Dialog dialog;
    private ResponseMeg responseMeg;

    private ImageView back;
    private EditText nickname;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_nicename);

        // initView must run first, since the lines below and the listeners use the views it looks
        // up.
        initView();
        initDataObject();
        initData();
        User nowUser = ((User) (LocalApplication.cache.getAsObject("SETINGUSER")));
        nickname.setText(nowUser.getEc_realname());
        // Putting the cursor after the last character, for example at index 5 for a five-character
        // name, lets the user edit from the end straight away.
        nickname.setSelection(nowUser.getEc_realname().length());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateNicenameActivity.this.finish();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nicename = nickname.getText().toString();
                HelperCheck helperCheck = HelperCheck.getInstance();
                // Checks run in order: empty text shows the enter-a-name prompt, text failing
                // checkNickName shows the format message, and only text passing both is submitted.
                // The text is not trimmed, so spaces reach checkNickName as typed.
                if (!"".equals(nicename)) {
                    if (helperCheck.checkNickName(nicename)) {
                        // A new dialog is created on each valid submit and stored where the
                        // callbacks can dismiss it; touching outside hides it without cancelling
                        // the request.
                        dialog = managerLodingDialog.createLoadingDialog(UpdateNicenameActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        stringRequest = getStringRequestForUpdateOther(nicename);
                        stringRequest.setTag("UPDATENICENAMEACTIVITYREQUEST");
                        HelperVolley helperVolley = HelperVolley.getInstance();
                        RequestQueue requestQueue = helperVolley.getRequestQueue();
                        requestQueue.add(stringRequest);
                    } else {
                        managerToast.getCustomToast("格式不对哦~").show();
                    }
                } else {
                    managerToast.getCustomToast("请输入新昵称").show();
                }
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        nickname = (EditText) findViewById(R.id.nickname);
        submit = (Button) findViewById(R.id.submit);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(UpdateNicenameActivity.this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {

    }

    /**
     * Builds, without queueing, a profile update with key nick, the cached EC_AUTH3 token and the
     * USER ec_uid. The name is URL-encoded so spaces, ampersands and non-ASCII characters cannot
     * break the query; "a b" is sent as "a+b". Result "1" sets RESULT_OK and finishes, another
     * result toasts the server msg, and a network error toasts a failure message.
     */
    public MyStringObjectRequest getStringRequestForUpdateOther(final String s) {
        MyStringObjectRequest result = new MyStringObjectRequest(
                "https://api.forum.example/index.php?r=userProfile/modpro&k=nick&v="
                        + URLEncoder.encode(s) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                        + ((User) (LocalApplication.cache.getAsObject("USER"))).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UtilLog.e(response);
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")) {
                                // responseMeg is reused, so when a reply lacks msg the toast shows
                                // the msg kept from an earlier reply.
                                responseMeg.setResult(jsonObject.getString("result"));
                                if (jsonObject.has("msg")) {
                                    responseMeg.setMsg(jsonObject.getString("msg"));
                                }
                                if ("1".equals(responseMeg.getResult())) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    managerToast.getCustomToast(responseMeg.getMsg()).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        managerToast.getCustomToast("修改失败，请检查网络").show();
                    }
                }
        );

        return result;
    }

    /**
     * Cancels an in-flight save when the screen loses the foreground, so its callbacks do not run
     * afterwards; skipped if submit never built a request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(UpdateNicenameActivity.this);
        if (null != stringRequest) {
            HelperVolley helperVolley = HelperVolley.getInstance();
            RequestQueue requestQueue = helperVolley.getRequestQueue();
            requestQueue.cancelAll("UPDATENICENAMEACTIVITYREQUEST");
        }
    }

    /**
     * Checked on every resume, so the screen closes on return whenever Util.isLoinged has become
     * false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(UpdateNicenameActivity.this);
        if (!Util.isLoinged()) {
            UpdateNicenameActivity.this.finish();
        }
    }
}
