/*
 * Builds a dialog from the regisdialog layout with an image, a message and two buttons.
 * createDialog must run first, because it creates the Dialog and finds the buttons that setButton
 * and setListener use. Until it runs, getDialog returns null. Nothing here shows the dialog; the
 * caller shows it through getDialog.
 */
package com.obtania.forummaoyt.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 自定义弹出窗口之退出对话框
 */
public class RegisDialog {
        private Dialog dialog;
        private Button send;
        private Button quit;
        /*
        参数：
				String text 弹窗要显示的text
				int image 弹窗要显示的图片
				Context context 需要的上下文环境  一般用this即可
		*/
        public void createDialog(String text, int image, Context context) {
            dialog = new Dialog(context, R.style.dialog1);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.regisdialog, null);
            ImageView view = (ImageView) v.findViewById(R.id.image);
            TextView textView = (TextView) v.findViewById(R.id.text);
            view.setImageResource(image);
            textView.setText(text);

             send = (Button) v.findViewById(R.id.send);
             quit = (Button) v.findViewById(R.id.quit);
            dialog.getWindow().setContentView(v);//自定义布局应该在这里添加，要在dialog.show()的前面

        }
        /**
         * The first text labels the send button and the second labels the quit button.
         */
        public void setButton(String s1,String s2){
            send.setText(s1);
            quit.setText(s2);
        }

        public Dialog  getDialog(){

            return this.dialog;
        }

        /**
         * The first listener goes to send and the second to quit. Nothing here dismisses the
         * dialog, so the listeners must call dismiss on getDialog() when needed.
         */
        public void setListener( View.OnClickListener onClickListener,View.OnClickListener onClickListener1){
            send.setOnClickListener(onClickListener);
            quit.setOnClickListener(onClickListener1);
        }

}
