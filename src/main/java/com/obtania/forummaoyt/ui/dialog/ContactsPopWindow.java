/*
 * Small drop-down menu with three rows: add a contact, create a group chat and join a group. Each
 * row calls its matching OnClickBack method, if one is set, and then always dismisses the popup.
 * The create-chat row passes the createChat string, which is "0" unless setCreateChat changed it
 * before the tap.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;

public class ContactsPopWindow extends PopupWindow {
    private Context context;
    private View view;
    private ListView listView;
    private OnClickBack onClickBack;
    private String createChat="0";
    public void setOnClickBack(OnClickBack onClickBack) {
        this.onClickBack = onClickBack;
    }

    public ContactsPopWindow(Context context) {
        // Defaults to content-sized width and height.
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public ContactsPopWindow(Context context, int with, int height) {
        this.context = context;
        this.setWidth(with);
        this.setHeight(height);
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        // Together with focusable and outside-touchable, the background lets a tap outside close
        // the menu.
        this.setBackgroundDrawable(new BitmapDrawable());
        view = LayoutInflater.from(context).inflate(R.layout.popwin_menu, null);
        this.setContentView(view);
        this.setAnimationStyle(R.style.pop_animation);
        initData();
    }

    private void initData() {
        RelativeLayout addContactLayout = (RelativeLayout) view.findViewById(R.id.add_contact_layout);
        addContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.joinFriend();
                }
                // Dismiss runs even without a callback, so every tap closes the menu.
                dismiss();
            }
        });

        RelativeLayout createGroupLayout = (RelativeLayout) view.findViewById(R.id.create_group_layout);
        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.back(createChat);
                }
                dismiss();
            }
        });

        RelativeLayout addGroupLayout = (RelativeLayout) view.findViewById(R.id.add_group_layout);
        addGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBack != null) {
                    onClickBack.joinGroup();
                }
                dismiss();
            }
        });

    }

    public interface OnClickBack {
        void joinFriend();
        void joinGroup();
        void back(String createChat);

    }

    /**
     * The value is read at tap time, so a value set while the menu is showing is the one sent to
     * back.
     */
    public void setCreateChat(String createChat) {
        this.createChat = createChat;
    }
}
