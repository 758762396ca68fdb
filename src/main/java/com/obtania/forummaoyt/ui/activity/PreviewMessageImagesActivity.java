package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen pictures of the open chat, opened by tapping a picture bubble (EchatAdapter) with
 * the tapped ImageMessage in extra "CUR_MESSAGE".
 * <p>
 * The pages are the chat's pictures (ImageMessage.getImageMessageList(), oldest first) and start
 * at the tapped one; when the list does not hold it, only the tapped picture is shown. A picture
 * sent from this device is read from its local file while that exists, any other from its url.
 * Pictures zoom with pinch and double tap; a single tap closes the screen. The indicator shows
 * "n/total".
 */
public class PreviewMessageImagesActivity extends ParentActivity {

    private ViewPager viewPager;
    private TextView indexTv;
    private final List<ImageMessage> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_message_images);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indexTv = (TextView) findViewById(R.id.index_tv);

        ImageMessage current = (ImageMessage) getIntent().getSerializableExtra("CUR_MESSAGE");
        int start = 0;
        images.addAll(ImageMessage.getImageMessageList());
        int found = indexOf(current);
        if (found >= 0) {
            start = found;
        } else if (current != null) {
            images.clear();
            images.add(current);
        }
        if (images.isEmpty()) {
            finish();
            return;
        }
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        viewPager.setCurrentItem(start, false);
        showIndex(start);
    }

    /**
     * The same picture: the same msgId and, as the list tells pictures apart, the same url and path.
     */
    private int indexOf(ImageMessage message) {
        if (message == null) {
            return -1;
        }
        for (int i = 0; i < images.size(); i++) {
            ImageMessage item = images.get(i);
            if (item.getMsgId() == message.getMsgId()
                    && TextUtils.equals(item.getUrl(), message.getUrl())
                    && TextUtils.equals(item.getPath(), message.getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void showIndex(int position) {
        indexTv.setText((position + 1) + "/" + images.size());
        indexTv.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
            ImageMessage message = images.get(position);
            String path = message.getPath();
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                Glide.with(PreviewMessageImagesActivity.this).load(new File(path)).dontAnimate().into(photoView);
            } else if (!TextUtils.isEmpty(message.getUrl())) {
                Glide.with(PreviewMessageImagesActivity.this).load(message.getUrl()).dontAnimate().into(photoView);
            }
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
