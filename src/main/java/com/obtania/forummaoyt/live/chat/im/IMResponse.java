package com.obtania.forummaoyt.live.chat.im;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One frame from the live server. Replies echo the request's "cmd" and "transaction" and carry a
 * result "code" (0 is success); broadcasts have their own cmd. The other fields sit at the top
 * level of the frame and are read with the opt* methods.
 */
public class IMResponse {
    public final int cmd;
    public final int code;
    public final String transaction;
    private final JSONObject content;

    public IMResponse(JSONObject content) {
        this.content = content == null ? new JSONObject() : content;
        this.cmd = this.content.optInt("cmd", 0);
        this.code = this.content.optInt("code", 0);
        this.transaction = this.content.optString("transaction", "");
    }

    public boolean isOK() {
        return 0 == code;
    }

    /**
     * "" when the field is missing.
     */
    public String optString(String key) {
        return content.optString(key, "");
    }

    /**
     * 0 when the field is missing or not a number.
     */
    public int optInt(String key) {
        return content.optInt(key, 0);
    }

    public JSONObject optJsonObject(String key) {
        return content.optJSONObject(key);
    }

    public JSONArray optJsonArray(String key) {
        return content.optJSONArray(key);
    }
}
