/*
 * Runs the VoIP activation screen for the user's cached phone number. On start it reads the number
 * from the cached USERINFO JSON, binds the views, wires the buttons and sends a TELLINFO status
 * request through yanzhengdataDefault, which switches to the success layout if the account already
 * reports telstate "2". Tapping getma sends an ADDCALLER request whose returned code is shown on
 * screen and reveals yanzhen. Tapping yanzhen calls yanzhengdata to re-check the state, or opens
 * MainActivity once finishYanzheng is set. Each status response stores telstate in
 * SharePreferencesUtil under canipphone, and onActivityResult reads it back after
 * ChangePhoneActivity returns.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields code, finishYanzheng and verifyTime, together with the visibility of the views below,
 * are the only state that carries between clicks and network callbacks.
 */
public class VoipActiveActivity extends ParentActivity {

    /**
     * These views are shown, hidden and re-texted by hand in each response branch, so one screen
     * serves as the request, failure and success layouts.
     */
    TextView cellPhone,  shuoming, name, yanzhengma;
    ImageView changePhone, tipsIcon;
    LinearLayout activityvoipactive;
    Button yanzhen,getma;
    /**
     * Set only by a successful ADDCALLER response; until then the yanzhen click listener returns
     * at once.
     */
    String code;
    /**
     * dialog is created once in initData and reused on every getma click, while dialog1 and
     * dialog2 are replaced each time their request method runs.
     */
    Dialog dialog,dialog1,dialog2;
    TextView hint;
    String phoneNumber;
    TextView tipText;
    /**
     * Rendered through Html.fromHtml, so the font tag colours part of the text in the success
     * layout.
     */
    String tail = "恭喜，您现在可通过 VoIP 电话联系买家了，\n" +
            "每分钟通话消耗<font color='#ff0000'>1积分</font>，限呼叫海外电话号码。";
    /**
     * Set to true in the "2" branch of both status responses and never set back, so from then on a
     * yanzhen tap leaves the screen instead of verifying again.
     */
    private boolean finishYanzheng = false;
    /**
     * Incremented on each failed verification in yanzhengdata. The first failure makes it 1, which
     * is below 2, so tipText is hidden; the second makes it 2, which shows the help message.
     */
    private int verifyTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_active);
        try {
            // Any missing cache entry, bad JSON or missing "tel" key is caught here, and
            // phoneNumber then stays null.
            phoneNumber = new JSONObject(LocalApplication.cache.getAsString("USERINFO")).getString("tel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initView must run first: it binds the views that initData's listeners and the start-up
        // request write to, and it shows phoneNumber, which must already be read.
        initView();
        initData();
    }

    private void initData() {
        // Built before any click so every getma request shows and dismisses the same dialog
        // instance.
        dialog =  createLoadingDialog(this,"验证码发送中，请注意接听电话");
        getma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the header before the request, hiding name, which may still show an
                // earlier failure.
                tipsIcon.setImageResource(R.drawable.warning2);
                hint.setVisibility(View.VISIBLE);
                name.setVisibility(View.GONE);
                Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            // A missing "result" or "data" key throws JSONException, which is only
                            // printed; the dialog is already dismissed and the layout stays as it
                            // was.
                            if (response.getInt("result") == 0){
                                JSONObject object = response.getJSONObject("data");
                                // The code is displayed as plain text in yanzhengma, and tipText
                                // tells the user to enter it during the verification call.
                                code = object.getString("code");
                                tipText.setVisibility(View.VISIBLE);
                                tipText.setTextColor(getResources().getColor(R.color.dialgtextblack));
                                tipText.setText("1 请接听系统打给您的验证电话\n2 并按语音提示输入获取的验证码。");
                                // Hiding getma and changePhone keeps the user from requesting
                                // another code or changing the number while this code is pending.
                                getma.setVisibility(View.GONE);
                                yanzhengma.setVisibility(View.VISIBLE);
                                yanzhengma.setText(code);
                                yanzhen.setVisibility(View.VISIBLE);
                                changePhone.setVisibility(View.GONE);
                            }else {
                                Toast.makeText(VoipActiveActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Any Volley error, including a timeout after the retries, ends here with
                        // a toast and no layout change.
                        Toast.makeText(VoipActiveActivity.this,"网络链接错误",Toast.LENGTH_SHORT).show();
                    }
                };
                // The token is appended with "&", so StringUtil.ADDCALLER must already contain a
                // query string.
                MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.ADDCALLER + "&token="
                        + LocalApplication.cache.getAsString(USERTOKEN), listener, errorListener);
                // Allows 15000 ms per attempt, with Volley's default retry count and backoff
                // multiplier. The two status requests keep whatever policy MyJsonObjectRequest
                // sets by default.
                request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                HelperVolley.getInstance().getRequestQueue().add(request);
                dialog.show();
            }
        });
        
        yanzhen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a code from ADDCALLER there is nothing to verify, so the tap is ignored.
                if (code == null)return;
                // After success, yanzhen reads "确定" and opens MainActivity with the "voip" extra
                // set to true, then closes this screen.
                if (finishYanzheng){
                    Intent intent = new Intent(VoipActiveActivity.this,MainActivity.class);
                    intent.putExtra("voip",true);
                    startActivity(intent);
                    finish();
                }else {
                    yanzhengdata();
                }
            }
        });
        // Runs once per creation to detect an account that is already activated. Only a "2" state
        // changes the layout.
        yanzhengdataDefault();
    }

    private void initView() {
        tipsIcon = (ImageView) findViewById(R.id.tips_icon);
        name = (TextView) findViewById(R.id.name);
        hint = (TextView) findViewById(R.id.hint);
        yanzhen = (Button) findViewById(R.id.yanzheng);
        shuoming = (TextView) findViewById(R.id.shuoming);
        getma = (Button) findViewById(R.id.getma);
        yanzhengma = (TextView) findViewById(R.id.yanzhengma);
        activityvoipactive = (LinearLayout) findViewById(R.id.activity_voip_active);
        ((TextView) findViewById(R.id.title_center_tv)).setText("VoIP电话激活");
        findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cellPhone = (TextView) findViewById(R.id.cellphone);
        // If the cache read in onCreate failed, phoneNumber is null here.
        cellPhone.setText(phoneNumber);

        changePhone = (ImageView) findViewById(R.id.change_phone);
        tipText = (TextView) findViewById(R.id.tips);
        changePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VoipActiveActivity.this,ChangePhoneActivity.class);
                intent.putExtra("phone",phoneNumber);
                // 101 is the request code that onActivityResult checks for.
                startActivityForResult(intent,101);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not checked, so a cancelled ChangePhoneActivity takes this path
        // too.
        if (requestCode == 101){
            // Reads the state most recently saved by a status response. "2" means activation
            // already succeeded, so the screen goes straight to MainActivity.
            if ("2".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))){
                Intent intent = new Intent(VoipActiveActivity.this,MainActivity.class);
                intent.putExtra("voip",true);
                startActivity(intent);
                finish();
            }else {
                try {
                    // Otherwise it re-reads "tel" from the cached USERINFO, so the shown number
                    // follows whatever the cache now holds.
                    JSONObject jsonObject = new JSONObject(LocalApplication.cache.getAsString("USERINFO"));
                    phoneNumber = jsonObject.getString("tel");
                    cellPhone.setText(phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the TELLINFO request with isverify=1, saves telstate, and applies either the success
     * layout ("2") or the failure layout (any other state or a non-zero result).
     */
    private void yanzhengdata() {
        dialog1 =  createLoadingDialog(this,"正在验证是否激活成功");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog1.isShowing()) {
                    dialog1.dismiss();
                }
                try {
                    if (response.getInt("result") == 0){
                        JSONObject object = response.getJSONObject("data");
                        String telstate = object.getString("telstate");
                        // Saved before branching, so onActivityResult sees the latest state
                        // whatever the outcome.
                        SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone,telstate);
                        if ("2".equals(telstate)){
                            finishYanzheng = true;
                            ((LinearLayout)name.getParent()).setGravity(Gravity.CENTER);
                            tipsIcon.setImageResource(R.drawable.complete);
                            name.setText("激活成功");
                            name.setVisibility(View.VISIBLE);
                            name.setTextColor(getResources().getColor(R.color.phone));
                            hint.setVisibility(View.GONE);
                            shuoming.setVisibility(View.VISIBLE);
                            shuoming.setGravity(Gravity.CENTER_HORIZONTAL);
                            shuoming.setTextColor(getResources().getColor(R.color.textorange));
                            shuoming.setText(Html.fromHtml(tail));
                            // The success layout hides the phone row, the code row, the tips and
                            // the divider line, leaving only the result and the orange tail text.
                            findViewById(R.id.cellphone_tips).setVisibility(View.GONE);
                            findViewById(R.id.yanzhengma_tips).setVisibility(View.GONE);
                            ((LinearLayout)cellPhone.getParent()).setVisibility(View.GONE);
                            yanzhengma.setVisibility(View.GONE);
                            getma.setVisibility(View.GONE);
                            tipText.setVisibility(View.GONE);
                            findViewById(R.id.line).setVisibility(View.GONE);
                            yanzhen.setText("确定");
                            findViewById(R.id.success_tips).setVisibility(View.VISIBLE);
                        }else {
                            // A non-"2" telstate counts as one failed attempt toward the
                            // two-failure threshold.
                            verifyTime++;
                            if (verifyTime >= 2)
                            {
                                tipText.setVisibility(View.VISIBLE);
                                tipText.setTextColor(getResources().getColor(R.color.phone_faild));
                                tipText.setText("如果一直激活失败，请联系您的客服经理寻求帮助。");
                            }else {
                                tipText.setVisibility(View.GONE);
                            }
                            tipsIcon.setImageResource(R.drawable.warning);
                            hint.setVisibility(View.GONE);
                            name.setText("激活失败");
                            name.setTextColor(getResources().getColor(R.color.phone_faild));
                            name.setVisibility(View.VISIBLE);
                            // The failure layout brings back getma and changePhone, masks the
                            // shown code and hides yanzhen, so the user must request a new code
                            // before verifying again. The code field itself keeps its old value.
                            changePhone.setVisibility(View.VISIBLE);
                            yanzhengma.setText("******");
                            getma.setVisibility(View.VISIBLE);
                            shuoming.setText("请您重新点击“获取验证码”。");
                            yanzhen.setVisibility(View.GONE);
                        }
                    }else {
                        // A non-zero result is handled exactly like a non-"2" telstate and also
                        // increments verifyTime.
                        verifyTime++;
                        if (verifyTime >= 2)
                        {
                            tipText.setVisibility(View.VISIBLE);
                            tipText.setTextColor(getResources().getColor(R.color.phone_faild));
                            tipText.setText("如果一直激活失败，请联系您的客服经理寻求帮助。");
                        }else {
                            tipText.setVisibility(View.GONE);
                        }
                        tipsIcon.setImageResource(R.drawable.warning);
                        hint.setVisibility(View.GONE);
                        name.setText("激活失败");
                        name.setTextColor(getResources().getColor(R.color.phone_faild));
                        name.setVisibility(View.VISIBLE);
                        changePhone.setVisibility(View.VISIBLE);
                        yanzhengma.setText("******");
                        getma.setVisibility(View.VISIBLE);
                        shuoming.setText("请您重新点击“获取验证码”。");
                        yanzhen.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only closes the dialog: verifyTime and the layout are left
                // unchanged.
                if (dialog1.isShowing()) {
                    dialog1.dismiss();
                }
            }
        };
        // Same endpoint and parameters as yanzhengdataDefault, but this method also reacts to
        // non-success states.
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token="
                + LocalApplication.cache.getAsString(USERTOKEN) + "&isverify=1", listener, errorListener);
        HelperVolley.getInstance().getRequestQueue().add(request);
        dialog1.show();
    }

    /**
     * Start-up status check. It applies the success layout on "2", but unlike yanzhengdata it
     * leaves tipsIcon and the divider line as they are, and it ignores every other outcome.
     */
    private void yanzhengdataDefault() {
        dialog2 =  createLoadingDialog(this,"");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (dialog2.isShowing()) {
                    dialog2.dismiss();
                }
                try {
                    if (response.getInt("result") == 0){
                        JSONObject object = response.getJSONObject("data");
                        String telstate = object.getString("telstate");
                        // telstate is stored even when it is not "2", so canipphone reflects the
                        // server state from the first load on.
                        SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone,telstate);
                        if ("2".equals(telstate)){
                            finishYanzheng = true;
                            ((LinearLayout)name.getParent()).setGravity(Gravity.CENTER);
                            name.setText("激活成功");
                            name.setVisibility(View.VISIBLE);
                            name.setTextColor(getResources().getColor(R.color.phone));
                            hint.setVisibility(View.GONE);
                            shuoming.setVisibility(View.VISIBLE);
                            shuoming.setGravity(Gravity.CENTER_HORIZONTAL);
                            shuoming.setTextColor(getResources().getColor(R.color.textorange));
                            shuoming.setText(Html.fromHtml(tail));
                            findViewById(R.id.cellphone_tips).setVisibility(View.GONE);
                            findViewById(R.id.yanzhengma_tips).setVisibility(View.GONE);
                            ((LinearLayout)cellPhone.getParent()).setVisibility(View.GONE);
                            yanzhengma.setVisibility(View.GONE);
                            getma.setVisibility(View.GONE);
                            tipText.setVisibility(View.GONE);
                            yanzhen.setText("确定");
                            findViewById(R.id.success_tips).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Errors only dismiss the dialog, and the screen stays in its initial layout.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog2.isShowing()) {
                    dialog2.dismiss();
                }
            }
        };
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token="
                + LocalApplication.cache.getAsString(USERTOKEN) + "&isverify=1", listener, errorListener);
        HelperVolley.getInstance().getRequestQueue().add(request);
        dialog2.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
