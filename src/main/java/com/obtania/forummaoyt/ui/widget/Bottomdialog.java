/*
 * Builds a full-width dialog that sits at the bottom of the screen and holds two buttons labelled
 * from the constructor. Callers attach handlers through setListner and then show the Dialog
 * returned by getDialog. Neither button dismisses the dialog by itself.
 */
package com.obtania.forummaoyt.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obtania.forummaoyt.R;

public  class Bottomdialog {
    Button send,quit;
    Dialog dialog;

    public Bottomdialog(Context context,String sendtext,String quittext) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottomdialog,null);
        send = view.findViewById(R.id.call);
        send.setText(sendtext);
        quit = view.findViewById(R.id.quit);
        quit.setText(quittext);
        // The local dialog is fully configured before it is stored in the field at the end of the
        // constructor.
        Dialog dialog = new Dialog(context,R.style.dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anidialog);
        window.getDecorView().setPadding(0,0,0,5);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        dialog.setContentView(view);
        this.dialog = dialog;

    }

    /**
     * Either listener may be null, which leaves that button with no click handler.
     */
    public  void setListner(View.OnClickListener send,View.OnClickListener quit){
        this.send.setOnClickListener(send);
        this.quit.setOnClickListener(quit);
    }
    public Dialog getDialog(){
       return dialog;
    }

}
