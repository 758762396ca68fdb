package com.obtania.forummaoyt.ecerim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * The consent dialog shown on first start: a short text with two link texts (the service
 * agreement and the privacy policy) and the agree / refuse buttons. Every click goes to the
 * OnClickBottomListener; the dialog never closes itself, so the listener decides (dismiss,
 * finish). A click before a listener is set does nothing.
 */
public class CommonDialog extends Dialog {

    private TextView text1Tv;
    private TextView text2Tv;
    private TextView positiveTv;
    private TextView negtiveTv;
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy_consent);
        findView();
        initEvent();
    }

    private void findView() {
        text1Tv = findViewById(R.id.common_dialog_text1);
        text2Tv = findViewById(R.id.common_dialog_text2);
        positiveTv = findViewById(R.id.common_dialog_positive);
        negtiveTv = findViewById(R.id.common_dialog_negtive);
        // The two link texts are underlined so they read as links.
        text1Tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        text2Tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * The listener is read at click time, so it may be set after show.
     */
    private void initEvent() {
        text1Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onClickText1();
                }
            }
        });
        text2Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onClickText2();
                }
            }
        });
        positiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        negtiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    /**
     * Returns this dialog, so that show() can follow.
     */
    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * onClickText1 / onClickText2: the two link texts; onPositiveClick: agree; onNegtiveClick:
     * refuse.
     */
    public interface OnClickBottomListener {
        void onClickText1();

        void onClickText2();

        void onPositiveClick();

        void onNegtiveClick();
    }
}
