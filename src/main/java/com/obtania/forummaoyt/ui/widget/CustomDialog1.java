/*
 * Constructing a subclass immediately shows an inner AlertDialog with a title, HTML content and
 * two buttons, and the abstract methods receive the clicks. The outer AlertDialog object itself is
 * never shown by this code.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/*
    @desc: 自定义提示dailog
    */
public abstract class CustomDialog1 extends AlertDialog {
    private AlertDialog ad;

    public CustomDialog1(final Context context, String title, String content, String submit, String cancel_custom) {
        super(context);
        ad = new AlertDialog.Builder(context).create();  //创建对话框
        // Touching outside the dialog does not close it, but the back key still can.
        ad.setCanceledOnTouchOutside(false);
        ad.show();    //显示对话框
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_custom1, null);
        // The custom layout is set on the window after show(), because showing an AlertDialog
        // installs its own content.
        ad.getWindow().setContentView(layout);  //自定义布局添加到dialog中
        TextView contenttext = layout.findViewById(R.id.dialogcontent);
        Button submitbutton = layout.findViewById(R.id.dialogsubmit);
        Button cancelbutton = layout.findViewById(R.id.dialogcancel);
        TextView dialogtitle = layout.findViewById(R.id.dialogtitle);
        // Title and content are parsed as HTML, and a null or empty value hides its view.
        if (!TextUtils.isEmpty(title)) {
            dialogtitle.setText(Html.fromHtml(title));
        } else {
            dialogtitle.setVisibility(View.GONE);

        }

        if (!TextUtils.isEmpty(content)) {
            contenttext.setText(Html.fromHtml(content));
        } else {
            contenttext.setVisibility(View.GONE);

        }
        submitbutton.setText(submit);
        cancelbutton.setText(cancel_custom);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit dismisses before calling its method, while cancel calls its method first
                // and then dismisses.
                ad.dismiss();
                dialogsubmitclick();
            }
        });

        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogcancelclick();
                ad.dismiss();
            }
        });
    }


    public abstract void dialogsubmitclick();

    public abstract void dialogcancelclick();


}
