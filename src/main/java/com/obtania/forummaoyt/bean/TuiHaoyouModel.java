package com.obtania.forummaoyt.bean;

import java.util.List;

/**
 * Reply of the friend recommendation and member search, filled by Gson, so the field names are the
 * JSON keys. result 1 means success; otherwise msg says why.
 */
public class TuiHaoyouModel {

    private int result;
    private String msg;
    private DataBean data;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        /**
         * One recommended or found member. tags is null when the member has none.
         */
        public static class ListBean {

            private String uid;
            private String username;
            private String member_icon;
            private List<String> tags;

            public String getUid() {
                return uid;
            }

            public String getUsername() {
                return username;
            }

            public String getMember_icon() {
                return member_icon;
            }

            public List<String> getTags() {
                return tags;
            }
        }
    }
}
