/*
 * Stand-in for Google Play services' InstanceIDListenerService, which no package serves here: a
 * plain Service whose onTokenRefresh() the system would call when the tokens must be fetched
 * again. Subclasses override it.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InstanceIDListenerService extends Service {

    /** Called when the tokens of this install must be fetched again. */
    public void onTokenRefresh() {
        Log.d("InstanceIDListenerService", "onTokenRefresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
