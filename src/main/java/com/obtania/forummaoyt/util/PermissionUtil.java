/*
 * Asks the user at runtime for camera, audio recording and external-storage read and write access.
 * The public method returns early on Android versions before 6.0. The private overload collects
 * only the permissions not yet granted and requests them together.
 */
package com.obtania.forummaoyt.util;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * 如果没有获取权限，那么就动态申请权限
     * @return 是否发起了权限申请
     */
    public static boolean isNeedRequestPermission(Activity context){
        // Below API 23 permissions are granted at install time, so nothing is requested and false
        // is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return isNeedRequestPermission(context,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    private static boolean isNeedRequestPermission(Activity context,String... perms) {
        List<String> mPerms = new ArrayList<String>();
        for(String perm :perms){
            // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a granted permission, so any
            // other value marks one as missing.
            if(checkPermission(context,perm)!=0){
                mPerms.add(perm);
            }
        }
        if(mPerms.size()>0){
            String[] ps = new String[mPerms.size()];
            // The request is asynchronous and uses request code 0. True means the system dialog
            // was started, not that access was granted; the answer arrives in the Activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(context,mPerms.toArray(ps),0);
            return true;
        } else {
            return false;
        }
    }

    private static int checkPermission(Activity context,String perm){
        return ContextCompat.checkSelfPermission(context,perm);
    }

}
