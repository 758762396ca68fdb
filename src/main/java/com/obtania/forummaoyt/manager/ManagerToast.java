package com.obtania.forummaoyt.manager;

import android.content.Context;
import android.widget.Toast;

import com.obtania.forummaoyt.LocalApplication;

/**
 * 通用土司管理者. One Toast is shared by the whole app: a new message replaces the text of the one
 * on screen instead of queueing behind it, so quick repeated errors do not pile up.
 */
public class ManagerToast {

    private static ManagerToast sInstance;
    /**
     * The application context, so an activity passed to initToastManager is not kept alive.
     */
    private Context mContext;
    private Toast mToast;

    private ManagerToast() {
    }

    public static synchronized ManagerToast getInstance() {
        if (sInstance == null) {
            sInstance = new ManagerToast();
        }
        return sInstance;
    }

    /**
     * Gives the context toasts are made with; its application context is kept. In the running app
     * that is always the same object, so later calls change nothing.
     */
    public void initToastManager(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (app != mContext) {
            mContext = app;
            mToast = null;
        }
    }

    /**
     * Returns the shared short Toast showing msg; the caller calls show(). A null msg shows an
     * empty text. Must run on the main thread. Without initToastManager (UserdataActivity never
     * calls it) the application context is used.
     */
    public Toast getCustomToast(String msg) {
        if (mContext == null) {
            initToastManager(LocalApplication.appContext);
        }
        if (mContext == null) {
            throw new IllegalStateException("ManagerToast: no context yet, call initToastManager(Context)");
        }
        String text = msg == null ? "" : msg;
        if (mToast == null) {
            mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        return mToast;
    }
}
