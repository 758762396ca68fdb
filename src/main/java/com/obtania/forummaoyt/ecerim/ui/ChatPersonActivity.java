/*
 * Shows a contact's profile for the user id passed in the launching intent, and offers ways to
 * start a text chat or a voice or video call. onCreate connects to the IM service, reads the
 * intent extras, binds the views and sets their click handlers. When the service connects, the
 * user record is looked up by that id in the local database, and its name, avatar and contact
 * fields are written into the views. The chat entry forwards the session key, peer id, flag and
 * event id to EChatActivity. The call entry opens a bottom dialog whose choice sends a call
 * request through the service and opens ChatSingleActivity.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

public class ChatPersonActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(ChatPersonActivity.class);
    /**
     * Set once the service connects and null before that; callSingle shows a toast instead of
     * calling while it is null.
     */
    private IMService imService;
    private UserEntity userEntity;
    /**
     * Id of the profiled user from the uid extra, 0 when absent; used for the database lookup, as
     * PeerId for chat and as the callee id for calls.
     */
    private int uid;
    private TextView title;
    private LinearLayout backLayout;
    private TextView emailTv,phoneTv,countryTv,ipTv,nameTv;
    private CharAvatarView charAvatarView;
    private RelativeLayout chatLayout;
    private RelativeLayout videoLayout;
    /**
     * Stays an empty string when the extra is missing, which makes the chat entry just close the
     * page.
     */
    private String from = "";
    /**
     * Default kept when the extra is absent; forwarded unchanged to EChatActivity.
     */
    private String Eventid = "0";
    private int lable = 0;//为1时隐藏聊天和通话入口
    private int flag = 10007;//标记
    /**
     * Null when the chat_session_key extra is absent, and forwarded as is.
     */
    private String sessionKey;
    private ImageView backIv;
    private MyJsonObjectRequest myJsonObjectRequest;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_persion);
        // Paired with disconnect in onDestroy; the connected callback fills in the profile once
        // the service is available.
        imServiceConnector.connect(this);
        // Must run before findViews, which reads lable to decide whether the chat and call entries
        // are hidden.
        getIntents();
        findViews();
        // Relies on the view fields assigned in findViews.
        initViews();
    }
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatPersonActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService == null) {
                return;
            }
            // The local database is only queried when its open helper exists; otherwise userEntity
            // stays null and the views keep their layout contents.
            if(imService.getDbInterface().openHelper!=null){
                userEntity = imService.getDbInterface().getByLoginId(uid);
                // setUserInfo returns at once for a null record, so a failed lookup leaves the
                // page unchanged.
                setUserInfo(userEntity);
            }

        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    private void getIntents(){
        Intent intent = getIntent();
        uid = intent.getIntExtra("uid",0);
        // Each hasExtra guard keeps the field's default when that extra was not supplied.
        if (intent.hasExtra("lable"))
            lable = intent.getIntExtra("lable",0);
        if (intent.hasExtra("flag"))
            flag = intent.getIntExtra("flag",10007);
        if (intent.hasExtra("from"))
            from = intent.getStringExtra("from");
        if (intent.hasExtra("Eventid"))
            Eventid = intent.getStringExtra("Eventid");
        if (intent.hasExtra("chat_session_key"))
            sessionKey = intent.getStringExtra("chat_session_key");
    }
    private void findViews(){
        charAvatarView = (CharAvatarView) findViewById(R.id.header_pic);
        nameTv = (TextView) findViewById(R.id.name_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        phoneTv = (TextView) findViewById(R.id.phone_tv);
        countryTv = (TextView) findViewById(R.id.country_tv);
        ipTv = (TextView) findViewById(R.id.ip_tv);
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        title = (TextView) findViewById(R.id.title_center_tv);
        chatLayout = (RelativeLayout) findViewById(R.id.layout_chat);
        videoLayout = (RelativeLayout) findViewById(R.id.voice_call_layout);
        backIv = (ImageView) findViewById(R.id.back_iv);
        // Only the exact value 1 hides the entries; INVISIBLE keeps their space, so the rest of
        // the layout does not shift.
        if (1 == lable){
            chatLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);

            findViewById(R.id.line).setVisibility(View.INVISIBLE);
            findViewById(R.id.line1).setVisibility(View.INVISIBLE);
            findViewById(R.id.line2).setVisibility(View.INVISIBLE);
        }
    }
    private void initViews(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty also covers a null from an extra stored as null; a non-empty from other
                // than tongxunlu makes the click do nothing.
                if (TextUtils.isEmpty(from)){
                    finish();
                }else if (from.equals("tongxunlu")){
                    Intent intent = new Intent(ChatPersonActivity.this, EChatActivity.class);
                    intent.putExtra("chat_session_key", sessionKey);
                    // The id travels as a string extra, e.g. uid 42 becomes "42".
                    intent.putExtra("PeerId", String.valueOf(uid));
                    intent.putExtra("flag", flag);
                    intent.putExtra("Eventid", Eventid);
                    startActivity(intent);
                    // Closing here keeps back navigation from the chat out of this profile page.
                    finish();
                }
            }
        });
        backIv.setBackgroundResource(R.mipmap.icon_back);
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomDialog(ChatPersonActivity.this);
            }
        });
    }
    private void setUserInfo(UserEntity userEntity){
        if (userEntity == null){
            return;
        }
        // With an avatar URL the image is loaded; charAvatarView only gets name text in the
        // no-avatar branch below.
        if (!TextUtils.isEmpty(userEntity.getAvatar())){
            logger.e(userEntity.getAvatar());
            // The bitmap is center-cropped, and setResource wraps it in a circular drawable
            // instead of assigning it directly.
            Glide.with(this).load(userEntity.getAvatar()).asBitmap().centerCrop().into(new BitmapImageViewTarget(charAvatarView){
                @Override
                protected void setResource(Bitmap resource) {
                    //圆形头像
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    charAvatarView.setImageDrawable(circularBitmapDrawable);
                }
            });
            // The displayed name prefers mainName, then realName with every "#buyer" marker
            // removed, e.g. "Lee#buyer" shows as "Lee"; if both are empty the name views keep
            // their previous text.
            if (!TextUtils.isEmpty(userEntity.getMainName())){
                nameTv.setText(userEntity.getMainName());
                title.setText(userEntity.getMainName());
            }else if (!TextUtils.isEmpty(userEntity.getRealName())){
                if (userEntity.getRealName().contains("#buyer")){
                    String name = userEntity.getRealName().replace("#buyer","");
                    nameTv.setText(name);
                    title.setText(name);
                }else {
                    nameTv.setText(userEntity.getRealName());
                    title.setText(userEntity.getRealName());
                }
            }
        }else {
            if (!TextUtils.isEmpty(userEntity.getMainName())){
                charAvatarView.setText(userEntity.getMainName());
                nameTv.setText(userEntity.getMainName());
                title.setText(userEntity.getMainName());
            }else if (!TextUtils.isEmpty(userEntity.getRealName())){
                if (userEntity.getRealName().contains("#buyer")){
                    String name = userEntity.getRealName().replace("#buyer","");
                    charAvatarView.setText(name);
                    nameTv.setText(name);
                    title.setText(name);
                }else {
                    charAvatarView.setText(userEntity.getRealName());
                    nameTv.setText(userEntity.getRealName());
                    title.setText(userEntity.getRealName());
                }
            }
        }

        // Also strips the marker when it came from mainName, which the branches above copy
        // verbatim; title is not changed here, so in that case it still shows the marker.
        if (nameTv.getText().toString().contains("#buyer")){
            String name = nameTv.getText().toString().replace("#buyer","");
            nameTv.setText(name);
        }
        // The literal string "NULL" is treated like a missing value, leaving only the label
        // prefix.
        if (TextUtils.isEmpty(userEntity.getEmail()) || userEntity.getEmail().equals("NULL")){
            emailTv.setText("邮箱: ");
        }else {
            emailTv.setText("邮箱: "+userEntity.getEmail());
        }
        if (TextUtils.isEmpty(userEntity.getPhone()) || userEntity.getPhone().equals("NULL")){
            phoneTv.setText("手机: ");
        }else {
            phoneTv.setText("手机: "+userEntity.getPhone().toString());
        }
        if (TextUtils.isEmpty(userEntity.getUserAddress()) || userEntity.getUserAddress().equals("NULL")){
            countryTv.setText("国家: ");
        }else {
            countryTv.setText("国家: "+userEntity.getUserAddress());
        }

    }

    /**视频选择***/
    private void showBottomDialog(Context context){
        // A new dialog is built on each call entry click; nothing keeps a reference to it after it
        // is dismissed.
        final Dialog dialog = new Dialog(this,R.style.DialogTheme);
        View view = View.inflate(this, R.layout.dialog_bottom_layout,null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();

        // Anchors the sheet to the bottom edge, full width and only as tall as its content.
        window.setGravity(Gravity.BOTTOM);

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();

        //添加事件
         dialog.findViewById(R.id.video_call_layout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 dialog.dismiss();
                 // The caller id is the logged-in user's id as a string, or "" when the service is
                 // not connected; the name shown in the call is whatever nameTv currently
                 // displays.
                 callSingle(ChatPersonActivity.this, Utils.wssUrl,imService == null ? "" : String.valueOf(imService.getLoginManager().getLoginId()), true , nameTv.getText().toString());
             }
         });
         dialog.findViewById(R.id.voice_call_layout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 dialog.dismiss();
                 // Same as the video option but with isVideoCall false, so an audio stream is
                 // requested.
                 callSingle(ChatPersonActivity.this, Utils.wssUrl,imService == null ? "" : String.valueOf(imService.getLoginManager().getLoginId()), false, nameTv.getText().toString());
             }
         });
         dialog.findViewById(R.id.cancle_layout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 dialog.dismiss();
             }
         });

    }
    private void callSingle(Activity context, String url, String loginId, boolean isVideoCall, String remarkName) {
        if (TextUtils.isEmpty(url)) {
            url = Utils.wssUrl;
        }
        if (imService != null) {
            // Stream type is VIDEO unless isVideoCall is false, then AUDIO.
            IMBaseDefine.StreamType type = IMBaseDefine.StreamType.VIDEO;
            if (!isVideoCall)
                type = IMBaseDefine.StreamType.AUDIO;
            // The viewed user is passed as uid. loginId is "" only when imService is null, and that
            // case takes the toast branch, so parseInt never sees an empty string here.
            imService.getMessageManager().sendVideoCall(Integer.parseInt(loginId),0,IMBaseDefine.SessionType.valueOf(1), uid, 10007, IMBaseDefine.AVCallStatus.REQUEST,type);
            // Opened right after the request is sent, with the caller id, the callee uid and
            // remarkName for display.
            ChatSingleActivity.openActivity(context, isVideoCall, 10007, 0, Integer.parseInt(loginId), 1, uid, true, remarkName);
        } else {
            // Reached when the service is not connected; no request is sent and no call screen
            // opens.
            Toast toast = Toast.makeText(context, "Audio and video connection failed", Toast.LENGTH_SHORT);
            toast.setText("Audio and video connection failed");
            toast.show();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service connection opened in onCreate.
        imServiceConnector.disconnect(this);
    }
}
