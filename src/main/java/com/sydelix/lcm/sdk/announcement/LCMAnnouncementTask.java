/*
 * Builds the announcement URL and sends a GET with no body through the shared Volley queue. It
 * hands the JSON answer, or an LCMError, to the listener. The single instance keeps only the
 * application context, so it does not hold the activity that first asked for it.
 */
package com.sydelix.lcm.sdk.announcement;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;

import org.json.JSONObject;

/**
 * Asks the server for the announcement that applies to the current user. The answer is the
 * announcement object, or one without announcementId when there is none.
 */
public class LCMAnnouncementTask {

    private static final String TAG = LCMAnnouncementTask.class.getSimpleName();

    private static LCMAnnouncementTask mInstance;

    private Context mContext;

    private LCMAnnouncementTask(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LCMAnnouncementTask getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LCMAnnouncementTask(context);
        }
        return mInstance;
    }

    /**
     * The listener is called exactly once: LCMSDK blocks resume until it answers.
     */
    public void checkAnnouncement(final CheckAnnouncementListener listener) {
        try {
            // This throws LCMException when the domain is empty or when HostConfig fails. Either
            // way, control goes to the catch below and no request is sent.
            String api = AnnouncementApiConst.getCheckAnnouncementApi();

            LCMLog.i(TAG, "checkAnnouncement url: " + api);

            // A GET with a null body sends no payload. The token header and timeout come from
            // LCMJsonObjectRequest.
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.GET, api, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "checkAnnouncement response:" + response);
                            // Volley delivers this on the main thread. The response is passed on
                            // unchanged, whether or not it has an announcementId.
                            listener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "checkAnnouncement error", error);
                            // The VolleyError is passed into the LCMError, so the listener can see
                            // the network cause. The catch below has no such cause to pass.
                            listener.onError(new LCMError(error, LCMError.ErrorType.ANNOUNCEMENT_ERROR));
                        }
                    }
            );

            // onRunHttp tags the request with REQUEST_TAG and queues it. This method returns
            // before any answer arrives.
            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "checkAnnouncement failed", e);
            // Unlike the network callbacks, this error reaches the listener on the caller's thread
            // before checkAnnouncement returns.
            listener.onError(new LCMError(LCMError.ErrorType.ANNOUNCEMENT_ERROR));
        }
    }

    public interface CheckAnnouncementListener {
        /**
         * Receives the server's JSON answer unchanged.
         */
        void onSuccess(JSONObject response);
        void onError(LCMError error);
    }
}
