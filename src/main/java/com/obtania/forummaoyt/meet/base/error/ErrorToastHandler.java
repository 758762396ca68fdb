package com.obtania.forummaoyt.meet.base.error;

import com.obtania.forummaoyt.meet.base.ToastUtils;

/**
 * Shows every error as a toast. Empty messages show nothing, and there is nothing to remove or
 * release.
 */
public class ErrorToastHandler implements IErrorHandler {

    @Override
    public void onNetError(CharSequence message) {
        ToastUtils.show(message);
    }

    @Override
    public void onServerError(CharSequence message) {
        ToastUtils.show(message);
    }

    @Override
    public void onDataError(CharSequence message) {
        ToastUtils.show(message);
    }

    @Override
    public void onErrorRemove() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getErrorHandlerType() {
        return ERROR_TOAST_HANDLER;
    }
}
