/*
 * Builds the FileProvider authority by appending ".provider" to the package name, for example
 * "com.obtania.forummaoyt.provider".
 */
package com.obtania.forummaoyt.util;

import android.content.Context;

public class ProviderUtil {
    /**
     *  由包名得到FileProvider的authority
     * @param context
     * @return
     */
    public static String getFileProviderName(Context context){
        return context.getPackageName()+".provider";
    }
}
