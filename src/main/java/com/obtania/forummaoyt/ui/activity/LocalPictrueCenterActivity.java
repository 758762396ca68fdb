/*
 * Lets the user browse the device's JPEG images by album folder in a grid, check some of them, and
 * either save them to the gallery or upload one to the server. onCreate reads album names from
 * MediaStore to build the spinner entries. Each spinner selection refills the shared list of image
 * URIs, which GridViewAdapter renders with Fresco, and puts a take-photo tile at position 0.
 * Checked items are kept in map, keyed by grid position; the checkbox listeners write it and the
 * save and upload submit buttons read it. The save and upload buttons put the screen into
 * selection mode through checkboxOnOff, and a cancelled preview or photo screen changes the
 * spinner selection so that the grid reloads.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.ImageUtil;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The onCreate listeners and the inner GridViewAdapter share the fields below, so any change to
 * list, map or checkboxOnOff is followed by notifyDataSetChanged before the grid shows it.
 */
public class LocalPictrueCenterActivity extends ParentActivity {

    private LinearLayout originalbar;
    private LinearLayout savelayout;
    private Button savecancelbutton;
    private Button savesubmitbutton;
    private Button save;
    private Button upload;
    private RequestQueue queue;
    private SharedPreferences preferences;
    /**
     * Name of the preference file where each gallery path written after an upload is stored as a
     * key with the value true.
     */
    private static final String SHAREDPREFERENCES_NAME = "pictrue";
    /**
     * Name of the preference file holding the LOCALPICTURE flag; this file only ever writes false
     * to it, in the folder selections, and reads it after a successful upload.
     */
    private static final String SHAREDPREFERENCES_NAME0 = "localpic";
    private SharedPreferences preferences0;
    /**
     * Maps the grid positions of checked images to true; unchecking removes the key rather than
     * storing false, so map.size() is the number of checked items.
     */
    private HashMap<Integer, Boolean> map = new HashMap<>();
    private GridViewAdapter gridViewAdapter;
    /**
     * Image URIs shown in the grid; every refill puts the take-photo tile at index 0, so real
     * images start at position 1.
     */
    private ArrayList<Uri> list = new ArrayList<>();
    /**
     * Holds View.VISIBLE (value 0) in selection mode or View.GONE otherwise; it is used directly
     * as the checkbox visibility and compared with 0 to test for selection mode.
     */
    private int checkboxOnOff = View.GONE;
    private LinearLayout uploadlayout;
    private Button uploadcancelbutton;
    private Button uploadsubmitbutton;
    private Spinner spinner;
    /**
     * Spinner entries: "所有图片" first, then one entry per album, with the app's own "Maoyt" album
     * shown as "本地相册".
     */
    private ArrayList<String> packagelist = new ArrayList<>();
    //当前默认显示的文件夹在spinner中的id
    private int cameranum;
    /**
     * Set by the upload click and the save loop. The upload response callback keeps its own
     * reference, so reassigning this field does not change what that callback saves.
     */
    private Bitmap bm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_pictrue_center);

        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        originalbar = (LinearLayout) findViewById(R.id.originalbar);
        savelayout = (LinearLayout) findViewById(R.id.savelayout);
        uploadlayout = (LinearLayout) findViewById(R.id.uploadlayout);

        // At start only originalbar shows; the save or upload bar replaces it once the user picks
        // a mode.
        savelayout.setVisibility(View.GONE);
        uploadlayout.setVisibility(View.GONE);

        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);

        // One request queue, reused for every upload from this screen.
        queue = Volley.newRequestQueue( this );
        //返回：选择状态下退出选择，否则关闭页面
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 equals View.VISIBLE, so this checks for selection mode; setting GONE hides the
                // checkboxes when the adapter rebinds its views.
                if (checkboxOnOff ==0){
                    checkboxOnOff = View.GONE;
                    originalbar.setVisibility(View.VISIBLE);
                    savelayout.setVisibility(View.GONE);
                    uploadlayout.setVisibility(View.GONE);
                    gridViewAdapter.notifyDataSetChanged();
                }else {
                    finish();
                }

            }
        });

        save = (Button) findViewById(R.id.save);
        //保存到本地
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Enters save mode: checkboxes become visible on the next rebind and the save bar
                // replaces the normal bar.
                checkboxOnOff = View.VISIBLE;
                originalbar.setVisibility(View.GONE);
                savelayout.setVisibility(View.VISIBLE);
                uploadlayout.setVisibility(View.GONE);
                gridViewAdapter.notifyDataSetChanged();

                //保存到本地按钮文字颜色
                save.setTextColor(getResources().getColor(R.color.mainlinecolor));
                upload.setTextColor(getResources().getColor(R.color.textblack));
            }
        });

        savecancelbutton = (Button) findViewById(R.id.savecancelbutton);
        savecancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存到本地选择框取消，选择状态取消
                map.clear();
                // Cancel clears every checked position; the rebind below then unchecks each
                // visible checkbox from the empty map.
                savecancelbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
                savesubmitbutton.setTextColor(getResources().getColor(R.color.textblack));
                gridViewAdapter.notifyDataSetChanged();
            }
        });

        savesubmitbutton = (Button) findViewById(R.id.savesubmitbutton);
        savesubmitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存到本地选择框

                savecancelbutton.setTextColor(getResources().getColor(R.color.textblack));
                savesubmitbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));

                // An empty map means nothing is checked, so only a prompt is shown.
                if (map.size() != 0){

                    int saved = 0;
                    // Each key is a grid position, so list.get(i) gives the checked image's URI in
                    // the folder now loaded; folder changes clear map because these positions
                    // would point at other images.
                    for (int i : map.keySet())
                        try {
                            // Loads the full-size bitmap from the content URI; an IOException
                            // skips this image, so it is not counted in saved.
                            bm = MediaStore.Images.Media.getBitmap(getContentResolver(), list.get(i));
                            saveImageToGallery(LocalPictrueCenterActivity.this,bm);
                            // Counts images that loaded without an exception, e.g. three checked
                            // with one failing to load gives a notice of 2.
                            saved++;
                            if (bm != null){
                                // Each bitmap is freed before the next one loads, so at most one
                                // full-size image is held at a time.
                                bm.recycle();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    showNotice("提示", "您已成功将"+saved+"张图片，保存至本地相册");
                }else {
                    showNotice("提示", "请先勾选图片再保存");
                }
            }
        });

        upload = (Button) findViewById(R.id.upload);
        //上传按钮
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Enters upload mode, the same way as save mode but showing the upload bar.
                checkboxOnOff = View.VISIBLE;
                originalbar.setVisibility(View.GONE);
                savelayout.setVisibility(View.GONE);
                uploadlayout.setVisibility(View.VISIBLE);
                gridViewAdapter.notifyDataSetChanged();


                //上传按钮文字颜色
                save.setTextColor(getResources().getColor(R.color.textblack));
                upload.setTextColor(getResources().getColor(R.color.mainlinecolor));

            }
        });

        uploadcancelbutton = (Button) findViewById(R.id.uploadcancelbutton);
        uploadcancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上传取消按钮
                map.clear();
                // Clears all checks and highlights cancel; the selection mode itself stays on
                // until back is pressed.
                uploadcancelbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
                uploadsubmitbutton.setTextColor(getResources().getColor(R.color.textblack));
                gridViewAdapter.notifyDataSetChanged();
            }
        });

        uploadsubmitbutton = (Button) findViewById(R.id.uploadsubmitbutton);
        uploadsubmitbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //上传按钮
                uploadcancelbutton.setTextColor(getResources().getColor(R.color.textblack));
                uploadsubmitbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));

                //选择上传框

                if (map.size() != 0){

                    // An upload sends one picture per request; with two or more checked only a
                    // notice is shown.
                    if (map.size() == 1){
                        for (int i : map.keySet())
                            try {
                                // The loop runs once, because the map has a single key at this
                                // point.
                                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), list.get(i));

                                if (bm != null){
                                    // The loading dialog is dismissed when any response or error
                                    // arrives, or when the user touches outside it, which
                                    // setCanceledOnTouchOutside allows.
                                    final Bitmap picked = bm;
                                    final Dialog pd = createLoadingDialog(LocalPictrueCenterActivity.this, "");
                                    pd.setCanceledOnTouchOutside(true);
                                    pd.show();

                                    //构造上传请求
                                    MultipartRequest request = new MultipartRequest(
                                            "https://upload.example/index.php?r=app/uploadpicture",
                                            new Response.Listener<String>() {

                                                @Override
                                                public void onResponse(String response) {
                                                    pd.dismiss();
                                                    try {
                                                        // A reply that is not valid JSON throws
                                                        // JSONException and ends in the failure notice
                                                        // below.
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        // A reply without "result", with a nonzero
                                                        // result, or with unparsable JSON shows a
                                                        // failure message.
                                                        if (jsonObject.has("result")){
                                                            int result = jsonObject.getInt("result");
                                                            // A result of 0 counts as success; any other number
                                                            // is treated as a failed upload.
                                                            if (result == 0){
                                                                pd.dismiss();
                                                                // The uploaded picture is also written to the
                                                                // gallery only when the selected folder is not the
                                                                // one labelled "本地相册".
                                                                if (! "本地相册".equals(spinner.getSelectedItem().toString())){

                                                                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);

                                                                    // This screen only writes false to the flag, so
                                                                    // within this file the else branch is the one taken.
                                                                    final Boolean b0 = preferences0.getBoolean("LOCALPICTURE",false);
                                                                    // saveImageToGallery runs before the flag is
                                                                    // checked, so the picture is written whatever the
                                                                    // flag holds; only the notice, the recorded path and
                                                                    // the compressed copy depend on it.
                                                                    String s = saveImageToGallery(LocalPictrueCenterActivity.this, picked);
                                                                    if (b0){
                                                                        //不能保存相册
                                                                    }else {
                                                                        //保存照片的优化
                                                                        Bitmap compBm =  ImageUtil.comp(picked);
                                                                        //保存至本地相册
                                                                        showNotice("保存成功", "保存至本地相册成功");
                                                                        //将保存成功的地址标记到本地文件中
                                                                        SharedPreferences.Editor editor = preferences.edit();
                                                                        if (s != null) {
                                                                            // The returned path string becomes the preference
                                                                            // key with the value true; a null path records
                                                                            // nothing.
                                                                            editor.putBoolean(Uri.parse(s).toString(), true);
                                                                            editor.apply();
                                                                        }
                                                                        //内存处理
                                                                        if (compBm != null){
                                                                            // The compressed copy is not used after it is made,
                                                                            // so it is recycled at once to free its memory.
                                                                            compBm.recycle();
                                                                        }
                                                                    }
                                                                }
                                                                // The success notice shows in every result-0 case,
                                                                // whether or not the gallery copy was made.
                                                                showNotice("上传成功", "上传成功");
                                                            } else {
                                                                showNotice("提示", "上传失败,请重新上传");
                                                            }

                                                        } else {
                                                            showNotice("提示", "上传失败,请重新上传");
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        showNotice("提示", "上传失败,请重新上传");
                                                    }
                                                }
                                            }, new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            pd.dismiss();
                                            showNotice("提示", "上传失败,请重新上传");
                                        }
                                    });

                                    //构造图片文件实体
                                    MultipartEntity multiPartEntity = request.getMultiPartEntity();
                                    //添加token
                                    multiPartEntity.addStringPart("token", LocalApplication.cache.getAsString(USERTOKEN));
                                    //添加图片文件
                                    multiPartEntity.addBinaryPart("Filedata", "image/png", Bitmap2Bytes(bm), "MaoytPhonePictrue" + UUID.randomUUID());

                                    // Volley sends the request on its own threads and delivers the
                                    // listener callbacks above on the main thread, where they
                                    // dismiss pd.
                                    queue.add(request);
                                }else {
                                    showNotice("提示", "无照片，请重新勾选上传");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failure to load the checked image ends here, so no dialog is
                                // shown and no request is queued.
                                showNotice("提示", "无照片，请重新勾选上传");
                            }
                    }else {
                        showNotice("提示", "只能勾选1张图片上传");
                    }
                }else {
                    showNotice("提示", "请先勾选图片再上传");
                }
            }
        });


        //添加拍照按钮
        Uri parse1 = Uri.parse("res://com.obtania.maoyt/2131230997");
        // The take-photo tile goes in first; the adapter treats position 0 as the photo-capture
        // button instead of an image.
        list.add(parse1);
        final PullToRefreshGridView gridView = (PullToRefreshGridView) findViewById(R.id.gridview);
        // Pull-to-refresh is turned off; the grid is reloaded through the spinner instead.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);

        // This first query, JPEG rows newest first, only gathers album names; the grid's list is
        // filled later by the spinner callback.
        Cursor query = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                MediaStore.Images.ImageColumns.MIME_TYPE + "=?",
                new String[]{"image/jpeg"}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

        //将包名字加入ArrayList packagelist
        ArrayList<String> list3 = new ArrayList<>();
        // Seeding "Maoyt" makes the app's album appear in the spinner whenever the query returns a
        // cursor, even if it holds no JPEG.
        list3.add("Maoyt");
        if (query != null) {
            query.moveToFirst();
            // moveToNext past the last row leaves the position equal to the count, which ends the
            // loop; an empty cursor starts with position equal to count 0, so the loop is skipped.
            while (query.getPosition() != query.getCount()) {
                String string = query.getString(query.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                // Skips a name equal to the one added just before, e.g. rows Camera, Camera,
                // Screenshots, Camera give Maoyt, Camera, Screenshots, Camera.
                if (!string.equals(list3.get(list3.size()-1))){
                    list3.add(string);
                }
                query.moveToNext();
            }

            //为name去重
            HashSet<String> hashSet = new HashSet<>(list3);
            packagelist.add("所有图片");

            for (String str : hashSet) {
                if ("Maoyt".equals(str)) {
                    packagelist.add("本地相册");
                } else {
                    packagelist.add(str);
                }
            }

            // cameranum takes the index of the "Camera" entry; with no such album it stays 0, the
            // "所有图片" entry.
            for (int i = 0; i < packagelist.size(); i++) {
                if ("Camera".equals(packagelist.get(i))) {
                    cameranum = i;
                }
            }
        }

        gridViewAdapter = new GridViewAdapter();
        gridView.setAdapter(gridViewAdapter);

        spinner = (Spinner) findViewById(R.id.spinner);

        // The adapter wraps packagelist itself, so the spinner shows exactly the entries built
        // above.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, packagelist);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The "所有图片" entry lists every JPEG except those in the app's own album.
                if (packagelist.get(position).equals("所有图片")) {

                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferences0.edit();
                    editor.putBoolean("LOCALPICTURE",false);
                    editor.apply();

                    save.setEnabled(true);
                    save.setTextColor(getResources().getColor(R.color.textblack));

                    // Adapter positions change here, so the selection made on the old positions is dropped.
                    map.clear();
                    list.clear();
                    // The full list is rebuilt from a fresh query, newest first, after the
                    // take-photo tile.
                    Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    //创建一个cursor集合
                    Cursor cursor = managedQuery(media,
                            new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME},
                            MediaStore.Images.ImageColumns.MIME_TYPE + "=?",//只查出image/jpeg类型
                            new String[]{"image/jpeg"},
                            MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

                    Uri parse = Uri.parse("res://com.obtania.maoyt/2131230997");
                    list.add(parse);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (cursor.getPosition() != cursor.getCount()) {
                            String img_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            // Builds each item URI by adding the row _ID to the media content
                            // path, e.g. _ID 42 gives a content URI ending in /42.
                            Uri uri = Uri.parse("content://media" + media.getPath() + "/" + img_id);
                            list.add(uri);
                            //循环直到游标无数据
                            cursor.moveToNext();
                        }
                    }

                    // Collects the URIs of the "Maoyt" album so that they can be removed from the
                    // full list.
                    ArrayList<Uri> tempList = ImageUtil.doImageSqlite("Maoyt", LocalPictrueCenterActivity.this);

                    //移除本地相册中的图片
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < tempList.size(); j++) {
                            if (list.get(i).equals(tempList.get(j))){
                                list.remove(i);
                                i--;
                                break;
                            }
                        }
                    }

                    gridViewAdapter.notifyDataSetChanged();
                }else if (packagelist.get(position).equals("本地相册")){

                    // The app's own album opens in its own screen instead of loading into this
                    // grid.
                    Intent intent = new Intent(LocalPictrueCenterActivity.this,ApplicationPictrueActivity.class);
                    startActivity(intent);
                    // Moving back to position 0 fires this listener again for "所有图片", which
                    // refills the grid behind the other screen.
                    spinner.setSelection(0);

                }else {
                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferences0.edit();
                    editor.putBoolean("LOCALPICTURE",false);
                    editor.apply();

                    save.setEnabled(true);
                    save.setTextColor(getResources().getColor(R.color.textblack));

                    // Clearing map first keeps old positions from pointing at images in the newly
                    // loaded folder.
                    map.clear();
                    list.clear();
                    // list is swapped for a new object; the adapter reads the field on each call,
                    // so it picks up the new list.
                    list = ImageUtil.doImageSqlite(packagelist.get(position),LocalPictrueCenterActivity.this);
                    Uri parse1 = Uri.parse("res://com.obtania.maoyt/2131230997");
                    // The tile goes in at index 0 so real images start at position 1, as in the
                    // other branch.
                    list.add(0, parse1);
                    gridViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapter is set after the listener and then cameranum is selected, so the selection
        // callback does the first fill of list.
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(cameranum);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //不恢复保存的状态
    }

    /**
     * Turns a bitmap into the upload body: ImageUtil.comp makes a reduced copy, which is then
     * written as PNG into a byte array.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        Bitmap comp = ImageUtil.comp(bm);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        comp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the preview and take-photo screens use request code 0.
        if (requestCode == 0 && resultCode == RESULT_CANCELED) {

            // Moves the spinner to a different item than the current one. Setting the item it is
            // already on does not fire onItemSelected, and the selection callback is what reloads
            // the grid. If the current id is 0 and cameranum is also 0, the listener is called directly.
            if (spinner.getSelectedItemId() != 0){

                spinner.setSelection(0);
            }else if (cameranum != 0){
                spinner.setSelection(cameranum);
            }else{
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
            }

        }
    }

    /**
     * Binds list to the grid: position 0 is the take-photo tile and every other position is an
     * image with a checkbox whose state comes from map.
     */
    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the position, matching the position keys used in map.
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            View view;
            // A new row view stores its checkbox in a ViewHolder tag, so recycled views skip
            // findViewById for it.
            if (convertView == null) {
                vh = new ViewHolder();
                view = LayoutInflater.from(LocalPictrueCenterActivity.this).inflate(R.layout.item_gridview, null);
                vh.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                view.setTag(vh);
            }else {
                vh = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // The checkbox follows the current mode for images but is always hidden on the
            // take-photo tile.
            if (position != 0){

                vh.checkBox.setVisibility(checkboxOnOff);
            }else {
                vh.checkBox.setVisibility(View.GONE);
            }

            //判断集合内的状态
            vh.checkBox.setOnCheckedChangeListener(null);
            // The old listener was removed just above, so restoring the checked state here does
            // not write into map for the position this view showed before.
            if (map.get(position) != null) {
                vh.checkBox.setChecked(map.get(position));
            } else {
                vh.checkBox.setChecked(false);
            }
            // The new listener keeps the position of this binding, so later toggles update map for
            // the correct item.
            vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        map.put(position, true);
                    } else {
                        map.remove(position);
                    }
                }
            });

            // getItem returns the stored Uri; parsing its string form gives the same address to
            // Fresco.
            Uri uri = Uri.parse(getItem(position).toString());

            SimpleDraweeView avatar = (SimpleDraweeView) view.findViewById(R.id.user_avator);

            if (position != 0){

                // In selection mode a tap on the image flips its checkbox, and the checkbox
                // listener then updates map.
                if (checkboxOnOff ==0){

                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (vh.checkBox.isChecked()){

                                vh.checkBox.setChecked(false);
                            }else {

                                vh.checkBox.setChecked(true);
                            }
                        }
                    });
                }else{
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(LocalPictrueCenterActivity.this, PhotoAndPictureActivity.class);
                                // Outside selection mode a tap opens the preview screen with the
                                // image's URI; an out-of-range position is caught and nothing
                                // opens.
                                intent.putExtra("url", list.get(position).toString());
                                intent.putExtra("LOCALPICTRUEFLAG", "LOCALPICTRUEFLAG");
                                // Request code 0 is the one onActivityResult checks to reload the
                                // grid after a cancel.
                                startActivityForResult(intent, 0);
                            }catch (IndexOutOfBoundsException e){
                                e.getMessage();
                            }
                        }
                    });
                }
            }else {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The take-photo tile opens the same screen with PHOTOFLAG instead of an
                        // image URL.
                        Intent intent = new Intent(LocalPictrueCenterActivity.this, PhotoAndPictureActivity.class);
                        intent.putExtra("PHOTOFLAG", "PHOTOFLAG");
                        startActivityForResult(intent, 0);
                    }
                });
            }

            // Resizing to 200 by 200 decodes a small version of each image, which keeps grid
            // memory low.
            ImageRequest localRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(200, 200))
                    .setProgressiveRenderingEnabled(false)	//不使用渐进式显示
                    .build();

            // Passing the old controller lets Fresco reuse it when a recycled view is bound to a
            // new image.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(avatar.getController())
                    .setImageRequest(localRequest)
                    .build();

            // A new hierarchy is built on every bind, with a 350 ms fade, focus crop and a
            // progress bar while loading.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder( getResources() )
                    .setFadeDuration( 350 )
                    .setActualImageScaleType( ScalingUtils.ScaleType.FOCUS_CROP )
                    .setProgressBarImage( new ProgressBarDrawable() )
                    .build();

            avatar.setController( controller );
            avatar.setHierarchy( hierarchy );
            return view;
        }
    }

    /**
     * Holds the row's checkbox in the view tag so that rebinding a recycled row finds it directly.
     */
    private class ViewHolder {
        CheckBox checkBox;
    }
}
