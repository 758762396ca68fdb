package com.obtania.forummaoyt.live.chat.im;

import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command to the live server. It goes out as a single JSON text frame holding "cmd", a random
 * "transaction" that the reply carries back, and the command's own fields.
 *
 * @param <T> type of the local object the request was made for, if any (the chat message for a
 *            chat send)
 */
public class IMRequest<T> {
    public final int cmd;
    public final String transaction;
    /**
     * The local object this request stands for, shown before the reply arrives; null for most
     * commands.
     */
    public T originRequestBean;
    private final JSONObject body = new JSONObject();

    public IMRequest(int cmd) {
        this.cmd = cmd;
        // Same form as the ping's transaction in WebSocketIM.
        this.transaction = RandomUtils.randomString(10);
        put("cmd", cmd);
        put("transaction", transaction);
    }

    public IMRequest<T> put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            // Only a NaN or infinite number is refused; such a field is left out.
            e.printStackTrace();
        }
        return this;
    }

    public String convert2String() {
        return body.toString();
    }
}
