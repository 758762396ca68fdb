/*
 * Page resume, page pause and event hooks with empty bodies; calling them has no effect and needs
 * no setup or call order.
 */
package com.obtania.forummaoyt.meet.fakeclass;

import android.app.Activity;

/**
 * 假类，方法均为空实现
 */

public class MobclickAgent {
    public static void onResume(Activity activity) {}; // 页面
    public static void onPause(Activity activity) {}; // 页面
    public static void onEvent(Activity activity, String eventId, String label) {}; // 事件
}
