/*
 * Reads one named value from the running app's manifest meta-data, falling back to an empty string
 * when the package lookup fails or no meta-data is declared.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sydelix.lcm.store.googleplay.SLog;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Returns Object because Bundle keeps the manifest's typed value, so callers must cast or
     * convert it themselves.
     */
    public static Object getMetadata(Activity activity, String name) {
        Object result = "";
        try {
            ApplicationInfo appInfo = activity.getPackageManager().
                    getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, which keeps the empty
            // default. An absent key yields null.
            if (appInfo.metaData != null) {
                result = appInfo.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and swallowed, so the caller gets the empty-string default
            // rather than an exception.
            SLog.e(TAG, "meta-data can not be found. name:" + name, e);
        }
        SLog.d(TAG, "get meta-data. name:" + name + ", value:" + result);
        return result;
    }
}
