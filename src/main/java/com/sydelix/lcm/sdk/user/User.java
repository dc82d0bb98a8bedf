/*
 * Models a user profile parsed from server JSON with Gson, and wraps four asynchronous account
 * calls on LCMAuthorizationTask: get link info, link, unlink and load. Each public call first
 * checks its arguments and reports PARAMETER_ERROR through the callback when the callback itself
 * is non-null. Link and load, unless the social type is the one-time-code type, first get a
 * SocialProvider, which is cached on LCMApplication. They fetch the social account, copy its
 * userId and JSON into the SocialInfo, then call the server. Load stores the returned access token
 * and after-user on the application object. Every callback gets either results or an LCMError,
 * never both.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;
import android.util.Log;

import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.socialprovider.SocialProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User information.
 */
public class User {
    private static final String TAG = "User";
    /**
     * Gson fills these by field name, since parseFromJson sets no naming policy, so the JSON keys
     * must be userId, city, stateprov, country, region and storeAccount.
     */
    private long userId;
    private String city;
    private String stateprov;
    private String country;
    private String region;
    /**
     * Parsed by Gson as a nested StoreAccount object from the storeAccount key.
     */
    private StoreAccount storeAccount;

    public User() {
    }

    public User(long userId, String city, String stateprov, String country, String region, StoreAccount storeAccount) {
        this.userId = userId;
        this.city = city;
        this.stateprov = stateprov;
        this.country = country;
        this.region = region;
        this.storeAccount = storeAccount;
    }

    /**
     * Builds a new Gson on each call. Malformed input makes Gson throw its unchecked
     * JsonSyntaxException, which this method does not catch, so it propagates to the caller, such
     * as doLCMLoad's success handler.
     */
    public static User parseFromJson(String jsonData) {
        LCMLog.d(TAG, "parseFromJson json=" + jsonData);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat(Const.GSON_DATE_FORMAT);
        Gson gson = gsonb.create();
        return gson.fromJson(jsonData, User.class);
    }

    public long getUserId() {
        return userId;
    }

    public String getCity() {
        return city;
    }

    /**
     * State
     */
    public String getStateprov() {
        return stateprov;
    }

    public void setStateprov(String stateprov) {
        this.stateprov = stateprov;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public void setStoreAccount(StoreAccount storeAccount) {
        this.storeAccount = storeAccount;
    }

    public StoreAccount getStoreAccount() {
        return storeAccount;
    }

    //-------------------------------------------------------------------//
    //  Wrap up LinkInfo
    //-------------------------------------------------------------------//
    public void getLinkInfo(final Activity activity, final GetLinkInfoCallback callback) {
        LCMLog.d(TAG, "Invoke getLinkInfo()");
        // With a null callback there is nowhere to report, so the error is only logged; with a
        // null activity and a live callback the callback gets PARAMETER_ERROR.
        if (activity == null || callback == null) {
            String errorMsg = "activity & callback can not be null";
            LCMLog.e(TAG, "getLinkInfo error. errorMsg: " + errorMsg);
            if (callback != null) {
                callback.onComplete(null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
        } else {
            LCMAuthorizationTask.getInstance(activity).getLinkInfo(new LCMAuthorizationTask.GetLinkInfoListener() {
                @Override
                public void onSuccess(String response) {
                    LCMLog.d(TAG, "getLinkInfo success");
                    List<SocialInfo> linkInfo = new ArrayList<>();
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONArray jsonArr = obj.getJSONArray("socialList");
                        // Example: {"socialList":[a,b]} yields a two-element list in server order,
                        // and an empty array yields an empty list with no error. A missing or
                        // non-array socialList, or a non-object element, throws JSONException and
                        // reports AUTH_GET_LINK_INFO_ERROR instead.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            linkInfo.add(SocialInfo.parseFromJson(jsonArr.getJSONObject(i).toString()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onComplete(null, new LCMError(LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
                        // Returning here keeps the success call below from also firing after the
                        // error has been reported.
                        return;
                    }
                    callback.onComplete(linkInfo, null);
                }

                @Override
                public void onError(VolleyError error) {
                    LCMLog.e(TAG, "getLinkInfo error", error);
                    // Transport and HTTP failures from Volley are wrapped in the same error type
                    // as a bad response body.
                    callback.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR));
                }
            });
        }
    }

    //-------------------------------------------------------------------//
    //  Wrap up LinkAccount
    //-------------------------------------------------------------------//
    public void linkAccount(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        LCMLog.d(TAG, "Invoke linkAccount()");
        // Same null rule as getLinkInfo: the callback, when present, gets PARAMETER_ERROR and
        // all-null results.
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            Log.e(TAG, "linkAccount error. errorMsg: " + errorMsg);
            if (callback != null) {
                callback.onComplete(null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
        } else {
            LCMLog.d(TAG, socialInfo.toString());
            // The one-time-code type goes to the server with the SocialInfo exactly as the caller
            // built it, with no social provider step. A null social type fails this equals and
            // takes the provider path.
            if (Const.ONE_TIME_CODE.equals(socialInfo.getSocialType())) {
                doLCMLink(activity, socialInfo, callback);
            } else {
                // Requires the host application to be an LCMApplication. Once a provider is cached
                // there, it is reused as-is and the social type of later calls is not compared
                // with it; loadAccount shares the same cache.
                LCMApplication application = (LCMApplication) activity.getApplication();

                SocialProvider socialProvider;
                if (application == null) {
                    socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                } else {
                    if (application.getSocialProvider() == null) {
                        socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                        application.setSocialProvider(socialProvider);
                    } else {
                        socialProvider = application.getSocialProvider();
                    }
                }

                // SocialProvider.getInstance can yield null, which ends the call with
                // INIT_SOCIAL_PROVIDER_ERROR before any server request.
                if (socialProvider == null) {
                    LCMLog.e(TAG, "socialProvider is null.Skip linkAccount.");
                    callback.onComplete(null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
                } else {
                    socialProvider.getSocialAccount(activity, new SocialProvider.OnGetSocialAccount() {
                        @Override
                        public void onSuccess(JSONObject socialJson) {
                            Log.d(TAG, "linkAccount/getSocialAccount success. socialJson=" + socialJson);
                            // optString returns an empty string when userId is absent, and the
                            // whole provider JSON is kept as the social info that doLCMLink sends.
                            socialInfo.setSocialAccount(socialJson.optString("userId"));
                            socialInfo.setSocialInfo(socialJson.toString());

                            User.this.doLCMLink(activity, socialInfo, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LCMLog.e(TAG, "linkAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                            // The provider's own code and message are passed through inside the
                            // LCMError.
                            callback.onComplete(null, null, new LCMError(errorCode, errorMsg, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
                        }
                    });
                }
            }
        }
    }

    //-------------------------------------------------------------------//
    //  Wrap up UnlinkAccount
    //-------------------------------------------------------------------//
    public void unlinkAccount(final Activity activity, final SocialInfo socialInfo, final UnlinkAccountCallback callback) {
        LCMLog.d(TAG, "Invoke unlinkAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            Log.e(TAG, "UnlinkAccount error. errorMsg: " + errorMsg);
            if (callback != null) {
                callback.onComplete(false, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
        } else {
            LCMLog.d(TAG, socialInfo.toString());
            // Unlink has no provider step, so the SocialInfo must already carry whatever account
            // data the server needs.
            doLCMUnlink(activity, socialInfo, callback);
        }
    }

    //-------------------------------------------------------------------//
    //  Wrap up LoadAccount
    //-------------------------------------------------------------------//
    public void loadAccount(final Activity activity, final SocialInfo socialInfo, final LoadAccountCallback callback) {
        LCMLog.d(TAG, "Invoke loadAccount()");
        if (activity == null || socialInfo == null || callback == null) {
            String errorMsg = "activity & socialInfo & callback can not be null";
            Log.e(TAG, "loadAccount error. errorMsg: " + errorMsg);
            if (callback != null) {
                callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.PARAMETER_ERROR));
            }
        } else {
            LCMLog.d(TAG, socialInfo.toString());
            // Mirrors linkAccount step for step, but finishes in doLCMLoad, which also updates
            // application state.
            if (Const.ONE_TIME_CODE.equals(socialInfo.getSocialType())) {
                doLCMLoad(activity, socialInfo, callback);
            } else {
                LCMApplication application = (LCMApplication) activity.getApplication();
                SocialProvider socialProvider;
                if (application == null) {
                    socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                } else {
                    if (application.getSocialProvider() == null) {
                        socialProvider = SocialProvider.getInstance(activity, socialInfo.getSocialType());
                        application.setSocialProvider(socialProvider);
                    } else {
                        socialProvider = application.getSocialProvider();
                    }
                }

                if (socialProvider == null) {
                    LCMLog.e(TAG, "socialProvider is null.Skip loadAccount.");
                    callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.INIT_SOCIAL_PROVIDER_ERROR));
                } else {
                    socialProvider.getSocialAccount(activity, new SocialProvider.OnGetSocialAccount() {
                        @Override
                        public void onSuccess(JSONObject socialJson) {
                            Log.d(TAG, "loadAccount/getSocialAccount success. socialJson=" + socialJson);
                            socialInfo.setSocialAccount(socialJson.optString("userId"));
                            socialInfo.setSocialInfo(socialJson.toString());

                            User.this.doLCMLoad(activity, socialInfo, callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LCMLog.e(TAG, "loadAccount/getSocialAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                            callback.onComplete(null, null, null, new LCMError(errorCode, errorMsg, LCMError.ErrorType.AUTH_SOCIAL_ACCOUNT_ERROR));
                        }
                    });
                }
            }
        }
    }

    //-------------------------------------------------------------------//
    //  Callback Listener
    //-------------------------------------------------------------------//
    public interface GetLinkInfoCallback {
        void onComplete(List<SocialInfo> linkInfo, LCMError error);
    }

    public interface LinkAccountCallback {
        void onComplete(String socialType, String message, LCMError error);
    }

    public interface LoadAccountCallback {
        /**
         * The after-user comes first; it is also the user stored on the application by doLCMLoad.
         */
        void onComplete(User userInfoAfter, User userInfoBefore, String accessToken, LCMError error);
    }

    public interface UnlinkAccountCallback {
        /**
         * The flag is true only together with a null error, and false whenever an error is given.
         */
        void onComplete(boolean success, LCMError error);
    }

    //-------------------------------------------------------------------//
    //  Internal use
    //-------------------------------------------------------------------//
    private void doLCMLink(final Activity activity, final SocialInfo socialInfo, final LinkAccountCallback callback) {
        // Success depends on the code field in the response body, not on the transport succeeding:
        // Volley's onSuccess with any other code is still reported as AUTH_LINK_ACCOUNT_ERROR.
        LCMAuthorizationTask.getInstance(activity).linkAccount(socialInfo, new LCMAuthorizationTask.LinkAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null response leaves code at 0 and message null, and these go through the same
                // comparison as a body without a code.
                int code = 0;
                String message = null;

                if (response != null) {
                    code = response.optInt("code");
                    message = response.optString("message");
                }

                if (code == Const.HTTP_STATUS_OK) {
                    LCMLog.d(TAG, "linkAccount success");
                    callback.onComplete(socialInfo.getSocialType(), message, null);
                } else {
                    // Clearing both fields on failure stops the caller's SocialInfo from keeping
                    // the provider data copied in by linkAccount.
                    socialInfo.setSocialAccount(null);
                    socialInfo.setSocialInfo(null);
                    callback.onComplete(null, null, new LCMError(code, message, LCMError.ErrorType.AUTH_LINK_ACCOUNT_ERROR));
                }
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "linkAccount error", error);
                socialInfo.setSocialAccount(null);
                socialInfo.setSocialInfo(null);
                callback.onComplete(null, null, new LCMError(error, LCMError.ErrorType.AUTH_LINK_ACCOUNT_ERROR));
            }
        });
    }

    private void doLCMUnlink(final Activity activity, final SocialInfo socialInfo, final UnlinkAccountCallback callback) {
        // Unlike doLCMLink, a failed unlink leaves the SocialInfo unchanged.
        LCMAuthorizationTask.getInstance(activity).unlinkAccount(socialInfo, new LCMAuthorizationTask.UnlinkAccountListener() {
            @Override
            public void onSuccess() {
                callback.onComplete(true, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "unlinkAccount error", error);
                callback.onComplete(false, new LCMError(error, LCMError.ErrorType.AUTH_UNLINK_ACCOUNT_ERROR));
            }
        });
    }

    private void doLCMLoad(final Activity activity, SocialInfo socialInfo, final LoadAccountCallback callback) {
        LCMAuthorizationTask.getInstance(activity).loadAccount(socialInfo, new LCMAuthorizationTask.LoadAccountListener() {
            @Override
            public void onSuccess(JSONObject response) {
                User before = null;
                User after = null;
                String accessToken = null;
                // A null response skips parsing, so the application's token and user are set to
                // null and the callback gets three nulls with no error.
                if (response != null) {
                    JSONObject beforeJson = response.optJSONObject("userInfoBefore");
                    JSONObject afterJson = response.optJSONObject("userInfoAfter");

                    // optString gives an empty string, not null, when accessToken is absent.
                    accessToken = response.optString("accessToken");
                    // Both user objects are required; if either is missing the call fails here,
                    // before the application's token and user are touched.
                    if (beforeJson == null || afterJson == null) {
                        callback.onComplete(null, null, null, new LCMError(LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
                        return;
                    }

                    before = User.parseFromJson(beforeJson.toString());
                    after = User.parseFromJson(afterJson.toString());
                }

                // Application state is updated before the callback, so code run from the callback
                // already sees the new token and user; unlike the link path, there is no null
                // check on the application here.
                LCMApplication application = (LCMApplication) activity.getApplication();
                application.setAccessToken(accessToken);
                application.setUser(after);

                callback.onComplete(after, before, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "loadAccount error", error);
                callback.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_LOAD_ACCOUNT_ERROR));
            }
        });
    }

    @Override
    public String toString() {
        // storeAccount prints through StoreAccount.toString, which includes its device token and
        // advertising ID.
        return "{userId:" + userId
                + ", city:" + city
                + ", stateprov:" + stateprov
                + ", country:" + country
                + ", region:" + region
                + ", storeAccount:" + storeAccount + "}";
    }
}
