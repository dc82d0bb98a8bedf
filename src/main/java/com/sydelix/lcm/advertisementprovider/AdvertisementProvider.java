/*
 * Gives callers one object per ad platform name and forwards calls to a platform class that is
 * loaded and built by reflection. getInstance looks the name up in AdvertisementProviderClassMap,
 * loads that class and calls its (Activity, boolean) constructor with the sandbox flag. It then
 * caches the wrapper in a static map keyed by the name. init, trackingPurchase, onResume and
 * onPause find a same-named public method on the platform class and invoke it on the cached
 * instance, logging and swallowing any failure. onDestroy drops the cache entry, so later calls
 * for that name only log an error until getInstance builds a new entry.
 */
package com.sydelix.lcm.advertisementprovider;

import android.app.Activity;

import com.sydelix.lcm.advertisementprovider.util.AdProviderCommon;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支持的广告平台：Tapjoy, adjust, appsFlyer, facebook
 */
public class AdvertisementProvider {

    private static final String TAG = AdvertisementProvider.class.getSimpleName();

    private String advertisementType;
    private Class<?> clazz;
    private Object instance;

    /**
     * One wrapper per platform name, shared process-wide. The forwarding methods read the platform
     * class and instance through this map, not through the wrapper's own fields.
     */
    private static Map<String, AdvertisementProvider> insMap = new HashMap<String, AdvertisementProvider>();

    /**
     * Returns the cached wrapper for the name, or builds and caches one. Returns null when the
     * name has no class in the map (a null name included) or when loading or construction fails,
     * because the exception is only printed and nothing is stored.
     */
    public static AdvertisementProvider getInstance(Activity activity, String advertisementType) {
        // Logging is set up on every call, even when the cached wrapper is returned.
        APLog.init(activity);

        if (advertisementType != null && insMap != null && insMap.get(advertisementType) != null) {
            return insMap.get(advertisementType);
        }

        Constructor<?> constructor;
        try {
            // 获取是否为沙箱环境
            boolean sandbox = AdProviderCommon.isSandbox(activity);

            // 根据com.sydelix.lcm.advertisementprovider.AdvertisementProviderClassMap.java的类Map初始化class
            // 需要新增广告平台时，在AdvertisementProviderClassMap.java中增加
            String className = getAdvertisementProviderClassMap().get(advertisementType);
            APLog.d(TAG, "className=" + className);
            // An unknown type gives a null className, and Class.forName then throws; the catch
            // below handles it.
            Class<?> clazz = Class.forName(className);
            // Each platform class must declare a public constructor taking (Activity, boolean),
            // since getConstructor finds only public ones.
            constructor = clazz.getConstructor(Activity.class, boolean.class);

            AdvertisementProvider provider = new AdvertisementProvider();
            provider.advertisementType = advertisementType;
            provider.clazz = clazz;
            // 构造特定渠道的类，通过构造方法
            provider.instance = constructor.newInstance(activity, sandbox);
            // 放入insMap中
            insMap.put(advertisementType, provider);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reading back from the map, instead of returning provider, makes any failure above yield
        // null.
        return insMap.get(advertisementType);
    }

    /**
     * AdvertisementProvider内部的Method执行构造出的类的同名Method
     *
     * @param activity
     * @param json
     */
    public void init(Activity activity, JSONObject json) {
        // json must be non-null: it is logged before the try, so a null throws to the caller.
        APLog.i(TAG, "init(). json=" + json.toString());
        Method method;
        // Any failure is caught and only logged. This covers a missing method, an entry removed by
        // onDestroy, and an exception thrown inside the platform's own init, which invoke wraps.
        try {
            // 例如 FacebookAdProvider.init(Activity, JSONObject)
            method = insMap.get(advertisementType).clazz.getMethod(AdvertisementProviderClassMap.INIT_METHOD_NAME, Activity.class,
                    JSONObject.class);
            // insMap.get(advertisementType).instance为具体广告平台类的实例
            method.invoke(insMap.get(advertisementType).instance, activity, json);
        } catch (Exception e) {
            APLog.e(TAG, "No method init found", e);
        }
    }

    public void trackingPurchase(Activity activity, JSONObject json) {
        APLog.i(TAG, "trackingPurchase(). json=" + json.toString());
        Method method;
        try {
            // Looked up exactly like init, so every platform class needs a public
            // trackingPurchase(Activity, JSONObject), even one that does nothing.
            method = insMap.get(advertisementType).clazz.getMethod(AdvertisementProviderClassMap.TRACKING_PURCHASE_METHOD_NAME,
                    Activity.class, JSONObject.class);
            method.invoke(insMap.get(advertisementType).instance, activity, json);
        } catch (Exception e) {
            APLog.e(TAG, "No method trackingPurchase found", e);
        }
    }

    public void onResume(Activity activity) {
        APLog.i(TAG, "onResume");

        Method method;
        try {
            // Lifecycle method names are literal strings here, not constants from the class map;
            // the signature is (Activity).
            method = insMap.get(advertisementType).clazz.getMethod("onResume", Activity.class);
            method.invoke(insMap.get(advertisementType).instance, activity);
        } catch (Exception e) {
            APLog.e(TAG, "No method onResume found.\n" + e.toString());
        }
    }

    public void onPause(Activity activity) {
        APLog.i(TAG, "onPause");

        Method method;
        try {
            method = insMap.get(advertisementType).clazz.getMethod("onPause", Activity.class);
            method.invoke(insMap.get(advertisementType).instance, activity);
        } catch (Exception e) {
            APLog.e(TAG, "No method onPause found.\n" + e.toString());
        }
    }

    public void onDestroy(Activity activity) {
        APLog.i(TAG, "onDestroy()");

        // Only removes the cache entry; the platform instance receives no destroy call.
        insMap.remove(advertisementType);
    }

    private static Map<String, String> advertisementProviderClassMap;

    /**
     * Built lazily on first use and then reused for the whole process.
     */
    private static Map<String, String> getAdvertisementProviderClassMap() {
        if (advertisementProviderClassMap == null) {
            advertisementProviderClassMap = new AdvertisementProviderClassMap();
        }
        return advertisementProviderClassMap;
    }

    /**
     * Keys accepted by getInstance; each must match a key put in AdvertisementProviderClassMap.
     */
    public class AdType {
        public static final String TAPJOY = "tapjoy";
        public static final String FACEBOOK = "facebook";
        public static final String APPSFLYER = "appsflyer";
        public static final String ADJUST = "adjust";
    }

}
