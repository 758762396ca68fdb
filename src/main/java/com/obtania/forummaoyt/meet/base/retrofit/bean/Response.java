/*
 * Base response that defaults to OK and not kicked out; subclasses override either check.
 */
package com.obtania.forummaoyt.meet.base.retrofit.bean;

/**
 * 请求返回数据基类
 *
 */
public class Response {
    public Response() { }

    public boolean isOK() {
        return true;
    }

    /**
     * 是否被踢下线
     * @return
     */
    public boolean isKickOut() {
        return false;
    }
}
