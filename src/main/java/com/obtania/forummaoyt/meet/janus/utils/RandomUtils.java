/*
 * Static helpers draw from one shared java.util.Random to produce ints, booleans, opaque RGB
 * colours, a pick from a fixed list of image URLs, and strings of a requested length. randomString
 * hashes the current time plus a random number with EncryptUtils.MD5, then truncates or pads the
 * hash. Padding takes random characters from one randomly chosen entry of the URL list.
 */
package com.obtania.forummaoyt.meet.janus.utils;

import android.graphics.Color;

import com.obtania.forummaoyt.meet.base.EncryptUtils;

import java.util.Random;

public class RandomUtils {

    /**
     * One instance serves every caller; java.util.Random is thread-safe.
     */
    private static Random mRandom = new Random();

    private static final String[] IMAGE_LIST = new String[]{
            "http://img0.imgtn.bdimg.com/it/u=893681297,231693085&fm=26&gp=0.jpg",
            "http://b-ssl.duitang.com/uploads/item/201502/16/20150216204904_3A4jv.jpeg",
            "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1577945825685&di=390f509b781feffedfc98d370cf73b08&imgtype=0&src=http%3A%2F%2Fn.sinaimg.cn%2Fautosina%2Fautotopic%2F400%2Fw1280h720%2F20191205%2F3162-ikhvemy0254523.jpg",
            "http://img5.imgtn.bdimg.com/it/u=3970241558,3752400577&fm=26&gp=0.jpg",
            "http://hbimg.b0.upaiyun.com/e58ee4f7243e879dd32797938ba9cd00de94606092e2-VolQA3_fw658",
            "http://img.pcauto.com.cn/images/upload/upc/tx/auto5/1801/08/c19/72121841_1515399804436.jpg",
            "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1578305487429&di=4d15db4a70b9fa4c51205cb2ad407a79&imgtype=0&src=http%3A%2F%2Ftoutiao.image.mucang.cn%2Ftoutiao-image%2F2018%2F01%2F17%2F19%2F8a02de4fd8a34558a09a78057a6181c2.gif",
            "http://dingyue.nosdn.127.net/MJDbAO8Gx6Khzxp4YywNEm4FuCuTiJg0hhyggmQUCZsC71523866441031.gif",
            "http://img.mp.sohu.com/upload/20170718/3ef2f36a2a264e2195840ad09c0b0b0b_th.png",
            "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1578305730876&di=8b5bd98d540b2583b782166d369c6d52&imgtype=0&src=http%3A%2F%2F5b0988e595225.cdn.sohucs.com%2Fq_70%2Cc_zoom%2Cw_640%2Fimages%2F20180605%2F24416f4dd2514cd0b316ea1007579ce9.gif"
    };

    public static int randomInt() {
        return mRandom.nextInt();
    }

    /**
     * bound must be positive, or nextInt throws IllegalArgumentException; the result lies in 0 to
     * bound-1.
     */
    public static int randomInt(int bound) {
        return mRandom.nextInt(bound);
    }

    public static int randomColor() {
        // A bound of 256 gives each channel 0 to 255, and Color.rgb sets alpha to 255, so colours
        // are always opaque.
        return Color.rgb(randomInt(256), randomInt(256), randomInt(256));
    }

    public static String randomString() {
        return randomString(32);
    }

    /**
     * Despite the parameter name, the result length equals minSize exactly. If MD5 yields 32
     * chars, randomString(8) returns the first 8, and randomString(40) appends 8 random URL
     * characters. A negative minSize makes substring throw.
     */
    public static String randomString(int minSize) {
        String sed = System.currentTimeMillis() + "_" + randomInt(0x00ffffff);
        String value = EncryptUtils.MD5(sed);
        int size = value.length();
        if (size == minSize) {
            return value;
        }
        if (size > minSize) {
            return value.substring(0, minSize);
        }
        StringBuilder append = new StringBuilder(value);
        // One URL is chosen per call, so all padding characters come from that single string.
        String retract = randomNetImageUrl();
        while (size < minSize) {
            append.append(retract.charAt(randomInt(retract.length())));
            ++size;
        }
        return append.toString();
    }

    /**
     * 随机返回一个网络图片的url
     */
    public static String randomNetImageUrl() {
        // Uniform pick over the list's entries.
        return IMAGE_LIST[randomInt(IMAGE_LIST.length)];
    }

    public static boolean randomBoolean() {
        return mRandom.nextBoolean();
    }
}
