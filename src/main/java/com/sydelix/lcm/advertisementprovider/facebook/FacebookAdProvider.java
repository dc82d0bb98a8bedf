/*
 * Platform class for Facebook, built and driven by reflection through its (Activity, boolean)
 * constructor and its public init, trackingPurchase, onResume and onPause methods. init picks the
 * Facebook app ID from the manifest meta-data, falling back to the JSON it is given. It then
 * initialises the Facebook SDK and reports an app activation under that ID. onResume and onPause
 * mark the app active and inactive with AppEventsLogger, and purchase tracking only logs.
 */
package com.sydelix.lcm.advertisementprovider.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

public class FacebookAdProvider {

    private static final String TAG = FacebookAdProvider.class.getSimpleName();
    /**
     * Manifest meta-data key under which the app ID is looked up first.
     */
    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";

    private boolean mSandbox;

    public FacebookAdProvider(Activity activity, boolean sandbox) {
        FacebookAPLog.init(activity);
        // 输出日志，自己写的日志系统
        FacebookAPLog.i(TAG, "Instantiate " + TAG + ". sandbox=" + sandbox);

        // 是否为沙箱环境
        mSandbox = sandbox;
    }

    /**
     * 初始化facebook
     *
     * @param activity
     * @param json
     */
    public void init(Activity activity, JSONObject json) {
        FacebookAPLog.i(TAG, "init(). json=" + json.toString());

        if (activity == null || json == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }

        // 解析出appID
        String appID = getFacebookAppID(activity);
        if (appID == null) {
            FacebookAPLog.w(TAG, "Get facebook appID from meta-data failed, use appID" + " passed from server instead.");
            // Fallback, used only when the manifest gives no ID: reads appid inside the advParams
            // object of the passed JSON.
            appID = json.optJSONObject("advParams").optString("appid");
        }

        // 进行真正的facebook初始化
        facebookInit(activity, appID);

        FacebookAPLog.i(TAG, "FacebookAdProvider initiate done.");
    }

    public void onResume(Activity activity) {
        FacebookAPLog.i(TAG, "onResume");
        AppEventsLogger.activateApp(activity);
    }

    public void onPause(Activity activity) {
        FacebookAPLog.i(TAG, "onPause");
        AppEventsLogger.deactivateApp(activity);
    }

    public void trackingPurchase(Activity activity, JSONObject json) {
        FacebookAPLog.i(TAG, "trackingPurchase. Not implemented for this adProvider.");
    }

    private void facebookInit(Context context, String appID) {
        FacebookAPLog.d(TAG, "facebookInit(). appID=" + appID);
        // The SDK is initialised with the application context before activation is reported with
        // the chosen app ID.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        AppEventsLogger.activateApp(context, appID);

    }

    /**
     * Returns null when the package lookup fails, the app has no meta-data block, or the key is
     * absent.
     */
    private String getFacebookAppID(Activity activity) {
        String appID = null;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // appID在meta-data中
            if (appInfo.metaData != null) {
                appID = appInfo.metaData.getString(FACEBOOK_APP_ID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            FacebookAPLog.e(TAG, "Get meta-data named \"" + FACEBOOK_APP_ID + "\" failed.", e);
        }
        FacebookAPLog.d(TAG, "Get facebook appID from meda-data. appID=" + appID);
        return appID;
    }

}
