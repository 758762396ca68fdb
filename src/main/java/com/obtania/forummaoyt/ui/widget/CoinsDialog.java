/*
 * Shows a non-cancelable dialog with a title, HTML content, an action button and a close image.
 * The action button only calls the Myclick callback and leaves dismissal to the caller. The close
 * image saves the closing day in preferences under the current user's id, dismisses the dialog and
 * then posts an event. Every dismissal restores the activity window's alpha to 1 and adds its
 * dim-behind flag.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class CoinsDialog {
    Activity activity;
    Context context;
    String titletext;
    String contenttext;
    Dialog dialog;
    Myclick myclick;

    public CoinsDialog(Activity act, Context context, String title, String content,Myclick myclick) {
        this.activity = act;
        this.myclick = myclick;
        this.context = context;
        titletext = title;
        contenttext = content;
        dialog = new Dialog(context, R.style.dialog);
        // Because the dialog is not cancelable, the back key does not close it; only the close
        // image or a dismiss call does.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether it comes from the close image or from
                // dismiss().
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().setAttributes(lp);
                activity.getWindow().addFlags(WindowManager.LayoutParams
                        .FLAG_DIM_BEHIND);


            }
        });
        initDialog();

    }

    private void initDialog() {
        View view = View.inflate(context, R.layout.coinsdialog_layout, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(titletext);
        TextView content = view.findViewById(R.id.contenttext);
        content.setText(Html.fromHtml(contenttext));
        Button button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myclick.onclick();
            }
        });

        ImageView imageView = view.findViewById(R.id.close);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog!=null){
                    Calendar calendar=Calendar.getInstance();
                    // Year, Calendar.MONTH (which counts from 0) and day of month are joined with
                    // no separators. The key includes the cached user's ec_uid, so each user has a
                    // separate closing record.
                    String time=""+calendar.get(Calendar.YEAR)+(calendar.get(Calendar.MONTH))+""+calendar.get(Calendar.DAY_OF_MONTH);
                    // Requires a User cached under the USER key, because the lookup result is cast
                    // and used directly.
                    SharePreferencesUtil.getInstance().savaKeyValue("closetime1&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(),time);
                    dialog.dismiss();
                    // Posted only after the record is saved and the dialog is dismissed.
                    EventBus.getDefault().post(new ToflushMainactivitydata(2));
                }

            }
        });

        dialog.getWindow().setContentView(view);
    }

    public void showCinsdialog() {
        if (dialog != null) {
            dialog.show();
        }

    }
    public void dismiss(){

        // Skipped while the activity is finishing, so no dismiss is attempted on a window that is
        // going away.
        if(dialog!=null&&!activity.isFinishing())
        dialog.dismiss();
    }
    public interface Myclick{
        public void onclick();

    }
}
