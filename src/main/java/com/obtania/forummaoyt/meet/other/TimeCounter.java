/*
 * Drives a confirm button from a CountDownTimer: each tick writes 确定 with the remaining whole
 * seconds into the view if it is a TextView, and at the end the text turns white, the view is
 * enabled and shows plain 确定. cancelCount stops the timer and drops the view so no later callback
 * touches it.
 */
package com.obtania.forummaoyt.meet.other;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 时间计数器
 */
public class TimeCounter extends CountDownTimer {
    private View view;

    /**
     * @param millisInFuture    从开始调用start()到倒计时完成并回调onFinish()的毫秒数
     * @param countDownInterval 接收onTick(long)回调的间隔时间
     * @param view              按钮view
     */
    public TimeCounter(long millisInFuture, long countDownInterval, View view) {
        super(millisInFuture, countDownInterval);
        this.view = view;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 2999 ms left shows 2.
        if (null != view && view instanceof TextView) {
            ((TextView) view).setText("确定(" + millisUntilFinished / 1000 + ")");
        }
    }

    @Override
    public void onFinish() {
        if (null != view && view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(view.getContext().getResources().getColor(R.color.white));
            textView.setEnabled(true);
            textView.setText("确定");
        }
    }

    public void cancelCount() {
        cancel();
        view = null;
    }
}
