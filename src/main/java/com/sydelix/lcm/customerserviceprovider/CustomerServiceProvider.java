/*
 * Keeps one process-wide provider that holds a URL and a lifecycle listener. showCS passes the
 * domain as the activity's URL extra, so setDomain must come first. If the domain is null,
 * CustomerServiceActivity loads nothing. The activity reads the listener through the
 * package-private getter.
 */
package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.sdk.LCMLog;

/**
 * Opens the customer-service screen, which shows the domain's page in a WebView and reports its
 * resume and pause to the lifecycle listener.
 */
public class CustomerServiceProvider {

    private static final String TAG = CustomerServiceProvider.class.getSimpleName();

    private static CustomerServiceProvider instance;

    private String domain;
    /**
     * The listener is read on each resume and pause, so one set while the screen is open is used
     * from its next resume or pause.
     */
    private LifeCycleListener lifeCycleListener;

    public interface LifeCycleListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    public static synchronized CustomerServiceProvider getInstance(Activity activity) {
        // This runs on every call, even when the instance already exists, so the debuggable flag
        // is read again each time.
        LCMLog.init(activity);
        if (instance == null) {
            instance = new CustomerServiceProvider();
        }
        return instance;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    LifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    public void showCS(Activity activity) {
        LCMLog.i(TAG, "showCS. domain=" + domain);
        Intent intent = new Intent(activity, CustomerServiceActivity.class);
        intent.putExtra(CustomerServiceActivity.EXTRA_URL, domain);
        activity.startActivity(intent);
    }
}
