/*
 * Carries calls between native game code and Java in both directions. loadJson is the entry point
 * from native code: it maps the JSON's method field to an AndroidAdapter handler and runs that
 * handler on the UI thread. The native methods declared below are the way back, used by
 * AndroidAdapter's fire* callbacks. The cocos2dcpp library must be loaded before any native method
 * is called, and the static initializer does this when the class is initialized.
 */
package com.galnetra.gintamadkg.util;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class JNIProxy {
    // method called by jnibridge
    public static void loadJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String methodStr = json.getString("method");
            Class params[] = new Class[1];
            params[0] = String.class;
            final Object paramsObject[] = new Object[1];
            paramsObject[0] = jsonStr;
            // getMethod finds only public methods that take exactly one String. So
            // {"method":"Pay","productId":"p1"} resolves to AndroidAdapter.Pay, which receives the
            // whole original string. An unknown name throws NoSuchMethodException and nothing
            // runs.
            final Method callMethod = AndroidAdapter.class.getMethod(methodStr, params);
            Activity context = (Activity) AppActivity.getContext();
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // invoke with a null receiver works because every public one-String method of
                    // AndroidAdapter is static. An exception thrown inside the handler arrives
                    // wrapped in InvocationTargetException and is only printed.
                    try {
                        // Method call here!
                        callMethod.invoke(null,paramsObject);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    public static native void callNativeAdapterNonCallback(String inputStr);
    public static native void cbLicensed(String jsonStr);
    public static native void cbLoginOK(String jsonStr);
    public static native void cbRefreshToken(String jsonStr);
    public static native void cbLink(String jsonStr);
    public static native void cbLoad(String jsonStr);
    public static native void cbPay(String jsonStr);
    public static native void cbBalance(String jsonStr);
    public static native void cbUnlink(String jsonStr);
    public static native void cbReset(String jsonStr);

    static{
        System.loadLibrary("cocos2dcpp");
    }
}
