/*
 * Builds a dialog from five optional strings and reports which button was pressed. The constructor
 * only stores the strings. onCreate inflates the layout, finds the views, fills them and wires the
 * buttons, in that order. Confirm hands the input field's current text to the listener, and cancel
 * calls its other method. Neither click handler dismisses the dialog, so the listener must do that
 * if needed.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class TailDialog extends Dialog {
    private String title;
    private String contentEvHint;
    private String content;
    private String canncle;
    private String confirm;

    private TextView titleTv;
    private TextView contentTv;
    private TextView cancleTv;
    private TextView confirmTv;

    private EditText contentEv;

    private OnclickListener onClickListener;

    /**
     * The views do not exist yet, so initView applies these strings after onCreate. A null or
     * empty string hides its view, or keeps the layout's text for the buttons.
     */
    public TailDialog(Context context, String title, String contentEvHint,
                      String content, String canncle, String confirm) {
        super(context, R.style.DialogTheme);
        this.title = title;
        this.contentEvHint = contentEvHint;
        this.content = content;
        this.canncle = canncle;
        this.confirm = confirm;

    }

    /**
     * The field is read at click time, so the listener can be set before or after the dialog is
     * shown. With null, clicks do nothing.
     */
    public void setOnClickListener(OnclickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_jubao);

        // Only outside touches are blocked here; cancelability by other means is left unchanged.
        setCanceledOnTouchOutside(false);

        // findView must run first, because initView and initEvent dereference the fields it
        // assigns.
        findView();
        initView();
        initEvent();
    }

    private void findView() {
        contentEv = (EditText) findViewById(R.id.content_ev);
        cancleTv = (TextView) findViewById(R.id.cancel);
        confirmTv = (TextView) findViewById(R.id.confirm);
        titleTv = (TextView) findViewById(R.id.title);
        contentTv = (TextView) findViewById(R.id.content_tv);
    }

    /**
     * TextUtils.isEmpty is true for both null and "". For example, a null contentEvHint hides the
     * input, but confirm still reads that hidden field's text.
     */
    private void initView() {
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(contentEvHint)) {
            contentEv.setHint(contentEvHint);
        } else {
            contentEv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(content)) {
            contentTv.setText(content);
        } else {
            contentTv.setVisibility(View.GONE);
        }
        // The two buttons are never hidden; an empty label keeps whatever text the layout gives
        // them.
        if (!TextUtils.isEmpty(canncle)) {
            cancleTv.setText(canncle);
        }
        if (!TextUtils.isEmpty(confirm)) {
            confirmTv.setText(confirm);
        }
    }

    private void initEvent() {
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it reflects the latest typing.
                String contentSrt = contentEv.getText().toString();
                if (onClickListener != null) {
                    onClickListener.onYesOnclick(contentSrt);
                }

            }
        });
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onNoClick();
                }
            }
        });
    }

    public interface OnclickListener {
        void onYesOnclick(String str);

        void onNoClick();
    }
}
