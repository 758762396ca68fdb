package com.obtania.forummaoyt.model;

import java.util.List;

/**
 * Reply listing the purchasable points levels and the allowed payment types, filled by Gson, so
 * the field names are the JSON keys. result 0 means success.
 */
public class ForpayLevel {

    private int result;
    private DataBean data;

    public int getResult() {
        return result;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<Point> point;
        private List<Paytype> paytype;

        public List<Point> getPoint() {
            return point;
        }

        /**
         * Null when the reply has no "paytype" list.
         */
        public List<Paytype> getPaytype() {
            return paytype;
        }
    }

    /**
     * One points level. Values are kept as text: enable is "1" when the level can be bought, point
     * and giftpoint are whole numbers of points and level is the id sent back to order it.
     */
    public static class Point {

        private String level;
        private String point;
        private String giftpoint;
        private String enable;

        public String getLevel() {
            return level;
        }

        public String getPoint() {
            return point;
        }

        public String getGiftpoint() {
            return giftpoint;
        }

        public String getEnable() {
            return enable;
        }
    }

    /**
     * One allowed payment type: typeid "1" is Alipay, "2" WeChat Pay.
     */
    public static class Paytype {

        private String typeid;

        public String getTypeid() {
            return typeid;
        }
    }
}
