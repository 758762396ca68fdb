/*
 * Sends a POST whose body and Content-Type both come from the MultipartEntity this request owns,
 * so the boundary in the header always matches the one in the body. Callers must add all parts
 * through getMultiPartEntity() before Volley reads getBody. The response bytes are decoded into a
 * String. The listener is shared between cancel() and deliverResponse() and guarded by lock, so
 * once cancel() has cleared it, no later delivery reaches the caller.
 */
package com.obtania.forummaoyt.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * POSTs a multipart/form-data body (file uploads) and delivers the response as a String. Callers
 * fill the body through getMultiPartEntity() before adding the request to the queue.
 */
public class MultipartRequest extends Request<String> {

    private final Object lock = new Object();
    private Response.Listener<String> listener;
    private final MultipartEntity multipartEntity = new MultipartEntity();

    public MultipartRequest(String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return multipartEntity;
    }

    @Override
    public String getBodyContentType() {
        return multipartEntity.getContentType();
    }

    @Override
    public byte[] getBody() {
        return multipartEntity.getBody();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response Content-Type, with UTF-8 when it names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the named charset is not supported.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void cancel() {
        super.cancel();
        // Pairs with the read in deliverResponse, so a cancel that finishes first stops the
        // callback.
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    protected void deliverResponse(String response) {
        Response.Listener<String> current;
        synchronized (lock) {
            // The listener is read under the lock but called outside it, so a slow callback never
            // blocks cancel().
            current = listener;
        }
        if (current != null) {
            current.onResponse(response);
        }
    }
}
