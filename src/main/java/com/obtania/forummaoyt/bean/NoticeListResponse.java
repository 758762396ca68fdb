package com.obtania.forummaoyt.bean;

import java.util.List;

/**
 * The "data" object of the notice list: the notices of one type under "message".
 */
public class NoticeListResponse {

    private List<NoticeModel> message;

    public List<NoticeModel> getMessage() {
        return message;
    }
}
