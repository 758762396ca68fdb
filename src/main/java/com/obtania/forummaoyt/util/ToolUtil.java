package com.obtania.forummaoyt.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * @description: 隐藏输入法工具
 */

public class ToolUtil {

    //强制隐藏输入法
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService may return null, in which case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public static String stringToUnicode(String s) {
        StringBuffer out = new StringBuffer("");
        for (int i = 0; i < s.length(); i++) {
            String hex = Integer.toHexString(s.charAt(i));
            out = out.append("\\u" + "0000".substring(hex.length()) + hex);
        }
        return out.toString();
    }


}
