/*
 * Shows one picture, taken by the camera, chosen locally or passed in as a URI, and lets the user
 * save it to the gallery, upload it, or open the description screen. onCreate reads the intent
 * extras to choose a mode string in flag and which buttons are visible. For local URIs it also
 * decodes the full bitmap into bm, while Fresco shows a scaled preview. The save and upload
 * handlers both work on bm and recycle it afterwards, so each succeeds only once per loaded
 * picture. A successful upload records the saved gallery location or the source URL as a true flag
 * in the "pictrue" preferences; onActivityResult fills bm after the camera or crop returns, and
 * onDestroy drops pending uploads.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.ImageUtil;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片编辑（文字描述，裁剪）、照片保存、上传等
 */
public class PhotoAndPictureActivity extends ParentActivity {
    /**
     * Picture data passed in under "PICTUREOBJ" and forwarded unchanged to the description screen;
     * it stays null when the extra is absent.
     */
    private Bundle bundleobj;

    /**
     * Volley queue owned by this screen; the upload request is added here and onDestroy cancels
     * everything in it.
     */
    private RequestQueue queue;
    /**
     * Full-size bitmap to save or upload, separate from the scaled Fresco preview. It is null
     * until a local URI or a camera or crop result is decoded, and is set back to null after a
     * save or a successful upload.
     */
    private Bitmap bm;
    /**
     * Store of handled pictures: each key written is a URI string and each value is true.
     */
    private SharedPreferences preferences;
    /**
     * Mode taken from the intent extras, which the upload success path branches on. A value it
     * does not test, such as "WEBFLAG", skips both the gallery save and the preferences record.
     */
    private String flag ;
    /**
     * Source picture URI from the "url" extra; it is recorded in preferences after a successful
     * upload in "MAOYTFLAG" mode.
     */
    private String url;
    private static final String SHAREDPREFERENCES_NAME = "pictrue";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_and_picture);
        //记录已上传图片的本地存储文件("pictrue")
        preferences=getSharedPreferences(SHAREDPREFERENCES_NAME,Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(this);

        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        //返回
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through back always reports RESULT_CANCELED, even after a save or
                // upload.
                setResult(Activity.RESULT_CANCELED);
                finish();
                if (bm != null) {
                    bm.recycle();
                }
            }
        });
        final Button cancel = (Button) findViewById(R.id.cancel);
        final Button save = (Button) findViewById(R.id.save);
        final Button picdesc = (Button) findViewById(R.id.picdesc);
        final Button upload = (Button) findViewById(R.id.upload);

        final SimpleDraweeView imagetest = (SimpleDraweeView) findViewById(R.id.imagetest);

        Intent intent = this.getIntent();
        //取图片信息，为照片添加文字描述信息时需要知道图片信息
        if (intent.getBundleExtra("PICTUREOBJ") != null){
            bundleobj = intent.getBundleExtra("PICTUREOBJ");
        }
        //跳转到照片文字描述页面
        picdesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This new Intent shadows the one read in onCreate; only bundleobj is carried
                // over.
                Intent intent = new Intent(PhotoAndPictureActivity.this,PictureDescActivity.class);
                intent.putExtra("PICTUREOBJ",bundleobj);
                startActivity(intent);

                // Overwrites the mode, so an upload after returning from the description screen
                // saves nothing to the gallery and records nothing in preferences.
                flag = "WEBFLAG";
            }
        });
        //本地拍摄保存
        if(intent.getStringExtra("PHOTOFLAG") != null && !"".equals(intent.getStringExtra("PHOTOFLAG"))){
            save.setVisibility(View.VISIBLE);
            picdesc.setVisibility(View.GONE);
            upload.setVisibility(View.VISIBLE);
            //拍照/选择图片
            pictrueSelect(16);
            flag = "PHOTOFLAG";
        }
        //本地照片保存
        if (intent.getStringExtra("LOCALPICTRUEFLAG") != null && !"".equals(intent.getStringExtra("LOCALPICTRUEFLAG"))){
            picdesc.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
            upload.setVisibility(View.VISIBLE);
            flag = "LOCALPICTRUEFLAG";
        }
        //远程保存
        if (intent.getStringExtra("MAOYTFLAG") != null && !"".equals(intent.getStringExtra("MAOYTFLAG"))){
            picdesc.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            upload.setVisibility(View.VISIBLE);
            flag = "MAOYTFLAG";
        }

        // Without a url the preview gets a tap-to-retry controller with no image request, and bm
        // can only come from onActivityResult.
        if (intent.getStringExtra("url")!=null && !"".equals(intent.getStringExtra("url"))) 
        {
            //非网络地址时从本地读取bitmap
            url = intent.getStringExtra("url");
            // URLs containing "HTTP" or "http", or the upload host, are only shown through Fresco
            // and leave bm null, so save and upload show the no-photo dialog unless a later
            // activity result fills bm.
            if (!(url.contains("HTTP") || url.contains("http") ||url.contains("upload.forum.example"))) {
                try {
                    // A failed decode is only logged, leaving bm null.
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(intent.getStringExtra("url")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Uri uri = Uri.parse(url);
            //图片后处理器
            Postprocessor redMeshPostprocessor = new BasePostprocessor() {
                @Override
                public String getName() {
                    return "redMeshPostprocessor";
                }

                @Override
                public void process(Bitmap bitmap) {
                    ImageUtil.comp(bitmap);//压缩
                }
            };
            //设置缩放大小
            //最终Image Request
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(280, 200))    //对像素进行缩放
                    .setPostprocessor(redMeshPostprocessor)
                    .setProgressiveRenderingEnabled(true)    //渐进加载
                    .build();
            // Passing the old controller lets Fresco reuse it instead of allocating a new one.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(imagetest.getController())
                    .setImageRequest(request)
                    .build();
            GenericDraweeHierarchy draweeHierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(0)// 设置图片的渐变时间为0
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)// 设置图片缩放方式为居中
                    .setProgressBarImage(new ProgressBarDrawable()) //设置加载时的进度条
                    .build();
            imagetest.setHierarchy(draweeHierarchy);
            imagetest.setController(controller);

        }else{	//没有传入url
            AbstractDraweeController controller = Fresco.
                    newDraweeControllerBuilder().
                    setTapToRetryEnabled(true)
                    .setOldController(imagetest.getController())
                    .build();
            GenericDraweeHierarchy draweeHierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(0)// 设置图片的渐变时间为0
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)// 设置图片缩放方式为居中
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            imagetest.setHierarchy(draweeHierarchy);
            imagetest.setController(controller);

        }
        // Mirrors the back button: a cancelled result, then bm is recycled.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                if (bm != null) {
                    bm.recycle();
                }
            }
        });

        //保存照片到本地相册
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the pressed button and greys the other; the upload handler swaps the
                // same two colors.
                save.setTextColor(getResources().getColor(R.color.mainlinecolor));
                upload.setTextColor(getResources().getColor(R.color.textgray));
                //最终保存到相册的图片
                if (bm != null) {
                    //保存相册之前对图片进行压缩
                    bm = ImageUtil.comp(bm);
                    //图片保存到本地相册
                    saveImageToGallery(PhotoAndPictureActivity.this,bm);
                    new SimpleDialog(PhotoAndPictureActivity.this,"保存成功","保存至本地相册成功","",
                            "关闭",TextView.GONE,TextView.GONE,0,true,false){
                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogcancelclick() {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcloseimageclick() {

                        }
                    };

                    // bm is recycled and cleared once it is saved. The activity stays open until
                    // the dialog's close button finishes it.
                    if (bm != null) {
                        bm.recycle();
                        bm = null;
                    }
                } else {
                   // Also reached on a second press, because a successful save nulls bm.
                   new SimpleDialog(PhotoAndPictureActivity.this,"提示","无照片，请重新拍照保存","",
                            "关闭",TextView.GONE,TextView.GONE,0,true,false){
                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogcancelclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcloseimageclick() {

                        }
                    };
                }
            }
        });

        //图片上传
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload.setTextColor(getResources().getColor(R.color.mainlinecolor));
                save.setTextColor(getResources().getColor(R.color.textgray));
                // Same guard as save, so after a save or a successful upload this shows the
                // no-photo dialog.
                if(bm !=null){
                    // Both listeners capture this dialog, and each path through them dismisses it
                    // before showing a result.
                    final Dialog pd = createLoadingDialog(PhotoAndPictureActivity.this,"");
                    // Dismissing the loading dialog does not remove the request from the queue.
                    // The response listener may still run afterwards, until onDestroy cancels it.
                    pd.setCanceledOnTouchOutside(true);
                    pd.show();

                    Response.Listener<String> listener = new Response.Listener<String>(){
                        @Override
                        public void onResponse(String s) {
                            // Set only on the result == 0 path, so a non-zero result, a missing
                            // key and a JSON parse error all lead to the single failure notice
                            // below.
                            boolean uploaded = false;
                            try {
                                JSONObject json = new JSONObject(s);
                                // Any other result, or a body that is not JSON, ends the wait
                                // below with the error listener's notice.
                                if (json.has("result") && json.getInt("result") == 0){
                                    uploaded = true;
                                    pd.dismiss();
                                    //本地照片
                                    if ("LOCALPICTRUEFLAG".equals(flag)){
                                        //上传之后保存相册
                                        bm = ImageUtil.comp(bm);
                                        String imgUrl = saveImageToGallery(PhotoAndPictureActivity.this,bm);
                                        new SimpleDialog(PhotoAndPictureActivity.this,"保存成功","保存至本地相册成功","",
                                                "关闭",TextView.GONE,TextView.GONE,0,true,false){
                                            @Override
                                            public void dialogsubmitclick() {

                                            }

                                            @Override
                                            public void dialogcancelclick() {

                                            }

                                            @Override
                                            public void dialogignoreclick() {

                                            }

                                            @Override
                                            public void dialogcloseimageclick() {

                                            }
                                        };
                                        // The key is the gallery location returned by the save,
                                        // not the source URL; nothing is recorded when the save
                                        // returns null.
                                        SharedPreferences.Editor ed = preferences.edit();
                                        if (imgUrl != null){
                                            ed.putBoolean(Uri.parse(imgUrl).toString(),true);
                                            ed.apply();
                                        }
                                    }
                                    //拍摄的照片
                                    if ("PHOTOFLAG".equals(flag)){
                                        String imgUrl = saveImageToGallery(PhotoAndPictureActivity.this,bm);
                                        new SimpleDialog(PhotoAndPictureActivity.this,"保存成功","保存至本地相册成功","",
                                                "关闭",TextView.GONE,TextView.GONE,0,true,false){
                                            @Override
                                            public void dialogsubmitclick() {

                                            }

                                            @Override
                                            public void dialogcancelclick() {

                                            }

                                            @Override
                                            public void dialogignoreclick() {

                                            }

                                            @Override
                                            public void dialogcloseimageclick() {

                                            }
                                        };
                                        SharedPreferences.Editor ed = preferences.edit();
                                        if (imgUrl != null){
                                            ed.putBoolean(Uri.parse(imgUrl).toString(),true);
                                            ed.apply();
                                        }
                                    }
                                    // Remote pictures are not saved to the gallery; only their
                                    // source URL is recorded.
                                    if ("MAOYTFLAG".equals(flag)){
                                        SharedPreferences.Editor ed = preferences.edit();
                                        if (url!=null){
                                            ed.putBoolean(Uri.parse(url).toString(),true);
                                            ed.apply();
                                        }

                                    }

                                    // bm is recycled and cleared here before the success dialog
                                    // appears.
                                    if (bm != null) {
                                        bm.recycle();
                                        bm = null;
                                    }

                                    // In local and photo modes this dialog follows the save dialog
                                    // shown above; its submit and cancel callbacks both end the
                                    // screen with RESULT_CANCELED.
                                    new SimpleDialog(PhotoAndPictureActivity.this,"上传成功","上传成功","",
                                            "关闭",TextView.GONE,TextView.GONE,0,true,false){
                                        @Override
                                        public void dialogsubmitclick() {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }

                                        @Override
                                        public void dialogcancelclick() {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }

                                        @Override
                                        public void dialogignoreclick() {

                                        }

                                        @Override
                                        public void dialogcloseimageclick() {

                                        }
                                    };
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!uploaded) {
                                pd.dismiss();
                                showNotice("提示","上传失败,请重新上传");
                            }

                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Network and server errors arrive here and get the same notice as a
                            // rejected response.
                            pd.dismiss();
                            showNotice("提示","上传失败,请重新上传");
                        }
                    };

                    // The server address is fixed here, and the response body reaches listener as
                    // a string.
                    MultipartRequest request = new MultipartRequest("https://upload.forum.example/index.php?r=app/uploadpicture",listener,errorListener);
                    MultipartEntity entity = request.getMultiPartEntity();
                    // The token is read from the application cache each time an upload is built.
                    entity.addStringPart("token", LocalApplication.cache.getAsString(USERTOKEN));
                    // Bitmap2Bytes runs before any recycle, so the uploaded bytes are fixed when
                    // the request is built. The random UUID suffix gives each upload a distinct
                    // file name.
                    entity.addBinaryPart("Filedata","image/png",Bitmap2Bytes(bm),"MaoytPhonePictrue"+ UUID.randomUUID());
                    queue.add(request);
                }else {
                    new SimpleDialog(PhotoAndPictureActivity.this,"提示","无照片，请重新拍照上传","",
                            "关闭",TextView.GONE,TextView.GONE,0,true,false){
                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogcancelclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcloseimageclick() {

                        }
                    };
                }
            }
        });
    }

    //bitmap转byte数组
    public byte[] Bitmap2Bytes(Bitmap bm) {
         // This reassigns only the parameter, which shadows the field, so the field bm keeps its
         // uncompressed bitmap and only the returned bytes come from the compressed copy.
         bm = ImageUtil.comp(bm);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the output matches the
        // "image/png" type set on the upload part.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
    /** An upload still pending when the screen goes is cancelled, so no answer reaches it. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter accepts every request, so all queued and in-flight requests in this queue are
        // cancelled.
        queue.cancelAll(request -> true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both cases decode imageUri, a field declared outside this file, into bm.
        switch (requestCode){
            case 16:
                     if (resultCode == Activity.RESULT_OK){
                         // This runs before the decode below, so it cannot see the bitmap from
                         // this result.
                         doSelectPictrueSuccessResult(R.id.imagetest);
                    try {
                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }else if (resultCode == Activity.RESULT_CANCELED){
                    //取消拍照时删除imageUri对应的图片
                    getContentResolver().delete(imageUri,null,null);

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

                 // The bitmap is read before pictrueCrop runs with the returned intent; a null
                 // imageUri leaves bm unchanged.
                 case 9:
                     if(resultCode == Activity.RESULT_OK){
                         try {
                             if(imageUri != null){
                                 bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                             }
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                         pictrueCrop(data);
                     }
                     break;
        }

    }


}
