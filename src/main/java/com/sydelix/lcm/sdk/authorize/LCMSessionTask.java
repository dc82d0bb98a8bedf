package com.sydelix.lcm.sdk.authorize;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the session endpoints. Both calls POST a JSON body and answer {accessToken,
 * userInfo} through the listener. A URL or body that cannot be built reaches onError too.
 */
public class LCMSessionTask {

    private static final String TAG = LCMSessionTask.class.getSimpleName();

    private static LCMSessionTask mInstance;

    private Context mContext;

    private LCMSessionTask(Context context) {
        // The application context, since the timer and pause() call this off any activity.
        mContext = context.getApplicationContext();
    }

    public static LCMSessionTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMSessionTask(context);
        }
        return mInstance;
    }

    /**
     * Starts a session for the store credential. The body carries the credential text and the
     * device capability.
     */
    public void createSession(String credential, JSONObject capability, OnSessionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("credential", credential);
            body.put("capability", capability);
            post("createSession", AuthApiConst.getCreateSessionApi(), body, listener);
        } catch (LCMException | JSONException e) {
            LCMLog.e(TAG, "createSession failed", e);
            listener.onError(new VolleyError(e));
        }
    }

    /**
     * Renews the session of the current access token. action tells why: "resume", "pause" or
     * "update".
     */
    public void updateSession(String action, OnSessionListener listener) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            post("updateSession", AuthApiConst.getUpdateSessionApi(), body, listener);
        } catch (LCMException | JSONException e) {
            LCMLog.e(TAG, "updateSession failed", e);
            listener.onError(new VolleyError(e));
        }
    }

    private void post(final String name, String api, JSONObject body, final OnSessionListener listener) {
        LCMLog.i(TAG, name + " url: " + api);

        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the response carries the access token, so it is not logged
                        LCMLog.i(TAG, name + " response received");
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LCMLog.e(TAG, name + " error", error);
                        listener.onError(error);
                    }
                }
        );

        VolleyManager.getInstance(mContext).onRunHttp(request);
    }

    public interface OnSessionListener {
        void onSuccess(JSONObject response);
        void onError(VolleyError error);
    }
}
