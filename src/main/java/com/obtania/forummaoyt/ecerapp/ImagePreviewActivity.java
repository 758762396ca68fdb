/*
 * Shows a list of images full screen in a ViewPager, one page per image, starting at a given
 * position. start packs the list and position into the Intent. onCreate reads them back, closes
 * with a toast if the list is missing or empty, and hands the list to the inner pager adapter,
 * which inflates a page per image and hides each page's spinner once loading ends.
 */
package com.obtania.forummaoyt.ecerapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity {

    public static void start(Activity activity, List<ImageBean> images, int initPos) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        // The list travels as a Serializable extra, so its concrete class must be serializable;
        // ImageBean is.
        intent.putExtra("imageList", (Serializable) images);
        // Wraps the position into range, e.g. 7 with 5 images becomes 2.
        intent.putExtra("pos", initPos % images.size());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_ecer_app_image_preview);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        Serializable ser = getIntent().getSerializableExtra("imageList");

        // The instanceof check turns an extra of the wrong type into null, so the activity closes
        // instead of crashing.
        List<ImageBean> imageList = (ser instanceof List) ? (List<ImageBean>) ser : null;

        if (imageList == null || imageList.size() <= 0) {
            toast(R.string.op_failed);
            finish();
            return;
        }
        int pos = getIntent().getIntExtra("pos", 0);
        ViewPager viewPager = findViewById(R.id.view_pager_c);
        // Keeps two pages on each side of the current one alive, so nearby images load before the
        // user swipes.
        viewPager.setOffscreenPageLimit(2);
        Adapter adapter = new Adapter();
        adapter.setData(imageList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pos);
    }

    private class Adapter extends PagerAdapter {
        private final List<ImageBean> list = new ArrayList<>();

        /**
         * Copies the items, so later changes to the caller's list do not change the pager's count.
         */
        public void setData(List<ImageBean> data) {
            list.clear();
            list.addAll(data);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_item_gallery_image, container, false);
            ImageView imageView = v.findViewById(R.id.image_view);
            ProgressBar loading = v.findViewById(R.id.loading);
            // The page must be added to the container here. The view itself is returned as the
            // page key, which isViewFromObject compares by identity and destroyItem removes.
            container.addView(v);
            if (list.size() <= 0) {
                return v;
            }

            ImageBean imageBean = (position < 0 || position >= list.size()) ? null : list.get(position);
            if (imageBean != null) {
                loading.setVisibility(View.VISIBLE);
                // The spinner is hidden when loading ends, whether it succeeded or failed.
                LoadImage.loadImageCenterInside(imageView, imageBean.url, loaded -> loading.setVisibility(View.GONE));
            }

            return v;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

}
