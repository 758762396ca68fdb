/*
 * Collects a phone number for VoIP activation, saves it to the user profile on the server, and
 * then opens VoipActiveActivity. The confirm button sends the trimmed number, together with the
 * stored token, to the profile-change URL. When the result is 0, onResponse writes the number into
 * the cached USERINFO JSON and calls canipPhone. canipPhone requests TELLINFO and opens
 * VoipActiveActivity whether that request succeeds or fails. Server messages and network errors
 * are shown as toasts.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;

public class SetVoipPhoneActivity extends ParentActivity implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Tag
     */
    private final static String CHANGEUSERPHONETAG = "changeuserphone";


    private EditText nameEdit;
    private ImageView clearImage;
    private Button confirmBtn;
    private LinearLayout mBackLayout;
    private TextView mTitleTv;

    /**
     * The number last submitted, kept so onResponse stores the same value in the cached profile.
     */
    private String newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voipphone);
        initView();
    }

    private boolean isFirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        // While isFirst is true, every resume focuses the field and forces the soft keyboard to
        // show.
        if (isFirst) {
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_center_tv);
        mTitleTv.setText("VoIP电话激活");
        nameEdit = (EditText) findViewById(R.id.changename_edittext);
        // Phone input type, so the keyboard offers digits.
        nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        clearImage = (ImageView) findViewById(R.id.changename_clear);
        clearImage.setOnClickListener(this);
        confirmBtn = (Button) findViewById(R.id.changename_btn);
        confirmBtn.setOnClickListener(this);
        mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mBackLayout.setOnClickListener(this);

        tips1 = (TextView) findViewById(R.id.tips1);
        tips2 = (TextView) findViewById(R.id.tips2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changename_clear:
                nameEdit.setText("");
                break;
            case R.id.changename_btn:
                newName = nameEdit.getText().toString().trim();
                // A blank entry, or one of only spaces after trimming, shows a toast and sends
                // nothing.
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(SetVoipPhoneActivity.this, "手机号码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // Uri.encode escapes the number for the query string, for example "+86 138"
                // becomes "%2B86%20138". This activity serves as both the response listener and
                // the error listener.
                MyJsonObjectRequest submitUserphone = new MyJsonObjectRequest(StringUtil.PERSONAL_INFOCHANGE_URL + "&token=" + LocalApplication.cache.getAsString(USERTOKEN) + "&tel=" + Uri.encode(newName), this, this);
                submitUserphone.setTag(CHANGEUSERPHONETAG);
                // The request joins the shared queue from HelperVolley.
                HelperVolley.getInstance().getRequestQueue().add(submitUserphone);
                break;
            case R.id.title_left_layout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(SetVoipPhoneActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject jsResponse) {
        // Any JSON error while reading the response or the cached profile ends handling without a
        // message.
        try {
            // Success requires "result" to equal 0. Any other result shows the server's message
            // only when it is non-empty, and otherwise nothing is shown.
            if (jsResponse.has("result") && jsResponse.getInt("result") == 0) {
                Toast.makeText(SetVoipPhoneActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                // Without a cached USERINFO, canipPhone is not called, and the screen stays open
                // after the success toast.
                if (LocalApplication.cache.getAsString("USERINFO") != null) {
                    JSONObject jsUserObject = new JSONObject(LocalApplication.cache.getAsString("USERINFO"));
                    jsUserObject.put("tel", newName);
                    LocalApplication.cache.put("USERINFO", jsUserObject);
                    canipPhone();
                }
            } else if (jsResponse.has("result") && jsResponse.has("message") && !TextUtils.isEmpty(jsResponse.getString("message"))) {
                Toast.makeText(SetVoipPhoneActivity.this, jsResponse.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    TextView tips1, tips2;

    private void canipPhone() {
        // The response body is ignored: success and failure both lead to the same next screen.
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&" + "token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // finish removes this screen, so going back does not return to the number
                        // entry.
                        startActivity(new Intent(SetVoipPhoneActivity.this, VoipActiveActivity.class));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                startActivity(new Intent(SetVoipPhoneActivity.this, VoipActiveActivity.class));
                finish();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

}
