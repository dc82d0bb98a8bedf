package com.sydelix.lcm.pushmessageprovider.gcm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Helpers of the GCM services.
 */
public class GCMUtil {

    private static final String TAG = GCMUtil.class.getSimpleName();

    /** Error code of doGetDeviceTokenAsync: the token request failed. */
    public static final int ERROR_GET_TOKEN = 1;

    public interface OnGetDeviceToken {
        void onGetDeviceToken(String deviceToken);
        void onError(int errorCode, String errorMsg);
    }

    /** True when the app's process is the one in the foreground (an activity the user sees). */
    public static boolean isAppRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** A random int from min (inclusive) to max (exclusive). */
    public static int genRandomInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * Fetches the device token for the GCM project on a background thread; the answer comes on
     * the main thread.
     */
    public static void doGetDeviceTokenAsync(final Context context, final String projectNumber,
            final OnGetDeviceToken listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = InstanceID.getInstance(context).getToken(projectNumber, "GCM", null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetDeviceToken(token);
                        }
                    });
                } catch (final IOException e) {
                    PMPLog.e(TAG, "getToken failed.", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_GET_TOKEN, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
