/*
 * Shows a live countdown to a start time in a text view. setStartTime turns an epoch time in
 * seconds into a remaining span and runs one CountDownTimer, which refreshes the text about once a
 * second. Each tick formats the remaining milliseconds as HH:mm:ss and inserts the result into a
 * string resource. When the timer ends, the text reads zero and the optional callback runs.
 * release cancels the timer; setStartTime calls it first, so at most one timer belongs to the
 * view.
 */
package com.obtania.forummaoyt.meet.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obtania.forummaoyt.R;

public class RemainTimeView extends AppCompatTextView {

    private OnFinishCallback mOnFinishCallback;

    private CountDownTimer countDownTimer = null;

    public RemainTimeView(Context context) {
        this(context, null);
    }

    public RemainTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemainTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateTimeString(long remainSec) {
        setText(getResources().getString(R.string.tip_meeting_start_remain_time, secToTime(remainSec)));
    }

    public void setOnFinishCallback(OnFinishCallback onFinishCallback) {
        mOnFinishCallback = onFinishCallback;
    }

    public void setStartTime(long startSecond) {
        release();
        // Converts seconds to milliseconds and adds 100 ms of slack. Example: a start 90 s ahead
        // gives about 90100 ms, and ticks come every 1000 ms.
        long reaming = (startSecond * 1000 - System.currentTimeMillis() + 100);
        countDownTimer = new CountDownTimer(reaming, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Passes milliseconds, which secToTime expects despite its name.
                updateTimeString(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The text is forced to zero before the callback, so it reads 00:00:00 when the
                // callback runs.
                updateTimeString(0);
                if (mOnFinishCallback != null) {
                    mOnFinishCallback.onFinish();
                }
            }
        };
        countDownTimer.start();
    }

    public void release() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }

    // Input is in milliseconds; output is formatted as HH:mm:ss
    private String secToTime(long second) {
        // Truncates to whole seconds: 59999 ms becomes 59 s, so anything under 1000 ms shows as
        // 00:00:00.
        int timeSec = (int) (second / 1000);
        String theTime;
        if (timeSec > 0) {
            // Under an hour: 125 s gives min 2, sec 5, shown as "00:02:05".
            if (timeSec / 60 < 60) {
                int min = timeSec / 60;
                int sec = timeSec % 60;
                theTime = "00:" + unitFormat(min) + ":" + unitFormat(sec);
            } else {
                //hour
                int hour = timeSec / 3600;
                // Example: 3725 s gives hour 1, min 62 % 60 = 2, sec 3725 − 3600 − 120 = 5, shown
                // as "01:02:05".
                int min = (timeSec) / 60 % 60;
                int sec = timeSec - 3600 * hour - 60 * min;
                theTime = unitFormat(hour) + ":" + unitFormat(min) + ":" + unitFormat(sec);
            }
        } else {
            theTime = "00:00:00";
        }
        return theTime;

    }

    private String unitFormat(int i) {
        String retStr;
        // Pads single digits to two. Only non-negative values reach this, because timeSec is
        // positive here; hours of 100 or more print three digits.
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }


    /**
     * Runs on the timer's callback after the final text update.
     */
    public interface OnFinishCallback {
        void onFinish();
    }
}
