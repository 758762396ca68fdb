package com.obtania.forummaoyt.util;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * JsonObjectRequest with an optional Cookie header (setCookie). Without a body the request is a
 * GET unless a method is given; with a body the plain constructors send a POST, as in Volley.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

    private String cookie;

    public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public MyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    /**
     * Request with no body; the query string carries the parameters even for POST.
     */
    public MyJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, (JSONObject) null, listener, errorListener);
    }

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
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
}
