package com.sydelix.lcm.pushmessageprovider;

import android.app.Activity;

import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.pushmessageprovider.gcm.GCMPushMessageProvider;
import com.sydelix.lcm.pushmessageprovider.gcm.PMPLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one push message provider, loaded by reflection from the class named for its type, and
 * forwards calls to it by method name. A lifecycle method the provider lacks is only logged.
 */
public class PushMessageProvider {

    private static final String TAG = PushMessageProvider.class.getSimpleName();

    /** Push type -> provider class; the class needs a public (Activity) constructor. */
    private static final Map<String, String> classMap = new HashMap<String, String>();
    static {
        classMap.put(Const.PUSH_MESSAGE_TYPE_GCM, GCMPushMessageProvider.class.getName());
    }

    /** One wrapper per push type. */
    private static Map<String, PushMessageProvider> insMap = new HashMap<String, PushMessageProvider>();

    private String pushMessageType;
    private Class<?> clazz;
    private Object instance;

    /** Receives what the push service reports. */
    public interface PushMessageListener {
        void onMessageReceived(String from, String message, String extras);
        void onDeletedMessages();
        void onMessageSent(String msgId);
        void onSendError(String msgId, String error);
        void onDeviceTokenRefresh(String deviceToken);
    }

    /**
     * Returns the cached wrapper for the type, or builds one. Returns null for a type with no
     * provider, or when construction fails.
     */
    public static PushMessageProvider getInstance(Activity activity, String pushMessageType) {
        PMPLog.init(activity);
        if (pushMessageType != null && insMap.get(pushMessageType) != null) {
            return insMap.get(pushMessageType);
        }
        try {
            String className = classMap.get(pushMessageType);
            PMPLog.d(TAG, "className=" + className);
            Class<?> clazz = Class.forName(className);
            PushMessageProvider provider = new PushMessageProvider();
            provider.pushMessageType = pushMessageType;
            provider.clazz = clazz;
            provider.instance = clazz.getConstructor(Activity.class).newInstance(activity);
            insMap.put(pushMessageType, provider);
        } catch (Exception e) {
            PMPLog.e(TAG, "Can not instantiate push message provider: " + pushMessageType, e);
        }
        return insMap.get(pushMessageType);
    }

    public void onCreate(Activity activity) {
        invoke("onCreate", new Class<?>[]{Activity.class}, activity);
    }

    public void onResume(Activity activity) {
        invoke("onResume", new Class<?>[]{Activity.class}, activity);
    }

    public void onDestroy(Activity activity) {
        invoke("onDestroy", new Class<?>[]{Activity.class}, activity);
        // The next getInstance of this type builds a new provider.
        insMap.remove(pushMessageType);
    }

    public void initPushNotification(Activity activity, PushMessageListener listener) {
        invoke("initPushNotification", new Class<?>[]{Activity.class, PushMessageListener.class}, activity, listener);
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        PMPLog.i(TAG, name + "()");
        try {
            Method method = clazz.getMethod(name, types);
            method.invoke(instance, args);
        } catch (NoSuchMethodException e) {
            PMPLog.d(TAG, "No method " + name + " in " + clazz.getName());
        } catch (Exception e) {
            PMPLog.e(TAG, name + " failed.", e);
        }
    }
}
