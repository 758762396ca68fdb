package com.bradanex.protobuf.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * @desc 聊天时间的显示规则
 * IM times are seconds since the epoch (MessageEntity.created, session update time).
 */
public class DateUtil {

    /** A time title is shown between two messages more than 5 minutes apart. */
    private static final int TIME_TITLE_INTERVAL = 5 * 60;

    private DateUtil() {
    }

    /**
     * Whether a time title goes before a message created at currentTime (seconds) that follows a
     * message created at lastTime. True when the gap is more than 5 minutes, so the first message
     * (lastTime 0) always gets one; 10:00:00 then 10:04:59 shares a title, 10:00:00 then 10:05:01
     * does not.
     */
    public static boolean needDisplayTime(int lastTime, int currentTime) {
        return Math.abs((long) currentTime - (long) lastTime) > TIME_TITLE_INTERVAL;
    }

    /**
     * Short time for the session list: "HH:mm" today, "昨天" yesterday, "MM-dd" earlier this year,
     * "yyyy-MM-dd" before that. 0 or less gives "". Values too large to be seconds are read as
     * milliseconds.
     */
    public static String getSessionTime(long time) {
        if (time <= 0) {
            return "";
        }
        long millis = time > 100000000000L ? time : time * 1000L;
        Calendar msgCal = Calendar.getInstance();
        msgCal.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        Date date = new Date(millis);

        if (isSameDay(msgCal, now)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(msgCal, yesterday)) {
            return "昨天";
        }
        if (msgCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
