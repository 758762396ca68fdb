package com.obtania.forummaoyt.live.net;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

/**
 * One page of push history from the live server. Code 0 is success. The records are kept as raw
 * JSON and turned into rows by IMDataProtocol.convertHistoryList.
 */
public class LiveHistoryResponse implements Serializable {
    public int code;
    public String msg;
    public List<JsonObject> records;
}
