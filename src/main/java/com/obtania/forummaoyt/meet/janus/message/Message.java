package com.obtania.forummaoyt.meet.janus.message;

import org.json.JSONObject;

/**
 * One Janus protocol message: the JSON text sent or received, and its transaction id.
 */
public class Message {
    /**
     * The JSON text as sent on the socket.
     */
    public String content;
    /**
     * The Janus "transaction" of the message, "" when it has none.
     */
    public String id = "";

    public Message() {
    }

    /**
     * Takes the id from the JSON's "transaction" field; text that is not a JSON object leaves it
     * "".
     */
    public Message(String content) {
        this.content = content;
        if (content != null && content.length() > 0) {
            try {
                id = new JSONObject(content).optString("transaction", "");
            } catch (Exception e) {
                // not a JSON object: no transaction
            }
        }
    }

    @Override
    public String toString() {
        return "Message{id=" + id + ", content=" + content + '}';
    }
}
