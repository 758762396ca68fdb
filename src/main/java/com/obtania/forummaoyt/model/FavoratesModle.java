package com.obtania.forummaoyt.model;

import java.util.List;

/**
 * Reply of the favourite threads list, filled by Gson, so the field names are the JSON keys.
 * result 1 means success; otherwise msg says why.
 */
public class FavoratesModle {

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
         * One favourite thread. Counts are kept as text; dateline may hold HTML.
         */
        public static class ListBean {

            private String tid;
            private String subject;
            private String author;
            private String dateline;
            private String replies;
            private String views;

            public String getTid() {
                return tid;
            }

            public String getSubject() {
                return subject;
            }

            public String getAuthor() {
                return author;
            }

            public String getDateline() {
                return dateline;
            }

            public String getReplies() {
                return replies;
            }

            public String getViews() {
                return views;
            }
        }
    }
}
