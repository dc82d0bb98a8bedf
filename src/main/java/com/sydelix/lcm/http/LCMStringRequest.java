package com.sydelix.lcm.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/** A GET that sends the current access token and uses the SDK's timeout. */
public class LCMStringRequest extends StringRequest {

    public LCMStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        LCMHeaders.configure(this);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return LCMHeaders.withToken(super.getHeaders());
    }
}
