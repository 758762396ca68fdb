/*
 * Computes elapsed time since a start timestamp in milliseconds, either as the minutes within the
 * current hour or as an mm:ss string.
 */
package com.obtania.forummaoyt.util;

import java.util.Date;

public class UtilInterval {

    public static int getInterval(long startTime){
        // The modulo drops whole hours, so 95 minutes elapsed gives 35. A start time in the future
        // gives zero or a negative result.
        long remainsec = (new Date().getTime()-startTime)%(1000*60*60);
        return (int) (remainsec/(1000*60));
    }


    /**
     * 获取通话时长
     */
    public static String getLengthFormat(long timeStart){
        // Integer division drops the milliseconds, so less than one second elapsed also gives
        // "00:00".
        long time=(System.currentTimeMillis()-timeStart)/1000;//毫秒转为秒
        if (time<=0){
            return "00:00";
        }
        else
        {
            String str1;
            String str2;
            if (time >= 60)
            {
                // Minutes are not capped at 59: 3725 s gives "62:05".
                int minute = (int) (time / 60);
                if (minute < 10)
                    str1 = "0" + String.valueOf(minute);
                else
                    str1 = String.valueOf(minute);
            }
            else
                str1 = "00";
            int second = (int) (time % 60);
            if (second < 10)
                str2 = "0" + String.valueOf(second);
            else
                str2 = String.valueOf(second);

            return str1+":"+str2;
        }
    }
}
