package com.sydelix.lcm.pushmessageprovider.gcm;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.pushmessageprovider.PushMessageProvider.PushMessageListener;

/**
 * The Google Cloud Messaging push provider. Its services read the listener it is given.
 */
public class GCMPushMessageProvider {

    private static final String TAG = GCMPushMessageProvider.class.getSimpleName();

    private static PushMessageListener pushMessageListener;

    public GCMPushMessageProvider(Activity activity) {
        PMPLog.i(TAG, "GCMPushMessageProvider created.");
    }

    /** The listener of the last initPushNotification, read by a starting LCMGcmListenerService. */
    public static PushMessageListener getPushMessageListener() {
        return pushMessageListener;
    }

    /**
     * Hands the listener to both GCM services (a running message service too) and starts the
     * instance id service, which fetches the device token.
     */
    public void initPushNotification(Activity activity, PushMessageListener listener) {
        pushMessageListener = listener;
        LCMInstanceIDListenerService.listener = listener;
        if (LCMGcmListenerService.mInstance != null) {
            LCMGcmListenerService.mInstance.setPushMessageListener(listener);
        }
        activity.startService(new Intent(activity, LCMInstanceIDListenerService.class));
    }
}
