/*
 * Lets the user pick male, female or secret and saves the choice to the server profile. onCreate
 * reads the current gender from the cached SETINGUSER object to preselect a button, each button
 * click updates the sex field and the highlight, and submit builds the request through
 * getStringRequestForUpdateOther. That request goes on the shared Volley queue under a fixed tag,
 * with a loading dialog shown. A result of "1" returns RESULT_OK to the caller and closes the
 * screen. onPause cancels the pending save, and onResume closes the screen whenever Util.isLoinged
 * returns false.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGenderActivity extends ParentActivity implements IViews {

    /**
     * Kept in a field so onPause can tell whether a save was ever started before it cancels by
     * tag.
     */
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    /**
     * A new loading dialog is stored here on each submit; the response and error callbacks dismiss
     * whichever one is current.
     */
    private Dialog dialog;
    /**
     * Reused across replies: result is overwritten each time, but msg keeps its earlier value when
     * a new reply has no msg key.
     */
    private ResponseMeg responseMeg;
    private ImageView back;//返回按钮
    private Button male;
    private Button female;
    private Button secret;
    private ImageView maleselectimage;
    private ImageView femaleselectimage;
    private ImageView secretselectimage;
    private Button submit;//保存按钮
    private String sex = "0";//选中的性别，“0”表示未设置或保密，“1”表示男，“2”表示女

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_gender);

        // initView must run first, since the preselection below and every listener use the views
        // it looks up.
        initView();
        initDataObject();
        initData();
        // Preselection follows the gender code: "1" is male, "2" is female, and any other value,
        // including null, falls to secret with sex "0".
        String selectSex = ((User) (LocalApplication.cache.getAsObject("SETINGUSER"))).getGender();
        if ("1".equals(selectSex)) {
            maleselectimage.setVisibility(View.VISIBLE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.GONE);
            // layoutborder marks the chosen button and edittextborder the other two; every branch
            // and click listener applies this same three-way pattern.
            male.setBackgroundResource(R.drawable.layoutborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "1";
        } else if ("2".equals(selectSex)) {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.VISIBLE);
            secretselectimage.setVisibility(View.GONE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.layoutborder);
            secret.setBackgroundResource(R.drawable.edittextborder);
            sex = "2";
        } else {
            maleselectimage.setVisibility(View.GONE);
            femaleselectimage.setVisibility(View.GONE);
            secretselectimage.setVisibility(View.VISIBLE);
            male.setBackgroundResource(R.drawable.edittextborder);
            female.setBackgroundResource(R.drawable.edittextborder);
            secret.setBackgroundResource(R.drawable.layoutborder);
            sex = "0";
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateGenderActivity.this.finish();
            }
        });
        // Clicks only change local state and visuals; nothing is sent until submit.
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleselectimage.setVisibility(View.VISIBLE);
                femaleselectimage.setVisibility(View.GONE);
                secretselectimage.setVisibility(View.GONE);
                male.setBackgroundResource(R.drawable.layoutborder);
                female.setBackgroundResource(R.drawable.edittextborder);
                secret.setBackgroundResource(R.drawable.edittextborder);
                sex = "1";
            }
        });
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleselectimage.setVisibility(View.GONE);
                femaleselectimage.setVisibility(View.VISIBLE);
                secretselectimage.setVisibility(View.GONE);
                male.setBackgroundResource(R.drawable.edittextborder);
                female.setBackgroundResource(R.drawable.layoutborder);
                secret.setBackgroundResource(R.drawable.edittextborder);
                sex = "2";
            }
        });
        secret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleselectimage.setVisibility(View.GONE);
                femaleselectimage.setVisibility(View.GONE);
                secretselectimage.setVisibility(View.VISIBLE);
                male.setBackgroundResource(R.drawable.edittextborder);
                female.setBackgroundResource(R.drawable.edittextborder);
                secret.setBackgroundResource(R.drawable.layoutborder);
                sex = "0";
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog can be dismissed by touching outside it; that hides it without
                // cancelling the queued request.
                dialog = managerLodingDialog.createLoadingDialog(UpdateGenderActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                stringRequest = getStringRequestForUpdateOther(sex);
                // onPause cancels by this tag.
                stringRequest.setTag("UPDATEGENDERACTIVITYREQUEST");
                HelperVolley helperVolley = HelperVolley.getInstance();
                RequestQueue requestQueue = helperVolley.getRequestQueue();
                requestQueue.add(stringRequest);
            }
        });
    }

    @Override
    public void initView() {
        back = (ImageView) findViewById(R.id.back);
        male = (Button) findViewById(R.id.male);
        female = (Button) findViewById(R.id.female);
        secret = (Button) findViewById(R.id.secret);
        maleselectimage = (ImageView) findViewById(R.id.maleselectimage);
        femaleselectimage = (ImageView) findViewById(R.id.femaleselectimage);
        secretselectimage = (ImageView) findViewById(R.id.secretselectimage);
        submit = (Button) findViewById(R.id.submit);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(UpdateGenderActivity.this);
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
     * Builds, but does not queue, the profile update: key sex and value s go with the cached
     * EC_AUTH3 token and the USER ec_uid. The callbacks dismiss the dialog field, so the caller
     * must set it before queueing. Result "1" sets RESULT_OK and finishes; another result toasts
     * the server msg; a network error toasts a save-failed message. A reply without result, or
     * unparsable JSON, only closes the dialog.
     */
    public MyStringObjectRequest getStringRequestForUpdateOther(final String s) {
        UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~性别："+s);
        // The sex field only ever holds "0", "1" or "2", which need no escaping in the query.
        MyStringObjectRequest result = new MyStringObjectRequest(
                "https://api.forum.example/index.php?r=userProfile/modpro&k=sex&v=" + s + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid="
                        + ((User) (LocalApplication.cache.getAsObject("USER"))).getEc_uid(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UtilLog.e(response);
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")) {
                                // getString turns the value into text, so the comparison with "1"
                                // works whether the server sends a number or a string.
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
                        managerToast.getCustomToast("保存失败，请检查网络").show();
                    }
                }
        );

        return result;
    }

    /**
     * Cancels a save still in flight when the screen loses the foreground, so its callbacks do not
     * run after the user has left. The null check skips this when submit was never tapped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(UpdateGenderActivity.this);
        if (null != stringRequest) {
            HelperVolley helperVolley = HelperVolley.getInstance();
            RequestQueue requestQueue = helperVolley.getRequestQueue();
            requestQueue.cancelAll("UPDATEGENDERACTIVITYREQUEST");
        }
    }

    /**
     * Checked on every resume, not only at creation, so the screen closes on return whenever
     * Util.isLoinged has become false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(UpdateGenderActivity.this);
        if (!Util.isLoinged()) {
            UpdateGenderActivity.this.finish();
        }
    }
}
