/*
 * Looks up a resource ID by name and type within the app's own package.
 */
package com.sydelix.lcm.common;

import android.content.Context;

import com.sydelix.lcm.sdk.LCMLog;

public class ResourceManager {
    private static int ErrorCode = 0;
    private static final String TAG = "ResourceManager";

    /**
     * A null context throws IllegalArgumentException. Otherwise returns 0 (the ErrorCode value)
     * when getIdentifier finds nothing or the context has no Resources.
     */
    public static int getResourceId(Context context, String resName, String defType) {
        int resId = ErrorCode;
        if (context == null) {
            throw new IllegalArgumentException("context could not be null.");
        }
        if (context.getResources() != null) {
            resId = context.getResources().getIdentifier(resName, defType, context.getPackageName());
        } else {
            LCMLog.e(TAG, "this " + resName + "not found ");
        }

        return resId;
    }

}
