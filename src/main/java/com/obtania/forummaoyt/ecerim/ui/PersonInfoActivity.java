/*
 * Shows the profile of the user whose id arrives as the "uid" intent extra, filling in name,
 * avatar, online status, birthday with computed age, gender, email and phone from a UserEntity
 * that is read from the IM service's database once that service connects. When the shown user is
 * the logged-in user, tapping the picture row opens a picture picker. The chosen image is
 * compressed and posted as a multipart Volley request, and a "1" reply makes the handler save a
 * uid-based avatar URL, refresh the views and post an EventBus event. A result with request code
 * 1000 and result code 1001 updates the status text, sends a status update over the IM socket and,
 * on success, asks the contact manager for fresh details of the login user. The pending upload and
 * any queued handler messages are dropped in onDestroy.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMServer;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilPicture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * View fields are bound in findViews during onCreate, so no method that touches them may run
 * before that.
 */
public class PersonInfoActivity extends ParentActivity {

    private Logger logger = Logger.getLogger(PersonInfoActivity.class);
    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv, headerPic2;
    private RelativeLayout picLayout, onLineStatusLayout, birthdayLayout, nameLayout, phoneLayout, emailLayout;
    private CharAvatarView charAvatarView;
    private ImageView onLineIv, birthdayArrawTv;
    private TextView onLineTv, userNameTv, genderTv, emailTv, phoneTv, birthdayTv, ageTv;
    /**
     * Taken from the singleton when the activity is constructed; setUserStatus sends through it.
     */
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    /**
     * Assigned in onIMServiceConnected; the handler and the status result read it after that.
     */
    private UserEntity userEntity;
    private IMService imService;
    private View inflate;
    private Dialog dialog;
    private Dialog uploadingDialog;
    /**
     * Holds the latest upload so that onDestroy can cancel just this request.
     */
    private MultipartRequest multipartRequest;
    /**
     * Read from the "uid" extra and 0 when it is absent; used both for the database lookup and to
     * build the avatar URL after an upload.
     */
    private int pid;
    private String takePhotoSavePath;
    /**
     * 保存图片路径
     */
    private Uri picUri;
    private CustomDatePicker customDatePicker;
    /**
     * The handler is created during construction on the main thread, so handleMessage runs there
     * and may touch views. message.obj carries the new avatar URL, and an empty string takes the
     * failure branch.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Dismissed before the branch so that the dialog closes on success and on failure
            // alike.
            uploadingDialog.dismiss();

            if (!TextUtils.isEmpty(message.obj.toString())) {

                String avatarUrl = message.obj.toString();
                if (!TextUtils.isEmpty(avatarUrl)) {
                    userEntity.setAvatar(avatarUrl);
                    // The database row is written first and the in-memory login info second, so
                    // both the stored user and the current session carry the new avatar.
                    imService.getDbInterface().insertOrUpdateUser(userEntity);
                    imService.getLoginManager().getLoginInfo().setAvatar(avatarUrl);
                    setUserInfo(userEntity);

                    EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);
                }
            } else {
                Toast toast = Toast.makeText(PersonInfoActivity.this, "上传失败", Toast.LENGTH_SHORT);
                toast.setText("上传失败");
                toast.show();
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing by
            // default.
            return false;
        }
    });
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("PersonInfoActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();

            // The profile loads only when the database helper is open; otherwise the views keep
            // their layout defaults.
            if (imService.getDbInterface().openHelper != null) {
                userEntity = imService.getDbInterface().getByLoginId(pid);
                setUserInfo(userEntity);
            }

        }

        @Override
        public void onServiceDisconnected() {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        // The intent is read before the views, and connect comes last: the connect callback calls
        // setUserInfo, which needs pid and every bound view.
        getIntents();
        findViews();
        initViews();
        imServiceConnector.connect(this);
    }

    private void getIntents() {
        this.pid = getIntent().getIntExtra("uid", 0);
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        picLayout = (RelativeLayout) findViewById(R.id.pic_layout);
        charAvatarView = (CharAvatarView) findViewById(R.id.header_pic);
        onLineStatusLayout = (RelativeLayout) findViewById(R.id.oline_status_layout);
        onLineIv = (ImageView) findViewById(R.id.oline_status_iv);
        onLineTv = (TextView) findViewById(R.id.oline_status_tv);
        userNameTv = (TextView) findViewById(R.id.name_tv);
        genderTv = (TextView) findViewById(R.id.gender_tv);
        emailTv = (TextView) findViewById(R.id.email_Tv);
        phoneTv = (TextView) findViewById(R.id.phone_tv);
        birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        birthdayTv = (TextView) findViewById(R.id.birthday_tv);
        birthdayArrawTv = (ImageView) findViewById(R.id.birthday_arraw);
        ageTv = (TextView) findViewById(R.id.age_tv);
        headerPic2 = (ImageView) findViewById(R.id.header_pic2);
        nameLayout = (RelativeLayout) findViewById(R.id.name_layout);
        phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);
        emailLayout = (RelativeLayout) findViewById(R.id.email_layout);
    }

    private void initViews() {
        // Created here so that the handler can dismiss it once an upload reply arrives.
        uploadingDialog = Util.creatloaddialog(this, "上传中....");
        leftTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backIv.setBackgroundResource(R.mipmap.icon_back);
        titleTv.setText("个人信息");

        // Email, name and phone rows cannot be edited here; each tap only shows the same toast
        // pointing to the PC.
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
                toast.setText("请通过PC修改相关信息.");
                toast.show();
            }
        });


        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
                toast.setText("请通过PC修改相关信息.");
                toast.show();
            }
        });
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(PersonInfoActivity.this, "请通过PC修改相关信息.", Toast.LENGTH_SHORT);
                toast.setText("请通过PC修改相关信息.");
                toast.show();
            }
        });


    }

    /**
     * Chooses a display name: mainName if it is non-empty, else realName with "#buyer" removed,
     * else "unknown". For example, a realName of "Li#buyer" with an empty mainName shows "Li". A
     * non-empty avatar is shown as a circular image; otherwise the character avatar is built from
     * the chosen name.
     */
    private void setUserInfo(UserEntity userEntity) {
        if (!TextUtils.isEmpty(userEntity.getAvatar())) {
            headerPic2.setVisibility(View.VISIBLE);
            charAvatarView.setVisibility(View.GONE);
            // Memory and disk caches are skipped because every upload for a uid yields the same
            // avatar URL, so a cached bitmap would keep showing the old picture.
            Glide.with(this)
                    .load(userEntity.getAvatar())
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new BitmapImageViewTarget(headerPic2) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Wraps the loaded bitmap in a circular drawable instead of letting
                            // the target set it square.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            headerPic2.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                userNameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    String replace = userEntity.getRealName().replace("#buyer", "");
                    userNameTv.setText(replace);
                } else {
                    userNameTv.setText(userEntity.getRealName());
                }

            } else {
                userNameTv.setText("unknown");
            }
        } else {
            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                userNameTv.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {

                if (userEntity.getRealName().contains("#buyer")) {
                    String replace = userEntity.getRealName().replace("#buyer", "");
                    userNameTv.setText(replace);
                } else {
                    userNameTv.setText(userEntity.getRealName());
                }
            } else {
                userNameTv.setText("unknown");
            }
            // Reads the name back from the TextView so the character avatar uses exactly the text
            // chosen above.
            charAvatarView.setText(userNameTv.getText().toString());
            headerPic2.setVisibility(View.GONE);
            charAvatarView.setVisibility(View.VISIBLE);
        }
        // Covers a mainName that contains "#buyer", since only the realName branches strip it
        // above.
        if (userNameTv.getText().toString().contains("#buyer")) {
            String replace = userNameTv.getText().toString().replace("#buyer", "");
            userNameTv.setText(replace);
        }

        // Status 0 shows offline, 1 shows online, and any other value shows departure.
        if (userEntity.getOnlineStatus() == 0) {
            onLineTv.setText("offline");
        } else if (1 == userEntity.getOnlineStatus()) {
            onLineTv.setText("online");
        } else {
            onLineTv.setText("departure");
        }

        if (!TextUtils.isEmpty(userEntity.getBirthday())) {

            birthdayTv.setText(userEntity.getBirthday());
            //转化为Date类型
            Date date = StringUtil.parse(userEntity.getBirthday());
            // Any exception from the age computation is swallowed, leaving ageTv at its previous
            // text while the birthday string is still shown.
            try {
                ageTv.setText(String.valueOf(StringUtil.getAgeFromBirthTime(date)));
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            birthdayTv.setText("unknown");
        }

        // Gender 1 shows Male, 2 shows Female, and any other value shows unknown.
        if (1 == userEntity.getGender()) {
            genderTv.setText("Male");
        } else if (2 == userEntity.getGender()) {
            genderTv.setText("Female");
        } else {
            genderTv.setText("unknown");
        }

        if (!TextUtils.isEmpty(userEntity.getEmail())) {
            emailTv.setText(userEntity.getEmail());
        } else {
            emailTv.setText("");
        }

        // A phone stored as the literal text "NULL" is shown blank, the same as an empty one.
        if (!TextUtils.isEmpty(userEntity.getPhone()) && !userEntity.getPhone().equals("NULL")) {  //请不要改这里的NULL字符串
            phoneTv.setText(userEntity.getPhone());
        } else {
            phoneTv.setText("");
        }

        // Only the logged-in user's own profile gets click listeners. For others the birthday
        // arrow and status icon are hidden. Because setOnClickListener replaces the previous
        // listener, calling this method again does not stack handlers.
        if (userEntity.getPeerId() != imService.getLoginManager().getLoginId()) {
            birthdayArrawTv.setVisibility(View.GONE);

            onLineIv.setVisibility(View.GONE);
        } else {
            picLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the picker; its result returns through onActivityResult under
                    // UtilPicture.REQUEST_SELECT.
                    UtilPicture.pictrueSelect(PersonInfoActivity.this);
                }
            });
            onLineStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            birthdayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the date picker is never created, so guard against a null field
                    if (customDatePicker != null) {
                        customDatePicker.show("2000-01-01");
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Only this screen's upload: other screens' uploads carry the same tag.
        if (multipartRequest != null) {
            multipartRequest.cancel();
        }
        // Drops any queued avatar message so that handleMessage cannot run against this activity
        // after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Unbinds from the IM service after the activity's own teardown.
        imServiceConnector.disconnect(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // REQUEST_SELECT carries a chosen image. When the result intent is null, the image is
            // read from UtilPicture.imageUri instead.
            case UtilPicture.REQUEST_SELECT: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri;
                    if (data != null) {
                        uri = data.getData();

                    } else {
                        uri = UtilPicture.imageUri;
                    }
                    if (uri != null) {
                        // The request is stored in the field as well as the local variable, so
                        // onDestroy can cancel it while it is in flight.
                        MultipartRequest request = multipartRequest = initMultipartRequestUploadImg(uri);
                        request.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
                        // A 10 000 ms timeout with zero retries and a backoff multiplier of 1.0,
                        // the same policy initMultipartRequestUploadImg already sets.
                        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                        HelperVolley.getInstance().getRequestQueue().add(request);
                    }
                }
            }
            break;

            // Status result: the "status" extra defaults to 1, which shows online; 2 shows
            // departure and any other value shows offline. That mapping differs from setUserInfo,
            // where 0 is offline.
            case 1000: {
                if (resultCode == 1001) {
                    int status = data.getIntExtra("status", 1);
                    if (1 == status) {
                        onLineTv.setText("online");
                    } else if (2 == status) {
                        onLineTv.setText("departure");
                    } else {
                        onLineTv.setText("offline");
                    }
                    //设置用户状态状态
                    setUserStatus(status);
                    userEntity.setOnlineStatus(status);
                    imService.getDbInterface().insertOrUpdateUser(userEntity);
                }
            }
            break;
        }
    }

    /**
     * Builds the avatar upload: string parts carry the cached "EC_AUTH3" value, the cached User's
     * ec_uid and version "2.0", and a "file" part holds the image bytes typed image/png. A reply
     * body of exactly "1" counts as success; any other body, or a Volley error, only shows a
     * toast.
     */
    public MultipartRequest initMultipartRequestUploadImg(Uri data) {

        MultipartRequest multipartRequest1 = new MultipartRequest("https://api.bbs.forum.example/index.php?r=userProfile/setAvatar",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String path) {

                        if ("1".equals(path)) {

                            Message message = handler.obtainMessage();
                            // The avatar URL is a fixed prefix with pid appended; for example, pid
                            // 42 yields a URL ending in uid=42. That URL is what the handler
                            // stores on the entity.
                            message.obj = "http://uc.forum.example/uc/avatar.php?uid=" + pid;
                            // The URL goes through the handler, which persists it and refreshes
                            // the views.
                            handler.sendMessage(message);
                            Toast.makeText(PersonInfoActivity.this, "上传成功!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PersonInfoActivity.this, "上传失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PersonInfoActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });

        MultipartEntity multiPartEntity = multipartRequest1.getMultiPartEntity();
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multiPartEntity.addStringPart("version", "2.0");

        Bitmap bm = null;
        try {
            // The full image is decoded from the content URI; an IOException is only printed.
            bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The bitmap passes through UtilPicture.comp and then Bitmap2Bytes before it is attached
        // under the file name "imagename".
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(UtilPicture.comp(bm)), "imagename");
        multipartRequest1.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        return multipartRequest1;

    }


    /**
     * Builds an IMUserStatusUpdate for the login id with the new status and the Android client
     * type, then sends it with the ids 7 and 1802. On success it requests fresh details for the
     * login user; failure and timeout are only logged.
     */
    private void setUserStatus(int status) {
        IMServer.IMUserStatusUpdate userStatusUpdate = IMServer.IMUserStatusUpdate
                .newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setNewUserStatus(status)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .build();
        imSocketManager.sendRequest(userStatusUpdate, 7, 1802, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                getUsesInfo(IMLoginManager.instance().getLoginId());
            }

            @Override
            public void onFaild() {
                logger.e("onFaild");
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout");
            }
        });
    }

    /**
     * Wraps the one id it receives, which setUserStatus fills with the login id, in a list for
     * reqGetDetaillUsers. The list always holds one element here, so only the imService null check
     * can stop the request.
     */
    private void getUsesInfo(int status) {
        ArrayList<Integer> waitingUpdateUserIds = new ArrayList<>();
        waitingUpdateUserIds.add(status);
        if (!(waitingUpdateUserIds.size() == 0)) {
            if (imService != null) {
                imService.getContactManager().reqGetDetaillUsers(waitingUpdateUserIds);
            }
        }
    }
}
