package com.obtania.forummaoyt.bean;

/**
 * The "result" and "msg" of a server reply, copied by hand. result is kept as text; "1" means
 * success for the forum hosts.
 */
public class ResponseMeg {

    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
