package com.sydelix.lcm.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process. Every request it runs carries the tag
 * "request_tag", which LCMSDK.onDestroy cancels.
 */
public class VolleyManager {

    public static final String REQUEST_TAG = "request_tag";

    private static VolleyManager mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyManager(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void onRunHttp(Request<T> request) {
        request.setTag(REQUEST_TAG);
        mRequestQueue.add(request);
    }
}
