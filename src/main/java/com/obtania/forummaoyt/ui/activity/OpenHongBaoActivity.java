/*
 * Shows the hongbao identified by the id in the intent and lets the user open it. initData fetches
 * the sender details and state flags behind a loading dialog. Those flags decide which of the open
 * button, date line, description and detail link are visible. Clicking the open button plays a
 * frame animation and sends a receive request. Result 1 moves on to HongBaoDetailActivity, and
 * result 7 switches the screen to its already-taken state. Both requests need a User cached under
 * "USER" and a token under "EC_AUTH3". Both add ec_uid, ec_auth3 and id to the URL.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.ImageLoaderUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenHongBaoActivity extends ParentActivity {
    private ImageView closeIv;
    private SimpleDraweeView picIv;
    private TextView sendNameTv;
    private TextView datelineTv;
    private TextView descriptionTv;
    private ImageView openIv;
    private LinearLayout detailTv;

    /**
     * Hongbao id from the intent. It is sent in both requests and passed on to the detail screen.
     */
    private String id;
    /**
     * Defaults to false. It picks type=1 or type=2 in the receive request and chooses the message
     * shown when the hongbao is finished.
     */
    private boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_hongbao);
        super.onCreate(savedInstanceState);
        // The order matters. The intent data comes first because initData's URL uses id. findViews
        // must precede initViews and initData, which both use the view fields.
        getIntentData();
        findViews();
        initViews();
        initData();
    }

    /**
     * 获取从上个页面传来的数据
     */
    private void getIntentData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        isGroup = intent.getBooleanExtra("isGroup", false);
    }

    private void findViews() {
        closeIv = (ImageView) findViewById(R.id.close_iv);
        picIv = (SimpleDraweeView) findViewById(R.id.pic_iv);
        sendNameTv = (TextView) findViewById(R.id.send_name_tv);
        datelineTv = (TextView) findViewById(R.id.date_line_tv);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        openIv = (ImageView) findViewById(R.id.open_hongbao_iv);
        detailTv = (LinearLayout) findViewById(R.id.detail_hongbao);
    }

    private void initViews() {
        // 关闭当前页面
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 打开红包之后的动画
        final AnimationDrawable animationDrawable = (AnimationDrawable) openIv.getBackground();

        openIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation runs from the click until a response arrives. It is stopped in
                // both the success and error callbacks.
                animationDrawable.start();

                // Assumes a User object is cached under "USER"; getEc_uid is called on it without
                // a check.
                User user = (User) LocalApplication.cache.getAsObject("USER");
                String token = LocalApplication.cache.getAsString("EC_AUTH3");

                String url = UtilString.RECEIVE_RED_ENVELOP + "&ec_uid=" + user.getEc_uid() + "&ec_auth3=" + token + "&id=" + id;
                // Group hongbao get type=1 and others type=2. For example, a group id of 88 ends
                // the URL with "&id=88&type=1".
                if(isGroup){
                    url += "&type=1";
                }else{
                    url += "&type=2";
                }

                MyStringObjectRequest objectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // 开红包的动画停止
                            animationDrawable.stop();
                            JSONObject res = new JSONObject(response);
                            // Result 1 means received. It opens the detail screen and finishes
                            // this one, so Back does not return here.
                            if (1 == res.getInt("result")) {
                                Intent intent = new Intent(OpenHongBaoActivity.this, HongBaoDetailActivity.class);
                                intent.putExtra("isGroup", isGroup);
                                intent.putExtra("id", id);
                                startActivity(intent);
                                finish();
                            }else if(7 == res.getInt("result")){
                                descriptionTv.setText("手慢了，询盘红包已经派完了");
                                descriptionTv.setVisibility(View.VISIBLE);
                                detailTv.setVisibility(View.VISIBLE);
                                openIv.setVisibility(View.GONE);
                            } else {
                                // Any other result shows the server's "msg" as a toast.
                                Toast.makeText(OpenHongBaoActivity.this, res.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged, and the screen stays as it was.
                            // The animation was already stopped above.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 开红包的动画停止
                        animationDrawable.stop();
                        Toast.makeText(OpenHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
                    }
                });
                HelperVolley.getInstance().getRequestQueue().add(objectRequest);
            }
        });

        // 领取成功后跳转至查看的按钮
        detailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpenHongBaoActivity.this, HongBaoDetailActivity.class);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("id", id);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 请求网络，获取数据
     */
    private void initData() {
        // Both callbacks dismiss this dialog before doing anything else.
        final Dialog dialog = Util.creatloaddialog(OpenHongBaoActivity.this, "加载中...");
        dialog.show();

        User user = (User) LocalApplication.cache.getAsObject("USER");
        String token = LocalApplication.cache.getAsString("EC_AUTH3");

        String url = UtilString.GET_SEND_REDENVELOPE_INFO + "&ec_uid=" + user.getEc_uid() + "&ec_auth3=" + token + "&id=" + id;
        MyStringObjectRequest objectRequest = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try {
                    JSONObject res = new JSONObject(response);
                    // Here 1 means success. Any other value shows the server's "msg" as a toast.
                    if (1 == res.getInt("result")) {
                        // 发送的人的信息
                        if (res.has("data")) {
                            JSONObject data = res.getJSONObject("data");
                            if (data.has("re")) {
                                JSONObject reData = data.getJSONObject("re");
                                if (reData.has("sender_name")) {
                                    sendNameTv.setText(reData.getString("sender_name"));
                                }
                                if (reData.has("sender_avatar")) {
                                    // The avatar is shown with 20-pixel rounded corners and kept
                                    // in memory cache. An empty URI shows the launcher icon.
                                    DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
                                            .cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new RoundedBitmapDisplayer(20)).build();
                                    ImageLoaderUtil.getInstance().displayFromInternetCorner(reData.getString("sender_avatar"), picIv, options);
                                }
                                // The flags are checked in order: expire_flag, then finish_flag,
                                // then receive_flag. For example, expire 0, finish 0 and receive 1
                                // hides the open button and date line and shows the received text
                                // with the detail link. Expire 0, finish 0 and receive 0 shows the
                                // open button, date line and content.
                                if (reData.has("expire_flag")) {
                                    if (reData.getInt("expire_flag") == 0) {   // 是否超过24小时(0为未超过)
                                        if (reData.has("finish_flag")) {
                                            if (reData.getInt("finish_flag") == 0) {   // 是否已领完(0为未领完)
                                                if (reData.has("receive_flag")) {
                                                    int flag = reData.getInt("receive_flag");
                                                    // A receive_flag other than 0 or 1 changes nothing
                                                    // on screen.
                                                    if (flag == 0) {
                                                        openIv.setVisibility(View.VISIBLE);
                                                        datelineTv.setVisibility(View.VISIBLE);
                                                        if (reData.has("content")) {
                                                            descriptionTv.setText(reData.getString("content"));
                                                        }
                                                    } else if (1 == flag) {
                                                        openIv.setVisibility(View.GONE);
                                                        datelineTv.setVisibility(View.GONE);
                                                        descriptionTv.setText("已经领取了询盘红包，可在“询盘红包”中查看");
                                                        detailTv.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            } else {
                                                datelineTv.setVisibility(View.GONE);
                                                // Once the hongbao is finished, a group hongbao
                                                // shows the all-taken text and any other shows the
                                                // already-received text. Both show the detail link.
                                                if(isGroup){
                                                    descriptionTv.setText("手慢了，询盘红包已经派完了");
                                                }else{
                                                    descriptionTv.setText("已经领取了询盘红包，可在“询盘红包”中查看");
                                                }
                                                detailTv.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        // Past the time limit, both the date line and the detail
                                        // link are hidden, and only the expiry text remains.
                                        datelineTv.setVisibility(View.GONE);
                                        descriptionTv.setText("该红包已经超过24小时。如果已领取，可在“询盘红包”中查看");
                                        detailTv.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(OpenHongBaoActivity.this, res.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(OpenHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        // 请求加到请求队列
        HelperVolley.getInstance().getRequestQueue().add(objectRequest);
    }
}
