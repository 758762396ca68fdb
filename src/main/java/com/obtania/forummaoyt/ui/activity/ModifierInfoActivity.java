/*
 * Edits one profile field of the current user, chosen by an integer "flag" extra. initGetIntent
 * reads the flag and the current value, then sets the title, the hint or prefilled text and, for
 * some flags, numeric input. The submit listener checks the edited text, shows a loading dialog,
 * maps the flag to a server key and queues a Volley request built by
 * getStringRequestForUpdateOther. That request's callbacks dismiss the same dialog; a result of
 * "1" returns RESULT_OK to the caller and closes the screen. The dialog, the current request and
 * the toast manager are fields shared between the click handler and the callbacks.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifierInfoActivity extends ParentActivity {

    private ImageView backIv;
    private TextView titleTv;
    private EditText contentEv;
    private Button submitBt;
    /**
     * Original value from the "content" extra; submit compares the edited text against it to
     * reject unchanged input.
     */
    private String content;
    /**
     * Field selector from the "flag" extra, default 0. Only 1, 2 and 4 through 10 are handled; any
     * other value leaves the title as laid out, and submit then dismisses its dialog without
     * sending anything.
     */
    private int flag;
    private ManagerToast managerToast;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    /**
     * Kept so onDestroy can cancel the latest request; each submit overwrites it.
     */
    private MyStringObjectRequest stringRequest;
    /**
     * Created once in initViews and reused for every reply, so a reply without "msg" shows
     * whatever msg an earlier reply left in it.
     */
    private ResponseMeg responseMeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run before initViews and initGetIntent, since both use the views it looks
        // up.
        setContentView(R.layout.activity_modifier);
        findViews();
        initViews();
        initGetIntent();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending Volley request keeps its listeners from dismissing the dialog or
        // calling finish after this activity is destroyed.
        if (stringRequest != null) {
            stringRequest.cancel();
        }
        super.onDestroy();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        contentEv = (EditText) findViewById(R.id.content_et);
        submitBt = (Button) findViewById(R.id.submit);
    }

    private void initViews() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field of the same name, so the original value is reached
                // below through ModifierInfoActivity.this.content.
                String content = contentEv.getText().toString();   //要修改的内容
                if (TextUtils.isEmpty(content)) {
                    managerToast.getCustomToast("请输入内容").show();
                    return;
                }else if(content.equals(ModifierInfoActivity.this.content)){
                    managerToast.getCustomToast("内容没有被修改").show();
                    return;
                }else {
                    // Stored in the field because the response and error listeners dismiss it
                    // later; an outside touch closes only the dialog, not the request.
                    dialog = managerLodingDialog.createLoadingDialog(ModifierInfoActivity.this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                // Each case maps the flag to the server key it edits; for example flag 6 sends
                // k=tel and flag 9 sends k=cname. The tag labels the request by field.
                switch (flag) {
                    case 1:
                        stringRequest = getStringRequestForUpdateOther("post", content);
                        stringRequest.setTag("UPDATEPOSTREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 4:
                        stringRequest = getStringRequestForUpdateOther("department", content);
                        stringRequest.setTag("UPDATEDEPARTMENTREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 6:
                        stringRequest = getStringRequestForUpdateOther("tel", content);
                        stringRequest.setTag("UPDATETELREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 5:
                        stringRequest = getStringRequestForUpdateOther("qq", content);
                        stringRequest.setTag("UPDATEQQREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 2:
                        stringRequest = getStringRequestForUpdateOther("street", content);
                        stringRequest.setTag("UPDATESTREETREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 7:
                        stringRequest = getStringRequestForUpdateOther("en_name", content);
                        stringRequest.setTag("UPDATEENNAMEREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 9:
                        stringRequest = getStringRequestForUpdateOther("cname", content);
                        stringRequest.setTag("UPDATECNAMEREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 8:
                        stringRequest = getStringRequestForUpdateOther("name", content);
                        stringRequest.setTag("UPDATENAMEREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    case 10:
                        stringRequest = getStringRequestForUpdateOther("role", content);
                        stringRequest.setTag("UPDATEROLEREQUEST");
                        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                        break;
                    // A flag with no mapped key closes the dialog just opened and sends nothing.
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        });
        // These are set after the listeners are attached; that order works because the listeners
        // read them only on later clicks and callbacks.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
        managerLodingDialog = ManagerLodingDialog.getInstance();
        responseMeg = new ResponseMeg();
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        // A missing extra gives null, which the TextUtils.isEmpty checks below treat as empty, so
        // a hint is shown instead of text.
        content = intent.getStringExtra("content");
        flag = intent.getIntExtra("flag", 0);

        switch (flag) {
            case 1:
                titleTv.setText("修改邮编");
                // Flags 1, 6 and 5 restrict the keyboard to digits.
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入邮编");
                } else {
                    contentEv.setText(content);
                    // Puts the cursor after the prefilled text so typing continues at its end.
                    contentEv.setSelection(content.length());
                }
                break;
            case 4:
                titleTv.setText("修改部门");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入部门");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 6:
                titleTv.setText("修改电话");
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入电话");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 5:
                titleTv.setText("修改QQ");
                contentEv.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入QQ");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 2:
                titleTv.setText("修改地址");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入地址");
                } else {
                    contentEv.setText(content);
                }
                break;
            case 8:
                titleTv.setText("修改中文姓名");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入中文姓名");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 7:
                titleTv.setText("修改英文姓名");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入英文姓名");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 9:
                titleTv.setText("修改公司名称");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入公司名称");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
            case 10:
                titleTv.setText("修改职位");
                if (TextUtils.isEmpty(content)) {
                    contentEv.setHint("请输入职位");
                } else {
                    contentEv.setText(content);
                    contentEv.setSelection(content.length());
                }
                break;
        }
    }

    /**
     * Builds the request but does not queue it; the caller adds it to the shared Volley queue.
     * Both listeners assume the dialog field was shown before the call.
     */
    private MyStringObjectRequest getStringRequestForUpdateOther(String k, String v) {
        // Only v is URL-encoded; k is used as given because it comes only from the fixed keys in
        // the submit switch. The auth token and user id come from LocalApplication.cache. Example:
        // flag 5 with "10001" yields ...&k=qq&v=10001&ec_auth3=...&ec_uid=....
        MyStringObjectRequest request = new MyStringObjectRequest("https://api.forum.example/index.php?r=userProfile/modpro&k=" + k
                + "&v=" + URLEncoder.encode(v) + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UtilLog.e(response);
                // Dismissed before parsing so the dialog closes whatever the body holds.
                dialog.dismiss();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    // A reply without "result" only closes the dialog, with no toast and no result
                    // set.
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // The result is compared as a string; only "1" counts as saved.
                        if ("1".equals(responseMeg.getResult())) {
                            // setResult must come before finish for the caller to receive
                            // RESULT_OK; finish does not end this callback, so the toast below
                            // still shows.
                            setResult(RESULT_OK);
                            finish();
                            managerToast.getCustomToast("保存成功").show();
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not valid JSON.
                    managerToast.getCustomToast("保存失败").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports a failed request here instead of in onResponse.
                dialog.dismiss();
                managerToast.getCustomToast("网络不通").show();
            }
        });
        return request;
    }

}
