/*
 * Adds one common phrase or edits an existing one, depending on whether the "lable" extra is
 * "modify". The locally stored list of phrases is read from SharedPreferences as JSON. A save
 * sends an add or modify request over the IM socket as protobuf. On success the local list is
 * updated, appending a new entry or replacing the one at the given position, then written back
 * before the screen finishes with RESULT_OK. Leaving with text in the field asks whether to save,
 * both from the title-bar back button and the hardware back key. commonTerminoloyList and sp are
 * filled by getCommMsg in initViews before any save, so saveCommMsg always rewrites the whole
 * loaded list.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTerminologyActivity extends ParentActivity {

    private LinearLayout rightTitleLayout, leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv, saveIv;
    private EditText contentEt;
    /**
     * type defaults to 1 when the caller passes none; position is the index of the edited entry in
     * the stored list and is only set in modify mode.
     */
    private int type, position;
    /**
     * lable picks the mode; content is the original text being edited; contentet is the field's
     * text, read again each time a save or leave action starts.
     */
    private String lable, content,contentet;
    /**
     * Server-side id of the entry being edited, sent as the msg id of the modify request.
     */
    private int id;

    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private Logger logger = Logger.getLogger(AddTerminologyActivity.class);
    private List<CommonTerminoloy> commonTerminoloyList;
    /**
     * Assigned in getCommMsg; saveCommMsg writes through it, so a save before getCommMsg has run
     * would have no preferences to write to.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_terminology);
        // getIntents must come first because initViews reads lable and content.
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        lable = intent.getStringExtra("lable");
        // Callers must always pass "lable", since equals is called on it directly. Any value other
        // than "modify" means add mode.
        if (lable.equals("modify")) {
            id = intent.getIntExtra("id", 0);
            content = intent.getStringExtra("content");
            position = intent.getIntExtra("position", 0);
        }
        // Read in both modes, unlike id, content and position.
        type = intent.getIntExtra("type", 1);
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        rightTitleLayout = (LinearLayout) findViewById(R.id.add_layout);
        backIv = (ImageView) findViewById(R.id.back_iv);
        saveIv = (ImageView) findViewById(R.id.icon_add);
        contentEt = (EditText) findViewById(R.id.et);
    }

    private void initViews() {
        leftTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentet = contentEt.getText().toString();
                // With an empty field there is nothing to save, so the screen closes without a
                // prompt and returns RESULT_CANCELED.
                if (TextUtils.isEmpty(contentet)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // The dialog's first button discards the text and the second saves it, through
                    // the same add or modify path as the save icon.
                    final CustomDialog customDialog = new CustomDialog(AddTerminologyActivity.this, R.style.DialogTheme, "是否需要保存常用语?", "取消", "保存");
                    customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                        @Override
                        public void onNoClick() {
                            customDialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                        @Override
                        public void onYesOnclick() {
                            customDialog.dismiss();
                            if (lable.equals("modify")) {
                                modifyCommonMsg(contentet, type, id, position);
                            } else {
                                addCommonMsg(contentet, type);
                            }
                        }
                    });
                    customDialog.show();
                }
            }
        });
        // The right title area is shown and acts as the save button.
        rightTitleLayout.setVisibility(View.VISIBLE);
        titleTv.setText("添加常用语");
        backIv.setBackgroundResource(R.mipmap.icon_back);
        saveIv.setBackgroundResource(R.mipmap.icon_save);

        // In modify mode the field starts with the current text, so saving unchanged text still
        // sends a modify request.
        if (lable.equals("modify")) {
            contentEt.setText(content);
        }

        rightTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentet = contentEt.getText().toString();
                // An empty field only shows a toast; the screen stays open.
                if (TextUtils.isEmpty(contentet)) {
                    Toast toast = Toast.makeText(AddTerminologyActivity.this, "不能为空", Toast.LENGTH_SHORT);
                    toast.setText("不能为空");
                    toast.show();
                } else {
                    if (lable.equals("modify")) {
                        modifyCommonMsg(contentet, type, id, position);
                    } else {
                        addCommonMsg(contentet, type);
                    }
                }
            }
        });
        // The list must exist before getCommMsg, which appends to it.
        commonTerminoloyList = new ArrayList<>();
        getCommMsg();
    }

    private void getCommMsg() {
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // If nothing has been stored yet, or the stored text is not valid JSON, the JSONException
        // is caught and the list stays empty. Entries parsed before a bad one are kept.
        String massageDataStr = sp.getString("CommonTerminoloyList", "");
        try {
            JSONObject jsonObject = new JSONObject(massageDataStr);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject searchObj = jsonArray.getJSONObject(i);
                CommonTerminoloy searchBean = new CommonTerminoloy();
                // A missing key leaves the bean's default for that field.
                if (searchObj.has("content")) {
                    searchBean.setContent(searchObj.getString("content"));
                }
                if (searchObj.has("id")) {
                    searchBean.setId(searchObj.getInt("id"));
                }
                if (searchObj.has("type")) {
                    searchBean.setType(searchObj.getInt("type"));
                }
                commonTerminoloyList.add(searchBean);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    private void modifyCommonMsg(final String msg, int t, final int id,
                                 final int position) {
        int userId = IMLoginManager.instance().getLoginId();
        // The text goes as UTF-8 bytes, the int type is mapped to CommonMsgType by number, and the
        // msg id names the entry on the server to replace.
        IMLogin.IMModifyCommonMsgReq modifyCommonMsgReq = IMLogin.IMModifyCommonMsgReq.newBuilder()
                .setUserId(userId)
                .setAppId(10007)
                .setMsgData(ByteString.copyFromUtf8(msg))
                .setType(IMBaseDefine.CommonMsgType.valueOf(t))
                .setMsgId(id)
                .build();
        // The reply arrives on the Packetlistener; onSuccess gets a CodedInputStream that must be
        // parsed as the matching response type.
        imSocketManager.sendRequest(modifyCommonMsgReq, 1,
                280, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            IMLogin.IMModifyCommonMsgRes modifyCommonRes = com.bradanex.protobuf.protobuf.IMLogin.IMModifyCommonMsgRes
                                    .parseFrom((CodedInputStream) response);
                            // Only REFUSE_REASON_NONE counts as success. Other codes are just
                            // logged, and the screen stays open with the text intact.
                            if (modifyCommonRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                                // The entry is replaced in place so the order is kept. For
                                // example, with [A, B, C] and position 1 the list becomes [A, new,
                                // C]. The id and type come from the server's reply. position must
                                // be a valid index, or remove throws.
                                commonTerminoloyList.remove(position);
                                CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                                commonTerminoloy.setContent(msg);
                                commonTerminoloy.setId(modifyCommonRes.getMsgId());
                                commonTerminoloy.setType(modifyCommonRes.getType().getNumber());
                                commonTerminoloyList.add(position, commonTerminoloy);
                                // Saving to preferences before finish lets the calling screen read
                                // the updated list once it gets RESULT_OK.
                                saveCommMsg();
                                setResult(RESULT_OK);
                                // The toast is posted through runOnUiThread rather than shown
                                // directly from the callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AddTerminologyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                finish();
                            } else {
                                logger.e("modifyCommonMsg failed,cause by " + modifyCommonRes.getResultCode());
                            }
                        } catch (IOException e) {
                            logger.e("failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFaild() {
                        // On failure or timeout the edit is dropped, and the screen closes with
                        // RESULT_CANCELED after a toast.
                        logger.e("onFaild modifyCommonMsg");
                        Toast.makeText(AddTerminologyActivity.this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout  modifyCommonMsg");
                        Toast.makeText(AddTerminologyActivity.this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    /**
     * Same flow as modifyCommonMsg without a msg id; on success the new entry is appended to the
     * end of the list instead of replacing one.
     */
    private void addCommonMsg(final String msg, int t) {
        int userId = IMLoginManager.instance().getLoginId();
        com.bradanex.protobuf.protobuf.IMLogin.IMAddCommonMsgReq imAddCommonMsgReq = IMLogin.IMAddCommonMsgReq.newBuilder()
                .setUserId(userId)
                .setAppId(10007)
                .setMsgData(ByteString.copyFromUtf8(msg))
                .setType(IMBaseDefine.CommonMsgType.valueOf(t))
                .build();
        imSocketManager.sendRequest(imAddCommonMsgReq, 1,
                276, new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            IMLogin.IMAddCommonMsgRes addCommonRes = com.bradanex.protobuf.protobuf.IMLogin.IMAddCommonMsgRes.parseFrom((CodedInputStream) response);
                            // As with modify, a non-success code is only logged and the screen
                            // stays open.
                            if (addCommonRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                                CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                                commonTerminoloy.setContent(msg);
                                commonTerminoloy.setId(addCommonRes.getMsgId());
                                commonTerminoloy.setType(addCommonRes.getType().getNumber());
                                // The id assigned by the server is stored with the entry, so a
                                // later modify of this entry can send it.
                                commonTerminoloyList.add(commonTerminoloy);
                                saveCommMsg();
                                setResult(RESULT_OK);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AddTerminologyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                finish();
                            } else {
                                logger.e("imAddCommonMsgRes failed,cause by " + addCommonRes.getResultCode());
                            }
                        } catch (IOException e) {
                            logger.e("failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFaild() {
                        // Failure and timeout drop the new phrase and close with RESULT_CANCELED.
                        logger.e("onFaild imAddCommonMsgRes");
                        Toast.makeText(AddTerminologyActivity.this, "添加失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout  imAddCommonMsgRes");
                        Toast.makeText(AddTerminologyActivity.this, "添加失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    /**
     * Rebuilds the whole stored value from the in-memory list as {"CommonTerminoloyList":
     * [{content, id, type}, ...]}, which is the shape getCommMsg parses, and overwrites the
     * previous value.
     */
    private void saveCommMsg() {
        JSONArray jsonArray;
        JSONObject jsonObject;
        try {
            jsonArray = new JSONArray();
            jsonObject = new JSONObject();
            for (int i = 0; i < commonTerminoloyList.size(); i++) {
                CommonTerminoloy searchBean = commonTerminoloyList.get(i);
                JSONObject jo = new JSONObject();
                jo.put("content", searchBean.getContent());
                jo.put("id", searchBean.getId());
                jo.put("type", searchBean.getType());
                jsonArray.put(jo);
            }
            jsonObject.put("CommonTerminoloyList", jsonArray);
            SharedPreferences.Editor e = sp.edit();
            e.putString("CommonTerminoloyList", jsonObject.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            e.apply();
        } catch (JSONException e1) {
            e1.getMessage();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the title-bar back button: an empty field finishes at once, otherwise the
        // save dialog is shown. The back key is consumed here; other keys are passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            contentet = contentEt.getText().toString();
            if (TextUtils.isEmpty(contentet)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                final CustomDialog customDialog = new CustomDialog(this, R.style.DialogTheme, "是否需要保存常用语?", "取消", "保存");
                customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        customDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                customDialog.setYesOnclickListener(new CustomDialog.onYesOnclickListener() {
                    @Override
                    public void onYesOnclick() {
                        customDialog.dismiss();
                        // This is the same add-or-modify choice as the title-bar dialog and the
                        // save icon, so all three send identical requests.
                        if (lable.equals("modify")) {
                            modifyCommonMsg(contentet, type, id, position);
                        } else {
                            addCommonMsg(contentet, type);
                        }
                    }
                });
                customDialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
