package com.sydelix.lcm.advertisementprovider.util;

import android.app.Activity;

import com.sydelix.lcm.LCMApplication;

/**
 * Helpers shared by the advertisement providers.
 */
public class AdProviderCommon {

    /**
     * The app's sandbox flag, which LCMSDK.init sets from appinfo.
     */
    public static boolean isSandbox(Activity activity) {
        return ((LCMApplication) activity.getApplication()).getSandbox();
    }
}
