/*
 * Base activity for the app's screens: it tracks each instance in LocalApplication.sActivityStack,
 * builds dialogs, runs a photo capture, crop and display flow, and stores chat messages locally.
 * The photo steps share state. pictrueSelect records the target view id and the camera output URI.
 * pictrueCrop crops from that URI and passes the view id as its request code.
 * doSelectPictrueSuccessResult then loads imageUri into a drawee view. Every static message method
 * goes through getTMessageDao, so daoSession must be assigned before any of them runs. In the
 * queries, rows with ISUNREAD 0 are the ones counted as unread.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.forummaoyt.DaoSession;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.TMessage;
import com.obtania.forummaoyt.TMessageDao;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.ImageUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基类activity
 */

public abstract class ParentActivity extends FragmentActivity {
    
    public static String USERTOKEN = "USERTOKEN";
    public static String ACTION_FINISH = "BROADCASTFINISH";
    /**
     * Shared greenDAO session behind getTMessageDao; it is static and never assigned in this
     * class, so it has to be set before any message method is called.
     */
    public static DaoSession daoSession;
    /**
     * Set by pictrueSelect and reused by pictrueCrop as the crop request code, which lets a result
     * handler tell which image view the crop was for.
     */
    public int imageViewId;
    /**
     * Static, so one capture target is shared by all instances; written by pictrueSelect, read by
     * pictrueCrop when the result has no data URI, and read by doSelectPictrueSuccessResult.
     */
    public static Uri imageUri;
    public static final int CROP = 0x09;
    /**
     * Crop output file in the external storage root, named as the creation time in milliseconds
     * followed by temp.png; it is fixed once per activity instance, so later crops in the same
     * instance reuse the same file.
     */
    public Uri cropUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis()  + "temp.png"));;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so Fresco is ready when a subclass inflates drawee views
        // after calling up to this method.
        Fresco.initialize(getApplicationContext());
        // Every activity of this base class is tracked here from creation. It is removed in
        // finish() or onDestroy(), and onBackPressed reads the size of this list.
        LocalApplication.sActivityStack.add(this);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalApplication.sActivityStack.remove(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The activity leaves the stack here, or in onDestroy() when destroyed without finish().
        LocalApplication.sActivityStack.remove(this);
    }

    
    
    /** A notice with only a close button, which just closes it. */
    protected void showNotice(String title, String content) {
        // The instance is not kept and every callback is empty, so no button click does anything
        // beyond what SimpleDialog itself does; the submit label is empty and only the third
        // button visibility is VISIBLE.
        new SimpleDialog(this, title, content, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true, false) {
            @Override
            public void dialogcloseimageclick() {
            }

            @Override
            public void dialogcancelclick() {
            }

            @Override
            public void dialogignoreclick() {
            }

            @Override
            public void dialogsubmitclick() {
            }
        };
    }

    /**得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        
        // The inflated root is only a holder: its dialog_view child becomes the dialog content,
        // and the image and text inside it are set up before the dialog exists.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // Back presses cannot close it, so the caller has to dismiss the returned dialog itself.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        return loadingDialog;
        
    }
    
    /**
     * 发送请求 选择图片
     */
    public final void pictrueSelect(int viewId){
        imageViewId = viewId ;
        ContentValues values = new ContentValues();
        // The MediaStore row is created first so the camera writes the photo straight into it at
        // imageUri; the empty ContentValues leave name and type to the provider's defaults.
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // 拍照请求码
        startActivityForResult(intent, 16);
    }
    
    /**
     * 选择图片之后的裁剪
     */
    public final void pictrueCrop(Intent data){

        //在新建一个Intent来Call系统裁剪功能
        Intent intent2 = new Intent("com.android.camera.action.CROP");
        if (data != null && data.getData() != null) {
            // A result that carries a URI is cropped from that URI. A result without a URI falls
            // back to the capture target in imageUri.
            intent2.setDataAndType(data.getData(),"image/*");
        } else {
            intent2.setDataAndType(imageUri,"image/*");
        }
        // Requests a square 1:1 crop scaled to 120 by 120 pixels and written as PNG to cropUri;
        // with return-data false, the result intent carries no bitmap.
        intent2.putExtra("crop", "true");
        intent2.putExtra("aspectX", 1);
        intent2.putExtra("aspectY", 1);
        intent2.putExtra("outputX", 120);
        intent2.putExtra("outputY", 120);
        intent2.putExtra("scale",true);
        intent2.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent2.putExtra("return-data", false);
        intent2.putExtra("outputFormat", Bitmap.CompressFormat.PNG);
        intent2.putExtra("noFaceDetection",true);
        // The request code is the view id saved by pictrueSelect, so onActivityResult receives
        // that id back as requestCode.
        startActivityForResult(intent2, imageViewId);
    }
    
    /**
     * 加载裁剪图片
     */
    public final void doSelectPictrueSuccessResult(int viewId){
        // viewId must name a SimpleDraweeView in the current layout, or the cast throws.
        SimpleDraweeView imageView = (SimpleDraweeView) findViewById(viewId);

        Uri uri = imageUri;
        //对加载后的图片做压缩处理
        BasePostprocessor redMeshPostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "redMeshPostprocessor";
            }
            @Override
            public void process(Bitmap bitmap) {
                ImageUtil.comp(bitmap);
            }
        };
        //重新定义图片大小
        int width = 350;
        int height = 250;
        // Asks Fresco to decode near 350 by 250 pixels rather than at full camera resolution.
        ResizeOptions resizeOptions = new ResizeOptions(width,height);
        // 根据传入的uri生成imageRequest
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(resizeOptions)
                .setPostprocessor(redMeshPostprocessor)
                .setProgressiveRenderingEnabled(true)
                .build();

        // Passing the view's old controller lets Fresco reuse it rather than build a fresh one.
        PipelineDraweeController draweeController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(imageRequest).build();

        // The hierarchy is replaced on every call: no fade, fit-centre scaling, and a progress bar
        // while the progressive image loads. The controller is attached after it.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(0)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable()).build();

        imageView.setHierarchy(hierarchy);
        imageView.setController(draweeController);
    }

    /**
     * 直接保存到图库
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {

        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "Maoyt");
        // mkdir creates only the last directory level and its result is not checked; if the
        // directory is missing, the stream below throws and the method returns null.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name carries the current time in milliseconds, for example MaoytPhoto-<millis>.jpg.
        String fileName = "MaoytPhoto-" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The bitmap is first passed through ImageUtil.comp, and the result is written as JPEG
            // at quality 100.
            ImageUtil.comp(bmp).compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write ends the method with null before anything touches MediaStore.
            return null;
        }

        // 其次把文件插入到系统图库
        String url = "";
        try {
            // insertImage copies the file into MediaStore and returns the content URI string of
            // that row.
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            context.getContentResolver().delete(Uri.parse(url), null, null);
            int slash = url.lastIndexOf('/') + 1;
            int id = Integer.valueOf(url.substring(slash)) + 1;
            url = url.substring(0, slash) + id;
        } catch (FileNotFoundException e) {
            // If insertImage throws, url stays the empty string, and that is what is returned.
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
        // The result is null when writing fails, the empty string when the MediaStore copy throws,
        // and otherwise the URI string built above.
        return url;
    }
    public static TMessageDao getTMessageDao() {
        // Throws NullPointerException if daoSession was never assigned.
        return daoSession.getTMessageDao();
    }

    /**
     *  mainPage 插入离线消息
     *  @params seller 当前登录帐号
     *  @params buyer  告诉服务器消息来源
     *  @params imContent 消息内容
     *  @params receiveTime 收到消息的时间
     *  @params offlineNum 未读消息
     *  @params buyerInfo 买家信息
     */
    public static void mainPageInsertOffLineMessage(String seller, String buyer, String imContent, String receiveTime, int offlineNum, String buyerInfo){
        // Stores one received message (TYPE 0) marked offline with ISUNREAD 0, the value the count
        // queries treat as unread, together with the offline count.
        TMessage tMessage = new TMessage();
        // CREATE_TIME uses yyyyMMdd HH:mm:ss, which sorts as text in time order, so ordering by
        // CREATE__TIME follows time; every insert method uses the same format.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);//设置日期格式
        String createTime = df.format(new Date());// 新建时间

        tMessage.setSELLER(seller);
        tMessage.setBUYER(buyer);
        tMessage.setTYPE(0);
        tMessage.setIM_CONTENT(imContent);
        tMessage.setRECEIVE_TIME(receiveTime);
        tMessage.setISOFFLINE(1);
        tMessage.setISUNREAD(0);
        tMessage.setOFFLINE_NUM(offlineNum);
        tMessage.setCREATE_TIME(createTime);
        // buyerInfo is optional: null or empty skips parsing and leaves the buyer and product
        // fields unset.
        if (buyerInfo != null && !"".equals(buyerInfo)){
            try {
                // Malformed JSON is only logged, and the message is still inserted with whatever
                // fields were set before the exception.
                final JSONObject receiveJson = new JSONObject(buyerInfo);
                if (receiveJson.has("device")) {
                    tMessage.setBUYER_USEDEVICE(receiveJson.getString("device"));
                }
                if (receiveJson.has("pid")) {
                    tMessage.setPRODUCT_ID(receiveJson.getString("pid"));
                }
                if (receiveJson.has("pname")) {
                    tMessage.setPRODUCT_NAME(receiveJson.getString("pname"));
                }
                if (receiveJson.has("purl")) {
                    tMessage.setPRODUCT_H5_URL(receiveJson.getString("purl"));
                }
                if (receiveJson.has("picurl")) {
                    tMessage.setPRODUCT_PIC_URL(receiveJson.getString("picurl"));
                }
                if (receiveJson.has("bemail")) {
                    tMessage.setBUYER_EMAIL(receiveJson.getString("bemail"));
                }
                if (receiveJson.has("bcompany")) {
                    tMessage.setBUYER_COMPANY(receiveJson.getString("bcompany"));
                }
                if (receiveJson.has("bcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("bcountry"));
                }
                if (receiveJson.has("name")) {
                    tMessage.setBUYER_NAME(receiveJson.getString("name"));
                }

                // ballcountry is read after bcountry, so when both keys are present, ballcountry
                // wins for BUYER_COUNTRY.
                if (receiveJson.has("ballcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("ballcountry"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getTMessageDao().insert(tMessage);
    }

    /**
     *  mainPage 插入在线消息
     */
    public static void mainPageInsertOnLineMessage(String seller, String buyer, String imContent, String receiveTime, String buyerInfo){
        // Same as the offline insert except ISOFFLINE is 0 and OFFLINE_NUM is not set; the row
        // still starts unread with ISUNREAD 0.
        TMessage tMessage = new TMessage();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);//设置日期格式
        String createTime = df.format(new Date());// new Date()为获取当前系统时间

        tMessage.setSELLER(seller);
        tMessage.setBUYER(buyer);
        tMessage.setTYPE(0);
        tMessage.setIM_CONTENT(imContent);
        tMessage.setRECEIVE_TIME(receiveTime);
        tMessage.setISOFFLINE(0);
        tMessage.setISUNREAD(0);
        tMessage.setCREATE_TIME(createTime);
        if (buyerInfo != null && !"".equals(buyerInfo)){
            try {
                final JSONObject receiveJson = new JSONObject(buyerInfo);
                if (receiveJson.has("device")) {
                    tMessage.setBUYER_USEDEVICE(receiveJson.getString("device"));
                }
                if (receiveJson.has("pid")) {
                    tMessage.setPRODUCT_ID(receiveJson.getString("pid"));
                }
                if (receiveJson.has("pname")) {
                    tMessage.setPRODUCT_NAME(receiveJson.getString("pname"));
                }
                if (receiveJson.has("purl")) {
                    tMessage.setPRODUCT_H5_URL(receiveJson.getString("purl"));
                }
                if (receiveJson.has("picurl")) {
                    tMessage.setPRODUCT_PIC_URL(receiveJson.getString("picurl"));
                }
                if (receiveJson.has("bemail")) {
                    tMessage.setBUYER_EMAIL(receiveJson.getString("bemail"));
                }
                if (receiveJson.has("bcompany")) {
                    tMessage.setBUYER_COMPANY(receiveJson.getString("bcompany"));
                }
                if (receiveJson.has("bcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("bcountry"));
                }
                if (receiveJson.has("name")) {
                    tMessage.setBUYER_NAME(receiveJson.getString("name"));
                }

                if (receiveJson.has("ballcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("ballcountry"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getTMessageDao().insert(tMessage);
    }

    /**
     *  imPage 插入在线消息
     */
    public static void imPageInsertOnLineMessage(String seller, String buyer, String imContent, String receiveTime, String buyerInfo){
        // Unlike the main-page insert, the received row is stored with ISUNREAD 1, so it never
        // adds to the unread counts.
        TMessage tMessage = new TMessage();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);//设置日期格式
        String createTime = df.format(new Date());// new Date()为获取当前系统时间

        tMessage.setSELLER(seller);
        tMessage.setBUYER(buyer);
        tMessage.setTYPE(0);
        tMessage.setIM_CONTENT(imContent);
        tMessage.setRECEIVE_TIME(receiveTime);
        tMessage.setISOFFLINE(0);
        tMessage.setISUNREAD(1);
        tMessage.setCREATE_TIME(createTime);
        if (buyerInfo != null && !"".equals(buyerInfo)){
            try {
                final JSONObject receiveJson = new JSONObject(buyerInfo);
                if (receiveJson.has("device")) {
                    tMessage.setBUYER_USEDEVICE(receiveJson.getString("device"));
                }
                if (receiveJson.has("pid")) {
                    tMessage.setPRODUCT_ID(receiveJson.getString("pid"));
                }
                if (receiveJson.has("pname")) {
                    tMessage.setPRODUCT_NAME(receiveJson.getString("pname"));
                }
                if (receiveJson.has("purl")) {
                    tMessage.setPRODUCT_H5_URL(receiveJson.getString("purl"));
                }
                if (receiveJson.has("picurl")) {
                    tMessage.setPRODUCT_PIC_URL(receiveJson.getString("picurl"));
                }
                if (receiveJson.has("bemail")) {
                    tMessage.setBUYER_EMAIL(receiveJson.getString("bemail"));
                }
                if (receiveJson.has("bcompany")) {
                    tMessage.setBUYER_COMPANY(receiveJson.getString("bcompany"));
                }
                if (receiveJson.has("bcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("bcountry"));
                }
                if (receiveJson.has("name")) {
                    tMessage.setBUYER_NAME(receiveJson.getString("name"));
                }

                if (receiveJson.has("ballcountry")) {
                    tMessage.setBUYER_COUNTRY(receiveJson.getString("ballcountry"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getTMessageDao().insert(tMessage);
    }

    /**
     *  imPage 插入发送消息
     */
    public static void imPageInsertSendMessage(String seller, String buyer, String imContent, String sendTime){
        // Outgoing messages are TYPE 1 and carry SEND_TIME instead of RECEIVE_TIME. The TYPE 0
        // filters leave them out of the buyer lists, and ISUNREAD 1 keeps them out of the counts.
        TMessage tMessage = new TMessage();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);//设置日期格式
        String createTime = df.format(new Date());// new Date()为获取当前系统时间

        tMessage.setSELLER(seller);
        tMessage.setBUYER(buyer);
        tMessage.setTYPE(1);
        tMessage.setIM_CONTENT(imContent);
        tMessage.setSEND_TIME(sendTime);
        tMessage.setISOFFLINE(0);
        tMessage.setISUNREAD(1);
        tMessage.setCREATE_TIME(createTime);
        getTMessageDao().insert(tMessage);
    }

    /**
     *  imPage 通过buyerId查询chatSession
     *  @params buyer  告诉服务器消息来源
     *  @params seller 当前登录帐号
     */
    public static ArrayList <TMessage> imPageQueryMessageByBuyer(String buyer, String seller){
        // Turns on greenDAO's global SQL and value logging; these static flags stay on for every
        // later query in the process.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        // Returns every message of one buyer and seller pair, oldest first by CREATE_TIME text.
        // The cast assumes greenDAO's list is an ArrayList.
        ArrayList <TMessage> messageList = (ArrayList) getTMessageDao().queryBuilder().where(
                TMessageDao.Properties.BUYER.eq(buyer),
                TMessageDao.Properties.SELLER.eq(seller)
        ).orderAsc(TMessageDao.Properties.CREATE_TIME).build().list();
        return messageList;
    }

    /**  mainPage 查询消息列表
     *   @params seller 当前账号
     *   @return messageList 返回对象list
     */
    public static ArrayList <TMessage> mainPageQueryBuyersInfo(String seller){
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        // Groups received messages by buyer so each buyer appears once, newest first by
        // CREATE__TIME, the column name used for CREATE_TIME in the raw SQL.
        List<TMessage> messageList = getTMessageDao().queryRawCreate("where seller = ? and type = 0 group by buyer order by CREATE__TIME desc", seller).list();
        ArrayList <TMessage> messageArrayList = new ArrayList<>();
        for (int i = 0; i < messageList.size(); i ++){
            TMessage message = messageList.get(i);
            // One count query runs per buyer, so N buyers cost N+1 queries. It counts that buyer's
            // rows with ISUNREAD 0; for example, three unread out of ten gives UNREADCOUNT 3.
            message.setUNREADCOUNT((int) getTMessageDao().queryBuilder().where(
                    TMessageDao.Properties.SELLER.eq(seller),
                    TMessageDao.Properties.BUYER.eq(message.getBUYER()),
                    TMessageDao.Properties.ISUNREAD.eq(0)
            ).buildCount().count());
            messageArrayList.add(message);
        }
        return messageArrayList;
    }

    /**
     *  删除该用户所有聊天
     */
    public static void deleteBuyerRecord(String seller, String buyer){
        // Argument order differs: this method takes seller first, but imPageQueryMessageByBuyer
        // takes buyer first.
        ArrayList <TMessage> messageList = imPageQueryMessageByBuyer(buyer, seller);
        for (int i = 0; i < messageList.size(); i ++){
            TMessage singleMessage = messageList.get(i);
            // Each message is deleted by its own call, one statement per row.
            getTMessageDao().delete(singleMessage);
        }
    }

    /**
     *  修改该用户所有聊天消息的状态
     */
    public static void UpdateIsReadMethod(String buyer, String seller){
        ArrayList <TMessage> messageList = imPageQueryMessageByBuyer(buyer, seller);
        for (int i = 0; i < messageList.size(); i ++){
            TMessage singleMessage = messageList.get(i);
            // Setting ISUNREAD to 1 takes every message of the pair out of the unread counts, with
            // one update per row.
            singleMessage.setISUNREAD(1);
            getTMessageDao().update(singleMessage);
        }
    }

    /**  搜索当前账号符合关键字的买家
     *   @params seller 当前账号
     *   @params keyWord 关键字
     *   return messageArrayList 符合搜索结果的list
     */
    public static ArrayList <TMessage> queryAvgue(String seller, String keyWord){
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        // The keyword is wrapped in % for a substring LIKE match on the buyer email, so abc
        // becomes %abc%, and % or _ inside the keyword act as wildcards. Unlike the main list,
        // this result has no ordering.
        List <TMessage> messageList = getTMessageDao().queryRawCreate("where seller = ? and type = 0 and BUYER__EMAIL like ? group by buyer", seller, "%" + keyWord + "%").list();
        ArrayList <TMessage> messageArrayList = new ArrayList<>();
        for (int i = 0; i < messageList.size(); i ++){
            TMessage message = messageList.get(i);
            // Unread count per buyer, computed the same way as in mainPageQueryBuyersInfo.
            message.setUNREADCOUNT((int) getTMessageDao().queryBuilder().where(
                    TMessageDao.Properties.SELLER.eq(seller),
                    TMessageDao.Properties.BUYER.eq(message.getBUYER()),
                    TMessageDao.Properties.ISUNREAD.eq(0)
            ).buildCount().count());
            messageArrayList.add(message);
        }
        return messageArrayList;
    }

    /**  返回当前账号未读消息的总数
     *   @params seller 当前账号
     *   return totalNum 返回总数
     */
    public static int queryTotalNum(String seller){
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        int totalNum = 0;
        ArrayList <TMessage> messageArrayList = new ArrayList<>();
        // Counts messages, not buyers: a buyer with four unread rows adds 4.
        totalNum = (int) getTMessageDao().queryBuilder().where(
                TMessageDao.Properties.SELLER.eq(seller),
                TMessageDao.Properties.ISUNREAD.eq(0)
        ).buildCount().count();
        return totalNum;
    }

    /**  返回当前账号未读消息的买家总数
     *   @params seller 当前账号
     *   return totalBuyerNum 返回总数
     */
    public static int queryBuyerTotalNum(String seller){
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        int totalBuyerNum = 0;
        ArrayList <TMessage> messageArrayList = new ArrayList<>();
        // Grouping by buyer gives one row for each buyer with any unread message, so the list size
        // is the buyer count; two buyers with 4 and 1 unread give 2.
        List<TMessage> messageList = getTMessageDao().queryRawCreate("where seller = ? and ISUNREAD = 0 group by buyer", seller).list();
        totalBuyerNum = messageList.size();
        return totalBuyerNum;
    }

    /**  聊天页每次获取10条聊天记录
     *   @params buyer 买家id
     *   @params seller 当前账号
     *   @params limitNum 现在的偏移页
     */
    public static ArrayList <TMessage> queryBuyerMessageByPage(String buyer, String seller, int limitNum){
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        ArrayList <TMessage> messageList = new ArrayList<>();
        // Pages hold ten rows in ascending CREATE__TIME order, and limitNum is the page index: 0
        // gives rows 0 to 9, and 2 gives rows 20 to 29. The offset is joined into the SQL as an
        // int, so only seller and buyer are bound parameters.
        List<TMessage> messageArrayList = getTMessageDao().queryRawCreate("where seller = ? and buyer = ? order by CREATE__TIME limit 10 offset " + limitNum * 10, seller, buyer).list();
        messageList = (ArrayList <TMessage>) messageArrayList;
        return messageList;
    }

    @Override
    public void onBackPressed() {

        // When this is the only tracked activity and it is not MainActivity, MainActivity is
        // started before the default back handling finishes this one, so leaving the last screen
        // lands on the main screen.
        if (LocalApplication.sActivityStack.size() == 1){
            // Only the simple class name is compared, so any class named MainActivity matches,
            // whatever its package.
            if (!this.getClass().getSimpleName().equals("MainActivity")){
                Intent intent = new Intent(ParentActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }

        super.onBackPressed();
    }
}
