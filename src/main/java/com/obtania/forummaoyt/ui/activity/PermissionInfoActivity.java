/*
 * Help screen with one icon per phone brand. Tapping an icon hides the icon row and shows that
 * brand's help image in a shared detail view. Back, from the title bar or the system key, first
 * returns from a detail image to the icons and only closes the screen when the icons are already
 * showing.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 权限帮助说明
 */

public class PermissionInfoActivity extends Activity {

    /**
     * detail is the single image view reused for all four brands; vovi holds the view with id
     * vivo_icon.
     */
    private ImageView detail, xiaomi, huawei, meizu, vovi;
    private LinearLayout topLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissioninfo);
        initView();
    }

    private void initView() {

        TextView titleTV;
        titleTV = (TextView) findViewById(R.id.title_center_tv);
        titleTV.setText("权限设置帮助");

        LinearLayout titleBack = (LinearLayout) findViewById(R.id.title_left_layout);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This calls the overridden onBackPressed, so the title back button follows the
                // same two-step rule as the system key.
                onBackPressed();
            }
        });

        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        xiaomi = (ImageView) findViewById(R.id.xiaomi_icon);
        huawei = (ImageView) findViewById(R.id.huawei_icon);
        meizu = (ImageView) findViewById(R.id.meizu_icon);
        vovi = (ImageView) findViewById(R.id.vivo_icon);
        detail = (ImageView) findViewById(R.id.detail_image);


        // The four listeners differ only in which drawable they show.
        xiaomi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topLayout.setVisibility(View.GONE);
                detail.setVisibility(View.VISIBLE);
                detail.setImageResource(R.drawable.detail_xiaomi);
            }
        });

        huawei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topLayout.setVisibility(View.GONE);
                detail.setVisibility(View.VISIBLE);
                detail.setImageResource(R.drawable.detail_huawei);
            }
        });

        meizu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topLayout.setVisibility(View.GONE);
                detail.setVisibility(View.VISIBLE);
                detail.setImageResource(R.drawable.detail_meizu);
            }
        });

        vovi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topLayout.setVisibility(View.GONE);
                detail.setVisibility(View.VISIBLE);
                detail.setImageResource(R.drawable.detail_vivo);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // topLayout is assigned in initView during onCreate, and this check relies on that having
        // run.
        if(topLayout.getVisibility() == View.VISIBLE){
            finish();
        }else{
            topLayout.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
        }
    }
}
