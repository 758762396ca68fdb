/*
 * Edits the user's phone number and, when started with the "voip" flag, serves as the first step
 * of VoIP activation. The current number comes from the "phone" extra, and the confirm button
 * sends the trimmed new number to the profile-change endpoint. This activity receives that
 * response itself through its listener interfaces. On success, the cached USERINFO JSON gets the
 * new tel and a second request fetches telstate into shared preferences. That second request
 * finishes the activity on success and on error, first opening VoipActiveActivity in the VoIP
 * flow.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneActivity extends ParentActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    private EditText nameEdit;
    private Button confirmBtn;
    private ImageView clearImage;
    private TextView mTitleTv;

    private String newName;//输入的新手机号码
    private String oldPhone;//之前的手机号码
    private LinearLayout mBackLayout;
    /**
     * Nothing in this class sets this to false, so every onResume focuses the field and asks for
     * the soft keyboard.
     */
    private boolean isFirst = true;
    private boolean withVoip;

    TextView tips1, tips2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changephone);
        oldPhone = getIntent().getStringExtra("phone");
        withVoip = getIntent().getBooleanExtra("voip", false);//是否有voip参数，默认为false，判断是否需要继续完善流程
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirst) {
            //设置EditText的显示方式为可编辑
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            //请求获得焦点
            nameEdit.requestFocus();
            //调用系统输入法
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_center_tv);

        nameEdit = (EditText) findViewById(R.id.changename_edittext);
        nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        // The caller's "未设置" (not set) placeholder appears as an empty field; any other value is
        // prefilled. equals is called on oldPhone, so the "phone" extra must be present.
        nameEdit.setText(oldPhone.equals("未设置") ? "" : oldPhone);
        // Places the cursor after the prefilled number.
        nameEdit.setSelection(nameEdit.length());
        clearImage = (ImageView) findViewById(R.id.changename_clear);
        clearImage.setOnClickListener(this);

        confirmBtn = (Button) findViewById(R.id.changename_btn);
        confirmBtn.setOnClickListener(this);

        mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);

        tips1 = (TextView) findViewById(R.id.tips1);
        tips2 = (TextView) findViewById(R.id.tips2);
        // VoIP mode shows both tips and relabels the confirm button as the next step. Otherwise
        // the tips are hidden and the title depends on whether a number was set before.
        if (withVoip) {
            mTitleTv.setText("VoIP电话激活");
            tips1.setVisibility(View.VISIBLE);
            tips2.setVisibility(View.VISIBLE);
            confirmBtn.setText("下一步");
        } else {
            tips1.setVisibility(View.GONE);
            tips2.setVisibility(View.GONE);
            mTitleTv.setText(oldPhone.equals("未设置") ? "绑定手机号码" : getResources().getString(R.string.activity_changephone_title));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.title_left_layout:
                finish();
                break;
            case R.id.changename_clear: {
                nameEdit.setText("");
            }
            break;
            case R.id.changename_btn: {
                // The trimmed input is kept in newName so onResponse can write the same value into
                // the cached profile.
                newName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    // The number goes through Uri.encode, so "+1 555" is sent as "%2B1%20555"; the
                    // token is appended without encoding.
                    String url = StringUtil.PERSONAL_INFOCHANGE_URL
                            + "&token=" + LocalApplication.cache.getAsString(USERTOKEN)
                            + "&tel=" + Uri.encode(newName);
                    // This activity is both the listener and the error listener, so the outcome
                    // arrives in onResponse or onErrorResponse below.
                    JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, this, this);
                    jsonObjectRequest.setTag("changeuserphone");
                    RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
                    requestQueue.add(jsonObjectRequest);
                }
            }
            break;

        }

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Toast.makeText(this, "网络错误，手机号码未保存", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            // Success requires a "result" key equal to 0. The cache update and the telstate
            // request run only if USERINFO is already cached, so without it the screen stays open
            // after the success toast.
            if (jsonObject.has("result") && jsonObject.getInt("result") == 0) {
                Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                if (LocalApplication.cache.getAsString("USERINFO") != null) {
                    JSONObject userjsonobject = new JSONObject(LocalApplication.cache.getAsString("USERINFO"));
                    userjsonobject.put("tel", newName);
                    LocalApplication.cache.put("USERINFO", userjsonobject);
                    canipPhone();
                }

            } else {
                // A failure toast appears only when both keys exist and the message is non-empty;
                // otherwise nothing is shown.
                if (jsonObject.has("result") && jsonObject.has("message")) {
                    if (!TextUtils.isEmpty(jsonObject.getString("message")))
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception e) {
        }
    }

    //获取是否可以放号
    private void canipPhone() {
        // Queries the phone-number state with the user token, and the answer is stored under
        // StringUtil.canipphone.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.TELLINFO+"&token="+ LocalApplication.cache.getAsString(USERTOKEN), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Navigation and finish happen before the response is parsed, so the activity
                // closes whatever the result; the error listener below does the same.
                if (withVoip) {
                    startActivity(new Intent(ChangePhoneActivity.this, VoipActiveActivity.class));//下一步到激活页面
                }
                finish();

                try {
                    if (response.getInt("result") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        String telstate = data.getString("telstate");
                        // telstate is saved as the raw string taken from data.
                        SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone,telstate);
                    } else {
                        Toast.makeText(ChangePhoneActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (withVoip) {
                    startActivity(new Intent(ChangePhoneActivity.this, VoipActiveActivity.class));//下一步到激活页面
                }
                finish();
            }
        });
        RequestQueue requestQueuetel = HelperVolley.getInstance().getRequestQueue();
        requestQueuetel.add(jsonObjectRequest);

    }
}
