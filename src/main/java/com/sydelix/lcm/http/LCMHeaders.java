package com.sydelix.lcm.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMSDK;

import java.util.HashMap;
import java.util.Map;

/** What the SDK's requests share: the access-token header and the connection timeout. */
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

    static void setTimeout(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(Const.CONNECTION_TIMEOUT_SEC, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
