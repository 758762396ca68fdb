/* Stand-in for ImageSelector (com.yongchun.library; not served by any registry), written from the app's calls. */
package com.yongchun.library.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's images (MediaStore, or else the Pictures and DCIM folders) by path; taps
 * select up to the maximum, and the button returns the chosen paths as the ArrayList<String>
 * extra "outputList" with RESULT_OK to the caller's onActivityResult (request code 66).
 * Camera, preview and crop are not offered.
 */
public class ImageSelectorActivity extends Activity {
    private static final int REQUEST_IMAGE = 66;
    private static final String EXTRA_OUTPUT = "outputList";
    private static final String EXTRA_MAX = "maxSelectNum";
    private static final String EXTRA_MODE = "selectMode";
    private static final int MODE_SINGLE = 2;

    private final List<String> mPaths = new ArrayList<>();
    private ListView mList;
    private Button mDone;
    private int mMax;

    /** mode 1 lets the user pick several images (up to maxSelectNum), mode 2 only one. */
    public static void start(Activity activity, int maxSelectNum, int mode, boolean enableCamera,
                             boolean enablePreview, boolean enableCrop) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX, maxSelectNum);
        intent.putExtra(EXTRA_MODE, mode);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean single = getIntent().getIntExtra(EXTRA_MODE, 1) == MODE_SINGLE;
        mMax = single ? 1 : Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 9));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mList = new ListView(this);
        mList.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        mList.setOnItemClickListener((parent, view, position, id) -> {
            if (mList.getCheckedItemCount() > mMax) {
                mList.setItemChecked(position, false);
                Toast.makeText(this, "At most " + mMax + " images", Toast.LENGTH_SHORT).show();
            }
            updateButton();
        });
        root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mDone = new Button(this);
        mDone.setOnClickListener(v -> returnSelection());
        root.addView(mDone, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(root);
        updateButton();
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        loadImages();
    }

    private void loadImages() {
        new Thread(() -> {
            final List<String> found = findImages();
            runOnUiThread(() -> {
                if (isFinishing()) return;
                mPaths.clear();
                mPaths.addAll(found);
                int layout = mList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE
                        ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_multiple_choice;
                mList.setAdapter(new ArrayAdapter<>(this, layout, mPaths));
                if (mPaths.isEmpty()) Toast.makeText(this, "No images found", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private List<String> findImages() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) paths.add(path);
            }
        } catch (RuntimeException e) { // no permission or no media provider: use the folders below
            paths.clear();
        }
        if (paths.isEmpty()) {
            addImageFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), paths, 3);
            addImageFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), paths, 3);
        }
        return paths;
    }

    private static void addImageFiles(File dir, List<String> out, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory() && depth > 0) {
                addImageFiles(f, out, depth - 1);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp")) {
                out.add(f.getAbsolutePath());
            }
        }
    }

    private void updateButton() {
        mDone.setText("OK (" + mList.getCheckedItemCount() + "/" + mMax + ")");
    }

    private void returnSelection() {
        ArrayList<String> chosen = new ArrayList<>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i) && checked.keyAt(i) < mPaths.size()) chosen.add(mPaths.get(checked.keyAt(i)));
        }
        if (chosen.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT, chosen));
        }
        finish();
    }
}
