/*
 * Drop-down menu with three rows that call OnClickBack's send, reply and newtiezi. Each row calls
 * its method when a callback is set and then always dismisses the popup. The menu closes on an
 * outside tap and is sized to its content unless the three-argument constructor is given other
 * sizes.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;

public class IndexPopWindow extends PopupWindow {
    private Context context;
    private View view;
    private OnClickBack onClickBack;

    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }

    public IndexPopWindow(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public IndexPopWindow(Context context, int with, int height) {
        this.context = context;
        this.setWidth(with);
        this.setHeight(height);
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        // The background together with outside-touchable lets a tap outside close the menu.
        this.setBackgroundDrawable(new BitmapDrawable());
        view = LayoutInflater.from(context).inflate(R.layout.index_pop_window, null);
        this.setContentView(view);
        this.setAnimationStyle(R.style.pop_animation);
        initData();
    }

    private void initData() {
        // This variable holds the my_send_layout row, which triggers send.
        RelativeLayout addContactLayout = (RelativeLayout) view.findViewById(R.id.my_send_layout);
        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.send();
                }
                // Dismissal happens with or without a callback.
                dismiss();
            }
        });

        RelativeLayout myReplyLayout = (RelativeLayout) view.findViewById(R.id.my_reply_layout);
        myReplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.reply();
                }
                dismiss();
            }
        });

        RelativeLayout addGroupLayout = (RelativeLayout) view.findViewById(R.id.new_tiezi_layout);
        addGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.newtiezi();
                }
                dismiss();
            }
        });

    }

    public interface OnClickBack {
        void send();

        void reply();

        void newtiezi();
    }
}
