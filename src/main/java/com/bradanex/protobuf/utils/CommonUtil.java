package com.bradanex.protobuf.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * @desc 通用工具：IM本地文件的存放位置、图片类型判断
 * Files live under <external storage>/Maoyt/im/ (the app's own "Maoyt" folder), one folder per
 * kind: images taken with the camera and audio received in chats.
 */
public class CommonUtil {

    private static final String ROOT_DIR = "Maoyt" + File.separator + "im";
    private static final String IMAGE_DIR = "image";
    private static final String AUDIO_DIR = "audio";

    private CommonUtil() {
    }

    /**
     * Full path for a new image file, e.g. getImageSavePath("1700000000000.jpg") gives
     * "/storage/emulated/0/Maoyt/im/image/1700000000000.jpg". The folder is created when missing;
     * the file itself is not.
     */
    public static String getImageSavePath(String fileName) {
        return new File(getSaveDir(IMAGE_DIR), fileName).getAbsolutePath();
    }

    /**
     * Full path for a received voice clip, named by its session and message id, e.g.
     * ".../Maoyt/im/audio/1_1001_10007_42.audio".
     */
    public static String getAudioSavePath(String sessionKey, int msgId) {
        String name = sessionKey + "_" + msgId + ".audio";
        return new File(getSaveDir(AUDIO_DIR), name).getAbsolutePath();
    }

    /**
     * True when the address names a GIF picture: the path part (before any '?' or '#') ends with
     * ".gif", in any case. "http://a.example/x.GIF?w=10" is a GIF; null or "" is not.
     */
    public static boolean gifCheck(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.toLowerCase(Locale.US).endsWith(".gif");
    }

    private static File getSaveDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), ROOT_DIR + File.separator + type);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
