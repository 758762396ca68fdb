/*
 * Opens a URL in the web screen with the title shown and a white status bar in dark mode. While an
 * instance exists, it listens on EventBus for meet state events. When a meet starts, it shows a
 * dialog that cannot be cancelled. Both of the dialog's buttons set RESULT_OK, and only "join"
 * also closes the screen. The static isRunning flag is true from onCreate until onDestroy.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.other.WebActivity;
import com.obtania.forummaoyt.meet.other.WebBean;
import com.obtania.forummaoyt.meet.view.MeetDialog;

import de.greenrobot.event.EventBus;

public class AdWebActivity extends WebActivity {
    public static final int REQUEST_CODE = 5500;
    public static boolean isRunning;

    public static void start(Context context, String url) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context.getApplicationContext(), AdWebActivity.class);
        final WebBean webBean = new WebBean();
        webBean.url = url;
        webBean.showTitle = true;
        webBean.statusBarColor = Color.WHITE;
        webBean.statusBarDarkMode = true;
        intent.putExtra("webBean", webBean);
        // An Activity context is started for a result with REQUEST_CODE so the caller can see
        // RESULT_OK; any other context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and no
        // result comes back.
        boolean contextIsActivity = context instanceof Activity;
        if (!contextIsActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (contextIsActivity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // The dismiss listener is removed before dismissing so the callback does not run during
        // teardown, and dismissing keeps the dialog's window from outliving the activity.
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
            alertDialog = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        isRunning = false;
    }

    private AlertDialog alertDialog;

    private void tipUserMeetStarted() {
        // Dismisses any dialog already shown, so repeated start events leave only one dialog on
        // screen.
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
            alertDialog = null;
        }
        // The dismiss listener clears the field. "Ignore" keeps the page open with RESULT_OK
        // already set, so a later close still reports it; "join" finishes at once and delivers
        // RESULT_OK to a caller that started this screen for a result.
        alertDialog = new MeetDialog(this, R.style.baseDialogStyle).setTitle(R.string.tip)
                .setMessage(R.string.tip_user_meet_started)
                .setCancelable(false)
                .setOnDismissListener(dialog -> alertDialog = null)
                .setNegativeButton(R.string.ignore, (dialog, which) -> setResult(RESULT_OK))
                .setPositiveButton(R.string.join_meet, (dialog, which) -> {
                    setResult(RESULT_OK);
                    finish();
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * EventBus calls methods with this name on the main thread, so the dialog can be built here;
     * events with meetStarted false are ignored.
     */
    public void onEventMainThread(MeetStateEvent event) {
        if (event.meetStarted) {
            tipUserMeetStarted();
        }
    }
}
