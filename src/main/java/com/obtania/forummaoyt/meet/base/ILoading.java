package com.obtania.forummaoyt.meet.base;

/**
 * A loading indicator the activities show while waiting. Implementations need a public
 * constructor taking a Context, because the web screens may create one by class name.
 */
public interface ILoading {

    boolean isShow();

    void show();

    void dismiss();

    void setMessage(CharSequence msg);

    void setCancelable(boolean cancelable);

    void setOnLoadingDismissListener(OnLoadingDismissListener listener);

    interface OnLoadingDismissListener {
        void onDismiss(ILoading loading);
    }
}
