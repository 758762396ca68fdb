package com.obtania.forummaoyt.bean;

/**
 * One purchasable points level, filled by Gson from "data.point". enable is 1 when the level
 * can be bought; point and giftpoint are whole numbers of points.
 */
public class Point {

    private int level;
    private int enable;
    private int point;
    private int giftpoint;

    public int getLevel() {
        return level;
    }

    public int getEnable() {
        return enable;
    }

    public int getPoint() {
        return point;
    }

    public int getGiftpoint() {
        return giftpoint;
    }
}
