/*
 * Lets the user pick up to nine JPEG images from the device's media store, browsing them by
 * folder, and hands them back to the caller as a serialized list of ImageModel. initSpinner fills
 * the folder spinner from a MediaStore query, and each selection refills the shared `list` of
 * content URIs that GridViewAdapter draws as Fresco thumbnails with checkboxes. Checked images are
 * kept in sendImageLists by image name. The send button and the count label both flatten that map
 * through getImages into listImages: send returns it with IAMGE_RESULT_CODE, and the label opens
 * ImagePagerActivity for preview, whose result onActivityResult forwards. findViews has to run
 * before initViews, because initViews uses the views that findViews looks up.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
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
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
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
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ImageModel;
import com.obtania.forummaoyt.util.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SendImageActivity extends ParentActivity {
    /**
     * Result code sent back with the chosen images, both from the send button and when a preview
     * result is forwarded.
     */
    public static final int IAMGE_RESULT_CODE = 101;
    /**
     * Request code for the preview screen, matched again in onActivityResult.
     */
    public static final int PREVIEW_REQUEST_CODE = 102;
    private LinearLayout mBackLayout;
    private Button mSendBt;
    private TextView mCountTv;
    private PullToRefreshGridView mImageGv;
    private Spinner mTypeSp;
    private GridViewAdapter mImageGvAdapter;
    private ArrayAdapter<String> mTypeSpAdapter;

    /**
     * Folder names shown by the spinner. mTypeSpAdapter wraps this same list object, so it is
     * filled in place and never replaced.
     */
    private ArrayList<String> packagelist = new ArrayList<String>();
    /**
     * Content URIs of the folder now shown. The grid adapter reads this field on every getCount
     * and getItem, so reassigning it is enough for the adapter to see a new list.
     */
    private ArrayList<Uri> list = new ArrayList<Uri>();

    /**
     * Selection keyed by ImageModel name, so an image picked in one folder stays picked while
     * another folder is shown. Two images with the same name share one entry.
     */
    private HashMap<String, ImageModel> sendImageLists = new HashMap<>();
    /**
     * Output list rebuilt from sendImageLists by getImages. Callers clear it first, because
     * getImages only adds to it.
     */
    private List<ImageModel> listImages = new ArrayList<ImageModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_image);
        findViews();
        initViews();
    }

    private void findViews() {
        mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        mSendBt = (Button) findViewById(R.id.commit_bt);
        mImageGv = (PullToRefreshGridView) findViewById(R.id.gridview);
        mTypeSp = (Spinner) findViewById(R.id.spinner_type);
        mCountTv = (TextView) findViewById(R.id.count_tv);

        ((TextView) findViewById(R.id.title_center_tv)).setText(getResources().getString(R.string.acvivity_local_picture_title));
        ((LinearLayout) findViewById(R.id.title_right_layout)).setVisibility(View.VISIBLE);
    }


    private void initViews() {
        // The adapter wraps packagelist while it is still empty. initSpinner fills the list before
        // the adapter is attached to the spinner.
        mTypeSpAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, packagelist);
        mImageGvAdapter = new GridViewAdapter();
        mImageGv.setAdapter(mImageGvAdapter);
        initSpinner();
        initGridView();
        mBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SendImageActivity.this.finish();
            }
        });
        mSendBt.setOnClickListener(new SendIamgeClick());
        mCountTv.setOnClickListener(new PreviewClick());
    }

    private void initGridView() {
        // Pull-to-refresh is switched off, so the widget acts as a plain grid.
        mImageGv.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    private void initSpinner() {
        // Only the bucket name of each JPEG row is read here. managedQuery leaves the cursor's
        // lifecycle to the activity.
        Cursor c = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, "mime_type=?",
                new String[]{"image/jpeg"}, "date_modified desc");
        ArrayList<String> nameList = new ArrayList<String>();
        // "Maoyt" is seeded first so the loop can always compare against the last entry, and it
        // also becomes a spinner entry. Rows Camera, Camera, Maoyt, Camera give Maoyt, Camera,
        // Maoyt, Camera, which the set then reduces to two names.
        nameList.add("Maoyt");
        if (c != null) {
            c.moveToFirst();
            // moveToNext past the last row leaves the position equal to the count, which ends the
            // loop.
            while (c.getPosition() != c.getCount()) {
                final String name = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Rows without a name and consecutive repeats are dropped here. The HashSet below
                // removes the rest.
                if (name != null && !name.equals(nameList.get(nameList.size() - 1)))
                    nameList.add(name);
                c.moveToNext();
            }

            // HashSet iteration order is unspecified, so the folders do not keep the query's
            // newest-first order in the spinner.
            HashSet<String> nameHashSet = new HashSet<String>(nameList);
            // The all-images label is added first, so it sits at index 0. onItemSelected detects
            // it by this exact string, so the two literals must match. If the query returns no
            // cursor, the spinner stays empty.
            packagelist.add("所有图片");
            for (String string : nameHashSet) {
                packagelist.add(string);
            }
        }
        mTypeSpAdapter.setDropDownViewResource(R.layout.spinner_item);
        mTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                if (packagelist.get(position).equals("所有图片")) {
                    list.clear();
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String[] projection = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                    String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
                    String[] selectionArgs = {"image/jpeg"};
                    // Same query as in initSpinner, but here the _ID column is read to build each
                    // image's URI.
                    Cursor cursor = managedQuery(uri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (cursor.getPosition() != cursor.getCount()) {
                            String image_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            Uri url = Uri.parse("content://media" + uri.getPath() + "/" + image_id);
                            list.add(url);
                            cursor.moveToNext();
                        }
                    }
                    // Images of the app's own folder are left out of "all images"
                    ArrayList<Uri> list2 = ImageUtil.doImageSqlite("Maoyt", SendImageActivity.this);
                    // When a match is removed, the later items shift down, so i-- makes the next
                    // pass check the same index again. The break skips the rest of list2 once an
                    // item is removed.
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list2.size(); j++) {
                            if (list.get(i).equals(list2.get(j))) {
                                list.remove(i);
                                i--;
                                break;
                            }
                        }
                    }
                    mImageGvAdapter.notifyDataSetChanged();
                } else {
                    list.clear();
                    // The folder's URIs come from ImageUtil and replace the field. The clear above
                    // only empties the old list object.
                    list = ImageUtil.doImageSqlite(packagelist.get(position), SendImageActivity.this);
                    mImageGvAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The listener is attached before the adapter, so the first selection already loads the
        // grid.
        mTypeSp.setAdapter(mTypeSpAdapter);
        mTypeSp.setSelection(0);
    }

    /**
     * Inserting each value at index 0 leaves listImages in the reverse of the map's iteration
     * order. Values are added to whatever the list already holds.
     */
    private List<ImageModel> getImages() {
        for (Map.Entry<String, ImageModel> entry : sendImageLists.entrySet()) {
            ImageModel value = entry.getValue();
            listImages.add(0, value);
        }
        return listImages;
    }

    /**
     * GridView 适配器
     */
    private class GridViewAdapter extends BaseAdapter {
        /**
         * Checked state keyed by grid position, as the listener records it. The boxes are drawn
         * from sendImageLists, by image name, so they stay right when another folder is shown.
         */
        private SparseBooleanArray selectArray = new SparseBooleanArray();
        /**
         * Running count of checked boxes, changed only by the checked-change listener. getView
         * restores boxes with the listener detached, so scrolling does not change this count.
         */
        int selectSize = 0;

        public GridViewAdapter() {
        }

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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when there is no view to recycle. The checkbox is made
            // visible just once, because recycled views keep that state.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(SendImageActivity.this).inflate(R.layout.item_gridview, null);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                vh.checkBox.setVisibility(View.VISIBLE);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.user_avator);
            final Uri requestUri = Uri.parse(getItem(position).toString());
            // The ImageModel is loaded again on every bind, and its name is the key into
            // sendImageLists.
            final ImageModel imgeModel = ImageUtil.getImage(requestUri, SendImageActivity.this);
            final ViewHolder holder = vh;
            // Tapping the thumbnail toggles the box. That fires the listener attached below, so
            // the tap counts the same as tapping the box itself.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                }
            });
            // The listener is detached before the saved state is restored. Otherwise a recycled
            // row's old listener would count the change against another position.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(sendImageLists.containsKey(imgeModel.getName()));
            // After the restore, put only happens when the key is already present, so it just
            // refreshes the stored model. remove only happens when the key is absent.
            if (holder.checkBox.isChecked()) {
                sendImageLists.put(imgeModel.getName(), imgeModel);
            } else {
                sendImageLists.remove(imgeModel.getName());
            }
            // A fresh listener is bound to this row's holder, position and model on every bind.
            holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListenerImpl(holder, position, imgeModel));
            //图片缓存
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(requestUri)
                    .setResizeOptions(new ResizeOptions(200, 200))
                    .setProgressiveRenderingEnabled(false).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setOldController(image.getController());
            PipelineDraweeController controller = (PipelineDraweeController) builder.setImageRequest(request).build();
            // The hierarchy is rebuilt on every bind: a 350 ms fade, FOCUS_CROP scaling, and a
            // progress bar while loading.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(350).setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP).setProgressBarImage(new ProgressBarDrawable()).build();
            image.setController(controller);
            image.setHierarchy(hierarchy);
            return convertView;
        }

        private class OnCheckedChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
            ViewHolder holder;
            int position;
            ImageModel imageModel;

            public OnCheckedChangeListenerImpl(ViewHolder holder, int position, ImageModel imageModel) {
                this.holder = holder;
                this.position = position;
                this.imageModel = imageModel;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectSize++;
                } else {
                    selectSize--;
                }
                // A 10th check takes selectSize to 10. It is cut back to 9 and the box is
                // unchecked with this listener detached, so the count is not lowered again.
                if (selectSize <= 9) {
                    // Clamps the count at zero, so an uncheck that takes it to -1 stores 0.
                    selectSize = selectSize >= 0 ? selectSize : 0;
                    if (isChecked) {
                        sendImageLists.put(imageModel.getName(), imageModel);
                    } else {
                        sendImageLists.remove(imageModel.getName());
                    }
                    selectArray.put(position, isChecked);
                    // The label shows the current count, for example 浏览(3). Tapping it opens the
                    // preview.
                    mCountTv.setText("浏览(" + selectSize + ")");
                } else {
                    selectSize = selectSize <= 9 ? selectSize : 9;
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setOnCheckedChangeListener(this);
                    // Tells the user the limit of nine images.
                    Toast.makeText(SendImageActivity.this, "最多选择9张图片", Toast.LENGTH_SHORT).show();
                }
            }
        }

        private class ViewHolder {
            CheckBox checkBox;
        }
    }

    private final class SendIamgeClick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            // With nothing selected, a toast is shown and the screen stays open.
            if (!sendImageLists.isEmpty()) {
                listImages.clear();
                getImages();
                Intent mIntent = new Intent();
                Bundle bundle = new Bundle();
                // The cast works because listImages is an ArrayList. Its ImageModel elements also
                // have to be serializable when the bundle is parcelled.
                bundle.putSerializable("imageLists", (Serializable) listImages);

                mIntent.putExtras(bundle);
                // The caller reads the images under the key "imageLists" with result code 101.
                SendImageActivity.this.setResult(IAMGE_RESULT_CODE, mIntent);
                SendImageActivity.this.finish();
            } else {
                Toast.makeText(SendImageActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class PreviewClick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            if (!sendImageLists.isEmpty()) {

                listImages.clear();
                getImages();
                Intent i = new Intent(SendImageActivity.this, ImagePagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageLists", (Serializable) listImages);
                i.putExtras(bundle);
                // PREVIEW_REQUEST_CODE sends the preview's answer back to onActivityResult.
                startActivityForResult(i, PREVIEW_REQUEST_CODE);
            } else {
                Toast.makeText(SendImageActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. Any other result from the preview keeps this screen
        // open with its selection unchanged.
        switch (requestCode) {
            case PREVIEW_REQUEST_CODE:// 图片预览
                // The preview's ImagePagerActivity.IAMGE_RESULT_CODE forwards its data as this
                // screen's result, so the caller receives what the preview sent.
                if (ImagePagerActivity.IAMGE_RESULT_CODE == resultCode) {
                    setResult(IAMGE_RESULT_CODE, data);
                    finish();
                }
                break;
        }

    }
}
