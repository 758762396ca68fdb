package com.obtania.forummaoyt.bean;

import java.util.List;

/**
 * The "data" object of one history conversation, filled by Gson, so the field names are the JSON
 * keys. product_info is null when the conversation did not start from a product page.
 */
public class LishiDiaelModle {

    private InquiryInfo inquiry_info;
    private ProductInfo product_info;

    public InquiryInfo getInquiry_info() {
        return inquiry_info;
    }

    public ProductInfo getProduct_info() {
        return product_info;
    }

    /**
     * The visitor and the messages of the conversation, oldest first.
     */
    public static class InquiryInfo {

        private String sendername;
        private String sendermail;
        private String ip;
        private String senderphone;
        private List<Message> message;

        public String getSendername() {
            return sendername;
        }

        public String getSendermail() {
            return sendermail;
        }

        public String getIp() {
            return ip;
        }

        public String getSenderphone() {
            return senderphone;
        }

        public List<Message> getMessage() {
            return message;
        }
    }

    /**
     * The product page the visitor came from.
     */
    public static class ProductInfo {

        private String name;
        private String pic_url;

        public String getName() {
            return name;
        }

        public String getPic_url() {
            return pic_url;
        }
    }

    /**
     * One message. sender is "1" for the seller, "2" for system tips and anything else for the
     * visitor; type is "4" for a picture and "6" for a file, otherwise text. Numbers are kept as
     * text and parsed by the readers. A null date marks a message still being sent.
     */
    public static class Message {

        private String type;
        private String sender;
        private String content;
        private String date;
        private String fileOrigurl;
        private String filename;
        private String filesize;

        public String getType() {
            return type;
        }

        public String getSender() {
            return sender;
        }

        public String getContent() {
            return content;
        }

        public String getDate() {
            return date;
        }

        public String getFileOrigurl() {
            return fileOrigurl;
        }

        public String getFilename() {
            return filename;
        }

        public String getFilesize() {
            return filesize;
        }
    }
}
