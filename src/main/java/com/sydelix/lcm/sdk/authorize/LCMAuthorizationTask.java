/*
 * Sends the SDK's authorization requests. Each method asks AuthApiConst for an endpoint URL, adds
 * a query string or a JSON body, and wraps it in an LCMStringRequest or LCMJsonObjectRequest with
 * two callbacks before queuing it on VolleyManager. The result reaches the caller later through
 * the listener the method takes. getAllUserIds, resetUser and switchUser first parse the reply
 * into IdBean or User objects, unlinkAccount reports bare success, and the others forward the raw
 * string or JSON. When the URL cannot be built, the LCMException is only logged and neither
 * callback runs.
 */
package com.sydelix.lcm.sdk.authorize;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.LCMJsonObjectRequest;
import com.sydelix.lcm.http.LCMStringRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMAuthorizationTask {

    /**
     * Created on the first getInstance call. The check and the assignment are not synchronized, so
     * that first call should come from one thread.
     */
    private static LCMAuthorizationTask mInstance;

    private static final String TAG = LCMAuthorizationTask.class.getSimpleName();

    private Context mContext;

    private LCMApplication application;

    /**
     * Keeps the context from first use and casts its application context to LCMApplication, which
     * getStoreType reads app info from; a different Application class throws ClassCastException
     * here.
     */
    private LCMAuthorizationTask(Context context) {

        mContext = context;
        application = (LCMApplication) context.getApplicationContext();
    }

    public static LCMAuthorizationTask getInstance(Context context) {

        // Later calls return the existing instance and ignore their context argument, so the first
        // caller's context stays held by this static field.
        if (mInstance == null) {
            mInstance = new LCMAuthorizationTask(context);
        }

        return mInstance;
    }

    /**
     * Reports the raw response body. If building the URL or encoding a parameter fails, the error
     * is only logged or printed and neither callback runs.
     */
    public void getStoreType(final GetStoreTypeListener listener) {
        try {

            String api = AuthApiConst.getGetStoreTypeApi();

            StringBuilder params = new StringBuilder();
            // bundleId and signatureSHA1 are URL-encoded, but affcode and appVersion go in as
            // loadAppInfo returns them, with one loadAppInfo call per value. A null from get
            // appears as the text null, and the string
            // ?bundleId=...&signatureSHA1=...&affcode=...&appVersion=... is appended straight to
            // the endpoint.
            params.append("?bundleId=").append(Utils.encodeUrl(Utils.getPackageName(mContext)))
                    .append("&signatureSHA1=").append(Utils.encodeUrl(Utils.getSignatureSHA1(mContext)))
                    .append("&affcode=").append(application.loadAppInfo(mContext).get("affcode"))
                    .append("&appVersion=").append(application.loadAppInfo(mContext).get("appVersion"));

            String url = api + params.toString();

            LCMLog.i(TAG, "getStoreType request/url=" + url);

            LCMStringRequest request = new LCMStringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(TAG, "getStoreType response:" + response);

                            listener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "getStoreType error", error);

                            listener.onError(error);
                        }
                    }

            );

            // Queues the request and returns at once; one of the two callbacks above fires later.
            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "getStoreType failed", e);
        } catch (UnsupportedEncodingException e) {
            // Utils.encodeUrl can throw this. It goes only to the stack trace, not to LCMLog or
            // the listener.
            e.printStackTrace();
        }


    }

    /**
     * Requests the bare endpoint URL with no parameters and forwards the body as a string.
     */
    public void getLinkInfo(final GetLinkInfoListener listener) {
        try {
            String api = AuthApiConst.getGetLinkInfoApi();

            LCMLog.i(TAG, "getLinkInfo request/url=" + api);


            LCMStringRequest request = new LCMStringRequest(api,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(TAG, "getLinkInfo response:" + response);

                            listener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "getLinkInfo error", error);

                            listener.onError(error);
                        }
                    }

            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "getLinkInfo failed", e);
        }
    }

    /**
     * Posts social_type, social_account and social_info as a JSON body and forwards the JSON
     * reply. socialInfo must be non-null: the NullPointerException from its getters is not caught
     * by the LCMException handler.
     */
    public void linkAccount(SocialInfo socialInfo, final LinkAccountListener listener){
        try {
            String api = AuthApiConst.getLinkAccountApi();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("social_type", socialInfo.getSocialType());
            params.put("social_account", socialInfo.getSocialAccount());
            params.put("social_info", socialInfo.getSocialInfo());

            JSONObject json = new JSONObject(params);

            LCMLog.i(TAG, "linkAccount url: " + api);


            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "linkAccount response:" + response);
                            listener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "linkAccount error", error);
                            listener.onError(error);
                        }
                    }
            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "linkAccount failed", e);
        }
    }

    /**
     * Sends only social_type. The reply is logged but not handed on, so onSuccess carries no data.
     */
    public void unlinkAccount(SocialInfo socialInfo, final UnlinkAccountListener listener){
        try {
            String api = AuthApiConst.getUnlinkAccountApi();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("social_type", socialInfo.getSocialType());

            JSONObject json = new JSONObject(params);

            LCMLog.i(TAG, "unlinkAccount url: " + api);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "unlinkAccount response:" + response);
                            listener.onSuccess();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "unlinkAccount error", error);
                            listener.onError(error);
                        }
                    }
            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "unlinkAccount failed", e);
        }
    }

    /**
     * Sends social_type and social_account, without social_info, and forwards the JSON reply
     * unchanged.
     */
    public void loadAccount(SocialInfo socialInfo, final LoadAccountListener listener){
        try {
            String api = AuthApiConst.getLoadAccountApi();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("social_type", socialInfo.getSocialType());
            params.put("social_account", socialInfo.getSocialAccount());

            JSONObject json = new JSONObject(params);

            LCMLog.i(TAG, "loadAccount url: " + api);


            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LCMLog.i(TAG, "loadAccount response:" + response);
                            listener.onSuccess(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "loadAccount error", error);
                            listener.onError(error);
                        }
                    }
            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "loadAccount failed", e);
        }
    }

    public void getAllUserIds(final GetAllUserIdsListener listener){
        try {
            String api = AuthApiConst.getGetAllUserIdsApi();

            LCMLog.i(TAG, "getAllUserIds request/url=" + api);

            LCMStringRequest request = new LCMStringRequest(api,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LCMLog.i(TAG, "getAllUserIds response:" + response);

                            // The response is expected as {"lids": [...]}. Each element is read as
                            // a string and parsed by IdBean.parseFromJson. A response without
                            // "lids" is a JSON error too.
                            List<IdBean> idBeanList = new ArrayList<IdBean>();

                            try {
                                JSONArray arr = new JSONObject(response).getJSONArray("lids");
                                // A JSONException part-way through ends the loop but keeps earlier
                                // entries: with three lids where reading the second fails, the
                                // list holds one IdBean.
                                for (int i = 0; i < arr.length(); i++) {
                                    String s = arr.getString(i);

                                    idBeanList.add(IdBean.parseFromJson(s));
                                }
                            } catch (JSONException e) {
                                LCMLog.e(TAG, "json error", e);
                            }

                            // onSuccess runs even after a JSON error, so an empty list can mean
                            // there are no ids or the reply could not be read; onError is reached
                            // only through the request's error callback.
                            listener.onSuccess(idBeanList);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "getAllUserIds error", error);

                            listener.onError(error);
                        }
                    }

            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "getAllUserIds failed", e);
        }
    }

    public void resetUser(final ResetUserListener listener) {
        try {
            String api = AuthApiConst.getResetUserApi();

            LCMLog.i(TAG, "resetUser request/url=" + api);

            // The POST body is an empty JSON object; the reply must hold userInfoBefore and
            // userInfoAfter objects, each parsed as a User.
            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // the response carries the access token, so it is not logged
                            LCMLog.i(TAG, "resetUser response received");

                            JSONObject beforeJson = response.optJSONObject("userInfoBefore");
                            JSONObject afterJson = response.optJSONObject("userInfoAfter");
                            // optString yields an empty string when accessToken is absent, so
                            // onSuccess can run with an empty token.
                            String accessToken = response.optString("accessToken");
                            // A missing user object is reported through onError as a ParseError,
                            // the same callback used for request failures, and onSuccess is
                            // skipped.
                            if (beforeJson == null || afterJson == null) {
                                listener.onError(new ParseError(new JSONException("userInfoBefore or userInfoAfter missing")));
                                return;
                            }

                            // User.parseFromJson takes text, so each object is turned back into a
                            // string first.
                            User before = User.parseFromJson(beforeJson.toString());
                            User after = User.parseFromJson(afterJson.toString());

                            listener.onSuccess(before, after, accessToken);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "resetUser error", error);
                            listener.onError(error);
                        }
                    }
            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "resetUser failed", e);
        }
    }

    /**
     * Posts {targetLid: userId} and handles the reply as resetUser does: both user objects are
     * required, and the token may be empty.
     */
    public void switchUser(String userId, final SwitchUserListener listener) {

        try {
            String api = AuthApiConst.getSwitchUserApi();

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("targetLid", userId);

            JSONObject json = new JSONObject(params);

            LCMLog.i(TAG, "switchUser url: " + api);

            LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // the response carries the access token, so it is not logged
                            LCMLog.i(TAG, "switchUser response received");

                            JSONObject beforeJson = response.optJSONObject("userInfoBefore");
                            JSONObject afterJson = response.optJSONObject("userInfoAfter");
                            String accessToken = response.optString("accessToken");
                            if (beforeJson == null || afterJson == null) {
                                listener.onError(new ParseError(new JSONException("userInfoBefore or userInfoAfter missing")));
                                return;
                            }

                            User before = User.parseFromJson(beforeJson.toString());
                            User after = User.parseFromJson(afterJson.toString());

                            listener.onSuccess(before, after, accessToken);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LCMLog.e(TAG, "switchUser error", error);
                            listener.onError(error);
                        }
                    }
            );

            VolleyManager.getInstance(mContext).onRunHttp(request);

        } catch (LCMException e) {
            LCMLog.e(TAG, "switchUser failed", e);
        }
    }

    /**
     * token is the accessToken field of the reply and may be an empty string.
     */
    public interface SwitchUserListener {
        void onSuccess(User before, User after, String token);
        void onError(VolleyError error);
    }

    /**
     * Same contract as SwitchUserListener, called by resetUser.
     */
    public interface ResetUserListener {
        void onSuccess(User before, User after, String token);
        void onError(VolleyError error);
    }

    /**
     * The list may be empty or partial after a JSON error in getAllUserIds.
     */
    public interface GetAllUserIdsListener{
        public void onSuccess(List<IdBean> idBeanList);
        public void onError(VolleyError error);
    }

    public interface LoadAccountListener{
        public void onSuccess(JSONObject object);
        public void onError(VolleyError error);
    }

    /**
     * onSuccess takes no arguments because unlinkAccount discards the reply body.
     */
    public interface UnlinkAccountListener{
        public void onSuccess();
        public void onError(VolleyError error);
    }

    public interface LinkAccountListener{
        public void onSuccess(JSONObject object);
        public void onError(VolleyError error);
    }

    /**
     * Receives the unparsed response body of the link-info request.
     */
    public interface GetLinkInfoListener{
        public void onSuccess(String object);
        public void onError(VolleyError error);
    }

    /**
     * Receives the unparsed body of the store-type request.
     */
    public interface GetStoreTypeListener{
        public void onSuccess(String response);
        public void onError(VolleyError error);
    }

}
