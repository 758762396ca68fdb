/*
 * Holds one process-wide Volley request queue behind a lazily created singleton. init must be
 * called with a Context before getRequestQueue, which otherwise throws IllegalArgumentException,
 * and each later init call replaces the queue.
 */
package com.obtania.forummaoyt.helper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class HelperVolley {
    /**
     * volatile together with the second null check inside the lock keeps two threads from creating
     * two instances and from seeing a partly built one.
     */
    private static volatile HelperVolley instance;
    private RequestQueue requestQueue = null;

    private HelperVolley() {
    }

    public static HelperVolley getInstance() {
        if (instance == null) {
            synchronized (HelperVolley.class) {
                if (instance == null) {
                    instance = new HelperVolley();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            throw new IllegalArgumentException("RequestQueue is not initialized.");
        }
        return requestQueue;
    }

}
