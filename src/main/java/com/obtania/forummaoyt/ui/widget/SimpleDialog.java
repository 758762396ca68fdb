/*
 * Building a subclass shows an inner AlertDialog at once; the outer object is not shown. Up to
 * four controls (ignore, submit and cancel buttons and a close image) each call their own abstract
 * method and dismiss the dialog, and the caller chooses which controls are visible.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtania.forummaoyt.R;

/*
    @desc: 自定义提示dailog
     */
public abstract class SimpleDialog extends AlertDialog {
    private AlertDialog ad;

    /**
     * Dialog without a title and without the close image; the back key still closes it.
     */
    public SimpleDialog(final Context context, String context_custom, String submit, String cancel_custom, int ignoresee, int submitsee, int cancelsee) {
        this(context, null, context_custom, submit, cancel_custom, ignoresee, submitsee, cancelsee, false, false);
    }

    /**
     * @param title       shown above the content; null or empty hides the title view
     * @param closeimage  true shows the close image in the corner; a tap calls dialogcloseimageclick
     * @param forced      true keeps the back key from closing the dialog, so one of its buttons
     *                    must be tapped
     */
    public SimpleDialog(final Context context, String title, String context_custom, String submit, String cancel_custom, int ignoresee, int submitsee, int cancelsee, boolean closeimage, boolean forced) {
        super(context);
        ad = new AlertDialog.Builder(context).create();  //创建对话框
        ad.setCanceledOnTouchOutside(false);
        // With forced true, neither the back key nor an outside touch closes the dialog, so only
        // the buttons or the close image can.
        ad.setCancelable(!forced);
        ad.show();    //显示对话框
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_custom, null);
        // Content is set after show() so that the AlertDialog's own setup does not replace it.
        ad.getWindow().setContentView(layout);  //自定义布局添加到dialog中
        TextView contenttext = layout.findViewById(R.id.dialogcontent);  //得到自定义dialog布局里的文本框
        Button ignorebutton=layout.findViewById(R.id.dialogignore);
        Button submitbutton=layout.findViewById(R.id.dialogsubmit);
        Button cancelbutton=layout.findViewById(R.id.dialogcancel);
        TextView titletext = layout.findViewById(R.id.dialogtitle);
        ImageView closeimageview = layout.findViewById(R.id.dialogcloseimage);
        if (!TextUtils.isEmpty(title)) {
            titletext.setText(title);
        } else {
            titletext.setVisibility(View.GONE);
        }
        closeimageview.setVisibility(closeimage ? View.VISIBLE : View.GONE);
         // Content is set as plain text, not HTML, and is shown even when it is empty.
         contenttext.setText(context_custom);  //设置内容
        submitbutton.setText(submit);
        cancelbutton.setText(cancel_custom);
        // These ints go straight to setVisibility, so they must be View.VISIBLE, View.INVISIBLE or
        // View.GONE.
        ignorebutton.setVisibility(ignoresee);
        submitbutton.setVisibility(submitsee);
        cancelbutton.setVisibility(cancelsee);
        // Only a submit label equal to this exact literal switches the button to the gray bordered
        // background.
        if("删除".equals(submit)){
            submitbutton.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.buttonbordergray));
        }
ignorebutton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        dialogignoreclick();
        ad.dismiss();
    }
});
submitbutton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Submit dismisses before calling its method, whereas the ignore, cancel and close handlers
      // call their method first and then dismiss.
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
closeimageview.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        dialogcloseimageclick();
        ad.dismiss();
    }
});
    }

    /**
     * Called when the ignore button is tapped, which can happen only if ignoresee made the button
     * visible.
     */
    public abstract void dialogignoreclick();
    public abstract void dialogsubmitclick();
    public abstract void dialogcancelclick();
    /**
     * Called only when closeimage was true, because otherwise the image is gone.
     */
    public abstract void dialogcloseimageclick();
}
