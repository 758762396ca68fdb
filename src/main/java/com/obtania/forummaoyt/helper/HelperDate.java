/*
 * Converts and formats message times given as Unix seconds or as date text, producing Chinese
 * labels relative to today. GetStringFormat turns seconds into "yyyy/MM/dd HH:mm" text in the
 * default time zone, and both setTime overloads and setTime2 reparse that text. dayGap counts
 * whole calendar days back from today, which selects today, yesterday, a weekday name within the
 * past week, or else the full date. The remaining methods convert between second timestamps and
 * date strings, and LongInterval decides whether two message times lie more than five minutes
 * apart.
 */
package com.obtania.forummaoyt.helper;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HelperDate {

    public static final long DIS_INTERVAL = 5 * 60;/* 间隔5分钟 */

    /**
     * Input is in seconds, and multiplying by 1000 gives the milliseconds Date expects. Output
     * uses the device's default time zone.
     */
    public static String GetStringFormat(long longMsgTime) {
        longMsgTime *= 1000;
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(
                longMsgTime));
    }

    public static String setTime(long longMsgTime){
        String strMsgTime =  GetStringFormat(longMsgTime);
        return setTime(strMsgTime);
    }

    /**
     * Uses the same day rules as setTime(String) but keeps the 24-hour clock and adds no 上午/下午
     * marker. For example, 15:05 today stays "15:05", and two to six days back it becomes the
     * weekday name plus "15:05".
     */
    public static String setTime2(long longMsgTime){
        String strMsgTime =   GetStringFormat(longMsgTime);

        Calendar cal = Calendar.getInstance();
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int month1 = cal.get(Calendar.MONTH)+ 1;
        int year1 = cal.get(Calendar.YEAR);
        //创建数字来进行时间的判断
        int nowDateToNum = year1*10000+month1*100+day1;
        String[] WEEK = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why WEEK is indexed with
        // week-1. Sunday remains the default if parsing fails.
        int week = Calendar.SUNDAY;
        try {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(sdf.parse(strMsgTime));
            week = cal2.get(Calendar.DAY_OF_WEEK);
        }catch (Exception e){
            e.printStackTrace();
        }
        //获取这条信息的日期数字
        //截取日期
        int dateNumOfMsg = Integer.valueOf(strMsgTime.split(" ")[0].replace("/",""));
        //截取时间
        String time = strMsgTime.split(" ")[1].trim();
        int hour = Integer.valueOf(time.split(":")[0]);

        String minute = time.split(":")[1];
        // The gap is the number of calendar days between today and the message date, e.g. day 15
        // and day 13 give 2. Any gap outside 0 to 6 returns the full "yyyy/MM/dd HH:mm" string.
        switch (dayGap(strMsgTime)){
            case 0://当天
                strMsgTime = time;
                break;
            case 1://昨天
                strMsgTime = "昨天 "+time;
                break;
            case 2://一周内
            case 3://一周内
            case 4://一周内
            case 5://一周内
            case 6://一周内
                strMsgTime = WEEK[week-1]+" "+time;
                break;
            default:
                break;
        }
        return strMsgTime;
    }

    /**
     * Expects "yyyy/MM/dd HH:mm" text, and text in any other form makes the parsing below throw.
     * Hours 0 to 12 keep the original zero-padded time after 上午. Hours 13 to 23 subtract 12 and
     * lose the padding, so "15:05" becomes "下午 3:05" while "09:05" becomes "上午 09:05".
     */
    public static String setTime(String strMsgTime) {

        Calendar cal = Calendar.getInstance();
        int day1 = cal.get(Calendar.DAY_OF_MONTH);
        int month1 = cal.get(Calendar.MONTH)+ 1;
        int year1 = cal.get(Calendar.YEAR);
        //创建数字来进行时间的判断
        int nowDateToNum = year1*10000+month1*100+day1;
        String[] WEEK = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        int week = Calendar.SUNDAY;
        try {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(sdf.parse(strMsgTime));
            week = cal2.get(Calendar.DAY_OF_WEEK);
        }catch (Exception e){
            e.printStackTrace();
        }
        //获取这条信息的日期数字
        //截取日期
        int dateNumOfMsg = Integer.valueOf(strMsgTime.split(" ")[0].replace("/",""));
        //截取时间
        String time = strMsgTime.split(" ")[1].trim();
        int hour = Integer.valueOf(time.split(":")[0]);

        String minute = time.split(":")[1];
        // A gap of 0 is today, 1 is yesterday, and 2 to 6 gives the weekday name. Any other gap,
        // including future dates and the -1 that dayGap returns on a parse failure, returns the
        // input unchanged.
        switch (dayGap(strMsgTime)){
            case 0://当天
                if(hour < 13){
                    strMsgTime = "上午 "+time;
                }else {
                    hour -= 12;
                    strMsgTime = "下午 "+hour+":"+minute;
                }
                break;
            case 1://昨天
                if(hour < 13){
                    strMsgTime = "昨天 上午"+time;
                }else {
                    hour -= 12;
                    strMsgTime = "昨天 下午"+hour+":"+minute;
                }
                break;
            case 2://一周内
            case 3://一周内
            case 4://一周内
            case 5://一周内
            case 6://一周内
                if(hour < 13){
                    strMsgTime = WEEK[week-1]+" 上午"+time;
                }else {
                    hour -= 12;
                    strMsgTime = WEEK[week-1]+" 下午"+hour+":"+minute;
                }
                break;

            default:
                break;
        }

        return strMsgTime;
    }

    /**
     * Parses text shaped like "yyyyMMdd HH:mm:ss" and passes whole seconds into GetStringFormat,
     * so the result reads "yyyy/MM/dd HH:mm" and drops the seconds. Unparsable text throws
     * ParseException to the caller.
     */
    public static String formatTime(String time) throws Exception {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTime(format.parse(time));

        return GetStringFormat(Long.valueOf(String.valueOf(cal.getTimeInMillis())) / 1000);
    }

    public static String timeStamp2Date(String seconds, String format) {

        // Null, empty and the literal text "null" all give an empty string instead of a date.
        if (seconds == null || seconds.isEmpty() || seconds.equals("null")) {

            return "";
        }

        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        // Appending "000" turns the seconds text into milliseconds without arithmetic. Text that
        // is not digits makes Long.valueOf throw NumberFormatException.
        return sdf.format(new Date(Long.valueOf(seconds + "000")));
    }

    /**
     * Returns whole seconds since the epoch as text. When the pattern or the parse fails, it
     * prints the stack trace and returns an empty string.
     */
    public static String date2TimeStamp(String date_str, String format) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat(format);

            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Both the message date and today are taken at midnight. The millisecond difference divided by
     * one day is rounded, so a 23- or 25-hour day around a daylight-saving change still counts as
     * one day. Messages dated after today give a negative number.
     */
    private static int dayGap(String strMsgTime) {
        try {
            Calendar msg = Calendar.getInstance();
            msg.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(strMsgTime.split(" ")[0]));
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            return (int) Math.round((now.getTimeInMillis() - msg.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns true only when the first time exceeds the second by more than DIS_INTERVAL, so both
     * arguments must be in seconds. A gap of exactly 300 gives false.
     */
    public static boolean LongInterval(long longMsgTime, long lastMsgTime) {
        if (longMsgTime - lastMsgTime > HelperDate.DIS_INTERVAL) {
            return true;
        } else {
            return false;
        }
    }
}
