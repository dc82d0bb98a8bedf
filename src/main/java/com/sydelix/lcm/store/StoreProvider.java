package com.sydelix.lcm.store;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a specified store provider.
 *
 */
public class StoreProvider {
    private final static String TAG = "StoreProvider";
    private static Map<String, String> storeClassMap = null;
    private Map<String, String> storeInfoMap;
    private Class<?> clazz;
    private Object instance;
    private static Map<String, StoreProvider> insMap = new HashMap<String, StoreProvider>();
    /**
     * Define the specified key to get the store type from the store info map to choose the
     * appropriate store provider.
     *
     */
    public static final String KEY_STORE_TYPE = "storeType";
    /**
     * Define the specified key to get the name of store API provider of the specified store.
     */
    public static final String KEY_API_PROVIDER = "apiProvider";

    /**
     * Represents the internal store provider codes for the specified store.
     */
    public static class StoreType {
        /** Represents the Google Play Store. */
        public static final String GOOGLE = "GOOGLE";

        public static final String LCM_A_TW = "LCM_A_TW";
    }

    /**
     * Represents the specified error code.
     */
    public static class ErrorCode {
        /** error code: purchase failed */
        public static final int PURCHASE_FAILURE = 1001;
        /** error code: purchase cancelled */
        public static final int PURCHASE_CANCEL = 1002;
        /** error code: consume purchase failed */
        public static final int PURCHASE_CONSUME_FAILURE = 1003;
    }

    /**
     * Provides the callback with this.  You can use an anonymous implementation
     * to retrieve and use token got from specified store.
     */
    public interface OnGetCredential {
        /** Called when user credential token retrieve successfully */
        void onGetToken(String token);

        /**
         * Called when user token retrieve failed or user canceled
         *
         * @param errorCode The error code of failed or canceled
         * @param error     The String description of error or cancel cause
         */
        void onError(int errorCode, String error);
    }

    /**
     * Provides the callback with this.  You can use an anonymous implementation
     * to retrieve and use on store account got from specified store.
     */
    public interface OnGetStoreAccount {
        /** Called when user on store account retrieve successfully */
        void onSuccess(String storeUserId, String deviceToken, String advertisingId);

        /**
         * Called when user on store account retrieve failed or user canceled
         *
         * @param errorCode The error code of failed or canceled
         * @param error     The String description of error or cancel cause
         */
        void onError(int errorCode, String error);
    }

    /**
     * Provides the callback to receive purchasing callback from store providers.
     */
    public interface OnPurchase {
    	/**
    	 * Called when purchase successfully.
    	 * @param info The purchase context passed to SDK when completing the purchase.
    	 */
        void onComplete(JSONObject info);
        /**
         * Called when purchase failed.
         * @param errorCode The {@link ErrorCode#PURCHASE_FAILURE}, {@link ErrorCode#PURCHASE_CANCEL}
         *                  or {@link ErrorCode#PURCHASE_CONSUME_FAILURE}
         * @param error The error message
         */
        void onError(int errorCode, String error);
    }

    /**
     * When need to get store provider, use this method to create StoreProvider instance.
     *
     * @param activity     current activity.
     * @param storeInfoMap get store information in String-based key-value format. The store
     *                     information Map must contain the key-value pairs:
     *                     <ul><li>storeType: {@link StoreProvider#KEY_STORE_TYPE}</li>
     *                     <li>apiProvider: {@link StoreProvider#KEY_API_PROVIDER}</li></ul>
     * @param domain       The domain name of passed in store API
     * @return a StoreProvider.
     * @throws StoreProviderException
     * @throws IllegalArgumentException
     */
    public static StoreProvider getInstance(
            Activity activity, Map<String, String> storeInfoMap, String domain)
            throws StoreProviderException, IllegalArgumentException {
        SLog.init(activity);
        // An empty domain is rejected just like a null one. storeType only has to be present: its
        // value is logged but never used to choose the implementation.
        if (storeInfoMap == null || !storeInfoMap.containsKey(KEY_STORE_TYPE) ||
                !storeInfoMap.containsKey(KEY_API_PROVIDER) || domain == null || "".equals(domain)) {
            String errorMsg = "StoreProvider.KEY_STORE_TYPE & StoreProvider.KEY_API_PROVIDER must be put into storeInfoMap, and domain can not be null";
            SLog.e(TAG, errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        // Instances are cached by the apiProvider value alone. A later call with the same
        // apiProvider returns the first instance, and its activity, storeType and domain are
        // ignored.
        if (storeInfoMap != null && insMap != null && insMap.get(storeInfoMap.get(KEY_API_PROVIDER)) != null) {
            return insMap.get(storeInfoMap.get(KEY_API_PROVIDER));
        } else {
            try {
                SLog.d(TAG, "apiProvider: " + storeInfoMap.get(KEY_API_PROVIDER));
                SLog.d(TAG, "storeType: " + storeInfoMap.get(KEY_STORE_TYPE));
                SLog.d(TAG, "domain: " + domain);
                // The apiProvider value is the key for the implementation class name. If no entry
                // exists, className is null and Class.forName throws; the catch below absorbs
                // that.
                String className = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER));
                SLog.d(TAG, "className: " + className);
                Class<?> clazz = Class.forName(className);
                // Get the target store constructor method.
                Constructor<?> constructor = clazz.getConstructor(Activity.class, String.class);
                StoreProvider provider = new StoreProvider();
                provider.storeInfoMap = storeInfoMap;
                provider.clazz = clazz;
                // The store class must declare a public (Activity, String) constructor, because
                // getConstructor finds only public constructors.
                provider.instance = constructor.newInstance(activity, domain);
                // The instance is registered only after construction succeeds, so no half-built
                // entry is ever cached.
                insMap.put(storeInfoMap.get(KEY_API_PROVIDER), provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every reflection failure above is caught and only printed. This lookup is the one place
        // where a failed class lookup or construction becomes a StoreProviderException.
        if (insMap.get(storeInfoMap.get(KEY_API_PROVIDER)) == null) {
            throw new StoreProviderException("Can not instantiate StoreProvider.");
        }
        return insMap.get(storeInfoMap.get(KEY_API_PROVIDER));
    }

    /**
     * This is the map object given to the first getInstance call for this apiProvider, shared by
     * reference.
     */
    public Map<String, String> getStoreInfoMap() {
        return storeInfoMap;
    }

    /**
     * The map is built on first use and shared by all instances.
     */
    private static Map<String, String> getStoreClassMap() {
        if (storeClassMap == null) {
            storeClassMap = new StoreClassMap();
        }

        return storeClassMap;
    }

    public void onCreate(Activity activity) {
        SLog.i(TAG, "onCreate()");

        try {
            // Forwarding goes through the cached entry, not this object's own fields. After
            // onDestroy removes the entry, this lookup yields null, and the resulting exception is
            // only logged.
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onCreate", Activity.class);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method onCreate found.\n" + e.toString(), e);
        }
    }

    public void onDestroy(Activity activity) {
        SLog.i(TAG, "onDestroy()");

        try {
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onDestroy", Activity.class);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity);
        } catch (Exception e) {
            SLog.e(TAG, "No method onDestroy found.\n" + e.toString(), e);
        }

        // The entry is removed even if forwarding onDestroy failed, so the next getInstance with
        // this apiProvider builds a new store object.
        insMap.remove(storeInfoMap.get(KEY_API_PROVIDER));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SLog.i(TAG, "onActivityResult()");

        try {
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("onActivityResult",
                    Activity.class, int.class, int.class, Intent.class);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance,
                    activity, requestCode, resultCode, data);
        } catch (Exception e) {
            SLog.e(TAG, "No method onActivityResult found.\n" + e.toString(), e);
        }
    }

    public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
        try {
            // Names come from the class map under the apiProvider value plus a fixed suffix. For
            // apiProvider "P", "PStoreCredentialCallback" gives the interface name, and the
            // Success and Error keys give the method names to match.
            final String callbackClassName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_CREDENTIAL_CALLBACK);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_CREDENTIAL_CALLBACK_SUCCESS);
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_CREDENTIAL_CALLBACK_ERROR);

            // The callback interface is loaded by name, so this class needs no compile-time
            // reference to the store's callback type.
            ClassLoader loader = activity.getClassLoader();
            final Class callbackInterface = loader.loadClass(callbackClassName);
            // The proxy matches calls by method name only and expects the token as the first
            // argument.
            Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
                        String token = (String) args[0];
                        onGetCredential.onGetToken(token);
                        return null;
                    } else if (method.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
                        // The error code arrives boxed; a null here would throw inside the store's
                        // callback call.
                        int errorCode = (Integer) args[0];
                        String error = (String) args[1];
                        onGetCredential.onError(errorCode, error);
                        return null;
                    } else {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                    }
                }
            });
            // getMethod needs the exact parameter types, so the loaded interface must be the type
            // the store method declares.
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("getStoreCredential",
                    Activity.class, callbackInterface);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, callbackProxy);
        } catch (Exception e) {
            SLog.e(TAG, "No method getStoreCredential found.\n" + e.toString(), e);
        }
    }

    public void getStoreAccount(final Activity activity, final OnGetStoreAccount onGetStoreAccount) {
        try {
            final String callbackClassName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_ACCOUNT_CALLBACK);
            SLog.d(TAG, callbackClassName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_ACCOUNT_CALLBACK_SUCCESS);
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.STORE_ACCOUNT_CALLBACK_ERROR);

            ClassLoader loader = activity.getClassLoader();
            final Class callbackInterface = loader.loadClass(callbackClassName);
            Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
                        // The argument order must be user id, device token, advertising id.
                        String storeUserId = (String) args[0];
                        String deviceToken = (String) args[1];
                        String advertisingId = (String) args[2];
                        onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
                        return null;
                    } else if (method.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        String error = (String) args[1];
                        onGetStoreAccount.onError(errorCode, error);
                        return null;
                    } else {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                    }
                }
            });
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("getStoreAccount",
                    Activity.class, callbackInterface);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, callbackProxy);
        } catch (Exception e) {
            SLog.e(TAG, "No method getStoreAccount found.\n" + e.toString(), e);
        }
    }

    public void purchase(final Activity activity, final JSONObject product,
                         final OnPurchase onPurchase) {
        try {
            final String callbackClassName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.PURCHASE_CALLBACK);
            SLog.d(TAG, callbackClassName);
            final String callbackSuccessMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.PURCHASE_CALLBACK_SUCCESS);
            final String callbackErrorMethodName = getStoreClassMap().get(storeInfoMap.get(KEY_API_PROVIDER) + StoreClassMap.PURCHASE_CALLBACK_ERROR);
            ClassLoader loader = activity.getClassLoader();
            final Class callbackInterface = loader.loadClass(callbackClassName);
            Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals(callbackSuccessMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackSuccessMethodName);
                        JSONObject info = (JSONObject) args[0];
                        onPurchase.onComplete(info);
                        return null;
                    } else if (method.getName().equals(callbackErrorMethodName)) {
                        SLog.d(TAG, callbackClassName + "." + callbackErrorMethodName);
                        int errorCode = (Integer) args[0];
                        SLog.d(TAG, "ErrorCode passed from the specified store provider is : " + errorCode);
                        // Any code other than cancel or consume failure collapses to
                        // PURCHASE_FAILURE, so callers only ever see the three ErrorCode values.
                        // For example, 1002 passes through and 500 becomes 1001.
                        errorCode = (errorCode == ErrorCode.PURCHASE_CANCEL || errorCode == ErrorCode.PURCHASE_CONSUME_FAILURE ?
                                errorCode : ErrorCode.PURCHASE_FAILURE);
                        String error = (String) args[1];
                        onPurchase.onError(errorCode, error);
                        return null;
                    } else {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                    }
                }
            });
            // The store's purchase method must take (Activity, JSONObject, callback interface) in
            // that order.
            Method method = insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).clazz.getMethod("purchase",
                    Activity.class, JSONObject.class, callbackInterface);
            method.invoke(insMap.get(storeInfoMap.get(KEY_API_PROVIDER)).instance, activity, product, callbackProxy);
        } catch (Exception e) {
            SLog.e(TAG, "No method purchase found.\n" + e.toString(), e);
        }
    }

}
