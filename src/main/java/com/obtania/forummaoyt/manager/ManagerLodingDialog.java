package com.obtania.forummaoyt.manager;

import android.app.Dialog;
import android.content.Context;

import com.obtania.forummaoyt.ui.activity.ParentActivity;

/**
 * 自定义加载框管理者. The dialog itself is the one ParentActivity.createLoadingDialog builds
 * (rotating image and a tip text), so both ways of asking for a loading dialog look the same.
 */
public class ManagerLodingDialog {

    public static final String LOADING_TIP = "加载中...";

    private static ManagerLodingDialog sInstance;

    private ManagerLodingDialog() {
    }

    public static synchronized ManagerLodingDialog getInstance() {
        if (sInstance == null) {
            sInstance = new ManagerLodingDialog();
        }
        return sInstance;
    }

    /**
     * Builds a new, not yet shown loading dialog. Back and outside touches do not close it unless
     * the caller enables that (setCanceledOnTouchOutside(true) also makes it cancelable).
     */
    public Dialog createLoadingDialog(Context context) {
        return ParentActivity.createLoadingDialog(context, LOADING_TIP);
    }
}
