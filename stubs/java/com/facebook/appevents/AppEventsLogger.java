/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. No Facebook server can
 * be reached: activation and deactivation of the app are only logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    /** Activates under the application id that FacebookSdk read. */
    public static void activateApp(Context context) {
        activateApp(context, FacebookSdk.getApplicationId());
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp. package=" + context.getPackageName() + " applicationId=" + applicationId);
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp. package=" + context.getPackageName() + " applicationId=" + FacebookSdk.getApplicationId());
    }
}
