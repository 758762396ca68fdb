/*
 * Builds the chat settings screen, which shows the logged-in user's avatar, name and email, keeps
 * an auto-reply flag in private shared preferences, and reads and writes a friend-verification
 * flag on the server. onCreate binds the views, wires their listeners, connects to the IM service
 * and then requests the current verification flag. The user details arrive later through the
 * service-connected callback, which reads the user row from the service's local database and
 * passes it to setUserInfo. Returning from the profile screen under request code 2000 repeats that
 * lookup. onDestroy disconnects from the service and cancels both tagged network requests.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * findViews must run before initViews, since every listener and preference read in initViews uses
 * the fields it assigns.
 */
public class ChatSetActivity extends ParentActivity {
    // title
    private TextView titleTv;
    private ImageView backIv;
    private LinearLayout leftTitleLayout;
    /**
     * Preference file "ECHAT-SET", opened in initViews; its only key here is "AutoReply".
     */
    private SharedPreferences sp;

    //  自动回复
    private RelativeLayout autoReplyLayout;

    //  个人信息
    private RelativeLayout personLayout;
    //  退出
    private RelativeLayout logoutLayout;

    private RelativeLayout messageToneLayout, profileLayout;
    private RelativeLayout terminologyLayout;
    private RequestQueue requestQueue;
    /**
     * Exactly one of the two avatar views is shown by setUserInfo: header2 holds a loaded image
     * when an avatar URL exists, and header1 otherwise receives the displayed name text.
     */
    private CharAvatarView header1;
    private ImageView header2;
    private TextView nameTv, emailTv;
    /**
     * The checked state stands for verify "1" and unchecked for "0", both when reading from and
     * writing to the server.
     */
    private ToggleButton toggleButton;
    private Switch autoreplySwitch;
    private IMService imService;
    /**
     * Stays at the int default 0 until the service connects, so it is 0 if the profile row is
     * tapped earlier.
     */
    private int loginId;
    private UserEntity userEntity;
    private Logger logger = Logger.getLogger(ChatSetActivity.class);
    /**
     * Runs some time after connect(this). It reads the login id and shows the user only when the
     * database helper is open; if the service or helper is null, the header keeps its layout
     * defaults.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatSetActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                loginId = imService.getLoginManager().getLoginId();
                if (imService.getDbInterface().openHelper != null) {
                    userEntity = imService.getDbInterface().getByLoginId(loginId);
                    setUserInfo(userEntity);
                }
            }

        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_set);
        findViews();
        initViews();
        // Connecting only starts the binding; the user info is filled in asynchronously by the
        // connector callback.
        imServiceConnector.connect(this);
        // Called after initViews because it needs requestQueue, which initViews assigns.
        getVerfyStatus();
    }

    private void findViews() {
        leftTitleLayout = findViewById(R.id.title_left_layout);
        titleTv = findViewById(R.id.title_center_tv);
        backIv = findViewById(R.id.back_iv);

        messageToneLayout = findViewById(R.id.message_tone_layout);
        terminologyLayout = findViewById(R.id.terminology_layout);
        autoReplyLayout = findViewById(R.id.auto_reply_layout);
        personLayout = findViewById(R.id.person_layout);
        logoutLayout = findViewById(R.id.logout_layout);
        profileLayout = findViewById(R.id.profile_layout);

        header1 = findViewById(R.id.header_pic);
        header2 = findViewById(R.id.header_pic2);
        nameTv = findViewById(R.id.name_tv);
        emailTv = findViewById(R.id.email_tv);

        autoreplySwitch = findViewById(R.id.autoreply_switch);
        toggleButton = findViewById(R.id.haoyou_verfy_toggle);
    }

    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        leftTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatSetActivity.this.finish();
            }
        });
        titleTv.setText("设置");
        backIv.setBackgroundResource(R.mipmap.icon_back);

        terminologyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatSetActivity.this, CommonTerminologyActivity.class);
                startActivity(intent);
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 个人信息
                Intent intent = new Intent(ChatSetActivity.this, PersonInfoActivity.class);
                intent.putExtra("uid", loginId);
                // The 2000 request code is matched in onActivityResult to reload the user info
                // after the profile screen closes.
                startActivityForResult(intent, 2000);
            }
        });

        sp = getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
        // Defaults to false when the key is missing. The switch is set before its listener is
        // attached, so restoring the value does not write it straight back.
        boolean autoReply = sp.getBoolean("AutoReply", false);
        autoreplySwitch.setChecked(autoReply);
        autoreplySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("AutoReply", isChecked);
                // apply saves in the background, so the change handler never blocks the UI thread.
                editor.apply();
            }
        });

        // A click listener rather than a checked-change listener is used, so the setChecked calls
        // in the network callbacks never send a new request. By the time onClick runs the toggle
        // has already flipped, so isChecked is the state the user wants.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleButton.isChecked()) {  //修改
                    setVerfyStatus("1");
                } else {
                    setVerfyStatus("0");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the user info is reloaded even when the profile
        // screen is cancelled.
        switch (requestCode) {
            case 2000:
                if (imService != null) {
                    loginId = imService.getLoginManager().getLoginId();
                    if (imService.getDbInterface().openHelper != null) {
                        userEntity = imService.getDbInterface().getByLoginId(loginId);
                        setUserInfo(userEntity);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void getVerfyStatus() {  //获取是否接受好友判断
        // The query uses the cached "EC_AUTH3" string and the ec_uid of the cached "USER" object,
        // so both cache entries must be present before this screen opens.
        final String url = "https://api.forum.example/index.php?r=userProfile/GetFriendVerify&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        // The toggle changes only when result is 1 and verify is "0" or "1"; any
                        // other reply, a parse failure or a network error leaves it as the layout
                        // set it.
                        if (1 == jsonObject.getInt("result")) {
                            if (jsonObject.has("verify")) {
                                // get(...).toString() accepts the flag as either a JSON number or
                                // a string; a numeric 1 becomes "1".
                                String verify = jsonObject.get("verify").toString();
                                if (verify.equals("0")) {
                                    toggleButton.setChecked(false);
                                } else if (verify.equals("1")) {
                                    toggleButton.setChecked(true);
                                }
                            }

                        }
                    }
                } catch (JSONException jsone) {
                    jsone.getMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The tag lets onDestroy cancel this request if it is still pending.
        stringRequest.setTag("GET_VERFY_STATUS");
        requestQueue.add(stringRequest);
    }

    private void setVerfyStatus(final String status) {  //设置是否接受好友
        final String url = "https://api.forum.example/index.php?r=userProfile/SetFriendVerify&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&verify=" + status;
        StringRequest stringRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        // The toggle has already been flipped by the click, so a result other than
                        // 1 reverts it. For example, turning it on sends "1"; a reply with result
                        // 0 sets it back to unchecked and shows the server's msg. A reply with no
                        // result field leaves the new state unreverted.
                        if (1 != jsonObject.getInt("result")) {
                            if (status.equals("1")) {
                                toggleButton.setChecked(false);
                            } else if (status.equals("0")) {
                                toggleButton.setChecked(true);
                            }
                            // If msg is missing, get throws JSONException, and the catch block
                            // below reverts the toggle again and shows the network-error toast
                            // instead.
                            Toast.makeText(ChatSetActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException jsone) {
                    // An unparseable reply is treated like a failed request: the toggle is rolled
                    // back to its state before the click.
                    jsone.getMessage();
                    if (status.equals("1")) {
                        toggleButton.setChecked(false);
                    } else if (status.equals("0")) {
                        toggleButton.setChecked(true);
                    }
                    Toast.makeText(ChatSetActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures also roll back the flip, so the toggle never shows a state
                // the server did not confirm.
                if (status.equals("1")) {
                    toggleButton.setChecked(false);
                } else if (status.equals("0")) {
                    toggleButton.setChecked(true);
                }
                Toast.makeText(ChatSetActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setTag("SET_VERFY_STATUS");
        requestQueue.add(stringRequest);
    }

    private void setUserInfo(UserEntity userEntity) {
        // Requires a non-null entity. A non-empty avatar URL selects the image view; otherwise the
        // name-based view is used.
        if (!TextUtils.isEmpty(userEntity.getAvatar())) {
            header2.setVisibility(View.VISIBLE);
            header1.setVisibility(View.GONE);
            // Memory and disk caches are both skipped, so each call downloads the avatar again and
            // an avatar changed on the profile screen is shown on return.
            Glide.with(this)
                    .load(userEntity.getAvatar())
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new BitmapImageViewTarget(header2) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Replaces the plain bitmap with a circular drawable before showing
                            // it.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            header2.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            // The display name is chosen in order: main name, then real name with every "#buyer"
            // removed, then "unknown". For example, a real name "alice#buyer" shows as "alice".
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                nameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    String customerName = userEntity.getRealName().replace("#buyer", "");
                    nameTv.setText(customerName);
                } else {
                    nameTv.setText(userEntity.getRealName());
                }
            } else {
                nameTv.setText("unknown");
            }
        } else {
            header1.setVisibility(View.VISIBLE);
            header2.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                nameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    String customerName = userEntity.getRealName().replace("#buyer", "");
                    nameTv.setText(customerName);
                } else {
                    nameTv.setText(userEntity.getRealName());
                }
            } else {
                nameTv.setText("unknown");
            }
            // Uses the name text just chosen, so the fallback avatar matches the displayed name,
            // including "unknown".
            header1.setText(nameTv.getText().toString());
        }
        if (!TextUtils.isEmpty(userEntity.getEmail())) {
            emailTv.setText(userEntity.getEmail());
        } else {
            if (!TextUtils.isEmpty(userEntity.getRealName()) && userEntity.getRealName().contains("#")) {
                String[] tempStringArr = userEntity.getRealName().split("#");
                emailTv.setText(tempStringArr[0]);
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                emailTv.setText(userEntity.getRealName());
            } else {
                emailTv.setText("unknown");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnecting here pairs with the connect call in onCreate.
        imServiceConnector.disconnect(this);
        // Cancelling by tag means Volley delivers no pending response to listeners that would
        // update this destroyed activity's views or show toasts.
        requestQueue.cancelAll("GET_VERFY_STATUS");
        requestQueue.cancelAll("SET_VERFY_STATUS");
    }
}
