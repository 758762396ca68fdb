/*
 * Reply holding a message, a numeric result code and typed data; only a result of exactly 0 counts
 * as OK.
 */
package com.obtania.forummaoyt.meet.baseecer;

import com.obtania.forummaoyt.meet.base.retrofit.bean.Response;

/**
 * 请求返回数据
 *
 */
public class EcerResponse<T> extends Response {
    public String message = "";
    public float result = 0;
    public T data = null;

    @Override
    public boolean isOK() {
        return 0.f == result;
    }
}
