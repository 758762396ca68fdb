/*
 * Lets the user send red envelopes (hongbao) to a group or to a single chat, with the mode taken
 * from the "isGroup" intent extra. onCreate reads the extras, binds views, wires the listeners and
 * then calls initData. initData asks the server for the available envelope count, which is kept in
 * num and decides whether the send button looks enabled. Pressing send opens a bottom dialog
 * through showDialog. Confirming there sends the request, and on success the screen returns
 * RESULT_OK with the new id and the description before it finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送红包
 */
public class SendHongBaoActivity extends ParentActivity {
    private TextView cancleTv;//取消
    private EditText sendHongBaoEt;//发送红包个数
    private TextView personSumTv;//群总人数
    private TextView hongBaoSumTv;//可用红包总数
    private EditText descriptionEt;//描述语
    private Button sendBt;//发送

    private int userType; //用户类型
    /**
     * Envelopes the user may still send, filled from the server response. It stays 0 until that
     * response arrives, so no typed count falls in the 1..num range before then.
     */
    private int num;//红包数
    /**
     * Group size from the server, used only for the "本群共N人" label.
     */
    private int memberCount;//群员数
    private boolean isGroup;
    /**
     * Group id read from the "fid" extra and sent as the gid parameter in group mode.
     */
    private String fid;

    /**
     * Read-only count shown in single-chat mode in place of the editable count field.
     */
    private TextView sengHongBaoTv;//显示个数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendhongbao_activity);

        // getIntentData has to run before initData, because isGroup and fid shape the request URL
        // built there.
        getIntentData();
        findViews();
        initViews();
        initData();
    }

    /**
     * 获取传入的参数（是否群聊、群id）
     */
    private void getIntentData() {
        Intent intent = getIntent();
        // A missing extra defaults to false, so the screen falls back to single-chat mode.
        isGroup = intent.getBooleanExtra("isGroup", false);
        fid = intent.getStringExtra("fid");
    }

    private void findViews() {
        cancleTv = (TextView) findViewById(R.id.cancle_tv);
        sendHongBaoEt = (EditText) findViewById(R.id.send_hongbao_et);
        sengHongBaoTv = (TextView) findViewById(R.id.send_hongbao_tv);
        personSumTv = (TextView) findViewById(R.id.person_tv);
        hongBaoSumTv = (TextView) findViewById(R.id.hongbao_sum_tv);
        descriptionEt = (EditText) findViewById(R.id.description_et);
        sendBt = (Button) findViewById(R.id.send_bt);
    }

    private void initViews() {
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_CANCELED tells the caller nothing was sent.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Checks the enable state again on every edit of the count field.
        sendHongBaoEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty input takes the else branch: greyed button and the plain label.
                if (!TextUtils.isEmpty(charSequence.toString())) {
                    int sendNum;
                    try {
                        // Text that is not a number, or one too large for an int (for example
                        // "99999999999"), throws and is mapped to -1, which counts as invalid.
                        sendNum = Integer.valueOf(charSequence.toString());
                    } catch (NumberFormatException e) {
                        sendNum = -1;
                    }
                    //判断是否能点击
                    if (sendNum > 0 && sendNum < num + 1) {
                        sendBt.setClickable(true);
                        sendBt.setBackgroundResource(R.drawable.click_button_corner);
                        hongBaoSumTv.setText("可用红包" + num + "个");
                    } else {
                        sendBt.setClickable(false);
                        sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                        // The HTML font tags colour the whole "可用红包N个" label to flag a count
                        // outside the allowed range.
                        String numText = "<font color='#FE0100'>可用红包</font>" + "<font color='#FE0100'>" + num + "</font><font color='#FE0100'>个</font>";
                        hongBaoSumTv.setText(Html.fromHtml(numText));
                    }
                } else {
                    sendBt.setClickable(false);
                    sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                    hongBaoSumTv.setText("可用红包" + num + "个");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        }
        );
        // Sets the starting look before any text is typed; the watcher and the response handler
        // change it later.
        sendBt.setClickable(false);//默认发送红包按钮不能点击
        sendBt.setBackgroundResource(R.drawable.unclick_button_corner);

        sendBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank description is replaced with a fixed default phrase, so the sent content
                // is never empty.
                String desc = descriptionEt.getText().toString().trim();
                if (desc.length() == 0) {
                    desc = "先知三日，富贵十年";
                }
                if (isGroup) {
                    String countText = sendHongBaoEt.getText().toString().trim();
                    // 未填写红包个数时不发送
                    if (TextUtils.isEmpty(countText)) {
                        return;
                    }
                    // In group mode the count comes straight from the text field and is passed to
                    // the dialog.
                    final int hongbao = Integer.valueOf(countText);
                    showDialog(hongbao, desc);
                } else {
                    // Single-chat mode always sends exactly one envelope, and only when at least
                    // one is available.
                    if (num > 0) {
                        showDialog(1, desc);
                    }
                }
            }
        });
    }

    private void initData() {
        // The query carries the cached user's ec_uid and the EC_AUTH3 token. The cast expects the
        // "USER" cache entry to be a User.
        String url = UtilString.GET_SENDREDENVELOP_EUSERIN + "&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3");
        if (isGroup) {
            url += "&gid=" + fid;
        }
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int result = object.getInt("result");
                            // A result of 1 means success; any other value shows the server's msg
                            // as a toast.
                            if (1 == result) {
                                if (object.has("data")) {
                                    JSONObject data = object.getJSONObject("data");
                                    if (data.has("userType")) {
                                        userType = data.getInt("userType");
                                    }
                                    if (data.has("num")) {
                                        num = data.getInt("num");
                                    }
                                    if (data.has("member_count")) {
                                        memberCount = data.getInt("member_count");
                                    }
                                    // Group mode shows the member count. Single mode hides the
                                    // editor, shows the fixed "1" and enables sending only when
                                    // num > 0.
                                    if (isGroup) {
                                        personSumTv.setVisibility(View.VISIBLE);
                                        personSumTv.setText("本群共" + memberCount + "人");
                                    } else {
                                        personSumTv.setVisibility(View.GONE);
                                        sendHongBaoEt.setVisibility(View.GONE);
                                        sengHongBaoTv.setVisibility(View.VISIBLE);
                                        if (num > 0) {
                                            sengHongBaoTv.setText("1");
                                            sendBt.setClickable(true);
                                            sendBt.setBackgroundResource(R.drawable.click_button_corner);
                                        } else {
                                            sengHongBaoTv.setText("");
                                            Toast.makeText(SendHongBaoActivity.this, "没有可以发送的询盘红包", Toast.LENGTH_SHORT).show();
                                            sendBt.setClickable(false);
                                            sendBt.setBackgroundResource(R.drawable.unclick_button_corner);
                                        }
                                    }
                                    // Runs after both branches, so either mode shows the available
                                    // count once the data arrives. In group mode a count already
                                    // typed is then checked again against the loaded num.
                                    hongBaoSumTv.setText("可用红包" + num + "个");
                                    if (isGroup) {
                                        // Writing the same text back fires onTextChanged again, so
                                        // the range check now uses the loaded num. setText moves
                                        // the cursor to the start, so setSelection puts it back at
                                        // the end.
                                        sendHongBaoEt.setText(sendHongBaoEt.getText().toString());
                                        sendHongBaoEt.setSelection(sendHongBaoEt.length());
                                    }
                                }
                            } else {
                                String msg = object.getString("msg");
                                Toast.makeText(SendHongBaoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged, and the views keep their
                            // defaults.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any transport failure shows a generic "网络不通" toast and changes no state.
                        Toast.makeText(SendHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
                    }
                });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * 显示对话框
     */
    private void showDialog(final int hongbao, final String description) {
        // A new dialog is built on every send press, using the dialog_hongbao layout under the
        // my_dialog style.
        final Dialog sendDialog = new Dialog(this, R.style.my_dialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout sendLl = (LinearLayout) inflater.inflate(R.layout.dialog_hongbao, null);
        sendDialog.setContentView(sendLl);
        View sendBt = sendLl.findViewById(R.id.send);
        View cancleBt = sendLl.findViewById(R.id.cancel);

        sendBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "";
                // The description is URL-encoded as UTF-8. If encoding throws, the raw text is
                // appended instead, so a request is still made.
                try {
                    url = UtilString.SEND_REDENVELOPE + "&ec_uid="
                            + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3="
                            + LocalApplication.cache.getAsString("EC_AUTH3")
                            + "&num=" + hongbao + "&content=" + URLEncoder.encode(description, "utf-8");
                } catch (Exception e) {
                    url = UtilString.SEND_REDENVELOPE + "&ec_uid="
                            + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3="
                            + LocalApplication.cache.getAsString("EC_AUTH3")
                            + "&num=" + hongbao + "&content=" + description;
                }
                // type tells the server the target: 1 for a group, 2 for a single chat.
                if (isGroup) {
                    url += "&type=1";
                } else {
                    url += "&type=2";
                }
                MyStringObjectRequest stringRequest = new MyStringObjectRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int result = object.getInt("result");
                                    if (1 == result) {
                                        if (object.has("data")) {
                                            JSONObject data = object.getJSONObject("data");
                                            // If the server returns data without an id, the caller
                                            // receives an empty string.
                                            String id = "";
                                            if (data.has("id")) {
                                                id = data.getString("id");
                                            }
                                            Intent intent = new Intent();
                                            intent.putExtra("id", id);
                                            intent.putExtra("description", description);
                                            // The caller gets the envelope id and the description
                                            // through the result intent. A success reply without a
                                            // data object skips this block, so the dialog stays
                                            // open and nothing is returned.
                                            setResult(RESULT_OK, intent);
                                            sendDialog.dismiss();//关闭对话框
                                            finish();
                                        }
                                    } else {
                                        String msg = object.getString("msg");
                                        Toast.makeText(SendHongBaoActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(SendHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
                            }
                        });
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            }
        });

        cancleBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() also fires the OnCancelListener registered below.
                sendDialog.cancel();
            }
        });

        sendDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendDialog.cancel();
            }
        });

        // Places the dialog at the bottom of the screen, 20 px lower than flush, at the full
        // display width.
        Window dialogWindow = sendDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = -20;
        lp.width = this.getResources().getDisplayMetrics().widthPixels;
        // measure(0, 0) passes an UNSPECIFIED spec of size 0, so the layout reports its natural
        // height, which then sets the window height.
        sendLl.measure(0, 0);
        lp.height = sendLl.getMeasuredHeight();
        lp.alpha = 9.0f;
        dialogWindow.setAttributes(lp);
        sendDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the cancel text: the caller gets RESULT_CANCELED. The event is still
        // handed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
