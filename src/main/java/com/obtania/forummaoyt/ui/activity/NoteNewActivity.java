/*
 * Lets the user write a new forum thread or, when launched with flag "REPLY", a reply to one
 * floor, with optional pictures. onCreate reads the board, thread and floor data from the
 * launching Intent and sets up the reply preview. Picked pictures go into arrayList, which the
 * grid adapter shows. On send, a text-only post queues the thread or reply GET request at once.
 * Otherwise each picture is compressed and uploaded by a CompTask, and each returned attachment id
 * goes into aidArrayList; when the id count equals the picture count, the text request is sent
 * with those ids. A connectivity receiver shows or hides an offline notice for the activity's
 * lifetime.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.meet.fakeclass.MobclickAgent;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back, send and add-picture views itself. onCreate runs the IViews setup
 * methods in the order initView, initData, initDataObject.
 */
public class NoteNewActivity extends ParentActivity implements IViews, View.OnClickListener {

    //发帖内容
    private ImageView titleimage;
    /**
     * Header title; in reply mode it shows the TITLENAME extra, and it takes focus at start.
     */
    private TextView titletext;
    private ImageView newnote;
    /**
     * Subject input; read only for new threads and hidden in reply mode.
     */
    private EditText subject;
    /**
     * Body text, sent URL-encoded as the message parameter for both threads and replies.
     */
    private EditText content;

    //选择的板块信息
    private TextView notename;

    //选取照片
    private ImageView imageview;
    /**
     * Picture Uris in the order they were picked. CompTask index i points into this list, and the
     * grid adapter shows it. It is created at the end of onCreate, after the adapter is attached.
     */
    private ArrayList<Uri> arrayList;
    /**
     * Shared with the remove-picture listeners, which call notifyDataSetChanged on it.
     */
    private GridViewAdapter gridViewAdapter;

    //网络连接信息提示
    private TextView connect;

    //回复状态
    private CardView cardview;
    /**
     * Poster avatar in the reply preview card, loaded with Fresco from the "url" extra.
     */
    private SimpleDraweeView photo;
    private ImageView masterimage;
    private TextView master;
    private TextView time;
    private TextView floor;
    private TextView nametext;
    /**
     * Renders the quoted floor's HTML content in reply mode.
     */
    private WebView webcontent;

    //标识
    private String flag;

    //网络请求
    private MyStringObjectRequest stringRequest;
    /**
     * Holds the upload request most recently built by any CompTask; onPause checks it for null
     * before cancelling.
     */
    private MultipartRequest multipartRequest;

    //Dialog
    private Dialog dialog;
    /**
     * Singleton dialog factory; each send builds a fresh loading dialog from it.
     */
    private ManagerLodingDialog managerLodingDialog;

    //Toast
    private ManagerToast managerToast;

    //拍照图片uri
    private Uri uri;

    //上传图片服务返回的Aid集合
    private ArrayList<String> aidArrayList = new ArrayList<String>();
    //网络广播接收器
    private ConnectionChangeReceiver myReceiver;

    //数据对象
    private ResponseMeg responseMeg;

    //发帖板块fid
    private String fid;
    //发帖板块名称fname
    private String fname;
    //发帖主题
    private String subjectstr;
    //发帖内容
    private String contentstr;
    //帖子tid
    private String tid;
    //回复帖子楼层pid
    private String pid;


    //回复状态信息
    //楼层数
    private String floornum;
    //楼主名称
    private String floorname;
    //时间
    private String floortime;
    //内容字符串
    private String floorcontent;
    //楼主头像url
    private String floorurl;
    //获得的威望和金币数
    private String extcredits1;
    /**
     * Both credit fields are filled only from the "data" object of a successful post or reply, and
     * are used only to build the congratulation toast.
     */
    private String extcredits2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView's findViewById lookups and before the
        // receiver callbacks touch the connect notice.
        setContentView(R.layout.activity_new_note);
        //注册广播
        registerReceiver();
        //初始化控件
        initView();
        //初始化数据
        initData();
        //初始化数据对象
        initDataObject();

        //初始化板块信息
        Intent intent = getIntent();
        // fid is sent with new threads and with every picture upload.
        if (intent != null && intent.getStringExtra("fid") != null) {
            fid = intent.getStringExtra("fid");
        }
        // Without an "fname" extra the board label keeps its layout text.
        if (intent != null && intent.getStringExtra("fname") != null) {
            fname = intent.getStringExtra("fname");
            notename.setText(fname);
        }
        //设置回复状态
        if (intent != null && intent.getStringExtra("flag") != null) {
            flag = intent.getStringExtra("flag");
            // Any flag other than "REPLY" keeps new-thread mode: the subject field stays and the
            // preview card stays as laid out.
            if ("REPLY".equals(flag)) {
                //1.把主题去掉，显示回复状态，
                subject.setVisibility(View.GONE);
                cardview.setVisibility(View.VISIBLE);
                webcontent.setVisibility(View.VISIBLE);
                // In reply mode only the content field is sent, so the hint is changed to match.
                content.setHint("回复内容");

                if (intent != null && intent.getStringExtra("TITLENAME") != null) {
                    titletext.setText(intent.getStringExtra("TITLENAME"));
                }
                //2.传递回复所需数据
                if (intent != null && intent.getStringExtra("pid") != null) {
                    // pid is sent as repquote, the floor being quoted.
                    pid = intent.getStringExtra("pid");
                }
                if (intent != null && intent.getStringExtra("tid") != null) {
                    tid = intent.getStringExtra("tid");
                }

                //3.数据显示到回复view上
                if (intent != null && intent.getStringExtra("floor") != null) {
                    floornum = intent.getStringExtra("floor");
                    // Floor "1" is the thread starter, so the owner badge and label stay visible.
                    // Any other value, e.g. "3", hides them and shows "3楼".
                    if (!"1".equals(floornum)) {
                        masterimage.setVisibility(View.GONE);
                        master.setVisibility(View.GONE);
                        floor.setText(floornum + "楼");
                    }
                }
                if (intent != null && intent.getStringExtra("name") != null) {
                    floorname = intent.getStringExtra("name");
                    nametext.setText(floorname);
                }
                if (intent != null && intent.getStringExtra("time") != null) {
                    floortime = intent.getStringExtra("time");
                    // A time value containing "span" is not shown; the label keeps its layout
                    // text.
                    if (!floortime.contains("span")) {
                        time.setText(floortime);
                    }
                }
                if (intent != null && intent.getStringExtra("content") != null) {
                    floorcontent = intent.getStringExtra("content");
                    // JavaScript and DOM storage are enabled so the quoted HTML renders as posted.
                    // A null base URL means relative links in it have no origin to resolve
                    // against.
                    webcontent.getSettings().setLoadsImagesAutomatically(true);
                    WebSettings ws = webcontent.getSettings();
                    ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
                    ws.setJavaScriptEnabled(true);
                    ws.setCacheMode(WebSettings.LOAD_DEFAULT);
                    ws.setDomStorageEnabled(true);
                    webcontent.loadDataWithBaseURL(null, floorcontent, "text/html", "utf-8", null);
                } else {
                    // Loading an empty page when there is no content keeps the WebView from
                    // showing stale or blank-default output.
                    webcontent.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                }
                if (intent != null && intent.getStringExtra("url") != null) {
                    floorurl = intent.getStringExtra("url");
                    // Progressive rendering is off, so the avatar appears only once fully decoded.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(floorurl))
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    // Reusing the view's old controller lets Fresco swap the image in place.
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setOldController(photo.getController());
                    DraweeController controller = builder
                            .setImageRequest(request)
                            .build();
                    // The placeholder shows until the avatar loads, then fades in over 350 ms,
                    // cropped around the focus point.
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                            .setFadeDuration(350)
                            .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                            .setPlaceholderImage(ContextCompat.getDrawable(this, R.drawable.imageloadicon))
                            .build();
                    photo.setController(controller);
                    photo.setHierarchy(hierarchy);
                }
            }
        }
        //设置gridview
        GridView gridview = (GridView) findViewById(R.id.gridview);
        // The adapter is attached before arrayList exists, which is why getCount returns 0 while
        // the list is null.
        gridViewAdapter = new GridViewAdapter();
        gridview.setAdapter(gridViewAdapter);
        arrayList = new ArrayList<Uri>();

    }

    @Override
    public void initView() {
        titleimage = (ImageView) findViewById(R.id.titleimage);
        titletext = (TextView) findViewById(R.id.titletext);
        newnote = (ImageView) findViewById(R.id.newnote);
        subject = (EditText) findViewById(R.id.subject);
        content = (EditText) findViewById(R.id.content);
        notename = (TextView) findViewById(R.id.notename);
        imageview = (ImageView) findViewById(R.id.imageview);
        connect = (TextView) findViewById(R.id.connect);
        cardview = (CardView) findViewById(R.id.card_view);
        photo = (SimpleDraweeView) findViewById(R.id.photo);
        masterimage = (ImageView) findViewById(R.id.masterimage);
        master = (TextView) findViewById(R.id.master);
        time = (TextView) findViewById(R.id.time);
        floor = (TextView) findViewById(R.id.floor);
        nametext = (TextView) findViewById(R.id.nametext);
        webcontent = (WebView) findViewById(R.id.webcontent);
        //监听器
        titleimage.setOnClickListener(this);
        newnote.setOnClickListener(this);
        imageview.setOnClickListener(this);
        //Toast
        managerToast = ManagerToast.getInstance();
        // The toast manager is a singleton and needs this activity as context before any
        // getCustomToast call.
        managerToast.initToastManager(this);
        //dialog
        managerLodingDialog = ManagerLodingDialog.getInstance();
        // Creates a first dialog so the listeners always have one to dismiss. onClick replaces it
        // with a new one on each send.
        dialog = managerLodingDialog.createLoadingDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        //软键盘处理
        titletext.setFocusable(true);
        titletext.setFocusableInTouchMode(true);
        titletext.requestFocus();
        titletext.requestFocusFromTouch();
    }

    /**
     * Nothing to load here; the method exists to satisfy IViews.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initDataObject() {
        // One ResponseMeg is shared by all response listeners. msg is only overwritten when a
        // response carries it, so a response without "msg" leaves the previous text in place.
        responseMeg = new ResponseMeg();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.titleimage:
                // The back button also reports RESULT_OK, even when nothing was posted.
                this.setResult(RESULT_OK);
                finish();
                break;
            case R.id.newnote:
                // The dialog stays up until a response or error listener dismisses it. Touching
                // outside closes it without cancelling the request.
                managerLodingDialog = ManagerLodingDialog.getInstance();
                dialog = managerLodingDialog.createLoadingDialog(this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                //1.判断主题和内容的输入
                if (subject.getText() != null) {
                    subjectstr = subject.getText().toString();
                }
                if (content.getText() != null) {
                    contentstr = content.getText().toString();
                }
                //2.判断是否存在图片，根据返回结果提交
                //3.解析返回结果，并提示
                if (arrayList.size() == 0) {
                    try {
                        if ("REPLY".equals(flag)) {
                            //回复接口
                            stringRequest = initStringRequestReplyGet();
                            stringRequest.setTag("NOTENEWACTIVITYSTRINGREQUEST");
                            // 5000 ms timeout, 0 retries and backoff 1.0: a slow server gets one
                            // error callback instead of a repeated post.
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
                            RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
                            requestQueue.add(stringRequest);
                        } else {
                            //新贴接口
                            stringRequest = initStringRequestGet();
                            stringRequest.setTag("NOTENEWACTIVITYSTRINGREQUEST");
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
                            RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
                            requestQueue.add(stringRequest);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Clearing the list keeps ids from an earlier attempt out of the count.
                    // Picture i is uploaded by CompTask i. Ids are appended as responses arrive,
                    // which need not match picture order.
                    aidArrayList.clear();
                    for (int i = 0; i < arrayList.size(); i++) {
                        CompTask compTask = new CompTask(i);
                        compTask.execute();
                    }
                }

                break;
            case R.id.imageview:
                // The picked or captured picture comes back through onActivityResult.
                UtilPicture.pictrueSelect(this);
                break;
        }
    }

    /**
     * Builds the new-thread GET request. The aid parameter puts a comma before each id: ids 1205
     * and 1310 give ",1205,1310", and no ids give "". Only subject and message are URL-encoded.
     * The caller must have set subjectstr and contentstr first, as onClick does, because
     * URLEncoder.encode needs non-null text.
     */
    public MyStringObjectRequest initStringRequestGet() throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        if (aidArrayList == null || aidArrayList.size() == 0) {
            stringBuilder.append("");
        } else {
            for (int i = 0; i < aidArrayList.size(); i++) {
                stringBuilder.append(",");
                stringBuilder.append(aidArrayList.get(i));
            }
        }
        String string = "https://api.forum.example/index.php?r=forum/newthread&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&fid=" + fid + "&aid=" + stringBuilder.toString() + "&subject=" + URLEncoder.encode(subjectstr, "utf-8") + "&message=" + URLEncoder.encode(contentstr, "utf-8");
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(string, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so a JSON error still clears it.
                dialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        // result "1" means success. Any other value shows the server's msg and
                        // keeps the screen open so the user can retry.
                        if ("1".equals(responseMeg.getResult())) {
                            // optJSONObject returns null when "data" is missing or is not an
                            // object, such as an empty array, so the credit toast is skipped.
                            if (jsonObject.optJSONObject("data") != null) {
                                JSONObject jsonObjectdata = jsonObject.getJSONObject("data");
                                if (jsonObjectdata.has("extcredits1")) {
                                    extcredits1 = jsonObjectdata.getString("extcredits1");
                                    if (jsonObjectdata.has("extcredits2")) {
                                        extcredits2 = jsonObjectdata.getString("extcredits2");
                                        // With data {"extcredits1":"2","extcredits2":"5"} this
                                        // reads "恭喜您，威望+2,金币+5".
                                        String message = "恭喜您，威望+" + extcredits1 + ",金币+" + extcredits2;
                                        managerToast.getCustomToast(message).show();
                                        NoteNewActivity.this.setResult(RESULT_OK);
                                        NoteNewActivity.this.finish();
                                    }
                                }
                            }
                            // After the credit branch has finished the activity, isFinishing is
                            // true, so the generic success toast is not shown as well.
                            if (!NoteNewActivity.this.isFinishing()) {
                                managerToast.getCustomToast("发帖成功！").show();
                                NoteNewActivity.this.setResult(RESULT_OK);
                                NoteNewActivity.this.finish();
                            }
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Any Volley failure, timeout included, gives the same network-error toast.
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        return stringRequest;
    }

    /**
     * Builds the reply GET request. It uses tid and repquote=pid instead of fid and subject, and
     * builds the aid string the same way as initStringRequestGet.
     */
    public MyStringObjectRequest initStringRequestReplyGet() throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        if (aidArrayList == null || aidArrayList.size() == 0) {
            stringBuilder.append("");
        } else {
            for (int i = 0; i < aidArrayList.size(); i++) {
                stringBuilder.append(",");
                stringBuilder.append(aidArrayList.get(i));
            }
        }
        String string = "https://api.forum.example/index.php?r=forum/postReply&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&tid=" + tid + "&aid=" + stringBuilder.toString() + "&repquote=" + pid + "&message=" + URLEncoder.encode(contentstr, "utf-8");
        MyStringObjectRequest request = new MyStringObjectRequest(string, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply response before parsing.
                UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~" + response);
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        //判断返回结果
                        if ("1".equals(responseMeg.getResult())) {
                            //恭喜您
                            StringBuilder message = new StringBuilder("回复");
                            // With msg "成功" and credits 2 and 5, the toast reads "回复成功
                            // 恭喜您，威望+2,金币+5".
                            message.append(responseMeg.getMsg());
                            message.append("  恭喜您，威望+");
                            if (jsonObject.has("data")) {
                                // A data value of "[]" means no credit change, so the activity
                                // finishes with no toast. If data is missing, or is an object
                                // without both credit keys, nothing is shown and the screen stays
                                // open.
                                if (!"[]".equals(jsonObject.getString("data"))) {
                                    // getJSONObject throws if data is some other non-object value;
                                    // the catch below swallows it.
                                    JSONObject jsonObjectdata = jsonObject.getJSONObject("data");
                                    if (jsonObjectdata.has("extcredits1")) {
                                        extcredits1 = jsonObjectdata.getString("extcredits1");
                                        if (jsonObjectdata.has("extcredits2")) {
                                            extcredits2 = jsonObjectdata.getString("extcredits2");
                                            message.append(extcredits1);
                                            message.append(",金币+");
                                            message.append(extcredits2);
                                            managerToast.getCustomToast(message.toString()).show();
                                            NoteNewActivity.this.setResult(RESULT_OK);
                                            NoteNewActivity.this.finish();
                                        }
                                    }
                                } else {
                                    NoteNewActivity.this.setResult(RESULT_OK);
                                    NoteNewActivity.this.finish();
                                }

                            }
                        } else {
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });

        return request;
    }

    /**
     * Builds one picture-upload request. It is called from CompTask.doInBackground because it
     * decodes and compresses the bitmap. A body containing "result" is read as a JSON error. Any
     * other body should be a bare numeric attachment id.
     */
    public MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        String string = "https://api.forum.example/index.php?r=forum/uploadImg";
        MultipartRequest multipartRequest = new MultipartRequest(string, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //判断return返回的数据类型
                if (response.contains("result")) {
                    //说明返回的数据是json数据类型，这是一个弹出框，提示错误消息
                    dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            responseMeg.setResult(jsonObject.getString("result"));
                        }
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                            managerToast.getCustomToast(responseMeg.getMsg()).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Each accepted id is counted toward the total. A rejected body dismisses the
                    // dialog, and because the count can then never reach the picture total, no
                    // text request is sent.
                    if (isAid(response)) {
                        managerToast.getCustomToast("上传成功！").show();
                        //添加到Aid集合
                        aidArrayList.add(response);
                        //在继续下一动作
                        if (aidArrayList.size() == arrayList.size()) {
                            try {
                                if ("REPLY".equals(flag)) {
                                    UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~回复帖子");
                                    stringRequest = initStringRequestReplyGet();
                                } else {
                                    UtilLog.e("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~新帖");
                                    stringRequest = initStringRequestGet();
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            stringRequest.setTag("NOTENEWACTIVITYSTRINGREQUEST");
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
                            // The upload dialog is swapped for a fresh one that stays up until the
                            // text request's listener dismisses it.
                            dialog.dismiss();
                            managerLodingDialog = ManagerLodingDialog.getInstance();
                            dialog = managerLodingDialog.createLoadingDialog(NoteNewActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
                            requestQueue.add(stringRequest);
                        }

                    } else {
                        dialog.dismiss();
                        managerToast.getCustomToast("上传失败！").show();
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }
        });
        // Form fields are auth token, board fid, user id and version "2.0", followed by the file
        // part.
        MultipartEntity multipartEntity = multipartRequest.getMultiPartEntity();
        multipartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multipartEntity.addStringPart("fid", fid);
        multipartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multipartEntity.addStringPart("version", "2.0");
        ContentResolver resolver = this.getContentResolver();
        Bitmap bitmap = null;
        try {
            // Reads the full-size bitmap through the content resolver; this is the slow step kept
            // off the main thread.
            bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // UtilPicture compresses the bitmap and converts it to bytes, which are sent as part
        // "file" with type image/png and file name "imagename".
        Bitmap bitmap1 = UtilPicture.comp(bitmap);
        byte[] bytes = UtilPicture.Bitmap2Bytes(bitmap1);
        multipartEntity.addBinaryPart("file", "image/png", bytes, "imagename");
        // 10000 ms timeout and no retries, so uploads get twice the text requests' timeout.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
        // onDestroy cancels requests by this tag.
        multipartRequest.setTag("NOTENEWACTIVITYUPLOADREQUEST");
        return multipartRequest;
    }

    /**
     * Accepts only decimal integer strings above 1000. "1234" gives true; "1000", "-5", "abc" or a
     * number beyond int range give false. Text outside int range throws NumberFormatException,
     * which is caught.
     */
    private static boolean isAid(String s) {
        try {
            return Integer.valueOf(s) > 1000;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the picture result. With data, the Uri comes from the chosen
            // image. Without data, the camera's output Uri stored in UtilPicture.imageUri is used.
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        //当获得照片时
                        uri = data.getData();
                    } else {
                        // 当没有选择照片，而用摄像机获得照片时
                        uri = UtilPicture.imageUri;
                    }
                    //添加到集合
                    arrayList.add(uri);
                    // Adding the fifth picture (size 5 > 4) disables the add button. Removing one
                    // in the grid enables it again.
                    if (arrayList.size() > 4) {
                        imageview.setEnabled(false);
                    } else {
                        imageview.setEnabled(true);
                    }
                    // Redraws the grid so the new picture appears.
                    gridViewAdapter.notifyDataSetChanged();
                }
                break;
            case 9:
                // Request code 9 stores the cropped Uri in the field only; arrayList is unchanged.
                uri = UtilPicture.pictrueCrop(this, data);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the MobclickAgent.onResume call in onResume.
        MobclickAgent.onPause(this);
        // Cancels queued requests carrying these tags when a request of that kind was ever built.
        if (stringRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTEDESCACTIVITYSTRINGREQUEST");
        }
        if (multipartRequest != null) {
            HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYMULTIPARTREQUEST");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tags used on queued requests keeps their listeners from touching this
        // destroyed activity's dialog and views.
        HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().cancelAll("NOTENEWACTIVITYUPLOADREQUEST");
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver();
    }

    //异步图片上传
    private class CompTask extends AsyncTask<Void, Void, Void> {
        /**
         * Index into arrayList of the picture this task uploads.
         */
        private int i;
        private MultipartRequest request;

        public CompTask(int i) {
            this.i = i;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Building the request decodes and compresses the bitmap, so it runs in the
            // background. The result is also stored in the shared multipartRequest field.
            multipartRequest = request = initMultipartRequestUploadImg(arrayList.get(i));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
            // The request is queued from onPostExecute, on the main thread, once the request body
            // is ready.
            requestQueue.add(request);
        }
    }

    //注册广播接收
    private void registerReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // CONNECTIVITY_ACTION broadcasts drive the callbacks below, which show or hide the offline
        // notice.
        myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //注册广播
        myReceiver = new ConnectionChangeReceiver() {
            @Override
            public void noConnection() {
                super.noConnection();
                connect.setVisibility(View.VISIBLE);
            }

            @Override
            public void isConnection() {
                super.isConnection();
                connect.setVisibility(View.GONE);
            }
        };
        // The receiver lives until onDestroy unregisters it.
        registerReceiver(myReceiver, myIntentFilter);
    }

    //反注册广播
    private void unregisterReceiver() {
        // Only onDestroy calls this, once, matching the single registration.
        this.unregisterReceiver(myReceiver);
    }

    /**
     * Shows each picked picture with a remove button; it reads arrayList directly.
     */
    private class GridViewAdapter extends BaseAdapter {
        public GridViewAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // arrayList is still null while onCreate attaches this adapter.
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder and a newly inflated view are made on every call. convertView is
            // ignored, so each cell starts fresh.
            final ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(NoteNewActivity.this).inflate(R.layout.item_picturegridview_layout, null);
            holder.sdv = (SimpleDraweeView) convertView.findViewById(R.id.sdv);
            holder.closeimage = (ImageView) convertView.findViewById(R.id.closeimage);
            holder.closeimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the cell is built. notifyDataSetChanged then
                    // rebuilds every cell, so later indexes stay in step with the list.
                    arrayList.remove(position);
                    gridViewAdapter.notifyDataSetChanged();
                    // The same threshold as onActivityResult: more than 4 pictures keeps the add
                    // button disabled.
                    if (arrayList.size() > 4) {
                        imageview.setEnabled(false);
                    } else {
                        imageview.setEnabled(true);
                    }
                }
            });
            // Decoding at 300x300 keeps thumbnails small in memory, whatever the source size.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(arrayList.get(position))
                    .setResizeOptions(new ResizeOptions(300, 300))
                    .setProgressiveRenderingEnabled(false)
                    .build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setOldController(holder.sdv.getController());
            DraweeController controller = builder
                    .setImageRequest(request)
                    .build();
            // Fits the whole picture in the cell and shows a progress bar while it loads.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            holder.sdv.setController(controller);
            holder.sdv.setHierarchy(hierarchy);
            // Only when the list holds more than 5 pictures is the image at position 5 hidden.
            if (arrayList.size() > 5) {
                if (position == 5) {
                    holder.sdv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }


    /**
     * Holds the two views of one grid cell for a single getView call.
     */
    private class ViewHolder {
        private SimpleDraweeView sdv;
        private ImageView closeimage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call in onPause.
        MobclickAgent.onResume(this);
    }
}
