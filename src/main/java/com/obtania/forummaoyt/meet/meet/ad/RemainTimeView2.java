/*
 * Counts down to an end time given in epoch seconds and shows the time left as two-digit day,
 * hour, minute and second fields. setStartTime cancels any previous timer and starts a
 * CountDownTimer that ticks every second. Each tick is converted to whole seconds, then split into
 * days, hours, minutes and seconds. When the timer finishes, all four fields show zeros and the
 * optional callback runs. setForceEnglish switches only the unit labels between English and
 * Chinese.
 */
package com.obtania.forummaoyt.meet.meet.ad;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class RemainTimeView2 extends LinearLayout {
    private CountDownTimer countDownTimer = null;
    private TextView viewDay;
    private TextView viewDayUnit;
    private TextView viewHour;
    private TextView viewHourUnit;
    private TextView viewMinute;
    private TextView viewMinuteUnit;
    private TextView viewSecond;
    private TextView viewSecondUnit;
    private RemainTimeView2.OnFinishCallback mOnFinishCallback;

    public RemainTimeView2(Context context) {
        this(context, null);
    }

    public RemainTimeView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemainTimeView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_remain_time_view_2, this, true);
        viewDay = findViewById(R.id.day);
        viewHour = findViewById(R.id.hour);
        viewMinute = findViewById(R.id.minute);
        viewSecond = findViewById(R.id.second);
        viewDayUnit = findViewById(R.id.day_unit);
        viewHourUnit = findViewById(R.id.hour_unit);
        viewMinuteUnit = findViewById(R.id.minute_unit);
        viewSecondUnit = findViewById(R.id.second_unit);
    }

    public void setForceEnglish(boolean forceEnglish) {
        viewDayUnit.setText(forceEnglish ? "Day" : "天");
        viewHourUnit.setText(forceEnglish ? "Hour" : "时");
        viewMinuteUnit.setText(forceEnglish ? "Minute" : "分");
        viewSecondUnit.setText(forceEnglish ? "Second" : "秒");
    }

    private void updateTimeString(long time) {
        // The time is converted to whole seconds before the cast to int, so long countdowns fit.
        secToTime((int) (time / 1000L));
    }

    public void setOnFinishCallback(RemainTimeView2.OnFinishCallback onFinishCallback) {
        this.mOnFinishCallback = onFinishCallback;
    }

    public void setStartTime(long endTime) {
        release();
        long addMilli = 100L;
        // The end time is in seconds and is scaled to ms before subtracting now. The extra 100 ms
        // absorbs start-up delay: an end 60 s away gives 60100 ms, and the first tick shows 01:00
        // rather than 00:59. An end already past gives a zero or negative span, and CountDownTimer
        // then finishes at once, so the callback can run inside this call.
        long time = endTime * 1000L - System.currentTimeMillis() + addMilli;
        countDownTimer = new CountDownTimer(time, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateTimeString(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                updateTimeString(0);
                if (mOnFinishCallback != null) {
                    mOnFinishCallback.onFinish();
                }
            }
        }.start();
    }

    public void release() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Clearing the field makes a second release, or a release before any start, a no-op.
        countDownTimer = null;
    }

    private void updateTimeView(String day, String hour, String minute, String second) {
        viewDay.setText(day);
        viewHour.setText(hour);
        viewMinute.setText(minute);
        viewSecond.setText(second);
    }

    /**
     * Takes whole seconds. For example, 90061 s is 1501 minutes and 25 hours, shown as 01 day
     * 01:01:01.
     */
    private void secToTime(int mis) {
        int seconds = mis;
        if (seconds <= 0) {
            updateTimeView("00", "00", "00", "00");
            return;
        }
        // Under an hour, the hour and day fields stay 00, e.g. 754 s gives 12 minutes and shows 00
        // 00 12 34.
        int minutes = seconds / 60;
        if (minutes < 60) {
            int second = seconds % 60;
            updateTimeView("00", "00", unitFormat(minutes), unitFormat(second));
            return;
        }
        int hours = minutes / 60;
        minutes = minutes % 60;
        int hour = hours;
        // Subtracting the whole hours and minutes leaves the same value as seconds % 60.
        int second = seconds - hour * 60 * 60 - minutes * 60;
        if (hours < 24) {
            updateTimeView("00", unitFormat(hour), unitFormat(minutes), unitFormat(second));
        } else {
            int day = hours / 24;//分钟超过一天
            hour = hours % 24;
            updateTimeView(unitFormat(day), unitFormat(hour), unitFormat(minutes), unitFormat(second));
        }
    }

    private String unitFormat(int i) {
        String retStr = null;
        // Only 0..9 gain a leading zero, e.g. 7 becomes "07"; 10 and above, including day counts
        // such as 123, are shown as they are.
        if (i >= 0 && i < 10) {
            retStr = "0" + i;
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    public interface OnFinishCallback {
        void onFinish();
    }
}
