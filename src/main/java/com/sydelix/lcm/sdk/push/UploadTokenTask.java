/*
 * Sends the signed-in user's push device token to the server through a single shared instance.
 * getInstance creates that instance once and keeps the Context it was first given.
 * uploadDeviceToken builds the JSON body, asks PushApiConst for the URL and queues an
 * LCMJsonObjectRequest on VolleyManager. The listener then receives either the response object or
 * an error string: the LCMError text for a network failure, or the exception message when the
 * request cannot be built, as when the domain is empty.
 */
package com.sydelix.lcm.sdk.push;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONObject;

/**
 * Uploads the push device token of the signed-in user (the access token names the user).
 */
public class UploadTokenTask {
    private static final String TAG = UploadTokenTask.class.getSimpleName();
    private static UploadTokenTask mInstance;
    private Context mContext;

    private UploadTokenTask(Context context) {
        mContext = context;
    }

    /** The first Context passed is the one kept. */
    public static UploadTokenTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UploadTokenTask(context);
        }
        return mInstance;
    }

    /** Posts {"deviceToken"}; the answer is {status, message}. */
    public void uploadDeviceToken(String deviceToken, final OnUploadToken listener) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("deviceToken", deviceToken);
            String api = PushApiConst.getUploadTokenApi();
            LCMLog.i(TAG, "uploadDeviceToken request/url=" + api);
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            listener.onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The VolleyError is wrapped as an LCM_ERROR, but the listener
                            // receives only its toString text, never the LCMError object.
                            listener.onError(new LCMError(error, LCMError.ErrorType.LCM_ERROR).toString());
                        }
                    });
            VolleyManager.getInstance(mContext).onRunHttp(request);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
            // String.valueOf turns a null exception message into the text "null", so onError is
            // never given null from this path.
            listener.onError(String.valueOf(e.getMessage()));
        }
    }

    public interface OnUploadToken {
        void onSuccess(JSONObject response);

        void onError(String errorMsg);
    }
}
