/*
 * Screen for editing the user's signature. The text field is filled from the "text" extra passed
 * by the launching screen. Submitting non-empty text shows a loading dialog and queues a tagged
 * request from getStringRequestForUpdateOther, which puts everything in the URL query. The
 * response callback dismisses the dialog: on result "1" it returns RESULT_OK and closes without a
 * toast, otherwise it shows the server's msg or a fixed failure text. onPause cancels the request
 * and dismisses the dialog, and onResume closes the screen when Util reports no login.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功    能：修改签名
 */

public class UpdateSignActivity extends ParentActivity implements IViews {

    private ImageView back;
    private Button submit;
    private EditText sign;
    private ManagerToast managerToast;
    /**
     * Non-null once submit has run; onPause treats this as the sign that a request and its dialog
     * may still be pending.
     */
    private MyStringObjectRequest stringRequest;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Reused across replies, so a reply lacking msg shows whatever msg was stored before.
     */
    private ResponseMeg responseMeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sign);
        initView();
        initDataObject();
        initData();
        // The launcher must pass the current signature as "text"; its length puts the cursor at
        // the end, e.g. "hello" places it at index 5.
        String s = getIntent().getStringExtra("text");
        sign.setText(s);
        sign.setSelection(s.length());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s1 = sign.getText().toString();
                // Only the empty string is rejected; whitespace such as " " is still sent.
                if (!"".equals(s1)) {
                    dialog = managerLodingDialog.createLoadingDialog(UpdateSignActivity.this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    stringRequest = getStringRequestForUpdateOther(s1);
                    // This tag is what cancelAll in onPause matches.
                    stringRequest.setTag("UPDATESIGNACTIVITYREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                } else {
                    managerToast.getCustomToast("请输入签名内容").show();
                }
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        submit = (Button) findViewById(R.id.submit);
        sign = (EditText) findViewById(R.id.sign);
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
     * Builds the request entirely from the query string: k names the profile field, here sign, and
     * v carries the encoded text, followed by the token and uid read from the cache when this
     * method runs.
     */
    public MyStringObjectRequest getStringRequestForUpdateOther(final String s) {
        // Encoding keeps characters such as & or spaces in the signature from breaking the query,
        // e.g. "a b&c" becomes "a+b%26c".
        String url = "https://api.forum.example/index.php?r=userProfile/modpro" + "&k=sign&v=" + URLEncoder.encode(s) +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();

        return new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UtilLog.e(response);
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // Success closes the screen silently; the caller learns of it through
                        // RESULT_OK.
                        if ("1".equals(responseMeg.getResult())) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is reported as a failed change rather than ignored.
                    managerToast.getCustomToast("签名修改失败").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("签名修改失败").show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("UPDATESIGNACTIVITYREQUEST");
            // The dialog is dismissed here because cancelled requests never reach the callbacks
            // that would otherwise dismiss it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume, so returning to this screen after a logout closes it at once.
        if (!Util.isLoinged()) {
            finish();
            return;
        }
    }
}
