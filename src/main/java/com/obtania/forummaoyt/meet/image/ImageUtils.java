/*
 * Image helpers for ImageView whose bodies are empty: load calls leave the view unchanged, pause
 * and resume do nothing, and isLoadPaused always reports false, even after pauseImageLoad.
 */
package com.obtania.forummaoyt.meet.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * 假类，方法均为空实现
 */

public class ImageUtils {
    public static void load(ImageView imageview, String string) {};
    public static void load(ImageView imageview, String string, int intParam) {};
    public static void loadCircle(ImageView imageview, String string) {};
    public static boolean isLoadPaused(Context context) {return false;};
    public static void pauseImageLoad(Context context) {};
    public static void resumeImageLoad(Context context) {};
    public static void loadRadius(ImageView imageview, String string, int intParam1, int intParam2) {};
}
