/*
 * Parameters of an update check: platform and device fields read from Build when an instance is
 * created, plus a current version code and name that can be changed.
 */
package com.obtania.forummaoyt.meet.other;

import android.os.Build;

/**
 * Describe：检查更新的请求参数
 */
public class BaseCheckUpdateRequest {
    final public String platform = "Android";
    final public String brand  = Build.BRAND;
    final public String model  = Build.MODEL;
    final public int versionOfOS  = Build.VERSION.SDK_INT;
    public int currentVersion = 1; // 当前版本
    public String currentVersionName = "1.0.0"; // 当前版本名
}
