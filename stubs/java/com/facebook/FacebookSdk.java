/*
 * Stand-in for the Facebook SDK's entry class (com.facebook.FacebookSdk). No Facebook server can
 * be reached here; this keeps what the app uses: sdkInitialize, which reads the application id
 * from the manifest meta-data as the SDK does.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    /** The manifest meta-data key that holds the Facebook application id. */
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static String applicationId;

    /** Reads the application id from the manifest meta-data (null when absent). */
    public static synchronized void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            applicationId = info.metaData == null ? null : info.metaData.getString(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        Log.i(TAG, "sdkInitialize. applicationId=" + applicationId);
    }

    /** The application id read by sdkInitialize. */
    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
