/*
 * Wraps android.util.Log. Only d() checks the debuggable flag; i, w and e log every time.
 * String.valueOf turns a null message into the text "null".
 */
package com.sydelix.lcm.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's logger over android.util.Log. The modules' own logger names extend it.
 */
public class LCMLog {

    /**
     * True until init runs, so debug lines print before any init. init then sets it from the app's
     * debuggable flag.
     */
    private static boolean sDebuggable = true;

    public static void init(Context context) {
        sDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (sDebuggable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
