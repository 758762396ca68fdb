package com.obtania.forummaoyt.util;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's String request. It differs from StringRequest in two ways: a body without a charset
 * in its Content-Type is read as UTF-8 (StringRequest falls back to ISO-8859-1, which garbles
 * Chinese text), and setCookie adds a Cookie header. POST form fields come from getParams, which
 * callers override in an anonymous subclass.
 */
public class MyStringObjectRequest extends StringRequest {

    private String cookie;

    public MyStringObjectRequest(String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public MyStringObjectRequest(int method, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Sent as the Cookie header as it is, e.g. "a=1;b=2". Null or "" sends no header.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        if (!TextUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
