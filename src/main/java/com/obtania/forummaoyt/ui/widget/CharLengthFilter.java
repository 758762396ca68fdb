package com.obtania.forummaoyt.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Limits input length, counting a Chinese character as two English characters.
 */

public class CharLengthFilter implements InputFilter {
    /**
     * The limit is in English-character units, and each matching Chinese character counts as two.
     */
    private int MAX_EN;//最大英文个数
    private String regEx = "[\\u4e00-\\u9fa5]";//unicode编码，判断是否为汉字

    public CharLengthFilter(int mEnMax) {
        this.MAX_EN = mEnMax;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        //获取带转换字符串当前字符的长度
        String kept=dest.subSequence(0,dstart).toString()+dest.subSequence(dend,dest.length()).toString();
        int dindex=kept.length()+getChineseCount(kept);
        //当前要转换的字符加上被转换字符的长度
        int count=source.toString().length()+getChineseCount(source.toString())+dindex;
        // Counts the dest text outside the replaced span plus the whole source. When that is over the limit, the
        // longest prefix of source that fits is kept. For example, with limit 10, dest "abcdef"
        // and source "中文字" keep "中文". If the kept dest text alone already reaches the limit, all input is
        // rejected.
        if(count>MAX_EN){
            String result="";
            if(dindex<MAX_EN){
                int sindex=0;
                int slength=0;
                // 逐个增加字符，找出还能放下的最长前缀
                while ((sindex+dindex)<MAX_EN){
                    int next=slength+1;
                    String sub=source.subSequence(0,next).toString();
                    sindex=getChineseCount(sub)+sub.length();
                    if(sindex+dindex<=MAX_EN)
                        slength=next;
                }
                if(slength!=0)
                 result=source.subSequence(0,slength).toString();
            }
            return result;
        }
        return source;
    }

    /**
     * 获取中文字符个数
     * @param string 待统计的字符串
     * @return 中文字符个数
     */
    private int getChineseCount(String string) {
        int count = 0;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(string);
        while (m.find()) {
            // The pattern has no groups, so this adds exactly one per matched character.
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }
}
