/*
 * Builds a modal dialog that shows a message with up to two buttons, a confirm and a cancel, whose
 * labels are passed to the constructor. When the dialog is created it inflates its layout, looks
 * up the three text views, fills or hides them from the stored strings and then wires the buttons
 * to the two callback interfaces. A click only calls the registered callback, and the dialog does
 * not close itself, so the callback has to dismiss it.
 */
package com.obtania.forummaoyt.ecerim.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class CustomDialog extends Dialog {
    private String content;
    private String cancle;
    private String confirm;
    private TextView contentTv;

    /**
     * Leaves all three strings null, so initView hides both buttons and the message keeps whatever
     * text the layout gives it.
     */
    public CustomDialog(Context context, int theme){
        super(context,theme);
    }

    public CustomDialog(Context context, int theme, String content, String cancle, String confirm) {
        super(context,theme);
        this.content = content;
        this.cancle = cancle;
        this.confirm = confirm;
    }

    /**
     * The click handlers read these fields when a click happens, so a listener set after the
     * dialog is shown still takes effect. A null listener makes that button do nothing.
     */
    private onNoOnclickListener noOnclickListener;//取消按钮被点击了的监听器
    private onYesOnclickListener yesOnclickListener;//确定按钮被点击了的监听器
    private TextView confirmTv;
    private TextView cancleTv;

    /**
     * 设置取消按钮的监听
     */

    public void setNoOnclickListener(onNoOnclickListener noOnclickListener) {
        this.noOnclickListener = noOnclickListener;
    }

    /**
     * 设置确定按钮的监听
     */

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findView runs, and findView must run before initView
        // and initEvent, which use the fields it sets.
        setContentView(R.layout.custom_dialog);
        setCanceledOnTouchOutside(false);

        findView();
        initView();
        initEvent();
    }

    private void findView(){
        contentTv = findViewById(R.id.content_tv);
        cancleTv = findViewById(R.id.cancel);
        confirmTv = findViewById(R.id.confirm);
    }

    private void initView(){
        if(!TextUtils.isEmpty(content)){
            contentTv.setText(content);
        }
        // A null or empty label hides the button with GONE, so it takes no space. With both labels
        // empty the dialog has no button to press.
        if(!TextUtils.isEmpty(confirm)){
            confirmTv.setText(confirm);

        }else {
            confirmTv.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(cancle)){
            cancleTv.setText(cancle);
        }else {
            cancleTv.setVisibility(View.GONE);
        }
    }

    private void initEvent(){
       confirmTv.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(yesOnclickListener != null){
                   yesOnclickListener.onYesOnclick();
               }
           }
       });

        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(noOnclickListener != null){
                    noOnclickListener.onNoClick();
                }
            }
        });
    }


    /**
     * 设置确定按钮和取消被点击的接口
     */
    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
