package com.obtania.forummaoyt.meet.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Default ILoading: a small dialog with a spinner and an optional message line, hidden when the
 * message is empty.
 */
public class LoadingDialog implements ILoading {
    private final Dialog mDialog;
    private final TextView mMessage;

    public LoadingDialog(Context context) {
        mDialog = new Dialog(context, R.style.meetLoadingDialogStyle);
        mDialog.setContentView(R.layout.meet_layout_loading_dialog);
        mDialog.setCanceledOnTouchOutside(false);
        mMessage = mDialog.findViewById(R.id.loading_message);
    }

    @Override
    public boolean isShow() {
        return mDialog.isShowing();
    }

    @Override
    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void setMessage(CharSequence msg) {
        boolean hasMsg = msg != null && msg.length() > 0;
        mMessage.setText(hasMsg ? msg : "");
        mMessage.setVisibility(hasMsg ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    /**
     * The listener hears every dismissal: by dismiss(), by Back when cancelable, or with the
     * window.
     */
    @Override
    public void setOnLoadingDismissListener(OnLoadingDismissListener listener) {
        mDialog.setOnDismissListener(listener == null ? null : dialog -> listener.onDismiss(this));
    }
}
