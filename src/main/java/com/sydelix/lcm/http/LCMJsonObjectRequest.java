/*
 * A Volley JSON request with the SDK's shared settings. The constructor applies the timeout and
 * turns off caching. getHeaders adds the bearer token when Volley sends the request.
 */
package com.sydelix.lcm.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/** A JSON request that sends the current access token and uses the SDK's timeout. */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // This runs after super so that it replaces the retry policy and cache flag the superclass
        // set.
        LCMHeaders.configure(this);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The token is read at send time, so a token changed after construction is still used.
        // With no token, the headers are left as they are.
        return LCMHeaders.withToken(super.getHeaders());
    }
}
