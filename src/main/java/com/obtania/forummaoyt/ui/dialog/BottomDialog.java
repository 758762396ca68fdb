/*
 * Bottom-anchored action sheet with rows for edit, delete, comment, report and cancel on one item.
 * Each row only forwards the stored ViewThread and position to the registered
 * onYesOnclickListener. No row dismisses the dialog itself, so the listener decides when to close
 * it. Callers set the thread and position through the setters before the user taps. The lable
 * passed to the constructor decides, in onCreate, whether the edit and delete rows appear.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ViewThread;

/**
 * 自定义弹出框
 */

public class BottomDialog extends Dialog {

    private RelativeLayout alterLayout;
    private RelativeLayout delteLayout;
    private RelativeLayout pinglunLayout;
    private RelativeLayout jubaoLayout;
    private RelativeLayout cancleLayout;
    /**
     * 0删除修改 1其他
     */
    private int lable = 0;

    private onYesOnclickListener yesOnclickListener;

    /**
     * Position of the item the sheet acts on, passed back unchanged with each click; it stays 0
     * until setPostion is called.
     */
    private int postion;

    /**
     * Item the sheet acts on; it stays null until setViewThread is called and is then handed to
     * every listener call.
     */
    private ViewThread viewThread;

    public BottomDialog(Context context, int themeResId, int lable) {
        super(context, themeResId);
        this.lable = lable;
    }

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.bottom_pop_window);
        this.setCanceledOnTouchOutside(true);

        // 设置窗口的位置
        try {
            Window window = this.getWindow();
            // Anchors the window to the bottom edge; with bottom gravity, y = 20 lifts it 20
            // pixels above that edge.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.y = 20;// 新位置Y坐标
            window.setAttributes(lp);
        } catch (NullPointerException e) {
            e.getMessage();
        }

        findView();
        initView();
        // Visibility is applied after findView because it uses the row fields.
        initIsVisiable(lable);
    }

    private void findView() {
        alterLayout = (RelativeLayout) findViewById(R.id.alter_layout);
        delteLayout = (RelativeLayout) findViewById(R.id.delete_layout);
        pinglunLayout = (RelativeLayout) findViewById(R.id.pinglun_layout);
        jubaoLayout = (RelativeLayout) findViewById(R.id.jubao_layout);
        cancleLayout = (RelativeLayout) findViewById(R.id.cancle_layout);
    }

    private void initView() {
        alterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row checks for a listener, so taps before setYesOnclickListener are
                // ignored.
                if (yesOnclickListener != null) {
                    yesOnclickListener.alterOnclick(viewThread, postion);
                }
            }
        });

        delteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.deleteOnClick(viewThread, postion);
                }
            }
        });

        pinglunLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.pinglubOnClick(viewThread, postion);
                }
            }
        });

        jubaoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.jubaoOnClick(viewThread, postion);
                }
            }
        });

        cancleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.cancleOnClick(viewThread, postion);
                }
            }
        });
    }

    private void initIsVisiable(int lable) {
        // Only 1 hides edit and delete; 0 or any other value leaves those rows as inflated.
        if (1 == lable) {
            alterLayout.setVisibility(View.GONE);
            delteLayout.setVisibility(View.GONE);
        }
    }

    public interface onYesOnclickListener {
        void alterOnclick(ViewThread viewThread, int postion);
        void deleteOnClick(ViewThread viewThread, int postion);
        void pinglubOnClick(ViewThread viewThread, int postion);
        void jubaoOnClick(ViewThread viewThread, int postion);
        void cancleOnClick(ViewThread viewThread, int postion);
    }

    public int getLable() {
        return lable;
    }

    /**
     * Changes the rows only if called before onCreate runs, because initIsVisiable reads lable
     * there and nowhere else.
     */
    public void setLable(int lable) {
        this.lable = lable;
    }

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    public ViewThread getViewThread() {
        return viewThread;
    }

    public void setViewThread(ViewThread viewThread) {
        this.viewThread = viewThread;
    }
}
