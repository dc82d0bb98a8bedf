/*
 * Stand-in for Google Play services' GcmListenerService, which no package serves here: a plain
 * Service with the callbacks the GCM client calls for downstream messages and upstream send
 * results. Subclasses override them; here they only log.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    /** A downstream message from sender {@code from}, its payload in {@code data}. */
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessageReceived from " + from);
    }

    /** The server deleted pending messages (too many, or kept too long). */
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages");
    }

    /** An upstream message was sent. */
    public void onMessageSent(String msgId) {
        Log.d(TAG, "onMessageSent " + msgId);
    }

    /** An upstream message could not be sent. */
    public void onSendError(String msgId, String error) {
        Log.d(TAG, "onSendError " + msgId + " " + error);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
