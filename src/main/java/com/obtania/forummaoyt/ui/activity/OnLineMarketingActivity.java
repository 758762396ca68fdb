/*
 * Shows a static online marketing screen from its layout; it has no logic of its own.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;

import com.obtania.forummaoyt.R;

/**
 *
 * 在线营销界面
 */
public class OnLineMarketingActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt_online);
    }
}
