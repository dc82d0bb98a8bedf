/*
 * Maps each platform key from AdvertisementProvider.AdType to the fully qualified class name that
 * AdvertisementProvider loads by reflection. It also names the methods invoked on each loaded
 * instance.
 */
package com.sydelix.lcm.advertisementprovider;

import java.util.HashMap;

public class AdvertisementProviderClassMap extends HashMap<String, String> {

    /**
     * Each platform class must declare these as public methods taking (Activity, JSONObject).
     */
    public static final String INIT_METHOD_NAME = "init";

    public static final String TRACKING_PURCHASE_METHOD_NAME = "trackingPurchase";

    private static final long serialVersionUID = 1L;

    public AdvertisementProviderClassMap() {
        super();
        // 需要添加一个新的广告平台，在这里增加
        // "tapjoy" 为广告平台标识
        // "com.sydelix.lcm.advertisementprovider.tapjoy.TapjoyAdProvider" 为广告平台类名初始化（通过反射初始化）
        put(AdvertisementProvider.AdType.TAPJOY, "com.sydelix.lcm.advertisementprovider.tapjoy.TapjoyAdProvider");
        // Class names are plain strings, so a renamed or moved platform class fails only at
        // runtime, inside getInstance.
        put(AdvertisementProvider.AdType.FACEBOOK, "com.sydelix.lcm.advertisementprovider.facebook.FacebookAdProvider");
        put(AdvertisementProvider.AdType.APPSFLYER, "com.sydelix.lcm.advertisementprovider.appsflyer.AppsFlyerAdProvider");
        put(AdvertisementProvider.AdType.ADJUST, "com.sydelix.lcm.advertisementprovider.adjust.AdjustAdProvider");
    }

}
