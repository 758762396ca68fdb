package com.obtania.forummaoyt.meet.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.obtania.forummaoyt.LocalApplication;

/**
 * Short toasts on the application context, callable from any thread. A new toast replaces the one
 * still showing, so quick repeats do not queue up.
 */
public class ToastUtils {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static Toast sToast;

    private ToastUtils() {
    }

    /**
     * A resource id of 0 shows nothing.
     */
    public static void show(@StringRes int msgResId) {
        Context context = LocalApplication.appContext;
        if (context == null || msgResId == 0) {
            return;
        }
        show(context.getResources().getText(msgResId));
    }

    /**
     * Null or empty text shows nothing.
     */
    public static void show(CharSequence msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOnMain(msg);
        } else {
            MAIN_HANDLER.post(() -> showOnMain(msg));
        }
    }

    private static void showOnMain(CharSequence msg) {
        Context context = LocalApplication.appContext;
        if (context == null) {
            return;
        }
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
