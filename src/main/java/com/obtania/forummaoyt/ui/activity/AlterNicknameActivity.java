/*
 * Edits the note a user is shown under within a group. The username, uid and fid extras come from
 * the intent, and the name field is prefilled from username. A text watcher shows the clear
 * control only while the field has text, and clearing empties the field. Finish sends fid and the
 * encoded note, with the cached USER's ec_uid and EC_AUTH3, through the shared Volley queue.
 * Result 1 returns RESULT_OK and closes; any other result shows the server's msg.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称界面
 *
 */
public class AlterNicknameActivity extends ParentActivity{
    private ImageView backIv;
    private TextView finishTv;
    private EditText nicknameEt;
    private LinearLayout clearLaout;
    private String uid;
    /**
     * Group id sent as the fid parameter.
     */
    private String fid;
    /**
     * A new loading dialog is made on each submit; the listeners dismiss whichever one this field
     * holds when they run.
     */
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_nickname);
        findViews();
        initViews();
    }

    private void findViews(){
        backIv = (ImageView)findViewById(R.id.back);
        finishTv = (TextView)findViewById(R.id.finish);
        nicknameEt = (EditText)findViewById(R.id.nick_et);
        clearLaout = (LinearLayout)findViewById(R.id.del_layout);
    }

    private void initViews(){
        managerLodingDialog = ManagerLodingDialog.getInstance();
        Intent intent = getIntent();
        String nickname = intent.getStringExtra("username");
        uid = intent.getStringExtra("uid");
        fid = intent.getStringExtra("fid");
        // Puts the cursor after the prefilled name; with no name a hint is shown instead.
        if(!TextUtils.isEmpty(nickname)){
            nicknameEt.setText(nickname);
            nicknameEt.setSelection(nickname.length());
        }else{
            nicknameEt.setHint("请输入昵称");
        }

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nicknameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear control shows only while the field is non-empty; the setText("") in
                // the clear handler also fires this check.
                if(nicknameEt.getText().toString() == null || "".equals(nicknameEt.getText().toString())){
                    clearLaout.setVisibility(View.GONE);
                }else{
                    clearLaout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearLaout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nicknameEt.setText("");
                clearLaout.setVisibility(View.GONE);
            }
        });

        finishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so a name made only of spaces passes the empty check
                // and is sent.
                final String nickname = nicknameEt.getText().toString();
                if(!TextUtils.isEmpty(nickname)){
                    dialog = managerLodingDialog.createLoadingDialog(AlterNicknameActivity.this);
                    // Touching outside closes the loading dialog, but the queued request keeps
                    // running.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                        // Expects a User cached under "USER"; only the note goes through
                        // Uri.encode, while ec_uid, EC_AUTH3 and fid are appended as they are.
                        User mUser = (User)LocalApplication.cache.getAsObject("USER");
                        String url = "https://api.forum.example/index.php?r=userInfo/SetUserGroupNote&ec_uid=" + mUser.getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&fid=" + fid + "&note=" + Uri.encode(nickname);
                        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Dismissing first closes the dialog for every reply, whether
                                    // or not it parses.
                                    dialog.dismiss();
                                    JSONObject object = new JSONObject(response);
                                    // Only result 1 counts as success.
                                    if(1 == object.getInt("result")){
                                        Toast.makeText(AlterNicknameActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }else{
                                        Toast.makeText(AlterNicknameActivity.this,object.getString("msg"),Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not JSON, or has no result or msg, shows the
                                    // network error toast and keeps the screen open.
                                    e.printStackTrace();
                                    Toast.makeText(AlterNicknameActivity.this,"网络出错",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Toast.makeText(AlterNicknameActivity.this,"网络出错",Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The request has no tag, so nothing cancels it when the screen closes.
                        HelperVolley.getInstance().getRequestQueue().add(request);
                }else{
                    Toast.makeText(AlterNicknameActivity.this,"请输入昵称",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
