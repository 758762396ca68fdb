package com.obtania.forummaoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperDate;

/**
 * Time title between messages more than 5 minutes apart (DateUtil.needDisplayTime). The time is
 * shown as HelperDate.setTime2 words it: "HH:mm" today, "昨天 HH:mm", the weekday within a week,
 * the full date before.
 */
public class TimeRenderView extends LinearLayout {

    private TextView timeTitle;

    public TimeRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static TimeRenderView inflater(Context context, ViewGroup viewGroup) {
        return (TimeRenderView) LayoutInflater.from(context).inflate(R.layout.time_title_echat_item, viewGroup, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeTitle = (TextView) findViewById(R.id.time_title);
    }

    /**
     * msgTime: seconds since the epoch (MessageEntity.created).
     */
    public void setTime(Integer msgTime) {
        timeTitle.setText(msgTime == null ? "" : HelperDate.setTime2(msgTime));
    }
}
