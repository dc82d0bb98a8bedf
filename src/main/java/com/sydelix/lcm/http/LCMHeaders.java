package com.sydelix.lcm.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMSDK;

import java.util.HashMap;
import java.util.Map;

/** What the SDK's requests share: the access-token header, the timeout and no cache. */
class LCMHeaders {

    static final String TOKEN_HEADER = "Authorization";

    static Map<String, String> withToken(Map<String, String> headers) {
        Map<String, String> result = new HashMap<String, String>(headers);
        String token = LCMSDK.getAccessToken();
        if (token != null) {
            result.put(TOKEN_HEADER, "Bearer " + token);
        }
        return result;
    }

    /**
     * Answers are per user and per moment, so none is cached, and Volley does not hold a request
     * back behind another to the same URL.
     */
    static void configure(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(Const.CONNECTION_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
    }
}
