/*
 * Single-button message dialog that shows a content text and one confirm button and forwards the
 * button tap to a listener. The texts are given to the constructor and applied in onCreate, after
 * which the dialog ignores taps outside it.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;

/**
 * 自定义弹出框
 */

public class CustomSinDialog extends Dialog {

    private TextView contentTv;
    private TextView confirmTv;

    private String content;
    private String confirm;

    /**
     * Typed as CustomDialog's listener, so callers pass that interface and not the one nested
     * here.
     */
    private CustomDialog.onYesOnclickListener yesOnclickListener;

    public CustomSinDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The fourth argument becomes the confirm button's text.
     */
    public CustomSinDialog(Context context, int themeResId, String content, String cancle) {
        super(context, themeResId);
        this.content = content;
        this.confirm = cancle;
    }

    public void setYesOnclickListener(CustomDialog.onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.custom_sin_dialog);
        this.setCanceledOnTouchOutside(false);

        findView();
        initView();
        initEvent();
    }

    private void findView() {
        contentTv = (TextView) findViewById(R.id.content_tv);
        confirmTv = (TextView) findViewById(R.id.confirm);
    }

    private void initView() {
        // Empty content keeps the layout's own text.
        if (!TextUtils.isEmpty(content)) {
            contentTv.setText(content);
        }
        if (!TextUtils.isEmpty(confirm)) {
            confirmTv.setText(confirm);
        } else {
            // With no confirm text the button is hidden.
            confirmTv.setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only calls the listener; closing the dialog is left to it.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
    }

    public interface onYesOnclickListener {
        void onYesOnclick();
    }
}
