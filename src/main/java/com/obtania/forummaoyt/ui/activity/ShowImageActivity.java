/*
 * Shows a single image whose source is chosen by the "who" extra: 1 loads imageUrl from the SD
 * card and 0 loads it from the network, both through ImageLoaderUtil.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.util.ImageLoaderUtil;

public class ShowImageActivity extends ParentActivity {

    private SimpleDraweeView image;
    private String imageUrl;
    private int who;//1: 从本地加载  0：从网络加载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        getIntents();
        findViews();
        // initDate relies on getIntents and findViews having run, since it reads who and imageUrl
        // and draws into image.
        initDate();
    }

    private void getIntents() {
        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("imageUrl");
        // A missing "who" extra defaults to 2, which matches neither branch, so initDate finishes
        // the activity.
        who = intent.getIntExtra("who", 2);
    }

    private void findViews() {
        image = (SimpleDraweeView) findViewById(R.id.image);
    }

    private void initDate() {
        if (1 == who) {
            // A null or empty URL skips loading but keeps the activity open with an empty image
            // view.
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoaderUtil.getInstance().displayFromSDCard(imageUrl, image);
            }
        } else if (0 == who) {
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoaderUtil.getInstance().displayFromInternet(imageUrl, image);
            }
        } else {
            finish();
        }
    }
}
