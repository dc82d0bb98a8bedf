package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.sydelix.lcm.LCMApplication;
import com.sydelix.lcm.advertisementprovider.AdvertisementProvider;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.common.LCMDBHelper;
import com.sydelix.lcm.common.TimerManager;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider;
import com.sydelix.lcm.entity.Capability;
import com.sydelix.lcm.entity.HostConfigClassMap;
import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.pushmessageprovider.PushMessageProvider;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncementTask;
import com.sydelix.lcm.sdk.authorize.AuthApiConst;
import com.sydelix.lcm.sdk.authorize.LCMAuthorizationTask;
import com.sydelix.lcm.sdk.authorize.LCMSessionTask;
import com.sydelix.lcm.sdk.push.NotificationBean;
import com.sydelix.lcm.sdk.push.UploadTokenTask;
import com.sydelix.lcm.sdk.update.DownloadService;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.StoreAccount;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.StoreProvider;
import com.sydelix.lcm.store.StoreProviderException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This is the LCMSDK main class.
 *
 */
public class LCMSDK {
    private static final String TAG = LCMSDK.class.getSimpleName();

    /**
     * True from a store-credential answer until the matching createSession succeeds. Reset to
     * false by init().
     */
    private static boolean resumeTriggeredByStoreCredential;
    private static Context mContext;
    private static EventHandler mEventHandler;
    private static RequestQueue requestQueue;
    private static TimerManager timerManager;
    private static Handler mTimerHandler;
    private static String region;
    private static boolean sandbox;
    private static boolean stage;
    /**
     * Use this to check how many times that a session has been successfully created.
     */
    private static int fetchUserCount;
    /**
     * A flag to determine whether resume should be invoked or not
     */
    private static boolean mBlockResume;
    private static PushMessageProvider pushProvider;
    private static StoreProvider storeProvider;
    private static LCMDBHelper mDBHelper;
    private static Map<String, String> appInfo;
    private static LCMApplication application;
    /**
     * Shared across init() calls and later used to recreate the store provider on resume.
     */
    private static Map<String, String> storeInfoMap = new HashMap<String, String>();
    private static Map<String, String> hostConfigClassMap;
    private static boolean isInitComplete = false;
    private static StoreAccount storeAccountInfo;
    /**
     * Built once per getStoreAccount success and reused for every createSession.
     */
    private static JSONObject capability;
    public static List<String> advTypeList;

    /**
     * Callback interface for the init, pause, resume, etc function.
     */
    public interface EventHandler {
        /**
         * This method will be invoked after the user successfully started a
         * session with LCM Server.
         *
         * @param token A valid accessToken for use in all game server requests
         * to authorize the user.
         * @param user The current user identified by LCM
         */
        public void onSessionUpdate(String token, User user);

        /**
         * This method will be invoked when the init or update session
         * encounter errors.
         *
         * @param error The information of this error.
         */
        public void onSessionError(LCMError error);

        public void onUpdate(LCMUpdater updater);

        /**
         * This method will be invoked when an notification is showed in notification bar.
         * (Client create notification)
         *
         * @param message The message that to be pushed by server
         * @param extras The extra information
         */
        public void onRemoteMessage(String message, String extras);

        /**
         * This method will be invoked after the user successfully received the
         * announcement when started or resume a session.
         *
         * @param message announcement information.
         */
        void onAnnouncement(LCMAnnouncement message);
    }

    /**
     * <p>
     * This is the entry point to init the Live Communication SDK.
     * <p>
     * You should put the LCMSDK init call in the onCreate of the activity which
     * will handle the login callback.
     *
     * @param activity the activity container to take action during init process
     * @param eventHandler the callback to handle success and error events
     */
    public static void init(final Activity activity, EventHandler eventHandler) {
        LCMLog.init(activity);
        LCMLog.i(TAG, "init");
        // Reset before validation, so pause() and resume() skip session work from this point until
        // getStoreAccount succeeds.
        isInitComplete = false;
        resumeTriggeredByStoreCredential = false;

        // Parameters validation
        if (activity == null || eventHandler == null) {
            String errorMsg = "Host activity or eventHandler could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // Initiate static variables.
        fetchUserCount = 0;
        // requestQueue, mEventHandler, mContext and application are all process-wide statics. A
        // second init() replaces them for every caller.
        requestQueue = VolleyManager.getInstance(activity).getRequestQueue();
        mEventHandler = eventHandler;
        mContext = activity.getApplicationContext();
        application = (LCMApplication) activity.getApplication();
        // Recreated on every init, so ad types from an earlier init are not forwarded lifecycle
        // events again.
        advTypeList = new ArrayList<String>();

        // Handler() with no Looper argument binds to the calling thread's Looper. init() must
        // therefore run on a thread that has one, normally the main thread.
        initTimerHandler();

        mDBHelper = new LCMDBHelper(activity);

        // If appInfo is null, region, sandbox and stage keep their earlier static values. On a
        // first init those are null, false and false.
        appInfo = application.loadAppInfo(activity);
        LCMLog.i(TAG, "appInfo=" + appInfo);
        if (appInfo != null) {
            region = Utils.toUpperCase(appInfo.get("region"));
            sandbox = Boolean.parseBoolean(appInfo.get("sandbox"));
            // Boolean.parseBoolean yields true only for "true", ignoring case. Any other value,
            // including an absent one, gives false.
            stage = Utils.isEmpty(appInfo.get("stage")) ? false : Boolean.parseBoolean(appInfo.get("stage"));
        }

        application.setRegion(region);
        application.setSandbox(sandbox);

        // Must run before the store provider is created, because StoreProvider.getInstance below
        // reads HostConfig.getInstance().getDomain().
        // Init stops here when no HostConfig can be made for the region.
        if (initServerConfig(region, sandbox, stage) == false) {
            eventHandler.onSessionError(new LCMError(LCMError.ErrorType.LCM_ERROR));
            return;
        }

        // pushProvider is used without a null check once a session is created, so init stops here
        // if it cannot be created. In that case no store-type request is sent and isInitComplete
        // stays false.
        if (initPushProvider(activity) == true) {
            pushProvider.onCreate(activity);
        } else {
            eventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_PUSH_MESSAGE_PROVIDER_ERROR));
            return;
        }

        LCMAuthorizationTask.GetStoreTypeListener listener = new LCMAuthorizationTask.GetStoreTypeListener() {

            @Override
            public void onSuccess(String response) {
                LCMLog.d(TAG, "auth/init success. response: " + response);
                final JSONObject jo;
                try {
                    jo = new JSONObject(response);
                } catch (JSONException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_TYPE_ERROR));
                    isInitComplete = false;
                    return;
                }

                String productId = jo.optString("productId");
                String storeType = jo.optString("storeType");
                String apiProvider = jo.optString("apiProvider");
                // optJSONObject returns null when the key is absent or not an object, which means
                // no forced update.
                final JSONObject forceUpdate = jo.optJSONObject("forceUpdate");
                final JSONArray advsJsonArray = jo.optJSONArray("advs");

                // To initial the every advertisement provider if any
                initAdProvider(activity, advsJsonArray);

                // storeInfoMap is a static shared map. Each init overwrites these two keys in the
                // same instance and passes it to the application again.
                storeInfoMap.put("apiProvider", apiProvider);
                storeInfoMap.put("storeType", storeType);
                application.setStoreInfoMap(storeInfoMap);

                application.setProductId(productId);

                // Initialize store module
                try {
                    storeProvider = StoreProvider.getInstance(activity, storeInfoMap, HostConfig.getInstance()
                            .getDomain());
                } catch (StoreProviderException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR));
                    isInitComplete = false;
                    return;
                } catch (LCMException e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.LCM_ERROR));
                    isInitComplete = false;
                    return;
                }

                if (storeProvider != null) {
                    storeProvider.onCreate(activity);
                    storeProvider.getStoreAccount(activity, new StoreProvider.OnGetStoreAccount() {

                        @Override
                        public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
                            LCMLog.d(TAG, "getStoreAccount success. \nstoreUserId: " + storeUserId + "\ndeviceToken: "
                                    + deviceToken + "\nadvertisingId: " + advertisingId);

                            storeAccountInfo = new StoreAccount();
                            storeAccountInfo.setAdvertisingId(advertisingId);
                            storeAccountInfo.setDeviceToken(deviceToken);
                            storeAccountInfo.setStoreType(storeType);
                            storeAccountInfo.setStoreUserId(storeUserId);

                            // genCapabilities reads storeAccountInfo, so storeAccountInfo must be
                            // filled first. The result is cached and sent with every later
                            // createSession. It is null if building it threw LCMException.
                            capability = genCapabilities(activity);

                            // It means to initialize the flag after the successful callback of getStoreAccount, and
                            // it became the guard condition from the start to do updateSession in onResume. 
                            isInitComplete = true;

                            if (forceUpdate != null) {
                                String targetAppVersion = forceUpdate.optString("targetAppVersion");
                                String downloadUrl = forceUpdate.optString("downloadUrl");
                                boolean canSkip = forceUpdate.optBoolean("canSkip");
                                // optInt and optBoolean fall back to 0 and false when a field is
                                // absent.
                                int urlType = forceUpdate.optInt("urlType");
                                String fileMd5 = forceUpdate.optString("fileMd5");
                                String description = forceUpdate.optString("description");

                                LCMUpdater updater = new LCMUpdater(activity, targetAppVersion,
                                        downloadUrl, canSkip, urlType, fileMd5, description);

                                eventHandler.onUpdate(updater);
                            } else {
                                getStoreCredential("init", activity, eventHandler);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            LCMLog.e(TAG, "getStoreAccount error. errorCode: " + errorCode + "; errorMsg: " + errorMsg);
                            mEventHandler.onSessionError(new LCMError(errorCode, errorMsg,
                                    LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR));

                            isInitComplete = false;
                        }

                    });

                } else {
                    String errorMsg = "Can not find StoreProvider. apiProvider = " + apiProvider;
                    LCMLog.e(TAG, errorMsg);
                    eventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_PROVIDER_ERROR));
                    isInitComplete = false;
                }

            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "init/getStoreType error: " + error);
                eventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_STORE_TYPE_ERROR));
                isInitComplete = false;
            }
        };

        LCMAuthorizationTask.getInstance(activity).getStoreType(listener);
    }

    /**
     * <p>
     * This is the entry to pause process
     * <p>
     * You should put the LCMSDK pause in the onPause function for each activity
     * which notify you the pause event.
     * <p>
     * When receiving the pause event, session will be stopped, and will updated
     * it after resume the session in resume event.
     *
     * @param activity the activity container to take action during init process
     */
    public static void pause(Activity activity) {
        LCMLog.i(TAG, "pause");
        LCMLog.i(TAG, "mBlockResume:" + mBlockResume);

        // Parameters validation
        if (activity == null) {
            String errorMsg = "activity could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        if ((application != null) && (application.getSocialProvider() != null)) {
            application.getSocialProvider().onPause(activity);
        }

        for (String advType: advTypeList) {
            AdvertisementProvider.getInstance(activity, advType).onPause(activity);
        }

        if (timerManager != null) {
            timerManager.closeTimer();
            LCMLog.d(TAG, "stop auto update session task.");
        }

        // The timer has already been closed above even when resume is blocked. Only the session
        // update is skipped.
        if (mBlockResume == true) {
            LCMLog.w(TAG, "block resume, skip updateSession");
        }
        else {
            if (isInitComplete == true) {
                new Thread(new Runnable() {
                    public void run() {
                        // Runs off the calling thread. With no session created yet there is
                        // nothing to update. pause never creates a session.
                        if (fetchUserCount == 0) {
                            LCMLog.d(TAG, "Run into (fetchUserCount == 0) case in pause()");
                            LCMLog.d(TAG, "Session has not been successfully created yet, do not update session.");
                        } else {
                            LCMLog.d(TAG, "Session has been successfully created already, so update session.");
                            updateSession("pause");
                        }
                    }
                }).start();
            }
            else {
                LCMLog.w(TAG, "Init is not complete, skip updateSession");
            }
        }
    }

    /**
     * <p>
     * This entry to resume process
     * <p>
     * You should put the LCMSDK resume in the onResume function for each
     * activity which notify you the corresponding event.
     * <p>
     * When receiving the resume event, it will update Session.
     *
     * @param activity the activity container to take action during init process
     */
    public static void resume(final Activity activity) {
        LCMLog.i(TAG, "resume");

        // Parameters validation
        if (activity == null) {
            String errorMsg = "activity could not be null.";
            LCMLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        if ((application != null) && (application.getSocialProvider() != null)) {
            application.getSocialProvider().onResume(activity);
        }

        if (pushProvider != null) {
            pushProvider.onResume(activity);
        }

        for (String advType: advTypeList) {
            AdvertisementProvider.getInstance(activity, advType).onResume(activity);
        }

        String msg = (mBlockResume == true) ? ". Do nothing on resume." : ". Do common resume.";
        LCMLog.i(TAG, "mBlockResume: " + mBlockResume + msg);

        if (mBlockResume == false) {
            // If updateSession has never done before (fetchUserCount == 0), we don't need to touch mTimerHandler, or it
            // will introduce infinite loop.
            LCMLog.d(TAG, "resume/fetchUserCount: " + fetchUserCount);
            // A session exists, so restart the periodic update and deliver any stored
            // notifications. With no session yet, starting the timer here would drive updates with
            // no session behind them.
            if(fetchUserCount > 0) {
                LCMLog.d(TAG, "Run into (fetchUserCount > 0) case in resume()");
                timerManager.startTimer();
                checkPushNotification(activity);
            }

            if (isInitComplete == true) {
                new Thread(new Runnable() {
                    public void run() {
                        // While a credential request is unresolved, or after it failed, this
                        // resume does no session work. The flag is cleared again only by a
                        // successful createSession, or by init().
                        if (resumeTriggeredByStoreCredential == true) {
                            LCMLog.w(TAG, "Resume is triggered by getStoreCredential, so do nothing.");
                        }
                        else {
                            LCMLog.w(TAG, "Resume is not triggered by getStoreCredential, so do common resume flow.");

                            // No session yet: create one through a store credential instead of
                            // updating.
                            if (fetchUserCount == 0) {
                                LCMLog.d(TAG, "Run into (fetchUserCount == 0) case in resume()");
                                LCMLog.d(TAG, "Session has not been successfully created yet, do not update session.");
                                getStoreCredential("resume", activity, mEventHandler);
                            } else {
                                LCMLog.d(TAG, "Session has been successfully created already, so update session.");
                                LCMSessionTask.OnSessionListener listener = new LCMSessionTask.OnSessionListener() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        onUpdateSessionSuccess(response);
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        LCMLog.e(TAG, "resume/updateSession error: " + error.getMessage());

                                        // A response without networkResponse, such as a timeout or
                                        // no connectivity, is reported with the NETWORK_ERROR
                                        // code, not an HTTP status.
                                        int errorCode = (error.networkResponse == null) ?
                                                LCMError.ErrorType.NETWORK_ERROR.getErrorCode() :
                                                error.networkResponse.statusCode;

                                        // 403 means the user is occupied on another device
                                        if (errorCode != 403) {
                                            // Try to regenerate a new StoreProvider instance and create the session again
                                            LCMLog.d(TAG, "resume/updateSession error, not \"AUTH_SESSION_OCCUPIED\", so do getStoreCredential & createSession tasks.");

                                            try {
                                                // Any error other than 403 rebuilds the store
                                                // provider from the stored storeInfoMap and creates
                                                // a fresh session. Exceptions during the rebuild are
                                                // reported as AUTH_STORE_CREDENTIAL_ERROR.
                                                storeProvider = StoreProvider.getInstance(activity,
                                                        storeInfoMap, HostConfig.getInstance().getDomain());
                                                if (storeProvider != null) {
                                                    getStoreCredential("resume", activity, mEventHandler);
                                                } else {
                                                    LCMLog.e(TAG, "storeProvider is null.");
                                                    mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                                                }

                                            } catch (Exception e) {
                                                LCMLog.e(TAG, e.getMessage(), e);
                                                mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
                                            }
                                        } else {
                                            // The error is "AUTH_SESSION_OCCUPIED", so report error code to the client
                                            LCMLog.d(TAG, "resume/updateSession error, \"AUTH_SESSION_OCCUPIED\"");
                                            mEventHandler.onSessionError(new LCMError(error,
                                                    LCMError.ErrorType.AUTH_SESSION_OCCUPIED));
                                        }
                                    }
                                };

                                LCMSessionTask.getInstance(activity).updateSession("resume", listener);
                            }
                        }
                    }
                }).start();
            }
            else {
                // Init is not complete, so we need to skip updateSession in this case.
                LCMLog.w(TAG, "Init is not complete, skip updateSession");
            }

        }
    }

    /**
     * <p>
     * This entry to handle the onActivityResult callback event.
     *
     * @param activity Current activity.
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Intent which bundles data to transmit
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCMLog.i(TAG, "onActivityResult()");

        if ((application != null) && (application.getSocialProvider() != null)) {
            application.getSocialProvider().onActivityResult(activity, requestCode, resultCode, data);
        }

        if (storeProvider != null) {
            storeProvider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * <p>
     * This entry to handle the onNewIntent callback event.
     *
     * @param activity Current activity.
     * @param intent new intent
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        LCMLog.i(TAG, "onNewIntent()");
        // Keeps getIntent() current so that checkPushNotification reads the notificationId of the
        // newest launch intent.
        activity.setIntent(intent);
    }

    /**
     * <p>
     * This entry to handle the onDestroy callback event.
     *
     * @param activity Current activity.
     */
    public static void onDestroy(Activity activity) {
        LCMLog.i(TAG, "onDestroy()");

        // Cancel all of the unfinished volley requests
        requestQueue.cancelAll(VolleyManager.REQUEST_TAG);
        LCMLog.w(TAG, "Cancel all of the unfinished volley requests!");

        // Check the status of DownloadService
        if (Utils.isServiceRunning(activity, DownloadService.class.getName())) {
            LCMLog.d(TAG, "Stop " + DownloadService.class.getSimpleName() + ".");
            Intent intent = new Intent(activity, DownloadService.class);
            activity.stopService(intent);
        }

        if (storeProvider != null) {
            storeProvider.onDestroy(activity);
        }
        if (pushProvider != null) {
            pushProvider.onDestroy(activity);
        }

        // Clears state held by the application object after the providers have been destroyed.
        application.clear();
    }

    /**
     * <p>
     * This is the entry to get the access token.
     */
    public static String getAccessToken() {
        String token = null;
        if (application != null) {
            // Returns null before init() has run.
            token = application.getAccessToken();
        }
        return token;
    }

    /**
     * <p>
     * This is the entry to get the current user information.
     */
    public static User getCurrentUser() {
        User user = null;
        if (application != null) {
            user = application.getCurrentUser();
        } else {
            LCMLog.e(TAG, "LCMApplication is null, maybe not initialized yet!");
        }
        return user;
    }

    /**
     * The callback interface for the result of getAllUserIds function.
     */
    public static interface OnGetAllUserIdsComplete {

        /**
         * This callback function will be invoked after this asynchronous function complete.
         * (No matter success or not)
         *
         * @param idBeanList A list of idBean.
         * @param error If there is any error happened during the execution, this parameter will wrap it.
         */
        public void onComplete(List<IdBean> idBeanList, LCMError error);
    }

    /**
     * <p>
     * This is the entry to get all userIds.
     *
     * @param activity Current activity.
     * @param onGetAllUserIdsComplete The callback function provided by application developer, and it will
     * receive the result returned by getAllUserIds function.
     */
    public static void getAllUserIds(final Activity activity, final OnGetAllUserIdsComplete onGetAllUserIdsComplete) {
        LCMAuthorizationTask.GetAllUserIdsListener listener = new LCMAuthorizationTask.GetAllUserIdsListener() {
            @Override
            public void onSuccess(List<IdBean> idBeanList) {
                // onComplete receives the list with a null error on success, and a null list with
                // a wrapped error on failure.
                LCMLog.d(TAG, "getAllUserIds success.");
                onGetAllUserIdsComplete.onComplete(idBeanList, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "getAllUserIds error. errorMsg: " + error.getMessage());
                onGetAllUserIdsComplete.onComplete(null, new LCMError(error, LCMError.ErrorType.AUTH_GET_ALL_USER_IDS_ERROR));
            }
        };

        LCMAuthorizationTask.getInstance(activity).getAllUserIds(listener);
    }

    /**
     * The callback interface for the result of resetUser function.
     */
    public static interface OnResetUserComplete {

        /**
         * This callback function will be invoked after this asynchronous function complete.
         * (No matter success or not)
         *
         * @param userBefore User information before the resetUser behavior.
         * @param userAfter User information after the resetUser behavior.
         * @param newToken A new access token assigned for userAfter.
         * @param error If there is any error happened during the execution, this parameter will wrap it.
         */

        public void onComplete(User userBefore, User userAfter, String newToken, LCMError error);
    }

    /**
     * <p>
     * This is the entry to reset the current user.
     *
     * @param activity Current activity.
     * @param onResetUserComplete The callback function provided by application developer, and it will
     * receive the result returned by resetUser function.
     */
    public static void resetUser(final Activity activity, final OnResetUserComplete onResetUserComplete) {
        LCMAuthorizationTask.ResetUserListener listener = new LCMAuthorizationTask.ResetUserListener() {
            @Override
            public void onSuccess(User userBefore, User userAfter, String accessToken) {
                LCMLog.d(TAG, "resetUser success.");
                // Stores the new token and user before the host callback runs, so getAccessToken()
                // inside it is already current.
                if (application != null) {
                    application.setAccessToken(accessToken);
                    application.setUser(userAfter);
                }
                onResetUserComplete.onComplete(userBefore, userAfter, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "resetUser error. errorMsg: " + error.getMessage());
                onResetUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_RESET_USER_ERROR));
            }
        };

        LCMAuthorizationTask.getInstance(activity).resetUser(listener);
    }

    /**
     * The callback interface for the result of switchUser function.
     */
    public static interface OnSwitchUserComplete {

        /**
         * This callback function will be invoked after this asynchronous function complete.
         * (No matter success or not)
         *
         * @param userBefore User information before the switchUser behavior.
         * @param userAfter User information after the switchUser behavior.
         * @param accessToken A new access token assigned for userAfter.
         * @param error If there is any error happened during the execution, this parameter will wrap it.
         */
        public void onComplete(User userBefore, User userAfter, String accessToken, LCMError error);
    }

    /**
     * <p>
     * This is the entry to switch user.
     *
     * @param activity Current activity.
     * @param userId The user identifier to be switched.
     * @param onSwitchUserComplete The callback function provided by application developer, and it will receive the result returned by switchUser function.
     */
    public static void switchUser(Activity activity, String userId, final OnSwitchUserComplete onSwitchUserComplete) {
        LCMAuthorizationTask.SwitchUserListener listener = new LCMAuthorizationTask.SwitchUserListener() {
            @Override
            public void onSuccess(User userBefore, User userAfter, String accessToken) {
                LCMLog.d(TAG, "switchUser success.");
                // Same ordering as resetUser: the application state is updated before onComplete
                // is called.
                if (application != null) {
                    application.setAccessToken(accessToken);
                    application.setUser(userAfter);
                }
                onSwitchUserComplete.onComplete(userBefore, userAfter, accessToken, null);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "switchUser error. errorMsg: " + error.getMessage());
                onSwitchUserComplete.onComplete(null, null, null, new LCMError(error, LCMError.ErrorType.AUTH_SWITCH_USER_ERROR));
            }
        };

        LCMAuthorizationTask.getInstance(activity).switchUser(userId, listener);
    }

    /**
     * <p>
     * This is the entry to get the sdk version.
     */
    public static String getSDKVersion() {
        String sdkVersion = null;
        if (appInfo != null) {
            sdkVersion = appInfo.get("sdkVersion");
        }
        return sdkVersion;
    }

    /**
     * Get sandbox.
     *
     */
    public static boolean isSandbox() {
        return sandbox;
    }

    /**
     * While true, pause() and resume() skip session updates, timer restarts and notification
     * checks. Social, ad and push lifecycle forwarding still runs.
     */
    public static void shouldBlockResume(boolean state) {
        LCMLog.w(TAG, "Set mBlockResume to :" + state);
        mBlockResume = state;
    }

    private static void checkAnnouncement(final String from, final String token,
            final User user, final Activity activity, final EventHandler eventHandler) {

        // Set mBlockResume to true.
        // * The state will be changed to false before eventHandler.onAnnouncement(),
        //   eventHandler.onSessionUpdate() or eventHandler.onSessionError() are invoked.
        // * If init token happened before users get announcements, we need to bypass the
        //   intervention of resume post process.
        shouldBlockResume(true);

        LCMAnnouncementTask.CheckAnnouncementListener listener = new LCMAnnouncementTask.CheckAnnouncementListener() {

            @Override
            public void onSuccess(JSONObject response) {
                // Set mBlockResume to false before eventHandler.onAnnouncement()
                //   or eventHandler.onSessionUpdate() are invoked.
                shouldBlockResume(false);

                LCMLog.d(TAG, from + "/checkAnnouncement success. response: " + response);

                // optInt returns -1 when announcementId is absent, so any value of 0 or more means
                // an announcement was found. In that case onSessionUpdate and the notification
                // check are not called here.
                if ((response != null) && (response.optInt("announcementId", -1) >= 0)) {
                    // Parsing the response
                    int announcementId = response.optInt("announcementId", -1);
                    String layoutJsonStr = response.optString("layoutJson");
                    long startTime = response.optLong("startTime");
                    long endTime = response.optLong("endTime");
                    String targetStoreType = response.optString("targetStoreType");
                    String targetCountry = response.optString("targetCountry");
                    String targetAffcode = response.optString("targetAffcode");
                    String targetLid = response.optString("targetLid");
                    String targetAppVersion = response.optString("targetAppVersion");
                    String targetSdkVersion = response.optString("targetSdkVersion");

                    LCMAnnouncement announcement = new LCMAnnouncement(activity, announcementId, layoutJsonStr,
                            startTime, endTime, targetStoreType, targetCountry, targetAffcode, targetLid,
                            targetAppVersion, targetSdkVersion);

                    // Show announcement if announcement is found.
                    eventHandler.onAnnouncement(announcement);

                } else {
                    eventHandler.onSessionUpdate(token, user);
                    checkPushNotification(activity);
                }
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, from + "/checkAnnouncement error. " + error.toString());
                shouldBlockResume(false);
                eventHandler.onSessionError(error);
            }
        };
        LCMAnnouncementTask.getInstance(activity).checkAnnouncement(listener);
    }

    /**
     * Every stored notification is cancelled in the notification bar and deleted from the
     * database, but onRemoteMessage fires once. Example: rows with notificationIds 5, 7, 9. If the
     * launching intent carries notificationId 7, the message of 7 is reported. With no such extra,
     * the last row, 9, is reported. If the extra is set but matches no row, empty strings are
     * reported.
     */
    private static void checkPushNotification(Activity activity) {
        List<NotificationBean> notiList = mDBHelper.selectAll();

        if (notiList.size() > 0) {
            // The extras come from the activity's current intent, which onNewIntent() replaces. A
            // notification tap that reuses the activity is therefore still matched here.
            Bundle bundle = activity.getIntent().getExtras();
            int notiIdFromBundle = -1;
            if (bundle != null) {
                notiIdFromBundle = bundle.getInt("notificationId", -1);
            }

            int[] ids = new int[notiList.size()];
            String message = "";
            String extras = "";

            // Temp value for notification which triggers to execute onCreate
            String tmpMessage = "";
            String tmpExtras = "";

            // Check if exists any un-acknowledged push notification.
            for (int i = 0; i < notiList.size(); i++) {
                cancelNotification(activity, notiList.get(i).getNotificationId());
                // ids holds database row ids, used for the delete below. cancelNotification uses
                // the separate notification id.
                ids[i] = notiList.get(i).getId();
                final int notificationId = notiList.get(i).getNotificationId();
                message = notiList.get(i).getMessage();
                extras = notiList.get(i).getExtras();

                // If the notification is now exists which means that the notification trigger the onCreate,
                // it should be accepted by callback onRemoteMessage while receiving the callback onSessionUpdate
                if (notificationId == notiIdFromBundle) {
                    tmpMessage = message;
                    tmpExtras = extras;
                }

                LCMLog.d(TAG, "Notification exists! " +
                        "\nnotificationId: " + notificationId +
                        "\nmessage: " + message +
                        "\nextras: " + extras);
            }

            // Re-override the message and extras to make sure there are pointed to the notification which launch onCreate()
            if (notiIdFromBundle != -1) {
                message = tmpMessage;
                extras = tmpExtras;

                LCMLog.i(TAG, "App is launched by notification. " +
                        "\nnotificationId: " + notiIdFromBundle +
                        "\nmessage: " + message +
                        "\nextras: " + extras);
            }

            mEventHandler.onRemoteMessage(message, extras);

            // Remove the notification(s) from db.
            mDBHelper.delete(ids);
        }
    }

    private static void initTimerHandler() {
        mTimerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 0 triggers a session update. It is skipped when init has not
                // completed, for example after an init error reset the flag.
                switch (msg.what) {
                    case 0:
                        if (isInitComplete == true) {
                            LCMLog.d(TAG, "Update session every 3 minutes.");
                            updateSession("update");
                        } else {
                            LCMLog.w(TAG, "Update session every 3 minutes. Init is not complete, skip updateSession");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Update the session every 3 minutes
        timerManager = new TimerManager(mTimerHandler, 180000, 180000);
    }

    /**
     * Uses the application context because this also runs from the timer and from a background
     * thread in pause(). Errors go to onSessionError as AUTH_SESSION_ERROR with no retry, unlike
     * the resume path.
     */
    private static void updateSession(final String action) {
        LCMSessionTask.OnSessionListener listener = new LCMSessionTask.OnSessionListener() {

            @Override
            public void onSuccess(JSONObject response) {
                onUpdateSessionSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                LCMLog.e(TAG, "updateSession error: " + error.getMessage());
                mEventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));

            }
        };

        LCMSessionTask.getInstance(mContext).updateSession(action, listener);
    }

    /**
     * Stores the new token and user on the application before notifying the host, so
     * getAccessToken() inside onSessionUpdate already returns the new token.
     */
    private static void onUpdateSessionSuccess(JSONObject response) {

        LCMLog.d(TAG, "updateSession success");

        String token = response.optString("accessToken");
        JSONObject userInfo = response.optJSONObject("userInfo");
        if (userInfo == null) {
            mEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
            return;
        }
        User user = User.parseFromJson(userInfo.toString());

        if (application != null) {
            application.setAccessToken(token);
            application.setUser(user);
        }

        mEventHandler.onSessionUpdate(token, user);
    }

    /**
     * <p>
     * This method will init the HostConfig according to region and sandbox flag.
     *
     * @param region the region which is the first parameter for getting hostConfigClassMap
     * @param sandbox the sandbox which is the second parameter for instantiating a HostConfig
     * @return false when no HostConfig could be made
     */
    private static boolean initServerConfig(String region, boolean sandbox, boolean stage) {
        HostConfig hostConfig = null;

        // The class name is looked up by the upper-cased region. The class needs a public
        // constructor taking (sandbox, stage) in that order. Any reflection failure, or a region
        // with no class, is printed, and hostConfig is then null when passed to setInstance.
        String className = getHostConfigClassMap().get(region);

        LCMLog.i(TAG, "****************initServerConfig****************");
        LCMLog.i(TAG, "className: " + className);
        LCMLog.i(TAG, "sandbox: " + sandbox);
        LCMLog.i(TAG, "stage: " + stage);
        try {
            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(className);
            @SuppressWarnings("unchecked")
            Constructor<HostConfig> con = clazz.getConstructor(boolean.class, boolean.class);
            hostConfig = con.newInstance(sandbox, stage);

        } catch (ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        HostConfig.setInstance(hostConfig);
        if (hostConfig == null) {
            return false;
        }

        LCMLog.i(TAG, "domain: " + hostConfig.getDomain());
        LCMLog.i(TAG, "****************initServerConfig****************");
        return true;
    }

    private static Map<String, String> getHostConfigClassMap() {
        // Created lazily on first use and kept for the life of the process.
        if (hostConfigClassMap == null) {
            hostConfigClassMap = new HostConfigClassMap();
        }

        return hostConfigClassMap;
    }

    private static JSONObject genCapabilities(Context context) {
        JSONObject capability = null;
        try {
            Capability entity = new Capability();
            entity.setProductId(application.getProductId());
            entity.setBundleId(Utils.getPackageName(context));
            entity.setSignatureSHA1(Utils.getSignatureSHA1(context));
            entity.setApiProvider(storeInfoMap.get("apiProvider"));
            entity.setStoreType(storeInfoMap.get("storeType"));
            // Sent as an empty string, while idfa below is sent as null.
            entity.setGoogleClientId("");
            entity.setAdvertisingId(storeAccountInfo.getAdvertisingId());
            entity.setAndroidId(Utils.getAndroidId(context));
            entity.setDeviceToken(storeAccountInfo.getDeviceToken());
            entity.setAppVersion(appInfo.get("appVersion"));
            entity.setSdkVersion(appInfo.get("sdkVersion"));
            entity.setSandbox(sandbox);
            // Parsed from appInfo directly rather than the static stage field. Both give false
            // when the value is absent.
            entity.setStage(Boolean.parseBoolean(appInfo.get("stage")));
            entity.setManufacturer(Utils.getManufacturer());
            entity.setDeviceName(Utils.getDeviceName());
            entity.setOsVersion(Utils.getOSVersion());
            entity.setLocale(Utils.getLocale(context));
            entity.setCarrier(Utils.getCarrier(context));
            entity.setNetworkType(Utils.getNetworkType(context));
            entity.setDeviceWidth(Utils.getDeviceWidth(context));
            entity.setDeviceHeight(Utils.getDeviceHeight(context));
            entity.setTimeZoneName(Utils.getTimeZoneName());
            entity.setTimeZoneOffset(Utils.getTimeZoneOffset());
            entity.setIdfa(null);
            entity.setImei(Utils.getImei(context));
            entity.setImsi(Utils.getImsi(context));
            entity.setMac(Utils.getMacAddress(context));
            entity.setRegion(region);
            entity.setAffcode(appInfo.get("affcode"));

            capability = entity.toJson();
        } catch (LCMException e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }

        return capability;
    }

    private static boolean initPushProvider(Activity activity) {
        boolean result = true;
        // Any region other than "CN", including a null region, uses the "google" push type. "CN"
        // gets an empty type, and the provider factory decides what that yields.
        String pushMessageType = (!Const.REGION_CN.equals(region)) ?
                Const.PUSH_MESSAGE_TYPE_GCM : "";
        LCMLog.i(TAG, "Do initPushProvider(Services have not initiated yet). pushMessageType: " + pushMessageType);

        pushProvider = PushMessageProvider.getInstance(activity, pushMessageType);
        // A null provider makes init() report AUTH_PUSH_MESSAGE_PROVIDER_ERROR and stop.
        if (pushProvider == null) {
            String errorMsg = "Can not instantiate PushMessageProvider. pushMessageType = " + pushMessageType;
            LCMLog.e(TAG, errorMsg);
            result = false;
        }
        return result;
    }

    private static void initAdProvider(final Activity activity, final JSONArray providerJsonArray) {

        if (providerJsonArray != null) {
            LCMLog.i(TAG, "Start to initiate advertisement providers. advsJsonArray=" + providerJsonArray);

            // Only types that resolve to a provider are recorded. pause() and resume() forward
            // lifecycle events only to those types. A JSONException on one entry is logged and the
            // loop moves on to the next entry.
            for (int i = 0; i < providerJsonArray.length(); i++) {
                try {
                    JSONObject adv = (JSONObject) providerJsonArray.get(i);
                    final String advType = adv.optString("advType");
                    AdvertisementProvider adProvider = AdvertisementProvider.getInstance(activity, advType);
                    if (adProvider != null) {
                        adProvider.init(activity, adv);
                        advTypeList.add(advType);
                    }
                } catch (JSONException e) {
                    LCMLog.e(TAG, "Initiating advertisement provider failed.", e);
                }
            }

        }
    }

    private static void getStoreCredential(final String from, final Activity activity,
            final EventHandler eventHandler) {
        LCMLog.d(TAG, "Invoke getStoreCredential()");

        StoreProvider.OnGetCredential listener = new StoreProvider.OnGetCredential() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                LCMLog.d(TAG, "init/getStoreCredential error: " + errorMsg);
                // Set on both outcomes so that a resume() caused by returning from the store's
                // credential UI does not start a second session flow. It is cleared only when
                // createSession succeeds.
                resumeTriggeredByStoreCredential = true;
                eventHandler.onSessionError(new LCMError(errorCode, errorMsg,
                        LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR));
            }

            @Override
            public void onGetToken(String credential) {
                LCMLog.d(TAG, "init/getStoreCredential success.");
                resumeTriggeredByStoreCredential = true;
                LCMSessionTask.OnSessionListener listener = new LCMSessionTask.OnSessionListener() {
                    @Override
                    public void onError(VolleyError error) {
                        LCMLog.e(TAG, "init/createSession error: " + error.getMessage());
                        eventHandler.onSessionError(new LCMError(error, LCMError.ErrorType.AUTH_SESSION_ERROR));
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        LCMLog.d(TAG, "init/createSession success");

                        resumeTriggeredByStoreCredential = false;

                        // Counts successful createSession calls. It is incremented before userInfo
                        // is checked, so a response without userInfo still counts. The value 1
                        // marks the first session: it starts the 3-minute timer and checks
                        // announcements. Later sessions go straight to onSessionUpdate.
                        fetchUserCount++;

                        String token = response.optString("accessToken");

                        JSONObject userInfo = response.optJSONObject("userInfo");
                        // Without userInfo the session is reported as an error, and the token is
                        // not stored.
                        if (userInfo == null) {
                            eventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_SESSION_ERROR));
                            return;
                        }

                        User user = User.parseFromJson(userInfo.toString());

                        LCMLog.d(TAG, "initToken received.");

                        if (application != null) {
                            application.setAccessToken(token);
                            application.setUser(user);
                        }

                        LCMLog.i(TAG, "Do initPushNotification(Services will be initiated now).");
                        // Called on every successful createSession, not only the first.
                        pushProvider.initPushNotification(activity, new PushMessageProvider.PushMessageListener() {

                            @Override
                            public void onMessageReceived(String from, String message, String extras) {
                                LCMLog.d(TAG, "OnMessageReceived.\nfrom: " + from + "\nmessage: " + message + "\nextras: " + extras);
                                eventHandler.onRemoteMessage(message, extras);
                            }

                            @Override
                            public void onDeletedMessages() {
                                LCMLog.d(TAG, "OnDeletedMessages.");
                            }

                            @Override
                            public void onMessageSent(String msgId) {
                                LCMLog.d(TAG, "OnMessageSent.\nmsgId: " + msgId);

                            }

                            @Override
                            public void onSendError(String msgId, String error) {
                                LCMLog.d(TAG, "onSendError.\nmsgId: " + msgId + "\nerror: " + error);
                            }

                            @Override
                            public void onDeviceTokenRefresh(String deviceToken) {
                                LCMLog.d(TAG, "onDeviceTokenRefresh.\ndeviceToken: " + deviceToken);
                                // Each refreshed device token is uploaded. Upload errors are only
                                // logged.
                                doUploadDeviceToken(activity, deviceToken);
                            }

                        });

                        LCMLog.d(TAG, "getStoreCredential/createSession success/fetchUserCount: " + fetchUserCount);

                        // Only the first session goes through checkAnnouncement. That call blocks
                        // resume until the announcement request answers, and it may show an
                        // announcement instead of calling onSessionUpdate.
                        if (fetchUserCount == 1) {
                            LCMLog.d(TAG, "Run into (fetchUserCount == 1) case in getStoreCredential()");
                            timerManager.startTimer();
                            checkAnnouncement(from, token, user, activity, eventHandler);
                        } else {
                            eventHandler.onSessionUpdate(token, user);
                            checkPushNotification(activity);
                        }
                    }
                };
                LCMSessionTask.getInstance(activity).createSession(credential, capability, listener);
            }
        };
        storeProvider.getStoreCredential(activity, listener);
    }

    private static void doUploadDeviceToken(Activity activity, String deviceToken) {
        LCMLog.d(TAG, "doUploadDeviceToken()");
        UploadTokenTask.OnUploadToken onUploadToken = new UploadTokenTask.OnUploadToken() {

            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.d(TAG, "UploadDeviceToken success. response: " + response);
                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                LCMLog.e(TAG, "UploadDeviceToken error. errorMsg: " + errorMsg);
            }
        };

        // Passes the application context so the upload does not hold the activity.
        UploadTokenTask.getInstance(activity.getApplication()).uploadDeviceToken(
                deviceToken, onUploadToken);
    }

    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is no longer shown has no effect.
        notificationManager.cancel(notificationId);
    }

    /**
     * The lifecycle listener forwards the customer-service screen's resume and pause into LCMSDK,
     * so session updates follow that screen. If setting the domain throws LCMException, the screen
     * is still shown.
     */
    public static void showCS(Activity activity) {
        try {
            CustomerServiceProvider.getInstance(activity).setDomain(AuthApiConst.getDomain());
            CustomerServiceProvider.getInstance(activity).setLifeCycleListener(new CustomerServiceProvider.LifeCycleListener() {
                @Override
                public void onResume(Activity activity) {
                    LCMSDK.resume(activity);
                }

                @Override
                public void onPause(Activity activity) {
                    LCMSDK.pause(activity);
                }
            });
        } catch (LCMException e) {
            LCMLog.e(TAG, "get domain error.", e);
        }
        CustomerServiceProvider.getInstance(activity).showCS(activity);
    }
}
